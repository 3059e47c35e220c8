/*
 * Loads the paid-goods tables from /s/sms.hy once, when getInstance first builds the instance, and
 * the distributor settings from /c.txt through loadConfig. A purchase starts with start, which
 * picks a script row and mode. update then advances a three-state machine one frame at a time from
 * GameView.consumeKey. Confirming sets the static sending flag and hands the goods index to
 * payCanvas.pay. completePurchase later gives the goods and saves. isSmsAvailable has to run
 * before start, because start reads its cached answer to decide whether the script ends at once.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The paid-goods screens, and the distributor's settings they and the title menu read.
 */
public final class ItemScript {
    /**
     * Created only by getInstance, and its constructor fills the static tables, so goods, scripts
     * and captions stay null until that first call.
     */
    private static ItemScript instance;
    /**
     * Set just before a payment is handed to payCanvas; while it stays set, update takes no keys
     * and only reports whether the script has ended. Nothing in this class clears it.
     */
    public static boolean sending;
    public static String channelCode = "";
    public static String serviceCode = "";
    public static String partnerId = "";
    /**
     * Stays 0 unless /c.txt has a splash line; for example splash=FF8000 parses as hex to
     * 16744448.
     */
    public static int backgroundColor;
    /** Row of the scripts table the system menu's shop entry lists. */
    public static int menuScript = 0;
    /** Row of the scripts table whose first goods is offered when money runs short. */
    public static int offerScript = 1;
    /**
     * Cached answer of isSmsAvailable; false until that has run, so a script started before it
     * ends on its first update.
     */
    private static boolean smsReady;
    /**
     * From /s/sms.hy, three short tables (see RandomUtil.readShortTable). goods: one row per goods,
     * {price, kind, id, count}; kind 0 gives count money, other kinds give the item
     * EquipTable.createItem(kind, id, count). scripts: one row per script, the goods indices it
     * lists. captions, as glyph ids: {confirm question}, {sending}, {money, before an amount}.
     */
    private static short[][] goods;
    private static short[][] scripts;
    private static short[][] captions;
    /**
     * 0 lists the goods; any other value is treated as an offer by every mode check below.
     */
    public int mode;
    /**
     * Once true, update returns false on every call until start clears it again.
     */
    public boolean pendingBack;
    /**
     * 0 is the list, 1 the confirmation, 2 waiting for the payment answer.
     */
    private int state;
    /**
     * Index into script, not into goods; completePurchase reads it, and it cannot move while
     * sending is set because update returns before reading keys.
     */
    private int cursor;
    /**
     * The chosen scripts row; each value is a row index into goods.
     */
    private short[] script;

    private ItemScript() {
        try {
            // A missing resource surfaces as an exception on the first read and is only printed
            // below; the three reads must follow the file's order, and a failure leaves every
            // later table null.
            DataInputStream in = new DataInputStream(ItemScript.class.getResourceAsStream("/s/sms.hy"));
            goods = RandomUtil.readShortTable(in);
            scripts = RandomUtil.readShortTable(in);
            captions = RandomUtil.readShortTable(in);
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static ItemScript getInstance() {
        if (instance == null) {
            instance = new ItemScript();
        }
        return instance;
    }

    /**
     * Reads the settings resource /c.txt, one key=value a line: channel (channel code), service
     * and partner (the title menu's URLs, empty to hide their entries), splash (the logo screen's
     * background colour, in hex) and logo (1 boots from the extra logo at state -1).
     */
    public static void loadConfig() {
        // The whole file is buffered before decoding, so multi-byte UTF-8 characters are never
        // split.
        try {
            InputStream in = ItemScript.class.getResourceAsStream("/c.txt");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                data.write(b);
            }
            in.close();
            String text = new String(data.toByteArray(), "UTF-8");
            // end is the next newline or the text's end, and start jumps one past it; trim drops a
            // CR left by CRLF endings, so "channel = 01\r" gives key channel and value 01.
            for (int start = 0, end; start < text.length(); start = end + 1) {
                end = text.indexOf('\n', start);
                end = end < 0 ? text.length() : end;
                String line = text.substring(start, end);
                int eq = line.indexOf('=');
                if (eq < 0) {
                    // Lines without '=' are skipped; the loop's update clause still advances
                    // start.
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (key.equals("channel")) {
                    channelCode = value;
                } else if (key.equals("service")) {
                    serviceCode = value;
                } else if (key.equals("partner")) {
                    partnerId = value;
                } else if (key.equals("splash")) {
                    // A value that is not hex throws, and since the catch is outside the loop, the
                    // remaining lines are not read; settings from earlier lines stay.
                    backgroundColor = Integer.parseInt(value, 16);
                } else if (key.equals("logo") && value.equals("1")) {
                    SplashScreen.setState(-1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Whether payments can be sent here. They go through the operator's SDK (GameView.payCanvas),
     * so SMS is sendable where that SDK was set up. GameView.getInstance asks once, right after
     * building it, and the answer is kept: where it is false every start is refused (the script
     * ends at once, so the system menu's entry goes straight back to the list).
     */
    public static boolean isSmsAvailable() {
        // Recomputed on every call, so a later call overwrites the cached answer.
        smsReady = GameView.getInstance().payCanvas != null;
        return smsReady;
    }

    /**
     * Starts script code (a row of the scripts table). Mode 0 lists its goods, mode 2 offers its
     * first goods alone.
     */
    public final void start(int code, int mode) {
        this.mode = mode;
        this.script = scripts[code];
        this.cursor = 0;
        // With SMS unavailable, the first update returns false without showing anything.
        this.pendingBack = !smsReady;
        // An offer skips the list; cursor 0 makes it the script's first goods.
        this.setState(mode == 0 ? 0 : 1);
    }

    /**
     * Runs one frame: state 0 is the list (up/down, confirm asks, back ends), state 1 the
     * confirmation (confirm pays, back returns to the list or, for an offer, ends), state 2 waits
     * for the answer GameView.updateSmsPay brings. Returns false once the script has ended.
     */
    public final boolean update() {
        if (this.pendingBack || sending) {
            // Still returns false if the script already ended while a payment was out.
            return !this.pendingBack;
        }
        switch (this.state) {
            case 0:
                if (GameView.consumeKey(8)) {
                    // Both moves wrap: with three goods, stepping down from 0 gives 2, and
                    // stepping up from 2 gives 0.
                    this.cursor = --this.cursor < 0 ? this.script.length - 1 : this.cursor;
                } else if (GameView.consumeKey(4)) {
                    this.cursor = ++this.cursor >= this.script.length ? 0 : this.cursor;
                } else if (GameView.consumeKey(4112)) {
                    this.setState(1);
                } else if (GameView.consumeKey(8192)) {
                    this.pendingBack = true;
                }
                break;
            case 1:
                if (GameView.consumeKey(4112)) {
                    // sending and state 2 are set before pay is called, so from this frame on
                    // update takes no keys while the payment is out; pay receives the goods index,
                    // not the script position.
                    sending = true;
                    this.setState(2);
                    GameView.getInstance().payCanvas.pay(this.script[this.cursor]);
                } else if (GameView.consumeKey(8192)) {
                    if (this.mode == 0) {
                        this.setState(0);
                    } else {
                        this.pendingBack = true;
                    }
                }
                break;
            default:
                break;
        }
        return !this.pendingBack;
    }

    /**
     * Draws the list in GameMenu's option boxes (a money goods as its caption and amount, an item
     * as its name and count, the price on the right), or the confirmation and sending boxes.
     */
    public final void paint(Graphics g) {
        GameMenu menu = GameMenu.getInstance();
        switch (this.state) {
            case 0:
                menu.paintOptionBoxes(g, this.script.length, this.cursor);
                for (int i = 0; i < this.script.length; ++i) {
                    // Rows share 175 pixels: with five goods, i * 175 / 5 puts them at y 104, 139,
                    // 174, 209 and 244, and each price sits 6 pixels lower.
                    this.paintGoods(g, menu, this.script[i], 270, 104 + i * 175 / this.script.length);
                    // Column 0 of a goods row is its price.
                    DrawUtil.drawNumber(g, goods[this.script[i]][0], 372, 110 + i * 175 / this.script.length, 1, 10);
                }
                break;
            case 1:
                menu.drawBox(g, 15, 258, 138, 124, 96);
                menu.paintSoftKeys(g, 258, 138, 124, 96);
                DrawUtil.drawSprite(g, captions[0], 0, 320, 152, 2);
                this.paintGoods(g, menu, this.script[this.cursor], 270, 174);
                DrawUtil.drawNumber(g, goods[this.script[this.cursor]][0], 320, 204, 1, 17);
                break;
            case 2:
                menu.drawBox(g, 15, 258, 138, 124, 96);
                DrawUtil.drawSprite(g, captions[1], 0, 320, 180, 2);
                break;
            default:
                break;
        }
    }

    private void paintGoods(Graphics g, GameMenu menu, int index, int x, int y) {
        short[] row = goods[index];
        // Kind 0 is money: the money caption, then the amount placed (caption length + 1) * 12
        // pixels to the right, so a two-glyph caption puts it 36 pixels right.
        if (row[1] == 0) {
            DrawUtil.drawSprite(g, captions[2], 0, x, y, 0);
            DrawUtil.drawNumber(g, row[3], x + (captions[2].length + 1) * 12, y + 6, 1, 10);
        } else {
            // Any other kind: the item's name and its count from the row.
            menu.drawItemNameWithCount(g, row[1], row[2], x, y, row[3], 0);
        }
    }

    /**
     * Gives the goods being paid for (kind 0 is money, any other kind an item), saves the current
     * slot as the system menu does, then goes back to the list, or ends an offer.
     */
    public final void completePurchase() {
        short[] row = goods[this.script[this.cursor]];
        if (row[1] == 0) {
            Inventory.addMoney(row[3]);
        } else {
            Inventory.getInstance().addItem(EquipTable.createItem(row[1], row[2], row[3]));
        }
        // Slot 0 saves to s21, any other slot to s22.
        AppSession.getInstance().save(AppSession.currentSlot == 0 ? "s21" : "s22");
        if (this.mode == 0) {
            this.setState(0);
        } else {
            this.pendingBack = true;
        }
    }

    public final void setState(int state) {
        this.state = state;
    }
}
