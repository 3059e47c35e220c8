/*
 * Tests Inventory and EquipTable directly, with no key input, starting each test from
 * Inventory.reset. The asserts read items as short arrays held in Inventory.items[kind][slot].
 * Index 0 is zero for an empty slot, and the sword literal below shows the layout after it: id,
 * count, strengthen level, socket count, then one entry per socket. Costs, stacking, bag limits,
 * equipping and stat sums are checked with worked numbers.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the menu tabs rest on: costs, stacking and a full bag, equipping, using items, stat
 * recalculation and picking up a dropped item.
 */
public class ItemRulesTest extends GameHarness {
    static final Inventory INV = Inventory.getInstance();

    @Before
    public void newGame() {
        Inventory.reset();
    }

    static int stat(int id) {
        return Inventory.player.getStat((byte) id);
    }

    @Test
    public void costsGrowWithLevelAndSocketCount() {
        // Both costs are multiples of the item's unit price: unit times 10 times the level, and
        // unit times 5 times the socket count.
        int unit = EquipTable.data[1][0][2];
        assertEquals(unit * 10 * 2, EquipTable.upgradeCost(1, 0, 2));
        assertEquals(unit * 5 * 3, EquipTable.socketCost(1, 0, 3));
        // The result matches 10 * (5 + 3) / 5 = 16, and level 0 leaves 10 unchanged.
        assertEquals(16, EquipTable.scaledStat(7, 10, 3));
        assertEquals(10, EquipTable.scaledStat(7, 10, 0));
    }

    @Test
    public void potionsStackAndEquipmentFillsSlotsUntilTheBagIsFull() {
        // A new game starts with 3 potions of id 0.
        assertEquals(3, Inventory.countItem(5, 0));
        // The 4 added potions join the same stack, so slot 2 stays empty.
        assertTrue(INV.addItem(EquipTable.createItem(5, 0, 4)));
        assertEquals(7, Inventory.countItem(5, 0));
        assertEquals(0, Inventory.items[5][2][0]);

        // Weapons do not stack: each copy takes its own slot, with count 1 and a separate array.
        assertTrue(INV.addItem(EquipTable.createItem(1, 1, Inventory.slots - 1)));
        assertEquals(1, Inventory.items[1][0][2]);
        assertNotSame(Inventory.items[1][0], Inventory.items[1][1]);
        assertTrue(INV.addItem(EquipTable.createItem(1, 0, 1)));
        // The bag is now full, so this add is refused.
        assertFalse(INV.addItem(EquipTable.createItem(1, 2, 1)));
        assertEquals(Inventory.slots - 1, Inventory.countItem(1, 1));

        // The remaining entries move forward: the last slot empties, and the weapon 0 that was
        // last moves to slots - 3.
        INV.removeItem(1, 1, 2);
        assertEquals(Inventory.slots - 3, Inventory.countItem(1, 1));
        assertEquals(0, Inventory.items[1][Inventory.slots - 1][0]);
        assertEquals(0, Inventory.items[1][Inventory.slots - 3][1]);
        assertTrue(INV.hasItem(5, 0, 7));
        assertFalse(INV.hasItem(5, 0, 8));
        INV.removeItem(5, 0, 7);
        // Removing all 7 potions of id 0 frees slot 0, and id 1 moves into it.
        assertEquals(1, Inventory.items[5][0][1]);
    }

    @Test
    public void statsComeFromLevelEquipmentGemsAndPassiveSkills() {
        // level 1 base, weapon 0 (attack 10) and armour 0 (defence 8, hp 20) worn, passive skill 2
        // (attack 5, defence 3 per level) at level 1
        assertEquals(20 + 10 + 5, stat(7));
        assertEquals(10 + 8 + 3, stat(8));
        assertEquals(120, stat(5));
        assertEquals(120, Inventory.player.hp);
        assertEquals(30, Inventory.maxMp);

        // weapon 1 at strengthen 2 with two sockets: gem 2 and an empty one
        short[] sword = {1, 1, 1, 2, 2, 2, 0};
        Inventory.items[1][0] = sword;
        INV.equip(sword);
        // Equipping moves the sword out of the bag, and the weapon 0 that was worn takes its slot.
        assertSame(sword, Inventory.equipped[1]);
        assertEquals(0, Inventory.items[1][0][1]);
        assertEquals(1, Inventory.items[1][0][0]);
        // weapon 1: attack 25 and stat 4 +3 at strengthen 2 (x7/5), gem 2 attack 5
        assertEquals(20 + 35 + 5 + 5, stat(7));
        // Stat 4 is 5 plus 3 scaled by 7/5, which truncates to 4.
        assertEquals(5 + 4, stat(4));

        Inventory.skillLevels[2] = 3;
        Inventory.level = 2;
        Inventory.player.recalculate();
        assertEquals(25 + 35 + 5 + 15, stat(7));
        // Max hp goes from 120 at level 1 to 140 at level 2.
        assertEquals(140, stat(5));

        INV.addItem(EquipTable.createItem(3, 0, 1));
        INV.addItem(EquipTable.createItem(3, 1, 1));
        // With nothing worn in kind 3, equipping from slot 0 moves id 1 up and empties slot 1.
        INV.equip(Inventory.items[3][0]);
        assertEquals(0, Inventory.equipped[3][1]);
        assertEquals(1, Inventory.items[3][0][1]);
        assertEquals(0, Inventory.items[3][1][0]);
        // 35 at level 2 plus 10 from the worn item.
        assertEquals(35 + 10, Inventory.maxMp);
    }

    @Test
    public void potionsRestoreUpToTheMaximum() {
        Inventory.player.hp = 100;
        INV.useItem(5, 0);
        // The potion's healing is capped at the maximum of 120.
        assertEquals(120, Inventory.player.hp);
        assertEquals(2, Inventory.countItem(5, 0));
        Inventory.mp = 5;
        INV.useItem(5, 1);
        assertEquals(30, Inventory.mp);
        assertEquals(1, Inventory.countItem(5, 1));
        INV.useItem(5, 1);
        INV.useItem(5, 1);
        // Using the last mp potion leaves a count of zero.
        assertEquals(0, Inventory.countItem(5, 1));
    }

    @Test
    public void aDroppedItemWaitsForRoomInTheBag() {
        Inventory.clear();
        Inventory.spawn(5, 2, 2);
        assertNotNull(Inventory.spawned);
        // The drop appears at the player's position.
        assertEquals(Inventory.player.x, Inventory.spawned.x);
        assertTrue(INV.pickUp());
        assertNull(Inventory.spawned);
        assertEquals(2, Inventory.countItem(5, 2));
        INV.addItem(EquipTable.createItem(2, 1, Inventory.slots));
        Inventory.spawn(2, 0, 1);
        // With every kind 2 slot taken, the pick-up fails and the drop stays on the ground.
        assertFalse(INV.pickUp());
        assertNotNull(Inventory.spawned);
    }
}
