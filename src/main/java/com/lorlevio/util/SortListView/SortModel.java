/*
 * Plain data holder for one row of the lettered lists: the shown name, an id, and the sort letter
 * read by PinyinComparator and SortAdapter and shown as the row's header.
 */
package com.lorlevio.util.SortListView;

/**
 * One province or school in the sorted list.
 */
public class SortModel {

	private String name;	//显示的数据
	private int id;			//provinceId 或 schoolId
	private String sortLetters;	//显示数据拼音的首字母, "A"-"Z" 或 "#"

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
