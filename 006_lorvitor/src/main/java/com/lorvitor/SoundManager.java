package com.lorvitor;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener {
	/** The "Sound" setting: with it off, load makes no player */
	boolean enabled = true;

	private Player player;

	/**
	 * Player events are only printed, so end-of-media causes no action here.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		System.out.println("playerUpdate " + event);
	}

	/**
	 * Stops and releases the current player
	 */
	final void stop() {
		if (player == null)
			return;

		try {
			// close works from any state and frees the player's resources.
			player.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		player = null;
	}

	/**
	 * Makes a realized player for the MIDI stream; playback begins in start().
	 */
	final void load(InputStream in) throws Exception {
		// check sound is switched on
		if (!enabled)
			return;

		player = Manager.createPlayer(in, "audio/midi");
		player.addPlayerListener(this);
		player.realize();
	}

	/**
	 * Starts playing the current player
	 * @param loop true for looping it
	 */
	final void start(boolean loop) {
		if (player == null)
			return;

		// A loop count of -1 repeats indefinitely. It must be set before start().
		try {
			if (loop)
				player.setLoopCount(-1);

			player.start();
		} catch (Exception e) {
			System.out.println("SoundManager: " + e);
		}
	}
}
