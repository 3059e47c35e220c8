import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public byte mode;
    private byte[] mapData, attrData;
    private int hm;
    private int vm;
    private int hc;
    private int vc;
    public static byte bw;
    private static byte bh;
    public int pw;
    public int ph;
    public String nameA, nameB;
    private Image img0, img1;
    private static TileMap instance;
    private int px;
    private int py;
    private int bvw;
    private int bvh;
    private int vx;
    private int vy;
    private int fbvw;
    private int fbvh;
    private int cvw;
    private int cvh;
    private int marginX;
    private int marginY;
    private Graphics g;
    private Image buffer;
    private boolean isDirty = true;

    public final void releaseResources() {
        mapData = null;
        attrData = null;
        img0 = null;
        img1 = null;
        buffer = null;
        g = null;
    }

    /**
     * Only bits 0x80 and 0x40 matter: 0x80 alone gives 1, 0x40 alone 2, both 3, neither 0.
     */
    private static int getTransform(int operator) {
        if ((operator & 0x80) != 0) {
            return (operator & 0x40) != 0 ? 3 : 1;
        }
        return (operator & 0x40) != 0 ? 2 : 0;
    }

    /**
     * A full redraw runs after load, or when |dx| / fbvw + |dy| / fbvh exceeds 1, multiplied out
     * here to stay in integers. Otherwise only the tiles entering the buffer are drawn.
     */
    public final void moveTo(int destX, int destY) {
        // Determine if we should jump or scroll
        boolean shouldJump = isDirty || (Math.abs(destX - vx) * fbvh + Math.abs(destY - vy) * fbvw) > (fbvh * fbvw);
        
        if (shouldJump) {
            resetView(destX, destY);
            isDirty = false;
        } else {
            vx = destX;
            vy = destY;
            
            // 水平移动
            if (vx > px + marginX) {
                // px stays a multiple of bw. The column at (px + fbvw) / bw wraps to buffer x px %
                // fbvw, the slot of the column leaving on the left, so it is drawn before px
                // advances. For example, px 640 and fbvw 672 put tile column 82 at buffer x 640.
                while (vx > px + marginX) {
                    drawColumn((px + fbvw) / bw, getTileY(), getRowsLeft(), getOffsetX(), getOffsetY());
                    px += bw;
                }
            } else if (vx < px) {
                // Moving left, px steps back first, so the new leftmost column lands in its own
                // slot.
                do {
                    px -= bw;
                    drawColumn(getTileX(), getTileY(), getRowsLeft(), getOffsetX(), getOffsetY());
                } while (vx < px);
            }
            
            // 垂直移动
            if (vy > py + marginY) {
                while (vy > py + marginY) {
                    drawRow(getTileX(), (py + fbvh) / bh, getColumnsLeft(), getOffsetX(), getOffsetY());
                    py += bh;
                }
            } else if (vy < py) {
                do {
                    py -= bh;
                    drawRow(getTileX(), getTileY(), getColumnsLeft(), getOffsetX(), getOffsetY());
                } while (py > vy);
            }
        }
    }

    /**
     * Draws cvw tiles down from tileY. The first count tiles fill from offsetY to the buffer
     * bottom, and the rest wrap to the top from 0.
     */
    private void drawColumn(int tileX, int tileY, int count, int offsetX, int offsetY) {
        int i;
        for (i = 0; i < count; i++) {
            int drawY = offsetY + i * bh;
            drawTile(g, 0, tileY + i, tileX, offsetX, drawY);
            drawTile(g, 1, tileY + i, tileX, offsetX, drawY);
        }
        for (i = count; i < cvw; i++) {
            int drawY = (i - count) * bh;
            drawTile(g, 0, tileY + i, tileX, offsetX, drawY);
            drawTile(g, 1, tileY + i, tileX, offsetX, drawY);
        }
    }

    /**
     * Works like drawColumn across cvh tiles, wrapping at the buffer's right edge.
     */
    private void drawRow(int tileX, int tileY, int count, int offsetX, int offsetY) {
        int i;
        for (i = 0; i < count; i++) {
            int drawX = offsetX + i * bw;
            drawTile(g, 0, tileY, tileX + i, drawX, offsetY);
            drawTile(g, 1, tileY, tileX + i, drawX, offsetY);
        }
        for (i = count; i < cvh; i++) {
            int drawX = (i - count) * bw;
            drawTile(g, 0, tileY, tileX + i, drawX, offsetY);
            drawTile(g, 1, tileY, tileX + i, drawX, offsetY);
        }
    }

    private int getTileX() {
        return px / bw;
    }

    private int getTileY() {
        return py / bh;
    }

    /**
     * This is px's position inside the wrapping buffer. It stays tile-aligned because px and fbvw
     * are both multiples of bw.
     */
    private int getOffsetX() {
        return px % fbvw;
    }

    private int getOffsetY() {
        return py % fbvh;
    }

    /**
     * Counts whole tiles from px's buffer column to the right edge before wrapping. For example,
     * px 640, fbvw 672 and bw 16 give 2.
     */
    private int getColumnsLeft() {
        return (fbvw - px % fbvw) / bw;
    }

    private int getRowsLeft() {
        return (fbvh - py % fbvh) / bh;
    }

    public final void paint(Graphics target, int left, int top) {
        // x and y are where the view's top-left corner falls in the wrapping buffer. For example,
        // vx 700 gives x 28, so the first piece is 644 wide and clamped to 640, and the second is
        // -4 wide and skipped.
        int x = vx % fbvw;
        int y = vy % fbvh;
        // The buffer wraps around, so it is drawn in four pieces
        this.blit(target, buffer, x, y, fbvw - x, fbvh - y, 0, 0, 0);
        this.blit(target, buffer, 0, y, this.bvw - (fbvw - x), fbvh - y, 0, fbvw - x, 0);
        this.blit(target, buffer, x, 0, fbvw - x, this.bvh - (fbvh - y), 0, 0, fbvh - y);
        this.blit(target, buffer, 0, 0, this.bvw - (fbvw - x), this.bvh - (fbvh - y), 0, fbvw - x, fbvh - y);
    }

    public final void clearBuffer() {
        DrawUtil.fillColorRect(g, 0, 0, 0, fbvw, fbvh);
    }

    /**
     * Repaints all cvw rows by cvh columns at their wrapped positions, then snaps px and py down
     * to tile edges. For example, newX 37 gives px 32.
     */
    public final void resetView(int newX, int newY) {
        int startTileY = newY / bh;
        int startTileX = newX / bw;
        int maxY = startTileY + cvw;
        int maxX = startTileX + cvh;
        for (int y = startTileY; y < maxY; y++) {
            int drawY = bh * y % fbvh;
            for (int x = startTileX; x < maxX; x++) {
                int drawX = bw * x % fbvw;
                drawTile(g, 0, y, x, drawX, drawY);
                drawTile(g, 1, y, x, drawX, drawY);
            }
        }
        px = newX / bw * bw;
        py = newY / bh * bh;
        vx = newX;
        vy = newY;
    }

    private void blit(Graphics g, Image img, int srcX, int srcY, int w, int h, int dummy, int x, int y) {
        // A piece has no size when the view does not cross the buffer edge on that axis.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Clamp to the visible area
        if (w > this.bvw) {
            w = this.bvw;
        }
        if (h > this.bvh) {
            h = this.bvh;
        }
        DrawUtil.drawImageRegion(g, img, srcX, srcY, w, h, 0, x, y);
    }

    private TileMap() {
        // Initialize with default tile size
        bw = 16;
        bh = 16;
    }

    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    private void drawTile(Graphics g, int layer, int tileY, int tileX, int drawX, int drawY) {
        // Check bounds
        if (tileY < 0 || tileY >= vc || tileX < 0 || tileX >= hc) {
            return;
        }
        
        // Get tile data
        int index = tileY * hc + tileX;
        byte tile = 0;
        byte flip = 0;
        
        switch (layer) {
            case 0: // Background
                // Each cell holds two bytes, background then foreground.
                tile = mapData[(index << 1)];
                flip = tile;
                break;
            case 1: // Foreground
                tile = mapData[(index << 1) + 1];
                flip = tile;
                break;
        }
        // Low six bits hold the tile index, high two bits the flip flags
        tile = (byte) (tile & 0x3F);
        
        // Empty tile index (63)
        if (tile == 0x3F) {
            // The background layer draws solid black, the foreground draws nothing
            if (layer == 0) {
                g.setColor(0x000000);
                DrawUtil.fillColorRect(g, 0, drawX, drawY, bw, bh);
            }
            return;
        }
        
        // Calculate source position in tileset
        int tilesetWidth, tileIndex;
        Image currentTileset;
        
        switch (layer) {
            case 0: // Background
                tilesetWidth = hm;
                tileIndex = tile;
                currentTileset = img0;
                break;
            case 1: // Foreground
                tilesetWidth = vm;
                tileIndex = tile;
                currentTileset = img1;
                break;
            default:
                return;
        }
        
        // tilesetWidth is tiles per tileset row. For example, tile 21 with 8 per row gives sx 80
        // and sy 32.
        int sx = (tileIndex % tilesetWidth) * bw;
        int sy = (tileIndex / tilesetWidth) * bh;
        
        // Get flip flags
        int flipFlags = getTransform(flip & 0xFF);
        
        // Draw the tile from tileset (handles flipping)
        DrawUtil.drawImageClipped(g, currentTileset, sx, sy, bw, bh, flipFlags, drawX, drawY);
    }

    public final void load() {
        // Load both tileset images
        img0 = RandomUtil.loadImage("/m/" + nameA);
        img1 = RandomUtil.loadImage("/m/" + nameB);
        
        // The buffer is created once and reused across maps. isDirty forces a full redraw on the
        // next moveTo.
        if (buffer == null) {
            this.bvw = 640;
            this.bvh = 360;
            // Visible tiles, rounded, plus two extra tiles in each direction
            this.cvh = (this.bvw + (bw >> 1)) / bw + 2;
            this.cvw = (this.bvh + (bh >> 1)) / bh + 2;
            this.fbvw = this.cvh * bw;
            this.fbvh = this.cvw * bh;
            this.marginX = 2 * bw;
            this.marginY = 2 * bh;
            this.buffer = Image.createImage(this.fbvw, this.fbvh);
            this.g = this.buffer.getGraphics();
        }
        isDirty = true;
        
        // 加载地图数据文件
        final String s = "/m/" + mode + ".hy";
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(s));
            // The file holds width and height as unsigned bytes (0 to 255), then two map bytes per
            // cell, then one attribute byte per cell, row-major.
            this.hc = dis.readByte() & 255;
            this.vc = dis.readByte() & 255;
            bw = 16;
            bh = 16;
            this.pw = bw * this.hc;
            this.ph = bh * this.vc;
            this.mapData = new byte[(this.hc * this.vc) << 1];
            this.attrData = new byte[this.hc * this.vc];
            dis.readFully(this.mapData);
            dis.readFully(this.attrData);
            dis.close();
        } catch (Exception ignored) {}
        // Tiles per tileset row, counted from each image's width in 16-pixel tiles.
        hm = img0.getWidth() / 16;
        vm = img1.getWidth() / 16;
    }


    public final byte getCollision(int x, int y) {
        // x and y are in tiles, and -2 marks a cell outside the map.
        if (x < 0 || y < 0 || x >= hc || y >= vc) {
            return -2;
        }
        return attrData[y * hc + x];
    }

}
