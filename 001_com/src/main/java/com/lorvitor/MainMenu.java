/*
 * Runs the login, registration, settings, help and rules screens. showScreen builds each dialog
 * and records its number in screenState, and onAction uses that number to interpret a widget's
 * action. Form values are read back by their fixed positions in the widget arrays, so reordering
 * widgets changes which field is read. Login and registration send a byte payload over the shared
 * GameCanvas2.connection, and onNetworkCommand stores the returned signature and queues the game
 * state on acceptance. Menu resources come from Loader, which calls onLoaded with this object as
 * listener.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.ActionListener;
import unnamed.Button;
import unnamed.ChoicePicker;
import unnamed.LabelWidget;
import unnamed.TextField;
import unnamed.Widget;

public final class MainMenu implements Listener, ActionListener
{
	/**
	 * Stays -1 until the first showScreen, and while -1 no branch of onAction matches.
	 */
	private int screenState = -1;

	/**
	 * Kept between visits to the registration screen, so the picker reopens on the last choice; it
	 * is sent as one byte.
	 */
	private int genderIndex = 0;

	Image menuImage;

	MainMenu(boolean firstRun)
	{
		try {
			initResources();
			// A first run opens the main menu; later runs go straight to the login form.
			showScreen(!firstRun ? 1 : 0);
			GameCanvas2.music.playResource("menu");
			GameCanvas2.music.start(true);
		} catch(Exception err) {
			err.printStackTrace();
		}
	}

	private void initResources()
	{
		// menu resources
		Loader.load(24, 0, 0, this);
	}

	final void dispose()
	{
		GameCanvas2.music.stop();
		GameCanvas2.menu.clearItems();

		Loader.loadDefault(24, 0, this);
		menuImage = null;
	}

	/**
	 * screenState is assigned only after the dialog is built, so if a widget constructor throws,
	 * the previous state remains.
	 */
	private void showScreen(int screen)
	{
		GameCanvas2.menu.setMenuWidth(-1);

		if (screen == 0) {
			GameCanvas2.menu.showMenuWithFlag(this, "Virtles", new Widget[] {
				Button.create("enter", "Вход"),
				Button.create("reg", "Регистрация"),
				Button.create("set", "Настройки"),
				Button.create("help", "Помощь"),
				Button.create("editor", "Редактор"),
				Button.create("exit", "Выход")
			}, false);
		} else if (screen == 1) {
			// onAction reads login and password from item positions 1 and 3.
			GameCanvas2.menu.showMenu(this, "Вход", new Widget[] {
				new LabelWidget("Логин", -1),
				new TextField(GameCanvas2.nickname, 32, false),
				new LabelWidget("Пароль", -1),
				new TextField(GameCanvas2.token, 32, true),
				Button.create("ok","OK")
			});
		} else if (screen == 2){
			System.out.println("Switch to register, so close");
			// The next submit reopens the connection, because onAction checks connection.closed
			// before sending.
			GameCanvas2.connection.close();
			// Inputs sit at odd positions 1 to 11 (login, password, nick, gender, phone, e-mail),
			// matching the getItemText calls in onAction.
			GameCanvas2.menu.showMenu(this, "Регистрация", new Widget[] {
				new LabelWidget("Логин", -1),
				new TextField(GameCanvas2.nickname, 16, false),
				new LabelWidget("Пароль", -1),
				new TextField(GameCanvas2.token, 16, true),
				new LabelWidget("Ник", -1),
				new TextField(GameCanvas2.extra, 16, false),
				new LabelWidget("Пол", -1),
				new ChoicePicker("0\nмужской\n1\nженский", genderIndex),
				new LabelWidget("Телефон (+380 для Украины, +79 для России и т.д.)", -1),
				new TextField(GameCanvas2.plusSign, 16, false),
				new LabelWidget("E-mail (если есть)", -1),
				new TextField(GameCanvas2.text, 32, false),
				Button.create("ok", "OK")
			});
		} else if (screen == 3){
			// Values are read back from positions 5, 7, 9, 11, 13 and 15. The chat-lines picker
			// takes an index, so mode 1 to 6 maps to index 0 to 5, while its read-back value is
			// the mode itself. Only the picker named "sound" is applied as soon as it changes.
			GameCanvas2.menu.showMenu(this, "Настройки",new Widget[] {
				new LabelWidget("T9", -1),
				new ChoicePicker("0\nвыкл.\n1\nвкл.", 1),
				new LabelWidget("Звук", -1),
				new ChoicePicker("sound", "0\nвыкл.\n1\nвкл.", GameCanvas2.music.enabled?1:0),
				new LabelWidget("Размер объектов", -1),
				new ChoicePicker("16\n16\n32\n32\n64\n64",""+GameCanvas2.gridWidth),
				new LabelWidget("Размер кнопок", -1),
				new ChoicePicker("16\n16\n32\n32\n64\n64",""+GameCanvas2.gridHeight),
				new LabelWidget("Строк в чате", -1),
				new ChoicePicker("1\n1\n2\n2\n3\n3\n4\n4\n5\n5\n6\n6", GameCanvas2.mode - 1),
				new LabelWidget("Погода", -1),
				new ChoicePicker("0\nвыкл.\n1\nвкл.", WeatherBackground.imagesEnabled ? 1:0),
				new LabelWidget("Прицел", -1),
				new ChoicePicker("0\nвыкл.\n1\nвкл.", GameCanvas2.trial? 1:0),
				new LabelWidget("Видимость", -1),
				new ChoicePicker("0\n0\n1\n1\n2\n2\n3\n3", GameCanvas2.startLevel),
				Button.create("clear", "Очистка памяти"),
			});
		}  else if (screen == 4) {
			GameCanvas2.menu.showMessage(this, "Помощь", "Добро пожаловать в Virtles!\n"
					+ "Для начала необходимо зарегистрироваться, и только потом вы сможете играть.\n"
					+ "Если у вас возникают проблемы, выберите внутри игры пункт \"?\" и напишите в поддержку.\n"
					+ "Оф.сайт: game.example\n"
					+ "E-mail: support@game.example");
		} else if (screen == 5) {
			GameCanvas2.menu.showMessage(this, "Правила", "1. Мат, оскорбления и флуд в игре запрещены (общий чат, профиль и ники).\n" +
					"2. Запрещена покупка/продажа персонажей, а также реальной валюты.\n" +
					"3. Запрещена своевольная реклама сторонних ресурсов.\n" +
					"4. Запрещен обман игроков.\n" +
					"5. Запрещены вспомогательные приложения (автоклики, изменение кода приложения).\n" +
					"6. Запрещены некорректные жалобы на игроков.\n" +
					"За нарушение одного из правил - бан. В случае серьезного нарушения администрация в праве выдать вечный блок.");
		}

		screenState = screen;
	}

	/**
	 * Command -1 reports a connection failure, 3 accepts the login and 2 shows a server message;
	 * any other command is passed to Main.game.
	 */
	final void onNetworkCommand(byte command, InputStream in)
	{
		try {
			System.out.println("NETWORK COMMAND " + command);
			if (command == -1){
				// connection failure
				GameCanvas2.menu.showMessage(this, "Ошибка", "Невозможно соединиться с сервером");
				Exception err = new Exception("networkCommand trace");
				err.printStackTrace();
				// On the login or registration screen the state is left as it is so the form can
				// be retried; elsewhere the state becomes 1, and the next press redraws the login
				// form (see the item-count check in onAction).
				if (screenState == 1 || screenState == 2)
				{
					return;
				}
				screenState = 1;
			} else if (command == 3) {
				// accepted: store the signature and start the game
				GameCanvas2.progress = (int)(System.currentTimeMillis() / 1000);
				GameCanvas2.signature = StreamUtil.readShortString(in);
				GameCanvas2.saveProgress();
				Main.game.queueState(2);
			} else if (command == 2) {
				String title = StreamUtil.readShortString(in);
				String text = StreamUtil.readLongString(in);
				GameCanvas2.menu.showMessage(this, title, text);
			} else Main.game.onNetworkCommand(command, in);

		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Action 0 is ignored, and a widget's label serves as its command id.
	 */
	public final void onAction(Widget item, int action)
	{
		System.out.println("COMMAND " + screenState + " " + item + " " + action);
		if (action == 0)
			return;
		try {
			if (this.screenState == 0) {
				// Главное меню
				if (item.label.equals("enter")) {
					showScreen(1);
				} else if (item.label.equals("reg")) {
					// Registration shows the rules first; confirming them at state 5 opens the
					// registration form.
					showScreen(5);
				} else if (item.label.equals("set")){
					showScreen(3);
				} else if (item.label.equals("help")) {
					showScreen(4);
				} else if (item.label.equals("editor") == true) {
					// editor
					Main.game.queueState(3);
				} else if (item.label.equals("exit")) {
					// exit
					Main.game.queueState(99);
				}
			} else if (this.screenState == 1 || this.screenState == 2) {
				if (action == 1){
					// Fewer than 4 items means a message dialog (an error or server text) is
					// showing instead of the form, so the form for the current state is rebuilt.
					if (GameCanvas2.menu.dialogMenu.getItems().length<4){
						if (screenState == 1)
							showScreen(1);
						else showScreen(2);
						return;
					}
					// Copied into GameCanvas2 before "back" is checked, so the typed values refill
					// the form the next time it opens.
					GameCanvas2.nickname = GameCanvas2.menu.getItemText(1);
					GameCanvas2.token = GameCanvas2.menu.getItemText(3);
					if (screenState == 2){
						GameCanvas2.extra = GameCanvas2.menu.getItemText(5);
						genderIndex = Integer.parseInt(GameCanvas2.menu.getItemText(7));
						GameCanvas2.plusSign = GameCanvas2.menu.getItemText(9);
						GameCanvas2.text = GameCanvas2.menu.getItemText(11);
					}
					if (item.label.equals("back")) {
						int previousScreen = screenState;
						showScreen(0);
						if (previousScreen == 2) {
							// Reselects the entry that opened this screen; settings and help do
							// the same with indexes 2 and 3.
							GameCanvas2.menu.setSelectedIndex(1);
						}
					} else {
						// Payload: version byte 121, signature, nickname, token and startLevel
						// byte. Registration then adds nick, gender byte, phone, e-mail and an
						// empty string; login adds three zero bytes.
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						StreamUtil.writeByte(bout, 121);
						System.out.println("Version 121");
						StreamUtil.writeString(bout, GameCanvas2.signature);
						StreamUtil.writeString(bout, GameCanvas2.nickname);
						StreamUtil.writeString(bout, GameCanvas2.token);
						StreamUtil.writeByte(bout, GameCanvas2.startLevel);
						if (screenState == 2){
							StreamUtil.writeString(bout, GameCanvas2.extra);
							StreamUtil.writeByte(bout, genderIndex);
							StreamUtil.writeString(bout, GameCanvas2.menu.getItemText(9));
							StreamUtil.writeString(bout, GameCanvas2.menu.getItemText(11));
							StreamUtil.writeString(bout, "");
						} else {
							StreamUtil.writeByte(bout, 0);
							StreamUtil.writeByte(bout, 0);
							StreamUtil.writeByte(bout, 0);
						}
						GameCanvas2.menu.showWaitMessage();
						if (GameCanvas2.connection.closed) {
							GameCanvas2.connection.open();
						}
						// 1 = login, 0 = registration
						GameCanvas2.connection.send(screenState == 1 ? (byte) 1 : (byte) 0, bout.toByteArray());
						bout.close();
					}
				}
			} else if (this.screenState == 3) {
				System.out.println("Is applet false");
				if (item.label.equals("back")) {
					// resetState runs before the new sizes are stored, because changing the grid
					// size clears saved stores and reloads resources.
					int nextWidth = Integer.parseInt(GameCanvas2.menu.getItemText(5));
					int nextHeight = Integer.parseInt(GameCanvas2.menu.getItemText(7));

					if (nextWidth != GameCanvas2.gridWidth ||
							nextHeight != GameCanvas2.gridHeight) {
						resetState();
					}
					GameCanvas2.gridHeight = nextHeight;
					GameCanvas2.gridWidth  = nextWidth;
					// Derived from the width, for example 32 gives 2 and 64 gives 4.
					GameCanvas2.gridScale  = nextWidth / 16;
					GameCanvas2.mode = Integer.parseInt(GameCanvas2.menu.getItemText(9));
					WeatherBackground.imagesEnabled = GameCanvas2.menu.getItemText(11).equals("1");
					GameCanvas2.trial = GameCanvas2.menu.getItemText(13).equals("1");
					GameCanvas2.startLevel = Integer.parseInt(GameCanvas2.menu.getItemText(15));

					showScreen(0);
					GameCanvas2.menu.setSelectedIndex(2);
					GameCanvas2.saveProgress();
				} else if (item.label.equals("clear")){
					resetState();
					showScreen(0);
				} else {
					// Pickers other than sound wait until "back" is pressed.
					if (!item.label.equals("sound")){
						return;
					}
					if (item.getValue().equals("0"))
					{
						// Returns early if music is already off, so stop is not repeated; below,
						// music starts only when it was off.
						if (GameCanvas2.music.enabled == false)
							return;
						GameCanvas2.music.enabled = false;
						GameCanvas2.music.stop();
					} else {
						if (GameCanvas2.music.enabled == false)
						{
							GameCanvas2.music.enabled = true;
							GameCanvas2.music.playResource("menu");
							GameCanvas2.music.start(true);
						}
					}
				}
			}
		    else if (this.screenState == 4) {
				showScreen(0);
				GameCanvas2.menu.setSelectedIndex(3);
			} else if (this.screenState == 5) {
				showScreen(2);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Called by Loader with the loaded menu resource; only data is used, cast to Image.
	 */
	public final void onLoaded(int expected, int loaded, Object data)
	{
		System.out.println("Menu.onLoad " + data);
		menuImage = (Image)data;
	}
	/**
	 * Clears the record stores, restarts the loader, requests the menu resources again and resets
	 * the menu.
	 */
	private void resetState(){
		GameCanvas2.clearRecordStores();
		Loader.stop();
		Loader.start();
		initResources();

		GameCanvas2.menu.setup();
	}

}
