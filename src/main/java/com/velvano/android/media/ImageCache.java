/*
 * Loads pictures, reshapes them into rounded-corner bitmaps, and caches them in memory and as PNG
 * files. Each load path downloads the image, scales its shorter side to
 * TapVoxApplication.IMAGE_SIZE, rounds the corners, stores the result in imageMap and queues a
 * disk write; the faded and Face paths read the disk copy first. The Async methods return a memory
 * hit at once or null, run the load on a three-thread pool, and post the result to the listener
 * through a Handler. imageMap and hasFade are process-wide static maps that are emptied whole once
 * they pass fixed sizes, not trimmed entry by entry.
 */
package com.velvano.android.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.TypedValue;

import com.velvano.android.TapVoxApplication;
import com.velvano.android.util.HalloDataUtils;
import com.velvano.entity.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageCache {

    /**
     * Shared by all background loads and disk writes, so at most three of them run at the same
     * time.
     */
    private static Executor executor = Executors.newFixedThreadPool(3);

    /**
     * Created with no argument when the class loads, so it binds to that thread's Looper; the
     * class must first be used on a thread that has a Looper, normally the main thread, and every
     * listener callback runs there.
     */
    private static final Handler handler = new Handler();

    /**
     * Once imageMap holds more than 35 entries, the next async load empties it completely before
     * fetching.
     */
    private static final int IMAGECACHE_CLEAR_SIZE = 35;

    /**
     * Keyed by URL, or by URL plus "on" for onboarding images; getBitmap, getFadedBitmap and
     * getFace share the plain URL key, so whichever fills an entry first decides which version
     * later callers get.
     */
    private static ConcurrentHashMap<String, Bitmap> imageMap = new ConcurrentHashMap<String, Bitmap>();

    /**
     * Dimmed copies keyed by profile picture URL, filled by getFadedProfilePicAsync and emptied by
     * checkSize.
     */
    private static ConcurrentHashMap<String, Bitmap> hasFade = new ConcurrentHashMap<String, Bitmap>();

    /**
     * Called on the handler's thread, and only when a load produced a bitmap.
     */
    public interface ImageCacheListener {
        public void imageLoaded(Bitmap bitmap);
    }

    /**
     * The corner radius is 12dp converted to pixels and truncated to a whole number, for example
     * 24 px on a screen with density 2.0.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        final float roundPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, TapVoxApplication.getInstance().getResources().getDisplayMetrics());
        return getRoundedCornerBitmap(bitmap, roundPx);
    }

    /**
     * Builds the API picture endpoint from the configured base URL and the user id, such as the
     * base plus /user/42/picture/; this string is the key in both maps and, through getCacheKey,
     * the disk file name.
     */
    static String getPictureUrl(User user) {
        return String.format("%s/user/%d/picture/", com.velvano.android.settings.Settings.getInstance().getAPIUrl(), user.getId());
    }

    /**
     * Drops the memory, dimmed and disk forms of the user's picture so the next request downloads
     * it again; the onboarding entry under the "on" key is left in place, and the file step needs
     * setFileDir to have run.
     */
    public static void resetImage(User user) {
        String imgUrl = getPictureUrl(user);
        imageMap.remove(imgUrl);
        hasFade.remove(imgUrl);
        File file = new File(filePath + getCacheKey(imgUrl) + ".png");
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Checks memory only, so a picture that exists only on disk returns false.
     */
    public static boolean hasUserPic(User user) {
        String imgUrl = getPictureUrl(user);
        return imageMap.containsKey(imgUrl);
    }

    /**
     * Draws an opaque rounded rectangle on a transparent canvas, then draws the source with SRC_IN
     * so pixels inside the shape keep the image and the corners stay transparent. The source
     * bitmap is not recycled here; callers recycle it themselves.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // Set only after the rectangle is drawn, because drawing the shape under SRC_IN onto the
        // empty canvas would leave nothing to mask against.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;

    }

    /**
     * Requests the URL without following its redirect, reads the Location header, and downloads
     * from that address instead, passing the stream through HalloDataUtils.decodedBody. Any
     * failure along the way, including a response with no Location header, leaves the stream null,
     * and decoding then returns null.
     */
    public static Bitmap retrieveImage(String url) {
        InputStream imageIs = null;
        HttpURLConnection conn = null;
        try {
            URL baseurl = new URL(url);
            conn = (HttpURLConnection) baseurl.openConnection();
            // This static call sets the default for connections made later; the per-instance call
            // below turns redirects off for this connection so its Location header stays readable.
            HttpURLConnection.setFollowRedirects(true);
            conn.setInstanceFollowRedirects(false);

            URL actualurl = new URL(conn.getHeaderField("Location"));

            URLConnection ucon = actualurl.openConnection();
            ucon.addRequestProperty("Accept", "image/*, application/octet-stream, application/json");
            ucon.addRequestProperty("Accept-Encoding", "gzip, deflate");
            imageIs = ucon.getInputStream();
            imageIs = HalloDataUtils.decodedBody(ucon, imageIs);
        } catch (Exception e) {
        }

        // Decoding runs after the try block so the stream and connection below are released
        // whether or not the download worked.
        Bitmap imageBmp = BitmapFactory.decodeStream(imageIs);
        closeQuietly(imageIs);
        if (conn != null) {
            conn.disconnect();
        }

        return imageBmp;
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Blocks and downloads on the calling thread when memory misses. It never reads the disk
     * cache, but it still writes its result to disk.
     */
    public static Bitmap getBitmap(String url) {
        Bitmap bitmap;

        if (imageMap.containsKey(url)) {
            bitmap = imageMap.get(url);
        } else {
            Bitmap nonProcessed = retrieveImage(url);

            if (nonProcessed == null) {
                bitmap = null;
            } else {
                // Scales so the shorter side becomes IMAGE_SIZE while keeping the aspect ratio: a
                // 200x100 source gives maxsize 100, so the result is 2*IMAGE_SIZE wide and
                // IMAGE_SIZE high.
                double maxsize = Math.min(nonProcessed.getWidth(), nonProcessed.getHeight());
                Bitmap scaled = Bitmap.createScaledBitmap(nonProcessed, (int) (((double) nonProcessed.getWidth() / maxsize) * TapVoxApplication.IMAGE_SIZE),
                        (int) (((double) nonProcessed.getHeight() / maxsize) * TapVoxApplication.IMAGE_SIZE), false);
                // createScaledBitmap may hand back the source itself when no scaling is needed
                if (scaled != nonProcessed) {
                    nonProcessed.recycle();
                }

                int size = 0;
                if (scaled.getWidth() > scaled.getHeight()) {
                    size = (scaled.getWidth() - TapVoxApplication.IMAGE_SIZE) / 2;
                } else {
                    size = (scaled.getHeight() - TapVoxApplication.IMAGE_SIZE) / 2;
                }

                bitmap = getRoundedCornerBitmap(scaled);

                // getRoundedCornerBitmap drew scaled into a new bitmap, so scaled is no longer
                // referenced.
                scaled.recycle();

                // The memory entry is set before the disk write is queued, so a disk check right
                // after may not find the file yet.
                imageMap.put(url, bitmap);
                putBitmapToDisk(url, bitmap);
            }
        }

        return bitmap;
    }

    /**
     * Blocking; loads the user's picture endpoint through getBitmap.
     */
    public static Bitmap getProfilePic(User user) {
        String imgUrl = getPictureUrl(user);

        return getBitmap(imgUrl);
    }

    /**
     * Returns a memory hit at once; on a miss it returns null and loads on the pool. The listener
     * is not called when the load yields nothing, or when another task has stored the URL before
     * this one starts.
     */
    public static Bitmap getBitmapAsync(final String url, final ImageCacheListener listener) {
        Bitmap bitmap;

        bitmap = imageMap.get(url);
        if (bitmap == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the worker because several requests for one URL can be
                    // queued before the first one finishes.
                    if (!imageMap.containsKey(url)) {
                        if (imageMap.size() > IMAGECACHE_CLEAR_SIZE) {
                            imageMap.clear();
                        }

                        final Bitmap bitmap = ImageCache.getBitmap(url);

                        if (bitmap != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.imageLoaded(bitmap);
                                }
                            });
                        }
                    }
                }
            });
            bitmap = null;
        }

        return bitmap;

    }

    /**
     * Produces the same rounded, undimmed bitmap as getBitmap, but tries the disk file before
     * downloading.
     */
    public static Bitmap getFadedBitmap(String url) {
        Bitmap bitmap;

        if (imageMap.containsKey(url)) {
            bitmap = imageMap.get(url);
        } else {
            // A disk hit already holds the processed image, so it goes back into memory without
            // scaling or rounding again.
            bitmap = getBitmapFromDisk(url);
            if (bitmap != null) {
                imageMap.put(url, bitmap);
            } else {
                Bitmap nonProcessed = retrieveImage(url);

                if (nonProcessed == null) {
                    bitmap = null;
                } else {
                    double maxsize = Math.min(nonProcessed.getWidth(), nonProcessed.getHeight());
                    Bitmap scaled = Bitmap.createScaledBitmap(nonProcessed, (int) (((double) nonProcessed.getWidth() / maxsize) * TapVoxApplication.IMAGE_SIZE),
                            (int) (((double) nonProcessed.getHeight() / maxsize) * TapVoxApplication.IMAGE_SIZE), false);
                    if (scaled != nonProcessed) {
                        nonProcessed.recycle();
                    }

                    int size = 0;
                    if (scaled.getWidth() > scaled.getHeight()) {
                        size = (scaled.getWidth() - TapVoxApplication.IMAGE_SIZE) / 2;
                    } else {
                        size = (scaled.getHeight() - TapVoxApplication.IMAGE_SIZE) / 2;
                    }

                    bitmap = getRoundedCornerBitmap(scaled);

                    scaled.recycle();

                    imageMap.put(url, bitmap);
                    putBitmapToDisk(url, bitmap);

                }
            }
        }

        return bitmap;
    }

    /**
     * Same flow as getBitmapAsync, but it loads through getFadedBitmap, so a disk copy avoids a
     * download.
     */
    public static Bitmap getFadedBitmapAsync(final String url, final ImageCacheListener listener) {
        Bitmap bitmap;

        bitmap = imageMap.get(url);
        if (bitmap == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!imageMap.containsKey(url)) {
                        if (imageMap.size() > IMAGECACHE_CLEAR_SIZE) {
                            imageMap.clear();
                        }

                        final Bitmap bitmap = ImageCache.getFadedBitmap(url);

                        if (bitmap != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.imageLoaded(bitmap);
                                }
                            });
                        }
                    }
                }
            });
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Same async flow, loading through getFace.
     */
    public static Bitmap getFacebookAsync(final String url, final ImageCacheListener listener) {
        Bitmap bitmap;

        bitmap = imageMap.get(url);
        if (bitmap == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!imageMap.containsKey(url)) {
                        if (imageMap.size() > IMAGECACHE_CLEAR_SIZE) {
                            imageMap.clear();
                        }

                        final Bitmap bitmap = ImageCache.getFace(url);

                        if (bitmap != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.imageLoaded(bitmap);
                                }
                            });
                        }
                    }
                }
            });
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Downloads straight from the URL with no redirect step, scales with filtering on, rounds the
     * corners, and then dims the result. The dimmed bitmap is what gets stored in memory and on
     * disk under the plain URL key; any download failure returns null.
     */
    public static Bitmap getFace(String url) {
        Bitmap bitmap;

        if (imageMap.containsKey(url)) {
            bitmap = imageMap.get(url);
        } else {
            bitmap = getBitmapFromDisk(url);

            if (bitmap != null) {
                imageMap.put(url, bitmap);
            } else {
                Bitmap nonProcessed = null;
                InputStream in = null;
                try {
                    in = new URL(url).openStream();
                    nonProcessed = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                } finally {
                    closeQuietly(in);
                }

                if (nonProcessed == null) {
                    bitmap = null;
                } else {
                    double maxsize = Math.min(nonProcessed.getWidth(), nonProcessed.getHeight());

                    Bitmap scaled = Bitmap.createScaledBitmap(nonProcessed, (int) (((double) nonProcessed.getWidth() / maxsize) * TapVoxApplication.IMAGE_SIZE),
                            (int) (((double) nonProcessed.getHeight() / maxsize) * TapVoxApplication.IMAGE_SIZE), true);
                    if (scaled != nonProcessed) {
                        nonProcessed.recycle();
                    }

                    int size = 0;
                    if (scaled.getWidth() > scaled.getHeight()) {
                        size = (scaled.getWidth() - TapVoxApplication.IMAGE_SIZE) / 2;
                    } else {
                        size = (scaled.getHeight() - TapVoxApplication.IMAGE_SIZE) / 2;
                    }

                    bitmap = getRoundedCornerBitmap(scaled);

                    scaled.recycle();

                    Canvas canvas = new Canvas(bitmap);
                    // DST_IN keeps the existing pixels and multiplies their alpha by this color's
                    // alpha, which makes the whole picture partly transparent. This needs a
                    // mutable bitmap, which the one made by Bitmap.createBitmap in
                    // getRoundedCornerBitmap is.
                    canvas.drawColor(0x64000000, PorterDuff.Mode.DST_IN);

                    imageMap.put(url, bitmap);
                    putBitmapToDisk(url, bitmap);

                }
            }
        }

        return bitmap;
    }


    // utility method wrapper so you don't have to remember the img url
    public static Bitmap getProfilePicAsync(User user, ImageCacheListener listener) {
        String imgUrl = getPictureUrl(user);

        return getBitmapAsync(imgUrl, listener);
    }

    /**
     * Returns a dimmed copy only when the plain picture is already in memory. Otherwise it returns
     * null, and the listener later receives the plain, undimmed bitmap from getBitmap; dimmed
     * copies are reused from hasFade.
     */
    public static Bitmap getFadedProfilePicAsync(User user, ImageCacheListener listener) {
        String imgUrl = getPictureUrl(user);

        Bitmap bmap = getBitmapAsync(imgUrl, listener);

        Bitmap tempMap = null;

        if (bmap != null) {
            if (!hasFade.containsKey(imgUrl)) {
                checkSize();
                // The copy is made mutable because the Canvas below draws into it, and this keeps
                // the entry in imageMap undimmed.
                tempMap = bmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(tempMap);
                canvas.drawColor(0x64000000, PorterDuff.Mode.DST_IN);
                hasFade.put(imgUrl, tempMap);
            } else {
                tempMap = hasFade.get(imgUrl);
                checkSize();
            }
        }

        return tempMap;

    }

    /**
     * Clears every dimmed copy once more than 20 are held, that is, at 21 entries.
     */
    private static void checkSize() {
        if (hasFade.size() > 20) {
            hasFade.clear();
        }
    }

    // onboard face get
    public static Bitmap getFacebookOnboardAsync(final String url, final ImageCacheListener listener) {
        Bitmap bitmap;

        // Onboarding images use the key url plus "on", which keeps them apart from the dimmed
        // getFace entry for the same URL.
        bitmap = imageMap.get(url + "on");
        if (bitmap == null) {

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!imageMap.containsKey(url + "on")) {
                        final Bitmap bitmap = ImageCache.getFaceOnboard(url);
                        // Here the size check runs after the fetch, so a clear at this point also
                        // removes the entry just stored, though the listener still receives the
                        // bitmap.
                        if (imageMap.size() > IMAGECACHE_CLEAR_SIZE) {
                            imageMap.clear();
                        }

                        if (bitmap != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.imageLoaded(bitmap);
                                }
                            });
                        }
                    }
                }
            });
            bitmap = null;

        }

        return bitmap;
    }

    /**
     * Same steps as getFace without the dimming, with memory and disk both keyed by url plus "on";
     * the download itself still uses the plain url.
     */
    public static Bitmap getFaceOnboard(String url) {
        Bitmap bitmap;

        if (imageMap.containsKey(url + "on")) {
            bitmap = imageMap.get(url + "on");
        } else {
            bitmap = getBitmapFromDisk(url + "on");

            if (bitmap != null) {
                imageMap.put(url + "on", bitmap);
            } else {
                Bitmap nonProcessed = null;
                InputStream in = null;
                try {
                    in = new URL(url).openStream();
                    nonProcessed = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                } finally {
                    closeQuietly(in);
                }

                if (nonProcessed == null) {
                    bitmap = null;
                } else {
                    double maxsize = Math.min(nonProcessed.getWidth(), nonProcessed.getHeight());

                    Bitmap scaled = Bitmap.createScaledBitmap(nonProcessed, (int) (((double) nonProcessed.getWidth() / maxsize) * TapVoxApplication.IMAGE_SIZE),
                            (int) (((double) nonProcessed.getHeight() / maxsize) * TapVoxApplication.IMAGE_SIZE), true);
                    if (scaled != nonProcessed) {
                        nonProcessed.recycle();
                    }

                    int size = 0;
                    if (scaled.getWidth() > scaled.getHeight()) {
                        size = (scaled.getWidth() - TapVoxApplication.IMAGE_SIZE) / 2;
                    } else {
                        size = (scaled.getHeight() - TapVoxApplication.IMAGE_SIZE) / 2;
                    }

                    bitmap = getRoundedCornerBitmap(scaled);

                    scaled.recycle();

                    imageMap.put(url + "on", bitmap);
                    putBitmapToDisk(url + "on", bitmap);

                }
            }
        }

        return bitmap;
    }

    /**
     * Set by setFileDir. Every disk read, write and delete builds its path from these, so
     * setFileDir must run before any image is cached.
     */
    private static File fileDir;
    private static String filePath;

    public static void setFileDir(File inDir) {
        fileDir = inDir;
        filePath = inDir.getAbsolutePath() + "/";
    }

    static String getCacheKey(String url) {
        if (url == null) {
            throw new RuntimeException("Null url passed in");
        } else {
            return url.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");
        }
    }

    /**
     * Writes the bitmap as a PNG on the shared pool, at the same path that the readers build from
     * filePath. PNG is lossless, so the quality value of 50 has no effect. Failure to open the
     * file is printed; errors on flush or close are ignored.
     */
    private static void putBitmapToDisk(final String url, final Bitmap bitmap) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                FileOutputStream ostream = null;
                try {
                    ostream = new FileOutputStream(fileDir.getAbsolutePath() + "/" + getCacheKey(url) + ".png");
                    bitmap.compress(Bitmap.CompressFormat.PNG, 50, ostream);
                } catch (FileNotFoundException e) {

                    e.printStackTrace();

                } finally {
                    if (ostream != null) {
                        try {

                            ostream.flush();
                            ostream.close();

                        } catch (IOException e) {
                        }
                    }

                }
            }
        });
    }

    /**
     * Returns null when no file exists for the key, or when the file cannot be decoded.
     */
    private static Bitmap getBitmapFromDisk(String url) {
        Bitmap bitmap = null;

        String fileG = filePath + getCacheKey(url) + ".png";
        File file = new File(fileG);
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(fileG);
        }

        return bitmap;

    }
}
