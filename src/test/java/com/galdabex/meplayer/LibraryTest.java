/*
 * Covers the bookmarks tab, the dictionary-history tab and DictionaryActivity. Bookmarks and words
 * are added through Comm on an opened database, and the tabs are reached by switching TabRoot's
 * tab host. Results are checked in list adapters, Comm's static lists and counts, files exported
 * under MePlayer_Movie, default preferences, the web view's last URL and the intents started.
 */
package com.galdabex.meplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

/** The bookmarks and dictionary tabs, and the dictionary look-up. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Temporary root used as storage; export files and movies are written beneath it.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    File dir;
    Context app;
    SharedPreferences settings;

    @Before
    public void setUp() {
        dir = storage.getRoot();
        AppHost.prepare(dir);
        app = RuntimeEnvironment.getApplication();
        // Default preferences hold the chosen dictionary in DIC_KIND and, for a custom app,
        // DICT_PACKAGE and DICT_CLASS.
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        Comm.openDatabase(app);
    }

    /**
     * Stores a bookmark for the movie's full path, dated now.
     */
    static void mark(File movie, long point, String example) {
        BookmarkItem b = new BookmarkItem();
        b.movie_file = movie.getPath();
        b.mark_point = point;
        b.example = example;
        b.date = System.currentTimeMillis();
        Comm.addBookMark(b);
    }

    /**
     * The yyyyMMdd stamp the export file names carry.
     */
    static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis());
    }

    /**
     * Supplies an expandable-list menu info with the packed position, so onContextItemSelected can
     * run without a real context menu; the view is null and the id 0.
     */
    static RoboMenuItem contextItem(final long packedPosition) {
        return new RoboMenuItem(0) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new ExpandableListView.ExpandableListContextMenuInfo(null, packedPosition, 0);
            }
        };
    }

    /**
     * a.mp4 and b.mp4 get bookmarks and c.mp4 none, so there are two groups. Group 0 is a.mp4,
     * with children ordered by point (2000, then 4000).
     */
    @Test
    public void bookmarksTabGroupsPlaysDeletesAndExports() throws Exception {
        File a = AppHost.write(dir, "a.mp4", "");
        File b = AppHost.write(dir, "b.mp4", "");
        AppHost.write(dir, "c.mp4", "");
        mark(b, 9000, "bee");
        mark(a, 4000, "second\nline");
        mark(a, 2000, "first");
        TabRoot root = AppHost.startTabRoot();
        // Tab 1 is the one whose screen BookmarkListActivity.getInstance then returns.
        root.getTabHost().setCurrentTab(1);
        AppHost.idle();
        BookmarkListActivity marks = BookmarkListActivity.getInstance();
        ExpandableListView list = marks.getExpandableListView();

        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(4000L, ((BookmarkItem) list.getExpandableListAdapter().getChild(0, 1)).mark_point);

        // Clicking child (0, 1) starts the captioned player on a.mp4 with Comm.lastVideoPos at
        // 4000.
        marks.onChildClick(list, null, 0, 1, 0);
        assertEquals(MoviePlayActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        assertEquals(a.getPath(), Comm.videoPath);
        assertEquals(4000, Comm.lastVideoPos);

        // The export writes one line per bookmark: file name, point as mm:ss (4000 ms gives
        // "00:04") and example, tab-separated. The line break in "second\nline" comes out as two
        // spaces.
        AppHost.more(root, R.id.saveBookmark);
        List<String> lines = Files.readAllLines(new File(dir, "MePlayer_Movie/bookmarks_" + today() + ".txt").toPath());
        assertEquals(List.of("a.mp4\t00:02\tfirst", "a.mp4\t00:04\tsecond  line", "b.mp4\t00:09\tbee"), lines);

        // Deleting child (0, 0) drops only that bookmark. Deleting group 0 removes the rest of
        // a.mp4, which leaves just "bee".
        marks.onContextItemSelected(contextItem(ExpandableListView.getPackedPositionForChild(0, 0)));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(2, Comm.bookmarksList.size());
        marks.onContextItemSelected(contextItem(ExpandableListView.getPackedPositionForGroup(0)));
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(1, Comm.bookmarksList.size());
        assertEquals("bee", Comm.bookmarksList.get(0).example);
    }

    /**
     * A blank entry starts nothing, while "apple" starts DictionaryActivity. "pear" then goes to
     * the front, and the stored count is 2.
     */
    @Test
    public void dictionaryTabSearchesDeletesExportsAndChoosesTheDictionary() throws Exception {
        TabRoot root = AppHost.startTabRoot();
        root.getTabHost().setCurrentTab(2);
        AppHost.idle();
        DictHistoryActivity words = DictHistoryActivity.getInstance();
        EditText input = (EditText) words.findViewById(R.id.txt1);

        input.setText("   ");
        words.findViewById(R.id.btn).performClick();
        assertNull(AppHost.nextStarted());
        input.setText("apple");
        words.findViewById(R.id.btn).performClick();
        assertEquals(DictionaryActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        input.setText("pear");
        words.findViewById(R.id.btn).performClick();
        assertEquals("pear", Comm.wordsList.get(0).query);
        assertEquals(2, Comm.getSearchWordsCnt());

        // The UTF-8 CSV has one line per word with the newest first; its line ends with the quoted
        // query and a quoted empty example.
        AppHost.more(root, R.id.saveFindWords);
        List<String> csv = Files.readAllLines(new File(dir, "MePlayer_Movie/words_list_" + today() + ".csv").toPath(),
                StandardCharsets.UTF_8);
        assertEquals(2, csv.size());
        assertTrue(csv.get(0), csv.get(0).endsWith("\"pear\",\"\""));

        ListView list = (ListView) words.findViewById(R.id.list);
        // Long-pressing row 1 and confirming deletes that word from the list and the database.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AppHost.idle();
        AppHost.confirm();
        assertEquals(1, Comm.wordsList.size());
        assertEquals(1, Comm.getSearchWordsCnt());

        // Item 3 of the dictionary dialog saves its name in DIC_KIND.
        AppHost.more(root, R.id.dictionary);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("NAVER", settings.getString("DIC_KIND", ""));
    }

    /**
     * Adds from last to first. Since each new word goes to the front, wordsList ends up in the
     * given order, e.g. words("apple", "berry", "cherry") leaves "apple" at index 0.
     */
    void words(String... queries) {
        for (int i = queries.length - 1; i >= 0; i--)
            Comm.addNewWord(queries[i], "");
    }

    /**
     * The "query" extra is an index into wordsList. The web page is the dictionary's base URL plus
     * the word. Left from index 0 wraps to the last word, and right from the last wraps back to
     * index 0. The speak button speaks the current word.
     */
    @Test
    public void lookUpLoadsTheWebDictionaryWrapsAroundSpeaksAndChangesDictionary() throws Exception {
        words("apple", "berry", "cherry");
        settings.edit().putString("DIC_KIND", "Collins").commit();
        DictionaryActivity look = Robolectric.buildActivity(DictionaryActivity.class,
                new Intent().putExtra("query", 0)).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) look.findViewById(R.id.webdic);
        String collins = "https://www.collinsdictionary.com/dictionary/english/";

        assertEquals(collins + "apple", shadowOf(web).getLastLoadedUrl());
        look.findViewById(R.id.btn_l).performClick();
        assertEquals(collins + "cherry", shadowOf(web).getLastLoadedUrl());
        look.findViewById(R.id.btn_r).performClick();
        assertEquals(collins + "apple", shadowOf(web).getLastLoadedUrl());
        look.findViewById(R.id.btn_s).performClick();
        assertEquals("apple", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // Choosing item 4 reloads the current word in the new dictionary and saves the choice in
        // DIC_KIND.
        look.findViewById(R.id.change_dict).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("https://m.dic.daum.net/search.do?q=apple", shadowOf(web).getLastLoadedUrl());
        assertEquals("DAUM", settings.getString("DIC_KIND", ""));
    }

    /**
     * For dictionary apps, an app that is not installed brings up a dialog; confirming it opens
     * the store page and finishes the screen. An app found by the SEARCH_FORA action gets the word
     * as HEADWORD. A custom app is started by package and class, and the word is copied to the
     * clipboard.
     */
    @Test
    public void dictionaryAppsGetTheWordOrAnOfferToInstall() throws Exception {
        words("apple");
        Intent lookUp = new Intent().putExtra("query", 0);

        settings.edit().putString("DIC_KIND", "ColorDict").commit();
        // Only onCreate is driven; the outcome is read from the dialog, the started intents and
        // isFinishing.
        DictionaryActivity look = Robolectric.buildActivity(DictionaryActivity.class, lookUp).create().get();
        AppHost.confirm();
        assertEquals("market://details?id=com.socialnmobile.colordict", AppHost.nextStarted().getDataString());
        assertTrue(look.isFinishing());

        ComponentName fora = new ComponentName("com.ngc.fora", "com.ngc.fora.Lookup");
        // The activity is registered with a filter for the action plus the default category, which
        // implicit activity intents need in order to resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(fora);
        IntentFilter foraFilter = new IntentFilter(DictionaryActivity.SEARCH_FORA);
        foraFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(fora, foraFilter);
        settings.edit().putString("DIC_KIND", "Fora Dictionary").commit();
        look = Robolectric.buildActivity(DictionaryActivity.class, lookUp).create().get();
        Intent sent = AppHost.nextStarted();
        assertEquals(DictionaryActivity.SEARCH_FORA, sent.getAction());
        assertEquals("apple", sent.getStringExtra("HEADWORD"));
        assertTrue(look.isFinishing());

        ComponentName mine = new ComponentName("org.example.dict", "org.example.dict.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mine);
        // DICT_PACKAGE and DICT_CLASS together name the component that is started.
        settings.edit().putString("DIC_KIND", "My dictionary App").putString("DICT_PACKAGE", mine.getPackageName())
                .putString("DICT_CLASS", mine.getClassName()).commit();
        look = Robolectric.buildActivity(DictionaryActivity.class, lookUp).create().get();
        assertEquals(mine, AppHost.nextStarted().getComponent());
        assertEquals("apple", ((android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }
}
