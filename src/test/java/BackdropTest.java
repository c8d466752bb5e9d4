/*
 * Checks that the backdrop overlay is drawn from the translated origin of the Graphics and leaves
 * the white image untouched above it and to its left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.jalridor.replacement.ImageFactory;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BackdropTest {
    @Test
    public void overlayStartsAtTheTranslatedY() throws Exception {
        Game.start();
        Image image = ImageFactory.createFilledImage(240, 320, 0xffffff);
        Graphics g = image.getGraphics();
        // With the origin moved to (56, 96), row 95 is the last row above the overlay and column
        // 55 is the last column to its left.
        g.translate(56, 96);
        ImageFactory.createDrawer(g).drawBackdrop();
        assertEquals("above the overlay", 0xffffff, pixel(image, 100, 95));
        assertNotEquals("inside the overlay", 0xffffff, pixel(image, 100, 96));
        assertEquals("left of the overlay", 0xffffff, pixel(image, 55, 100));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking with 0xffffff drops the alpha byte, so the result compares directly against
        // plain RGB constants.
        return rgb[0] & 0xffffff;
    }
}
