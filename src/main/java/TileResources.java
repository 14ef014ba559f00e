/**
 * One animation resource set. Record sizes start at 6, 4 and 5 bytes and grow by two each for
 * sources 0 and 2, which store 16-bit coordinates.
 */
final class TileResources {
    int entrySizeA = 6;
    int entrySizeB = 4;
    int entrySizeC = 5;
    short tileCount;
    byte[] tileBytes = null;
    short frameCount;
    byte[] frameBytes = null;
    short regionCount;
    short[] regionOffsets = null;
    short cellCount;
    byte[] cellBytes = null;
    short indexCount;
    short[] indexOffsets = null;

    /**
     * Counts of -1 mark the set as unloaded.
     */
    final void release() {
        this.tileCount = -1;
        this.tileBytes = null;
        this.frameCount = -1;
        this.frameBytes = null;
        this.regionCount = -1;
        this.regionOffsets = null;
        this.cellCount = -1;
        this.cellBytes = null;
        this.indexCount = -1;
        this.indexOffsets = null;
        System.gc();
    }

    final boolean load(String path, int source) {
        return loadInternal(path, source, true, true);
    }

    /**
     * Sizes start again from 6, 4 and 5 on every call, so one object can be loaded again in
     * either format.
     */
    private boolean loadInternal(String path, int source, boolean openFile, boolean wasFirstLoad) {
        this.entrySizeA = 6;
        this.entrySizeB = 4;
        this.entrySizeC = 5;
        if (2 == source || source == 0) {
            this.entrySizeA += 2;
            this.entrySizeB += 2;
            this.entrySizeC += 2;
        }

        if (openFile) {
            GameCanvas.openPak(path);
        }

        GameCanvas.selectSource(source);

        try {
            // Each table starts with a 16-bit little-endian count. The read stops with false when
            // fewer bytes arrive than the count needs.
            this.tileCount = (short) (GameCanvas.dataStream.read() | GameCanvas.dataStream.read() << 8);
            this.tileBytes = new byte[(this.tileCount & '\uffff') * this.entrySizeA];
            if (GameCanvas.dataStream.read(this.tileBytes, 0, (this.tileCount & '\uffff') * this.entrySizeA) != (this.tileCount & '\uffff') * this.entrySizeA) {
                return false;
            }

            this.frameCount = (short) (GameCanvas.dataStream.read() | GameCanvas.dataStream.read() << 8);
            this.frameBytes = new byte[(this.frameCount & '\uffff') * this.entrySizeB];
            if (GameCanvas.dataStream.read(this.frameBytes, 0, (this.frameCount & '\uffff') * this.entrySizeB) != (this.frameCount & '\uffff') * this.entrySizeB) {
                return false;
            }

            this.regionCount = (short) (GameCanvas.dataStream.read() | GameCanvas.dataStream.read() << 8);
            // Offsets are prefix sums of one-byte lengths, so n regions need n + 1 entries; region
            // r spans [off[r], off[r+1]). For example, lengths 3, 2 give 0, 3, 5.
            this.regionOffsets = new short[(this.regionCount & '\uffff') + 1];
            this.regionOffsets[0] = 0;

            for (int j = 1; j < (this.regionCount & '\uffff') + 1; ++j) {
                this.regionOffsets[j] = (short) ((this.regionOffsets[j - 1] & '\uffff') + (GameCanvas.dataStream.read() & 255));
            }

            this.cellCount = (short) (GameCanvas.dataStream.read() | GameCanvas.dataStream.read() << 8);
            this.cellBytes = new byte[(this.cellCount & '\uffff') * this.entrySizeC];
            if (GameCanvas.dataStream.read(this.cellBytes, 0, (this.cellCount & '\uffff') * this.entrySizeC) != (this.cellCount & '\uffff') * this.entrySizeC) {
                return false;
            }

            this.indexCount = (short) ((GameCanvas.dataStream.read() & 255) | (GameCanvas.dataStream.read() & 255) << 8);
            this.indexOffsets = new short[(this.indexCount & '\uffff') + 1];
            this.indexOffsets[0] = 0;

            for (int j = 1; j < (this.indexCount & '\uffff') + 1; ++j) {
                this.indexOffsets[j] = (short) ((this.indexOffsets[j - 1] & '\uffff') + (GameCanvas.dataStream.read() & 255));
            }

            if (wasFirstLoad) {
                GameCanvas.finishLoad();
            }

            System.gc();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    TileResources() {
    }
}
