package com.valrovo.reader.engine.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtils {
	/** Copies the file byte for byte, replacing the destination. */
	public static void copyFile(File from, File to) throws IOException {
		// Without REPLACE_EXISTING, an existing destination would make the copy throw.
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
