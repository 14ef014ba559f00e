/**
 * One animation resource set. Tile, part and cell records are 6, 4 and 5 bytes and grow by two
 * each for sources 0 and 2, which store 16-bit coordinates.
 */
final class TileResources {
    /**
     * Record widths in bytes. loadInternal resets and widens them before reading.
     */
    int tileSize = 6;
    int partSize = 4;
    int cellSize = 5;
    /**
     * Counts are kept in shorts and read back with & 0xFFFF, so they cover 0 to 65535.
     */
    short tileCount;
    byte[] tileBytes = null;
    short partCount;
    byte[] partBytes = null;
    short frameCount;
    short[] frameOffsets = null;
    short cellCount;
    byte[] cellBytes = null;
    short entryCount;
    /**
     * Entry e spans cells from entryOffsets[e] up to, but not including, entryOffsets[e + 1],
     * built like frameOffsets.
     */
    short[] entryOffsets = null;

    /**
     * Drops every table. No renderer may draw from this set until it is loaded again.
     */
    final void release() {
        this.tileCount = -1;
        this.tileBytes = null;
        this.partCount = -1;
        this.partBytes = null;
        this.frameCount = -1;
        this.frameOffsets = null;
        this.cellCount = -1;
        this.cellBytes = null;
        this.entryCount = -1;
        this.entryOffsets = null;
        System.gc();
    }

    /**
     * Opens the pack at path, reads every table and finishes the load. Returns false on a short
     * read or any exception.
     */
    final boolean load(String path, int source) {
        return loadInternal(path, source, true, true);
    }

    /**
     * Sizes start again from 6, 4 and 5 on every call, so one object can be loaded again in
     * either format.
     */
    private boolean loadInternal(String path, int source, boolean openFile, boolean closeFile) {
        this.tileSize = 6;
        this.partSize = 4;
        this.cellSize = 5;
        // Sources 0 and 2 use the wide records.
        if (2 == source || source == 0) {
            this.tileSize += 2;
            this.partSize += 2;
            this.cellSize += 2;
        }

        // The pack opens before selectSource is called, and selectSource runs before the first
        // read.
        if (openFile) {
            GameCanvas.openPak(path);
        }

        GameCanvas.selectSource(source);

        try {
            // Each count is two bytes, low byte first.
            this.tileCount = (short) (GameCanvas.dataStream.read() | GameCanvas.dataStream.read() << 8);
            this.tileBytes = new byte[(this.tileCount & 0xFFFF) * this.tileSize];
            // A short read returns false at once; later tables keep their old contents and
            // finishLoad is not called.
            if (GameCanvas.dataStream.read(this.tileBytes, 0, (this.tileCount & 0xFFFF) * this.tileSize) != (this.tileCount & 0xFFFF) * this.tileSize) {
                return false;
            }

            this.partCount = (short) (GameCanvas.dataStream.read() | GameCanvas.dataStream.read() << 8);
            this.partBytes = new byte[(this.partCount & 0xFFFF) * this.partSize];
            if (GameCanvas.dataStream.read(this.partBytes, 0, (this.partCount & 0xFFFF) * this.partSize) != (this.partCount & 0xFFFF) * this.partSize) {
                return false;
            }

            this.frameCount = (short) (GameCanvas.dataStream.read() | GameCanvas.dataStream.read() << 8);
            // Offsets are prefix sums of one-byte lengths, so n frames need n + 1 entries; frame f
            // spans parts [off[f], off[f+1]). For example, lengths 3, 2 give 0, 3, 5.
            this.frameOffsets = new short[(this.frameCount & 0xFFFF) + 1];
            this.frameOffsets[0] = 0;

            for (int j = 1; j < (this.frameCount & 0xFFFF) + 1; ++j) {
                this.frameOffsets[j] = (short) ((this.frameOffsets[j - 1] & 0xFFFF) + (GameCanvas.dataStream.read() & 255));
            }

            this.cellCount = (short) (GameCanvas.dataStream.read() | GameCanvas.dataStream.read() << 8);
            this.cellBytes = new byte[(this.cellCount & 0xFFFF) * this.cellSize];
            if (GameCanvas.dataStream.read(this.cellBytes, 0, (this.cellCount & 0xFFFF) * this.cellSize) != (this.cellCount & 0xFFFF) * this.cellSize) {
                return false;
            }

            this.entryCount = (short) ((GameCanvas.dataStream.read() & 255) | (GameCanvas.dataStream.read() & 255) << 8);
            this.entryOffsets = new short[(this.entryCount & 0xFFFF) + 1];
            this.entryOffsets[0] = 0;

            // Each entry length is one byte, so an entry holds at most 255 cells, just as a frame
            // holds at most 255 parts.
            for (int j = 1; j < (this.entryCount & 0xFFFF) + 1; ++j) {
                this.entryOffsets[j] = (short) ((this.entryOffsets[j - 1] & 0xFFFF) + (GameCanvas.dataStream.read() & 255));
            }

            // finishLoad runs only after every table has been read in full.
            if (closeFile) {
                GameCanvas.finishLoad();
            }

            System.gc();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
