/*
 * Platform VideoView whose size comes from viewType and the caller-filled displayMetrics.
 * setMeasuredDimension2 passes its arguments straight to measure, which then reaches onMeasure.
 */
package com.galdabex.meplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.VideoView;

public class MEVideo2 extends VideoView {

	public int viewType = 0;
	public DisplayMetrics displayMetrics = new DisplayMetrics();

	public MEVideo2(Context context) {
		super(context);
	}

	public MEVideo2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setMeasuredDimension2(int width, int height) {
		measure(width, height); 
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Type 1 fills the display size, type 2 makes a square a third of the width (1080 wide
		// gives 360x360), and any other type uses the normal measuring.
		if (viewType == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (viewType == 1) {
			setMeasuredDimension(displayMetrics.widthPixels, displayMetrics.heightPixels);
		} else if (viewType == 2) {
			setMeasuredDimension(displayMetrics.widthPixels / 3, displayMetrics.widthPixels / 3);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
