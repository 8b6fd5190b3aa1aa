/*
 * Draws text from one glyph atlas image and holds the static UI strings for the chosen language.
 * The constructor reads the atlas and a table of 256 three-int glyph records from a stream.
 * stringWidth and drawString look characters up in that table through glyphIndex, which folds
 * ASCII and two Cyrillic ranges into the 256 slots. setLanguage fills the shared strings and must
 * run before any of them is read, since they start null.
 */
package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
	private Image glyphs;
	public int glyphHeight;
	
	/**
	 * Three ints per glyph slot, 768 = 256 × 3: the glyph's atlas x, its atlas y and its advance
	 * width, in the order drawString reads them.
	 */
	private int[] glyphMetrics = new int[768];

	public static String cancel;
	public static String edit;
	public static String enter;
	public static String register;
	public static String settings;
	public static String help;
	public static String exit;
	public static String sound;
	public static String gameSize;
	public static String menuSize;
	public static String linesInChat;
	public static String lastStepsOnly;
	public static String languageLabel;
	public static String clearMemory;
	public static String on;
	public static String off;
	public static String welcomeText;
	public static String login;
	public static String password;
	public static String teamName;
	public static String info;
	public static String rules;
	public static String rulesText;
	public static String wait;
	public static String connecting;

	/**
	 * Keeps the last index passed to setLanguage, even one that matched no language.
	 */
	static int languageIndex;
	
	// We load font information here.
	BitmapFont(InputStream is) throws IOException
	{
		// The stream holds a byte count, that many bytes of encoded image, the glyph height and
		// then exactly 768 ints; nothing after them is read.
		int count = DataIO.readInt(is);
		glyphs = Image.createImage(DataIO.readBytes(is, count), 0, count);
		glyphHeight = DataIO.readInt(is);
		
		for (int i = 0; i < glyphMetrics.length; i++)
		{
			glyphMetrics[i] = DataIO.readInt(is);
		}
	}

	// We are calculating string width here.
	public final int stringWidth(String str)
	{		
		// Sums advance widths only, with no kerning, so the result equals how far drawString moves
		// x; an empty string gives 0.
		int width = 0;
		char[] chars = str.toCharArray();

		for (int i = 0; i < chars.length; i++)
		{
			char chr = chars[i];
			
			int index = glyphIndex(chr);
			
			width += glyphMetrics[index + 2];
		}
		
		return width;
	}
	
	// We draw string here.
	public final void drawString(Graphics g, String str, int x, int y)
	{
		char[] chars = str.toCharArray();

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		int clipXTo = clipX + clipWidth;
		int clipYTo = clipY + clipHeight;		

		for (int i = 0; i < chars.length; i++)
		{
			char chr = chars[i];

			int index = glyphIndex(chr);
			
			// The clip is narrowed to the glyph cell, from x to x plus the advance and from y to y
			// plus glyphHeight, intersected with the caller's clip, so drawing the whole atlas
			// shows only this glyph.
			int x0 = Math.max(x, clipX);
			int y0 = Math.max(y, clipY);

			int fx = Math.min(x + glyphMetrics[index + 2], clipXTo) - x0;
			int fy = Math.min(y + glyphHeight, clipYTo) - y0;
	  
			g.setClip(x0, y0, fx, fy);

			// Shifting the atlas left and up by the glyph's atlas position puts that glyph's
			// top-left at x, y; a record of 40, 12, 7 at x 100 draws the atlas at x 60 with the
			// clip spanning 100 to 107.
			int dx = x - glyphMetrics[index];
			int dy = y - glyphMetrics[index + 1];

			g.drawImage(glyphs, dx, dy, Graphics.TOP | Graphics.LEFT);

			x += glyphMetrics[index + 2];
		}
		
		// Restores the caller's clip, which the loop replaced for every glyph.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	// Function for retrieving offset of character in data array.
	private static int glyphIndex(char chr)
	{
		// ASCII maps to slots 0 to 127, code points 1040 to 1071 to slots 192 to 223 and 1072 to
		// 1103 to slots 224 to 255, each times 3; for 1041 the result is (1041 + 192 - 1040) * 3 =
		// 579. Any other char falls back to slot 0.
		if (chr < 128)
		{
			return chr * 3;
		}
		else if (chr >= 1040 && chr <= 1071)
		{
			return (chr + 192 - 1040) * 3; // А-Я
		}
		else if (chr >= 1072 && chr <= 1103)
		{
			return (chr + 224 - 1072) * 3; // а-я
		}
		
		return 0;
	}	
	
	// Set game language by language code.
	public static void setLanguage(int index)
	{
		// Index 0 selects English and 1 Russian; any other value leaves every string unchanged.
		if (index == 0)
		{
			cancel = "Cancel";
			edit = "Edit";
			enter = "Enter";
			register = "Register";
			settings = "Settings";			
			help = "Help";
			exit = "Exit";
			sound = "Sound";
			gameSize = "Game size";
			menuSize = "Menu size";
			linesInChat = "Lines in chat";
			lastStepsOnly = "Last steps only";
			languageLabel = "Language";
			clearMemory = "Clear memory";
			on ="on";
			off = "off";

			welcomeText = "Welcome to Step2Win!\n" +
					"First register and then you can play.\n" +
					"Web site: game.example\n" +
					"E-mail: support@game.example";	
			
			login = "Login";
			password = "Password";
			teamName = "Team name";

			info = "Info";
			rules = "Rules";
			
			rulesText = 
					"1. Vulgar, offensive words in game are forbidden (team names).\n" +
					"2. Accounts exchange is forbidden.\n" +
					"3. Advertisement is forbidden.\n" +
					"4. Additional programs that help playing (clickers) are forbidden.\n" +
					"Administration can block account(s) of the offenders.";

			wait = "Wait";
			connecting = "Connecting to server...";
		}
		else if (index == 1)
		{
			cancel = "Отмена";
			edit = "Правка";
			enter = "Вход";
			register = "Регистрация";
			settings = "Настройки";			
			help = "Помощь";
			exit = "Выход";
			sound = "Звук";
			gameSize = "Размер объектов";
			menuSize = "Размер кнопок";
			linesInChat = "Строк в чате";
			lastStepsOnly = "Только последние ходы";
			languageLabel = "Язык";
			clearMemory = "Очистка памяти";
			on = "вкл.";
			off = "выкл.";

			welcomeText = "Добро пожаловать в Step2Win!\n" +
					"Для начала необходимо зарегистрироваться, и только потом вы сможете играть.\n" +
					"Оф.сайт: game.example\n" +
					"E-mail: support@game.example";
			
			login = "Логин";
			password = "Пароль";
			teamName = "Название команды";

			info = "Информация";
			rules = "Правила";

			rulesText = 
					"1. Мат и оскорбления в игре запрещены (названия команд).\n" +
					"2. Запрещена покупка/продажа аккаунтов, а также реальной валюты.\n" +
					"3. Запрещена самовольная реклама сторонних ресурсов.\n" +
					"4. Запрещены вспомогательные приложения (автоклики, изменение кода приложения).\n" +
					"За нарушение одного из правил - администрация в праве выдать блок.";
			
			wait = "Подождите";
			connecting = "Идет соединение с сервером...";
		}
		
		languageIndex = index;
	}
}
