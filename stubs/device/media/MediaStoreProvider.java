/*
 * Stand-in for the device's media store (authority "media"), which Robolectric does not have.
 * It lists the video files under external storage with the MediaStore.Video.Media columns that
 * the app reads, and deletes a row by id. Ids are given out per path and kept while the provider
 * lives. The start and the tests register it with Robolectric.
 */
package device.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MediaStoreProvider extends ContentProvider {
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("m4v", "video/mp4");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("mkv", "video/x-matroska");
        MIME_TYPES.put("webm", "video/webm");
        MIME_TYPES.put("avi", "video/avi");
        MIME_TYPES.put("mov", "video/quicktime");
        MIME_TYPES.put("wmv", "video/x-ms-wmv");
        MIME_TYPES.put("flv", "video/x-flv");
        MIME_TYPES.put("ts", "video/mp2ts");
    }

    private final Map<String, Long> ids = new HashMap<String, Long>();
    private final Set<Long> deleted = new HashSet<Long>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        // Unlike the device's media store, which applies selection and selectionArgs as an SQL
        // filter, this query ignores both and rescans external storage on every call.
        List<File> files = new ArrayList<File>();
        scan(Environment.getExternalStorageDirectory(), files);
        Collections.sort(files);
        for (File f : files) {
            if (!ids.containsKey(f.getPath()))
                ids.put(f.getPath(), (long) ids.size() + 1);
        }
        long onlyId = uri.getPathSegments().size() > 3 ? ContentUris.parseId(uri) : -1;
        // Only a sort order that starts with the title column is honoured; any other order, such
        // as by date, leaves the rows in path order.
        if (sortOrder != null && sortOrder.toLowerCase(Locale.ROOT).startsWith(MediaStore.Video.Media.TITLE)) {
            final boolean desc = sortOrder.toLowerCase(Locale.ROOT).endsWith("desc");
            Collections.sort(files, new Comparator<File>() {
                public int compare(File a, File b) {
                    int c = title(a).compareToIgnoreCase(title(b));
                    return desc ? -c : c;
                }
            });
        }
        if (projection == null)
            projection = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File f : files) {
            long id = ids.get(f.getPath());
            if (deleted.contains(id) || (onlyId >= 0 && id != onlyId))
                continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = column(projection[i], f, id);
            cursor.addRow(row);
        }
        return cursor;
    }

    private Object column(String name, File f, long id) {
        if (MediaStore.Video.Media._ID.equals(name)) return id;
        if (MediaStore.Video.Media.TITLE.equals(name)) return title(f);
        if (MediaStore.Video.Media.DATA.equals(name)) return f.getPath();
        if (MediaStore.Video.Media.DATE_ADDED.equals(name)) return f.lastModified() / 1000;
        if (MediaStore.Video.Media.DISPLAY_NAME.equals(name)) return f.getName();
        if (MediaStore.Video.Media.SIZE.equals(name)) return f.length();
        if (MediaStore.Video.Media.MIME_TYPE.equals(name)) return MIME_TYPES.get(extension(f));
        if (MediaStore.Video.Media.DURATION.equals(name)) return duration(f);
        return null;
    }

    private static long duration(File f) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(f.getPath());
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d == null ? 0 : Long.parseLong(d);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to free
            }
        }
    }

    private static void scan(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null)
            return;
        for (File f : list) {
            if (f.getName().startsWith("."))
                continue;
            if (f.isDirectory())
                scan(f, out);
            else if (MIME_TYPES.containsKey(extension(f)))
                out.add(f);
        }
    }

    private static String extension(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String title(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        // The id comes from the URI and the selection is ignored. A delete only hides the row from
        // later queries and leaves the file on disk.
        if (!ids.containsValue(id) || !deleted.add(id))
            return 0;
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
