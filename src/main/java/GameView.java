/*
 * Runs a J2ME game on a singleton full-screen canvas whose loop thread performs two logic updates
 * and one repaint per pass, padding each pass to at least 80 ms. Key and touch input are merged
 * into the shared static bit mask keyState, which scenes poll through isKeyHeld and consumeKey.
 * Scenes handed to queueScene are swapped in at the start of the next update. Hiding the canvas
 * saves and pauses the game, and paint then shows a pause screen until a key arrives.
 * startTransition starts a grid of black squares drawn over the scene, and updateSmsPay receives
 * SMS payment results.
 */
import com.PayCanvas;
import com.SmsPay;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas implements SmsPay, Runnable {

    /**
     * Cleared by stop(); run() then leaves its loop and destroys the MIDlet.
     */
    private boolean running = true;
    /**
     * Counts each frame as at least 80 ms even when it finishes sooner; collectGarbage resets it
     * to zero.
     */
    private long elapsedTime;
    /**
     * Volatile because the show/hide callbacks write it while the loop thread reads it; while
     * true, run() skips updating and painting.
     */
    private static volatile boolean hidden = false;
    /**
     * Set on hide and cleared by the first update that sees any key flag, so showNotify alone does
     * not resume play.
     */
    private static boolean paused = false;
    private Scene scene;
    private Scene nextScene;
    private static boolean timingDisabled = false;
    /**
     * Bit mask of active logical keys: flags 1 to 8192 come from keyToFlag and the touch tables,
     * and 16384 is the hold-timer flag.
     */
    public static int keyState;
    /**
     * Incremented in update(), so it advances twice per loop pass.
     */
    public static int frameCount;
    public boolean transitioning = false;
    /**
     * [0] cell size in pixels, [1] cell rows, [2] direction (1 or -1), [3] wave pattern, [4]
     * progress that paint advances by 2.
     */
    private int[] transitionParams = new int[5];
    private static GameView instance;
    PayCanvas payCanvas;
    /**
     * Counts down the calls during which flag 16384 stays set after key 16 is released.
     */
    private byte holdTimer;
    /**
     * Set by direction -1, and paint keeps drawing the overlay while it holds, even after
     * transitioning clears, so the screen stays covered until a later startTransition uses another
     * direction.
     */
    static boolean forceTransition = false;
    /**
     * -1 in both coordinates means no touch press is in progress.
     */
    private static int pointerX = -1;
    private static int pointerY = -1;
    // Touch regions: {key flag, x, y, width, height}
    private static final short[][] buttonRegions = {
            {32, 411, 301, 77, 85},
            {64, 419, 233, 67, 63},
            {128, 476, 163, 68, 52},
            {256, 556, 133, 71, 65},
            {4096, 0, 0, 158, 45},
            {8192, 482, 0, 158, 45},
            {8, 31, 200, 89, 59},
            {4, 29, 312, 96, 45},
            {2, 0, 254, 54, 62},
            {1, 104, 255, 74, 60},
            {16, 489, 205, 144, 149}
    };
    /**
     * Used only on the splash screen: a tap inside the first box gives 4096, and the second box
     * covers the whole 640x360 screen, so any other tap gives 8192.
     */
    private static final short[][] menuRegions = {
            {4096, 0, 300, 151, 60},
            {8192, 0, 0, 640, 360}
    };
    /**
     * Flag of the last region that hitRegions matched, passed to the pause-screen painters; reset
     * to -1 on release.
     */
    public static int lastHitKey = -1;
    /**
     * Remembers the last item-menu option flag tapped; -1000 and -100 match no option, so the next
     * tap counts as a first tap.
     */
    public static int lastTapKey = -1000;

    private GameView() {
        setFullScreenMode(true);
    }

    /**
     * On the first call, setup runs in a fixed order: ItemScript config loads before PayCanvas is
     * built from its channelCode, then the splash scene becomes the current scene and its images
     * are loaded before the other menus and the session start.
     */
    public static GameView getInstance() {
        if (instance == null) {
            instance = new GameView();
            ItemScript.loadConfig();
            instance.payCanvas = new PayCanvas(Midlet.midlet, instance, "49", ItemScript.channelCode, "01", "splfwr", 640, 360, false);
            instance.scene = SplashScreen.getInstance();
            instance.scene.loadImages();
            GameMenu.getInstance().loadResources();
            AppSession.initSession();
            ItemMenu.getInstance().loadImages();
            ItemScript.isSmsAvailable();
            AppSession.resumeSession();
        }
        return instance;
    }

    public static void setTimingDisabled(boolean v) {
        timingDisabled = v;
    }

    /**
     * During an SMS send the game is not paused, but it still saves and clears keyState so no key
     * stays stuck across the hide.
     */
    protected final void hideNotify() {
        if (!ItemScript.sending) {
            hidden = true;
            paused = true;
        }
        SaveData.save();
        keyState = 0;
    }

    /**
     * Clearing hidden restarts the loop, but paused stays set, so the pause screen shows until a
     * key is pressed.
     */
    protected final void showNotify() {
        hidden = false;
        keyState = 0;
    }

    public final void openUrl(String url) {
        try {
            // Under MIDP a true result means the MIDlet must exit before the request is handled,
            // so the loop is stopped; otherwise it is handled like a hide.
            if (Midlet.midlet.platformRequest(url)) {
                stop();
            } else {
                hideNotify();
            }
        } catch (Exception e) {
        }
    }

    public final void stop() {
        SaveData.save();
        running = false;
    }

    /**
     * While paused, frames return early until a key flag arrives; resuming resets GameState, saves
     * the slot and clears keyState so the resuming key is not passed to the scene.
     */
    private void update() {
        if (paused) {
            if (keyState == 0) {
                return;
            }
            paused = false;
            GameMenu.needsRepaint = true;
            GameState.reset();
            SaveData.saveSlot(SaveData.slot);
            keyState = 0;
        }
        frameCount++;
        if (nextScene != null) {
            // The old scene is released before the new one loads its images, so the two scenes'
            // images are never loaded together.
            if (scene != null) {
                scene.release();
                scene = null;
            }
            scene = nextScene;
            nextScene = null;
            scene.loadImages();
        }
        scene.update();
    }

    /**
     * Example: while key 16 is held the timer is 4; after release the next four calls count 3, 2,
     * 1, 0 and keep 16384 set, and the fifth call clears it.
     */
    public final void updateHoldTimer() {
        synchronized (GameView.class) {
            if (isKeyHeld(16)) {
                holdTimer = 4;
            } else if (holdTimer > 0) {
                holdTimer--;
                keyState |= 16384;
            } else {
                keyState &= -16385;
            }
        }
    }

    /**
     * Digits (48 to 57), # (35), * (42) and the soft keys -6 and -7 (or their positive values)
     * pass through unchanged; every other code becomes a game action, whose MIDP values UP=1,
     * LEFT=2, RIGHT=5, DOWN=6 and FIRE=8 are matched in keyToFlag.
     */
    private int mapKey(int key) {
        if ((key >= 48 && key <= 57) || Math.abs(key) == Math.abs(-6) || Math.abs(key) == Math.abs(-7) || key == 35 || key == 42) {
            return key;
        }
        return super.getGameAction(key);
    }

    /**
     * The swap is deferred to the next update so a scene is never replaced partway through its own
     * update; clearing keys stops a press from leaking into the new scene.
     */
    public final void queueScene(Scene s) {
        nextScene = s;
        keyState = 0;
    }

    public final void collectGarbage() {
        System.gc();
        elapsedTime = 0L;
    }

    /**
     * With a cell of 40 the grid has 359/40+1 = 9 rows, and paint uses 16 columns, so 16x9 cells
     * of 40 px cover 640x360.
     */
    public final void startTransition(int direction) {
        transitionParams[0] = 40;
        transitionParams[1] = 359 / transitionParams[0] + 1;
        transitionParams[2] = direction;
        transitionParams[3] = RandomUtil.nextInt(0, 7);
        transitionParams[4] = 0;
        transitioning = true;
        if (direction == -1) {
            forceTransition = true;
        } else {
            forceTransition = false;
        }
    }

    /**
     * A game action and its digit key give the same flag, for example UP (1) and '2' (50) both
     * give 8; unmatched codes give 0, so they leave keyState unchanged.
     */
    private static int keyToFlag(int key) {
        switch (key) {
            case -7:
                return 8192;
            case -6:
                return 4096;
            case 1:
            case 50:
                return 8;
            case 2:
            case 52:
                return 2;
            case 5:
            case 54:
                return 1;
            case 6:
            case 56:
                return 4;
            case 8:
            case 53:
                return 16;
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 48:
                return 512;
            case 49:
                return 32;
            case 51:
                return 64;
            case 55:
                return 128;
            case 57:
                return 256;
        }
        if (Math.abs(key) == Math.abs(-6)) {
            return 4096;
        }
        if (Math.abs(key) == Math.abs(-7)) {
            return 8192;
        }
        return 0;
    }

    public final void keyPressed(int key) {
        synchronized (GameView.class) {
            // A key press ends any touch press first, clearing that press's region flag before the
            // key's own flag is added.
            releasePointer();
            keyState |= keyToFlag(mapKey(key));
        }
    }

    public final void keyReleased(int key) {
        synchronized (GameView.class) {
            keyState &= ~keyToFlag(mapKey(key));
        }
    }

    public static boolean isKeyHeld(int key) {
        if ((keyState & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Read and clear happen together, so one press is reported once; as a static synchronized
     * method it takes the same GameView.class lock as the key handlers.
     */
    public static synchronized boolean consumeKey(int key) {
        if (isKeyHeld(key)) {
            keyState &= ~key;
            return true;
        }
        return false;
    }

    public final void run() {
        long lastUpdate = 0L;
        while (running) {
            if (!hidden) {
                lastUpdate = System.currentTimeMillis();
                update();
                update();
                repaint();
                serviceRepaints();
                // Example: a 30 ms pass sleeps 50 ms and adds 80 to elapsedTime; a 120 ms pass
                // does not sleep and adds 120.
                if (!timingDisabled) {
                    long dt = System.currentTimeMillis() - lastUpdate;
                    elapsedTime += dt > 80L ? dt : 80L;
                    if (dt < 80L) {
                        try {
                            Thread.sleep(80L - dt);
                        } catch (Exception err) {
                        }
                    }
                }
            }
        }
        Midlet.midlet.destroyApp(true);
        Midlet.midlet = null;
    }

    /**
     * 1 completes the purchase; 0 resets ItemScript to state 0 in mode 0, or otherwise sets
     * pendingBack; the sending flag is cleared and the slot saved for every result.
     */
    public final void updateSmsPay(int result) {
        if (result == 1) {
            ItemScript.getInstance().completePurchase();
        } else if (result == 0) {
            if (ItemScript.getInstance().mode == 0) {
                ItemScript.getInstance().setState(0);
            } else {
                ItemScript.getInstance().pendingBack = true;
            }
        }
        ItemScript.sending = false;
        SaveData.saveSlot(SaveData.slot);
    }

    protected final void paint(Graphics g) {
        g.setFont(Layout.font);
        if (paused) {
            // After stop() the pause screen is no longer drawn, so a paused final frame paints
            // nothing.
            if (running) {
                DrawUtil.fillColorRect(g, 0, 0, 0, 640, 360);
                DrawUtil.drawText(g, "游戏暂停", 320, 180 - Layout.titleGap, 17, 16777215);
                DrawUtil.drawText(g, "按杀键继续", 320, 180, 17, 16777215);
                GameMenu.paintControls(g, lastHitKey);
                GameMenu.getInstance().paintHotkeys(g, lastHitKey);
            }
            return;
        }
        scene.paint(g);
        // The overlay is 16 columns by transitionParams[1] rows of cells, each filled with a black
        // square of the computed size centred in its cell.
        if (transitioning || forceTransition) {
            g.setClip(0, 0, 640, 360);
            g.setColor(0);
            int size = 0;
            for (int gx = 0; gx < 16; gx++) {
                for (int gy = 0; gy < transitionParams[1]; gy++) {
                    // Direction -1 starts each square at 0 and grows it toward full size, covering
                    // the scene; direction 1 starts at full size and shrinks it, revealing the
                    // scene.
                    switch (transitionParams[2]) {
                        case -1:
                            size = 0;
                            break;
                        case 1:
                            size = transitionParams[0];
                            break;
                    }
                    // The pattern chooses the order of the wave: 0 top-down by row, 1 bottom-up, 2
                    // left-right by column, 3 by 8 - gx, and 4 to 7 diagonals from half-sums; each
                    // result is clamped to 0..cell size. Example: pattern 0, direction -1,
                    // progress 10, row 3 gives 10 - 3 = 7.
                    switch (transitionParams[3]) {
                        case 0:
                            size += (gy - transitionParams[4]) * transitionParams[2];
                            if (size < 0) {
                                size = 0;
                            } else if (size > transitionParams[0]) {
                                size = transitionParams[0];
                            }
                            break;
                        case 1:
                            size += (transitionParams[1] - gy - transitionParams[4]) * transitionParams[2];
                            if (size < 0) {
                                size = 0;
                            } else if (size > transitionParams[0]) {
                                size = transitionParams[0];
                            }
                            break;
                        case 2:
                            size += (gx - transitionParams[4]) * transitionParams[2];
                            if (size < 0) {
                                size = 0;
                            } else if (size > transitionParams[0]) {
                                size = transitionParams[0];
                            }
                            break;
                        case 3:
                            size += (8 - gx - transitionParams[4]) * transitionParams[2];
                            if (size < 0) {
                                size = 0;
                            } else if (size > transitionParams[0]) {
                                size = transitionParams[0];
                            }
                            break;
                        case 4:
                            size += (((gx + gy) >> 1) - transitionParams[4]) * transitionParams[2];
                            if (size < 0) {
                                size = 0;
                            } else if (size > transitionParams[0]) {
                                size = transitionParams[0];
                            }
                            break;
                        case 5:
                            size += (((8 - gx) + gy >> 1) - transitionParams[4]) * transitionParams[2];
                            if (size < 0) {
                                size = 0;
                            } else if (size > transitionParams[0]) {
                                size = transitionParams[0];
                            }
                            break;
                        case 6:
                            size += (((gx + transitionParams[1]) - gy >> 1) - transitionParams[4]) * transitionParams[2];
                            if (size < 0) {
                                size = 0;
                            } else if (size > transitionParams[0]) {
                                size = transitionParams[0];
                            }
                            break;
                        case 7:
                            size += ((((8 - gx) + transitionParams[1]) - gy >> 1) - transitionParams[4]) * transitionParams[2];
                            if (size < 0) {
                                size = 0;
                            } else if (size > transitionParams[0]) {
                                size = transitionParams[0];
                            }
                            break;
                    }
                    // (cell - size) >> 1 centres the square; size 10 at gx 2, gy 1 is drawn at
                    // (95, 55).
                    g.fillRect(transitionParams[0] * gx + (transitionParams[0] - size >> 1), transitionParams[0] * gy + (transitionParams[0] - size >> 1), size, size);
                }
            }
            // Progress values 0, 2, ..., 40 are painted, 21 frames, and the next step to 42 ends
            // the transition.
            transitionParams[4] += 2;
            if (transitionParams[4] > 40) {
                transitioning = false;
            }
            // The clip is widened again so later painting is not confined to the screen rectangle.
            g.setClip(0, 0, 30000, 30000);
        }
    }

    /**
     * Clears only the buttonRegions flag under the press point. Flags set from ItemMenu.optionTable
     * stay until consumed.
     */
    private void releasePointer() {
        // Only the first matching region is cleared, mirroring hitRegions, which sets only the
        // first match.
        if (pointerX != -1 && pointerY != -1) {
            short[][] r = buttonRegions;
            for (byte i = 0; i < r.length; i++) {
                if (inRect(pointerX, pointerY, r[i][1], r[i][2], r[i][3], r[i][4])) {
                    keyState &= ~r[i][0];
                    break;
                }
            }
        }
        pointerX = -1;
        pointerY = -1;
        lastHitKey = -1;
    }

    private static boolean inRect(int px, int py, int rx, int ry, int rw, int rh) {
        // Edges are inclusive: a box at x 411 with width 77 accepts x from 411 to 488.
        if (px - rx >= 0 && px - rx <= rw && py - ry >= 0 && py - ry <= rh) {
            return true;
        }
        return false;
    }

    /**
     * Coordinates are kept so the release can clear the same region; the release position is not
     * used.
     */
    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        if (pointerX != -1 && pointerY != -1) {
            // The splash screen uses only the menu table; other scenes test buttonRegions, and the
            // item menu first tests its option table too, so one tap there can set two flags.
            if (scene == SplashScreen.getInstance()) {
                hitRegions(menuRegions);
                return;
            }
            if (scene == ItemMenu.getInstance()) {
                short[][] r = ItemMenu.optionTable;
                byte i = ItemMenu.getInstance().state;
                byte j = 0;
                // The loop stops at the first option under the tap, and what it does depends on
                // the menu state.
                while (j < r.length) {
                    if (!inRect(pointerX, pointerY, r[j][1], r[j][2], r[j][3], r[j][4])) {
                        j++;
                        continue;
                    }
                    switch (i) {
                        case 0:
                            ItemMenu.getInstance().selectItem(r[j][0]);
                            break;
                        case 1:
                            switch (ItemMenu.getInstance().state) {
                                case 0:
                                case 1:
                                case 2:
                                    // In state 1, a first tap on an option whose column 5 is
                                    // nonzero sends that option's flag; tapping the same option
                                    // again, or one with column 5 zero, sends 16 and resets
                                    // lastTapKey.
                                    if (lastTapKey != r[j][0] && r[j][5] != 0) {
                                        keyState |= r[j][0];
                                        lastTapKey = r[j][0];
                                    } else {
                                        keyState |= 16;
                                        lastTapKey = -100;
                                    }
                                    break;
                            }
                            break;
                        case 2:
                            keyState |= r[j][0];
                            break;
                        case 3:
                        case 4:
                            keyState |= r[j][0];
                            break;
                        case 5:
                            keyState |= r[j][0];
                            break;
                    }
                    break;
                }
                hitRegions(buttonRegions);
            } else {
                hitRegions(buttonRegions);
            }
        }
    }

    public final void pointerReleased(int x, int y) {
        releasePointer();
    }

    /**
     * The first region containing the press point wins; its flag is added to keyState and recorded
     * in lastHitKey, and the result tells whether any region matched.
     */
    private static boolean hitRegions(short[][] r) {
        for (byte i = 0; i < r.length; i++) {
            if (inRect(pointerX, pointerY, r[i][1], r[i][2], r[i][3], r[i][4])) {
                keyState |= r[i][0];
                lastHitKey = r[i][0];
                return true;
            }
        }
        return false;
    }
}
