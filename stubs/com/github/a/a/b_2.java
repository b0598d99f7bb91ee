/*
 * Stand-in for a dialog of an unknown library that no registry serves. The library screen keeps one
 * as its selection dialog, but nothing ever creates it; only dismiss() is called.
 */
package com.github.a.a;

public class b_2 {
	public void dismiss() {
	}
}
