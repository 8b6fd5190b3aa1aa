package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener {       
	public boolean enabled = true;
	
    /**
     * Player events are only printed, so end-of-media causes no action here.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {    	
    	System.out.println("playerUpdate " + event);
    }

    
    /**
     * Loads requested music resource
     * @param name resource identifier
     * @return true on success
     */
    public final boolean playResource(String name) throws IOException, MediaException {
		// check music is switched on
		if (!enabled)
			return false;
		
		// create the player
		if (System.getProperty("acme.impl") != null)
			player = Manager.createPlayer("/snd/" + name + ".mp3");    			
		else
			player = Manager.createPlayer(getClass().getResourceAsStream("/mid/" + name + ".mid"), "audio/midi");

		// The player is only realized here. Playback begins in start(), and stop() releases it.
		player.addPlayerListener(this);
		player.realize();
		return true;
    }
    

	public final boolean playStream(InputStream in) {
		try {
			// check music is switched on
    		if (!enabled)
    			return false;
    		
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}		
	}


	/**
	 * The player is static, so every MusicPlayer instance shares one current player.
	 */
	private static Player player;

	/**
	 * Stops and releases the current player
	 */
	public static void stop() {
		if (player == null)
			return;

		// free resources
		try {
			// This steps the player down through its states: STARTED, then stop, then PREFETCHED,
			// then deallocate, then REALIZED, then close. The state is re-read after each call.
			if (player.getState() == Player.STARTED)
				player.stop();

			if (player.getState() == Player.PREFETCHED)
				player.deallocate();
			else if (player.getState() == Player.REALIZED)
				player.deallocate();

			if (player.getState() != Player.CLOSED)
				player.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// set nil player
		player = null;
	}


	/**
	 * Starts playing current file
	 * @param loop true for looping the file
	 */
	public static void start(boolean loop) {
		if (player == null)
			return;

        // set player params and start it
		System.out.println("Play: " + player);
        // A loop count of -1 repeats indefinitely. It must be set before start(). Any exception is
        // printed and playback is not retried.
        try {
        	// set up loop count
        	if (loop)
        		player.setLoopCount(-1);        	

        	// play
        	if (player != null)
	        	player.start();
        } catch (Exception e) {
        	System.out.println("SPlayer: "+ e);
        }		
	}
}
