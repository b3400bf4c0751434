// Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, written for this project (that API is
// not served by any package registry). Only what the game uses: a Canvas that fills the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, whose addCommand throws IllegalStateException, this stub keeps
 * Canvas's command methods.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
