/**
 * Item data per kind and id.
 */
public final class EquipTable {
    public static short[][][] data = new short[6][0][];
    public static short[][][] names = new short[6][0][];
    public static short[][] descriptions = new short[0][];

    private EquipTable() {
    }

    public static int getColor(int kind, int id) {
        return 0xFFFFFF;
    }

    public static int upgradeCost(int kind, int id, int level) {
        return 0;
    }

    public static int socketCost(int kind, int id, int count) {
        return 0;
    }

    public static int scaledStat(int stat, int value, int level) {
        return value;
    }

    public static short[] createItem(int kind, int id, int count) {
        return new short[] {(short) kind, (short) id, (short) count, 0, 0};
    }
}
