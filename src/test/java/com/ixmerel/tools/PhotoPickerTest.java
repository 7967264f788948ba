/*
 * Runs the photo picker and the photo preview with an intent of already chosen photos and reads
 * back the result list. The picker appends newly picked pictures, in tap order, after the ones
 * passed in and refuses to go past nine. The preview deletes and rotates the shown photo and
 * returns the rest. A recursive view search finds the grid and the buttons by their labels.
 */
package com.ixmerel.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.ixmerel.tools.activity.AddPhotosActivity;
import com.ixmerel.tools.activity.PhotosPreviewActivity;
import com.ixmerel.tools.entity.ImageItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.ArrayList;
import selnotia.seldefen.TestMedia;
import java.util.List;

/** The photo picker and preview, started and read back the way PostedNewActivity does. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {

    /**
     * Three pictures are registered before each test, in the order c, b, a, and the grid shows
     * them in that order.
     */
    @Before
    public void media() {
        TestMedia.pictures("/sdcard/DCIM/c.jpg", "/sdcard/DCIM/b.jpg", "/sdcard/DCIM/a.jpg");
    }

    /**
     * Builds a chosen photo from its original path only.
     */
    private static ImageItem item(String path) {
        ImageItem i = new ImageItem();
        i.setOrigin_path(path);
        return i;
    }

    /**
     * Depth-first search for the first view of the given type; when text is given, the view must
     * also be a Button with exactly that label.
     */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        // contentEquals compares against the CharSequence label without converting it to a String
        // first.
        if (type.isInstance(v) && (text == null || (v instanceof Button && text.contentEquals(((Button) v).getText())))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * The result list travels as a Serializable extra, so it is cast back to the list type here.
     */
    @SuppressWarnings("unchecked")
    private static List<ImageItem> result(Activity a) {
        Intent data = shadowOf(a).getResultIntent();
        return (List<ImageItem>) data.getSerializableExtra("chosen_photos_data");
    }

    /**
     * The grid shows c (0), b (1) and a (2), so tapping 2, 0, 1, 1 picks a, then c, while b is
     * picked and unpicked again.
     */
    @Test
    public void picksImagesAfterTheOnesAlreadyChosen() {
        // The camera photo is passed in first with rotation 90, and both its place at the head of
        // the list and its rotation must come back.
        ImageItem camera = item("/sdcard/camera/p.jpg");
        camera.setRotationDegree(90);
        List<ImageItem> chosen = new ArrayList<>();
        chosen.add(camera);
        Intent intent = new Intent().putExtra("chosen_photos_data", (Serializable) chosen);
        AddPhotosActivity a = Robolectric.buildActivity(AddPhotosActivity.class, intent).setup().get();
        View root = a.findViewById(android.R.id.content);
        GridView grid = find(root, GridView.class, null);
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 1, 1);
        find(root, Button.class, "完成").performClick();
        // Lets queued main-thread work run so the result is set and the activity finishes before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(a.isFinishing());
        assertEquals(AddPhotosActivity.RESULT_CHOSEN, shadowOf(a).getResultCode());
        List<ImageItem> back = result(a);
        assertEquals(3, back.size());
        assertEquals("/sdcard/camera/p.jpg", back.get(0).getOrigin_path());
        assertEquals(90, back.get(0).getRotationDegree());
        assertEquals("/sdcard/DCIM/a.jpg", back.get(1).getOrigin_path());
        // The picked a.jpg comes back with id "1" set by the picker.
        assertEquals("1", back.get(1).getId());
        assertEquals("/sdcard/DCIM/c.jpg", back.get(2).getOrigin_path());
    }

    @Test
    public void noMoreThanNineImages() {
        List<ImageItem> chosen = new ArrayList<>();
        for (int i = 0; i < 9; i++) chosen.add(item("/sdcard/old/" + i + ".jpg"));
        Intent intent = new Intent().putExtra("chosen_photos_data", (Serializable) chosen);
        AddPhotosActivity a = Robolectric.buildActivity(AddPhotosActivity.class, intent).setup().get();
        View root = a.findViewById(android.R.id.content);
        find(root, GridView.class, null).performItemClick(null, 0, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("9"));
        find(root, Button.class, "完成").performClick();
        assertEquals(9, result(a).size());
    }

    /**
     * Opened at position 1 (/b.jpg): delete removes b, rotate then turns the photo shown next,
     * /c.jpg, and back returns a and c.
     */
    @Test
    public void previewRemovesAndRotatesAndReturnsTheRest() {
        List<ImageItem> chosen = new ArrayList<>();
        for (String s : new String[]{"/a.jpg", "/b.jpg", "/c.jpg"}) chosen.add(item(s));
        Intent intent = new Intent().putExtra("from", "remove_photos_action").putExtra("chosen_position", 1)
                .putExtra("chosen_photos_data", (Serializable) chosen);
        PhotosPreviewActivity a = Robolectric.buildActivity(PhotosPreviewActivity.class, intent).setup().get();
        View root = a.findViewById(android.R.id.content);
        find(root, Button.class, "删除").performClick();
        find(root, Button.class, "旋转").performClick();
        find(root, Button.class, "返回").performClick();

        // Back also reports RESULT_CHOSEN with the remaining list.
        assertEquals(AddPhotosActivity.RESULT_CHOSEN, shadowOf(a).getResultCode());
        List<ImageItem> back = result(a);
        assertEquals(2, back.size());
        assertEquals("/a.jpg", back.get(0).getOrigin_path());
        assertEquals("/c.jpg", back.get(1).getOrigin_path());
        assertEquals(0, back.get(0).getRotationDegree());
        assertEquals(90, back.get(1).getRotationDegree());
    }
}
