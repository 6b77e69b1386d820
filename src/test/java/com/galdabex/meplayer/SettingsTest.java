/*
 * Exercises the settings tab, reached as ConfigActivity in TabRoot's fourth tab, and the study
 * history screen. Preferences are changed or clicked by calling their listeners directly. The
 * tests then check summaries, enabled states, saved SharedPreferences values and Comm fields. The
 * history test opens the app database with Comm.openDatabase, inserts study rows with SQL, and
 * then reads list counts and total-time labels for the day and month views.
 */
package com.galdabex.meplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The settings tab and the study history screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    Context app;
    SharedPreferences settings;

    @Before
    public void setUp() {
        // Runs before each test so TabRoot and the database use a fresh storage root.
        AppHost.prepare(storage.getRoot());
        app = RuntimeEnvironment.getApplication();
        settings = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Tab index 3 is zero-based, so it selects the fourth tab, whose activity id is "tab4". Idling
     * lets that activity be created before it is looked up.
     */
    static ConfigActivity settingsTab() {
        TabRoot root = AppHost.startTabRoot();
        root.getTabHost().setCurrentTab(3);
        AppHost.idle();
        return (ConfigActivity) root.getLocalActivityManager().getActivity("tab4");
    }

    static void change(Preference p, String value) {
        // Calls the listener directly, so its side effects run but the preference does not store
        // the value itself. The listener's boolean result is ignored.
        p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
        AppHost.idle();
    }

    /** Binds every row of the settings list as scrolling does, and gives each key's shown summary. */
    static java.util.Map<String, String> shownSummaries(ConfigActivity config) {
        // Each row is bound with a null convertView, so it is a fresh view. Rows with no key or no
        // summary view are skipped.
        java.util.Map<String, String> shown = new java.util.HashMap<>();
        ListView list = config.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView summary = (TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.summary);
            Preference p = (Preference) list.getAdapter().getItem(i);
            if (p.getKey() != null && summary != null)
                shown.put(p.getKey(), summary.getText().toString());
        }
        return shown;
    }

    static SeekBar seekBarOf(AlertDialog dialog) {
        return (SeekBar) dialog.findViewById(R.id.progress);
    }

    @Test
    public void everySettingShowsAndListSummariesFollowChanges() {
        ConfigActivity config = settingsTab();
        // All 26 keys must exist in the preference screen; assertNotNull names the missing key.
        String[] keys = { "APP_VER", "LIST_PLAY_NEXT", "DIC_KIND", "FONT_SIZE", "FONT_SIZE_PORT", "REPEAT_COUNT",
                "HIDE_WORD", "LIST_BACK_COLOR", "CHECKBTN_SHOW", "RECORD_VOLUME", "ABRepeatHow", "REC_TIME",
                "START_LAND", "PLAY_CONTINUE", "START_STUDYMODE", "SHADOWING", "SHOW_SUB_CONTROL",
                "USE_SUBTITLE_BACKGROUND", "USE_GESTURE", "BLANK_SKIP", "AUTO_SCROLL", "VIBRATE", "PLAY_MP3",
                "STOP_NO_DIALOG", "FULLSCREEN_VIDEO", "TEXT_LOCATION" };
        for (String key : keys)
            assertNotNull(key, config.findPreference(key));
        assertEquals("40 percent", shownSummaries(config).get("HIDE_WORD"));
        assertEquals("Bottom", shownSummaries(config).get("TEXT_LOCATION"));
        assertEquals("11.2.269", config.findPreference("APP_VER").getSummary());
        assertEquals("Stop", config.findPreference("LIST_PLAY_NEXT").getSummary());

        // Choosing "2" updates the summary and saves the value, so the listener both saves and
        // describes.
        change(config.findPreference("LIST_PLAY_NEXT"), "2");
        assertEquals("Play the next video", config.findPreference("LIST_PLAY_NEXT").getSummary());
        assertEquals("2", settings.getString("LIST_PLAY_NEXT", ""));
        change(config.findPreference("LIST_BACK_COLOR"), "1");
        assertEquals("Dark\nApplied after a restart.", config.findPreference("LIST_BACK_COLOR").getSummary().toString());

        assertTrue(config.findPreference("CHECKBTN_SHOW").isEnabled());
        // HIDE_WORD "0" disables CHECKBTN_SHOW, and "6" enables it again.
        change(config.findPreference("HIDE_WORD"), "0");
        assertFalse(config.findPreference("CHECKBTN_SHOW").isEnabled());
        change(config.findPreference("HIDE_WORD"), "6");
        assertTrue(config.findPreference("CHECKBTN_SHOW").isEnabled());

        change(config.findPreference("HIDE_WORD"), "2");
        ((ListPreference) config.findPreference("TEXT_LOCATION")).setValue("50");
        // TEXT_LOCATION is set with setValue, without its listener, yet shows "Higher". That
        // summary therefore comes from binding the row, not from a listener.
        assertEquals("20 percent", shownSummaries(config).get("HIDE_WORD"));
        assertEquals("Higher", shownSummaries(config).get("TEXT_LOCATION"));
    }

    @Test
    public void fontSizeAndRecordTimeDialogsSave() {
        ConfigActivity config = settingsTab();
        Preference font = config.findPreference("FONT_SIZE");
        assertEquals("Font Size 22", font.getSummary());

        font.getOnPreferenceClickListener().onPreferenceClick(font);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The font seek bar is offset by 10 from the size: default 22 shows progress 12, and
        // progress 20 shows "size 30" and saves "30".
        assertEquals(12, seekBarOf(dialog).getProgress());
        seekBarOf(dialog).setProgress(20);
        assertEquals("size 30", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        AppHost.confirm();
        assertEquals("30", settings.getString("FONT_SIZE", ""));
        assertEquals("Font Size 30", font.getSummary());

        Preference rec = config.findPreference("REC_TIME");
        assertEquals("120%", rec.getSummary());
        rec.getOnPreferenceClickListener().onPreferenceClick(rec);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // On the record-time dialog, progress 60 is saved as 140, both in preferences and in
        // Comm.rec_time.
        seekBarOf(dialog).setProgress(60);
        AppHost.confirm();
        assertEquals(140, settings.getInt("REC_TIME", 0));
        assertEquals(140, Comm.rec_time);
        assertEquals("140%", rec.getSummary());
    }

    @Test
    public void myDictionaryAppIsChosenInAppSelectDialog() {
        // Adds a launcher activity to the shadow package manager so the app chooser has an entry
        // to pick.
        ComponentName dict = new ComponentName("org.example.dict", "org.example.dict.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dict);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dict, launcher);
        ConfigActivity config = settingsTab();

        change(config.findPreference("DIC_KIND"), "My dictionary App");
        AppSelectDialog chooser = (AppSelectDialog) ShadowDialog.getLatestDialog();
        ListView apps = (ListView) chooser.findViewById(R.id.list);
        int pos = 0;
        // Scans for the added activity by class name. If it is missing, the scan runs past the
        // last item and getItem fails.
        while (!((android.content.pm.ResolveInfo) apps.getAdapter().getItem(pos)).activityInfo.name.equals(dict.getClassName()))
            pos++;
        // Picking the entry saves its package and class, closes the chooser and keeps DIC_KIND at
        // "My dictionary App".
        apps.performItemClick(null, pos, pos);
        AppHost.idle();

        assertFalse(chooser.isShowing());
        assertEquals("org.example.dict", settings.getString("DICT_PACKAGE", ""));
        assertEquals("org.example.dict.Main", settings.getString("DICT_CLASS", ""));
        assertEquals("My dictionary App", ((ListPreference) config.findPreference("DIC_KIND")).getValue());
    }

    static String day(Calendar c) {
        // Formats in the default time zone as yyyy-MM-dd, the date form stored in regdate.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** Writes a day of study into the app's study table. */
    static void studied(String date, String movie, int ms, int dictations) {
        // The study table must already exist, so Comm.openDatabase(app) has to run before this.
        File db = new File(Environment.getExternalStorageDirectory(), "MePlayer_Movie/DB/meplayer.db");
        SQLiteDatabase study = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        study.execSQL("insert into study (regdate, moviename, studytime, dictation_cnt) values(?, ?, ?, ?)",
                new Object[] { date, movie, ms, dictations });
        study.close();
    }

    @Test
    public void studyHistoryShowsAllDaysAndMonthsWithTotals() {
        Comm.openDatabase(app);
        Calendar c = Calendar.getInstance();
        // Setting day 1 before subtracting a month makes lastMonth the first of last month, and
        // getActualMaximum on c gives that month's length.
        c.set(Calendar.DAY_OF_MONTH, 1);
        String firstOfMonth = day(c);
        c.add(Calendar.MONTH, -1);
        String lastMonth = day(c);
        int daysThisMonth = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        int daysLastMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The first of this month totals 60000 + 30000 = 90000 ms and 3 dictations, and last month
        // adds 3600000 ms.
        studied(firstOfMonth, "a.mp4", 60000, 3);
        studied(firstOfMonth, "b.mp4", 30000, 0);
        studied(lastMonth, "a.mp4", 3600000, 0);

        StudyHistoryActivity history = Robolectric.buildActivity(StudyHistoryActivity.class).setup().get();
        AppHost.idle();
        ListView list = (ListView) history.findViewById(R.id.list);
        TextView total = (TextView) history.findViewById(R.id.tvTotalStudyTime);

        // The default view lists only days with study, newest first. Its total is 90000 + 3600000
        // = 3690000 ms, shown as "1 h 01 min 30 s".
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(firstOfMonth, ((StudyItem) list.getAdapter().getItem(0)).date);
        assertEquals(90000, ((StudyItem) list.getAdapter().getItem(0)).studyTime);
        assertEquals("1 h 01 min 30 s", total.getText().toString());

        ((Spinner) history.findViewById(R.id.spinerViewType)).setSelection(1);
        AppHost.idle();
        list = (ListView) history.findViewById(R.id.list);
        assertEquals(daysThisMonth, list.getAdapter().getCount());
        assertEquals("1 min 30 s", total.getText().toString());
        assertEquals(firstOfMonth, ((StudyItem) list.getAdapter().getItem(daysThisMonth - 1)).date);
        assertEquals(3, ((StudyItem) list.getAdapter().getItem(daysThisMonth - 1)).dictation_cnt);

        // btnPre moves to last month, with its full day count and one hour. btnNext returns to the
        // current month's total.
        history.findViewById(R.id.btnPre).performClick();
        list = (ListView) history.findViewById(R.id.list);
        assertEquals(daysLastMonth, list.getAdapter().getCount());
        assertEquals("1 h 00 min 00 s", total.getText().toString());
        history.findViewById(R.id.btnNext).performClick();
        assertEquals("1 min 30 s", total.getText().toString());
    }
}
