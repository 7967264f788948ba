package selnotia.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import selnotia.stub.Store;
import selnotia.stub.StubServer;

/** Issue 5: an uploaded image is shown by id: fetched once from the server, then from the SD card. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

    @Test
    public void imageByIdIsFetchedOnceThenReadFromTheCard() throws Exception {
        Store store = StubServer.start().store;
        Context context = RuntimeEnvironment.getApplication();
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        String id = store.newId();
        store.insert("images", Store.row("id", id, "bytes", png.toByteArray()));

        ImageNetUtils util = new ImageNetUtils(context);
        final Bitmap[] got = new Bitmap[1];
        assertSame(util.DEFAULT_IMG, util.getBitmapFromImgidNotCut(id, bm -> got[0] = bm));
        for (int i = 0; i < 200 && got[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(got[0]);
        assertEquals(20, got[0].getWidth());
        assertEquals(Color.RED, got[0].getPixel(5, 5) | 0xff000000);

        store.remove("images", r -> id.equals(r.get("id")));
        Bitmap again = new ImageNetUtils(context).getBitmapFromImgidNotCut(id, null);
        assertTrue(again != util.DEFAULT_IMG && again.getHeight() > 0);
        assertEquals(Color.RED, again.getPixel(1, 1) | 0xff000000);
    }
}
