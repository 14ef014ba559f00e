/*
 * Checks that both formats of /anim.pak load with the expected table sizes and that a truncated or
 * absent pak fails. It then drives TileRenderer over the pak's single entry. Before each test both
 * sets are loaded into GameCanvas.tileResources, and GameCanvas.graphics is replaced by a Graphics
 * that turns each drawRegion call into a string. Each expected list is built with the same region
 * helper, so a test compares the exact source rectangle, transform, screen position and anchor of
 * every part drawn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.Test;

/**
 * The shipped animation pak, loaded by TileResources through GameCanvas's pak reader and played
 * by TileRenderer onto a Graphics that records each drawRegion. Source 0 is the wide format,
 * source 1 the narrow one; the entry's cells are frame 0, a jump to cell 3, frame 2, frame 0
 * mirrored, frame 1 flipped top to bottom with a hidden part, and frame 2 mirrored.
 */
public class TileAnimationTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    final List<String> drawn = new ArrayList<String>();

    @Before
    public void loadBothSets() {
        for (int i = 0; i < 2; ++i) {
            GameCanvas.tileResources[i] = new TileResources();
            assertTrue(GameCanvas.tileResources[i].load(GameCanvas.ANIM_PAK, i));
        }
        // The recording drawRegion never uses the image, so one empty slot is enough for
        // imageIndex 0.
        GameCanvas.images = new Image[1];
        GameCanvas.graphics = new Graphics() {
            public void drawRegion(Image image, int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
                drawn.add(region(x, y, w, h, transform, dx, dy, anchor));
            }
        };
    }

    /**
     * Anchor 20 is Graphics.TOP | LEFT, and 24 is TOP | RIGHT.
     */
    static String region(int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
        return x + "," + y + " " + w + "x" + h + " transform " + transform + " at " + dx + "," + dy + " anchor " + anchor;
    }

    /** A renderer on a set's first entry, as GameCanvas.init makes them. */
    static TileRenderer renderer(int set) {
        TileRenderer renderer = new TileRenderer();
        renderer.tileSetIndex = set;
        renderer.setEntry(0);
        return renderer;
    }

    @Test
    public void loadReadsBothFormatsAndFailsOnACutPak() throws Exception {
        TileResources wide = GameCanvas.tileResources[0];
        TileResources narrow = GameCanvas.tileResources[1];
        // Loading again on the same object, in either format, reads the tables with the same sizes.
        assertTrue(wide.load(GameCanvas.ANIM_PAK, 0));
        assertTrue(narrow.load(GameCanvas.ANIM_PAK, 0) && narrow.load(GameCanvas.ANIM_PAK, 1));
        // Wide rows take 8, 6 and 7 bytes per tile, part and cell, and narrow rows take 6, 4 and
        // 5.
        assertArrayEquals(new int[] { 8, 6, 7 }, new int[] { wide.tileSize, wide.partSize, wide.cellSize });
        assertArrayEquals(new int[] { 6, 4, 5 }, new int[] { narrow.tileSize, narrow.partSize, narrow.cellSize });
        for (TileResources set : GameCanvas.tileResources) {
            assertArrayEquals(new int[] { 3, 7, 3, 6, 1 }, new int[] { set.tileCount, set.partCount, set.frameCount, set.cellCount, set.entryCount });
            // The byte tables are count times row size: 3 × 8 = 24 tile bytes and 6 × 7 = 42 cell
            // bytes for the wide set, 18 and 30 for the narrow one.
            assertEquals(3 * set.tileSize, set.tileBytes.length);
            assertEquals(6 * set.cellSize, set.cellBytes.length);
            // Frame i owns parts from offset i up to offset i + 1, so the frames have 2, 3 and 2
            // parts, seven in all, matching partCount. The one entry spans cells 0 to 6.
            assertArrayEquals(new short[] { 0, 2, 5, 7 }, set.frameOffsets);
            assertArrayEquals(new short[] { 0, 6 }, set.entryOffsets);
        }

        InputStream in = GameCanvas.class.getResourceAsStream(GameCanvas.ANIM_PAK);
        byte[] pak = new byte[in.available()];
        in.read(pak);
        in.close();
        // The file goes into the directory that holds the test classes, so it is on the classpath
        // as /cut.pak.
        File cut = new File(new File(getClass().getResource("TileAnimationTest.class").toURI()).getParentFile(), "cut.pak");
        FileOutputStream out = new FileOutputStream(cut);
        // Leaving off the last 20 bytes makes load return false, as does a resource that does not
        // exist.
        out.write(pak, 0, pak.length - 20);
        out.close();
        assertFalse(new TileResources().load("/cut.pak", 1));
        assertFalse(new TileResources().load("/missing.pak", 1));
    }

    @Test
    public void drawsEachPartsRegionAtItsOffset() {
        // Frame 0 has two parts. Narrow set: 16x16 at offset (-8, -8) from (100, 50) lands at
        // 92,42, and 8x12 mirrored at (+8, -6) lands at 108,44. The wide set draws larger tiles.
        renderer(1).drawAt(100, 50);
        renderer(0).drawAt(100, 50);
        assertEquals(Arrays.asList(
                region(0, 0, 16, 16, Sprite.TRANS_NONE, 92, 42, 20),
                region(20, 4, 8, 12, Sprite.TRANS_MIRROR, 108, 44, 20),
                region(0, 0, 24, 24, Sprite.TRANS_NONE, 88, 38, 20),
                region(288, 4, 10, 16, Sprite.TRANS_MIRROR, 112, 42, 20)), drawn);
    }

    @Test
    public void mergesCellAndPartFlipsAndSkipsHiddenTiles() {
        TileRenderer renderer = renderer(1);
        // In cell 3 the cell's mirror is added to each part's own flag. A plain part comes out
        // TRANS_MIRROR and a mirrored part comes out TRANS_NONE.
        renderer.setFrame(3);
        renderer.drawAt(100, 50);
        // Cell 4 draws only two of frame 1's three parts, both flipped top to bottom. In cell 5 a
        // part with the quarter-turn bit becomes TRANS_MIRROR_ROT270.
        renderer.setFrame(4);
        renderer.drawAt(100, 50);
        renderer.setFrame(5);
        renderer.drawAt(100, 50);
        renderer.setFrame(0);
        // Clearing unmirrored mirrors the whole frame about x = 100 and switches to the right
        // anchor. The 92..108 part now has its right edge at 108, and the 108..116 part has its
        // right edge at 92.
        renderer.unmirrored = false;
        renderer.drawAt(100, 50);
        assertEquals(Arrays.asList(
                region(0, 0, 16, 16, Sprite.TRANS_MIRROR, 104, 39, 20),
                region(20, 4, 8, 12, Sprite.TRANS_NONE, 88, 41, 20),
                region(0, 0, 16, 16, Sprite.TRANS_MIRROR_ROT180, 94, 58, 20),
                region(20, 4, 8, 12, Sprite.TRANS_MIRROR_ROT180, 110, 52, 20),
                region(20, 4, 8, 12, Sprite.TRANS_MIRROR_ROT270, 106, 46, 20),
                region(0, 0, 16, 16, Sprite.TRANS_MIRROR, 114, 42, 20),
                region(0, 0, 16, 16, Sprite.TRANS_MIRROR, 108, 42, 24),
                region(20, 4, 8, 12, Sprite.TRANS_NONE, 92, 44, 24)), drawn);
    }

    @Test
    public void holdsEachCellForItsRepeatsAndFollowsTheJumpToDone() {
        TileRenderer renderer = renderer(0);
        int[] offsets = new int[10];
        for (int i = 0; i < 10; ++i) {
            assertFalse(renderer.done);
            // Cell 0 is held for three draws, and the jump skips cells 1 and 2. Cell 3 is held for
            // three draws and cells 4 and 5 for two each. Done turns true only after the tenth
            // draw, and the offset stays on 5.
            offsets[i] = renderer.getFrameOffset();
            renderer.drawAt(100, 50);
        }
        assertArrayEquals(new int[] { 0, 0, 0, 3, 3, 3, 4, 4, 5, 5 }, offsets);
        assertTrue(renderer.done);
        assertEquals(5, renderer.getFrameOffset());
    }

    @Test
    public void seekFrameReadsTheFirstTilesWidth() {
        TileRenderer renderer = renderer(0);
        renderer.seekFrame(4);
        assertEquals(4, renderer.getFrameOffset());
        // Cell 4's first tile in the wide set is 24 wide.
        assertEquals(24, renderer.firstTileWidth);
    }

    @Test
    public void playDrawsOnceAndMovesOn() {
        TileRenderer renderer = new TileRenderer();
        // A renderer with no entry set draws cell 0 once, two parts, and then moves through the
        // jump to 3. Starting at cell 4 it moves to 5.
        renderer.play(100, 50, 1, 0, 0, 0);
        assertEquals(2, drawn.size());
        assertEquals(3, renderer.getFrameOffset());
        renderer.play(100, 50, 1, 0, 0, 4);
        assertEquals(5, renderer.getFrameOffset());
    }
}
