package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static stubs.VirtlesServer92.box;
import static stubs.VirtlesServer92.cell;
import static stubs.VirtlesServer92.creature;
import static stubs.VirtlesServer92.line;
import static stubs.VirtlesServer92.mailOrPhotoLine;
import static stubs.VirtlesServer92.search;

import com.lorvitor.DataIO;

/**
 * Stand-in, not a game server: a plain server for Virtles 2D, protocol 88 (005_com with
 * 007_lorvitor), to be run and tested against. It answers from what the client sends: a login
 * (code 1) with the scene for the login given (free motion allowed, the player where the login's
 * last walk (5) or free-motion step (18) left it) and a mail about the model it carried, or a box
 * when the password is empty; a registration (0) with a box naming every field; a floor tap (5)
 * with the walk to that cell; an action (6) on an object with a menu, a form or its removal; chat (10)
 * echoed; a smile (16) shown over the player; inventory commands (17) with the new counts, a
 * placing with the new object; key 0 (20) with a timer, whose end (13) brings music; the menus'
 * requests (28, 29, 32, 33, 67, 68, 69, 72) with forms, menus, boxes and lists built from the
 * input; menu (22) and form (41) replies listed back; mail (64) returned as an unread mail;
 * resource requests (30) with files from the program's resources folder: net/type-id, else a blank
 * image (types 0, 1, 24, 31) or sprite (the others), a named icon for type 16. Strings: "utf" one
 * byte of length (DataIO.readString), "text" two (DataIO.readShortString); what protocol 92 writes
 * alike (boxes, console lines, cells, creatures, the users) is VirtlesServer92's. Each answer waits a
 * phone network's round trip: the client sends a request before it closes the screen it came from.
 */
public class VirtlesServer88 extends StandInServer {
	static final int PLAYER = 1, PET = 2, OTHER = 3, FLOOR = 10, WALL = 11, VASE = 12;
	/** Inventory items (the codes the client places from): floor, wall, vase, cat. */
	static final int PARQUET = 60673, WALL_ITEM = 60929, VASE_ITEM = 61186, CAT = 60161;
	static final long ROUND_TRIP = 50;

	/** A logged-in client: its name, items (code, count) and mails sent. */
	static final class Session {
		final String name;
		final Map<Integer, Integer> items = new ConcurrentHashMap<Integer, Integer>();
		int mails;
		int objects = 100;

		Session(String name) {
			this.name = name;
			items.put(PARQUET, 3);
			items.put(WALL_ITEM, 2);
			items.put(VASE_ITEM, 1);
			items.put(CAT, 1);
		}
	}

	private final File resources;
	private final Map<Client, Session> sessions = new ConcurrentHashMap<Client, Session>();
	/** Where each login's player stands (x, y), from its walks (5) and steps (18). */
	private final Map<String, int[]> places = new ConcurrentHashMap<String, int[]>();

	public VirtlesServer88(int port, File resources) throws IOException {
		super(port);
		this.resources = resources;
	}

	/** Arguments: the port (default 12015) and the resources folder (default 007_lorvitor's). */
	public static void main(String[] args) throws Exception {
		VirtlesServer88 server = new VirtlesServer88(port(args, 12015), new File(args.length > 1 ? args[1] : "007_lorvitor/src/main/resources"));
		server.log("listening on " + server.address());
		Thread.currentThread().join();
	}

	@Override
	protected long latency(Frame frame) {
		return ROUND_TRIP;
	}

	@Override
	protected void onFrame(Client client, Frame frame) throws IOException {
		InputStream in = frame.in();
		Session s = sessions.get(client);
		int code = frame.code;
		if (code == 0 || code == 1) {
			DataIO.readUnsignedByte(in);
			String[] f = {DataIO.readString(in), DataIO.readString(in), DataIO.readString(in)};
			if (code == 0) {
				String nick = DataIO.readString(in);
				String gender = DataIO.readUnsignedByte(in) == 0 ? "м" : "ж";
				String world = DataIO.readUnsignedByte(in) == 0 ? "Древний" : "Современный";
				box(client, "Регистрация", "Игрок " + nick + " зарегистрирован: логин " + f[1] + ", пол " + gender + ", мир " + world + ", пригласил " + DataIO.readString(in));
				return;
			}
			int w = DataIO.readUnsignedByte(in), h = DataIO.readUnsignedByte(in), d = DataIO.readUnsignedByte(in);
			int blocks = 0;
			for (byte b : DataIO.readBytes(in, w * h * d)) {
				blocks += b == -1 ? 0 : 1;
			}
			String model = "модель " + w + "x" + h + "x" + d + ", блоков " + blocks;
			if (f[2].isEmpty()) {
				box(client, "Ошибка", "Неверный пароль для " + f[1] + "; " + model);
			} else {
				enter(client, f[1], model);
			}
		} else if (code == 30) {
			DataIO.readUnsignedByte(in);
			resource(client, DataIO.readUnsignedByte(in), DataIO.readInt(in));
		} else if (s == null) {
			return;
		} else if (code == 5) {
			// walk to the cell, then face down
			int x = DataIO.readUnsignedShort(in), y = DataIO.readUnsignedShort(in);
			places.put(s.name, new int[] {x, y});
			client.send(7, out -> {
				DataIO.writeUnsignedShort(out, PLAYER);
				out.write(4);
				DataIO.writeUnsignedShort(out, x);
				DataIO.writeUnsignedShort(out, y);
				out.write(new byte[] {1, 0});
			});
		} else if (code == 18) {
			places.put(s.name, new int[] {DataIO.readUnsignedShort(in), DataIO.readUnsignedShort(in)});
		} else if (code == 6) {
			int action = DataIO.readUnsignedByte(in);
			int id = DataIO.readInt(in);
			if (action == 0) {
				client.send(22, out -> {
					out.write(0);
					DataIO.writeString(out, "Объект " + id);
					DataIO.writeShortString(out, "Что сделать?");
					out.write(2);
					DataIO.writeShortString(out, "Осмотреть");
					DataIO.writeShortString(out, "Взять");
				});
			} else if (action == 2) {
				client.send(41, ShooterServer.form("Объект " + id, "TНазвание", "Eобъект " + id, "Bok\nСохранить"));
			} else if (action == 3) {
				client.send(12, out -> DataIO.writeUnsignedShort(out, id));
				line(client, 3, "Удалено: " + id);
			} else {
				line(client, 3, "Прямое действие: объект " + id);
			}
		} else if (code == 10) {
			line(client, 0, s.name + ": " + DataIO.readString(in));
		} else if (code == 13) {
			byte[] midi = Files.readAllBytes(new File(resources, "mid/ring.mid").toPath());
			client.send(71, out -> {
				DataIO.writeInt(out, midi.length);
				out.write(midi);
			});
			line(client, 2, "Время вышло");
		} else if (code == 16) {
			int smile = DataIO.readUnsignedByte(in);
			client.send(7, out -> {
				DataIO.writeUnsignedShort(out, PLAYER);
				out.write(new byte[] {1, (byte) smile});
			});
		} else if (code == 17) {
			inventory(client, s, in);
		} else if (code == 20) {
			client.send(13, new byte[] {2});
			line(client, 4, "Таймер: 2 с");
		} else if (code == 22) {
			StringBuilder got = new StringBuilder();
			for (byte b : frame.payload) {
				got.append(got.length() == 0 ? "" : ", ").append(b & 0xff);
			}
			box(client, "Меню", "Получено: " + got);
		} else if (code == 28) {
			client.send(41, ShooterServer.form("Недвижимость", "TПоставить дом", "P5"));
		} else if (code == 29) {
			client.send(22, out -> {
				out.write(2);
				DataIO.writeString(out, "Группа " + s.name);
				out.write(2);
				DataIO.writeShortString(out, "Вася");
				DataIO.writeShortString(out, "Петя");
				out.write(2);
				DataIO.writeString(out, "Написать");
				DataIO.writeString(out, "Исключить");
			});
		} else if (code == 68) {
			client.send(41, ShooterServer.form("Анкета " + s.name, "TИгрок " + s.name, "CFF0000Деньги: 1234", "I1", "E" + s.name, "L0\nодин\n1\nдва", "Bok\nOK"));
		} else if (code == 32) {
			int id = DataIO.readInt(in);
			box(client, "Информация", (id == -1 ? s.name : nameOf(id)) + ": игрок");
		} else if (code == 33) {
			int id = DataIO.readInt(in);
			byte[] photo = read("net/png");
			client.send(34, out -> {
				DataIO.writeString(out, "Фото " + (id == -1 ? s.name : nameOf(id)));
				DataIO.writeInt(out, photo.length);
				out.write(photo);
			});
		} else if (code == 69 || code == 72) {
			box(client, code == 69 ? "Данные" : "Черный список", s.name + (code == 69 ? ": изменить нечего" : ": список пуст"));
		} else if (code == 35) {
			int id = DataIO.readInt(in);
			line(client, 3, "Жалоба на " + nameOf(id) + ": " + DataIO.readString(in));
		} else if (code == 37 || code == 38) {
			line(client, 3, (code == 37 ? "Контакт добавлен: " : "Контакт удален: ") + nameOf(DataIO.readInt(in)));
		} else if (code == 41) {
			if (frame.payload.length == 0) {
				line(client, 16, "Отменено");
			} else {
				box(client, "Форма", "Получено: " + String.join(", ", ShooterServer.readFormReply(frame)));
			}
		} else if (code == 64) {
			String to = DataIO.readString(in);
			String subject = DataIO.readString(in);
			mail(client, ++s.mails, to, "Re: " + subject, DataIO.readShortString(in));
		} else if (code == 65 || code == 66 || code == 70) {
			mailOrPhotoLine(client, code, in);
		} else if (code == 67) {
			List<String> found = search(in);
			client.send(67, out -> {
				out.write(found.size() / 2);
				for (int i = 0; i < found.size(); i += 2) {
					DataIO.writeUnsignedShort(out, Integer.parseInt(found.get(i)));
					DataIO.writeString(out, found.get(i + 1));
				}
			});
		}
	}

	/** Logged in: the session, the scene, control of the player, params, contacts, a mail, a greeting. */
	private void enter(Client client, String name, String model) throws IOException {
		Session s = new Session(name);
		sessions.put(client, s);
		client.send(3, out -> DataIO.writeString(out, "s-" + name));
		int[] at = places.getOrDefault(name, new int[] {2, 2});
		client.send(4, out -> {
			out.write(1);
			out.write(6);
			// an 8x8 floor (orientation index 0x77), a wall along x, a vase
			tile(out, 8, FLOOR, 0, 0, 1, 0x7700);
			tile(out, 9, WALL, 0, 6, 1, 8);
			tile(out, 11, VASE, 5, 5, 2, 0);
			creature(out, PLAYER, at[0], at[1], name);
			creature(out, PET, 4, 2, "#Питомец");
			creature(out, OTHER, 2, 4, "Вася");
		});
		client.send(9, out -> DataIO.writeUnsignedShort(out, PLAYER));
		client.send(14, out -> {
			int[] params = {0, 75, 1, 50, 2, 80, 8, PARQUET, PARQUET, s.items.get(PARQUET), WALL_ITEM, s.items.get(WALL_ITEM),
					VASE_ITEM, s.items.get(VASE_ITEM), CAT, s.items.get(CAT)};
			out.write(params.length / 2);
			for (int v : params) {
				DataIO.writeUnsignedShort(out, v);
			}
		});
		client.send(39, out -> {
			DataIO.writeInt(out, 1);
			DataIO.writeUnsignedShort(out, OTHER);
			DataIO.writeString(out, "Вася");
		});
		mail(client, ++s.mails, "Администрация", "Привет, " + name, "Получена " + model);
		line(client, 0, "Добро пожаловать, " + name);
		client.send(21, new byte[0]);
	}

	/**
	 * Inventory: 3 + slot takes off; 0 use, 1 wear, 2 drop (0 and 2 with the count as text); 12 a
	 * gift; 8 places the item code at x, y with its turn (and a floor's size).
	 */
	private void inventory(Client client, Session s, InputStream in) throws IOException {
		int command = DataIO.readUnsignedByte(in);
		int item = DataIO.readInt(in);
		if (command == 3) {
			line(client, 16, "Снято: слот " + item);
			return;
		}
		int count = command == 0 || command == 2 ? Integer.parseInt(DataIO.readShortString(in)) : command == 1 ? 0 : 1;
		if (command == 1) {
			param(client, 8, item);
		} else if (command == 12) {
			line(client, 3, "Подарок для " + nameOf(DataIO.readInt(in)));
		} else if (command == 8) {
			int x = DataIO.readUnsignedShort(in), y = DataIO.readUnsignedShort(in), turn = DataIO.readUnsignedByte(in);
			int size = in.available() > 0 ? DataIO.readUnsignedByte(in) : 0;
			int id = ++s.objects;
			client.send(8, out -> {
				if (item < 60416) {
					creature(out, id, x, y, "#" + nameOf(item));
				} else {
					int kind = item >= 61312 ? 14 : item >= 61184 ? 11 : item >= 60928 ? 9 : 8;
					tile(out, kind, id, x, y, item - (kind == 14 ? 61312 : kind == 11 ? 61184 : kind == 9 ? 60928 : 60672), turn | size << 8);
				}
			});
		}
		int left = Math.max(0, s.items.getOrDefault(item, 0) - count);
		s.items.put(item, left);
		param(client, item, left);
	}

	/** Resource data (30): int length and the bytes. */
	private void resource(Client client, int type, int id) throws IOException {
		byte[] data = read("net/" + type + "-" + id);
		if (data == null && type == 16) {
			ByteArrayOutputStream named = new ByteArrayOutputStream();
			DataIO.writeString(named, "Предмет " + id);
			named.write(read("net/png"));
			data = named.toByteArray();
		} else if (data == null) {
			data = read(type == 0 || type == 1 || type == 24 || type == 31 ? "net/png" : "net/img");
		}
		byte[] bytes = data;
		client.send(30, out -> {
			DataIO.writeInt(out, bytes.length);
			out.write(bytes);
		});
	}

	private byte[] read(String name) throws IOException {
		File file = new File(resources, name);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	/** A mail (64): id, unread, sender, age 0, subject, body. */
	private static void mail(Client client, int id, String from, String subject, String body) throws IOException {
		client.send(64, out -> {
			DataIO.writeUnsignedShort(out, id);
			out.write(1);
			DataIO.writeString(out, from);
			DataIO.writeUnsignedShort(out, 0);
			DataIO.writeString(out, subject);
			DataIO.writeShortString(out, body);
		});
	}

	private static void param(Client client, int id, int value) throws IOException {
		client.send(15, out -> {
			DataIO.writeUnsignedShort(out, id);
			DataIO.writeUnsignedShort(out, value);
		});
	}

	/** A static map object: kind, id, cell, sprite, flags, z 0. */
	private static void tile(OutputStream out, int kind, int id, int x, int y, int sprite, int flags) throws IOException {
		cell(out, kind, id, x, y);
		DataIO.writeUnsignedShort(out, sprite);
		DataIO.writeUnsignedShort(out, flags);
		out.write(0);
	}

	private static String nameOf(int id) {
		return id == CAT ? "Кот" : VirtlesServer92.nameOf(id);
	}
}
