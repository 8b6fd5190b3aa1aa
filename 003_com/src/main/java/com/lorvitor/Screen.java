/*
 * Runs the menu flow shown before play. showState opens a form or message through
 * GameCanvas.uiManager and records the state number. handleCommand dispatches UI events by that
 * number, and handleNetworkCommand handles server replies until the game screen takes over. States
 * are 0 logo, 1 main menu, 2 login, 3 registration, 4 settings, 5 help and 6 rules shown before
 * registration. Submitting login or registration stores the fields in GameCanvas, saves them and
 * sends them on a freshly started writer thread.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.BoxItem;
import unnamed.MaskedTextItem;
import unnamed.OptionPicker;
import unnamed.TextItem;

// Handling for the main screen/form that needed for either login or menu
public final class Screen {
	
	// current screen
	private int state = -1; // -1 before the first screen
	Image logo;
	Object theme;
	
	/**
	 * Logo and sound failures are only printed, so the screen still reaches state 0 or the login
	 * form.
	 */
	Screen(boolean isMain) {
		try {
			logo = Image.createImage("/data/logo.png");
			theme = GameCanvas.soundPlayer.loadSound("theme");
			SoundPlayer.startLooping(theme, true);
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
	 * State 0 and unknown numbers open nothing but are still recorded.
	 */
	private void showState(int newState) {
		if (newState == 1) {
			GameCanvas.uiManager.open(this, "Total Control", new Object[]{
				new BoxItem("", "Вход"),
				new BoxItem("Регистрация"),
				new BoxItem("Настройки"),
				new BoxItem("Помощь"),
				new BoxItem("Выход")
			}, 16);
		} else if (newState == 2) {
			System.out.println("Switch to enter, so close");
			
			// Opening login or registration drops any existing connection, so each submit starts a
			// new one.
			GameCanvas.serverLink.closeConnection();
			
			// Labels sit at even indices and editable fields at odd ones; handleCommand reads
			// values at 1, 3, 5 and 7.
			GameCanvas.uiManager.open(this, "Вход", new Object[]{
				new TextItem("Логин", 0),
				new MaskedTextItem(GameCanvas.savedName, 32, false),
				new TextItem("Пароль", 0),
				new MaskedTextItem(GameCanvas.savedKey, 32, true)
			}, 18);
			
		} else if (newState == 3) {
			System.out.println("Switch to register, so close");
			GameCanvas.serverLink.closeConnection();
			
			GameCanvas.uiManager.open(this, "Регистрация", new Object[]{
				new TextItem("Логин", 0),
				new MaskedTextItem(GameCanvas.savedName, 32, false),
				new TextItem("Пароль", 0),
				new MaskedTextItem(GameCanvas.savedKey, 32, true),
				new TextItem("Ник", 0),
				new MaskedTextItem(GameCanvas.savedNick, 32, false),
				new TextItem("Ник друга", 0),
				new MaskedTextItem(GameCanvas.savedFriendNick, 32, false)
					
			}, 18);
		} else if (newState == 4) {
			// handleCommand compares the T9 picker value with "1" and parses the line-count picker
			// as an integer.
			GameCanvas.uiManager.open(this, "Настройки", new Object[]{
					new TextItem("T9", 0),
					new OptionPicker("0\nвыкл.\n1\nвкл.", ConsoleInputScreen.nativeInput ? 1 : 0),
					new TextItem("Звук", 0),
					new OptionPicker("0\nвыкл.\n1\nвкл.", GameCanvas.soundPlayer.soundEnabled ? 1 : 0),
					new TextItem("Кол-во строк", 0),
					new OptionPicker("0\n0\n1\n1\n2\n2\n3\n3\n4\n4\n5\n5\n6\n6", GameCanvas.savedOption)
			}, 16);
		} else if (newState == 5) {
			GameCanvas.uiManager.openMessage(this, "Помощь", "Добро пожаловать в Total Control!\n" +
				"Для начала необходимо зарегистрироваться, и только потом вы сможете играть.\n" +
				"Если у вас возникли проблемы или вопросы - пишите нам на support@studio.example.\n" +
				"(C) STUDIO.EXAMPLE");
		} else if (newState == 6) {
				GameCanvas.uiManager.openMessage(this, "Правила", "При регистрации постарайтесь выбрать сложный пароль, потому как пароли 123456 и подобные подбираются хакерами за 5 минут.\n" +
						"Запрещено создание игроков с именами оскорбительного характера, а также содержащие маты.\n" +
						"Вы имеете право регистрировать столько игроков, сколько посчитаете нужным.");
		}
			
		state = newState;
	}
	
	final void handleNetworkCommand(byte command, InputStream in) {
		System.out.println("NETWORK COMMAND "+command);
		
		try {
			if (command == -1) {
				// A dropped link during login or registration shows an error over the form; in
				// other states it returns to the login form.
				if ( (state == 3 || state == 2) ) {
					GameCanvas.uiManager.openMessage(this, "Ошибка", "Сервер разорвал соединение"); // connection close
				} else {
					showState(2);
				}
				
				try {
					// Thrown and caught at once only to print the calling stack.
					throw new Exception("networkCommand trace");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (command == 3) {
				// switch to game screen
				Main.gameScreen.requestState(3);
				
			} else if (command == 2) {
				// One byte is skipped before the short string that becomes the message.
				DataIO.readUnsignedByte(in);
				String title = DataIO.readShortString(in);
				GameCanvas.uiManager.openMessage(this, title);
				
			} else {
				// re-direct to game screen
				Main.gameScreen.handleMessage(command, in);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	final void handleCommand(int cmd, int param) {
		System.out.println("COMMAND "+state+" "+cmd);
		
		try {
			// process commands from UI elements when they are not handled directly 
			if (state == 1) {
				// main menu
				if (cmd == 0) {
					showState(2);
				} else if (cmd == 1) {
					// Registration goes through the rules message first; the last menu item asks
					// the game screen for state 99.
					showState(6);
				} else if (cmd == 2) {
					showState(4);
				} else if (cmd == 3) {
					showState(5);
				} else if (cmd == 4) {
					Main.gameScreen.requestState(99);
				}
				
			} else if (state == 2 || state == 3) {
				// Fewer than four items means a message replaced the form, so the form is reopened
				// from the saved values and the event is dropped.
				if (GameCanvas.uiManager.items.length < 4) {
					if (state == 2) {
						showState(2);
					} else {
						showState(3);
					}
					return;
				}
				
				// cache if edited
				GameCanvas.savedName = GameCanvas.uiManager.getItemValue(1);
				GameCanvas.savedKey = GameCanvas.uiManager.getItemValue(3);
								
				// registration fields
				if (state == 3) {
					GameCanvas.savedNick = GameCanvas.uiManager.getItemValue(5);
					GameCanvas.savedFriendNick = GameCanvas.uiManager.getItemValue(7);
				}
				
				if (param == 0) {
					System.out.println("Sending login");
					
					GameCanvas.saveRecords();
					
					// busy screen such as with progress
					GameCanvas.uiManager.busy = true;
					
					// process input 
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					
					// Payload: byte 4, login and password, plus nick and friend's nick for
					// registration.
					DataIO.writeUnsignedByte(bos, 4);
					
					DataIO.writeString(bos, GameCanvas.savedName);
					DataIO.writeString(bos, GameCanvas.savedKey);
					
					if (state == 3) {
						DataIO.writeString(bos, GameCanvas.savedNick);
						DataIO.writeString(bos, GameCanvas.savedFriendNick);
					}
													
					// new connection thread
					ServerConnection link = GameCanvas.serverLink;
					// Packets queued in an earlier session are cleared and a new writer thread
					// started; the packet is then sent as type 1 for login or 0 for registration.
					link.outgoing.removeAllElements();
					link.writerThread = new Thread(link);
					link.writerThread.start();
					
					// send as login command
					GameCanvas.serverLink.sendPacket(state == 2 ? (byte)1 : (byte)0, bos.toByteArray());
					bos.close();
					
				} else if (param == -1) {
					int previousState = state;
					showState(1);
					if (previousState == 3) {
						// Going back from registration puts the cursor on the registration item,
						// index 1 of the main menu.
						GameCanvas.uiManager.setCursor(1);
					}
				}
				
			} else if (state == 4) {
				// settings
				if (param == 0) {
					
					// T9 and line count apply only on confirm, while sound toggles act at once
					// through cmd 3.
					ConsoleInputScreen.nativeInput = GameCanvas.uiManager.getItemValue(1).equals("1");
					GameCanvas.savedOption = Integer.parseInt(GameCanvas.uiManager.getItemValue(5));
					
					showState(1);
					GameCanvas.uiManager.setCursor(2); // restore main menu item
					
					GameCanvas.saveRecords();
					
				} else if (cmd == 3) {
					// param -3 turns sound off and -2 on; each returns early if already in that
					// state, so the theme is not released or started twice.
					if (param == -3) {
						if (!GameCanvas.soundPlayer.soundEnabled) {
							return;
						}
						GameCanvas.soundPlayer.soundEnabled = false;
						GameCanvas.soundPlayer.releasePlayer(theme);
						
					} else if (param == -2) {

						if (GameCanvas.soundPlayer.soundEnabled) {
							return;
						}
						GameCanvas.soundPlayer.soundEnabled = true;
						
						theme = GameCanvas.soundPlayer.loadSound("theme");
						SoundPlayer.startLooping(theme, true);
					}
				}
				
			} else if (state == 5) {
				// help
				showState(1);
				GameCanvas.uiManager.setCursor(3); // restore main menu item
			} else if (state == 6) {
				// Any command on the rules message continues to the registration form.
				showState(3);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	public final void showMenu() {
		// through main menu
		if (state == 0) {
			// Only the initial logo state moves on to the menu; later calls do nothing.
			showState(1);
		}
	}
}
