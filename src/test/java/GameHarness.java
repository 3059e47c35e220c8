/*
 * Starts the emulator and the MIDlet once per JVM, since the started flag is static and shared by
 * every test class. Timing is turned off first so the loop runs unthrottled. The helpers act on
 * that single running loop: press and tap send events and wait for frames to pass. parked and held
 * stop the loop through GameView's private hidden flag, so that an event or a change of state
 * lands between updates. until and frames poll with a 20 s limit, and field and setField reach
 * private members by reflection.
 */
import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once per test class in the headless emulator and drives it with the
 * phone's key codes, as a player does.
 */
public abstract class GameHarness {
    /**
     * These are the MIDP key codes of the number keys 2, 8, 4, 6 and 5.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    /**
     * The number keys 1, 3, 7 and 9.
     */
    static final int KEY1 = 49, KEY3 = 51, KEY7 = 55, KEY9 = 57;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    @BeforeClass
    public static void startGame() throws Exception {
        if (started) {
            return;
        }
        started = true;
        GameView.setTimingDisabled(true);
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "640", "360", "Midlet"});
        long end = System.currentTimeMillis() + 20000;
        // Two frames show the loop is really running, not just that the MIDlet exists.
        while (Midlet.midlet == null || GameView.frameCount < 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(10);
        }
    }

    static GameView view() {
        return GameView.getInstance();
    }

    /**
     * Waits until the game loop has run n more updates.
     */
    static void frames(int n) {
        int target = GameView.frameCount + n;
        long end = System.currentTimeMillis() + 20000;
        while (GameView.frameCount < target) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop stopped");
            }
            // Busy-waits with yield, so the check reacts on the next frame.
            Thread.yield();
        }
    }

    /**
     * Presses and releases a key, letting the game run a few updates in between and after.
     */
    static void press(int key) {
        parked(() -> view().keyPressed(key));
        frames(3);
        parked(() -> view().keyReleased(key));
        frames(3);
    }

    /**
     * Runs a key event between two updates: the loop, unthrottled here, would otherwise race
     * the event over GameView.keyState.
     */
    static void parked(Runnable event) {
        try {
            Object hidden = field(GameView.class, null, "hidden");
            // Once hidden, the loop stops advancing; the wait ends when frameCount stays the same
            // across a 2 ms sleep.
            setField(GameView.class, null, "hidden", true);
            for (int last = -1; last != GameView.frameCount; ) {
                last = GameView.frameCount;
                Thread.sleep(2);
            }
            event.run();
            // Restores whatever hidden was before, so a held loop stays held.
            setField(GameView.class, null, "hidden", hidden);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    static void tap(int x, int y) {
        view().pointerPressed(x, y);
        frames(3);
        view().pointerReleased(x, y);
        frames(3);
    }

    static Object field(Class<?> c, Object o, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void setField(Class<?> c, Object o, String name, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Runs change with the game loop held (as while the canvas is hidden), so neither update nor
     * paint sees it half done.
     */
    static void held(java.util.concurrent.Callable<Object> change) throws Exception {
        setField(GameView.class, null, "hidden", true);
        // A fixed 100 ms stands in for watching the frame count; any update already running
        // finishes within it.
        Thread.sleep(100);
        change.call();
        setField(GameView.class, null, "hidden", false);
        // Three frames let the resumed loop pick up the change before the caller goes on.
        frames(3);
    }

    static Object scene() throws Exception {
        return field(GameView.class, view(), "scene");
    }

    /**
     * Boots through the splash screens (answering the music question with answerKey) to the
     * title menu, or just waits for the title menu when the game is already past the splash.
     */
    static void toTitleMenu(int answerKey) throws Exception {
        // The splash shows the music question in state 2 and a prompt in state 3, which KEY1
        // answers.
        if (scene() == SplashScreen.getInstance()) {
            until("the music question", () -> field(SplashScreen.class, null, "state").equals(2));
            press(answerKey);
            until("the prompt", () -> field(SplashScreen.class, null, "state").equals(3));
            press(KEY1);
        }
        until("the title menu", () -> scene() == ItemMenu.getInstance());
    }

    /**
     * Runs the game until the condition holds, failing after a few seconds.
     */
    static void until(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never reached: " + what);
            }
            Thread.sleep(1);
        }
    }
}
