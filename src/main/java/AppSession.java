/*
 * Holds the process-wide game data in static fields. These are the sprite sets and tables read
 * once from resources, the changing world state (quest states, unlocked nodes, field flags,
 * current and target map) and the two save slots with their summary record. Boot runs loadData,
 * then initSession, which snapshots the starting quest states and nodes and so must come after
 * loadData, then resumeSession. newGame restores those snapshots, while save and loadRecord move
 * the whole state to and from RecordStore records through one binary layout. The instance methods
 * touch only static fields, so getInstance just gives them a receiver.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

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
    /**
     * One flag per row of mapNodes, by the same index.
     */
    public static boolean[] nodeUnlocked;
    /**
     * Place names as glyph ids, one row per map id, from "/s/pn.hy".
     */
    public static short[][] placeNames;
    /**
     * Indexed by a chest's object value; the last row is kept for the items a full bag could not
     * take.
     */
    public static short[][][] chestItems;
    /**
     * Per save slot {used (0 = empty), place (map id), level}; kept in the record "sl".
     */
    public static short[][] slotSummaries = new short[2][3];
    /**
     * The slot chosen on the title menu: 0 saves to "s21", 1 to "s22".
     */
    public static byte currentSlot;
    /**
     * One byte per field flag (e.g. a chest opened), for the field events to set and read by
     * index; kept in the slot record and cleared by newGame.
     */
    public static byte[] fieldFlags = new byte[64];
    /**
     * The quest states and unlocked map nodes a new game starts from, as loadData read them.
     */
    private static short[] startQuestStates;
    private static boolean[] startNodes;
    /**
     * currentMap is the map loaded or being loaded, and targetMap the one changeMap moves to.
     * targetX/targetY are a pixel position, where 0, 0 means the map's start tile; GameState's
     * load step 2 uses them and then zeroes them.
     */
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
        // The null check makes the sprite part run once; the strips are "/u/n0" through "/u/n6".
        if (images == null) {
            images = new Image[7];
            for (int i = 0; i < images.length; i++) {
                images[i] = RandomUtil.loadImage(new StringBuffer().append("/u/n").append(i).toString());
            }
            hudSprites = Animation.load("/u/hud");
            skillSprites = Animation.load("/u/sk");
            effects = Actor.load("/u/ef");
        }
        // A separate guard, so the tables still load on a later call if only the sprites were
        // loaded before.
        if (skillTable == null) {
            // Item, skill, quest and shop tables; their row layouts are told at EquipTable, at
            // Fighter.recalculate and at the readers of these fields in GameMenu.
            try {
                DataInputStream in = new DataInputStream(AppSession.class.getResourceAsStream("/s/it.hy"));
                // Kinds 1..5, each a data table followed by its names table. Index 0 keeps
                // EquipTable's empty initial table.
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
                // Only the first row of the quest table is used as the state list.
                questStates = RandomUtil.readShortTable(in)[0];
                in.close();
                in = new DataInputStream(AppSession.class.getResourceAsStream("/s/sp.hy"));
                shopItems = new short[3][][];
                for (int i = 0; i < shopItems.length; i++) {
                    shopItems[i] = RandomUtil.readShortTable(in);
                }
                in.close();
                // World map nodes {map id, x, y}, their unlocked flags (one row), then the chests:
                // a count and one table of items {kind, id, count} each.
                in = new DataInputStream(AppSession.class.getResourceAsStream("/s/wm.hy"));
                mapNodes = RandomUtil.readShortTable(in);
                short[] unlocked = RandomUtil.readShortTable(in)[0];
                nodeUnlocked = new boolean[unlocked.length];
                for (int i = 0; i < unlocked.length; i++) {
                    nodeUnlocked[i] = unlocked[i] != 0;
                }
                // One more row than chests: the field lists there what a full bag could not take.
                chestItems = new short[RandomUtil.readShortTable(in)[0][0] + 1][][];
                for (int i = 0; i < chestItems.length - 1; i++) {
                    chestItems[i] = RandomUtil.readShortTable(in);
                }
                in.close();
            } catch (IOException ex) {
                // Tables after the failing one stay null. The next call retries only if skillTable
                // itself is still null.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Boot, after loadData: reads the place names and keeps the quest states and unlocked map
     * nodes a new game starts from.
     */
    public static void initSession() {
        try {
            DataInputStream in = new DataInputStream(AppSession.class.getResourceAsStream("/s/pn.hy"));
            placeNames = RandomUtil.readShortTable(in);
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Cloned so that play, which changes questStates and nodeUnlocked in place, leaves the
        // start snapshot intact. questStates must already be loaded by loadData.
        startQuestStates = (short[]) questStates.clone();
        startNodes = (boolean[]) nodeUnlocked.clone();
    }

    /**
     * End of boot: reads the slot summary back from "sl", so the title menu shows the slots an
     * earlier run saved.
     */
    public static void resumeSession() {
        getInstance().loadRecord("sl");
    }

    /**
     * Before the title menu reads "sl": every slot counts as empty until the record says
     * otherwise.
     */
    public final void prepare() {
        // A fresh zeroed array, so when "sl" is missing, loadRecord leaves both slots reading as
        // empty.
        slotSummaries = new short[2][3];
    }

    /**
     * A new game in currentSlot: quest states and map nodes as at the start, no field flags, on
     * map 0 at the map's start (targetX/targetY 0). Inventory.reset does the player's part.
     */
    public final void newGame() {
        // Cloned again, so every new game starts from the untouched snapshot.
        questStates = (short[]) startQuestStates.clone();
        nodeUnlocked = (boolean[]) startNodes.clone();
        // Keeps the current length, which after a load is the length read from the slot record.
        fieldFlags = new byte[fieldFlags.length];
        currentMap = 0;
        targetMap = 0;
        targetX = 0;
        targetY = 0;
    }

    /**
     * Reads record "sl" into slotSummaries, or a slot record ("s21", "s22") into the game, in
     * the layout write gives them. A store not saved yet leaves everything as it was.
     */
    public final void loadRecord(String name) {
        try {
            // With createIfNecessary false, a store that does not exist throws, and the catch
            // below leaves every field unchanged.
            RecordStore store = RecordStore.openRecordStore(name, false);
            // write keeps exactly one record per store, the first one added, so its id is 1.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // The store is closed before parsing because the bytes are already in memory.
            store.closeRecordStore();
            if (name.equals("sl")) {
                for (int slot = 0; slot < slotSummaries.length; slot++) {
                    for (int i = 0; i < 3; i++) {
                        slotSummaries[slot][i] = in.readShort();
                    }
                }
                return;
            }
            // The read order must match write field for field; any change to one needs the same
            // change to the other.
            Inventory.level = in.readInt();
            Inventory.exp = in.readInt();
            // hp and mp are held aside and set only after recalculate has rebuilt the stats from
            // the level, equipment and skills read below, so the saved values are restored as they
            // were.
            int hp = in.readInt();
            int mp = in.readInt();
            Inventory.money = in.readInt();
            Inventory.items = new short[in.readShort()][][];
            for (int kind = 0; kind < Inventory.items.length; kind++) {
                Inventory.items[kind] = RandomUtil.readShortTable(in);
            }
            Inventory.equipped = RandomUtil.readShortTable(in);
            Inventory.hotkeys = RandomUtil.readShortTable(in);
            Inventory.skillLevels = new byte[in.readShort()];
            in.readFully(Inventory.skillLevels);
            Inventory.skillFlags = in.readInt();
            questStates = RandomUtil.readShortTable(in)[0];
            nodeUnlocked = new boolean[in.readShort()];
            for (int i = 0; i < nodeUnlocked.length; i++) {
                nodeUnlocked[i] = in.readBoolean();
            }
            fieldFlags = new byte[in.readShort()];
            in.readFully(fieldFlags);
            currentMap = in.readShort();
            // targetMap follows currentMap, so the next load uses the saved map, and
            // targetX/targetY place the player at the saved spot.
            targetMap = currentMap;
            targetX = in.readInt();
            targetY = in.readInt();
            Inventory.clear();
            Inventory.player.team = 1;
            Inventory.player.x = targetX;
            Inventory.player.y = targetY;
            Inventory.player.recalculate();
            Inventory.player.hp = hp;
            Inventory.mp = mp;
        } catch (Exception ex) {
            // Nothing saved under this name yet.
        }
    }

    /**
     * Writes record name; ItemMenu calls it for "sl" after a slot is emptied.
     */
    public final void saveRecord(String name) {
        write(name);
    }

    /**
     * Saves the game into the slot record name, then marks currentSlot used in "sl" with the
     * current map and level. False when the store refuses either record.
     */
    public final boolean save(String name) {
        // The slot record is written first; if it fails, "sl" is untouched, so a slot whose record
        // failed is never marked used.
        if (!write(name)) {
            return false;
        }
        // For example, slot 1 saved on map 3 at level 12 gives slotSummaries[1] = {1, 3, 12}.
        slotSummaries[currentSlot][0] = 1;
        slotSummaries[currentSlot][1] = (short) currentMap;
        slotSummaries[currentSlot][2] = (short) Inventory.level;
        // If this second write fails, the result is false even though the slot record was saved.
        return write("sl");
    }

    /**
     * Record layouts (one record per store, big-endian). "sl": per slot three shorts {used, place,
     * level}. A slot record: ints level, exp, hp, mp, money; the bags (short kind count, then per
     * kind the rows of its item records); the equipped records and the hotkeys as rows; skill
     * levels (short length, bytes); int skill flags; quest states as one row; unlocked nodes (short
     * length, booleans); field flags (short length, bytes); short map, ints x, y. Rows: a short
     * row count, then per row a short length and its shorts, so item records of any length fit.
     */
    private static boolean write(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (name.equals("sl")) {
                for (int slot = 0; slot < slotSummaries.length; slot++) {
                    for (int i = 0; i < 3; i++) {
                        out.writeShort(slotSummaries[slot][i]);
                    }
                }
            } else {
                out.writeInt(Inventory.level);
                out.writeInt(Inventory.exp);
                out.writeInt(Inventory.player.hp);
                out.writeInt(Inventory.mp);
                out.writeInt(Inventory.money);
                out.writeShort(Inventory.items.length);
                for (int kind = 0; kind < Inventory.items.length; kind++) {
                    writeRows(out, Inventory.items[kind]);
                }
                writeRows(out, Inventory.equipped);
                writeRows(out, Inventory.hotkeys);
                out.writeShort(Inventory.skillLevels.length);
                out.write(Inventory.skillLevels);
                out.writeInt(Inventory.skillFlags);
                // questStates is wrapped as a single row, matching loadRecord's read of row 0.
                writeRows(out, new short[][] {questStates});
                out.writeShort(nodeUnlocked.length);
                for (int i = 0; i < nodeUnlocked.length; i++) {
                    out.writeBoolean(nodeUnlocked[i]);
                }
                out.writeShort(fieldFlags.length);
                out.write(fieldFlags);
                // writeShort keeps only the low 16 bits of currentMap.
                out.writeShort(currentMap);
                // The player's current position is saved and comes back as targetX/targetY.
                out.writeInt(Inventory.player.x);
                out.writeInt(Inventory.player.y);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // A newly created store gets addRecord, which gives id 1; afterwards setRecord
            // overwrites id 1, so each store keeps a single record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Failures are only printed, and the caller learns of them from the false result.
            return false;
        }
    }

    /**
     * Writes rows in the table layout RandomUtil.readShortTable reads back.
     */
    private static void writeRows(DataOutputStream out, short[][] rows) throws IOException {
        // For example, rows {{1, 2}, {3}} are written as the shorts 2, 2, 1, 2, 1, 3.
        out.writeShort(rows.length);
        for (int i = 0; i < rows.length; i++) {
            out.writeShort(rows[i].length);
            for (int j = 0; j < rows[i].length; j++) {
                out.writeShort(rows[i][j]);
            }
        }
    }
}
