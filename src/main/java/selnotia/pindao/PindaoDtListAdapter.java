/*
 * Builds a vertical list where each row is a tips header above a four-column grid of that
 * section's PindaoInfo entries. On each bind getView sets the grid's height so that every grid row
 * fits without scrolling. It then gives the grid a new PindaoDTAdapter over the section's data and
 * sets a click listener. A click asks the parser for an Intent, clears the entry's news count, and
 * starts the activity if there is an intent.
 */
package selnotia.pindao;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ljp.laucher.util.Configure;

import selnotia.seldefen.R;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;

import java.util.ArrayList;

public class PindaoDtListAdapter extends BaseAdapter {

	public static String tag = "PindaoTDAdapter-TAG";
	
    private Context context;

    LayoutInflater layoutInflater;

    private ArrayList<PindaoDtListInfo> list;

    ScreenUtil screenUtil = null;
    
    PindaoInfoParser parser = null;
    
    public PindaoDtListAdapter(Context mContext,ArrayList<PindaoDtListInfo> l,PindaoInfoParser pp,ScreenUtil su) {
        context = mContext;
        list = l;
        layoutInflater = LayoutInflater.from(mContext);

        screenUtil = su;
        
        parser = pp;
        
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
        return position;
    }

    // Makes the image area a square of the given width
    void setImgView(View v,int iW) {
    	if ( v != null ) {
    		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)v.getLayoutParams();
    		if ( rp == null ) {
    			rp = new RelativeLayout.LayoutParams(iW,iW);
    		} else {
    			rp.width = iW;
    			rp.height = iW;
    		}
    		v.setLayoutParams(rp);
    	} else {
    		// A missing image area is only logged; nothing is resized.
    		MyLog.d(tag,"imgArea:"+v);
    	}
    }
    
    /**
     * Holds a row's header and grid so that recycled rows skip the lookups.
     */
    private class ViewHolder {
    	TextView tipsText = null;
    	GridView gridView = null;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Declared final so that the click listener below can use this row's entry.
    	final PindaoDtListInfo info = list.get(position);
    	MyLog.d(tag,"info-pos:"+position+" info:"+info+" title:"+(info!=null?info.tips:"null"));
        ViewHolder holder = null;
        
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.pindao_dt_list_item, null);
            holder = new ViewHolder();
            holder.tipsText = (TextView) convertView.findViewById(R.id.dt_tips);
            holder.gridView = (GridView)convertView.findViewById(R.id.dt_gridview);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
 
        // info is dereferenced here without a check, so every list element must be non-null and
        // have data set.
        holder.tipsText.setText(info.tips);
        
        GridView gridView = holder.gridView;
        
        // The same column count drives the height calculation below, so the grid and its height
        // stay in step.
        int col = 4;
        gridView.setNumColumns(col);
		// Zero spacing makes the grid height exactly the row count times itemHeight.
		gridView.setHorizontalSpacing(0);
		gridView.setVerticalSpacing(0);
		
		// Grid height: number of rows times the item height
		int mh = (info.data.size() + col - 1)/col * Configure.itemHeight;
		
		// The row count rounds up: 9 entries give (9 + 3) / 4 = 3 rows, and an empty list gives a
		// height of 0.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)gridView.getLayoutParams();
		// The cast requires a LinearLayout parent; when params already exist, only their height is
		// replaced.
		if ( params != null ) {
			params.height = mh;
		} else {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,mh);
		}
		
		gridView.setLayoutParams(params);
		
		// A new grid adapter is made on every bind, so a recycled row always shows the current
		// section's entries.
		gridView.setAdapter(new PindaoDTAdapter(context,info.data,parser));
	   
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// This position is the grid cell's index, which shadows the outer row position.
				PindaoInfo pi = info.data.get(position);
				
				Intent intent = parser.getPindaoInfoIntent(pi);
				// The count is cleared even when no intent comes back; the badge changes only when
				// the cell is bound again.
				pi.news_num = 0;		
				if ( intent != null ) {
					context.startActivity(intent);
				}
				
			}
        	
        });

		gridView.setSelector(R.anim.grid_light);
		
        return convertView;
    }
    
    
}
