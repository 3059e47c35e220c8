/*
 * Each test starts a new game in the field with FieldTest.toField and drives it through
 * GameHarness's key and frame helpers. standAt and fireAt move the player beside a map-0 object by
 * writing its position, then fire at it. TextDialog and GameMenu state is checked through fields
 * read by name with field, and dialog and get read numeric fields as ints. AppSession and
 * Inventory are static and shared between tests, so tests that change the map or save a slot undo
 * it before returning.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The field's objects through the real MIDlet and keys, one test per job: people with portraits,
 * a quest given and handed in, chests, shop keepers, the gate to the world map, story pages, map
 * titles and the field's notices. Map 0 holds them in its lower rows (see the map data).
 */
public class FieldEventsTest extends GameHarness {
    /**
     * Singletons shared by all tests; their private fields are read by name.
     */
    static final TextDialog DIALOG = TextDialog.getInstance();
    static final GameMenu MENU = GameMenu.getInstance();

    /**
     * A new game in the field.
     */
    @Before
    public void newGame() throws Exception {
        FieldTest.toField();
    }

    /**
     * Puts the player on the tile above tile (tx, ty), facing down to it.
     */
    static Object standAt(int tx, int ty) {
        // Tiles are 16 pixels: tx * 16 + 8 is the centre of column tx, and ty * 16 - 8 the centre
        // of row ty - 1. For (4, 22) that is x 72, y 344.
        Inventory.player.x = tx * 16 + 8;
        Inventory.player.y = ty * 16 - 8;
        Inventory.player.dir = 0;
        // Returns a value so it can be passed as held's argument.
        return null;
    }

    static void fireAt(int tx, int ty) throws Exception {
        held(() -> standAt(tx, ty));
        press(FIRE);
    }

    static int get(Class<?> c, Object o, String name) throws Exception {
        // Going through Number reads byte, short and int fields alike.
        return ((Number) field(c, o, name)).intValue();
    }

    static int dialog(String name) throws Exception {
        return get(TextDialog.class, DIALOG, name);
    }

    /**
     * Presses fire until the message in the given mode is up.
     */
    static void fireUntilMode(int mode) throws Exception {
        // At most ten presses; the asserts after the loop report the mode actually reached.
        for (int i = 0; i < 10 && !(GameState.dialogOpen && dialog("mode") == mode); i++) {
            press(FIRE);
        }
        assertTrue(GameState.dialogOpen);
        assertEquals(mode, dialog("mode"));
    }

    static void closeMessages() {
        for (int i = 0; i < 20 && GameState.dialogOpen; i++) {
            press(FIRE);
        }
        assertFalse(GameState.dialogOpen);
    }

    /**
     * Draws a frame now and counts the pixels of the colour (full and empty channels, each
     * channel of 0 or 255) in the dialog's text panel: a smoothed glyph's pixels count where they
     * are at least half that channel's way. The dialog types one character per frame drawn.
     */
    static int paint(int color) {
        Image img = Image.createImage(640, 360);
        GameState.getInstance().paint(img.getGraphics());
        // A full-width strip of 60 rows starting at y 300.
        int[] px = new int[640 * 60];
        img.getRGB(px, 0, 640, 0, 300, 640, 60);
        int count = 0;
        for (int p : px) {
            boolean match = true;
            for (int shift = 0; shift < 24; shift += 8) {
                // Shifts 0, 8 and 16 test blue, green and red. A channel of 0 must be below 128
                // and one of 255 at least 128, so yellow needs red and green at least 128 and blue
                // below 128.
                match &= ((color >> shift & 255) == 0) == ((p >> shift & 255) < 128);
            }
            count += match ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aPersonSpeaksWithPortraitTagPagesAndColours() throws Exception {
        // With the loop frozen, frames are drawn and keys pressed one at a time.
        FieldTest.freeze();
        // Quest 2 marked finished (-1), so the person at (4, 22) speaks in mode -1 instead of
        // giving the quest.
        AppSession.questStates[2] = -1;
        standAt(4, 22);
        FieldTest.hold(FIRE, 1);
        assertEquals(-1, dialog("mode"));
        assertEquals("向导", field(TextDialog.class, DIALOG, "speaker"));
        assertEquals(0, GameMenu.speakerPortrait.spriteId);
        assertEquals(0, GameMenu.speakerPortrait.animMode);
        for (int i = 0; i < 3; i++) {
            paint(0);
        }
        // Three frames drawn typed three characters.
        assertEquals(3, dialog("charCount"));
        assertEquals(0, dialog("phase"));
        int page = dialog("pauseInterval");
        // Fire during typing completes the page: charCount jumps to pauseInterval and phase turns
        // 1.
        FieldTest.hold(FIRE, 1);
        assertEquals(1, dialog("phase"));
        assertEquals(page, dialog("charCount"));
        // The escape turns the word "这是" on the first page yellow.
        assertTrue(paint(0xFFFF00) > 0);
        int end = dialog("pos");
        // Fire on a finished page moves lineStart to the page's end and types the next page.
        FieldTest.hold(FIRE, 1);
        assertEquals(end, dialog("lineStart"));
        assertEquals(0, dialog("phase"));
        FieldTest.thaw();
        closeMessages();
        // The second person's portrait row puts it on the right.
        fireAt(4, 26);
        assertEquals(-1, dialog("mode"));
        assertEquals(1, GameMenu.speakerPortrait.spriteId);
        assertEquals(1, GameMenu.speakerPortrait.animMode);
        until("typed", () -> dialog("phase") == 1);
        int[] green = new int[1];
        // The count leaves the lambda through a one-element array, because a lambda cannot assign
        // a local.
        held(() -> green[0] = paint(0x00FF00));
        assertTrue(green[0] > 0);
        closeMessages();
    }

    @Test
    public void aPersonGivesAQuestAndFinishesItWithARewardAndASkill() throws Exception {
        assertEquals(0, AppSession.questStates[2]);
        fireAt(4, 22);
        // Mode 3 gives the quest in yellow and moves quest 2 from 0 to 1.
        fireUntilMode(3);
        assertEquals(0xFFFF00, dialog("color"));
        assertEquals(1, AppSession.questStates[2]);
        closeMessages();
        assertTrue(GameState.questPanelOpen);
        assertEquals(2, ((short[]) field(GameMenu.class, MENU, "selectedIds"))[0]);
        press(FIRE);
        assertFalse(GameState.questPanelOpen);
        // Without the goal item the person only speaks.
        fireAt(4, 22);
        closeMessages();
        assertEquals(1, AppSession.questStates[2]);
        // A kind 5, id 2 item is the quest's goal; with it the reward follows.
        held(() -> Inventory.getInstance().addItem(EquipTable.createItem(5, 2, 1)));
        int money = Inventory.money;
        fireAt(4, 22);
        fireUntilMode(6);
        assertEquals(-1, AppSession.questStates[2]);
        // The reward is 50 money, and the goal item is taken.
        assertEquals(money + 50, Inventory.money);
        assertEquals(0, Inventory.countItem(5, 2));
        // The reward message shows whole: one key closes it.
        press(FIRE);
        assertFalse(GameState.dialogOpen);
        assertFalse(GameState.questPanelOpen);
        // The skills tab: quest 2 taught skill 3. The quests tab: quest 1 in progress first, then
        // the finished quest 2.
        press(SOFT_LEFT);
        press(RIGHT);
        press(RIGHT);
        assertArrayEquals(new short[] {0, 2, 3}, (short[]) field(GameMenu.class, MENU, "selectedIds"));
        press(RIGHT);
        assertArrayEquals(new short[] {1, 2}, (short[]) field(GameMenu.class, MENU, "selectedIds"));
        press(SOFT_RIGHT);
    }

    @Test
    public void aChestFillsTheBagListsWhatWasLostAndStaysOpenAfterSaveAndLoad() throws Exception {
        int potions = Inventory.countItem(5, 0);
        fireAt(8, 22);
        assertEquals(7, dialog("mode"));
        assertEquals(potions + 1, Inventory.countItem(5, 0));
        closeMessages();
        // A bag of kind 1 that is full loses the sword; the stack and the armour still come.
        held(() -> {
            // Filling every slot of bag 1 leaves no room for the chest's sword.
            for (int i = 0; i < Inventory.slots; i++) {
                Inventory.items[1][i] = EquipTable.createItem(1, 2, 1);
            }
            return null;
        });
        int stack = Inventory.countItem(5, 1);
        fireAt(8, 26);
        assertEquals(10, dialog("mode"));
        // The chest's stack adds 3 of kind 5, id 1.
        assertEquals(stack + 3, Inventory.countItem(5, 1));
        fireUntilMode(7);
        assertEquals(1, Inventory.countItem(2, 0));
        fireUntilMode(2);
        assertEquals(0xFF0000, dialog("color"));
        fireUntilMode(9);
        // The lost item is kept as {kind, id, count} in the last chestItems row.
        short[][] lost = AppSession.chestItems[AppSession.chestItems.length - 1];
        assertArrayEquals(new short[] {1, 0, 1}, lost[0]);
        assertEquals(1, lost.length);
        assertEquals(0, Inventory.countItem(1, 0));
        closeMessages();
        // Opened once, it says so; also after saving and continuing the slot.
        fireAt(8, 22);
        assertEquals(1, dialog("mode"));
        closeMessages();
        // These presses save the current slot through the system menu, then leave the menu.
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        closeMessages();
        press(SOFT_RIGHT);
        try {
            view().queueScene(ItemMenu.getInstance());
            until("the title menu", () -> scene() == ItemMenu.getInstance());
            AppSession.fieldFlags[0] = 0;
            byte[] menu = (byte[]) field(ItemMenu.class, null, "menuList");
            // Steps down until the cursor rests on the menu entry whose code is 1.
            while (menu[get(ItemMenu.class, ItemMenu.getInstance(), "cursor")] != 1) {
                press(DOWN);
            }
            press(FIRE);
            press(FIRE);
            press(FIRE);
            until("the field", () -> scene() == GameState.getInstance() && FieldTest.state() == 1);
            assertEquals(potions + 1, Inventory.countItem(5, 0));
            fireAt(8, 22);
            assertEquals(1, dialog("mode"));
            assertEquals(potions + 1, Inventory.countItem(5, 0));
            closeMessages();
        } finally {
            // Removes the saved slot and its summary, so later tests find no save.
            AppSession.slotSummaries[AppSession.currentSlot][0] = 0;
            RecordStore.deleteRecordStore(AppSession.currentSlot == 0 ? "s21" : "s22");
            RecordStore.deleteRecordStore("sl");
        }
    }

    @Test
    public void shopKeepersSellForMoneyAndForTheKind5Item4() throws Exception {
        held(() -> Inventory.money = 100);
        int potions = Inventory.countItem(5, 0);
        fireAt(12, 22);
        assertTrue(GameState.shopOpen);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        // Two potions bought leave 20 of the 100.
        assertEquals(100 - 2 * 2 * 20, Inventory.money);
        assertEquals(potions + 2, Inventory.countItem(5, 0));
        closeMessages();
        // 100 of them cost more than there is: the offer to buy money starts.
        press(FIRE);
        press(LEFT);
        // Stepping left from the first count wraps to 100.
        assertEquals(100, get(GameMenu.class, MENU, "cursorCol"));
        press(FIRE);
        assertTrue(GameState.dialogOpen);
        press(FIRE);
        assertTrue(GameState.scriptRunning);
        for (int i = 0; i < 10 && GameState.scriptRunning; i++) {
            // Backs out of the money offer, at most ten times; no money is added.
            press(SOFT_RIGHT);
        }
        assertFalse(GameState.scriptRunning);
        assertEquals(20, Inventory.money);
        press(SOFT_RIGHT);
        assertFalse(GameState.shopOpen);

        held(() -> Inventory.getInstance().addItem(EquipTable.createItem(5, 4, 25)));
        fireAt(12, 26);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        // The trade takes 20 of the 25 kind 5, id 4 items and gives 2 of kind 5, id 2; the second
        // try only brings a message and changes nothing.
        assertEquals(5, Inventory.countItem(5, 4));
        assertEquals(2, Inventory.countItem(5, 2));
        closeMessages();
        press(FIRE);
        press(FIRE);
        assertTrue(GameState.dialogOpen);
        closeMessages();
        assertEquals(5, Inventory.countItem(5, 4));
        assertEquals(2, Inventory.countItem(5, 2));
        assertTrue(GameState.shopOpen);
        press(SOFT_RIGHT);
        assertFalse(GameState.shopOpen);
    }

    @Test
    public void aGateOpensTheWorldMapAndTravelsToAnotherMap() throws Exception {
        held(() -> AppSession.questStates[2] = 1);
        fireAt(16, 22);
        assertTrue(GameState.mapOpen);
        short[] nodes = (short[]) field(GameMenu.class, MENU, "selectedIds");
        assertArrayEquals(new short[] {0, 1}, nodes);
        // Map 1's marker row as the world map holds it.
        assertArrayEquals(new short[] {1, 1, 136, 424}, GameState.mapMarkers[0]);
        int cameraX = get(GameMenu.class, MENU, "cameraX");
        press(DOWN);
        assertEquals(1, get(GameMenu.class, MENU, "cursorIndex"));
        // Moving the cursor scrolls the map's camera.
        assertTrue(cameraX != get(GameMenu.class, MENU, "cameraX"));
        press(SOFT_RIGHT);
        assertFalse(GameState.mapOpen);
        assertEquals(0, AppSession.currentMap);
        fireAt(16, 22);
        press(DOWN);
        press(FIRE);
        until("map 1", () -> FieldTest.state() == 1 && TileMap.getInstance().mode == 1);
        // The player arrives at (200, 440) on map 1, and node 2 unlocks.
        assertEquals(200, Inventory.player.x);
        assertEquals(440, Inventory.player.y);
        assertTrue(AppSession.nodeUnlocked[2]);
        // The person on map 1 has no portrait row: the plain speech panel with its tag.
        fireAt(4, 26);
        assertEquals(0, dialog("mode"));
        closeMessages();
        // Returns to map 0 for the tests that follow.
        AppSession.currentMap = 0;
    }

    @Test
    public void storyPagesTypeTheirLinesOrShowAnImageUntilFire() throws Exception {
        fireAt(4, 30);
        assertTrue(GameMenu.creditsActive);
        assertNotNull(field(GameMenu.class, MENU, "creditLines"));
        int timer = get(GameMenu.class, MENU, "creditTimer");
        view().keyPressed(FIRE);
        frames(4);
        view().keyReleased(FIRE);
        // Holding fire for four frames advances the timer by at least 12.
        assertTrue(get(GameMenu.class, MENU, "creditTimer") - timer >= 12);
        until("the page's end", () -> !GameMenu.creditsActive);
        fireAt(8, 30);
        assertTrue(GameMenu.creditsActive);
        assertNotNull(field(GameMenu.class, MENU, "creditImage"));
        // An image page outlasts 80 frames; only fire ends it.
        frames(80);
        assertTrue(GameMenu.creditsActive);
        press(FIRE);
        assertFalse(GameMenu.creditsActive);
    }

    @Test
    public void enteringAMapShowsItsTitleForAWhile() throws Exception {
        assertTrue(GameState.titleVisible);
        assertEquals("地图1", field(TextDialog.class, DIALOG, "title"));
        until("the title's end", () -> !GameState.titleVisible);
    }

    @Test
    public void aLevelUpShowsTwoLines() throws Exception {
        Fighter[] enemy = new Fighter[1];
        held(() -> {
            enemy[0] = FieldTest.nearestEnemy();
            enemy[0].hp = 1;
            // Enemy at 1 hp, exp one short of the next level, and the player 30 pixels to the left
            // facing direction 3, so the killing hit levels up.
            Inventory.exp = Inventory.expToNextLevel() - 1;
            Inventory.player.x = enemy[0].x - 30;
            Inventory.player.y = enemy[0].y;
            Inventory.player.dir = 3;
            return null;
        });
        // Hits may miss: fire again until the enemy falls.
        for (int i = 0; i < 20 && !GameState.dialogOpen; i++) {
            press(FIRE);
            frames(10);
        }
        // The level-up message is mode 4, and the level is now 2.
        assertEquals(4, dialog("mode"));
        assertEquals(2, Inventory.level);
        closeMessages();
    }
}
