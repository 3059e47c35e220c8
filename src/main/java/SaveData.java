/*
 * Loads the sound settings from record 1 of the store snd in the static initialiser, before any
 * method runs, and writes them back on every change. saveSlot is the only place music starts. It
 * stores the settings, closes any player, and, with music on and a track chosen, builds a looping
 * WAV player for /a/<track>.wav. write only picks the track and then goes through saveSlot, while
 * save stops and stores. At most one Player exists at a time.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The sound settings and the music player. slot is 2 with music on and 0 with it off, volume runs
 * 0..8. Both are kept in the record store "snd" and read back on first use.
 */
public final class SaveData {
    public static int slot = 0;
    public static int volume = 5;
    /**
     * -1 means no track is chosen, so saveSlot plays nothing.
     */
    public static int currentTrack = -1;
    private static Player player;

    static {
        try {
            RecordStore store = RecordStore.openRecordStore("snd", false);
            byte[] data = store.getRecord(1);
            // Byte 0 is slot and byte 1 is volume, the order store writes them.
            slot = data[0];
            volume = data[1];
            store.closeRecordStore();
        } catch (Exception ex) {
            // No settings saved yet: the defaults stay.
        }
    }

    private SaveData() {
    }

    /**
     * Keeps the settings and makes track the one that plays, started at once when music is on.
     */
    public static void write(byte track) {
        currentTrack = track;
        // Passes the unchanged slot, so a track already playing is closed and restarted from its
        // beginning.
        saveSlot(slot);
    }

    /**
     * Sets music on (2) or off (0), keeps it, and plays or stops the current track to match.
     */
    public static void saveSlot(int newSlot) {
        slot = newSlot;
        store();
        stop();
        if (slot != 0 && currentTrack >= 0) {
            try {
                player = Manager.createPlayer(SaveData.class.getResourceAsStream(new StringBuffer().append("/a/").append(currentTrack).append(".wav").toString()), "audio/x-wav");
                // A loop count of -1 repeats without end.
                player.setLoopCount(-1);
                // Realized before applyVolume, because MMAPI hands out controls only from a
                // realized player.
                player.realize();
                applyVolume(currentTrack);
                player.start();
            } catch (Exception ex) {
                // No sound device: the game goes on silent.
                player = null;
            }
        }
    }

    /**
     * Stops the music and keeps the settings: the game is hidden or ends.
     */
    public static void save() {
        stop();
        store();
    }

    public static void applyVolume(int track) {
        // Only the player of the current track is changed; other track numbers are ignored.
        if (player != null && track == currentTrack) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // Maps 0..8 to 0..100 with integer division: volume 5 gives 500 / 8 = 62.
                control.setLevel(volume * 100 / 8);
            }
        }
    }

    private static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception ex) {
            }
            // Cleared even when close throws, so the next saveSlot builds a fresh player.
            player = null;
        }
    }

    private static void store() {
        try {
            RecordStore store = RecordStore.openRecordStore("snd", true);
            byte[] data = {(byte) slot, (byte) volume};
            // The first save adds the record, which RMS numbers 1; later saves overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
