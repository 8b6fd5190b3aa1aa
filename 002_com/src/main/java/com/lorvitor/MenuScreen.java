/*
 * Menu canvas for the login, registration, options, help and rules pages, all drawn through
 * Game.menuScreen. showScreen builds a page's items and records it in state, and handleCommand
 * interprets item and command events against that state. handleNetwork reacts to server replies by
 * showing a message or entering the game. Login and registration copy field labels into the shared
 * Game fields, then send a request on Game.server after restarting its writer thread. paint draws
 * a white backdrop with a tiled background image.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ButtonItem;
import unnamed.ChoiceItem;
import unnamed.Item;
import unnamed.PasswordField;
import unnamed.TextItem;

/**
 * Main menu, login, registration, options, help and rules screens
 */

public final class MenuScreen extends Canvas {
	/**
	 * -1 - none<br>
	 * 0 - main menu<br>
	 * 1 - enter<br>
	 * 2 - register<br>
	 * 3 - options<br>
	 * 4 - help<br>
	 * 5 - rules<br>
	 */
	private int state = -1;
	/** Male or female for register screen */
	private int gender = 0;
	/** Ancient or modern world in the game */
	private int world = 0;

	/** Menu screen background */
	Image backImage;

	/** Start loading */
	MenuScreen(boolean normal) {
		// load images
		try {
			// The image is loaded before anything else, so a load failure skips the first page,
			// the menu sound and the player; backImage then stays null and paint draws plain
			// white.
			backImage = Image.createImage("/img/back.png");

			// show main menu screen
			this.showScreen(normal ? 0 : 1);

			// sound
			Game.sound.playNamed("menu");
			MidiPlayer.startPlayer(true);
		} catch (Exception e) {
			// A failure here is only printed and the constructor still completes; if showScreen
			// never ran, state stays -1, which matches no branch in handleCommand.
			e.printStackTrace();
		}
	}

	/** Display specified screen */
	private void showScreen(int s) {
		// handleCommand reads fields by their positions in these arrays (1, 3, 5, 7, 9, 11), so
		// reordering items breaks those handlers.
		if (s == 0) {
			// menu
			Game.menuScreen.showItems(this, "Virtles 2D", new Item[] { //
							new ButtonItem("Вход"), //
							new ButtonItem("Регистрация"), //
							new ButtonItem("Настройки"), //
							new ButtonItem("Помощь"), //
							new ButtonItem("Выход")//
					}, 16);
		} else if (s == 1) {
			// enter (authorization)
			System.out.println("Switch to enter, so close");
			// Opening the login page drops any existing server connection, so a later submit
			// starts from a closed connection.
			Game.server.closeConnection();
			// Labels and inputs alternate, which puts login at index 1 and password at 3; both are
			// seeded from Game.login and Game.password.
			Game.menuScreen.showItems(this, "Вход", new Item[] { //
							new TextItem("Логин", 0xff000000), //
							new PasswordField(Game.login, 32, false), //
							new TextItem("Пароль", 0xff000000), //
							new PasswordField(Game.password, 32, true)//
					}, 18);
		} else if (s == 2) {
			// register
			System.out.println("Switch to register, so close");
			Game.server.closeConnection();
			// Registration adds nick at 5, the gender choice at 7, the world choice at 9 and the
			// inviter nick at 11. The choices start from the remembered gender and world, so
			// leaving and reopening the page keeps them.
			Game.menuScreen.showItems(this, "Регистрация", new Item[] { //
							new TextItem("Логин", 0xff000000), //
							new PasswordField(Game.login, 16, false), //
							new TextItem("Пароль", 0xff000000), //
							new PasswordField(Game.password, 16, true), //
							new TextItem("Ник", 0xff000000), //
							new PasswordField(Game.nick, 16, false), //
							new TextItem("Пол", 0xff000000), //
							new ChoiceItem("0\nм\n1\nж", gender), //
							new TextItem("Мир", 0xff000000), //
							new ChoiceItem("0\nДревний\n1\nСовременный", world), //
							new TextItem("Ник пригласившего:\n", 0xff000000), //
							new PasswordField("", 16, false)//
					}, 18);
		} else if (s == 3) {
			// options
			Game.menuScreen.showItems(this, "Настройки", new Item[] { //
							new TextItem("T9", 0xff000000), //
							new ChoiceItem("0\nвыкл.\n1\nвкл.", MenuScreen2.useNativeTextBox ? 1 : 0), //
							new TextItem("Звук", 0xff000000), //
							new ChoiceItem("0\nвыкл.\n1\nвкл.", Game.sound.enabled ? 1 : 0), //
							new TextItem("Кол-во строк", 0xff000000), //
							new ChoiceItem("1\n1\n2\n2\n3\n3\n4\n4\n5\n5\n6\n6", Game.lineCount - 1), //
					}, 16);
		} else if (s == 4) {
			// help
			Game.menuScreen.showMessage(this, "Помощь",
					"Добро пожаловать в Virtles!\nЭто 2D версия игры Virtles.\nДля начала необходимо зарегистрироваться, и только потом вы сможете играть.\n(C) GAMESTUDIO.EXAMPLE");
		} else if (s == 5) {
			// rules
			Game.menuScreen.showMessage(this, "Правила",
					"1. Мат и оскорбления в игре запрещены (общий чат, профиль и ники).\n2. Запрещена покупка/продажа персонажей.\n3. Запрещена самовольная реклама сторонних ресурсов.\n4. Запрещены нецензурные фотографии.\n5. Запрещены некорректные жалобы на игроков.\nЗа нарушение одного из правил - бан.");
		}

		// state is assigned only here, after the page is built; an unknown s shows nothing new but
		// is still stored.
		this.state = s;
	}

	/** Draw background */
	public final void paint(Graphics g) {
		g.setColor(255, 255, 255);
		// The whole screen is cleared first, so areas the image does not cover stay white.
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

		if (backImage == null) {
			return;
		}

		// Copies are bottom-centred at x = 0, w, 2w and so on while x is below screenWidth + w/2.
		// For example, width 240 with a 100-pixel image draws copies at 0, 100 and 200: 300 is not
		// below 290, and the copy at 200 already spans 150 to 250.
		int x = 0;
		while (x < Game.screenWidth + backImage.getWidth() / 2) {
			g.drawImage(backImage, x, Game.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
			x += backImage.getWidth();
		}
	}

	/**
	 * Type -1 is a connection failure. Type 3 is a successful login carrying the session name.
	 * Type 2 carries a title with a one-byte length and a body with a two-byte length. Other types
	 * are ignored.
	 */
	final void handleNetwork(byte type, InputStream in) {
		System.out.println("NETWORK COMMAND " + type);

		if (type == -1) {
			// connection error
			try {
				Game.menuScreen.showMessage(this, "Ошибка", "Невозможно соединиться с сервером");

				try {
					// The exception is thrown and caught only to print a stack trace of how the
					// error arrived.
					throw new Exception("networkCommand trace");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (type == 3) {
			// login now
			Game.loginTime = (int) (System.currentTimeMillis() / 1000);
			// If reading the name fails, the trace is printed, but the session is still reset and
			// the game entered with the previous sessionName.
			try {
				Game.sessionName = DataIO.readString(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Game.resetSession();

			// enter the game
			Main.screen.setScreen(3);
		} else if (type == 2) {
			// show information box
			try {
				String title = DataIO.readString(in);
				String message = DataIO.readShortString(in);

				Game.menuScreen.showMessage(this, title, message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * command 0 submits and -1 goes back; -3 and -2 set a two-way choice to its first or second
	 * value.
	 */
	final void handleCommand(int item, int command) {
		System.out.println("COMMAND " + state + " " + item + " " + command);
		try {
			// In the main menu command is not checked, and the item index alone picks the page.
			// Item 1 opens the rules first, whose handler then opens registration.
			if (state == 0) {
				// main menu
				if (item == 0) {
					// enter (authorization)
					this.showScreen(1);
				} else if (item == 1) {
					// rules, then register
					this.showScreen(5);
				} else if (item == 2) {
					// options
					this.showScreen(3);
				} else if (item == 3) {
					// help
					this.showScreen(4);
				} else if (item == 4) {
					// exit
					Main.screen.setScreen(99);
				}
			} else if (state == 1 || state == 2) {
				// enter/register
				if (Game.menuScreen.menu.items.length < 4) {
					// Fewer than four items means the login and password fields are not on screen,
					// so the current page is rebuilt and the event is dropped.
					if (state == 1) {
						this.showScreen(1);
					} else {
						this.showScreen(2);
					}
					return;
				}

				// Fields are copied on every event, not only on submit, so showScreen can reseed
				// them if the page is reopened.
				Game.login = Game.menuScreen.getItemLabel(1);
				Game.password = Game.menuScreen.getItemLabel(3);
				
				if (state == 2) {
					Game.nick = Game.menuScreen.getItemLabel(5);
				}
				
				// gender
				if (item == 7) {
					// Choice changes only update the remembered value and return, so they never
					// reach the submit and back checks.
					if (command == -3) {
						gender = 0;
						return;
					} else if (command == -2) {
						gender = 1;
						return;
					}
				} else if (item == 9) {
					// world
					if (command == -3) {
						world = 0;
						return;
					} else if (command == -2) {
						world = 1;
						return;
					}
				}

				if (command == 0) {
					// request: version, session, login, password, then nick, gender, world and inviter
					ByteArrayOutputStream bs = new ByteArrayOutputStream();
					// The request starts with 0x5c (92, the version logged below), followed by
					// one-byte-length session, login and password. Registration then appends nick,
					// gender, world and inviter, while login writes three zero bytes instead.
					DataIO.writeUnsignedByte(bs, 0x5c);
					System.out.println("Version 92");
					DataIO.writeString(bs, Game.sessionName);
					DataIO.writeString(bs, Game.login);
					DataIO.writeString(bs, Game.password);
               
					if (state == 2) {
						DataIO.writeString(bs, Game.nick);
						DataIO.writeUnsignedByte(bs, gender);
						DataIO.writeUnsignedByte(bs, world);
						// The inviter has no Game field, so it is read straight from item 11 at
						// submit time.
						String invite = Game.menuScreen.getItemLabel(11);
						DataIO.writeString(bs, invite);
					} else {
						DataIO.writeUnsignedByte(bs, 0);
						DataIO.writeUnsignedByte(bs, 0);
						DataIO.writeUnsignedByte(bs, 0);
					}

					Game.menuScreen.showWait();

					// restart the connection thread with an empty queue
					ServerConnection server = Game.server;
					// Pending queue entries are dropped and a fresh thread runs the same
					// ServerConnection before the request is sent.
					server.queue.removeAllElements();
					server.writerThread = new Thread(server);
					server.writerThread.start();

					// Message type 1 is login and 0 is registration.
					Game.server.send(state == 1 ? (byte) 1 : (byte) 0, bs.toByteArray());
					bs.close();
				} else if (command == -1) {
					// state is saved because showScreen(0) overwrites it; returning from
					// registration reselects entry 1, Register.
					int previous = state;
					this.showScreen(0);
					if (previous == 2) {
						Game.menuScreen.setSelected(1);
					}
				}
			} else if (state == 3) {
				// options
				System.out.println("Is applet false " + MenuScreen2.useNativeTextBox);
				
				// Command 0 leaves options with entry 2 selected and resets the session; events on
				// items 1, 3 and 5 apply the setting at once.
				if (command == 0) {
					this.showScreen(0);
					Game.menuScreen.setSelected(2);
					Game.resetSession();
				} else if (item == 1) {
					// T9
					if (command == -3) {
						MenuScreen2.useNativeTextBox = false;
					} else if (command == -2) {
						MenuScreen2.useNativeTextBox = true;
					}
				} else if (item == 3) {
					// sound
					if (command == -3) {
						// The early returns stop a repeated press from stopping or starting the
						// player twice.
						if (!Game.sound.enabled) {
							return;
						}
						
						Game.sound.enabled = false;
						MidiPlayer.stopPlayer();
					} else if (command == -2) {
						if (Game.sound.enabled) {
							return;
						}
						
						Game.sound.enabled = true;
						Game.sound.playNamed("menu");
						MidiPlayer.startPlayer(true);
					}
				} else if (item == 5) {
					// line count
					if (command == -3 || command == -2) {
						// The choice label is parsed into lineCount; the page preselects index
						// lineCount - 1, so for example lineCount 3 starts on the third entry.
						Game.lineCount = Integer.parseInt(Game.menuScreen.getItemLabel(5));
					}
				}
			} else if (state == 4) {
				// help
				this.showScreen(0);
				// Any event on help returns to the main menu with entry 3 selected.
				Game.menuScreen.setSelected(3);
			} else if (state == 5) {
				// rules
				this.showScreen(2);
			}
		} catch (Exception e) {
			// Any failure in a handler, such as a number parse or a stream write, is printed and
			// otherwise ignored.
			e.printStackTrace();
		}
	}
}
