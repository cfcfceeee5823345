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

	public static String[] b = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private int choose = -1;	// 选中的字母, -1 when not touched
	private Paint paint = new Paint();
	private TextView mTextDialog;
	private Drawable normalBackground;	// the layout's background, restored when the touch ends

	public SideBar(Context context) {
		super(context);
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
		int singleHeight = height / b.length;	// 每一个字母的高度
		int textSize = getResources().getDimensionPixelSize(R.dimen.alphabet_size);

		for (int i = 0; i < b.length; i++) {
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
			float xPos = width / 2 - paint.measureText(b[i]) / 2;
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(b[i], xPos, yPos, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int oldChoose = choose;
		// 点击y坐标所占总高度的比例*b数组的长度就等于点击b中的个数
		final int c = (int) (event.getY() / getHeight() * b.length);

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
			setBackgroundResource(R.drawable.sidebar_background);
			if (oldChoose != c && c >= 0 && c < b.length) {
				if (onTouchingLetterChangedListener != null)
					onTouchingLetterChangedListener.onTouchingLetterChanged(b[c]);
				if (mTextDialog != null) {
					mTextDialog.setText(b[c]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				choose = c;
				invalidate();
			}
			break;
		}
		return true;
	}
}
