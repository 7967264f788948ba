/*
 * Lists every image row of MediaStore's external images, newest added first, in a three-column
 * grid. Tapping a cell adds that image to, or drops it from, a map keyed by its original path, and
 * a tenth image is refused. The map keeps insertion order, so the list sent back follows the order
 * of choosing. The incoming chosen list replaces the map both at creation and on each new intent,
 * and every change refreshes the counter in the top bar and the check marks.
 */
package com.ixmerel.tools.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.entity.ImageItem;
import com.ixmerel.tools.utils.ScreenUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks up to MAX_PHOTOS images from the device's images (MediaStore). Images already chosen come
 * in as extra CHOSEN_PHOTOS_DATA (a List of ImageItem) and stay chosen with their rotation. "完成"
 * returns RESULT_CHOSEN with the chosen list, in the order chosen, under the same extra.
 */
public class AddPhotosActivity extends Activity {

    public static final String CHOSEN_PHOTOS_DATA = "chosen_photos_data";
    /**
     * A result code of its own rather than RESULT_OK; PhotosPreviewActivity returns the same code.
     */
    public static final int RESULT_CHOSEN = 99;
    public static final int MAX_PHOTOS = 9;

    private final List<ImageItem> images = new ArrayList<ImageItem>();
    /**
     * Whether a grid cell shows as chosen depends on its origin path being a key here.
     */
    private final Map<String, ImageItem> chosen = new LinkedHashMap<String, ImageItem>();
    private BitmapUtils bitmapUtils;
    private PhotosAdapter adapter;
    private TextView countText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bitmapUtils = new BitmapUtils(this);
        // Thumbnails are decoded at no more than a third of the screen width on each side, which
        // is the width of one column.
        bitmapUtils.configDefaultBitmapMaxSize(ScreenUtil.getScreenWidth(this) / 3, ScreenUtil.getScreenWidth(this) / 3);

        countText = new TextView(this);
        // topBar gives back the bar already placed in a vertical black frame; that frame, its
        // parent, becomes the content view, with the grid under the bar.
        LinearLayout bar = PhotosPreviewActivity.topBar(this, countText);
        LinearLayout root = (LinearLayout) bar.getParent();
        bar.addView(PhotosPreviewActivity.button(this, "完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnChosen();
            }
        }));

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        int gap = ScreenUtil.dip(this, 2);
        grid.setHorizontalSpacing(gap);
        grid.setVerticalSpacing(gap);
        adapter = new PhotosAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position));
            }
        });
        // Height 0 with weight 1 lets the grid fill whatever height the bar leaves.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // Images are loaded before the chosen list is read, so the refresh at the end of
        // readChosen draws the grid with both.
        loadImages();
        readChosen(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest intent.
        setIntent(intent);
        readChosen(intent);
    }

    @SuppressWarnings("unchecked")
    private void readChosen(Intent intent) {
        // The incoming list replaces the current choice rather than adding to it.
        chosen.clear();
        Serializable data = intent.getSerializableExtra(CHOSEN_PHOTOS_DATA);
        if (data instanceof List) {
            for (ImageItem item : (List<ImageItem>) data) {
                // Items without an origin path are keyed by their thumbnail path, and items with
                // neither are dropped. Such items never match a grid cell, which is looked up by
                // origin path, but they still count toward the limit and go back in the result.
                String key = item.getOrigin_path() != null ? item.getOrigin_path() : item.getThumbnail_path();
                if (key != null) chosen.put(key, item);
            }
        }
        refresh();
    }

    private void loadImages() {
        images.clear();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // With no cursor the grid stays empty.
        if (cursor == null) return;
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                // Rows without a file path are skipped, so the grid's positions index straight
                // into images.
                if (path == null) continue;
                ImageItem item = new ImageItem();
                item.setId(cursor.getString(0));
                item.setOrigin_path(path);
                images.add(item);
            }
        } finally {
            cursor.close();
        }
    }

    private void toggle(ImageItem item) {
        String key = item.getOrigin_path();
        if (chosen.containsKey(key)) {
            chosen.remove(key);
        } else if (chosen.size() >= MAX_PHOTOS) {
            Toast.makeText(this, "最多只能选择" + MAX_PHOTOS + "张图片", Toast.LENGTH_SHORT).show();
            return;
        } else {
            chosen.put(key, item);
        }
        refresh();
    }

    private void refresh() {
        countText.setText(chosen.size() + "/" + MAX_PHOTOS);
        adapter.notifyDataSetChanged();
    }

    private void returnChosen() {
        Intent data = new Intent();
        // Copied into a new ArrayList so the extra is a Serializable list in the order of
        // choosing.
        data.putExtra(CHOSEN_PHOTOS_DATA, new ArrayList<ImageItem>(chosen.values()));
        setResult(RESULT_CHOSEN, data);
        finish();
    }

    private class PhotosAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            // The cell height is a third of the grid's width, or of the screen width before the
            // grid has been measured; e.g. 360 on a screen 1080 pixels wide.
            int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : ScreenUtil.getScreenWidth(AddPhotosActivity.this) / 3;
            // A recycled cell already has its image and mark children; only their content is set
            // below.
            if (cell == null) {
                cell = new FrameLayout(AddPhotosActivity.this);
                ImageView iv = new ImageView(AddPhotosActivity.this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackgroundColor(Color.DKGRAY);
                cell.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                TextView mark = new TextView(AddPhotosActivity.this);
                mark.setText("✓");
                mark.setTextColor(Color.WHITE);
                mark.setBackgroundColor(Color.parseColor("#2D8CD7"));
                mark.setGravity(Gravity.CENTER);
                int m = ScreenUtil.dip(AddPhotosActivity.this, 24);
                cell.addView(mark, new FrameLayout.LayoutParams(m, m, Gravity.TOP | Gravity.RIGHT));
            }
            ImageItem item = images.get(position);
            // Child 0 is the image and child 1 the check mark, in the order they were added above.
            bitmapUtils.display(cell.getChildAt(0), item.getOrigin_path());
            cell.getChildAt(1).setVisibility(chosen.containsKey(item.getOrigin_path()) ? View.VISIBLE : View.GONE);
            return cell;
        }
    }
}
