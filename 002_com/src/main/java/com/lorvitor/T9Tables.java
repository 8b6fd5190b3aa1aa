package com.lorvitor;

/**
 * Constant values for T9 support
 */
public final class T9Tables {
	/** Cyrillic lowercase T9 table */
	public static final String cyrillicKeys[] = { "0#", " 1.,!?/#:;)(*", "абвг2", "дежз3", "ийкл4", "мноп5",
            "рсту6", "фхцч7", "шщъы8", "ьэюя9", "абв" };
	/** Cyrillic upper case T9 table */
    public static final String cyrillicUpperKeys[] = { "0#", " 1.,!?/#:;)(*", "АБВГ2", "ДЕЖЗ3", "ИЙКЛ4",
            "МНОП5", "РСТУ6", "ФХЦЧ7", "ШЩЪЫ8", "ЬЭЮЯ9", "АБВ" };
	/** Latin lowercase T9 table */
    public static final String latinKeys[] = { "0#", " 1.,!?/#:;)(*", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7",
            "tuv8", "wxyz9", "abc" };
	/** Latin uppercase T9 table */
    public static final String latinUpperKeys[] = { "0#", " 1.,!?/#:;)(*", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6",
            "PQRS7", "TUV8", "WXYZ9", "ABC" };
}
