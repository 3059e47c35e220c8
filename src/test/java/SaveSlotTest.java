/*
 * Drives the save slot screen by key presses and checks both the static game fields and the record
 * stores behind them. Each test starts from the title menu with every slot store deleted and the
 * in-memory summaries zeroed, so a slot holds data only if the test wrote it. toSlots brings up
 * the title menu's slot list, slRecordShort reads back the summary store "sl", and gameState reads
 * the field scene's private state, where 1 is the walkable field and 3 the system menu in these
 * tests. Slot 0 is kept in "s21" and slot 1 in "s22".
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The save slots through the real MIDlet and keys: new game, continue, delete, saving from the
 * system menu, and the slot record's round trip.
 */
public class SaveSlotTest extends GameHarness {
    /**
     * Reads the private field by name through the harness helper, which hands back a boxed
     * Integer.
     */
    static int gameState() throws Exception {
        return ((Integer) field(GameState.class, GameState.getInstance(), "state")).intValue();
    }

    /**
     * Every slot empty: no records in the store, and the title menu shows them empty.
     */
    @Before
    public void emptySlots() throws Exception {
        // When a previous test left the game in the field, the title menu is queued before
        // toTitleMenu runs.
        if (scene() == GameState.getInstance()) {
            view().queueScene(ItemMenu.getInstance());
        }
        toTitleMenu(SOFT_LEFT);
        held(() -> {
            // Deleting a store that was never created throws, and that is swallowed, so a first
            // run and a run after saves both end with none of the three stores.
            for (String name : new String[] {"sl", "s21", "s22"}) {
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (Exception ex) {
                    // not saved yet
                }
            }
            // Two slots of three shorts each, all zero; a first value of 0 is what the asserts
            // below read as an empty slot.
            AppSession.slotSummaries = new short[2][3];
            return null;
        });
    }

    /**
     * From any scene to the title menu's slot list, as the title menu loads after boot.
     */
    static void toSlots() throws Exception {
        // Queues the title menu only when it isn't already the scene, then waits for its top level
        // (state 0) before reading the list.
        if (scene() != ItemMenu.getInstance()) {
            view().queueScene(ItemMenu.getInstance());
        }
        until("the title menu", () -> scene() == ItemMenu.getInstance() && ItemMenu.getInstance().state == 0);
        byte[] menu = (byte[]) field(ItemMenu.class, null, "menuList");
        // Walks down until the highlighted entry's value is 1, the start entry; it relies on the
        // list holding that value, as every list in TitleMenuTest does.
        while (menu[((Byte) field(ItemMenu.class, ItemMenu.getInstance(), "cursor")).intValue()] != 1) {
            press(DOWN);
        }
        // Opening the start entry sets state 1 with subState 0, the slot list itself.
        press(FIRE);
        assertEquals(1, ItemMenu.getInstance().state);
        assertEquals(0, ItemMenu.getInstance().subState);
    }

    /**
     * Reads the big-endian short at position index of record 1, from bytes index*2 and index*2+1;
     * the low byte is masked with 255 so its sign does not spread, and bytes 0x00, 0x04 give 4.
     */
    static short slRecordShort(int index) throws Exception {
        RecordStore store = RecordStore.openRecordStore("sl", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return (short) ((data[index * 2] << 8) | (data[index * 2 + 1] & 255));
    }

    @Test
    public void emptySlotAndFireStartsNewGame() throws Exception {
        toSlots();
        // Each value set here differs from a new game's, so every assert below proves the new game
        // reset it rather than leaving it.
        held(() -> {
            Inventory.money = 5;
            Inventory.level = 9;
            AppSession.currentMap = 1;
            AppSession.fieldFlags[3] = 1;
            return null;
        });
        // DOWN moves to the second slot, empty after @Before, so FIRE starts a new game there and
        // currentSlot becomes 1.
        press(DOWN);
        press(FIRE);
        until("the field", () -> scene() == GameState.getInstance() && gameState() == 1);
        assertEquals(1, AppSession.currentSlot);
        assertEquals(100, Inventory.money);
        assertEquals(1, Inventory.level);
        assertEquals(0, AppSession.currentMap);
        assertEquals(0, AppSession.fieldFlags[3]);
        assertTrue(Inventory.countItem(5, 0) > 0);
    }

    /**
     * Jobs 2 and 4: save in the field through the system menu, restart (simulated: the static
     * game state is cleared and the boot's session calls and the title menu's load run again on
     * the same record store), then continue the slot.
     */
    @Test
    public void saveFromSystemMenuThenContinueAfterRestart() throws Exception {
        toSlots();
        // FIRE on slot 0, which is empty, starts a new game on map 0.
        press(FIRE);
        until("the field", () -> scene() == GameState.getInstance() && gameState() == 1);
        // Moving to map 1 makes the later check of the restored map meaningful, since a new game
        // starts on map 0.
        held(() -> {
            AppSession.targetMap = 1;
            GameState.getInstance().changeMap();
            return null;
        });
        until("map 1", () -> gameState() == 1 && AppSession.currentMap == 1);
        // The enemies leave, so the walk below cannot end the game.
        held(() -> GameState.fighterCount = 1);
        // The walk happens before x and y are read, so the position compared after the reload is
        // the one it left.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
            press(RIGHT);
        }
        held(() -> {
            Inventory.level = 4;
            Inventory.money = 1234;
            Inventory.getInstance().addItem(EquipTable.createItem(5, 1, 7));
            return null;
        });
        // Counts and position are read after the changes and before saving, as the values the
        // continued game must match.
        int items = Inventory.countItem(5, 1);
        int x = Inventory.player.x;
        int y = Inventory.player.y;

        // SOFT_RIGHT opens the system menu (field state 3); DOWN and two FIREs reach the save and
        // end in its result dialog.
        press(SOFT_RIGHT);
        assertEquals(3, gameState());
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertTrue(GameState.dialogOpen);
        assertEquals("存档成功!", new String((char[]) field(TextDialog.class, TextDialog.getInstance(), "text")));
        // The summary in memory and the first and third shorts of "sl" agree: 1 marks slot 0 used
        // and 4 is the level set above, as slotRecordRoundTrip gets 3 for level 3.
        assertArrayEquals(new short[] {1, 1, 4}, AppSession.slotSummaries[0]);
        assertEquals(1, slRecordShort(0));
        assertEquals(4, slRecordShort(2));
        // openRecordStore with false throws when the store is missing, so this line asserts that
        // "s21" was written.
        RecordStore.openRecordStore("s21", false).closeRecordStore();
        press(FIRE);
        assertFalse(GameState.dialogOpen);

        // The inventory and map are cleared and the summaries zeroed, so slot 0 can only show as
        // used again if initSession, resumeSession and the title menu's load read it back from the
        // stores.
        held(() -> {
            Inventory.reset();
            AppSession.currentMap = 0;
            AppSession.slotSummaries = new short[2][3];
            AppSession.initSession();
            AppSession.resumeSession();
            view().queueScene(ItemMenu.getInstance());
            return null;
        });
        toSlots();
        assertArrayEquals(new short[] {1, 1, 4}, AppSession.slotSummaries[0]);
        assertEquals(0, AppSession.slotSummaries[1][0]);
        // The first FIRE on a used slot opens its options (subState 1); the second takes the first
        // option and continues.
        press(FIRE);
        assertEquals(1, ItemMenu.getInstance().subState);
        press(FIRE);
        until("the field", () -> scene() == GameState.getInstance() && gameState() == 1);
        assertEquals(4, Inventory.level);
        assertEquals(1234, Inventory.money);
        assertEquals(items, Inventory.countItem(5, 1));
        assertEquals(1, AppSession.currentMap);
        assertEquals(x, Inventory.player.x);
        assertEquals(y, Inventory.player.y);
    }

    @Test
    public void deleteAsksFirstAndBackKeysStepBack() throws Exception {
        // Writes slot 0 to "s21" from a reset inventory, so the slot is used without playing.
        held(() -> {
            Inventory.reset();
            AppSession.currentSlot = 0;
            return AppSession.getInstance().save("s21");
        });
        toSlots();
        // Paints the slot list into a 640 by 360 image so an exception while drawing the used slot
        // shows here; the cast relies on MicroEmulator's J2SE image class being behind Image.
        Image shot = Image.createImage(640, 360);
        view().paint(shot.getGraphics());
        assertNotNull((BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) shot).getImage());
        press(FIRE);
        assertEquals(1, ItemMenu.getInstance().subState);
        press(SOFT_RIGHT);
        assertEquals(0, ItemMenu.getInstance().subState);
        // Reopening the options and taking the second one asks before deleting (subState 2);
        // SOFT_RIGHT then steps back to the options, not the list.
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(2, ItemMenu.getInstance().subState);
        press(SOFT_RIGHT);
        assertEquals(1, ItemMenu.getInstance().subState);
        // This sequence ends back in the options with slot 0 still used, so nothing was deleted.
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(1, ItemMenu.getInstance().subState);
        assertEquals(1, AppSession.slotSummaries[0][0]);
        // Deleting and confirming returns to the slot list and clears the used flag both in memory
        // and in "sl".
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(0, ItemMenu.getInstance().subState);
        assertEquals(0, AppSession.slotSummaries[0][0]);
        assertEquals(0, slRecordShort(0));
        press(SOFT_RIGHT);
        assertEquals(0, ItemMenu.getInstance().state);
    }

    /**
     * Every field the slot record holds comes back as saved.
     */
    @Test
    public void slotRecordRoundTrip() throws Exception {
        // Sets each saved field to a value unlike a reset or new game's, then saves slot 1 to
        // "s22".
        held(() -> {
            Inventory.reset();
            Inventory.exp = 77;
            Inventory.level = 3;
            Inventory.skillFlags = 6;
            Inventory.skillLevels[0] = 4;
            Inventory.items[1][0] = new short[] {1, 0, 1, 2, 2, 3, 0};
            Inventory.equipped[3] = new short[] {3, 0, 1, 1, 1, 3};
            Inventory.setHotkey(2, 5, 1);
            Inventory.hotkeys[2][2] = 9;
            AppSession.questStates[1] = -1;
            AppSession.nodeUnlocked = new boolean[] {true, false, true};
            AppSession.fieldFlags[5] = 1;
            AppSession.currentMap = 1;
            Inventory.player.x = 123;
            Inventory.player.y = 456;
            // hp is set after recalculate, so the saved hp is 40 whatever recalculate computes.
            Inventory.player.recalculate();
            Inventory.player.hp = 40;
            Inventory.mp = 7;
            AppSession.currentSlot = 1;
            assertTrue(AppSession.getInstance().save("s22"));
            return null;
        });
        // The arrays are captured by reference and must still hold the saved values; assertNotSame
        // shows for items that the load built new arrays, since comparing an array with itself
        // would prove nothing.
        short[][][] items = Inventory.items;
        short[][] equipped = Inventory.equipped;
        short[][] hotkeys = Inventory.hotkeys;
        byte[] skills = Inventory.skillLevels;
        short[] quests = AppSession.questStates;
        boolean[] nodes = AppSession.nodeUnlocked;
        byte[] flags = AppSession.fieldFlags;
        int money = Inventory.money;
        held(() -> {
            Inventory.reset();
            AppSession.getInstance().newGame();
            // x is zeroed before loading, and the asserts find the saved 123 in targetX along with
            // targetMap 1, while y goes straight back into the player.
            Inventory.player.x = 0;
            AppSession.getInstance().loadRecord("s22");
            return null;
        });
        assertNotSame(items, Inventory.items);
        assertArrayEquals(items, Inventory.items);
        assertArrayEquals(equipped, Inventory.equipped);
        assertArrayEquals(hotkeys, Inventory.hotkeys);
        assertArrayEquals(skills, Inventory.skillLevels);
        assertArrayEquals(quests, AppSession.questStates);
        assertArrayEquals(nodes, AppSession.nodeUnlocked);
        assertArrayEquals(flags, AppSession.fieldFlags);
        assertEquals(3, Inventory.level);
        assertEquals(77, Inventory.exp);
        assertEquals(money, Inventory.money);
        assertEquals(6, Inventory.skillFlags);
        assertEquals(40, Inventory.player.hp);
        assertEquals(7, Inventory.mp);
        assertEquals(1, AppSession.currentMap);
        assertEquals(1, AppSession.targetMap);
        assertEquals(123, AppSession.targetX);
        assertEquals(456, Inventory.player.y);
        // Loading also rebuilds slot 1's summary: used, 1, and level 3.
        assertArrayEquals(new short[] {1, 1, 3}, AppSession.slotSummaries[1]);
    }
}
