/*
 * Covers the movie tab of TabRoot and the launcher-shortcut paths. Each test writes empty video
 * files, plus subtitles and preferences where needed, into a temporary storage folder, then starts
 * TabRoot or a single activity. The tests read MovieListActivity.moviesList, adapter rows, dialogs
 * opened through the more menu or by long press, and the folder screen kept in TabGroupOne.group.
 * Preferences named MOVIE_ENGLISH carry resume points, the sort order, unchecked folders and the
 * last played file; the default preferences carry the last shown folder.
 */
package com.galdabex.meplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The movie tab: list, sort, filters, long-press menu, folders; and the launcher shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class MovieListTest {
    /**
     * Temporary root passed to AppHost as storage; the videos are written beneath it.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    File dir;
    Context app;
    /**
     * Keyed by full video path for resume points, plus SORT_ORDER, UNCHECKED_FLD and LAST_PLAYED.
     */
    SharedPreferences movies;

    @Before
    public void setUp() {
        dir = storage.getRoot();
        AppHost.prepare(dir);
        app = RuntimeEnvironment.getApplication();
        movies = app.getSharedPreferences("MOVIE_ENGLISH", 0);
    }

    /**
     * Display names in the current order of the shared movie list.
     */
    static List<String> names() {
        List<String> out = new ArrayList<String>();
        for (MovieInfo m : MovieListActivity.moviesList)
            out.add(m.displayName);
        return out;
    }

    /**
     * Builds the row afresh from the adapter with no view to reuse, so it reflects the list's
     * current data.
     */
    static View row(int position) {
        ListView list = AppHost.movieList();
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * x holds b.mp4 and y holds a.mp4 and c.mp4, so ordering by name and ordering by folder give
     * different results.
     */
    void threeVideosInTwoFolders() throws Exception {
        AppHost.write(dir, "x/b.mp4", "");
        AppHost.write(dir, "y/a.mp4", "");
        AppHost.write(dir, "y/c.mp4", "");
    }

    /**
     * a.mp4 has a .srt beside it, so its subtitle type is "srt", while b.mp4 gets "". The 100000
     * ms duration and the 25000 ms resume point give "01:40", "00:25" and progress 25000 / 100000
     * = 25%. 65000 ms of study time shows as "01:05". b.mp4 has no study time, so its line is
     * hidden.
     */
    @Test
    public void rowsShowSubtitleTypeResumePositionProgressAndStudyTime() throws Exception {
        String path = AppHost.write(dir, "a.mp4", "").getPath();
        AppHost.write(dir, "a.srt", "1\n00:00:01,000 --> 00:00:02,000\nHi\n\n");
        AppHost.write(dir, "b.mp4", "");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "100000");
        // The resume point is stored under the file's full path, in ms.
        movies.edit().putInt(path, 25000).commit();
        Comm.openDatabase(app);
        Comm.updateStudyTime(path, 65000);

        AppHost.startTabRoot();

        assertEquals("srt", MovieListActivity.moviesList.get(0).subtitleType);
        assertEquals("", MovieListActivity.moviesList.get(1).subtitleType);
        View a = row(0);
        assertEquals("00:25", text(a, R.id.cur_pos));
        assertEquals("01:40", text(a, R.id.size));
        assertEquals(25, ((ProgressBar) a.findViewById(R.id.progress)).getProgress());
        assertEquals("Study time: 01:05  ( 0 times through )", text(a, R.id.studyTime));
        View b = row(1);
        assertEquals("00:00", text(b, R.id.cur_pos));
        assertEquals(View.GONE, b.findViewById(R.id.studyTime).getVisibility());
    }

    /**
     * The default order is by name. Choices 1 to 3 give the three orders listed, and each choice
     * is saved as SORT_ORDER.
     */
    @Test
    public void sortDialogAppliesFourOrdersAndSavesTheChoice() throws Exception {
        threeVideosInTwoFolders();
        TabRoot root = AppHost.startTabRoot();
        assertEquals(List.of("a.mp4", "b.mp4", "c.mp4"), names());

        String[][] orders = { { "c.mp4", "b.mp4", "a.mp4" }, { "b.mp4", "a.mp4", "c.mp4" }, { "a.mp4", "c.mp4", "b.mp4" } };
        for (int which = 1; which <= 3; which++) {
            AppHost.more(root, R.id.sort);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            AppHost.idle();
            assertEquals(List.of(orders[which - 1]), names());
            assertEquals(which, movies.getInt("SORT_ORDER", -1));
        }
    }

    /**
     * A LAST_SHOW_FLD in the default preferences limits the list to that folder, and the folder's
     * name appears on screen.
     */
    @Test
    public void lastFolderShowsOnlyThatFolder() throws Exception {
        threeVideosInTwoFolders();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("LAST_SHOW_FLD", new File(dir, "y").getPath()).commit();

        TabRoot root = AppHost.startTabRoot();

        assertEquals(List.of("a.mp4", "c.mp4"), names());
        assertTrue(AppHost.shownTexts(root.getWindow().getDecorView()).contains("y"));
    }

    /**
     * UNCHECKED_FLD lists folder paths, each between semicolons.
     */
    @Test
    public void uncheckedFoldersAreLeftOut() throws Exception {
        threeVideosInTwoFolders();
        movies.edit().putString("UNCHECKED_FLD", ";" + new File(dir, "x").getPath() + ";").commit();

        AppHost.startTabRoot();

        assertEquals(List.of("a.mp4", "c.mp4"), names());
    }

    /**
     * Opens the long-press dialog for a row and picks an option; idling lets the dialog appear and
     * then the chosen action run.
     */
    void longPress(int position, int option) {
        ListView list = AppHost.movieList();
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        AppHost.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        AppHost.idle();
    }

    /**
     * Option 0 plays the row in the captioned player. Option 2 with confirmation resets study time
     * to 0. For b.mp4, which has none, option 2 shows a message whose first line is the name.
     * Option 4 shows the info text, and option 3 with confirmation deletes the file.
     */
    @Test
    public void longPressMenuPlaysResetsDeletesAndShowsInfo() throws Exception {
        File a = AppHost.write(dir, "a.mp4", "");
        AppHost.write(dir, "a.smi", PlayerTest.SMI);
        AppHost.write(dir, "b.mp4", "");
        Comm.openDatabase(app);
        Comm.updateStudyTime(a.getPath(), 9000);
        AppHost.startTabRoot();

        longPress(0, 0);
        assertEquals(MoviePlayActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        assertEquals(a.getPath(), Comm.videoPath);

        longPress(0, 2);
        AppHost.confirm();
        assertEquals(0, Comm.getStudyTime(a.getPath()));
        longPress(1, 2);
        assertEquals("b.mp4", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().split("\n")[0]);

        longPress(0, 4);
        assertEquals("a.mp4\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        longPress(0, 3);
        AppHost.confirm();
        assertFalse(a.exists());
        assertEquals(List.of("b.mp4"), names());
        // After the deletion the media store holds one video row.
        Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media.DATA }, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        // Going to the folder screen and back through its showFld button rebuilds the list, which
        // still lacks the deleted file.
        MovieListActivity.getInstance().findViewById(R.id.showFld).performClick();
        AppHost.idle();
        TabGroupOne.group.getLocalActivityManager().getActivity("FolderListActivity").findViewById(R.id.showFld).performClick();
        AppHost.idle();
        assertEquals(List.of("b.mp4"), names());
    }

    /**
     * d.mp4 sits in y/z. Folder rows show indent, name and count of direct files: z is a child of
     * y and so gets " . " in front.
     */
    @Test
    public void foldersScreenCountsTicksAndOpensFolders() throws Exception {
        threeVideosInTwoFolders();
        AppHost.write(dir, "y/z/d.mp4", "");
        AppHost.startTabRoot();

        AppHost.movieList();
        MovieListActivity.getInstance().findViewById(R.id.showFld).performClick();
        AppHost.idle();
        Activity folders = TabGroupOne.group.getLocalActivityManager().getActivity("FolderListActivity");
        ListView list = (ListView) folders.findViewById(R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.text_space) + text(row, R.id.title) + ":" + text(row, R.id.count2));
        }
        assertEquals(List.of("x:1", "y:2", " . z:1"), rows);

        // Clicking x's box stores x in UNCHECKED_FLD, and returning shows only files outside x,
        // including y/z.
        View x = list.getAdapter().getView(0, null, list);
        ((CheckBox) x.findViewById(R.id.check)).performClick();
        assertEquals(";" + new File(dir, "x").getPath() + ";", movies.getString("UNCHECKED_FLD", ""));
        folders.findViewById(R.id.showFld).performClick();
        AppHost.idle();
        assertEquals(List.of("a.mp4", "c.mp4", "d.mp4"), names());

        MovieListActivity.getInstance().findViewById(R.id.showFld).performClick();
        AppHost.idle();
        folders = TabGroupOne.group.getLocalActivityManager().getActivity("FolderListActivity");
        list = (ListView) folders.findViewById(R.id.list);
        // Picking y shows only y's own files, not z's, and saves y as LAST_SHOW_FLD.
        list.performItemClick(null, 1, 1);
        AppHost.idle();
        assertEquals(List.of("a.mp4", "c.mp4"), names());
        assertEquals(new File(dir, "y").getPath(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("LAST_SHOW_FLD", ""));

        MovieListActivity.getInstance().findViewById(R.id.showFld).performClick();
        AppHost.idle();
        // The tab group's history holds the list and folder screens; back pops one.
        assertEquals(2, TabGroupOne.group.history.size());
        TabGroupOne.group.onBackPressed();
        assertEquals(1, TabGroupOne.group.history.size());
    }

    /**
     * Requires RESULT_OK and returns the intent the shortcut will launch.
     */
    static Intent shortcutOf(Activity a) {
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    }

    /**
     * For a shortcut request, MovieListActivity returns a resume shortcut and finishes, and
     * DictHistoryActivity returns a shortcut to itself. The picker returns a shortcut to
     * MovieListActivity carrying the chosen file's path, then finishes.
     */
    @Test
    public void createShortcutRequestsReturnTheirShortcuts() throws Exception {
        File a = AppHost.write(dir, "a.mp4", "");
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);

        MovieListActivity resume = Robolectric.buildActivity(MovieListActivity.class, create).create().get();
        assertEquals("RESUME_PLAY", shortcutOf(resume).getStringExtra("EXTRA_KEY"));
        assertTrue(resume.isFinishing());

        DictHistoryActivity dict = Robolectric.buildActivity(DictHistoryActivity.class, create).create().get();
        assertEquals(DictHistoryActivity.class.getName(), shortcutOf(dict).getComponent().getClassName());

        MovieListActivityforShortcut pick = Robolectric.buildActivity(MovieListActivityforShortcut.class, create).setup().get();
        ListView list = (ListView) pick.findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        Intent movie = shortcutOf(pick);
        assertEquals(MovieListActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals(a.getPath(), movie.getStringExtra("EXTRA_KEY"));
        assertTrue(pick.isFinishing());
    }

    /**
     * With EXTRA_KEY "RESUME_PLAY", the list finishes at once and starts the captioned player on
     * LAST_PLAYED. The player sets videoPath to that file and loads its caption.
     */
    @Test
    public void resumeShortcutOpensThePlayerOnTheLastPlayedFile() throws Exception {
        File a = AppHost.write(dir, "a.mp4", "");
        AppHost.write(dir, "a.smi", PlayerTest.SMI);
        movies.edit().putString("LAST_PLAYED", a.getPath()).commit();

        MovieListActivity list = Robolectric.buildActivity(MovieListActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("EXTRA_KEY", "RESUME_PLAY")).create().get();

        assertTrue(list.isFinishing());
        Intent play = AppHost.nextStarted();
        assertEquals(MoviePlayActivity.class.getName(), play.getComponent().getClassName());
        MoviePlayActivity2 player = AppHost.launch(play);
        assertEquals(a.getPath(), Comm.videoPath);
        assertEquals("Hello there.", PlayerTest.captionAt(player, 1));
    }
}
