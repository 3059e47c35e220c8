/*
 * Runs the game's pause and overlay screens: a system menu (save, volume, help, a confirmation
 * that queues ItemMenu, and a script), a five-tab character menu whose tabs show status,
 * inventory, skills, quests and a shop, a world-map destination picker, a typed-out text or
 * picture sequence, and stand-alone shops. Each screen is a pair of methods. An update method
 * polls GameView.consumeKey and moves mode, subState and a few shared cursor fields, and a paint
 * method reads the same fields back to draw, so those cursor fields change meaning from screen to
 * screen. The single instance comes from getInstance, which loads tables and sprite sheets on
 * first use. The tab menu and the map redraw their panels only while the static needsRepaint is
 * set, and key presses and mode changes set it. Inventory actions write straight into Inventory
 * arrays through selectedIds, and most confirmations end in a TextDialog message whose closing
 * step picks the next state.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
    /**
     * Created on the first getInstance call. The constructor is private, so every caller shares
     * this object and all of its cursor state.
     */
    private static GameMenu instance;
    /**
     * Screen within the current menu. For updateMenu, 0 means the tab strip has focus and 1–5 mean
     * the tab numbered selection + 1 has focus. For updateSystemMenu, 0 is the option list and 1–5
     * are the option codes passed to openSystemOption. changeMode stores it through a byte cast.
     */
    public int mode;
    /**
     * Step inside the focused screen. In the inventory it runs 0 category list, 1 item grid, 2
     * action menu, 3 strengthen, 4 socket, 5 inlay, 8 hotkey picker, 9 sell, and 13–15 a running
     * script that returns to 3–5. The skill tab uses 0–3, and both shops use 0–2.
     */
    private int subState;
    /**
     * Read from /s/h.hy by loadResources while still null. Because the field is static, the table
     * outlives any one instance.
     */
    private static short[][] hintTable;
    /**
     * Highlighted tab, 0–4, wrapping at both ends in updateMenu. The tab's mode number is
     * selection + 1, so selection 0 is the tab drawn by paintStatus.
     */
    public int selection;
    /**
     * Main cursor, reused: system menu row, inventory category 0–4, position in the skill, quest
     * or map list, and grid row in both shops.
     */
    private int cursorIndex;
    /**
     * Second cursor, reused: yes/no choice or first shown help line in the system menu, item grid
     * row in the inventory, icon (0) or upgrade button (1) in the skill list, and grid column 0–5
     * in shops.
     */
    private int subCursor;
    /**
     * Third cursor, reused: item grid column 0–2 in the inventory, hotkey slot 0–3 in the skill
     * hotkey picker, and purchase quantity 1–100 in shops.
     */
    private int cursorCol;
    /**
     * Reused: the actionOptions row for the inventory item being acted on, the yes/no choice (0 or
     * 1) in the skill upgrade box, and the total price of the pending purchase in shops.
     */
    private int actionValue;
    /**
     * Highlighted entry of the inventory action menu. In the skill upgrade and shop screens it
     * instead carries the outcome of the last confirm, 1 for a shortage and 2 for success, to the
     * step that closes the message.
     */
    private int optionIndex;
    /**
     * Reused by several inventory states: gem grid row during inlay, hotkey slot 0–3 in the item
     * hotkey picker, and sell quantity from 1 up to the stack count while selling.
     */
    private int pageIndex;
    /**
     * Gem grid column 0–3 during inlay. The gem chosen is slotList[pageIndex × 4 + columnIndex].
     */
    private int columnIndex;
    /**
     * Map scroll offset in half-scale map pixels, set to centre a room by initSelection and
     * selectMapNode. The shop painters and paintInventory also borrow it, with cameraY, to hold
     * the kind and id of the item under the cursor for one draw.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Scratch values: strengthen level and socket count of the item shown in paintInventory, a gem
     * stat index in the inlay view, and a marker position relative to the map view in paintMap.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Scratch index: a stat label index, the gem id in the inlay view, or the angle returned by
     * RandomUtil.angle in paintMap.
     */
    private int tempIndex;
    /**
     * Holds an item record while an inventory action is open: kind, id, count, strengthen level,
     * socket count, then one entry per socket with 0 meaning empty. In the skill tab it holds a
     * list of skill indices, after buildQuestList quest indices, and after initSelection map node
     * indices. When it is taken from Inventory it is the same array object, so writes through it
     * change the inventory directly.
     */
    private short[] selectedIds;
    /**
     * Option codes of the system menu rows, in display order. Each code picks the caption
     * labels[7][code] and is what openSystemOption receives, so the first row starts the menu
     * script and the other rows open options 1–4.
     */
    private static final byte[] menuItems = {5, 1, 2, 3, 4};
    /**
     * Caption indices handed to DrawUtil.drawSprite, grouped by screen. Group 0 holds tab
     * captions, 1 status and detail captions, 2 stat names indexed by stat number, 3 shared
     * captions, 4 inventory category names, 5 action names indexed by code − 3, 6 strengthen and
     * socket captions, 7 system menu captions, and 8 save dialog captions.
     */
    public static final short[][][] labels = {{{0, 1}, {2, 3},
                                                {4, 5}, {8, 9},
                                                {12, 13}, {12, 13},
                                                {12, 13}},
                                               {{14}, {15, 16},
                                                {17, 18}, {19, 20},
                                                {24, 14}, {21, 22, 7, 23},
                                                {24, 14}, {25, 26, 27, 28, 29, 30, 31, 32},
                                                {33, 34}, {35, 36},
                                                {35, 36, 37, 38}, {39, 36, 40, 41},
                                                {42, 38, 24, 14}},
                                               {{43, 17}, {44, 45},
                                                {46, 47}, {175, 176},
                                                {177, 160}, {15, 16},
                                                {173, 174}, {4, 174},
                                                {59, 60}, {50, 51},
                                                {54, 57}, {59, 60},
                                                {63, 62}, {61, 62},
                                                {52, 62}, {53, 62},
                                                {15, 16}, {15, 16}},
                                               {{64, 65}, {66, 14},
                                                {67, 68}, {41, 55},
                                                {69, 70}, {64, 65, 71, 58, 30},
                                                {42, 38, 24, 14}, {72, 73},
                                                {74, 75}, {24, 14},
                                                {66, 14, 37, 38}, {78, 43},
                                                {79}, {80, 81},
                                                {635, 639}},
                                               {{82, 83}, {84, 85},
                                                {86, 87}, {88, 89},
                                                {90, 136}},
                                               {{39, 36}, {92, 93},
                                                {94, 95}, {2, 3},
                                                {96, 38}, {71, 58, 30},
                                                {67, 68}},
                                               {{39, 36, 40, 41}, {39, 36, 37, 38},
                                                {80, 81, 41, 55}, {92, 93, 37, 38}},
                                               {{97, 98, 10, 11}, {99, 100},
                                                {64, 65}, {101, 102},
                                                {103, 67}, {171, 172, 12, 13},
                                                {106, 107, 108, 109}, {101, 102},
                                                {110, 111, 99, 100, 112}, {110},
                                                {111}, {113, 55, 64, 65},
                                                {110, 111, 103, 67, 25, 26, 112}},
                                               {{114, 115, 25, 26}, {116, 117, 99, 100},
                                                {118, 25, 26}, {116, 117, 99, 100, 112},
                                                {119, 120}},
                                               {
                                                       new short[0],
                                                       {121, 122, 123, 124},
                                                       {125, 126, 127},
                                                       {128, 129, 130, 131},
                                                       {134, 134, 137, 109}
                                               }};
    /**
     * Icon sheet from /u/p. drawItemIcon uses it for both item icons and skill icons.
     */
    public static IconSheet icons;
    public static Animation speakerPortrait;
    /**
     * Portrait drawn on the status tab, loaded from /u/heroPic.
     */
    private static Image heroPortrait;
    /**
     * Sprite sheet from /u/ut that supplies frames, arrows, slots, corners and buttons for almost
     * every screen in this class.
     */
    public static Animation uiSprites;
    /**
     * The sparkle pinned on a dropped item (its sequence 0).
     */
    public static Actor dropSprites;
    /**
     * One row per map room, read from /u/wmi.hy: x, y, width and height in map units, then a flag
     * where −1 selects a different fill colour in paintMap. The map is drawn at half scale, so
     * paintMap shifts every value right by one before drawing.
     */
    private short[][] mapRooms;
    /**
     * Connection rectangles read from the same stream right after mapRooms, as x, y, width and
     * height. paintMap fills them at half scale before it fills the rooms.
     */
    private short[][] mapLinks;
    /**
     * Static redraw flag for paintByMode and paintMap, which draw their panels only while it is
     * set and then clear it. It is raised by key presses in updateMenu and selectMapNode, and by
     * changeMode, resetMenu, loadResources and initSelection.
     */
    public static boolean needsRepaint = true;
    /**
     * Length of the list on screen: used inventory slots (see refreshItems), learned skills,
     * quests, shop entries or unlocked map nodes. paintCredits also borrows it for the line index
     * within the page.
     */
    private int itemCount = 0;
    /**
     * First visible row of a scrolled list. Each painter recomputes it from the cursor before
     * drawing, and refreshItems resets it to 0.
     */
    private int scrollOffset = 0;
    /**
     * Action menu per actionValue: 0 equipped item, 1 bag item of kinds 1–4, 2 and 3 kind-5 items
     * whose EquipTable column 4 is 0 or 1. Codes are dispatched in subState 2: 6 equips, 7 uses,
     * and other codes open the subState of the same number (3 strengthen, 4 socket, 5 inlay, 8
     * hotkey picker, 9 sell). Captions come from labels[5][code − 3].
     */
    private static final byte[][] actionOptions = {{6, 9}, {6, 3, 4, 5, 9}, {7, 8, 9}, {9}};
    /**
     * Indices into Inventory.items[5] of gems whose EquipTable column 4 is 1. It is rebuilt when
     * inlay is chosen and cleared once a gem has been placed.
     */
    private short[] slotList;
    /**
     * Length of slotList. The inlay grid shows four gems per row, so it has (slotCount + 3) / 4
     * rows.
     */
    private short slotCount;
    /**
     * Help text that paintHelp shows five lines at a time. updateSystemMenu keeps the first shown
     * line between 0 and length − 5, which is 12 for these 17 lines.
     */
    public final String[] helpLines = {"<操作", "说明>", "", "方向键：",
            "上下左右", "控制方向", "", "杀键", "攻击/对话",
            "开宝箱", "", "杀键周围", "为技能键", "左软键",
            "确定/菜单", "右软键", "返回/系统"};
    /**
     * One-shot request for paintInventory to redraw the panel under an overlay state, meaning any
     * subState other than 0 or 1. paintInventory clears it once it has been used. It is set when a
     * message closes or when an overlay opens from the action menu.
     */
    private boolean reopenDialog = false;
    /**
     * Frame in AppSession.skillSprites drawn over each of the four slots in paintHotkeyPicker,
     * indexed by slot.
     */
    private int[] slotIndices = {12, 14, 18, 20};
    /**
     * Stat numbers in the order the status tab draws them. Entry b goes to column b & 1 and row b
     * / 2, so stats 6 and 7 share the first row.
     */
    private static final byte[] statOrder;
    public boolean active = false;
    /**
     * One-shot flag: the next paintTabs or paintSoftKeys call skips sprite frame 18 and clears the
     * flag. paintStatus, paintQuests, paintHelp, paintVolume and paintKeyHelp set it before
     * drawing.
     */
    private boolean skipBackground = false;
    /**
     * Colour lists for drawBox, indexed by style number. For the framed styles, the first entry is
     * itself a style, which drawBox uses to fill the inside.
     */
    private static final int[][] palette;
    /**
     * Hotkey button sprites as frame, x and y. Rows 0–3 are the normal look of slots 0–3, rows 4–7
     * the highlighted look and rows 8–11 the blinking cooldown look. Column 3 of rows 0–3 (32, 64,
     * 128, 256) is what paintHotkeys compares with pressedKey; column 3 of the other rows is not
     * compared.
     */
    private int[][] buttonLayout = {{19, 433, 304, 32},
            {16, 427, 224, 64},
            {13, 480, 161, 128},
            {10, 561, 152, 256},
            {20, 433, 304, 32},
            {17, 427, 224, 64},
            {15, 480, 161, 128},
            {11, 561, 152, 256},
            {21, 433, 304, 32},
            {18, 427, 224, 64},
            {14, 480, 161, 128},
            {12, 561, 152, 256}
    };
    /**
     * Set by loadBackground and cleared by stopCredits.
     */
    public static boolean creditsActive;
    /**
     * Glyph rows read from /s/tt<sheet>.hy. It is null for a picture-only sequence, which changes
     * how updateCredits ends.
     */
    private short[][] creditLines;
    /**
     * Timer ticks added per update. Holding key code 16 adds four times this amount.
     */
    private byte creditSpeed = 1;
    /**
     * Number of ticks the sequence lasts: four per glyph summed over all lines, or 60 when there
     * is no text. Example: lines of 10 and 6 glyphs give (10 + 6) × 4 = 64.
     */
    private short creditDuration = 0;
    private short creditTimer = 0;
    /**
     * Line being typed. Lines are shown in pages of four, so the current page starts at creditLine
     * / 4 × 4.
     */
    private byte creditLine;
    /**
     * Index of the last glyph shown on the line being typed.
     */
    private byte creditChar;
    private Image creditImage;
    /**
     * Payment rule of the stand-alone shop. Type 0 charges money at EquipTable column 2 × 20 per
     * unit, and type 1 charges that many of item kind 5, id 4, at column 2 × 1 per unit.
     */
    private int shopType;
    /**
     * Row of AppSession.shopItems listed by setShop. The shop tab in updateMenu uses row 0
     * instead.
     */
    private int shopIndex;
    /**
     * Five rows of four entries. The constructor sets the first entry of each row to −1.
     */
    private short[][] slotItems = new short[5][4];

    static {
        statOrder = new byte[]{6, 7, 8, 2, 1, 3, 4, 0};
        // Each row belongs to the drawBox style with the same number. Example: colors[10][0] is
        // 12, so style 10 fills its inside with style 12, while colors[15][0] is 0, so style 15
        // fills with style 0.
        int[][] colors = new int[23][];
        colors[0] = new int[]{1066098, 1066098, 665175, 665175, 396609, 396609};
        colors[1] = new int[]{1301430, 1747358, 2454140, 2454140, 731703};
        colors[2] = new int[]{0, 2953472, 16772782, 2953472, 16774068, 6497792};
        colors[3] = new int[]{0, 2953472, 16763044, 13013360, 16774068, 6497792};
        colors[4] = new int[]{0, 16709071, 16772017, 6497792};
        colors[5] = new int[]{14557726, 14557726, 14557726, 14557726, 10092546, 10092546, 6553602};
        colors[6] = new int[]{1948638, 1948638, 1948638, 1948638, 34202, 34202, 87908};
        colors[7] = new int[]{16498176, 16498176, 16498176, 16498176, 10120192, 10120192, 6571776};
        colors[8] = new int[]{16772002, 9326848, 1301430, 1747358, 2454140, 2117471, 1852503};
        colors[9] = new int[]{16772002, 0};
        colors[10] = new int[]{12, 2953472, 16772782, 2953472, 16774068, 6497792};
        colors[11] = new int[]{12, 2953472, 16772782, 2953472, 16774068, 6497792};
        colors[12] = new int[]{9175578, 9175578, 9175578, 7864606, 7864606, 6684963, 6684963, 6684963, 5505063};
        colors[13] = new int[]{12, 2953472, 16763044, 13013360};
        colors[14] = new int[]{0, 2953472, 16772782, 2953472, 16774068, 6497792};
        colors[15] = new int[]{0, 2953472, 16772782, 2953472, 16774068, 6497792};
        colors[16] = new int[]{0, 2953472, 16772782, 2953472, 16774068, 6497792};
        colors[17] = new int[]{0, 2953472, 16772782, 2953472, 16774068, 6497792};
        colors[18] = new int[]{0, 0, 0};
        colors[19] = new int[]{16498176, 10120192, 6571776};
        colors[20] = new int[]{0, 16711798, 16711798, 9243499};
        colors[21] = new int[]{0, 2953472, 16763044, 13013360};
        colors[22] = new int[]{0, 16079153, 16079153, 16079153};
        palette = colors;
        creditsActive = false;
    }

    /**
     * Moves the system menu to the option with the given code and prepares it. Options 1–4 start
     * with subCursor 0, option 5 starts ItemScript.menuScript, and 0 returns to the list.
     * cursorIndex is kept, so the same row stays highlighted when the list comes back.
     */
    private void openSystemOption(int option) {
        this.mode = option;
        switch (option) {
            case 1:
            case 2:
            case 3:
            case 4:
                this.subCursor = 0;
                return;
            case 5:
                ItemScript.getInstance().start(ItemScript.menuScript, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Puts the system menu back on its list with the first row highlighted. subState is left
     * unchanged.
     */
    public final void resetSystemMenu() {
        this.mode = 0;
        this.cursorIndex = 0;
        this.subCursor = 0;
        this.cursorCol = 0;
    }

    /**
     * Runs one update of the system menu, handling keys for whichever mode is current.
     */
    public final void updateSystemMenu() {
        switch (this.mode) {
            case 0:
                if (GameView.consumeKey(8)) {
                    // Row moves wrap over the five menuItems: from the first row to the last and
                    // from the last back to the first.
                    this.cursorIndex = --this.cursorIndex < 0 ? menuItems.length - 1 : this.cursorIndex;
                } else if (GameView.consumeKey(4)) {
                    this.cursorIndex = ++this.cursorIndex >= menuItems.length ? 0 : this.cursorIndex;
                } else if (GameView.consumeKey(4112)) {
                    this.openSystemOption(menuItems[this.cursorIndex]);
                } else if (GameView.consumeKey(8192)) {
                    // Leaves the menu through GameState state 1.
                    GameState.getInstance().setState(1);
                }
                break;
            case 1:
                // While a message is open, only key code 12304 is taken. It closes the message and
                // returns to the list, so after a save attempt the player lands back on the menu.
                if (GameState.dialogOpen) {
                    if (GameView.consumeKey(12304)) {
                        GameState.dialogOpen = false;
                        this.openSystemOption(0);
                    }
                } else if (GameView.consumeKey(8)) {
                    this.subCursor = 0;
                } else if (GameView.consumeKey(4)) {
                    this.subCursor = 1;
                } else if (GameView.consumeKey(4112)) {
                    // Choice 0 saves. Choice 1 returns to the list, like the back key does.
                    switch (this.subCursor) {
                        case 0:
                            // The save file name follows AppSession.currentSlot: slot 0 writes "s21",
                            // any other slot "s22". The outcome is only shown as a message.
                            if (AppSession.getInstance().save(AppSession.currentSlot == 0 ? "s21" : "s22")) {
                                TextDialog.getInstance().startText(5, "存档成功!".toCharArray());
                                break;
                            }

                            TextDialog.getInstance().startText(5, "存档失败!".toCharArray());
                            break;
                        case 1:
                            this.openSystemOption(0);
                            break;
                        default:
                            break;
                    }
                } else if (GameView.consumeKey(8192)) {
                    this.openSystemOption(0);
                }
                break;
            case 2:
                adjustVolume();
                if (GameView.consumeKey(8192)) {
                    this.openSystemOption(0);
                }
                break;
            case 3:
                if (GameView.consumeKey(8)) {
                    this.subCursor = --this.subCursor < 0 ? 0 : this.subCursor;
                } else if (GameView.consumeKey(4)) {
                    // Stops the first shown help line at length − 5, so the last screen still
                    // holds five lines.
                    this.subCursor = ++this.subCursor >= this.helpLines.length - 5 ? this.helpLines.length - 5 : this.subCursor;
                } else if (GameView.consumeKey(8192)) {
                    this.openSystemOption(0);
                }
                break;
            case 4:
                if (GameView.consumeKey(8)) {
                    this.subCursor = 0;
                } else if (GameView.consumeKey(4)) {
                    this.subCursor = 1;
                } else if (GameView.consumeKey(4112)) {
                    switch (this.subCursor) {
                        case 0:
                            // Choice 0 hands the screen to ItemMenu through GameView.queueScene.
                            GameView.getInstance().queueScene(ItemMenu.getInstance());
                            break;
                        case 1:
                            this.openSystemOption(0);
                            break;
                        default:
                            break;
                    }
                } else if (GameView.consumeKey(8192)) {
                    this.openSystemOption(0);
                }
                break;
            case 5:
                // The script owns this mode. When its update reports that it has ended, the list
                // comes back.
                if (!ItemScript.getInstance().update()) {
                    this.openSystemOption(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the system menu for the current mode, reading the same fields that updateSystemMenu
     * changes.
     */
    public final void paintSystemMenu(Graphics g) {
        switch (this.mode) {
            case 0:
                this.drawBox(g, 14, 232, 76, 176, 208);
                this.paintSoftKeys(g, 232, 76, 176, 208);
                for (byte b = 0; b < menuItems.length; ++b) {
                    if (b == this.cursorIndex) {
                        // Rows are spread over 171 pixels with y = 105 + b × 171 / 5, which gives
                        // 105, 139, 173, 207 and 241 for the five rows. The highlighted row uses
                        // frame 7 and the others frame 8.
                        uiSprites.paint(g, 7, 320, 105 + b * 171 / menuItems.length);
                    } else {
                        uiSprites.paint(g, 8, 320, 105 + b * 171 / menuItems.length);
                    }

                    // When not highlighted, the row whose code is 5 uses sprite style 2 and the
                    // others use style 0. The highlighted row is drawn in white with style −1.
                    if (menuItems[b] == 5) {
                        if (b == this.cursorIndex) {
                            g.setColor(16777215);
                            DrawUtil.drawSprite(g, labels[7][menuItems[b]], -1, 320, 106 + b * 171 / menuItems.length, 2);
                        } else {
                            DrawUtil.drawSprite(g, labels[7][menuItems[b]], 2, 320, 106 + b * 171 / menuItems.length, 2);
                        }
                    } else if (b == this.cursorIndex) {
                        g.setColor(16777215);
                        DrawUtil.drawSprite(g, labels[7][menuItems[b]], -1, 320, 106 + b * 171 / menuItems.length, 2);
                    } else {
                        DrawUtil.drawSprite(g, labels[7][menuItems[b]], 0, 320, 106 + b * 171 / menuItems.length, 2);
                    }
                }
                break;
            case 1:
                // Modes 1 and 4 share this two-choice box and differ only in the title caption,
                // labels[7][8] versus labels[7][12].
                this.drawBox(g, 15, 258, 138, 124, 96);
                DrawUtil.drawSprite(g, labels[7][8], 0, 320, 159, 2);

                for (byte b = 0; b < 2; ++b) {
                    if (this.subCursor == b) {
                        uiSprites.paintTransformed(g, 1, 303, 170 + b * 30, 0);
                    } else {
                        uiSprites.paintTransformed(g, 0, 303, 170 + b * 30, 0);
                    }

                    if (this.subCursor == b) {
                        g.setColor(16777215);
                        DrawUtil.drawSprite(g, labels[7][b + 9], -1, 320, 180 + b * 30, 2);
                    } else {
                        DrawUtil.drawSprite(g, labels[7][b + 9], 0, 320, 180 + b * 30, 2);
                    }
                }
                break;
            case 2:
                this.paintVolume(g, 0);
                break;
            case 3:
                this.paintHelp(g, this.subCursor, 0);
                break;
            case 4:
                this.drawBox(g, 15, 258, 138, 124, 96);
                DrawUtil.drawSprite(g, labels[7][12], 0, 320, 159, 2);

                for (byte b = 0; b < 2; ++b) {
                    if (this.subCursor == b) {
                        uiSprites.paintTransformed(g, 1, 303, 170 + b * 30, 0);
                    } else {
                        uiSprites.paintTransformed(g, 0, 303, 170 + b * 30, 0);
                    }

                    if (this.subCursor == b) {
                        g.setColor(16777215);
                        DrawUtil.drawSprite(g, labels[7][b + 9], -1, 320, 180 + b * 30, 2);
                    } else {
                        DrawUtil.drawSprite(g, labels[7][b + 9], 0, 320, 180 + b * 30, 2);
                    }
                }
                break;
            case 5:
                ItemScript.getInstance().paint(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a save-slot screen chosen by type: 0 lists both slots with their summaries, 1 a
     * two-option box, and 2 a yes/no box. selected is the highlighted entry.
     */
    public final void paintSaveDialog(Graphics g, int type, int selected) {
        switch (type) {
            case 0:
                this.drawBox(g, 16, 232, 76, 176, 208);
                this.paintSoftKeys(g, 232, 76, 176, 208);
                DrawUtil.drawSprite(g, labels[7][1], 0, 320, 112, 3);

                for (byte b = 0; b < 2; ++b) {
                    this.drawBox(g, 17, 245, 130 + b * 65, 150, 60);
                    if (b == selected) {
                        // The highlighted slot gets its box drawn again, plus an outline one pixel
                        // larger on each side.
                        this.drawBox(g, 17, 245, 130 + b * 65, 150, 60);
                        g.setColor(16252764);
                        g.drawRect(244, 129 + b * 65, 151, 61);
                    }

                    g.setColor(selected == b ? 16705972 : 8164493);
                    // A summary whose entry 0 is 0 counts as an empty slot and shows only a
                    // caption and the slot number. Otherwise entry 2 is drawn as a number and
                    // entry 1 picks the place name from AppSession.placeNames.
                    if (AppSession.slotSummaries[b][0] == 0) {
                        DrawUtil.drawSprite(g, labels[8][2], -1, 320, 158 + b * 65, 2);
                        DrawUtil.drawNumber(g, b + 1, 340, 158 + b * 65, 1, 6);
                    } else {
                        DrawUtil.drawSprite(g, labels[7][1], -1, 255, 138 + b * 65, 0);
                        DrawUtil.drawNumber(g, b + 1, 280, 140 + b * 65, 1, 0);
                        DrawUtil.drawNumber(g, AppSession.slotSummaries[b][2], 370, 161 + b * 65, 1, 10);
                        DrawUtil.drawSprite(g, labels[1][0], -1, 373, 155 + b * 65, 0);
                        DrawUtil.drawSprite(g, AppSession.placeNames[AppSession.slotSummaries[b][1]], -1, 300, 160 + b * 65, 2);
                    }
                }
                return;
            case 1:
                this.drawBox(g, 17, 270, 138, 100, 96);

                for (byte b = 0; b < 2; ++b) {
                    this.drawBox(g, 17, 285, 160 + b * 30, 70, 22);
                    g.setColor(selected == b ? 16705972 : 10385735);
                    DrawUtil.drawSprite(g, labels[8][b], -1, 320, 172 + b * 30, 2);
                }
                return;
            case 2:
                this.drawBox(g, 17, 270, 138, 100, 96);
                DrawUtil.drawSprite(g, labels[8][3], 0, 320, 159, 2);

                for (byte b = 0; b < 2; ++b) {
                    if (selected == b) {
                        uiSprites.paintTransformed(g, 1, 304, 170 + b * 20, 0);
                    } else {
                        uiSprites.paintTransformed(g, 0, 304, 170 + b * 20, 0);
                    }

                    if (selected == b) {
                        g.setColor(16777215);
                        DrawUtil.drawSprite(g, labels[7][b + 9], -1, 320, 179 + b * 20, 2);
                    } else {
                        DrawUtil.drawSprite(g, labels[7][b + 9], 0, 320, 179 + b * 20, 2);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only slotItems needs setting up here, because getInstance loads the resources right after
     * construction.
     */
    private GameMenu() {
        for (int i = 0; i < this.slotItems.length; ++i) {
            this.slotItems[i][0] = -1;
        }
    }

    /**
     * Creates the shared instance on first use and loads its resources once. Later calls return
     * the same object without reloading.
     */
    public static GameMenu getInstance() {
        if (instance == null) {
            instance = new GameMenu();
            instance.loadResources();
        }

        return instance;
    }

    /**
     * Reads the hint table and the map tables only while they are null. A hint-table read error is
     * printed and leaves the table null, so a later call tries again. The portrait, sprite sheets
     * and icons are loaded again on every call, then AppSession data is loaded and the cursors are
     * reset.
     */
    public final void loadResources() {
        if (hintTable == null) {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/s/h.hy"));

            try {
                hintTable = RandomUtil.readShortTable(stream);
                stream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (this.mapRooms == null) {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/u/wmi.hy"));

            try {
                this.mapRooms = RandomUtil.readShortTable(stream);
                // Rooms and links come from one stream in this order, so swapping the two reads
                // would misparse both tables.
                this.mapLinks = RandomUtil.readShortTable(stream);
                stream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        needsRepaint = true;
        heroPortrait = RandomUtil.loadImage("/u/heroPic");
        uiSprites = Animation.load("/u/ut");
        icons = IconSheet.load("/u/p");
        dropSprites = Actor.load("/u/ts");
        AppSession.loadData();
        this.resetCursor();
    }

    /**
     * Runs one update of the tabbed menu. Mode 0 moves between tabs, and modes 2, 3, 4 and 5 drive
     * the inventory, skill, quest and shop tabs through their subState.
     */
    public final void updateMenu() {
        // Any key marks the panel for redraw, because paintByMode draws nothing while needsRepaint
        // is clear.
        if (GameView.keyState != 0) {
            needsRepaint = true;
        }

        switch (this.mode) {
            case 0:
                if (GameState.dialogOpen) {
                    if (GameView.consumeKey(12304)) {
                        GameState.dialogOpen = false;
                    }
                } else if (GameView.consumeKey(2)) {
                    // Tab moves wrap over 0–4, and prepareTab rebuilds the list of the newly shown
                    // tab so that its preview matches.
                    this.selection = --this.selection < 0 ? 4 : this.selection;
                    this.prepareTab(this.selection + 1);
                } else if (GameView.consumeKey(1)) {
                    this.selection = ++this.selection > 4 ? 0 : this.selection;
                    this.prepareTab(this.selection + 1);
                } else if (GameView.consumeKey(8192)) {
                    GameState.getInstance().setState(1);
                } else if (GameView.consumeKey(4116) && this.selection + 1 != 1) {
                    this.changeMode(this.selection + 1);
                }
                break;
            case 2:
                switch (this.subState) {
                    case 0:
                        if (GameState.dialogOpen) {
                            if (GameView.consumeKey(12304)) {
                                GameState.dialogOpen = false;
                            }
                        } else if (GameView.consumeKey(8)) {
                            // On the first category, key code 8 returns to the tab strip instead
                            // of moving.
                            if (this.cursorIndex != 0) {
                                this.cursorIndex = --this.cursorIndex < 0 ? 4 : this.cursorIndex;
                            } else {
                                this.cursorIndex = 0;
                                this.changeMode(0);
                            }

                            // Each category change recounts the grid, because itemCount and the
                            // grid cursor describe a single category.
                            this.refreshItems();
                        } else if (GameView.consumeKey(1)) {
                            // Key code 1 moves into the item grid. enterSubState falls back to the
                            // category list when the grid is empty.
                            this.enterSubState(1);
                        } else if (GameView.consumeKey(4)) {
                            this.cursorIndex = ++this.cursorIndex > 4 ? 0 : this.cursorIndex;
                            this.refreshItems();
                        } else if (GameView.consumeKey(8192)) {
                            this.cursorIndex = 0;
                            this.refreshItems();
                            this.changeMode(0);
                        } else if (GameView.consumeKey(4112)) {
                            // Confirm on a category also enters the grid, with actionValue reset
                            // to 0.
                            this.actionValue = 0;
                            this.enterSubState(1);
                        }
                        break;
                    case 1:
                        if (GameState.dialogOpen) {
                            if (GameView.consumeKey(12304)) {
                                GameState.dialogOpen = false;
                                this.reopenDialog = true;
                            }
                        } else if (GameView.consumeKey(8)) {
                            if (this.subCursor != 0) {
                                --this.subCursor;
                            }
                        } else if (GameView.consumeKey(4)) {
                            // Moving down keeps the column when the next row has an item there,
                            // and otherwise jumps to the next row's last item if that row has any.
                            // Example: with 7 items at row 1, column 2 (index 5), index 8 is past
                            // the end, but row 2 starts at 6, so the cursor goes to row 2, column
                            // 7 − 6 − 1 = 0.
                            if ((this.subCursor + 1) * 3 + this.cursorCol < this.itemCount) {
                                ++this.subCursor;
                            } else if ((this.subCursor + 1) * 3 < this.itemCount) {
                                ++this.subCursor;
                                this.cursorCol = this.itemCount - this.subCursor * 3 - 1;
                            }
                        } else if (GameView.consumeKey(2)) {
                            // From the first column, key code 2 leaves the grid for the category
                            // list.
                            if (this.cursorCol == 0) {
                                this.enterSubState(0);
                            } else if (this.cursorCol > 0) {
                                --this.cursorCol;
                            }
                        } else if (GameView.consumeKey(1)) {
                            // Moving right happens only when the next index holds an item, and it
                            // stops at column 2.
                            if (this.subCursor * 3 + this.cursorCol < this.itemCount - 1) {
                                this.cursorCol = ++this.cursorCol > 2 ? 2 : this.cursorCol;
                            }
                        } else if (GameView.consumeKey(4112) && this.subCursor * 3 + this.cursorCol < this.itemCount) {
                            switch (this.cursorIndex) {
                                case 4:
                                    // In category 4 the action menu depends on EquipTable column 4
                                    // of the item: 0 gives actionValue 2, 1 gives actionValue 3,
                                    // and any other value opens nothing. Every other category uses
                                    // actionValue 1.
                                    switch (EquipTable.data[this.cursorIndex + 1][Inventory.items[this.cursorIndex + 1][this.subCursor * 3 + this.cursorCol][1]][4]) {
                                        case 0:
                                            this.actionValue = 2;
                                            this.selectedIds = Inventory.items[this.cursorIndex + 1][this.subCursor * 3 + this.cursorCol];
                                            this.enterSubState(2);
                                            return;
                                        case 1:
                                            this.actionValue = 3;
                                            this.selectedIds = Inventory.items[this.cursorIndex + 1][this.subCursor * 3 + this.cursorCol];
                                            this.enterSubState(2);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    this.actionValue = 1;
                                    this.selectedIds = Inventory.items[this.cursorIndex + 1][this.subCursor * 3 + this.cursorCol];
                                    this.enterSubState(2);
                                    break;
                            }
                        } else if (GameView.consumeKey(8192)) {
                            this.enterSubState(0);
                        }
                        break;
                    case 2:
                        // Closing a message while in the action menu asks paintInventory to redraw
                        // the panel behind it.
                        if (GameState.dialogOpen) {
                            if (GameView.consumeKey(12304)) {
                                GameState.dialogOpen = false;
                                this.reopenDialog = true;
                            }
                        } else if (GameView.consumeKey(8)) {
                            // Option moves wrap over the current actionOptions row.
                            this.optionIndex = --this.optionIndex < 0 ? actionOptions[this.actionValue].length - 1 : this.optionIndex;
                        } else if (GameView.consumeKey(4)) {
                            this.optionIndex = ++this.optionIndex >= actionOptions[this.actionValue].length ? 0 : this.optionIndex;
                        } else if (GameView.consumeKey(4112)) {
                            switch (actionOptions[this.actionValue][this.optionIndex]) {
                                case 3:
                                    // Strengthening stops at level 3 (entry 3 of the record), and
                                    // socketing stops at 6 sockets (entry 4).
                                    if (this.selectedIds[3] < 3) {
                                        this.enterSubState(3);
                                    } else {
                                        TextDialog.getInstance().startText(5, "不可继续强化!".toCharArray());
                                    }
                                    break;
                                case 4:
                                    if (this.selectedIds[4] < 6) {
                                        this.enterSubState(4);
                                    } else {
                                        TextDialog.getInstance().startText(5, "不可继续打孔!".toCharArray());
                                    }
                                    break;
                                case 5:
                                    boolean hasFreeSocket = false;
                                    // A free socket is an entry from index 5 onward, within the
                                    // socket count in entry 4, that holds 0.
                                    for (byte b = 0; b < this.selectedIds[4]; ++b) {
                                        if (this.selectedIds[b + 5] == 0) {
                                            hasFreeSocket = true;
                                            break;
                                        }
                                    }

                                    if (hasFreeSocket) {
                                        // collect the gems that can be socketed
                                        this.slotCount = 0;

                                        for (short s = 0; s < Inventory.items[5].length; ++s) {
                                            if (Inventory.items[5][s][0] != 0 && EquipTable.data[Inventory.items[5][s][0]][Inventory.items[5][s][1]][4] == 1) {
                                                ++this.slotCount;
                                            }
                                        }

                                        // Gems are counted first and then filled in a second pass,
                                        // so slotList is exactly slotCount long. Both passes must
                                        // use the same test, or the fill would run past the array.
                                        this.slotList = new short[this.slotCount];
                                        this.slotCount = 0;

                                        for (short s = 0; s < Inventory.items[5].length; ++s) {
                                            if (Inventory.items[5][s][0] != 0 && EquipTable.data[Inventory.items[5][s][0]][Inventory.items[5][s][1]][4] == 1) {
                                                this.slotList[this.slotCount] = s;
                                                ++this.slotCount;
                                            }
                                        }

                                        if (this.slotCount > 0) {
                                            this.enterSubState(5);
                                        } else {
                                            TextDialog.getInstance().startText(5, "无可用宝石!".toCharArray());
                                        }
                                    } else {
                                        TextDialog.getInstance().startText(5, "无空闲凹槽!".toCharArray());
                                    }
                                    break;
                                case 6:
                                    // Equipping needs EquipTable column 1 of the item to be at
                                    // most Inventory.level. The grid is recounted afterwards,
                                    // because equipping changes the bag.
                                    if (EquipTable.data[this.selectedIds[0]][this.selectedIds[1]][1] <= Inventory.level) {
                                        Inventory.getInstance().equip(this.selectedIds);
                                        this.refreshItems();
                                        TextDialog.getInstance().startText(5, "装备成功！".toCharArray());
                                    } else {
                                        TextDialog.getInstance().startText(5, "等级不足！".toCharArray());
                                    }

                                    // After equip or use, the cursor returns to the category list
                                    // for an equipped item (actionValue 0) and to the grid
                                    // otherwise. The other actions end by the same rule.
                                    this.enterSubState(this.actionValue == 0 ? 0 : 1);
                                    break;
                                case 7:
                                    // Using an item is refused once hp has reached player stat 5,
                                    // the same value the status bar divides by.
                                    if (Inventory.player.hp < Inventory.player.getStat((byte) 5)) {
                                        Inventory.getInstance().useItem(this.selectedIds[0], this.selectedIds[1]);
                                        this.refreshItems();
                                        TextDialog.getInstance().startText(5, "使用成功！".toCharArray());
                                    } else {
                                        TextDialog.getInstance().startText(5, "生命值已满！".toCharArray());
                                    }

                                    this.enterSubState(this.actionValue == 0 ? 0 : 1);
                                    break;
                                default:
                                    // The remaining codes, 8 and 9, open the subState with the
                                    // same number. reopenDialog makes the panel under the overlay
                                    // get drawn once.
                                    this.reopenDialog = true;
                                    this.enterSubState(actionOptions[this.actionValue][this.optionIndex]);
                                    break;
                            }
                        } else if (GameView.consumeKey(8192)) {
                            this.enterSubState(this.actionValue == 0 ? 0 : 1);
                        }
                        break;
                    case 3:
                        // In this state a message can only be the money shortage, since success
                        // leaves the state. Closing it runs ItemScript.offerScript and parks in
                        // state 13 until the script ends.
                        if (GameState.dialogOpen) {
                            if (GameView.consumeKey(12304)) {
                                GameState.dialogOpen = false;
                                ItemScript.getInstance().start(ItemScript.offerScript, 2);
                                GameState.scriptRunning = true;
                                this.enterSubState(13);
                            }
                        } else if (GameView.consumeKey(4112)) {
                            // The price is that of the next level. The level is raised before the
                            // money is taken, so the second upgradeCost call, made with the new
                            // level, asks for the same amount that was checked. Example: at level
                            // 1 the check uses upgradeCost(kind, id, 2), the level becomes 2, and
                            // the charge is upgradeCost(kind, id, 2).
                            if (Inventory.money >= EquipTable.upgradeCost(this.selectedIds[0], this.selectedIds[1], this.selectedIds[3] + 1)) {
                                ++this.selectedIds[3];
                                Inventory.addMoney(-EquipTable.upgradeCost(this.selectedIds[0], this.selectedIds[1], this.selectedIds[3]));
                                TextDialog.getInstance().startText(5, "强化成功!".toCharArray());
                                this.enterSubState(this.actionValue == 0 ? 0 : 1);
                            } else {
                                TextDialog.getInstance().startText(5, "金钱不足!".toCharArray());
                            }
                        } else if (GameView.consumeKey(8192)) {
                            // Backing out returns to the action menu and redraws the panel under
                            // it.
                            this.enterSubState(2);
                            this.reopenDialog = true;
                        }
                        break;
                    case 4:
                        if (GameState.dialogOpen) {
                            if (GameView.consumeKey(12304)) {
                                GameState.dialogOpen = false;
                                ItemScript.getInstance().start(ItemScript.offerScript, 2);
                                GameState.scriptRunning = true;
                                this.enterSubState(14);
                            }
                        } else if (GameView.consumeKey(4112)) {
                            if (Inventory.money >= EquipTable.socketCost(this.selectedIds[0], this.selectedIds[1], this.selectedIds[4] + 1)) {
                                ++this.selectedIds[4];
                                // grow the item record by one socket entry
                                short[] grown = new short[this.selectedIds.length + 1];
                                // A record's length is fixed, so a new socket needs a copy one
                                // entry longer, and the new last entry starts at 0, an empty
                                // socket. Example: a length-5 record with no sockets becomes
                                // length 6, with entry 4 = 1 and entry 5 = 0.
                                System.arraycopy(this.selectedIds, 0, grown, 0, this.selectedIds.length);
                                // The copy replaces the original in Inventory: in equipped for
                                // actionValue 0, otherwise in the bag slot. Both Inventory and
                                // selectedIds therefore point at the grown record before the cost
                                // is charged with the new socket count.
                                switch (this.actionValue) {
                                    case 0:
                                        Inventory.equipped[this.cursorIndex + 1] = grown;
                                        this.selectedIds = grown;
                                        break;
                                    default:
                                        Inventory.items[this.cursorIndex + 1][this.subCursor * 3 + this.cursorCol] = grown;
                                        this.selectedIds = grown;
                                        break;
                                }

                                Inventory.addMoney(-EquipTable.socketCost(this.selectedIds[0], this.selectedIds[1], this.selectedIds[4]));
                                TextDialog.getInstance().startText(5, "打孔成功!".toCharArray());
                                this.enterSubState(this.actionValue == 0 ? 0 : 1);
                            } else {
                                TextDialog.getInstance().startText(5, "金钱不足!".toCharArray());
                            }
                        } else if (GameView.consumeKey(8192)) {
                            this.enterSubState(2);
                            this.reopenDialog = true;
                        }
                        break;
                    case 5:
                        if (GameView.consumeKey(8)) {
                            this.pageIndex = --this.pageIndex < 0 ? 0 : this.pageIndex;
                        } else if (GameView.consumeKey(4)) {
                            // The gem grid has four columns, so pageIndex << 2 is the first index
                            // of a row. Moving down follows the item grid rule: keep the column if
                            // the next row reaches it, otherwise jump to that row's last gem.
                            if ((this.pageIndex + 1 << 2) + this.columnIndex < this.slotCount) {
                                ++this.pageIndex;
                            } else if (this.pageIndex + 1 << 2 < this.slotCount) {
                                ++this.pageIndex;
                                this.columnIndex = this.slotCount - (this.pageIndex << 2) - 1;
                            }
                        } else if (GameView.consumeKey(2)) {
                            if (this.columnIndex > 0) {
                                --this.columnIndex;
                            }
                        } else if (GameView.consumeKey(1)) {
                            if ((this.pageIndex << 2) + this.columnIndex < this.slotCount - 1) {
                                this.columnIndex = ++this.columnIndex > 3 ? 3 : this.columnIndex;
                            }
                        } else if (GameView.consumeKey(4112) && (this.pageIndex << 2) + this.columnIndex < this.slotCount) {
                            // The chosen gem's id goes into the first socket entry that holds 0.
                            // Then one gem of that id is removed from kind 5.
                            for (byte b = 5; b < this.selectedIds.length; ++b) {
                                if (this.selectedIds[b] == 0) {
                                    this.selectedIds[b] = Inventory.items[5][this.slotList[(this.pageIndex << 2) + this.columnIndex]][1];
                                    break;
                                }
                            }

                            Inventory.getInstance().removeItem(5, Inventory.items[5][this.slotList[(this.pageIndex << 2) + this.columnIndex]][1], 1);
                            TextDialog.getInstance().startText(5, "镶嵌成功!".toCharArray());
                            // Clearing slotList ends the inlay step, and the next inlay rebuilds
                            // the list.
                            this.slotCount = 0;
                            this.slotList = null;
                            this.enterSubState(this.actionValue == 0 ? 0 : 1);
                        } else if (GameView.consumeKey(8192)) {
                            this.enterSubState(2);
                            this.reopenDialog = true;
                        }
                        break;
                    case 8:
                        if (GameState.dialogOpen) {
                            if (GameView.consumeKey(12304)) {
                                GameState.dialogOpen = false;
                                this.enterSubState(this.actionValue == 0 ? 0 : 1);
                            }
                        } else if (GameView.consumeKey(2)) {
                            // Hotkey slot moves stop at 0 and 3 instead of wrapping. Confirm
                            // stores the item's kind and id and stays here until the message is
                            // closed.
                            this.pageIndex = --this.pageIndex < 0 ? 0 : this.pageIndex;
                        } else if (GameView.consumeKey(1)) {
                            this.pageIndex = ++this.pageIndex > 3 ? 3 : this.pageIndex;
                        } else if (GameView.consumeKey(4112)) {
                            Inventory.setHotkey(this.pageIndex, this.selectedIds[0], this.selectedIds[1]);
                            TextDialog.getInstance().startText(5, "设置成功！".toCharArray());
                        } else if (GameView.consumeKey(8192)) {
                            this.reopenDialog = true;
                            this.enterSubState(2);
                        }
                        break;
                    case 9:
                        if (GameState.dialogOpen) {
                            if (GameView.consumeKey(12304)) {
                                GameState.dialogOpen = false;
                                this.refreshItems();
                                this.enterSubState(this.actionValue == 0 ? 0 : 1);
                            }
                        } else if (GameView.consumeKey(2)) {
                            // The sell quantity wraps between 1 and the stack count in entry 2.
                            // Example: with 4 items, moving left from 1 goes to 4 and moving right
                            // from 4 goes to 1.
                            this.pageIndex = --this.pageIndex <= 0 ? this.selectedIds[2] : this.pageIndex;
                        } else if (GameView.consumeKey(1)) {
                            this.pageIndex = ++this.pageIndex > this.selectedIds[2] ? 1 : this.pageIndex;
                        } else if (GameView.consumeKey(4112)) {
                            // Selling pays EquipTable column 2 × 5 per unit. Example: column 2 =
                            // 10 and quantity 3 pay 150.
                            Inventory.addMoney(EquipTable.data[this.selectedIds[0]][this.selectedIds[1]][2] * this.pageIndex * 5);
                            Inventory.getInstance().removeItem(this.selectedIds[0], this.selectedIds[1], this.pageIndex);
                            TextDialog.getInstance().startText(5, "出售成功！".toCharArray());
                        } else if (GameView.consumeKey(8192)) {
                            this.reopenDialog = true;
                            this.enterSubState(2);
                        }
                        break;
                    case 13:
                    case 14:
                    case 15:
                        // States 13, 14 and 15 wait on the script started after a shortage in
                        // strengthen or socket. When the script ends, input is cleared and
                        // subState − 10 returns to 3, 4 or 5.
                        if (!ItemScript.getInstance().update()) {
                            GameState.scriptRunning = false;
                            GameState.clearInput();
                            this.enterSubState(this.subState - 10);
                            this.reopenDialog = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (this.subState) {
                    case 0:
                        if (GameState.dialogOpen) {
                            if (GameView.consumeKey(12304)) {
                                GameState.dialogOpen = false;
                            }
                        } else if (GameView.consumeKey(8)) {
                            // On the first skill, key code 8 returns to the tab strip.
                            if (this.cursorIndex == 0) {
                                this.changeMode(0);
                            } else {
                                --this.cursorIndex;
                            }
                        } else if (GameView.consumeKey(4)) {
                            // Moving down stops at the last skill.
                            this.cursorIndex = ++this.cursorIndex >= this.itemCount ? this.itemCount - 1 : this.cursorIndex;
                        } else if (GameView.consumeKey(2)) {
                            this.subCursor = 0;
                        } else if (GameView.consumeKey(1)) {
                            this.subCursor = 1;
                        } else if (GameView.consumeKey(4112)) {
                            // A skill is usable once column 1 is at most Inventory.level; skills
                            // gated by a flag have a negative column 1 and always pass. subCursor
                            // 0 (the icon) opens the hotkey picker, 1 (the button) the upgrade.
                            if (AppSession.skillTable[this.selectedIds[this.cursorIndex]][1] <= Inventory.level) {
                                switch (this.subCursor) {
                                    case 0:
                                        this.subState = 1;
                                        break;
                                    case 1:
                                        // A skill at level 5 cannot be upgraded. A message is
                                        // shown and the list stays.
                                        if (Inventory.skillLevels[this.selectedIds[this.cursorIndex]] >= 5) {
                                            TextDialog.getInstance().startText(5, "该技能已满级".toCharArray());
                                            return;
                                        }
                                        this.subState = 2;
                                        // The upgrade box opens with its first choice (actionValue
                                        // 0) highlighted.
                                        this.actionValue = 0;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                TextDialog.getInstance().startText(5, "未习得该技能".toCharArray());
                            }
                        } else if (GameView.consumeKey(8192)) {
                            this.changeMode(0);
                        }
                        break;
                    case 1:
                        // The picker for a skill keeps its slot in cursorCol, clamped to 0–3, and
                        // stores kind 8 with the skill index. Closing its message returns to the
                        // list.
                        if (GameState.dialogOpen) {
                            if (GameView.consumeKey(12304)) {
                                GameState.dialogOpen = false;
                                this.subState = 0;
                            }
                        } else if (GameView.consumeKey(2)) {
                            this.cursorCol = --this.cursorCol < 0 ? 0 : this.cursorCol;
                        } else if (GameView.consumeKey(1)) {
                            this.cursorCol = ++this.cursorCol > 3 ? 3 : this.cursorCol;
                        } else if (GameView.consumeKey(4112)) {
                            Inventory.setHotkey(this.cursorCol, 8, this.selectedIds[this.cursorIndex]);
                            TextDialog.getInstance().startText(5, "设置成功！".toCharArray());
                        } else if (GameView.consumeKey(8192)) {
                            this.subState = 0;
                        }
                        break;
                    case 2:
                        if (GameState.dialogOpen) {
                            if (GameView.consumeKey(12304)) {
                                GameState.dialogOpen = false;
                                this.subState = 0;
                                // optionIndex carries the result of the last upgrade attempt to
                                // this close step. 1 means it failed: ItemScript.offerScript starts
                                // and the state becomes 3. 2 means it succeeded. Any other value
                                // just goes back to the list.
                                switch (this.optionIndex) {
                                    case 1:
                                        ItemScript.getInstance().start(ItemScript.offerScript, 2);
                                        this.subState = 3;
                                        GameState.scriptRunning = true;
                                        return;
                                    case 2:
                                        // The level is raised here, when the success message
                                        // closes; the money was already taken at confirm. Skills
                                        // whose skillTable column 0 is −1 also trigger a stat
                                        // recalculation.
                                        Inventory.skillLevels[this.selectedIds[this.cursorIndex]]++;
                                        if (AppSession.skillTable[this.selectedIds[this.cursorIndex]][0] == -1) {
                                            Inventory.player.recalculate();
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            }
                        } else if (GameView.consumeKey(8)) {
                            this.actionValue = 0;
                        } else if (GameView.consumeKey(4)) {
                            this.actionValue = 1;
                        } else if (GameView.consumeKey(4112)) {
                            switch (this.actionValue) {
                                case 0:
                                    // The upgrade price is the current level × skillTable column
                                    // 7. Example: level 2 with column 7 = 40 costs 80. A shortage
                                    // records 1 in optionIndex, and success takes the money and
                                    // records 2.
                                    if (Inventory.money < Inventory.skillLevels[this.selectedIds[this.cursorIndex]] * AppSession.skillTable[this.selectedIds[this.cursorIndex]][7]) {
                                        TextDialog.getInstance().startText(5, "金钱不足！".toCharArray());
                                        this.optionIndex = 1;
                                        return;
                                    }
                                    Inventory.addMoney(-Inventory.skillLevels[this.selectedIds[this.cursorIndex]] * AppSession.skillTable[this.selectedIds[this.cursorIndex]][7]);
                                    TextDialog.getInstance().startText(5, "技能升级成功".toCharArray());
                                    this.optionIndex = 2;
                                    return;
                                case 1:
                                    this.subState = 0;
                                    break;
                                default:
                                    break;
                            }
                        } else if (GameView.consumeKey(8192)) {
                            this.subState = 0;
                        }
                        break;
                    case 3:
                        // Waits for the script started after a failed upgrade, then clears input
                        // and returns to the list.
                        if (!ItemScript.getInstance().update()) {
                            GameState.scriptRunning = false;
                            GameState.clearInput();
                            this.subState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // The quest tab only scrolls. While a message is open it is advanced on each
                // update, and input is cleared once it has closed.
                if (!GameState.dialogOpen) {
                    if (GameView.consumeKey(8)) {
                        if (this.cursorIndex <= 0) {
                            this.changeMode(0);
                        } else {
                            --this.cursorIndex;
                        }
                    } else if (GameView.consumeKey(4) && this.itemCount > 0) {
                        // With the itemCount > 0 guard, the cap is itemCount − 1. Example: with 4
                        // quests, moving down from index 3 stays at 3.
                        this.cursorIndex = ++this.cursorIndex > this.itemCount - 1 ? (this.itemCount - 1 < 0 ? 0 : (int) ((byte) (this.itemCount - 1))) : this.cursorIndex;
                    } else if (GameView.consumeKey(8192)) {
                        this.changeMode(0);
                    }
                } else {
                    TextDialog.getInstance().advance();
                    if (!GameState.dialogOpen) {
                        GameState.clearInput();
                    }
                }
                break;
            case 5:
                switch (this.subState) {
                    case 0:
                        if (GameView.consumeKey(8)) {
                            if (this.cursorIndex == 0) {
                                this.changeMode(0);
                            } else {
                                --this.cursorIndex;
                            }
                        } else if (GameView.consumeKey(4)) {
                            // Shop grid of six columns, with row cursorIndex and column subCursor,
                            // showing entry cursorIndex × 6 + subCursor of shopItems[0]. The
                            // cursor moves down only if the same column exists in the next row.
                            if ((this.cursorIndex + 1) * 6 + this.subCursor < this.itemCount) {
                                ++this.cursorIndex;
                            }
                        } else if (GameView.consumeKey(2)) {
                            // Moving left from column 0 wraps to column 5 when entry row × 6 + 5
                            // comes before the last entry, and otherwise stays at 0. Example: 8
                            // entries on row 0 give 5 < 7, so the cursor wraps to column 5.
                            this.subCursor = --this.subCursor < 0 ? (this.cursorIndex * 6 + 5 < this.itemCount - 1 ? 5 : 0) : this.subCursor;
                        } else if (GameView.consumeKey(1)) {
                            // Moving right happens only while a later entry exists. From column 5
                            // it wraps to column 0 of the same row.
                            if (this.cursorIndex * 6 + this.subCursor < this.itemCount - 1) {
                                this.subCursor = ++this.subCursor > 5 ? 0 : this.subCursor;
                            }
                        } else if (GameView.consumeKey(4112) && this.cursorIndex * 6 + this.subCursor < this.itemCount) {
                            this.subState = 1;
                            this.cursorCol = 1;
                            // The purchase box opens with quantity 1 and a price of EquipTable
                            // column 2 × 20.
                            this.actionValue = EquipTable.data[AppSession.shopItems[0][this.cursorIndex * 6 + this.subCursor][0]][AppSession.shopItems[0][this.cursorIndex * 6 + this.subCursor][1]][2] * 20;
                        } else if (GameView.consumeKey(8192)) {
                            this.changeMode(0);
                        }
                        break;
                    case 1:
                        if (GameState.dialogOpen) {
                            if (GameView.consumeKey(12304)) {
                                GameState.dialogOpen = false;
                                // optionIndex 1 means the purchase failed and runs
                                // ItemScript.offerScript (state 2); 2 means it succeeded and
                                // returns to the grid.
                                switch (this.optionIndex) {
                                    case 1:
                                        this.subState = 0;
                                        ItemScript.getInstance().start(ItemScript.offerScript, 2);
                                        GameState.scriptRunning = true;
                                        this.subState = 2;
                                        return;
                                    case 2:
                                        this.subState = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (GameView.consumeKey(2)) {
                            // The quantity wraps over 1–100 and the total is recomputed as
                            // quantity × column 2 × 20. Example: column 2 = 3 and quantity 5 give
                            // 300, and moving left from 1 gives quantity 100.
                            this.cursorCol = --this.cursorCol <= 0 ? 100 : this.cursorCol;
                            this.actionValue = this.cursorCol * EquipTable.data[AppSession.shopItems[0][this.cursorIndex * 6 + this.subCursor][0]][AppSession.shopItems[0][this.cursorIndex * 6 + this.subCursor][1]][2] * 20;
                        } else if (GameView.consumeKey(1)) {
                            this.cursorCol = ++this.cursorCol > 100 ? 1 : this.cursorCol;
                            this.actionValue = this.cursorCol * EquipTable.data[AppSession.shopItems[0][this.cursorIndex * 6 + this.subCursor][0]][AppSession.shopItems[0][this.cursorIndex * 6 + this.subCursor][1]][2] * 20;
                        } else if (GameView.consumeKey(4112)) {
                            // A shortage records 1, so closing the message starts
                            // ItemScript.offerScript. Success takes the money, adds an item
                            // created with the chosen quantity, and records 2.
                            if (Inventory.money < this.actionValue) {
                                TextDialog.getInstance().startText(5, "金钱不足！".toCharArray());
                                this.optionIndex = 1;
                            } else {
                                TextDialog.getInstance().startText(5, "购买成功！".toCharArray());
                                Inventory.addMoney(-this.actionValue);
                                Inventory.getInstance().addItem(EquipTable.createItem(AppSession.shopItems[0][this.cursorIndex * 6 + this.subCursor][0], AppSession.shopItems[0][this.cursorIndex * 6 + this.subCursor][1], this.cursorCol));
                                this.optionIndex = 2;
                            }
                        } else if (GameView.consumeKey(8192)) {
                            this.subState = 0;
                        }
                        break;
                    case 2:
                        // Waits on the script started after a shortage, then clears input and
                        // returns to the grid.
                        if (!ItemScript.getInstance().update()) {
                            GameState.scriptRunning = false;
                            GameState.clearInput();
                            this.subState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets itemCount to one past the highest slot of the category whose count (entry 2) is not 0,
     * so empty slots before it are counted too. Example: counts 3, 0, 2, 0, 0 give 3. The grid
     * cursor and scroll go back to the first slot.
     */
    private void refreshItems() {
        this.itemCount = 0;

        for (int i = Inventory.items[this.cursorIndex + 1].length - 1; i >= 0; --i) {
            if (Inventory.items[this.cursorIndex + 1][i][2] != 0) {
                this.itemCount = i + 1;
                break;
            }
        }

        this.scrollOffset = 0;
        this.subCursor = 0;
        this.cursorCol = 0;
    }

    /**
     * Switches the inventory subState and prepares it. The loop lets state 1 become state 0 when
     * the category is empty, and state 0 is then set up normally. Each switch ends with
     * Inventory.player.recalculate, so stat changes from equipping, strengthening or inlay are
     * picked up.
     */
    private void enterSubState(int state) {
        while (true) {
            this.subState = state;
            switch (state) {
                case 1:
                    // A grid cursor left past the end by another category is moved back to the
                    // first slot.
                    if (this.subCursor * 3 + this.cursorCol >= this.itemCount) {
                        this.subCursor = 0;
                        this.cursorCol = 0;
                    }

                    if (this.itemCount <= 0) {
                        state = 0;
                        continue;
                    }
                    break;
                case 2:
                    this.optionIndex = 0;
                    break;
                case 5:
                case 8:
                    // The gem grid and the hotkey picker start at their first cell, and selling
                    // starts at quantity 1.
                    this.pageIndex = 0;
                    this.columnIndex = 0;
                    break;
                case 9:
                    this.pageIndex = 1;
                    break;
                default:
                    break;
            }

            Inventory.player.recalculate();
            return;
        }
    }

    /**
     * Builds selectedIds as quest indices: active quests (state 1–98) come first and finished ones
     * (state −1) after, each group from the highest index down. Quest 0 is never listed. Example:
     * states 1 = 5, 2 = −1 and 3 = 12 give 3, 1, 2.
     */
    private void buildQuestList() {
        this.itemCount = 0;

        for (byte b = 1; b < AppSession.questNames.length; ++b) {
            // The counting pass uses the union of both later tests, so the array has room for both
            // groups.
            if (AppSession.questStates[b] > 0 && AppSession.questStates[b] < 99 || AppSession.questStates[b] == -1) {
                ++this.itemCount;
            }
        }

        this.selectedIds = new short[this.itemCount];
        int count = 0;

        for (byte b = (byte) (AppSession.questNames.length - 1); b > 0; --b) {
            if (AppSession.questStates[b] > 0 && AppSession.questStates[b] < 99) {
                this.selectedIds[count] = (short) b;
                ++count;
            }
        }

        for (byte b = (byte) (AppSession.questNames.length - 1); b > 0; --b) {
            if (AppSession.questStates[b] == -1) {
                this.selectedIds[count] = (short) b;
                ++count;
            }
        }
    }

    /**
     * Prepares the list of the tab being shown: 2 recounts the inventory category, 3 builds the
     * learned-skill list, 4 the quest list, and 5 takes the size of shopItems[0]. It then clears
     * input through GameState.clearInput.
     */
    public final void prepareTab(int tab) {
        switch (tab) {
            case 2:
                this.refreshItems();
                break;
            case 3:
                this.itemCount = 0;

                for (short s = 0; s < AppSession.skillTable.length; ++s) {
                    // A negative column 1 names a flag bit: the skill counts when bit −column1 of
                    // Inventory.skillFlags is set. Example: −3 tests 1 << 3 = 8. A column 1 of
                    // zero or more is a required level compared with Inventory.level.
                    if (AppSession.skillTable[s][1] < 0) {
                        if ((Inventory.skillFlags & 1 << -AppSession.skillTable[s][1]) != 0) {
                            ++this.itemCount;
                        }
                    } else if (AppSession.skillTable[s][1] <= Inventory.level) {
                        ++this.itemCount;
                    }
                }

                // The two passes use the same test: the first counts, the second fills the array
                // sized by that count.
                this.selectedIds = new short[this.itemCount];
                this.itemCount = 0;

                for (short s = 0; s < AppSession.skillTable.length; ++s) {
                    if (AppSession.skillTable[s][1] < 0) {
                        if ((Inventory.skillFlags & 1 << -AppSession.skillTable[s][1]) != 0) {
                            this.selectedIds[this.itemCount] = s;
                            ++this.itemCount;
                        }
                    } else if (AppSession.skillTable[s][1] <= Inventory.level) {
                        this.selectedIds[this.itemCount] = s;
                        ++this.itemCount;
                    }
                }

                this.cameraX = 0;
                this.cameraY = 0;
                break;
            case 4:
                this.buildQuestList();
                break;
            case 5:
                this.itemCount = AppSession.shopItems[0].length;
                break;
            default:
                break;
        }

        GameState.clearInput();
    }

    /**
     * Key code 1 raises and key code 2 lowers SaveData.volume within 0–8, and each change is
     * applied to the current track.
     */
    public static void adjustVolume() {
        if (GameView.consumeKey(1)) {
            if (SaveData.volume < 8) {
                ++SaveData.volume;
                SaveData.applyVolume(SaveData.currentTrack);
            }
        } else if (GameView.consumeKey(2) && SaveData.volume > 0) {
            --SaveData.volume;
            SaveData.applyVolume(SaveData.currentTrack);
        }
    }

    /**
     * Resets mode, subState, the tab and the cursors to 0 without raising needsRepaint.
     */
    private void resetCursor() {
        this.mode = 0;
        this.subState = 0;
        this.selection = 0;
        this.cursorIndex = 0;
        this.subCursor = 0;
        this.cursorCol = 0;
        this.actionValue = 0;
        this.optionIndex = 0;
    }

    /**
     * Resets every cursor for the new mode, and mode is stored as a byte. Mode 3 with no learned
     * skills falls back to mode 0. Otherwise mode 3 starts on subCursor 1, the upgrade button.
     */
    public final void changeMode(int newMode) {
        while (true) {
            this.mode = (byte) newMode;
            this.subState = 0;
            this.cursorIndex = 0;
            this.subCursor = 0;
            this.cursorCol = 0;
            this.actionValue = 0;
            this.optionIndex = 0;
            switch (newMode) {
                case 0:
                    GameState.clearInput();
                    break;
                case 3:
                    if (this.itemCount == 0) {
                        newMode = 0;
                        continue;
                    }

                    this.subCursor = 1;
                    break;
                default:
                    break;
            }

            needsRepaint = true;
            return;
        }
    }

    /**
     * Draws the tab menu only while needsRepaint is set, then clears it. In mode 0 the tab under
     * selection is drawn without focus. Modes 1–5 call the same painters, which show the cursor
     * when this.mode matches their tab.
     */
    public final void paintByMode(Graphics g) {
        if (needsRepaint) {
            switch (this.mode) {
                case 0:
                    switch (this.selection + 1) {
                        case 1:
                            this.paintStatus(g);
                            break;
                        case 2:
                            this.paintInventory(g);
                            break;
                        case 3:
                            this.paintSkills(g);
                            break;
                        case 4:
                            this.paintQuests(g);
                            break;
                        case 5:
                            this.paintShop(g);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    this.paintStatus(g);
                    break;
                case 2:
                    this.paintInventory(g);
                    break;
                case 3:
                    this.paintSkills(g);
                    break;
                case 4:
                    this.paintQuests(g);
                    break;
                case 5:
                    this.paintShop(g);
                    break;
                default:
                    break;
            }

            needsRepaint = false;
        }
    }

    /**
     * Draws the help box with top as the first shown line. Style 0 uses box 14 and any other value
     * box 16, and the scroll bar spans helpLines.length − 5 positions.
     */
    public final void paintHelp(Graphics g, int top, int style) {
        this.skipBackground = true;
        this.drawBox(g, style == 0 ? 14 : 16, 232, 76, 176, 208);
        this.paintSoftKeys(g, 232, 76, 176, 208);
        uiSprites.paint(g, 7, 320, 105);
        this.drawBox(g, 15, 260, 120, 130, 135);
        this.paintScrollBar(g, 130, top, this.helpLines.length - 5, 240, 125, 28);
        DrawUtil.drawSprite(g, labels[7][7], 1, 307, 100, 0);
        g.setColor(16777215);

        for (byte b = 0; b < 5; ++b) {
            if (b + top < this.helpLines.length) {
                g.drawString(this.helpLines[b + top], 320, 128 + b * 25, 17);
            }
        }
    }

    /**
     * Same layout as paintHelp, drawing ItemMenu.infoLabels in box 16 with ItemMenu.spriteTable[4]
     * as the title.
     */
    public final void paintKeyHelp(Graphics g, int top) {
        this.skipBackground = true;
        this.drawBox(g, 16, 232, 76, 176, 208);
        this.paintSoftKeys(g, 232, 76, 176, 208);
        uiSprites.paint(g, 7, 320, 105);
        this.drawBox(g, 15, 260, 120, 130, 135);
        this.paintScrollBar(g, 130, top, ItemMenu.infoLabels.length - 5, 240, 125, 28);
        DrawUtil.drawSprite(g, ItemMenu.spriteTable[4], 0, 320, 105, 2);
        g.setColor(16777215);

        for (byte b = 0; b < 5; ++b) {
            if (b + top < ItemMenu.infoLabels.length) {
                g.drawString(ItemMenu.infoLabels[b + top], 320, 128 + b * 25, 17);
            }
        }
    }

    /**
     * Draws the shop tab. subState 0 shows a 6 × 4 slot grid with the shopItems[0] icons and, when
     * focused, the entry under the cursor; subState 1 shows the quantity and total box.
     */
    private void paintShop(Graphics g) {
        switch (this.subState) {
            case 0:
                this.paintPanel(g, 5);
                this.paintTabs(g, 4);

                for (byte b = 0; b < 6; ++b) {
                    for (byte b1 = 0; b1 < 4; ++b1) {
                        uiSprites.paint(g, 4, 260 + b * 24, 142 + b1 * 24);
                    }
                }

                for (byte b = 0; b < this.itemCount; ++b) {
                    // Entry b goes to column b % 6 and row b / 6. Icons sit 1 pixel right of and
                    // 10 pixels above their slot frames.
                    drawItemIcon(g, AppSession.shopItems[0][b][0], AppSession.shopItems[0][b][1], 261 + b % 6 * 24, 132 + b / 6 * 24);
                }

                if (this.mode == 5) {
                    g.setColor(16711798);
                    g.drawRect(249 + this.subCursor * 24, 121 + this.cursorIndex * 24, 22, 22);
                    g.setColor(9243499);
                    g.drawRect(250 + this.subCursor * 24, 122 + this.cursorIndex * 24, 20, 20);
                    // cameraX and cameraY hold the kind and id of the entry under the cursor for
                    // this draw.
                    this.cameraX = AppSession.shopItems[0][this.cursorIndex * 6 + this.subCursor][0];
                    this.cameraY = AppSession.shopItems[0][this.cursorIndex * 6 + this.subCursor][1];
                    drawItemName(g, this.cameraX, this.cameraY, 247, 238, 0);
                    DrawUtil.drawNumber(g, EquipTable.data[this.cameraX][this.cameraY][1], 310, 240, 1, 24);
                    g.setColor(6965292);
                    DrawUtil.drawSprite(g, labels[1][0], 1, 320, 238, 0);
                    DrawUtil.drawSprite(g, labels[3][8], 1, 343, 238, 0);
                    // The price shown is column 2 × 20, the unit price updateMenu charges.
                    DrawUtil.drawNumber(g, EquipTable.data[this.cameraX][this.cameraY][2] * 20, 370, 240, 1, 20);

                    // Column 5 counts the stat pairs. Pair b is column 6 + 2b (stat label) and
                    // column 7 + 2b (value), placed in column b & 1 and row b >> 1. Example: b = 3
                    // goes to the right column of the second row.
                    for (byte b = 0; b < EquipTable.data[this.cameraX][this.cameraY][5]; ++b) {
                        g.setColor(6965292);
                        DrawUtil.drawSprite(g, labels[2][EquipTable.data[this.cameraX][this.cameraY][6 + (b << 1)]], 1, 247 + (b & 1) * 97, 254 + (b >> 1) * 15, 0);
                        DrawUtil.drawNumber(g, EquipTable.data[this.cameraX][this.cameraY][7 + (b << 1)], 275 + (b & 1) * 97, 256 + (b >> 1) * 15, 1, 0);
                    }
                }

                paintFooter(g);
                return;
            case 1:
                this.drawBox(g, 15, 256, 126, 128, 111);
                this.paintSoftKeys(g, 256, 126, 128, 111);
                g.setColor(6965292);
                DrawUtil.drawSprite(g, labels[3][7], 1, 320, 156, 3);
                drawItemName(g, AppSession.shopItems[0][this.cursorIndex * 6 + this.subCursor][0], AppSession.shopItems[0][this.cursorIndex * 6 + this.subCursor][1], 320, 170, 3);
                g.setColor(6965292);
                DrawUtil.drawSprite(g, labels[3][3], 1, 282, 176, 0);
                DrawUtil.drawSprite(g, labels[3][4], 1, 282, 192, 0);
                uiSprites.paintTransformed(g, 8, 316, 176, 0);
                uiSprites.paintTransformed(g, 8, 361, 176, 1);
                DrawUtil.drawNumber(g, this.cursorCol, 344, 182, 1, 3);
                DrawUtil.drawNumber(g, this.actionValue, 354, 197, 1, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the quest list, resets the cursors and raises GameState.questPanelOpen so that
     * paintQuestDescription draws.
     */
    public final void openQuestPanel() {
        this.buildQuestList();
        this.resetCursor();
        GameState.questPanelOpen = true;
    }

    public final void paintQuestDescription(Graphics g) {
        // Draws the description of the quest under cursorIndex, 49 glyphs per row at 12 pixels
        // each, while the panel is open and the cursor lies inside the list.
        if (GameState.questPanelOpen && this.cursorIndex < this.itemCount) {
            this.drawBox(g, 15, 0, 295, 640, 65);
            g.setColor(16711680);

            for (int i = 0; i < AppSession.questDescriptions[this.selectedIds[this.cursorIndex]].length; ++i) {
                DrawUtil.drawGlyph(g, AppSession.questDescriptions[this.selectedIds[this.cursorIndex]][i], -1, 10 + i % 49 * 12, 305 + i / 49 * 12);
            }
        }
    }

    /**
     * Draws the quest tab: three rows of quest names from selectedIds, with finished quests (state
     * −1) in another colour and empty rows shown as a placeholder caption. When focused, it also
     * shows the description below at 13 glyphs per row.
     */
    private void paintQuests(Graphics g) {
        this.skipBackground = true;
        this.paintPanel(g, 4);
        this.paintTabs(g, 3);
        // The window keeps the cursor on the middle row: offset = cursor − 1, clamped at 0 and,
        // when there are at least three quests, at itemCount − 3. Example: 5 quests with the
        // cursor at 4 give 3, clamped to 2.
        this.scrollOffset = this.cursorIndex - 1;
        this.scrollOffset = this.scrollOffset <= 0 ? 0 : (this.scrollOffset > this.itemCount - 3 && this.itemCount - 3 >= 0 ? this.itemCount - 3 : this.scrollOffset);
        this.paintListFrame(g, 1, this.mode == 4, this.cursorIndex, this.scrollOffset, this.itemCount, 140, 3, 255, 115);

        for (byte b = 0; b < 3; ++b) {
            if (this.itemCount > 0) {
                if (this.scrollOffset + b < this.itemCount) {
                    // finished quests are greyed out
                    if (AppSession.questStates[this.selectedIds[b + this.scrollOffset]] == -1) {
                        g.setColor(6118749);
                    } else {
                        g.setColor(16765491);
                    }

                    DrawUtil.drawSprite(g, AppSession.questNames[this.selectedIds[b + this.scrollOffset]], -1, 326, 131 + b * 26, 2);
                } else {
                    g.setColor(16777215);
                    DrawUtil.drawSprite(g, labels[3][12], -1, 326, 131 + b * 26, 2);
                }
            } else {
                g.setColor(16777215);
                DrawUtil.drawSprite(g, labels[3][12], -1, 326, 131 + b * 26, 2);
            }
        }

        if (this.mode == 4 && this.cursorIndex < this.itemCount) {
            g.setColor(65280);

            for (int i = 0; i < AppSession.questDescriptions[this.selectedIds[this.cursorIndex]].length; ++i) {
                DrawUtil.drawGlyph(g, AppSession.questDescriptions[this.selectedIds[this.cursorIndex]][i], -1, 240 + i % 13 * 12, 217 + i / 13 * 12);
            }
        }
    }

    /**
     * Draws the skill tab for subState 0 (two skills with icons, upgrade buttons and level pips),
     * 1 (hotkey picker) and 2 (upgrade price with two choices).
     */
    private void paintSkills(Graphics g) {
        switch (this.subState) {
            case 0:
                this.paintPanel(g, 3);
                this.paintTabs(g, 2);
                this.scrollOffset = this.cursorIndex - 1;
                // The offset is cursor − 1, clamped to itemCount − 1. Example: with 3 skills and
                // the cursor on 2, skills 1 and 2 are shown.
                this.scrollOffset = this.scrollOffset <= 0 ? 0 : (this.scrollOffset > this.itemCount - 1 && this.itemCount - 1 >= 0 ? this.itemCount - 1 : this.scrollOffset);
                this.paintListFrame(g, 4, this.mode == 3, this.cursorIndex, this.scrollOffset, this.itemCount, 145, 2, 251, 115);

                for (byte b = 0; b < 2 && this.scrollOffset + b < this.itemCount; ++b) {
                    uiSprites.paint(g, 4, 275, 140 + b * 40);
                    drawItemIcon(g, 8, this.selectedIds[this.scrollOffset + b], 276, 130 + b * 40);
                    if (this.mode == 3 && this.cursorIndex == this.scrollOffset + b) {
                        if (this.subCursor == 1) {
                            uiSprites.paint(g, 1, 368, 140 + b * 40);
                            g.setColor(16777215);
                            DrawUtil.drawSprite(g, labels[3][1], -1, 368, 132 + b * 40, 2);
                        } else {
                            uiSprites.paint(g, 2, 368, 140 + b * 40);
                            DrawUtil.drawSprite(g, labels[3][1], 0, 368, 132 + b * 40, 2);
                        }
                    } else {
                        uiSprites.paint(g, 2, 368, 140 + b * 40);
                        g.setColor(10385735);
                        DrawUtil.drawSprite(g, labels[3][1], 0, 368, 132 + b * 40, 2);
                    }

                    uiSprites.paintTransformed(g, 22, 256, 145 + b * 40, 0);

                    // One pip per skill level, 26 pixels apart.
                    for (byte b1 = 0; b1 < Inventory.skillLevels[this.selectedIds[this.scrollOffset + b]]; ++b1) {
                        uiSprites.paintTransformed(g, 17, 261 + b1 * 26, 147 + b * 40, 0);
                    }
                }

                if (this.mode == 3) {
                    g.setColor(65280);
                    DrawUtil.drawSprite(g, AppSession.skillNames[this.selectedIds[this.cursorIndex]], -1, 243, 217, 0);
                    // The level number appears only for skills with a positive column 1, the
                    // requirement that prepareTab compares with Inventory.level.
                    if (AppSession.skillTable[this.selectedIds[this.cursorIndex]][1] > 0) {
                        DrawUtil.drawNumber(g, Inventory.skillLevels[this.selectedIds[this.cursorIndex]], 385, 219, 1, 0);
                        DrawUtil.drawSprite(g, labels[3][9], -1, 350, 217, 0);
                    }

                    for (int i = 0; i < AppSession.skillDescriptions[this.selectedIds[this.cursorIndex]].length; ++i) {
                        DrawUtil.drawGlyph(g, AppSession.skillDescriptions[this.selectedIds[this.cursorIndex]][i], -1, 245 + i % 12 * 12, 230 + i / 12 * 13);
                    }
                    return;
                }
                break;
            case 1:
                this.paintHotkeyPicker(g, 110, this.cursorCol);
                return;
            case 2:
                this.drawBox(g, 15, 256, 125, 128, 116);
                this.paintSoftKeys(g, 256, 125, 128, 116);
                g.setColor(16705972);
                DrawUtil.drawSprite(g, labels[3][10], -1, 273, 142, 0);
                // Uses the same price as the confirm in updateMenu: current level × column 7.
                DrawUtil.drawNumber(g, Inventory.skillLevels[this.selectedIds[this.cursorIndex]] * AppSession.skillTable[this.selectedIds[this.cursorIndex]][7], 333, 143, 1, 0);

                for (byte b = 0; b < 2; ++b) {
                    if (b == this.actionValue) {
                        uiSprites.paint(g, 2, 320, 176 + b * 24);
                        g.setColor(16079153);
                    } else {
                        uiSprites.paint(g, 1, 320, 176 + b * 24);
                        g.setColor(10385735);
                    }

                    // Choice b uses the caption labels[3][1 + 10b], that is, captions 1 and 11.
                    DrawUtil.drawSprite(g, labels[3][1 + b * 10], -1, 320, 167 + b * 24, 2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the inventory tab: a base panel with the categories, the item grid and the detail of
     * the selected item, then the overlay for subStates 2–9.
     */
    private void paintInventory(Graphics g) {
        // the lists are repainted for the browsing states, otherwise only once after a dialog closed
        paintBase:
        {
            switch (this.subState) {
                case 0:
                case 1:
                    break;
                default:
                    // Outside states 0 and 1 the base is skipped, unless reopenDialog asks for it
                    // once.
                    if (!this.reopenDialog) {
                        break paintBase;
                    }
                    this.reopenDialog = false;
                    break;
            }

            this.paintPanel(g, 2);
            this.paintTabs(g, 1);

            for (byte b = 0; b < 5; ++b) {
                uiSprites.paint(g, 2, 255, 135 + b * 20);
                uiSprites.paint(g, 4, 285, 137 + b * 20);
                if (this.mode == 2 && this.cursorIndex == b) {
                    uiSprites.paint(g, 1, 255, 135 + b * 20);
                    uiSprites.paint(g, 3, 285, 137 + b * 20);
                }

                // Category 4 shows a fixed icon (kind 5, id 0). The other categories show the
                // equipped item of their slot.
                if (b == 4) {
                    drawItemIcon(g, 5, 0, 286, 127 + b * 20);
                } else {
                    drawItemIcon(g, Inventory.equipped[b + 1][0], Inventory.equipped[b + 1][1], 286, 127 + b * 20);
                }

                if (this.cursorIndex == b && this.mode == 2) {
                    g.setColor(16777215);
                    DrawUtil.drawSprite(g, labels[4][b], -1, 245, 121 + b * 20, 0);
                } else {
                    DrawUtil.drawSprite(g, labels[4][b], 0, 245, 121 + b * 20, 0);
                }
            }

            this.scrollOffset = this.subCursor - 1;
            // The grid has (itemCount + 4) / 3 rows, of which four are visible, and the offset is
            // subCursor − 1 clamped to rows − 4. Example: 20 items give 8 rows, so the offset
            // stays within 0–4.
            this.scrollOffset = this.scrollOffset <= 0 ? 0 : (this.scrollOffset > (this.itemCount + 4) / 3 - 4 && (this.itemCount + 4) / 3 - 4 >= 0 ? (this.itemCount + 4) / 3 - 4 : this.scrollOffset);
            this.paintListFrame(g, 5, this.mode == 2, this.subCursor, this.scrollOffset, (this.itemCount + 4) / 3, 105, 4, 300, 115);

            for (byte b = 0; b < 4; ++b) {
                for (byte b1 = 0; b1 < 3; ++b1) {
                    uiSprites.paint(g, 4, 317 + b1 * 22, 143 + b * 24);
                    if (this.subState == 1 && this.subCursor == this.scrollOffset + b && this.cursorCol == b1) {
                        uiSprites.paint(g, 3, 317 + b1 * 22, 143 + b * 24);
                    }

                    // Cell (row, column) shows slot (scrollOffset + row) × 3 + column when that
                    // slot is below itemCount.
                    if ((this.scrollOffset + b) * 3 + b1 < this.itemCount) {
                        this.drawItemStack(g, Inventory.items[this.cursorIndex + 1][(this.scrollOffset + b) * 3 + b1][0], Inventory.items[this.cursorIndex + 1][(this.scrollOffset + b) * 3 + b1][1],
                                Inventory.items[this.cursorIndex + 1][(this.scrollOffset + b) * 3 + b1][2], 318 + b1 * 22, 133 + b * 24);
                    }
                }
            }

            if (this.mode == 2) {
                short[] item = null;
                // The detail comes from the equipped item in state 0, the grid slot in state 1,
                // and selectedIds in the overlay states.
                switch (this.subState) {
                    case 0:
                        if (this.cursorIndex != 4) {
                            item = Inventory.equipped[this.cursorIndex + 1];
                        }
                        break;
                    case 1:
                        item = Inventory.items[this.cursorIndex + 1][this.subCursor * 3 + this.cursorCol];
                        break;
                    default:
                        item = this.selectedIds;
                        break;
                }

                // Category 4 has no equipped entry, so a kind of 0 suppresses the detail.
                if (this.subState == 0 && this.cursorIndex == 4) {
                    this.cameraX = 0;
                    this.offsetY = 0;
                } else {
                    this.cameraX = item[0];
                    this.cameraY = item[1];
                    this.offsetX = item[3];
                    this.offsetY = item[4];
                }

                if (this.cameraX != 0) {
                    if (this.subState == 1) {
                        g.setColor(16711798);
                        g.drawRect(306 + this.cursorCol * 22, 122 + (this.subCursor - this.scrollOffset) * 24, 22, 22);
                        g.setColor(9243499);
                        g.drawRect(307 + this.cursorCol * 22, 123 + (this.subCursor - this.scrollOffset) * 24, 20, 20);
                    }

                    drawItemName(g, this.cameraX, this.cameraY, 258, 235, 0);
                    // Items of kind 5 show no required-level caption.
                    if (this.cameraX != 5) {
                        g.setColor(6965292);
                        DrawUtil.drawSprite(g, labels[1][12], 1, 320, 235, 0);
                        DrawUtil.drawNumber(g, EquipTable.data[this.cameraX][this.cameraY][1], 375, 237, 1, 0);
                    }

                    g.setColor(6965292);
                    // A kind-5 item whose column 4 is 2 shows a text from EquipTable.descriptions,
                    // indexed by column 6, instead of stat pairs.
                    if (EquipTable.data[this.cameraX][this.cameraY][4] == 2 && this.cameraX == 5) {
                        paintCard(g, this.cameraX, EquipTable.data[this.cameraX][this.cameraY][6], 258, 250, 0);
                    } else {
                        for (int i = 0; i < EquipTable.data[this.cameraX][this.cameraY][5]; ++i) {
                            this.tempIndex = EquipTable.data[this.cameraX][this.cameraY][6 + (i << 1)];
                            DrawUtil.drawSprite(g, labels[2][this.tempIndex], 1, 258 + i % 2 * 70, 252 + (i / 2 << 4), 0);
                            // Stat values are scaled by the item's strengthen level through
                            // EquipTable.scaledStat.
                            DrawUtil.drawNumber(g, EquipTable.scaledStat(this.tempIndex, EquipTable.data[this.cameraX][this.cameraY][7 + (i << 1)], this.offsetX), 290 + i % 2 * 70,
                                    254 + (i / 2 << 4), 1, 0);
                        }
                    }
                }
            }
        }

        switch (this.subState) {
            case 2:
                // The action box grows with the option count: height 24 + 24n with its top at 168
                // − 12n, which keeps its centre at y 180. Example: 5 options give top 108 and
                // height 144.
                this.drawBox(g, 15, 256, 168 - 12 * actionOptions[this.actionValue].length, 128, 24 + 24 * actionOptions[this.actionValue].length);
                this.paintSoftKeys(g, 256, 168 - 12 * actionOptions[this.actionValue].length, 128, 24 + 24 * actionOptions[this.actionValue].length);

                for (byte b = 0; b < actionOptions[this.actionValue].length; ++b) {
                    this.drawBox(g, b == this.optionIndex ? 11 : 15, 280, 168 - 12 * actionOptions[this.actionValue].length + 12 + b * 24, 80, 20);
                    DrawUtil.drawSprite(g, labels[5][actionOptions[this.actionValue][b] - 3], 1, 320, 178 - 12 * actionOptions[this.actionValue].length + 12 + b * 24, 2);
                }
                return;
            case 3:
                this.drawBox(g, 15, 216, 56, 208, 248);
                this.paintSoftKeys(g, 216, 56, 208, 248);
                uiSprites.paint(g, 17, 257, 113);
                drawItemIcon(g, this.selectedIds[0], this.selectedIds[1], 257, 113);
                drawItemName(g, this.selectedIds[0], this.selectedIds[1], 280, 100, 0);
                g.setColor(16705972);
                DrawUtil.drawSprite(g, labels[6][0], -1, 250, 136, 0);
                // Shows the current level and the next level, the next level's price, and every
                // stat at both levels.
                DrawUtil.drawNumber(g, this.selectedIds[3], 310, 138, 1, 0);
                uiSprites.paintTransformed(g, 37, 320, 136, 0);
                DrawUtil.drawNumber(g, this.selectedIds[3] + 1, 334, 138, 1, 0);
                DrawUtil.drawSprite(g, labels[6][1], -1, 250, 150, 0);
                DrawUtil.drawNumber(g, EquipTable.upgradeCost(this.selectedIds[0], this.selectedIds[1], this.selectedIds[3] + 1), 310, 152, 1, 0);
                this.drawBox(g, 0, 245, 166, 150, 108);
                g.setColor(6965292);

                for (byte b = 0; b < EquipTable.data[this.selectedIds[0]][this.selectedIds[1]][5]; ++b) {
                    DrawUtil.drawSprite(g, labels[2][EquipTable.data[this.selectedIds[0]][this.selectedIds[1]][6 + (b << 1)]], -1, 251, 172 + b * 14, 0);
                    DrawUtil.drawNumber(g, EquipTable.scaledStat(EquipTable.data[this.selectedIds[0]][this.selectedIds[1]][6 + (b << 1)], EquipTable.data[this.selectedIds[0]][this.selectedIds[1]][7 + (b << 1)], this.selectedIds[3]),
                            298, 174 + b * 14, 1, 17);
                    uiSprites.paintTransformed(g, 37, 320, 172 + b * 14, 0);
                    DrawUtil.drawNumber(g,
                            EquipTable.scaledStat(EquipTable.data[this.selectedIds[0]][this.selectedIds[1]][6 + (b << 1)], EquipTable.data[this.selectedIds[0]][this.selectedIds[1]][7 + (b << 1)], this.selectedIds[3] + 1),
                            356, 174 + b * 14, 1, 17);
                }
                return;
            case 4:
                this.drawBox(g, 15, 216, 56, 208, 248);
                this.paintSoftKeys(g, 216, 56, 208, 248);
                uiSprites.paint(g, 17, 257, 113);
                drawItemIcon(g, this.selectedIds[0], this.selectedIds[1], 257, 113);
                drawItemName(g, this.selectedIds[0], this.selectedIds[1], 280, 100, 0);
                paintSlots(g, this.selectedIds, 280, 114);
                g.setColor(16705972);
                DrawUtil.drawSprite(g, labels[6][2], -1, 250, 136, 0);
                DrawUtil.drawNumber(g, this.selectedIds[4], 310, 138, 1, 0);
                uiSprites.paintTransformed(g, 37, 320, 136, 0);
                DrawUtil.drawNumber(g, this.selectedIds[4] + 1, 334, 138, 1, 0);
                DrawUtil.drawSprite(g, labels[6][3], -1, 250, 150, 0);
                DrawUtil.drawNumber(g, EquipTable.socketCost(this.selectedIds[0], this.selectedIds[1], this.selectedIds[4] + 1), 310, 152, 1, 0);
                return;
            case 5:
                this.drawBox(g, 15, 232, 76, 176, 208);
                this.paintSoftKeys(g, 232, 76, 176, 208);
                uiSprites.paint(g, 17, 257, 113);
                drawItemIcon(g, this.selectedIds[0], this.selectedIds[1], 257, 113);
                drawItemName(g, this.selectedIds[0], this.selectedIds[1], 280, 100, 0);
                paintSlots(g, this.selectedIds, 280, 114);
                // The gem grid shows two rows, and the offset is pageIndex − 1 clamped to rows −
                // 2, where rows = (slotCount + 3) / 4. Example: 10 gems give 3 rows and a highest
                // offset of 1.
                this.scrollOffset = this.pageIndex - 1;
                this.scrollOffset = this.scrollOffset <= 0 ? 0
                        : (this.scrollOffset > (this.slotCount + 3) / 4 - 2 && (this.slotCount + 3) / 4 - 2 >= 0 ? (this.slotCount + 3) / 4 - 2 : this.scrollOffset);
                this.paintListFrame(g, 3, true, this.pageIndex, this.scrollOffset, this.slotCount + 3 >> 2, 136, 2, 252, 140);

                for (byte b = 0; b < 2; ++b) {
                    for (byte b1 = 0; b1 < 4; ++b1) {
                        uiSprites.paint(g, 17, 272 + (b1 << 5), 160 + (b << 5));
                        // Cell (row, column) shows the gem at slotList[(scrollOffset + row) × 4 +
                        // column].
                        if ((this.scrollOffset + b << 2) + b1 < this.slotCount) {
                            this.drawItemStack(g, 5, Inventory.items[5][this.slotList[(this.scrollOffset + b << 2) + b1]][1], Inventory.items[5][this.slotList[(this.scrollOffset + b << 2) + b1]][2],
                                    272 + (b1 << 5), 160 + (b << 5));
                        }

                        if (this.pageIndex == this.scrollOffset + b && this.columnIndex == b1) {
                            this.drawBox(g, 100, 272 + (b1 << 5), 160 + (b << 5), 30, 30);
                        }
                    }
                }

                this.drawBox(g, 0, 252, 213, 136, 42);
                // The detail reads the gem under the cursor, at index pageIndex × 4 + columnIndex.
                this.tempIndex = Inventory.items[5][this.slotList[(this.pageIndex << 2) + this.columnIndex]][1];
                drawItemName(g, 5, this.tempIndex, 257, 219, 0);
                g.setColor(6965292);

                for (int i = 0; i < EquipTable.data[5][this.tempIndex][5]; ++i) {
                    this.offsetY = EquipTable.data[5][this.tempIndex][6 + (i << 1)];
                    DrawUtil.drawSprite(g, labels[2][this.offsetY], -1, 257 + ((i & 1) << 6), 236 + (i >> 1) * 13, 0);
                    DrawUtil.drawNumber(g, EquipTable.data[5][this.tempIndex][7 + (i << 1)], 283 + ((i & 1) << 6), 236 + (i >> 1) * 13, 1, 0);
                }
                return;
            case 8:
                this.paintHotkeyPicker(g, 113, this.pageIndex);
                return;
            case 9:
                // The sell box is not drawn while a message is open.
                if (!GameState.dialogOpen) {
                    this.drawBox(g, 15, 256, 126, 128, 111);
                    this.paintSoftKeys(g, 256, 126, 128, 111);
                    g.setColor(6965292);
                    DrawUtil.drawSprite(g, labels[3][2], -1, 320, 156, 3);
                    drawItemName(g, this.selectedIds[0], this.selectedIds[1], 320, 170, 3);
                    g.setColor(6965292);
                    DrawUtil.drawSprite(g, labels[3][3], -1, 282, 176, 0);
                    DrawUtil.drawSprite(g, labels[3][4], -1, 282, 192, 0);
                    // The quantity arrows appear only when the stack holds more than one item.
                    if (this.selectedIds[2] > 1) {
                        uiSprites.paintTransformed(g, 8, 316, 176, 7);
                        uiSprites.paintTransformed(g, 8, 361, 176, 4);
                    }

                    DrawUtil.drawNumber(g, this.pageIndex, 344, 182, 1, 3);
                    // The total shown is column 2 × 5 × quantity, the amount updateMenu pays.
                    DrawUtil.drawNumber(g, EquipTable.data[this.selectedIds[0]][this.selectedIds[1]][2] * 5 * this.pageIndex, 354, 197, 1, 3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws four hotkey slots, with top as the box top and selected as the highlighted slot.
     */
    private void paintHotkeyPicker(Graphics g, int top, int selected) {
        this.drawBox(g, 15, 240, top, 160, 100);
        this.paintSoftKeys(g, 240, top, 160, 100);
        g.setColor(16705972);
        DrawUtil.drawSprite(g, labels[3][5], -1, 320, top + 33, 3);

        for (int slot = 0; slot < 4; ++slot) {
            uiSprites.paint(g, 4, 272 + (slot << 5), top + 55);
            // Kinds 0 and 8 draw only an icon. Other kinds draw with their current count from
            // Inventory.countItem, and a count of 0 draws nothing.
            switch (Inventory.hotkeys[slot][0]) {
                case 0:
                case 8:
                    drawItemIcon(g, Inventory.hotkeys[slot][0], Inventory.hotkeys[slot][1], 273 + (slot << 5), top + 45);
                    break;
                default: {
                    short kind = Inventory.hotkeys[slot][0];
                    short id = Inventory.hotkeys[slot][1];
                    this.drawItemStack(g, kind, id, Inventory.countItem(Inventory.hotkeys[slot][0], Inventory.hotkeys[slot][1]), 273 + (slot << 5), top + 45);
                    break;
                }
            }

            if (selected == slot) {
                g.setColor(16711798);
                g.drawRect(261 + (slot << 5), top + 34, 22, 22);
                g.setColor(9243499);
                g.drawRect(262 + (slot << 5), top + 35, 20, 20);
            }

            for (int repeat = 0; repeat < this.slotIndices.length; ++repeat) {
                AppSession.skillSprites.paintTransformed(g, this.slotIndices[slot], 275 + (slot << 5), top + 47, 0);
            }
        }
    }

    /**
     * Kind 0 draws nothing, and kind 8 is a skill whose icon is skillTable column 5. Other kinds
     * draw EquipTable column 3 and then column 0 at the same spot, the second over the first.
     */
    private static void drawItemIcon(Graphics g, int kind, int id, int x, int y) {
        switch (kind) {
            case 0:
                return;
            case 8:
                icons.paint(g, AppSession.skillTable[id][5], x, y);
                return;
            default:
                icons.paint(g, EquipTable.data[kind][id][3], x, y);
                icons.paint(g, EquipTable.data[kind][id][0], x, y);
                return;
        }
    }

    /**
     * When count > 0, draws the icon with the count 9 pixels left of and 8 pixels above it.
     * Otherwise nothing is drawn.
     */
    private void drawItemStack(Graphics g, int kind, int id, int count, int x, int y) {
        if (count > 0) {
            drawItemIcon(g, kind, id, x, y);
            DrawUtil.drawNumber(g, count, x - 9, y - 8, 5, 0);
            return;
        }

        drawItemIcon(g, 0, 0, x, y);
    }

    /**
     * Draws the money counter at the bottom of the panel.
     */
    private static void paintFooter(Graphics g) {
        uiSprites.paintTransformed(g, 25, 285, 271, 0);
        DrawUtil.drawNumber(g, Inventory.money, 300, 275, 1, 6);
    }

    /**
     * Draws the status tab: portrait, three bars for hp, mp and experience, the level, eight stats
     * in statOrder, and money.
     */
    private void paintStatus(Graphics g) {
        this.skipBackground = true;
        this.paintPanel(g, 1);
        this.paintTabs(g, 0);
        this.drawBox(g, 4, 240, 120, 65, 65);
        this.drawBox(g, 4, 305, 120, 95, 80);
        DrawUtil.drawImage(g, heroPortrait, 0, 272, 181, 33);

        for (byte b = 0; b < 3; ++b) {
            g.setColor(65280);
            DrawUtil.drawSprite(g, labels[1][b + 1], 0, 308, 133 + b * 23, 0);
            int y = 140 + b * 23;
            switch (b) {
                case 0:
                    uiSprites.paint(g, 6, 365, y);
                    DrawUtil.drawFraction(g, Inventory.player.hp, Inventory.player.getStat((byte) 5), 365, y - 4, b);
                    // Bars are 59 pixels long when full, with width 59 × value / maximum. Example:
                    // hp 30 of 120 gives 14 pixels. A zero width draws nothing.
                    this.drawBox(g, 5, 369, y + 1, 59 * Inventory.player.hp / Inventory.player.getStat((byte) 5), 5);
                    break;
                case 1:
                    uiSprites.paint(g, 6, 365, y);
                    DrawUtil.drawFraction(g, Inventory.mp, Inventory.maxMp, 365, y - 4, b);
                    this.drawBox(g, 6, 369, y + 1, 59 * Inventory.mp / Inventory.maxMp, 5);
                    break;
                case 2:
                    uiSprites.paint(g, 6, 365, y);
                    // Experience is shown as a percentage over 100. Example: 45 of 150 shows
                    // 30/100 and a 17-pixel bar.
                    DrawUtil.drawFraction(g, Inventory.exp * 100 / Inventory.expToNextLevel(), 100, 365, y - 4, b);
                    this.drawBox(g, 7, 369, y + 1, 59 * Inventory.exp / Inventory.expToNextLevel(), 5);
                    break;
                default:
                    break;
            }
        }

        g.setColor(65280);
        DrawUtil.drawSprite(g, labels[1][4], 0, 243, 187, 0);
        DrawUtil.drawNumber(g, Inventory.level, 275, 193, 1, 6);
        g.setColor(65280);
        g.setColor(6965292);

        for (byte b = 0; b < 8; ++b) {
            DrawUtil.drawSprite(g, labels[2][statOrder[b]], 1, 244 + (b & 1) * 75, 215 + b / 2 * 15, 0);
            DrawUtil.drawNumber(g, Inventory.player.getStat(statOrder[b]), 279 + (b & 1) * 75, 219 + b / 2 * 15, 2, 6);
        }

        paintFooter(g);
    }

    /**
     * resetCursor plus a redraw request.
     */
    public final void resetMenu() {
        this.resetCursor();
        needsRepaint = true;
    }

    /**
     * Draws count option boxes spread over 175 pixels, with the selected one in style 11.
     */
    public final void paintOptionBoxes(Graphics g, int count, int selected) {
        this.drawBox(g, 17, 232, 76, 176, 208);
        this.paintSoftKeys(g, 232, 76, 176, 208);

        for (byte b = 0; b < count; ++b) {
            if (b == selected) {
                this.drawBox(g, 11, 262, 94 + b * 175 / count, 116, 33);
            } else {
                this.drawBox(g, 15, 262, 94 + b * 175 / count, 116, 33);
            }
        }
    }

    /**
     * Draws the volume screen: eight bars of heights 2, 4, … 16 sharing a bottom edge, with the
     * first SaveData.volume bars in one colour and the rest in another. Example: volume 3 colours
     * the bars of heights 2, 4 and 6. Each arrow is hidden at its limit, 0 or 8.
     */
    public final void paintVolume(Graphics g, int style) {
        this.skipBackground = true;
        this.drawBox(g, style == 0 ? 14 : 16, 232, 76, 176, 208);
        this.paintSoftKeys(g, 232, 76, 176, 208);
        uiSprites.paint(g, 7, 320, 102);
        DrawUtil.drawSprite(g, labels[7][11], 1, 296, 97, 0);

        for (int i = 0; i < 8; ++i) {
            DrawUtil.fillColorRect(g, i < SaveData.volume ? 16711680 : 16777215, 280 + i * 10 + 4, 166 + (7 - i << 1), 9, i + 1 << 1);
        }

        if (SaveData.volume != 0) {
            uiSprites.paintTransformed(g, 8, 269, 170, 0);
        }

        if (SaveData.volume != 8) {
            uiSprites.paintTransformed(g, 8, 371, 169, 1);
        }
    }

    /**
     * Draws five tab buttons 32 pixels apart from x 254, with selectedTab highlighted and its
     * caption as the title, then soft key frames 18 and 19. Frame 18 is skipped once when
     * skipBackground is set.
     */
    private void paintTabs(Graphics g, int selectedTab) {
        for (int i = 0; i < 5; ++i) {
            uiSprites.paint(g, i == selectedTab ? 1 : 2, 254 + (i << 5), 100);
            if (i == selectedTab) {
                g.setColor(16777215);
                DrawUtil.drawSprite(g, labels[0][i], -1, 254 + (i << 5), 92, 2);
            } else {
                DrawUtil.drawSprite(g, labels[0][i], 0, 254 + (i << 5), 92, 2);
            }
        }

        DrawUtil.drawSprite(g, labels[0][selectedTab], 1, 320, 65, 2);
        if (!this.skipBackground) {
            uiSprites.paintTransformed(g, 18, 240, 267, 0);
        } else {
            this.skipBackground = false;
        }

        uiSprites.paintTransformed(g, 19, 385, 267, 0);
    }

    /**
     * Draws the two soft key frames at the bottom corners of the given box. The left one obeys
     * skipBackground.
     */
    public final void paintSoftKeys(Graphics g, int x, int y, int width, int height) {
        if (!this.skipBackground) {
            uiSprites.paintTransformed(g, 18, x + 3, y + height - 18, 0);
        } else {
            this.skipBackground = false;
        }

        uiSprites.paintTransformed(g, 19, x + width - 17, y + height - 18, 0);
    }

    /**
     * Draws a list frame in one of six styles. Styles 1, 2 and 4 highlight row i when first + i
     * equals selected and focused is true. Every style adds a scroll bar whose thumb follows
     * selected over count.
     */
    private void paintListFrame(Graphics g, int style, boolean focused, int selected, int first, int count, int width, int rows, int x, int y) {
        switch (style) {
            case 0:
                this.drawBox(g, 4, x, y, width, rows * 23 + 7);
                this.paintScrollBar(g, rows * 21 + 1, selected, count, x + 75, y + 8, 20);
                return;
            case 1:
                this.drawBox(g, 4, x + 3, y, width, rows * 26 + 6);

                for (int i = 0; i < rows; ++i) {
                    if (first + i == selected && focused) {
                        this.drawBox(g, 22, x + 6, y + 4 + i * 26, width - 8, 24);
                    } else {
                        this.drawBox(g, 4, x + 6, y + 4 + i * 26, width - 8, 24);
                    }
                }

                this.paintScrollBar(g, rows * 24 + 2, selected, count, x - 15, y + 6, 20);
                return;
            case 2:
                this.drawBox(g, 4, x + 3, y, width, rows * 26 + 8);

                for (int i = 0; i < rows; ++i) {
                    if (first + i == selected && focused) {
                        this.drawBox(g, 22, x + 5, y + 4 + i * 26, width - 5, 26);
                    }
                }

                this.paintScrollBar(g, rows * 26 + 2, selected, count, x - 15, y + 3, 20);
                return;
            case 3:
                this.drawBox(g, 5, x, y, width, rows * 32 + 8);
                this.paintScrollBar(g, rows * 32 + 2, selected, count, x - 15, y + 3, 20);
                return;
            case 4:
                this.drawBox(g, 4, x + 2, y, width + 5, rows * 34 + 17);

                for (int i = 0; i < rows; ++i) {
                    if (first + i == selected && focused) {
                        this.drawBox(g, 22, x + 4, y + 2 + i * 41, width, 40);
                    }
                }

                this.paintScrollBar(g, rows * 34 + 2, selected, count, x - 15, y + 6, 20);
                return;
            case 5:
                this.drawBox(g, 4, x, y, width, rows * 23 + 15);
                this.paintScrollBar(g, rows * 21 + 1, selected, count, x + 75, y + 15, 20);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a track of the given height with end arrows. The thumb moves from y to y + height −
     * thumb as position goes from 0 to count − 1. Example: height 80, thumb 20, 5 entries and
     * position 2 put it 30 pixels down. Lists with one entry or none get no thumb.
     */
    private void paintScrollBar(Graphics g, int height, int position, int count, int x, int y, int thumb) {
        this.drawBox(g, 21, x, y - 3, 18, height);
        uiSprites.paintTransformed(g, 2, x, y - 4, 0);
        uiSprites.paintTransformed(g, 2, x, y + height - 13, 2);
        if (count > 1) {
            uiSprites.paintTransformed(g, 6, x + 2, y + position * (height - thumb) / (count - 1), 0);
        }
    }

    /**
     * Draws a background layout: 1, 3 and 4 share one split, 2 and 5 use a taller middle box, and
     * 10 is the stand-alone shop layout without the top box.
     */
    private void paintPanel(Graphics g, int layout) {
        switch (layout) {
            case 1:
            case 3:
            case 4:
                uiSprites.paint(g, 0, 320, 76);
                this.drawBox(g, 2, 232, 76, 176, 34);
                this.drawBox(g, 2, 232, 110, 176, 95);
                this.drawBox(g, 2, 232, 207, 176, 79);
                uiSprites.paintTransformed(g, 14, 301, 200, 0);
                uiSprites.paintTransformed(g, 12, 285, 103, 0);
                uiSprites.paintTransformed(g, 12, 349, 103, 0);
                return;
            case 2:
            case 5:
                uiSprites.paint(g, 0, 320, 76);
                this.drawBox(g, 2, 232, 76, 176, 34);
                this.drawBox(g, 2, 232, 110, 176, 115);
                this.drawBox(g, 2, 232, 227, 176, 59);
                uiSprites.paintTransformed(g, 14, 301, 220, 0);
                uiSprites.paintTransformed(g, 12, 285, 103, 0);
                uiSprites.paintTransformed(g, 12, 349, 103, 0);
                return;
            case 10:
                uiSprites.paint(g, 0, 320, 110);
                this.drawBox(g, 2, 232, 110, 176, 115);
                this.drawBox(g, 2, 232, 227, 176, 59);
                uiSprites.paintTransformed(g, 14, 301, 220, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the four hotkey buttons. pressedKey is compared with column 3 of buttonLayout rows
     * 0–3, and the cooldown comes from Inventory.hotkeys entry 2.
     */
    public final void paintHotkeys(Graphics g, int pressedKey) {
        for (int i = 0; i < 4; ++i) {
            // Slot state is chosen in this order. Key matches and no cooldown: rows 4–7. Cooldown
            // above 0 (hotkeys[i][2]): rows 8–11 on odd values and normal on even ones, so the
            // slot blinks as the value changes. A skill (kind 8) with no cooldown but mp below
            // skillTable column 4: rows 4–7. Otherwise rows 0–3.
            if (this.buttonLayout[i][3] == pressedKey && Inventory.hotkeys[i][2] <= 0) {
                AppSession.hudSprites.paint(g, this.buttonLayout[i + 4][0], this.buttonLayout[i + 4][1], this.buttonLayout[i + 4][2]);
            } else {
                if (Inventory.hotkeys[i][2] > 0) {
                    // cooling down: blink
                    if (Inventory.hotkeys[i][2] % 2 != 0) {
                        AppSession.hudSprites.paint(g, this.buttonLayout[i + 8][0], this.buttonLayout[i + 8][1], this.buttonLayout[i + 8][2]);
                        continue;
                    }
                } else if (Inventory.hotkeys[i][0] == 8 && AppSession.skillTable != null && AppSession.skillTable[Inventory.hotkeys[i][1]][4] > Inventory.mp) {
                    AppSession.hudSprites.paint(g, this.buttonLayout[i + 4][0], this.buttonLayout[i + 4][1], this.buttonLayout[i + 4][2]);
                    continue;
                }

                AppSession.hudSprites.paint(g, this.buttonLayout[i][0], this.buttonLayout[i][1], this.buttonLayout[i][2]);
            }
        }
    }

    /**
     * Draws the on-screen controls. Direction values 1, 2, 4 and 8 pick pad frames 23, 25, 24 and
     * 26. Value 16 picks frame 22 with corner frame 0, and any other value picks frame 22 with
     * corner frame 1. Frames 27 and 28 are drawn last.
     */
    public static void paintControls(Graphics g, int direction) {
        switch (direction) {
            case 1:
                AppSession.hudSprites.paint(g, 1, 640, 360);
                AppSession.hudSprites.paint(g, 23, 72, 288);
                break;
            case 2:
                AppSession.hudSprites.paint(g, 1, 640, 360);
                AppSession.hudSprites.paint(g, 25, 72, 288);
                break;
            case 4:
                AppSession.hudSprites.paint(g, 1, 640, 360);
                AppSession.hudSprites.paint(g, 24, 72, 288);
                break;
            case 8:
                AppSession.hudSprites.paint(g, 1, 640, 360);
                AppSession.hudSprites.paint(g, 26, 72, 288);
                break;
            case 16:
                AppSession.hudSprites.paint(g, 0, 640, 360);
                AppSession.hudSprites.paint(g, 22, 72, 288);
                break;
            default:
                AppSession.hudSprites.paint(g, 1, 640, 360);
                AppSession.hudSprites.paint(g, 22, 72, 288);
                break;
        }

        AppSession.hudSprites.paint(g, 27, 0, 0);
        AppSession.hudSprites.paint(g, 28, 640, 0);
    }

    /**
     * Fills a box in the given style. Framed styles draw nested rectangles from palette entry 1
     * onward, each one pixel further in, then recurse with entry 0 as the style for the inside.
     * Example: style 15 draws five rectangles and then style 0 five pixels inside, which adds six
     * more layers.
     */
    public final void drawBox(Graphics g, int style, int x, int y, int width, int height) {
        switch (style) {
            case 0:
            case 12:
            case 18:
                for (int i = 0; i < palette[style].length; ++i) {
                    g.setColor(palette[style][i]);
                    g.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }
                return;
            case 1: {
                // Style 1 shrinks the width from both sides but the height only from the top, so
                // every layer shares the bottom edge.
                int last = palette[style].length - 1;

                for (int i = 0; i < last; ++i) {
                    g.setColor(palette[style][i]);
                    g.fillRect(x + i, y + i, width - i * 2, height - i);
                }

                g.setColor(palette[style][last]);
                g.fillRect(x + last, y + last, width - last * 2, height - last);
                return;
            }
            case 2:
                for (int i = 0; i < palette[style].length - 1; ++i) {
                    g.setColor(palette[style][i + 1]);
                    g.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }

                this.drawBox(g, palette[style][0], x + (palette[style].length - 1), y + (palette[style].length - 1),
                        width - 2 * (palette[style].length - 1), height - 2 * (palette[style].length - 1));
                uiSprites.paintTransformed(g, 10, x, y, 0);
                uiSprites.paintTransformed(g, 10, x, y + height - 11, 2);
                uiSprites.paintTransformed(g, 10, x + width - 14, y, 1);
                uiSprites.paintTransformed(g, 10, x + width - 13, y + height - 11, 3);
                return;
            case 3:
                for (int i = 0; i < palette[style].length - 1; ++i) {
                    g.setColor(palette[style][i + 1]);
                    g.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }

                this.drawBox(g, palette[style][0], x + (palette[style].length - 1), y + (palette[style].length - 1),
                        width - 2 * (palette[style].length - 1), height - 2 * (palette[style].length - 1));
                return;
            case 4:
            case 13:
            case 20:
            case 21:
            case 22:
                for (int i = 0; i < palette[style].length - 1; ++i) {
                    g.setColor(palette[style][i + 1]);
                    g.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }

                this.drawBox(g, palette[style][0], x + (palette[style].length - 1), y + (palette[style].length - 1),
                        width - 2 * (palette[style].length - 1), height - 2 * (palette[style].length - 1));
                return;
            case 5:
            case 6:
            case 7:
                // Styles 5–7 and 19 are bar fills drawn as one horizontal line per colour, and a
                // width of 0 or less draws nothing. Styles 5–7 shift the bar 34 pixels left and 4
                // up.
                if (width > 0) {
                    for (int i = 0; i < palette[style].length; ++i) {
                        g.setColor(palette[style][i]);
                        g.drawLine(x - 34, y + i - 4, x + width - 34, y + i - 4);
                    }
                    return;
                }
                break;
            case 8:
                // Styles 8 and 9 draw a border, a fill, and then layers starting further down,
                // with end caps from frame 15 or 24.
                g.setColor(palette[style][0]);
                g.fillRect(x, y, width, height);
                g.setColor(palette[style][1]);
                g.fillRect(x + 1, y + 1, width - 2, height - 2);
                if (palette[style].length > 2) {
                    for (int i = 2; i < palette[style].length; ++i) {
                        g.setColor(palette[style][i]);
                        g.fillRect(x + 2, y + i, width - 4, height - i - 2);
                    }
                }

                uiSprites.paintTransformed(g, 15, x - 10, y - 1, 0);
                uiSprites.paintTransformed(g, 15, x + width - 10, y - 1, 1);
                return;
            case 9:
                g.setColor(palette[style][0]);
                g.fillRect(x, y, width, height);
                g.setColor(palette[style][1]);
                g.fillRect(x + 1, y + 1, width - 2, height - 2);
                if (palette[style].length > 2) {
                    for (int i = 2; i < palette[style].length; ++i) {
                        g.setColor(palette[style][i]);
                        g.fillRect(x + 2, y + i, width - 4, height - i - 2);
                    }
                }

                uiSprites.paintTransformed(g, 24, x - 10, y - 1, 0);
                uiSprites.paintTransformed(g, 24, x + width - 10, y - 1, 1);
                return;
            case 10:
            case 14:
            case 16:
                for (int i = 0; i < palette[style].length - 1; ++i) {
                    g.setColor(palette[style][i + 1]);
                    g.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }

                this.drawBox(g, palette[style][0], x + (palette[style].length - 1), y + (palette[style].length - 1),
                        width - 2 * (palette[style].length - 1), height - 2 * (palette[style].length - 1));
                uiSprites.paintTransformed(g, 27, x - 1, y - 1, 0);
                uiSprites.paintTransformed(g, 27, x - 1, y + height - 18, 2);
                uiSprites.paintTransformed(g, 27, x + width - 18, y - 1, 1);
                uiSprites.paintTransformed(g, 27, x + width - 18, y + height - 18, 3);
                uiSprites.paint(g, 9, (x + width) / 2 + 116, y);
                uiSprites.paint(g, 10, (x + width) / 2 + 116, y + height - 15);
                return;
            case 11:
            case 15:
            case 17:
                for (int i = 0; i < palette[style].length - 1; ++i) {
                    g.setColor(palette[style][i + 1]);
                    g.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }

                this.drawBox(g, palette[style][0], x + (palette[style].length - 1), y + (palette[style].length - 1),
                        width - 2 * (palette[style].length - 1), height - 2 * (palette[style].length - 1));
                uiSprites.paintTransformed(g, 27, x - 1, y - 1, 0);
                uiSprites.paintTransformed(g, 27, x - 1, y + height - 18, 2);
                uiSprites.paintTransformed(g, 27, x + width - 18, y - 1, 1);
                uiSprites.paintTransformed(g, 27, x + width - 18, y + height - 18, 3);
                return;
            case 19:
                if (width > 0) {
                    for (int i = 0; i < palette[style].length; ++i) {
                        g.setColor(palette[style][i]);
                        g.drawLine(x, y + i, x + width, y + i);
                    }
                    return;
                }
                break;
            case 100:
                // selection outline centred on (x, y)
                g.setColor(16777215);
                g.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
                g.setColor(15914139);
                g.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
                break;
            default:
                break;
        }
    }

    /**
     * Draws one socket icon per socket, 20 pixels apart: frame 35 for an entry of 0 and frame 34
     * for a filled one.
     */
    private static void paintSlots(Graphics g, short[] item, int x, int y) {
        for (byte b = 0; b < item[4]; ++b) {
            uiSprites.paintTransformed(g, item[b + 5] == 0 ? 35 : 34, 280 + b * 20, 114, 0);
        }
    }

    /**
     * Draws the item name in the colour EquipTable.getColor returns. Kind 0 draws nothing.
     */
    public static void drawItemName(Graphics g, int kind, int id, int x, int y, int anchor) {
        if (kind == 0) {
            return;
        }

        g.setColor(EquipTable.getColor(kind, id));
        DrawUtil.drawSprite(g, EquipTable.names[kind][id], -1, x, y, anchor);
    }

    private static void paintCard(Graphics g, int kind, int id, int x, int y, int anchor) {
        if (kind == 0) {
            return;
        }

        g.setColor(EquipTable.getColor(kind, id));
        DrawUtil.drawSprite(g, EquipTable.descriptions[id], -1, 258, 250, 0);
    }

    /**
     * Draws the name, then the count 12 pixels past its end, allowing 12 pixels per name glyph.
     * Example: a 4-glyph name at x 100 puts the count at 160.
     */
    public final void drawItemNameWithCount(Graphics g, int kind, int id, int x, int y, int count, int unused) {
        drawItemName(g, kind, id, x, y, 0);
        int countX = x + EquipTable.names[kind][id].length * 12;
        y += 6;
        countX += 12;
        DrawUtil.drawSprite(g, 3, countX, y, 1, 10);
        DrawUtil.drawNumber(g, count, countX, y, 1, 6);
    }

    /**
     * Draws the loading screen: a black background, the title, the current tip wrapped at 630 /
     * charWidth glyphs per row, and progress × 10 percent in the lower right.
     */
    public static void paintLoading(Graphics g, int progress) {
        DrawUtil.fillColorRect(g, 0, 0, 0, 640, 360);
        DrawUtil.drawText(g, "杀破狼之江山美人", 320, 5, 17, 16439945);
        g.setColor(16777215);
        byte perRow = (byte) (630 / Layout.charWidth);

        for (byte i = 0; i < GameState.loadingTips[GameState.tipIndex].length; ++i) {
            g.drawChar(GameState.loadingTips[GameState.tipIndex][i], 5 + Layout.charWidth * (i % perRow), 10 + Layout.lineHeight + Layout.lineHeight * (i / perRow), 20);
        }

        DrawUtil.drawText(g, new StringBuffer().append("加载中     ").append(progress * 10).append("%").toString(), 635,
                357 - Layout.lineHeight, 24, 3689850);
    }

    /**
     * Lists unlocked map nodes with the node of the current map first. If none matches, the first
     * unlocked node goes first; if several match, the last one wins. The camera centres that
     * room. The map is drawn at half scale, so the room centre is x/2 + w/4, and subtracting 320
     * and 196 puts it at screen point (320, 196). Example: room x 400 and width 200 give
     * cameraX = −70.
     */
    public final void initSelection() {
        needsRepaint = true;
        GameState.mapOpen = true;
        this.itemCount = 0;
        // −1 marks that no node has been picked yet, so the first unlocked node is taken, and any
        // node on the current map replaces it.
        this.cursorIndex = -1;

        for (int i = 0; i < AppSession.mapNodes.length; ++i) {
            if (AppSession.nodeUnlocked[i]) {
                ++this.itemCount;
                if (AppSession.mapNodes[i][0] == AppSession.currentMap || this.cursorIndex == -1) {
                    this.cursorIndex = i;
                }
            }
        }

        // selectedIds holds one entry per unlocked node. The picked node goes first, and the
        // second pass adds the others in index order, skipping it.
        this.selectedIds = new short[this.itemCount];
        if (this.cursorIndex == -1) {
            this.selectedIds[0] = 0;
        } else {
            this.selectedIds[0] = (short) this.cursorIndex;
        }

        this.itemCount = 1;

        for (short s = 0; s < AppSession.mapNodes.length; ++s) {
            if (AppSession.nodeUnlocked[s] && s != this.selectedIds[0]) {
                this.selectedIds[this.itemCount] = s;
                ++this.itemCount;
            }
        }

        this.cursorIndex = 0;
        this.cameraX = -320 + (this.mapRooms[AppSession.mapNodes[this.selectedIds[0]][0]][0] >> 1) + (this.mapRooms[AppSession.mapNodes[this.selectedIds[0]][0]][2] >> 2);
        this.cameraY = -196 + (this.mapRooms[AppSession.mapNodes[this.selectedIds[0]][0]][1] >> 1) + (this.mapRooms[AppSession.mapNodes[this.selectedIds[0]][0]][3] >> 2);
    }

    /**
     * Handles one update of the map picker. Key codes 8 and 4 move within the list, clamped at
     * both ends, and recentre the camera with the same formula as initSelection. Confirm closes
     * the map: for a node on another map it sets AppSession target x, y and map and returns that
     * map id, and otherwise it returns −1. Back closes the map. Every other path returns −1.
     */
    public final int selectMapNode() {
        if (GameView.keyState != 0) {
            needsRepaint = true;
        }

        if (GameView.consumeKey(8)) {
            this.cursorIndex = --this.cursorIndex < 0 ? 0 : this.cursorIndex;
            this.cameraX = -320 + (this.mapRooms[AppSession.mapNodes[this.selectedIds[this.cursorIndex]][0]][0] >> 1) + (this.mapRooms[AppSession.mapNodes[this.selectedIds[this.cursorIndex]][0]][2] >> 2);
            this.cameraY = -196 + (this.mapRooms[AppSession.mapNodes[this.selectedIds[this.cursorIndex]][0]][1] >> 1) + (this.mapRooms[AppSession.mapNodes[this.selectedIds[this.cursorIndex]][0]][3] >> 2);
        } else if (GameView.consumeKey(4)) {
            this.cursorIndex = ++this.cursorIndex >= this.itemCount ? this.itemCount - 1 : this.cursorIndex;
            this.cameraX = -320 + (this.mapRooms[AppSession.mapNodes[this.selectedIds[this.cursorIndex]][0]][0] >> 1) + (this.mapRooms[AppSession.mapNodes[this.selectedIds[this.cursorIndex]][0]][2] >> 2);
            this.cameraY = -196 + (this.mapRooms[AppSession.mapNodes[this.selectedIds[this.cursorIndex]][0]][1] >> 1) + (this.mapRooms[AppSession.mapNodes[this.selectedIds[this.cursorIndex]][0]][3] >> 2);
        } else if (GameView.consumeKey(4112)) {
            GameState.mapOpen = false;
            if (AppSession.mapNodes[this.selectedIds[this.cursorIndex]][0] != AppSession.currentMap) {
                AppSession.targetX = AppSession.mapNodes[this.selectedIds[this.cursorIndex]][1];
                AppSession.targetY = AppSession.mapNodes[this.selectedIds[this.cursorIndex]][2];
                AppSession.targetMap = AppSession.mapNodes[this.selectedIds[this.cursorIndex]][0];
                return AppSession.mapNodes[this.selectedIds[this.cursorIndex]][0];
            }

            return -1;
        } else if (GameView.consumeKey(8192)) {
            GameState.mapOpen = false;
        }

        return -1;
    }

    /**
     * Draws the map picker. The frame, list and rooms are drawn only while needsRepaint is set.
     * The blinking markers are drawn on every call, inside a clip of the 172 × 137 view at (234,
     * 72).
     */
    public final void paintMap(Graphics g) {
        if (needsRepaint) {
            needsRepaint = false;
            this.drawBox(g, 15, 200, 20, 240, 320);
            this.paintSoftKeys(g, 200, 20, 240, 320);
            uiSprites.paint(g, 15, 320, 50);
            DrawUtil.drawSprite(g, labels[7][0], 0, 320, 50, 2);
            uiSprites.paintTransformed(g, 17, 233, 41, 1);
            uiSprites.paintTransformed(g, 17, 372, 41, 0);
            this.scrollOffset = this.cursorIndex - 1;
            this.scrollOffset = this.scrollOffset <= 0 ? 0 : (this.scrollOffset > this.itemCount - 3 && this.itemCount - 3 >= 0 ? this.itemCount - 3 : this.scrollOffset);
            this.paintListFrame(g, 1, true, this.cursorIndex, this.scrollOffset, this.itemCount, 180, 3, 230, 217);
            g.setColor(16705972);

            for (byte b = 0; b < 3; ++b) {
                if (this.scrollOffset + b < this.itemCount) {
                    DrawUtil.drawSprite(g, AppSession.placeNames[AppSession.mapNodes[this.selectedIds[this.scrollOffset + b]][0]], -1, 320, 234 + b * 26, 2);
                }
            }

            this.drawBox(g, 4, 230, 68, 180, 145);
            g.setClip(234, 72, 172, 137);

            // Rooms are drawn in passes (outer outlines, inner outlines, links, then fills), so
            // the fills cover the ends of the links. The room flag picks the fill colour.
            for (int i = 0; i < this.mapRooms.length; ++i) {
                g.setColor(14203016);
                g.drawRect((this.mapRooms[i][0] >> 1) - this.cameraX - 1, (this.mapRooms[i][1] >> 1) - this.cameraY - 1, (this.mapRooms[i][2] >> 1) + 2, (this.mapRooms[i][3] >> 1) + 2);
            }

            for (int i = 0; i < this.mapRooms.length; ++i) {
                g.setColor(7353876);
                g.drawRect((this.mapRooms[i][0] >> 1) - this.cameraX, (this.mapRooms[i][1] >> 1) - this.cameraY, this.mapRooms[i][2] >> 1, this.mapRooms[i][3] >> 1);
            }

            for (int i = 0; i < this.mapLinks.length; ++i) {
                g.setColor(16310416);
                g.fillRect((this.mapLinks[i][0] >> 1) + 1 - this.cameraX, (this.mapLinks[i][1] >> 1) + 1 - this.cameraY, this.mapLinks[i][2] >> 1, this.mapLinks[i][3] >> 1);
            }

            for (int i = 0; i < this.mapRooms.length; ++i) {
                if (this.mapRooms[i][4] == -1) {
                    g.setColor(13127728);
                } else {
                    g.setColor(16310416);
                }

                g.fillRect((this.mapRooms[i][0] >> 1) - this.cameraX + 1, (this.mapRooms[i][1] >> 1) - this.cameraY + 1, (this.mapRooms[i][2] >> 1) - 1, (this.mapRooms[i][3] >> 1) - 1);
            }

            // The clip is widened again so that later drawing is not cut off.
            g.setClip(0, 0, 30000, 30000);
        }

        DrawUtil.setClipEnabled(true);
        DrawUtil.setClip(234, 72, 172, 137);
        // Marker position relative to the view: room x / 2 plus node x × 3 / 128, minus the camera
        // and the view origin. Example: room x 400, node x 256 and cameraX −70 give 200 + 6 + 70 −
        // 234 = 42, inside the view.
        this.offsetX = (this.mapRooms[AppSession.mapNodes[this.selectedIds[this.cursorIndex]][0]][0] >> 1) + (AppSession.mapNodes[this.selectedIds[this.cursorIndex]][1] * 3 >> 7) - this.cameraX - 234;
        this.offsetY = (this.mapRooms[AppSession.mapNodes[this.selectedIds[this.cursorIndex]][0]][1] >> 1) + (AppSession.mapNodes[this.selectedIds[this.cursorIndex]][2] * 3 >> 7) - this.cameraY - 72;
        // inside the view the marker is drawn in place, otherwise an arrow points towards it from the border
        if (this.offsetX >= 0 && this.offsetX <= 172 && this.offsetY >= 0 && this.offsetY <= 137) {
            // The frame alternates as bit 3 of GameView.frameCount flips, which happens every 8
            // frames.
            uiSprites.paintTransformed(g, (GameView.frameCount & 8) == 0 ? 52 : 53, this.offsetX + 320 - 92, this.offsetY + 180 - 114, 0);
        } else {
            // A marker outside the view becomes an edge arrow chosen by its angle from the view
            // centre (86, 68): 45–134 on the bottom edge, 135–224 on the left edge, 225–314 on the
            // top edge, and anything else on the right edge. The position along the edge is
            // clamped to 4–168 or 4–133.
            this.tempIndex = RandomUtil.angle(this.offsetX - 86, this.offsetY - 68);
            if (this.tempIndex >= 45 && this.tempIndex < 315) {
                if (this.tempIndex < 135) {
                    uiSprites.paintTransformed(g, (GameView.frameCount & 8) == 0 ? 56 : 57, 230 + (this.offsetX < 4 ? 4 : (this.offsetX > 168 ? 168 : this.offsetX)), 198, 7);
                } else if (this.tempIndex < 225) {
                    uiSprites.paintTransformed(g, (GameView.frameCount & 8) == 0 ? 56 : 57, 234, 68 + (this.offsetY < 4 ? 4 : (this.offsetY > 133 ? 133 : this.offsetY)), 0);
                } else {
                    uiSprites.paintTransformed(g, (GameView.frameCount & 8) == 0 ? 56 : 57, 230 + (this.offsetX < 4 ? 4 : (this.offsetX > 168 ? 168 : this.offsetX)), 72, 4);
                }
            } else {
                uiSprites.paintTransformed(g, (GameView.frameCount & 8) == 0 ? 56 : 57, 395, 68 + (this.offsetY < 4 ? 4 : (this.offsetY > 133 ? 133 : this.offsetY)), 1);
            }
        }

        // Markers of type 1 use the same placement rules, taking their room from entry 0 and their
        // position from entries 2 and 3.
        for (int i = 0; i < GameState.mapMarkers.length; ++i) {
            switch (GameState.mapMarkers[i][1]) {
                case 1:
                    this.offsetX = (this.mapRooms[GameState.mapMarkers[i][0]][0] >> 1) + (GameState.mapMarkers[i][2] * 3 >> 7) - this.cameraX - 234;
                    this.offsetY = (this.mapRooms[GameState.mapMarkers[i][0]][1] >> 1) + (GameState.mapMarkers[i][3] * 3 >> 7) - this.cameraY - 72;
                    if (this.offsetX >= 0 && this.offsetX <= 172 && this.offsetY >= 0 && this.offsetY <= 137) {
                        uiSprites.paintTransformed(g, (GameView.frameCount & 8) == 0 ? 50 : 51, this.offsetX + 320 - 88, this.offsetY + 180 - 116, 0);
                        break;
                    }

                    this.tempIndex = RandomUtil.angle(this.offsetX - 86, this.offsetY - 68);
                    if (this.tempIndex >= 45 && this.tempIndex < 315) {
                        if (this.tempIndex < 135) {
                            uiSprites.paintTransformed(g, (GameView.frameCount & 8) == 0 ? 54 : 55, 230 + (this.offsetX < 4 ? 4 : (this.offsetX > 168 ? 168 : this.offsetX)), 198, 7);
                            break;
                        }

                        if (this.tempIndex < 225) {
                            uiSprites.paintTransformed(g, (GameView.frameCount & 8) == 0 ? 54 : 55, 234, 68 + (this.offsetY < 4 ? 4 : (this.offsetY > 133 ? 133 : this.offsetY)), 0);
                            break;
                        }

                        uiSprites.paintTransformed(g, (GameView.frameCount & 8) == 0 ? 54 : 55, 230 + (this.offsetX < 4 ? 4 : (this.offsetX > 168 ? 168 : this.offsetX)), 72, 4);
                        break;
                    }

                    uiSprites.paintTransformed(g, (GameView.frameCount & 8) == 0 ? 54 : 55, 395, 68 + (this.offsetY < 4 ? 4 : (this.offsetY > 133 ? 133 : this.offsetY)), 1);
                    break;
                default:
                    break;
            }
        }

        DrawUtil.setClipEnabled(false);
    }

    /**
     * Starts a text-and-picture sequence. sheet ≥ 0 loads glyph lines from /s/tt<sheet>.hy and
     * sets the duration from their total length, while a negative sheet gives 60 ticks of picture
     * only. image ≥ 0 loads /u/tt<image>.
     */
    public final void loadBackground(byte sheet, byte image) {
        creditsActive = true;
        if (sheet >= 0) {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/s/tt").append(sheet).append(".hy").toString()));

            try {
                this.creditLines = RandomUtil.readShortTable(stream);
                stream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            this.creditDuration = 0;

            for (int i = 0; i < this.creditLines.length; ++i) {
                this.creditDuration += this.creditLines[i].length << 2;
            }

            this.creditLine = 0;
            this.creditChar = 0;
        } else {
            this.creditDuration = 60;
        }

        this.creditTimer = 0;
        if (image >= 0) {
            this.creditImage = RandomUtil.loadImage(new StringBuffer().append("/u/tt").append(image).toString());
        }
    }

    /**
     * Draws the picture and the current page of up to four lines, typing the last of them up to
     * creditChar, then a caption once the timer passes the duration.
     */
    public final void paintCredits(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 640, 360);
        if (this.creditImage != null) {
            DrawUtil.drawImage(g, this.creditImage, 0, 320, 0, 17);
        }

        if (this.creditLines != null) {
            // four lines per page; the current line is typed out up to creditChar
            this.itemCount = this.creditLine % 4;
            this.scrollOffset = this.creditLine / 4 << 2;
            g.setColor(16777215);

            for (int i = 0; i <= this.itemCount; ++i) {
                if (i == this.itemCount) {
                    for (int k = 0; k <= this.creditChar; ++k) {
                        // Lines are centred using 14-pixel glyphs: x = 320 − length × 7 + k × 14.
                        // Example: a 10-glyph line starts at 250.
                        DrawUtil.drawGlyph(g, this.creditLines[this.scrollOffset + i][k], -1, 320 - this.creditLines[this.scrollOffset + i].length * 7 + k * 14, 144 + i * 20);
                    }
                } else {
                    for (int k = 0; k < this.creditLines[this.scrollOffset + i].length; ++k) {
                        DrawUtil.drawGlyph(g, this.creditLines[this.scrollOffset + i][k], -1, 320 - this.creditLines[this.scrollOffset + i].length * 7 + k * 14, 144 + i * 20);
                    }
                }
            }
        }

        if (this.creditTimer > this.creditDuration) {
            g.setColor(16777215);
            DrawUtil.drawSprite(g, labels[8][4], -1, 1, 347, 0);
        }
    }

    /**
     * Advances the sequence by one update. Once past the duration, a text sequence ends at once
     * and a picture-only sequence waits for key code 4112.
     */
    public final void updateCredits() {
        if (this.creditTimer > this.creditDuration) {
            if (this.creditLines != null) {
                this.stopCredits();
                return;
            }

            if (GameView.consumeKey(4112)) {
                this.stopCredits();
                return;
            }
        } else {
            // Holding key code 16 adds four ticks and one glyph per update. Otherwise one glyph
            // appears every fourth tick at speed 1. Example: 8 updates without the key show 2 more
            // glyphs.
            if (GameView.isKeyHeld(16) && this.creditLines != null) {
                this.creditTimer += this.creditSpeed << 2;
                ++this.creditChar;
            } else {
                this.creditTimer += this.creditSpeed;
                if (this.creditTimer % 4 == 0) {
                    ++this.creditChar;
                }
            }

            // A finished line moves the typing to the next one. At the end of each page of four,
            // or after the last line, the update thread sleeps one second; after the last line,
            // stopCredits runs before that pause.
            if (this.creditLines != null && this.creditChar >= this.creditLines[this.creditLine].length) {
                this.creditChar = 0;
                ++this.creditLine;
                if (this.creditLine % 4 == 0 || this.creditLine >= this.creditLines.length) {
                    if (this.creditLine >= this.creditLines.length) {
                        this.stopCredits();
                    }

                    try {
                        Thread.sleep(1000L);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Clears the flag and drops the picture and the text.
     */
    private void stopCredits() {
        creditsActive = false;
        this.creditImage = null;
        this.creditLines = null;
    }

    /**
     * Opens a stand-alone shop listing AppSession.shopItems[shopIndex]. resetCursor runs after
     * itemCount is set and leaves the count untouched.
     */
    public final void setShop(int shopType, int shopIndex) {
        this.shopType = shopType;
        this.shopIndex = shopIndex;
        this.itemCount = AppSession.shopItems[shopIndex].length;
        this.resetCursor();
        GameState.shopOpen = true;
        this.subState = 0;
    }

    /**
     * Handles one update of the stand-alone shop, with the same grid, quantity and script steps as
     * the shop tab, but the list row and the payment follow shopIndex and shopType.
     */
    public final void handleShopInput() {
        switch (this.subState) {
            case 0:
                if (GameView.consumeKey(8)) {
                    this.cursorIndex = --this.cursorIndex < 0 ? 0 : this.cursorIndex;
                } else if (GameView.consumeKey(4)) {
                    if ((this.cursorIndex + 1) * 6 + this.subCursor < this.itemCount) {
                        ++this.cursorIndex;
                    }
                } else if (GameView.consumeKey(2)) {
                    this.subCursor = --this.subCursor < 0 ? (this.cursorIndex * 6 + 5 < this.itemCount - 1 ? 5 : 0) : this.subCursor;
                } else if (GameView.consumeKey(1)) {
                    if (this.cursorIndex * 6 + this.subCursor < this.itemCount - 1) {
                        this.subCursor = ++this.subCursor > 5 ? 0 : this.subCursor;
                    }
                } else if (GameView.consumeKey(4112) && this.cursorIndex * 6 + this.subCursor < this.itemCount) {
                    this.subState = 1;
                    this.cursorCol = 1;
                    // The unit price is EquipTable column 2 × 20 for shopType 0 and × 1 for any
                    // other type.
                    this.actionValue = EquipTable.data[AppSession.shopItems[this.shopIndex][this.cursorIndex * 6 + this.subCursor][0]][AppSession.shopItems[this.shopIndex][this.cursorIndex * 6 + this.subCursor][1]][2] * (this.shopType == 0 ? 20 : 1);
                } else if (GameView.consumeKey(8192)) {
                    GameState.shopOpen = false;
                }
                break;
            case 1:
                if (GameState.dialogOpen) {
                    if (GameView.consumeKey(12304)) {
                        GameState.dialogOpen = false;
                        switch (this.optionIndex) {
                            case 1:
                                this.subState = 0;
                                ItemScript.getInstance().start(ItemScript.offerScript, 2);
                                GameState.scriptRunning = true;
                                this.subState = 2;
                                return;
                            case 2:
                                this.subState = 0;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (GameView.consumeKey(2)) {
                    this.cursorCol = --this.cursorCol <= 0 ? 100 : this.cursorCol;
                    this.actionValue = this.cursorCol * EquipTable.data[AppSession.shopItems[this.shopIndex][this.cursorIndex * 6 + this.subCursor][0]][AppSession.shopItems[this.shopIndex][this.cursorIndex * 6 + this.subCursor][1]][2]
                            * (this.shopType == 0 ? 20 : 1);
                } else if (GameView.consumeKey(1)) {
                    this.cursorCol = ++this.cursorCol > 100 ? 1 : this.cursorCol;
                    this.actionValue = this.cursorCol * EquipTable.data[AppSession.shopItems[this.shopIndex][this.cursorIndex * 6 + this.subCursor][0]][AppSession.shopItems[this.shopIndex][this.cursorIndex * 6 + this.subCursor][1]][2]
                            * (this.shopType == 0 ? 20 : 1);
                } else if (GameView.consumeKey(4112)) {
                    switch (this.shopType) {
                        case 0:
                            // A money shortage records 1, so closing the message starts
                            // ItemScript.offerScript.
                            if (Inventory.money < this.actionValue) {
                                TextDialog.getInstance().startText(5, "金钱不足！".toCharArray());
                                this.optionIndex = 1;
                                return;
                            }
                            TextDialog.getInstance().startText(5, "购买成功！".toCharArray());
                            Inventory.addMoney(-this.actionValue);
                            Inventory.getInstance().addItem(EquipTable.createItem(AppSession.shopItems[this.shopIndex][this.cursorIndex * 6 + this.subCursor][0], AppSession.shopItems[this.shopIndex][this.cursorIndex * 6 + this.subCursor][1], this.cursorCol));
                            break;
                        case 1:
                            // paid with an item instead of money
                            if (Inventory.getInstance().hasItem(5, 4, this.actionValue)) {
                                TextDialog.getInstance().startText(5, "购买成功！".toCharArray());
                                Inventory.getInstance().removeItem(5, 4, this.actionValue);
                                Inventory.getInstance().addItem(EquipTable.createItem(AppSession.shopItems[this.shopIndex][this.cursorIndex * 6 + this.subCursor][0], AppSession.shopItems[this.shopIndex][this.cursorIndex * 6 + this.subCursor][1], this.cursorCol));
                                break;
                            }
                            // A shortage here still records 2, so closing the message returns to
                            // the grid without starting the script.
                            TextDialog.getInstance().startText(5, "星玉不足！".toCharArray());
                            break;
                        default:
                            return;
                    }
                    this.optionIndex = 2;
                } else if (GameView.consumeKey(8192)) {
                    this.subState = 0;
                }
                break;
            case 2:
                if (!ItemScript.getInstance().update()) {
                    GameState.scriptRunning = false;
                    GameState.clearInput();
                    this.subState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the stand-alone shop the same way as the shop tab. The caption and shown price follow
     * shopIndex: index 2 shows labels[3][14] and the plain column 2 value, and other indices show
     * labels[3][8] and column 2 × 20.
     */
    public final void paintShopItems(Graphics g) {
        switch (this.subState) {
            case 0:
                this.paintPanel(g, 10);
                DrawUtil.drawSprite(g, labels[0][4], 1, 320, 100, 2);

                for (byte b = 0; b < 6; ++b) {
                    for (byte b1 = 0; b1 < 4; ++b1) {
                        uiSprites.paint(g, 4, 260 + b * 24, 142 + b1 * 24);
                    }
                }

                for (byte b = 0; b < this.itemCount; ++b) {
                    drawItemIcon(g, AppSession.shopItems[this.shopIndex][b][0], AppSession.shopItems[this.shopIndex][b][1], 261 + b % 6 * 24, 132 + b / 6 * 24);
                }

                g.setColor(16711798);
                g.drawRect(249 + this.subCursor * 24, 121 + this.cursorIndex * 24, 22, 22);
                g.setColor(9243499);
                g.drawRect(250 + this.subCursor * 24, 122 + this.cursorIndex * 24, 20, 20);
                this.cameraX = AppSession.shopItems[this.shopIndex][this.cursorIndex * 6 + this.subCursor][0];
                this.cameraY = AppSession.shopItems[this.shopIndex][this.cursorIndex * 6 + this.subCursor][1];
                drawItemName(g, this.cameraX, this.cameraY, 247, 238, 0);
                DrawUtil.drawNumber(g, EquipTable.data[this.cameraX][this.cameraY][1], 310, 240, 1, 24);
                g.setColor(6965292);
                DrawUtil.drawSprite(g, labels[1][0], 1, 320, 238, 0);
                if (this.shopIndex == 2) {
                    DrawUtil.drawSprite(g, labels[3][14], 1, 343, 238, 0);
                } else {
                    DrawUtil.drawSprite(g, labels[3][8], 1, 343, 238, 0);
                }

                if (this.shopIndex == 2) {
                    DrawUtil.drawNumber(g, EquipTable.data[this.cameraX][this.cameraY][2], 370, 240, 1, 20);
                } else {
                    DrawUtil.drawNumber(g, EquipTable.data[this.cameraX][this.cameraY][2] * 20, 370, 240, 1, 20);
                }

                if (EquipTable.data[this.cameraX][this.cameraY][4] == 2 && this.cameraX == 5) {
                    paintCard(g, this.cameraX, EquipTable.data[this.cameraX][this.cameraY][6], 258, 250, 0);
                    return;
                }

                g.setColor(6965292);

                for (int i = 0; i < EquipTable.data[this.cameraX][this.cameraY][5]; ++i) {
                    this.tempIndex = EquipTable.data[this.cameraX][this.cameraY][6 + (i << 1)];
                    DrawUtil.drawSprite(g, labels[2][this.tempIndex], 1, 258 + i % 2 * 70, 252 + (i / 2 << 4), 0);
                    // Stats here are shown at strengthen level 0.
                    DrawUtil.drawNumber(g, EquipTable.scaledStat(this.tempIndex, EquipTable.data[this.cameraX][this.cameraY][7 + (i << 1)], 0), 290 + i % 2 * 70, 254 + (i / 2 << 4), 1, 0);
                }
                return;
            case 1:
                this.drawBox(g, 15, 256, 126, 128, 111);
                this.paintSoftKeys(g, 256, 126, 128, 111);
                g.setColor(6965292);
                DrawUtil.drawSprite(g, labels[3][7], 1, 320, 156, 3);
                drawItemName(g, AppSession.shopItems[this.shopIndex][this.cursorIndex * 6 + this.subCursor][0], AppSession.shopItems[this.shopIndex][this.cursorIndex * 6 + this.subCursor][1], 320, 170, 3);
                g.setColor(6965292);
                DrawUtil.drawSprite(g, labels[3][3], 1, 282, 176, 0);
                DrawUtil.drawSprite(g, labels[3][4], 1, 282, 192, 0);
                uiSprites.paintTransformed(g, 8, 316, 176, 0);
                uiSprites.paintTransformed(g, 8, 361, 176, 1);
                DrawUtil.drawNumber(g, this.cursorCol, 344, 182, 1, 3);
                DrawUtil.drawNumber(g, this.actionValue, 354, 197, 1, 3);
                break;
            default:
                break;
        }
    }
}
