/*
 * An EditText ruled like notepaper: onDraw lines every text row and keeps lining empty rows to the
 * bottom, in the color setPaintColor sets.
 */
package org.fenrinix.techoplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class TechoPlusSmallAppsInputerEditText extends EditText {

	private Paint paint = new Paint();

	public TechoPlusSmallAppsInputerEditText(Context context) {
		super(context);
	}

	public TechoPlusSmallAppsInputerEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPaintColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A ruled line under each text line, down to the bottom of the view.
		int lineheight = getLineHeight();
		int baseline = getLineBounds(0, null);
		// Text lines or rows that fit the height, whichever is more: 600 px tall with 40 px rows
		// gives 15 lines unless the text has more.
		int count = Math.max(getLineCount(), getHeight() / lineheight);
		for (int i = 0; i < count; i++) {
			canvas.drawLine(0, baseline + 1, getWidth(), baseline + 1, paint);
			baseline += lineheight;
		}
		// Drawn after the lines, so the text sits on top of them.
		super.onDraw(canvas);
	}
}
