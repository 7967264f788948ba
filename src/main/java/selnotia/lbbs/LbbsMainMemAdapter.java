/*
 * Binds member entries to square grid cells that show a name, an avatar and either a friendly join
 * time or a friendly distance. Which of the two is shown depends on the activity that hosts the
 * adapter. The constructor fixes the side length used for every cell's image area. getView
 * inflates and sizes a cell only when no recycled view is passed; otherwise it reuses the holder
 * kept in the view's tag.
 */
package selnotia.lbbs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.pindao.PindaoMemInfo;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.TimeTool;

import java.util.ArrayList;
import java.util.List;

public class LbbsMainMemAdapter extends BaseAdapter{
	
	public String tag = "LbbsMainMemAdapter-TAG";
	protected Context context; 
	protected ArrayList<PindaoMemInfo> list; 
	protected LayoutInflater layoutInflater;
	/**
	 * Side length in pixels, used for both width and height of each cell's image area; it is set
	 * once in the constructor.
	 */
	int iW = 0;
	public LbbsMainMemAdapter(Context mContext,List<PindaoMemInfo> list , int w){  
        this.context = mContext;   
        // The list is cast, so callers must pass an ArrayList; any other List implementation
        // throws ClassCastException here.
        this.list = (ArrayList<PindaoMemInfo>)list;  
        this.layoutInflater = LayoutInflater.from(mContext);  
        this.iW = w;
  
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
        // Ids are plain positions, so they change whenever entries are inserted or removed.
        return position;  
    }  
    
    private class ViewHolder {
    	TextView titleText = null;	
        TextView innerTips = null;
        TextView newsNumText = null;
        ImageView imgView = null;
        View imgArea = null;
	}
    
    @Override
    public View getView(int position, View view, ViewGroup parent) { 
    	ViewHolder viewHolder = null;
    	PindaoMemInfo info  = list.get(position); 
    	
    	if (view == null) {
    		view = layoutInflater.inflate(
					R.layout.pindao_main_user_grid_item, null);
    		viewHolder = new ViewHolder();
    		viewHolder.titleText = (TextView) view.findViewById(R.id.title);
            viewHolder.innerTips = (TextView) view.findViewById(R.id.inner_tips);
            viewHolder.newsNumText = (TextView) view
					.findViewById(R.id.news_num);
            
            viewHolder.imgArea = view.findViewById(R.id.img_area); 
            viewHolder.imgView = (ImageView) view.findViewById(R.id.img);
            
            // Sizing runs only on fresh inflation; recycled cells keep the size they got then,
            // which matches because iW never changes after construction.
            setImgAreaParam(viewHolder.imgArea  , iW);
            
            view.setTag(viewHolder);
    	}
    	else
    		viewHolder = (ViewHolder)view.getTag();
    	
    	// The news count is hidden on every bind, for new and recycled cells alike.
    	viewHolder.newsNumText.setVisibility(View.GONE);
            
    	// visitor screens show the join time, the others show the distance
    	if (context instanceof LbbsMainVisitorsActivity 
        		|| context instanceof LbbsUserHomeVisitorsActivity
				|| context instanceof LbbsPostVisitorsActivity )
			viewHolder.innerTips.setText( TimeTool
					.getFriedlyTimeStr3(info.jiaTime * 1000L));
        else
            viewHolder.innerTips.setText(MyFormat.getFriendlyDistance((int)info.distance));
        
        // The avatar is applied as the background drawable, not as the image content.
        viewHolder.imgView.setBackgroundDrawable(info.tx);
        viewHolder.titleText.setText(info.name);
    	
    	return view;
    } 
    
    /**
     * Forces the view into an iW by iW square. Missing params get a new RelativeLayout set, while
     * existing ones are cast, so the view's parent must supply RelativeLayout params. A null view
     * is only logged.
     */
    void setImgAreaParam(View imgArea ,  int iW){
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
}
