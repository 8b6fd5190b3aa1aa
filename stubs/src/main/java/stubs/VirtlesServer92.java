package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.lorvitor.DataIO;

/**
 * Stand-in, not a game server: a plain server for Virtles 2D, protocol 92 (002_com), to be run and
 * tested against. It answers from what the client sends: a login (code 1) with the map for the
 * login given, or a box when the password is empty; a registration (0) with a box naming every
 * field; a walk (5) with the move to the cell asked; chat (10) echoed, where a line "#7 sub n..."
 * applies that modify code (7) to the player; an emotion (16) shown over the player; inventory
 * commands (17) with the new counts; the menu's requests (28, 29, 32, 33, 67, 68, 69, 72) with boxes,
 * forms and lists built from the input; form replies (41) listed back; mail (64) returned as an
 * unread mail; key 0 (20) with a one-second timer, whose end (13) brings a sound, music and a
 * floating number; resource requests (30) with files from the program's resources folder, net/ type
 * or net/type-id (the bytes the client decodes). It pings (21) after the login.
 */
public class VirtlesServer92 extends StandInServer {
	static final int PLAYER = 1, PET = 2, OTHER = 3, DECOR = 10, CAR = 11, FLOOR = 20;
	/** The users a search (67) looks through: id, name. */
	static final String[] USERS = {"3", "Вася", "4", "Петя", "5", "Маша"};
	/** The modify codes' layouts (b u8, c s8, s u16, i int), by sub-code. */
	static final String[] MODIFY = {"bbbb", "b", "ss", "sss", "ssbb", "s", "ssb", "ss", "i", "", "", "", "", "", "", "", "c"};

	/** A logged-in client: its name, items (id, count), and whether the player sits in the car. */
	static final class Session {
		final String name;
		final Map<Integer, Integer> items = new ConcurrentHashMap<Integer, Integer>();
		boolean inCar;
		int mails;

		Session(String name) {
			this.name = name;
			items.put(101, 3);
			items.put(102, 1);
		}
	}

	private final File resources;
	private final Map<Client, Session> sessions = new ConcurrentHashMap<Client, Session>();

	public VirtlesServer92(int port, File resources) throws IOException {
		super(port);
		this.resources = resources;
	}

	/** Arguments: the port (default 12015) and the resources folder (default 002_com's). */
	public static void main(String[] args) throws Exception {
		VirtlesServer92 server = new VirtlesServer92(port(args, 12015), new File(args.length > 1 ? args[1] : "002_com/src/main/resources"));
		server.log("listening on " + server.address());
		Thread.currentThread().join();
	}

	/** A network's latency, but for resource requests. */
	@Override
	protected long latency(Frame frame) {
		return frame.code == 30 ? 0 : 100;
	}

	@Override
	protected void onFrame(Client client, Frame frame) throws IOException {
		InputStream in = frame.in();
		Session s = sessions.get(client);
		int code = frame.code;
		if (code == 0 || code == 1) {
			String[] f = {"", "", "", "", "", "", "", ""};
			DataIO.readUnsignedByte(in);
			for (int i = 0; i < 4; i++) {
				f[i] = i < 3 || code == 0 ? DataIO.readString(in) : "";
			}
			if (code == 0) {
				f[4] = DataIO.readUnsignedByte(in) == 0 ? "м" : "ж";
				f[5] = DataIO.readUnsignedByte(in) == 0 ? "Древний" : "Современный";
				f[6] = DataIO.readString(in);
				box(client, "Регистрация", "Игрок " + f[3] + " зарегистрирован: логин " + f[1] + ", пол " + f[4] + ", мир " + f[5] + ", пригласил " + f[6]);
			} else if (f[2].isEmpty()) {
				box(client, "Ошибка", "Неверный пароль для " + f[1]);
			} else {
				enter(client, f[1]);
			}
		} else if (code == 30) {
			DataIO.readUnsignedByte(in);
			resource(client, DataIO.readUnsignedByte(in), DataIO.readInt(in));
		} else if (s == null) {
			return;
		} else if (code == 5) {
			modify(client, PLAYER, 2, DataIO.readUnsignedShort(in), DataIO.readUnsignedShort(in));
		} else if (code == 6) {
			int kind = DataIO.readUnsignedByte(in);
			int id = DataIO.readInt(in);
			if (id == CAR && kind == 0) {
				s.inCar = !s.inCar;
				modify(client, PLAYER, s.inCar ? 8 : 9, CAR);
			} else {
				line(client, 3, "Действие " + kind + ": объект " + id);
			}
		} else if (code == 10) {
			String text = DataIO.readString(in);
			String[] words = text.split(" ");
			if (words[0].equals("#7") && words.length > 1) {
				int[] values = new int[words.length - 1];
				for (int i = 0; i < values.length; i++) {
					values[i] = Integer.parseInt(words[i + 1]);
				}
				modify(client, PLAYER, values);
			} else {
				line(client, 0, s.name + ": " + text);
			}
		} else if (code == 13) {
			client.send(42, out -> DataIO.writeUnsignedShort(out, 1));
			byte[] midi = read("5");
			client.send(71, out -> {
				DataIO.writeUnsignedShort(out, midi.length);
				out.write(midi);
			});
			modify(client, PLAYER, 16, 5);
			line(client, 2, "Время вышло");
		} else if (code == 16) {
			modify(client, PLAYER, 1, DataIO.readUnsignedByte(in));
		} else if (code == 17) {
			inventory(client, s, in);
		} else if (code == 20) {
			client.send(13, new byte[] {1});
			line(client, 4, "Таймер: 1 с");
		} else if (code == 28) {
			client.send(41, ShooterServer.form("Недвижимость", "P9\n1"));
		} else if (code == 29) {
			client.send(41, ShooterServer.form("Группа", "TГруппа игрока " + s.name, "Bleave\nВыйти"));
		} else if (code == 68) {
			client.send(41, ShooterServer.form("Информация", "TИгрок " + s.name, "CFF0000Деньги: 1234", "I1", "E" + s.name, "L0\nодин\n1\nдва", "Bok\nOK"));
		} else if (code == 32 || code == 33) {
			int id = DataIO.readInt(in);
			box(client, code == 32 ? "" : "Фотографии", (id == -1 ? s.name : nameOf(id)) + (code == 32 ? ": информация" : ": фотографий нет"));
		} else if (code == 69 || code == 72) {
			box(client, code == 69 ? "Настройки" : "Черный список", s.name + (code == 69 ? ": настройки" : ": список пуст"));
		} else if (code == 35) {
			int id = DataIO.readInt(in);
			line(client, 3, "Жалоба на " + nameOf(id) + ": " + DataIO.readString(in));
		} else if (code == 37 || code == 38) {
			line(client, 3, (code == 37 ? "Контакт добавлен: " : "Контакт удален: ") + nameOf(DataIO.readInt(in)));
		} else if (code == 41) {
			String[] values = frame.payload.length == 0 ? new String[0] : ShooterServer.readFormReply(frame);
			if (values.length == 0) {
				line(client, 16, "Отменено");
			} else {
				box(client, "", "Получено: " + String.join(", ", values));
			}
		} else if (code == 64) {
			String to = DataIO.readString(in);
			String subject = DataIO.readString(in);
			String body = DataIO.readShortString(in);
			int id = ++s.mails;
			client.send(64, out -> {
				DataIO.writeInt(out, id);
				DataIO.writeUnsignedByte(out, 1);
				DataIO.writeString(out, to);
				DataIO.writeInt(out, 0);
				DataIO.writeString(out, "Re: " + subject);
				DataIO.writeShortString(out, body);
			});
		} else if (code == 65 || code == 66 || code == 70) {
			mailOrPhotoLine(client, code, in);
		} else if (code == 67) {
			List<String> found = search(in);
			client.send(67, out -> {
				DataIO.writeUnsignedByte(out, found.size() / 2);
				for (int i = 0; i < found.size(); i += 2) {
					DataIO.writeInt(out, Integer.parseInt(found.get(i)));
					DataIO.writeString(out, found.get(i + 1));
				}
			});
		}
	}

	/** Logged in: the session, the map, control of the player, its params, contacts, a greeting. */
	private void enter(Client client, String name) throws IOException {
		Session s = new Session(name);
		sessions.put(client, s);
		client.send(3, out -> DataIO.writeString(out, "s-" + name));
		client.send(4, out -> {
			DataIO.writeUnsignedByte(out, 0);
			DataIO.writeUnsignedByte(out, 6);
			// floor 8x8 at 0,0, image 1
			cell(out, 8, FLOOR, 0, 0);
			out.write(new byte[] {1, 8, 8});
			creature(out, PLAYER, 2, 2, name);
			creature(out, PET, 4, 2, "#Питомец");
			creature(out, OTHER, 2, 5, "Вася");
			// decoration, rotation 0 frame 0, sprite 2
			cell(out, 11, DECOR, 5, 5);
			out.write(new byte[] {0, 2, 0});
			// container: rotation 0, sprite 1, no one inside
			cell(out, 34, CAR, 6, 2);
			out.write(new byte[] {0, 1, 0});
			// minimap location, weather 0
			DataIO.writeUnsignedShort(out, 50);
			DataIO.writeUnsignedShort(out, 50);
			DataIO.writeUnsignedByte(out, 0);
		});
		client.send(9, out -> DataIO.writeInt(out, PLAYER));
		client.send(23, out -> DataIO.writeInt(out, PET));
		client.send(14, out -> {
			DataIO.writeUnsignedByte(out, 5);
			int[] params = {0, 75, 1, 1234, 101, s.items.get(101), 102, s.items.get(102), 8, 101};
			for (int v : params) {
				DataIO.writeInt(out, v);
			}
		});
		client.send(39, out -> {
			DataIO.writeUnsignedShort(out, 1);
			DataIO.writeInt(out, OTHER);
			DataIO.writeString(out, "Вася");
		});
		line(client, 0, "Добро пожаловать, " + name);
		client.send(21, new byte[0]);
	}

	/** Inventory: 3 + slot takes a hand off; 0 use, 2 drop, 12 gift take the count given. */
	private void inventory(Client client, Session s, InputStream in) throws IOException {
		int command = DataIO.readUnsignedByte(in);
		int item = DataIO.readInt(in);
		if (command == 3) {
			line(client, 16, "Снято: слот " + item);
			return;
		}
		int left = Math.max(0, s.items.getOrDefault(item, 0) - DataIO.readUnsignedShort(in));
		s.items.put(item, left);
		if (command == 0) {
			param(client, 8, item);
		} else if (command == 12) {
			line(client, 3, "Подарок для " + nameOf(DataIO.readInt(in)));
		}
		param(client, item, left);
	}

	/** Resource data (30): int length and the file's bytes. */
	private void resource(Client client, int type, int id) throws IOException {
		byte[] data = read(type + "-" + id);
		if (data == null) {
			data = read("" + type);
		}
		if (data == null) {
			log("no resource " + type + "-" + id);
			return;
		}
		byte[] bytes = data;
		client.send(30, out -> {
			DataIO.writeInt(out, bytes.length);
			out.write(bytes);
		});
	}

	private byte[] read(String name) throws IOException {
		File file = new File(new File(resources, "net"), name);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	/** A modify (7) of an object: the sub-code, then its values in the sub-code's layout. */
	static void modify(Client client, int id, int... values) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataIO.writeInt(out, id);
		DataIO.writeUnsignedByte(out, values[0]);
		String layout = values[0] < MODIFY.length ? MODIFY[values[0]] : "";
		for (int i = 0; i < layout.length() && i + 1 < values.length; i++) {
			char c = layout.charAt(i);
			if (c == 's') {
				DataIO.writeUnsignedShort(out, values[i + 1]);
			} else if (c == 'i') {
				DataIO.writeInt(out, values[i + 1]);
			} else {
				DataIO.writeUnsignedByte(out, values[i + 1]);
			}
		}
		client.send(7, out.toByteArray());
	}

	static void param(Client client, int id, int value) throws IOException {
		client.send(15, out -> {
			DataIO.writeInt(out, id);
			DataIO.writeInt(out, value);
		});
	}

	/** A mail deleted (65) or read (70), or a photo sent (66): told in a console line. */
	static void mailOrPhotoLine(Client client, int code, InputStream in) throws IOException {
		if (code == 66) {
			String title = DataIO.readString(in);
			line(client, 3, "Фото «" + title + "»: " + DataIO.readUnsignedShort(in) + " байт");
		} else {
			line(client, 3, (code == 65 ? "Письмо удалено: " : "Письмо прочитано: ") + DataIO.readInt(in));
		}
	}

	/** A search (67): the users whose name holds its keywords, as id, name, id, name... */
	static List<String> search(InputStream in) throws IOException {
		String keywords = DataIO.readString(in).toLowerCase();
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < USERS.length; i += 2) {
			if (USERS[i + 1].toLowerCase().contains(keywords)) {
				found.add(USERS[i]);
				found.add(USERS[i + 1]);
			}
		}
		return found;
	}

	/** A console line (10): colour type and text. */
	static void line(Client client, int type, String text) throws IOException {
		client.send(10, out -> {
			DataIO.writeUnsignedByte(out, type);
			DataIO.writeString(out, text);
		});
	}

	/** A message box (2): caption and text. */
	static void box(Client client, String caption, String text) throws IOException {
		client.send(2, out -> {
			DataIO.writeString(out, caption);
			DataIO.writeShortString(out, text);
		});
	}

	/** A cell's type, id and tile position. */
	static void cell(OutputStream out, int type, int id, int x, int y) throws IOException {
		DataIO.writeUnsignedByte(out, type);
		DataIO.writeInt(out, id);
		DataIO.writeUnsignedShort(out, x);
		DataIO.writeUnsignedShort(out, y);
	}

	/** A creature (128) facing 0 in pose 0 with sprite 1 and its colour. */
	static void creature(OutputStream out, int id, int x, int y, String name) throws IOException {
		cell(out, 128, id, x, y);
		DataIO.writeUnsignedByte(out, 0);
		DataIO.writeUnsignedByte(out, 0);
		DataIO.writeString(out, name);
		DataIO.writeUnsignedShort(out, 1);
		DataIO.writeUnsignedShort(out, 0x8000);
		DataIO.writeUnsignedByte(out, 0);
	}

	static String nameOf(int id) {
		for (int i = 0; i < USERS.length; i += 2) {
			if (Integer.parseInt(USERS[i]) == id) {
				return USERS[i + 1];
			}
		}
		return "#" + id;
	}
}
