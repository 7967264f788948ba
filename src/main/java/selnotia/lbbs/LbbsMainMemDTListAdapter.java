/*
 * Renders a vertical list of groups, each a caption over a five-column member grid built from one
 * LbbsMainMemDTListInfo. For each row, getView derives the cell width from the static screen width
 * minus side margins. It then sizes the embedded GridView tall enough to show every row and
 * attaches a new LbbsMainMemAdapter with that width. Tapping a member opens LbbsUserHomeActivity
 * with that member's uid, name and tx_id as extras.
 */
package selnotia.lbbs;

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

import selnotia.seldefen.R;
import selnotia.pindao.PindaoMemInfo;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;

import java.util.ArrayList;

public class LbbsMainMemDTListAdapter extends BaseAdapter {
		
	public static String tag = "PindaoTDAdapter-TAG";
	
	/**
	 * Drives both the grid's column count and the width and row arithmetic below; it is static and
	 * not final, so a change affects every instance.
	 */
	public static  int  GRID_COLUMN_NUM = 5;
	ScreenUtil screenUtil = null;

		private Context context; 
		private ArrayList<LbbsMainMemDTListInfo> list;
		LayoutInflater layoutInflater; 
		
		public LbbsMainMemDTListAdapter(Context mContext,ArrayList<LbbsMainMemDTListInfo> list , ScreenUtil screenUtil){
	        this.context = mContext;   
	        this.list = list;  
	        this.layoutInflater = LayoutInflater.from(mContext);
	        this.screenUtil = screenUtil;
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
	    
	    private class ViewHolder {
	    	TextView tipsText = null;
	    	GridView  gridView = null;
		}
	    
	    /**
	     * Same squaring logic as the member adapter: sets the view's RelativeLayout params to iW
	     * by iW, or only logs when the view is null.
	     */
	    void setImgView(View imgArea ,  int iW){
	    	if (imgArea != null) {
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imgArea
						.getLayoutParams();
				if (param == null)
					param = new RelativeLayout.LayoutParams(iW, iW);
				else {
					param.width = iW;
				    param.height = iW;
				}
				imgArea.setLayoutParams(param);
			}
			else
				MyLog.d(tag, "imgArea:" + imgArea);
	    }

	    @Override
		public View getView(int position, View view, ViewGroup parent) { 
	    	LbbsMainMemDTListInfo info  = list.get(position); 
	    	ViewHolder viewHolder = null;
	    	// Logs each bind with its position and caption.
	    	MyLog.d(tag ,  "info-pos:" + position + " info:" + info + " title:" +  (info!=null ? info.tips : "null"));

	    	if (view == null)
	    	{
	    		view = layoutInflater.inflate(R.layout.pindao_dt_list_item, null);
	    		viewHolder = new ViewHolder();
	    		
	    		viewHolder.tipsText = (TextView) view.findViewById(R.id.dt_tips);
	    		viewHolder.gridView = (GridView) view.findViewById(R.id.dt_gridview);
				view.setTag(viewHolder);
	    	}
	    	else
	    		viewHolder = (ViewHolder)view.getTag();
	    	
	    	viewHolder.tipsText.setText(info.tips);
	        
	    	GridView gridView = viewHolder.gridView; 
	    	
	    	// Columns and 4dp spacing are reapplied on every bind, so recycled rows get the same
	    	// settings as new ones.
	    	gridView.setNumColumns(GRID_COLUMN_NUM);
			gridView.setHorizontalSpacing(screenUtil.dip(4));
			gridView.setVerticalSpacing(screenUtil.dip(4));
			
			// Existing params are cast, so the grid's parent in the item layout must be a
			// LinearLayout.
			LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) gridView.getLayoutParams();
    		
    		// Width is split evenly across columns, and each row adds 21dp below the square for
    		// the name. Example: if the screen is 1080 px and dip(5) gives 15, screenW is 1050 and
    		// width is 210. If dip(21) gives 63, row height is 273.
    		int screenW = ScreenUtil.SCREEN_WIDTH  -  screenUtil.dip(5)*2 ;
    		int height = screenW / GRID_COLUMN_NUM + screenUtil.dip(21);
    		int  width = screenW / GRID_COLUMN_NUM ;
    		// A null member list counts as zero members.
    		int iSize = info.data == null ?  0 : info.data.size();

    		// grid height = number of rows (rounded up) times the row height
    		if (l != null)
    			l.height = ((GRID_COLUMN_NUM + iSize - 1) / GRID_COLUMN_NUM ) * height;
    		else
    			l = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT ,((GRID_COLUMN_NUM + iSize - 1) / GRID_COLUMN_NUM ) * height);

    		// Example with the numbers above: 7 members give (5+7-1)/5 = 2 rows, so the grid is
    		// 546 px tall; zero members give a zero-height grid.
    		gridView.setLayoutParams(l);
			
			// A new inner adapter is built on every bind, and a null list is swapped for an empty
			// one so the inner adapter never gets null.
			gridView.setAdapter(new LbbsMainMemAdapter(context,info.data == null ? new ArrayList<PindaoMemInfo>() : info.data,width));           
            
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	@Override
	            public void onItemClick(AdapterView<?> parent, View view,  int position, long id) 
		    	{  
	        		// The listener is replaced on each bind, so it always reads the current row's
	        		// info. A null list produces no cells, so this lookup is never reached with
	        		// null data.
	        		PindaoMemInfo tmp = info.data.get(position);
		    		
	        		Intent i = new Intent(context, LbbsUserHomeActivity.class);
		    		
					i.putExtra("uid", tmp.uid);
					i.putExtra("name", tmp.name);
					i.putExtra("tx_id", tmp.tx_id);
					
				    context.startActivity(i);
	            }  
	        }); 
			
            gridView.setSelector(R.anim.grid_light); 
			
	    	return view;
	    } 
	 }
