package com.galdabex.meplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

/** The captioned player, opened from the movie list as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Lines start at 1000, 3000 and 6000 ms, and the &nbsp; at 9000 ends the last; list items 1 to
     * 3 hold the three lines.
     */
    static final String SMI = "<SAMI><BODY>\n"
            + "<SYNC Start=1000><P Class=ENCC>Hello there.\n"
            + "<SYNC Start=3000><P Class=ENCC>How are you?\n"
            + "<SYNC Start=6000><P Class=ENCC>Fine thanks.\n"
            + "<SYNC Start=9000><P Class=ENCC>&nbsp;\n</BODY></SAMI>\n";
    /** Two classes with a line each at 2000 ms. */
    static final String TWO_CLASSES = "<SAMI><BODY>\n<SYNC Start=2000><P Class=ENCC>Good morning.\n"
            + "<SYNC Start=2000><P Class=ESCC>Buenos dias.\n<SYNC Start=4000><P Class=ENCC>&nbsp;\n"
            + "<SYNC Start=4000><P Class=ESCC>&nbsp;\n</BODY></SAMI>\n";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    File dir;
    SharedPreferences settings;

    @Before
    public void setUp() {
        dir = storage.getRoot();
        AppHost.prepare(dir);
        settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app, taps the listed video called name and lets the player get ready. */
    static MoviePlayActivity2 open(String name) throws Exception {
        return open(name, true);
    }

    /** As open, and the video gets ready only when ready is true. */
    static MoviePlayActivity2 open(String name, boolean ready) throws Exception {
        // The tabs start only on the first open in a test; later opens reuse them.
        if (TabRoot.tabHost == null)
            AppHost.startTabRoot();
        MovieListActivity movies = MovieListActivity.getInstance();
        ListView list = (ListView) movies.findViewById(R.id.list);
        int pos = 0;
        // A name that is not listed runs past the end and throws.
        while (!MovieListActivity.moviesList.get(pos).displayName.equals(name))
            pos++;
        list.performItemClick(null, pos, pos);
        MoviePlayActivity2 player = AppHost.launch(AppHost.nextStarted());
        // A player that finished at once after handing off to another activity is left unprepared.
        if (ready && !player.isFinishing())
            prepared(player);
        return player;
    }

    /** Opens a.mp4 with the SAMI file SMI beside it. */
    static MoviePlayActivity2 openWithSami(File dir) throws Exception {
        AppHost.write(dir, "a.mp4", "");
        AppHost.write(dir, "a.smi", SMI);
        return open("a.mp4");
    }

    static void prepared(MoviePlayActivity2 player) {
        // The shadow VideoView never prepares by itself, so the prepared callback is fired by hand
        // and posted work is run.
        shadowOf(video(player)).getOnPreparedListener().onPrepared(new MediaPlayer());
        AppHost.idle();
    }

    static VideoView video(android.app.Activity player) {
        return (VideoView) player.findViewById(R.id.video);
    }

    static int position(android.app.Activity player) {
        return video(player).getCurrentPosition();
    }

    static boolean playing(android.app.Activity player) {
        return shadowOf(video(player)).getCurrentVideoState() == ShadowVideoView.START;
    }

    /** Plays on to time ms, as the device's player would, and runs what falls due. */
    static void playTo(android.app.Activity player, int ms, long wallMs) {
        video(player).seekTo(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wallMs));
    }

    static void click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
        AppHost.idle();
    }

    static void menu(android.app.Activity player, int id) {
        click(player, R.id.btn_more);
        // The popup menu is never shown, so its item listener is called directly.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        AppHost.idle();
    }

    static String caption(android.app.Activity player) {
        return ((TextView) player.findViewById(R.id.timetext)).getText().toString();
    }

    static int captionCount(android.app.Activity player) {
        return ((ListView) player.findViewById(R.id.list)).getAdapter().getCount();
    }

    static String captionAt(android.app.Activity player, int i) {
        return ((TimeText) ((ListView) player.findViewById(R.id.list)).getAdapter().getItem(i)).text;
    }

    /**
     * -12345 tells an unsaved key apart from a saved 0.
     */
    static int savedInt(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MOVIE_ENGLISH", 0).getInt(key, -12345);
    }

    @Test
    public void samiSubtitleOpensWithItsCaptionList() throws Exception {
        AppHost.write(dir, "a.mp4", "");
        AppHost.write(dir, "a.smi", SMI);

        MoviePlayActivity2 player = open("a.mp4");

        assertTrue(player instanceof MoviePlayActivity);
        assertEquals(new File(dir, "a.mp4").getPath(), shadowOf(video(player)).getVideoPath());
        assertEquals("Hello there.", captionAt(player, 1));
        assertEquals("Fine thanks.", captionAt(player, 3));
        assertTrue(playing(player));
        playTo(player, 1000, 1000);
        assertEquals(1, Comm.curTextPos);
        assertEquals("Hello there.", caption(player));
    }

    @Test
    public void srtTedJsonAndTedHtmlSubtitlesLoad() throws Exception {
        AppHost.write(dir, "s.mp4", "");
        AppHost.write(dir, "s.srt", "1\n00:00:01,000 --> 00:00:02,500\nSrt line\n\n2\n00:00:04,000 --> 00:00:05,000\nSecond srt\n\n");
        AppHost.write(dir, "t.mp4", "");
        // Item 2's time of 1500 matches startTime 1000 plus introDuration 500.
        AppHost.write(dir, "t.ted", "{\"introDuration\":500,\"subtitle\":[{\"langDisplayName\":\"English\",\"captions\":["
                + "{\"startTime\":1000,\"duration\":1500,\"content\":\"Ted json line\"}]}]}");
        AppHost.write(dir, "h.mp4", "");
        AppHost.write(dir, "h.html", "English\n<p><a href=\"#1200\">Ted html line</a></p>\n");

        MoviePlayActivity2 srt = open("s.mp4");
        assertEquals("Srt line", captionAt(srt, 1));
        AppHost.close(srt);
        MoviePlayActivity2 ted = open("t.mp4");
        assertEquals("Ted json line", captionAt(ted, 2));
        assertEquals(1500, ((TimeText) ((ListView) ted.findViewById(R.id.list)).getAdapter().getItem(2)).time);
        AppHost.close(ted);
        MoviePlayActivity2 html = open("h.mp4");
        assertEquals("Ted html line", captionAt(html, 1));
        assertEquals(16500, ((TimeText) ((ListView) html.findViewById(R.id.list)).getAdapter().getItem(1)).time);
    }

    @Test
    public void captionClassButtonCyclesFirstSecondAllOffAndSavesIt() throws Exception {
        AppHost.write(dir, "k.mp4", "");
        AppHost.write(dir, "k.smi", "<SAMI><BODY>\n<SYNC Start=1000><P Class=ENCC>Good morning.\n"
                + "<SYNC Start=1000><P Class=KRCC>Annyeong.\n<SYNC Start=4000><P Class=ENCC>Bye.\n"
                + "<SYNC Start=4000><P Class=KRCC>Jalga.\n</BODY></SAMI>\n");
        String path = new File(dir, "k.mp4").getPath();
        MoviePlayActivity2 player = open("k.mp4");
        assertEquals("Good morning.", captionAt(player, 1));

        // Each press moves clsCaption through 2 (second class), 3 (both classes, timetext2 shown),
        // 0 (off) and back to 1, saved under path + "clsCaption".
        click(player, R.id.btn_select_caption);
        assertEquals("Annyeong.", captionAt(player, 1));
        assertEquals(2, savedInt(path + "clsCaption"));
        click(player, R.id.btn_select_caption);
        assertEquals(Comm.timeTextArrayAll, Comm.timeTextCur);
        assertEquals(View.VISIBLE, player.findViewById(R.id.timetext2).getVisibility());
        assertEquals(3, savedInt(path + "clsCaption"));
        click(player, R.id.btn_select_caption);
        assertEquals(View.GONE, player.findViewById(R.id.timetext).getVisibility());
        assertEquals(0, savedInt(path + "clsCaption"));
        click(player, R.id.btn_select_caption);
        assertEquals(1, savedInt(path + "clsCaption"));
        assertEquals("Good morning.", captionAt(player, 1));
    }

    @Test
    public void captionsShownAgainAfterHidingAreSavedAsShown() throws Exception {
        // With one class in the file, the first press goes straight to 0 and the next back to 1.
        MoviePlayActivity2 player = openWithSami(dir);
        String path = new File(dir, "a.mp4").getPath();
        click(player, R.id.btn_select_caption);
        assertEquals(0, savedInt(path + "clsCaption"));
        click(player, R.id.btn_select_caption);
        assertEquals(1, savedInt(path + "clsCaption"));
    }

    @Test
    public void videoOpenedByAnotherAppFindsItsSubtitleOrPlaysWithout() throws Exception {
        // A file without an extension still finds "clip.smi" beside it.
        File clip = AppHost.write(dir, "clip", "");
        AppHost.write(dir, "clip.smi", SMI);
        MoviePlayActivity2 player = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip))
                .setClass(RuntimeEnvironment.getApplication(), MoviePlayActivity.class));
        assertEquals("Hello there.", captionAt(player, 1));
        AppHost.close(player);

        // A content URI that matches no video finishes this player and opens the no-caption one.
        MoviePlayActivity2 unknown = AppHost.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://media/external/video/media/999"))
                .setClass(RuntimeEnvironment.getApplication(), MoviePlayActivity.class));
        assertTrue(unknown.isFinishing());
        assertEquals(MoviePlayNoCaptionActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void linesGoOnAfterTheProgressBarIsDragged() throws Exception {
        MoviePlayActivity2 player = openWithSami(dir);
        SeekBar bar = (SeekBar) player.findViewById(R.id.progress);
        bar.setMax(10000);
        bar.setProgress(2000);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        // A drag ends by syncing the line to the bar, and later lines must still follow.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(1, Comm.curTextPos);
        playTo(player, 3000, 1000);
        assertEquals(2, Comm.curTextPos);
        assertEquals("How are you?", caption(player));
    }

    @Test
    public void nextPreviousAndPauseButtons() throws Exception {
        MoviePlayActivity2 player = openWithSami(dir);

        // btn_33 and btn_11 step one line forward or back and seek to its start; btn_22 toggles
        // pause.
        click(player, R.id.btn_33);
        click(player, R.id.btn_33);
        assertEquals(2, Comm.curTextPos);
        assertEquals(3000, position(player));
        click(player, R.id.btn_11);
        assertEquals(1, Comm.curTextPos);
        assertEquals(1000, position(player));
        click(player, R.id.btn_22);
        assertFalse(playing(player));
        click(player, R.id.btn_22);
        assertTrue(playing(player));
    }

    @Test
    public void repeatCountDialogRepeatsTheLine() throws Exception {
        MoviePlayActivity2 player = openWithSami(dir);
        playTo(player, 1000, 1000);

        click(player, R.id.btn_rpt);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        AppHost.idle();
        assertEquals(3, Comm.repeatCount);

        playTo(player, 3000, 2100);
        assertEquals(1, Comm.curTextPos);
        assertEquals(1000, position(player));
        playTo(player, 3000, 2100);
        assertEquals(1000, position(player));
        playTo(player, 3000, 2100);
        assertEquals(2, Comm.curTextPos);
    }

    @Test
    public void abRepeatLoopsFromBBackToA() throws Exception {
        settings.edit().putString("ABRepeatHow", "0").commit();
        MoviePlayActivity2 player = openWithSami(dir);
        playTo(player, 1000, 1000);

        click(player, R.id.btn_abrpt);
        assertEquals(1, Comm.abrpt_a);
        playTo(player, 3000, 2100);
        click(player, R.id.btn_abrpt);
        assertEquals(2, Comm.abrpt_b);
        playTo(player, 6000, 3100);
        assertEquals(1, Comm.curTextPos);
        assertEquals(1000, position(player));
    }

    @Test
    public void markedLineIsPlayedAgainAndAgain() throws Exception {
        MoviePlayActivity2 player = openWithSami(dir);
        playTo(player, 1000, 1000);

        // Without ABRepeatHow, btn_abrpt marks the current line to repeat and a second press
        // clears the mark.
        click(player, R.id.btn_abrpt);
        assertTrue(Comm.timeTextCur.get(1).isRepeat);
        playTo(player, 3000, 2100);
        assertEquals(1, Comm.curTextPos);
        assertEquals(1000, position(player));
        click(player, R.id.btn_abrpt);
        assertFalse(Comm.timeTextCur.get(1).isRepeat);
    }

    @Test
    public void hiddenWordsShowWithTheCheckButton() throws Exception {
        settings.edit().putBoolean("START_STUDYMODE", true).putString("HIDE_WORD", "10")
                .putBoolean("SHADOWING", false).commit();
        MoviePlayActivity2 player = openWithSami(dir);
        playTo(player, 1000, 1000);

        // Words are masked with underscores and the full stop is kept; btn_check toggles the real
        // text.
        assertEquals("_____ _____.", caption(player));
        click(player, R.id.btn_check);
        assertEquals("Hello there.", caption(player));
        click(player, R.id.btn_check);
        assertEquals("_____ _____.", caption(player));
    }

    @Test
    public void syncShiftIsSavedAndAppliedAtTheNextOpen() throws Exception {
        AppHost.write(dir, "two.mp4", "");
        AppHost.write(dir, "two.smi", TWO_CLASSES);
        MoviePlayActivity2 player = openWithSami(dir);

        menu(player, R.id.sync);
        assertEquals(View.VISIBLE, player.findViewById(R.id.sync_layout).getVisibility());
        click(player, R.id.sync_ff);
        click(player, R.id.sync_ff);
        click(player, R.id.sync_rew);
        assertEquals(1100, Comm.timeTextCur.get(1).time);
        AppHost.close(player);
        assertEquals(100, savedInt(new File(dir, "a.mp4").getPath() + ".SYNC"));

        player = open("a.mp4");
        assertEquals(1100, Comm.timeTextCur.get(1).time);
        AppHost.close(player);

        // With two classes the shift applies to both arrays and is restored for both on the next
        // open.
        player = open("two.mp4");
        menu(player, R.id.sync);
        click(player, R.id.sync_ff);
        assertEquals(2100, Comm.timeTextArray.get(1).time);
        assertEquals(2100, Comm.timeTextArray2.get(1).time);
        AppHost.close(player);
        open("two.mp4");
        assertEquals(2100, Comm.timeTextArray.get(1).time);
        assertEquals(2100, Comm.timeTextArray2.get(1).time);
    }

    @Test
    public void speedButtonsChangeTheSpeedThatIsSavedOnStop() throws Exception {
        MoviePlayActivity2 player = openWithSami(dir);

        click(player, R.id.speed_txt);
        assertEquals(View.VISIBLE, player.findViewById(R.id.speed_plus).getVisibility());
        // Speed moves in 0.1 steps: 1.0 → 1.2 → 1.1. It is saved as the float SPEED when the
        // player closes.
        click(player, R.id.speed_plus);
        click(player, R.id.speed_plus);
        click(player, R.id.speed_slow);
        assertEquals("x1.1", ((TextView) player.findViewById(R.id.speed_txt)).getText().toString());
        AppHost.close(player);
        assertEquals(1.1f, RuntimeEnvironment.getApplication().getSharedPreferences("MOVIE_ENGLISH", 0)
                .getFloat("SPEED", 0), 0.001f);
    }

    @Test
    public void speedKeyWorksBeforeTheVideoIsReady() throws Exception {
        AppHost.write(dir, "a.mp4", "");
        AppHost.write(dir, "a.smi", SMI);
        // The player is left unprepared to show that the speed key works before the video is
        // ready.
        MoviePlayActivity2 player = open("a.mp4", false);
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("x1.1", ((TextView) player.findViewById(R.id.speed_txt)).getText().toString());
    }

    @Test
    public void positionIsSavedOnStopAndUsedAtTheNextOpen() throws Exception {
        AppHost.write(dir, "a.mp4", "");
        AppHost.write(dir, "a.smi", SMI);
        String path = new File(dir, "a.mp4").getPath();
        MoviePlayActivity2 player = open("a.mp4");
        click(player, R.id.btn_33);
        click(player, R.id.btn_33);
        AppHost.close(player);
        assertEquals(3000, savedInt(path));

        player = open("a.mp4");
        assertEquals(3000, position(player));
        assertEquals(2, Comm.curTextPos);
    }

    @Test
    public void studyTimeIsWrittenToTheStudyTable() throws Exception {
        MoviePlayActivity2 player = openWithSami(dir);

        // Reaching 6000 ms within 1100 ms of clock time writes 6000 to the study table.
        playTo(player, 6000, 1100);
        assertEquals(6000, Comm.getStudyTime(new File(dir, "a.mp4").getPath()));
    }

    @Test
    public void fullListMenuHidesAndShowsTheVideo() throws Exception {
        MoviePlayActivity2 player = openWithSami(dir);

        menu(player, R.id.full_list);
        // full_list shrinks the video to 1 px high; choosing it again restores WRAP_CONTENT.
        assertEquals(1, video(player).getLayoutParams().height);
        menu(player, R.id.full_list);
        assertEquals(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, video(player).getLayoutParams().height);
    }

    /** Picks the file called name in the player's subtitle file menu. */
    static void chooseSubtitle(MoviePlayActivity2 player, String name) {
        menu(player, R.id.sel_subtitle);
        FileDialog files = (FileDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) files.findViewById(R.id.list);
        int pos = 0;
        // A null item compares as ""; the loop stops at the first file called name and throws if
        // none exists.
        while (!name.equals(((File) list.getAdapter().getItem(pos) == null ? "" : ((File) list.getAdapter().getItem(pos)).getName())))
            pos++;
        list.performItemClick(null, pos, pos);
        AppHost.idle();
        assertFalse(files.isShowing());
    }

    @Test
    public void openSubtitleMenuLoadsTheFileChosenInFileDialog() throws Exception {
        AppHost.write(dir, "a.mp4", "");
        AppHost.write(dir, "a.smi", TWO_CLASSES);
        AppHost.write(dir, "other.srt", "1\n00:00:02,000 --> 00:00:03,000\nFrom the other file\n\n"
                + "2\n00:00:05,000 --> 00:00:06,000\nAnd its second line\n\n");
        AppHost.write(dir, "third.srt", "1\n00:00:02,000 --> 00:00:03,000\nFrom the third file\n\n");
        MoviePlayActivity2 player = open("a.mp4");
        // Switching to the second class first checks that a newly chosen file replaces the class
        // shown.
        click(player, R.id.btn_select_caption);
        assertEquals("Buenos dias.", captionAt(player, 1));

        chooseSubtitle(player, "other.srt");
        assertEquals(5, captionCount(player));
        assertEquals("From the other file", captionAt(player, 1));
        assertEquals("And its second line", captionAt(player, 3));

        chooseSubtitle(player, "third.srt");
        assertEquals("From the third file", captionAt(player, 1));
    }

    @Test
    public void bookmarkButtonSavesJumpsToAndDeletesMarks() throws Exception {
        MoviePlayActivity2 player = openWithSami(dir);
        click(player, R.id.btn_33);
        click(player, R.id.btn_33);

        // The bookmark keeps the current 3000 ms and the note typed into the example field.
        click(player, R.id.bookmark);
        BookmarkAddDialog add = (BookmarkAddDialog) ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.example)).setText("my note");
        add.findViewById(R.id.ok).performClick();
        AppHost.idle();
        Comm.loadBookmark(player);
        assertEquals(1, Comm.bookmarksList.size());
        assertEquals(3000, Comm.bookmarksList.get(0).mark_point);
        assertEquals("my note", Comm.bookmarksList.get(0).example);

        click(player, R.id.btn_11);
        click(player, R.id.bookmark);
        add = (BookmarkAddDialog) ShadowDialog.getLatestDialog();
        ListView marks = (ListView) add.findViewById(R.id.list);
        marks.performItemClick(null, 0, 0);
        AppHost.idle();
        assertEquals(3000, position(player));
        assertEquals(2, Comm.curTextPos);

        click(player, R.id.bookmark);
        add = (BookmarkAddDialog) ShadowDialog.getLatestDialog();
        marks = (ListView) add.findViewById(R.id.list);
        // A long press needs confirming before the mark is removed from the dialog and from
        // storage.
        marks.getOnItemLongClickListener().onItemLongClick(marks, null, 0, 0);
        AppHost.confirm();
        assertEquals(0, marks.getAdapter().getCount());
        Comm.loadBookmark(player);
        assertEquals(0, Comm.bookmarksList.size());
    }

    @Test
    public void longPressOnACaptionLooksUpAChosenWord() throws Exception {
        MoviePlayActivity2 player = openWithSami(dir);
        ListView list = (ListView) player.findViewById(R.id.list);

        // Long-pressing "How are you?" lists its words, and item 1 is "are"; the query and line
        // are saved before the dictionary opens.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        AppHost.idle();
        AlertDialog words = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(words).clickOnItem(1);
        AppHost.idle();

        Intent next = AppHost.nextStarted();
        assertEquals(DictionaryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("are", Comm.wordsList.get(0).query);
        assertEquals("How are you?", Comm.wordsList.get(0).example);
        assertEquals(1, Comm.getSearchWordsCnt());
    }

    @Test
    public void atTheEndTheNextListedVideoOpensWithListPlayNext2() throws Exception {
        // LIST_PLAY_NEXT "2" opens the next listed video when one ends; the completion listener is
        // called with a null player.
        settings.edit().putString("LIST_PLAY_NEXT", "2").commit();
        AppHost.write(dir, "a.mp4", "");
        AppHost.write(dir, "a.smi", SMI);
        AppHost.write(dir, "b.mp4", "");
        AppHost.write(dir, "b.smi", SMI);
        MoviePlayActivity2 player = open("a.mp4");

        shadowOf(video(player)).getOnCompletionListener().onCompletion(null);
        AppHost.idle();

        assertTrue(player.isFinishing());
        Intent next = AppHost.nextStarted();
        assertEquals(MoviePlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new File(dir, "b.mp4").getPath(), Comm.videoPath);
    }
}
