import javax.microedition.lcdui.Graphics;

/**
 * The in-game scene.
 */
public final class GameState implements Scene {
    private static GameState instance;
    public static int cameraX;
    public static int cameraY;
    public static boolean dialogOpen;
    public static Actor[] fighters = new Actor[0];
    public static int fighterCount;
    public static char[][] loadingTips = {"".toCharArray()};
    public static int tipIndex;
    public static short[][] mapMarkers = new short[0][];
    public static boolean mapOpen;
    public static boolean questPanelOpen;
    public static boolean scriptRunning;
    public static boolean shopOpen;
    public static boolean titleVisible;

    private GameState() {
    }

    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    public final void start(int step) {
    }

    public final void setState(int state) {
    }

    public static void reset() {
    }

    public static void clearInput() {
        GameView.keyState = 0;
    }

    public final void addPopup(int time, int numberSet, int value, int x, int y, int dx, int dy) {
    }

    public final void loadImages() {
    }

    public final void release() {
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
    }
}
