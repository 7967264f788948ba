/*
 * Backs an AbsListView of channel tiles with a shared list of PindaoInfo, where an entry with
 * title "none" (or a null entry) is an empty slot. getView builds each tile from scratch, sizing
 * it from the static Configure values and switching padding and delete controls on
 * Configure.isEditing. exchange and move reorder the list in place and notify the view. A delete
 * tap writes the position into Configure.removeItem and then calls Configure.pageListener.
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
import selnotia.util.MyLog;

import java.util.ArrayList;

public class PindaoAdapter extends BaseAdapter {
	public static String tag="PindaoAdapter-TAG";
	// 填充数据的list
	private ArrayList<PindaoInfo> list;
	// 上下文
	private Context context;
	// 用来导入布局

	LayoutInflater layoutInflater;

	/**
	 * Used only in getView, to fetch images for "comm_fuc" items that have none, so it must be
	 * non-null whenever such items are present.
	 */
	PindaoInfoParser pindaoParser=null;

	// 构造器
	public PindaoAdapter(Context mContext, ArrayList<PindaoInfo> list,PindaoInfoParser parser) {
		this.context = mContext;
		this.list = list;
		layoutInflater = LayoutInflater.from(mContext);
		pindaoParser=parser;
	}

	public int getCount() {
		return list.size();
	}
	
	/**
	 * Counts the leading filled entries by stopping at the first null entry, null title or "none"
	 * title; for [A, B, none, C] it returns 2, and C is not counted.
	 */
	public int getHaveValCount() {
		if(list != null && list.size() > 0){
			for(int i =0;i < list.size();i++) {
				PindaoInfo info = list.get(i);
				if(info == null || info.title == null || info.title.equals("none")) {
					return i;
				}
			}
			return list.size();
		}else {
			return 0;
		}
	}

	public Object getItem(int position) {

		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Swaps two entries by inserting and then removing the displaced copy, so the list size is the
	 * same after each pair and both indexes stay valid; [A,B,C] with exchange(0,2) goes [C,A,B,C],
	 * [C,B,C], [C,B,A,C], [C,B,A].
	 */
	public void exchange(int startPosition,int endPosition){
		Object endObject=getItem(endPosition);//获取endPosition位置的元素
		Object startObject=getItem(startPosition);//获取startPosition位置的元素
		list.add(startPosition, (PindaoInfo)endObject);//将startPosition位置的元素设置为endPosition位置元素
		list.remove(startPosition+1);//删除原来startPosition位置的元素
		list.add(endPosition,(PindaoInfo)startObject);//将endPosition位置的元素设置为startPosition位置元素
		list.remove(endPosition+1);//删除原来endPosition位置的元素
     
	   this.notifyDataSetChanged();
       
    }
      /**
       * The removal shifts later items left before insertion, so endPosition counts in the
       * shortened list; [A,B,C] with move(0,2) gives [B,C,A].
       */
      public void move(int startPosition,int endPosition){
    	  Object startObject=getItem(startPosition);//获取startPosition位置的元素
    	  list.remove(startPosition);//删除原来startPosition位置的元素
    	  list.add(endPosition,(PindaoInfo)startObject);//将endPosition位置的元素设置为startPosition位置元素
    	  
    	  
    	  this.notifyDataSetChanged();
      }
      
      /**
       * Makes the image area a square of side iW, reusing its existing params when present; the
       * cast requires those params to be RelativeLayout.LayoutParams.
       */
      void setImgView(View imgArea,int iW) {
    	  if(imgArea != null){
    		  
    		  RelativeLayout.LayoutParams param=(RelativeLayout.LayoutParams)imgArea.getLayoutParams();
    			if(param == null) {
    				param = new RelativeLayout.LayoutParams(iW,iW);
    			}else {
    				param.width  = iW;
    				param.height  = iW;
    			}
    			imgArea.setLayoutParams(param);
    	  }else{
    		  MyLog.d(tag, "imgArea:"+imgArea);
    	  }
      }
      
	
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder viewHolder = null;
		

		final PindaoInfo info=list.get(position);  
		MyLog.d(tag,"info-pos:"+position + " info:"+info +" title:"+(info != null ? info.title : "null"));

		// convertView is never reused, so each call inflates a new tile and a new holder.
		convertView = layoutInflater.inflate(R.layout.pindao_item2,null);
		
		MyLog.d(tag, "height:"+convertView.getHeight()+" itemWidth:"+Configure.itemHeight);

		int iW = Configure.itemWidth;
		int iH = Configure.itemHeight;
		convertView.setLayoutParams(new AbsListView.LayoutParams(iW,iH));
		
		//for edit
		View imgArea = convertView.findViewById(R.id.img_area);
		// This full-width size is immediately replaced below by the padded size; with itemWidth
		// 120 and padding 10 the image ends up 100 by 100.
		setImgView(imgArea,iW);
		
		if(Configure.isEditing){
			convertView.setPadding(Configure.editItemPadding, Configure.editItemPadding, Configure.editItemPadding, Configure.editItemPadding);
			setImgView(imgArea,iW - Configure.editItemPadding*2);
		}else{
			convertView.setPadding(Configure.commItemPadding, Configure.commItemPadding, Configure.commItemPadding, Configure.commItemPadding);
			setImgView(imgArea,iW - Configure.commItemPadding*2);
		}

		viewHolder = new ViewHolder();

		
		viewHolder.titleText = (TextView) convertView.findViewById(R.id.title);
		viewHolder.backView = (ImageView) convertView.findViewById(R.id.img);
		viewHolder.cover = (ImageView) convertView.findViewById(R.id.cover);
		viewHolder.del=(ImageView) convertView.findViewById(R.id.del);
		viewHolder.imgArea = imgArea;
		viewHolder.tieView = convertView.findViewById(R.id.img_tie);
		
		viewHolder.newsNumText = (TextView) convertView.findViewById(R.id.news_num);

		convertView.setTag(viewHolder);
		
		// Loads the image once into the shared PindaoInfo, so later getView calls for the same
		// entry skip the parser.
		if(info != null && info.img == null && info.kind != null && info.kind.equals("comm_fuc")) {
			info.img = pindaoParser.getCommFuncDrawable(info.id);
			MyLog.d(tag, "into pindaoParser.getCommcImg:"+info.img+" id:"+info.id);
		}
		
		final int iPos = position;
		viewHolder.titleText.setBackgroundResource(R.drawable.transparent); 
		// A null title shows "..." with the join image, while "none" marks an empty slot whose
		// image area and tie view are hidden.
		if(info != null && info.title == null) {
			viewHolder.titleText.setText("...");
			viewHolder.backView.setBackgroundResource(R.drawable.chanel_picture_join);
		}else if(info != null && info.title != null && info.title.equals("none") ) {
			viewHolder.titleText.setText("");
			viewHolder.backView.setBackgroundDrawable(null);
			viewHolder.imgArea.setVisibility(View.GONE);
			viewHolder.tieView.setVisibility(View.GONE);
		}else if(info != null) {
				

				if(info.img != null) {
					viewHolder.backView.setBackgroundDrawable(info.img);
				}else {
					viewHolder.backView.setBackgroundResource(R.drawable.chanel_picture_nature);
				}
				
				if(info.title != null) {
					viewHolder.titleText.setText(""+info.title);
				}else {
					viewHolder.titleText.setText("空");
				}
				
				
				if(info.news_num > 0) {
					viewHolder.newsNumText.setVisibility(View.VISIBLE);
					viewHolder.newsNumText.setText(info.news_num+"新");
				}else {
					viewHolder.newsNumText.setVisibility(View.GONE);
				}
		} else {
			viewHolder.titleText.setText("");
			viewHolder.titleText.setBackgroundDrawable(null);
			viewHolder.backView.setBackgroundDrawable(null);
			viewHolder.imgArea.setVisibility(View.GONE);
			viewHolder.tieView.setVisibility(View.GONE);
		}
		
		// The entry being dragged keeps its cell but is hidden.
		if(info != null && info.isDraging) {
			convertView.setVisibility(View.GONE);
		}else {
			convertView.setVisibility(View.VISIBLE);
		}
		
		
		// Delete controls appear only in editing mode and never on empty slots or on built-in
		// function channels whose id is one of the initial title ids.
		int delState = Configure.isEditing ? View.VISIBLE : View.GONE;
		
		// empty slots and built-in function channels cannot be removed
		if(info == null || info.title == null || info.title.equals("none") 
				|| (PindaoInfoParser.isCommFuncPd(info.kind) && PindaoInfoParser.isInitTitleIds(context, info.id))) {
			delState = View.GONE;
		}
		
		viewHolder.cover.setVisibility(delState);
		viewHolder.del.setVisibility(delState);
		
		viewHolder.del.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Rechecks editing at tap time, because editing may have ended after this tile was
				// bound.
				if(Configure.isEditing){
					// iPos is the position at bind time; it is stored in the shared static before
					// the listener is called.
					Configure.removeItem = iPos;
					if(Configure.pageListener != null) {
						Configure.pageListener.page(5,-300);
					}
				}				
			}		
		});
	
		return convertView;
	}
	
	
	/**
	 * Holds the tile's child views and is stored as the view's tag.
	 */
	private class ViewHolder {
		ImageView backView;
		View tieView=null;
		ImageView cover;
		View imgArea;
		TextView titleText = null;
		TextView newsNumText = null;
		ImageView del;
	}
}
