/*
 * Drives the player activities and their services under Robolectric through clicks, key events,
 * broadcasts and simulated playback. Each test then checks views, static Comm fields, preferences
 * and the intents or services that were started. setUp gives every test a fresh temporary storage
 * root through AppHost.prepare. Most tests open the captioned player with openWithSami or a
 * subtitle-less "plain.mp4" with open, then advance it with playTo. When an activity finishes and
 * starts another, the test takes the next started intent from AppHost and launches it. This lets
 * one test cover the portrait, landscape, no-caption and popup players in sequence.
 */
package com.galdabex.meplayer;

import static com.galdabex.meplayer.PlayerTest.SMI;
import static com.galdabex.meplayer.PlayerTest.click;
import static com.galdabex.meplayer.PlayerTest.open;
import static com.galdabex.meplayer.PlayerTest.openWithSami;
import static com.galdabex.meplayer.PlayerTest.playTo;
import static com.galdabex.meplayer.PlayerTest.playing;
import static com.galdabex.meplayer.PlayerTest.position;
import static com.galdabex.meplayer.PlayerTest.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Repeat-after-me, landscape, the player without captions, popup, background audio, media keys. */
@RunWith(RobolectricTestRunner.class)
public class PlayerModesTest {
    /**
     * JUnit creates and deletes this folder around every test, so files and recordings written by
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    File dir;
    Context app;
    /**
     * Default preferences; tests commit values here before opening a player, so the player reads
     * them when it starts.
     */
    SharedPreferences settings;

    @Before
    public void setUp() {
        dir = storage.getRoot();
        // Must run before any activity or service is built, since every later step uses the
        // storage root prepared here.
        AppHost.prepare(dir);
        app = RuntimeEnvironment.getApplication();
        settings = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Registers a duration in milliseconds with a preparation delay of 0, so ShadowMediaPlayer
     * prepares this path at once with that duration.
     */
    static void knownMedia(String path, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    @Test
    public void repeatAfterMeRecordsPlaysBackThenGoesOn() throws Exception {
        // Study mode with one repeat and HIDE_WORD "0" is the setup under which the pause, record
        // and playback cycle below is checked.
        settings.edit().putBoolean("START_STUDYMODE", true).putString("REPEAT_COUNT", "1")
                .putString("HIDE_WORD", "0").commit();
        // Without this grant Robolectric reports RECORD_AUDIO as denied, which is the case the
        // next test covers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The recording file is registered as 2000 ms so the playback player mp3p can prepare and
        // start it.
        knownMedia(new File(dir, ".MePlayer_Movie_record/meplay_recording.amr").getPath(), 2000);
        MoviePlayActivity2 player = openWithSami(dir);
        playTo(player, 1000, 1000);

        // The calls must stay in this order on the same player: first playback pauses, then the
        // record view appears, then it hides while mp3p plays the recording, and finally playback
        // resumes with caption index 2.
        playTo(player, 3000, 2100);
        assertFalse(playing(player));
        playTo(player, 3000, 500);
        assertEquals(View.VISIBLE, player.findViewById(R.id.record).getVisibility());
        playTo(player, 3000, 2700);
        assertEquals(View.GONE, player.findViewById(R.id.record).getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mp3p).getState());
        playTo(player, 3000, 2900);
        assertTrue(playing(player));
        assertEquals(2, Comm.curTextPos);
    }

    @Test
    public void repeatAfterMeWithoutTheRecordPermissionFallsBackToNoRecording() throws Exception {
        settings.edit().putBoolean("START_STUDYMODE", true).putString("REPEAT_COUNT", "1")
                .putString("HIDE_WORD", "0").commit();
        MoviePlayActivity2 player = openWithSami(dir);
        playTo(player, 1000, 1000);

        // With no grant, reaching this point shows a "Permission denied" toast, sets Comm.tts_how
        // to 0 and keeps the record view hidden.
        playTo(player, 3000, 2600);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Comm.tts_how);
        assertEquals(View.GONE, player.findViewById(R.id.record).getVisibility());
    }

    @Test
    public void landscapePlayerTogglesVideoSizeListAndToolbar() throws Exception {
        settings.edit().putBoolean("START_LAND", true).commit();
        MoviePlayActivity2 player = openWithSami(dir);
        // START_LAND makes openWithSami land on the landscape subclass, so the cast to MEVideo2
        // below holds.
        assertTrue(player instanceof MoviePlayLandscapeActivity);
        MEVideo2 meVideo = (MEVideo2) video(player);

        // Each click flips viewType, from 0 to 1 and back to 0.
        click(player, R.id.btn_videosize);
        assertEquals(1, meVideo.viewType);
        click(player, R.id.btn_videosize);
        assertEquals(0, meVideo.viewType);

        playTo(player, 1000, 1000);
        // Showing the caption list sets viewType to 4, puts the current caption in timetext11 and
        // hides timetext. A second click hides the list again.
        click(player, R.id.btn_show_caption);
        assertEquals(View.VISIBLE, player.findViewById(R.id.list).getVisibility());
        assertEquals(4, meVideo.viewType);
        assertEquals("Hello there.", ((TextView) player.findViewById(R.id.timetext11)).getText().toString());
        assertEquals(View.GONE, player.findViewById(R.id.timetext).getVisibility());
        click(player, R.id.btn_show_caption);
        assertEquals(View.GONE, player.findViewById(R.id.list).getVisibility());

        // The toolbar starts hidden. btn_show_toolbar shows it and btn_toolbar hides it.
        assertEquals(View.GONE, player.findViewById(R.id.ctrl1).getVisibility());
        click(player, R.id.btn_show_toolbar);
        assertEquals(View.VISIBLE, player.findViewById(R.id.ctrl1).getVisibility());
        click(player, R.id.btn_toolbar);
        assertEquals(View.GONE, player.findViewById(R.id.ctrl1).getVisibility());
    }

    @Test
    public void fullMovieButtonSwapsPortraitAndLandscapeKeepingPositionAndSpeed() throws Exception {
        MoviePlayActivity2 player = openWithSami(dir);
        // Two btn_33 clicks put the player at 3000 ms, and speed_plus takes the speed from x1.0 to
        // x1.1. The landscape player must receive both values.
        click(player, R.id.btn_33);
        click(player, R.id.btn_33);
        click(player, R.id.speed_plus);

        click(player, R.id.btn_fullmovie);
        assertTrue(player.isFinishing());
        Intent next = AppHost.nextStarted();
        assertEquals(MoviePlayLandscapeActivity.class.getName(), next.getComponent().getClassName());
        // Switching the qualifier before launch makes the landscape activity inflate with
        // landscape resources.
        RuntimeEnvironment.setQualifiers("+land");
        MoviePlayActivity2 land = AppHost.launch(next);
        PlayerTest.prepared(land);
        assertEquals(3000, position(land));
        assertEquals("x1.1", ((TextView) land.findViewById(R.id.speed_txt)).getText().toString());

        click(land, R.id.btn_fullmovie);
        next = AppHost.nextStarted();
        assertEquals(MoviePlayActivity2.class.getName(), next.getComponent().getClassName());
        // The way back to portrait carries the speed as a float extra named "speed".
        assertEquals(1.1f, next.getFloatExtra("speed", 0), 0.001f);
    }

    @Test
    public void videoWithoutSubtitleOpensTheNoCaptionPlayer() throws Exception {
        // With STOP_NO_DIALOG false, the back key below shows an exit dialog instead of closing at
        // once.
        settings.edit().putBoolean("STOP_NO_DIALOG", false).commit();
        AppHost.write(dir, "plain.mp4", "");
        MoviePlayActivity2 first = open("plain.mp4");
        assertTrue(first.isFinishing());
        Intent next = AppHost.nextStarted();
        assertEquals(MoviePlayNoCaptionActivity.class.getName(), next.getComponent().getClassName());
        MoviePlayNoCaptionActivity player = AppHost.launch(next);
        // The shadow VideoView never prepares itself, so the prepared callback is fired by hand
        // before any seek or click.
        shadowOf(video(player)).getOnPreparedListener().onPrepared(new MediaPlayer());
        AppHost.idle();

        video(player).seekTo(20000);
        // Next and prev jump by 5000 ms: 20000 goes to 25000, then two prev clicks give 15000.
        click(player, R.id.btn_next);
        assertEquals(25000, position(player));
        click(player, R.id.btn_prev);
        click(player, R.id.btn_prev);
        assertEquals(15000, position(player));
        // The first btn_abrpt click marks A at 15000. After a seek to 18000, the second marks B.
        click(player, R.id.btn_abrpt);
        video(player).seekTo(18000);
        click(player, R.id.btn_abrpt);
        assertEquals(15000, Comm.abrpt_a);
        assertEquals(18000, Comm.abrpt_b);
        click(player, R.id.speed_plus);
        assertEquals("x1.1", ((TextView) player.findViewById(R.id.speed_txt)).getText().toString());

        // Bookmarks are read back from storage with loadBookmark, so the count of 1 shows the
        // dialog's OK saved one entry.
        shadowOf(player).clickMenuItem(R.id.bookmark);
        BookmarkAddDialog mark = (BookmarkAddDialog) ShadowDialog.getLatestDialog();
        mark.findViewById(R.id.ok).performClick();
        Comm.loadBookmark(player);
        assertEquals(1, Comm.bookmarksList.size());

        player.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button finishes the player and starts Mp3Service with mp3Path set to the
        // video's path, so audio continues in the background.
        exit.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        assertTrue(player.isFinishing());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Mp3Service.class.getName(), service.getComponent().getClassName());
        assertEquals(Comm.videoPath, Comm.mp3Path);
        AppHost.close(player);
        // After the activity is closed, no progress update may remain queued on its handler.
        assertFalse(player.mHandler.hasCallbacks(player.mProgressRunnable));
    }

    @Test
    public void noSubtitleWithStartLandOpensTheLandscapeNoCaptionPlayer() throws Exception {
        settings.edit().putBoolean("START_LAND", true).commit();
        AppHost.write(dir, "plain.mp4", "");
        open("plain.mp4");
        Intent next = AppHost.nextStarted();
        assertEquals(MoviePlayNoCaptionLandscapeActivity.class.getName(), next.getComponent().getClassName());
        // The landscape no-caption class is launched into a MoviePlayNoCaptionActivity variable
        // and still has the play button.
        MoviePlayNoCaptionActivity player = AppHost.launch(next);
        assertNotNull(player.findViewById(R.id.btn_play));
    }

    /** The popup window of a started popup service. */
    static View popupWindow(Context context) {
        // The shadow of the window manager records every view added to it, including the popup
        // window.
        org.robolectric.shadows.ShadowWindowManagerImpl wm = org.robolectric.shadow.api.Shadow.extract(
                context.getSystemService(Context.WINDOW_SERVICE));
        java.util.List<View> views = wm.getViews();
        // The last added view is the newest popup. If no view was added, get(-1) throws
        // IndexOutOfBoundsException.
        return views.get(views.size() - 1);
    }

    @Test
    public void popupButtonPlaysOnInTheCaptionedPopupAndBackToThePlayer() throws Exception {
        // Without overlay permission the popup service could not add its window, so the test
        // grants it first.
        ShadowSettings.setCanDrawOverlays(true);
        MoviePlayActivity2 player = openWithSami(dir);
        click(player, R.id.btn_33);
        click(player, R.id.btn_33);

        click(player, R.id.popup_play);
        assertTrue(player.isFinishing());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PopupPlayService.class.getName(), started.getComponent().getClassName());
        // The popup service runs as a foreground service, posting its notification on the play
        // channel with the current Comm.title.
        PopupPlayService popup = Robolectric.buildService(PopupPlayService.class, started).create().get();
        Notification shown = shadowOf(popup).getLastForegroundNotification();
        assertEquals(popup.getString(R.string.play_channel_id), shown.getChannelId());
        assertEquals(Comm.title, shown.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(Comm.title);
        View window = popupWindow(popup);
        android.widget.VideoView popupVideo = (android.widget.VideoView) window.findViewById(R.id.video);
        // Once prepared, the popup video resumes at the player's 3000 ms and plays.
        shadowOf(popupVideo).getOnPreparedListener().onPrepared(new MediaPlayer());
        AppHost.idle();
        assertEquals(3000, popupVideo.getCurrentPosition());
        assertTrue(popupVideo.isPlaying());

        // btn_2 pauses, btn_3 jumps 5000 ms forward to 8000 and plays, and btn_1 jumps back to
        // 3000.
        window.findViewById(R.id.btn_2).performClick();
        assertFalse(popupVideo.isPlaying());
        window.findViewById(R.id.btn_3).performClick();
        assertEquals(8000, popupVideo.getCurrentPosition());
        assertTrue(popupVideo.isPlaying());
        window.findViewById(R.id.btn_1).performClick();
        assertEquals(3000, popupVideo.getCurrentPosition());

        // Return stops the service and starts MoviePlayActivity, with Comm.lastVideoPos holding
        // the popup's 3000 ms.
        window.findViewById(R.id.btn_return).performClick();
        assertTrue(shadowOf(popup).isStoppedBySelf());
        Intent back = AppHost.nextStarted();
        assertEquals(MoviePlayActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(3000, Comm.lastVideoPos);
    }

    @Test
    public void noCaptionPopupClosesSavingThePosition() throws Exception {
        AppHost.write(dir, "plain.mp4", "");
        open("plain.mp4");
        MoviePlayNoCaptionActivity player = AppHost.launch(AppHost.nextStarted());
        shadowOf(video(player)).getOnPreparedListener().onPrepared(new MediaPlayer());
        video(player).seekTo(42000);
        // Sets a caption index so the popup starts from an arbitrary state.
        Comm.curTextPos = 1;

        click(player, R.id.popup_play);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PopupPlayServiceNoCaption.class.getName(), started.getComponent().getClassName());
        ServiceController<PopupPlayServiceNoCaption> service = Robolectric.buildService(PopupPlayServiceNoCaption.class, started);
        PopupPlayServiceNoCaption popup = service.create().get();
        View window = popupWindow(popup);
        android.widget.VideoView popupVideo = (android.widget.VideoView) window.findViewById(R.id.video);
        shadowOf(popupVideo).getOnPreparedListener().onPrepared(new MediaPlayer());
        popupVideo.seekTo(50000);

        // Close stops the service and saves the popup's 50000 ms under the video path.
        window.findViewById(R.id.btn_close).performClick();
        assertTrue(shadowOf(popup).isStoppedBySelf());
        assertEquals(50000, PlayerTest.savedInt(Comm.videoPath));
        // After destroy and further playback in the old player, the popup handler must have no
        // message 0 left.
        service.destroy();
        playTo(player, 50000, 3000);
        assertFalse(popup.mHandler.hasMessages(0));
    }

    @Test
    public void playAudioStartsMp3ServiceThatAPlayerTakesOver() throws Exception {
        AppHost.write(dir, "a.mp4", "");
        AppHost.write(dir, "a.smi", SMI);
        String path = new File(dir, "a.mp4").getPath();
        knownMedia(path, 60000);
        // The saved position lives in "MOVIE_ENGLISH" preferences keyed by the full video path,
        // here 4000 ms.
        app.getSharedPreferences("MOVIE_ENGLISH", 0).edit().putInt(path, 4000).commit();
        AppHost.startTabRoot();
        ListView list = (ListView) MovieListActivity.getInstance().findViewById(R.id.list);

        // A long press on row 0 opens the item dialog, and choice 1 starts Mp3Service.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AppHost.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppHost.idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Mp3Service.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) delivers the start with flags 0 and start id 1. After it, Comm.mp
        // plays from the saved 4000 ms.
        Mp3Service service = Robolectric.buildService(Mp3Service.class, started).create().startCommand(0, 1).get();

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(Comm.mp).getState());
        assertEquals(4000, Comm.mp.getCurrentPosition());
        Notification noti = shadowOf(service).getLastForegroundNotification();
        // The notification title is the file name without its extension.
        assertEquals("a", noti.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.play_channel_id), noti.getChannelId());

        Comm.mp.seekTo(7000);
        AppHost.idle();
        // Opening the video takes over from the audio service. The player starts at the 7000 ms
        // reached in Comm.mp, clears Comm.mp and stops Mp3Service.
        MoviePlayActivity2 player = open("a.mp4");
        assertEquals(7000, position(player));
        assertEquals(null, Comm.mp);
        assertEquals(Mp3Service.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void mediaButtonsAndHeadsetUnplugReachTheOpenPlayer() throws Exception {
        MoviePlayActivity2 player = openWithSami(dir);

        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        // The same intent is reused, with its key extra replaced before each send. NEXT moves to
        // caption 1, and each PLAY_PAUSE toggles playback.
        app.sendOrderedBroadcast(key, null);
        AppHost.idle();
        assertEquals(1, Comm.curTextPos);
        key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        app.sendOrderedBroadcast(key, null);
        AppHost.idle();
        assertFalse(playing(player));
        app.sendOrderedBroadcast(key, null);
        AppHost.idle();
        assertTrue(playing(player));

        // Plugging a headset in (state 1) keeps playback going, while unplugging (state 0) pauses
        // it.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AppHost.idle();
        assertTrue(playing(player));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppHost.idle();
        assertFalse(playing(player));
    }
}
