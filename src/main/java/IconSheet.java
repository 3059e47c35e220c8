/*
 * Loads a named sprite set into a new sheet; paint then draws frame rect index at x, y through
 * Actor's drawRect.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The item and skill icons: a sprite set whose frame rects are the icons.
 */
public final class IconSheet extends Actor {
    public static IconSheet load(String name) {
        IconSheet sheet = new IconSheet();
        sheet.loadSet(name);
        return sheet;
    }

    public final void paint(Graphics g, int index, int x, int y) {
        drawRect(g, index, x, y, 0);
    }
}
