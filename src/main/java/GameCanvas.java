import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game screen, its loop and its data. Paks are read through dataStream; the two animation
 * sets of /anim.pak loop on screen while the title music plays.
 */
final class GameCanvas extends Canvas implements Runnable {
    static final String ANIM_PAK = "/anim.pak";
    static final int TITLE_MUSIC = 0;
    static final int FRAME_MILLIS = 66;
    static int state = 0;
    static int subState = 0;
    static int exitMode = -1;
    static boolean soundEnabled = true;
    static int volume = 100;
    static boolean paused = false;
    static InputStream dataStream = null;
    static int[] pakOffsets;
    static int pakPosition;
    static TileResources[] tileResources = new TileResources[2];
    static Graphics graphics;
    static Image[] images;
    /**
     * Sprite transform for each 3-bit flip value: 1 mirrors left to right, 2 top to bottom, 4
     * turns a quarter clockwise before the mirrors.
     */
    static int[] transforms = new int[] { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_ROT270 };
    TileRenderer[] renderers = new TileRenderer[2];

    /**
     * Loads the art and both animation sets, a renderer for each set that loads, then starts the
     * sound thread and the title music, looping.
     */
    final void init() {
        try {
            // If the image fails to load, images keeps its old value, which is null on the first
            // call.
            images = new Image[] { Image.createImage("/tiles.png") };
        } catch (Exception ignored) {
        }

        for (int i = 0; i < 2; ++i) {
            tileResources[i] = new TileResources();
            // Both slots get an object even when load fails, so shutdown can release each one;
            // only a set that loads gets a renderer.
            if (tileResources[i].load(ANIM_PAK, i)) {
                renderers[i] = new TileRenderer();
                renderers[i].tileSetIndex = i;
                renderers[i].imageIndex = 0;
                renderers[i].setEntry(0);
            }
        }

        new MusicPlayer(this);
        MusicPlayer.playMidi(TITLE_MUSIC, -1, 0);
    }

    /**
     * Repaints once a frame, unless paused, while state is 0 or more.
     */
    public final void run() {
        while (state >= 0) {
            if (!paused) {
                repaint();
                // serviceRepaints returns only after paint has run, so one frame takes the paint
                // time plus 66 ms.
                serviceRepaints();
            }

            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Clears the screen and draws each set's first entry, starting it again once done.
     */
    protected final void paint(Graphics g) {
        graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int i = 0; i < 2; ++i) {
            if (renderers[i] != null) {
                // The sets sit at a third and at two thirds of the width: a width of 240 gives x
                // 80 and 160.
                renderers[i].drawAt(getWidth() * (i + 1) / 3, getHeight() / 2);
                // This is checked after drawing, so the last cell is shown once before the entry
                // restarts.
                if (renderers[i].done)
                    renderers[i].setEntry(0);
            }
        }
    }

    /**
     * Holds the game loop and stops all sound.
     */
    static void pauseAll() {
        paused = true;
        MusicPlayer.stopAll();
    }

    final void resume() {
        paused = false;
        MusicPlayer.playMidi(TITLE_MUSIC, -1, 0);
    }

    /**
     * Sets state to mode, which ends the loops when negative, stops all sound and, with release,
     * frees the animation sets.
     */
    static void shutdown(boolean release, int mode) {
        // A negative mode ends run at its next check, within one frame.
        state = mode;
        MusicPlayer.stopAll();
        if (release) {
            for (int i = 0; i < tileResources.length; ++i)
                tileResources[i].release();
        }
    }

    /**
     * Opens a pak resource and reads its header: a 16-bit entry count N, then N + 1 32-bit offsets
     * from the file's start, all little-endian. Entry i spans offset i up to offset i + 1.
     */
    static void openPak(String path) {
        try {
            dataStream = GameCanvas.class.getResourceAsStream(path);
            // A missing resource gives a null stream; the exception is swallowed and pakOffsets
            // keeps its old table.
            int count = dataStream.read() | dataStream.read() << 8;
            pakOffsets = new int[count + 1];
            for (int i = 0; i <= count; ++i)
                pakOffsets[i] = dataStream.read() | dataStream.read() << 8 | dataStream.read() << 16 | dataStream.read() << 24;
            // This is the header's size, where the stream now stands: a count of 2 gives 2 + 4 * 3
            // = 14 bytes.
            pakPosition = 2 + 4 * (count + 1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads on to the first byte of entry index; the stream only goes forward.
     */
    static void selectSource(int index) {
        try {
            // Entries must be taken in rising order, because an entry already passed is not
            // rewound to.
            for (; pakPosition < pakOffsets[index]; ++pakPosition)
                dataStream.read();
        } catch (Exception ignored) {
        }
    }

    static void finishLoad() {
        try {
            dataStream.close();
        } catch (Exception ignored) {
        }
        dataStream = null;
    }

    /**
     * Returns the bytes of entry index, read into buffer or, when it is null, a new array, and
     * closes the pak.
     */
    static byte[] loadSound(int index, byte[] buffer) throws IOException {
        selectSource(index);
        // This is why the header holds N + 1 offsets: offsets 14 and 40 give a 26-byte entry.
        int length = pakOffsets[index + 1] - pakOffsets[index];
        if (buffer == null)
            buffer = new byte[length];
        // A buffer that is passed in must hold at least length bytes.
        new DataInputStream(dataStream).readFully(buffer, 0, length);
        // After this the pak is closed and dataStream is null, so another entry needs openPak
        // again.
        finishLoad();
        return buffer;
    }
}
