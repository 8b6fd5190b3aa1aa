/*
 * Wraps one shared MIDI player. Each load first closes whatever currentPlayer holds, then, if
 * enabled, creates and realizes a new Player from a resource or a byte array and returns it as an
 * Object handle. play and stopAll act on the static currentPlayer; play uses its argument only for
 * a null check, so callers pass the latest load result. enabled belongs to the instance while the
 * player is static.
 */
package com.lorvitor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Utility class to play sound.
 */
public final class SoundPlayer implements PlayerListener {

    public boolean enabled = true;
    /**
     * Only one player exists at a time, and closePlayer resets this field to null.
     */
    private static Player currentPlayer = null;

    /**
     * @see javax.microedition.media.PlayerListener#playerUpdate(Player, String,
     * Object)
     */
    public final void playerUpdate(Player player, String event, Object data) {
        System.out.println("playerUpdate " + event);
    }

    /**
     * Close player.
     */
    private static void closePlayer() {
        try {
            if (currentPlayer != null) {
                // Walks the player lifecycle down: stop if started, deallocate if prefetched or
                // realized, then close. Failures are printed and leave the field non-null.
                if (currentPlayer.getState() == Player.STARTED) {
                    currentPlayer.stop();
                }
                if (currentPlayer.getState() == Player.PREFETCHED
                        || currentPlayer.getState() == Player.REALIZED) {
                    currentPlayer.deallocate();
                }
                if (currentPlayer.getState() != Player.CLOSED) {
                    currentPlayer.close();
                }
                currentPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load sound from resources.
     * @param name sound name
     * @return Player object.
     */
    public final Object loadSound(String name) throws IOException, MediaException {
        System.out.println("Sound.load " + name + " " + false + " " + getClass().getResourceAsStream("/snd/" + name + ".mp3"));
        closePlayer();
        // Checked after closing, so a disabled instance still silences the current sound and
        // returns null.
        if (!enabled) {
            return null;
        }
        // Loads /mid/<name>.mid as MIDI and realizes it so play can start it directly.
        InputStream is = getClass().getResourceAsStream("/mid/" + name + ".mid");
        currentPlayer = Manager.createPlayer(is, "audio/midi");
        currentPlayer.addPlayerListener(this);
        currentPlayer.realize();
        return currentPlayer;
    }

    /**
     * Load mid sound from array.
     * @param data sound data
     * @return Player object.
     */
    public final Object loadMidi(byte[] data) {
        try {
            closePlayer();
            if (!enabled) {
                return null;
            }
            // Errors are only printed; the return value is currentPlayer as it stands, which is
            // null if createPlayer failed after closePlayer.
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            currentPlayer = Manager.createPlayer(bis, "audio/midi");
            currentPlayer.realize();
            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentPlayer;
    }

    /**
     * Release resources.
     */
    public final void release() {
        closePlayer();
    }

    /**
     * Start the current player.
     *
     * @param player sound data
     * @param loop loop or not
     */
    public static void play(Object player, boolean loop) {
        if (player == null) {
            return;
        }
        System.out.println("Play: " + player);
        try {
            if (loop) {
                // A loop count of -1 repeats playback indefinitely.
                currentPlayer.setLoopCount(-1);
            }
            if (currentPlayer != null) {
                currentPlayer.start();
            }
        } catch (Exception e) {
            System.out.println("SPlayer: " + e);
        }
    }

    /**
     * Stop all current sounds.
     */
    public static void stopAll() {
        System.out.println("StopAll");
        if (currentPlayer != null) {
            try {
                // Stops without closing, so play can restart the same player.
                currentPlayer.stop();
            } catch (Exception e) {
                System.out.println("Exception: " + e.getMessage());
            }
        }
    }
}
