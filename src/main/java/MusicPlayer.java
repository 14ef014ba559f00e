/*
 * Plays background music as MIDI and other sounds as AMR, loading each by track number from the
 * BGM pack through the canvas. Requests arrive through playMidi or playAmr, which start playback
 * on the caller's thread. The start methods drop a track restarted before its listed duration has
 * passed, replace the previous player, and record the track, loops and start in shared static
 * fields. A polling thread started by the constructor runs until the canvas state goes negative,
 * and stopAll releases every player. All state is static, so one instance serves the whole game.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements Runnable {
    static GameCanvas game;
    /**
     * Track number recorded by the last successful start, or -1 when cleared. While it is -2, both
     * start methods return at once without playing.
     */
    static int currentTrack = -1;
    /**
     * Loop count, start value and volume of the last start, kept so the polling loop can call the
     * same start again.
     */
    static int loopCount = 0;
    static int loopStart = 0;
    static int volumeLevel = 0;
    /**
     * Chooses which start method the polling loop calls; playMidi and playAmr set it.
     */
    static boolean playingAmr = false;
    static Player midiPlayer = null;
    static Player bgmPlayer = null;
    /**
     * Hold the AMR player in use; startAmr picks which one to build from which one is open.
     */
    static Player amrPlayerA;
    static Player amrPlayerB;
    public static int lastMidiTrack = 0;
    public static int lastAmrTrack = 0;
    /**
     * Start times in milliseconds, read by the restart throttles in the start methods.
     */
    public static long lastMidiTime = 0L;
    public static long lastAmrTime = 0L;
    /**
     * Minimum seconds between restarts, indexed by track number, so MIDI tracks run 0 to 16 and
     * AMR tracks 0 to 6. A larger number throws from the start method to its caller, because the
     * lookup sits outside the try. For example, track 2 lists 7.0, which means 7000 ms.
     */
    public static double[] midiDurations = new double[] { 1.0D, 1.0D, 7.0D, 5.0D, 5.0D, 1.0D, 15.0D, 1.0D, 2.0D, 1.0D, 27.0D, 7.0D, 2.0D, 1.0D, 1.0D, 2.0D, 1.0D };
    public static double[] amrDurations = new double[] { 1.0D, 1.0D, 1.0D, 1.0D, 0.5D, 1.0D, 1.0D };

    /**
     * Stores the canvas in the shared static field and starts the polling thread at maximum
     * priority. Each instance adds another thread, so one instance is enough.
     */
    public MusicPlayer(GameCanvas canvas) {
        game = canvas;
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    public final void run() {
        // Polls every 100 ms and stops once the canvas state drops below zero.
        while (GameCanvas.state >= 0) {
            // Only -2 enters this branch. Afterwards the track is reset to -1, so the branch runs
            // once for each time the value is set.
            if (currentTrack != -1 && currentTrack == -2) {
                try {
                    if (!playingAmr) {
                        startMidi(currentTrack, loopCount, loopStart);
                    } else {
                        startAmr(currentTrack, loopCount, volumeLevel, loopStart);
                    }
                } catch (Exception ignored) {
                }

                currentTrack = -1;
            }

            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }

            Thread.yield();
        }

    }

    /**
     * Marks the MIDI path for the polling loop, then starts playback at once on the caller's
     * thread.
     */
    public static void playMidi(int track, int loops, int start) {
        playingAmr = false;
        startMidi(track, loops, start);
    }

    /**
     * Marks the AMR path for the polling loop. Volume is a percent of the canvas volume.
     */
    public static void playAmr(int track, int loops, int volume, int start) {
        playingAmr = true;
        startAmr(track, loops, volume, start);
    }

    /**
     * Stops, closes and drops each of the four players, running the collector after each one is
     * freed. It then yields and sleeps 500 ms, so the call blocks its caller for at least half a
     * second.
     */
    public static void stopAll() {
        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.close();
                midiPlayer = null;
                System.gc();
            }

            if (bgmPlayer != null) {
                bgmPlayer.stop();
                bgmPlayer.close();
                bgmPlayer = null;
                System.gc();
            }

            if (amrPlayerA != null) {
                amrPlayerA.stop();
                amrPlayerA.close();
                amrPlayerA = null;
                System.gc();
            }

            if (amrPlayerB != null) {
                amrPlayerB.stop();
                amrPlayerB.close();
                amrPlayerB = null;
                System.gc();
            }
        } catch (Exception ignored) {
        }

        try {
            Thread.yield();
            Thread.sleep(500L);
        } catch (Exception ignored) {
        }

    }

    private static void startMidi(int track, int loops, int start) {
        // Plays only when sound is enabled and starts are not blocked by -2. Track 10 is also
        // skipped while subState is 20 and state is 16 or 18.
        if (currentTrack != -2)
            if (GameCanvas.soundEnabled)
                if (track != 10 || GameCanvas.subState != 20
                        || (GameCanvas.state != 16 && GameCanvas.state != 18)) {
                    System.out.println("bgm_sound_time[index]" + String.valueOf(track));
                    // Tracks other than 10 return if any MIDI track started less than their own
                    // duration ago, whatever that track was. Track 10 waits only after a start of
                    // itself. For example, a track 2 request within 7000 ms of the last start is
                    // dropped.
                    if (track != 10) {
                        System.out.println("bgm_sound_time[index]" + String.valueOf(track));
                        if (System.currentTimeMillis() - lastMidiTime < midiDurations[track] * 1000.0D) {
                            System.out.println("return");
                            return;
                        }
                    } else if (lastMidiTrack == track) {
                        if (System.currentTimeMillis() - lastMidiTime < midiDurations[track] * 1000.0D) {
                            System.out.println("return");
                            return;
                        }
                    }
                    try {
                        // The old player is stopped and closed before the new one loads, so at
                        // most one MIDI player holds audio.
                        if (bgmPlayer != null) {
                            bgmPlayer.stop();
                            bgmPlayer.close();
                            bgmPlayer = null;
                            System.gc();
                        }

                        GameCanvas.openPak("/BGM.pak");
                        ByteArrayInputStream inStream = new ByteArrayInputStream(GameCanvas.loadSound(track, null));
                        // If creation fails, the player stays null and realize throws. The outer
                        // catch prints the error, and no tracked field changes.
                        try {
                            bgmPlayer = Manager.createPlayer(inStream, "audio/midi");
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                        // Realize comes first because the player must be realized before its
                        // VolumeControl can be fetched. The loop count is set before start.
                        bgmPlayer.realize();
                        bgmPlayer.prefetch();
                        bgmPlayer.setLoopCount(loops);
                        // The time is taken before start, and the tracked fields are written only
                        // after start succeeds.
                        lastMidiTime = System.currentTimeMillis();
                        System.out.println(String.valueOf(track == 10));
                        ((VolumeControl) bgmPlayer.getControl("VolumeControl")).setLevel(GameCanvas.volume);
                        bgmPlayer.start();
                        currentTrack = track;
                        loopCount = loops;
                        loopStart = start;
                        lastMidiTrack = track;
                        return;
                    } catch (Exception e) {
                        System.out.println("aa" + e);
                        return;
                    }
                }
    }

    private static void startAmr(int track, int loops, int volume, int start) {
        if (currentTrack != -2) {
            if (GameCanvas.soundEnabled) {
                // Only a repeat of the last AMR track is throttled. For example, track 4 lists
                // 0.5, so a second request for it within 500 ms returns.
                if (lastAmrTrack == track) {
                    System.out.println("bgm_sound_time[index]" + String.valueOf(track));
                    if (System.currentTimeMillis() - lastAmrTime < amrDurations[track] * 1000.0D) {
                        System.out.println("return");
                        return;
                    }
                }
                try {
                    // The players alternate. An open B is closed and the track loads into A; an
                    // open A is closed and it loads into B; with neither open it loads into B.
                    if (amrPlayerB != null) {
                        System.out.println("00");
                        amrPlayerB.stop();
                        amrPlayerB.close();
                        amrPlayerB = null;
                        System.gc();
                        GameCanvas.openPak("/BGM.pak");
                        ByteArrayInputStream ins = new ByteArrayInputStream(GameCanvas.loadSound(track, null));
                        try {
                            amrPlayerA = Manager.createPlayer(ins, "audio/amr");
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                        amrPlayerA.realize();
                        amrPlayerA.prefetch();
                        amrPlayerA.setLoopCount(loops);
                        // The level scales the request by the global volume as a percent, in
                        // integer math. For example, volume 50 with global 80 gives 50 * 80 / 100
                        // = 40.
                        lastAmrTime = System.currentTimeMillis();
                        ((VolumeControl) amrPlayerA.getControl("VolumeControl")).setLevel(volume * GameCanvas.volume / 100);
                        amrPlayerA.start();
                        currentTrack = track;
                        loopCount = loops;
                        loopStart = start;
                        volumeLevel = volume;
                        lastAmrTrack = track;
                    } else if (amrPlayerA != null) {
                        System.out.println("11");
                        amrPlayerA.stop();
                        amrPlayerA.close();
                        amrPlayerA = null;
                        System.gc();
                        GameCanvas.openPak("/BGM.pak");
                        ByteArrayInputStream ins = new ByteArrayInputStream(GameCanvas.loadSound(track, null));
                        try {
                            amrPlayerB = Manager.createPlayer(ins, "audio/amr");
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                        amrPlayerB.realize();
                        amrPlayerB.prefetch();
                        amrPlayerB.setLoopCount(loops);
                        lastAmrTime = System.currentTimeMillis();
                        ((VolumeControl) amrPlayerB.getControl("VolumeControl")).setLevel(volume * GameCanvas.volume / 100);
                        amrPlayerB.start();
                        currentTrack = track;
                        loopCount = loops;
                        loopStart = start;
                        volumeLevel = volume;
                        lastAmrTrack = track;
                    } else {
                        System.out.println("22");
                        GameCanvas.openPak("/BGM.pak");
                        ByteArrayInputStream ins = new ByteArrayInputStream(GameCanvas.loadSound(track, null));
                        try {
                            amrPlayerB = Manager.createPlayer(ins, "audio/amr");
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                        amrPlayerB.realize();
                        amrPlayerB.prefetch();
                        amrPlayerB.setLoopCount(loops);
                        lastAmrTime = System.currentTimeMillis();
                        System.out.println(String.valueOf(track == 10));
                        ((VolumeControl) amrPlayerB.getControl("VolumeControl")).setLevel(volume * GameCanvas.volume / 100);
                        amrPlayerB.start();
                        currentTrack = track;
                        loopCount = loops;
                        loopStart = start;
                        volumeLevel = volume;
                        lastAmrTrack = track;
                    }
                } catch (Exception e) {
                    // A failure after the old player closed leaves no new AMR player started and
                    // the tracked fields unchanged.
                    System.out.println("aa" + e);
                }
            }
        }
    }
}
