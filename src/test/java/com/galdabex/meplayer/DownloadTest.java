/*
 * Drives the download screens from a firestore.json that setUp writes into storage. It holds three
 * topics, a "ted" collection of two movies and a default "movies" list. Each test opens
 * DownloadCollectionActivity or DownloadMovieActivity through Robolectric and AppHost and clicks
 * rows. It then checks the adapter items, the DownloadManager requests and created folder, the
 * logged analytics event, the paid-item dialog, or the intent that starts the captioned player.
 */
package com.galdabex.meplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Looper;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/** The download screens, fed by the cloud database stand-in from firestore.json. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Root of the storage folder handed to AppHost; downloads are expected under its Movies
     * folder.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    File dir;
    Context app;

    @Before
    public void setUp() throws Exception {
        dir = storage.getRoot();
        AppHost.prepare(dir);
        app = RuntimeEnvironment.getApplication();
        // An 8x8 PNG is written so that the topics' image URLs point at a real local file the row
        // images can be decoded from.
        File image = new File(dir, "cover.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String img = "file://" + image.getPath();
        // The third topic has no img_url, and the screen shows only two rows. "Short...Clear" is
        // checked below as "Short.\nClear", and the second topic's desc_pro is shown in place of
        // its desc.
        AppHost.write(dir, "firestore.json", "{\"topics\": ["
                + "{\"collection\": \"ted\", \"title\": \"TED talks\", \"desc\": \"Short...Clear\", \"img_url\": \"" + img + "\"},"
                + "{\"collection\": \"drama\", \"title\": \"Dramas\", \"desc\": \"Everyday\", \"desc_pro\": \"Pro desc\", \"img_url\": \"" + img + "\"},"
                + "{\"collection\": \"broken\", \"title\": \"No image field\", \"desc\": \"x\"}],"
                + "\"ted\": ["
                + movie("Free one", "free", "") + "," + movie("Paid one", "free", ", \"bill_type_pro\": \"inapp\"") + "],"
                + "\"movies\": [" + movie("Default list", "ad", "") + "]}");
    }

    /**
     * Spaces in the title become underscores for every file name, e.g. "Free one" gives
     * "Free_one.mp4" and "Free_one.smi". extra is pasted raw just before the closing brace, so a
     * non-empty value must start with a comma.
     */
    static String movie(String title, String bill, String extra) {
        String file = title.replace(' ', '_');
        return "{\"title\": \"" + file + ".mp4\", \"subtitle\": \"" + file + ".smi\", \"desc\": \"About " + title
                + "\", \"img_url\": \"\", \"down_url\": \"https://cdn.example.org/" + file + ".mp4\", \"smi_url\": "
                + "\"https://cdn.example.org/" + file + ".smi\", \"path\": \"lessons\", \"bill_type\": \"" + bill + "\"" + extra + "}";
    }

    /**
     * The list shared by the collection and movie screens.
     */
    static ListView items(android.app.Activity a) {
        return (ListView) a.findViewById(R.id.listDownItem);
    }

    /**
     * Reads row i from the adapter, so the check does not depend on which rows are laid out.
     */
    static DownloadItemInfo item(android.app.Activity a, int i) {
        return (DownloadItemInfo) items(a).getAdapter().getItem(i);
    }

    /**
     * Two of the three topics are listed, in file order. The first row's image must then load.
     */
    @Test
    public void collectionsAreListedWithTheirImages() throws Exception {
        DownloadCollectionActivity topics = Robolectric.buildActivity(DownloadCollectionActivity.class).setup().get();
        AppHost.idle();

        assertEquals(2, items(topics).getAdapter().getCount());
        assertEquals("TED talks", item(topics, 0).title);
        assertEquals("Short.\nClear", item(topics, 0).desc);
        assertEquals("Pro desc", item(topics, 1).desc);


        // Each pass sleeps 20 ms of real time for the decoding threads and advances the main
        // looper 100 ms so the posted result is delivered. 250 passes cap the wait at about 5 s.
        ImageView cover = (ImageView) items(topics).getChildAt(0).findViewById(R.id.image);
        // Picasso decodes on its own threads and hands the batch over after a delay.
        for (int i = 0; i < 250 && cover.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertNotNull(cover.getDrawable());
    }

    /**
     * Clicking topic 0 starts the movie screen for that collection. Its title is the topic title
     * after "- ", and its rows carry subtitle, download URL, path and the pro bill type from the
     * JSON.
     */
    @Test
    public void aCollectionOpensItsMoviesAndNoCollectionReadsMovies() throws Exception {
        DownloadCollectionActivity topics = Robolectric.buildActivity(DownloadCollectionActivity.class).setup().get();
        AppHost.idle();
        items(topics).performItemClick(null, 0, 0);
        // The intent started by the click is taken from AppHost and launched as an activity.
        DownloadMovieActivity movies = AppHost.launch(AppHost.nextStarted());

        assertEquals("- TED talks", ((TextView) movies.findViewById(R.id.title)).getText().toString());
        assertEquals(2, items(movies).getAdapter().getCount());
        DownloadItemInfo free = item(movies, 0);
        assertEquals("Free_one.smi", free.subtitle);
        assertEquals("https://cdn.example.org/Free_one.mp4", free.down_url);
        assertEquals("lessons", free.path);
        assertEquals("inapp", item(movies, 1).bill_type);

        // Without a "collection" extra the screen lists the default "movies" entry.
        DownloadMovieActivity fallback = AppHost.launch(new Intent(app, DownloadMovieActivity.class));
        assertEquals(1, items(fallback).getAdapter().getCount());
        assertEquals("Default_list.mp4", item(fallback, 0).title);
    }

    /**
     * Opens the movie screen on the "ted" collection through the extra.
     */
    DownloadMovieActivity tedMovies() throws Exception {
        return AppHost.launch(new Intent(app, DownloadMovieActivity.class).putExtra("collection", "ted"));
    }

    /**
     * Clicking the free row and confirming queues exactly two requests: the subtitle, then the
     * movie. Both target Movies/lessons under storage, and that folder is created.
     */
    @Test
    public void aFreeItemDownloadsTheSubtitleThenTheMovie() throws Exception {
        ShadowLog.clear();
        DownloadMovieActivity movies = tedMovies();
        items(movies).performItemClick(null, 0, 0);
        AppHost.confirm();

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(2, downloads.getRequestCount());
        // The shadow's request ids may begin at 0 or at 1, so the first id is found by trying 0;
        // the movie is the next id.
        long first = downloads.getRequest(0) != null ? 0 : 1;
        ShadowDownloadManager.ShadowRequest smi = shadowOf(downloads.getRequest(first));
        ShadowDownloadManager.ShadowRequest mp4 = shadowOf(downloads.getRequest(first + 1));
        assertEquals("https://cdn.example.org/Free_one.smi", smi.getUri().toString());
        assertEquals("file://" + dir.getPath() + "/Movies/lessons/Free_one.smi", smi.getDestination().toString());
        assertEquals("https://cdn.example.org/Free_one.mp4", mp4.getUri().toString());
        assertEquals("file://" + dir.getPath() + "/Movies/lessons/Free_one.mp4", mp4.getDestination().toString());
        assertTrue(new File(dir, "Movies/lessons").isDirectory());
        // The first log entry under that tag must start with "download " and carry the path as
        // item_id and the movie file as item_name.
        String event = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(event, event.startsWith("download ") && event.contains("item_id=lessons")
                && event.contains("item_name=Free_one.mp4"));
    }

    /**
     * Binding the billing service gives the screen a non-null mService. Clicking the paid row
     * shows a dialog mentioning 30, and checkInappItem reports the collection unpaid. After
     * confirming, no activity is started for a result and nothing is queued for download.
     */
    @Test
    public void aPaidItemAsksTheStoreWhichAnswersUnpaid() throws Exception {
        // The registered intent carries the action and package that the shadow matches against the
        // screen's bind request.
        Intent store = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(store,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new Binder());
        DownloadMovieActivity movies = tedMovies();
        assertNotNull(movies.mService);

        items(movies).performItemClick(null, 1, 1);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("30"));
        assertEquals(false, movies.checkInappItem("ted"));
        AppHost.confirm();

        assertNull(shadowOf(movies).getNextStartedActivityForResult());
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    /**
     * When the movie and its subtitle already exist under Movies/lessons, a click starts
     * MoviePlayActivity instead of downloading. The player then sets Comm.videoPath to the movie
     * and shows caption 1 from the SMI text.
     */
    @Test
    public void aDownloadedMoviePlaysInTheCaptionedPlayer() throws Exception {
        // An empty file is enough for the screen to treat the movie as already downloaded.
        AppHost.write(dir, "Movies/lessons/Free_one.mp4", "");
        AppHost.write(dir, "Movies/lessons/Free_one.smi", PlayerTest.SMI);
        DownloadMovieActivity movies = tedMovies();

        items(movies).performItemClick(null, 0, 0);
        Intent play = AppHost.nextStarted();
        assertEquals(MoviePlayActivity.class.getName(), play.getComponent().getClassName());
        MoviePlayActivity2 player = AppHost.launch(play);

        assertEquals(dir.getPath() + "/Movies/lessons/Free_one.mp4", Comm.videoPath);
        assertEquals("Hello there.", PlayerTest.captionAt(player, 1));
    }
}
