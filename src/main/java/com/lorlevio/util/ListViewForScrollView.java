/*
 * Makes a ListView report the full height of all its rows when it is measured, by replacing the
 * parent's height spec in onMeasure; the width is measured as given.
 */
package com.lorlevio.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that measures all its rows, so it shows its whole height inside a ScrollView. It does
 * not scroll or recycle rows itself.
 */
public class ListViewForScrollView extends ListView {

	public ListViewForScrollView(Context context) {
		super(context);
	}

	public ListViewForScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewForScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with the largest size a spec can hold: ListView then sums all its rows.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// Integer.MAX_VALUE >> 2 because a MeasureSpec keeps its mode in the top two bits, which
		// leaves 30 bits for the size.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
