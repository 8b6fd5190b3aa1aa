/*
 * Builds, in a static initializer, four local tables of character groups: Latin and the
 * escaped-character set, each in lower and upper case. Every table has eleven strings laid out the
 * same way.
 */
package porting;

public final class Lang
{
    static
    {
        // Entries 2 to 9 end in the digit of their own index, for example index 2 is "abc2". Index
        // 0 is "0#", index 1 holds punctuation, and index 10 repeats index 2's letters without the
        // digit.
        String[] latinL3 =    { "0#", " 1.,!?/#:;)(", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "abc" };
        String[] latinU3 =    { "0#", " 1.,!?/#:;)(", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "ABC" };
        String[] cyrillicL3 = { "0#", " 1.,!?/#:;)(", "\u0430\u0431\u0432\u04332", "\u0434\u0435\u0436\u04373", "\u0438\u0439\u043a\u043b4", "\u043c\u043d\u043e\u043f5", "\u0440\u0441\u0442\u04436", "\u0444\u0445\u0446\u04477", "\u0448\u0449\u044a\u044b8", "\u044c\u044d\u044e\u044f9", "\u0430\u0431\u0432" };
        String[] cyrillicU3 = { "0#", " 1.,!?/#:;)(", "\u0410\u0411\u0412\u04132", "\u0414\u0415\u0416\u04173", "\u0418\u0419\u041a\u041b4", "\u041c\u041d\u041e\u041f5", "\u0420\u0421\u0422\u04236", "\u0424\u0425\u0426\u04277", "\u0428\u0429\u042a\u042b8", "\u042c\u042d\u042e\u042f9", "\u0410\u0411\u0412" };
    }
}
