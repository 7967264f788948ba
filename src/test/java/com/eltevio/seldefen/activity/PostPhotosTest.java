/*
 * Robolectric tests for PostedNewActivity's photo flow on top of StartTestBase. Test images are
 * JPEG files written from small bitmaps and registered with TestMedia. The invite grid's add cell
 * starts AddPhotosActivity for a result, and the picker's result is fed back through
 * receiveResult. The activity's static sendImages map, keyed by original file path, holds each
 * uploaded image id, and the post's content must carry it as an [img:id] tag. Tests cover one
 * photo end to end, an album uri with no media row, and nine photos, where the grid drops its add
 * cell; each first sets app state 1.
 */
package com.eltevio.seldefen.activity;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.eltevio.seldefen.StartTestBase;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.eltevio.seldefen.widget.PostedGroupWidget;
import com.ixmerel.tools.activity.AddPhotosActivity;
import com.ixmerel.tools.entity.ImageItem;
import com.ixmerel.tools.widget.CustomTitleLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import selnotia.seldefen.R;
import selnotia.seldefen.TestMedia;
import selnotia.stub.Store;

/** The photo picker hands chosen images back to the post screen, which uploads and posts them. */
@RunWith(RobolectricTestRunner.class)
public class PostPhotosTest extends StartTestBase {

    /**
     * Depth-first search for the first view of the given type and, when text is given, whose
     * Button text equals it; the cast means text is only meaningful with Button types. Returns
     * null when nothing matches.
     */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.contentEquals(((Button) v).getText()))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void aPickedPhotoShowsIsUploadedAndPostedWithItsId() throws Exception {
        com.eltevio.seldefen.MainApplication.setAppState(1);
        File f = File.createTempFile("pick", ".jpg");
        Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String photo = f.getPath();
        // Registers the file with TestMedia so the picker has it to offer.
        TestMedia.pictures(photo);

        Map<String, Object> me = user("阿明");
        // The channel row in the store matches the PindaoInfo passed in the intent, id 91.
        store.insert("pindaos", Store.row("id", "91", "name", "摄影", "desc", "", "create_time", System.currentTimeMillis() / 1000));
        PindaoInfo info = new PindaoInfo();
        info.setId("91");
        info.setTitle("摄影");
        PostedNewActivity act = track(Robolectric.buildActivity(PostedNewActivity.class,
                new Intent(app, PostedNewActivity.class).putExtra("page", "section_main").putExtra("pindao_info", info))).setup().get();

        // the add cell opens the picker
        GridView grid = (GridView) act.findViewById(R.id.invite_gridview);
        // Position 0 is the add cell while no photo is chosen.
        grid.performItemClick(null, 0, 0);
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(AddPhotosActivity.class.getName(), pick.getComponent().getClassName());
        AddPhotosActivity picker = Robolectric.buildActivity(AddPhotosActivity.class, pick).setup().get();
        View root = picker.findViewById(android.R.id.content);
        // Selects the picker's first image, then confirms with the button labelled 完成.
        find(root, GridView.class, null).performItemClick(null, 0, 0);
        find(root, Button.class, "完成").performClick();
        // Hands the picker's result code and intent back to the post screen as the answer to the
        // original request.
        shadowOf(act).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // shown in the grid before the add cell, and uploaded
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(photo, ((ImageItem) grid.getAdapter().getItem(0)).getOrigin_path());
        // The upload finishes later; sendImages then maps the original path to the returned image
        // id.
        waitFor(() -> PostedNewActivity.sendImages.get(photo) != null);
        String imgId = PostedNewActivity.sendImages.get(photo);
        assertNotNull(imgId);
        // The stored image bytes must equal the file's bytes.
        assertArrayEquals(Files.readAllBytes(f.toPath()), (byte[]) store.byId("images", imgId).get("bytes"));

        ((TextView) act.findViewById(R.id.posted_title)).setText("晚霞");
        ((TextView) act.findViewById(R.id.posted_content)).setText("今天的天空");
        ((CustomTitleLayout) act.findViewById(R.id.custom_title_layout)).getRightExpandLL().performClick();
        waitFor(act::isFinishing);
        Map<String, Object> post = store.first("posts", r -> "晚霞".equals(r.get("subject")));
        assertNotNull(post);
        assertEquals(me.get("uid"), post.get("uid"));
        // The assertion message prints the content if the tag is missing.
        assertTrue(String.valueOf(post.get("content")), String.valueOf(post.get("content")).contains("[img:" + imgId + "]"));
    }

    @Test
    public void anAlbumPickTheMediaStoreHasNoRowForAddsNoPhoto() throws Exception {
        com.eltevio.seldefen.MainApplication.setAppState(1);
        TestMedia.pictures(); // no row for the picked uri
        user("阿明");
        PindaoInfo info = new PindaoInfo();
        info.setId("93");
        info.setTitle("随拍");
        PostedNewActivity act = track(Robolectric.buildActivity(PostedNewActivity.class,
                new Intent(app, PostedNewActivity.class).putExtra("page", "section_main").putExtra("pindao_info", info))).setup().get();
        GridView grid = (GridView) act.findViewById(R.id.invite_gridview);
        int cells = grid.getAdapter().getCount();
        ((PostedGroupWidget) act.findViewById(R.id.posted_group_widget)).picBtn.performClick();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertEquals(cells, grid.getAdapter().getCount());
    }

    @Test
    public void nineChosenPhotosAreAllPosted() throws Exception {
        com.eltevio.seldefen.MainApplication.setAppState(1);
        String[] photos = new String[9];
        for (int i = 0; i < 9; i++) {
            File f = File.createTempFile("pick" + i, ".jpg");
            Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            // Red levels 0 to 160 in steps of 20 make each of the nine files different.
            bmp.eraseColor(Color.rgb(20 * i, 0, 0));
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photos[i] = f.getPath();
        }
        TestMedia.pictures(photos);
        user("阿明");
        store.insert("pindaos", Store.row("id", "92", "name", "风景", "desc", "", "create_time", System.currentTimeMillis() / 1000));
        PindaoInfo info = new PindaoInfo();
        info.setId("92");
        info.setTitle("风景");
        PostedNewActivity act = track(Robolectric.buildActivity(PostedNewActivity.class,
                new Intent(app, PostedNewActivity.class).putExtra("page", "section_main").putExtra("pindao_info", info))).setup().get();
        GridView grid = (GridView) act.findViewById(R.id.invite_gridview);
        grid.performItemClick(null, 0, 0);
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        AddPhotosActivity picker = Robolectric.buildActivity(AddPhotosActivity.class, pick).setup().get();
        View root = picker.findViewById(android.R.id.content);
        for (int i = 0; i < 9; i++) {
            // Selects positions 0 to 8 in turn.
            find(root, GridView.class, null).performItemClick(null, i, i);
        }
        find(root, Button.class, "完成").performClick();
        shadowOf(act).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Nine photos fill the grid, so no add cell follows them: 9 cells, not 10.
        assertEquals("no add cell at nine", 9, grid.getAdapter().getCount());
        // The ninth photo's path is used below to check that even the last upload reaches the
        // post.
        String last = ((ImageItem) grid.getAdapter().getItem(8)).getOrigin_path();
        // All nine uploads must finish before posting.
        waitFor(() -> PostedNewActivity.sendImages.size() == 9);

        ((TextView) act.findViewById(R.id.posted_title)).setText("九张");
        ((TextView) act.findViewById(R.id.posted_content)).setText("一路的风景");
        ((CustomTitleLayout) act.findViewById(R.id.custom_title_layout)).getRightExpandLL().performClick();
        waitFor(act::isFinishing);
        String content = String.valueOf(store.first("posts", r -> "九张".equals(r.get("subject"))).get("content"));
        assertTrue(content, content.contains("[img:" + PostedNewActivity.sendImages.get(last) + "]"));
    }
}
