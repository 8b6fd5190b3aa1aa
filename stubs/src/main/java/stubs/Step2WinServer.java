package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.lorvitor.DataIO;

/**
 * Stand-in, not a game server: a plain server for Step2Win (006_lorvitor) to be run and tested
 * against. It answers from what the client sends: a login (code 1: login, password) or a
 * registration (code 0: login, password, team name) with code 3 and the login given, then the
 * lobby (an empty world init, 4). After matchDelay ms there (or startMatch) a match of two teams: the
 * title 5 (flag, team, flag, team), a sound 42, the world init 4 (player id, seed, step count)
 * and the objects 8. A target (7: id, dx, dy) for one of the player's objects is replayed as a
 * step (7) that moves it there; landing near a rival removes the rival (12, with death view 2)
 * and scores (6). Quit (17) sends the steps left, then the lobby, as does the last step. Chat
 * (10) comes back as a text line (10). A resource request (30: type, id) is answered in chunks
 * (30, the last one 31) from the file dir/type-id of the program's resources, or with length 0
 * when there is none.
 */
public class Step2WinServer extends StandInServer {
	static final int PLAYER = 1, RIVAL = 2, STEPS = 20, RADIUS = 10, CHUNK = 64;

	/** A client's match: its team, the steps played and the objects: id to x, y, owner. */
	static final class Match {
		int step;
		final Map<Integer, int[]> objects = new LinkedHashMap<Integer, int[]>();
	}

	private final File dir;
	/** ms from a login to its match; -1: only startMatch starts one. */
	public volatile long matchDelay = 3000;
	private final Map<Client, Match> matches = new ConcurrentHashMap<Client, Match>();
	private final Map<Client, String> teams = new ConcurrentHashMap<Client, String>();

	public Step2WinServer(int port, File dir) throws IOException {
		super(port);
		this.dir = dir;
	}

	public static void main(String[] args) throws Exception {
		Step2WinServer server = new Step2WinServer(port(args, 12015),
				new File(args.length > 1 ? args[1] : "006_lorvitor/src/main/resources/net"));
		server.log("listening on " + server.address());
		Thread.currentThread().join();
	}

	@Override
	protected void onFrame(final Client client, Frame frame) throws IOException {
		InputStream in = frame.in();
		Match match = matches.get(client);
		if (frame.code == 0 || frame.code == 1) {
			final String login = DataIO.readString(in);
			DataIO.readString(in);
			teams.put(client, frame.code == 0 ? DataIO.readString(in) : login);
			client.send(3, out -> DataIO.writeShortString(out, login));
			lobby(client);
		} else if (frame.code == 30) {
			sendResource(client, DataIO.readUnsignedByte(in), DataIO.readInt(in));
		} else if (frame.code == 10) {
			String line = teams.get(client) + ": " + DataIO.readString(in);
			client.send(10, out -> {
				DataIO.writeUnsignedByte(out, 0);
				DataIO.writeShortString(out, line);
			});
		} else if (frame.code == 2) {
			log("client log: " + DataIO.readString(in));
		} else if (match == null) {
			return;
		} else if (frame.code == 7) {
			int id = DataIO.readInt(in);
			int dx = DataIO.readSignedShort(in);
			int dy = DataIO.readSignedShort(in);
			int[] o = match.objects.get(id);
			if (o == null || o[2] != PLAYER) {
				return;
			}
			o[0] += dx;
			o[1] += dy;
			step(client, match, id, o, (int) Math.round(Math.toDegrees(Math.atan2(dy, dx))));
			for (Iterator<Map.Entry<Integer, int[]>> it = match.objects.entrySet().iterator(); it.hasNext();) {
				final Map.Entry<Integer, int[]> rival = it.next();
				int[] r = rival.getValue();
				if (r[2] == RIVAL && (r[0] - o[0]) * (r[0] - o[0]) + (r[1] - o[1]) * (r[1] - o[1]) < 64 * 64) {
					it.remove();
					client.send(12, out -> {
						DataIO.writeInt(out, rival.getKey());
						DataIO.writeUnsignedShort(out, 2);
					});
					client.send(6, new byte[] { 0 });
				}
			}
			if (match.step >= STEPS) {
				lobby(client);
			}
		} else if (frame.code == 17) {
			while (match.step < STEPS) {
				step(client, match, 0, null, 0);
			}
			lobby(client);
		}
	}

	/** Starts a match: title, sound, world init, then the objects, two of each team. */
	public void startMatch(Client client) throws IOException {
		Match match = new Match();
		match.objects.put(11, new int[] { -150, 100, PLAYER });
		match.objects.put(12, new int[] { 150, 100, PLAYER });
		match.objects.put(21, new int[] { -150, -100, RIVAL });
		match.objects.put(22, new int[] { 150, -100, RIVAL });
		matches.put(client, match);
		final String team = teams.get(client);
		client.send(5, out -> {
			DataIO.writeUnsignedShort(out, 1);
			DataIO.writeString(out, team);
			DataIO.writeUnsignedShort(out, 2);
			DataIO.writeString(out, "Rivals");
		});
		client.send(42, new byte[] { 1, 0 });
		client.send(4, out -> {
			DataIO.writeInt(out, PLAYER);
			DataIO.writeUnsignedShort(out, 7);
			DataIO.writeUnsignedShort(out, STEPS);
		});
		client.send(8, out -> {
			for (Map.Entry<Integer, int[]> e : match.objects.entrySet()) {
				DataIO.writeInt(out, e.getKey());
				DataIO.writeUnsignedShort(out, e.getValue()[0]);
				DataIO.writeUnsignedShort(out, e.getValue()[1]);
				DataIO.writeUnsignedByte(out, 0);
				DataIO.writeInt(out, e.getValue()[2]);
				DataIO.writeUnsignedShort(out, 1);
				DataIO.writeUnsignedByte(out, RADIUS);
			}
		});
	}

	/** The lobby, an empty world init; the next match follows matchDelay ms later. */
	public void lobby(final Client client) throws IOException {
		matches.remove(client);
		client.send(4, new byte[0]);
		if (matchDelay >= 0) {
			Thread starter = new Thread(() -> {
				try {
					Thread.sleep(matchDelay);
					startMatch(client);
				} catch (Exception e) {
					log("match: " + e);
				}
			});
			starter.setDaemon(true);
			starter.start();
		}
	}

	/** One step: the object moved to its x, y facing angle, or (o null) nothing moved. */
	private void step(Client client, Match match, int id, int[] o, int angle) throws IOException {
		match.step++;
		client.send(7, out -> {
			DataIO.writeUnsignedShort(out, o == null ? 0 : 1);
			if (o != null) {
				DataIO.writeInt(out, id);
				DataIO.writeUnsignedByte(out, 1);
				DataIO.writeUnsignedShort(out, o[0]);
				DataIO.writeUnsignedShort(out, o[1]);
				DataIO.writeUnsignedByte(out, angle / 2);
			}
		});
	}

	/** The file type-id in chunks of CHUNK bytes: u8 type, s16 id, s32 length, the bytes. */
	private void sendResource(Client client, int type, int id) throws IOException {
		File file = new File(dir, type + "-" + id);
		byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		int at = 0;
		do {
			final int from = at;
			final int length = Math.min(CHUNK, data.length - at);
			at += length;
			client.send(at < data.length ? 30 : 31, out -> {
				DataIO.writeUnsignedByte(out, type);
				DataIO.writeUnsignedShort(out, id);
				DataIO.writeInt(out, length);
				out.write(data, from, length);
			});
		} while (at < data.length);
	}
}
