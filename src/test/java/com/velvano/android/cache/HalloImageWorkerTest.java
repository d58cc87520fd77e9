package com.velvano.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.velvano.android.StubServer;
import com.velvano.android.TapVoxApplication;
import com.velvano.android.media.ImageUtils;
import com.velvano.entity.User;
import com.velvano.stub.ApiServer;
import com.velvano.stub.Store;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pictures through the image worker and its two-level cache, as the lists show avatars. */
@RunWith(RobolectricTestRunner.class)
public class HalloImageWorkerTest {
    private ApiServer server;
    private Application app;

    @Before
    public void setUp() {
        server = StubServer.pointSettings();
        app = RuntimeEnvironment.getApplication();
        // Closes the disk cache of an earlier test; the next getImageCache opens this app's.
        HalloImageCache.getImageCache(app).clearCaches();
    }

    private User userWithPicture(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xffcc0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Store.UserRec rec = server.store().addUser("pic" + System.nanoTime(), "Ana", "Lopez", null, null, "secret");
        rec.picture = png.toByteArray();
        rec.pictureType = "image/png";
        User user = new User();
        user.setId(rec.id);
        return user;
    }

    @Test
    public void hasKeyOnlyForPicturesInMemoryOrOnDisk() {
        String earlier = ImageUtils.getPathUrl(userWithPicture(10, 10));
        // Left on disk by an earlier run; memory is empty.
        new DiskLruImageCache("hallo", 5 * 1024 * 1024).put(ImageUtils.getCacheKey(earlier),
                Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

        HalloImageWorker worker = new HalloImageWorker(app);
        assertTrue(worker.hasKey(earlier));
        assertFalse(worker.hasKey(ImageUtils.getPathUrl(userWithPicture(10, 10))));
    }

    @Test
    public void loadImageFollowsThePictureRedirectAndCaches() {
        String url = ImageUtils.getPathUrl(userWithPicture(80, 40));
        HalloImageWorker worker = new HalloImageWorker(app);
        final ImageView view = new ImageView(app);

        worker.loadImage(url, view);
        StubServer.idleUntil(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null, 10000);

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Scaled so the shorter side is the avatar size.
        assertEquals(TapVoxApplication.IMAGE_SIZE, shown.getHeight());
        assertEquals(2 * TapVoxApplication.IMAGE_SIZE, shown.getWidth());
        assertTrue(worker.hasKey(url));
        assertTrue(HalloImageCache.getImageCache(app).getBitmapFromDiskCache(url) != null);
    }
}
