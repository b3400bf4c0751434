/*
 * Plays MIDI background tracks through one Player per track and picks among them by priority.
 * requestTrack records a wanted track in pendingTrack when its priority is at least
 * currentPriority, and startPending later stops the playing track and starts the pending one.
 * Stopping, reset and the end-of-media event lower currentPriority to -1, so the next request
 * wins. All state is static and shared, and the players array used by the static methods is built
 * by the constructor.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener {
    /**
     * Indexed by track number, with 23 entries like trackGroup. After track 4 (priority 5) is
     * requested, a request for track 14 (priority 3) is dropped, while a request of equal priority
     * replaces it.
     */
    public static final byte[] trackPriority = {
        2, 2, 1, 2, 5, 2, 2, 2,
        2, 1, 2, 5, 2, 5, 3, 1, 1, 1,
        1, 1, 1, 1, 1
    };

    /**
     * Group 0 tracks load from "/m<n>.mid" and group 1 tracks from "/<n>.mid"; requestTrack also
     * compares the group with optionValues[0].
     */
    public static byte[] trackGroup = {
        1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 0, 0, 0,
        0, 0, 0, 0, 0
    };

    private static int pendingTrack = -1;
    public static boolean playing = false;
    public static int currentTrack;
    public static int currentPriority = 0;
    private static Player[] players;
    private static int trackCount = 23;

    public static final void startPending() {
        try {
            if (ScreenLayout.soundOff) {
                return;
            }
            if (GameCanvas.optionValues[0] == 2) {
                return;
            }
            // When optionValues[0] is 0, tracks 18 to 20 are never started.
            if (GameCanvas.optionValues[0] == 0 && pendingTrack >= 18 && pendingTrack <= 20) {
                return;
            }
            // These early returns leave pendingTrack set, so a request made while gameState is 1
            // or 2 is started by a later call.
            if (GameCanvas.gameState == 2 || GameCanvas.gameState == 1) {
                return;
            }
            // Starts a track only if one is pending and it is not already the one playing; a
            // repeated request for the running track is just cleared below.
            if (pendingTrack >= 0 && (players[currentTrack].getState() != Player.STARTED || pendingTrack != currentTrack)) {
                if (playing) {
                    try {
                        players[currentTrack].stop();
                        // After stop, prefetch and realize are called so the old player is ready
                        // to be started again.
                        players[currentTrack].prefetch();
                        players[currentTrack].realize();
                        playing = false;
                        currentPriority = -1;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                try {
                    players[pendingTrack].start();
                    playing = true;
                    currentTrack = pendingTrack;
                    currentPriority = trackPriority[pendingTrack];
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            pendingTrack = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void stopSpecial() {
        if (ScreenLayout.soundOff) {
            return;
        }
        if (currentTrack != 9) {
            return;
        }
        if (GameCanvas.optionValues[0] != 0) {
            return;
        }
        if (playing) {
            try {
                playing = false;
                currentPriority = -1;
                pendingTrack = -1;
                players[currentTrack].stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static final void stopMusic() {
        if (ScreenLayout.soundOff) {
            return;
        }
        // Acts only while suspended or while optionValues[0] is 1.
        if (!GameCanvas.suspended && GameCanvas.optionValues[0] != 1) {
            return;
        }
        if (playing) {
            try {
                playing = false;
                currentPriority = -1;
                pendingTrack = -1;
                players[currentTrack].stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static final void requestTrack(int track) {
        try {
            if (ScreenLayout.soundOff) {
                return;
            }
            if (GameCanvas.suspended) {
                return;
            }
            if (GameCanvas.optionValues[0] == 2) {
                return;
            }
            // A track whose group equals optionValues[0] is dropped, except tracks 15, 16, 17, 21 and
            // 22.
            if (GameCanvas.optionValues[0] == trackGroup[track] && track != 15 && track != 16 && track != 17 && track != 21 && track != 22) {
                return;
            }
            // currentPriority rises when the request is queued, not when it starts, so a lower
            // request made before startPending runs is already refused.
            if (trackPriority[track] >= currentPriority) {
                currentPriority = trackPriority[track];
                pendingTrack = track;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void playerUpdate(Player player, String event, Object data) {
        // Clearing the priority when a track ends lets any later request replace it.
        if (event == PlayerListener.END_OF_MEDIA) {
            currentPriority = -1;
        }
    }

    public MusicPlayer() {
        if (ScreenLayout.soundOff) {
            return;
        }
        players = new Player[trackCount];
        InputStream file = null;
        int i = 0;
        do {
            // Tracks 5, 7 and 12 are not loaded.
            if (i == 5 || i == 7 || i == 12) {
            } else {
                try {
                    if (trackGroup[i] == 0) {
                        file = getClass().getResourceAsStream("/m" + i + ".mid");
                        players[i] = Manager.createPlayer(file, "audio/midi");
                    } else {
                        file = getClass().getResourceAsStream("/" + i + ".mid");
                        players[i] = Manager.createPlayer(file, "audio/midi");
                    }
                    players[i].addPlayerListener(this);
                    // Each player is realized and prefetched up front; a track whose loading
                    // throws is reported, and the loop goes on to the next track.
                    players[i].realize();
                    players[i].prefetch();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } while (++i < trackCount);
        file = null;
        System.gc();
    }

    public static final void reset() {
        // Lets the next requestTrack of any priority take the slot.
        pendingTrack = -1;
        currentPriority = -1;
    }
}
