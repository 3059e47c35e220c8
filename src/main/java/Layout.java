/*
 * Builds the medium plain system font once at class load and derives every text metric from it.
 * colorOf maps one-letter escape codes to 0xRRGGBB colours. All fields are final statics, so they
 * hold for the whole run.
 */
import javax.microedition.lcdui.Font;

/**
 * Text metrics taken from the one font the game draws with, and the colour codes of the text
 * escapes.
 */
public final class Layout {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Every character is measured as one CJK ideograph.
     */
    public static final int charWidth = font.charWidth('\u4e2d');
    public static final int lineHeight = font.getHeight();
    /**
     * Half a line: subtracted from a row's centre to get the top of its text.
     */
    public static final int yOffset = lineHeight >> 1;
    public static final int textHeight = font.getHeight();
    /**
     * Four pixels more than a line.
     */
    public static final int titleGap = lineHeight + 4;
    public static final int bottomMargin = lineHeight;

    private Layout() {
    }

    /**
     * Escape colour codes: r red, g green, b blue, y yellow, w white. Any other code keeps the
     * current colour.
     */
    public static int colorOf(char code, int current) {
        switch (code) {
            case 'r':
                // 0xFF0000; the other codes follow the same 0xRRGGBB form.
                return 16711680;
            case 'g':
                return 65280;
            case 'b':
                return 255;
            case 'y':
                return 16776960;
            case 'w':
                return 16777215;
        }
        return current;
    }
}
