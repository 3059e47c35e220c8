/**
 * The player's bag, equipment, hotkeys, money, level and skills.
 */
public final class Inventory {
    private static Inventory instance;
    public static Fighter player = new Fighter();
    public static short[][][] items = new short[6][0][];
    public static short[][] equipped = new short[5][];
    public static short[][] hotkeys = new short[4][3];
    public static int money;
    public static int level = 1;
    public static int exp;
    public static int mp;
    public static int maxMp = 1;
    public static byte[] skillLevels = new byte[0];
    public static int skillFlags;
    public static Actor spawned;

    private Inventory() {
    }

    public static Inventory getInstance() {
        if (instance == null) {
            instance = new Inventory();
        }
        return instance;
    }

    public static void reset() {
    }

    public static void clear() {
    }

    public static void spawn(int kind, int id, int count) {
    }

    public static void addMoney(int amount) {
        money += amount;
    }

    public static void setHotkey(int slot, int kind, int id) {
    }

    public static int countItem(int kind, int id) {
        return 0;
    }

    public static int expToNextLevel() {
        return 1;
    }

    public final boolean addItem(short[] item) {
        return false;
    }

    public final void equip(short[] item) {
    }

    public final void useItem(int kind, int id) {
    }

    public final void removeItem(int kind, int id, int count) {
    }

    public final boolean hasItem(int kind, int id, int count) {
        return false;
    }
}
