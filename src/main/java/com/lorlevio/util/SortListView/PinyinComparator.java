/*
 * Orders SortModel rows for the lettered lists. Rows with a letter A-Z come before rows whose
 * letter is "#" or null; then the letters compare as strings, then the names' pinyin from the
 * shared CharacterParser, then the raw names, with a null name counted as empty.
 */
package com.lorlevio.util.SortListView;

import java.util.Comparator;

/**
 * 根据拼音来排列ListView里面的数据: by sort letter, A-Z then "#"; within a letter by pinyin,
 * then by name.
 */
public class PinyinComparator implements Comparator<SortModel> {

	private CharacterParser characterParser = CharacterParser.getInstance();

	@Override
	public int compare(SortModel o1, SortModel o2) {
		String l1 = o1.getSortLetters(), l2 = o2.getSortLetters();
		boolean other1 = l1 == null || l1.equals("#");
		boolean other2 = l2 == null || l2.equals("#");
		if (other1 != other2)
			return other1 ? 1 : -1;
		// Two "#" or null rows are equal at this step and fall through to the pinyin.
		int res = other1 ? 0 : l1.compareTo(l2);
		if (res == 0)
			res = characterParser.getSpelling(o1.getName()).compareTo(
					characterParser.getSpelling(o2.getName()));
		if (res == 0)
			res = nonNull(o1.getName()).compareTo(nonNull(o2.getName()));
		return res;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
