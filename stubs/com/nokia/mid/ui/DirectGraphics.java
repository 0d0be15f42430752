// Stand-in for Nokia's UI API (com.nokia.mid.ui.DirectGraphics): mirrored and
// flipped images through MIDP 2.0 drawRegion; the colour of setARGBColor is set
// without its alpha, which MIDP's Graphics does not hold.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    private Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Rotation values in manipulation are ignored here, unlike in Nokia's DirectGraphics, which
     * rotates the image.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        if ((manipulation & FLIP_VERTICAL) != 0) {
            // a vertical flip turns none into mirror-rot180 and mirror into rot180
            transform = transform == Sprite.TRANS_MIRROR ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
    }
}
