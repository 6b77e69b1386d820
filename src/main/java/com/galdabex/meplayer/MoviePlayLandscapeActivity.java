/*
 * Plays video full screen in sensor-driven landscape on top of MoviePlayActivity. One button
 * switches between a full-size video and a smaller video shown beside the list, with a second pair
 * of subtitle views. Other controls switch between two video size modes, look up tapped subtitle
 * text, and hide or show the control bar. The inherited tvCurTimeText and tvCurTimeText2 fields
 * point at whichever subtitle pair is active, so setTextSizeNColor runs after each switch.
 * Immersive system UI is reapplied on resume and whenever the bar is toggled.
 */
package com.galdabex.meplayer;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class MoviePlayLandscapeActivity  extends MoviePlayActivity {
	/**
	 * The size mode (0 or 1) last chosen with btn_videosize; leaving the smaller layout, which
	 * sets viewType 4, restores meVideo.viewType from it.
	 */
	int videoType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The sensor landscape orientation is only requested on Gingerbread and later.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		
		final MEVideo2 meVideo = (MEVideo2)findViewById(R.id.video);
		
		// Copies the default display's metrics into meVideo.displayMetrics before any size mode is
		// applied.
		Display disp = getWindowManager().getDefaultDisplay();
		disp.getMetrics(meVideo.displayMetrics);


		findViewById(R.id.btn_show_caption).setOnClickListener(new View.OnClickListener() {
			// Per-listener state; starts true because the activity opens with the full-size video.
			boolean isFullScreenVideo = true;

			@Override
			public void onClick(View v) {

				if(isFullScreenVideo) {

					// zoomout the video...
					findViewById(R.id.btn_videosize).setVisibility(View.INVISIBLE);
					meVideo.viewType = 4;
					
					Configuration origConfig = getResources().getConfiguration();

					// Width in pixels, e.g. screenWidthDp 640 at density 2 gives 1280, so the
					// video becomes 768 wide (60%) and 432 tall (16:9).
					float density = getResources().getDisplayMetrics().density;

					int dpWidth = (int)(origConfig.screenWidthDp * density);
					int dpHeight = origConfig.screenHeightDp;

					android.view.ViewGroup.LayoutParams vp = videoView.getLayoutParams();
					vp.width = dpWidth*6/10;
					vp.height = vp.width*9/16;
					
					videoView.setLayoutParams(vp);
					
					findViewById(R.id.dummy).setVisibility(View.VISIBLE);
			
					// Repoints the inherited subtitle fields to the side pair and copies the
					// current text and visibility across, so the current line stays on screen
					// after the switch.
					tvCurTimeText = (TextView)findViewById(R.id.timetext11);
					tvCurTimeText2 = (TextView)findViewById(R.id.timetext22);
					
					tvCurTimeText.setText(((TextView)findViewById(R.id.timetext)).getText());
					tvCurTimeText2.setText(((TextView)findViewById(R.id.timetext2)).getText());

					tvCurTimeText.setVisibility(findViewById(R.id.timetext).getVisibility());
					tvCurTimeText2.setVisibility(findViewById(R.id.timetext2).getVisibility());

					findViewById(R.id.timetext2).setVisibility(View.GONE);
					findViewById(R.id.timetext).setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
					
					isFullScreenVideo = false;
				} else {
					
					// zoomin the video...
					findViewById(R.id.btn_videosize).setVisibility(View.VISIBLE);
					
					// Restores the size mode saved in videoType, fills the screen again and moves
					// the subtitle fields back to the main pair.
					meVideo.viewType = videoType;
					
					android.view.ViewGroup.LayoutParams vp = videoView.getLayoutParams();
					vp.height = ViewGroup.LayoutParams.MATCH_PARENT;
					vp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					videoView.setLayoutParams(vp);

					findViewById(R.id.dummy).setVisibility(View.GONE);
			
					tvCurTimeText = (TextView)findViewById(R.id.timetext);
					tvCurTimeText2 = (TextView)findViewById(R.id.timetext2);

					tvCurTimeText.setText(((TextView)findViewById(R.id.timetext11)).getText());
					tvCurTimeText2.setText(((TextView)findViewById(R.id.timetext22)).getText());
					
					tvCurTimeText.setVisibility(findViewById(R.id.timetext11).getVisibility());
					tvCurTimeText2.setVisibility(findViewById(R.id.timetext22).getVisibility());

					findViewById(R.id.timetext22).setVisibility(View.GONE);
					findViewById(R.id.timetext11).setVisibility(View.GONE);
					list.setVisibility(View.GONE);
					
					isFullScreenVideo = true;
				}
				
				// Size, padding and colour must be applied to whichever pair is now active.
				setTextSizeNColor();
			}
		});
		

		findViewById(R.id.timetext11).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records the playback position first. Empty text returns at once, without opening
				// the dictionary or pausing. Otherwise the dictionary dialog opens, the time
				// updater is removed and playback pauses.
				Comm.lastVideoPos = videoView.getCurrentPosition();
				
				curTextForDictionary = ((TextView)v).getText().toString();
				if(curTextForDictionary.length()==0) return;
				
				showDialog(SEARCH_DICTIONARY);

				mHandler.removeCallbacks(mTimeRunnable);
				videoView.pause();
			}
		});

		// Same lookup as timetext11, for the second line of the side pair.
		findViewById(R.id.timetext22).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Comm.lastVideoPos = videoView.getCurrentPosition();
				
				curTextForDictionary = ((TextView)v).getText().toString();
				if(curTextForDictionary.length()==0) return;
				
				showDialog(SEARCH_DICTIONARY);

				mHandler.removeCallbacks(mTimeRunnable);
				videoView.pause();
			}
		});

		// With FULLSCREEN_VIDEO set, playback starts in mode 1 with the matching icon.
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("FULLSCREEN_VIDEO", false)) {
			meVideo.viewType = 1;
			videoType = 1;
			((ImageView)findViewById(R.id.btn_videosize)).setImageResource(R.drawable.videosize1);
			meVideo.setMeasuredDimension2(0, 0);
		}

		// Switches only between modes 0 and 1; any other videoType leaves the mode as it is but
		// still calls setMeasuredDimension2.
		findViewById(R.id.btn_videosize).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(videoType==0) {
					meVideo.viewType = 1;
					videoType = 1;
					((ImageView)v).setImageResource(R.drawable.videosize1);
				} else if(videoType==1) {
					meVideo.viewType = 0;
					videoType = 0;
					((ImageView)v).setImageResource(R.drawable.videosize0);
				}
				meVideo.setMeasuredDimension2(0, 0);
			}
		});
		
		final TextView showToolbar = (TextView)findViewById(R.id.btn_show_toolbar);
		((TextView)findViewById(R.id.btn_toolbar)).setText("<<");
		((TextView)findViewById(R.id.btn_toolbar)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.ctrl1).setVisibility(View.GONE);
				showToolbar.setVisibility(View.VISIBLE);
				showToolbar.setText(">>");
				// The ">>" hint is cleared after 2000 ms, while showToolbar stays visible as the
				// tap target that brings the bar back.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
                        showToolbar.setText("");
					}
				}, 2000);

				hideSystemUI();
			}
		});
		
		// Makes ctrl1 and showToolbar swap visibility; the clicked view is not used.
		View.OnClickListener al = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(findViewById(R.id.ctrl1).getVisibility()==View.VISIBLE) {
					findViewById(R.id.ctrl1).setVisibility(View.GONE);
					showToolbar.setVisibility(View.VISIBLE);
					showToolbar.setText(">>");

					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
                            showToolbar.setText("");
						}
					}, 2000);
					
					hideSystemUI();
				} else {
					findViewById(R.id.ctrl1).setVisibility(View.VISIBLE);
					
					showToolbar.setVisibility(View.GONE);
					showToolbar.setText("");
					
					hideSystemUI();
				}
			}
		};
		showToolbar.setOnClickListener(al);
		// Run once with null to set the starting state: if ctrl1 starts visible, it is hidden
		// straight away.
		al.onClick(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-applied on resume so that changes made in the preferences take effect.
		setTextSizeNColor();
	
		hideSystemUI();
	}

	void setTextSizeNColor() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// FONT_SIZE and TEXT_LOCATION are stored as strings and parsed, so a value that is not a
		// number throws NumberFormatException; TEXT_LOCATION becomes bottom padding on
		// tvCurTimeText only.
		String fontSize = pref.getString("FONT_SIZE", ConfigActivity.FONT_SIZE_LAND);
		tvCurTimeText.setTextSize(Integer.parseInt(fontSize));
		tvCurTimeText2.setTextSize(Integer.parseInt(fontSize));

		String textLocation = pref.getString("TEXT_LOCATION", "5");
		tvCurTimeText.setPadding(0, 0, 0, Integer.parseInt(textLocation));
		
		// The translucent black background (alpha 0x77) is set only on timetext and timetext2,
		// never on the side pair.
		if(pref.getBoolean("USE_SUBTITLE_BACKGROUND", false)) {
			findViewById(R.id.timetext).setBackgroundColor(0x77000000);
			findViewById(R.id.timetext2).setBackgroundColor(0x77000000);
		} else {
			findViewById(R.id.timetext).setBackgroundColor(0x00000000);
			findViewById(R.id.timetext2).setBackgroundColor(0x00000000);
		}
	}	

	@Override
	public void hideSystemUI() {
		// Hides the status and navigation bars and lays content out behind them; the immersive
		// flag keeps the bars hidden until the user swipes.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_IMMERSIVE
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				);
		}
	}

	@Override
	public void showSystemUI() {
		// Keeps only the layout flags, so the bars reappear while the content keeps its
		// full-screen layout and doesn't shift.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE  
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						);
		}
	}	
	

}
