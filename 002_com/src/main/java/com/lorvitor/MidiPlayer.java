/*
 * Manages one static MMAPI Player for music. playNamed, playBytes and playStream each create and
 * realize a player into the shared field without starting it. startPlayer then starts that player,
 * optionally looping forever, and stopPlayer steps it down and clears the field. When enabled is
 * false, the create methods return false without touching the player.
 */
package com.lorvitor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener
{
	public boolean enabled = true;
	private static Player player;

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		// Events are only logged.
		System.out.println("playerUpdate " + event);
	}

	/**
	 * If the system property lorvitor.impl is set, an mp3 locator is used; otherwise a MIDI
	 * resource stream is used. The player is only realized, so startPlayer must follow.
	 */
	public final boolean playNamed(String name) throws IOException, MediaException
	{
		if (!enabled)
			return false;

		if (System.getProperty("lorvitor.impl") != null)
			player = Manager.createPlayer("/snd/" + name + ".mp3");
		else
			player = Manager.createPlayer(getClass().getResourceAsStream("/mid/" + name + ".mid"), "audio/midi");

		// Only players created here get this listener.
		player.addPlayerListener(this);
		player.realize();

		return true;
	}

	public final boolean playBytes(byte[] bytes)
	{
		try
		{
			if (!enabled)
				return false;

			ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
			boolean realized = playStream(byteStream);
			// The byte stream is closed once realize has returned.
			byteStream.close();
			return realized;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	public final boolean playStream(InputStream stream)
	{
		try
		{
			if (!enabled)
				return false;

			player = Manager.createPlayer(stream, "audio/midi");
			player.realize();

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Each step checks the current state, so a player in any state is torn down. Errors are
	 * printed, and the field is cleared regardless.
	 */
	public static void stopPlayer()
	{
		if (player == null)
			return;

		try
		{
			if (player.getState() == Player.STARTED)
				player.stop();

			if (player.getState() == Player.PREFETCHED || player.getState() == Player.REALIZED)
				player.deallocate();

			if (player.getState() != Player.CLOSED)
				player.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		player = null;
	}

	public static void startPlayer(boolean loop)
	{
		if (player == null)
			return;

		System.out.println("Play: " + player);
		try
		{
			if (loop)
				player.setLoopCount(-1);
			if (player != null)
				player.start();
		}
		catch (Exception e)
		{
			System.out.println("SPlayer: " + e);
		}
	}
}
