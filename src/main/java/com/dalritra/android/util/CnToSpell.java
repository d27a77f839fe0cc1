package com.dalritra.android.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.Locale;

/**
 * Turns a (Chinese) name into its pinyin, lower case and without tones, with pinyin4j: the full
 * spelling ("张三" gives "zhangsan") and the initials ("zs"). Other characters are kept (lower case),
 * so a non-empty name never gives an empty text.
 */
public class CnToSpell {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static String getFullSpell(String chinese) {
		return spell(chinese, false);
	}

	public static String getFirstSpell(String chinese) {
		return spell(chinese, true);
	}

	private static String spell(String text, boolean initials) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] py = null;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			} catch (Exception e) {
				py = null;
			}
			if (py != null && py.length > 0 && py[0].length() > 0) {
				sb.append(initials ? py[0].substring(0, 1) : py[0]);
			} else {
				sb.append(String.valueOf(c).toLowerCase(Locale.ENGLISH));
			}
		}
		return sb.toString();
	}
}
