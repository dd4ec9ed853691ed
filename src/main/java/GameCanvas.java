/*
 * Holds shared display settings, a common font and random source, and a helper that cuts a sprite
 * sheet into separate frame images. splitImage draws the sheet at shifting negative offsets onto
 * one scratch image and reads its pixels back. It then turns every pixel that equals
 * transparentColor into fully transparent black and builds each frame from those pixels with alpha
 * enabled. The static block fixes the screen size and colours before any of this runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
    public static int screenWidth;
    public static int screenHeight;
    public static int transparentColor;
    public static int fillColor;
    public static boolean fullScreen;
    public static final Font defaultFont;
    public static Random random;

    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    public void paint(Graphics g) {
    }

    /**
     * Returns null for a null sheet; otherwise frames run left to right and then down, and their
     * count is (sheet width / frameWidth) × (sheet height / frameHeight), so a 64×32 sheet of
     * 16×16 frames gives 4 × 2 = 8 frames.
     */
    public static Image[] splitImage(Image img, int frameWidth, int frameHeight) {
        if (img == null) {
            return null;
        } else {
            // frames are cut out by drawing the strip at a negative offset
            int offset = 0;
            int imgWidth = img.getWidth();
            Image[] frames = new Image[imgWidth / frameWidth * (img.getHeight() / frameHeight)];
            // One pixel buffer and one scratch image are reused for every frame instead of being
            // allocated per frame.
            int[] rgb = new int[frameWidth * frameHeight];
            Image frame = Image.createImage(frameWidth, frameHeight);
            Graphics g = frame.getGraphics();
            g.setColor(fillColor);

            for (int i = 0; i < frames.length; i++) {
                // Java's remainder keeps the sign of a negative offset, so with a 64-wide sheet
                // and 16-wide frames x runs 0, -16, -32, -48, and at offset -64 x returns to 0
                // while y becomes -64 / 64 × 16 = -16, the next row.
                int x = offset % imgWidth;
                int y = offset / imgWidth * frameHeight;
                // Clears what the previous frame left behind; because fillColor equals
                // transparentColor by default, any area the sheet does not cover also ends up
                // transparent.
                g.fillRect(0, 0, frameWidth, frameHeight);
                g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
                frame.getRGB(rgb, 0, frameWidth, 0, 0, frameWidth, frameHeight);
                int p;
                // Handles ten pixels per pass from the highest multiple of ten downward; a 16×16
                // frame has 256 pixels, so this covers 249 down to 0, and a buffer shorter than
                // ten starts at -1 and skips the loop.
                for (p = rgb.length / 10 * 10 - 1; p >= 0; --p) {
                    if (rgb[p] == transparentColor) {
                        // A value of 0 has alpha 0, which createRGBImage keeps because it is
                        // called with processAlpha true.
                        rgb[p] = 0;
                    }

                    --p;
                    if (rgb[p] == transparentColor) {
                        rgb[p] = 0;
                    }

                    --p;
                    if (rgb[p] == transparentColor) {
                        rgb[p] = 0;
                    }

                    --p;
                    if (rgb[p] == transparentColor) {
                        rgb[p] = 0;
                    }

                    --p;
                    if (rgb[p] == transparentColor) {
                        rgb[p] = 0;
                    }

                    --p;
                    if (rgb[p] == transparentColor) {
                        rgb[p] = 0;
                    }

                    --p;
                    if (rgb[p] == transparentColor) {
                        rgb[p] = 0;
                    }

                    --p;
                    if (rgb[p] == transparentColor) {
                        rgb[p] = 0;
                    }

                    --p;
                    if (rgb[p] == transparentColor) {
                        rgb[p] = 0;
                    }

                    --p;
                    if (rgb[p] == transparentColor) {
                        rgb[p] = 0;
                    }
                }

                // Covers the tail the unrolled loop misses, indices 255 down to 250 in the
                // 256-pixel example.
                for (p = rgb.length - 1; p >= rgb.length / 10 * 10; --p) {
                    if (rgb[p] == transparentColor) {
                        rgb[p] = 0;
                    }
                }

                frames[i] = Image.createRGBImage(rgb, frameWidth, frameHeight, true);
                offset -= frameWidth;
            }

            return frames;
        }
    }

    /**
     * Returns the magnitude of the key code, so negative codes and their positive counterparts are
     * treated alike.
     */
    public static int normalizeKey(int key) {
        int k = Math.abs(key);
        if (k == -11) {
            k = 21;
        }

        return k;
    }

    static {
        // Default screen size in pixels; GridMenu centres and clips against these values.
        screenWidth = 176;
        screenHeight = 208;
        // transparentColor and fillColor hold the same value, which splitImage depends on to make
        // its background fill transparent.
        transparentColor = -460552;
        fillColor = -460552;
        fullScreen = true;
        // Small bold system font, which GridMenu uses to measure label widths when centring text.
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        random = new Random();
    }
}
