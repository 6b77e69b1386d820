package com.galdabex.meplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import device.media.MediaStoreProvider;

/**
 * Lays out the device as the app finds it: a folder as external storage with the media store
 * over it, storage permission granted as a user grants it, and no state left from a former run.
 */
final class AppHost {
    private AppHost() {
    }

    static void prepare(File storage) {
        // Storage is set first, because everything below reads its paths from it.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Android installs the providers that the manifest declares when the app starts.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                "com.galdabex.meplayer.com.squareup.picasso");
        // The app's background tasks run at once, so that what they find is there to check.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front, so the app's permission checks pass at start.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Static fields outlive a test in the same process, so every one the app reads is reset
        // here.
        Comm.closeDatabase();
        Comm.clearMoviePlayData();
        Comm.moviesList.clear();
        Comm.foldersList.clear();
        Comm.showList.clear();
        Comm.wordsList.clear();
        Comm.bookmarksList.clear();
        Comm.mp = null;
        Comm.mp3Path = "";
        Comm.listPos = -1;
        MovieListActivity.moviesList = null;
        MovieListActivity.fldName = "";
        MoviePlayActivity2.m_moviePlayActivity = null;
        // Downloads are written under this test's storage folder.
        DownloadMovieActivity.DOWNLOAD_DIR = storage.getAbsolutePath();
        TabRoot.tabHost = null;
        TabRoot.rootActivity = null;
        TabGroupOne.group = null;
        // Controllers left from a former test would otherwise be closed by this one.
        controllers.clear();
    }

    /** The list of the movie tab's current movie screen. */
    static ListView movieList() {
        return (ListView) MovieListActivity.getInstance().findViewById(R.id.list);
    }

    /** Presses OK in the dialog shown last. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posts before the test checks anything.
        idle();
    }

    /** Opens the "more" menu of TabRoot and picks the item id. */
    static void more(TabRoot root, int id) {
        root.findViewById(R.id.btn_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // findItem gives null for an id that is not in the menu, and that null reaches the
        // listener.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle();
    }

    static TabRoot startTabRoot() {
        TabRoot root = Robolectric.buildActivity(TabRoot.class).setup().get();
        idle();
        return root;
    }

    /** Writes a file under dir, creating its folders. */
    static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The activity that the app asked to start last, or null. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Starts, as Android does, the activity that intent names: one that finishes in onCreate is
     * not started or resumed.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        // getComponent() is null for an implicit intent, so the intent must name its class.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing())
            controller.start().postCreate(null).resume().visible();
        // The controller is kept so that close drives the same one; closing an activity not
        // launched here fails on the null that remove returns.
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Takes an activity started by launch through pause, stop and destroy, as leaving it does. */
    static void close(Activity activity) {
        controllers.remove(activity).pause().stop().destroy();
        idle();
    }

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

    static void idle() {
        // Tab activities can be created while the looper runs, so their parents are set after it.
        shadowOf(Looper.getMainLooper()).idle();
        hostEmbedded();
    }

    /**
     * Robolectric's Activity shadow keeps a parent of its own, null for the activities that the
     * tabs embed; on a device getParent() gives their group, so it is handed on here.
     */
    private static void hostEmbedded() {
        List<Activity> embedded = new ArrayList<Activity>();
        // getActivity gives null for a tab that has not been created yet; such tabs are skipped
        // below.
        if (TabRoot.rootActivity instanceof ActivityGroup) {
            for (String id : new String[] { "tab1", "tab2", "tab3", "tab4" })
                embedded.add(((ActivityGroup) TabRoot.rootActivity).getLocalActivityManager().getActivity(id));
        }
        if (TabGroupOne.group != null) {
            for (String id : new String[] { "List", "FolderListActivity", "MovieListActivity" })
                embedded.add(TabGroupOne.group.getLocalActivityManager().getActivity(id));
        }
        try {
            // mParent is private, so it is read by reflection; a failed lookup fails the test.
            Field parent = Activity.class.getDeclaredField("mParent");
            parent.setAccessible(true);
            for (Activity a : embedded) {
                if (a != null)
                    shadowOf(a).setParent((Activity) parent.get(a));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the shown text views below v, in layout order. */
    static List<String> shownTexts(View v) {
        List<String> out = new ArrayList<String>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An INVISIBLE or GONE view hides its whole subtree, so its children are skipped as well.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                collect(g.getChildAt(i), out);
        }
    }
}
