/*
 * Loads video thumbnails into ImageViews on background tasks. Each ImageView is given an
 * AsyncDrawable placeholder that weakly refers to its task, so a recycled view can spot stale work
 * and cancel it. The task first asks MediaStore for the video's mini thumbnail. For a path
 * containing "TED ME" whose thumbnail is near-white at pixel (10,10), it grabs a frame at 16
 * seconds instead and scales it to 150 px wide. On completion, the bitmap is set only if the view
 * still points at the same task.
 */
package com.galdabex.meplayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

public class ThumbNailMaker {
    /**
     * The Context is captured only on the first getInstance call; later calls return the same
     * instance and ignore their context argument.
     */
    private static ThumbNailMaker _instance = null;
    static Context _context;

    public static ThumbNailMaker getInstance(Context context) {
        if (_instance == null) {
            _instance = new ThumbNailMaker();
            _context = context;
        }
        return _instance;
    }

    public void loadBitmap(int videoID, ImageView imageView, String path) {
        // New work starts only when the view has no task for this same videoID; a task for another
        // video is cancelled first.
        if (cancelPotentialWork(videoID, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, path);
            task.videoID = videoID;

            // A bitmap-less AsyncDrawable leaves the view blank while loading and ties the view to
            // this task for later checks.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(_context.getResources(), null, task);

            imageView.setImageDrawable(asyncDrawable);

            // If the AsyncTask executor rejects the task, the exception is swallowed and the view
            // keeps the empty placeholder.
            try {
                task.execute(videoID);
            } catch (RejectedExecutionException e) {
                // Prevent to crash by exceed number of bitmap
            }
        }
    }
    //-------------------------
    class BitmapWorkerTask extends AsyncTask<Integer, Integer, Bitmap> {
        /**
         * Held weakly so a pending task does not keep a discarded ImageView alive.
         */
        private final WeakReference imageViewReference;
        private int videoID = 0;
        private String data = "";

        public BitmapWorkerTask(ImageView imageView, String path) {
            imageViewReference = new WeakReference(imageView);
            data = path;
        }

        @Override
        // Decode image in background.
        protected Bitmap doInBackground(Integer... params) {
            videoID = params[0];
            Bitmap btm = getVideoFrameNew(videoID);
            // Any failure in the pixel test (a null thumbnail, or one smaller than 11x11 for
            // getPixel) is caught, and the MediaStore thumbnail, possibly null, is returned.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    Bitmap v = btm;
                    // For an opaque pixel, each of red, green and blue must exceed 0xF0:
                    // 0xFFF8F8F8 passes, 0xFFF0F0F0 does not.
                    int color = v.getPixel(10, 10);
                    // thumbnail with a near-white first pixel: take a frame from the video instead
                    boolean firstPixl = (color & 0xFFFF0000) > 0xFFF00000 && (color & 0xFF00FF00) > 0xFF00F000 && (color & 0xFF0000FF) > 0xFF0000F0;

                    // The 16-second frame is used only when both the path check and the pixel
                    // check hold.
                    if (data.contains("TED ME") && firstPixl) {
                        return getVideoFrame(data, 16);
                    }
                }
            }catch (NullPointerException | IllegalArgumentException e){

            }
            return btm;
        }
        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task never touches the view, since the view may already belong to
            // another video.
            if (isCancelled()) {
                return;
            }
            if (imageViewReference != null) {
                ImageView imageView = (ImageView) imageViewReference.get();
                if(bitmap != null) {
                    BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

                    // The bitmap is applied only while the view's current AsyncDrawable still
                    // refers to this task; a late result for a recycled view is dropped.
                    if (this == bitmapWorkerTask && imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }else if (imageView != null){
                    // A null bitmap shows the no-photo image.
                    imageView.setImageResource(R.drawable.img_moviephoto_none);
                }
            }
        }
    }
    //-------------------------
    public static boolean cancelPotentialWork(int videoID, ImageView imageView) {
        // Returns false only when the view's current task is for the same videoID. It returns true
        // when there is no task or after cancelling a task for a different video; cancel(true) may
        // interrupt the running work.
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final int bitmapData = bitmapWorkerTask.videoID;
            // The same work is already in progress
            if (bitmapData == videoID) {
                return false;
            } else {
                // Cancel previous task
                final Boolean cancelResult = bitmapWorkerTask.cancel(true);
            }
        }
        return true;
    }

    //-------------------------
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        // A task is found only while the view shows an AsyncDrawable; once a bitmap is set, this
        // returns null, so a later loadBitmap for the same id starts a fresh task.
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
    //-------------------------
    private Bitmap getVideoFrameNew(int id) {
        Bitmap bitmap = null;
        try {
            // Looks up the MINI_KIND thumbnail by MediaStore video id; the two caught exceptions
            // yield null.
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                    _context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        }catch (NullPointerException | IllegalArgumentException e){
        }
        return bitmap;
    }

    //-------------------------

    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the drawable alone does not keep a finished task reachable.
         */
        private final WeakReference bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return (BitmapWorkerTask) bitmapWorkerTaskReference.get();
        }
    }

    //-------------------------
    private Bitmap getVideoFrame(String videoPath, int secs){
        // Any RuntimeException, including a null frame reaching btm150, returns null; release runs
        // in finally whether or not a frame was obtained.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // getFrameAtTime takes microseconds, so 16 seconds becomes 16,000,000.
            // OPTION_CLOSEST_SYNC picks the sync frame nearest that time.
            Bitmap b = retriever.getFrameAtTime(secs*1000*1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            return btm150(b);
        } catch (IllegalArgumentException ex) {

            ex.printStackTrace();
            return null;
        }catch (RuntimeException ex){
            ex.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | java.io.IOException ignore) {
            }
        }
    }
    //-------------------------
    private static Bitmap btm150(Bitmap b1){
        // The height keeps the aspect ratio with integer division: a 1920x1080 frame gives
        // 1080*150/1920 = 84, so the result is 150x84, scaled without filtering.
        int w =  150;
        int h =  b1.getHeight() * w / b1.getWidth();

        return Bitmap.createScaledBitmap(b1, w, h, false);
    }
}
