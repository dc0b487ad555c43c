package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API class, which no package serves: a Canvas that covers the whole
 * screen, nothing more.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Commands are not refused here, unlike Nokia's FullCanvas, whose addCommand throws.
     */
    public FullCanvas() {
        setFullScreenMode(true);
    }

}
