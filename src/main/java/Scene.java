/*
 * Declares only the per-scene callbacks; which scene is current, and when each callback runs, is
 * decided in GameView.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameView runs: loadImages when it becomes current, update every tick, paint every
 * frame, release when the next scene takes over.
 */
public interface Scene {
    void loadImages();

    void release();

    void update();

    void paint(Graphics g);
}
