package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for Nokia's UI API: wraps a MIDP 2.0 Graphics. drawImage flips through drawRegion,
 * drawPixels draws ARGB pixels through drawRGB; other manipulations and formats are not used.
 */
public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {

            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Other manipulations draw unflipped, unlike Nokia's rotations and horizontal
                // flip.
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        (manipulation == FLIP_VERTICAL) ? Sprite.TRANS_MIRROR_ROT180
                                : Sprite.TRANS_NONE, x, y, anchor);
            }

            public void drawPixels(int[] pixels, boolean transparency, int offset,
                    int scanlength, int x, int y, int width, int height, int manipulation,
                    int format) {
                // Ignores format and manipulation, which Nokia's applies.
                g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
            }
        };
    }
}
