package stubs;

import static stubs.ShooterServer.form;
import static stubs.ShooterServer.line;
import static stubs.ShooterServer.readFormReply;
import static stubs.ShooterServer.readLogin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.lorvitor.DataIO;

/**
 * Stand-in, not a game server: a plain server for Total Control (003_com) to be run and tested
 * against. It answers from what the client sends. A registration (0) keeps the account and says so
 * in a box (2). A login (1) with a known account and its password enters the game (3) with a small
 * scene: the own team's building and unit, a foreign unit, a rock and a ground chunk; a wrong
 * password gets a box (2); an unknown login a form (4) whose reply creates the account and enters.
 * In the game: a selection (6) of an own object gets its commands (an immediate one and placing a
 * building); a command (7) moves the selected unit to the cell, places the building there, or hits
 * the target (0x05 progress, 0x0A when it falls); chat (8) is echoed, "/clear" clears the map (3)
 * and "/quit" kicks (0xFF); the game menu (3) gets a form whose values (4) are echoed; the camera
 * (0x0E) is echoed.
 */
public class TotalControlServer extends StandInServer {
	static final int TEAM = 7, OTHERS = 8;
	static final int COMMAND_IMMEDIATE = 0xFF01, COMMAND_PLACE = 0x0002;

	/** An object of the scene: id, kind, team, cell and progress. */
	static final class Thing {
		final int id, kind, team;
		int x, y, progress;

		Thing(int id, int kind, int team, int x, int y, int progress) {
			this.id = id;
			this.kind = kind;
			this.team = team;
			this.x = x;
			this.y = y;
			this.progress = progress;
		}
	}

	/** A client in the game: its name and its scene. */
	static final class Session {
		final String name;
		final Map<Integer, Thing> things = new ConcurrentHashMap<Integer, Thing>();
		int nextId = 200;

		Session(String name) {
			this.name = name;
		}
	}

	private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	private final Map<Client, String[]> pending = new ConcurrentHashMap<Client, String[]>();
	private final Map<Client, Session> sessions = new ConcurrentHashMap<Client, Session>();

	public TotalControlServer(int port) throws IOException {
		super(port);
	}

	public static void main(String[] args) throws Exception {
		TotalControlServer server = new TotalControlServer(port(args, 16010));
		server.log("listening on " + server.address());
		Thread.currentThread().join();
	}

	@Override
	protected void onFrame(Client client, Frame frame) throws IOException {
		InputStream in = frame.in();
		Session session = sessions.get(client);
		if (frame.code == 0) {
			String[] login = readLogin(frame);
			accounts.put(login[0], login[1]);
			box(client, "Зарегистрирован " + login[0] + ", ник " + login[2] + ", друг " + login[3]);
		} else if (frame.code == 1) {
			String[] login = readLogin(frame);
			String password = accounts.get(login[0]);
			if (password == null) {
				pending.put(client, login);
				client.send(4, form("Новый игрок", "TИгрок " + login[0] + " не найден", "Bcreate\nСоздать"));
			} else if (!password.equals(login[1])) {
				box(client, "Неверный пароль для " + login[0]);
			} else {
				enter(client, login[0]);
			}
		} else if (frame.code == 4 && session == null && pending.containsKey(client)) {
			String[] login = pending.remove(client);
			if (frame.payload.length == 0) {
				box(client, "Отменено");
			} else {
				accounts.put(login[0], login[1]);
				enter(client, login[0]);
			}
		} else if (session == null) {
			return;
		} else if (frame.code == 3) {
			client.send(4, form("Меню", "TИгрок " + session.name, "C00FF00Команда " + TEAM, "E", "L1\nбыстро\n2\nмедленно", "Bok\nOK"));
		} else if (frame.code == 4) {
			client.send(8, line(frame.payload.length == 0 ? "Отменено" : "*Меню: " + String.join("|", readFormReply(frame))));
		} else if (frame.code == 6) {
			Thing selected = session.things.get(DataIO.readInt(in));
			if (selected != null && selected.team == TEAM) {
				client.send(6, out -> {
					DataIO.writeUnsignedByte(out, 2);
					DataIO.writeUnsignedShort(out, COMMAND_IMMEDIATE);
					DataIO.writeUnsignedShort(out, COMMAND_PLACE);
				});
				client.send(8, line("Выбран " + selected.id));
			}
		} else if (frame.code == 7) {
			command(client, session, DataIO.readInt(in), DataIO.readUnsignedByte(in), DataIO.readInt(in), DataIO.readUnsignedShort(in), DataIO.readUnsignedShort(in));
		} else if (frame.code == 8) {
			String text = DataIO.readString(in);
			if (text.equals("/quit")) {
				client.send(0xFF, new byte[0]);
			} else if (text.equals("/clear")) {
				session.things.clear();
				client.send(3, new byte[0]);
			} else {
				client.send(8, line("*" + session.name + ": " + text));
			}
		} else if (frame.code == 0x0E) {
			client.send(8, line("Камера " + DataIO.readUnsignedShort(in) + ":" + DataIO.readUnsignedShort(in)));
		}
	}

	private static void box(Client client, String text) throws IOException {
		client.send(2, out -> {
			DataIO.writeUnsignedByte(out, 0);
			DataIO.writeShortString(out, text);
		});
	}

	/** Enters the game: the team and camera (0x0B), a ground chunk and the objects. */
	private void enter(Client client, String name) throws IOException {
		Session session = new Session(name);
		sessions.put(client, session);
		client.send(3, new byte[0]);
		client.send(0x0B, out -> {
			DataIO.writeInt(out, TEAM);
			DataIO.writeUnsignedShort(out, 4);
			DataIO.writeUnsignedShort(out, 4);
		});
		client.send(9, out -> {
			header(out, 0, 1, 0, 0);
			for (int i = 0; i < 64; i++) {
				out.write(i % 8 == i / 8 ? 16 : i % 4);
			}
		});
		add(client, session, new Thing(100, 3, TEAM, 2, 2, 80), name);
		add(client, session, new Thing(101, 2, TEAM, 4, 4, 100), "Рабочий");
		add(client, session, new Thing(102, 2, OTHERS, 6, 5, 60), "Враг");
		add(client, session, new Thing(103, 1, -1, 1, 6, 0), "");
		client.send(8, line("*Добро пожаловать, " + name));
	}

	/** Sends an object (0x09) and keeps it. */
	private static void add(Client client, Session session, Thing t, String label) throws IOException {
		session.things.put(t.id, t);
		client.send(9, out -> {
			header(out, t.kind, t.id, t.x, t.y);
			if (t.kind == 1) {
				DataIO.writeUnsignedByte(out, 0);
				return;
			}
			if (t.kind == 2) {
				DataIO.writeUnsignedByte(out, 0);
				DataIO.writeUnsignedByte(out, 0);
			}
			DataIO.writeUnsignedByte(out, 0);
			DataIO.writeInt(out, t.team);
			DataIO.writeString(out, label);
			DataIO.writeUnsignedByte(out, t.progress);
		});
	}

	private static void header(java.io.OutputStream out, int kind, int id, int x, int y) throws IOException {
		DataIO.writeUnsignedByte(out, kind);
		DataIO.writeInt(out, id);
		DataIO.writeUnsignedShort(out, x);
		DataIO.writeUnsignedShort(out, y);
	}

	/** A command (7): place a building, hit a target, or move the selected unit to the cell. */
	private void command(Client client, Session session, int selected, int index, int target, int x, int y) throws IOException {
		client.send(8, line("Команда " + index + " от " + selected + " на " + target + " в " + x + ":" + y));
		Thing unit = session.things.get(selected);
		Thing hit = session.things.get(target);
		if (index == 1 && x != 0xFFFF) {
			add(client, session, new Thing(session.nextId++, 3, TEAM, x, y, 0), session.name);
		} else if (hit != null && hit.team != TEAM) {
			hit.progress = Math.max(0, hit.progress - 40);
			if (hit.progress == 0) {
				session.things.remove(hit.id);
				client.send(0x0A, out -> DataIO.writeInt(out, hit.id));
			} else {
				client.send(5, out -> {
					DataIO.writeInt(out, hit.id);
					DataIO.writeUnsignedByte(out, 1);
					DataIO.writeUnsignedByte(out, hit.progress);
				});
			}
		} else if (unit != null && unit.kind == 2 && x != 0xFFFF) {
			int mode = x > unit.x ? 1 : x < unit.x ? 3 : y > unit.y ? 2 : 0;
			unit.x = x;
			unit.y = y;
			client.send(5, out -> {
				DataIO.writeInt(out, unit.id);
				DataIO.writeUnsignedByte(out, 3);
				DataIO.writeUnsignedShort(out, x);
				DataIO.writeUnsignedShort(out, y);
				DataIO.writeUnsignedByte(out, mode);
				DataIO.writeUnsignedByte(out, 0);
				DataIO.writeUnsignedByte(out, 5);
			});
		}
	}
}
