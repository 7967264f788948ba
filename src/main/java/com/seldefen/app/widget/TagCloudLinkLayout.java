/*
 * Lays out a list of tags as clickable text chips in wrapping rows, by chaining RelativeLayout
 * rules between numbered child views. Tags are queued with add and clearAll but appear only when
 * drawTags runs. drawTags runs itself once on the first global layout pass, after onSizeChanged
 * has recorded the width; later changes need an explicit call. Each chip reports its Tag and list
 * position to the OnTagSelectListener. Background, text color and text size come from the
 * TagCloudLinkView attributes.
 */
package com.seldefen.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldefen.app.AppConfig;
import com.seldefen.app.bean.Tag;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * a simple class for tag cloud
 * 
 */
public class TagCloudLinkLayout extends RelativeLayout {

	private static final int DEFAULT_TAG_TEXT_COLOR = Color
			.parseColor("#1a1a1a");
	private static final int DEFAULT_TEXT_SIZE = 14;
	private static final int HEIGHT_WC = LayoutParams.WRAP_CONTENT;
	/**
	 * Matches the 10-pixel padding set on each chip's text, so the width estimate covers both
	 * sides.
	 */
	private static final int INNER_VIEW_PADDING = 10;
	private static final int LAYOUT_WIDTH_OFFSET = 5;
	private static final int TAG_LAYOUT_LEFT_MERGIN = 15;
	private static final int TAG_LAYOUT_TOP_MERGIN = 15;
	private Display mDisplay;
	private int mHeight;
	private LayoutInflater mInflater;
	/**
	 * Keeps drawTags a no-op until the first layout pass has happened.
	 */
	private boolean mInitialized = false;
	private OnTagSelectListener mSelectListener;
	private int mTagLayoutBackgroundId;

	private int mTagTextColor;
	private float mTagTextSize;
	private List<Tag> mTags = new ArrayList<Tag>();

	private int mWidth;

	private ViewTreeObserver mViewTreeObserber;

	public TagCloudLinkLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}

	private void initialize(Context context, AttributeSet attrs) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDisplay = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mViewTreeObserber = getViewTreeObserver();
		mViewTreeObserber
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					// The listener stays registered, but the flag limits the automatic draw to the
					// first pass.
					public void onGlobalLayout() {
						if (!mInitialized) {
							mInitialized = true;
							drawTags();
						}
					}
				});
		TypedArray typeArray = context.obtainStyledAttributes(attrs,
				R.styleable.TagCloudLinkView, 0, 0);
		// Attributes are read by index: 0 background, 1 text color, 2 text size. The size default
		// of 14 is used as pixels, since the text size is later set in COMPLEX_UNIT_PX.
		mTagLayoutBackgroundId = typeArray.getResourceId(0,
				R.drawable.tag_border);
		mTagTextColor = typeArray.getColor(1, DEFAULT_TAG_TEXT_COLOR);
		mTagTextSize = typeArray.getDimension(2, DEFAULT_TEXT_SIZE);
		typeArray.recycle();
	}

	
	public void drawTags() {
		if (!mInitialized) {
			return;
		}
		// Rebuilds every chip from mTags. total is the width used on the current row, starting
		// from the horizontal padding.
		removeAllViews();
		float total = getPaddingLeft() + getPaddingRight();
		// Ids start at 1 so index - 1 names the previous chip; pindex holds the id of the chip
		// heading the current row.
		int index = 1;
		int pindex = index;
		int listIndex = 0;
		for (Tag tag : mTags) {
			final int position = listIndex;
			final Tag tag1 = tag;
			View tagLayout = mInflater.inflate(R.layout.tag, null);
			tagLayout.setId(index);
			tagLayout.setBackgroundResource(mTagLayoutBackgroundId);
			TextView tagView = (TextView) tagLayout.findViewById(R.id.tag_txt);
			tagView.setText(tag.getText());
			AppConfig.getInstance().setYouyuanFont(tagView);
			tagView.setPadding(10, 10, 10, 10);
			tagView.setTextColor(mTagTextColor);
			tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTagTextSize);
			tagView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mSelectListener != null) {
						mSelectListener.onTagSelected(tag1, position);
					}
				}
			});
			// Width estimate is the text width plus padding on both sides, e.g. text measuring 60
			// gives 80.
			float tagWidth = tagView.getPaint().measureText(tag.getText()) + 2
					* INNER_VIEW_PADDING;
			RelativeLayout.LayoutParams tagParams = new RelativeLayout.LayoutParams(
					HEIGHT_WC, HEIGHT_WC);
			tagParams.setMargins(0, 0, 0, 0);
			// Wraps when the chip plus a 5-pixel slack would reach the width. For example, with
			// mWidth 500, total 420 and a chip of 80, 420 + 80 + 5 >= 500, so the chip goes below
			// the previous row's head, becomes the new head and total restarts.
			if (mWidth <= total + tagWidth + LAYOUT_WIDTH_OFFSET) {
				tagParams.addRule(RelativeLayout.BELOW, pindex);
				tagParams.topMargin = TAG_LAYOUT_TOP_MERGIN;
				total = getPaddingLeft() + getPaddingRight();
				pindex = index;
			} else {
				// Staying on the row: the chip aligns its top with the row head and sits right of
				// the previous chip, with a 15-pixel gap except for the very first chip.
				tagParams.addRule(RelativeLayout.ALIGN_TOP, pindex);
				tagParams.addRule(RelativeLayout.RIGHT_OF, index - 1);
				if (index > 1) {
					tagParams.leftMargin = TAG_LAYOUT_LEFT_MERGIN;
					total += TAG_LAYOUT_LEFT_MERGIN;
				}
			}
			total += tagWidth;
			addView(tagLayout, tagParams);
			index++;
			listIndex++;
		}
	}

	/**
	 * Only records the size; drawTags reads mWidth for wrapping but is not rerun on resize.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
	}

	public int width() {
		return mWidth;
	}

	public int height() {
		return mHeight;
	}

	/**
	 * Queues the tag only; call drawTags to show it.
	 */
	public void add(Tag tag) {
		mTags.add(tag);
	}

	public void clearAll() {
		mTags.clear();
	}

	public void setOnTagSelectListener(OnTagSelectListener selectListener) {
		mSelectListener = selectListener;
	}

	public interface OnTagSelectListener {
		public void onTagSelected(Tag tag, int position);
	}
}
