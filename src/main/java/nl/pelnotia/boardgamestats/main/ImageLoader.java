package nl.pelnotia.boardgamestats.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.Collections;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.pelnotia.boardgamestats.R;

public class ImageLoader {
    MemoryCache memoryCache = new MemoryCache();
    FileCache fileCache;
    /**
     * Maps each view to the cache key of its most recent request; the posted callback compares
     * against it so a slow, older load cannot overwrite a newer image. Weak keys let views be
     * collected while a load is pending.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executor = null;
    Context mContext;

    /**
     * Shown for an empty URL; the next drawable is shown when media read permission is missing.
     */
    final int stub_id = R.drawable.gamebox;
    final int not_allowed_id = R.drawable.icon_image_not_allowed;

    public ImageLoader(Context context) {
        executor = Executors.newFixedThreadPool(5);
        mContext = context;
        fileCache = new FileCache(context);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final int buffer_size = 1024;
        byte[] bytes = new byte[buffer_size];
        while (true) {
            int count = is.read(bytes, 0, buffer_size);
            if (count == -1)
                break;
            os.write(bytes, 0, count);
        }
    }

    /**
     * Decodes a file to a bitmap and rescales it.
     */
    public static Bitmap decodeFile(Context cnx, File file, Uri uri, Integer width) {
        // Decodes in two passes, and the stream is opened twice because the bounds-only pass
        // consumes it. With width 1024 and a 4000x3000 source the loop halves once to 2000x1500,
        // then stops since 1000 < 1024, so inSampleSize is 2. A null or zero width gives scale 1.
        // Any Throwable, including a missing file, yields null.
        InputStream inStream = null;
        InputStream outStream = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            if (uri == null) {
                inStream = new FileInputStream(file);
            } else {
                inStream = cnx.getContentResolver().openInputStream(uri);
            }
            BitmapFactory.decodeStream(inStream, null, o);
            int scale = 1;
            int max_width = width == null ? 0: width.intValue();
            int src_width = o.outWidth;
            int src_height = o.outHeight;
            // Halves only while both dimensions stay at least max_width, so the decoded image is
            // never smaller than the limit on either side.
            while (max_width != 0 && (src_width / 2 >= max_width && src_height / 2 >= max_width)) {
                src_width /= 2;
                src_height /= 2;
                scale *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            o2.inDither = true;

            if (uri == null) {
                outStream = new FileInputStream(file);
            } else {
                outStream = cnx.getContentResolver().openInputStream(uri);
            }
            return BitmapFactory.decodeStream(outStream, null, o2);
        } catch (Throwable e) {
            return null;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Local URLs are decoded directly and rotated per EXIF; other URLs fall through to the
     * download below. The cache file f is resolved first because the download path writes to it.
     */
    private Bitmap getBitmap(final String url, Integer target_size) {
        File f = fileCache.getFile(url);
        try {
            if (url.startsWith("content://") || url.startsWith("file://")) {
                Uri uri = Uri.parse(url);
                Bitmap b = decodeFile(mContext, null, uri, target_size);
                return rotateImageIfRequired(mContext, b, uri);
            }
        } catch (Exception e) {
            // Retry with the media URI that is embedded, URL-encoded, in the given URL.
            if (e instanceof SecurityException && url.contains("content%3A%2F%2Fmedia")) {
                // The encoded media URI contains %2F rather than '/', so the next literal slash
                // marks its end. If there is no slash, ind2 is -1, substring throws and null is
                // returned.
                int ind1 = url.indexOf("content%3A%2F%2Fmedia");
                int ind2 = url.indexOf("/", ind1);
                try {
                    String url2 = URLDecoder.decode(url.substring(ind1, ind2), "UTF-8");
                    Uri uri = Uri.parse(url2);
                    Bitmap b = decodeFile(mContext, null, uri, target_size);
                    return rotateImageIfRequired(mContext, b, uri);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
            return null;
        }
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            // Raw bytes are downloaded into the cache file first, with 10 s connect and 30 s read
            // timeouts.
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            is = conn.getInputStream();
            OutputStream os = new FileOutputStream(f);
            try {
                copyStream(is, os);
            } catch (IOException e) {
                // On a full disk the whole file cache is emptied, and the user is told only if
                // more than 10 files were removed. The exception is rethrown so the outer catch
                // deletes the partial file and returns null.
                if (e.getCause() instanceof ErrnoException && ((ErrnoException) e.getCause()).errno == android.system.OsConstants.ENOSPC){
                    int cleared = fileCache.clear();
                    if (cleared > 10) {
                        final String text = "Your device is running low on storage. Game image cache cleared.";
                        if (mContext != null) {
                            Log.d("ImageLoader", "File cache cleared " + cleared + ", toasting.");
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // we're on the main thread now, so I can do the following.
                                Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
                            });
                        }
                    }
                }
                os.close();
                throw e;
            }
            os.close();
            // The download is decoded at up to 1024 wide and written back over the same file as
            // WebP quality 80, so the cache keeps a smaller copy. WEBP_LOSSY replaces the
            // deprecated WEBP constant on Android 11 and later.
            Bitmap bmp = decodeFile(mContext, f, null, 1024);
            if (bmp != null) {
                // We recompress the cached image as WebP
                f.delete();
                os = new FileOutputStream(f);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        bmp.compress(Bitmap.CompressFormat.WEBP_LOSSY, 80, os);
                    } else {
                        //noinspection deprecation
                        bmp.compress(Bitmap.CompressFormat.WEBP, 80, os);
                    }
                } catch (Exception ignored) {

                }
                os.close();
            }
            // A second decode from the re-encoded file applies the caller's target size.
            Bitmap b = decodeFile(mContext, f, null, target_size);
            is.close();
            return b;
        } catch (Throwable ex) {
            // An out-of-memory error also drops the memory cache. The file is deleted on every
            // failure so getBitmapFromFileCache never reads a partial download.
            if (ex instanceof OutOfMemoryError)
                memoryCache.clear();
            if (f != null) {
                f.delete();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            return null;
        }
    }

    /**
     * Only gets the cached image from the file cache if it exists
     */
    private Bitmap getBitmapFromFileCache(final String url, Integer target_size) {
        // Returns null when no cache file exists, because decodeFile catches the open failure.
        File f = fileCache.getFile(url);
        return decodeFile(mContext, f, null, target_size);
    }

    private String getCacheKey(String url, Integer target_size) {
        return url + (target_size == null ? "" : "@" + target_size);
    }

    /**
     * Recycles the source, so callers must use only the returned bitmap. A null source passes
     * through.
     */
    public static Bitmap rotateImage(Bitmap source, int angle) {
        if (source == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return rotated;
    }

    public static Bitmap rotateImageIfRequired(Context cnx, Bitmap img, Uri selectedImage) throws IOException {

        // The check is on the URI text only, so a PNG behind a URI without that suffix is still
        // read for EXIF.
        if (selectedImage.toString().toLowerCase().endsWith(".png")) { // no orientation in PNG
            return img;
        } else {
            Log.d("ImageLoader", "In rotateImageIfRequired, uri: " + selectedImage);
        }
        InputStream input = cnx.getContentResolver().openInputStream(selectedImage);
        ExifInterface ei;
        try {
            // Above Android 6 EXIF is read from the content stream; older versions read it from
            // the URI's path.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                ei = new ExifInterface(input);
            } else {
                ei = new ExifInterface(selectedImage.getPath());
            }
        } catch (RuntimeException e) {
            Log.d("ImageLoader", "ExifInterface: " + e.getMessage());
            return img;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
        }
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        // Only plain 90, 180 and 270 rotations are applied; mirrored and other orientations come
        // back unchanged.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    public void clearCache() {
        memoryCache.clear();
        fileCache.clear();
    }

    public boolean deleteLocalImage(String url) {
        String path = url;
        if (path.startsWith("file://")) {
            path = path.substring(7);
        }
        File imageFile = new File(path);
        if (imageFile.exists()) {
            if (imageFile.delete()) {
                Log.d(this.getClass().getName(), "Deleted image file at " + url);
                removeCacheForUrl(url);
                return true;
            }
        }
        return false;
    }

    /**
     * The memory cache is used only when target_size is non-null. With a null size the image is
     * always loaded in the background, never stored in memory, and never set on the view; only the
     * handler receives it.
     */
    public void displayImage(String url_in, ImageView imageView, Integer target_size, DisplayImageResultHandler resultHandler) {
        if (url_in == null || url_in.equals("")) {
            if (imageView != null) {
                imageView.setImageResource(stub_id);
            }
            if (resultHandler != null) {
                resultHandler.imageNotFound(stub_id);
            }
            return;
        }
        // protocol-relative URL
        final String url = url_in.startsWith("//") ? "https:" + url_in : url_in;
        Bitmap bitmap = target_size == null ? null : memoryCache.get(getCacheKey(url, target_size));
        if (bitmap == null) {
            if (resultHandler != null) {
                resultHandler.imageNotCached(imageView);
            }
            if (url.startsWith("content://")) {
                // check that we may read the image
                String permission;
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    // Android 13 and later use READ_MEDIA_IMAGES.
                    permission = Manifest.permission.READ_MEDIA_IMAGES;
                } else {
                    permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                }
                if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    // Without full media permission, Android 14 and later still allow partially
                    // granted access to selected photos; otherwise the not-allowed image is shown
                    // and MainActivity, if that is the context, is asked to request permission.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) != PackageManager.PERMISSION_GRANTED) {
                        if (imageView != null) {
                            imageView.setImageResource(not_allowed_id);
                        }
                        if (resultHandler != null) {
                            resultHandler.imageNotAllowed(not_allowed_id);
                        }
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).getReadExternalStoragePermission();
                        }
                        return;
                    }
                }
            }
            final WeakReference<ImageView> imageViewRef = imageView != null ? new WeakReference<>(imageView) : null;
            if (imageView != null && target_size != null) {
                // Recorded before the background work starts, so a later request for the same view
                // replaces it and the stale result is dropped below.
                imageViews.put(imageView, getCacheKey(url, target_size));
            }
            final Handler handler = new Handler(Looper.getMainLooper());
            AsyncTask.execute(() -> {
                // Tries the cache file first; only on a miss does getBitmap download or read the
                // source.
                Bitmap b = getBitmapFromFileCache(url, target_size);
                if (b == null) {
                    b = getBitmap(url, target_size);
                }
                final Bitmap b2 = b;
                handler.post(() -> { // back to the main thread
                    ImageView iv = null;
                    if (b2 != null) {
                        if (imageViewRef != null) {
                            iv = imageViewRef.get();
                        }
                        if (iv != null) {
                            String k = imageViews.get(iv);
                            // Sets the bitmap only if this view's latest request has the same key,
                            // then removes the entry.
                            if (k != null && !(target_size == null) && k.equals(getCacheKey(url, target_size))) {
                                imageViews.remove(iv); // done, don't try again
                                iv.setImageBitmap(b2);
                            }
                        }
                        if (resultHandler != null) {
                            // Called even when the view was not updated, in which case iv may be
                            // null or belong to a newer request.
                            resultHandler.imageLoaded(url, iv, b2);
                        }
                    } else {
                        if (resultHandler != null) {
                            resultHandler.imageLoadError(url, imageViewRef == null ? null: imageViewRef.get(), null);
                        }
                    }
                });
                // Runs on the background thread, so it may happen before or after the posted UI
                // callback.
                if (b2 != null && target_size != null) {
                    memoryCache.put(getCacheKey(url, target_size), b2, target_size);
                }
            });
        } else {
            // The image was in the memory cache
            if (imageView != null) {
                // A memory hit is applied synchronously, without the imageNotCached callback.
                imageView.setImageBitmap(bitmap);
            }
            if (resultHandler != null) {
                resultHandler.imageLoaded(url, imageView, bitmap);
            }
        }
    }

    /**
     * Looks up memory then the cache file, without any network or source access.
     */
    Bitmap getCachedImageBitmap(String url_in, Integer target_size) {
        if (url_in == null || url_in.equals("")) {
            return null;
        }
        String url = url_in;
        if (url.startsWith("//")) { // protocol-relative URL
            url = "https:" + url;
        }
        Bitmap bitmap = memoryCache.get(getCacheKey(url, target_size));
        // Falls back to the file cache when the cached bitmap is smaller than the target on both
        // sides, for example 150x120 for a target of 200.
        if (bitmap == null || bitmap.getWidth() < target_size && bitmap.getHeight() < target_size) {
            return getBitmapFromFileCache(url, target_size);
        } else {
            return bitmap;
        }
    }

    public void removeCacheForUrl(String url) {
        if (url == null) {
            return;
        }
        {
            // Iterating a synchronized map requires holding its lock. Keys are collected first
            // because removing during iteration of the key set would fail. Prefix matching removes
            // every size variant of the URL.
            synchronized (memoryCache.cache) {
                Set<String> cacheKeys = memoryCache.cache.keySet();
                List<String> delKeys = new ArrayList<>();
                for (String key : cacheKeys) {
                    if (key.startsWith(url)) {
                        delKeys.add(key);
                    }
                }
                for (String delKey : delKeys) {
                    // Subtracts each removed bitmap's bytes so the size counter stays in step with
                    // the map.
                    memoryCache.size -= memoryCache.getSizeInBytes(memoryCache.cache.remove(delKey));
                }
            }
            File f = fileCache.getFile(url);
            if (f != null) {
                f.delete();
            }
        }
    }

    /**
     * Loads at full size, since a null target disables sampling, rotates 90 degrees either way and
     * overwrites the local file as JPEG quality 90. The cached copies are then dropped so the
     * rotated file is read next time.
     */
    public void rotateLocalImage(String url, boolean countercw) {
        Bitmap bitmap = getBitmapFromFileCache(url, null);
        if (bitmap == null) {
            bitmap = getBitmap(url, null); // load the original size!
        }
        if (bitmap == null) {
            return;
        }
        bitmap = rotateImage(bitmap, countercw ? -90: 90);
        FileOutputStream out = null;
        try {
            // Drops the first six characters of the URL to form the file path.
            File dst = new File(url.substring(6)); // file:// removed!
            out = new FileOutputStream(dst);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            removeCacheForUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * imageNotFound, imageNotCached and imageNotAllowed run on the caller's thread. imageLoaded
     * and imageLoadError run on the main thread after a background load, and imageLoadError always
     * receives a null bitmap.
     */
    public interface DisplayImageResultHandler {
        void imageNotFound(int stub_id);

        void imageNotCached(ImageView imageView);

        void imageLoaded(String url, ImageView imageView, Bitmap bmp);

        void imageLoadError(String url, ImageView imageView, Bitmap o);

        void imageNotAllowed(int not_allowed_id);
    }

    public class FileCache {

        private File cacheDir;

        /**
         * Uses a subdirectory of the external cache when storage is mounted, otherwise the
         * internal cache dir, and creates it if absent.
         */
        public FileCache(Context context) {
            // Find the dir to save cached images
            if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED) && context.getExternalCacheDir() != null)
                cacheDir = new File(context.getExternalCacheDir().toString(), "Game image cache");
            else
                cacheDir = context.getCacheDir();
            Log.d("BGStats", "Image cache dir: " + cacheDir);
            if (!cacheDir.exists())
                cacheDir.mkdirs();
        }

        /** Clears the file cache and returns the number of cleared objects. */
        public int clear() {
            // Returns how many entries were listed, whether or not each delete succeeded;
            // subdirectories are not emptied.
            File[] files = cacheDir.listFiles();
            if (files == null)
                return 0;
            int size = files.length;
            for (File f : files)
                f.delete();
            return size;
        }

        public File getFile(String url) {
            String filename = "";
            try {
                // The whole URL-encoded URL becomes the filename, so every target size shares one
                // file per URL. If encoding fails, the hash code is used.
                filename = URLEncoder.encode(url, "UTF-8");
            } catch (Exception e) {
                filename = String.valueOf(url.hashCode());
            }
            return new File(cacheDir, filename);

        }
    }

    /**
     * Access-ordered LinkedHashMap: iteration starts at the least recently used entry. size holds
     * the summed bytes of the stored bitmaps.
     */
    @SuppressWarnings("serial")
    public class MemoryCache {
        private static final String TAG = "MemoryCache";
        //Last argument true for LRU ordering
        private Map<String, Bitmap> cache = Collections.synchronizedMap(
                new LinkedHashMap<>(10, 1.5f, true)
        );
        //current allocated size
        private long size = 0;
        //max memory in bytes
        private long limit = 1000000;

        /**
         * For example a 256 MB max heap gives a 64 MB limit.
         */
        @SuppressWarnings("deprecation")
        public MemoryCache() {
            //use 25% of available heap size
            setLimit(Runtime.getRuntime().maxMemory() / 4);
        }

        public void setLimit(long new_limit) {
            limit = new_limit;
            Log.i(TAG, "MemoryCache will use up to " + limit / 1024. / 1024. + "MB");
        }

        private void checkSize() {
            // Evicts from the least recently used end until the total is back under the limit.
            if (size > limit) {
                //least recently accessed item will be the first one iterated
                synchronized (cache) {
                    Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();

                    while (iter.hasNext()) {
                        Map.Entry<String, Bitmap> entry = iter.next();
                        size -= getSizeInBytes(entry.getValue());
                        iter.remove();
                        if (size <= limit)
                            break;
                    }
                }
                Log.i(TAG, "Clean cache. New size " + cache.size());
            }
        }

        public void clear() {
            try {
                cache.clear();
                size = 0;
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }

        public Bitmap get(String key) {
            try {
                // In an access-ordered map the get marks the entry as recently used.
                if (!cache.containsKey(key))
                    return null;
                return cache.get(key);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        long getSizeInBytes(Bitmap bitmap) {
            if (bitmap == null)
                return 0;
            // For example a 200x150 ARGB_8888 bitmap has 800 row bytes, giving 120000.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        public void put(String key, Bitmap bitmap, int target_size) {
            try {
                // Subtracting a replaced entry first keeps the byte count correct for duplicate
                // keys.
                if (cache.containsKey(key))
                    size -= getSizeInBytes(cache.get(key));
                // Targets below 500 are scaled when the bitmap exceeds the target on both sides;
                // larger targets are stored as they are. Any error is swallowed and leaves the
                // cache unchanged.
                if (target_size < 500) {
                    // for full-size images, don't scale down
                    if (bitmap.getWidth() > target_size && bitmap.getHeight() > target_size)
                        bitmap = AppUtils.scaleToMax(bitmap, target_size);
                }
                cache.put(key, bitmap);
                size += getSizeInBytes(bitmap);
                checkSize();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }
}
