/*
 * Shows one modal text box at a time through a singleton. The start and show methods store the
 * text and a layout mode and set GameState.dialogOpen; draw is called each frame to both advance
 * and paint, and advance reacts to the confirm key. In the typing phase draw reveals one drawn
 * character per call until two lines are shown or the text ends, then waits in phase 1 with a
 * blinking marker until advance turns the page or closes the box. Text may hold a backslash
 * followed by a color code char, which changes the color and takes no slot in the paged layout. A
 * table loaded once from a resource maps speaker ids to portrait animations, which trigger
 * installs in GameMenu.speakerPortrait.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TextDialog {

    private static TextDialog instance;

    /**
     * Characters to show, two-char color escapes included; pos and lineStart index into it.
     */
    private char[] text;
    private char[] subtitle;
    private char[] extraText;
    /**
     * Font glyph indexes drawn by DrawUtil.drawSprite in modes 7 and 10.
     */
    private short[] iconIds;
    private String title;

    /**
     * Pages turned so far; each start method resets it and advance increments it.
     */
    private int sentenceCount;
    /**
     * Index just past the last revealed char; in phase 0 draw moves it forward by one drawn char
     * per call.
     */
    private int pos;
    /**
     * Drawn chars per page, two lines' worth; when charCount reaches a multiple of it, the page
     * ends.
     */
    private int pauseInterval;
    private int charsPerLine;
    /**
     * Left margin that centers whole columns in the box: the width left after charsPerLine
     * columns, halved.
     */
    private int xOffset;

    /**
     * 0 while revealing, 1 while waiting for the key.
     */
    private int phase = 0;
    /**
     * Blink counter for the page marker.
     */
    private int tick = 0;

    /**
     * color is the color a page starts in. lastColor is the last escape color seen while drawing,
     * and it is carried into color when the page turns.
     */
    private int color = 16777215;
    private int iconColor = 16777215;
    private int lastColor = 16777215;
    /**
     * Drawn chars revealed since the text started; escape chars are not counted.
     */
    private int charCount;

    /**
     * Index in text where the current page starts; mode 9 reuses it as a chestItems index.
     */
    private int lineStart;
    private int boxHeight;

    /**
     * Speaker rows read once from a resource: trigger matches columns 0 and 1 and uses column 2 as
     * the portrait sprite id and column 3 as its animMode.
     */
    public static byte[][] table;

    /**
     * Layout chosen by the last start or show call; it selects a case in draw.
     */
    private byte mode = 0;
    /**
     * Name drawn in a tag in modes -1 and 0 when it is not empty. Only startSpeech sets it, so it
     * carries over into later texts.
     */
    private String speaker = "";
    private int titleColor;
    /**
     * Calls of drawTitle left before the title hides.
     */
    private int titleTimer = 0;

    /**
     * Loads the table only if no earlier load filled it. On an IOException the table stays null,
     * and trigger with a non-zero major id then throws a NullPointerException.
     */
    private TextDialog() {
        if (table == null) {
            final DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/s/nh.hy"));
            try {
                table = RandomUtil.readTable(input);
                input.close();
            } catch (final IOException ignored) {
            }
        }
    }

    public static TextDialog getInstance() {
        if (instance == null) {
            instance = new TextDialog();
        }
        return instance;
    }

    /**
     * Advances the typing state, then paints the layout for mode. Called once per frame, it types
     * at one drawn char per frame.
     */
    public final void draw(final Graphics g) {
        switch (phase) {
            case 0:
                // An escape takes two chars and is skipped along with the char after it, so each
                // call reveals exactly one drawn char.
                if (text[pos] == '\\') {
                    pos += 2;
                }
                pos++;
                charCount++;
                // With 26 chars per line the page ends after 52 drawn chars, or earlier at the end
                // of the text.
                if (charCount % pauseInterval == 0 || pos == text.length) {
                    phase = 1;
                }
                break;
            case 1:
                // tick counts 1 to 10 and wraps to 0, an 11-call cycle.
                tick = ++tick > 10 ? 0 : tick;
                break;
            default:
                break;
        }
        switch (mode) {
            // Mode -1 draws the portrait and then falls through to the speaker tag and the main
            // box of modes 0, 2 and 3.
            case -1:
                if (GameMenu.speakerPortrait != null) {
                    // animMode 0 puts the portrait at the left and the name tag at the right;
                    // animMode 1 does the reverse.
                    switch (GameMenu.speakerPortrait.animMode) {
                        case 0:
                            GameMenu.speakerPortrait.setPosition(0, 300);
                            break;
                        case 1:
                            GameMenu.speakerPortrait.setPosition(488, 300);
                            break;
                    }
                    GameMenu.speakerPortrait.draw(g);
                    GameMenu.speakerPortrait.advanceFrame();
                }
            case 0:
                if (!speaker.equals("")) {
                    if (GameMenu.speakerPortrait != null) {
                        switch (GameMenu.speakerPortrait.animMode) {
                            case 0:
                                // The tag is the name width plus 30 px, and its right edge stands
                                // at 635, 5 px in from the 640 px right edge.
                                GameMenu.getInstance().drawBox(g, 15, 635 - speaker.length() * Layout.charWidth - 30, 262, speaker.length() * Layout.charWidth + 30, 34);
                                DrawUtil.drawText(g, speaker, 635 - (speaker.length() * Layout.charWidth + 30 >> 1), 280 - Layout.yOffset, 17, 16777215);
                                break;
                            case 1:
                                // Left tag at x 144 with width name width + 30; the text center
                                // 149 + (w + 20) / 2 equals the box center 144 + (w + 30) / 2. For
                                // a 3-char name with charWidth 12, w is 36, the box spans 144 to
                                // 210 and the text centers at 177.
                                GameMenu.getInstance().drawBox(g, 15, 144, 262, speaker.length() * Layout.charWidth + 30, 34);
                                DrawUtil.drawText(g, speaker, (speaker.length() * Layout.charWidth + 20 >> 1) + 149, 280 - Layout.yOffset, 17, 16777215);
                        }
                    } else {
                        GameMenu.getInstance().drawBox(g, 15, 144, 262, speaker.length() * Layout.charWidth + 30, 34);
                        DrawUtil.drawText(g, speaker, (speaker.length() * Layout.charWidth + 20 >> 1) + 149, 280 - Layout.yOffset, 17, 16777215);
                    }
                }
            // Modes 2 and 3 differ from mode 0 only in the start color that startText sets.
            case 2:
            case 3:
                GameMenu.getInstance().drawBox(g, 15, 144, 295, 344, 65);
                int index = lineStart;
                g.setColor(color);
                // index counts only drawn chars, so escapes leave no gap. The column is (index -
                // lineStart) % charsPerLine and the row is the quotient, with rows 25 px apart.
                // For 26 columns, the 30th char since lineStart goes on row 1, column 3.
                for (int i = lineStart; i < pos; ++i) {
                    // a backslash followed by a color code switches the text color
                    if (text[i] == '\\') {
                        lastColor = Layout.colorOf(text[i + 1], color);
                        g.setColor(lastColor);
                        i += 2;
                    }
                    g.drawChar(text[i], 159 + xOffset + (index - lineStart) % charsPerLine * Layout.charWidth, 317 - Layout.yOffset + (index - lineStart) / charsPerLine * 25, 20);
                    ++index;
                }
                // The marker shows on ticks 6 to 10, 5 of every 11 calls, so it blinks.
                if (phase == 1 && tick > 5) {
                    g.setColor(65280);
                    g.fillTriangle(320, 355, 315, 352, 325, 352);
                    return;
                }
                break;
            case 1:
                // Mode 1 draws the whole text at once on one centered line, whatever pos is.
                GameMenu.getInstance().drawBox(g, 15, 32, 158, 576, 52);
                g.setColor(color);
                for (int i = 0; i < text.length; ++i) {
                    if (text[i] == '\\') {
                        lastColor = Layout.colorOf(text[i + 1], color);
                        g.setColor(lastColor);
                        i += 2;
                    }
                    g.drawChar(text[i], 320 - (Layout.charWidth * text.length >> 1) + i * Layout.charWidth, 182 - Layout.yOffset, 20);
                }
                return;
            case 4:
                // Mode 4 draws text and subtitle whole, each centered on x 320.
                GameMenu.getInstance().drawBox(g, 15, 0, 143, 640, 72);
                g.setColor(color);
                g.drawChars(text, 0, text.length, 320, 168 - Layout.yOffset, 17);
                g.drawChars(subtitle, 0, subtitle.length, 320, 192 - Layout.yOffset, 17);
                return;
            case 5:
                GameMenu.getInstance().drawBox(g, 15, 233, 151, 174, 56);
                g.setColor(color);
                g.drawChars(text, 0, text.length, 320, 180 - Layout.yOffset, 17);
                return;
            // Mode 6 wraps the whole text using the 160 px column count set by startText, with
            // rows lineHeight apart.
            case 6:
                GameMenu.getInstance().drawBox(g, 15, 233, 126, 174, 101);
                g.setColor(color);
                for (short j = 0; j < text.length; ++j) {
                    g.drawChar(text[j], 240 + xOffset + j % charsPerLine * Layout.charWidth, 140 + j / charsPerLine * Layout.lineHeight, 20);
                }
                return;
            case 7:
                GameMenu.getInstance().drawBox(g, 15, 0, 143, 640, 72);
                g.setColor(color);
                g.drawChars(text, 0, text.length, 320, 168 - Layout.yOffset, 17);
                g.setColor(iconColor);
                // Palette -1 makes the glyphs use iconColor, set just before; align 2 centers the
                // row on (320, 192).
                DrawUtil.drawSprite(g, iconIds, -1, 320, 192, 2);
                return;
            case 9:
                // The box height comes from showOptions, and the box is centered on y 180.
                GameMenu.getInstance().drawBox(g, 15, 232, 180 - (boxHeight >> 1) - 10, 176, boxHeight + 12);
                g.setColor(16777215);
                g.drawString("\u771f\u53ef\u60dc,\u672a\u80fd\u83b7\u5f97:", 320, 180 - (boxHeight >> 1) + 4, 17);
                // In mode 9, lineStart holds the chestItems index. Items go two per row, with
                // columns 88 px apart (j & 1) and rows 13 px apart (j >> 1).
                for (byte j = 0; j < AppSession.chestItems[lineStart].length; ++j) {
                    GameMenu.getInstance().drawItemNameWithCount(g, AppSession.chestItems[lineStart][j][0], AppSession.chestItems[lineStart][j][1], 285 + 88 * (j & 0x1), 180 - (boxHeight >> 1) + 6 + Layout.lineHeight + (j >> 1) * 13, AppSession.chestItems[lineStart][j][2], 0);
                }
                return;
            case 10:
                GameMenu.getInstance().drawBox(g, 15, 0, 143, 640, 72);
                g.setColor(color);
                g.drawChars(text, 0, text.length, 320, 168 - Layout.yOffset, 17);
                g.setColor(iconColor);
                DrawUtil.drawSprite(g, iconIds, -1, 320, 192, 2);
                g.setColor(color);
                // The extra text is centered at (368, 183), beside the glyph row.
                g.drawChars(extraText, 0, extraText.length, 368, 183, 17);
                break;
        }
    }

    /**
     * Key 4112 while typing reveals the rest of the page. While waiting, it turns the page, and on
     * the last page it clears GameState.dialogOpen.
     */
    public final void advance() {
        if (GameView.consumeKey(4112)) {
            switch (phase) {
                case 0:
                    // The do-while reveals at least one char, then stops at the same page boundary
                    // or text end that draw uses, so one key press shows the full page.
                    do {
                        if (text[pos] == '\\') {
                            pos += 2;
                        }
                        ++pos;
                        ++charCount;
                    }
                    while (charCount % pauseInterval != 0 && pos != text.length);
                    phase = 1;
                    return;
                case 1:
                    // Closing depends only on pos having reached the end, so on the last page the
                    // first key press in phase 1 closes the box.
                    if (pos == text.length) {
                        GameState.dialogOpen = false;
                    }
                    // The next page starts at pos, and color takes lastColor so that a color
                    // switched on the previous page continues.
                    lineStart = pos;
                    sentenceCount++;
                    color = lastColor;
                    phase = 0;
                    break;
            }
        }
    }

    /**
     * Returns -1 after installing a portrait for a matching table row, or 0 if no row matches. A
     * major id of 0 skips the table and maps minor ids 0, 1 and 2 to 2, 3 and 1, and any other to
     * 0.
     */
    public static byte trigger(byte majorId, byte minorId, byte frameIndex) {
        if (majorId != 0) {
            for (int i = 0; i < table.length; ++i) {
                if (table[i][0] == majorId && table[i][1] == minorId) {
                    // The animation is loaded from /f/<sprite id> only when no portrait is loaded
                    // or a different one is, so repeated lines by one speaker reuse it.
                    if (GameMenu.speakerPortrait == null || GameMenu.speakerPortrait.spriteId != table[i][2]) {
                        (GameMenu.speakerPortrait = Animation.load("/f/" + table[i][2])).spriteId = (short) table[i][2];
                    }
                    GameMenu.speakerPortrait.setFrame(frameIndex);
                    GameMenu.speakerPortrait.animMode = table[i][3];
                    return -1;
                }
            }
            return 0;
        }
        switch (minorId) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 1;
        }
        return 0;
    }

    /**
     * Sets up typed text in a box 314 px wide. Modes 2 and 3 start in their own colors and others
     * in 16777215. lastColor starts equal to it, so text without escapes keeps that color across
     * pages.
     */
    public final void startText(final int mode, final char[] text) {
        this.mode = (byte) mode;
        switch (mode) {
            case 2:
                color = 16711680;
                break;
            case 3:
                color = 16776960;
                break;
            // Mode 6 returns early. The text shows whole at once (phase 1, pos at its end, so one
            // key closes it) in a 160 px box, and lineStart and lastColor keep their old values.
            case 6:
                color = 16777215;
                this.text = text;
                phase = 1;
                sentenceCount = 0;
                pos = text.length;
                tick = 0;
                charCount = 0;
                // A charWidth of 12 gives 13 columns, an xOffset of 2 and 26 chars per page.
                charsPerLine = 160 / Layout.charWidth;
                xOffset = 160 - Layout.charWidth * charsPerLine >> 1;
                pauseInterval = charsPerLine << 1;
                GameState.dialogOpen = true;
                return;
            default:
                color = 16777215;
                break;
        }
        this.text = text;
        lastColor = color;
        charCount = 0;
        sentenceCount = 0;
        pos = 0;
        lineStart = 0;
        phase = 0;
        tick = 0;
        // With charWidth 12 this gives 26 columns, an xOffset of (314 - 312) / 2 = 1 and pages of
        // 52 chars.
        charsPerLine = 314 / Layout.charWidth;
        xOffset = 314 - Layout.charWidth * charsPerLine >> 1;
        pauseInterval = charsPerLine << 1;
        GameState.dialogOpen = true;
    }

    /**
     * The argument indexes AppSession.chestItems, and lineStart keeps it for draw().
     */
    public final void showOptions(final int listIndex) {
        mode = 9;
        phase = 1;
        // Two items per row at 14 px each, plus lineHeight for the heading and 22 px of padding; 3
        // items make 2 rows, so the height is 28 + lineHeight + 22.
        boxHeight = (AppSession.chestItems[listIndex].length + 1 >> 1) * 14 + Layout.lineHeight + 8 + 14;
        lineStart = listIndex;
        GameState.dialogOpen = true;
    }

    /**
     * Sets the name first; startText itself never changes speaker.
     */
    public final void startSpeech(final int mode, final char[] text, final String speaker) {
        this.speaker = speaker;
        startText(mode, text);
    }

    /**
     * Starts mode 7, with the text typed and paged by pos as in other modes and a glyph row below
     * it. lineStart and xOffset keep their old values, which the mode 7 layout does not read.
     */
    public final void startIcons(final char[] text, final short[] iconIds, final int iconColor) {
        mode = 7;
        sentenceCount = 0;
        pos = 0;
        phase = 0;
        tick = 0;
        this.text = text;
        this.iconIds = iconIds;
        color = 16777215;
        lastColor = 16777215;
        this.iconColor = 16711680;
        charsPerLine = 314 / Layout.charWidth;
        pauseInterval = charsPerLine << 1;
        GameState.dialogOpen = true;
    }

    /**
     * Like startIcons, but mode 10 also draws extra and takes the glyph color from the iconColor
     * argument.
     */
    public final void startIconsWithText(final char[] text, final short[] iconIds, final char[] extra, final int iconColor) {
        mode = 10;
        sentenceCount = 0;
        pos = 0;
        phase = 0;
        tick = 0;
        this.text = text;
        this.iconIds = iconIds;
        extraText = extra;
        color = 16777215;
        lastColor = 16777215;
        this.iconColor = iconColor;
        charsPerLine = 314 / Layout.charWidth;
        pauseInterval = charsPerLine << 1;
        GameState.dialogOpen = true;
    }

    /**
     * In mode 4 the text and subtitle are drawn whole, but typing still runs on text, so paging
     * and closing follow pos as in the other modes.
     */
    public final void startSubtitle(final char[] text, final char[] subtitle) {
        mode = 4;
        sentenceCount = 0;
        pos = 0;
        phase = 0;
        tick = 0;
        this.text = text;
        this.subtitle = subtitle;
        color = 16777215;
        charsPerLine = 314 / Layout.charWidth;
        pauseInterval = charsPerLine << 1;
        GameState.dialogOpen = true;
    }

    /**
     * Separate from the dialog: it sets GameState.titleVisible, and drawTitle counts timer down
     * once per call.
     */
    public final void showTitle(String title, final int timer) {
        titleColor = 16777215;
        this.title = title;
        titleTimer = timer;
        GameState.titleVisible = true;
    }

    /**
     * Draws a box 8 char widths wide centered on x 320 with the title centered in it, then counts
     * down. At 0 it clears titleVisible, so a timer of 30 shows the title for 30 calls, and a
     * timer of 0 or less shows it once.
     */
    public final void drawTitle(final Graphics g) {
        GameMenu.getInstance().drawBox(g, 15, 320 - (Layout.charWidth << 2), 11, Layout.charWidth << 3, 30);
        g.setColor(titleColor);
        g.drawString(title, 320, 26 - Layout.yOffset, 17);
        --titleTimer;
        if (titleTimer <= 0) {
            titleTimer = 0;
            GameState.titleVisible = false;
        }
    }
}
