/**
 * The player's bag, equipment, hotkeys, money, level and skills. items[kind][slot] is an item
 * record (kind, id, count, strengthen level, socket count, then one gem id per socket, 0 = empty);
 * a free slot holds a record of kind 0 and count 0, and the filled slots of a bag come first.
 * equipped[kind] for kinds 1-4 is the worn record (kind 0 when nothing is worn). hotkeys[slot] is
 * {kind, id, cooldown}: kind 0 empty, 5 an item, 8 a skill (id = skillTable row).
 */
public final class Inventory {
    /**
     * Slots in each bag.
     */
    public static final int slots = 15;
    /**
     * Created on first getInstance call; the instance methods act only on the static fields, so
     * every caller shares the same bags.
     */
    private static Inventory instance;
    public static Fighter player = new Fighter();
    /**
     * Each bag starts with zero slots until reset runs, so countItem returns 0 and addItem finds
     * no free slot before then.
     */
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
    /**
     * The dropped item lying in the field, placed where the player stood when it dropped; null
     * when there is none. The field calls pickUp when the player reaches it.
     */
    public static Actor spawned;
    private static short[] dropped;

    private Inventory() {
    }

    public static Inventory getInstance() {
        if (instance == null) {
            instance = new Inventory();
        }
        return instance;
    }

    /**
     * A new game: empty bags but a few potions, a weapon and an armour worn, level 1, 100 money,
     * every skill at level 1, full hp and mp.
     */
    public static void reset() {
        // Every slot gets an empty record before any addItem call, because addItem and countItem
        // read bag[slot][0] and would fail on a null slot.
        items = new short[6][slots][];
        for (int kind = 0; kind < 6; kind++) {
            for (int slot = 0; slot < slots; slot++) {
                items[kind][slot] = EquipTable.createItem(0, 0, 0);
            }
        }
        equipped = new short[5][];
        for (int kind = 0; kind < 5; kind++) {
            equipped[kind] = EquipTable.createItem(0, 0, 0);
        }
        equipped[1] = EquipTable.createItem(1, 0, 1);
        equipped[2] = EquipTable.createItem(2, 0, 1);
        hotkeys = new short[4][3];
        money = 100;
        level = 1;
        exp = 0;
        skillLevels = new byte[AppSession.skillTable.length];
        for (int i = 0; i < skillLevels.length; i++) {
            skillLevels[i] = 1;
        }
        skillFlags = 0;
        // The starting potions go through addItem so the stacking rules apply: kind 5 id 0 count 3
        // lands in slot 0, and id 1 count 2 in slot 1.
        getInstance().addItem(EquipTable.createItem(5, 0, 3));
        getInstance().addItem(EquipTable.createItem(5, 1, 2));
        // Removes any drop left over from an earlier game.
        clear();
        player.team = 1;
        // recalculate runs before hp is read from stat 5, so the fill uses the value after the
        // worn records were replaced; mp is filled from maxMp as it stands, since this method does
        // not change maxMp.
        player.recalculate();
        player.hp = player.getStat((byte) 5);
        mp = maxMp;
    }

    /**
     * Removes the dropped item from the field.
     */
    public static void clear() {
        spawned = null;
        dropped = null;
    }

    /**
     * Drops count of item kind/id in the field at the player's feet.
     */
    public static void spawn(int kind, int id, int count) {
        // Only one drop exists at a time: a new spawn replaces the previous record and actor.
        dropped = EquipTable.createItem(kind, id, count);
        spawned = new Actor();
        spawned.x = player.x;
        spawned.y = player.y;
    }

    /**
     * Puts the dropped item into the bag and clears it from the field; false (and the item stays)
     * when the bag is full.
     */
    public final boolean pickUp() {
        // The null check short-circuits, so addItem never sees a null record; on failure both
        // fields stay set and the drop stays in the field.
        if (dropped == null || !addItem(dropped)) {
            return false;
        }
        clear();
        return true;
    }

    public static void addMoney(int amount) {
        // Negative amounts subtract.
        money += amount;
    }

    public static void setHotkey(int slot, int kind, int id) {
        hotkeys[slot][0] = (short) kind;
        hotkeys[slot][1] = (short) id;
        // The cooldown restarts at 0 whenever a slot is reassigned.
        hotkeys[slot][2] = 0;
    }

    public static int countItem(int kind, int id) {
        int count = 0;
        for (int slot = 0; slot < items[kind].length; slot++) {
            // The record's kind is compared as well as its id, so free slots (kind 0, id 0) are
            // never counted as an id-0 item of kinds 1-5.
            if (items[kind][slot][0] == kind && items[kind][slot][1] == id) {
                count += items[kind][slot][2];
            }
        }
        return count;
    }

    /**
     * The experience a level needs: 100 per level.
     */
    public static int expToNextLevel() {
        // For example, level 3 needs 300.
        return level * 100;
    }

    /**
     * Kind-5 items join a stack of the same id, else take the first free slot. Equipment takes one
     * slot per unit, each record a copy with count 1. Returns false when the bag could not hold
     * all of it; the units that fit stay in the bag.
     */
    public final boolean addItem(short[] item) {
        // The bag is picked by the record's own kind, so item[0] must be 0-5.
        short[][] bag = items[item[0]];
        if (item[0] == 5) {
            for (int slot = 0; slot < bag.length; slot++) {
                if (bag[slot][0] == 5 && bag[slot][1] == item[1]) {
                    bag[slot][2] += item[2];
                    return true;
                }
            }
        }
        // A kind-5 record takes one slot whatever its count; equipment with count 3 needs three
        // free slots, and with only two free it places two and returns false.
        int units = item[0] == 5 ? 1 : item[2];
        for (int slot = 0; slot < bag.length && units > 0; slot++) {
            if (bag[slot][0] == 0) {
                // Kind-5 records are stored as the caller's own array, while equipment is cloned
                // so that setting each slot's count to 1 leaves the caller's record untouched.
                bag[slot] = item[0] == 5 ? item : (short[]) item.clone();
                if (item[0] != 5) {
                    bag[slot][2] = 1;
                }
                units--;
            }
        }
        return units == 0;
    }

    /**
     * Wears a bag record of kinds 1-4; the record worn before takes its place in the bag.
     */
    public final void equip(short[] item) {
        short[][] bag = items[item[0]];
        for (int slot = 0; slot < bag.length; slot++) {
            // The match is by array identity, so item must be the very record held in the bag, not
            // a copy; when no slot matches, nothing is swapped but stats are still recalculated.
            if (bag[slot] == item) {
                bag[slot] = equipped[item[0]];
                equipped[item[0]] = item;
                // When nothing was worn, the slot now holds an empty record, and compact moves it
                // behind the filled slots.
                if (bag[slot][0] == 0) {
                    compact(bag);
                }
                break;
            }
        }
        player.recalculate();
    }

    /**
     * Uses one kind-5 item from the bag: stat 5 pairs restore hp, stat 0 pairs restore mp.
     */
    public final void useItem(int kind, int id) {
        if (!hasItem(kind, id, 1)) {
            return;
        }
        // row[5] counts stat pairs starting at index 6, each a stat number then an amount: with
        // row[5] = 1, row[6] = 5 and row[7] = 50, addHp(50) is called.
        short[] row = EquipTable.data[kind][id];
        for (int i = 0; i < row[5]; i++) {
            if (row[6 + i * 2] == 5) {
                player.addHp(row[7 + i * 2]);
            } else if (row[6 + i * 2] == 0) {
                mp = Math.min(maxMp, mp + row[7 + i * 2]);
            }
        }
        removeItem(kind, id, 1);
    }

    /**
     * Takes count units of kind/id out of the bag, first slots first; emptied slots are freed.
     */
    public final void removeItem(int kind, int id, int count) {
        short[][] bag = items[kind];
        // A request can span several stacks: taking 5 from stacks of 3 and 4 frees the first slot
        // and leaves 2 in the second.
        for (int slot = 0; slot < bag.length && count > 0; slot++) {
            if (bag[slot][0] == kind && bag[slot][1] == id) {
                int taken = Math.min(count, bag[slot][2]);
                bag[slot][2] -= taken;
                count -= taken;
                if (bag[slot][2] == 0) {
                    bag[slot] = EquipTable.createItem(0, 0, 0);
                }
            }
        }
        compact(bag);
    }

    public final boolean hasItem(int kind, int id, int count) {
        return countItem(kind, id) >= count;
    }

    /**
     * Moves the filled slots of a bag to its front, keeping their order.
     */
    private static void compact(short[][] bag) {
        // filled marks the next front position; a filled slot swaps with it. For [A, 0, B] the
        // steps give [A, 0, B] and then [A, B, 0].
        int filled = 0;
        for (int slot = 0; slot < bag.length; slot++) {
            if (bag[slot][0] != 0) {
                short[] record = bag[slot];
                bag[slot] = bag[filled];
                bag[filled++] = record;
            }
        }
    }
}
