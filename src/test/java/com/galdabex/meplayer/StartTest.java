/*
 * Robolectric tests that start the app's tab root over a temporary folder of files and check what
 * it shows, which menus and dialogs it opens, and which activities or intents it launches. Each
 * test first points AppHost.prepare at the folder root, then starts the root and drives it with
 * clicks, tab changes and back presses. Results are read from Robolectric's shadows (latest toast,
 * popup menu and alert dialog) and from AppHost.nextStarted. The first tab's activity is reached
 * through the static TabGroupOne.group, which is read only after the root has started.
 */
package com.galdabex.meplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabWidget;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit makes a fresh folder for each test and removes it afterwards, so files made in one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void tabRootShowsFourTabsAndTheMovieTabListsBothVideos() throws Exception {
        storage.newFile("a.mp4");
        // The subtitle file sits beside a.mp4 but must not count as a movie: the list below
        // expects exactly 2 rows, a.mp4 and b.mp4.
        storage.newFile("a.smi");
        storage.newFile("b.mp4");
        AppHost.prepare(storage.getRoot());

        TabRoot root = AppHost.startTabRoot();

        TabWidget tabs = root.getTabHost().getTabWidget();
        assertEquals(4, tabs.getTabCount());
        // The movie list belongs to the activity that the first tab's group runs under the id
        // "List", so it is looked up through the group's LocalActivityManager rather than the root
        // window.
        ListView list = (ListView) TabGroupOne.group.getLocalActivityManager()
                .getActivity("List").findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        List<String> texts = AppHost.shownTexts(root.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Settings"));
        // startsWith is used because a row's text may carry more than the bare file name.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("a.mp4")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("b.mp4")));
    }

    @Test
    public void deniedStoragePermissionShowsAToastAndFinishes() {
        AppHost.prepare(storage.getRoot());
        // The permission is denied before the activity exists and only create() runs below, so the
        // toast and finish must come from onCreate alone.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        TabRoot root = Robolectric.buildActivity(TabRoot.class).create().get();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission denied"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(root.isFinishing());
    }

    /**
     * Collects the popup's item ids in menu order; callers only use contains, so extra items or a
     * different order never fail a check.
     */
    static List<Integer> itemIds(PopupMenu popup) {
        List<Integer> ids = new java.util.ArrayList<Integer>();
        for (int i = 0; i < popup.getMenu().size(); i++)
            ids.add(popup.getMenu().getItem(i).getItemId());
        return ids;
    }

    @Test
    public void moreMenuFollowsTheCurrentTab() {
        AppHost.prepare(storage.getRoot());
        TabRoot root = AppHost.startTabRoot();
        // Row i lists the ids that must appear in tab i's More menu, such as sort on the movie tab
        // and the study history on the fourth.
        int[][] expected = { { R.id.sort }, { R.id.saveBookmark }, { R.id.saveFindWords, R.id.dictionary }, { R.id.studyHistory } };
        for (int tab = 0; tab < 4; tab++) {
            root.getTabHost().setCurrentTab(tab);
            AppHost.idle();
            root.findViewById(R.id.btn_more).performClick();
            // The latest popup is the one opened by this iteration's click, so each tab is checked
            // against its own menu.
            List<Integer> ids = itemIds(ShadowPopupMenu.getLatestPopupMenu());
            for (int id : expected[tab])
                assertTrue("tab " + tab, ids.contains(id));
        }
        root.getTabHost().setCurrentTab(0);
        AppHost.idle();
        AppHost.more(root, R.id.sort);
        // On the movie tab the sort choice opens a list dialog with 4 options.
        assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());

        root.getTabHost().setCurrentTab(3);
        AppHost.more(root, R.id.studyHistory);
        assertEquals(StudyHistoryActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void studyHistoryLinkAndADownloadButtonOnlyInKorean() {
        AppHost.prepare(storage.getRoot());
        // The default locale is process-wide, so it is restored in finally; later tests then never
        // run in Korean, even when an assertion fails here.
        Locale before = Locale.getDefault();
        try {
            TabRoot root = AppHost.startTabRoot();
            assertEquals(View.GONE, root.findViewById(R.id.btn_download).getVisibility());
            root.findViewById(R.id.tvGoStudyHistory).performClick();
            assertEquals(StudyHistoryActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());

            // A new root is prepared and started after the locale change, so the download button
            // is judged on a root built under the Korean locale.
            Locale.setDefault(Locale.KOREA);
            AppHost.prepare(storage.getRoot());
            root = AppHost.startTabRoot();
            assertEquals(View.VISIBLE, root.findViewById(R.id.btn_download).getVisibility());
            root.findViewById(R.id.btn_download).performClick();
            assertEquals(DownloadCollectionActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void noticeExtrasShowTheNoticeThenOpenTheUrl() {
        AppHost.prepare(storage.getRoot());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), TabRoot.class)
                .putExtra("msg", "New lessons are out").putExtra("url", "https://example.org/news");
        // setup() drives the whole lifecycle, unlike the bare create() above, so the notice dialog
        // can be shown.
        Robolectric.buildActivity(TabRoot.class, start).setup();
        AppHost.idle();

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New lessons are out", shadowOf(notice).getMessage().toString());
        // Nothing is launched while the notice is open; the URL opens only after AppHost.confirm.
        assertEquals(null, AppHost.nextStarted());
        AppHost.confirm();
        Intent view = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/news"), view.getData());
    }

    @Test
    public void backTwiceAtTheRootCloses() {
        AppHost.prepare(storage.getRoot());
        AppHost.startTabRoot();

        // Back goes to the first tab's group, not to the root. The first press only warns with a
        // toast, and the second finishes the group.
        TabGroupOne.group.onBackPressed();
        assertEquals("Press back again to close.", ShadowToast.getTextOfLatestToast());
        assertFalse(TabGroupOne.group.isFinishing());
        TabGroupOne.group.onBackPressed();
        assertTrue(TabGroupOne.group.isFinishing());
    }
}
