/*
 * Stand-in for the Nokia UI API's DirectUtils (no registry serves it), working on MicroEmulator's
 * graphics: 4444 pixels are converted to and from ARGB, and the alpha colour is set on the AWT
 * graphics underneath. Only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectUtils {

    public static Image createImage(byte[] data, int offset, int length) {
        Image source = Image.createImage(data, offset, length);
        Image image = Image.createImage(source.getWidth(), source.getHeight());
        image.getGraphics().drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                g.setColor(argb & 0xffffff);
                if (g instanceof J2SEDisplayGraphics)
                    ((J2SEDisplayGraphics) g).getGraphics().setColor(new java.awt.Color(argb, true));
            }

            // The format argument is ignored and the pixels are always read as 4444 ARGB, and of
            // the rotations only a manipulation equal to ROTATE_180 is applied; Nokia's
            // DirectGraphics also takes other pixel formats and the 90 and 270 degree rotations.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
                boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0 ^ manipulation == ROTATE_180;
                boolean flipY = (manipulation & FLIP_VERTICAL) != 0 ^ manipulation == ROTATE_180;
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++)
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + (flipY ? height - 1 - row : row) * scanlength + (flipX ? width - 1 - col : col)];
                        argb[row * width + col] = ((p >> 12) & 15) * 0x11000000 | ((p >> 8) & 15) * 0x110000 | ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
                    }
                // only the part inside the clip: MicroEmulator's drawRGB writes past the image's edge
                int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
                int w = Math.min(x + width, g.getClipX() + g.getClipWidth()) - left;
                int h = Math.min(y + height, g.getClipY() + g.getClipHeight()) - top;
                if (w > 0 && h > 0) g.drawRGB(argb, (top - y) * width + left - x, width, left, top, w, h, transparency);
            }

            // The format argument is ignored here too: pixels are always written as 4444 ARGB.
            public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
                int[] argb = new int[width * height];
                ((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x, y, width, height);
                for (int row = 0; row < height; row++)
                    for (int col = 0; col < width; col++) {
                        int p = argb[row * width + col];
                        pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | ((p >> 20) & 15) << 8 | ((p >> 12) & 15) << 4 | ((p >> 4) & 15));
                    }
            }
        };
    }
}
