/*
 * Lets an enemy whose frames are composites draw each frame as several rects and take its hit box
 * from the first of them. loadFrames reads the set file a second time after loadSet, skipping
 * Actor's three tables, and resolves every sequence entry into its rect list once, so drawing
 * needs no lookup through the built table. Enemies of one kind share frames by reference, the same
 * way shareSet shares the other tables.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A fighter of type 6 whose frames are built of several rects. Its set file holds a fourth short
 * table after the three of Actor: one row per built frame, listing the rects drawn for it (the
 * first one carries the hit box). Its sequences number built frames; frames[seq][i] is the rect
 * list of frame i of sequence seq.
 */
public class FrameSet extends Fighter {
    public short[][][] frames;

    /**
     * Reads the built frames of the set file name (see Actor.loadSet) and ties them to the
     * sequences.
     */
    public final void loadFrames(String name) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(name).append(".hy").toString()));
            // Skips the rects, sequences and info tables that loadSet has already read.
            RandomUtil.readShortTable(in);
            RandomUtil.readShortTable(in);
            RandomUtil.readShortTable(in);
            short[][] built = RandomUtil.readShortTable(in);
            in.close();
            // Needs sequences from loadSet, so loadFrames must run after it.
            frames = new short[sequences.length][][];
            for (int seq = 0; seq < sequences.length; seq++) {
                frames[seq] = new short[sequences[seq].length][];
                for (int i = 0; i < frames[seq].length; i++) {
                    // Keeps a reference to the built row, not a copy.
                    frames[seq][i] = built[sequences[seq][i]];
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void drawFrame(Graphics g, int seq, int frame, int x, int y) {
        // Rects are drawn in list order, so later ones cover earlier ones.
        for (int i = 0; i < frames[seq][frame].length; i++) {
            drawRect(g, frames[seq][frame][i], x - GameState.cameraX, y - GameState.cameraY, 0);
        }
    }

    public int frameBox(int seq, int frame, int edge) {
        // The hit box is taken from columns 6..9 of the first rect only.
        return rects[frames[seq][frame][0]][6 + edge];
    }
}
