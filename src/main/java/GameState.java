/*
 * Runs the field scene. It loads a map and its fighters over several ticks, then each tick gives
 * input to whichever overlay is open (shop, dialog, world map, credits, script, quest panel, a
 * field object's event), in that priority, or else plays the field. It paints the field with its
 * overlays on top. Static flags set by GameMenu, TextDialog and other screens decide which overlay
 * owns the tick. Loading puts the player at fighters[0] followed by the enemies, but the order
 * changes when painting sorts by depth and when dead enemies are removed. Leaving a map goes
 * through changeMap, state 4 and start(0), which rebuilds everything from AppSession.currentMap.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game scene. state 0 loads (start), 1 is the field, 2 the tab menu, 3 the system menu,
 * 4 waits for the closing transition before the next map loads.
 *
 * A map file "/m/<id>.hy" holds what TileMap.load reads (width, height, two map bytes and one
 * attribute byte per cell), then two short tables: the map info, one row {start tile x, start
 * tile y, tileset a, tileset b} (the tilesets are images "/m/t<n>"), and the field objects, one
 * row per object {type, tile x, tile y, value 0, value 1}. Type 0 is an enemy of kind value 0
 * (a row of the enemy table "/s/e.hy"); the other types are kept in mapObjects for the field
 * events.
 */
public final class GameState implements Scene {
    private static GameState instance;
    /**
     * The world pixel at the screen's top-left corner; drawing subtracts it from world positions.
     */
    public static int cameraX;
    public static int cameraY;
    public static boolean dialogOpen;
    /**
     * Declared as Actor, but every entry is cast to Fighter, so only fighters may be put here.
     * Entries from fighterCount on are unused.
     */
    public static Actor[] fighters = new Actor[0];
    public static int fighterCount;
    public static char[][] loadingTips = {"提示一".toCharArray(), "提示二".toCharArray()};
    public static int tipIndex;
    /**
     * Rows {map, active flag, x, y}, rebuilt each time a gate event runs.
     */
    public static short[][] mapMarkers = new short[0][];
    public static boolean mapOpen;
    public static boolean questPanelOpen;
    public static boolean scriptRunning;
    public static boolean shopOpen;
    public static boolean titleVisible;
    /**
     * The field objects of the loaded map, {type, tile x, tile y, value 0, value 1} per row.
     */
    public static short[][] mapObjects = new short[0][];
    /**
     * Enemy kinds, one row each: {fighter type (6 a FrameSet), sprite set "/r/e<n>", max hp,
     * attack, defence, exp, money, drop chance in percent, drop kind, drop id, resist against
     * variant 1, attack variant}.
     */
    static short[][] enemyTable;
    /**
     * Loading steps; paintLoading shows the step times ten as a percentage.
     */
    private static final int loadSteps = 5;
    /**
     * Ticks the player lies at 0 hp before the game ends.
     */
    private static final int deathTicks = 20;
    private int state;
    private int loadStep;
    private short[] mapInfo;
    /**
     * One per enemy kind; the first enemy loaded of a kind keeps the set that later ones share,
     * across maps.
     */
    private Fighter[] enemySets;
    /**
     * Floating numbers: {time, number set, value, x, y, dx, dy}.
     */
    private int[][] popups = new int[16][];
    private int popupCount;
    /**
     * The combo step, 0..2.
     */
    private int combo;
    private int deathTimer;

    private GameState() {
    }

    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    /**
     * Starts loading the map AppSession.currentMap from the given step.
     */
    public final void start(int step) {
        // State 0 makes update call load on every tick until the map is ready.
        state = 0;
        loadStep = step;
        tipIndex = RandomUtil.nextInt(0, loadingTips.length - 1);
    }

    /**
     * 1 returns to the field, 2 opens the tab menu, 3 the system menu.
     */
    public final void setState(int state) {
        this.state = state;
        switch (state) {
            case 2:
                // Changing state clears the held keys, so the key that chose the new state is not
                // acted on again there.
                GameMenu.getInstance().resetMenu();
                break;
            case 3:
                GameMenu.getInstance().resetSystemMenu();
                break;
        }
        GameMenu.needsRepaint = true;
        clearInput();
    }

    /**
     * After a pause: no key stays held and every screen is drawn in full again.
     */
    public static void reset() {
        clearInput();
        GameMenu.needsRepaint = true;
    }

    public static void clearInput() {
        GameView.keyState = 0;
    }

    public final void addPopup(int time, int numberSet, int value, int x, int y, int dx, int dy) {
        // When the list is full, the oldest entry is dropped: with all 16 used, entries 1..15 move
        // down and the new one goes in at 15.
        if (popupCount == popups.length) {
            System.arraycopy(popups, 1, popups, 0, --popupCount);
        }
        popups[popupCount++] = new int[] {time, numberSet, value, x, y, dx, dy};
    }

    /**
     * Nothing to load here: start(step) loads the map and fighters in steps under the loading
     * screen.
     */
    public final void loadImages() {
    }

    public final void release() {
        TileMap.getInstance().releaseResources();
        ProjectilePool.getInstance().resetAll();
        Inventory.clear();
        fighterCount = 0;
        popupCount = 0;
    }

    /**
     * Leaves for AppSession.targetMap at targetX/targetY once the screen has turned black.
     */
    public final void changeMap() {
        AppSession.currentMap = AppSession.targetMap;
        // State 4 waits for the transition to end before start(0) loads the new map.
        GameView.getInstance().startTransition(-1);
        state = 4;
    }

    /**
     * One loading step per tick.
     */
    private void load() {
        TileMap map = TileMap.getInstance();
        Fighter player = Inventory.player;
        switch (loadStep) {
            case 0:
                // Step 0 empties the pools, inventory drops and fighters. enemyTable and enemySets
                // are made only once, so loaded enemy sets outlive map changes.
                ProjectilePool.getInstance().resetAll();
                Inventory.clear();
                popupCount = 0;
                fighterCount = 0;
                if (enemyTable == null) {
                    try {
                        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/s/e.hy"));
                        enemyTable = RandomUtil.readShortTable(in);
                        in.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    enemySets = new Fighter[enemyTable.length];
                }
                break;
            case 1:
                map.mode = (byte) AppSession.currentMap;
                readMapTables(map.mode);
                // For example, mapInfo[2] = 3 gives the tileset name "t3".
                map.nameA = new StringBuffer().append("t").append(mapInfo[2]).toString();
                map.nameB = new StringBuffer().append("t").append(mapInfo[3]).toString();
                map.load();
                // Cells outside a smaller map are never drawn, so the last map's must go.
                map.clearBuffer();
                break;
            case 2:
                // The player's sprite set is loaded only once.
                if (player.sequences == null) {
                    player.loadSet("/r/p");
                }
                player.type = 7;
                player.team = 1;
                // targetX/targetY in pixels; both 0 puts the player on the map's start.
                if (AppSession.targetX == 0 && AppSession.targetY == 0) {
                    // Places the player at the centre of the start tile, tile × tileWidth + half a
                    // tile; with 16-pixel tiles, tile 5 gives 88.
                    player.x = mapInfo[0] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
                    player.y = mapInfo[1] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
                } else {
                    player.x = AppSession.targetX;
                    player.y = AppSession.targetY;
                }
                // Zeroed so that a later load without a target uses the start tile.
                AppSession.targetX = 0;
                AppSession.targetY = 0;
                player.actTimer = 0;
                player.stand();
                break;
            case 3:
                // Starts at 1 to leave room for the player.
                int count = 1;
                for (int i = 0; i < mapObjects.length; i++) {
                    if (mapObjects[i][0] == 0) {
                        count++;
                    }
                }
                fighters = new Actor[count];
                fighters[0] = player;
                fighterCount = 1;
                for (int i = 0; i < mapObjects.length; i++) {
                    if (mapObjects[i][0] == 0) {
                        // Value 0 is the enemy kind, placed at the centre of its tile.
                        fighters[fighterCount++] = createEnemy(mapObjects[i][3], mapObjects[i][1] * TileMap.tileWidth + (TileMap.tileWidth >> 1), mapObjects[i][2] * TileMap.tileWidth + (TileMap.tileWidth >> 1));
                    }
                }
                break;
            case 4:
                followPlayer();
                // The camera is placed before the first paint of the new map.
                map.moveTo(cameraX, cameraY);
                GameView.getInstance().collectGarbage();
                GameView.getInstance().startTransition(1);
                deathTimer = 0;
                enterMap();
                setState(1);
                // Returning skips the step increment; the scene is now in state 1.
                return;
        }
        loadStep++;
    }

    private void readMapTables(int id) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/m/").append(id).append(".hy").toString()));
            // Width and height are unsigned bytes, and the 3 bytes per cell that TileMap reads are
            // skipped. A 40 × 30 map skips 3600 bytes.
            int cells = (in.readByte() & 255) * (in.readByte() & 255);
            in.skipBytes(cells * 3);
            mapInfo = RandomUtil.readShortTable(in)[0];
            mapObjects = RandomUtil.readShortTable(in);
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An enemy of the given kind at a world position; fighters of one kind share one sprite set.
     */
    private Fighter createEnemy(int kind, int x, int y) {
        short[] row = enemyTable[kind];
        // Fighter type 6 gets a FrameSet, so its frames can be drawn from several rects.
        Fighter enemy = row[0] == 6 ? new FrameSet() : new Fighter();
        if (enemySets[kind] == null) {
            // For example, row[1] = 4 loads "/r/e4".
            enemy.loadSet(new StringBuffer().append("/r/e").append(row[1]).toString());
            if (row[0] == 6) {
                ((FrameSet) enemy).loadFrames(new StringBuffer().append("/r/e").append(row[1]).toString());
            }
            enemySets[kind] = enemy;
        } else {
            enemy.shareSet(enemySets[kind]);
            if (row[0] == 6) {
                ((FrameSet) enemy).frames = ((FrameSet) enemySets[kind]).frames;
            }
        }
        enemy.type = (byte) row[0];
        enemy.team = 2;
        enemy.enemyRow = row;
        // Only max hp, attack, defence and resist against variant 1 come from the table; every
        // other stat stays 0.
        enemy.stats[5] = row[2];
        enemy.stats[7] = row[3];
        enemy.stats[8] = row[4];
        enemy.stats[11] = row[10];
        enemy.hp = row[2];
        enemy.x = x;
        enemy.y = y;
        enemy.stand();
        return enemy;
    }

    /**
     * Centres the camera on the player, kept inside the map.
     */
    private void followPlayer() {
        TileMap map = TileMap.getInstance();
        // Aims the player at the centre of a 640 × 360 view.
        cameraX = Inventory.player.x - 320;
        cameraY = Inventory.player.y - 180;
        cameraX = cameraX > map.pixelWidth - 640 ? map.pixelWidth - 640 : cameraX;
        cameraY = cameraY > map.pixelHeight - 360 ? map.pixelHeight - 360 : cameraY;
        // The lower clamp runs last, so a map narrower than the view gets camera 0. With a map 500
        // px wide, 500 − 640 = −140 becomes 0.
        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY;
    }

    public final void update() {
        GameMenu menu = GameMenu.getInstance();
        switch (state) {
            case 0:
                load();
                break;
            case 1:
                GameView.getInstance().updateHoldTimer();
                // The shop answers its own messages (handleShopInput reads dialogOpen).
                if (shopOpen) {
                    menu.handleShopInput();
                } else if (dialogOpen) {
                    TextDialog.getInstance().advance();
                } else if (mapOpen) {
                    // A result of 0 or more means a node was picked, and the map changes.
                    if (menu.selectMapNode() >= 0) {
                        changeMap();
                    }
                } else if (GameMenu.creditsActive) {
                    menu.updateCredits();
                } else if (scriptRunning) {
                    if (!ItemScript.getInstance().update()) {
                        scriptRunning = false;
                        clearInput();
                    }
                } else if (questPanelOpen) {
                    if (GameView.consumeKey(4112)) {
                        questPanelOpen = false;
                    }
                } else if (eventRow != null) {
                    runEvent();
                } else if (GameView.consumeKey(4096)) {
                    setState(2);
                } else if (GameView.consumeKey(8192)) {
                    setState(3);
                } else {
                    updateField();
                }
                break;
            case 2:
                menu.updateMenu();
                break;
            case 3:
                menu.updateSystemMenu();
                break;
            case 4:
                if (!GameView.getInstance().transitioning) {
                    start(0);
                }
                break;
        }
    }

    /**
     * One tick of play: the player's keys, the enemies, the hits, rewards and the camera.
     */
    private void updateField() {
        Fighter player = Inventory.player;
        if (!player.isAlive()) {
            // The player lies still a moment, then the game ends at the title menu.
            if (++deathTimer == deathTicks) {
                GameView.getInstance().queueScene(ItemMenu.getInstance());
            }
            return;
        }
        // Each hotkey's cooldown in column 2 runs down by one per field tick.
        for (int i = 0; i < 4; i++) {
            if (Inventory.hotkeys[i][2] > 0) {
                Inventory.hotkeys[i][2]--;
            }
        }
        if (player.actTimer > 0) {
            player.actTimer--;
        } else {
            // Opposite keys held together cancel to 0; each axis moves 4 px per tick.
            int dx = (GameView.isKeyHeld(1) ? 4 : 0) - (GameView.isKeyHeld(2) ? 4 : 0);
            int dy = (GameView.isKeyHeld(4) ? 4 : 0) - (GameView.isKeyHeld(8) ? 4 : 0);
            player.walk(dx, dy);
            // When fire starts an object's event, the press is used up so it does not also attack.
            if (GameView.isKeyHeld(16) && actOnObject()) {
                GameView.consumeKey(16);
            } else if (GameView.consumeKey(16)) {
                // Fire pressed again within the hold timer of the last release (flag 16384)
                // continues the combo, each step harder.
                combo = GameView.isKeyHeld(16384) && combo < 2 ? combo + 1 : 0;
                // The combo runs 0, 1, 2, then back to 0, giving power 100, 125 and 150.
                player.attack(1, 0, -1, 100 + combo * 25);
            } else {
                for (int i = 0; i < 4; i++) {
                    // Flags 32, 64, 128 and 256 use hotkeys 0..3; only the first one pressed is
                    // used each tick.
                    if (GameView.consumeKey(32 << i)) {
                        useHotkey(i);
                        break;
                    }
                }
            }
        }
        player.tickStatus();
        for (int i = 0; i < fighterCount; i++) {
            if (fighters[i] != player) {
                ((Fighter) fighters[i]).think(player);
                ((Fighter) fighters[i]).tickStatus();
            }
        }
        ProjectilePool pool = ProjectilePool.getInstance();
        // Projectiles move after every fighter has acted, so hits test this tick's positions.
        pool.updateAll();
        pool.removeFinished();
        for (int i = 0; i < fighterCount; i++) {
            Fighter enemy = (Fighter) fighters[i];
            if (enemy != player && !enemy.isAlive()) {
                reward(enemy);
                // Shifts the later fighters down; i-- then checks the fighter that moved into this
                // index. The player is never removed.
                System.arraycopy(fighters, i + 1, fighters, i, fighterCount - i - 1);
                fighters[--fighterCount] = null;
                i--;
            }
        }
        // A dropped item within 16 px on both axes is picked up.
        if (Inventory.spawned != null && Math.abs(Inventory.spawned.x - player.x) < 16 && Math.abs(Inventory.spawned.y - player.y) < 16) {
            Inventory.getInstance().pickUp();
        }
        for (int i = 0; i < popupCount; i++) {
            int[] p = popups[i];
            p[3] += p[5];
            p[4] += p[6];
            // A popup lasts as many ticks as its time; 12 gives 12 ticks.
            if (--p[0] <= 0) {
                System.arraycopy(popups, i + 1, popups, i, popupCount - i - 1);
                popupCount--;
                i--;
            }
        }
        // The camera follows only after everything has moved.
        followPlayer();
    }

    /**
     * A hotkey holding a skill (kind 8) casts it when it has cooled down and mp allows; an item
     * hotkey (kind 5) uses the item below full hp, as the bag does. skillTable row: 0 effect
     * sequence in AppSession.effects (-1 a passive skill), 2 power in percent, 3 cooldown in
     * ticks, 4 mp cost, 6 variant, 8 projectile kind, 9 movement, 10 speed (see Fighter.shoot).
     */
    private void useHotkey(int slot) {
        short[] hotkey = Inventory.hotkeys[slot];
        switch (hotkey[0]) {
            case 5:
                // Below full hp only; at full hp the message shows and nothing is used.
                if (Inventory.player.hp < Inventory.player.getStat((byte) 5)) {
                    Inventory.getInstance().useItem(hotkey[0], hotkey[1]);
                } else {
                    TextDialog.getInstance().startText(5, "生命值已满！".toCharArray());
                }
                break;
            case 8:
                short[] skill = AppSession.skillTable[hotkey[1]];
                // On cooldown, a passive skill (row 0 below 0) or too little mp: nothing happens,
                // and the key press is still spent.
                if (hotkey[2] > 0 || skill[0] < 0 || skill[4] > Inventory.mp) {
                    return;
                }
                Inventory.mp -= skill[4];
                // The cooldown starts from the skill's column 3.
                hotkey[2] = skill[3];
                // A swing (movement 3) stays on the player; a shot that needs a target goes
                // straight at its speed when no enemy is left.
                Actor target = skill[9] == 3 ? Inventory.player : nearestEnemy();
                // With no target found, movement 0 sends the shot straight along the player's
                // facing.
                Inventory.player.shoot(skill[8], skill[6], hotkey[1], skill[2], target == null ? 0 : skill[9], skill[10], target);
                ProjectilePool.getInstance().spawnEffect(Inventory.player, skill[0]);
                break;
        }
    }

    /**
     * The living enemy nearest the player, or null.
     */
    private static Fighter nearestEnemy() {
        Fighter nearest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < fighterCount; i++) {
            Fighter f = (Fighter) fighters[i];
            // Uses the sum of the x and y distances; on a tie, the earlier fighter in the list is
            // kept.
            int distance = Math.abs(f.x - Inventory.player.x) + Math.abs(f.y - Inventory.player.y);
            if (f.team == 2 && f.isAlive() && distance < best) {
                nearest = f;
                best = distance;
            }
        }
        return nearest;
    }

    /**
     * A killed enemy gives its exp and money, may drop an item (a kind-3 projectile that puts it
     * in the field when it ends), and enough exp raises the level.
     */
    private void reward(Fighter enemy) {
        short[] row = enemy.enemyRow;
        Inventory.exp += row[5];
        Inventory.addMoney(row[6]);
        addPopup(12, 1, row[6], enemy.x, enemy.y - 30, 0, -1);
        // The roll between 0 and 99 must fall below row[7], the drop chance.
        if (RandomUtil.nextInt(0, 99) < row[7]) {
            Projectile drop = ProjectilePool.getInstance().acquire();
            // A short projectile: sequence 0 of the drop sprites, no spark, lifetime 6.
            drop.configure(GameMenu.dropSprites, 0, -1, 0, 0, enemy.x, enemy.y, 6, 0);
            drop.setMode(3, -1, 0, 0, 0);
            // Drops one unit of the kind and id in row columns 8 and 9.
            drop.setTarget(row[8], row[9], 1);
        }
        // The loop can raise several levels at once; each pass subtracts the requirement of the
        // level being left, before the level rises.
        while (Inventory.exp >= Inventory.expToNextLevel()) {
            Inventory.exp -= Inventory.expToNextLevel();
            Inventory.level++;
            Fighter player = Inventory.player;
            player.recalculate();
            // A new level also restores hp and mp in full.
            player.hp = player.getStat((byte) 5);
            Inventory.mp = Inventory.maxMp;
            ProjectilePool.getInstance().spawnEffect(player, 1);
            TextDialog.getInstance().startSubtitle("等级提升！".toCharArray(), new StringBuffer().append("等级").append(Inventory.level).toString().toCharArray());
        }
    }

    /**
     * Placeholder speech per person (object value 0). A backslash, a colour code and a character
     * colour the text from that character on.
     */
    private static final char[][] speech = {
            "你好。\\y这是\\w占位对白第一句。这是占位对白第二句。这是占位对白第三句。这是占位对白第四句。这是占位对白第五句。这是占位对白第六句。这是占位对白第七句。这是占位对白第八句。这是占位对白第九句。这是占位对白第十句。".toCharArray(),
            "你好。\\g日安\\w。".toCharArray(),
            "你好。".toCharArray()};
    /**
     * Indexed by object value 0, like speech.
     */
    private static final String[] speakers = {"向导", "铁匠", "店主"};
    /**
     * The quests people give (object value 1): {quest, goal item kind, id, count, reward money,
     * marker map, marker x, marker y, Inventory.skillFlags bit of the skill it teaches}. Given,
     * the quest is in progress (1); spoken to again while the goal item is held, the person takes
     * it, pays the reward, teaches the skill and the quest is finished (-1).
     */
    private static final short[][] quests = {{2, 5, 2, 1, 50, 1, 136, 424, 1}};
    /**
     * The field object being acted on (null when none) and the next step of its event.
     */
    private short[] eventRow;
    /**
     * Incremented on every call of runEvent, so each call plays the next step.
     */
    private int eventStep;

    /**
     * Fire with a field object within 16 px of the point 16 px in front of the player starts its
     * event; false when there is none, so fire attacks.
     */
    private boolean actOnObject() {
        Fighter player = Inventory.player;
        // The point 16 px ahead in the faced direction.
        int x = player.x + (player.dir == 2 ? -16 : player.dir == 3 ? 16 : 0);
        int y = player.y + (player.dir == 1 ? -16 : player.dir == 0 ? 16 : 0);
        for (int i = 0; i < mapObjects.length; i++) {
            short[] row = mapObjects[i];
            // Enemies (type 0) are skipped; the first object in range in mapObjects order wins.
            if (row[0] != 0 && Math.abs(row[1] * TileMap.tileWidth + (TileMap.tileWidth >> 1) - x) <= 16 && Math.abs(row[2] * TileMap.tileWidth + (TileMap.tileWidth >> 1) - y) <= 16) {
                eventRow = row;
                eventStep = 0;
                runEvent();
                return true;
            }
        }
        return false;
    }

    /**
     * One step of the acted-on object's event, run whenever no overlay is open. A step that opens
     * an overlay returns; the event ends at a step that opens none. Objects: 1 a person {speech,
     * quest} speaks, then gives its quest (yellow notice, then the quest panel) or with the goal
     * held finishes it (small box); 2 a chest {chestItems row} names each item put into the bag,
     * then with a full bag lists what was lost (red notice, then showOptions); once opened (its
     * AppSession.fieldFlags entry, index = its chestItems row) it says so in one line; 3 a
     * shop keeper {shop type, shop index}; 4 a gate to the world map (its quest markers first); 5
     * a story page {text sheet, image}, -1 for none.
     */
    private void runEvent() {
        short[] row = eventRow;
        int step = eventStep++;
        TextDialog dialog = TextDialog.getInstance();
        // The last row of chestItems, which collects what a full bag could not take.
        int lostRow = AppSession.chestItems.length - 1;
        switch (row[0]) {
            case 1:
                if (step == 0) {
                    dialog.startSpeech(TextDialog.trigger((byte) 1, (byte) row[3], (byte) 0), speech[row[3]], speakers[row[3]]);
                    return;
                }
                for (int i = 0; i < quests.length; i++) {
                    short[] quest = quests[i];
                    // Only the quest whose id equals the person's value 1 gets its state; the
                    // others get −1 and match no branch.
                    int state = quest[0] == row[4] ? AppSession.questStates[quest[0]] : -1;
                    // Accepting returns, so the next call comes as step 2 with the state now 1 and
                    // opens the quest panel.
                    if (step == 1 && state == 0) {
                        AppSession.questStates[quest[0]] = 1;
                        dialog.startText(3, "接受任务！".toCharArray());
                        return;
                    } else if (step == 2 && state > 0) {
                        GameMenu.getInstance().openQuestPanel();
                    } else if (step == 1 && state > 0 && state < 99 && Inventory.getInstance().hasItem(quest[1], quest[2], quest[3])) {
                        Inventory.getInstance().removeItem(quest[1], quest[2], quest[3]);
                        Inventory.addMoney(quest[4]);
                        Inventory.skillFlags |= 1 << quest[8];
                        // A state of −1 matches no branch again, so the quest cannot be finished
                        // twice.
                        AppSession.questStates[quest[0]] = -1;
                        dialog.startText(6, new StringBuffer().append("任务完成！金钱+").append(quest[4]).toString().toCharArray());
                        return;
                    }
                }
                break;
            case 2:
                short[][] items = AppSession.chestItems[row[3]];
                if (step == 0) {
                    // The chest's row doubles as its index into fieldFlags, so it must be below
                    // that array's length.
                    if (AppSession.fieldFlags[row[3]] != 0) {
                        dialog.startText(1, "箱子是空的！".toCharArray());
                        break;
                    }
                    AppSession.fieldFlags[row[3]] = 1;
                    // The lost row is emptied on every fresh opening.
                    AppSession.chestItems[lostRow] = new short[0][];
                }
                // Steps 0 to items.length − 1 hand out one item each, one message per call.
                if (step < items.length) {
                    short[] item = items[step];
                    short[][] bag = Inventory.items[item[0]];
                    // Counts the empty bag entries (kind 0) before the item is added.
                    int free = 0;
                    for (int i = 0; i < bag.length; i++) {
                        free += bag[i][0] == 0 ? 1 : 0;
                    }
                    if (Inventory.getInstance().addItem(EquipTable.createItem(item[0], item[1], item[2]))) {
                        if (item[2] == 1) {
                            dialog.startIcons("获得".toCharArray(), EquipTable.names[item[0]][item[1]], 0);
                        } else {
                            dialog.startIconsWithText("获得".toCharArray(), EquipTable.names[item[0]][item[1]], new StringBuffer().append("x").append(item[2]).toString().toCharArray(), EquipTable.getColor(item[0], item[1]));
                        }
                    } else {
                        // The units that did fit stay in the bag; the rest is lost.
                        short[][] lost = AppSession.chestItems[lostRow];
                        AppSession.chestItems[lostRow] = new short[lost.length + 1][];
                        System.arraycopy(lost, 0, AppSession.chestItems[lostRow], 0, lost.length);
                        // The lost count is the chest count minus the free entries: 5 with 2 free
                        // records 3 lost.
                        AppSession.chestItems[lostRow][lost.length] = new short[] {item[0], item[1], (short) (item[2] - free)};
                    }
                    return;
                } else if (step == items.length && AppSession.chestItems[lostRow].length > 0) {
                    dialog.startText(2, "背包已满！".toCharArray());
                    return;
                } else if (step == items.length + 1) {
                    // One step later the lost list is offered, and the call after that ends the
                    // event.
                    dialog.showOptions(lostRow);
                    return;
                }
                break;
            case 3:
                GameMenu.getInstance().setShop(row[3], row[4]);
                break;
            case 4:
                mapMarkers = new short[quests.length][];
                for (int i = 0; i < quests.length; i++) {
                    int state = AppSession.questStates[quests[i][0]];
                    // The marker is active (1) while its quest is in progress.
                    mapMarkers[i] = new short[] {quests[i][5], (short) (state > 0 && state < 99 ? 1 : 0), quests[i][6], quests[i][7]};
                }
                GameMenu.getInstance().initSelection();
                break;
            case 5:
                GameMenu.getInstance().loadBackground((byte) row[3], (byte) row[4]);
                break;
        }
        // Reaching this line ends the event; any branch that returned keeps it running.
        eventRow = null;
    }

    /**
     * Entering a map closes any message left open, shows the map's placeholder title and unlocks
     * the world map nodes into it.
     */
    private void enterMap() {
        // Drops any event left running from the previous map.
        eventRow = null;
        dialogOpen = false;
        TextDialog.getInstance().showTitle(new StringBuffer().append("地图").append(AppSession.currentMap + 1).toString(), 40);
        // Every world map node whose map id equals the entered map is unlocked on entry.
        for (int i = 0; i < AppSession.mapNodes.length; i++) {
            if (AppSession.mapNodes[i][0] == AppSession.currentMap) {
                AppSession.nodeUnlocked[i] = true;
            }
        }
    }

    public final void paint(Graphics g) {
        GameMenu menu = GameMenu.getInstance();
        switch (state) {
            case 0:
                // Shows loadStep × 10 / loadSteps; step 3 gives 6.
                GameMenu.paintLoading(g, loadStep * 10 / loadSteps);
                return;
            case 2:
                // paintByMode draws only when needsRepaint is set, so the field under it is
                // drawn only then too.
                if (GameMenu.needsRepaint) {
                    paintField(g);
                    menu.paintByMode(g);
                }
                break;
            case 3:
                // The system menu draws the field under it on every frame.
                paintField(g);
                menu.paintSystemMenu(g);
                break;
            default:
                if (GameMenu.creditsActive) {
                    menu.paintCredits(g);
                } else if (mapOpen) {
                    // The world map draws the field only when a full repaint is due.
                    if (GameMenu.needsRepaint) {
                        paintField(g);
                    }
                    menu.paintMap(g);
                } else {
                    paintField(g);
                    GameMenu.paintControls(g, GameView.lastHitKey);
                    menu.paintHotkeys(g, GameView.lastHitKey);
                    if (shopOpen) {
                        menu.paintShopItems(g);
                    }
                    if (questPanelOpen) {
                        menu.paintQuestDescription(g);
                    }
                }
                if (titleVisible) {
                    TextDialog.getInstance().drawTitle(g);
                }
        }
        // The script and the dialog are drawn last, over everything, in every state except
        // loading, which returns early.
        if (scriptRunning) {
            ItemScript.getInstance().paint(g);
        }
        if (dialogOpen) {
            TextDialog.getInstance().draw(g);
        }
    }

    /**
     * The map, the fighters by depth with their hp bars, the projectiles, the floating numbers
     * and the player's hp and mp.
     */
    private void paintField(Graphics g) {
        TileMap map = TileMap.getInstance();
        map.moveTo(cameraX, cameraY);
        map.paint(g, 0, 0);
        for (int i = 1; i < fighterCount; i++) {
            // An insertion sort by y, so fighters lower on the screen are drawn later, on top.
            // Afterwards fighters[0] need not be the player.
            for (int j = i; j > 0 && fighters[j].y < fighters[j - 1].y; j--) {
                Actor a = fighters[j];
                fighters[j] = fighters[j - 1];
                fighters[j - 1] = a;
            }
        }
        for (int i = 0; i < fighterCount; i++) {
            Fighter f = (Fighter) fighters[i];
            f.paint(g);
            // The hp bar sits 6 px above the body top, taken from body bound 4.
            DrawUtil.drawProgressBar(g, f.hp, f.getStat((byte) 5), f.x, f.y + f.bodyBound(4) - 6);
        }
        ProjectilePool pool = ProjectilePool.getInstance();
        // Only the pool entries listed in activeIndices are live.
        for (int i = 0; i < pool.activeCount; i++) {
            pool.pool[pool.activeIndices[i]].render(g);
        }
        for (int i = 0; i < popupCount; i++) {
            // Popups hold world positions, so the camera is subtracted here.
            DrawUtil.drawNumber(g, popups[i][2], popups[i][3] - cameraX, popups[i][4] - cameraY, popups[i][1], 17);
        }
        Fighter player = Inventory.player;
        DrawUtil.drawFraction(g, player.hp, player.getStat((byte) 5), 240, 30, 0);
        DrawUtil.drawFraction(g, Inventory.mp, Inventory.maxMp, 400, 30, 0);
    }
}
