/*
 * Keeps the single started MIDlet in a static, so startApp sets up only once. It makes the
 * GameView singleton current and starts a thread on its run loop. destroyApp stops the view, then
 * tells the host the MIDlet is finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: shows the game canvas and runs its loop on a thread of its own.
 */
public final class Midlet extends MIDlet {
    public static Midlet midlet;

    /**
     * Called again on every resume, which carries on with the loop already running.
     */
    protected void startApp() {
        if (midlet != null) {
            return;
        }
        midlet = this;
        GameView view = GameView.getInstance();
        Display.getDisplay(this).setCurrent(view);
        // The loop runs off the host's callback thread, so startApp returns at once.
        new Thread(view).start();
    }

    /**
     * The canvas pauses itself when it is hidden (GameView.hideNotify).
     */
    protected void pauseApp() {
    }

    /**
     * Stops the loop when the host ends the MIDlet; the loop itself calls this once it has ended.
     */
    public void destroyApp(boolean unconditional) {
        GameView.getInstance().stop();
        notifyDestroyed();
    }
}
