/*
 * Shows a cancelable dialog holding a three-column grid of color swatches and reports the tapped
 * swatch to a listener. The constructors build the grid through init before any color list exists.
 * getInstance then assigns colorIdList, which the inner adapter reads on each call, so the grid
 * fills once the dialog lays out. A tap on a valid position passes that position and its resource
 * id to the listener, if one is set, and closes the dialog.
 */
package com.eltevio.seldefen.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixmerel.tools.utils.ScreenUtil;

public class BgColorDialog extends Dialog
		implements AdapterView.OnItemClickListener {
	public static String tag = "BgColorDialog-TAG";
	
	Context context = null;
	
    GridView gridView = null;
    
    /**
     * Resource ids used as swatch backgrounds; while null, the grid is empty and taps are ignored.
     */
    int[] colorIdList = null;
    
    static public interface BgColorLisenter{
    	public void setBgColor(int pos,int resid);
    }
    
    BgColorLisenter lisenter = null;
    
    public BgColorDialog(Context context) {
		super(context);
		this.context = context;
		init();
	}
    
    public BgColorDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		init();
	}
    
    public BgColorDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
		init();
	}
    
    /**
     * Uses the single-argument constructor, so the dialog keeps its default theme.
     */
    static public BgColorDialog getInstance(Context c, int[] colorList) {
		BgColorDialog dialog = new BgColorDialog(c);
		dialog.setTitle("画板颜色");
		dialog.colorIdList = colorList;
		dialog.setCancelable(true);
	    return dialog;
	}
    
    public void setLisenter(BgColorLisenter l) {
    	lisenter = l;
    }
    
    void init() {

		gridView = new GridView(context);

		gridView.setAdapter(new GridViewAdapter(context));
		gridView.setNumColumns(3);

		gridView.setHorizontalSpacing(0);
		gridView.setVerticalSpacing(0);
		gridView.setPadding(0, 0, 0, 0);

		gridView.setOnItemClickListener(this);
		
		this.setContentView(gridView);
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		
		// Taps on positions past the list fail this check and leave the dialog open.
		if(colorIdList != null && colorIdList.length > pos) {
			if(lisenter != null)
				lisenter.setBgColor(pos,colorIdList[pos]);
			this.dismiss();
		}
	}
	
	class GridViewAdapter extends BaseAdapter {
		private Context mContext;

		public GridViewAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return colorIdList != null ? colorIdList.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(mContext);
				// Each cell is a square one third of ScreenUtil.SCREEN_WIDTH wide, so 1080 gives
				// 360 by 360; only new views get these params, because recycled ones already carry
				// them.
				imageView.setLayoutParams(new AbsListView.LayoutParams(
						ScreenUtil.SCREEN_WIDTH / 3, ScreenUtil.SCREEN_WIDTH / 3));
			} else {
				imageView = (ImageView) convertView;
			}
			imageView.setBackgroundResource(colorIdList[position]);
			return imageView;
		}
	}
}
