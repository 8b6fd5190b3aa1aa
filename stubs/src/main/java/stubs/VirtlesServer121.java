package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static stubs.VirtlesServer92.box;
import static stubs.VirtlesServer92.line;
import static stubs.VirtlesServer92.mailOrPhotoLine;

import com.lorvitor.DataIO;

/**
 * Stand-in, not a game server: a plain server for Virtles, protocol 121 (001_com), to be run and
 * tested against. It answers from what the client sends: a login (code 1) with the game for the
 * login given (the signature, a small scene, control of the player, stat bars, inventory, contacts,
 * a quest, a countdown and a greeting), or a box when the password is empty; a registration (0)
 * with a box naming every field; a pick (6) with a walk of the player to the cell picked, a long
 * pick with a floating number over the object; chat (10) echoed, where a line "#code values" sends
 * that packet (see COMMANDS) and "#P type layer" places an object; a smiley (16) shown over the
 * player; inventory commands (17) with the new counts; key 0 (20) with the next weather, a sound
 * and a countdown; the menu's requests (28, 29, 32, 67, 68) with boxes, maps and dialogs built from
 * the input (a profile's buttons "photo" and "!id" open the photo upload and the complaint form);
 * dialog replies (41) told back, a placement added to the scene; a quest (44) finished, the next
 * time marked done; mail (64)
 * answered by its recipient; a photo (66), a complaint (35) and an editor model (74) acknowledged;
 * resource requests (30) in chunks (30, the last one 31) from the program's resources folder:
 * net/type-id, net/type, or the path the client itself would load the type from. It answers each
 * frame after a network's delay (LATENCY ms). It pings (21) after the login. Boxes (2) and chat lines
 * (10) are VirtlesServer92's: protocol 121 writes them alike.
 */
public class VirtlesServer121 extends StandInServer {
	static final int PLAYER = 1, FRIEND = 2, TRADER = 3, DECOR = 50, ROCK = 51, SPEAKER = 52, CART = 60, CAT = 61, FLOOR = 100;
	static final int PLACED = 1000, CHUNK = 4096, LATENCY = 100;
	/** The value layouts (b u8, c s8, s u16, i int) of the modify codes (7) by sub-code. */
	static final String[] MODIFY = {"b", "b", "", "", "", "s", "b", "ss", "", "i", "sssb", "ssbsb", "", "", "", "", "c", "i"};
	/** The packets a chat line "#code values" sends, by code: the layout of its values (n: a byte count first). */
	static final String[] COMMANDS = {"9", "i", "11", "bb", "12", "i", "13", "s", "23", "i", "24", "ni", "25", "i", "42", "s", "43", "b"};
	/** The users a search (67) looks through. */
	static final String[] USERS = {"Вася", "Петя", "Маша"};

	/** A logged-in client: its name, parameter counts, weather, placed objects and finished quests. */
	static final class Session {
		final String name;
		final Map<Integer, Integer> counts = new ConcurrentHashMap<Integer, Integer>();
		int weather = 1;
		int placed = PLACED;
		final Set<Integer> finished = ConcurrentHashMap.newKeySet();

		Session(String name) {
			this.name = name;
			counts.put(101, 3);
			counts.put(102, 1);
		}
	}

	private final File resources;
	private final Map<Client, Session> sessions = new ConcurrentHashMap<Client, Session>();

	public VirtlesServer121(int port, File resources) throws IOException {
		super(port);
		this.resources = resources;
	}

	/** Arguments: the port (default 12015) and the resources folder (default 001_com's). */
	public static void main(String[] args) throws Exception {
		File resources = new File(args.length > 1 ? args[1] : "001_com/src/main/resources");
		if (!resources.isDirectory()) {
			resources = new File("../001_com/src/main/resources");
		}
		VirtlesServer121 server = new VirtlesServer121(port(args, 12015), resources);
		server.log("listening on " + server.address() + ", resources " + resources);
		Thread.currentThread().join();
	}

	@Override
	protected long latency(Frame frame) {
		return LATENCY;
	}

	@Override
	protected void onFrame(Client client, Frame frame) throws IOException {
		InputStream in = frame.in();
		Session s = sessions.get(client);
		int code = frame.code;
		if (code == 0 || code == 1) {
			DataIO.readUnsignedByte(in);
			DataIO.readString(in);
			String login = DataIO.readString(in);
			String password = DataIO.readString(in);
			int visibility = DataIO.readUnsignedByte(in);
			if (code == 0) {
				String nick = DataIO.readString(in);
				String gender = DataIO.readUnsignedByte(in) == 0 ? "мужской" : "женский";
				box(client, "Регистрация", "Игрок " + nick + " зарегистрирован: логин " + login + ", пароль " + password + ", видимость "
						+ visibility + ", пол " + gender + ", телефон " + DataIO.readString(in) + ", e-mail " + DataIO.readString(in));
			} else if (password.isEmpty()) {
				box(client, "Ошибка", "Неверный пароль для " + login);
			} else {
				enter(client, login);
			}
		} else if (code == 30) {
			DataIO.readUnsignedByte(in);
			resource(client, DataIO.readUnsignedByte(in), DataIO.readInt(in));
		} else if (s == null) {
			return;
		} else if (code == 6) {
			boolean longPress = DataIO.readUnsignedByte(in) != 0;
			int id = DataIO.readInt(in);
			int x = DataIO.readUnsignedShort(in);
			int y = DataIO.readUnsignedShort(in);
			if (longPress) {
				modify(client, id, 16, 1);
			} else {
				modify(client, PLAYER, 7, x, y);
			}
		} else if (code == 10) {
			String text = DataIO.readString(in);
			if (!text.startsWith("#") || !command(client, text.substring(1).split(" "))) {
				line(client, 0, s.name + ": " + text);
			}
		} else if (code == 16) {
			modify(client, PLAYER, 1, DataIO.readUnsignedByte(in));
		} else if (code == 17) {
			inventory(client, s, in);
		} else if (code == 20) {
			s.weather = (s.weather + 1) % 5;
			client.send(43, new byte[] {(byte) s.weather});
			client.send(42, out -> DataIO.writeUnsignedShort(out, 1));
			client.send(13, out -> DataIO.writeUnsignedShort(out, 60));
		} else if (code == 28) {
			if (frame.payload.length == 2) {
				int x = frame.payload[0] & 0xff;
				int y = frame.payload[1] & 0xff;
				client.send(28, out -> DataIO.writeShortString(out, "Регион " + x + ":" + y));
			} else {
				dialog(client, 28, "Поставить", "P11\n1");
			}
		} else if (code == 29) {
			box(client, "Группа", "В группе только " + s.name);
		} else if (code == 32) {
			String name = DataIO.readString(in);
			if (name.isEmpty()) {
				dialog(client, 32, "Профиль " + s.name, "TЭто вы", "Bphoto\nДобавить фото", "Bok\nOK");
			} else {
				dialog(client, 32, "Профиль " + name, "TИгрок " + name, "B@" + name + "\nНаписать", "B!" + FRIEND + "\nЖаловаться");
			}
		} else if (code == 35) {
			int id = DataIO.readInt(in);
			line(client, 3, "Жалоба на " + id + ": " + DataIO.readString(in));
		} else if (code == 41) {
			reply(client, s, frame);
		} else if (code == 44) {
			int id = DataIO.readUnsignedShort(in);
			// flags: bit 1 done, bit 0 active; both the first time (the client shows "Завершен квест"), then done only
			int flags = s.finished.add(id) ? 3 : 2;
			client.send(44, out -> {
				DataIO.writeUnsignedShort(out, id | flags << 14);
				DataIO.writeString(out, "Квест " + id);
			});
		} else if (code == 64) {
			String to = DataIO.readString(in);
			String text = DataIO.readShortString(in);
			client.send(64, out -> {
				DataIO.writeInt(out, (int) (System.currentTimeMillis() / 1000) & 0xffff);
				DataIO.writeUnsignedByte(out, 1);
				DataIO.writeString(out, to);
				DataIO.writeInt(out, 5);
				DataIO.writeShortString(out, "Re: " + text);
			});
		} else if (code == 65 || code == 66 || code == 70) {
			mailOrPhotoLine(client, code, in);
		} else if (code == 67) {
			String keywords = DataIO.readString(in).toLowerCase();
			boolean online = DataIO.readUnsignedByte(in) == 1;
			List<String> found = new ArrayList<String>();
			for (String user : USERS) {
				if (user.toLowerCase().contains(keywords)) {
					found.add(user);
				}
			}
			box(client, "Поиск", (online ? "Онлайн: " : "Найдено: ") + (found.isEmpty() ? "никого" : String.join(", ", found)));
		} else if (code == 68) {
			int what = DataIO.readUnsignedByte(in);
			if (what == 0) {
				dialog(client, 68, "^Информация", "TИгрок " + s.name, "CFF0000Деньги: 100", "I1", "E" + s.name, "F1\n1\n5", "L0\nодин\n1\nдва",
						"U1|Яблоко", "Vbuy\n2|Камень|2", "Bok\nOK");
			} else if (what == 1) {
				dialog(client, 68, "~Оплата", "TСколько монет?", "F10\n1\n100", "Bpay\nКупить");
			} else {
				dialog(client, 68, "Лучшие", "T1. " + s.name, "T2. " + USERS[0]);
			}
		} else if (code == 74) {
			String title = DataIO.readString(in);
			line(client, 3, "Модель «" + title + "»: " + (frame.payload.length - title.getBytes("UTF-8").length - 1) + " байт");
		}
	}

	/** Logged in: the signature, the scene, control of the player, params, items, contacts, a quest, a ping. */
	private void enter(Client client, String name) throws IOException {
		Session s = new Session(name);
		sessions.put(client, s);
		client.send(3, out -> DataIO.writeString(out, "s-" + name));
		client.send(4, out -> {
			DataIO.writeUnsignedByte(out, 0);
			DataIO.writeUnsignedByte(out, 32);
			for (int i = 0; i < 25; i++) {
				floor(out, FLOOR + i, i % 5, i / 5);
			}
			creature(out, PLAYER, 2, 2, name);
			creature(out, FRIEND, 2, 3, USERS[0]);
			creature(out, TRADER, 4, 2, "#Торговец");
			place(out, 11, DECOR, 1, 3);
			cell(out, 16, ROCK, 3, 1);
			out.write(new byte[] {0, 0, 1, 0});
			cell(out, 64, SPEAKER, 4, 4);
			out.write(0);
			// a cart holding a cat: rotation 0, sprite t1, one creature
			cell(out, 34, CART, 0, 4);
			out.write(new byte[] {0, 1, 1});
			creature(out, CAT, 0, 4, "Кот");
			DataIO.writeUnsignedShort(out, 100);
			DataIO.writeUnsignedShort(out, 100);
			DataIO.writeUnsignedByte(out, s.weather);
		});
		client.send(9, out -> DataIO.writeInt(out, PLAYER));
		int[] stats = {60, 40, 80};
		for (int i = 0; i < stats.length; i++) {
			param(client, i, stats[i]);
		}
		client.send(14, out -> {
			DataIO.writeUnsignedByte(out, 2);
			param(out, 101, "Яблоко", 1, s.counts.get(101));
			param(out, 102, "Камень", 2, s.counts.get(102));
		});
		client.send(17, out -> {
			DataIO.writeUnsignedByte(out, 0);
			DataIO.writeInt(out, 201);
			DataIO.writeInt(out, 3);
		});
		client.send(39, out -> {
			DataIO.writeUnsignedShort(out, 2);
			DataIO.writeString(out, "+" + USERS[0]);
			DataIO.writeString(out, "-" + USERS[1]);
		});
		client.send(44, out -> {
			DataIO.writeUnsignedShort(out, 7 | 1 << 14);
			DataIO.writeString(out, "Первый шаг");
		});
		client.send(13, out -> DataIO.writeUnsignedShort(out, 300));
		line(client, 2, "Добро пожаловать, " + name);
		client.send(21, new byte[0]);
	}

	/** A chat line "#code values": the packet COMMANDS lays out, or a modify (7) of the player. */
	private boolean command(Client client, String[] words) throws IOException {
		int[] values = new int[words.length - 1];
		try {
			for (int i = 0; i < values.length; i++) {
				values[i] = Integer.parseInt(words[i + 1]);
			}
		} catch (NumberFormatException e) {
			return false;
		}
		if (words[0].equals("P") && values.length == 2) {
			dialog(client, 28, "Поставить", "P" + values[0] + "\n" + values[1]);
			return true;
		}
		if (words[0].equals("7") && values.length > 0) {
			int[] rest = Arrays.copyOfRange(values, 1, values.length);
			if (values[0] == 8) {
				client.send(7, out -> {
					DataIO.writeInt(out, PLAYER);
					DataIO.writeUnsignedByte(out, 8);
					creature(out, rest.length > 0 ? rest[0] : FRIEND, 2, 2, USERS[0]);
				});
			} else {
				modify(client, PLAYER, values[0], rest);
			}
			return true;
		}
		for (int c = 0; c < COMMANDS.length; c += 2) {
			if (COMMANDS[c].equals(words[0])) {
				String layout = COMMANDS[c + 1];
				client.send(Integer.parseInt(words[0]), out -> write(out, layout, values));
				return true;
			}
		}
		return false;
	}

	/**
	 * A dialog's reply (41): menu id, count, values. A placement adds its object, a cancel is told,
	 * the information dialog's OK gets its values back in a box, other buttons a line; back and
	 * close get no answer.
	 */
	private void reply(Client client, Session s, Frame frame) throws IOException {
		int menu = frame.payload[0] & 0xff;
		String[] values = readReply(frame);
		if (values.length == 0) {
			line(client, 16, "Отменено");
		} else if (menu == 28 && values.length == 4) {
			int id = ++s.placed;
			client.send(8, out -> {
				place(out, 11, id, Integer.parseInt(values[0]), Integer.parseInt(values[1]));
			});
			line(client, 3, "Поставлено в " + values[0] + ":" + values[1] + ", поворот " + values[2]);
		} else if (menu == 68 && values[values.length - 1].equals("ok")) {
			box(client, "", "Получено: " + String.join(", ", values));
		} else if (!values[values.length - 1].equals("close") && !values[values.length - 1].equals("back")) {
			line(client, 3, "Получено: " + String.join(", ", values));
		}
	}

	/** The values of a dialog's reply (41), after its menu id. */
	public static String[] readReply(Frame frame) {
		return ShooterServer.readFormReply(new Frame(41, Arrays.copyOfRange(frame.payload, 1, frame.payload.length)));
	}

	/** Inventory: 3 uses an item; 0 use, 2 drop, 13 gift take the count given off a parameter. */
	private void inventory(Client client, Session s, InputStream in) throws IOException {
		int command = DataIO.readUnsignedByte(in);
		int id = DataIO.readInt(in);
		if (command == 3) {
			line(client, 3, "Использован предмет " + id);
			client.send(17, out -> {
				DataIO.writeUnsignedByte(out, 1);
				DataIO.writeInt(out, id);
			});
			return;
		}
		int left = Math.max(0, s.counts.getOrDefault(id, 0) - DataIO.readUnsignedShort(in));
		s.counts.put(id, left);
		if (command == 13) {
			line(client, 3, "Подарок для " + DataIO.readInt(in));
		}
		param(client, id, left);
	}

	/** A resource (30 chunks, the last 31): u8 type, int id, u16 length, the bytes; length 0 if none. */
	private void resource(Client client, int type, int id) throws IOException {
		byte[] data = read("net/" + type + "-" + id);
		if (data == null) {
			data = read("net/" + type);
		}
		String local = type == 0 ? "img/f" + id + ".png" : type == 2 || type == 3 ? "img/i" + id + ".img" : type == 32 ? "img/t" + id + ".img"
				: type == 128 ? "img/c" + id + ".img" : null;
		if (data == null && local != null) {
			data = read(local);
		}
		if (data == null) {
			log("no resource " + type + "-" + id);
			data = new byte[0];
		}
		for (int at = 0; at == 0 || at < data.length; at += CHUNK) {
			byte[] chunk = Arrays.copyOfRange(data, at, Math.min(data.length, at + CHUNK));
			client.send(at + CHUNK >= data.length ? 31 : 30, out -> {
				DataIO.writeUnsignedByte(out, type);
				DataIO.writeInt(out, id);
				DataIO.writeUnsignedShort(out, chunk.length);
				out.write(chunk);
			});
		}
	}

	/** The file of that path, with or without an extension. */
	private byte[] read(String name) throws IOException {
		File file = new File(resources, name);
		File[] named = file.getParentFile().listFiles((dir, n) -> n.equals(file.getName()) || n.startsWith(file.getName() + "."));
		return named != null && named.length > 0 ? Files.readAllBytes(named[0].toPath()) : null;
	}

	/** Values in a layout: b u8, c s8, s u16, i int; a leading n writes the count, then each value. */
	private static void write(OutputStream out, String layout, int... values) throws IOException {
		if (layout.startsWith("n")) {
			DataIO.writeUnsignedByte(out, values.length);
			for (int v : values) {
				write(out, layout.substring(1), v);
			}
			return;
		}
		for (int i = 0; i < layout.length() && i < values.length; i++) {
			char c = layout.charAt(i);
			if (c == 's') {
				DataIO.writeUnsignedShort(out, values[i]);
			} else if (c == 'i') {
				DataIO.writeInt(out, values[i]);
			} else {
				DataIO.writeUnsignedByte(out, values[i]);
			}
		}
	}

	/** A modify (7) of an object: the sub-code, then its values in the sub-code's layout. */
	public static void modify(Client client, int id, int sub, int... values) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataIO.writeInt(out, id);
		DataIO.writeUnsignedByte(out, sub);
		write(out, sub < MODIFY.length ? MODIFY[sub] : "", values);
		client.send(7, out.toByteArray());
	}

	/** A server dialog (41): menu id, title (^ adds back, ~ drops close), items. */
	public static void dialog(Client client, int menu, String title, String... items) throws IOException {
		client.send(41, out -> {
			DataIO.writeUnsignedByte(out, menu);
			ShooterServer.form(title, items).write(out);
		});
	}

	/** A parameter (15): id and value. */
	public static void param(Client client, int id, int value) throws IOException {
		client.send(15, out -> {
			DataIO.writeInt(out, id);
			DataIO.writeInt(out, value);
		});
	}

	private static void param(OutputStream out, int id, String name, int icon, int value) throws IOException {
		DataIO.writeInt(out, id);
		DataIO.writeString(out, name);
		DataIO.writeInt(out, icon);
		DataIO.writeInt(out, value);
	}

	/** An object's type, id and cell. */
	private static void cell(OutputStream out, int type, int id, int x, int y) throws IOException {
		DataIO.writeUnsignedByte(out, type);
		DataIO.writeInt(out, id);
		DataIO.writeUnsignedShort(out, x);
		DataIO.writeUnsignedShort(out, y);
	}

	/** A floor (8) with image f1. */
	private static void floor(OutputStream out, int id, int x, int y) throws IOException {
		cell(out, 8, id, x, y);
		DataIO.writeUnsignedByte(out, 1);
	}

	/** A decoration (11) or obstacle facing 0 in frame 0 with sprite 1. */
	private static void place(OutputStream out, int type, int id, int x, int y) throws IOException {
		cell(out, type, id, x, y);
		DataIO.writeUnsignedByte(out, 0);
		DataIO.writeUnsignedShort(out, 1);
	}

	/** A creature (128) facing 0 in frame 0 with sprite c1, a blue name, no overlay image. */
	public static void creature(OutputStream out, int id, int x, int y, String name) throws IOException {
		cell(out, 128, id, x, y);
		DataIO.writeUnsignedByte(out, 0);
		DataIO.writeString(out, name);
		DataIO.writeUnsignedShort(out, 1);
		DataIO.writeUnsignedShort(out, 0x00ff);
		DataIO.writeUnsignedByte(out, 0);
		DataIO.writeInt(out, -1);
	}
}
