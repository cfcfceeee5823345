/*
 * Builds a full-width popup from head_select_dialog. Its two photo buttons share the caller's
 * click listener, and its cancel button closes the popup; showAtLocation and dismiss forward to
 * the wrapped PopupWindow. The caller can tell the two photo buttons apart by the clicked view's
 * id.
 */
package com.lorlevio.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorlevio.R;

/**
 * 头像选择弹窗: take photo / pick photo / cancel. It wraps a PopupWindow instead of extending it,
 * because against android-all PopupWindow.showAtLocation(findViewById(...), ...) is ambiguous.
 */
public class SelectPicPopupWindow {

	private PopupWindow popupWindow;

	/** Clicks on btn_take_photo and btn_pick_photo go to itemsOnClick; btn_cancel dismisses. */
	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		// Inflated with a null root, so the layout root's own LayoutParams are dropped and the
		// size comes from the PopupWindow below.
		View menuView = LayoutInflater.from(context).inflate(R.layout.head_select_dialog, null);
		menuView.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The last argument makes the popup focusable, which it needs in order to receive the back
		// key.
		popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is needed for touches outside and the back key to dismiss it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		popupWindow.setOutsideTouchable(true);
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popupWindow.showAtLocation(parent, gravity, x, y);
	}

	/**
	 * The cancel button also ends here; the photo buttons do not dismiss the popup, so the caller
	 * has to.
	 */
	public void dismiss() {
		popupWindow.dismiss();
	}
}
