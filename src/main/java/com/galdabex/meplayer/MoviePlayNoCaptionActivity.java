/*
 * Plays a single video in a VideoView and keeps its position, title, A-B repeat points and list
 * index in static fields of Comm, so they are shared with the other player screens. The position
 * is also saved per video path in the "MOVIE_ENGLISH" preferences. onCreate attaches every
 * listener, and playback itself begins in the VideoView's prepared callback. Taps on the video,
 * the seek bar, the buttons and the headset key all lead into videoStart or startStop. One Handler
 * runs three self-contained Runnables: pannelRunnable hides the overlays, mProgressRunnable
 * refreshes the seek bar every second, and abRepeatRunnable jumps back to point A. The lifecycle
 * methods stop background audio on start, save the position on pause and show a lock overlay
 * during phone calls.
 */
package com.galdabex.meplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Subclasses reuse this screen as it is; the only difference, chosen in onCreate by the class's
 * simple name, is the landscape layout.
 */
public class MoviePlayNoCaptionActivity extends GaldaBexBaseActivity{

    /**
     * Id for the back-key confirmation dialog, shared by showDialog in onKeyUp, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_KEY_BACK = 4;

    GestureDetector mGesture ;
    AudioManager audioMgr;
    VideoView videoView;
    /**
     * The player handed over in onPrepared, kept so the speed can be changed later; it stays null
     * until preparation ends, so the speed buttons check it first.
     */
    MediaPlayer videoViewMp;
    SeekBar progress;
    View infoLayout, layoutControl,layoutVideoCtrl;

    ImageButton btn_stop;
    ImageView btnLock;
    Intent fromIntent;

    /**
     * Time of the last tap on the left third of the video; a second left tap within 2000 ms of it
     * rewinds 10 seconds instead of 5.
     */
    long curTime =0;
    /**
     * Set once a scroll gesture has changed the volume or brightness; the ACTION_UP branch of the
     * video touch listener then only hides the level label instead of treating the lift as a tap.
     */
    boolean changeingVolume = false;
    /**
     * Loaded from USE_GESTURE in onResume; while it is false, onTouchEvent never passes events to
     * the GestureDetector.
     */
    boolean use_gesture = false;

    /**
     * All three Runnables are posted on this Handler, so removeCallbacks before a post keeps
     * duplicate callbacks from piling up.
     */
    Handler mHandler = new Handler();

    /**
     * The playback state the user asked for, kept apart from videoView.isPlaying(); onPrepared
     * starts playback only when it is true, and onStart schedules the panel hide only when it is
     * true.
     */
    private boolean isVideoPlaying = true;
    /**
     * Playback rate taken from the "speed" extra (default 1) and passed on in the same extra when
     * the screen switches orientation; the buttons step it by 0.1 only while it is below 2 or
     * above 0.5.
     */
    private float speed=1;
    private TextView tvSpeed;

    /**
     * Chooses the layout, works out the start position, points the VideoView at the intent URI or
     * at Comm.videoPath, and then attaches all listeners; nothing plays until onPrepared runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Makes the hardware volume keys adjust the music stream, the same stream the swipe
        // gesture changes.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mGesture = new GestureDetector(this, mGestureListener);
        audioMgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // An exact simple-name match gets the portrait layout; any subclass gets the landscape
        // layout.
        if (this.getClass().getSimpleName().equals("MoviePlayNoCaptionActivity"))
            setContentView(R.layout.movieplay_nocaption);
        else
            setContentView(R.layout.movieplay_nocaption_land_new);

        ((TextView)findViewById(R.id.txt_filename)).setText(Comm.title);
        fromIntent = getIntent();
        speed = fromIntent.getFloatExtra("speed",1);

        // Runs only when no position was carried over in Comm.lastVideoPos (zero or below). If
        // PLAY_CONTINUE is on (the default), the position saved under this video's path is loaded,
        // for example 73000 ms saved by onPause. The path is also stored as LAST_PLAYED.
        if (Comm.lastVideoPos <= 0) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean playContinue = pref.getBoolean("PLAY_CONTINUE", true);
            SharedPreferences settings = getSharedPreferences("MOVIE_ENGLISH", Activity.MODE_PRIVATE);
            if (playContinue) {
                Comm.lastVideoPos = settings.getInt(Comm.videoPath, 0);
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("LAST_PLAYED", Comm.videoPath);
            editor.commit();
        }
        Comm.loadDictHistory(this);

        videoView = (VideoView) findViewById(R.id.video);

        // A URI in the intent takes precedence over Comm.videoPath. With neither, the activity
        // finishes, and the return stops the rest of onCreate from wiring listeners to a view that
        // has no source.
        if (fromIntent != null && fromIntent.getData() != null) {
            videoView.setVideoURI(fromIntent.getData());
            DLog.d("getData="+fromIntent.getData());
        } else {
            if (Comm.videoPath == null) {
                finish();
                return;
            }
            videoView.setVideoPath(Comm.videoPath);
        }

        // Hides the loading indicator, seeks to the stored position and keeps the player for later
        // speed changes; PlaybackParams needs API 23 (M), hence the version check.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                findViewById(R.id.progress_02).setVisibility(View.GONE);
                videoView.seekTo(Comm.lastVideoPos );
                videoViewMp = mp;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                }
                if (isVideoPlaying) {
                    videoStart();
                }
            }
        });

        // Stamps the current date and time into the info panel; startStop and the lock overlay
        // refresh the same label later.
        infoLayout = findViewById(R.id.info_layout);
        String timeString = DateUtils.formatDateTime(getBaseContext(), System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE).toString();
        ((TextView)findViewById(R.id.txt_time)).setText(timeString);

        // Overlay that covers the controls while the screen is locked. A tap on it only shows the
        // info panel, which pannelRunnable hides 3 seconds later, and does nothing if the panel is
        // already showing.
        final View lockScreen = findViewById(R.id.lock_screen);
        lockScreen.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if (infoLayout.isShown())
                    return;
                String timeString = DateUtils.formatDateTime(getBaseContext(), System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE).toString();

                ((TextView)findViewById(R.id.txt_time)).setText(timeString);
                infoLayout.setVisibility(View.VISIBLE);
                mHandler.postDelayed(pannelRunnable, 3000);
            }
        });
        btnLock = (ImageView) findViewById(R.id.lock) ;
        // Toggles the lock. Unlocking hides the overlay. Locking resumes playback if it is paused
        // and hides the video controls. In both cases pannelRunnable is scheduled 2.5 seconds
        // later.
        btnLock.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                    if ( lockScreen.getVisibility() == View.VISIBLE ) {
                        lockScreen.setVisibility(View.GONE);
                        btnLock.setImageResource(R.drawable.btn_video_lock_off);
                    } else {
                        if (!videoView.isPlaying()) {
                            videoView.start();
                            isVideoPlaying = true;
                        }
                        lockScreen.setVisibility(View.VISIBLE);
                        btnLock.setImageResource(R.drawable.btn_video_lock_on);
                        layoutVideoCtrl.setVisibility(View.INVISIBLE);
                        hideSystemUI();
                    }
                    mHandler.postDelayed(pannelRunnable, 2500);
            }
        });

        layoutControl = findViewById(R.id.control);
        // In landscape the control bar starts hidden, matching pannelRunnable, which hides it
        // again only in landscape.
        if (getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE){
            layoutControl.setVisibility(View.GONE);
        }
        // Any touch on the control bar restarts the 3-second auto-hide timer; returning true keeps
        // the touch from reaching the views underneath.
        layoutControl.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                mHandler.removeCallbacks(pannelRunnable);
                mHandler.postDelayed(pannelRunnable, 3000);
                return true;
            }
        });

        layoutVideoCtrl = findViewById(R.id.video_ctrl);
        layoutVideoCtrl.setVisibility(View.INVISIBLE);
        hideSystemUI();

        // LIST_PLAY_NEXT is stored as a string and parsed. A value of 1 loops the same video. Any
        // other value finishes this screen. A value of 2 also moves to the next list item, but
        // only when listPos is valid and not the last index. For example, with 5 movies and
        // listPos 3, it advances to index 4; at index 4 it stops.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MoviePlayNoCaptionActivity.this);
                String next = pref.getString("LIST_PLAY_NEXT", "0");
                int post_work = Integer.parseInt(next);
                if (post_work == 1) {
                    videoView.seekTo(0);
                    videoView.start();
                    Comm.curTextPos = 0;
                } else {
                    Comm.curTextPos = -1;
                    onStop();
                    videoView.stopPlayback();
                    finish();
                    if (Comm.listPos < 0)
                        return;
                    if (Comm.listPos >= MovieListActivity.moviesList.size() - 1)
                        return;
                    if (post_work == 2) {
                        // Loads the next movie's path, title and duration into the Comm fields
                        // before launching, because the new screen reads its source from them. The
                        // screen class follows the current orientation, and this intent's data, if
                        // any, is copied onto the new intent.
                        Comm.clearMoviePlayData();
                        Comm.listPos++;
                        MovieInfo movieInfo = MovieListActivity.moviesList.get(Comm.listPos);
                        Comm.videoPath = movieInfo.data;
                        Comm.title = movieInfo.title;
                        Comm.media_type = "";
                        Comm.duration = movieInfo.duration;
                        MovieListActivity.lastPlayed = Comm.videoPath;
                        Intent intent;
                        if (getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT){
                            intent = new Intent(MoviePlayNoCaptionActivity.this, MoviePlayActivity.class);
                        if (fromIntent != null) {
                            intent.setData(fromIntent.getData());
                        }}
                        else{
                            intent = new Intent(MoviePlayNoCaptionActivity.this, MoviePlayLandscapeActivity.class);
                            if (fromIntent != null) {
                                intent.setData(fromIntent.getData());
                            }
                        }
                        startActivity(intent);
                    }
                }

            }
        });

        // Speed controls appear only where PlaybackParams exist (API 23+); on older devices the
        // whole group is hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            findViewById(R.id.speed_ctrl).setVisibility(View.VISIBLE);
            tvSpeed = (TextView) findViewById(R.id.speed_txt);
            tvSpeed.setText("x"+ String.format("%.1f",speed));
            // Tapping the speed label shows or hides the plus and minus buttons together, based on
            // the plus button's current visibility.
            findViewById(R.id.speed_txt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(findViewById(R.id.speed_plus).getVisibility() == View.VISIBLE){
                        findViewById(R.id.speed_plus).setVisibility(View.GONE);
                        findViewById(R.id.speed_slow).setVisibility(View.GONE);
                    }else{
                        findViewById(R.id.speed_plus).setVisibility(View.VISIBLE);
                        findViewById(R.id.speed_slow).setVisibility(View.VISIBLE);
                    }
                }
            });

            findViewById(R.id.speed_plus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Raises the speed by 0.1 only while it is below 2, then shows it with one
                    // decimal, for example 1.0 becomes "x1.1". If the player is not prepared yet,
                    // onPrepared applies the new value.
                    if(speed < 2){
                        speed += 0.1f;
                    }
                    tvSpeed.setText("x"+ String.format("%.1f",speed));
                    if(videoViewMp != null){
                        videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                    }
                }
            });

            findViewById(R.id.speed_slow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Lowers the speed by 0.1 only while it is above 0.5; it is applied at once
                    // when a prepared player exists.
                    if(speed > 0.5f){
                        speed -= 0.1f;
                    }
                    tvSpeed.setText("x"+ String.format("%.1f",speed));
                    if(videoViewMp != null){
                        videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                    }
                }
            });
        }else{
            findViewById(R.id.speed_ctrl).setVisibility(View.GONE);
        }

        // ACTION_DOWN gives haptic feedback, resets the swipe counters and returns true so this
        // view also receives the matching ACTION_UP. On ACTION_UP the x position picks the action:
        // on a 1080-pixel-wide view, x below 360 rewinds, x above 720 skips ahead 5 s, and the
        // middle column toggles play in its top third or calls startStop below it. Unlike the
        // top-third toggle, startStop also shows the controls when it pauses.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction()  == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback (HapticFeedbackConstants.VIRTUAL_KEY) ;
                    changeingVolume = false;
                    countY = 0;
                    countX = 0;
                    return true;
                } else if (e.getAction()  == MotionEvent.ACTION_UP){
                        if (changeingVolume) {
                            ((TextView) findViewById(R.id.volume)).setVisibility(View.GONE);
                            return  true;
                        }

                        layoutVideoCtrl.setVisibility(View.INVISIBLE);
                        hideSystemUI();
                        // left third rewinds, right third skips ahead, upper middle toggles pause
                        if ( e.getX() < videoView.getWidth() / 3) {
                            int pos = videoView.getCurrentPosition();
                            // A second left tap within 2 seconds rewinds 10 s. Since curTime is
                            // updated on every left tap, rapid taps keep stepping by 10 s: from
                            // 60000 ms, the first tap goes to 55000 and a quick second tap to
                            // about 45000.
                            if (System.currentTimeMillis() - curTime <2000)
                            {
                                videoView.seekTo(pos -10000);
                            } else
                                videoView.seekTo(pos -5000);
                            videoStart();
                            isVideoPlaying = true;

                            curTime = System.currentTimeMillis();
                        } else if ( e.getX() > videoView.getWidth() * 2 / 3) {

                            videoView.seekTo(videoView.getCurrentPosition() +5000);
                            videoStart();
                            isVideoPlaying = true;
                        } else if ( e.getY() < videoView.getHeight() * 1 / 3) {
                            if (videoView.isPlaying() == false) {
                                videoStart();
                                isVideoPlaying = true;
                            } else {
                                isVideoPlaying = false;
                                videoView.pause();
                            }
                        }
                        else
                            startStop();
                }
                // Every other action, and an ACTION_UP that was handled as a tap, returns false
                // here.
                return false;
            }
        });


        // The seek bar works in milliseconds; startStop and onStart set its maximum to the
        // duration.
        progress = (SeekBar) findViewById(R.id.progress);

        // While the user drags, the auto-hide and the 1-second refresh are both cancelled so the
        // thumb does not jump under the finger. On release the video seeks to the chosen position
        // and restarts, the refresh resumes after 1 s and the panels hide after 3 s. The time
        // label divides the progress by 1000 to show seconds.
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                mHandler.removeCallbacks(pannelRunnable);
                mHandler.postDelayed(pannelRunnable, 3000);
                mHandler.postDelayed(mProgressRunnable, 1000);

                videoView.seekTo(seekBar.getProgress());
                videoStart();
                isVideoPlaying = true;

                layoutVideoCtrl.setVisibility(View.GONE);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                mHandler.removeCallbacks(pannelRunnable);
                mHandler.removeCallbacks(mProgressRunnable);
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView)findViewById(R.id.curtime)).setText(Comm.getDuration(progress/1000));
            }
        });

        // Steps back 5 s and resumes through videoStart, so an active A-B range is enforced again.
        View btn_prev = findViewById(R.id.btn_prev);
        btn_prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                videoView.seekTo(videoView.getCurrentPosition() -5000);
                videoStart();
                isVideoPlaying = true;
            }
        });

        View btn_play = findViewById(R.id.btn_play);
        btn_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startStop();
            }
        });

        // Steps forward 5 s; videoStart pulls the position back to A if the jump lands outside an
        // active A-B range.
        View btn_next = findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                videoView.seekTo(videoView.getCurrentPosition() +5000);
                videoStart();
                isVideoPlaying = true;
            }
        });

        // The icon reflects the stored A-B state: A below zero means no points, B below zero means
        // only A is set, otherwise both are set.
        final ImageView btn_abrpt = (ImageView)findViewById(R.id.btn_abrpt);
        if (Comm.abrpt_a < 0)
            btn_abrpt.setImageResource(R.drawable.abrpt_0);
        else if (Comm.abrpt_b < 0)
            btn_abrpt.setImageResource(R.drawable.abrpt_a);
        else
            btn_abrpt.setImageResource(R.drawable.abrpt_b);

        btn_abrpt.setOnClickListener(new View.OnClickListener(){

            // Each click moves through the cycle. First, A is set to the current position. Second,
            // B is set; if it equals A it is discarded, and if it lies before A the two are
            // swapped so that A < B. For example, with A at 30000 and a click at 20000, the result
            // is A=20000 and B=30000. A third click clears both and cancels the pending jump.
            public void onClick(View v) {
                if (Comm.abrpt_a < 0) {
                    Comm.abrpt_a = videoView.getCurrentPosition();
                    btn_abrpt.setImageResource(R.drawable.abrpt_a);
                } else if (Comm.abrpt_b < 0) {
                    Comm.abrpt_b = videoView.getCurrentPosition();
                    if (Comm.abrpt_a == Comm.abrpt_b) {
                        Comm.abrpt_b = -1;
                        return;
                    }
                    if (Comm.abrpt_a > Comm.abrpt_b) {
                        Comm.abrpt_b = Comm.abrpt_a;
                        Comm.abrpt_a = videoView.getCurrentPosition();
                    }

                    btn_abrpt.setImageResource(R.drawable.abrpt_b);
                    // Starts the loop at A; abRepeatRunnable then keeps jumping back to A every
                    // B−A ms.
                    videoView.seekTo(Comm.abrpt_a);
                    mHandler.postDelayed(abRepeatRunnable, videoView.getCurrentPosition()-Comm.abrpt_a);
                } else {
                    Comm.abrpt_a = -1;
                    Comm.abrpt_b = -1;
                    btn_abrpt.setImageResource(R.drawable.abrpt_0);
                    mHandler.removeCallbacks(abRepeatRunnable);
                }
            }

        });

        // Switches between orientations. From portrait it opens the landscape subclass; from
        // landscape it reopens this class. The speed goes in the extra and the intent URI is
        // copied over. The position carries over through Comm.lastVideoPos, which onPause updates
        // once playback is past 5 s.
        View btn_fullmovie = findViewById(R.id.btn_fullmovie);
        btn_fullmovie.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                videoView.pause();
                finish();
                if (getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT){
                    Intent intent = new Intent(MoviePlayNoCaptionActivity.this, MoviePlayNoCaptionLandscapeActivity.class);
                    intent.putExtra("speed",speed);
                if (fromIntent != null) {
                    intent.setData(fromIntent.getData());
                }
                startActivity(intent);
                }
                else {
                    Intent intent = new Intent(MoviePlayNoCaptionActivity.this, MoviePlayNoCaptionActivity.class);
                    intent.putExtra("speed",speed);
                    if (fromIntent != null) {
                        intent.setData(fromIntent.getData());
                    }
                    startActivity(intent);
                }
            }
        });

        // Only layouts that contain a popup button get this listener. The position is read before
        // stopPlayback, which releases the player, so PopupPlayServiceNoCaption can resume from
        // Comm.lastVideoPos. A "kill" broadcast is sent before finishing.
        if (findViewById(R.id.popup_play) != null )
            findViewById(R.id.popup_play).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Comm.lastVideoPos = videoView.getCurrentPosition();
                    Log.d("ME", "lastpos1="+Comm.lastVideoPos);
                    videoView.stopPlayback();
                    startService(new Intent(MoviePlayNoCaptionActivity.this, PopupPlayServiceNoCaption.class));

					/* 팝업을 떠올린 후 종료한다. */

                    sendBroadcast(new Intent("kill"));
                    finish();
                }

            });
    }

    /**
     * Toggles playback. Playing always goes through videoStart. Pausing cancels the A-B jump,
     * refreshes the clock and time labels, syncs the seek bar with the duration and position, and
     * restarts the 1-second refresh. It also shows every panel and cancels the auto-hide, so the
     * controls stay visible while paused.
     */
    public void startStop() {
        if (!videoView.isPlaying()) {
            videoStart();
            isVideoPlaying = true;
        } else {
            videoView.pause();
            mHandler.removeCallbacks(abRepeatRunnable);
            isVideoPlaying = false;

            String timeString = DateUtils.formatDateTime(getBaseContext(), System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE).toString();
            ((TextView)findViewById(R.id.txt_time)).setText(timeString);

            ((TextView)findViewById(R.id.curtime)).setText(Comm.getDuration(videoView.getCurrentPosition()/1000));
            ((TextView)findViewById(R.id.duration)).setText(Comm.getDuration(videoView.getDuration()/1000));
            layoutControl.setVisibility(View.VISIBLE);

            progress.setMax(videoView.getDuration());
            progress.setProgress(videoView.getCurrentPosition());
            mHandler.removeCallbacks(mProgressRunnable);
            mHandler.postDelayed(mProgressRunnable, 1000);
            infoLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.ctrl1).setVisibility(View.VISIBLE);

            layoutVideoCtrl.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(pannelRunnable);
        }
    }

    /**
     * With STOP_NO_DIALOG on (the default), Back keeps its normal behaviour. Otherwise a
     * confirmation dialog appears and false is returned instead of the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                String no_dialog = pref.getBoolean("STOP_NO_DIALOG", true) ? "1" : "0";
                if (no_dialog.equals("1"))
                    return super.onKeyUp(keyCode, event);
                else
                    showDialog(DIALOG_KEY_BACK);
                return false;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * The headset button toggles play and pause through the same path as the on-screen play
     * button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                startStop();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Jumps to A and re-posts itself after B−A ms, so with A=20000 and B=30000 the video returns
     * to 20 s every 10 s. Once B has been cleared to -1, the difference is no longer positive and
     * the chain stops.
     */
    Runnable abRepeatRunnable = new Runnable() {
        public void run() {
            videoView.seekTo(Comm.abrpt_a);
            if (Comm.abrpt_b - Comm.abrpt_a > 0)
                mHandler.postDelayed(abRepeatRunnable, Comm.abrpt_b - Comm.abrpt_a);
        }
    };

    /**
     * Re-posts itself every 1000 ms with no end of its own; it stops only when removed (while
     * dragging the seek bar, in startStop before it re-posts, and in onDestroy).
     */
    Runnable mProgressRunnable = new Runnable() {
        public void run() {
            progress.setProgress(videoView.getCurrentPosition());
            mHandler.postDelayed(mProgressRunnable, 1000);
            ((TextView)findViewById(R.id.curtime)).setText(Comm.getDuration(videoView.getCurrentPosition()/1000));

        }
    };

    /**
     * Hides the info panel and the video controls. The control bar is hidden only in landscape,
     * and ctrl1 only when the video view is taller than it is wide.
     */
    Runnable pannelRunnable = new Runnable() {
        public void run() {
            if (getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE)
                layoutControl.setVisibility(View.GONE);

            infoLayout.setVisibility(View.GONE);
            layoutVideoCtrl.setVisibility(View.GONE);
            if (videoView.getWidth() < videoView.getHeight())
                findViewById(R.id.ctrl1).setVisibility(View.INVISIBLE);
        }
    };


    /**
     * Common entry point for playback. It cancels pending jumps and hides, and posts
     * pannelRunnable so the panels hide right away. When both A-B points exist (B > 0), a position
     * outside [A, B) is moved back to A; for example, with A=20000, B=30000 and the position at
     * 35000, it seeks to 20000 and schedules the next jump 10000 ms later.
     */
    public void videoStart() {
        mHandler.removeCallbacks(abRepeatRunnable);
        mHandler.removeCallbacks(pannelRunnable);
        mHandler.post(pannelRunnable);

        if (Comm.abrpt_b > 0) {
            if (videoView.getCurrentPosition() < Comm.abrpt_a || Comm.abrpt_b <= videoView.getCurrentPosition())
                videoView.seekTo(Comm.abrpt_a);
            mHandler.postDelayed(abRepeatRunnable, Comm.abrpt_b - Comm.abrpt_a);
        }
        videoView.start();
    }

    /**
     * Saves the position under the video path only once playback is past 5000 ms; at 4000 ms
     * nothing is written, so an earlier saved value and Comm.lastVideoPos stay as they were.
     */
    @Override
    protected void onPause() {
        int e = videoView.getCurrentPosition();
        if (e > 5000) {
            Comm.lastVideoPos = e;
            SharedPreferences settings = getSharedPreferences("MOVIE_ENGLISH", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(Comm.videoPath, Comm.lastVideoPos);
            editor.commit();
        }
        super.onPause();
    }

    /**
     * If the background audio player is still playing, its position is taken over when it plays
     * this same path, so the video continues where the audio left off. The player is then stopped
     * and released, and its notification and the three player services are stopped. The controls
     * are refreshed against Comm.duration and slide in over 200 ms. The call-state listener is
     * registered, and a SecurityException is ignored if the phone-state permission is missing.
     */
    @Override
    protected void onStart() {
        if (Comm.mp != null && Comm.mp.isPlaying()) {
            if (Comm.mp3Path.equals(Comm.videoPath))
                Comm.lastVideoPos = Comm.mp.getCurrentPosition();
            Comm.mp.stop();
            Comm.mp.release();
        }
        Comm.mp = null;
        Comm.mp3Path = "";
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(Comm.ID_NOTI_PLAYMP3);
        stopService(new Intent(this, Mp3Service.class));
        stopService(new Intent(this, PopupPlayService.class));
        stopService(new Intent(this, PopupPlayServiceNoCaption.class));

        ((TextView)findViewById(R.id.curtime)).setText(Comm.getDuration(videoView.getCurrentPosition()/1000));
        ((TextView)findViewById(R.id.duration)).setText(Comm.getDuration(Comm.duration/1000));
        layoutControl.setVisibility(View.VISIBLE);

        progress.setMax(Comm.duration);
        progress.setProgress(videoView.getCurrentPosition());
        mHandler.removeCallbacks(mProgressRunnable);
        mHandler.postDelayed(mProgressRunnable, 1000);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        anim.setDuration(200);

        layoutControl.startAnimation(anim);

        // While playing, the controls that were just shown hide again after 5 seconds.
        if (isVideoPlaying)
            mHandler.postDelayed(pannelRunnable, 5000);

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        try {
            manager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {

        }
        super.onStart();
    }

    /**
     * Stops the 1-second progress loop and unregisters the call-state listener; any exception from
     * unregistering is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mProgressRunnable);
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        try {
            manager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {

        }
    }

    MyPhoneStateListener myPhoneStateListener = new MyPhoneStateListener();
    /**
     * While the phone is ringing or a call is active, the lock overlay covers the controls; it is
     * removed again when the line goes idle.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        public void onCallStateChanged(int callState, String incomingNumber) {
            DLog.d("onCallStateChanged ;"+callState+","+incomingNumber);
            switch(callState) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    findViewById(R.id.lock_screen).setVisibility(View.VISIBLE);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    findViewById(R.id.lock_screen).setVisibility(View.GONE);
                    break;
            }
        }
    }

    public void hideSystemUI() {
    }

    public void showSystemUI() {
    }

    /**
     * Records the current position in Comm.lastVideoPos each time the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Comm.lastVideoPos = videoView.getCurrentPosition();
        MenuInflater mif = getMenuInflater();
        mif.inflate(R.menu.menu_play_nocaption, menu);
        return true;
    }

    /**
     * For a bookmark, a BookmarkItem is filled with the current position in ms and the video path.
     * When the dialog closes with a non-negative pos, playback seeks there and resumes; a negative
     * pos leaves playback unchanged. The dictionary and config items open their screens, and an
     * unknown id returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Comm.lastVideoPos = videoView.getCurrentPosition();
        switch(item.getItemId()) {
            case R.id.bookmark:
                final BookmarkAddDialog dialog = new BookmarkAddDialog(this);
                BookmarkItem b = new BookmarkItem();
                b.mark_point = videoView.getCurrentPosition();
                b.example = "";
                b.movie_file = Comm.videoPath;
                dialog.bookmark = b;
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface di) {
                        BookmarkAddDialog dd = (BookmarkAddDialog)di;
                        if (dd.pos < 0)
                            return;
                        videoView.seekTo((int)dd.pos);
                        videoView.start();
                        layoutVideoCtrl.setVisibility(View.INVISIBLE);
                        hideSystemUI();
                    }
                });
                dialog.show();
                return true;
            case R.id.dictionary:
                startActivity(new Intent(this, DictHistoryActivity.class));
                return true;
            case R.id.config:
                startActivity(new Intent(this, ConfigActivity.class));
                return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every managed dialog pauses the video and records its position. For the back dialog,
     * removeDialog drops the cached instance so the next showDialog builds it again through
     * onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        videoView.pause();
        Comm.lastVideoPos = videoView.getCurrentPosition();
        switch(id) {
            case DIALOG_KEY_BACK:
                removeDialog(DIALOG_KEY_BACK);
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * The back dialog has three buttons. OK only finishes. The neutral button saves the position
     * under the path, finishes, then sets mp3Path to the video path and starts Mp3Service to
     * continue as audio; the same path check in onStart lets the video resume from the audio's
     * position later. Cancel only dismisses. Any other id returns null.
     */
    protected android.app.Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_KEY_BACK:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.want_to_exit)
                        .setMessage(R.string.click_soundplay_btn)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .setNeutralButton(R.string.play_sound, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Comm.lastVideoPos = videoView.getCurrentPosition();
                                SharedPreferences settings = getSharedPreferences("MOVIE_ENGLISH", Activity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt(Comm.videoPath, Comm.lastVideoPos);
                                editor.commit();
                                finish();
                                Comm.mp3Path = Comm.videoPath;
                                Intent intent = new Intent(MoviePlayNoCaptionActivity.this, Mp3Service.class);
                                startService(intent);
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
        }

        return null;
    }

    /**
     * Scroll distance summed since the last finger-down or the last volume or brightness step;
     * both counters are reset after each step.
     */
    float countY = 0, countX=0;
    /**
     * Events reach the GestureDetector only when gestures are enabled, and they are consumed only
     * when the detector reports handling them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ( use_gesture && mGesture.onTouchEvent(event) )
            return true;
        else
            return super.onTouchEvent(event);
    }

    GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

        // A tap with no scroll clears the adjusting flag so that later touches count as taps
        // again.
        public boolean onSingleTapUp(MotionEvent e) {
            changeingVolume = false;
            return true;
        }

        public void onShowPress(MotionEvent e) {}

        public void onLongPress(MotionEvent e) {}

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {return false;}

        // Returning true here is required, since a GestureDetector stops delivering scrolls for a
        // gesture whose onDown returned false.
        public boolean onDown(MotionEvent e) {
            countY = 0;
            countX = 0;
            return true;
        }

        // The first scroll event of a gesture, where the counters equal this event's distances, is
        // ignored unless an adjustment is already under way. Nothing happens until the summed
        // movement reaches 30 px. Android's distance is previous position minus current, so a
        // positive countY means the finger moved up. A vertical drag of more than 15 px raises or
        // lowers the volume one step; a horizontal one changes brightness.
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
            countY += distanceY;
            countX += distanceX;
            if (!changeingVolume) {
                if (countY == distanceY && countX ==distanceX) return false;
            }
            if (Math.abs(countY) + Math.abs(countX) < 30) return false;
            if (Math.abs(countY) > Math.abs(countX)) {
                if (countY > 15){
                    changeingVolume = true;
                    audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC)+1, 0);
                    countY=0;
                    countX = 0;
                    ((TextView)findViewById(R.id.volume)).setText(getString(R.string.volume) + " : "+ audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC));
                    ((TextView)findViewById(R.id.volume)).setVisibility(View.VISIBLE);
                } else if (countY < -15) {
                    changeingVolume = true;
                    audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC)-1, 0);
                    countY=0;
                    countX = 0;
                    ((TextView)findViewById(R.id.volume)).setText(getString(R.string.volume) + " : "+ audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC));
                    ((TextView)findViewById(R.id.volume)).setVisibility(View.VISIBLE);
                }
            } else {
                // A negative screenBrightness means the system default, so it is first treated as
                // 0.5. Moving right (countX below -15) adds 0.05, up to 1, and moving left
                // subtracts 0.05, down to 0.05. For example, 0.5 becomes 0.55, shown as 55%.
                Window window = getWindow();
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                if (layoutParams.screenBrightness < 0) layoutParams.screenBrightness = 0.5f;
                if (countX < -15) {
                    changeingVolume = true;
                    layoutParams.screenBrightness += 0.05f;
                    if (layoutParams.screenBrightness > 1) layoutParams.screenBrightness = 1f;
                    window.setAttributes(layoutParams);
                    countX = 0;
                    countY = 0;
                    ((TextView)findViewById(R.id.volume)).setText(getString(R.string.brightness) + " : "+ (int)(layoutParams.screenBrightness * 100) + "%");
                    ((TextView)findViewById(R.id.volume)).setVisibility(View.VISIBLE);
                } else if (countX > 15) {
                    changeingVolume = true;
                    layoutParams.screenBrightness -= 0.05f;
                    if (layoutParams.screenBrightness < 0.05) layoutParams.screenBrightness = 0.05f;
                    window.setAttributes(layoutParams);
                    countX = 0;
                    countY = 0;
                    ((TextView)findViewById(R.id.volume)).setText(getString(R.string.brightness) + " : "+ (int)(layoutParams.screenBrightness * 100) + "%");
                    ((TextView)findViewById(R.id.volume)).setVisibility(View.VISIBLE);
                }

                // The brightness is written to BRIGHTNESS on every horizontal-dominant scroll
                // event past the 30-px threshold, even when no 15-px step happened.
                SharedPreferences.Editor editor = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE).edit();
                editor.putFloat("BRIGHTNESS", layoutParams.screenBrightness);
                editor.commit();
            }
            return true;
        }
    };

    /**
     * Reloads USE_GESTURE on every resume, so a change made in the config screen takes effect on
     * return.
     */
    @Override
    protected void onResume() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        use_gesture = pref.getBoolean("USE_GESTURE", false);

        super.onResume();
    }
}
