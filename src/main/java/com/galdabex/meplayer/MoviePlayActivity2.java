package com.galdabex.meplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Besides being the player screen, the activity is the click listener for the three floating
 * control buttons and the more button, and the item listener for the popup menu that the more
 * button opens.
 */
public class MoviePlayActivity2 extends GaldaBexBaseActivity implements OnClickListener
		,OnMenuItemClickListener{
	static String TAG="MEPLALER";

	/**
	 * Static handle to the instance most recently set in onPrepared or onResume; onDestroy
	 * unregisters the media button receiver only while this still points at the dying instance.
	 */
	public static MoviePlayActivity2 m_moviePlayActivity=null;
	private ComponentName mRemoteControlResponder;
	private RemoteControlReceiver receiverACTION_HEADSET_PLUG;
	/**
	 * Looked up by reflection and left null when AudioManager has no such method;
	 * registerRemoteControl then skips the media button step and only registers the headset
	 * receiver.
	 */
	private static Method mRegisterMediaButtonEventReceiver;

	private static Method mUnregisterMediaButtonEventReceiver;

	/**
	 * Idempotent: each lookup runs only while its field is still null, so the repeated calls from
	 * onPrepared and onResume do nothing after the first success. A NoSuchMethodException ends the
	 * method, so the register method can be set while the unregister one stays null.
	 */
	private static void initializeRemoteControlRegistrationMethods() {
		try {
			if (mRegisterMediaButtonEventReceiver == null) {
				mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod(
						"registerMediaButtonEventReceiver",
						new Class[] { ComponentName.class });
			}
			if (mUnregisterMediaButtonEventReceiver == null) {
				mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod(
						"unregisterMediaButtonEventReceiver",
						new Class[] { ComponentName.class });
			}
		} catch (NoSuchMethodException nsme) {
			// Methods not available; leave them unset.
		}
	}

	/*
	 * Registers the headset plug receiver and, through reflection on the
	 * AudioManager, the media button receiver.
	 */
	private void registerRemoteControl() {
		try {
			// The receiver object is created once per activity and reused, but registerReceiver
			// runs on every call, and this method is called from both onPrepared and onResume.
			if(receiverACTION_HEADSET_PLUG==null) {
				receiverACTION_HEADSET_PLUG=new RemoteControlReceiver();
			}
			IntentFilter intFilter=new IntentFilter("android.intent.action.HEADSET_PLUG");
			registerReceiver(receiverACTION_HEADSET_PLUG, intFilter);

			if (mRegisterMediaButtonEventReceiver == null) {
				return;
			}
			// Reflective call on the audioMgr instance, so audioMgr must already be set by
			// onCreate and mRemoteControlResponder built just before, as both callers do.
			mRegisterMediaButtonEventReceiver.invoke(audioMgr, mRemoteControlResponder);
		} catch (InvocationTargetException ite) {
			/*
			 * Unpack original exception when possible
			 */
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				/*
				 * Unexpected checked exception; wrap and re-throw
				 */
				throw new RuntimeException(ite);
			}
		} catch (IllegalAccessException ie) {
			Log.e("MyApp", "unexpected " + ie);
		}
	}

	/*
	 * Unregisters the headset plug receiver and, through reflection on the
	 * AudioManager, the media button receiver.
	 */
	private void unregisterRemoteControl() {
		try {
			// Only the headset receiver has a null guard; the media button unregister runs
			// whenever the reflective method was found.
			if(receiverACTION_HEADSET_PLUG!=null) {
				this.unregisterReceiver(receiverACTION_HEADSET_PLUG);
			}
			
			if (mUnregisterMediaButtonEventReceiver == null) {
				return;
			}
			mUnregisterMediaButtonEventReceiver.invoke(audioMgr, mRemoteControlResponder);
		} catch (InvocationTargetException ite) {
			/*
			 * Unpack original exception when possible
			 */
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				/*
				 * Unexpected checked exception; wrap and re-throw
				 */
				throw new RuntimeException(ite);
			}
		} catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
		}
	}

	static {
		// Runs once when the class loads, so the reflective lookups are normally ready before any
		// instance registers.
		initializeRemoteControlRegistrationMethods();
	}

	/**
	 * Offsets between the touch point and the dragged view's margin (or, for the video resize
	 * drag, its height). They are captured on ACTION_DOWN and subtracted on each ACTION_MOVE, so
	 * the view follows the finger without jumping.
	 */
	private int _xDelta;
	private int _yDelta;

	private Toast toast = null;
	/**
	 * onPause and onStop refresh it from PowerManager, and onStart and onResume force it to true.
	 * While it is false, moveListViewtoCurrentPosition skips all UI updates and the pause and stop
	 * paths skip stopping recordings and saving.
	 */
	boolean isScreenOn = true;

	/**
	 * Milliseconds of study time gathered since the last flush; it is passed to
	 * Comm.updateStudyTime once above 5000 (3000 in onPause) and then reset to zero, while
	 * lastCheckTime marks when it was last updated.
	 */
	int	studyTime=0;
	long lastCheckTime=0;
	/**
	 * Caption choice cycled by the select-caption button. Values 0 and 1 pick the first or second
	 * class, clsList.size() picks all lines and clsList.size()+1 hides captions. The value goes
	 * unchanged to changeCaption.
	 */
	int witchButton = 0;
	/**
	 * Set when a gesture scroll changed volume or brightness, so the video's ACTION_UP handler
	 * only hides the level label and returns without seeking or toggling playback.
	 */
	boolean changeingVolume = false;
	boolean use_gesture = false;
	/**
	 * Running total of subtitle offsets applied through adjustSync, including one restored at
	 * start, and saved per video under the path plus ".SYNC" by saveForStop.
	 */
	int syncValue=0;
	/**
	 * Length in ms of the current line, taken as the next line's start minus this line's start.
	 * waitThisLine, the TTS runnable and both record runnables share it, and mRecordRunnableNew
	 * overwrites it with the recording length.
	 */
	int delayTime=0;
	/**
	 * While true, word masking applies to the on-screen caption; the check button flips it to
	 * reveal the full line and back.
	 */
	boolean check_word = true;
	boolean show_checkbtn = false;
	/**
	 * True while the menu has collapsed the video to 1 px height; line advance then pauses
	 * playback instead of moving on.
	 */
	boolean full_list=false;
	
	int colorTxtNomal = 0xff555555;
	int colorTxtCurrent = 0xff222222;
	int colorTxtCurrent2 = 0xff2288bb;
		
	int colorListBack=0xffe7e7e7;
	int colorListBackCurrent=0xffffffff;

	/**
	 * Every timing runnable is posted on this main-thread handler, so removeCallbacks on it is how
	 * pending line transitions are cancelled.
	 */
	Handler mHandler=new Handler();

	/**
	 * Number of times the current line has been replayed; mTimeRunnable compares it with
	 * Comm.repeatCount, and it is reset to 0 or to Comm.getRepeatCount() whenever the line
	 * changes.
	 */
	int curRepeat=1;
	/**
	 * In shadowing mode this marks the phase of the current line: true while the line plays, false
	 * during the pause after it. mTimeRunnable calls waitThisLine only in the true phase.
	 */
	boolean isPlaying=false;
	AudioManager audioMgr;
	/**
	 * Music stream volume saved before a recorded take is played louder by record_play_gain;
	 * mTimeRunnable restores it and zeroes it, and onPause restores it too.
	 */
	int	preAudioVolume=0;
	
	int record_play_gain =0;
	/**
	 * Number of upcoming automatic list scrolls to skip. A touch on the list sets it to 4, and
	 * each moveListViewtoCurrentPosition call and each mProgressRunnable tick lowers it by one.
	 */
	int autoScrollRockCount = 0;
	
	/**
	 * True while playback runs under the line timer. startStopListener chooses pause or play from
	 * this flag alone, so it has to match the real player state for a tap to do the expected
	 * thing.
	 */
	boolean isStudyingNow = true;
	
	int	textSizePort = 17;

	SharedPreferences	pref2;
	
	/**
	 * Set by onUserLeaveHint. The next onPrepared then returns before auto-starting, and onResume
	 * steps back to the line start and stays paused; onResume then clears it.
	 */
	boolean byHomeButton=false;
	
	/**
	 * Touch-down point for the two drag listeners; moved turns true once the finger has travelled
	 * more than 10 dp, and only then does dragging begin.
	 */
	int initX=0;
	int initY=0;
	
	boolean moved=false;
	/**
	 * Either "P" or "L"; it is appended to the saved control-bar position keys, so portrait and
	 * landscape positions are kept apart.
	 */
	private String orientation="";
	/**
	 * Playback rate. It is also used to turn remaining media milliseconds into wall-clock delays
	 * for mTimeRunnable, as delay = remaining / speed.
	 */
	private float speed=0;
	
	/**
	 * Read from the ABRepeatHow preference in onResume. 0 selects the A/B range mode kept in
	 * Comm.abrpt_a and abrpt_b, and 1 selects per-line isRepeat marks with check boxes in the
	 * list.
	 */
	private int ABRepeatHow=1;
	
	private TextToSpeech mTts;
	
	/**
	 * Set when a word is sent to DictionaryActivity, so the next onPrepared only seeks back to the
	 * saved spot and does not start playback.
	 */
	private boolean fromDictionaryActivity=false;
	/**
	 * True for two seconds after the first back press; a second press within that window actually
	 * leaves.
	 */
	boolean isTwoClickClose=false;
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and prepared in onPrepareDialog.
	 */
	private static final int DIALOG_RPT_CNT_CHOICE = 1;
	static final int SEARCH_DICTIONARY = 2;
	private static final int DIALOG_CAPTION_CLASS_CHOICE = 3;
	SharedPreferences.Editor editor2;
	private static final int DIALOG_KEY_BACK = 4;
	private static final int DIALOG_SET_TTS = 5;
	
    /**
     * Pauses playback and covers the screen with the lock view when a call rings or is answered.
     * When the call ends it only hides the lock view, so playback stays paused.
     */
    private class MyPhoneStateListener extends PhoneStateListener
    {
        public void onCallStateChanged(int state,String incomingNumber){
            DLog.d("onCallStateChanged ;"+state+","+incomingNumber);
            switch(state){
	            case TelephonyManager.CALL_STATE_IDLE:
	            	findViewById(R.id.lock_screen).setVisibility(View.GONE);
	                break;
	            case TelephonyManager.CALL_STATE_OFFHOOK:
	            case TelephonyManager.CALL_STATE_RINGING:
	            	// Forcing isStudyingNow to true makes the startStopListener call below take
	            	// its pause branch, whatever the previous state was.
	            	isStudyingNow=true;
	    			btnStartStop.setImageResource(R.drawable.ic_media_play_a);
					startStopListener.onClick(null);
	    			findViewById(R.id.lock_screen).setVisibility(View.VISIBLE);
	                break;
	            default:
	                break;
            }
        }
    }
	/**
	 * Registered for call-state events in onStart and removed in onDestroy.
	 */
	MyPhoneStateListener myPhoneStateListener = new MyPhoneStateListener();
	
	/**
	 * Tests overlay permission by adding and removing a zero-size window that takes no touch or
	 * focus; any exception, such as a refused permission, makes it return false. The popup button
	 * uses it on Android O and later, on top of Settings.canDrawOverlays.
	 */
	public static boolean canDrawOverlays(Context context) {
	    try {
	        WindowManager manager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
	        if (manager == null) return false;

	        View view = new View(context);

	        WindowManager.LayoutParams params;
	        // TYPE_APPLICATION_OVERLAY is the overlay window type from Android O on; older
	        // releases use TYPE_SYSTEM_ALERT.
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
	            params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
	                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
	        } else {
	            params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
	                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
	        }
	        view.setLayoutParams(params);
	        manager.addView(view, params);
	        manager.removeView(view);
	        return true;
	    } catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	}
	/**
	 * Order matters here: the subtitle lists must be loaded, sorted and split before the adapter
	 * is built, and the prepared listener relies on Comm.lastVideoPos to find the starting line.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "MovePlayActivity2 onCreate");
		super.onCreate(savedInstanceState);

		// -1 is PackageManager.PERMISSION_DENIED; without write-storage permission, control passes
		// to TabRoot and this activity ends before any layout is inflated.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1){
			startActivity(new Intent(this, TabRoot.class));
			finish();
			return;  
		}

		// Recording permission is only noted here; when canRecord is false, mRecordRunnableNew
		// asks for it later through TedPermission.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == -1 ){
			canRecord = false;
		}else{
			canRecord = true;
		}		
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		MePlayerApp app=(MePlayerApp)getApplication();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
		  Window window = getWindow();
		  window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		  window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		  window.setStatusBarColor(0xff051015);
		}		
		
		// A failure while creating TextToSpeech is ignored and leaves mTts null; every later use
		// of mTts checks for null first.
		try{
			mTts = new TextToSpeech(this, null);
		}catch(Exception e){
			
		}
				
		audioMgr =(AudioManager)getSystemService(AUDIO_SERVICE);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		
        // A data URI in the intent means the video was opened from outside: the path comes from
        // the URI string, and the list position and playback data in Comm are reset.
        Intent intent=getIntent();
        String path = intent.getDataString();
        if(path!=null && path.length()>0)
        {
        	path=path.replace("file://", "");

        	try {
				path=URLDecoder.decode(path,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

        	Comm.listPos=-1;
			Comm.clearMoviePlayData();
			Comm.title=intent.getStringExtra("title");
			Comm.videoPath=path;
			Comm.lastVideoPos=0;
			
			String dir=Environment.getExternalStorageDirectory().getPath();

			// When the media-store query returns a row, its DATA, TITLE and DURATION replace the
			// path and title derived above. The Audio.Media constants used to read the row name
			// the same columns as the Video.Media projection.
			Cursor c=getContentResolver().query(
					intent.getData(),
					new String [] {
							MediaStore.Video.Media._ID,
							MediaStore.Video.Media.TITLE,
							MediaStore.Video.Media.DATA,
							MediaStore.Video.Media.DATE_ADDED,
							MediaStore.Video.Media.DISPLAY_NAME,
							MediaStore.Video.Media.SIZE,
							MediaStore.Video.Media.DURATION,
							MediaStore.Video.Media.MIME_TYPE
					},
					null /* selection */,
					null /* selectionArgs */,
					MediaStore.Video.Media.TITLE + " ASC");

			if(c!=null && c.getCount()>0)
			{
				c.getCount();
				c.moveToFirst();
				Comm.videoPath=c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
				Comm.title=c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
				Comm.media_type="";
				Comm.duration=c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
				c.close();
			}else if(c!=null) c.close();

        }
		pref2 = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);

    	// A speed passed by the orientation switch takes priority; otherwise the saved SPEED,
    	// default 1.0, is used. An extra of exactly 0 counts as absent.
    	speed=intent.getFloatExtra("speed", 0);
    	if(speed==0){
    		speed=pref2.getFloat("SPEED", 1.0f);
    	}
    	DLog.d("speed="+speed);
		
		// fromList==1 marks a fresh start from the list screen. The flag is consumed here, and
		// this video's saved resume point (only with PLAY_CONTINUE and no position already set),
		// caption class, study mode, TTS mode and brightness are restored.
		if(Comm.fromList==1)
		{
			Comm.fromList=0;
			boolean bContinue = pref.getBoolean("PLAY_CONTINUE", true);
	        SharedPreferences	moviePref = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);
	        if(Comm.lastVideoPos<=0)
	        {
		        if(bContinue) {
		        	Comm.lastVideoPos=moviePref.getInt(Comm.videoPath,0);
		        }
	        }
	        // clsCaption defaults to 1, the first class, and is stored per video under the path
	        // plus "clsCaption".
	        Comm.clsCaption=moviePref.getInt(Comm.videoPath+"clsCaption",1);
	    	if(pref.getBoolean("START_STUDYMODE", false)){
	    		setStudyMode();
			}
	    	Comm.tts_how=pref.getInt("TTS_HOW", 1);
	    	
	        // A stored brightness of 0 or below, including the -1 default, leaves the window at
	        // the system brightness.
	        float f = moviePref.getFloat("BRIGHTNESS", -1.0f);
	        if(f>0) {
	        	Window win = getWindow();
	        	WindowManager.LayoutParams params = getWindow().getAttributes();
		        params.screenBrightness = f;
		        win.setAttributes(params);
	        }
			
			SharedPreferences.Editor	editor2 = moviePref.edit();
			editor2.putString("LAST_PLAYED", Comm.videoPath);
			editor2.commit();
			
		}	
				
		// Aliases the shared list, so the size checks after each parser call below see whatever
		// was added to Comm.timeTextArray.
		timeTextArray=Comm.timeTextArray;

		// Subclasses whose simple name does not start with MoviePlayActivity get the landscape
		// layout; only the portrait branch shows the check button.
		if(getClass().getSimpleName().startsWith("MoviePlayActivity"))
		{
			setContentView(R.layout.movieplay_new2);
			orientation="P";
			show_checkbtn = true;
		}else{
			orientation="L";
			setContentView(R.layout.movieplay_land_new2);
		}
		videoView = (VideoView) findViewById(R.id.video);
		if(Comm.videoPath==null)
		{
			finish();
			return;
		}
		videoView.setVideoPath(Comm.videoPath);

		Log.d(TAG, "videoPath="+Comm.videoPath);
		mGesture = new GestureDetector(this, mGestureListener);
		

		Comm.loadDictHistory(this);
		
		setRepeatButtonImage();

		list=(ListView)findViewById(R.id.list);
		tvCurTimeText =(TextView)findViewById(R.id.timetext);
		tvCurTimeText2 =(TextView)findViewById(R.id.timetext2);
		
		list.setFocusable(false);
		int nListBackColor=Integer.parseInt(pref.getString("LIST_BACK_COLOR", "0"));
		if(nListBackColor==0){
			list.setDivider(getResources().getDrawable(R.drawable.light_gray));
			list.setDividerHeight(1);				
		}else{
			list.setDivider(getResources().getDrawable(R.drawable.dark_gray));
			list.setDividerHeight(1);				
		}
		

		// Comm.timeTextCur outlives activity instances. When it is already set, for example after
		// the full-screen button started the other orientation, the subtitles are reused and all
		// parsing is skipped.
		if(Comm.timeTextCur == null) 
		{

			if(Comm.videoPath==null){
				finish();
				return;
			}		
			if(Comm.videoPath.length()==0){
				finish();
				return;
			}
			long startms=System.currentTimeMillis();
	
			// Lookup order is: a .smi beside the video; TED files for downloaded TED URLs; .srt if
			// the list is empty or has at most one class; then .ted; then .html plus .en.html. The
			// .ted and .html steps run only while the list is still empty.
			String smiPath = Comm.withExtension(Comm.videoPath, ".smi");
	
			Log.d(TAG, "smi="+smiPath);
	        File f= new File(smiPath);
			if(f.exists())
			{
				SmiToTextNew.getConvertedList(smiPath);
			}else {
	
				// Paths containing "://download.ted" are looked up under a "TED ME" folder on
				// external storage by file name. Example: ".../talk.mp4" maps to "<storage>/TED
				// ME/talk.ted", because the substring keeps the leading slash.
				if(smiPath.contains("://download.ted")){
					String tedPath = Comm.withExtension(Comm.videoPath, ".ted");
					String tedPath2 = Environment.getExternalStorageDirectory()
								+"/TED ME"+tedPath.substring(tedPath.lastIndexOf("/"));
	        		f= new File(tedPath2);	        	
			        if(f.exists())
			        {
			        	TedJsonToText.getConvertedList(tedPath2);
					}else {
						String tedPath3 = Comm.withExtension(Comm.videoPath, ".html");
						String tedPath4 = Environment.getExternalStorageDirectory()
									+"/TED ME"+tedPath3.substring(tedPath3.lastIndexOf("/"));
						
						 f= new File(tedPath4);
						if(f.exists())
						{
							try {
								TedHtmlToText.getConvertedList(tedPath4);
							} catch (IOException e) {
								e.printStackTrace();
							}
							
						}
		        		// The companion file, named by changing ".html" to ".en.html", is parsed
		        		// as well whether or not the first one existed.
		        		String tedPath5 = tedPath4.replace(".html", ".en.html");
						Log.d(TAG, "2nd Subtitle="+tedPath5);
						f= new File(tedPath5);
		        		if(f.exists())
		        		{
		        			try {
		        				TedHtmlToText.getConvertedList(tedPath5);
		        			} catch (IOException e) {
		        				e.printStackTrace();
		        			}
		        			
		        		}
					}
	        		
	        	}
			}

			String path3;
			if(this.timeTextArray==null || this.timeTextArray.size()==0 || Comm.clsList==null || Comm.clsList.size()<=1){
				path3 = Comm.withExtension(Comm.videoPath, ".srt");  
				f = new File(path3);
				if(f.exists()) {
					try {
						SrtToText.getConvertedList(path3);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}	
			
			if(this.timeTextArray==null || this.timeTextArray.size()==0){

				path3 = Comm.withExtension(Comm.videoPath, ".ted"); 
				f = new File(path3);
				if(f.exists()) {
					TedJsonToText.getConvertedList(path3);
				}
			}

			if(this.timeTextArray==null || this.timeTextArray.size()==0){
				path3 = Comm.withExtension(Comm.videoPath, ".html"); 
				Log.d(TAG, "First Subtitle="+path3);
				f = new File(path3);
				if(f.exists()) {
					try {
						TedHtmlToText.getConvertedList(path3);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
        		String tedPath6 = Comm.withExtension(Comm.videoPath, ".en.html");
				Log.d(TAG, "2nd Subtitle="+tedPath6);
				f= new File(tedPath6);
        		if(f.exists())
        		{
        			try {
        				TedHtmlToText.getConvertedList(tedPath6);
        			} catch (IOException e) {
        				e.printStackTrace();
        			}
        			
        		}
			}			
			
			// With no lines at all, the no-caption player takes over, in landscape when START_LAND
			// is set, and this activity ends.
			if(this.timeTextArray==null){
				if(pref.getBoolean("START_LAND", false)){
					startActivity(new Intent(this,MoviePlayNoCaptionLandscapeActivity.class));
				}else{
					startActivity(new Intent(this,MoviePlayNoCaptionActivity.class));
				}
				finish();
				return;
			}else if(this.timeTextArray.size()==0){
				if(pref.getBoolean("START_LAND", false)){
					startActivity(new Intent(this,MoviePlayNoCaptionLandscapeActivity.class));	
				}else{
					startActivity(new Intent(this,MoviePlayNoCaptionActivity.class));
				}
				finish();
				return;
			}
	
			Log.d(TAG, "TimeText Size= " + timeTextArray.size() );
			
			Log.d(TAG, "337="+System.currentTimeMillis());
			
			// Lines are sorted with MyComparator and copied in order into timeTextArrayAll.
			// timeTextArray is cleared first because it is refilled from that sorted copy.
			int nLen = timeTextArray.size();
			TimeText array[] = new TimeText[nLen];
			timeTextArray.toArray(array);
			Arrays.sort(array,new MyComparator());
			timeTextArray.clear();
	
			for(int i=0;i<nLen;++i)
			{
				TimeText it=array[i];
				Comm.timeTextArrayAll.add(it);
			}				
	
			Log.d(TAG, "347="+System.currentTimeMillis());
			// With two or more classes, lines of clsList[0] go to timeTextArray and all others to
			// timeTextArray2, while timeTextArrayAll keeps every line; the lists share the same
			// TimeText objects. With one class, everything goes back into timeTextArray and
			// timeTextArrayAll is emptied.
			if(Comm.clsList.size()>1) {
				for(int i=0;i<Comm.timeTextArrayAll.size();i++){
					TimeText tempTimeText=Comm.timeTextArrayAll.get(i);
					if(Comm.clsList.get(0).equals(tempTimeText.cls) ) {
						Comm.timeTextArray.add(tempTimeText);
					}else{
						Comm.timeTextArray2.add(tempTimeText);
					}
	
				}				
			}else{
				this.timeTextArray.addAll(Comm.timeTextArrayAll);
				Comm.timeTextArrayAll.clear();
			}
			Log.d(TAG, "373="+System.currentTimeMillis());
			Comm.timeTextCur = this.timeTextArray;
			
			// A blank line at time 0 is put at index 0 of each list, so index 0 always exists and
			// the real lines start at index 1.
			Comm.timeTextArrayAll.add(0, new TimeText(0,"",""));
			Comm.timeTextArray.add(0, new TimeText(0,"",""));
			Comm.timeTextArray2.add(0, new TimeText(0,"",""));
			
			SharedPreferences pref3 = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);
			// A saved nonzero offset is applied again through adjustSync, which also starts
			// syncValue at that amount.
			int sync=pref3.getInt(Comm.videoPath+".SYNC", 0);
			if(sync!=0) {
				adjustSync(sync);
			}
			
			
		}else{
			this.timeTextArray=Comm.timeTextCur;
		}
		

		
		// clsCaption selects the view. 0 hides both caption views and sets caption_class past the
		// last class; 1 shows the first class; 2 the second class; 3 all lines across two text
		// views. Values 2 and 3 switch lists only when there are at least two classes.
		if(Comm.clsCaption==0) {
			Comm.isShowCaption=false;
			tvCurTimeText.setVisibility(View.GONE);
			tvCurTimeText2.setVisibility(View.GONE);
			Comm.caption_class=Comm.clsList.size()+1;
		}else if(Comm.clsCaption==1) {
			Comm.caption_class=0;
			tvCurTimeText.setVisibility(View.VISIBLE);
			tvCurTimeText2.setVisibility(View.INVISIBLE);
		}else if(Comm.clsCaption==2) {
			Comm.caption_class=1;
			if(Comm.clsList.size()>1) {
				timeTextArray=Comm.timeTextArray2;
				tvCurTimeText.setVisibility(View.VISIBLE);
				tvCurTimeText2.setVisibility(View.INVISIBLE);
			}
		}else if(Comm.clsCaption==3) {
			Comm.caption_class=1;
			if(Comm.clsList.size()>1) {
				Comm.caption_class=2;
				timeTextArray=Comm.timeTextArrayAll;
				tvCurTimeText.setVisibility(View.VISIBLE);
				tvCurTimeText2.setVisibility(View.VISIBLE);
			}
		}
		Comm.timeTextCur=timeTextArray;
		
		if (Comm.title==null)Comm.title=Comm.videoPath;
		((TextView)findViewById(R.id.txt_filename)).setText(Comm.title);
		
		// The adapter wraps whichever list was chosen above; a later list switch needs a new
		// adapter, as changeCaption and loadSubtitle build.
		smiAdapter=new SmiAdapter(this,timeTextArray);
		list.setAdapter(smiAdapter);
	
		videoView.setOnErrorListener(
			new MediaPlayer.OnErrorListener() {
		        @Override
		        public boolean onError(MediaPlayer mp, int what, int extra) 
		        {  

		            return false;
		        }
		    });
		
		// Runs each time the player becomes ready. It registers the remote-control receivers,
		// seeks to Comm.lastVideoPos and finds the matching line before deciding whether to start.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
	    {
	        @Override
	        public void onPrepared(MediaPlayer mp) 
	        {
	        	Log.d(TAG, "onPrepared");
	        	m_moviePlayActivity = MoviePlayActivity2.this;
	            mRemoteControlResponder = new ComponentName(getPackageName(),
	                    RemoteControlReceiver.class.getName());
	            initializeRemoteControlRegistrationMethods();
	            registerRemoteControl();
	        	
	            findViewById(R.id.progress_02).setVisibility(View.GONE); 
	        	videoView.seekTo(Comm.lastVideoPos);
	        	Comm.findCurTextPosByVideoPosition(Comm.lastVideoPos);
	        	  
	        	moveListViewtoCurrentPosition(false);
	        	
	        	videoViewMp=mp;
	        	// After a return from the dictionary or from Home, the player stays paused at the
	        	// saved position and both flags are cleared.
	        	if(fromDictionaryActivity || byHomeButton){
	        		fromDictionaryActivity=false;
	        		byHomeButton=false;
	        		return;
	        	}
	        	// PlaybackParams exist only from Android M; on earlier releases the video plays at
	        	// normal speed.
	        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	        		videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
				}

			    if(isStudyingNow) {
					videoView.start();
					isPlaying=true;
				    // Schedules the first mTimeRunnable for the full gap between the current
				    // line's start and the next line's start.
				    if(Comm.curTextPos<timeTextArray.size()-1)
					{
			    		mHandler.postDelayed(mTimeRunnable, 
			    				timeTextArray.get(Comm.curTextPos+1).time - timeTextArray.get(Comm.curTextPos).time );
					}
				}
		    	showTimeText();
	        	
	        }
	    });
		
		infoLayout =findViewById(R.id.info_layout);
		infoLayout.setVisibility(View.GONE);
		currentDateTime = (TextView) findViewById(R.id.txt_time);
		
		CharSequence sysTime = DateUtils.formatDateTime(this.getBaseContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);		
		String sToday = sysTime.toString();
		if(currentDateTime != null){
			currentDateTime.setText(sToday);
		}
		
		final View lockScreen =findViewById(R.id.lock_screen);
		// While the lock view is up, a tap on it only shows the clock panel for 3 s; a tap while
		// the panel is already shown does nothing.
		lockScreen.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(infoLayout.isShown()) return;
				CharSequence sysTime = DateUtils.formatDateTime(MoviePlayActivity2.this.getBaseContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);					
				String sToday = sysTime.toString();
				if(currentDateTime != null){
					currentDateTime.setText(sToday);
				}
				infoLayout.setVisibility(View.VISIBLE);
				mHandler.postDelayed(pannelRunnable, 3000);
			}
		});
		btnLock =(ImageView)findViewById(R.id.lock);
		// Locking resumes playback through startStopListener when the video is paused, then covers
		// the screen; in the landscape subclass the ctrl1 bar is hidden as well. Either way the
		// panel hides after 500 ms.
		btnLock.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(lockScreen.getVisibility()==View.VISIBLE){
					lockScreen.setVisibility(View.GONE);
					btnLock.setImageResource(R.drawable.btn_video_lock_off);
				}else {
					if(!videoView.isPlaying()){
						startStopListener.onClick(null);
					}
					lockScreen.setVisibility(View.VISIBLE);
					btnLock.setImageResource(R.drawable.btn_video_lock_on);
					if(MoviePlayActivity2.this.getClass().getSimpleName().startsWith("MoviePlayLandscapeActivity")){
						findViewById(R.id.ctrl1).setVisibility(View.GONE);
					}
				}
				mHandler.postDelayed(pannelRunnable, 500);
			}
		});
		
		layoutControl =findViewById(R.id.control);
		layoutControl.setVisibility(View.GONE);
		// Any touch on the control panel restarts its 3-second auto-hide timer and consumes the
		// event.
		layoutControl.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mHandler.removeCallbacks(pannelRunnable);
				mHandler.postDelayed(pannelRunnable, 3000);
				return true;
			}
		});
		// A touch on the list suspends the next four automatic scrolls and restarts
		// mProgressRunnable, which counts that suspension down each second. Returning false lets
		// the list scroll normally; fast scroll is offered only in A/B mode.
		list.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				autoScrollRockCount=4;
				mHandler.removeCallbacks(  mProgressRunnable );
				mHandler.postDelayed(mProgressRunnable, 1000);
				if(ABRepeatHow==0){
					list.setFastScrollEnabled(true);
				}else{
					list.setFastScrollEnabled(false);
				}
				return false;
			}
		});
		
		layoutVideoCtrl =findViewById(R.id.video_ctrl);
		layoutVideoCtrl.setVisibility(View.INVISIBLE);
		
		// LIST_PLAY_NEXT 1 loops the same video from the start. Any other value removes the saved
		// resume point and ends the activity, and 2 also opens the next entry of
		// MovieListActivity.moviesList in the activity that matches the current orientation.
		videoView.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
    			Log.d(TAG, "videoView setOnCompletionListener");
    			
    			SharedPreferences pref3 = PreferenceManager.getDefaultSharedPreferences(MoviePlayActivity2.this);	        		
    			int list_play_next=Integer.parseInt(pref3.getString("LIST_PLAY_NEXT", "0"));
    			if(list_play_next==1){ 
    				Comm.lastVideoPos= 0;
    	        	videoView.stopPlayback();
    	        	videoView.setVideoPath(Comm.videoPath);
    	        	videoView.seekTo(0);
    	        	videoView.start();
    	        	Comm.curTextPos=0;
    	        	list.setSelection(0);
    			}else{
    				Comm.curTextPos = -1;
    				saveForStop();
    	        	videoView.stopPlayback();
    	    		finish();
    	    		if(Comm.listPos<0) return;
    	    		// Example: with three movies and listPos 2, listPos becomes -1 here and 0
    	    		// after the increment below, so playback wraps to the first movie.
    	    		if(Comm.listPos>=MovieListActivity.moviesList.size()-1) Comm.listPos=-1;
    	    		if(list_play_next==2){
    	    			Comm.clearMoviePlayData();
    	    			Comm.listPos++;
    	    			MovieInfo mi=MovieListActivity.moviesList.get(Comm.listPos);
    	    			Comm.videoPath = mi.data;
    	    			Comm.title = mi.title;
    	    			Comm.media_type = ""; 
    	    			Comm.duration=mi.duration;
    	    			MovieListActivity.lastPlayed=Comm.videoPath;
    	    			Intent i;
    	    			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
    	    				i = new Intent(MoviePlayActivity2.this,MoviePlayActivity.class);
    	    			}else{
    	    				i = new Intent(MoviePlayActivity2.this, MoviePlayLandscapeActivity.class);
    	    			}
    	    			startActivity(i);
    	    			
    	    		}
    			}
    		}
		});
		
		// The speed buttons step by 0.1, increasing only while speed is below 2 and decreasing
		// only while it is above 0.3. Because the value is a float sum, it is shown rounded to one
		// decimal.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(pref.getBoolean("SHOW_SPEEDCTRL", true)){
				findViewById(R.id.speed_ctrl).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.speed_ctrl).setVisibility(View.GONE);
			}
			
			tvSpeed =(TextView)findViewById(R.id.speed_txt);
			tvSpeed.setText("x" + String.format("%.1f", speed));
			findViewById(R.id.speed_txt).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(findViewById(R.id.speed_plus).getVisibility()==View.VISIBLE) {
						findViewById(R.id.speed_plus).setVisibility(View.GONE);	
						findViewById(R.id.speed_slow).setVisibility(View.GONE);	
					}else{
						findViewById(R.id.speed_plus).setVisibility(View.VISIBLE);	
						findViewById(R.id.speed_slow).setVisibility(View.VISIBLE);	
					}
				}
			});
			findViewById(R.id.speed_plus).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(speed<2) speed+=0.1f;
					tvSpeed.setText("x" + String.format("%.1f", speed));
					if(videoViewMp!=null)
						videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
				}
			});
			findViewById(R.id.speed_slow).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(speed>0.3f) speed-=0.1f;
					tvSpeed.setText("x" + String.format("%.1f", speed));
					if(videoViewMp!=null)
						videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
				}
			});
		}else{
			findViewById(R.id.speed_ctrl).setVisibility(View.GONE);
		}
		
		
		// A tap acts where the finger lifts. In the left third, the top part restarts the current
		// line with moveBackward(0) and the lower part goes back one line; the right third steps
		// forward; the middle toggles play and pause. When a middle tap pauses, the top third
		// hides every panel after 1 s and lower down shows the control panel for 5 s.
		videoView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				// ACTION_DOWN must be consumed for this listener to receive the matching
				// ACTION_UP.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
			    	countY=0;
			    	countX=0;
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					changeingVolume=false;
					return true;
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					if(changeingVolume){
						findViewById(R.id.volume).setVisibility(View.GONE);
						return true;
					}
			    	countY=0;
			    	countX=0;

					if(event.getX()< videoView.getWidth()/3){
						layoutVideoCtrl.setVisibility(View.INVISIBLE);
						if(event.getY()< videoView.getHeight()*1/3){
							moveBackward(0);	
						}else{
							moveBackward(1);
						}
					}else if(event.getX()>videoView.getWidth()*2/3){
						layoutVideoCtrl.setVisibility(View.INVISIBLE);
						moveForward();
					}else{
						if(!isStudyingNow)
						{
							if(layoutControl.isShown())
							{
								mHandler.removeCallbacks(pannelRunnable);
								mHandler.post(pannelRunnable);
							}
						}else if(event.getY()< videoView.getHeight()*1/3){
							smiAdapter.notifyDataSetChanged();
							mHandler.postDelayed(pannelRunnableAllHide, 1000);								
						}else{
							CharSequence sysTime = DateUtils.formatDateTime(MoviePlayActivity2.this.getBaseContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);					
							String sToday = sysTime.toString();
							if(currentDateTime != null){
								currentDateTime.setText(sToday);
							}
							((TextView)findViewById(R.id.curtime)).setText(
									Comm.getDuration(videoView.getCurrentPosition()/1000));
							((TextView)findViewById(R.id.duration)).setText(
									Comm.getDuration(videoView.getDuration()/1000));
							ImageView btn_rpt=(ImageView)findViewById(R.id.btn_rpt);
							layoutControl.setVisibility(View.VISIBLE);
							// The seek bar works in milliseconds, so duration and position are
							// passed in unchanged.
							progress.setMax(videoView.getDuration());
							progress.setProgress(videoView.getCurrentPosition());
							mHandler.postDelayed(  mProgressRunnable, 1000 );
							infoLayout.setVisibility(View.VISIBLE);
							findViewById(R.id.ctrl1).setVisibility(View.VISIBLE);
							mHandler.removeCallbacks(pannelRunnable);
							mHandler.postDelayed(pannelRunnable, 5000);
						}
						startStopListener.onClick(null);
					}
					
				}
				return false;
			}
		});
		
		ImageView btn_fullmovie=(ImageView)findViewById(R.id.btn_fullmovie);
		// Switches orientation by starting the other activity, with the position in
		// Comm.lastVideoPos and the speed as an extra. Comm.timeTextCur stays set, so the new
		// instance skips subtitle parsing.
		btn_fullmovie.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				Comm.lastVideoPos=videoView.getCurrentPosition();
				Intent i;
				if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
					i=new Intent(MoviePlayActivity2.this, MoviePlayLandscapeActivity.class);
					i.putExtra("speed", speed);
					startActivity(i);
					finish();
				}else{
					i=new Intent(MoviePlayActivity2.this, MoviePlayActivity2.class);
					i.putExtra("speed", speed);
					startActivity(i);
					finish();
				}				
			}
		});
		
		final ImageView btn_afterme = (ImageView)findViewById(R.id.btn_afterme);
		if(Comm.isRepeatAfterMe) {
			btn_afterme.setImageResource(R.drawable.rptafter_on);
		}else{
			btn_afterme.setImageResource(R.drawable.rptafter_off);
		}
		
		// Toggles shadowing in Comm.isRepeatAfterMe; mTimeRunnable reads it at the end of each
		// line. Only one toast is kept, so a new one cancels the previous.
		btn_afterme.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if(Comm.isRepeatAfterMe) {
					Comm.isRepeatAfterMe = false;
					btn_afterme.setImageResource(R.drawable.rptafter_off);
					if(toast!=null) toast.cancel();
					toast = Toast.makeText(MoviePlayActivity2.this, getString(R.string.shadowing_off), Toast.LENGTH_SHORT);
					toast.show();
				}else{
					Comm.isRepeatAfterMe = true;
					btn_afterme.setImageResource(R.drawable.rptafter_on);
					if(toast!=null) toast.cancel();
					toast = Toast.makeText(MoviePlayActivity2.this, getString(R.string.shadowing_on), Toast.LENGTH_SHORT);
					toast.show();
				}
				mHandler.removeCallbacks(pannelRunnable);
				mHandler.postDelayed(pannelRunnable, 3000);
			}
		});
		
		ImageView btn_rpt=(ImageView)findViewById(R.id.btn_rpt);
		// Pauses before opening the repeat-count dialog; both choosing a count and cancelling call
		// startStopListener, which resumes.
		btn_rpt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				stopListener.onClick(null);
				showDialog(DIALOG_RPT_CNT_CHOICE);
			}
		});
		
		btn_abrpt = (ImageView)findViewById(R.id.btn_abrpt);
		// abrpt_state drives the icon: 0 means no range, 2 means A is set, 3 means both ends are
		// set. A press in state 1 behaves like a press in state 0.
		if(Comm.abrpt_state==0) {
			btn_abrpt.setImageResource(R.drawable.abrpt_0);
		}else if(Comm.abrpt_state==2) {
			btn_abrpt.setImageResource(R.drawable.abrpt_a);
		}else if(Comm.abrpt_state==3) {
			btn_abrpt.setImageResource(R.drawable.abrpt_b);
		}
		
			
		btn_abrpt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ABRepeatHow==0){
					mHandler.removeCallbacks(pannelRunnable);
					mHandler.postDelayed(pannelRunnable, 5000);
					if(Comm.abrpt_state==0) {
						Comm.abrpt_state=2;
						Comm.abrpt_a=Comm.curTextPos;
						btn_abrpt.setImageResource(R.drawable.abrpt_a);
					}else if(Comm.abrpt_state==1){
						Comm.abrpt_state=2;
						Comm.abrpt_a=Comm.curTextPos;
						btn_abrpt.setImageResource(R.drawable.abrpt_a);
					}else if(Comm.abrpt_state==2) {
						if(Comm.abrpt_b<0) {
							Comm.abrpt_b=Comm.curTextPos;
							if(Comm.abrpt_a>=Comm.abrpt_b){
								Comm.abrpt_b=Comm.abrpt_a;
								Comm.abrpt_a=Comm.curTextPos;
								Comm.abrpt_state=3;
								btn_abrpt.setImageResource(R.drawable.abrpt_b);
							}else{
								btn_abrpt.setImageResource(R.drawable.abrpt_b);
								Comm.abrpt_state=3;
							}
						}else{
							Comm.abrpt_b=-1;
							Comm.abrpt_a=-1;
							btn_abrpt.setImageResource(R.drawable.abrpt);
							Comm.abrpt_state=0;
						}
					}else{
						Comm.abrpt_state=0;
						Comm.abrpt_a=-1;
						Comm.abrpt_b=-1;
						btn_abrpt.setImageResource(R.drawable.abrpt_0);
					}
					smiAdapter.notifyDataSetChanged();
				}else{
					// In mark mode, if any line is marked, one press clears every mark; otherwise
					// it marks the current line unless that line is blank.
					for(int i=0;i<timeTextArray.size();i++) {
						if(timeTextArray.get(i).isRepeat) {
							for(int j=0;j<timeTextArray.size();j++) {
								timeTextArray.get(j).isRepeat=false;
							}
							btn_abrpt.setImageResource(R.drawable.abrpt_0);
							smiAdapter.notifyDataSetChanged();
							return;
						}
					}
					
					if(timeTextArray.get(Comm.curTextPos).text.length()>0) {
						timeTextArray.get(Comm.curTextPos).isRepeat=true;
						btn_abrpt.setImageResource(R.drawable.abrpt_b);
						smiAdapter.notifyDataSetChanged();
					}
					
				}				
			}
		});
		
		ImageView btn_select_caption=(ImageView)findViewById(R.id.btn_select_caption);
		btn_select_caption.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				// Example with two classes: 0, 1, 2 (all), 3 (hidden), then back to 0. With one
				// class, 1 is skipped, so the cycle is 0, 2 (hidden), 0.
				witchButton++;
				
				if(witchButton>Comm.clsList.size()+1) witchButton=0;
				
				if(witchButton==1 && Comm.clsList.size()==1) witchButton++;
				
				if(toast!=null) toast.cancel();
				switch(witchButton) {
				case 0:
					toast = Toast.makeText(MoviePlayActivity2.this, getResources().getString(R.string.subtitle)+Comm.clsList.get(0), Toast.LENGTH_SHORT);
					toast.show();
					break;
				case 1:
					toast = Toast.makeText(MoviePlayActivity2.this, getResources().getString(R.string.subtitle)+Comm.clsList.get(1), Toast.LENGTH_SHORT);
					toast.show();
					break;
				case 2:
					if(Comm.clsList.size()>=2){
						toast = Toast.makeText(MoviePlayActivity2.this, getResources().getString(R.string.subtitle_all), Toast.LENGTH_SHORT);
					}else{
						toast = Toast.makeText(MoviePlayActivity2.this, getResources().getString(R.string.subtitle_off), Toast.LENGTH_SHORT);
					}
					toast.show();
					break;
				case 3:
					toast = Toast.makeText(MoviePlayActivity2.this, getResources().getString(R.string.subtitle_off), Toast.LENGTH_SHORT);
					toast.show();
					break;
				default:
					break;
				}
				tvCurTimeText.setText(null);
				tvCurTimeText2.setText(null);
				changeCaption(witchButton);
				autoScrollRockCount=0;
				moveListViewtoCurrentPosition(false);
			}
		});
		findViewById(R.id.btn_more).setOnClickListener(this);
		
		progress=(SeekBar)findViewById(R.id.progress);
		progress.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mHandler.removeCallbacks(pannelRunnable);
				mHandler.postDelayed(pannelRunnable, 3000);
				mHandler.removeCallbacks(  mTimeRunnable );
				// mProgressRunnable was removed when the drag began and is restarted here.
				mHandler.postDelayed(mProgressRunnable, 1000);
				videoView.seekTo(seekBar.getProgress());
				Comm.findCurTextPosByVideoPosition(videoView.getCurrentPosition());
				moveListViewtoCurrentPosition(false);
				curRepeat = Comm.getRepeatCount();
				if(videoView.isPlaying() && Comm.curTextPos<timeTextArray.size()-1)
					mHandler.postDelayed(mTimeRunnable, 
							(long) ((timeTextArray.get(Comm.curTextPos+1).time - videoView.getCurrentPosition()) / speed) );
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mHandler.removeCallbacks(pannelRunnable);
				mHandler.removeCallbacks(  mProgressRunnable );
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				((TextView)findViewById(R.id.curtime)).setText(
						Comm.getDuration(progress/1000));
			}
		});
		
		progressLine=(ProgressBar)findViewById(R.id.progressLine);
		
		// Tapping a line jumps to it and plays. With abrpt_state at least 1, the tap also sets A,
		// then B (swapped into order), and a third tap starts a new range at that line.
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				if(videoView.isPlaying()) {
					// The time since the last check is added only when it is under a minute, so
					// long idle gaps do not count; the total is flushed once it exceeds 5 s.
					if(System.currentTimeMillis()-lastCheckTime<60000){
						studyTime+=(System.currentTimeMillis()-lastCheckTime);
					}
					if(studyTime>5000){
						Comm.updateStudyTime(Comm.videoPath, studyTime);
						studyTime=0;
					}
					lastCheckTime=System.currentTimeMillis();
				}

				isStudyingNow=true;
				isPlaying=true;
				mHandler.removeCallbacks(  mTimeRunnable );
				StopAllRecording();
				Comm.curTextPos = position;
				TimeText timeText=timeTextArray.get(position);				
				videoView.seekTo(timeText.time);
				videoView.start();
				if(Comm.curTextPos<timeTextArray.size()-1)
				{
					mHandler.postDelayed(mTimeRunnable, 
							(long) ((timeTextArray.get(Comm.curTextPos+1).time - videoView.getCurrentPosition()) / speed) );
				}
				isStudyingNow=true;
				tvCurTimeText.setText(null);
				tvCurTimeText2.setText(null);
	        	moveListViewtoCurrentPosition(false);
	        	curRepeat = Comm.getRepeatCount();
				layoutVideoCtrl.setVisibility(View.INVISIBLE);	
				if(Comm.abrpt_state>=1) {
					if(Comm.abrpt_a<0) {
						Comm.abrpt_a=Comm.curTextPos;
						btn_abrpt.setImageResource(R.drawable.abrpt_a);
						Comm.abrpt_state=2;
					}else if(Comm.abrpt_b<0) {
						Comm.abrpt_b=Comm.curTextPos;
						if(Comm.abrpt_a>=Comm.abrpt_b){
							Comm.abrpt_b=Comm.abrpt_a;
							Comm.abrpt_a=Comm.curTextPos;
							Comm.abrpt_state=3;
							btn_abrpt.setImageResource(R.drawable.abrpt_b);
						}else{
							btn_abrpt.setImageResource(R.drawable.abrpt_b);
							Comm.abrpt_state=3;
						}
					}else{
						Comm.abrpt_a=Comm.curTextPos;
						Comm.abrpt_b=-1;
						btn_abrpt.setImageResource(R.drawable.abrpt_a);
						Comm.abrpt_state=2;
					}
					smiAdapter.notifyDataSetChanged();	
				}
			}
		});
		
		list.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press pauses and offers that line's words for lookup; blank lines are
				// ignored, and returning false leaves the click handling unchanged.
				Comm.lastVideoPos = videoView.getCurrentPosition();
				curTextForDictionary=timeTextArray.get(position).text;
				if(curTextForDictionary.length()==0) return false;
				showDialog(SEARCH_DICTIONARY);					
				mHandler.removeCallbacks(mTimeRunnable);
				stopListener.onClick(null);
				return false;
			}
		});
		
		tvCurTimeText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Comm.lastVideoPos = videoView.getCurrentPosition();
				// While masking is on and a single class is shown, the lookup uses the stored line
				// text rather than the displayed text, which may contain underscores.
				if(check_word && Comm.clsCaption<3) {
					curTextForDictionary=timeTextArray.get(Comm.curTextPos).text;
				}else{
					curTextForDictionary=((TextView)v).getText().toString();
				}
				if(curTextForDictionary.length()==0) return;
				showDialog(SEARCH_DICTIONARY);					
				mHandler.removeCallbacks(mTimeRunnable);
				stopListener.onClick(null);
			}
		});
		
		tvCurTimeText2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Comm.lastVideoPos = videoView.getCurrentPosition();
				curTextForDictionary=((TextView)v).getText().toString();
				if(curTextForDictionary.length()==0) return;
				showDialog(SEARCH_DICTIONARY);					
				mHandler.removeCallbacks(mTimeRunnable);
				stopListener.onClick(null);
			}
		});
		
		(findViewById(R.id.sync_rew)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				adjustSync(-100);
			}
		});
		(findViewById(R.id.sync_ff)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				adjustSync(100);
			}
		});
		
		final ImageView Check=(ImageView)findViewById(R.id.btn_check);
		// The check button is hidden when no words are masked, and in landscape it is left without
		// an image unless show_checkbtn is set.
		if(Comm.hide_word==0)Check.setVisibility(View.GONE);
		if(!show_checkbtn) {
			Check.setImageBitmap(null);
		}
		Check.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Comm.clsCaption>=3){
					Check.setImageBitmap(null);
					return;
				}
				// Revealing saves the shown text in the view's tag and displays the full line.
				// Hiding again restores that saved text, or calls showTimeText when the saved text
				// already was the full line; a missing tag throws an exception that is caught.
				if(check_word) {
					check_word = false;
					tvCurTimeText.setTag(tvCurTimeText.getText());
					tvCurTimeText.setText(timeTextArray.get(Comm.curTextPos).text);
					if(show_checkbtn) {
						Check.setImageResource(R.drawable.btn_check_on_disable_focused);
					}
				}else{
					check_word = true;
					try{
						if(timeTextArray.get(Comm.curTextPos).text.equals(tvCurTimeText.getTag())) {
							showTimeText();
						}else{
							tvCurTimeText.setText(tvCurTimeText.getTag().toString());
						}
						if(show_checkbtn) {
							Check.setImageResource(R.drawable.btn_check_on);
						}
					}catch(NullPointerException e){
						
					}
				}									
			}
		});
		
		// The popup button exists only in some layouts. Overlay permission is checked with
		// Settings.canDrawOverlays from M and with the add-view test from O; without it the
		// settings screen opens. Otherwise the position is saved, PopupPlayService is started (as
		// a foreground service from O), a "kill" broadcast is sent and the activity ends.
		if(findViewById(R.id.popup_play)!=null) {
			findViewById(R.id.popup_play).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MoviePlayActivity2.this)) {
			            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			                Toast.makeText(MoviePlayActivity2.this, getString(R.string.popup_permission), Toast.LENGTH_LONG).show();
			                Uri uri = Uri.parse("package:" + getPackageName());
			                Intent it = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION ,uri);
			                startActivityForResult(it,0);
			            }
			            return;
					}
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						if(!canDrawOverlays(MoviePlayActivity2.this)) {
							Toast.makeText(MoviePlayActivity2.this, getString(R.string.popup_permission), Toast.LENGTH_LONG).show();
							Uri uri = Uri.parse("package:" + getPackageName());
							Intent it = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION ,uri);
							startActivityForResult(it,0);
							return;
						}
					}
			        Comm.lastVideoPos = videoView.getCurrentPosition();
			        videoView.stopPlayback();
			        Intent i = new Intent(MoviePlayActivity2.this,PopupPlayService.class);
			        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			            startForegroundService(i);
			        }else{
			        	startService(i);
			        }    
			        sendBroadcast(new Intent("kill"));
					finish();			
				}
			});
		}
		findViewById(R.id.btn_11).setOnClickListener(this);
		findViewById(R.id.btn_22).setOnClickListener(this);
		findViewById(R.id.btn_33).setOnClickListener(this);
		btnStartStop=(ImageView)findViewById(R.id.btn_22);
		
		// The video gets the full width at 16:9, capped at three fifths of the screen height.
		// Example: 1080 px by 1920 px gives 607 px, under the 1152 px cap.
		Configuration configuration = this.getResources().getConfiguration(); 
		float density = this.getResources().getDisplayMetrics().density; 
		int w = (int)(configuration.screenWidthDp*density); 
		int h = (int)(configuration.screenHeightDp*density); 

		LayoutParams lp = videoView.getLayoutParams();
		
    	lp.width = w;
    	lp.height = w * 9 / 16;
    	int h2 = h * 3 / 5;
    	if(lp.height > h2) lp.height = h2;
		videoView.setLayoutParams(lp);
		
		
		
		final View videoCtrl2=findViewById(R.id.video_ctrl2);
		// Lets the floating control bar be dragged and remembers its position.
		touchForMove = new OnTouchListener() {
			DisplayMetrics dm = MoviePlayActivity2.this.getApplicationContext().getResources().getDisplayMetrics();

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int X = (int) event.getRawX();
				int Y = (int) event.getRawY();
				// Masking the action separates second-finger events, which are ignored, from the
				// primary finger's down, move and up.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					moved = false;
					initX=X;
					initY=Y;
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) videoCtrl2.getLayoutParams();
					// Example: touching at X=500 on a bar with leftMargin 200 stores 300, so
					// moving to X=560 sets leftMargin to 260.
					_xDelta = X - lParams.leftMargin;
					_yDelta = Y - lParams.topMargin;
					break;
				case MotionEvent.ACTION_UP:
					// A real drag saves the new margins for this orientation and returns true, so
					// the button under the finger does not also register a click; a plain tap
					// falls through and returns false.
					if(moved){
						lParams = (RelativeLayout.LayoutParams) videoCtrl2.getLayoutParams();
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MoviePlayActivity2.this);
						Editor editor = pref.edit();
						editor.putInt("CTRL_POS_X"+orientation, lParams.leftMargin);					
						editor.putInt("CTRL_POS_Y"+orientation, lParams.topMargin);
						editor.commit();
						moved = false;
						return true;
					}
					moved = false;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					// A travel of more than 10 dp, summed over both axes, separates a drag from a
					// tap.
					if(Math.abs(X-initX)+Math.abs(Y-initY)>dm.density*10){
						moved=true;
					}
					if(!moved) return false;
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoCtrl2.getLayoutParams();
					layoutParams.leftMargin = X - _xDelta;
					if(layoutParams.leftMargin<0){
						layoutParams.leftMargin=0;
					}
					// Horizontally the bar is kept on screen by assuming it is 230 dp wide;
					// vertically only the top edge is clamped.
					if(layoutParams.leftMargin>dm.widthPixels-dm.density*230){
						layoutParams.leftMargin=(int) (dm.widthPixels-dm.density*230);
					}
					layoutParams.topMargin = Y - _yDelta;
					if(layoutParams.topMargin<0){
						layoutParams.topMargin=0;
					}
					videoCtrl2.setLayoutParams(layoutParams);
					break;
				}
				return false;
			}
		};
		findViewById(R.id.video_ctrl2).setOnTouchListener(touchForMove);
		findViewById(R.id.btn_11).setOnTouchListener(touchForMove);
		findViewById(R.id.btn_22).setOnTouchListener(touchForMove);
		findViewById(R.id.btn_33).setOnTouchListener(touchForMove);

		// Dragging the subtitle text resizes the video height.
		android.view.View.OnTouchListener touchForMove2 = new OnTouchListener() {
			DisplayMetrics dm = MoviePlayActivity2.this.getApplicationContext().getResources().getDisplayMetrics();
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int Y = (int) event.getRawY();
				Log.d(TAG, "onTouch Y="+Y);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					moved = false;
					initY=Y;
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
					// Stores the finger's offset from the current video height, so the height
					// follows the finger without a jump.
					_yDelta = Y - lParams.height;
					break;
				case MotionEvent.ACTION_UP:
					if(moved){
						lParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
						moved = false;
						return true;
					}
					moved = false;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					if(Math.abs(Y-initY)>dm.density*10){
						moved=true;
					}
					if(!moved) return false;
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
					layoutParams.height = Y - _yDelta;
					// The height stays between one density unit in pixels and half the screen
					// height.
					if(layoutParams.height>dm.heightPixels/2){
						layoutParams.height=dm.heightPixels/2;
					}
					if(layoutParams.height<=dm.density){
						layoutParams.height=(int)dm.density;
					}
					videoView.setLayoutParams(layoutParams);
					// Returning true on every move keeps the caption view from treating the drag
					// as a click.
					return true;
				}
				return false;
			}
		};		
		
		findViewById(R.id.timetext).setOnTouchListener(touchForMove2);

		// Restores the saved control-bar position for this orientation, with margins of 200 and
		// 300 px by default.
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) videoCtrl2.getLayoutParams();
		lParams.leftMargin = pref.getInt("CTRL_POS_X"+orientation, 200);					
		lParams.topMargin = pref.getInt("CTRL_POS_Y"+orientation, 300);
		videoCtrl2.setLayoutParams(lParams);			
		
		findViewById(R.id.bookmark).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bookMark();
			}
		});
		
		Log.d(TAG, "End onCreate");
	}
	
	/**
	 * Bookmarks the start time and text of the current line. If the dialog closes with a
	 * nonnegative pos, playback jumps there and the line timer restarts the same way as after a
	 * list tap.
	 */
	public void bookMark() {

		BookmarkAddDialog	dlg = new BookmarkAddDialog(MoviePlayActivity2.this);
		BookmarkItem bi=new BookmarkItem();
		bi.mark_point=timeTextArray.get(Comm.curTextPos).time;
		bi.example=timeTextArray.get(Comm.curTextPos).text;
		bi.movie_file=Comm.videoPath;
		dlg.bookmark=bi;
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				BookmarkAddDialog dd=((BookmarkAddDialog)dialog);
				if(dd.pos<0) return;
				videoView.seekTo((int) dd.pos);
				Comm.findCurTextPosByVideoPosition(videoView.getCurrentPosition());
				isStudyingNow=true;
				isPlaying=true;
				mHandler.removeCallbacks(  mTimeRunnable );
				StopAllRecording();
				TimeText timeText=timeTextArray.get(Comm.curTextPos);				
				videoView.start();
				if(Comm.curTextPos<timeTextArray.size()-1)
				{
					mHandler.postDelayed(mTimeRunnable, 
							(long) ((timeTextArray.get(Comm.curTextPos+1).time - videoView.getCurrentPosition()) / speed) );
				}
				isStudyingNow=true;
				
	        	moveListViewtoCurrentPosition(false);
	        	curRepeat = Comm.getRepeatCount();
				layoutVideoCtrl.setVisibility(View.INVISIBLE);	
				
			}
		});
		dlg.show();		
	}
	
	/**
	 * Shifts every subtitle timestamp in all three lists by value milliseconds and keeps a running
	 * total for display and saving. Example: two clicks of -100 leave syncValue at -200, so a line
	 * at 5000 ms moves to 4800 ms. The lists share TimeText objects when more than one class
	 * exists, so of the combined list only its own blank first line is shifted, and each line
	 * moves once.
	 */
	public void adjustSync(int value) {
		if(Comm.timeTextArrayAll.size()>0) Comm.timeTextArrayAll.get(0).time+=value;
		for(int i=0;i<Comm.timeTextArray.size();i++){
			TimeText tempTimeText=Comm.timeTextArray.get(i);
			tempTimeText.time+=value;
		}
		for(int i=0;i<Comm.timeTextArray2.size();i++){
			TimeText tempTimeText=Comm.timeTextArray2.get(i);
			tempTimeText.time+=value;
		}
		syncValue+=value;
		((TextView)findViewById(R.id.txt_sync)).setText(getString(R.string.sync)+" : "+syncValue+"ms");
	}
	/**
	 * Event time of the last play/pause or speed-reset key; another press within 2 ms of it is
	 * ignored.
	 */
	long lastKeyEvent=0;	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		DLog.d("onKeyDown code="+keyCode+", Ev="+event);
		// Keys do what the on-screen controls do: up or 9 is faster, down or 3 slower, delete or
		// dot resets to 1.0, left or 4 goes back a line, right or 6 forward, space or enter plays
		// or pauses, home or 7 marks the line, end or 1 unmarks it, insert or 0 clears all marks.
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_PAGE_UP:
		case KeyEvent.KEYCODE_NUMPAD_9:
			if(speed<2) speed+=0.1f;
			if(tvSpeed!=null) tvSpeed.setText("x" + String.format("%.1f", speed));
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && videoViewMp!=null){
				videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
			}			
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_PAGE_DOWN:
		case KeyEvent.KEYCODE_NUMPAD_3:
			if(speed>0.3f) speed-=0.1f;
			if(tvSpeed!=null) tvSpeed.setText("x" + String.format("%.1f", speed));
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && videoViewMp!=null){
				videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
			}				
			return true;
		case KeyEvent.KEYCODE_FORWARD_DEL:
		case KeyEvent.KEYCODE_NUMPAD_DOT:
			if(event.getEventTime()-lastKeyEvent>2){
				speed=1.0f;
				if(tvSpeed!=null) tvSpeed.setText("x" + String.format("%.1f", speed));
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && videoViewMp!=null){
					videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
				}
			}
			lastKeyEvent=event.getEventTime();
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_NUMPAD_4:
			moveBackward(1);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_NUMPAD_6:
			moveForward();
			return true;
		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_ENTER:
			if(event.getEventTime()-lastKeyEvent>2){
				// The icon is chosen from the state before the toggle: a playing video gets the
				// play icon because the toggle below pauses it.
				if(videoView.isPlaying()){
					btnStartStop.setImageResource(R.drawable.ic_media_play_a);
				}else{
					btnStartStop.setImageResource(R.drawable.ic_media_pause_a);
				}
				startStopListener.onClick(null);
			}
			lastKeyEvent=event.getEventTime();
			return true;
		case KeyEvent.KEYCODE_MOVE_HOME:
		case KeyEvent.KEYCODE_NUMPAD_7:
			timeTextArray.get(Comm.curTextPos).isRepeat=true;
			btn_abrpt.setImageResource(R.drawable.abrpt_b);
			smiAdapter.notifyDataSetChanged();
			return true;
		case KeyEvent.KEYCODE_MOVE_END:
		case KeyEvent.KEYCODE_NUMPAD_1:
			timeTextArray.get(Comm.curTextPos).isRepeat=false;
			smiAdapter.notifyDataSetChanged();
			return true;
		case KeyEvent.KEYCODE_INSERT:
		case KeyEvent.KEYCODE_NUMPAD_0:
			for(int i=0;i<timeTextArray.size();i++) {
				if(timeTextArray.get(i).isRepeat) {
					for(int j=0;j<timeTextArray.size();j++) {
						timeTextArray.get(j).isRepeat=false;
					}
					btn_abrpt.setImageResource(R.drawable.abrpt_0);
					smiAdapter.notifyDataSetChanged();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is handled in stages. With the lock view up it only shows the clock panel; with the
		// sync panel open it closes that. Otherwise the first press shows a toast and opens a 2 s
		// window, and a second press within it leaves.
		if(findViewById(R.id.lock_screen).getVisibility()==View.VISIBLE){
			
			CharSequence sysTime = DateUtils.formatDateTime(MoviePlayActivity2.this.getBaseContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);					
			String sToday = sysTime.toString();
			if(currentDateTime != null){
				currentDateTime.setText(sToday);
			}
			infoLayout.setVisibility(View.VISIBLE);
			mHandler.postDelayed(pannelRunnable, 3000);
			return;
		}

		if((findViewById(R.id.sync_layout).isShown())){
			(findViewById(R.id.sync_layout)).setVisibility(View.GONE);
			return;
		}
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		if(!isTwoClickClose){
			toast = Toast.makeText(this, R.string.twoClickClose, Toast.LENGTH_SHORT);
			toast.show();
			isTwoClickClose = true;
			new CountDownTimer(2000, 1500){

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					isTwoClickClose = false;
				}
				
			}.start();
		}else{
			
			if(toast != null) toast.cancel();
			// With PLAY_MP3 on and the video playing, leaving hands playback to Mp3Service at the
			// current position before finishing.
			if(pref.getBoolean("PLAY_MP3", true) && videoView.isPlaying()) {
				startMp3Service();
				finish();
			}
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch(keyCode) {
		// The menu key release is swallowed only while the screen is locked; otherwise it falls
		// through to the default case.
		case KeyEvent.KEYCODE_MENU:
			if(findViewById(R.id.lock_screen).getVisibility()==View.VISIBLE){
				return true;
			}
		default:
			return super.onKeyUp(keyCode, event);
	    }
	}
	
	public void moveBackward(int nBackAdd)
	{
		isStudyingNow=true;
		isPlaying=true;
		mHandler.removeCallbacks(  mTimeRunnable );
		mHandler.removeCallbacks(  mTTSRunnable );
		if(nBackAdd == 0 && videoView.getCurrentPosition() - timeTextArray.get(Comm.curTextPos).time < 1000){
			nBackAdd = 1;
		}
		int nPos = Comm.curTextPos-nBackAdd;
		Comm.curTextPos = nPos;
		if(timeTextArray==Comm.timeTextArrayAll){
			if(nPos>=0){
				showTimeText();
			}
			nPos-=nBackAdd;
			Comm.curTextPos=nPos;
		}
				

		// Clamped so that stepping back from the start stays at index 0, the blank leading line.
		if(nPos<0) nPos=0;
		Comm.curTextPos = nPos;

		videoView.seekTo(timeTextArray.get(nPos).time);
		if(Comm.curTextPos<timeTextArray.size()-1)
		{
			mHandler.postDelayed(mTimeRunnable, 
					(long) ((timeTextArray.get(Comm.curTextPos+1).time - videoView.getCurrentPosition()) / speed) );
		}
		// Playback starts only if it was paused, after any recording or take playback is stopped.
		if(!videoView.isPlaying()){
			StopAllRecording();
			videoView.start();
		}
		curRepeat = Comm.getRepeatCount();
		// The list scrolls only when the line actually changed.
		if(nBackAdd>0)moveListViewtoCurrentPosition(true);
	}
	
	/**
	 * Advances one line and reschedules the line timer. Past the last line it instead jumps 10 s
	 * ahead, but only when that stays inside the video.
	 */
	public void moveForward()
	{
		isStudyingNow=true;
		isPlaying=true;
		mHandler.removeCallbacks(  mTimeRunnable );
		mHandler.removeCallbacks(  mTTSRunnable );
		int nPos = Comm.curTextPos+1;
		if(nPos<timeTextArray.size()) {
			Comm.curTextPos = nPos;
			videoView.seekTo(timeTextArray.get(nPos).time);
			
			if(Comm.curTextPos<timeTextArray.size()-1)
			{
				mHandler.postDelayed(mTimeRunnable, 
						(long) ((timeTextArray.get(Comm.curTextPos+1).time - videoView.getCurrentPosition()) / speed) );
			}
			
			moveListViewtoCurrentPosition(true);
			curRepeat = Comm.getRepeatCount();
		}else{
			int i=videoView.getCurrentPosition();
			i+=10000;

			if(i<videoView.getDuration())
				videoView.seekTo(i);
		}
		if(!videoView.isPlaying()){
			StopAllRecording();
			videoView.start();
		}

	}
	
	public void moveToNextLine()
	{

		if(ABRepeatHow ==1) {
			moveToNextLineNew();
			return;
		}
		
		if(full_list)
		{
			stopListener.onClick(null);
			return;
		}
		Comm.curTextPos++;
		if(Comm.abrpt_b>0 && Comm.abrpt_b < Comm.curTextPos) {
			Comm.curTextPos=Comm.abrpt_a;
			mHandler.removeCallbacks(  mTimeRunnable );
			videoView.pause();
			TimeText timeText=timeTextArray.get(Comm.abrpt_a);
			videoView.seekTo(timeText.time);				
			videoView.start();
		}
		
		// With BLANK_SKIP on, an empty line is passed over by moveForward, which steps once more
		// and seeks to the next line.
		if(Comm.blankSkip && timeTextArray.get(Comm.curTextPos).text.length()==0) {
			moveForward();
			return;
		}
		curRepeat = Comm.getRepeatCount();
		moveListViewtoCurrentPosition(true);
		if(Comm.curTextPos<timeTextArray.size()-1)
		{
			mHandler.postDelayed(mTimeRunnable, 
					(long) ((timeTextArray.get(Comm.curTextPos+1).time - videoView.getCurrentPosition()) / speed) );
		}
	}
	
	/**
	 * Looks for the next marked line, first after the current one and then from the start, which
	 * includes the current line itself, so a single marked line replays. If the mark is the very
	 * next line, playback continues without seeking. Example: with marks on 3 and 7, finishing 7
	 * seeks back to 3.
	 */
	public void moveToNextLineNew()
	{
		if(full_list)
		{
			stopListener.onClick(null);
			return;
		}
		boolean isFound=false;
		TimeText timeText=timeTextArray.get(Comm.curTextPos);

		// A marked line followed by a line of another class simply advances to that line.
		if(!timeText.isRepeat || Comm.curTextPos+1>=timeTextArray.size() ||
				timeTextArray.get(Comm.curTextPos+1).cls.equalsIgnoreCase(timeText.cls) ) {
			for(int i=Comm.curTextPos+1;i<timeTextArray.size();i++) {
				timeText=timeTextArray.get(i);
				if(timeText.isRepeat) {
					isFound=true;
					if(i>Comm.curTextPos+1) {
						videoView.seekTo(timeText.time);
						videoView.start();
					}
					Comm.curTextPos=i;
					break;
				}
			}
			
			if(!isFound){
				for(int i=0;i<=Comm.curTextPos;i++) {
					timeText=timeTextArray.get(i);
					if(timeText.isRepeat) {
						isFound=true;
						videoView.seekTo(timeText.time);
						videoView.start();
						Comm.curTextPos=i;
						break;
					}
				}				
			}
		}
		// A plain one-line step is taken when no mark was found or when the search was skipped.
		if(!isFound) Comm.curTextPos++;
					
		
		if(Comm.abrpt_b>0 && Comm.abrpt_b < Comm.curTextPos) {
			Comm.curTextPos=Comm.abrpt_a;
			mHandler.removeCallbacks(  mTimeRunnable );
			videoView.pause();
			timeText=timeTextArray.get(Comm.abrpt_a);
			videoView.seekTo(timeText.time);				
			videoView.start();
		}
		
		if(Comm.blankSkip && timeTextArray.get(Comm.curTextPos).text.length()==0) {
			moveForward();
			return;
		}
		curRepeat = Comm.getRepeatCount();
		moveListViewtoCurrentPosition(true);
		if(Comm.curTextPos<timeTextArray.size()-1)
		{
			mHandler.postDelayed(mTimeRunnable, 
					(long) ((timeTextArray.get(Comm.curTextPos+1).time - videoView.getCurrentPosition()) / speed) );
		}
	}

	
	/**
	 * Redraws the caption and the list highlight, then scrolls so the current line sits about
	 * three rows below the top. Smooth scrolling is used only when the line is within 10 rows of
	 * the last visible row. Nothing scrolls while autoScrollRockCount is positive or auto scroll
	 * is off.
	 */
	public void moveListViewtoCurrentPosition(boolean bSmooth)
	{
		if(!isScreenOn) return;
		showTimeText();
		smiAdapter.notifyDataSetChanged();
		if(!Comm.autoScroll) return;
		if(autoScrollRockCount > 0) {
			autoScrollRockCount--;
			return;
		}
		if(Comm.curTextPos < timeTextArray.size()-1)
		{
			if(bSmooth && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				int gap  = Math.abs(list.getLastVisiblePosition() - Comm.curTextPos);
				if(gap < 10) {
					list.smoothScrollToPosition(Comm.curTextPos+2);
				}else {
					list.setSelection(Comm.curTextPos-3);
				}
			}else{
				list.setSelection(Comm.curTextPos-3); 
			}
			
		}
	}
	
	/**
	 * Also updates the thin progress line. In single-class views the caption and its tag hold the
	 * masked and full text, in an order set by check_word. In the combined view each line goes to
	 * the text view of its class, leaving the other view's previous line in place.
	 */
	public void showTimeText()
	{
		if(progressLine!=null){
			progressLine.setMax(videoView.getDuration());	
			progressLine.setProgress(videoView.getCurrentPosition());
		}
		if(Comm.curTextPos >= timeTextArray.size()) {
			tvCurTimeText.setText(null);
			tvCurTimeText2.setText(null);
			return;
		}
		String text=timeTextArray.get(Comm.curTextPos).text;

		if(Comm.clsCaption<3){
			if(Comm.hide_word>0 && check_word) { 
					tvCurTimeText.setText(hideWordsNew(text));
					tvCurTimeText.setTag(text);
			}else{
				tvCurTimeText.setText(text);
				tvCurTimeText.setTag(hideWordsNew(text));
			}		
		}else{
			if(timeTextArray==Comm.timeTextArrayAll) {
				if(timeTextArray.get(Comm.curTextPos).cls.equals(Comm.clsList.get(0))){
					tvCurTimeText.setText(timeTextArray.get(Comm.curTextPos).text);				
				}else{
					tvCurTimeText2.setText(timeTextArray.get(Comm.curTextPos).text);					
				}
			}else{
				tvCurTimeText.setText(timeTextArray.get(Comm.curTextPos).text);
			}
		}
	}
	
	
	public String hideWordsNew(String org) 
	{
		if( Comm.hide_word == 0) return org;
		StringBuilder sb = new StringBuilder();
		boolean bReplace=false;
		int forcefulReplace=-1;
		for(int i=0;i<org.length();i++)
		{
			char c = org.charAt(i);
			if(" ,.-!?+\t\n\r\"[]()".indexOf(c) >= 0) 
			{
				if(forcefulReplace!=0){
					forcefulReplace=0;
					bReplace = false;	
				}
				sb.append(c);
			}else{ 
				if(forcefulReplace!=1){
					forcefulReplace=1;
					if(Comm.hide_word>ran.nextInt(10)) 
					bReplace = true;
					else bReplace = false;					
				}
				if(bReplace) 
				{
					if(c<256){
						sb.append("_");
					}else{
						sb.append("O");
					}
				}
				else { 
					sb.append(c);
				}
			}
		} 
		return sb.toString();
	}
	
	Random ran = new Random();
	int level = 5;
	
	/**
	 * Replays the current line from its start and counts the repeat. An empty line is moved past
	 * instead, and in the combined view so is a line shorter than one second.
	 */
	public void playAgainThisLine() {
		if(Comm.clsCaption==3){
			if(Comm.curTextPos<timeTextArray.size()-1) {
				delayTime = timeTextArray.get(Comm.curTextPos+1).time - timeTextArray.get(Comm.curTextPos).time;
			}
			if(delayTime<1000){
				curRepeat=0;
				moveToNextLine();
				return;
			}
		}
		if(timeTextArray.get(Comm.curTextPos).text.length()>0){
			videoView.pause();
			videoView.seekTo(timeTextArray.get(Comm.curTextPos).time);
			videoView.start();
			if(Comm.curTextPos<timeTextArray.size()-1)
			{
				mHandler.postDelayed(mTimeRunnable, 
						(long) ((timeTextArray.get(Comm.curTextPos+1).time - videoView.getCurrentPosition()) / speed) );
			}
			curRepeat++;
		}else{
			curRepeat=0;
			moveToNextLine();
		}
		
	}
	
	/**
	 * Pauses after a line for the shadowing step. tts_how decides what fills the pause: 0 silence
	 * as long as the line, 1 recording after 500 ms, 2 to 4 speaking the line at once, 5 speaking
	 * it after a silence as long as the line. Empty lines, and short lines in the combined view,
	 * move on at once.
	 */
	public void waitThisLine() {
		if(Comm.clsCaption==3){
			if(Comm.curTextPos<timeTextArray.size()-1) {
				delayTime = timeTextArray.get(Comm.curTextPos+1).time - timeTextArray.get(Comm.curTextPos).time;
			}
			if(delayTime<1000){
				moveToNextLine();
				isPlaying=true;
				return;
			}
		}
		if(timeTextArray.get(Comm.curTextPos).text.length()>0){
			isPlaying=false;
			videoView.pause();
			if(Comm.curTextPos<timeTextArray.size()-1) {
				delayTime = timeTextArray.get(Comm.curTextPos+1).time - timeTextArray.get(Comm.curTextPos).time;
			}
			if(delayTime<=0)return;
			
			if(Comm.tts_how==0){
				mHandler.postDelayed(mTimeRunnable, delayTime);
			}else if(Comm.tts_how>=1){
				if(mTts!=null) mTts.stop();
				if(Comm.tts_how==1){
					mHandler.postDelayed( mRecordRunnableNew, 500);
				}else if(Comm.tts_how==2){
					mHandler.post(mTTSRunnable);
				}else if(Comm.tts_how==3){
					mHandler.post(mTTSRunnable);
				}else if(Comm.tts_how==4){
					mHandler.post(mTTSRunnable);
				}else if(Comm.tts_how==5){
					mHandler.removeCallbacks(mTTSRunnable);
					mHandler.postDelayed(mTTSRunnable, delayTime);
				}
			}
		}else{
			moveToNextLine();
			isPlaying=true;
		}		
	}
	
	/**
	 * Loads the study-mode preferences into Comm: repeat count (default -1), shadowing (default
	 * on), TTS mode (default 1), recording length in percent of the line (default 120) and
	 * hide-word level (default 4).
	 */
	public void setStudyMode(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		Comm.repeatCount = Integer.parseInt(pref.getString("REPEAT_COUNT","-1"));
		Comm.isRepeatAfterMe = pref.getBoolean("SHADOWING",true);
		Comm.tts_how=pref.getInt("TTS_HOW", 1);
		Comm.rec_time=pref.getInt("REC_TIME", 120);
		Comm.hide_word=Integer.parseInt(pref.getString("HIDE_WORD","4"));
		show_checkbtn = pref.getBoolean("CHECKBTN_SHOW", true);
	}
	

	/**
	 * Speaks the current line with QUEUE_FLUSH after removing brackets, asterisks, ellipses and a
	 * dash in the first two characters. Mode 2 then records after 1.2 times delayTime plus 500 ms,
	 * mode 3 moves on after 1.2 times, and other modes after twice. Example: a 2000 ms line in
	 * mode 3 moves on after 2400 ms.
	 */
	Runnable mTTSRunnable = new Runnable() {
		
		@Override
		public void run() {
			String s=timeTextArray.get(Comm.curTextPos).text;

			//remove small hyphen
			if(s.indexOf("-")>=0 && s.indexOf("-")<2) s=s.replaceFirst("-", "");
			s=s.replace("[", " ");
			s=s.replace("]", " ");
			s=s.replace("*", " ");
			s=s.replace("...", " ");

			if(mTts!=null)mTts.speak(s, TextToSpeech.QUEUE_FLUSH, null);
			
			mHandler.removeCallbacks(  mTimeRunnable );
			if(Comm.tts_how==2){
				mHandler.postDelayed( mRecordRunnableNew, (long) (delayTime*1.2+500));				
			}else if(Comm.tts_how==3){
				mHandler.postDelayed( mTimeRunnable, (long) (delayTime*1.2));
				
			}else{
				mHandler.postDelayed( mTimeRunnable, delayTime*2);				
			}
		}
	};

	MediaRecorder recorder;
	Boolean isRecordReady = false;
	/**
	 * Each take overwrites this single file; RecordPrepare creates its folder on first use.
	 */
	private String redordingFile = Environment.getExternalStorageDirectory()+"/.MePlayer_Movie_record/meplay_recording.amr";
	/**
	 * Player reused for every take; it is reset before each playback and released in onDestroy.
	 */
	public MediaPlayer mp3p = new MediaPlayer();
	boolean canRecord = false;
	
	/**
	 * Starts a take and schedules its playback. The take lasts rec_time percent of the line plus
	 * 300 ms, at least 2000 ms, and delayTime becomes that length. Example: a 3000 ms line at 120
	 * records for 3900 ms. Without permission it asks and returns; a refusal sets tts_how to 0.
	 */
	Runnable mRecordRunnableNew = new Runnable() {
		@Override
		public void run() {
			if(canRecord == false){
				PermissionListener permissionlistener = new PermissionListener() {
						@Override
						public void onPermissionGranted() {
							canRecord = true;
						}

						@Override
						public void onPermissionDenied(ArrayList<String> deniedPermissions) {
							Toast.makeText(getApplicationContext(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
							ImageView btn_afterme=(ImageView)findViewById(R.id.btn_afterme);
							Comm.tts_how = 0;
						}

				};
				new TedPermission(getApplicationContext())
				.setPermissionListener(permissionlistener)
				.setRationaleMessage(getString(R.string.rec_permission_message))
				.setDeniedMessage(getString(R.string.denied_message))
				.setGotoSettingButtonText(getString(R.string.setting))
				.setPermissions(Manifest.permission.RECORD_AUDIO)
				.check();
				
				return;
			}
			RecordStart();
			findViewById(R.id.record).setVisibility(View.VISIBLE);
			if(delayTime>0 && delayTime<10000) {
				// Only lines longer than 0 and shorter than 10 s add to study time here.
				Comm.updateStudyTime(Comm.videoPath, delayTime);
			}
			delayTime=delayTime*Comm.rec_time/100+300;
			if(delayTime<2000) delayTime = 2000;
			mHandler.postDelayed( mRecordPlayRunnable, delayTime);
		}
	};
	
	/**
	 * Raises the music volume by record_play_gain, keeping the old level in preAudioVolume, then
	 * stops the recorder and plays the take. mTimeRunnable runs after the take length plus 200 ms
	 * and restores the volume.
	 */
	Runnable mRecordPlayRunnable = new Runnable() {

		@Override
		public void run() {
			preAudioVolume=audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			if(preAudioVolume>0){
				
				audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC,preAudioVolume+record_play_gain,0);
			}
			RecordStopAndPlay();
			if(isStudyingNow) {
				mHandler.postDelayed( mTimeRunnable,delayTime + 200);
			}
		}
	};

	// Runs at the end of each subtitle line: tracks study time, then repeats, waits or advances.
	Runnable mTimeRunnable = new Runnable() {

		@Override
		public void run() {
			// Adds the time played within this line to studyTime, except when this run comes
			// within 400 ms of the previous check.
			if(Comm.curTextPos<=timeTextArray.size()-1){
				if(System.currentTimeMillis()-lastCheckTime>400){
					studyTime+=videoView.getCurrentPosition()-timeTextArray.get(Comm.curTextPos).time;
				}
				lastCheckTime=System.currentTimeMillis();
			}
			if(studyTime>5000){
				Comm.updateStudyTime(Comm.videoPath, studyTime);
				studyTime=0;
			}
			if(preAudioVolume>0){
				audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC,preAudioVolume,0);
				preAudioVolume=0;
			}
			// If the next line is still more than 100 ms of media time away, the runnable posts
			// itself again for that remainder instead of acting early.
			if(Comm.curTextPos<timeTextArray.size()-1){
				int remain=timeTextArray.get(Comm.curTextPos+1).time - videoView.getCurrentPosition();
				if(remain>100){
					mHandler.postDelayed(mTimeRunnable, remain);
					return;
				}
			}
			// The decision runs in order. In shadowing mode the play phase goes to waitThisLine,
			// and the wait phase falls through. Next, the line replays while curRepeat is below
			// repeatCount. Otherwise playback resumes and moves to the next line; a repeatCount of
			// -1 never replays.
			if(Comm.isRepeatAfterMe){
				if(isPlaying){
					waitThisLine();
					return;
				}
				isPlaying=true;
			}
			if(curRepeat<Comm.repeatCount){
				playAgainThisLine();
				return;
			}
			videoView.start();
			curRepeat=0;
			moveToNextLine();
		}
	};

	/**
	 * Once-a-second ticker for the seek bar and time label. It posts itself again until removed,
	 * and counts down the scroll suspension set by list touches.
	 */
	Runnable mProgressRunnable = new Runnable() {
		
		@Override
		public void run() {
			autoScrollRockCount--;
			if(autoScrollRockCount<=0){
				list.setFastScrollEnabled(false);
			}
			progress.setProgress(videoView.getCurrentPosition());
			mHandler.postDelayed(this, 1000);
			((TextView)findViewById(R.id.curtime)).setText(
					Comm.getDuration(videoView.getCurrentPosition()/1000));
		}
	};

	
	/**
	 * Auto-hide for the control and info panels, posted with a delay after each interaction; the
	 * all-hide variant also hides the video controls.
	 */
	Runnable pannelRunnable = new Runnable() {
		
		@Override
		public void run() {
			layoutControl.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);
			hideSystemUI();
		}
	};

	Runnable pannelRunnableAllHide = new Runnable() {
		
		@Override
		public void run() {
			layoutControl.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);
			layoutVideoCtrl.setVisibility(View.INVISIBLE);
			hideSystemUI();
		}
	};

	/**
	 * The play/pause toggle, chosen by isStudyingNow rather than the player's own state. Pausing
	 * cancels the line timer and shows the video controls. Resuming stops any recording or take
	 * playback and restarts the timer for the time left in the line.
	 */
	View.OnClickListener startStopListener = new OnClickListener() {

		@Override
		public void onClick(View v)
		{
			if(isStudyingNow) {
				layoutVideoCtrl.setVisibility(View.VISIBLE);
				mHandler.removeCallbacks(  mTimeRunnable );
				videoView.pause();
				
				isStudyingNow=false;
			}else{
				StopAllRecording();
				layoutVideoCtrl.setVisibility(View.INVISIBLE);
				videoView.start();
				if(Comm.curTextPos<timeTextArray.size()-1)
				{
					mHandler.postDelayed(mTimeRunnable, 
							(long) ((timeTextArray.get(Comm.curTextPos+1).time - videoView.getCurrentPosition()) / speed) );
				}
				isStudyingNow=true;
				hideSystemUI();
			}
		}
	};
	
	/**
	 * Unconditional pause, used before dialogs and lookups; unlike startStopListener it never
	 * starts playback, and any exception inside is ignored.
	 */
	View.OnClickListener stopListener = new OnClickListener() {

		@Override
		public void onClick(View v)
		{

			try{
				if(layoutVideoCtrl!=null)layoutVideoCtrl.setVisibility(View.VISIBLE);
				mHandler.removeCallbacks(  mTimeRunnable );
				videoView.pause();
				isStudyingNow=false;
				smiAdapter.notifyDataSetChanged();
			}catch(Exception e)
			{
				
			}
			
		}
	};
	
	/**
	 * Scroll distance gathered since the last adjustment; every 15 px step changes the volume by
	 * one or the brightness by 5 percent and resets both totals.
	 */
	float countY=0;
	float countX=0;
	/**
	 * Active only when USE_GESTURE is on, through onTouchEvent. Vertical drags change the music
	 * volume; horizontal drags change the window brightness, which is saved as BRIGHTNESS for the
	 * next start.
	 */
	GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			changeingVolume=false;
			
			return true;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			
			countY+=distanceY;
			countX+=distanceX;

			// The very first scroll callback of a gesture, while the totals still equal its own
			// distances, is ignored.
			if(changeingVolume==false && countY== distanceY && countX== distanceX) return false;
		    // Below 30 px of combined travel the gesture does nothing.
		    if(Math.abs(countY)+Math.abs(countX) < 30) return false;
			
			if(Math.abs(countY)>Math.abs(countX)) {
				// distanceY is positive when the finger moves up, so up raises the volume;
				// distanceX is positive when it moves left, so a rightward drag (negative total)
				// brightens.
				if(countY>15) {
					changeingVolume=true;
					audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC)+1,0);
					countY=0;
					countX=0;
					((TextView)findViewById(R.id.volume)).setText(getString(R.string.volume)+" : "+audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC));
					((TextView)findViewById(R.id.volume)).setVisibility(View.VISIBLE);
				}else if(countY<-15) {
					changeingVolume=true;
					audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC)-1,0);
					countY=0;
					countX=0;
					((TextView)findViewById(R.id.volume)).setText(getString(R.string.volume)+" : "+audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC));
					((TextView)findViewById(R.id.volume)).setVisibility(View.VISIBLE);
				}
			}else{
				android.view.Window mywindow = getWindow();
				android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
				// A negative screenBrightness means the system default, and is treated as 50
				// percent before adjusting.
				if(lp.screenBrightness<0) lp.screenBrightness =0.5f;
				
				if(countX<-15) {
					changeingVolume=true;
					lp.screenBrightness+=0.05f;
					if(lp.screenBrightness>1) lp.screenBrightness=1;
					mywindow.setAttributes(lp);

					countX=0;
					countY=0;
					((TextView)findViewById(R.id.volume)).setText(getString(R.string.brightness)+" : "+(int)(lp.screenBrightness*100)+"%");
					((TextView)findViewById(R.id.volume)).setVisibility(View.VISIBLE);

				}else if(countX>15) {
					changeingVolume=true;
					lp.screenBrightness-=0.05f;
					// Brightness is kept between 5 and 100 percent.
					if(lp.screenBrightness<0.05) lp.screenBrightness=0.05f;
					mywindow.setAttributes(lp);

					countX=0;
					countY=0;
					((TextView)findViewById(R.id.volume)).setText(getString(R.string.brightness)+" : "+(int)(lp.screenBrightness*100)+"%");
					((TextView)findViewById(R.id.volume)).setVisibility(View.VISIBLE);

				}
				
				SharedPreferences pref = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);				
				Editor editor = pref.edit();
				editor.putFloat("BRIGHTNESS", lp.screenBrightness);
				editor.commit();
				
			}
			
			
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
	    	countY=0;
	    	countX=0;
			return true;
		}
	};
	
	/**
	 * Creates the hidden recording folder with a .nomedia entry on first use, then prepares a
	 * microphone recorder with the default format and encoder, writing to redordingFile.
	 */
	void RecordPrepare() {
		File f = new File(Environment.getExternalStorageDirectory()+"/.MePlayer_Movie_record");
		if (!f.exists()) {
			f.mkdir();
			File f2 = new File(f.getPath()+"/.nomedia");
			if(!f2.exists()){
				f2.mkdir();
			}
		}
		
		try{
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			recorder.setOutputFile(redordingFile);
			recorder.prepare();
			isRecordReady = true;
		}catch(IllegalStateException e){
			Log.d(TAG, "IllegalStateError");
			recorder.release();
			e.printStackTrace();
		} catch (IOException e) {
			Log.d(TAG, "IllegalStateError");
			recorder.release();
			e.printStackTrace();
		}
	}

	/**
	 * A fresh recorder is prepared for each take and started; when Comm.vibrate is on, an 80 ms
	 * vibration cues the user.
	 */
	void RecordStart(){
		try{
			RecordPrepare();
			recorder.start();
		}catch(IllegalStateException e){
			e.printStackTrace();
			isRecordReady = false;
		}
		if (Comm.vibrate)
		try{
			((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(80);
		}catch(Exception e){}
	}

	/**
	 * The recorder is stopped and released before the file is read, then the take plays through
	 * mp3p; any failure just leaves the take unplayed.
	 */
	void RecordStopAndPlay(){
		findViewById(R.id.record).setVisibility(View.GONE);
		try{
			recorder.stop();		  
			recorder.release();
			recorder = null;
			mp3p.reset();
			mp3p.setDataSource(redordingFile);
			mp3p.prepare();
			mp3p.start();
		}catch (IllegalArgumentException e){
			e.printStackTrace();
		}catch(IllegalStateException e){
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Pending record and playback steps are cancelled first, so a half-finished shadowing step
	 * cannot continue. Then the take player and any active recorder stop, and illegal-state errors
	 * from objects already stopped are ignored.
	 */
	void StopAllRecording(){
		mHandler.removeCallbacks(mRecordPlayRunnable);
		mHandler.removeCallbacks(mRecordRunnableNew);
		findViewById(R.id.record).setVisibility(View.GONE);
		
		try{
			if(mp3p!=null) mp3p.stop();
		}catch(IllegalStateException e){
		}
		
		try{
			if(recorder!=null){
				recorder.stop();		  
				recorder.release(); 
				recorder = null;
			}
		}catch(IllegalStateException e){
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Runs when the user leaves, for example with Home: it pauses and sets byHomeButton, so
	 * onPrepared and onResume keep the player paused.
	 */
	@Override
	protected void onUserLeaveHint(){
		mHandler.removeCallbacks(  mProgressRunnable );
		stopListener.onClick(null);
		byHomeButton=true;
		
		super.onUserLeaveHint();
	}
	
	/**
	 * Flushes study time over 3 s and restores a raised volume. Recordings are stopped only while
	 * the screen is on, so turning the screen off leaves a shadowing step running.
	 */
	@Override
	protected void onPause()
	{
		DLog.d("MovePlayActivity onPause");
		if(studyTime>3000){
			Comm.updateStudyTime(Comm.videoPath, studyTime);
			studyTime=0;
			lastCheckTime=System.currentTimeMillis();
		}
		PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
		isScreenOn=true;
		if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.KITKAT_WATCH){
			isScreenOn=pm.isInteractive();
		}else{
			isScreenOn= pm.isScreenOn();
		}

		DLog.d("MovePlayActivity isScreenOn="+isScreenOn);

		if(isScreenOn){
			StopAllRecording();
		}
		
		if(preAudioVolume>0){
			audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC,preAudioVolume,0);
		}
		
		super.onPause();
	}

	/**
	 * The resume point saved is the start of the current line, not the exact video position. A
	 * current line at index 0 or below removes the entry, so the next start begins at the top. The
	 * sync total and speed are stored too.
	 */
	void saveForStop() {
		mHandler.removeCallbacks(  mTimeRunnable );
		mHandler.removeCallbacks(  mProgressRunnable );
		SharedPreferences	pref = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);
		Editor editor = pref.edit();
		if(Comm.curTextPos <=0 ){
			editor.remove(Comm.videoPath);	
		}else{
			Comm.lastVideoPos=timeTextArray.get(Comm.curTextPos).time;
			editor.putInt(Comm.videoPath,Comm.lastVideoPos);
		}
		editor.putInt(Comm.videoPath+".SYNC",syncValue);
		editor.putFloat("SPEED", speed);

		editor.commit();
	}	
	
	@Override
	protected void onStop()
	{
		DLog.d("MovePlayActivity onStop");
		PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
		isScreenOn=true;
		if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.KITKAT_WATCH){
			isScreenOn=pm.isInteractive();
		}else{
			isScreenOn= pm.isScreenOn();
		}
		
		DLog.d("MovePlayActivity isScreenOn="+isScreenOn);

		// Saves only while the screen is on; a stop caused by the screen turning off saves
		// nothing.
		if(isScreenOn){
			saveForStop();
		}
		
		
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{

		Log.d(TAG, "MoviePlayActivity onDestroy");
		if(mTts!=null){
			mTts.shutdown();
		}
		// Only the instance still registered as current unregisters the media button receiver,
		// since a newer instance may already own it. Each instance unregisters its own headset
		// receiver.
		if(m_moviePlayActivity ==this) {
			m_moviePlayActivity = null;
			unregisterRemoteControl();
		}else if(receiverACTION_HEADSET_PLUG!=null) unregisterReceiver(receiverACTION_HEADSET_PLUG);
		TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		try {
			tm.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {

		}		
		mp3p.release();
		super.onDestroy();
	}	

	/**
	 * Registers the remote-control receivers again and reloads the display and study preferences.
	 * If the video is still playing, the line timer restarts one second out; after Home it goes
	 * back to the start of the line and stays paused.
	 */
	@Override
	protected void onResume()
	{
		Log.d(TAG, "MovePlayActivity onResume");
		isScreenOn=true;
		if(mTts!=null) mTts.stop();
		
		m_moviePlayActivity = this;
		mRemoteControlResponder = new ComponentName(getPackageName(),
                RemoteControlReceiver.class.getName());
        initializeRemoteControlRegistrationMethods();
        registerRemoteControl();
        

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		textSizePort=Integer.parseInt(pref.getString("FONT_SIZE_PORT", "18"));
		tvCurTimeText.setTextSize(textSizePort);
		tvCurTimeText2.setTextSize(textSizePort);
		if(pref.getBoolean("SHOW_SUB_CONTROL", false)){
			findViewById(R.id.video_ctrl2).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.video_ctrl2).setVisibility(View.GONE);
		}
		if(pref.getBoolean("USE_SUBTITLE_BACKGROUND", false)){
			tvCurTimeText2.setBackgroundColor(0x77000000);
		}else{
			tvCurTimeText2.setBackgroundColor(0x00000000);
		}
			
		
		use_gesture = pref.getBoolean("USE_GESTURE", false);
		Comm.blankSkip = pref.getBoolean("BLANK_SKIP", false);
		Comm.autoScroll = pref.getBoolean("AUTO_SCROLL", true);
		Comm.vibrate=pref.getBoolean("VIBRATE", true);
		show_checkbtn=pref.getBoolean("CHECKBTN_SHOW", true);
		// Portrait always allows the check button, whatever CHECKBTN_SHOW says.
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			show_checkbtn=true;
		}
		
		// LIST_BACK_COLOR 0 picks the light palette and any other value the dark one; SmiAdapter
		// reads these colors on every row.
		int nListBackColor=Integer.parseInt(pref.getString("LIST_BACK_COLOR", "0"));
		if(nListBackColor==0){
			colorTxtNomal = 0xff555555;
			colorTxtCurrent = 0xff222222;
			colorListBack=0xffffffff;
			colorListBackCurrent=0xfff0f0e0;
		}else{
			colorTxtNomal = 0xffaaaaaa;
			colorTxtCurrent = 0xffbbbbbb;
			colorListBack=0xff000000;
			colorListBackCurrent=0xff303030;
		}
		
		record_play_gain=Integer.parseInt(pref.getString("RECORD_VOLUME","0"));
		
		ABRepeatHow = Integer.parseInt(pref.getString("ABRepeatHow","1"));
		ImageView Check = (ImageView)findViewById(R.id.btn_check);
		if(Comm.hide_word==0){
			Check.setVisibility(View.GONE);
			show_checkbtn = false;
		}else{
			Check.setVisibility(View.VISIBLE);
			if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
				if(!show_checkbtn) {
					Check.setImageBitmap(null);
				}else{
					Check.setImageResource(R.drawable.btn_check_on);
				}				
			}
		}
		if(Comm.clsCaption>=3) Check.setVisibility(View.GONE);

		mHandler.removeCallbacks(  mTimeRunnable );
		mHandler.removeCallbacks(mProgressRunnable);
		if(videoView!=null){
			moveListViewtoCurrentPosition(false);
			if(videoView.isPlaying()){
				mHandler.postDelayed(mTimeRunnable, 1000);
			}else if(byHomeButton){
				moveBackward(0);
				stopListener.onClick(null);
			}
		}
		byHomeButton=false;
		
		
		super.onResume();
		Log.d(TAG, "MovePlayActivity onResume End");
	}	
	
	/**
	 * Takes playback back from the background audio player. If Comm.mp is playing this same video,
	 * its position becomes the resume point; it is stopped and released, its notification
	 * cancelled, and the background and popup services stopped. A SecurityException from the
	 * call-state listener is ignored.
	 */
	@Override
	protected void onStart()
	{
		Log.d(TAG, "onStart start");
		isScreenOn=true;
		if(Comm.mp!=null){
			if(Comm.mp.isPlaying()) {
				
				if(Comm.mp3Path.equals(Comm.videoPath))
				{
					Comm.lastVideoPos = Comm.mp.getCurrentPosition();
				}
				
				Comm.mp.stop();

				Comm.mp.release();
			}				
		}
		Comm.mp=null;
		Comm.mp3Path="";
		
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(Comm.ID_NOTI_PLAYMP3);
		stopService(new Intent(this, Mp3Service .class));		
		stopService(new Intent(this, PopupPlayService.class));
		stopService(new Intent(this, PopupPlayServiceNoCaption.class));
		
		((TextView)findViewById(R.id.curtime)).setText(Comm.getDuration(videoView.getCurrentPosition()/1000));
		((TextView)findViewById(R.id.duration)).setText(Comm.getDuration(Comm.duration/1000));
		
		mHandler.postDelayed(pannelRunnable, 5000);
		TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		try {
			tm.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e) {

		}
		super.onStart();
	}	
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The position is saved first, so any dialog or activity opened from the menu can resume
		// there.
		Comm.lastVideoPos=videoView.getCurrentPosition();
	    switch (item.getItemId()) {
	        case R.id.bookmark:
	    		bookMark();
	            return true;
	        case R.id.sel_subtitle:
				// Opens a file picker in the video's folder and loads the chosen subtitle file
				// through loadSubtitle.
				FileDialog	dlg = new FileDialog(this);
				File f = new File(Comm.videoPath);
				if(f.isFile()) {
					dlg.mCurrentPath=f.getParent(); 
				}
				dlg.setOnDismissListener(new OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						FileDialog dd=((FileDialog)dialog);
					    if(dd.selectedFilePath!=null)
					    {
					    	loadSubtitle(dd.selectedFilePath);
					    }
					}
				});
				dlg.show();
	            return true;
	        case R.id.full_list:
	        	// Toggles between a 1 px tall video, which also makes line advance pause, and a
	        	// full-width video of wrapped height.
	        	LayoutParams lp = videoView.getLayoutParams();
	        	Log.d(TAG, "h, w="+lp.height+","+lp.width);
	        	if(lp.height>1) {
	        		lp.height = 1;		        		
	        		videoView.setLayoutParams(lp);
	        		item.setTitle(R.string.show_video);
	        		full_list = true;
	        		
	        	}else{
	        		lp.height = LayoutParams.WRAP_CONTENT;		        		
	        		lp.width = LayoutParams.MATCH_PARENT;
	        		videoView.setLayoutParams(lp);
	        		item.setTitle(R.string.hide_video);
	        		full_list = false;
	        	}		        	
	            return true;
	        case R.id.dictionary:
	        	Intent i=new Intent(this,DictHistoryActivity.class);
				i.putExtra("FROM_PLAY",1);
				startActivity(i);
	            return true;
	        case R.id.config:
	            i = new Intent(this,
	                    ConfigActivity.class);
	    		i.putExtra("SCREEN_ORIENTATION", this.getResources().getConfiguration().orientation);
	    		i.putExtra("FROM_PLAY",1);
	    		startActivity(i);			        	
	            return true;
	        case R.id.hide_word:
	        	// The list index maps to level which*2, so the selectable levels are even; the
	        	// check button shows only for a nonzero level.
	        	new AlertDialog.Builder(this)
	        	.setTitle(R.string.hide_word)
	        	.setSingleChoiceItems(R.array.sel_hide_word, 
	        			Comm.hide_word/2, 
	            		new DialogInterface.OnClickListener() {
	            		@Override
	                	public void onClick(DialogInterface dialog, int which) {
	            			dialog.dismiss();
	            			Comm.hide_word=which*2;
	            			SharedPreferences	pref = PreferenceManager.getDefaultSharedPreferences(MoviePlayActivity2.this);
	            			Editor	editor2 = pref.edit();
	            			editor2.putString("HIDE_WORD", String.valueOf(Comm.hide_word));
	            			editor2.commit();
	            			ImageView Check = (ImageView)findViewById(R.id.btn_check);
	            			if(Comm.hide_word==0){
	            				Check.setVisibility(View.GONE);
	            			}else{
	            				Check.setVisibility(View.VISIBLE);
	            			}
	            			smiAdapter.notifyDataSetChanged();
					}
				})
				.create().show();
	        	return true;
	        case R.id.sync:
	        	((TextView)findViewById(R.id.txt_sync)).setText(getString(R.string.sync)+" : "+syncValue+"ms");
				(findViewById(R.id.sync_layout)).setVisibility(View.VISIBLE);
	            return true;
	        case R.id.tts:
				showDialog(DIALOG_SET_TTS);
	            return true;
	        case R.id.playback_speed:
	        	// Showing or hiding the speed controls is saved as SHOW_SPEEDCTRL; below Android M
	        	// only a toast appears.
	        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	        		View v = findViewById(R.id.speed_ctrl);
	        		Editor editor = PreferenceManager.getDefaultSharedPreferences(MoviePlayActivity2.this).edit();
	        		if(v.getVisibility()==View.VISIBLE){
	        			v.setVisibility(View.GONE);
	        			editor.putBoolean("SHOW_SPEEDCTRL", false);
	        			editor.commit();
	        		}else{
	        			v.setVisibility(View.VISIBLE);
	        			findViewById(R.id.speed_plus).setVisibility(View.VISIBLE);	
	        			findViewById(R.id.speed_slow).setVisibility(View.VISIBLE);
	        			editor.putBoolean("SHOW_SPEEDCTRL", true);
	        			editor.commit();
	        		}		        		
	        	}else{
	        		if(toast!=null) toast.cancel();
	        		toast=Toast.makeText(this, "Available with Android 6.0 or above", Toast.LENGTH_SHORT);
	        		toast.show();
	        	}
	            break;
	        case R.id.studymode:
	        	// Calling onResume again applies the freshly loaded study preferences to the
	        	// screen at once.
	        	setStudyMode();
	        	this.onResume();
	        	setRepeatButtonImage();
	    		final ImageView btn_afterme = (ImageView)findViewById(R.id.btn_afterme);
	    		if(Comm.isRepeatAfterMe) {
	    			btn_afterme.setImageResource(R.drawable.rptafter_on);
	    		}else{
	    			btn_afterme.setImageResource(R.drawable.rptafter_off);
	    		}
	        	return true;
	        default:
	        	break;
	    }
		return false;
	}
	@Override	
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Every managed dialog pauses playback and saves the position. The dictionary and back
		// dialogs are removed, so the next showDialog builds them again from current text.
		this.stopListener.onClick(null);
		Comm.lastVideoPos=videoView.getCurrentPosition();
		mHandler.removeCallbacks(mTimeRunnable);
		switch (id) { 
        case DIALOG_RPT_CNT_CHOICE: 
            break;
       
        case SEARCH_DICTIONARY: 
        	removeDialog(SEARCH_DICTIONARY); 
            break;

	        case DIALOG_KEY_BACK: 
	        	removeDialog(DIALOG_KEY_BACK);
	        	break;
        }
		super.onPrepareDialog(id, dialog);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        
    	Dialog dialog = null;
        
        switch (id) { 
        case DIALOG_RPT_CNT_CHOICE: 
        	// Preselects the entry whose value in rpt_count_value_int equals Comm.repeatCount, and
        	// index 3 when none does.
        	int pos=3;
			for(int i=0;i<getResources().getIntArray(R.array.rpt_count_value_int).length;i++) {
				if(Comm.repeatCount==getResources().getIntArray(R.array.rpt_count_value_int)[i]) {
					pos=i;
					break;
				}
			}
			Log.d(TAG, "rpt count="+Comm.repeatCount);
        	
			dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.rpt_count)
            .setSingleChoiceItems(R.array.select_dialog_items2, 
            		pos, 
            		new DialogInterface.OnClickListener() {
            		@Override
                	public void onClick(DialogInterface dialog, int which) {
            			Comm.repeatCount = getResources().getIntArray(R.array.rpt_count_value_int)[which];
            			Log.d(TAG, "rpt count="+Comm.repeatCount);
            			dialog.dismiss();
            			setRepeatButtonImage();
    					startStopListener.onClick(null);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startStopListener.onClick(null);
					}
				})
            .create();
            break; 
        case SEARCH_DICTIONARY: 
        	
        	// Splits the line into words on spaces and punctuation after dropping "- " dialogue
        	// dashes; picking a word opens the dictionary with that word and the line as its
        	// example.
        	StringTokenizer token2 = new StringTokenizer(curTextForDictionary.replace("- ", ""), " ,_[]().!?+*@#$%^&*\t\n\r\"");
            final String[] token = new String[token2.countTokens()];
            int k=0;
            while (token2.hasMoreTokens()) {
            	token[k++] = token2.nextToken();
            }
            
        	dialog = new AlertDialog.Builder(MoviePlayActivity2.this)
            .setTitle(R.string.search_dictionary)
            .setSingleChoiceItems(token, -1,
            		new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int which) {
	                		Intent i = new Intent(MoviePlayActivity2.this, DictionaryActivity.class);
	                		i.putExtra("SCREEN_ORIENTATION",MoviePlayActivity2.this.getResources().getConfiguration().orientation);
	                		Comm.addNewWord(token[which], curTextForDictionary);
	                		startActivity(i);
	                		fromDictionaryActivity=true;
					}
				})
            .setPositiveButton(R.string.search_all, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Example: the tokens of "Hello, world!" are joined into "Hello world " with a
					// trailing space.
					curTextForDictionary = "";
					for (int i = 0; i < token.length; i++) {
						curTextForDictionary += token[i];
						curTextForDictionary += " ";
					}
					Intent i = new Intent(
									MoviePlayActivity2.this,
									DictionaryActivity.class);
					i.putExtra("SCREEN_ORIENTATION",MoviePlayActivity2.this.getResources().getConfiguration().orientation);
                    Comm.addNewWord(curTextForDictionary, "");
					startActivity(i);
					
				}
			}) 
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startStopListener.onClick(null);
				}
			})
            .create();
        	break;
       
        case DIALOG_KEY_BACK: 
        	stopListener.onClick(null);
        	dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.want_to_exit)
                .setMessage(R.string.click_soundplay_btn)
                .setPositiveButton(R.string.alert_dialog_ok, 
						new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				                finish();
				            }
				       }
	      			)
                .setNeutralButton(R.string.play_sound, 
                		new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	mHandler.removeCallbacks(mTimeRunnable);
				            	mHandler.removeCallbacks(mProgressRunnable);
				            	Comm.lastVideoPos=videoView.getCurrentPosition();
				                finish();
				                startMp3Service();				                
				                
				            }
				       }
	      			)
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startStopListener.onClick(null);
					}
				})
                .create();
        	break;

        case DIALOG_CAPTION_CLASS_CHOICE: 
            // The choices are each class, then All, then hide; index clsList.size()+1 is the hide
            // entry that changeCaption recognizes.
            final String[] caption_class = new String[Comm.clsList.size()+2];
            for(int k2=0;k2<Comm.clsList.size();k2++) caption_class[k2]=Comm.clsList.get(k2);
            caption_class[Comm.clsList.size()]="All";
            caption_class[Comm.clsList.size()+1]=getString(R.string.hide_caption);
        	dialog = new AlertDialog.Builder(MoviePlayActivity2.this)
            .setTitle(R.string.select_caption_dlg)
            .setSingleChoiceItems(caption_class, Comm.caption_class, 
            		new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int which) {
	                		dialog.dismiss();
	                		changeCaption(which);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startStopListener.onClick(null);
					}
				})
            .create();
        	break;

        case DIALOG_SET_TTS: 
        	dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.tts_setting_title)
            .setSingleChoiceItems(R.array.sel_tts, 
            		Comm.tts_how, 
            		new DialogInterface.OnClickListener() {
            		@Override
                	public void onClick(DialogInterface dialog, int which) {
            			dialog.dismiss();
            			// Stored as TTS_HOW; waitThisLine uses it from the next pause on.
            			Comm.tts_how=which;
            			startStopListener.onClick(null);
    					SharedPreferences	pref = PreferenceManager.getDefaultSharedPreferences(MoviePlayActivity2.this);
    					Editor	editor2 = pref.edit();
    					editor2.putInt("TTS_HOW", which);
    					editor2.commit();
					}
				})
            .create();
        	break;
        default:
            dialog = null;
        }
        return dialog;
    }
    /**
     * Hands playback to Mp3Service: the current position and path go into Comm, the video stops,
     * and the service starts (as a foreground service from Android O).
     */
    void startMp3Service()
    {
    	
		Comm.lastVideoPos=videoView.getCurrentPosition();
		videoView.stopPlayback();
		Comm.mp3Path=Comm.videoPath;
	
        Intent i = new Intent(this,
                Mp3Service.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForegroundService(i);
        }else{
        	startService(i);
        }    	
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Request code 2 with playback running clears isStudyingNow first, so the toggle below
    	// restarts playback and its line timer instead of pausing.
    	if(requestCode==2 && isStudyingNow){
    		isStudyingNow=false;
    		startStopListener.onClick(null);
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Counts 1 to 6 have their own icons, 10 to 100 share one, and -1, -2 and 0 share another; any
     * other value leaves the icon unchanged.
     */
    public void setRepeatButtonImage()
    {
    	ImageView btn_rpt=(ImageView)findViewById(R.id.btn_rpt);
		switch(Comm.repeatCount) {
		case 1:
    		btn_rpt.setImageResource(R.drawable.rpt);
			break;
		case 2:
			btn_rpt.setImageResource(R.drawable.rpt2);
			break;
		case 3:
			btn_rpt.setImageResource(R.drawable.rpt3);
			break;
		case 4:
			btn_rpt.setImageResource(R.drawable.rpt4);
			break;
		case 5:
			btn_rpt.setImageResource(R.drawable.rpt5);
			break;
		case 6:
			btn_rpt.setImageResource(R.drawable.rpt6);
			break;
		case 10:
		case 20:
		case 30:
		case 50:
		case 100:
			btn_rpt.setImageResource(R.drawable.rpt_999);
			break;
		case -1:
		case -2:
		case 0:
    		btn_rpt.setImageResource(R.drawable.rpta);
		default:
			break;
		}    	
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		// Gestures are fed to the detector only when USE_GESTURE is on; otherwise the default
		// handling applies.
		if(use_gesture){
			if(mGesture.onTouchEvent(event)) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
    
    /**
     * which follows the dialog order: a class index, clsList.size() for all, clsList.size()+1 to
     * hide. Hiding only hides the views and saves clsCaption 0. Re-choosing the active class only
     * shows the caption. Otherwise the A/B range is cleared, the list switched, the adapter
     * rebuilt, the line found again and clsCaption saved as which+1.
     */
    public void changeCaption(int which)
    {
    	if(which==Comm.clsList.size()+1) {
			Comm.isShowCaption=false;
			tvCurTimeText.setVisibility(View.GONE);
			tvCurTimeText2.setVisibility(View.GONE);
			Comm.clsCaption=0;
			Comm.caption_class=which;
			SharedPreferences	pref2 = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);
			Editor editor = pref2.edit();
			editor.putInt(Comm.videoPath+"clsCaption", Comm.clsCaption);
			editor.commit();
			return;
    	}
		tvCurTimeText.setVisibility(View.VISIBLE);
		Comm.isShowCaption=true;
		if(Comm.caption_class==which) return;
		Comm.abrpt_state=0;
		Comm.abrpt_a=-1;
		Comm.abrpt_b=-1;
		if(ABRepeatHow ==0){
			btn_abrpt.setImageResource(R.drawable.abrpt_0);
			smiAdapter.notifyDataSetChanged();
		}
		Comm.caption_class = which;
		Comm.clsCaption=which+1;
		if(Comm.hide_word!=0)findViewById(R.id.btn_check).setVisibility(View.VISIBLE);
		if(Comm.clsList.size()>1) {
			if(which==0) {
				timeTextArray=Comm.timeTextArray;
				tvCurTimeText.setVisibility(View.VISIBLE);
				tvCurTimeText2.setVisibility(View.INVISIBLE);
				Comm.clsCaption=1;
			}else if(which==1) {
				timeTextArray=Comm.timeTextArray2;
				tvCurTimeText.setVisibility(View.VISIBLE);
				tvCurTimeText2.setVisibility(View.INVISIBLE);
				Comm.clsCaption=2;
			}else if(which==2) {
				timeTextArray=Comm.timeTextArrayAll;
				tvCurTimeText.setVisibility(View.VISIBLE);
				tvCurTimeText2.setVisibility(View.VISIBLE);
				Comm.clsCaption=3;
				findViewById(R.id.btn_check).setVisibility(View.GONE);
			}
			Comm.timeTextCur=timeTextArray;
			// In mark mode the A/B icon shows whether the new list has any marked line.
			if(ABRepeatHow ==1){
				boolean bFound=false;
				for(int i=0;i<timeTextArray.size();i++) {
					if(timeTextArray.get(i).isRepeat) {
						btn_abrpt.setImageResource(R.drawable.abrpt_b);
						bFound=true;
						break;
					}
				}
				if(!bFound) {
					btn_abrpt.setImageResource(R.drawable.abrpt_0);
				}
			}
			smiAdapter=new SmiAdapter(this,timeTextArray);
			list.setAdapter(smiAdapter);	
			Comm.findCurTextPosByVideoPosition(videoView.getCurrentPosition());
			moveListViewtoCurrentPosition(false);
		}
		SharedPreferences	pref2 = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);
		Editor editor = pref2.edit();
		editor.putInt(Comm.videoPath+"clsCaption", Comm.clsCaption);
		editor.commit();
			    	
    }
    /**
     * Replaces all subtitle state from a chosen .smi or .srt file: the three lists, timeTextCur
     * and clsList are cleared, the file parsed, then sorted and split as in onCreate. The blank
     * line at index 0 is timed at 100 ms here.
     */
    public void loadSubtitle(String s)
    {
    	String smiPath=s;
    	if(!new File(smiPath).exists()) return;

    	if(Comm.timeTextArray!=null) Comm.timeTextArray.clear();
    	if(Comm.timeTextArray2!=null) Comm.timeTextArray2.clear();
    	if(Comm.timeTextArrayAll!=null) Comm.timeTextArrayAll.clear();
    	Comm.timeTextCur=null;
    	if(Comm.clsList!=null) Comm.clsList.clear();
    	if(smiPath.endsWith(".smi"))
    	{
    		SmiToTextNew.getConvertedList(smiPath);
    	}else if(smiPath.endsWith(".srt")){
			try {
				SrtToText.getConvertedList(smiPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		timeTextArray=Comm.timeTextArray;
		int nLen = timeTextArray.size();
		
		TimeText array[] = new TimeText[nLen];
		timeTextArray.toArray(array);
		Arrays.sort(array,new MyComparator());
		timeTextArray.clear();
		
		for(int i=0;i<nLen;++i)
		{
			TimeText it=array[i];
			Comm.timeTextArrayAll.add(it);
		}			
		if(Comm.clsList.size()>1) {
			for(int i=0;i<Comm.timeTextArrayAll.size();i++){
				TimeText tempTimeText=Comm.timeTextArrayAll.get(i);
				if(Comm.clsList.get(0).equals(tempTimeText.cls) ) {
					Comm.timeTextArray.add(tempTimeText);
				}else{
					Comm.timeTextArray2.add(tempTimeText);
				}
			}
		}else{
			timeTextArray.addAll(Comm.timeTextArrayAll);
			Comm.timeTextArrayAll.clear();
		}
		
		Comm.timeTextCur = timeTextArray;
		
		Comm.timeTextArrayAll.add(0, new TimeText(100,"",""));
		Comm.timeTextArray.add(0, new TimeText(100,"",""));
		Comm.timeTextArray2.add(0, new TimeText(100,"",""));
		
		smiAdapter=new SmiAdapter(this,timeTextArray);
		list.setAdapter(smiAdapter);
    	witchButton=0;

    	tvCurTimeText.setText(null);
		tvCurTimeText2.setText(null);
		// witchButton returns to 0, and changeCaption is asked for the first class of the new
		// lists.
		changeCaption(witchButton);
		autoScrollRockCount=0;
		moveListViewtoCurrentPosition(false);
    }

    public void hideSystemUI() {
    }

    public void showSystemUI() {
    }
    
	/**
	 * Renders each line with its start time; a row view is inflated only when no recycled view is
	 * passed in, and the holder caches its child views. Colors mark the current line, the class of
	 * each line and the A/B range.
	 */
	class SmiAdapter extends ArrayAdapter<TimeText> {
		public SmiAdapter(Context context, ArrayList<TimeText> al) {
			super(context, 0, al);
		}
		
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());

			final TimeText tt = getItem(position);
			
			MyDataViewHolder viewHolder; 
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.caption, null);
				viewHolder = new MyDataViewHolder();
				viewHolder.caption = (TextView) convertView.findViewById(R.id.word);
				viewHolder.checkRepeat=(CheckBox)convertView.findViewById(R.id.checkBox1);
				convertView.setBackgroundColor(colorListBack);
				(viewHolder.caption).setTextColor(colorTxtNomal);
				viewHolder.tvTime=(TextView)convertView.findViewById(R.id.tvTime);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MyDataViewHolder) convertView.getTag();
			}
			// With masking on, the list keeps each line's first character and turns every other
			// non-space character into an underscore. Example: "Good day" becomes "G___ ___".
			if(Comm.hide_word!=0) {
				if(tt.text.length()>1){
					String s2 = "" + tt.text.charAt(0);
					(viewHolder.caption).setText(s2 + tt.text.substring(1).replaceAll("[^ ]", "_"));
				}else{
					(viewHolder.caption).setText(tt.text);
				}
			}else{					
				(viewHolder.caption).setText(tt.text);
			}
			(viewHolder.tvTime).setText(Comm.getDuration(tt.time/1000));
			if(position == Comm.curTextPos) { 
				(viewHolder.caption).setTextColor(colorTxtCurrent);
				convertView.setBackgroundColor(colorListBackCurrent);
			}else{
				(viewHolder.caption).setTextColor(colorTxtNomal);
				convertView.setBackgroundColor(colorListBack);
			}
			// The row just before the current one also gets the current background when the
			// current line belongs to a different class.
			if(position==Comm.curTextPos-1 && position<timeTextArray.size()-1) {
				TimeText tt2=getItem(position+1);
				if(tt.cls.equalsIgnoreCase(tt2.cls)==false) convertView.setBackgroundColor(colorListBackCurrent);
			}
			// The text color is then set by class alone: clsList[0] lines use colorTxtCurrent and
			// others colorTxtCurrent2, replacing the color chosen above.
			if(tt.cls.equalsIgnoreCase(Comm.clsList.get(0))) {
				(viewHolder.caption).setTextColor(colorTxtCurrent);
			}else{
				(viewHolder.caption).setTextColor(colorTxtCurrent2);
			}

			if(Comm.abrpt_a==position) {
				(viewHolder.caption).setTextColor(0xfff6781b);
			}
			
			// With no range, abrpt_a and abrpt_b are both -1 and no row matches; with only A set,
			// B is -1 and only the A row is colored.
			if(Comm.abrpt_a<=position && position<=Comm.abrpt_b) {
				(viewHolder.caption).setTextColor(0xfff6781b);
			}
			(viewHolder.caption).setTextSize(textSizePort);

			
			if(ABRepeatHow ==0){
				viewHolder.checkRepeat.setVisibility(View.GONE);
				viewHolder.tvTime.setVisibility(View.VISIBLE);
			}else{
				viewHolder.checkRepeat.setVisibility(View.VISIBLE);
				final MyDataViewHolder finalHolder = viewHolder;
				viewHolder.checkRepeat.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						tt.isRepeat = !tt.isRepeat;
						finalHolder.checkRepeat.setChecked(tt.isRepeat);	

						// When exactly two lines are marked, mark every line between them.
						int scnt=0;
						int last2 = -1;
						for(int i=0;i<timeTextArray.size();i++) {
							if(timeTextArray.get(i).isRepeat){
								scnt++;
								if(i!=position) last2 = i;
								if(scnt>=3) break;
							}	
						}
						// Counting stops at three marks, so only exactly two marks trigger the
						// fill. Example: with marks on 4 and 9, clicking 4 last marks 4 to 8 as
						// well, so 4 to 9 are all marked; blank lines in between stay unmarked.
						if(tt.isRepeat && scnt==2 && position<last2){
							for(int i=position;i<last2;i++) {
								if(timeTextArray.get(i).text.length()>0){
									timeTextArray.get(i).isRepeat=true;
								}
							}
							SmiAdapter.this.notifyDataSetChanged();
						}else if(tt.isRepeat && scnt==2 && position>last2){
							for(int i=last2;i<position;i++) {
								if(timeTextArray.get(i).text.length()>0){
									timeTextArray.get(i).isRepeat=true;
								}
							}
							SmiAdapter.this.notifyDataSetChanged();
						}

						if(scnt>=1){
							btn_abrpt.setImageResource(R.drawable.abrpt_b);
						}else{
							btn_abrpt.setImageResource(R.drawable.abrpt_0);
						}
					}
				});
				final String text = tt.text;
				// The check box is bound to the line's current mark and hidden for blank lines,
				// which cannot be marked through the list.
				viewHolder.checkRepeat.setChecked(tt.isRepeat);	
				if(text.length()==0) {
					viewHolder.checkRepeat.setVisibility(View.GONE);
				}else{
					viewHolder.checkRepeat.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}

		class MyDataViewHolder {
			TextView caption;
			CheckBox checkRepeat;
			TextView tvTime;
		}
	}
	

	ListView list;
	TextView tvCurTimeText;
	TextView tvCurTimeText2;
	private TextView tvSpeed;
	TextView currentDateTime;
	View infoLayout;
	View layoutControl;
	VideoView videoView;
	MediaPlayer videoViewMp;
    View layoutVideoCtrl;
    ArrayList<TimeText> timeTextArray;
    SmiAdapter smiAdapter;
    SeekBar progress;
    ProgressBar progressLine;
    GestureDetector mGesture;
    ImageView btn_abrpt;
    String curTextForDictionary;
    View.OnTouchListener touchForMove;
    ImageView btnStartStop;
	ImageView btnLock;
	
	/**
	 * Handles the floating control buttons and the more button; the older single-digit button ids
	 * take the same paths as their double-digit counterparts.
	 */
	@Override
	public void onClick(View v) {
		PopupMenu popup;
		switch(v.getId()) {
		case R.id.btn_1:
		case R.id.btn_11:
			moveBackward(1);
			layoutVideoCtrl.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_2:
		case R.id.btn_22:
			if(videoView.isPlaying()){
				btnStartStop.setImageResource(R.drawable.ic_media_play_a);
			}else{
				btnStartStop.setImageResource(R.drawable.ic_media_pause_a);
			}
			startStopListener.onClick(null);
			break;
		case R.id.btn_3:
		case R.id.btn_33:
			moveForward();
			layoutVideoCtrl.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_more:
			popup = new PopupMenu(this, v);
			getMenuInflater().inflate(R.menu.menu_play, popup.getMenu());
			popup.setOnMenuItemClickListener(this);
			popup.show();
			break;
		default:
			break;
		}
	}	
}
