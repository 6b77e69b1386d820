/*
 * Shows a video in a floating, non-focusable system-alert window that the user can drag and resize
 * while playback continues. onCreate builds the window and wires every control. It calls init
 * first because init creates the two touch listeners that onCreate then attaches. The drag
 * listener, the resize listener and adjustViews all change the one shared params object and
 * reapply it with updateViewLayout. Playback position is saved to the MOVIE_ENGLISH preferences on
 * close or completion, keyed by the video path, and is left in Comm.lastVideoPos when returning to
 * a play activity.
 */
package com.galdabex.meplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

public class PopupPlayServiceNoCaption extends Service {
	private View topView;
	private VideoView videoView;
    WindowManager wm;
    /**
     * Set once a drag passes the 20-pixel threshold; initX and initY are shared with the resize
     * listener, which overwrites them on its own ACTION_DOWN.
     */
    boolean moved = false;
    int initX = 0, initY = 0, initParamsX, initParamsY;
	/**
	 * Screen size after onCreate's portrait swap, so screenWidth is the shorter edge; drag
	 * clamping uses these values.
	 */
	int screenWidth, screenHeight;
	/**
	 * The one layout object for the popup window; drag, resize and adjustViews all edit it in
	 * place and reapply it.
	 */
	WindowManager.LayoutParams params;
	View layoutView;
    /**
     * Reschedules the progress refresh on the main thread.
     */
    Handler mHandler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
        // Must run before the listener wiring below, which attaches the touchForMove and
        // touchForResize instances created here.
        init();

		LayoutInflater inflater = LayoutInflater.from(this);
		topView = inflater.inflate(R.layout.popup_video, null);
		videoView = (VideoView) topView.findViewById(R.id.video);
		videoView.setVideoPath(Comm.videoPath);
		wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
		// keep the popup sized for portrait orientation
		if (screenWidth > screenHeight)
		{
			// For a 1920x1080 display this gives screenWidth 1080 and screenHeight 1920.
			screenWidth = screenHeight;
			screenHeight = wm.getDefaultDisplay().getWidth();
		}
		// Width and height are 4/5 and 3/5 of the shorter edge, with a y offset of -2/5; for a
		// 1080 edge that is 864x648 at y -432. Not focusable and not touch-modal, so touches
		// outside the popup reach whatever is underneath.
		params = new WindowManager.LayoutParams(screenWidth * 4 / 5, screenWidth * 3 / 5,
						0, -screenWidth * 2 / 5, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
						PixelFormat.TRANSLUCENT);

		wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        wm.addView(topView, params);

        // Steps back 5 seconds and resumes playback, so the controls return to their hidden
        // playing state.
        topView.findViewById(R.id.btn_1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        		Log.d("ME", "onClick");
				moveBackward(1);
				showCtrlImage(false);
			}
        });
        // Toggles play and pause; the paused state shows the control icons and video_ctrl2.
        topView.findViewById(R.id.btn_2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (videoView.isPlaying())
				{
					videoView.pause(); 
					showCtrlImage(true);
				}
				else
				{
					videoView.start();
					showCtrlImage(false);
				}
			}
        });
        topView.findViewById(R.id.btn_3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Skips 5 seconds ahead; the tapped icon is cleared at once and showCtrlImage then
				// hides the other controls.
				moveForward();
				((ImageView)v).setImageResource(R.drawable.trans);
				showCtrlImage(false);
			}
        });
        topView.findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoPlayActivity();
			}
        });
        topView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // A curTextPos of zero or less drops any stored position for this video; otherwise
                // the current position in milliseconds is saved under the video path.
                SharedPreferences settings = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                if (Comm.curTextPos <= 0)
                    editor.remove(Comm.videoPath);
                else {
                    Comm.lastVideoPos = videoView.getCurrentPosition();
                    editor.putInt(Comm.videoPath, Comm.lastVideoPos);
                }
				// commit writes synchronously, so the entry is stored before playback stops and
				// the service ends.
				editor.commit();
                videoView.stopPlayback();
				stopSelf();
			}
        });

        layoutView = topView.findViewById(R.id.layout);
        layoutView.setOnTouchListener(touchForMove);
        // The buttons share the drag listener so the popup can be dragged from any of them; a
        // finished drag consumes ACTION_UP, so the button's click does not fire.
        topView.findViewById(R.id.btn_1).setOnTouchListener(touchForMove);
        topView.findViewById(R.id.btn_2).setOnTouchListener(touchForMove);
        topView.findViewById(R.id.btn_3).setOnTouchListener(touchForMove);
        // Only btn_size resizes the window.
        topView.findViewById(R.id.btn_size).setOnTouchListener(touchForResize);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	        @Override
			public void onPrepared(MediaPlayer mp) {
	        	// Resumes from Comm.lastVideoPos, in milliseconds.
	        	videoView.seekTo(Comm.lastVideoPos);
	        	videoView.start();
	        	topView.findViewById(R.id.video_ctrl).setVisibility(View.VISIBLE);
	        	showCtrlImage(false);
	        	// After one second the window is fitted to the video view's size, and the resize
	        	// handle and progress bar appear.
	        	videoView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The popup may be closed before this runs.
						if (topView == null) return;
						adjustViews();
						topView.findViewById(R.id.btn_size).setVisibility(View.VISIBLE);
			        	topView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
					}
				}, 1000);
			} 	        	
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        @Override
			public void onCompletion(MediaPlayer mp) {
                // Saves the same way as the close button, then resets curTextPos to -1, so the
                // next close or completion removes the entry instead of saving one.
                SharedPreferences settings = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);
                Integer.parseInt(settings.getString("LIST_PLAY_NEXT", "0"));
                SharedPreferences.Editor editor = settings.edit();
                if (Comm.curTextPos <= 0)
                    editor.remove(Comm.videoPath);
                else {
                    Comm.lastVideoPos = videoView.getCurrentPosition();
                    editor.putInt(Comm.videoPath, Comm.lastVideoPos);
                }
                editor.commit();
                Comm.curTextPos = -1;
                videoView.stopPlayback();
            	stopSelf();
			} 	        	
        });

        final ProgressBar progress = (ProgressBar) topView.findViewById(R.id.progress);
        final TextView time = (TextView) topView.findViewById(R.id.time);
        // Progress refresh repeats every second through mHandler until onDestroy; duration
        // is reported in ms and shown in seconds.
        progress.postDelayed(new Runnable() {
			public void run() {
		        int duration = videoView.getDuration();
	            int pos = videoView.getCurrentPosition();
                progress.setMax(duration);
                progress.setProgress(pos);
                // Example: pos 65000 and duration 125000 pass 65 and 125 to Comm.getDuration;
                // integer division drops the leftover milliseconds.
                time.setText(Comm.getDuration(pos / 1000) + "/" + Comm.getDuration(duration / 1000));
				
				// Stops rescheduling once onDestroy has set topView to null.
				if (topView != null) mHandler.postDelayed(this, 1000);
			}
		}, 1000);

	}

    protected void gotoPlayActivity(){
        // Reads the position before stopPlayback releases the player.
        Comm.lastVideoPos = videoView.getCurrentPosition();
        videoView.stopPlayback();
        Intent i = null;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // START_LAND in the default preferences selects the landscape player.
        if (settings.getBoolean("START_LAND", false))
            i = new Intent(this, MoviePlayLandscapeActivity.class);
        else
            i = new Intent(this, MoviePlayActivity.class);
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        stopSelf();
    }

	/**
	 * Paused shows the prev, play and next icons plus video_ctrl2. Playing swaps the icons for the
	 * transparent drawable and hides video_ctrl2, so the buttons stay tappable but look empty.
	 */
	protected void showCtrlImage(boolean paused)
	{
		if (paused)
		{
    		((ImageView)topView.findViewById(R.id.btn_1)).setImageResource(R.drawable.btn_video_prev);
    		((ImageView)topView.findViewById(R.id.btn_2)).setImageResource(R.drawable.btn_video_play);
    		((ImageView)topView.findViewById(R.id.btn_3)).setImageResource(R.drawable.btn_video_next);
    		topView.findViewById(R.id.video_ctrl2).setVisibility(View.VISIBLE);
		}
		else
		{
    		((ImageView)topView.findViewById(R.id.btn_1)).setImageResource(R.drawable.trans);
    		((ImageView)topView.findViewById(R.id.btn_2)).setImageResource(R.drawable.trans);
    		((ImageView)topView.findViewById(R.id.btn_3)).setImageResource(R.drawable.trans);
    		topView.findViewById(R.id.video_ctrl2).setVisibility(View.GONE);
		}
			
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding returns no interface.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check stops a second destroy from removing the view twice; clearing topView
		// also ends the progress loop and the delayed setup in onPrepared.
		if (topView != null) {
			WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(topView);
			topView = null;
		}
	}

    /**
     * Seeks 5000 ms back from the current position and restarts playback if it is paused.
     */
    public void moveBackward(int count) {
    	videoView.seekTo(videoView.getCurrentPosition() - 5000);
    	if (!videoView.isPlaying())
    		videoView.start();
    }

    /**
     * Seeks 5000 ms forward and restarts playback if it is paused.
     */
    public void moveForward() {
    	videoView.seekTo(videoView.getCurrentPosition() + 5000);
    	if (!videoView.isPlaying())
    		videoView.start();
    }
    
    public void init() {
    	touchForMove = new View.OnTouchListener() {
    		int layoutWidth, layoutHeight;
    		View selectedView = null;
    		// Uses raw screen coordinates because the window moves under the finger, which would
    		// shift view-relative coordinates.
    		public boolean onTouch(View v, MotionEvent event) {
    			int x = (int)event.getRawX();
    			int y = (int)event.getRawY();
    			switch (event.getAction()) {
    			case MotionEvent.ACTION_DOWN:
    				{
    					// Pins the window to the layout's current size, so the drag moves it
    					// without resizing it.
    					params.width = layoutView.getWidth();
    					params.height = layoutView.getHeight();
                        wm.updateViewLayout(topView, params);
    					moved = false;
    					initX = x;
    					initY = y;
    					initParamsX = params.x;
    					initParamsY = params.y;
    					selectedView = topView;
    				}
    				break;
    			case MotionEvent.ACTION_MOVE:
    				{
    					// Counts as a drag only past 20 pixels of combined x and y travel, e.g. 15
    					// right and 6 down is 21; smaller jitter lets a tap stay a click.
    					if (Math.abs(x - initX) + Math.abs(y - initY) > 20)
    						moved = true;
    					if (!moved)
    						break;
    					if (selectedView != null)
    					{
    						WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                            // The new position is the position at ACTION_DOWN plus the finger's
                            // offset from its down point.
                            params.x = initParamsX + (x - initX);
                            params.y = initParamsY + (y - initY);
    						// keep at least half of the popup on screen
    						if (params.x < -(screenWidth - layoutView.getWidth() / 2))
    							params.x = -(screenWidth - layoutView.getWidth() / 2);
    						// Example: screenWidth 1080 and layout width 864 keep x within -648 to
    						// 648.
    						if (params.x > (screenWidth - layoutView.getWidth() / 2))
    							params.x = (screenWidth - layoutView.getWidth() / 2);
    						if (params.y < -(screenHeight - layoutView.getHeight() / 2))
    							params.y = -(screenHeight - layoutView.getHeight() / 2);
    						if (params.y > (screenHeight - layoutView.getHeight() / 2))
    							params.y = (screenHeight - layoutView.getHeight() / 2);
    						if (topView != null) {
                                wm.updateViewLayout(topView, params);
    						}
    					}
    				}
    				break;
    			case MotionEvent.ACTION_UP:
    				{
    					selectedView = null;
    					// Returning true after a drag consumes ACTION_UP so the touched button's
    					// click does not fire; a tap returns false and clicks as normal.
    					boolean moved2 = moved;
    					moved = false;
    					if (moved2)
    						return true;
    				}
    				break;
    			}
    			return false;
    		}
    	};
    	touchForResize = new View.OnTouchListener() {
    		int layoutWidth, layoutHeight;
    		View selectedView = null;
    		public boolean onTouch(View v, MotionEvent event) {
                // Coordinates here are relative to the size handle, not the screen.
                int x = (int)event.getX();
                int y = (int)event.getY();
    			switch (event.getAction()) {
    			case MotionEvent.ACTION_DOWN:
    				{
                        initX = x;
                        initY = y;
    					// Hides the other controls and the handle while resizing.
    					topView.findViewById(R.id.others).setVisibility(View.INVISIBLE);
    					v.setVisibility(View.INVISIBLE);
    				}
    				break;
    			case MotionEvent.ACTION_MOVE:
    				{
						// Each move adds the offset from the down point to the current size, with
						// a floor of 300x150 pixels.
						x -= initX;
						y -= initY;
                        params.width = params.width + x;
                        params.height = params.height + y;
    					if (params.width < 300)
    						params.width = 300;
    					if (params.height < 150)
    						params.height = 150;
    					if (topView != null)
    						wm.updateViewLayout(topView, params);
    				}
    				break;
    			case MotionEvent.ACTION_UP:
    					// Fits the window to the video view's new size, then shows the hidden
    					// views again.
    					adjustViews();
    					topView.findViewById(R.id.others).setVisibility(View.VISIBLE);
    					v.setVisibility(View.VISIBLE);
    				break;
    			}
    			return false;
    		}
    	};
    }
    
    View.OnTouchListener		touchForMove, touchForResize;
    
    /**
     * Sets the window size to the video view's current size, with the same 300x150 floor as the
     * resize listener, and reapplies it if the popup still exists.
     */
    public void adjustViews()
    {
		params.width = videoView.getWidth();
		params.height = videoView.getHeight();
		if (params.width < 300)
			params.width = 300;
		if (params.height < 150)
			params.height = 150;
		float dim = params.width / 60.0f + 7.0f;
		if (dim > 20) dim = 20;
		if (topView != null)
			wm.updateViewLayout(topView, params);
    }
}
