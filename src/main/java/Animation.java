/*
 * Plays one sequence of a sprite set in screen coordinates, with no camera offset, keeping its own
 * frame position and tick counter. setFrame picks the sequence and rewinds it. update then plays
 * it once, or advanceFrame loops it, and draw paints the current frame. paint and paintTransformed
 * bypass sequences and draw a rect index directly.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A sprite set drawn on the screen: paint draws one of its frame rects, draw plays a sequence at
 * (x, y). frame is the position in the playing sequence, and finished turns 1 once update has
 * played it through.
 */
public final class Animation extends Actor {
    public int frame;
    public int finished;
    public short spriteId;
    public byte animMode;
    private int sequence;
    /**
     * Calls since the last frame step, reset by setFrame.
     */
    private int tick;

    public static Animation load(String name) {
        Animation animation = new Animation();
        animation.loadSet(name);
        return animation;
    }

    public final void draw(Graphics g) {
        // Uses x and y as screen coordinates, unlike Actor.drawFrame, which subtracts the camera.
        drawRect(g, sequences[sequence][frame], x, y, 0);
    }

    /**
     * Steps once every frameDelay calls and stops on the last frame, setting finished.
     */
    public final void update() {
        // With frameDelay 3 the frame advances on every third call. A delay of 0 or less steps on
        // every call.
        if (++tick >= frameDelay) {
            tick = 0;
            if (frame < sequences[sequence].length - 1) {
                frame++;
            } else {
                // The frame stays on the last one, and finished stays 1 until setFrame is called.
                finished = 1;
            }
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Steps like update but loops over the sequence.
     */
    public final void advanceFrame() {
        if (++tick >= frameDelay) {
            tick = 0;
            // Wraps round: with 4 frames, frame 3 steps back to 0. finished is never set here.
            frame = (frame + 1) % sequences[sequence].length;
        }
    }

    /**
     * Plays sequence i from its start.
     */
    public final void setFrame(int i) {
        sequence = i;
        frame = 0;
        finished = 0;
        tick = 0;
    }

    public final void paint(Graphics g, int rect, int x, int y) {
        drawRect(g, rect, x, y, 0);
    }

    public final void paintTransformed(Graphics g, int rect, int x, int y, int transform) {
        drawRect(g, rect, x, y, transform);
    }
}
