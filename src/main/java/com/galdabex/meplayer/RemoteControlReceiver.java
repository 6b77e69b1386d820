/*
 * Routes headset-unplug and media-button broadcasts to whichever player activity instance is live.
 * It checks MoviePlayActivity first and MoviePlayActivity2 only when the first is null; with
 * neither set, nothing happens. An unplug stops playback, previous or rewind steps back, and next
 * or fast-forward steps forward. Pause, play, play-pause, stop and hook keys all go through the
 * start/stop toggle. The static plug_st_old carries the last headset state between broadcasts.
 */
package com.galdabex.meplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver { 
    public static String TAG = "RemoteControlReceiver";  
    /**
     * Last headset state; only a change from 1 to 0 stops playback, so a 0 that does not follow a
     * 1 is ignored.
     */
    static int plug_st_old = 0;
public RemoteControlReceiver() { 
    } 

  public void onReceive(Context context,Intent intent) { 
    if (MoviePlayActivity.m_moviePlayActivity  != null)
    {
		if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			// A missing extra gives -1, which neither triggers a stop nor counts as plugged next
			// time.
			int state = intent.getIntExtra("state", -1);
			if (state == 0 && plug_st_old == 1)
			{
				MoviePlayActivity.m_moviePlayActivity.stopListener.onClick(null);
			}
			plug_st_old = state;
		}
		else
	    if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
		    Log.d(TAG, "onReceive : " + intent.getAction());
		    KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		    if(event == null)   
		      return;
		    // Only key-up events act, so one press triggers one action rather than two.
		    if(event.getAction() != KeyEvent.ACTION_UP) 
		        return;
	
		    int code = event.getKeyCode();
			Log.d(TAG, "event=" + code + " Action=" + event.getAction());
		    switch(code) {
		        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		        case KeyEvent.KEYCODE_MEDIA_REWIND:
		    		MoviePlayActivity.m_moviePlayActivity.moveBackward(1);
		            break;
	
		        case KeyEvent.KEYCODE_MEDIA_NEXT:
		        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
		    		MoviePlayActivity.m_moviePlayActivity.moveForward();
		            break;
	
		        case KeyEvent.KEYCODE_MEDIA_STOP:
		        case KeyEvent.KEYCODE_HEADSETHOOK:
		        case KeyEvent.KEYCODE_MEDIA_PAUSE:
		    		// Stop, hook and pause use the same toggle as play.
		    		MoviePlayActivity.m_moviePlayActivity.startStopListener.onClick(null);
		    		break;
	
		        case KeyEvent.KEYCODE_MEDIA_PLAY:
		        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		    		MoviePlayActivity.m_moviePlayActivity.startStopListener.onClick(null);
		            break;
			}
	        // Stops the ordered media-button broadcast from reaching lower-priority receivers.
	        this.abortBroadcast();
	    }
    }
    else
    if (MoviePlayActivity2.m_moviePlayActivity  != null)
    {
		if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			int state = intent.getIntExtra("state", -1);
			if (state == 0 && plug_st_old == 1)
			{
				MoviePlayActivity2.m_moviePlayActivity.stopListener.onClick(null);
			}
			plug_st_old = state;
		}
		else
	    if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
		    Log.d(TAG, "onReceive : " + intent.getAction());
		    KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		    if(event == null)   
		      return;
		    if(event.getAction() != KeyEvent.ACTION_UP) 
		        return;
	
		    int code = event.getKeyCode();
			Log.d(TAG, "event=" + code + " Action=" + event.getAction());
		    switch(code) {
		        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		        case KeyEvent.KEYCODE_MEDIA_REWIND:
		    		MoviePlayActivity2.m_moviePlayActivity.moveBackward(1);
		            break;
	
		        case KeyEvent.KEYCODE_MEDIA_NEXT:
		        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
		    		MoviePlayActivity2.m_moviePlayActivity.moveForward();
		            break;
	
		        case KeyEvent.KEYCODE_MEDIA_STOP:
		        case KeyEvent.KEYCODE_HEADSETHOOK:
		        case KeyEvent.KEYCODE_MEDIA_PAUSE:
		    		MoviePlayActivity2.m_moviePlayActivity.startStopListener.onClick(null);
		    		break;
	
		        case KeyEvent.KEYCODE_MEDIA_PLAY:
		        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		    		MoviePlayActivity2.m_moviePlayActivity.startStopListener.onClick(null);
		            break;
			}
	        this.abortBroadcast();
	    }
    }
  } 
}
