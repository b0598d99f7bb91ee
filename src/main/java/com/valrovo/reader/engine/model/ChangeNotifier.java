package com.valrovo.reader.engine.model;

import java.util.Observable;

/**
 * Tells the observers of the library database that it changed.
 */
final class ChangeNotifier extends Observable {
	/** The observers hear the database's changes through notifyObservers' argument, not the database. */
	ChangeNotifier(LibraryDatabase database) {
	}

	/** Public so that the database can mark a change. */
	@Override
	public synchronized void setChanged() {
		// notifyObservers does nothing unless setChanged came first, so every change needs this
		// call before it.
		super.setChanged();
	}
}
