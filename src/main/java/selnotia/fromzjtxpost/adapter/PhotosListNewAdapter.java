/*
 * Groups photo files into one list row per calendar day and caps the user's picks at nine across
 * all rows. The constructor and add() turn each FileInfo's lastModified into a day string and keep
 * the distinct days in first-seen order. getView shows that day and gives the row's GridView a
 * PhotosGridNewAdapter built from infos, the day and the shared checkImages map. Both the per-row
 * select-all button and single taps edit checkImages, which the caller also holds, and rewrite
 * checkNum as "完成(n/9)" after each change.
 */
package selnotia.fromzjtxpost.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.fromzjtxpost.FileInfo;
import selnotia.seldefen.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotosListNewAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Seen-set of day strings; keys and values are equal, so only presence is tested.
	 */
	private Map<String, String> dateTime;
	/**
	 * Distinct day strings in the order first met in infos; row positions index into it.
	 */
	private List<String> dateTime2;
	private List<FileInfo> infos;
	private Map<String,String> checkImages;
	private TextView checkNum;
	/**
	 * Days whose grid adapter has been built at least once; like dateTime, only key presence
	 * matters.
	 */
	private Map<String,String> mapView;
	/**
	 * Size of infos at construction; getView compares it with the current size to tell whether
	 * photos were added since.
	 */
	private int count;
	/**
	 * Grid adapter kept per day string, so a row scrolled back into view can reuse its adapter.
	 */
	private Map<String, PhotosGridNewAdapter> mapAdapter;
	private PhotosGridNewAdapter gridNewAdpter;

	public PhotosListNewAdapter(Context context, List<FileInfo> infos,Map<String,String> checkImages,TextView checkNum) {
		super();
		this.context = context;
		this.infos = infos;
		inflater = LayoutInflater.from(context);
		dateTime = new HashMap<String, String>();
		dateTime2 = new ArrayList<String>();
		count = infos.size();
		Log.e("构造适配器", "构造适配器");
		for (FileInfo inf : infos) {
			if (dateTime.get(getByDateChar(inf.lastModified)) == null) {
				dateTime2.add(getByDateChar(inf.lastModified));
				dateTime.put(getByDateChar(inf.lastModified),
						getByDateChar(inf.lastModified));
			}
		}	
		this.checkImages = checkImages;
		this.checkNum = checkNum;
		checkNum.setText("完成("+checkImages.size()+"/9)");
		mapView = new HashMap<String,String>();
		mapAdapter = new HashMap<String, PhotosGridNewAdapter>();
	}

	/**
	 * Rescans infos, which is held by reference and may grow after construction, and appends any
	 * new day, so getCount and getItem see it; days already present are skipped. Two files from
	 * one day and one from another give two entries, whatever their order.
	 */
	public List<String> add() {
		for (FileInfo inf : infos) {
			if (dateTime.get(getByDateChar(inf.lastModified)) == null) {
				dateTime2.add(getByDateChar(inf.lastModified));
				dateTime.put(getByDateChar(inf.lastModified),
						getByDateChar(inf.lastModified));
			}
		}
		return dateTime2;
	}

	public int getCount() {
		return add().size();
	}

	public Object getItem(int position) {
		return add().get(position);
	}

	public long getItemId(final int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// 给自定义UI列表项控件赋值
		Activity activity = (Activity) context;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.photos_list_item, null);
		}
		
		TextView photosTime = (TextView)convertView.findViewById(R.id.photos_date);
		photosTime.setText(dateTime2.get(position));
		TextView photoAddr = (TextView)convertView.findViewById(R.id.photos_address);
		photoAddr.setVisibility(View.GONE);
		final GridView photosGrid = (GridView)convertView.findViewById(R.id.photos_gridvie);
		photosGrid.setSelector(new ColorDrawable(0));
		final Button allCheck = (Button) convertView.findViewById(R.id.btn_flag);
		allCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean flag = false;
				// The button's own label holds the mode: "全选" means select all, any other label
				// means clear.
				if(allCheck.getText().toString().equals("全选")){
					flag = true;
				}
				if (flag) {// 全选：选中本组可见图片，总数不超过9张
					allCheck.setText("全不选");
					if (checkImages.size() < 9) {
						// Only the grid's current child views are visited, so photos of this day
						// that are not on screen are left as they are; the loop stops as soon as
						// nine are selected.
						for (int i = 0; i <photosGrid.getChildCount(); i++) {
							if(checkImages.size() >= 9){
								break;
							}
							RelativeLayout rl = (RelativeLayout) photosGrid.getChildAt(i);
							PhotosGridNewAdapter.LoadedImage view = (PhotosGridNewAdapter.LoadedImage) rl.getTag();	
							view.button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ico_12));								
							checkImages.put(view.images_url, view.images_url);
							view.flag = true;
							rl.setTag(view);	
							checkNum.setText("完成("+checkImages.size()+"/9)");
						}
						
					}
				} else {// 如果没选中，去掉选择标记，从选中照片列表中去掉改照片
					allCheck.setText("全选");
					 for (int i = 0; i <photosGrid.getChildCount(); i++) {
						 	RelativeLayout rl = (RelativeLayout) photosGrid.getChildAt(i);
						 	PhotosGridNewAdapter.LoadedImage view = (PhotosGridNewAdapter.LoadedImage) rl.getTag();	
						 	checkImages.remove(view.images_url);
						 	view.button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ico_11));
						 	view.flag = false;  
							rl.setTag(view);
							checkNum.setText("完成("+checkImages.size()+"/9)");
						 }
					 
					
					
				}
			}
		});
		if(mapView.get(dateTime2.get(position)) == null){
			gridNewAdpter = new PhotosGridNewAdapter(
					context, infos,dateTime2.get(position),checkImages);
			photosGrid.setAdapter(gridNewAdpter);
			mapAdapter.put(dateTime2.get(position), gridNewAdpter);
			mapView.put(dateTime2.get(position), dateTime2.get(position));
		}
		else{
			Log.e("比较：", count+":"+infos.size());
			// count is set only in the constructor, so once infos has grown, every later bind of
			// any row builds a fresh grid adapter instead of reusing the cached one.
			if(count<infos.size()){
				gridNewAdpter = new PhotosGridNewAdapter(
						context, infos,dateTime2.get(position),checkImages);
				photosGrid.setAdapter(gridNewAdpter);
				mapAdapter.put(dateTime2.get(position), gridNewAdpter);
			}
			else{
				photosGrid.setAdapter(mapAdapter.get(dateTime2.get(position)));
			}
		}
		 Map<String, String> pGrid = new HashMap<String, String>();
		photosGrid.setTag(pGrid);
		photosGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int itemPosition,
					long itemId) {
				PhotosGridNewAdapter.LoadedImage view = (PhotosGridNewAdapter.LoadedImage) itemView.getTag();
				// At nine selections a tap on an unselected photo shows a short toast (duration 0
				// is Toast.LENGTH_SHORT) and returns before flag is flipped, so the item stays
				// unselected.
				if (!view.flag) {// 未选中
					if (checkImages.size() < 9) {
						view.button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ico_12));													
						checkImages.put(view.images_url, view.images_url);
					}
					else{
						Toast.makeText(context, "选择已达到最大数量...", 0).show();
						return;
					}
				} else {// 已选中
					
					checkImages.remove(view.images_url);
					view.button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ico_11));
				}
				view.flag = !view.flag;
				itemView.setTag(view);
				checkNum.setText("完成("+checkImages.size()+"/9)");
			}		
		});
		
		return convertView;
	}
	public String getFileTime(long milliseconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
		Date date = new Date(milliseconds);
		String fileTime = sdf.format(date);
		return fileTime;

	}

	/**
	 * Day key used for grouping, with a new formatter per call in the default time zone, so the
	 * day a file falls on depends on the device's zone.
	 */
	public static String getByDateChar(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		Date date = new Date(time);
		return sdf.format(date);
	}

	class PhotoView {
		public GridView photosGrid;
		public TextView photosTime;
		public TextView photoAddr;
		public Button allCheck;
	}

}
