/*
 * Holds one shared Random and a 360-entry sine table built at class load, which both sin and cos
 * read. angle works from exact trigonometry instead, testing each whole degree against the
 * direction. readTable and readShortTable parse the same length-prefixed layout the game's data
 * resources use.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Random numbers, fixed-point trigonometry (scaled by 1024, angles in degrees with y pointing
 * down), image loading and the two table readers.
 */
public final class RandomUtil {
    private static final Random random = new Random();

    private static final short[] sines = new short[360];

    static {
        for (int i = 0; i < 360; i++) {
            // Rounded half up after scaling: sin 30° gives 512, sin 90° gives 1024.
            sines[i] = (short) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
    }

    private RandomUtil() {
    }

    /**
     * A random number from min to max, both included.
     */
    public static int nextInt(int min, int max) {
        // Example: nextInt(1, 6) is 1 plus Random.nextInt(6). max below min gives Random.nextInt a
        // non-positive bound, which throws.
        return min + random.nextInt(max - min + 1);
    }

    public static int sin(int angle) {
        // The double modulo keeps negative angles in range: -90 % 360 is -90, plus 360 is 270, and
        // 270 % 360 is 270.
        return sines[(angle % 360 + 360) % 360];
    }

    public static int cos(int angle) {
        // cos(0) reads sin(90), which is 1024.
        return sin(angle + 90);
    }

    /**
     * The direction of (dx, dy) in whole degrees 0..359, rounded to the nearest: 0 points right,
     * 90 down, 180 left, 270 up; (0, 0) gives 0. It is the degree whose half-degree bounds on
     * either side enclose the direction.
     */
    public static int angle(int dx, int dy) {
        for (int a = 0; a < 360; a++) {
            // For (1, 1), degree 45 is the first whose lower bound gives a positive side and whose
            // upper bound gives a negative one. For (0, 0) every side is 0, the second test never
            // holds, and the loop falls through to 0.
            if (side(a - 0.5, dx, dy) >= 0 && side(a + 0.5, dx, dy) < 0) {
                return a;
            }
        }
        return 0;
    }

    /**
     * Positive when (dx, dy) lies past the direction degrees, turning the way angles grow. The
     * table's 1024 steps are too coarse to tell on which side of a half degree some directions
     * lie, so this takes the exact sine.
     */
    private static double side(double degrees, int dx, int dy) {
        return Math.cos(Math.toRadians(degrees)) * dy - Math.sin(Math.toRadians(degrees)) * dx;
    }

    /**
     * Returns null when the image is missing or unreadable.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Table layout, shared by both readers: a short row count, then per row a short length and
     * that many values (bytes here, shorts in readShortTable).
     */
    public static byte[][] readTable(DataInputStream in) throws IOException {
        byte[][] rows = new byte[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new byte[in.readShort()];
            // Throws EOFException when the stream ends before the row is full.
            in.readFully(rows[i]);
        }
        return rows;
    }

    public static short[][] readShortTable(DataInputStream in) throws IOException {
        short[][] rows = new short[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new short[in.readShort()];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = in.readShort();
            }
        }
        return rows;
    }
}
