/*
 * Helpers that make a mutable image of the given size filled with one colour, and that wrap a
 * Graphics in a SpriteDrawer.
 */
package com.jalridor.replacement;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFactory {
    public static final Image createFilledImage(int width, int height, int color) {
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        return img;
    }

    public static final SpriteDrawer createDrawer(Graphics g) {
        return new SpriteDrawer(g);
    }
}
