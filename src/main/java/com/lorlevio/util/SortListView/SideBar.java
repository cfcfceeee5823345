/*
 * Vertical A-Z and # index strip. onDraw splits the height into 27 equal bands and draws one
 * letter per band, highlighting the band in choose. dispatchTouchEvent maps the touch's y to a
 * band; when the band changes it calls the listener, updates the optional letter TextView and
 * redraws. Lifting or cancelling the touch restores the layout's background, hides the TextView
 * and clears choose.
 */
package com.lorlevio.util.SortListView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorlevio.R;

/**
 * 右侧字母索引条 A-Z and #. Touching or sliding over it reports the letter to the listener and
 * shows it in the TextView given to setTextView.
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	/**
	 * Public and static, so every SideBar shares this array; its length sets the band count in
	 * both drawing and touch handling.
	 */
	public static String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private int choose = -1;	// 选中的字母, -1 when not touched
	private Paint paint = new Paint();
	private TextView mTextDialog;
	private Drawable normalBackground;	// the layout's background, restored when the touch ends

	public SideBar(Context context) {
		super(context);
		// Read after the superclass constructor has applied any layout background, so a touch can
		// swap in sidebar_background and later put this one back.
		normalBackground = getBackground();
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		normalBackground = getBackground();
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		normalBackground = getBackground();
	}

	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		// Integer division: on a 550 px bar each band is 20 px, and the 10 px left under "#" is
		// never used.
		int singleHeight = height / letters.length;	// 每一个字母的高度
		int textSize = getResources().getDimensionPixelSize(R.dimen.alphabet_size);

		for (int i = 0; i < letters.length; i++) {
			// reset clears the previous letter's highlight, so every letter starts from the plain
			// style.
			paint.reset();
			paint.setColor(Color.rgb(33, 65, 98));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);
			if (i == choose) {
				paint.setColor(Color.parseColor("#3399ff"));
				paint.setFakeBoldText(true);
			}
			// 居中
			float xPos = width / 2 - paint.measureText(letters[i]) / 2;
			// The baseline sits at the band's bottom edge: band 0 spans 0-20 px, and its letter is
			// drawn at y 20.
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(letters[i], xPos, yPos, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int oldChoose = choose;
		// 点击y坐标所占总高度的比例*letters数组的长度就等于点击letters中的个数
		final int c = (int) (event.getY() / getHeight() * letters.length);

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundDrawable(normalBackground);
			choose = -1;
			invalidate();
			if (mTextDialog != null)
				mTextDialog.setVisibility(View.INVISIBLE);
			break;

		default:
			// Every down or move event sets the pressed background, even when the band has not
			// changed.
			setBackgroundResource(R.drawable.sidebar_background);
			// The listener fires only when the band changes, so sliding within one letter reports
			// it once.
			if (oldChoose != c && c >= 0 && c < letters.length) {
				if (onTouchingLetterChangedListener != null)
					onTouchingLetterChangedListener.onTouchingLetterChanged(letters[c]);
				if (mTextDialog != null) {
					mTextDialog.setText(letters[c]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				choose = c;
				invalidate();
			}
			break;
		}
		// Consuming every event keeps the following move and up events coming to this view.
		return true;
	}
}
