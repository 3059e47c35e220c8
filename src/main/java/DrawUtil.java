/*
 * Draws the game's 640x360 screen elements on an MIDP Graphics. These are images and image regions
 * under an optional shared clip rectangle, cells of sprite sheets from AppSession.images,
 * multi-digit numbers, glyphs from a bitmap font loaded once from a resource, text and small bars.
 * The clip fields are static state that setClip and setClipEnabled write and the two
 * region-drawing methods read. Methods that change the Graphics clip reset it before returning,
 * either to the screen or to 30000x30000 so it no longer limits later drawing, so a clip the
 * caller set beforehand does not survive. Sprite cell sizes come from spriteSizes, indexed by the
 * same id as the image array.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {

    /**
     * When true, drawImageClipped and drawImageRegion confine drawing to the rectangle stored by
     * setClip; it stays on until setClipEnabled changes it.
     */
    private static boolean clipEnabled = false;

    /**
     * Rectangle stored by setClip, in screen pixels, read only while clipEnabled is true.
     */
    private static int clipX;

    private static int clipY;

    private static int clipW;

    private static int clipH;

    /**
     * Per-id sprite metrics: [0] is the cell width, used as the clip width and as the stride
     * between cells in the sheet; [1] is the cell height; [2] is the advance used for alignment
     * and digit spacing. Only ids 0 to 6 exist; a larger id throws ArrayIndexOutOfBoundsException.
     */
    private static final byte[][] spriteSizes = {{19, 21, 20}, {6, 8, 7}, {6, 7, 5}, {17, 16, 16}, {8, 12, 9}, {5, 7, 4}, {24, 31, 20}};

    /**
     * Scratch copy of the number in drawNumber, divided down to count its digits while the
     * parameter keeps the original value.
     */
    private static int digitValue;

    /**
     * Packed glyph bitmaps, 18 bytes per glyph, filled once by the static initializer.
     */
    private static byte[] fontData;

    /**
     * Read cursor into fontData, moved forward by drawGlyph as it unpacks rows.
     */
    private static int fontPos;

    /**
     * Three color ramps with 11 entries each, one per glyph row, so drawGlyph can shade a glyph
     * from top to bottom.
     */
    private static final int[][] palettes = {{16710624, 16710624, 16510922, 16112550, 16112550, 15577193, 15577193, 15577193, 14909011, 14241873, 14241873}, {11009530, 11009530, 11009530, 5961978, 3142650, 253943, 253943, 253943, 46320, 298474, 298474}, {16727454, 16727454, 16727454, 16588409, 16588409, 16725760, 16725760, 16725760, 16725760, 16725760, 16725760}};

    static {
        if (fontData == null) {
            // The resource holds a big-endian int byte count followed by that many bytes. On an
            // IOException only the stack trace is printed and loading stops.
            final DataInputStream input = new DataInputStream(SplashScreen.getInstance().getClass().getResourceAsStream("/u/font.hy"));
            try {
                fontData = new byte[input.readInt()];
                input.readFully(fontData);
                input.close();
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Draws two short labels one lineHeight above y 354: one anchored top-left at x 0 and one
     * anchored top-right at x 640 (MIDP anchors 20 and 24).
     */
    public static void drawYesNo(final Graphics g) {
        drawText(g, "\u662f", 0, 354 - Layout.lineHeight, 20, 65280);
        drawText(g, "\u5426", 640, 354 - Layout.lineHeight, 24, 65280);
    }

    /**
     * Limits drawing to the 640x360 screen, draws the image with the given MIDP anchor, then
     * widens the clip to 30000x30000.
     */
    public static void drawImage(final Graphics g, final Image img, final int unused, final int x, final int y, final int align) {
        g.setClip(0, 0, 640, 360);
        final int transform = 0;
        if (transform == 0) {
            g.drawImage(img, x, y, align);
        } else {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), mirrorFlip(transform), x, y, align);
        }
        g.setClip(0, 0, 30000, 30000);
    }

    /**
     * Maps this class's transform codes 1 to 7 onto the Sprite transform constants that
     * Graphics.drawRegion expects. Codes 4 to 7 become the four 90 or 270 degree rotations, and 0
     * or any unknown code gives 0, no transform.
     */
    private static final int mirrorFlip(final int transform) {
        switch (transform) {
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 5;
            case 5:
                return 7;
            case 6:
                return 4;
            case 7:
                return 6;
        }
        return 0;
    }

    /**
     * Draws the sw x sh block at (sx, sy) of the image with its top-left at (x, y); a zero or
     * negative size draws nothing.
     */
    public static void drawImageClipped(final Graphics g, final Image img, final int sx, final int sy, final int sw, final int sh, final int transform, final int x, final int y) {
        if (sw <= 0 || sh <= 0) {
            return;
        }
        // setClip here replaces whatever clip g had; when the shared clip is off, the caller's
        // existing clip stays in force instead.
        if (clipEnabled) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
        // Untransformed, the whole image is drawn shifted by (-sx, -sy) and the clip cuts out the
        // block: with sx 40 and sw 20, source column 40 lands on x and only 20 columns show.
        if (transform == 0) {
            g.clipRect(x, y, sw, sh);
            g.drawImage(img, x - sx, y - sy, 0);
        } else {
            g.drawRegion(img, sx, sy, sw, sh, mirrorFlip(transform), x, y, 0);
        }
        // Widens the clip so it no longer limits later drawing.
        g.setClip(0, 0, 30000, 30000);
    }

    public static void setClipEnabled(final boolean enabled) {
        clipEnabled = enabled;
    }

    /**
     * Stores the rectangle only; it takes effect once setClipEnabled(true) is called.
     */
    public static void setClip(final int x, final int y, final int w, final int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /**
     * Like drawImageClipped, but it starts from the full screen and intersects the shared clip
     * with it, so the result never reaches outside 640x360 or the stored rectangle.
     */
    public static void drawImageRegion(final Graphics g, final Image img, final int sx, final int sy, final int sw, final int sh, final int transform, final int x, final int y) {
        if (sw <= 0 || sh <= 0) {
            return;
        }
        g.setClip(0, 0, 640, 360);
        if (clipEnabled) {
            g.clipRect(clipX, clipY, clipW, clipH);
        }
        if (transform == 0) {
            g.clipRect(x, y, sw, sh);
            g.drawImage(img, x - sx, y - sy, 0);
        } else {
            // Codes 4 to 7 rotate by 90 or 270 degrees, so the drawn block is sh wide and sw tall
            // and the clip must swap them; a 40x21 block under code 4 covers 21x40 pixels.
            if (transform < 4) {
                g.clipRect(x, y, sw, sh);
            } else {
                g.clipRect(x, y, sh, sw);
            }
            g.drawRegion(img, sx, sy, sw, sh, mirrorFlip(transform), x, y, 0);
        }
        g.setClip(0, 0, 30000, 30000);
    }

    /**
     * Draws cell frame + 10 of sheet spriteId, which leaves cells 0 to 9 for drawNumber's digits.
     * The align values are MIDP anchor bits, for example 33 is BOTTOM|HCENTER and 6 is
     * VCENTER|LEFT. The switch moves (x, y) to the cell's top-left, and any other value, such as
     * 20, treats (x, y) as the top-left already.
     */
    public static void drawSprite(final Graphics g, final int frame, int x, int y, final int spriteId, final int align) {
        switch (align) {
            case 6:
                y -= spriteSizes[spriteId][1] >> 1;
                break;
            case 10:
                x -= spriteSizes[spriteId][2];
                y -= spriteSizes[spriteId][1] >> 1;
                break;
            case 17:
                x -= spriteSizes[spriteId][2] >> 1;
                break;
            case 24:
                x -= spriteSizes[spriteId][2];
                break;
            case 33:
                x -= spriteSizes[spriteId][2] >> 1;
                y -= spriteSizes[spriteId][1];
                break;
            case 36:
                y -= spriteSizes[spriteId][1];
                break;
            case 40:
                x -= spriteSizes[spriteId][2];
                y -= spriteSizes[spriteId][1];
                break;
            case 3:
                x -= spriteSizes[spriteId][2] >> 1;
                y -= spriteSizes[spriteId][1] >> 1;
                break;
        }
        // The clip shows one cell while the sheet is shifted left by (frame + 10) cell widths.
        // With sheet 2 (6x7 cells) and frame 0, the sheet is drawn 60 px left, so its columns 60
        // to 65 land at x.
        g.setClip(x, y, spriteSizes[spriteId][0], spriteSizes[spriteId][1]);
        g.drawImage(AppSession.images[spriteId], x - (frame + 10) * spriteSizes[spriteId][0], y, 20);
        // Resets to the screen rectangle rather than to 30000x30000 as the image methods do.
        g.setClip(0, 0, 640, 360);
    }

    /**
     * Draws a non-negative integer with digit cells 0 to 9 of sheet spriteId, spaced by the
     * advance spriteSizes[spriteId][2]. The first switch turns (x, y) into the number's right edge
     * and top. A value of 0 still counts and draws as one digit because the loops are do-while.
     */
    public static void drawNumber(final Graphics g, int value, int x, int y, final int spriteId, final int align) {
        digitValue = value;
        // Left-anchored cases add one advance per digit and centered cases add half an advance,
        // rounded down. For 123 with advance 5, align 20 moves x right by 15 and align 17 by 6.
        // The right-anchored cases 10 and 40 keep x as the right edge.
        switch (align) {
            case 33:
                do {
                    x += spriteSizes[spriteId][2] >> 1;
                }
                while ((digitValue /= 10) != 0);
                y -= spriteSizes[spriteId][1];
                break;
            case 10:
                y -= spriteSizes[spriteId][1] >> 1;
                break;
            case 17:
                do {
                    x += spriteSizes[spriteId][2] >> 1;
                }
                while ((digitValue /= 10) != 0);
                break;
            case 40:
                y -= spriteSizes[spriteId][1];
                break;
            case 0:
            case 20:
                do {
                    x += spriteSizes[spriteId][2];
                }
                while ((digitValue /= 10) != 0);
                break;
            case 36:
                do {
                    x += spriteSizes[spriteId][2];
                }
                while ((digitValue /= 10) != 0);
                y -= spriteSizes[spriteId][1];
                break;
            case 6:
                do {
                    x += spriteSizes[spriteId][2];
                }
                while ((digitValue /= 10) != 0);
                y -= spriteSizes[spriteId][1] >> 1;
                break;
            case 3:
                do {
                    x += spriteSizes[spriteId][2] >> 1;
                }
                while ((digitValue /= 10) != 0);
                y -= spriteSizes[spriteId][1] >> 1;
                break;
        }
        // digits are drawn right to left
        do {
            // Each step moves left one advance and shows cell value % 10: for 123 with right edge
            // R, 3 is drawn at R - 5, 2 at R - 10 and 1 at R - 15.
            x -= spriteSizes[spriteId][2];
            g.setClip(x, y, spriteSizes[spriteId][0], spriteSizes[spriteId][1]);
            g.drawImage(AppSession.images[spriteId], x - value % 10 * spriteSizes[spriteId][0], y, 20);
        }
        while ((value /= 10) != 0);
        g.setClip(0, 0, 640, 360);
    }

    /**
     * Lays out current and max around x on a shared bottom line y: cell 10 of sheet 2 sits
     * centered at x, current is right-aligned to end at x - 3, and max is left-aligned from x + 3.
     * Type 2 also draws cell 14 centered at x + 20.
     */
    public static void drawFraction(final Graphics g, final int current, final int max, final int x, final int y, final int type) {
        drawSprite(g, 0, x, y, 2, 33);
        drawNumber(g, current, x - 3, y, 2, 40);
        drawNumber(g, max, x + 3, y, 2, 36);
        if (type == 2) {
            drawSprite(g, 4, x + 20, y, 2, 33);
        }
    }

    public static void fillColorRect(final Graphics g, final int color, final int x, final int y, final int w, final int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawText(final Graphics g, final String text, final int x, final int y, final int align, final int color) {
        g.setColor(color);
        g.drawString(text, x, y, align);
    }

    /**
     * Picks a sheet by type and draws index as a bottom-centered number: type 0 uses sheet 3, type
     * 1 sheet 0 and type 2 sheet 4. Type 3 draws a fixed 40x21 block of image 0 with its top-left
     * 20 px up and left of (x, y) for index 0, and a fixed string baseline-centered for any other
     * index. Other types draw nothing.
     */
    public static void drawIcon(final Graphics g, final int type, final int index, final int x, final int y) {
        switch (type) {
            case 0:
                drawNumber(g, index, x, y, 3, 33);
                return;
            case 3:
                switch (index) {
                    default:
                        g.setColor(255);
                        g.drawString("\u5176\u4ed6\u72b6\u6001", x, y, 65);
                        return;
                    case 0:
                        drawImageRegion(g, AppSession.images[0], 190, 0, 40, 21, 0, x - 20, y - 20);
                        return;
                }
            case 2:
                drawNumber(g, index, x, y, 4, 33);
                return;
            case 1:
                drawNumber(g, index, x, y, 0, 33);
                return;
        }
    }

    /**
     * Draws text baseline-centered at the fixed point (320, 356): first in one color at all eight
     * neighbouring pixels, then in a second color on top, which leaves a one-pixel outline.
     */
    public static void drawOutlinedText(final Graphics g, final String text, final int unused1, final int unused2, final int unused3, final int unused4, final int unused5) {
        g.setFont(Layout.font);
        g.setColor(16777215);
        g.drawString(text, 320, 355, 65);
        g.drawString(text, 319, 356, 65);
        g.drawString(text, 319, 355, 65);
        g.drawString(text, 319, 357, 65);
        g.drawString(text, 321, 355, 65);
        g.drawString(text, 320, 357, 65);
        g.drawString(text, 321, 356, 65);
        g.drawString(text, 321, 357, 65);
        g.setColor(16711680);
        g.drawString(text, 320, 356, 65);
    }

    // glyphs are 11x11 bitmaps packed into 18 bytes each
    public static void drawGlyph(final Graphics g, final int glyph, final int palette, final int x, final int y) {
        // Each pair of rows takes 3 bytes. An even row uses all 8 bits of one byte and the top 3
        // bits of the next, and the odd row uses the low 4 bits of that shared byte and the top 7
        // bits of a third. Rows 0 to 9 therefore use 15 bytes and row 10 two more, 17 of the 18
        // reserved.
        fontPos = glyph * 18;
        for (int row = 0; row < 11; ++row) {
            // Palette -1 keeps the color already set on g, which TextDialog sets just before
            // calling; otherwise each row takes its own color from the ramp.
            if (palette != -1) {
                g.setColor(palettes[palette][row]);
            }
            if ((row & 0x1) == 0x0) {
                for (int col = 0; col < 8; ++col) {
                    if ((fontData[fontPos] & 1 << 7 - col) != 0x0) {
                        // Single pixels are drawn as zero-length lines, because MIDP Graphics has
                        // no call that plots one pixel.
                        g.drawLine(x + col, y + row, x + col, y + row);
                    }
                }
                ++fontPos;
                // fontPos stays on this byte after the even row, because the odd row reads its low
                // 4 bits next.
                for (int col = 0; col < 3; ++col) {
                    if ((fontData[fontPos] & 1 << 7 - col) != 0x0) {
                        g.drawLine(x + col + 8, y + row, x + col + 8, y + row);
                    }
                }
            } else {
                for (int col = 0; col < 4; ++col) {
                    if ((fontData[fontPos] & 1 << 3 - col) != 0x0) {
                        g.drawLine(x + col, y + row, x + col, y + row);
                    }
                }
                ++fontPos;
                for (int col = 0; col < 7; ++col) {
                    if ((fontData[fontPos] & 1 << 7 - col) != 0x0) {
                        g.drawLine(x + col + 4, y + row, x + col + 4, y + row);
                    }
                }
                ++fontPos;
            }
        }
    }

    /**
     * Draws a row of font glyphs by index, 12 px apart (an 11 px glyph plus a 1 px gap). Align 2
     * shifts x left by half the total width and falls through to case 1 for the vertical half, so
     * it centers on (x, y). Align 1 centers only vertically, align 3 centers horizontally with y
     * 12 px below the top, and other values keep (x, y) as the top-left. With 4 glyphs and align
     * 2, x moves left 24 and y up 6.
     */
    public static void drawSprite(final Graphics g, final short[] ids, final int palette, int x, int y, final int align) {
        switch (align) {
            case 2:
                x -= ids.length * 6;
            case 1:
                y -= 6;
                break;
            case 3:
                x -= ids.length * 6;
                y -= 12;
                break;
        }
        for (int i = 0; i < ids.length; ++i) {
            drawGlyph(g, ids[i], palette, x, y);
            x += 12;
        }
    }

    /**
     * Draws a 24 px bar centered horizontally on x at world position (x, y), converted to the
     * screen by subtracting the camera offset. The filled width is current * 24 / max, so max must
     * not be 0. Current from 0 to max gives 0 to 24 px, and current 5 of 10 fills 12 px.
     */
    public static void drawProgressBar(final Graphics g, final int current, final int max, final int x, final int y) {
        g.setClip(0, 0, 640, 360);
        g.setColor(0);
        // drawRect covers one more pixel than its size, so the 25x3 outline frames the 24x2 fill
        // that starts one pixel inside it.
        g.drawRect(x - GameState.cameraX - 13, y - GameState.cameraY - 2, 25, 3);
        g.setColor(4473924);
        g.fillRect(x - GameState.cameraX - 12, y - GameState.cameraY - 1, 24, 2);
        g.setColor(15874591);
        // The fill uses two colors, one per pixel row, over the same width.
        g.fillRect(x - GameState.cameraX - 12, y - GameState.cameraY - 1, current * 24 / max, 1);
        g.setColor(10299161);
        g.fillRect(x - GameState.cameraX - 12, y - GameState.cameraY, current * 24 / max, 1);
        g.setClip(0, 0, 30000, 30000);
    }
}
