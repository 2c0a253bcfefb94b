// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no package registry
// serves: a Canvas that covers the whole screen. Game calls nothing else of it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's class, addCommand here does not throw IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
