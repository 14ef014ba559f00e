/*
 * Starts the whole MIDlet headless and follows one start, pause, resume and exit. At each step it
 * checks the shared statics of GameCanvas and MusicPlayer and whether the game loop and the sound
 * thread are still running. Start must show gameView, load both animation sets with one entry each
 * and play the title track. Pause must drop the player and stop painting. Exit must leave state at
 * exitMode, free the sets and end both threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, in this JVM, then pauses, resumes and exits it as the
 * emulator does. Without --quit the emulator's exit shows its launcher instead of ending the JVM.
 */
public class GloftKKPBTest {

    @Test
    public void startPauseResumeExit() throws Exception {
        // The statics are set before launch, so a non-null graphics marks a paint from this run,
        // and a zero lastMidiTime puts no earlier hold time in the way of the title track.
        GameCanvas.soundEnabled = true;
        GameCanvas.graphics = null;
        MusicPlayer.lastMidiTime = 0L;
        Headless.main(new String[] { "--usesystemclassloader", "GloftKKPB" });
        waitFor("a paint with the title music", () -> GameCanvas.graphics != null && MusicPlayer.bgmPlayer != null);
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(GloftKKPB.instance);
        assertTrue(GloftKKPB.display.getCurrent() == GloftKKPB.gameView);
        assertEquals(1, GameCanvas.tileResources[0].entryCount);
        assertEquals(1, GameCanvas.tileResources[1].entryCount);
        assertEquals(Player.STARTED, MusicPlayer.bgmPlayer.getState());
        assertEquals(GameCanvas.TITLE_MUSIC, MusicPlayer.currentTrack);
        // running looks at live stacks, so this holds only while both threads are inside their run
        // loops.
        assertTrue(running("GameCanvas") && running("MusicPlayer"));

        midlet.pauseApp();
        assertNull(MusicPlayer.bgmPlayer);
        // Three hundred milliseconds is about four 66 ms frames, so any repaint during the pause
        // would set graphics again.
        GameCanvas.graphics = null;
        Thread.sleep(300L);
        assertNull("no paint while paused", GameCanvas.graphics);

        // The title track is held off for its midiDurations time after it last started.
        Thread.sleep(Math.max(0L, MusicPlayer.lastMidiTime + 1100L - System.currentTimeMillis()));
        midlet.startApp();
        assertEquals(Player.STARTED, MusicPlayer.bgmPlayer.getState());
        waitFor("a paint after resume", () -> GameCanvas.graphics != null);

        midlet.destroyApp(true);
        // exitMode is -1, and a negative state is what ends GameCanvas.run, which the last wait
        // below depends on.
        assertEquals(GameCanvas.exitMode, GameCanvas.state);
        assertNull(MusicPlayer.bgmPlayer);
        // After release the first set reports an entryCount of -1, not 1.
        assertEquals(-1, GameCanvas.tileResources[0].entryCount);
        waitFor("the game loop and the sound thread ended", () -> !running("GameCanvas") && !running("MusicPlayer"));
    }

    /** Whether a thread is in className's run loop. */
    static boolean running(String className) {
        // Returns at the first frame found on any thread, so one matching thread is enough.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals(className) && frame.getMethodName().equals("run"))
                    return true;
        return false;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then checks once more, so the
        // failure message names what was awaited.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i)
            Thread.sleep(50L);
        assertTrue(what, condition.getAsBoolean());
    }
}
