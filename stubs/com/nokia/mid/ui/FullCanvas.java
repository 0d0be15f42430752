// Stand-in for Nokia's UI API (com.nokia.mid.ui.FullCanvas): a Canvas in
// MIDP 2.0 full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's FullCanvas, this stub does not make addCommand throw IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
