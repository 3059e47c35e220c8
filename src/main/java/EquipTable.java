/**
 * Item data per kind (1-4 equipment slots, 5 potions, gems and other goods) and id, loaded by
 * AppSession.loadData from "/s/it.hy". A data row holds: 0 icon, 1 level needed, 2 price unit (a
 * shop sells at 20 units, buys back at 5), 3 icon drawn under the icon, 4 use of a kind-5 item (0
 * used from the bag, 1 a gem for sockets, 2 shows description column 6 instead of stats), 5 stat
 * pair count, then the pairs: stat id and value. Kind-5 id 0 is never a gem, since a socket holding
 * 0 is empty.
 */
public final class EquipTable {
    /**
     * Indexed by kind, then id. Index 0 is never loaded and stays an empty table.
     */
    public static short[][][] data = new short[6][0][];
    public static short[][][] names = new short[6][0][];
    public static short[][] descriptions = new short[0][];

    private EquipTable() {
    }

    /**
     * The name colour by the item's level: white below 5, green below 20, orange from 20.
     */
    public static int getColor(int kind, int id) {
        int level = data[kind][id][1];
        // For example, an item needing level 10 gets 4259648, the middle colour.
        return level < 5 ? 16777215 : level < 20 ? 4259648 : 16748576;
    }

    /**
     * The money to strengthen an item to level: 10 price units per level.
     */
    public static int upgradeCost(int kind, int id, int level) {
        // For example, a price unit of 8 strengthened to level 3 costs 8 × 10 × 3 = 240.
        return data[kind][id][2] * 10 * level;
    }

    /**
     * The money to open socket number count: 5 price units per socket.
     */
    public static int socketCost(int kind, int id, int count) {
        // For example, a price unit of 8 opening the third socket costs 8 × 5 × 3 = 120.
        return data[kind][id][2] * 5 * count;
    }

    /**
     * A stat value at a strengthen level: each level adds a fifth of the value, so 10 at level 3
     * gives 16.
     */
    public static int scaledStat(int stat, int value, int level) {
        // Integer division truncates: value 7 at level 1 gives 42 / 5 = 8.
        return value * (5 + level) / 5;
    }

    /**
     * A new item record: kind, id, count, strengthen level 0, no sockets.
     */
    public static short[] createItem(int kind, int id, int count) {
        // Index 4 is the socket count; at 0, recalculate reads no gem entries from index 5 on, so
        // the record needs no more fields.
        return new short[] {(short) kind, (short) id, (short) count, 0, 0};
    }
}
