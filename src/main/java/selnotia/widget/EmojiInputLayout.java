/*
 * Shows the emoji pictures in a seven-column grid. Each cell's picture comes from emojiImgs and
 * its code from the string array at the same position. A tap wraps that title in brackets and
 * passes it to the listener, if one is set, so the two arrays must stay in the same order.
 */
package selnotia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import selnotia.seldefen.R;
import selnotia.util.ScreenUtil;

/**
 * The emoji keyboard: a grid of the emoji pictures; a tap hands the emoji's code "[fNNN]" (its
 * title in R.array.emoji_titles in brackets) to the listener.
 */
public class EmojiInputLayout extends LinearLayout {

	/** The pictures of the emojis, in the order of R.array.emoji_titles. */
	public static final int[] emojiImgs = new int[] { R.drawable.f000, R.drawable.f001, R.drawable.f002, R.drawable.f003, R.drawable.f004, R.drawable.f005, R.drawable.f006, R.drawable.f007, R.drawable.f008, R.drawable.f009, R.drawable.f010, R.drawable.f011, R.drawable.f012, R.drawable.f013, R.drawable.f014, R.drawable.f015, R.drawable.f016, R.drawable.f017, R.drawable.f018, R.drawable.f019, R.drawable.f020, R.drawable.f021, R.drawable.f022, R.drawable.f023, R.drawable.f024, R.drawable.f025, R.drawable.f026, R.drawable.f027, R.drawable.f028, R.drawable.f029, R.drawable.f030, R.drawable.f031, R.drawable.f032, R.drawable.f033, R.drawable.f034, R.drawable.f035, R.drawable.f036, R.drawable.f037, R.drawable.f038, R.drawable.f039, R.drawable.f040, R.drawable.f041, R.drawable.f042, R.drawable.f043, R.drawable.f044, R.drawable.f045, R.drawable.f046, R.drawable.f047, R.drawable.f048, R.drawable.f049, R.drawable.f050, R.drawable.f051, R.drawable.f052, R.drawable.f053, R.drawable.f054, R.drawable.f055, R.drawable.f056, R.drawable.f057, R.drawable.f058, R.drawable.f059, R.drawable.f060, R.drawable.f061, R.drawable.f062, R.drawable.f063, R.drawable.f064, R.drawable.f065, R.drawable.f066, R.drawable.f067, R.drawable.f068, R.drawable.f069, R.drawable.f070, R.drawable.f071, R.drawable.f072, R.drawable.f073, R.drawable.f074, R.drawable.f075, R.drawable.f076, R.drawable.f077, R.drawable.f078, R.drawable.f079, R.drawable.f080, R.drawable.f081, R.drawable.f082, R.drawable.f083, R.drawable.f084, R.drawable.f085, R.drawable.f086, R.drawable.f087, R.drawable.f088, R.drawable.f089, R.drawable.f090, R.drawable.f091, R.drawable.f092, R.drawable.f093, R.drawable.f094, R.drawable.f095, R.drawable.f096, R.drawable.f097, R.drawable.f098, R.drawable.f099, R.drawable.f100, R.drawable.f101, R.drawable.f102, R.drawable.f103, R.drawable.f104, R.drawable.f105, R.drawable.f106 };

	/**
	 * Called on the UI thread with the bracketed code, ready to insert into the text.
	 */
	public interface EmojiInputLayoutListener {
		public void onEmojiSelected(String emoji);
	}

	/**
	 * While this is null, taps do nothing.
	 */
	EmojiInputLayoutListener listener = null;
	/**
	 * Loaded once in init; the array's position n belongs to emojiImgs[n].
	 */
	String[] titles;

	public EmojiInputLayout(Context context) {
		super(context);
		init(context);
	}

	public EmojiInputLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Both constructors call this, so the grid exists before any listener is set.
	 */
	void init(final Context context) {
		titles = context.getResources().getStringArray(R.array.emoji_titles);
		GridView grid = new GridView(context);
		grid.setNumColumns(7);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				// The shorter array sets the count, so neither array is read past its end when the
				// two lengths differ.
				return Math.min(titles.length, emojiImgs.length);
			}

			public Object getItem(int position) {
				return titles[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled ImageView is reused and only gets a new picture; any other view is
				// replaced.
				ImageView v = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
				// Each cell is 32 dip square, for example 64 pixels at a density of 2.0.
				int size = ScreenUtil.dip(context, 32);
				v.setLayoutParams(new GridView.LayoutParams(size, size));
				v.setImageResource(emojiImgs[position]);
				return v;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// Positions match getCount, so titles[position] is in range here.
					listener.onEmojiSelected("[" + titles[position] + "]");
				}
			}
		});
		addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Setting a new listener replaces the old one; passing null turns taps off.
	 */
	public void setListener(EmojiInputLayoutListener l) {
		listener = l;
	}
}
