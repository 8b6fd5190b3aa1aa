/*
 * Creates, starts and shuts down media players for named sounds, passing them around as plain
 * Object. createPlayer loads an mp3 from /snd when the "sample.impl" system property exists and a
 * MIDI resource from /mid otherwise. It registers this class as a listener that only logs events,
 * and realizes the player. playPlayer starts a player, optionally looping without end. closePlayer
 * winds it down through stop, deallocate and close.
 */
package com.lorvitor;

public final class SoundPlayer implements javax.microedition.media.PlayerListener {

    public SoundPlayer() {
    }

    public final void playerUpdate(javax.microedition.media.Player p, String event, Object eventData) {
        System.out.println("playerUpdate " + event);
    }

    /**
     * When false, createPlayer returns null and playPlayer ignores null, so sound simply stays
     * off.
     */
    public boolean enabled = true;

    public final Object createPlayer(String name) throws java.io.IOException, javax.microedition.media.MediaException {
        if (!enabled) {
            return null;
        }
        javax.microedition.media.Player player = null;
        player = System.getProperty("sample." + "impl") != null ? javax.microedition.media.Manager.createPlayer("/snd/" + name + ".mp3") : javax.microedition.media.Manager.createPlayer(this.getClass().getResourceAsStream("/mid/" + name + ".mid"), "audio/midi");

        player.addPlayerListener(this);
        player.realize();
        return player;
    }

    public final void closePlayer(Object player) {
        javax.microedition.media.Player p = (javax.microedition.media.Player) player;
        try {
            if (p != null) {
                // The state is read again before each step, so a player is only stopped,
                // deallocated or closed from a state where that step applies.
                if (p.getState() == javax.microedition.media.Player.STARTED) {
                    p.stop();
                }
                if (p.getState() == javax.microedition.media.Player.PREFETCHED || p.getState() == javax.microedition.media.Player.REALIZED) {
                    p.deallocate();
                }
                if (p.getState() != javax.microedition.media.Player.CLOSED) {
                    p.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playPlayer(Object player, boolean loop) {
        if (player == null) {
            return;
        }
        System.out.println("Play: " + player);
        javax.microedition.media.Player p = (javax.microedition.media.Player) player;
        try {
            if (loop) {
                p.setLoopCount(-1);
            }
            if (p != null) {
                p.start();
            }
        } catch (Exception e) {
            System.out.println("SPlayer: " + e);
        }

    }
}
