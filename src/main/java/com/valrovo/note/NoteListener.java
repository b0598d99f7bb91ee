package com.valrovo.note;

/** Marks a screen that takes part in notes; it declares no methods. */
public interface NoteListener {
}
