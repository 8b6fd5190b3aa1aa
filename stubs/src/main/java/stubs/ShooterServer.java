package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.lorvitor.DataIO;

/**
 * Stand-in, not a game server: a plain server for the shooter (004_unnamed) to be run and tested
 * against. It answers from what the client sends: a login (code 1) with a round for the name given;
 * a registration (code 0) with a form (code 4) whose reply starts the round, told in the ticker; a
 * shot (7) with its bullet, the ammo left (an emptied slot told in orange) and the target pushed; a
 * shot that ends near the target hits it, told in red and counted in HUD line 1, and a few hits
 * remove it; a chat line (8) echoed; the game menu request (3) with a form whose values are
 * echoed. Objects are the client's Entity records: cmd 9 is s32 id, u8 kind (0 background), u16 x,
 * u16 y, s8 state, u8 icon, short string label; an update in cmd 5 is u16 x, u16 y, u16 move time
 * in ms, s8 state.
 */
public class ShooterServer extends StandInServer {
	static final int PLAYER = 1, TARGET = 2, ROUND = 300;
	/** A shot ending within NEAR units of the target hits it; HITS hits remove it. */
	static final int NEAR = 16, HITS = 3;
	/** Weapon slots: icon, ammo, radius. */
	static final int[][] SLOTS = {{8, 10, 40}, {9, 5, 60}, {10, 3, 80}};

	/** A client's round: its name, start time, ammo, where the target stands and its hits. */
	static final class Round {
		final String name;
		final long start = System.currentTimeMillis();
		final int[] ammo = {SLOTS[0][1], SLOTS[1][1], SLOTS[2][1]};
		int targetX = 240, targetY = 200, hits, bullets; // bullet ids from 1001, apart from the objects'

		Round(String name) {
			this.name = name;
		}
	}

	private final Map<Client, Round> rounds = new ConcurrentHashMap<Client, Round>();
	/** Registered clients waiting for their form's reply, with the nick they gave. */
	private final Map<Client, String> registered = new ConcurrentHashMap<Client, String>();

	public ShooterServer(int port) throws IOException {
		super(port);
	}

	public static void main(String[] args) throws Exception {
		ShooterServer server = new ShooterServer(port(args, 19450));
		server.log("listening on " + server.address());
		Thread.currentThread().join();
	}

	@Override
	protected void onFrame(Client client, Frame frame) throws IOException {
		InputStream in = frame.in();
		Round round = rounds.get(client);
		if (frame.code == 0 || frame.code == 1) {
			String[] login = readLogin(frame);
			if (login[0].isEmpty()) {
				client.send(2, out -> {
					DataIO.writeUnsignedByte(out, 0);
					DataIO.writeShortString(out, "Введите логин");
				});
			} else if (frame.code == 1) {
				start(client, login[0]);
			} else {
				registered.put(client, login[2].isEmpty() ? login[0] : login[2]);
				client.send(4, form("Регистрация", "TИгрок " + registered.get(client) + " зарегистрирован", "L0\nсиние\n1\nкрасные", "Bplay\nИграть"));
			}
		} else if (frame.code == 4 && frame.payload.length > 0) {
			String[] values = readFormReply(frame);
			if (registered.containsKey(client)) {
				start(client, registered.remove(client));
			} else if (round != null) {
				client.send(8, line("*Вы ввели: " + String.join(", ", values)));
			}
		} else if (round == null) {
			return;
		} else if (frame.code == 3) {
			client.send(4, form("Меню", "TВведите текст", "E" + round.name, "L0\nкрасный\n1\nсиний", "Bok\nOK", "Bcloseapp\nВыход"));
		} else if (frame.code == 8) {
			client.send(8, line("*" + round.name + ": " + DataIO.readString(in)));
		} else if (frame.code == 7) {
			shot(client, round, DataIO.readSignedByte(in), DataIO.readSignedShort(in), DataIO.readSignedShort(in));
		}
	}

	/** Logged in: the round with a background, the player, a target, the slots and the HUD. */
	private void start(Client client, String name) throws IOException {
		Round round = new Round(name);
		rounds.put(client, round);
		client.send(3, new byte[0]);
		client.send(3, out -> {
			DataIO.writeInt(out, ROUND);
			DataIO.writeUnsignedShort(out, 200);
			DataIO.writeUnsignedShort(out, 200);
		});
		client.send(9, entity(100, 0, 200, 200, 0, 0, ""));
		client.send(9, entity(PLAYER, 1, 200, 200, -1, 1, name));
		client.send(9, entity(TARGET, 1, round.targetX, round.targetY, 0, 2, "Мишень"));
		client.send(11, out -> {
			DataIO.writeInt(out, PLAYER);
			for (int i = 0; i < 8; i++) {
				DataIO.writeUnsignedShort(out, i < SLOTS.length ? SLOTS[i][0] : 65535);
				DataIO.writeUnsignedShort(out, i < SLOTS.length ? SLOTS[i][1] : 0);
				DataIO.writeUnsignedShort(out, i < SLOTS.length ? SLOTS[i][2] : 0);
			}
		});
		client.send(14, new byte[] {0, 0, 40});
		client.send(13, out -> {
			DataIO.writeUnsignedByte(out, 0);
			DataIO.writeString(out, "Игрок: " + name);
		});
		client.send(8, line("*Привет, " + name));
		client.send(8, line("%Раунд начался, игрок " + name + " на огневом рубеже"));
	}

	/**
	 * A shot: the target, while it stands, pushed a quarter of the shot; the bullet; a slot's ammo
	 * left. A shot whose end lands near the target hits it; the last hit removes it.
	 */
	private void shot(Client client, Round round, int slot, int dx, int dy) throws IOException {
		boolean standing = round.hits < HITS;
		int missX = 200 + dx - round.targetX, missY = 200 + dy - round.targetY; // the player at (200, 200)
		boolean hit = standing && missX * missX + missY * missY <= NEAR * NEAR;
		round.targetX += dx / 4;
		round.targetY += dy / 4;
		client.send(5, out -> {
			DataIO.writeInt(out, timeLeft(round));
			DataIO.writeUnsignedShort(out, standing ? 1 : 0);
			if (standing) {
				DataIO.writeInt(out, TARGET);
				DataIO.writeUnsignedShort(out, round.targetX);
				DataIO.writeUnsignedShort(out, round.targetY);
				DataIO.writeUnsignedShort(out, 500);
				DataIO.writeUnsignedByte(out, 0);
			}
			DataIO.writeUnsignedShort(out, 1);
			DataIO.writeUnsignedShort(out, 200);
			DataIO.writeUnsignedShort(out, 200);
			DataIO.writeUnsignedShort(out, dx);
			DataIO.writeUnsignedShort(out, dy);
			DataIO.writeUnsignedByte(out, 0);
			DataIO.writeUnsignedShort(out, 1000 + ++round.bullets);
		});
		if (slot >= 0 && slot < SLOTS.length) {
			round.ammo[slot] = Math.max(0, round.ammo[slot] - 1);
			client.send(12, out -> {
				DataIO.writeUnsignedByte(out, slot);
				DataIO.writeUnsignedShort(out, SLOTS[slot][0]);
				DataIO.writeUnsignedShort(out, round.ammo[slot]);
				DataIO.writeUnsignedShort(out, SLOTS[slot][2] / 8);
			});
			if (round.ammo[slot] == 0) {
				client.send(8, line("@Кончились патроны в слоте " + (slot + 1)));
			}
		}
		if (hit) {
			round.hits++;
			client.send(8, line("!Попадание в мишень: " + round.hits + " из " + HITS));
			client.send(13, out -> {
				DataIO.writeUnsignedByte(out, 1);
				DataIO.writeString(out, "Попаданий: " + round.hits);
			});
			if (round.hits == HITS) {
				client.send(10, out -> DataIO.writeInt(out, TARGET));
			}
		}
	}

	private static int timeLeft(Round round) {
		return ROUND - (int) ((System.currentTimeMillis() - round.start) / 1000);
	}

	private static Payload entity(int id, int kind, int x, int y, int state, int icon, String label) {
		return out -> {
			DataIO.writeInt(out, id);
			DataIO.writeUnsignedByte(out, kind);
			DataIO.writeUnsignedShort(out, x);
			DataIO.writeUnsignedShort(out, y);
			DataIO.writeUnsignedByte(out, state);
			DataIO.writeUnsignedByte(out, icon);
			DataIO.writeString(out, label);
		};
	}

	/** A console line (code 8): a long string. */
	static Payload line(String text) {
		return out -> DataIO.writeShortString(out, text);
	}

	/**
	 * A login (code 1) or registration (code 0) as the clients of this engine send it: a byte 4,
	 * then login, password and, for a registration, nick and friend's nick, each a short string.
	 * Returns {login, password, nick, friend}; the last two empty for a login.
	 */
	public static String[] readLogin(Frame frame) {
		InputStream in = frame.in();
		DataIO.readUnsignedByte(in);
		String[] login = {DataIO.readString(in), DataIO.readString(in), "", ""};
		if (frame.code == 0) {
			login[2] = DataIO.readString(in);
			login[3] = DataIO.readString(in);
		}
		return login;
	}

	/** A server form (code 4): a short-string title, a byte count, then one long string per item. */
	public static Payload form(String title, String... items) {
		return out -> {
			DataIO.writeString(out, title);
			DataIO.writeUnsignedByte(out, items.length);
			for (String item : items) {
				DataIO.writeShortString(out, item);
			}
		};
	}

	/** A form's reply (code 4): a byte count, then the values as long strings. */
	public static String[] readFormReply(Frame frame) {
		InputStream in = frame.in();
		String[] values = new String[DataIO.readUnsignedByte(in)];
		for (int i = 0; i < values.length; i++) {
			values[i] = DataIO.readShortString(in);
		}
		return values;
	}
}
