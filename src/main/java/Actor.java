/*
 * Loads a sprite set, an image plus its table file, and draws its frames. A sequence row maps
 * frame positions to rect indices, and every draw goes through drawRect, which checks the rect
 * index. Subclasses read frames only through sequences and rects. loadSet must run, or shareSet
 * must copy another set, before any draw or box query, because rects, sequences and bounds stay
 * null until then.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite set: one image and its table file (the image's path plus ".hy"), shared by Animation,
 * IconSheet and the fighters. The table file holds three short tables (see RandomUtil):
 * rects, one row per frame: source x, y, width, height, draw offset x, y, then the frame's hit
 * box top, bottom, left, right (relative to the position it is drawn at);
 * sequences, one row per sequence: its frame numbers;
 * info, one row: frame delay in ticks, then the body bounds 0..7 (0..3 the feet box that walks
 * against walls, 4..7 the body box that hits are tested against: top, bottom, left, right).
 */
public class Actor {
    public int x;
    public int y;
    public byte type;
    public short[][] sequences;
    /**
     * Stays 1 when the table file fails to read, so sequenceDuration then equals the frame count.
     */
    public int frameDelay = 1;
    protected Image image;
    protected short[][] rects;
    protected short[] bounds;

    public static Actor load(String name) {
        Actor actor = new Actor();
        actor.loadSet(name);
        return actor;
    }

    /**
     * Reads the image and the table file of name; a path without a leading slash is taken from
     * the root as well.
     */
    protected final void loadSet(String name) {
        if (!name.startsWith("/")) {
            // Class.getResourceAsStream resolves a name without a leading slash against the
            // class's package. The slash makes it resolve from the root, so "u/hud" and "/u/hud"
            // load the same files.
            name = new StringBuffer().append("/").append(name).toString();
        }
        image = RandomUtil.loadImage(name);
        try {
            // The table file is the image path plus ".hy", e.g. "/u/hud" reads "/u/hud.hy".
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(name).append(".hy").toString()));
            rects = RandomUtil.readShortTable(in);
            sequences = RandomUtil.readShortTable(in);
            short[] info = RandomUtil.readShortTable(in)[0];
            in.close();
            frameDelay = info[0];
            bounds = new short[8];
            // At most 8 bounds are copied from info[1] on. An info row of 6 entries copies 5
            // bounds and leaves bounds 5..7 at 0.
            System.arraycopy(info, 1, bounds, 0, info.length - 1 < 8 ? info.length - 1 : 8);
        } catch (IOException ex) {
            // A failed read keeps whatever was assigned before the failure, so bounds can still be
            // null here.
            ex.printStackTrace();
        }
    }

    /**
     * Shares the sprite data of another set, so many fighters can use one loaded set.
     */
    protected final void shareSet(Actor other) {
        // Only references are copied, so the sets share the same arrays, and a change to one set's
        // tables shows in every set sharing them.
        image = other.image;
        rects = other.rects;
        sequences = other.sequences;
        frameDelay = other.frameDelay;
        bounds = other.bounds;
    }

    /**
     * The one drawing routine of every sprite set: frame rect at (x, y) plus its offset, with a
     * DrawUtil transform, inside DrawUtil's clip.
     */
    public final void drawRect(Graphics g, int rect, int x, int y, int transform) {
        // A missing image or an out-of-range rect index draws nothing instead of throwing. The seq
        // and frame indices used by callers are not checked here.
        if (image == null || rect < 0 || rect >= rects.length) {
            return;
        }
        short[] r = rects[rect];
        // Columns 4 and 5 of the rect row shift the draw point, so frames of different sizes line
        // up on one anchor.
        DrawUtil.drawImageRegion(g, image, r[0], r[1], r[2], r[3], transform, x + r[4], y + r[5]);
    }

    /**
     * Draws frame number frame of sequence seq at a world position, offset by the camera.
     */
    public void drawFrame(Graphics g, int seq, int frame, int x, int y) {
        // Subtracting the camera turns world coordinates into screen coordinates. frame must lie
        // within the sequence.
        drawRect(g, sequences[seq][frame], x - GameState.cameraX, y - GameState.cameraY, 0);
    }

    /**
     * One edge of a frame's hit box: 0 top, 1 bottom, 2 left, 3 right.
     */
    public int frameBox(int seq, int frame, int edge) {
        // Columns 6..9 of the frame's rect hold its hit box edges.
        return rects[sequences[seq][frame]][6 + edge];
    }

    public int frameCount(int seq) {
        return sequences[seq].length;
    }

    public int sequenceDuration(int seq) {
        // For example, 4 frames at frameDelay 3 last 12 ticks. Fighter.shoot uses this as the
        // length of an attack pose.
        return frameCount(seq) * frameDelay;
    }
}
