/*
 * Buys goods through ItemScript by keys, with each payment answered by PayCanvas: unpaid unless
 * PaidAnswer.next was called first. The field game started in @Before carries over between tests,
 * as only its money is reset to 0. openShop and leaveShop enter and leave the system menu's shop,
 * payAndWait confirms an offer and waits for the answer, which arrives from another thread, and
 * openTab and backToField reach the other menus whose money-short cases end in an offer.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * SMS purchases (ItemScript) through the billing SDK's stand-in, driven by keys in a new game.
 */
public class SmsShopTest extends GameHarness {
    static final ItemScript script = ItemScript.getInstance();

    @Before
    public void inField() throws Exception {
        if (scene() != GameState.getInstance()) {
            toTitleMenu(SOFT_LEFT);
            // When not yet in the field: walks the title menu to the start entry, opens the slot
            // list and starts on the first slot.
            while (((byte[]) field(ItemMenu.class, null, "menuList"))[(Byte) field(ItemMenu.class, ItemMenu.getInstance(), "cursor")] != 1) {
                press(DOWN);
            }
            press(FIRE);
            press(FIRE);
            until("the field", () -> scene() == GameState.getInstance() && fieldState() == 1);
        }
        // Every money assert below counts from 0.
        Inventory.money = 0;
    }

    static int fieldState() throws Exception {
        return (Integer) field(GameState.class, GameState.getInstance(), "state");
    }

    static int state() throws Exception {
        return (Integer) field(ItemScript.class, script, "state");
    }

    static int cursor() throws Exception {
        return (Integer) field(ItemScript.class, script, "cursor");
    }

    static int menu(String name) throws Exception {
        return (Integer) field(GameMenu.class, GameMenu.getInstance(), name);
    }

    /**
     * Paints a frame as the screen would, so drawing faults show.
     */
    static void paint() {
        view().paint(Image.createImage(640, 360).getGraphics());
    }

    /**
     * Opens the system menu's shop entry (listed first).
     */
    static void openShop() throws Exception {
        // SOFT_RIGHT opens the system menu on its first entry; FIRE opens the shop (mode 5) with
        // ItemScript on its goods list, mode 0 and state 0.
        press(SOFT_RIGHT);
        assertEquals(0, menu("mode"));
        assertEquals(0, menu("cursorIndex"));
        press(FIRE);
        assertEquals(5, menu("mode"));
        assertEquals(0, script.mode);
        assertEquals(0, state());
        paint();
    }

    static void leaveShop() throws Exception {
        press(SOFT_RIGHT);
        assertEquals(0, menu("mode"));
        press(SOFT_RIGHT);
        until("the field", () -> fieldState() == 1);
    }

    static void payAndWait() throws Exception {
        // FIRE on an offer sends the payment (state 2); sending clears once the answer has come,
        // and the three frames let the game act on it before the asserts.
        press(FIRE);
        assertEquals(2, state());
        paint();
        until("the answer", () -> !ItemScript.sending);
        frames(3);
    }

    @Test
    public void systemShopListsGoodsAndUnpaidGivesNothing() throws Exception {
        openShop();
        // With three goods the cursor wraps: up from 0 goes to 2, and down from 2 goes back to 0.
        press(DOWN);
        assertEquals(1, cursor());
        press(UP);
        press(UP);
        assertEquals(2, cursor());
        press(DOWN);
        assertEquals(0, cursor());
        // FIRE shows the offer (state 1); SOFT_RIGHT declines it and returns to the list without
        // paying.
        press(FIRE);
        assertEquals(1, state());
        paint();
        press(SOFT_RIGHT);
        assertEquals(0, state());
        assertEquals(5, menu("mode"));
        press(FIRE);
        int stars = Inventory.countItem(5, 4);
        payAndWait();
        // The unpaid answer returns to the list with money and item (5, 4) unchanged.
        assertEquals(0, state());
        assertEquals(5, menu("mode"));
        assertEquals(0, Inventory.money);
        assertEquals(stars, Inventory.countItem(5, 4));
        leaveShop();
    }

    /**
     * Closes the money-short message: the offer shows, the stand-in answers unpaid, it ends.
     */
    static void offerFailsAndEnds() throws Exception {
        // Closing the money-short dialog starts the offer as a running script in mode 2.
        assertTrue(GameState.dialogOpen);
        press(FIRE);
        assertTrue(GameState.scriptRunning);
        assertEquals(2, script.mode);
        assertEquals(1, state());
        paint();
        payAndWait();
        until("the offer ends", () -> !GameState.scriptRunning);
        assertEquals(0, Inventory.money);
    }

    static void openTab(int tab) throws Exception {
        press(SOFT_LEFT);
        // Presses RIGHT until the menu's selection is the tab, relying on RIGHT reaching every
        // tab.
        while (menu("selection") != tab) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(tab + 1, menu("mode"));
    }

    static void backToField() throws Exception {
        // At most eight SOFT_RIGHT presses, stopping as soon as the field is back.
        for (int i = 0; i < 8 && fieldState() != 1; i++) {
            press(SOFT_RIGHT);
        }
        assertEquals(1, fieldState());
    }

    @Test
    public void shortMoneyOffersAndUnpaidReturnsToTheMenu() throws Exception {
        // Tab 4 with no money: two FIREs reach an action that shows the money-short dialog.
        openTab(4);
        press(FIRE);
        press(FIRE);
        offerFailsAndEnds();
        assertEquals(0, menu("subState"));
        backToField();
        // Gives tab 1 an item to act on; option 1 on it leads to subState 3, whose FIRE also falls
        // short of money, and after the unpaid offer the menu stays in subState 3.
        Inventory.getInstance().addItem(EquipTable.createItem(1, 0, 1));
        openTab(1);
        press(RIGHT);
        press(FIRE);
        while (menu("optionIndex") != 1) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(3, menu("subState"));
        press(FIRE);
        offerFailsAndEnds();
        assertEquals(3, menu("subState"));
        backToField();
    }

    @Test
    public void sendingKeepsTheGameRunningWhenHidden() throws Exception {
        openShop();
        press(FIRE);
        press(FIRE);
        assertTrue(ItemScript.sending);
        // While a payment is sending, hiding the screen does not pause the game, unlike the title
        // menu in TitleMenuTest, and the answer still arrives.
        view().hideNotify();
        assertFalse((Boolean) field(GameView.class, null, "paused"));
        view().showNotify();
        until("the answer", () -> !ItemScript.sending);
        assertFalse((Boolean) field(GameView.class, null, "paused"));
        frames(3);
        assertEquals(0, state());
        leaveShop();
    }

    @Test
    public void paidGoodsArriveAndAreSaved() throws Exception {
        // Deletes the current slot's store so that its existence at the end proves the paid goods
        // were saved.
        String name = AppSession.currentSlot == 0 ? "s21" : "s22";
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        openShop();
        press(FIRE);
        // The first good, paid, takes money from 0 to 5000; the second, paid, adds 10 of item (5,
        // 4).
        com.PaidAnswer.next();
        payAndWait();
        assertEquals(5000, Inventory.money);
        press(DOWN);
        press(FIRE);
        int stars = Inventory.countItem(5, 4);
        com.PaidAnswer.next();
        payAndWait();
        assertEquals(stars + 10, Inventory.countItem(5, 4));
        RecordStore.openRecordStore(name, false).closeRecordStore();
        assertEquals(0, state());
        leaveShop();
    }
}
