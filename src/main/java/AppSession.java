import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The game's session: shared sprite sets and tables, the save slots and the records they are kept
 * in.
 */
public final class AppSession {
    private static AppSession instance;
    /**
     * The number strips DrawUtil draws digits and small symbols from, one per entry of its
     * spriteSizes.
     */
    public static Image[] images;
    public static Actor effects;
    public static Animation hudSprites;
    public static Animation skillSprites;
    public static short[][] skillTable;
    public static short[][] skillEffects;
    public static short[][] skillNames;
    public static short[][] skillDescriptions;
    public static short[][] questNames;
    public static short[][] questDescriptions;
    public static short[] questStates;
    public static short[][][] shopItems;
    public static short[][] mapNodes;
    public static boolean[] nodeUnlocked;
    public static short[][] placeNames;
    public static short[][][] menuCommands;
    public static short[][] slotSummaries = new short[2][3];
    public static byte currentSlot;
    public static int currentMap;
    public static int targetMap;
    public static int targetX;
    public static int targetY;

    private AppSession() {
    }

    public static AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    /**
     * Loads the shared sprite sets and tables once.
     */
    public static void loadData() {
        if (images == null) {
            images = new Image[7];
            for (int i = 0; i < images.length; i++) {
                images[i] = RandomUtil.loadImage("/u/n" + i);
            }
            hudSprites = Animation.load("/u/hud");
            skillSprites = Animation.load("/u/sk");
            effects = Actor.load("/u/ef");
        }
        if (skillTable == null) {
            // Item, skill, quest and shop tables; their row layouts are told at EquipTable, at
            // Fighter.recalculate and at the readers of these fields in GameMenu.
            try {
                DataInputStream in = new DataInputStream(AppSession.class.getResourceAsStream("/s/it.hy"));
                for (int kind = 1; kind < 6; kind++) {
                    EquipTable.data[kind] = RandomUtil.readShortTable(in);
                    EquipTable.names[kind] = RandomUtil.readShortTable(in);
                }
                EquipTable.descriptions = RandomUtil.readShortTable(in);
                in.close();
                in = new DataInputStream(AppSession.class.getResourceAsStream("/s/sk.hy"));
                skillTable = RandomUtil.readShortTable(in);
                skillEffects = RandomUtil.readShortTable(in);
                skillNames = RandomUtil.readShortTable(in);
                skillDescriptions = RandomUtil.readShortTable(in);
                in.close();
                in = new DataInputStream(AppSession.class.getResourceAsStream("/s/qu.hy"));
                questNames = RandomUtil.readShortTable(in);
                questDescriptions = RandomUtil.readShortTable(in);
                questStates = RandomUtil.readShortTable(in)[0];
                in.close();
                in = new DataInputStream(AppSession.class.getResourceAsStream("/s/sp.hy"));
                shopItems = new short[3][][];
                for (int i = 0; i < shopItems.length; i++) {
                    shopItems[i] = RandomUtil.readShortTable(in);
                }
                in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void initSession() {
    }

    public static void resumeSession() {
    }

    public final void prepare() {
    }

    public final void newGame() {
    }

    public final void loadRecord(String name) {
    }

    public final void saveRecord(String name) {
    }

    public final boolean save(String name) {
        return false;
    }
}
