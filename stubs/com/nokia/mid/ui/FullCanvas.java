/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no package registry
 * serves. It is not Nokia's code: only the members the game uses, on top of the MIDP Canvas
 * that MicroEmulator provides.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	/** Key code of the left soft key. */
	public static final int KEY_SOFT_LEFT = -6;
	/** Key code of the right soft key. */
	public static final int KEY_SOFT_RIGHT = -7;

	/** A full canvas covers the whole screen, soft key labels included. */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
