package com.galvitra.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Asynchronous loading of bitmaps displayed in the UI to avoid freeze during displays.
 */
public class BitmapLoader {

    /**
     * Interface definition for a callback to be invoked when the image is
     * finally displayed
     */
    public interface BitmapLoaderListener {

        /**
         * Called when the image ends to load and is displayed
         */
        void onImageDisplayed(Bitmap image);
    }

    /**
     * Set the bitmap image from an ID resource into the ImageView
     *
     * @param res Resources
     * @param resId Resource ID for the bitmap
     * @param imageView ImageView to display the bitmap
     * @param w Desired bitmap width, in dp
     * @param h Desired bitmap height, in dp
     */
    public static void loadImage(Resources res, int resId, ImageView imageView, int w, int h) {
        // Starts a new task only when the view is not already loading this same resource; a
        // different or finished load on the view is cancelled first.
        if (cancelPotentialWork(resId, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(res, imageView, w, h);
            // The placeholder drawable holds the task, so a recycled view can later find and
            // cancel it. It must be set before execute so that onPostExecute sees this task as the
            // current one.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(res, null, task);
            imageView.setImageDrawable(asyncDrawable);
            // The resource ID travels as the task parameter; doInBackground reads it and stores it
            // in resId.
            task.execute(resId);
        }
    }

    /**
     * Set the bitmap image from an ID resource into the ImageView. Target image
     * size is automatically the imageView size.
     *
     * @param res Resources
     * @param resId Resource ID for the bitmap
     * @param imageView ImageView to display the bitmap
     */
    public static void loadImage(Resources res, int resId, ImageView imageView) {
        if (cancelPotentialWork(resId, imageView)) {
            // Width and height are read from the view now, so a view not laid out yet gives 0 by
            // 0, and calculateInSampleSize then keeps the image's own size.
            final BitmapWorkerTask task = new BitmapWorkerTask(res, imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(res, null, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(resId);
        }
    }

    /**
     * Set the bitmap image from an ID resource into the ImageView
     *
     * @param res Resources
     * @param resId Resource ID for the bitmap
     * @param imageView ImageView to display the bitmap
     * @param displayListener Object able to get a notified when the bitmap is
     * effectively displayed in the imageView
     */
    public static void loadImage(Resources res, int resId, ImageView imageView, BitmapLoaderListener displayListener) {
        if (cancelPotentialWork(resId, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(res, imageView, displayListener);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(res, null, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(resId);
        }
    }

    /**
     * Set the bitmap image from an file path into the ImageView
     *
     * @param res Resources
     * @param uri Image file path on the disk
     * @param imageView ImageView to display the bitmap
     * @param w Desired bitmap width, in dp
     * @param h Desired bitmap height, in dp
     */
    public static void loadImage(Resources res, String uri, ImageView imageView, int w, int h) {
        if (cancelPotentialWork(uri, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(res, uri, imageView, w, h);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(res, null, task);
            imageView.setImageDrawable(asyncDrawable);
            // File tasks run without parameters because the path is already held by the task.
            task.execute();
        }
    }

    /**
     * Set the bitmap image from an file path into the ImageView. Target image
     * size is automatically the imageView size.
     *
     * @param res Resources
     * @param uri Image file path on the disk
     * @param imageView ImageView to display the bitmap
     */
    public static void loadImage(Resources res, String uri, ImageView imageView) {
        if (cancelPotentialWork(uri, imageView)) {
            // This overload ignores res for decoding; the task keeps res null and always takes the
            // file path branch.
            final BitmapWorkerTask task = new BitmapWorkerTask(uri, imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(res, null, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute();
        }
    }

    /**
     * Set the bitmap image from an file path into the ImageView. Target image
     * size is automatically the imageView size.
     *
     * @param res Resources
     * @param uri Image file path on the disk
     * @param imageView ImageView to display the bitmap
     * @param displayListener Object able to get a notified when the bitmap is
     * effectively displayed in the imageView
     */
    public static void loadImage(Resources res, String uri, ImageView imageView, BitmapLoaderListener displayListener) {
        if (cancelPotentialWork(uri, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(uri, imageView, displayListener);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(res, null, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute();
        }
    }

    /**
     * Compute the memory-efficient resized version of the bitmap defined by a
     * file resource ID to be placed into the ImageView
     *
     * @param res Resources
     * @param resId
     * @param reqWidth
     * @param reqHeight
     * @return Decoded resized Bitmap
     */
    private static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {

        // Count the number of loops
        int nbLoop = 0;
        // Did the Bitmap is well created ?
        boolean retry = true;
        Bitmap b = null;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth, outHeight and outMimeType are filled and no
        // pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // Try to load Bitmap with the best quality on the first attempt
        try {
            // First full decode at the computed sample size and the default colour config.
            b = BitmapFactory.decodeResource(res, resId, options);
        } catch (OutOfMemoryError ex) {
            // Otherwise try to load Bitmap with a less memory-costly file mode
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // RGB_565 uses 2 bytes per pixel instead of 4, about half the memory, and dithering
            // hides the banding.
            options.inDither = true;
        }

        // This loop always decodes again, even when the first attempt succeeded, so a good image
        // is decoded twice. There are at most 5 attempts, and each OutOfMemoryError doubles the
        // sample size, e.g. 2, 4, 8, 16, 32. If all of them fail, b keeps the first result or
        // stays null.
        while (retry && nbLoop < 5) {
            nbLoop++;
            try {
                b = BitmapFactory.decodeResource(res, resId, options);
                retry = false;
            } catch (OutOfMemoryError ex) {
                options.inSampleSize *= 2;
            }
        }

        // May return null when decoding fails or every retry runs out of memory.
        return b;
    }

    /**
     * Compute the memory-efficient resized version of the bitmap defined by a
     * file path to be placed into the ImageView
     *
     * @param pathName Bitmap file path
     * @param reqWidth
     * @param reqHeight
     * @return Decoded resized Bitmap
     */
    public static Bitmap decodeSampledBitmapFromFile(String pathName, int reqWidth, int reqHeight) {

        // Count the number of loops
        int nbLoop = 0;
        // Did the Bitmap is well created ?
        boolean retry = true;
        Bitmap b = null;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // For a missing or unreadable file, outWidth and outHeight stay at their defaults and
        // outMimeType stays null, so the EXIF step below is skipped.
        BitmapFactory.decodeFile(pathName, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // Try to load Bitmap with the best quality on the first attempt
        try {
            b = BitmapFactory.decodeFile(pathName, options);
        } catch (OutOfMemoryError ex) {
            // Otherwise try to load Bitmap with a less memory-costly file mode
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
        } catch (Exception ex) {
            System.out.println("test");
        }

        // Same five-attempt retry as the resource path. Exceptions other than OutOfMemoryError do
        // not clear retry, so a failing file is tried all five times.
        while (retry && nbLoop < 5) {
            nbLoop++;
            try {
                b = BitmapFactory.decodeFile(pathName, options);
                retry = false;
            } catch (OutOfMemoryError ex) {
                options.inSampleSize *= 2;
            } catch (Exception ex) {
                System.out.println("test");
            }
        }

        // A null b here throws inside the try and is caught below, so the method returns null
        // instead of crashing.
        try {
            // Compute the right orientation
            if (options.outMimeType != null && options.outMimeType.contains("jpeg")) {
                ExifInterface exif = new ExifInterface(pathName);
                int exifOrientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                int rotate = exifOrientationToDegrees(exifOrientation);

                // Rotate the Bitmap if necessary
                Matrix matrix = new Matrix();
                if (rotate != 0) {
                    matrix.preRotate(rotate);
                }
                // This runs even when rotate is 0, producing an identity copy; the filter flag
                // smooths the rotated pixels.
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            }
        } catch (IOException ex) {
            System.out.println("test");
        } catch (Exception ex) {
            System.out.println("test");
        }

        return b;
    }

    /**
     * Compute the best size value for scaling down an image.
     *
     * @param options Image options
     * @param reqWidth
     * @param reqHeight
     * @return The power of 2 sampling factor to apply when decoding the bitmap.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Stays 1 when the image already fits, so images are never upscaled, and when no size is
        // asked for (a view not laid out yet gives 0 by 0).
        int sampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;

        // Calculate sampleSize for down sample if the bitmap is larger than we want
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {

            // Double the sample size as long as both scaled height and width
            // stay larger than the requested height and width.
            while ((height / sampleSize) > reqHeight && (width / sampleSize) > reqWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * Recycle the bitmap workers
     *
     * @param resId Resource ID associated to the newer working thread
     * @param imageView
     * @return false if the same resource is already being loaded, true otherwise
     * @see getBitmapWorkerTask
     */
    private static boolean cancelPotentialWork(int resId, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final int bitmapResId = bitmapWorkerTask.resId;
            // A resId of 0 means the running task is loading a file, or has not yet started its
            // background work, so it is cancelled, as is any task for another resource.
            if ((bitmapResId == 0) || (bitmapResId != resId)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same resource is already loading into this view, so nothing new is started.
                return false;
            }
        }
        return true;
    }

    /**
     * Recycle the bitmap workers
     *
     * @param uri Path associated to the newer working thread
     * @param imageView
     * @return false if the same path is already being loaded, true otherwise
     * @see getBitmapWorkerTask
     */
    private static boolean cancelPotentialWork(String uri, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapUri = bitmapWorkerTask.uri;
            // A null uri means the running task loads a resource, so any switch to a file cancels
            // it.
            if ((bitmapUri == null) || (!bitmapUri.equals(uri))) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Used to Asynchronously load the bitmap
     */
    private static class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {

        /**
         * The task holds the view only weakly, so a view whose screen is gone can be collected
         * while decoding runs.
         */
        private final WeakReference<ImageView> imageViewReference;
        /**
         * Stays 0 until doInBackground runs, so cancelPotentialWork treats a queued resource task
         * as a different load.
         */
        private int resId = 0;
        private Resources res;
        private String uri;
        private int widthPx;
        private int heightPx;

        private BitmapLoaderListener mListener;

        public BitmapWorkerTask(Resources res, ImageView imageView, int w, int h) {
            imageViewReference = new WeakReference<>(imageView);
            // Converts dp to pixels with the screen density, e.g. 48 dp at density 2.0 gives 96
            // px.
            widthPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, res.getDisplayMetrics()));
            heightPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, res.getDisplayMetrics()));
            this.res = res;
            uri = null;
        }

        public BitmapWorkerTask(Resources res, ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
            widthPx = imageView.getWidth();
            heightPx = imageView.getHeight();
            this.res = res;
            uri = null;
        }

        public BitmapWorkerTask(Resources res, ImageView imageView, BitmapLoaderListener listener) {
            imageViewReference = new WeakReference<>(imageView);
            widthPx = imageView.getWidth();
            heightPx = imageView.getHeight();
            this.res = res;
            uri = null;
            mListener = listener;
        }

        public BitmapWorkerTask(Resources res, String uri, ImageView imageView, int w, int h) {
            imageViewReference = new WeakReference<>(imageView);
            widthPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, res.getDisplayMetrics()));
            heightPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, res.getDisplayMetrics()));
            // res is dropped on purpose: a null res makes doInBackground stay on the file branch
            // only because uri is set.
            this.res = null;
            this.uri = uri;
        }

        public BitmapWorkerTask(String uri, ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
            widthPx = imageView.getWidth();
            heightPx = imageView.getHeight();
            res = null;
            this.uri = uri;
        }

        public BitmapWorkerTask(String uri, ImageView imageView, BitmapLoaderListener listener) {
            imageViewReference = new WeakReference<>(imageView);
            widthPx = imageView.getWidth();
            heightPx = imageView.getHeight();
            res = null;
            this.uri = uri;
            mListener = listener;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Integer... params) {
            // The branch depends on uri, so resource tasks must keep uri null.
            if (uri == null) {
                resId = params[0];
                return decodeSampledBitmapFromResource(res, resId, widthPx, heightPx);
            } else {
                return decodeSampledBitmapFromFile(uri, widthPx, heightPx);
            }
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                // The decoded bitmap of a cancelled task is discarded.
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // Sets the image only if this task is still the one attached to the view; a
                // recycled view may already show another load. The listener fires only in this
                // case.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);

                    // Notify via callback event
                    if (mListener != null) {
                        mListener.onImageDisplayed(bitmap);
                    }
                }
            }
        }
    }

    /**
     * Allow reference to a working thread in the UI as long as it is running
     */
    private static class AsyncDrawable extends BitmapDrawable {

        /**
         * A weak reference, so the drawable does not keep a finished task alive; a collected task
         * reads as no running work.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Returns a reference to the working thread given by the UI widget. If the
     * widget has no thread running, so return null.
     *
     * @param imageView Displaying the image given by the thread
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            // Any other drawable, such as a bitmap already set, means no load is pending on this
            // view.
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Translate an Exif orientation value into rotation degrees.
     *
     * @param exifOrientation
     */
    private static int exifOrientationToDegrees(int exifOrientation)
    {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
            return 90;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
        {
            return 180;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
        {
            return 270;
        }
        // Mirrored and transposed orientations, and unknown values, get no rotation.
        return 0;
    }
    
}
