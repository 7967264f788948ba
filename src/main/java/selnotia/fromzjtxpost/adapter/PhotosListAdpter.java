/*
 * Lists photos grouped by day, one row per day, each row holding a GridView backed by a
 * PhotosGridNewAdpter over that day's paths. Days are keyed by the month-and-day string of a
 * file's modification time, so the same date in different years shares a group. The caller's
 * checkImages map is the shared selection, changed by cell taps and each row's select-all button,
 * capped at nine and echoed in the checkNum counter. Grid adapters are built once per day string
 * and cached, so a row scrolled back into view reuses its adapter without starting another decode.
 */
package selnotia.fromzjtxpost.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.fromzjtxpost.adapter.PhotosGridNewAdpter.LoadedImage;
import selnotia.seldefen.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhotosListAdpter extends BaseAdapter {
	
	private Context context;
	private List<String> imageFiles,list;
	/**
	 * mapView marks day strings that already have a grid adapter, which mapAdapter holds under the
	 * same key.
	 */
	private Map<String, String> checkImages,mapView = new HashMap<String, String>();
	private Map<String, List<String>> map;
	private Map<String, PhotosGridNewAdpter> mapAdapter = new HashMap<String, PhotosGridNewAdpter>();
	private TextView checkNum;
	private List<Map> listsd;
	PhotosGridNewAdpter gridNewAdpter;
	int i = 0;
	List<Long> dateLongTime;

	public PhotosListAdpter(Context context, List<Long> fileTime,List<Long> dateLongTime, List<String> imageFiles,
			Map<String, String> checkImages, TextView checkNum)
	{
		this.context = context;
		this.checkNum = checkNum;
		// Rows come from fileTime, while map is keyed from the dateLongTime argument; getView
		// looks each row's day up in those groups.
		this.dateLongTime = fileTime;
		this.checkImages = checkImages;
		checkNum.setText("完成(" + checkImages.size() + "/9)");
		
		map = new HashMap<String, List<String>>();
		for (Long longName : dateLongTime) {
			String name = getByTimeChar(longName);
			List<String> ls = new ArrayList<String>();
			// Each file is checked once per day, so 5 days and 200 files make 1000 lastModified
			// calls.
			for (int i = 0; i < imageFiles.size(); i++) {
				if(getFileTime(imageFiles.get(i)).equals(name)){
					ls.add(imageFiles.get(i));
				}
			}
			map.put(name, ls);
		}
	}

	/**
	 * This constructor leaves dateLongTime null, so the rows come from the day strings in list.
	 */
	public PhotosListAdpter(Context context, Set<String> listLongTime, List<String> imageFiles,
			Map<String, String> checkImages, TextView checkNum)
	{
		map = new HashMap<String, List<String>>();
		this.context = context;
		this.checkNum = checkNum;
		list = new  ArrayList<String>();
		// Rows follow the set's iteration order, and each entry must be in the MM月dd日 form, as it
		// is compared directly with getFileTime.
		for (String str : listLongTime) {
			list.add(str);
			
			List<String> ls = new ArrayList<String>();
			for (int i = 0; i < imageFiles.size(); i++) {
				if(getFileTime(imageFiles.get(i)).equals(str)){
					ls.add(imageFiles.get(i));
				}
			}
			map.put(str, ls);
		}

		this.checkImages = checkImages;
		checkNum.setText("完成(" + checkImages.size() + "/9)");
	}

	public String getByTimeChar(long date) {
		SimpleDateFormat formatDate = new SimpleDateFormat("MM月dd日");
		return formatDate.format(new Date(date));
	}
	
	/**
	 * File.lastModified returns 0 for a missing file, which formats as the epoch's day in the
	 * device time zone.
	 */
	public String getFileTime(String picPath){
		File file = new File(picPath);
		long time = file.lastModified();
		Date d=new Date(time);
		SimpleDateFormat formatDate = new SimpleDateFormat("MM月dd日");
		String date = formatDate.format(d);
		return date;
	}

	@Override
	public int getCount() {
		return dateLongTime != null ? dateLongTime.size() : (list != null ? list.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return dateLongTime != null ? dateLongTime.get(position) : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Activity activity = (Activity) context;
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.photos_list_item, null);
		}
		TextView photosTime = (TextView) convertView.findViewById(R.id.photos_date);
		// The label is also the key into map, mapView and mapAdapter; a day absent from map gives
		// a null list and so an empty grid.
		final String dateTime = dateLongTime != null
				? new SimpleDateFormat("MM月dd日").format(new Date(dateLongTime.get(position)))
				: this.list.get(position);
		photosTime.setText(dateTime);

		TextView photosAddress = (TextView) convertView.findViewById(R.id.photos_address);
		photosAddress.setVisibility(View.GONE);

		final GridView photosGrid = (GridView) convertView.findViewById(R.id.photos_gridvie);
		photosGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		final Button allCheck = (Button) convertView.findViewById(R.id.btn_flag);
		allCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the label reads 全选 a tap selects, and the label switches even when nine
				// are already chosen; any other text makes the tap clear.
				boolean flag = allCheck.getText().toString().equals("全选") ? true:false;
				if (flag) {
					allCheck.setText("全不选");
					if(checkImages.size() < 9){
						// Only the grid's current child views are walked, and the loop stops at
						// nine chosen: with eight already chosen, one more cell is marked.
						for (int i = 0; i <photosGrid.getChildCount() && checkImages.size()<9; i++) {
							RelativeLayout rl=(RelativeLayout)photosGrid.getChildAt(i);
							LoadedImage view = (LoadedImage) rl.getTag();
							view.button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ico_12));
							checkImages.put(view.images_url, view.images_url);
							view.flag = true;
				            rl.setTag(view);
				            checkNum.setText("完成(" + checkImages.size() + "/9)");
						}
					}
				} else {
					allCheck.setText("全选");
					for (int i = 0; i <photosGrid.getChildCount(); i++) {
						RelativeLayout rl=(RelativeLayout)photosGrid.getChildAt(i);
						LoadedImage view = (LoadedImage) rl.getTag();
						checkImages.remove(view.images_url);
						view.button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ico_11));
						view.flag = false;
				        rl.setTag(view);
						checkNum.setText("完成(" + checkImages.size() + "/9)");
					}
				}
			}
		});
		
		List<String> list = map.get(dateTime);
		// The first showing of a day builds its adapter, which starts decoding at once, and turns
		// on the progress indicator that the adapter's task turns off.
		if(mapView.get(dateTime)==null){
			Log.e("----"+position+"---->", dateTime + ":"+map.size());
			gridNewAdpter = new PhotosGridNewAdpter(context,list,checkImages);
			mapAdapter.put(dateTime, gridNewAdpter);
			photosGrid.setAdapter(gridNewAdpter);
			((Activity)context).setProgressBarIndeterminateVisibility(true);
			mapView.put(dateTime, dateTime);
		}else{
			photosGrid.setAdapter(mapAdapter.get(dateTime));
		}
		Log.e("------------------------", "" + mapView.size());
		Map<String, String> pGrid = new HashMap<String, String>();
		photosGrid.setTag(pGrid);
		photosGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The tag must be PhotosGridNewAdpter.LoadedImage, set by that adapter's getView;
				// its flag is the cell's selection state.
				LoadedImage view = (LoadedImage) arg1.getTag();
				if (!view.flag) {
					// With nine chosen, tapping an unchosen cell only shows a toast and returns
					// before the flag flips; with eight, it adds the path and the counter reads
					// 完成(9/9).
					if (checkImages.size() < 9) {
						view.button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ico_12));
						checkImages.put(view.images_url, view.images_url);
					} else {
						Toast.makeText(context, "选择已达到最大数量...", Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					checkImages.remove(view.images_url);
					view.button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ico_11));
				}
				// Flips the flag to match the add or remove just made.
				view.flag = view.flag == false ? true : false;
				arg1.setTag(view);
				checkNum.setText("完成(" + checkImages.size() + "/9)");
			}
		});
		return convertView;
	}
	
}
