/*
 * Lacks Nokia's KEY_SOFTKEY constants.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a plain MIDP
 * Canvas that asks for full-screen mode, so the game draws on the whole 176 x 208 screen.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
