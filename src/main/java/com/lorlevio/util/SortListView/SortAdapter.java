/*
 * Binds a list of SortModel rows to sort_item views, reusing inflated rows through a ViewHolder
 * kept in each view's tag. A row shows its letter header only when it is the first row carrying
 * that letter. getView finds this by asking getSectionForPosition for the row's first letter and
 * getPositionForSection for where that letter first appears. Grouping only works when equal
 * letters sit next to each other, as the PinyinComparator order gives.
 */
package com.lorlevio.util.SortListView;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlevio.R;

/**
 * Adapter for a list sorted by PinyinComparator. Each row shows the name, and the first row of
 * each letter also shows the letter header (catalog and catalog_line).
 */
public class SortAdapter extends BaseAdapter {

	private List<SortModel> list = null;
	private Context mContext;

	public SortAdapter(Context mContext, List<SortModel> list) {
		this.mContext = mContext;
		this.list = list;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 */
	public void updateListView(List<SortModel> list) {
		// The new list is kept by reference; notifyDataSetChanged makes the ListView ask getCount
		// and getView again.
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView shows no rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		SortModel mContent = list.get(position);
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.sort_item, parent, false);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.title);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			viewHolder.line = view.findViewById(R.id.catalog_line);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// 如果当前位置等于该分类首字母的Char的位置，则认为是第一次出现
		int section = getSectionForPosition(position);
		boolean first = position == getPositionForSection(section);
		viewHolder.tvLetter.setVisibility(first ? View.VISIBLE : View.GONE);
		if (viewHolder.line != null)
			viewHolder.line.setVisibility(first ? View.VISIBLE : View.GONE);
		if (first)
			viewHolder.tvLetter.setText(mContent.getSortLetters());

		viewHolder.tvTitle.setText(mContent.getName());
		return view;
	}

	final static class ViewHolder {
		TextView tvLetter;
		View line;
		TextView tvTitle;
	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ascii值; -1 if the row has no letter.
	 */
	public int getSectionForPosition(int position) {
		String letters = list.get(position).getSortLetters();
		return letters == null || letters.length() == 0 ? -1 : letters.charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置; -1 if none.
	 */
	public int getPositionForSection(int section) {
		// A linear scan on every call, so each getView takes time in proportion to the list's
		// length.
		for (int i = 0; i < getCount(); i++) {
			if (getSectionForPosition(i) == section)
				return i;
		}
		return -1;
	}
}
