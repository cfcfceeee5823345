/*
 * Search field that turns the keyboard's search or done action, or an enter key press, into one
 * call of the listener set with setOnSearchClickListener, after hiding the soft keyboard. Every
 * constructor runs init, which gives the field the search action when the layout left imeOptions
 * unset and installs the editor action listener. That listener decides which events count, and
 * search does the hiding and the callback.
 */
package com.lorlevio.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Search box: the keyboard's search/done action or the enter key calls the OnSearchClickListener,
 * which then reads the text.
 */
public class IconCenterEditText extends EditText {

	public interface OnSearchClickListener {
		void onSearchClick(View view);
	}

	private OnSearchClickListener listener;

	public IconCenterEditText(Context context) {
		super(context);
		init();
	}

	public IconCenterEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IconCenterEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setOnSearchClickListener(OnSearchClickListener listener) {
		this.listener = listener;
	}

	private void init() {
		// A layout without imeOptions gets the search key.
		if (getImeOptions() == EditorInfo.IME_NULL)
			setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true stops TextView's own handling of these actions.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					search();
					return true;
				}
				// Enter key: comes down and up; search once, on up, and eat both.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP)
						search();
					return true;
				}
				// Any other action or key falls through to TextView's default handling.
				return false;
			}
		});
	}

	private void search() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// getSystemService may return null; hiding is then skipped and the listener still runs.
		if (imm != null)
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		// Without a listener, the key still hides the keyboard and is consumed.
		if (listener != null)
			listener.onSearchClick(this);
	}
}
