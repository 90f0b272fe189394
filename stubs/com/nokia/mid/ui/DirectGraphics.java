/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics): the called members
 * only.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;

    /** Draws img at x, y; FLIP_HORIZONTAL in manipulation mirrors the whole image. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
