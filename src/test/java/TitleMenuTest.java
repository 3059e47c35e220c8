/*
 * Drives the title menu from boot by key presses and taps, reading its private menuList and cursor
 * by name. Each menuList entry is a value, and opening it sets ItemMenu.state to that value: 1 the
 * slot screen, 2 sound, 3 help lines, 4 info lines, 5 exit, while 6, 7 and 11 appear only with the
 * codes rebuild sets. The tests share one MIDlet, so @Before returns to the top level, and the
 * exit test, sorted last by its name, runs after all the others.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Boot and the title menu's entries, driven by keys through the real MIDlet.
 * The exit test runs last, as it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest extends GameHarness {
    @Before
    public void atTitleMenu() throws Exception {
        toTitleMenu(SOFT_LEFT);
        // A test that left an entry open is stepped back with SOFT_RIGHT.
        if (ItemMenu.getInstance().state != 0) {
            press(SOFT_RIGHT);
        }
        assertEquals(0, ItemMenu.getInstance().state);
    }

    static byte[] menu() throws Exception {
        return (byte[]) field(ItemMenu.class, null, "menuList");
    }

    static int cursor() throws Exception {
        return ((Byte) field(ItemMenu.class, ItemMenu.getInstance(), "cursor")).intValue();
    }

    /**
     * Moves the cursor to the entry with the given value and opens it with the key.
     */
    static void open(int value, int key) throws Exception {
        // Walks down to the entry with the value; opening it with the key must then set state to
        // that same value.
        while (menu()[cursor()] != value) {
            press(DOWN);
        }
        press(key);
        assertEquals(value, ItemMenu.getInstance().state);
    }

    @Test
    public void bootAnswersMusicQuestionAndKeepsIt() throws Exception {
        // Boot's music answer is kept both in SaveData.slot and as the first byte of record 1 in
        // "snd", both 2.
        assertEquals(2, SaveData.slot);
        RecordStore store = RecordStore.openRecordStore("snd", false);
        assertEquals(2, store.getRecord(1)[0]);
        store.closeRecordStore();
    }

    @Test
    public void cursorWrapsBothWays() throws Exception {
        // From entry 0, UP wraps to the last entry and DOWN from there back to 0.
        while (cursor() != 0) {
            press(UP);
        }
        press(UP);
        assertEquals(menu().length - 1, cursor());
        press(DOWN);
        assertEquals(0, cursor());
    }

    @Test
    public void tapOnRowOpensThatEntry() throws Exception {
        // Columns 1 and 2 of a row are its x and y, so adding 5 taps inside the last row, the exit
        // entry (state 5), and the tap also moves the cursor there.
        short[][] rows = ItemMenu.optionTable;
        int row = menu().length - 1;
        tap(rows[row][1] + 5, rows[row][2] + 5);
        assertEquals(5, ItemMenu.getInstance().state);
        assertEquals(row, cursor());
        press(SOFT_RIGHT);
        assertEquals(0, ItemMenu.getInstance().state);
    }

    @Test
    public void soundEntryStepsVolumeWithinBounds() throws Exception {
        open(2, SOFT_LEFT);
        // Ten presses each way show the volume held within 0 to 8; FIRE then closes the entry.
        for (int i = 0; i < 10; i++) {
            press(RIGHT);
        }
        assertEquals(8, SaveData.volume);
        for (int i = 0; i < 10; i++) {
            press(LEFT);
        }
        assertEquals(0, SaveData.volume);
        press(RIGHT);
        assertEquals(1, SaveData.volume);
        press(FIRE);
        assertEquals(0, ItemMenu.getInstance().state);
    }

    @Test
    public void helpAndAboutScrollWithinBounds() throws Exception {
        open(3, FIRE);
        // Twenty presses stop the first shown line at length minus 5, so with 12 lines it stops at
        // 7; UP then moves it back one.
        for (int i = 0; i < 20; i++) {
            press(DOWN);
        }
        assertEquals(GameMenu.getInstance().helpLines.length - 5, field(ItemMenu.class, ItemMenu.getInstance(), "selection"));
        press(UP);
        assertEquals(GameMenu.getInstance().helpLines.length - 6, field(ItemMenu.class, ItemMenu.getInstance(), "selection"));
        press(SOFT_RIGHT);
        open(4, FIRE);
        for (int i = 0; i < 20; i++) {
            press(DOWN);
        }
        assertEquals(ItemMenu.infoLabels.length - 5, field(ItemMenu.class, ItemMenu.getInstance(), "selection"));
        for (int i = 0; i < 20; i++) {
            press(UP);
        }
        assertEquals(0, field(ItemMenu.class, ItemMenu.getInstance(), "selection"));
        press(SOFT_RIGHT);
    }

    @Test
    public void startEntryOpensSlotScreen() throws Exception {
        open(1, FIRE);
        assertEquals(0, ItemMenu.getInstance().subState);
        press(SOFT_RIGHT);
        assertEquals(0, ItemMenu.getInstance().state);
    }

    @Test
    public void pauseShowsUntilAKeyAndDiscardsIt() throws Exception {
        int cursor = cursor();
        // hideNotify pauses and showNotify keeps the pause, which the 100 ms wait shows holding
        // with no key; the first key ends it and is discarded, so the cursor stays.
        view().hideNotify();
        assertTrue((Boolean) field(GameView.class, null, "paused"));
        view().showNotify();
        Thread.sleep(100);
        assertEquals(cursor, cursor());
        press(DOWN);
        assertFalse((Boolean) field(GameView.class, null, "paused"));
        assertEquals(cursor, cursor());
    }

    @Test
    public void settingsChooseEntriesAndUrlsOpen() throws Exception {
        // Each index pairs a service and a partner setting with the list they give: a partner adds
        // 7, a service adds 6 before it, and channel "97" adds 6 and 11 even with both empty.
        String[] service = {"", "", "http://localhost/service", "http://localhost/service"};
        String[] partner = {"", "http://localhost/partner", "", "http://localhost/partner"};
        byte[][] lists = {{1, 2, 3, 4, 5}, {1, 7, 2, 3, 4, 5}, {1, 6, 2, 3, 4, 5}, {1, 6, 7, 2, 3, 4, 5}};
        for (int i = 0; i < lists.length; i++) {
            rebuild("00", service[i], partner[i]);
            assertArrayEquals(lists[i], menu());
        }
        rebuild("97", "", "");
        assertArrayEquals(new byte[] {1, 6, 11, 2, 3, 4, 5}, menu());
        // Entry 1 is then 6; FIRE is held with keyPressed rather than press, and opening the entry
        // pauses the game, so after the release and showNotify the next FIRE only ends the pause
        // and state stays 0.
        rebuild("00", "http://localhost/service", "http://localhost/partner");
        while (cursor() != 1) {
            press(DOWN);
        }
        view().keyPressed(FIRE);
        until("the request pauses the game", () -> (Boolean) field(GameView.class, null, "paused"));
        view().keyReleased(FIRE);
        view().showNotify();
        press(FIRE);
        assertEquals(0, ItemMenu.getInstance().state);
        rebuild("00", "", "");
    }

    /**
     * Nulling menuList and the cursor makes loadImages build the list again from the codes set
     * here; the last call in the settings test restores empty codes.
     */
    private static void rebuild(String channel, String service, String partner) throws Exception {
        held(() -> {
            ItemScript.channelCode = channel;
            ItemScript.serviceCode = service;
            ItemScript.partnerId = partner;
            setField(ItemMenu.class, null, "menuList", null);
            setField(ItemMenu.class, ItemMenu.getInstance(), "cursor", (byte) 0);
            ItemMenu.getInstance().loadImages();
            return null;
        });
    }

    @Test
    public void zExitStopsTheLoopAndDestroysTheMidlet() throws Exception {
        // Exit asks first: SOFT_RIGHT cancels back to the top level, and the second time FIRE is
        // sent by keyPressed alone while the test waits until Midlet.midlet is null.
        open(5, FIRE);
        press(SOFT_RIGHT);
        assertEquals(0, ItemMenu.getInstance().state);
        open(5, FIRE);
        view().keyPressed(FIRE);
        until("the MIDlet is destroyed", () -> Midlet.midlet == null);
    }
}
