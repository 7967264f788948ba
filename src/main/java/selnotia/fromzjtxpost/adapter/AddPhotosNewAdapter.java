/*
 * Builds grid cells for a list of files, each showing an image decoded from a fixed folder on
 * external storage and a corner button whose background depends on whether Variable.checkImages
 * holds an entry for the file's path. The list must be supplied through the two-argument
 * constructor or setFileInfos before the grid calls getCount. Each getView fills a new PhotoView
 * holder and attaches it to the cell as its tag.
 */
package selnotia.fromzjtxpost.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import selnotia.fromzjtxpost.FileInfo;
import selnotia.fromzjtxpost.Variable;
import selnotia.seldefen.R;

import java.util.List;

/**
 * 添加图片适配器
 *
 */
public class AddPhotosNewAdapter extends BaseAdapter {

	private Context context;
	private List<FileInfo> fileInfos;
	
	/**
	 * Holds only the most recently decoded image, because every getView call overwrites it.
	 */
	public Bitmap bitmap;
	public AddPhotosNewAdapter(Context context) {
		this.context = context;
	}
	
	public AddPhotosNewAdapter(Context context,List<FileInfo> fileInfos) {
		this.context = context;
		this.fileInfos = fileInfos;
	}

	public List<FileInfo> getFileInfos() {
		return fileInfos;
	}

	public void setFileInfos(List<FileInfo> fileInfos) {
		this.fileInfos = fileInfos;
	}
	@Override
	public int getCount() {
		return getFileInfos().size();
	}

	@Override
	public Object getItem(int position) {
		return getFileInfos().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The context must be an Activity, or this cast throws ClassCastException.
		Activity activity = (Activity)context;
		
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.gridview_item, null);
		} 
		
		PhotoView photoview = new PhotoView();
		photoview.flag = false;
		photoview.button = (ImageButton) convertView.findViewById(R.id.gridview_imgbtn);
		// A null map and a path missing from the map both give the unflagged drawable with flag
		// false.
		if(Variable.checkImages != null){
			if((Variable.checkImages).get(fileInfos.get(position).path) != null){
				photoview.button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.photos_right_top2));
				photoview.flag = true;
			}else{
				photoview.button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.photos_right_top1));
				photoview.flag = false;
			}
		}
		else{
			photoview.button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.photos_right_top1));
			photoview.flag = false;
		}
		photoview.imageView = (ImageView) convertView.findViewById(R.id.gridview_imgview);
		String fileName = fileInfos.get(position).name;
		// The image file is located by the entry's name, while the flag check above uses its path;
		// decodeFile returns null when decoding fails, which leaves the image view empty.
		bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getPath()+"/ibg_zjtx/"+fileName);
		photoview.imageView.setImageBitmap(bitmap);
		photoview.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The tag gives code holding this view access to the flag and both child views.
		convertView.setTag(photoview);
		return convertView;
	}
	
	public class PhotoView {
		public boolean flag;
		public ImageButton button;
		public ImageView imageView;
	}
}
