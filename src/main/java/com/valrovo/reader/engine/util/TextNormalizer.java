package com.valrovo.reader.engine.util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Text for searching: markup dropped, then folded.
 */
public final class TextNormalizer {
	/** Drops markup such as {@code <br>}, leaving a space in its place. */
	public static String clean(String text) {
		// A space, not nothing, keeps the words on both sides apart: "a<br>b" becomes "a b".
		return text == null ? null : text.replaceAll("<[^>]*>", " ");
	}

	/** Folds the text for search: no accents or vowel marks, lower case, single spaces. */
	public static String normalize(String text) {
		if (text == null)
			return null;
		// NFKD splits a letter from its marks, and \p{M} drops the marks: "é" becomes "e".
		String folded = Normalizer.normalize(text, Normalizer.Form.NFKD).replaceAll("\\p{M}", "");
		// Locale.ROOT keeps lower-casing the same under every device locale.
		return folded.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
	}
}
