/*
 * Plays one animation from a TileResources set in GameCanvas.tileResources, drawing image regions
 * from GameCanvas.images into GameCanvas.graphics. An entry is a run of cells, and each cell names
 * a frame along with a hold count, flip bits and an offset. Each frame is a run of parts, and each
 * part names a tile (an image region) with its own flip bits and offset. Set tileSetIndex and
 * imageIndex, then call setEntry, before choosing or drawing frames, because cursor positions
 * count from the entry start. Each draw renders every part of the current frame, then advances the
 * timing and sets done at the entry's end.
 */
import javax.microedition.lcdui.Graphics;

final class TileRenderer {
    int tileSetIndex;
    /**
     * Set once the cursor has tried to move past the entry's last cell; setEntry clears it.
     */
    boolean done = false;
    /**
     * False mirrors the whole animation horizontally.
     */
    boolean unmirrored = true;
    int imageIndex;
    /**
     * Width of the first part's tile; only seekFrame fills it in.
     */
    int firstTileWidth;
    /**
     * Scratch values for the part being drawn. After mirroring and the added offset, dx and dy are
     * the screen position.
     */
    int dx;
    int dy;
    int anchor;
    int entryIndex;
    /**
     * Cells advanced since setEntry; setFrame does not reset it.
     */
    int cellsPlayed;
    /**
     * Index into cellBytes. The current entry covers cells up to, but not including, endCursor.
     */
    int cursor;
    int endCursor;
    /**
     * Parts of the current frame, from partStart up to but not including partEnd.
     */
    int partStart;
    int partEnd;
    int tileId;
    int frameId;
    int partIndex;
    /**
     * Draws made of the current cell, and how many the cell allows before the next one loads.
     */
    int repeatCount;
    int repeatLimit;
    int cellFlip;
    int partFlip;
    /**
     * Makes the next draw advance one cell whatever repeatLimit says; that draw clears it.
     */
    boolean advancePending = false;

    /**
     * Selects an animation entry and loads its first cell. The entry spans entryOffsets[entry] up
     * to entryOffsets[entry + 1], so entry must be below entryCount.
     */
    final void setEntry(int entry) {
        done = false;
        this.entryIndex = entry;
        this.cursor = GameCanvas.tileResources[this.tileSetIndex].entryOffsets[this.entryIndex] & 0xFFFF;
        this.cellsPlayed = 0;
        this.endCursor = GameCanvas.tileResources[this.tileSetIndex].entryOffsets[this.entryIndex + 1] & 0xFFFF;
        loadFrame();
    }

    /**
     * The frame number is the low 13 bits of the cell's first two bytes. The top 3 bits of byte 1
     * are the cell's flip bits.
     */
    private void loadFrame() {
        this.frameId = ((GameCanvas.tileResources[this.tileSetIndex].cellBytes[this.cursor * GameCanvas.tileResources[this.tileSetIndex].cellSize] & 255) | ((GameCanvas.tileResources[this.tileSetIndex].cellBytes[this.cursor * GameCanvas.tileResources[this.tileSetIndex].cellSize + 1] & 255) << 8)) & 8191;
        // The all-ones frame number 8191 marks a jump: byte 2 gives a target cell counted from the
        // entry start, and the target's frame is used. For example, an entry starting at cell 40
        // with byte 2 = 3 moves the cursor to 43.
        if (this.frameId == 8191) {
            this.cursor = (GameCanvas.tileResources[this.tileSetIndex].entryOffsets[this.entryIndex] & 0xFFFF) + (GameCanvas.tileResources[this.tileSetIndex].cellBytes[this.cursor * GameCanvas.tileResources[this.tileSetIndex].cellSize + 2] & 255);
            this.frameId = ((GameCanvas.tileResources[this.tileSetIndex].cellBytes[this.cursor * GameCanvas.tileResources[this.tileSetIndex].cellSize] & 255) | ((GameCanvas.tileResources[this.tileSetIndex].cellBytes[this.cursor * GameCanvas.tileResources[this.tileSetIndex].cellSize + 1] & 255) << 8)) & 8191;
        }

        // repeatCount restarts with each loaded cell. The hold byte below is read after any jump,
        // so it comes from the target cell.
        this.repeatCount = 0;
        // frameOffsets holds frameCount + 1 sums, so frameId + 1 is in range for any frame below
        // frameCount.
        this.partStart = GameCanvas.tileResources[this.tileSetIndex].frameOffsets[this.frameId] & 0xFFFF;
        this.partEnd = GameCanvas.tileResources[this.tileSetIndex].frameOffsets[this.frameId + 1] & 0xFFFF;
        // Byte 2 of the cell is how many extra draws the frame stays up. Zero becomes -1, which
        // holds the frame until an advance is pending.
        this.repeatLimit = GameCanvas.tileResources[this.tileSetIndex].cellBytes[this.cursor * GameCanvas.tileResources[this.tileSetIndex].cellSize + 2] & 255;
        if (this.repeatLimit == 0) {
            this.repeatLimit = -1;
        }

    }

    /**
     * Moves to cell i of the current entry and loads it, leaving done and cellsPlayed alone. i
     * must stay below the entry's cell count.
     */
    final void setFrame(int i) {
        this.cursor = (GameCanvas.tileResources[this.tileSetIndex].entryOffsets[this.entryIndex] & 0xFFFF) + i;
        loadFrame();
    }

    /**
     * Like setFrame, but also caches the first part's tile index and reads the byte three from
     * the end of that tile record, its width, into firstTileWidth.
     */
    final void seekFrame(int i) {
        this.cursor = (GameCanvas.tileResources[this.tileSetIndex].entryOffsets[this.entryIndex] & 0xFFFF) + i;
        loadFrame();
        this.partIndex = this.partStart;
        this.tileId = ((GameCanvas.tileResources[this.tileSetIndex].partBytes[this.partIndex * GameCanvas.tileResources[this.tileSetIndex].partSize] & 255) | ((GameCanvas.tileResources[this.tileSetIndex].partBytes[this.partIndex * GameCanvas.tileResources[this.tileSetIndex].partSize + 1] & 255) << 8)) & 8191;
        this.firstTileWidth = GameCanvas.tileResources[this.tileSetIndex].tileBytes[this.tileId * GameCanvas.tileResources[this.tileSetIndex].tileSize + GameCanvas.tileResources[this.tileSetIndex].tileSize - 3] & 255;
    }

    /**
     * Position of the current cell within its entry, the reverse of setFrame.
     */
    final int getFrameOffset() {
        // For example, an entry starting at cell 40 with the cursor at 43 gives 3.
        return this.cursor - (GameCanvas.tileResources[this.tileSetIndex].entryOffsets[this.entryIndex] & 0xFFFF);
    }

    /**
     * Draws the current frame offset to (x, y), then advances the timing. With useClip, parts
     * wholly outside the current clip are skipped.
     */
    final void draw(int x, int y, boolean useClip) {
        drawFrames(x, y, useClip);
    }

    /**
     * Draws at (x, y) without the clip test.
     */
    final void drawAt(int x, int y) {
        drawFlagged(x, y, false, false);
    }

    final void drawFlagged(int x, int y, boolean useClip, boolean altPalette) {
        drawFrames(x, y, false);
    }

    private void drawFrames(int offsetX, int offsetY, boolean useClip) {
        // partIndex doubles as the loop counter, so after a draw it equals partEnd.
        this.partIndex = this.partStart;
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        boolean visible = true;
        // The clip is read once per draw, before any part is drawn.
        if (useClip) {
            clipX = GameCanvas.graphics.getClipX();
            clipY = GameCanvas.graphics.getClipY();
            clipW = GameCanvas.graphics.getClipWidth();
            clipH = GameCanvas.graphics.getClipHeight();
        }

        while (this.partIndex < this.partEnd) {
            // The tile id is the low 13 bits. The high 3 bits of byte 1 are the part's flip bits.
            this.tileId = ((GameCanvas.tileResources[this.tileSetIndex].partBytes[this.partIndex * GameCanvas.tileResources[this.tileSetIndex].partSize] & 255) | ((GameCanvas.tileResources[this.tileSetIndex].partBytes[this.partIndex * GameCanvas.tileResources[this.tileSetIndex].partSize + 1] & 255) << 8)) & 8191;
            // The cell's flip bits and the part's flip bits are merged below into one transform
            // index for the transforms table.
            this.cellFlip = (GameCanvas.tileResources[this.tileSetIndex].cellBytes[this.cursor * GameCanvas.tileResources[this.tileSetIndex].cellSize + 1] & 255) >> 5;
            this.partFlip = (GameCanvas.tileResources[this.tileSetIndex].partBytes[this.partIndex * GameCanvas.tileResources[this.tileSetIndex].partSize + 1] & 255) >> 5;
            // Each offset is the cell's value plus the part's. In 5-byte cells and 4-byte parts
            // each value is one signed byte. In the wider records it is two bytes, low first, cast
            // to short to keep the sign, so bytes F6 FF give -10.
            this.dx = (short) (GameCanvas.tileResources[this.tileSetIndex].cellSize == 5 ? GameCanvas.tileResources[this.tileSetIndex].cellBytes[this.cursor * GameCanvas.tileResources[this.tileSetIndex].cellSize + 3] : GameCanvas.tileResources[this.tileSetIndex].cellBytes[this.cursor * GameCanvas.tileResources[this.tileSetIndex].cellSize + 3] & 255 | (GameCanvas.tileResources[this.tileSetIndex].cellBytes[this.cursor * GameCanvas.tileResources[this.tileSetIndex].cellSize + 4] & 255) << 8) + (short) (GameCanvas.tileResources[this.tileSetIndex].partSize == 4 ? GameCanvas.tileResources[this.tileSetIndex].partBytes[this.partIndex * GameCanvas.tileResources[this.tileSetIndex].partSize + 2] : GameCanvas.tileResources[this.tileSetIndex].partBytes[this.partIndex * GameCanvas.tileResources[this.tileSetIndex].partSize + 2] & 255 | (GameCanvas.tileResources[this.tileSetIndex].partBytes[this.partIndex * GameCanvas.tileResources[this.tileSetIndex].partSize + 3] & 255) << 8);
            this.dy = (short) (GameCanvas.tileResources[this.tileSetIndex].cellSize == 5 ? GameCanvas.tileResources[this.tileSetIndex].cellBytes[this.cursor * GameCanvas.tileResources[this.tileSetIndex].cellSize + 4] : GameCanvas.tileResources[this.tileSetIndex].cellBytes[this.cursor * GameCanvas.tileResources[this.tileSetIndex].cellSize + 5] & 255 | (GameCanvas.tileResources[this.tileSetIndex].cellBytes[this.cursor * GameCanvas.tileResources[this.tileSetIndex].cellSize + 6] & 255) << 8) + (short) (GameCanvas.tileResources[this.tileSetIndex].partSize == 4 ? GameCanvas.tileResources[this.tileSetIndex].partBytes[this.partIndex * GameCanvas.tileResources[this.tileSetIndex].partSize + 3] : GameCanvas.tileResources[this.tileSetIndex].partBytes[this.partIndex * GameCanvas.tileResources[this.tileSetIndex].partSize + 4] & 255 | (GameCanvas.tileResources[this.tileSetIndex].partBytes[this.partIndex * GameCanvas.tileResources[this.tileSetIndex].partSize + 5] & 255) << 8);
            // When unmirrored is false the horizontal bit is toggled, mirroring the whole
            // animation.
            if (!this.unmirrored) {
                if ((this.cellFlip & 1) == 0) {
                    this.cellFlip |= 1;
                } else {
                    this.cellFlip &= -2;
                }
            }

            // A vertical cell flip negates dy and toggles the part's vertical bit, and the
            // horizontal test below does the same for x. The merged index is therefore partFlip
            // XOR (cellFlip & 3); for example, cellFlip 1 with partFlip 0 negates dx and gives 1.
            if ((this.cellFlip & 2) != 0) {
                this.dy *= -1;
                if ((this.partFlip & 2) != 0) {
                    this.partFlip &= -3;
                } else {
                    this.partFlip |= 2;
                }
            }

            if ((this.cellFlip & 1) != 0) {
                this.dx *= -1;
                if ((this.partFlip & 1) != 0) {
                    this.partFlip &= -2;
                } else {
                    this.partFlip |= 1;
                }
            }

            // The screen offset is added after mirroring, so flips turn about (offsetX, offsetY).
            this.dx += offsetX;
            this.dy += offsetY;
            // Only tiles whose first byte has its top bit set are drawn. Other parts are skipped
            // but still counted by the loop.
            if ((GameCanvas.tileResources[this.tileSetIndex].tileBytes[this.tileId * GameCanvas.tileResources[this.tileSetIndex].tileSize] & 128) != 0) {
                // A mirrored animation is anchored at the part's top right corner.
                this.anchor = this.unmirrored ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT;
                // Width and height sit three and two bytes from the record end, so they are found
                // the same way in 6-byte and 8-byte tiles.
                int w = GameCanvas.tileResources[this.tileSetIndex].tileBytes[this.tileId * GameCanvas.tileResources[this.tileSetIndex].tileSize + GameCanvas.tileResources[this.tileSetIndex].tileSize - 3] & 255;
                int h = GameCanvas.tileResources[this.tileSetIndex].tileBytes[this.tileId * GameCanvas.tileResources[this.tileSetIndex].tileSize + GameCanvas.tileResources[this.tileSetIndex].tileSize - 2] & 255;
                if (useClip) {
                    visible = true;
                    // A part is drawn unless its w by h box, taken from (dx, dy), misses the clip
                    // entirely.
                    if (this.dx >= clipX + clipW || this.dx + w <= clipX || this.dy >= clipY + clipH || this.dy + h <= clipY) {
                        visible = false;
                    }
                }

                if (visible) {
                    // Source x and y are single bytes in 6-byte tiles and 16-bit values, low byte
                    // first, in 8-byte tiles.
                    GameCanvas.graphics.drawRegion(GameCanvas.images[this.imageIndex], GameCanvas.tileResources[this.tileSetIndex].tileSize == 6 ? GameCanvas.tileResources[this.tileSetIndex].tileBytes[this.tileId * GameCanvas.tileResources[this.tileSetIndex].tileSize + 1] & 255 : (short) (GameCanvas.tileResources[this.tileSetIndex].tileBytes[this.tileId * GameCanvas.tileResources[this.tileSetIndex].tileSize + 1] & 255 | (GameCanvas.tileResources[this.tileSetIndex].tileBytes[this.tileId * GameCanvas.tileResources[this.tileSetIndex].tileSize + 2] & 255) << 8), GameCanvas.tileResources[this.tileSetIndex].tileSize == 6 ? GameCanvas.tileResources[this.tileSetIndex].tileBytes[this.tileId * GameCanvas.tileResources[this.tileSetIndex].tileSize + 2] & 255 : (short) (GameCanvas.tileResources[this.tileSetIndex].tileBytes[this.tileId * GameCanvas.tileResources[this.tileSetIndex].tileSize + 3] & 255 | (GameCanvas.tileResources[this.tileSetIndex].tileBytes[this.tileId * GameCanvas.tileResources[this.tileSetIndex].tileSize + 4] & 255) << 8), w, h, GameCanvas.transforms[this.partFlip], this.dx, this.dy, this.anchor);
                }
            }

            ++this.partIndex;
        }

        // Timing step. Each draw counts once; the next cell loads when the count passes
        // repeatLimit or an advance is pending. At the end the cursor returns to the last cell and
        // done is set.
        ++this.repeatCount;
        // For example, with repeatLimit 2 the first two draws keep the cell, and the third (count
        // 3) loads the next. After the end, every later draw repeats this step: cellsPlayed keeps
        // growing while the cursor stays on the last cell.
        if (this.advancePending || this.repeatLimit != -1) {
            if (this.advancePending || this.repeatCount > this.repeatLimit) {
                ++this.cursor;
                ++this.cellsPlayed;
                if (this.cursor < this.endCursor) {
                    loadFrame();
                } else {
                    --this.cursor;
                    this.done = true;
                }
            }

            this.advancePending = false;
        }
    }

    /**
     * Same as setupAndDraw without the clip test.
     */
    final void play(int offsetX, int offsetY, int tileSet, int imageIndex, int entry, int startFrame) {
        setupAndDraw(offsetX, offsetY, tileSet, imageIndex, entry, startFrame, false);
    }

    /**
     * One-shot draw: advancePending makes this single draw advance the cursor whatever the cell's
     * repeat count.
     */
    final void setupAndDraw(int offsetX, int offsetY, int tileSet, int imageIndex, int entry, int startFrame, boolean useClip) {
        // Set first, because setEntry and setFrame leave it alone; the draw below then moves on
        // one cell.
        this.advancePending = true;
        this.tileSetIndex = tileSet;
        this.imageIndex = imageIndex;
        setEntry(entry);
        setFrame(startFrame);
        draw(offsetX, offsetY, useClip);
    }
}
