/*
 * Draws parts of images on a 128x128 screen. Each sprite method clips to its target rectangle and
 * skips drawing when that rectangle is off screen. It then offsets the whole image so the wanted
 * region lands in the clip, and finally resets the clip to the full screen. drawBackdrop reuses
 * one pixel buffer that it builds on first use.
 */
package com.jalridor.replacement;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDrawer {
    private Graphics graphics;
    public static boolean translated = true;
    static int[] pixels = null;

    SpriteDrawer(Graphics g) {
        this.graphics = g;
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    // Clips to the given rectangle; returns false if it lies outside the 128x128 screen
    private final boolean clip(int left, int top, int width, int height) {
        // The bounds are inclusive, so a rectangle that starts at 128 or ends at 0 still sets a
        // clip.
        if (top + height >= 0 && left + width >= 0 && top <= 128 && left <= 128) {
            this.graphics.clipRect(left, top, width, height);
            return true;
        }
        return false;
    }

    public final void drawFrameFromSheet(
            Image sheet, boolean translated, int sourceOffset, int sheetWidth, int dstX, int dstY, int frameWidth, int frameHeight,
            int widthX, int widthY) {
        if (!this.clip(dstX, dstY, frameWidth, frameHeight)) {
            return;
        }
        // Shifts the sheet so the wanted region falls inside the clip; the source x and y come
        // from the linear pixel offset, e.g. offset 5 in a sheet 4 pixels wide gives 1 and 1.
        this.graphics.drawImage(sheet, dstX - sourceOffset % sheetWidth, dstY - sourceOffset / sheetWidth, 20);
        this.graphics.setClip(0, 0, 128, 128);
    }

    public final void drawImageClipped(Image image, int dstX, int dstY, int width, int height, int srcX, int srcY) {
        if (!this.clip(dstX, dstY, width, height)) {
            return;
        }
        this.graphics.drawImage(image, dstX - srcX, dstY - srcY, 20);
        this.graphics.setClip(0, 0, 128, 128);
    }

    public final void drawImageMirrored(Image image, int dstX, int dstY, int width, int height, int srcX, boolean mirrored) {
        if (!this.clip(dstX, dstY, width, height)) {
            return;
        }

        int yOffset = 0;

        if (mirrored) {
            // Mirrored frames count srcX from the right edge, e.g. image width 64, srcX 8 and
            // width 16 give 40; the frame is also taken from the row one height down.
            srcX = image.getWidth() - srcX - width;
            yOffset = height;
        }

        this.graphics.drawImage(image, dstX - srcX, dstY - yOffset, 20);
        this.graphics.setClip(0, 0, 128, 128);
    }

    // Draws a 176x208 half-transparent black overlay
    public final void drawBackdrop() {
        if (pixels == null) {
            // 36608 is 176 times 208, one int per pixel of the overlay.
            int[] tempBuffer = new int[36608];

            for (int i = 0; i < tempBuffer.length; ++i) {
                tempBuffer[i] = 0x7F000000;
            }
            pixels = tempBuffer;
        }

        int tw = 0;
        int th = 0;

        // When the static translated flag is set, the Graphics translation values are passed as
        // the draw position; otherwise the overlay is drawn at 0,0.
        if (translated) {
            tw = this.graphics.getTranslateX();
            th = this.graphics.getTranslateY();
        }

        this.graphics.drawRGB(pixels, 0, 176, tw, th, 176, 208, true);
    }
}
