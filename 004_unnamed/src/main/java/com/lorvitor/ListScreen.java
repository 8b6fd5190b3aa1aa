package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import unnamed.ButtonItem;
import unnamed.ChoiceItem;
import unnamed.Item;
import unnamed.MenuListener;
import unnamed.TextFieldItem;
import unnamed.TextItem;

// Handling for the splash and the menu screens: main menu, login, registration, settings, help
public final class ListScreen implements MenuListener {
	
	// current screen
	private int state = -1; // -1 before the first screen
	Object theme;
	
	/**
	 * The main flow stays in state 0, the splash, until activate; otherwise the login form opens.
	 */
	ListScreen(boolean isMain) {
		try {
			theme = GameCanvas.soundPlayer.createPlayer("theme");
			SoundPlayer.playPlayer(theme, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			showState(isMain ? 0 : 2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * States: 1 main menu, 2 login, 3 registration, 4 settings, 5 help, 6 rules shown before
	 * registration. Only the forms take the left soft key (back).
	 */
	private void showState(int newState) {
		DialogScreen overlay = GameCanvas.overlay;
		if (newState == 1) {
			overlay.open(this, "Меню", new Item[]{
				new ButtonItem("Вход"),
				new ButtonItem("Регистрация"),
				new ButtonItem("Настройки"),
				new ButtonItem("Помощь"),
				new ButtonItem("Выход")
			});
			overlay.backEnabled = false;
		} else if (newState == 2 || newState == 3) {
			// Any open connection is closed here because submitting starts a new connection
			// thread.
			GameCanvas.connection.close();
			
			Item[] items = new Item[newState == 2 ? 5 : 9];
			items[0] = new TextItem("Логин");
			items[1] = new TextFieldItem(GameCanvas.savedLogin, 32, false);
			items[2] = new TextItem("Пароль");
			items[3] = new TextFieldItem(GameCanvas.savedPassword, 32, true);
			if (newState == 3) {
				items[4] = new TextItem("Ник");
				items[5] = new TextFieldItem(GameCanvas.savedNick, 32, false);
				items[6] = new TextItem("Ник друга");
				items[7] = new TextFieldItem(GameCanvas.savedFriendNick, 32, false);
			}
			items[items.length - 1] = new ButtonItem(newState == 2 ? "Войти" : "Зарегистрироваться");
			overlay.open(this, newState == 2 ? "Вход" : "Регистрация", items);
		} else if (newState == 4) {
			// Choice strings alternate value and caption lines; getItemText returns the value.
			overlay.open(this, "Настройки", new Item[]{
				new TextItem("Звук"),
				new ChoiceItem("0\nвыкл.\n1\nвкл.", GameCanvas.soundPlayer.enabled ? 1 : 0),
				new TextItem("Кол-во строк"),
				new ChoiceItem("0\n0\n1\n1\n2\n2\n3\n3\n4\n4\n5\n5\n6\n6", GameCanvas.consoleLines),
				new ButtonItem("OK")
			});
			overlay.backEnabled = false;
		} else if (newState == 5) {
			overlay.showMessage(this, "Помощь", "Добро пожаловать!\n" +
				"Для начала необходимо зарегистрироваться, и только потом вы сможете играть.");
		} else if (newState == 6) {
			overlay.showMessage(this, "Правила", "При регистрации постарайтесь выбрать сложный пароль, потому как пароли 123456 и подобные подбираются хакерами за 5 минут.\n" +
				"Запрещено создание игроков с именами оскорбительного характера, а также содержащие маты.\n" +
				"Вы имеете право регистрировать столько игроков, сколько посчитаете нужным.");
		}
		
		state = newState;
	}
	
	final void handleMessage(byte command, InputStream in) {
		System.out.println("NETWORK COMMAND " + command);
		
		try {
			if (command == -1) {
				// On the login or registration form, a disconnect shows an error without changing
				// state, and its OK reopens the form. Elsewhere it returns to login.
				if (state == 3 || state == 2) {
					GameCanvas.overlay.showError(this, "Сервер разорвал соединение");
				} else {
					showState(2);
				}
			} else if (command == 3) {
				// logged in: switch to game screen
				Main.gameCanvas.queueState(3);
			} else if (command == 2) {
				// A leading byte is skipped before the message.
				DataIO.readUnsignedByte(in);
				GameCanvas.overlay.showError(this, DataIO.readShortString(in));
			} else {
				// server menus and forms
				Main.gameCanvas.readMenu(command, in);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public final void onMenuAction(int index, int action) {
		System.out.println("COMMAND " + state + " " + index + " " + action);
		DialogScreen overlay = GameCanvas.overlay;
		
		try {
			if (state == 1) {
				// main menu
				if (index == 0) {
					showState(2);
				} else if (index == 1) {
					// Registration shows the rules first; their OK then opens the form.
					showState(6);
				} else if (index == 2) {
					showState(4);
				} else if (index == 3) {
					showState(5);
				} else if (index == 4) {
					Main.gameCanvas.queueState(99);
				}
				
			} else if (state == 2 || state == 3) {
				// Fewer than four items means the error message has replaced the form, so the form
				// is reopened.
				if (overlay.list.items.length < 4) {
					showState(state);
					return;
				}
				
				// cache if edited
				GameCanvas.savedLogin = overlay.getItemText(1);
				GameCanvas.savedPassword = overlay.getItemText(3);
				
				// registration fields
				if (state == 3) {
					GameCanvas.savedNick = overlay.getItemText(5);
					GameCanvas.savedFriendNick = overlay.getItemText(7);
				}
				
				if (action == 0) {
					System.out.println("Sending login");
					
					GameCanvas.saveGame();
					overlay.showWaiting();
					
					// Payload: 4, login, password, plus nick and friend for registration. It is
					// sent as packet 1 for login and 0 for registration.
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataIO.writeUnsignedByte(bos, 4);
					DataIO.writeString(bos, GameCanvas.savedLogin);
					DataIO.writeString(bos, GameCanvas.savedPassword);
					if (state == 3) {
						DataIO.writeString(bos, GameCanvas.savedNick);
						DataIO.writeString(bos, GameCanvas.savedFriendNick);
					}
					
					// new connection thread; packets left from an earlier connection are dropped
					ServerConnection link = GameCanvas.connection;
					link.outgoingQueue.removeAllElements();
					link.senderThread = new Thread(link);
					link.senderThread.start();
					link.send(state == 2 ? (byte) 1 : (byte) 0, bos.toByteArray());
					bos.close();
					
				} else if (action == -1) {
					int previousState = state;
					showState(1);
					overlay.setSelected(previousState == 3 ? 1 : 0); // restore main menu item
				}
				
			} else if (state == 4) {
				// settings
				if (action == 0) {
					// Item 3 holds the line count, 0 to 6.
					GameCanvas.consoleLines = Integer.parseInt(overlay.getItemText(3));
					showState(1);
					overlay.setSelected(2); // restore main menu item
					GameCanvas.saveGame();
					
				} else if (index == 1) {
					// Item 1 is the sound choice: -3 turns sound off, -2 turns it on.
					GameCanvas.soundPlayer.enabled = action == -2;
					GameCanvas.soundPlayer.closePlayer(theme);
					theme = GameCanvas.soundPlayer.createPlayer("theme");
					SoundPlayer.playPlayer(theme, true);
				}
				
			} else if (state == 5) {
				// help
				showState(1);
				overlay.setSelected(3); // restore main menu item
			} else if (state == 6) {
				showState(3);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// Any key or tap on the splash opens the main menu.
	final void activate() {
		if (state == 0) {
			showState(1);
		}
	}
	
	// The splash, under the menu dialogs.
	final void paint(Graphics g) {
		g.setColor(0x808080);
		g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
	}
	
	// The menu has nothing to advance between frames.
	final void update(int delta) {
	}
	
	// Closes the menu music before the game starts.
	final void dispose() {
		GameCanvas.soundPlayer.closePlayer(theme);
	}
}
