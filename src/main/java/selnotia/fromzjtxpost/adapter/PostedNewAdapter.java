/*
 * Shows a grid of image paths, each as an 88×88 thumbnail, and draws an entry that has no "/" as
 * the add icon. Two overlays mark status from the shared Variable maps: the gridview_imgbtn button
 * when the path is in Variable.sendImages, otherwise the progress bar when it is in
 * Variable.checkImages.
 */
package selnotia.fromzjtxpost.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import selnotia.fromzjtxpost.Variable;
import selnotia.fromzjtxpost.util.ThumbnailUtils;
import selnotia.seldefen.R;
import selnotia.util.ImageScaleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostedNewAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<String> imageUrl;
	/**
	 * Created only in setImageUrl, so that method must run before getView meets a path found in
	 * Variable.sendImages.
	 */
	public Map<String,String> imageUrl2;

	public PostedNewAdapter(Context context, List<String> imageUrl) {
		super();
		this.context = context;
		this.imageUrl = imageUrl;
		inflater = LayoutInflater.from(context);
	}
	public void setImageUrl(List<String> imageUrl){
		this.imageUrl = imageUrl;
		imageUrl2 = new HashMap<String, String>();
	}
	public List<String> getImageUrl(){
		return imageUrl;
	}
	@Override
	public int getCount() {
		return getImageUrl() != null ? getImageUrl().size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getImageUrl().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_item,
					null);
		}
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.gridview_imgview);
		// A path containing "/" is decoded from file, scaled to fit 88×88 and cropped to exactly
		// 88×88; the larger source bitmap is recycled once the thumbnail exists.
		if(imageUrl.get(position).indexOf("/") >= 0){
			Bitmap bitmap = ImageScaleUtil.decodeFile(imageUrl.get(position), 88, 88, 
					ImageScaleUtil.ScalingLogic.FIT);
			if (bitmap != null) {
				Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 88, 88);
				bitmap.recycle();
				imageView.setImageBitmap(thumbnail);
			} else {
				// A failed decode clears the image so a reused view does not keep the previous
				// picture.
				imageView.setImageBitmap(null);
			}
		}else{
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.add_ico);
			Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 88, 88);
			bitmap.recycle();
			imageView.setImageBitmap(thumbnail);
		}
		final ImageButton imageButton2 = (ImageButton) convertView.findViewById(R.id.gridview_imgbtn);
		// Both overlays start hidden on every bind, because convertView may come from another
		// position.
		imageButton2.setVisibility(View.GONE);
		final ProgressBar imageButton = (ProgressBar) convertView.findViewById(R.id.gridview_imgbtn2);
		imageButton.setVisibility(View.GONE);
		if(Variable.sendImages.get(imageUrl.get(position)) != null){		
			// Sent paths are also recorded in imageUrl2, one key per path, so repeated binds of a
			// row do not grow it.
			imageUrl2.put(imageUrl.get(position), imageUrl.get(position));
			Log.e("imageUrl2--imageUrl2--imageUrl2", ""+imageUrl2.size());
			imageButton2.setVisibility(View.VISIBLE);
			imageButton.setVisibility(View.GONE);
		}
		else if(Variable.checkImages != null){
			if(Variable.checkImages.get(imageUrl.get(position)) != null){
				if(Variable.sendImages.get(imageUrl.get(position)) == null){
					imageButton.setVisibility(View.VISIBLE);
					imageButton2.setVisibility(View.GONE);
				}
			}
			else{
				// The last item, at position size - 1 (position 3 of 4), keeps both overlays
				// hidden.
				if(imageUrl.size() == (position + 1)){
					imageButton.setVisibility(View.GONE);
					imageButton2.setVisibility(View.GONE);
				}	
			}
		}
		else{
			if(imageUrl.size() == (position + 1)){
				imageButton.setVisibility(View.GONE);
				imageButton2.setVisibility(View.GONE);
			}	
		}
		return convertView;
	}
}
