/*
 * Checks MusicPlayer's rules on its static fields. Each test starts with sound on, state and
 * subState at 0, no current track and both hold timers cleared. It finishes with stopAll, so no
 * player or hold is carried into the next test. The cases cover recording the MIDI track and loop
 * count, silence when sound is off, the MIDI hold against a different track, the skip of track 10
 * in some states, AMR slots that take turns, the AMR hold on a repeated track, and stopAll closing
 * everything.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MusicPlayer's rules on the shipped /BGM.pak, read through GameCanvas's pak reader: MIDI through
 * MicroEmulator's player, AMR through the stand-in in stubs/.
 */
public class MusicPlayerTest {

    @Before
    public void soundOnAtTheTitle() {
        GameCanvas.soundEnabled = true;
        GameCanvas.state = 0;
        GameCanvas.subState = 0;
        // A currentTrack of -1 means nothing has played. Zeroed times put any earlier hold window
        // long in the past.
        MusicPlayer.currentTrack = -1;
        MusicPlayer.lastMidiTime = 0L;
        MusicPlayer.lastAmrTime = 0L;
    }

    @After
    public void stopAll() {
        MusicPlayer.stopAll();
        GameCanvas.soundEnabled = true;
    }

    @Test
    public void playMidiStartsAPlayerAndRecordsTheTrack() {
        // The second argument is kept as loopCount, here 2.
        MusicPlayer.playMidi(3, 2, 0);
        assertEquals(Player.STARTED, MusicPlayer.bgmPlayer.getState());
        assertEquals(3, MusicPlayer.currentTrack);
        assertEquals(3, MusicPlayer.lastMidiTrack);
        assertEquals(2, MusicPlayer.loopCount);
    }

    @Test
    public void soundOffPlaysNothing() {
        GameCanvas.soundEnabled = false;
        MusicPlayer.playMidi(3, 1, 0);
        // Both the MIDI and the AMR paths are tried, and neither may open a player or record a
        // track.
        MusicPlayer.playAmr(0, 1, 100, 0);
        assertNull(MusicPlayer.bgmPlayer);
        assertNull(MusicPlayer.amrPlayerB);
        assertEquals(-1, MusicPlayer.currentTrack);
    }

    @Test
    public void anotherTrackInsideTheHoldTimeIsIgnored() {
        MusicPlayer.playMidi(2, 1, 0);
        Player first = MusicPlayer.bgmPlayer;
        // Track 3 comes straight after track 2 starts, inside the hold time. The first player is
        // kept and currentTrack stays 2.
        MusicPlayer.playMidi(3, 1, 0);
        assertSame(first, MusicPlayer.bgmPlayer);
        assertEquals(2, MusicPlayer.currentTrack);
    }

    @Test
    public void track10IsSkippedInStates16And18WithSubState20() {
        GameCanvas.subState = 20;
        GameCanvas.state = 16;
        // With subState 20, states 16 and 18 start nothing for track 10. State 17 does start it,
        // so the skipped calls leave no hold in its way.
        MusicPlayer.playMidi(10, 1, 0);
        GameCanvas.state = 18;
        MusicPlayer.playMidi(10, 1, 0);
        assertNull(MusicPlayer.bgmPlayer);
        GameCanvas.state = 17;
        MusicPlayer.playMidi(10, 1, 0);
        assertEquals(10, MusicPlayer.currentTrack);
    }

    @Test
    public void playAmrFillsBThenAThenBOneOpenAtATime() {
        // The third argument becomes the VolumeControl level, 50 here. The first sound goes into
        // slot B and leaves A empty.
        MusicPlayer.playAmr(0, 1, 50, 0);
        Player first = MusicPlayer.amrPlayerB;
        assertNull(MusicPlayer.amrPlayerA);
        assertEquals(Player.STARTED, first.getState());
        assertEquals(50, ((VolumeControl) first.getControl("VolumeControl")).getLevel());
        // Each call uses a new track index, so the per-track hold never applies. Each new sound
        // closes and clears the slot in use and fills the other one.
        MusicPlayer.playAmr(1, 1, 50, 0);
        Player second = MusicPlayer.amrPlayerA;
        assertNull(MusicPlayer.amrPlayerB);
        assertEquals(Player.CLOSED, first.getState());
        assertEquals(Player.STARTED, second.getState());
        MusicPlayer.playAmr(2, 1, 50, 0);
        assertNull(MusicPlayer.amrPlayerA);
        assertEquals(Player.CLOSED, second.getState());
        assertEquals(Player.STARTED, MusicPlayer.amrPlayerB.getState());
        assertEquals(2, MusicPlayer.lastAmrTrack);
    }

    @Test
    public void theSameAmrTrackInsideItsHoldTimeIsIgnored() {
        MusicPlayer.playAmr(3, 1, 100, 0);
        // The repeat of track 3 is ignored: slot A stays empty and B keeps playing.
        MusicPlayer.playAmr(3, 1, 100, 0);
        assertNull(MusicPlayer.amrPlayerA);
        assertEquals(Player.STARTED, MusicPlayer.amrPlayerB.getState());
    }

    @Test
    public void stopAllLeavesNoPlayerOpen() {
        MusicPlayer.playMidi(3, 1, 0);
        MusicPlayer.playAmr(0, 1, 100, 0);
        Player midi = MusicPlayer.bgmPlayer;
        Player amr = MusicPlayer.amrPlayerB;
        // Both players must end CLOSED with their fields cleared.
        MusicPlayer.stopAll();
        assertNull(MusicPlayer.bgmPlayer);
        assertNull(MusicPlayer.amrPlayerB);
        assertEquals(Player.CLOSED, midi.getState());
        assertEquals(Player.CLOSED, amr.getState());
    }
}
