/*
 * Turns Chinese text into lowercase toneless pinyin for sorting. getSpelling first matches a fixed
 * table of place-name starts, then converts each remaining character through pinyin4j with the
 * format set up in the private constructor. One instance is created eagerly and handed out by
 * getInstance, so every caller shares that format object.
 */
package com.lorlevio.util.SortListView;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转换成拼音 (pinyin4j). getSpelling("北京") gives "beijing": lowercase, no tones, ü as v.
 */
public class CharacterParser {

	/**
	 * Place-name starts whose first pinyin4j reading is wrong (重 zhong, 长 zhang, 厦 sha, 蚌 bang);
	 * they decide the sort letter.
	 */
	private static final String[][] PREFIXES = {
			{ "重庆", "chongqing" }, { "长", "chang" }, { "厦门", "xiamen" }, { "蚌埠", "bengbu" } };

	/**
	 * Created when the class loads; the constructor is private, so this is the only instance.
	 */
	private static CharacterParser characterParser = new CharacterParser();

	private HanyuPinyinOutputFormat format;

	public static CharacterParser getInstance() {
		return characterParser;
	}

	private CharacterParser() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 整句转换为拼音. Chinese characters give their (first) reading, ASCII letters are lower-cased,
	 * anything else is kept as it is, so a non-empty name gives a non-empty result. Null gives "".
	 */
	public String getSpelling(String chinese) {
		if (chinese == null)
			return "";
		StringBuilder buffer = new StringBuilder();
		int start = 0;
		// Only the first matching prefix is used, and only at the start: for "长沙" the table
		// supplies "chang", and the loop goes on from index 1.
		for (String[] p : PREFIXES) {
			if (chinese.startsWith(p[0])) {
				buffer.append(p[1]);
				start = p[0].length();
				break;
			}
		}
		for (int i = start; i < chinese.length(); i++) {
			char c = chinese.charAt(i);
			// ASCII passes through lower-cased, so "NBA中国" starts with "nba".
			if (c < 128) {
				buffer.append(Character.toLowerCase(c));
				continue;
			}
			String[] pinyin = null;
			try {
				// Gives every reading of a character that has more than one, and null for a
				// character it cannot convert; either way the code below falls back safely.
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// Not with this format (no tone marks).
			}
			if (pinyin != null && pinyin.length > 0)
				buffer.append(pinyin[0]);
			else
				buffer.append(c);
		}
		return buffer.toString();
	}
}
