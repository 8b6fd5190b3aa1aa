package com.lorvitor;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Sound playback manager.
 * Handles loading, playing, and releasing audio players.
 * Supports both MIDI and MP3 audio formats.
 */
public final class SoundPlayer implements PlayerListener {
    public boolean soundEnabled = true;

    public SoundPlayer() {
        new Vector();
    }

    /**
     * Callback for player state changes.
     * Called automatically when player state changes.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        System.out.println("playerUpdate " + event);
    }

    /**
     * Creates and returns a realized audio player.
     * Sound format depends on a system property.
     * Returns null if sound is disabled.
     *
     * @param name sound file name without extension
     * @return Player instance for playback control
     */
    public final Object loadSound(String name) throws IOException, MediaException {
        // Callers may pass this null straight to startLooping and releasePlayer, which both ignore
        // it.
        if (!soundEnabled) return null;
        Player player;
        // MP3 from /snd/ when the property is set, otherwise MIDI from /mid/
        if (System.getProperty("example.impl") != null) {
            player = Manager.createPlayer("/snd/" + name + ".mp3");
        } else {
            player = Manager.createPlayer(getClass().getResourceAsStream("/mid/" + name + ".mid"), "audio/midi");
        }
        player.addPlayerListener(this);
        // Realizing here makes a missing or unreadable resource fail in this call rather than at
        // start.
        player.realize();
        return player;
    }

    /**
     * Releases resources held by audio player.
     * Stops playback and deallocates player if active.
     *
     * @param obj player reference from loadSound()
     */
    public final void releasePlayer(Object obj) {
        Player p = (Player) obj;
        try {
            if (p != null) {
                // Steps go down the lifecycle: stop leaves the player PREFETCHED so deallocate can
                // run, and close follows from any state that is not already CLOSED.
                if (p.getState() == Player.STARTED) {
                    p.stop();
                }
                if (p.getState() == Player.REALIZED || p.getState() == Player.PREFETCHED) {
                    p.deallocate();
                }
                if (p.getState() != Player.CLOSED) {
                    p.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts playback of loaded audio player.
     * Sound loops continuously until stopped.
     *
     * @param obj player reference from loadSound()
     * @param slocked unused parameter
     */
    public static void startLooping(Object obj, boolean slocked) {
        if (obj == null) return;
        System.out.println("Play: " + obj);
        Player player = (Player) obj;
        try {
            // The loop count has to be set before start, because MMAPI rejects setLoopCount on a
            // started player; -1 loops without end.
            player.setLoopCount(-1);
            if (player != null) player.start();
        } catch (Exception e) {
            System.out.println("SPlayer: " + e);
        }
    }
}
