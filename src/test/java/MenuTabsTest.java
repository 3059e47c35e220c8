/*
 * Drives GameMenu, the field's tab menu, with real key presses. Before each test a new game
 * reaches the field; then, with the loop held, the inventory is reset to 10000 money at level 5
 * with hp and mp full, and left soft opens the status tab. tab steps along the wrapping tab bar
 * and enters a tab with fire. message checks a dialog and closes it, and offer closes the purchase
 * offer that a money shortage starts. shot paints the view into an offscreen image, and the
 * asserts read GameMenu's private fields by name.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The five tabs of the in-game menu, opened from the field with the left soft key and driven by
 * keys: status, inventory actions, skills, quests and the shop.
 */
public class MenuTabsTest extends GameHarness {
    static final Inventory INV = Inventory.getInstance();

    /**
     * A new game's inventory with money and level set, in the field with the tab menu open on
     * the status tab.
     */
    @Before
    public void openMenu() throws Exception {
        FieldTest.toField();
        held(() -> {
            Inventory.reset();
            Inventory.money = 10000;
            Inventory.level = 5;
            Inventory.player.recalculate();
            Inventory.player.hp = stat(5);
            Inventory.mp = Inventory.maxMp;
            // Clears any script mode left by an earlier test, so offer's check of mode 2 reflects
            // this one.
            ItemScript.getInstance().mode = -1;
            return null;
        });
        press(SOFT_LEFT);
        assertEquals(2, FieldTest.state());
        assertEquals(0, menu().mode);
    }

    static GameMenu menu() {
        return GameMenu.getInstance();
    }

    static int get(String name) throws Exception {
        return ((Integer) field(GameMenu.class, menu(), name)).intValue();
    }

    static short[] ids() throws Exception {
        return (short[]) field(GameMenu.class, menu(), "selectedIds");
    }

    static void keys(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /**
     * Checks a message is up and closes it with the fire key.
     */
    static void message() {
        assertTrue(GameState.dialogOpen);
        press(FIRE);
        assertFalse(GameState.dialogOpen);
    }

    /**
     * Opens tab n (1-5) from the tab bar.
     */
    static void tab(int n) throws Exception {
        // Tab n sits at selection n - 1; entering it sets mode n.
        while (menu().selection != n - 1) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(n, menu().mode);
    }

    /**
     * Closes the money shortage message: the purchase offer starts, and backing out ends it.
     */
    static void offer() throws Exception {
        message();
        assertEquals(2, ItemScript.getInstance().mode);
        // Backs out with right soft for as long as the offer script runs.
        until("the offer ends", () -> {
            if (GameState.scriptRunning) {
                press(SOFT_RIGHT);
            }
            return !GameState.scriptRunning;
        });
    }

    static BufferedImage shot() throws Exception {
        final Image img = Image.createImage(640, 360);
        held(() -> {
            // Forces the menu to redraw during this paint.
            GameMenu.needsRepaint = true;
            view().paint(img.getGraphics());
            return null;
        });
        // The emulator's image class holds a BufferedImage, whose pixels can be read directly.
        return (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) img).getImage();
    }

    static int stat(int id) {
        return Inventory.player.getStat((byte) id);
    }

    @Test
    public void statusTabShowsBarsOfHpMpAndExp() throws Exception {
        held(() -> {
            Inventory.player.hp = stat(5) / 2;
            Inventory.mp = Inventory.maxMp / 4;
            Inventory.exp = Inventory.expToNextLevel() * 3 / 4;
            return null;
        });
        BufferedImage img = shot();
        // bars are 59 px when full, from x 335 at y 138, 161, 184
        assertEquals(14557726, img.getRGB(335 + 28, 138) & 0xFFFFFF);
        assertNotEquals(14557726, img.getRGB(335 + 31, 138) & 0xFFFFFF);
        assertEquals(1948638, img.getRGB(335 + 13, 161) & 0xFFFFFF);
        assertNotEquals(1948638, img.getRGB(335 + 16, 161) & 0xFFFFFF);
        assertEquals(16498176, img.getRGB(335 + 43, 184) & 0xFFFFFF);
        assertNotEquals(16498176, img.getRGB(335 + 46, 184) & 0xFFFFFF);
        // the status tab is only shown, not entered; the tab bar wraps
        press(FIRE);
        assertEquals(0, menu().mode);
        press(LEFT);
        // Left from the first tab wraps round to the fifth, selection 4.
        assertEquals(4, menu().selection);
        press(SOFT_RIGHT);
        assertEquals(1, FieldTest.state());
    }

    @Test
    public void inventoryStrengthensSocketsInlaysEquipsAndSells() throws Exception {
        held(() -> {
            // Adds weapons 1 and 2 and one gem, kind 5 id 2.
            INV.addItem(EquipTable.createItem(1, 1, 1));
            INV.addItem(EquipTable.createItem(1, 2, 1));
            INV.addItem(EquipTable.createItem(5, 2, 1));
            return null;
        });
        tab(2);
        // weapon row, into the bag grid, on weapon 1: equip, strengthen, socket, inlay, sell
        press(RIGHT);
        press(FIRE);
        assertEquals(2, get("subState"));
        keys(DOWN, DOWN, DOWN, FIRE);
        message(); // no free socket
        keys(UP, FIRE, FIRE);
        message(); // one socket, 150
        keys(FIRE, DOWN, FIRE, FIRE);
        message(); // strengthened to 1, 300
        // At a unit price of 30, the socket costs 30 * 5 * 1 = 150 and strengthen level 1 costs 30
        // * 10 * 1 = 300.
        assertEquals(10000 - 150 - 300, Inventory.money);
        short[] sword = Inventory.items[1][0];
        assertEquals(1, sword[3]);
        // Adding a socket replaces the item's array with a longer one, which is why sword is read
        // again further down.
        assertEquals(6, sword.length);
        keys(FIRE, DOWN, DOWN, DOWN, FIRE);
        assertEquals(5, get("subState"));
        press(FIRE);
        message(); // gem 2 inlaid
        assertEquals(2, sword[5]);
        assertEquals(0, Inventory.countItem(5, 2));
        keys(FIRE, DOWN, DOWN, FIRE, FIRE);
        message(); // second socket, 300
        keys(FIRE, DOWN, DOWN, DOWN, FIRE);
        message(); // no gem
        press(SOFT_RIGHT);
        for (int sockets = 3; sockets <= 6; sockets++) {
            keys(FIRE, DOWN, DOWN, FIRE, FIRE);
            message();
        }
        sword = Inventory.items[1][0];
        assertEquals(6, sword[4]);
        // Sockets 1 to 6 cost 150 times 1 to 6, 3150 in all, which is 150 * 21.
        assertEquals(10000 - 300 - 150 * 21, Inventory.money);
        keys(FIRE, DOWN, DOWN, FIRE);
        message(); // no seventh socket
        assertEquals(2, get("subState"));
        // Sets strengthen 3 directly, so the next strengthen is refused.
        held(() -> Inventory.items[1][0][3] = 3);
        keys(UP, FIRE);
        message(); // no fourth strengthen level
        press(SOFT_RIGHT);

        int attack = stat(7);
        keys(FIRE, FIRE);
        message(); // equipped
        assertSame(sword, Inventory.equipped[1]);
        assertEquals(0, Inventory.items[1][0][1]);
        // Attack loses weapon 0's 10 and gains 25 * 8 / 5 = 40 at strengthen 3, plus 5 from gem 2.
        assertEquals(attack - 10 + 25 * 8 / 5 + 5, stat(7));
        keys(RIGHT, FIRE, FIRE);
        message(); // weapon 2 needs level 30
        assertEquals(2, Inventory.items[1][1][1]);

        int money = Inventory.money;
        keys(LEFT, FIRE, UP, FIRE, FIRE);
        message(); // weapon 0 sold for 5 price units
        // Weapon 0 sells for 5 price units of 10 each.
        assertEquals(money + 10 * 5, Inventory.money);
        assertEquals(2, Inventory.items[1][0][1]);
    }

    @Test
    public void inventoryUsesPotionsSetsHotkeysAndSellsAQuantity() throws Exception {
        held(() -> {
            for (int i = 0; i < 7; i++) {
                INV.addItem(EquipTable.createItem(1, 1, 1));
            }
            return null;
        });
        tab(2);
        // Backing out of the actions keeps the grid cursor on row 1, column 2 of seven weapons.
        keys(RIGHT, RIGHT, RIGHT, DOWN, FIRE, SOFT_RIGHT);
        assertEquals(1, get("subCursor"));
        assertEquals(2, get("cursorCol"));
        keys(SOFT_RIGHT);
        keys(DOWN, DOWN, DOWN, DOWN, RIGHT, FIRE);
        assertEquals(2, get("actionValue"));
        held(() -> Inventory.player.hp = stat(5));
        press(FIRE);
        message(); // hp full
        assertEquals(3, Inventory.countItem(5, 0));
        held(() -> Inventory.player.hp = 10);
        keys(FIRE, FIRE);
        message();
        // One potion heals 50, from 10 to 60.
        assertEquals(60, Inventory.player.hp);
        assertEquals(2, Inventory.countItem(5, 0));

        keys(FIRE, DOWN, FIRE, RIGHT, FIRE);
        message();
        // Hotkey 1 now holds potion kind 5 id 0.
        assertEquals(5, Inventory.hotkeys[1][0]);
        assertEquals(0, Inventory.hotkeys[1][1]);

        int money = Inventory.money;
        keys(FIRE, UP, FIRE, RIGHT, RIGHT, RIGHT, FIRE);
        message(); // quantity 1, 2, then wraps to 1 and 2 of 2
        // 2 potions at 2 * 5 each bring in 20.
        assertEquals(money + 2 * 2 * 5, Inventory.money);
        assertEquals(0, Inventory.countItem(5, 0));
        assertEquals(1, Inventory.items[5][0][1]);
    }

    @Test
    public void skillsUpgradeForMoneyUpToFiveAndGoOnHotkeys() throws Exception {
        held(() -> Inventory.skillFlags = 2);
        keys(RIGHT, RIGHT);
        // With this skillFlags, the skills tab lists ids 0 to 4.
        assertArrayEquals(new short[] {0, 1, 2, 3, 4}, ids());
        press(FIRE);
        assertEquals(3, menu().mode);
        // the passive skill 2: 200 a level, +5 attack a level
        int attack = stat(7);
        keys(DOWN, DOWN, FIRE, FIRE);
        message();
        assertEquals(2, Inventory.skillLevels[2]);
        assertEquals(10000 - 200, Inventory.money);
        assertEquals(attack + 5, stat(7));

        // Level 3 costs 200 * 2 = 400, so 399 is one short.
        held(() -> Inventory.money = 399);
        keys(FIRE, FIRE);
        offer();
        assertEquals(2, Inventory.skillLevels[2]);
        assertEquals(399, Inventory.money);

        held(() -> Inventory.skillLevels[2] = 5);
        press(FIRE);
        message(); // at level 5
        // The refusal at level 5 leaves the sub-state at 0.
        assertEquals(0, get("subState"));

        keys(UP, LEFT, FIRE, RIGHT, RIGHT, FIRE);
        message();
        assertEquals(8, Inventory.hotkeys[2][0]);
        // Hotkey 2 now holds skill 1, kind 8.
        assertEquals(1, Inventory.hotkeys[2][1]);
    }

    @Test
    public void questsListThoseInProgressFirst() throws Exception {
        held(() -> {
            AppSession.questStates = new short[] {0, -1, 3, 99, 1};
            return null;
        });
        keys(RIGHT, RIGHT, RIGHT);
        // Quests 0 and 3 are left out, and quest 4 comes first.
        assertArrayEquals(new short[] {4, 2, 1}, ids());
        press(FIRE);
        assertEquals(4, menu().mode);
        keys(DOWN, DOWN, DOWN);
        // The cursor stops at index 2, the last of three.
        assertEquals(2, get("cursorIndex"));
        shot();
        // Two ups reach index 0 and the third backs out to the tab bar.
        keys(UP, UP, UP);
        assertEquals(0, menu().mode);
    }

    @Test
    public void shopSellsAQuantityAtTwentyPriceUnits() throws Exception {
        tab(5);
        // second row, first column: item 6 of the shop, kind 3 id 0
        keys(DOWN, FIRE);
        // The unit price is 8 times 20.
        assertEquals(8 * 20, get("actionValue"));
        keys(LEFT, LEFT);
        // The quantity starts at 1: one left wraps it to 99 and the second gives 98. Four rights
        // then go 99, 1, 2, 3.
        assertEquals(99, get("cursorCol"));
        keys(RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(3, get("cursorCol"));
        press(FIRE);
        message();
        // 3 units at 160 cost 480.
        assertEquals(10000 - 3 * 8 * 20, Inventory.money);
        assertEquals(3, Inventory.countItem(3, 0));
        // Equipment does not stack, so the three purchases fill slots 0 to 2 with count 1 each.
        assertEquals(1, Inventory.items[3][2][2]);

        held(() -> Inventory.money = 100);
        keys(UP, FIRE, RIGHT, RIGHT, FIRE);
        // 3 potions at 40 cost 120, more than the 100 held.
        offer(); // 3 units of 2 x 20
        assertEquals(100, Inventory.money);
        assertEquals(3, Inventory.countItem(5, 0));
    }
}
