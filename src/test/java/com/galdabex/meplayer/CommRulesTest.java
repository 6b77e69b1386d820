/*
 * Checks Comm's database-backed word, bookmark and study-time calls, along with bookmark and
 * folder ordering, folder depths, CommonMethod preferences, and duration and week-day formatting.
 * Before each test, AppHost prepares a new temporary folder as storage and Comm opens its
 * database. Results sit both in Comm's static lists and in the database, so some tests clear or
 * reload those lists to tell what was stored from what is only held in memory.
 */
package com.galdabex.meplayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The word, bookmark and study-time calls, sorting and folder depths, preferences and dates. */
@RunWith(RobolectricTestRunner.class)
public class CommRulesTest {
    /**
     * JUnit creates a new folder for each test and deletes it afterwards; its root is the storage
     * handed to AppHost.prepare.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    Context app;

    @Before
    public void setUp() {
        // Storage is prepared before the database is opened, and every test below relies on that
        // open database; the study-time test shows what the calls return once it is closed.
        AppHost.prepare(storage.getRoot());
        app = RuntimeEnvironment.getApplication();
        Comm.openDatabase(app);
    }

    /**
     * Adding "apple" a second time moves it to index 0 without adding a row, so both the list size
     * and the stored count stay at 2.
     */
    @Test
    public void aWordLookedUpAgainMovesToTheFrontWithoutANewRow() {
        Comm.addNewWord("apple", "an apple");
        Comm.addNewWord("pear", "a pear");
        Comm.addNewWord("apple", "apple pie");

        assertEquals("apple", Comm.wordsList.get(0).query);
        assertEquals(2, Comm.wordsList.size());
        assertEquals(2, Comm.getSearchWordsCnt());
        // Both static lists are emptied, so the row read back next comes only from the database;
        // its example is "apple pie", which shows the second add updated the stored row. Deleting
        // that row lowers the stored count from 2 to 1.
        Comm.wordsList.clear();
        Comm.bookmarksList.clear();
        Comm.loadDictHistory(app);
        assertEquals("apple pie", Comm.wordsList.get(0).example);
        Comm.deleteWordTable(Comm.wordsList.get(0));
        assertEquals(1, Comm.getSearchWordsCnt());
    }

    /**
     * The example is the file followed by the point, e.g. "/m/a.mp4" and 3000 give "/m/a.mp43000".
     * This lets marks() show the list order as one string per bookmark.
     */
    static BookmarkItem mark(String file, long point) {
        BookmarkItem b = new BookmarkItem();
        b.movie_file = file;
        b.mark_point = point;
        b.example = file + point;
        return b;
    }

    /**
     * Takes each example in Comm.bookmarksList order.
     */
    static List<String> marks() {
        List<String> out = new ArrayList<String>();
        for (BookmarkItem b : Comm.bookmarksList)
            out.add(b.example);
        return out;
    }

    /**
     * Four bookmarks are added out of order. Reading them back returns them by point alone (1000,
     * 2000, 3000, 5000), whatever their file.
     */
    @Test
    public void bookmarksAreStoredDeletedAndSortedByEitherOrder() {
        Comm.addBookMark(mark("/m/b.mp4", 1000));
        Comm.addBookMark(mark("/m/a.mp4", 5000));
        Comm.addBookMark(mark("/m/a.mp4", 3000));
        Comm.addBookMark(mark("/m/c.mp4", 2000));
        Comm.loadBookmark(app);
        assertEquals(List.of("/m/b.mp41000", "/m/c.mp42000", "/m/a.mp43000", "/m/a.mp45000"), marks());

        // Order 0 sorts by file and then by point (both a entries, then b, then c). Order 1 goes
        // back to point alone.
        Comm.sortBookmarkList(0);
        assertEquals(List.of("/m/a.mp43000", "/m/a.mp45000", "/m/b.mp41000", "/m/c.mp42000"), marks());
        Comm.sortBookmarkList(1);
        assertEquals(List.of("/m/b.mp41000", "/m/c.mp42000", "/m/a.mp43000", "/m/a.mp45000"), marks());

        // The bookmark passed here is a new object that only matches on file and point, so
        // deletion goes by those values. The group call removes every bookmark of /m/b.mp4, and
        // the reload leaves c at 2000 and a at 5000.
        Comm.deleteBookmark(mark("/m/a.mp4", 3000));
        Comm.deleteBookmarkGroup("/m/b.mp4");
        Comm.loadBookmark(app);
        assertEquals(List.of("/m/c.mp42000", "/m/a.mp45000"), marks());
    }

    /**
     * Two updates for the same movie add up to 4000 + 6000 = 10000, with a single history row.
     * Dictation counts are summed across movies: 2 + 5 = 7.
     */
    @Test
    public void studyTimeInsertsThenAddsUpPerMovieAndDay() {
        Comm.updateStudyTime("it's.mp4", 4000);
        Comm.updateStudyTime("it's.mp4", 6000);
        Comm.updateDictationCnt("it's.mp4", 2);
        Comm.updateDictationCnt("b.mp4", 5);

        assertEquals(10000, Comm.getStudyTime("it's.mp4"));
        assertEquals(2, Comm.getDictationTime("it's.mp4"));
        assertEquals(10000, Comm.getStudyTimeSum());
        assertEquals(7, Comm.getDictationCntSum());
        assertEquals(1, Comm.getStudyHistoryAll().size());
        assertEquals(10000, Comm.getStudyHistoryByMovie("it's.mp4").get(0).studyTime);

        // After DeleteStudyTime the movie reads 0. Once the database is closed, the calls do not
        // throw: the sum comes back as -2 and the history as null.
        Comm.DeleteStudyTime("it's.mp4");
        assertEquals(0, Comm.getStudyTime("it's.mp4"));
        Comm.closeDatabase();
        assertEquals(-2, Comm.getStudyTimeSum());
        assertEquals(null, Comm.getStudyHistoryAll());
    }

    /**
     * Seven files are counted into folders under the root. The root shows its full path at depth
     * 0. "a", "a/b" and "a/b/c" get depths 0, 1 and 2, and "a/b" counts its two files. "a b" comes
     * only after "a/b/c", because '/' is compared as '\0', which is below a space. "B" follows
     * because the comparison ignores case.
     */
    @Test
    public void foldersSortParentsBeforeChildrenWithTheirDepths() {
        String root = storage.getRoot().getPath() + "/";
        for (String f : new String[] { "a b/1.mp4", "a/b/c/2.mp4", "a/3.mp4", "a/b/4.mp4", "a/b/5.mp4", "B/6.mp4", "7.mp4" })
            Comm.loadFoldersList(root + f);
        Comm.sortFoldersList();
        Comm.makeFoldersRelativeDepths();

        List<String> out = new ArrayList<String>();
        for (Folder f : Comm.foldersList)
            out.add(f.displayName + ":" + f.depths + ":" + f.count);
        assertEquals(List.of(storage.getRoot().getPath() + ":0:1", "a:0:1", "a/b:1:2", "a/b/c:2:1", "a b:0:1", "B:0:1"), out);
    }

    /**
     * A float, a long and a string are written with the same method. A typed getter used on a key
     * of another type, e.g. 1.5f read as a long or "x" read as a float, returns 0. A missing key
     * gives 0 from the typed getter and null from GetPreference.
     */
    @Test
    public void preferencesAreStoredAsTextAndReadBackTyped() {
        CommonMethod.PutPreference(app, "F", 1.5f);
        CommonMethod.PutPreference(app, "L", 42L);
        CommonMethod.PutPreference(app, "S", "x");

        assertEquals(1.5f, CommonMethod.GetfPreference(app, "F"), 0f);
        assertEquals(42L, CommonMethod.GetlPreference(app, "L"));
        assertEquals(0L, CommonMethod.GetlPreference(app, "F"));
        assertEquals(0f, CommonMethod.GetfPreference(app, "S"), 0f);
        assertEquals(0L, CommonMethod.GetlPreference(app, "missing"));
        assertEquals(null, CommonMethod.GetPreference(app, "missing"));
    }

    /**
     * getDuration takes seconds: 3725 is 1 h 2 min 5 s, giving "1:02:05", while 125 has no hour
     * part and gives "02:05". Under the en qualifier the context form of getDateDay returns a
     * two-letter name, while the one-argument form returns the escaped character shown. A date not
     * written as year-month-day gives a single space.
     */
    @Test
    @Config(qualifiers = "en")
    public void durationsAndWeekDays() {
        assertEquals("1:02:05", Comm.getDuration(3725));
        assertEquals("02:05", Comm.getDuration(125L));
        assertEquals("\uC6D4", Comm.getDateDay("2024-01-01"));
        assertEquals("Mo", Comm.getDateDay("2024-01-01", app));
        assertEquals(" ", Comm.getDateDay("01/01/2024", app));
    }

    /**
     * Under the ko qualifier the context form returns the escaped character shown, so its day
     * names follow the configured locale.
     */
    @Test
    @Config(qualifiers = "ko")
    public void weekDaysInKorean() {
        assertEquals("\uC77C", Comm.getDateDay("2023-12-31", app));
    }
}
