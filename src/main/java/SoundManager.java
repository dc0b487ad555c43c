import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Five sound channels on MMAPI: 0 menu music, 1 race engine loop, 2 finish, 3 move, 4 confirm. A
 * phone that cannot play a sound keeps the game going without it.
 */
public final class SoundManager {

    static public boolean enabled = true;
    static private final String[] files = {"/Music.wav", "/Engine.wav", "/Finish.wav", "/Move.wav", "/Confirm.wav"};
    public Player[] players;

    public void init() {
        // Every channel starts null. Stopping a channel closes its player and drops it.
        players = new Player[files.length];
    }

    /**
     * Stops the channel.
     */
    public void play(int channel, int volume) {
        try {
            // Closing a channel that never played throws on null, and the exception is ignored.
            players[channel].close();
        } catch (Exception e) {
        }
        players[channel] = null;
    }

    /**
     * Starts the channel from the beginning when sound is on, playing it loops times. priority
     * only keeps the callers' form.
     */
    public void play(int channel, int volume, int priority, int loops) {
        // When sound is off, a channel that is already playing is not stopped here.
        if (!enabled) {
            return;
        }
        // The old player is closed first, so a restarted channel never plays twice at once.
        play(channel, 0);
        try {
            players[channel] = Manager.createPlayer(getClass().getResourceAsStream(files[channel]), "audio/x-wav");
            players[channel].realize();
            VolumeControl control = (VolumeControl) players[channel].getControl("VolumeControl");
            if (control != null) {
                // MMAPI levels run from 0 to 100.
                control.setLevel(volume);
            }
            // In MMAPI, -1 loops forever and 0 is refused, which leaves the channel silent.
            players[channel].setLoopCount(loops);
            players[channel].start();
        } catch (Exception e) {
        }
    }

}
