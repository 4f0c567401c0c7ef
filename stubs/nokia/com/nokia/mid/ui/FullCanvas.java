/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, a device API that no package
 * registry serves. It is only a Canvas in full-screen mode, so that the soft keys reach
 * keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
