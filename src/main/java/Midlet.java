import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: shows the game canvas and runs its loop on a thread of its own.
 */
public final class Midlet extends MIDlet {
    public static Midlet midlet;

    protected void startApp() {
        midlet = this;
        GameView view = GameView.getInstance();
        Display.getDisplay(this).setCurrent(view);
        new Thread(view).start();
    }

    /**
     * The canvas pauses itself when it is hidden (GameView.hideNotify).
     */
    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
