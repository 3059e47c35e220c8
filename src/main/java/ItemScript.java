import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The paid-goods screens, and the distributor's settings they and the title menu read.
 */
public final class ItemScript {
    private static ItemScript instance;
    public static boolean sending;
    public static String channelCode = "";
    public static String serviceCode = "";
    public static String partnerId = "";
    public static int backgroundColor;
    public static int menuScript;
    public static int flagCode;
    public int mode;
    public boolean pendingBack;

    private ItemScript() {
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
        try {
            InputStream in = ItemScript.class.getResourceAsStream("/c.txt");
            byte[] data = new byte[in.available()];
            new java.io.DataInputStream(in).readFully(data);
            in.close();
            String[] lines = new String(data, "UTF-8").split("\n");
            for (int i = 0; i < lines.length; i++) {
                int eq = lines[i].indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = lines[i].substring(0, eq).trim();
                String value = lines[i].substring(eq + 1).trim();
                if (key.equals("channel")) {
                    channelCode = value;
                } else if (key.equals("service")) {
                    serviceCode = value;
                } else if (key.equals("partner")) {
                    partnerId = value;
                } else if (key.equals("splash")) {
                    backgroundColor = Integer.parseInt(value, 16);
                } else if (key.equals("logo") && value.equals("1")) {
                    SplashScreen.setState(-1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isSmsAvailable() {
        return false;
    }

    public final void start(int code, int mode) {
        this.mode = mode;
    }

    public final boolean update() {
        return false;
    }

    public final void paint(Graphics g) {
    }

    public final void completePurchase() {
    }

    public final void setState(int state) {
    }
}
