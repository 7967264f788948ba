/*
 * Checks how ImageNetUtils loads a picture by id. A call returns DEFAULT_IMG at once and hands the
 * real bitmap to a callback later, after a download from the Store that is also written to
 * external storage. A second instance then finds the file on the card even after the server row is
 * gone, and a download that found nothing is tried again on the next call. Each test marks
 * external storage as mounted before using the cache.
 */
package selnotia.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import selnotia.stub.Store;
import selnotia.stub.StubServer;

/** An uploaded image is shown by id: fetched once from the server, then from the SD card. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    @Test
    public void imageByIdIsFetchedOnceThenReadFromTheCard() throws Exception {
        Store store = StubServer.start().store;
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40 by 30 PNG encoded with ImageIO, stored as the bytes of the image row.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        String id = store.newId();
        store.insert("images", Store.row("id", id, "bytes", png.toByteArray()));

        ImageNetUtils util = new ImageNetUtils(context);
        final Bitmap[] got = new Bitmap[1];
        // Nothing is cached yet, so the call returns DEFAULT_IMG itself and the downloaded bitmap
        // arrives later through the callback.
        assertSame(util.DEFAULT_IMG, util.getBitmapFromImgidNotCut(id, bm -> got[0] = bm));
        // Waits up to 200 rounds of 50 ms, about 10 seconds, idling the main looper so the
        // callback posted to it runs.
        for (int i = 0; i < 200 && got[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(got[0]);
        // The 40-pixel-wide PNG arrives 20 pixels wide, so this path hands back half the width.
        assertEquals(20, got[0].getWidth());

        // Once the server row is removed, only the file saved on the card can supply the image to
        // the new instance.
        store.remove("images", r -> id.equals(r.get("id")));
        ImageNetUtils other = new ImageNetUtils(context);
        assertNotNull(other.fileIO.getSelnotiaImgFromSdk(other.IMG_SAVE_PATH, id, ImageNetUtils.ENDFIX_NODOT));
        assertNotSame(other.DEFAULT_IMG, other.getBitmapFromImgidNotCut(id, null));
    }

    /** A fetch that failed (the image not on the server yet) is made again at the next request. */
    @Test
    public void failedFetchIsMadeAgain() throws Exception {
        Store store = StubServer.start().store;
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String id = store.newId();
        ImageNetUtils util = new ImageNetUtils(context);
        final Bitmap[] got = new Bitmap[1];
        // Nothing is stored for this id yet, but the callback still receives a non-null bitmap.
        util.getBitmapFromImgid(id, bm -> got[0] = bm);
        for (int i = 0; i < 200 && got[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(got[0]);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        store.insert("images", Store.row("id", id, "bytes", png.toByteArray()));
        got[0] = null;
        util.getBitmapFromImgid(id, bm -> got[0] = bm);
        for (int i = 0; i < 200 && got[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(got[0]);
        // Not DEFAULT_IMG: the earlier failure was not remembered, so the second call downloaded
        // the image inserted since.
        assertNotSame(util.DEFAULT_IMG, got[0]);
    }
}
