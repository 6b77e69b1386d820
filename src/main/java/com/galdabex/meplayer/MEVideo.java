/*
 * Extends the ExoMedia VideoView with public viewType and displayMetrics fields;
 * setMeasuredDimension2 passes its arguments straight to measure as measure specs.
 */
package com.galdabex.meplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

public class MEVideo extends VideoView {

	public int viewType = 0;
	public DisplayMetrics displayMetrics = new DisplayMetrics();

	public MEVideo(Context context) {
		super(context);
	}

	public MEVideo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setMeasuredDimension2(int width, int height) {
		measure(width, height); 
	}

}
