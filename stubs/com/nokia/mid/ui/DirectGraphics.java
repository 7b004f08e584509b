/*
 * Stand-in for the Nokia UI API's DirectGraphics (no registry serves it): pixel access in the
 * 4444 ARGB format and an alpha fill colour. Only what the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_180 = 180;
    int TYPE_USHORT_4444_ARGB = 4444;

    void setARGBColor(int argb);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
