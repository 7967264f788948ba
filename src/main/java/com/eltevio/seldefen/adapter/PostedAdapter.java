/*
 * Shows the images picked for a new post as a grid of 74x74 thumbnails. The context must be a
 * PostedNewActivity. Each cell's status indicator is read from that activity's static sendImages
 * and checkImages maps, both keyed by the image's origin path. Paths found in sendImages are
 * recorded in imageUrl2. setImageUrl swaps the list and clears that record, and newBitmap holds
 * the last thumbnail produced.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.eltevio.seldefen.activity.PostedNewActivity;
import selnotia.util.ImageScaleUtil;
import com.ixmerel.tools.entity.ImageItem;

import selnotia.seldefen.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostedAdapter extends BaseAdapter {
	private Context context;
	private PostedNewActivity postedActivity;
	private List<ImageItem> imageUrl;
	private LayoutInflater inflater;
	public Map<String, String> imageUrl2;
	public Bitmap newBitmap;

	public PostedAdapter(Context ctx, List<ImageItem> list) {
		this.context = ctx;
		// The cast throws ClassCastException if the adapter is built from any other kind of
		// context.
		this.postedActivity = (PostedNewActivity) ctx;
		this.imageUrl = list;
		inflater = LayoutInflater.from(context);
		imageUrl2 = new HashMap<String, String>();
	}

	public void setImageUrl(List<ImageItem> imageUrl1){
		this.imageUrl = imageUrl1;
		// The map is replaced together with the list, so recorded paths never refer to images from
		// the old list.
		imageUrl2 = new HashMap<String, String>();
	}

	public List<ImageItem> getImageUrl() {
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
			convertView = inflater.inflate(R.layout.gridview_item, null);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.gridview_imgview);
		// An origin path containing "/" is treated as a file on disk. Any other entry gets the
		// add-photo placeholder drawable.
		if (imageUrl.get(position).getOrigin_path().indexOf("/") >= 0) {
			// The file is first decoded to about 88x88 to save memory, then center-cropped to
			// 74x74. The larger source is then recycled, since only the cropped copy is shown.
			Bitmap bitmap = ImageScaleUtil.decodeFile(imageUrl.get(position).getOrigin_path(), 88, 88,ImageScaleUtil.ScalingLogic.FIT);
			newBitmap = ThumbnailUtils.extractThumbnail(bitmap, 74, 74);
			// The rotation is only applied when a thumbnail was produced and the item records a
			// non-zero angle. For example, 90 gives a bitmap turned a quarter turn.
			if (newBitmap != null && imageUrl.get(position).getRotationDegree() != 0) {
				Matrix m = new Matrix();
				m.postRotate(imageUrl.get(position).getRotationDegree()); //旋转angle度 
				newBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), m, true);//从新生成图片 
			}
			if (null != bitmap) {
				bitmap.recycle();
			}
			imageView.setImageBitmap(newBitmap);
			
		} else {
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.photoshop_add1);
			newBitmap = ThumbnailUtils.extractThumbnail(bmp, 74, 74);
			bmp.recycle();
			imageView.setImageBitmap(newBitmap);
		}

		ImageButton imageButton2 = (ImageButton) convertView.findViewById(R.id.gridview_imgbtn);
		imageButton2.setVisibility(View.GONE);

		ProgressBar imageButton = (ProgressBar) convertView.findViewById(R.id.gridview_imgbtn2);
		// sendImages is read without a null check, so it must exist before the grid binds. An
		// image found there shows the button and hides the progress bar, and its path is added to
		// imageUrl2.
		if(PostedNewActivity.sendImages.get(imageUrl.get(position).getOrigin_path()) != null){
			imageUrl2.put(imageUrl.get(position).getOrigin_path(), imageUrl.get(position).getOrigin_path());
			imageButton2.setVisibility(View.VISIBLE);
			imageButton.setVisibility(View.GONE);
		}else{
			// The image is in checkImages but not yet in sendImages, so the progress bar is shown.
			if(PostedNewActivity.checkImages != null && PostedNewActivity.checkImages.get(imageUrl.get(position).getOrigin_path()) != null && PostedNewActivity.sendImages.get(imageUrl.get(position).getOrigin_path()) == null){
				imageButton.setVisibility(View.VISIBLE);
				imageButton2.setVisibility(View.GONE);
			}else{
				// Only the last cell hides both indicators here. Any other cell in this branch
				// keeps whatever visibility its recycled view already had.
				if(imageUrl.size() == position+1){
					imageButton.setVisibility(View.GONE);
					imageButton2.setVisibility(View.GONE);
				}
			}
		}
		return convertView;
	}

}
