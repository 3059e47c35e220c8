/*
 * Drives the field scene end to end through the running MIDlet. toField boots a new game from the
 * title menu. freeze then stops the loop by hiding the canvas, so a test calls GameState.update
 * itself while pressing keys on the view. The frozen flag is shared across tests and with the
 * other classes that call these helpers: toField thaws first whenever a previous test left the
 * loop held. fightStep and fightUntil walk the player to an enemy and strike it, keeping the
 * player's hp topped up.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The game scene through the real MIDlet and keys, one test per job: from a new game to the
 * field, walking, fighting, hotkeys, enemies, death, the view's helpers and the menus.
 */
public class FieldTest extends GameHarness {
    static GameState game() {
        return GameState.getInstance();
    }

    /**
     * Reads the scene's private state by reflection; the tests see 0 while loading, 1 in the
     * field, and 2 or 3 after a soft key.
     */
    static int state() throws Exception {
        return ((Integer) field(GameState.class, game(), "state")).intValue();
    }

    static Fighter player() {
        return Inventory.player;
    }

    /**
     * A new game in the field: the title menu, its start entry, the empty slot 0 and fire.
     */
    static void toField() throws Exception {
        // The key presses below wait on the loop's frame count, so a loop left frozen by an
        // earlier test must be restarted first or they would time out.
        if (frozen) {
            thaw();
        }
        // Starting from the field, queueing the item menu scene hands control back to the title
        // menu before navigating it.
        if (scene() == game()) {
            view().queueScene(ItemMenu.getInstance());
        }
        toTitleMenu(SOFT_LEFT);
        // menuList is static, hence the null instance; the loop moves the cursor down until it
        // rests on the entry whose value is 1.
        byte[] menu = (byte[]) field(ItemMenu.class, null, "menuList");
        while (menu[((Byte) field(ItemMenu.class, ItemMenu.getInstance(), "cursor")).intValue()] != 1) {
            press(DOWN);
        }
        // The first fire takes the start entry, the second takes empty slot 0.
        press(FIRE);
        press(FIRE);
        until("the field", () -> scene() == game() && state() == 1);
    }

    /**
     * Hides the canvas: the loop stops, so the test steps the scene itself.
     */
    static void freeze() throws Exception {
        view().hideNotify();
        // The pause lets an update already under way finish, so it cannot interleave with the
        // updates the test runs itself.
        Thread.sleep(100);
        frozen = true;
    }

    static void thaw() {
        frozen = false;
        view().showNotify();
        // Once shown, the view waits for a key and drops it, so KEY9 is pressed to resume without
        // acting in the scene.
        press(KEY9);
    }

    private static boolean frozen;

    /**
     * With the loop held, runs n ticks of the scene.
     */
    static void step(int n) {
        // Runs update on the test's own thread; this is meaningful only while frozen, or the loop
        // would race it.
        for (int i = 0; i < n; i++) {
            game().update();
        }
    }

    static void hold(int key, int ticks) {
        // The release comes after the last tick, so the scene sees the key held for exactly ticks
        // updates.
        view().keyPressed(key);
        step(ticks);
        view().keyReleased(key);
    }

    /**
     * A new game, held in the field.
     */
    static void inField() throws Exception {
        toField();
        freeze();
    }

    static Fighter nearestEnemy() {
        Fighter best = null;
        // Team 2 counts as enemy; distance is Manhattan, ties keep the earlier fighter, and the
        // result is null when no enemy is left.
        for (int i = 0; i < GameState.fighterCount; i++) {
            Fighter f = (Fighter) GameState.fighters[i];
            if (f.team == 2 && (best == null || dist(f) < dist(best))) {
                best = f;
            }
        }
        return best;
    }

    static int dist(Fighter f) {
        return Math.abs(f.x - player().x) + Math.abs(f.y - player().y);
    }

    /**
     * One step of a player: walks towards the enemy, or turns to it and strikes when close.
     */
    static void fightStep(Fighter e) {
        int dx = e.x - player().x;
        int dy = e.y - player().y;
        // Rows are matched first: with dx 100 and dy 40 the key is DOWN; with dx -50 and dy 10 it
        // is LEFT, and fire is added because |dx| < 60.
        int key = Math.abs(dy) >= 30 ? (dy < 0 ? UP : DOWN) : dx < 0 ? LEFT : RIGHT;
        view().keyPressed(key);
        if (Math.abs(dy) < 30 && Math.abs(dx) < 60) {
            view().keyPressed(FIRE);
        }
        step(2);
        view().keyReleased(key);
        view().keyReleased(FIRE);
        // Two ticks after release let the next step's press register as a new one.
        step(2);
        // Refills hp to stat 5, the maximum, so the player outlasts any fight.
        player().hp = player().getStat((byte) 5);
    }

    @Test
    public void loadingShowsProgressAndTipThenTheField() throws Exception {
        toField();
        assertEquals(0, TileMap.getInstance().mode);
        assertEquals(4, GameState.fighterCount);
        // The loop is frozen and loading restarted with start(0), so the loading screen can be
        // painted and counted tick by tick.
        freeze();
        game().start(0);
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(640, 360);
        game().paint(img.getGraphics());
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 320, 200, 1, 1);
        // The centre pixel at (320, 200) on the 640x360 image is black.
        assertEquals(0, px[0] & 0xFFFFFF);
        assertTrue(GameState.tipIndex < GameState.loadingTips.length);
        // Exactly five updates stay in state 0; the sixth check finds the field with a screen
        // transition running.
        for (int i = 0; i < 5; i++) {
            assertEquals(0, state());
            game().update();
        }
        assertEquals(1, state());
        assertTrue(view().transitioning);
    }

    @Test
    public void arrowsAndPadWalkBlockedByWallsAndTheCameraFollows() throws Exception {
        inField();
        hold(RIGHT, 80);
        // 80 ticks at 4 px each from x 88 gives 408; the camera keeps the player 320 px, half the
        // 640 width, from its left edge.
        assertEquals(88 + 320, player().x);
        assertEquals(player().x - 320, GameState.cameraX);
        // A touch near the bottom-left corner acts as a pad press; 50 ticks move down 200 px, and
        // the camera keeps the player 180 px, half the 360 height, below its top.
        view().pointerPressed(30, 330);
        step(50);
        view().pointerReleased(30, 330);
        assertEquals(88 + 200, player().y);
        assertEquals(player().y - 180, GameState.cameraY);
        // The wall at tile column 20 (x 320..335) stops the feet box (8 px each side) at x 344.
        hold(LEFT, 40);
        assertEquals(344, player().x);
    }

    static void fightUntil(Fighter e, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Caps the fight at 1000 steps and then asserts, so a fight that never ends fails instead
        // of hanging.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            fightStep(e);
        }
        assertTrue(done.call());
    }

    @Test
    public void fireHitsAnEnemyWithAPopupAndItsBarDrops() throws Exception {
        inField();
        Fighter e = nearestEnemy();
        fightUntil(e, () -> e.hp < e.getStat((byte) 5));
        assertTrue(((Integer) field(GameState.class, game(), "popupCount")).intValue() > 0);
    }

    @Test
    public void hotkeysCastASkillWithMpAndCooldownAndUseAnItem() throws Exception {
        inField();
        // Hotkey 0 holds skill 0 (kind 8) and hotkey 1 holds potion kind 5 id 0; KEY1 and KEY3
        // fire them.
        Inventory.setHotkey(0, 8, 0);
        Inventory.setHotkey(1, 5, 0);
        int mp = Inventory.mp;
        hold(KEY1, 1);
        // Column 4 of the skill's row is its mp cost and column 3 its cooldown, which lands in the
        // hotkey's third entry.
        assertEquals(mp - AppSession.skillTable[0][4], Inventory.mp);
        assertEquals(AppSession.skillTable[0][3], Inventory.hotkeys[0][2]);
        int potions = Inventory.countItem(5, 0);
        // At full hp the item is kept and a message says so, as in the bag.
        hold(KEY3, 6);
        assertEquals(potions, Inventory.countItem(5, 0));
        assertTrue(GameState.dialogOpen);
        // Two fire presses close the message.
        hold(FIRE, 1);
        hold(FIRE, 1);
        player().hp = 1;
        hold(KEY3, 6);
        assertEquals(potions - 1, Inventory.countItem(5, 0));
        assertTrue(player().hp > 1);
        // Twenty ticks bring the cooldown back to 0.
        step(20);
        assertEquals(0, Inventory.hotkeys[0][2]);
    }

    @Test
    public void enemiesAttackAndKillsGiveExpMoneyDropsAndALevel() throws Exception {
        inField();
        // The enemies stand beyond sight of the start; walking towards them draws them in.
        step(50);
        // Fifty idle ticks leave hp full, so no enemy has moved in yet.
        assertEquals(player().getStat((byte) 5), player().hp);
        // Walks right one tick at a time until the first hit, for at most 500 ticks.
        for (int i = 0; i < 500 && player().hp == player().getStat((byte) 5); i++) {
            hold(RIGHT, 1);
        }
        assertTrue(player().hp < player().getStat((byte) 5));
        int money = Inventory.money;
        int drops = Inventory.countItem(5, 1);
        // Fights the nearest enemy to death, repeating until only the player is left.
        while (GameState.fighterCount > 1) {
            Fighter e = nearestEnemy();
            fightUntil(e, () -> !e.isAlive());
        }
        // Closes the messages the kills raised, however many there are.
        while (GameState.dialogOpen) {
            hold(FIRE, 1);
        }
        step(10);
        // The kills leave level 2 with 20 exp, 45 more money and one drop of item kind 5 id 1.
        assertEquals(2, Inventory.level);
        assertEquals(20, Inventory.exp);
        assertEquals(money + 45, Inventory.money);
        assertEquals(drops + 1, Inventory.countItem(5, 1));
    }

    @Test
    public void deathEndsAtTheTitleMenu() throws Exception {
        toField();
        // The loop keeps running unfrozen with right held and nobody fighting back, until the game
        // falls back to the title menu's state 0.
        view().keyPressed(RIGHT);
        until("the title menu", () -> scene() == ItemMenu.getInstance() && ItemMenu.getInstance().state == 0);
        view().keyReleased(RIGHT);
        assertFalse(player().isAlive());
        assertEquals(0, ItemMenu.getInstance().state);
    }

    @Test
    public void holdTimerCombosAndMapChangeTransitions() throws Exception {
        inField();
        view().keyPressed(FIRE);
        game().update();
        view().keyReleased(FIRE);
        int power = ((Integer) field(GameState.class, game(), "combo")).intValue();
        for (int i = 0; i < 4; i++) {
            game().update();
        }
        assertTrue(GameView.isKeyHeld(16384));
        view().keyPressed(FIRE);
        game().update();
        view().keyReleased(FIRE);
        // A second fire within the window moves combo on by one, wrapping after 2: a combo of 2
        // becomes 0.
        assertEquals((power + 1) % 3, ((Integer) field(GameState.class, game(), "combo")).intValue());
        AppSession.targetMap = 1;
        // changeMap only flags the transition; the thawed loop then loads map 1, which holds 3
        // fighters.
        game().changeMap();
        assertTrue(GameView.forceTransition);
        thaw();
        until("map 1", () -> state() == 1 && TileMap.getInstance().mode == 1);
        assertFalse(GameView.forceTransition);
        assertEquals(3, GameState.fighterCount);
        // Puts the current map back to 0 for the tests that follow.
        AppSession.currentMap = 0;
    }

    @Test
    public void softKeysOpenBothMenusAndPauseResumes() throws Exception {
        inField();
        // Left soft opens state 2 and right soft returns to the field; from the field, right soft
        // opens state 3 and a second right soft returns.
        hold(SOFT_LEFT, 1);
        assertEquals(2, state());
        hold(SOFT_RIGHT, 1);
        assertEquals(1, state());
        hold(SOFT_RIGHT, 1);
        assertEquals(3, state());
        hold(SOFT_RIGHT, 1);
        assertEquals(1, state());
        // Hidden, the view is paused: its tick waits for a key and drops it.
        java.lang.reflect.Method tick = GameView.class.getDeclaredMethod("update");
        tick.setAccessible(true);
        int x = player().x;
        int frame = GameView.frameCount;
        tick.invoke(view());
        assertEquals(frame, GameView.frameCount);
        view().keyPressed(RIGHT);
        tick.invoke(view());
        view().keyReleased(RIGHT);
        assertEquals(x, player().x);
        // A soft-left key given to the paused tick still opens state 2.
        view().keyPressed(SOFT_LEFT);
        tick.invoke(view());
        view().keyReleased(SOFT_LEFT);
        assertEquals(2, state());
    }
}
