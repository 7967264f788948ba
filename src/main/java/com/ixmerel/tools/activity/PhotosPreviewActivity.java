/*
 * Pages through a list of ImageItems with a ViewPager. Each page is an ImageView tagged with its
 * position and turned by its item's rotation. The extra "from" picks one of two modes once, in
 * onCreate; the mode decides both the extra the list is read from and the buttons added to the top
 * bar. In remove mode, rotating and deleting change the list in place and make the adapter rebuild
 * every page. finish then puts the remaining list in the result. topBar and button also build
 * AddPhotosActivity's frame.
 */
package com.ixmerel.tools.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.entity.ImageItem;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.utils.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows images one page at a time, starting at extra "chosen_position".
 * from = "preview_photos_action": the images of extra "photos_data" (paths or URLs), view only;
 * "保存" writes the shown image into the folder of extra "save_photos_path".
 * from = "remove_photos_action": the chosen images of extra "chosen_photos_data", which can be
 * rotated and removed; leaving returns AddPhotosActivity.RESULT_CHOSEN with the list that is left
 * under "chosen_photos_data".
 */
public class PhotosPreviewActivity extends Activity {

    public static final String PREVIEW_PHOTOS_ACTION = "preview_photos_action";
    public static final String REMOVE_PHOTOS_ACTION = "remove_photos_action";

    private final List<ImageItem> photos = new ArrayList<ImageItem>();
    /**
     * True only when "from" equals REMOVE_PHOTOS_ACTION; any other value, or none, gives preview
     * mode.
     */
    private boolean removeMode;
    private String savePath;
    private BitmapUtils bitmapUtils;
    private ViewPager pager;
    private PhotosPagerAdapter adapter;
    private TextView indexText;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        removeMode = REMOVE_PHOTOS_ACTION.equals(intent.getStringExtra("from"));
        // A missing or non-list extra leaves the list empty, and the counter then shows 0/0.
        Serializable data = intent.getSerializableExtra(removeMode ? AddPhotosActivity.CHOSEN_PHOTOS_DATA : "photos_data");
        if (data instanceof List) {
            photos.addAll((List<ImageItem>) data);
        }
        // Used only by saveCurrent; without it, saving only shows a toast.
        savePath = intent.getStringExtra("save_photos_path");
        bitmapUtils = new BitmapUtils(this);

        indexText = new TextView(this);
        LinearLayout bar = topBar(this, indexText);
        LinearLayout root = (LinearLayout) bar.getParent();
        if (removeMode) {
            bar.addView(button(this, "旋转", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotateCurrent();
                }
            }));
            bar.addView(button(this, "删除", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeCurrent();
                }
            }));
        } else {
            bar.addView(button(this, "保存", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveCurrent();
                }
            }));
        }

        pager = new ViewPager(this);
        adapter = new PhotosPagerAdapter();
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex();
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        int position = intent.getIntExtra("chosen_position", 0);
        // An out-of-range start position is ignored, and the pager stays on the first page.
        if (position >= 0 && position < photos.size()) {
            pager.setCurrentItem(position);
        }
        // Shows the counter for the start page, or 0/0 for an empty list.
        showIndex();
    }

    /** The photo screens' frame: black, the blue bar on top with 返回 and text across it; gives the bar, whose parent is the frame. */
    static LinearLayout topBar(final Activity a, TextView text) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.parseColor("#2D8CD7"));
        bar.addView(button(a, "返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a.finish();
            }
        }));
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 lets the text take the space the buttons leave, which pushes
        // buttons added later to the right edge.
        bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    static Button button(Activity a, String text, View.OnClickListener l) {
        Button b = new Button(a);
        b.setText(text);
        b.setOnClickListener(l);
        return b;
    }

    private void showIndex() {
        // Positions are shown counting from 1, e.g. the third of five as 3/5.
        indexText.setText(photos.isEmpty() ? "0/0" : (pager.getCurrentItem() + 1) + "/" + photos.size());
    }

    private void rotateCurrent() {
        if (photos.isEmpty()) return;
        ImageItem item = photos.get(pager.getCurrentItem());
        // Rotation steps by 90 and wraps, e.g. 270 becomes 0. It is kept on the item itself, so it
        // goes back in the result.
        item.setRotationDegree((item.getRotationDegree() + 90) % 360);
        // A page's rotation is applied only when the page is made, so the pages are rebuilt here.
        adapter.notifyDataSetChanged();
    }

    private void removeCurrent() {
        if (photos.isEmpty()) return;
        // The list shrinks before the adapter is told; the pager then shows a neighbour of the
        // removed image.
        photos.remove(pager.getCurrentItem());
        adapter.notifyDataSetChanged();
        if (photos.isEmpty()) {
            // Removing the last image closes the screen, which returns the empty list.
            finish();
            return;
        }
        showIndex();
    }

    private void saveCurrent() {
        if (photos.isEmpty() || savePath == null) {
            Toast.makeText(this, "无法保存图片", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each page carries its position as a tag, so this finds the current page among those the
        // pager keeps.
        View page = pager.findViewWithTag(pager.getCurrentItem());
        Drawable d = page instanceof ImageView ? ((ImageView) page).getDrawable() : null;
        // Until its bitmap has loaded, the view holds no BitmapDrawable.
        if (!(d instanceof BitmapDrawable)) {
            Toast.makeText(this, "图片还没有加载完成", Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = new File(savePath);
        dir.mkdirs();
        // The file is named by the current time in milliseconds.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            // Quality 100 is JPEG's highest; the stream is closed even if compress throws.
            try {
                ((BitmapDrawable) d).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
            // Runs only after the stream is closed and the file is fully written.
            SystemUtils.savePicInfoToMediaStore(this, file.getPath());
            Toast.makeText(this, "图片已保存到" + file.getPath(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            LogUtils.e(e.getMessage(), e);
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void finish() {
        // 返回, the default back handling and the removal of the last image all end here, so the
        // caller gets the list as it was left, even when it is unchanged.
        if (removeMode) {
            Intent data = new Intent();
            data.putExtra(AddPhotosActivity.CHOSEN_PHOTOS_DATA, new ArrayList<ImageItem>(photos));
            setResult(AddPhotosActivity.RESULT_CHOSEN, data);
        }
        super.finish();
    }

    private class PhotosPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(PhotosPreviewActivity.this);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The tag is how saveCurrent finds this page.
            iv.setTag(position);
            ImageItem item = photos.get(position);
            // Rotates the view, not the bitmap, so a saved image keeps its original orientation.
            iv.setRotation(item.getRotationDegree());
            bitmapUtils.display(iv, item.getOrigin_path());
            container.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /** Pages are made again after a rotation or removal. */
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy the kept
            // pages and make them again, which also renews their position tags after a removal.
            return POSITION_NONE;
        }
    }
}
