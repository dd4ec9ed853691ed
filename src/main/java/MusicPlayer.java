/*
 * Plays one of three bundled audio resources through the Mobile Media API and keeps one Player at
 * a time. play chooses a resource, and startPlayer creates, realizes and prefetches a player for
 * it, leaving player null if that fails. play then records the track and starts playback. As the
 * player's listener, playerUpdate closes the player when the media ends and, for looping tracks,
 * calls play again so that a fresh player takes over.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener {
    Player player;
    InputStream stream;
    public int currentTrack;
    boolean loop;

    public MusicPlayer() {
        player = null;
        stream = null;
    }

    final void play(int trackId) {
        if (trackId == 0) {
            startPlayer("/menu.mid", true, true);
        } else if (trackId == 1) {
            startPlayer("/game.mid", true, true);
        } else if (trackId == 2) {
            startPlayer("/si.wav", false, false);
        }

        // Creation failed, so currentTrack keeps the previous track.
        if (player == null) {
            return;
        }

        currentTrack = trackId;

        try {
            player.realize();
        } catch (MediaException e) {
            System.out.println("Start realize exc: " + e);
        }

        try {
            player.start();
        } catch (MediaException e) {
            System.out.println("Start musix exc: " + e);
        }
    }

    final void stop() {
        try {
            // A null player throws inside the try and is only logged.
            player.deallocate();
            player.close();
        } catch (Exception e) {
            System.out.println("Stop musix exc: " + e);
        }
    }

    private void startPlayer(String resource, boolean isMidi, boolean doLoop) {
        // loop is read later by playerUpdate to decide whether to restart the track.
        loop = doLoop;
        try {
            stream = this.getClass().getResourceAsStream(resource);
            if (isMidi) {
                player = Manager.createPlayer(stream, "audio/midi");
            } else {
                player = Manager.createPlayer(stream, "audio/x-wav");
            }

            // Registering this object routes END_OF_MEDIA events to playerUpdate.
            player.addPlayerListener(this);
            player.realize();
            if (doLoop) {
                // Looping tracks play a single pass per player, and playerUpdate builds a new
                // player for each further pass.
                player.setLoopCount(1);
            } else {
                player.setLoopCount(-1);
            }

            player.prefetch();
        } catch (MediaException e) {
            // A null player tells play to skip realizing and starting.
            player = null;
        } catch (IOException e) {
            player = null;
        }

    }

    @Override
    public final void playerUpdate(Player source, String event, Object eventData) {
        // Frees the finished player before play replaces it, so at most one player for this object
        // is open at a time.
        if (event.equals(END_OF_MEDIA)) {
            source.deallocate();
            source.close();
            if (loop) {
                play(currentTrack);
            }
        }

    }
}
