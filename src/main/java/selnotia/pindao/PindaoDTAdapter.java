/*
 * Shows PindaoInfo entries as grid cells, each sized from Configure.itemWidth and
 * Configure.itemHeight, with a square image area, a title, a background image and an optional
 * count badge. getView inflates pindao_item3 only when no recycled view is passed in, and caches
 * the child lookups in a ViewHolder stored as the view's tag. Every call then rebinds all fields,
 * so no value from an earlier entry is left behind. Entries of kind "comm_fuc" that have no image
 * get one from the PindaoInfoParser, and it is stored back on the entry.
 */
package selnotia.pindao;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ljp.laucher.util.Configure;

import selnotia.seldefen.R;

import java.util.ArrayList;

public class PindaoDTAdapter extends BaseAdapter {

	public static String tag = "PindaoTDAdapter-TAG";
	
    private Context context;

    LayoutInflater layoutInflater;

    private ArrayList<PindaoInfo> list;

    /**
     * Used only to fetch drawables for "comm_fuc" entries that have no image yet.
     */
    PindaoInfoParser pindaoParser = null;
    
    public PindaoDTAdapter(Context mContext,ArrayList<PindaoInfo> l,PindaoInfoParser pdp) {
        context = mContext;
        // Holds the caller's list by reference, so getCount and getItem follow any later changes
        // to it.
        list = l;
        layoutInflater = LayoutInflater.from(mContext);
        
        pindaoParser = pdp;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids move whenever the list is reordered.
        return position;
    }
    
    /**
     * Keeps the child views of one cell so that rebinding a recycled cell skips findViewById.
     */
    public static class ViewHolder {
    	TextView titleText = null;
    	TextView newsNumText = null;
    	ImageView backView;
    	View imgArea;
    	
    }

    // Makes the image area a square of the given width
    void setImgView(View v,int iW) {
    	if ( v != null ) {
    		// The cast requires the view's parent to be a RelativeLayout; changing only width and
    		// height keeps the params' existing layout rules.
    		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)v.getLayoutParams();
    		if ( rp == null ) {
    			rp = new RelativeLayout.LayoutParams(iW,iW);
    		} else {
    			rp.width = iW;
    			rp.height = iW;
    		}
    		// Setting the params again is what makes the view lay itself out with the new size.
    		v.setLayoutParams(rp);
    	}
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	PindaoInfo lc = list.get(position);
        ViewHolder holder = null;
        
        if (convertView == null) {
            // With a null root the inflated view gets no layout params, so the next statement has
            // to supply them.
            convertView = layoutInflater.inflate(R.layout.pindao_item3, null);
            
            int iW = Configure.itemWidth;
            int iH = Configure.itemHeight;
            
            // AbsListView params are used because the cell's parent is a grid, which is an
            // AbsListView.
            convertView.setLayoutParams(new AbsListView.LayoutParams(
            		iW, iH));
            
            View img_area = convertView.findViewById(R.id.img_area);
            // For example, an itemWidth of 120 gives a 120 by 120 image area inside a cell that is
            // 120 wide and itemHeight tall.
            setImgView(img_area,iW);
            
            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.title);
            holder.backView = (ImageView) convertView.findViewById(R.id.img);
            holder.imgArea = img_area;
            holder.newsNumText = (TextView) convertView.findViewById(R.id.news_num);
            
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // The drawable is cached on the shared entry, so later binds of the same entry do not call
        // the parser again.
        if ( lc.img == null && lc.kind != null && lc.kind.equals("comm_fuc")) {
        	lc.img = pindaoParser.getCommFuncDrawable(lc.id);
        }
        
        // Reset on every bind because a recycled view may carry another entry's state.
        holder.titleText.setBackgroundResource(R.drawable.transparent);
        
        if (lc.img != null)
            holder.backView.setBackgroundDrawable(lc.img);
        else
            holder.backView.setBackgroundResource(R.drawable.chanel_picture_nature);

        // Without a title, a fixed placeholder text is shown.
        if (lc.title != null)
            holder.titleText.setText("" + lc.title);
        else
            holder.titleText.setText("空");

        // The news count wins over the feed count. With news_num 3 and feeds_num 5 the badge shows
        // 3 with the news suffix; with 0 and 5 it shows 5 with the feed suffix. When both are 0 it
        // is hidden, so a recycled badge does not linger.
        if ( lc.news_num > 0 || lc.feeds_num > 0) {
        	holder.newsNumText.setVisibility(View.VISIBLE);
        	
        	if ( lc.news_num > 0 ) {
        		holder.newsNumText.setText(lc.news_num+"新");
        	} else {
        		holder.newsNumText.setText(lc.feeds_num+"动态");
        	}
        } else {
        	holder.newsNumText.setVisibility(View.GONE);
        }
        
        // Clears any background a recycled image area still holds.
        holder.imgArea.setBackgroundDrawable(null);
        
        return convertView;
    }
    
    
}
