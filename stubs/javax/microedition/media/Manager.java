/*
 * Stand-in for the handset's media Manager, for MicroEmulator runs only. It stands before
 * MicroEmulator's jar on the test and start classpaths and never goes into a build for a phone.
 * MIDI hands on to MicroEmulator's own MIDI player. MicroEmulator has no AMR player and no served
 * package decodes AMR, so AMR gets a player that reads the sound, moves through the player states
 * and keeps a volume level, and plays nothing.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/amr")) {
            return new AmrPlayer(stream);
        }
        // Other types give null in this stub, where the JSR 135 Manager throws MediaException.
        return null;
    }

    /**
     * Silent AMR player: its own VolumeControl, and a state that follows the calls.
     */
    static final class AmrPlayer implements Player, VolumeControl {
        int state = UNREALIZED;
        int loopCount = 1;
        int level = 100;
        boolean muted;

        AmrPlayer(InputStream stream) throws IOException {
            byte[] buffer = new byte[512];
            while (stream.read(buffer) != -1) {
            }
        }

        public void realize() {
            state = REALIZED;
        }

        public void prefetch() {
            state = PREFETCHED;
        }

        public void start() {
            state = STARTED;
        }

        public void stop() {
            if (state == STARTED)
                state = PREFETCHED;
        }

        public void deallocate() {
            state = REALIZED;
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long time) {
            return 0L;
        }

        public long getMediaTime() {
            return 0L;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "audio/amr";
        }

        public void setLoopCount(int count) {
            loopCount = count;
        }

        /**
         * Listeners are dropped, so no event such as END_OF_MEDIA ever arrives, unlike a real
         * player.
         */
        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[] { this };
        }

        public Control getControl(String name) {
            return name.equals("VolumeControl") ? this : null;
        }

        public void setMute(boolean mute) {
            muted = mute;
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int level) {
            this.level = level < 0 ? 0 : level > 100 ? 100 : level;
            return this.level;
        }

        public int getLevel() {
            return level;
        }
    }
}
