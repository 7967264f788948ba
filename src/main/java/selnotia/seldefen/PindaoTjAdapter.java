/*
 * Adapter that fills list cells from PindaoItemInfo items. Each cell is one third of the screen
 * wide, and views are recycled through a ViewHolder stored in the view's tag. Each cell shows logo
 * (or nm when logo is null), kind, description and follower count. The context passed in must be
 * an Activity.
 */
package selnotia.seldefen;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selnotia.dbop.SelnotiaDb;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;

import java.util.List;

public class PindaoTjAdapter extends BaseAdapter {
	
	public String tag = "BbsKindAdapter-TAG";
	
	
	private LayoutInflater layoutInflater  ;  
	private List<PindaoItemInfo> plist = null;
	
	Context context = null;
	
	String  ibg_udid = null;
	
	int screenH = 0;
	
	int screenW = 0;

	public PindaoTjAdapter(Context context, 
			List<PindaoItemInfo>  p) {
		this.context = context;
		plist = p;
		this.layoutInflater = LayoutInflater.from(context);
		ibg_udid = (new SelnotiaDb(context)).queryOnlyValue("ibg_udid");
		
		// The cast throws ClassCastException for a Context that is not an Activity.
		screenW = ScreenUtil.getScreenWidth((Activity)context);					
	}
	
	public int getCount() {
		return plist.size();
	}

	public Object getItem(int position) {
		return plist.get(position);		
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Makes imgArea a square of side iW. Its layout params must be RelativeLayout params, or the
	 * cast throws.
	 */
	void setImgView( View imgArea, int iW ){
		
		if(  imgArea != null){						
			
			RelativeLayout.LayoutParams  param = (RelativeLayout.LayoutParams)imgArea.getLayoutParams();						
			if( param == null){
				param = new RelativeLayout.LayoutParams( iW, iW );
			}else{
				param.width = iW;
				param.height = iW;
			}			
			imgArea.setLayoutParams( param );
			
		}else{			
			MyLog.d(tag, "imgArea:"+imgArea );
		}
		
	}
	
	//设置视图
	public View getView(int position, View convertView, ViewGroup parent) {
					
		ViewHolder holder  = null;
		
		PindaoItemInfo i = plist.get(position);	

		
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.pindao_tj_item, null);

			holder = new ViewHolder();
			
			// The cell is a third of the screen wide and 40 px taller than wide; a 720 px screen
			// gives 240 x 280.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(  screenW / 3, (screenW/ 3 ) + 40 );
			
			convertView.setLayoutParams( param );
			
			convertView.setPadding( 6, 6, 6, 6 );
						
			View  imgArea = ( View)convertView.findViewById( R.id.img_area );						
			// The side is the cell width minus 6 px padding on each side: 240 - 12 = 228.
			setImgView( imgArea, (screenW/ 3 ) - 12 );
			
			holder.logoView = (ImageView)convertView.findViewById( R.id.logo );		
			
			holder.descText = (TextView)convertView.findViewById( R.id.desc );	
			holder.joinNumText = (TextView)convertView.findViewById( R.id.join_num );
			holder.titleText = (TextView)convertView.findViewById( R.id.title );			
			

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
				
		
		MyLog.d(tag, "info-logo:"+i.logo );
		// When both drawables are null, a recycled view keeps its previous background.
		if( i.logo != null ){
			holder.logoView.setBackgroundDrawable(i.logo );					
		}else if( i.nm  != null ){
			holder.logoView.setBackgroundDrawable(i.nm );
		}
			
		// Appending "" shows the text null for a null kind or desc.
		holder.titleText.setText(i.kind + "");			
		holder.descText.setText(i.desc + "");
		holder.joinNumText.setText(""+i.joinNum+"人关注" );
		
		return convertView;
	}

	private class ViewHolder {		
		ImageView logoView = null;
		TextView titleText = null;
		TextView tjText = null;
		TextView descText = null;
		TextView joinNumText = null;
	}	
	
}
