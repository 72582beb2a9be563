/*
 * Declares only two of Nokia's DirectGraphics methods; the real interface has more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's UI API: only the members the game calls. DirectUtils hands out the one
 * implementation, which draws through MIDP 2.0 Graphics.
 */
public interface DirectGraphics {

    /** Manipulation: the image upside down. */
    int FLIP_VERTICAL = 1;

    /** Pixel format: one int a pixel, alpha in the top byte. */
    int TYPE_INT_8888_ARGB = 8888;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
