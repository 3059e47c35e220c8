import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public byte mode;
    private byte[] mapData, attrData;
    private int backTilesPerRow;
    private int foreTilesPerRow;
    private int mapColumns;
    private int mapRows;
    public static byte tileWidth;
    private static byte tileHeight;
    public int pixelWidth;
    public int pixelHeight;
    public String nameA, nameB;
    private Image backTileset, foreTileset;
    private static TileMap instance;
    private int bufferX;
    private int bufferY;
    private int viewWidth;
    private int viewHeight;
    private int viewX;
    private int viewY;
    private int bufferWidth;
    private int bufferHeight;
    private int bufferRows;
    private int bufferColumns;
    private int marginX;
    private int marginY;
    private Graphics g;
    private Image buffer;
    private boolean isDirty = true;

    public final void releaseResources() {
        mapData = null;
        attrData = null;
        backTileset = null;
        foreTileset = null;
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
     * A full redraw runs after load, or when |dx| / bufferWidth + |dy| / bufferHeight exceeds 1,
     * multiplied out here to stay in integers. Otherwise only the tiles entering the buffer are
     * drawn.
     */
    public final void moveTo(int destX, int destY) {
        // Determine if we should jump or scroll
        boolean shouldJump = isDirty || (Math.abs(destX - viewX) * bufferHeight + Math.abs(destY - viewY) * bufferWidth) > (bufferHeight * bufferWidth);
        
        if (shouldJump) {
            resetView(destX, destY);
            isDirty = false;
        } else {
            viewX = destX;
            viewY = destY;
            
            // 水平移动
            if (viewX > bufferX + marginX) {
                // bufferX stays a multiple of tileWidth. The column at (bufferX + bufferWidth) /
                // tileWidth wraps to buffer x bufferX % bufferWidth, the slot of the column leaving
                // on the left, so it is drawn before bufferX advances. For example, bufferX 640 and
                // bufferWidth 672 put tile column 82 at buffer x 640.
                while (viewX > bufferX + marginX) {
                    drawColumn((bufferX + bufferWidth) / tileWidth, getTileY(), getRowsLeft(), getOffsetX(), getOffsetY());
                    bufferX += tileWidth;
                }
            } else if (viewX < bufferX) {
                // Moving left, bufferX steps back first, so the new leftmost column lands in its
                // own slot.
                do {
                    bufferX -= tileWidth;
                    drawColumn(getTileX(), getTileY(), getRowsLeft(), getOffsetX(), getOffsetY());
                } while (viewX < bufferX);
            }
            
            // 垂直移动
            if (viewY > bufferY + marginY) {
                while (viewY > bufferY + marginY) {
                    drawRow(getTileX(), (bufferY + bufferHeight) / tileHeight, getColumnsLeft(), getOffsetX(), getOffsetY());
                    bufferY += tileHeight;
                }
            } else if (viewY < bufferY) {
                do {
                    bufferY -= tileHeight;
                    drawRow(getTileX(), getTileY(), getColumnsLeft(), getOffsetX(), getOffsetY());
                } while (bufferY > viewY);
            }
        }
    }

    /**
     * Draws bufferRows tiles down from tileY. The first count tiles fill from offsetY to the buffer
     * bottom, and the rest wrap to the top from 0.
     */
    private void drawColumn(int tileX, int tileY, int count, int offsetX, int offsetY) {
        int i;
        for (i = 0; i < count; i++) {
            int drawY = offsetY + i * tileHeight;
            drawTile(g, 0, tileY + i, tileX, offsetX, drawY);
            drawTile(g, 1, tileY + i, tileX, offsetX, drawY);
        }
        for (i = count; i < bufferRows; i++) {
            int drawY = (i - count) * tileHeight;
            drawTile(g, 0, tileY + i, tileX, offsetX, drawY);
            drawTile(g, 1, tileY + i, tileX, offsetX, drawY);
        }
    }

    /**
     * Works like drawColumn across bufferColumns tiles, wrapping at the buffer's right edge.
     */
    private void drawRow(int tileX, int tileY, int count, int offsetX, int offsetY) {
        int i;
        for (i = 0; i < count; i++) {
            int drawX = offsetX + i * tileWidth;
            drawTile(g, 0, tileY, tileX + i, drawX, offsetY);
            drawTile(g, 1, tileY, tileX + i, drawX, offsetY);
        }
        for (i = count; i < bufferColumns; i++) {
            int drawX = (i - count) * tileWidth;
            drawTile(g, 0, tileY, tileX + i, drawX, offsetY);
            drawTile(g, 1, tileY, tileX + i, drawX, offsetY);
        }
    }

    private int getTileX() {
        return bufferX / tileWidth;
    }

    private int getTileY() {
        return bufferY / tileHeight;
    }

    /**
     * This is bufferX's position inside the wrapping buffer. It stays tile-aligned because bufferX
     * and bufferWidth are both multiples of tileWidth.
     */
    private int getOffsetX() {
        return bufferX % bufferWidth;
    }

    private int getOffsetY() {
        return bufferY % bufferHeight;
    }

    /**
     * Counts whole tiles from bufferX's buffer column to the right edge before wrapping. For
     * example, bufferX 640, bufferWidth 672 and tileWidth 16 give 2.
     */
    private int getColumnsLeft() {
        return (bufferWidth - bufferX % bufferWidth) / tileWidth;
    }

    private int getRowsLeft() {
        return (bufferHeight - bufferY % bufferHeight) / tileHeight;
    }

    public final void paint(Graphics target, int left, int top) {
        // x and y are where the view's top-left corner falls in the wrapping buffer. For example,
        // viewX 700 gives x 28, so the first piece is 644 wide and clamped to 640, and the second
        // is -4 wide and skipped.
        int x = viewX % bufferWidth;
        int y = viewY % bufferHeight;
        // The buffer wraps around, so it is drawn in four pieces
        this.blit(target, buffer, x, y, bufferWidth - x, bufferHeight - y, 0, 0, 0);
        this.blit(target, buffer, 0, y, this.viewWidth - (bufferWidth - x), bufferHeight - y, 0, bufferWidth - x, 0);
        this.blit(target, buffer, x, 0, bufferWidth - x, this.viewHeight - (bufferHeight - y), 0, 0, bufferHeight - y);
        this.blit(target, buffer, 0, 0, this.viewWidth - (bufferWidth - x), this.viewHeight - (bufferHeight - y), 0, bufferWidth - x, bufferHeight - y);
    }

    public final void clearBuffer() {
        DrawUtil.fillColorRect(g, 0, 0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Repaints all bufferRows rows by bufferColumns columns at their wrapped positions, then snaps
     * bufferX and bufferY down to tile edges. For example, newX 37 gives bufferX 32.
     */
    public final void resetView(int newX, int newY) {
        int startTileY = newY / tileHeight;
        int startTileX = newX / tileWidth;
        int maxY = startTileY + bufferRows;
        int maxX = startTileX + bufferColumns;
        for (int y = startTileY; y < maxY; y++) {
            int drawY = tileHeight * y % bufferHeight;
            for (int x = startTileX; x < maxX; x++) {
                int drawX = tileWidth * x % bufferWidth;
                drawTile(g, 0, y, x, drawX, drawY);
                drawTile(g, 1, y, x, drawX, drawY);
            }
        }
        bufferX = newX / tileWidth * tileWidth;
        bufferY = newY / tileHeight * tileHeight;
        viewX = newX;
        viewY = newY;
    }

    private void blit(Graphics g, Image img, int srcX, int srcY, int w, int h, int dummy, int x, int y) {
        // A piece has no size when the view does not cross the buffer edge on that axis.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Clamp to the visible area
        if (w > this.viewWidth) {
            w = this.viewWidth;
        }
        if (h > this.viewHeight) {
            h = this.viewHeight;
        }
        DrawUtil.drawImageRegion(g, img, srcX, srcY, w, h, 0, x, y);
    }

    private TileMap() {
        // Initialize with default tile size
        tileWidth = 16;
        tileHeight = 16;
    }

    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    private void drawTile(Graphics g, int layer, int tileY, int tileX, int drawX, int drawY) {
        // Check bounds
        if (tileY < 0 || tileY >= mapRows || tileX < 0 || tileX >= mapColumns) {
            return;
        }
        
        // Get tile data
        int index = tileY * mapColumns + tileX;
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
                DrawUtil.fillColorRect(g, 0, drawX, drawY, tileWidth, tileHeight);
            }
            return;
        }
        
        // Calculate source position in tileset
        int tilesetWidth, tileIndex;
        Image currentTileset;
        
        switch (layer) {
            case 0: // Background
                tilesetWidth = backTilesPerRow;
                tileIndex = tile;
                currentTileset = backTileset;
                break;
            case 1: // Foreground
                tilesetWidth = foreTilesPerRow;
                tileIndex = tile;
                currentTileset = foreTileset;
                break;
            default:
                return;
        }
        
        // tilesetWidth is tiles per tileset row. For example, tile 21 with 8 per row gives sx 80
        // and sy 32.
        int sx = (tileIndex % tilesetWidth) * tileWidth;
        int sy = (tileIndex / tilesetWidth) * tileHeight;
        
        // Get flip flags
        int flipFlags = getTransform(flip & 0xFF);
        
        // Draw the tile from tileset (handles flipping)
        DrawUtil.drawImageClipped(g, currentTileset, sx, sy, tileWidth, tileHeight, flipFlags, drawX, drawY);
    }

    public final void load() {
        // Load both tileset images
        backTileset = RandomUtil.loadImage("/m/" + nameA);
        foreTileset = RandomUtil.loadImage("/m/" + nameB);
        
        // The buffer is created once and reused across maps. isDirty forces a full redraw on the
        // next moveTo.
        if (buffer == null) {
            this.viewWidth = 640;
            this.viewHeight = 360;
            // Visible tiles, rounded, plus two extra tiles in each direction
            this.bufferColumns = (this.viewWidth + (tileWidth >> 1)) / tileWidth + 2;
            this.bufferRows = (this.viewHeight + (tileHeight >> 1)) / tileHeight + 2;
            this.bufferWidth = this.bufferColumns * tileWidth;
            this.bufferHeight = this.bufferRows * tileHeight;
            this.marginX = 2 * tileWidth;
            this.marginY = 2 * tileHeight;
            this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
            this.g = this.buffer.getGraphics();
        }
        isDirty = true;
        
        // 加载地图数据文件
        final String s = "/m/" + mode + ".hy";
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(s));
            // The file holds width and height as unsigned bytes (0 to 255), then two map bytes per
            // cell, then one attribute byte per cell, row-major.
            this.mapColumns = dis.readByte() & 255;
            this.mapRows = dis.readByte() & 255;
            tileWidth = 16;
            tileHeight = 16;
            this.pixelWidth = tileWidth * this.mapColumns;
            this.pixelHeight = tileHeight * this.mapRows;
            this.mapData = new byte[(this.mapColumns * this.mapRows) << 1];
            this.attrData = new byte[this.mapColumns * this.mapRows];
            dis.readFully(this.mapData);
            dis.readFully(this.attrData);
            dis.close();
        } catch (Exception ignored) {}
        // Tiles per tileset row, counted from each image's width in 16-pixel tiles.
        backTilesPerRow = backTileset.getWidth() / tileWidth;
        foreTilesPerRow = foreTileset.getWidth() / tileWidth;
    }


    public final byte getCollision(int x, int y) {
        // x and y are in tiles, and -2 marks a cell outside the map.
        if (x < 0 || y < 0 || x >= mapColumns || y >= mapRows) {
            return -2;
        }
        return attrData[y * mapColumns + x];
    }

}
