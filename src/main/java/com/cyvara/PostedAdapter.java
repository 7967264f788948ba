/*
 * Fills the posting screen's image grid with 88x88 thumbnails from a list of entries, where an
 * entry containing "/" is a file path and any other entry shows the add icon. A rotated copy
 * stored in PostedActivity.rotateImages is scaled down in place of the file. Each row's corner
 * widgets reflect the shared sendImages and checkImages maps. The context must be a
 * PostedActivity, because the constructor casts it to read those maps.
 */
package com.cyvara;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyvara.util.ThumbnailUtils;

import selnotia.seldefen.R;
import selnotia.util.ImageScaleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发帖图片适配器
 * 
 */
public class PostedAdapter extends BaseAdapter {

	private List<String> imageUrl;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Thumbnail built for the most recently bound row; every getView overwrites it.
	 */
	public Bitmap newBitmap;
	private PostedActivity postedActivity ; 
	/**
	 * Paths found in sendImages during binding; only setImageUrl creates this map, so it has to
	 * run before a sent path is bound.
	 */
	public Map<String,String> imageUrl2;
	public PostedAdapter(Context context,List<String> imageUrl) {
		this.context = context;
		this.postedActivity = ((PostedActivity)context);
		this.imageUrl = imageUrl;
		inflater = LayoutInflater.from(context);
	}

	public void setImageUrl(List<String> imageUrl) {
		this.imageUrl = imageUrl;
		// Each new list starts with an empty map of sent paths.
		this.imageUrl2 = new HashMap<String, String>();
	}

	public List<String> getImageUrl() {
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

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_item, null);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.gridview_imgview);
		// An entry without "/" is the add-photo placeholder.
		if(imageUrl.get(position).indexOf("/")>=0) //图片路径，非加号项
		{
			Bitmap newRotateBitmp = postedActivity.rotateImages.get(imageUrl.get(position));
			if(newRotateBitmp!=null)
			{
				// zoomImage stretches the image to exactly 88x88 without keeping its aspect ratio.
				imageView.setImageBitmap(zoomImage(newRotateBitmp, 88, 88));
			}else
			{
				// Decodes the file downscaled toward 88x88, then extractThumbnail produces the
				// final image; the intermediate bitmap is recycled only after the thumbnail has
				// been made from it.
				Bitmap bitmap = ImageScaleUtil.decodeFile(imageUrl.get(position), 88, 88, ImageScaleUtil.ScalingLogic.FIT);
				newBitmap = ThumbnailUtils.extractThumbnail(bitmap, 88, 88);
				if(bitmap!=null)
				{
					bitmap.recycle();
				}
				imageView.setImageBitmap(newBitmap);
			}
			
		}else
		{
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),R.drawable.add_ico);
			newBitmap = ThumbnailUtils.extractThumbnail(bmp, 88, 88);
			bmp.recycle();
			imageView.setImageBitmap(newBitmap);
		}
		// Both corner widgets start hidden, because a reused row may still show them from an
		// earlier position.
		ImageButton imageButton2 = (ImageButton) convertView.findViewById(R.id.gridview_imgbtn);
		imageButton2.setVisibility(View.GONE);
		
		ProgressBar imageButton = (ProgressBar) convertView.findViewById(R.id.gridview_imgbtn2);
		imageButton.setVisibility(View.GONE);
		// A path in sendImages shows imageButton2 and is recorded in imageUrl2; otherwise a
		// checked but unsent path shows the progress bar; otherwise both widgets stay hidden.
		if(postedActivity.sendImages.get(imageUrl.get(position))!=null)
		{
			imageUrl2 .put(imageUrl.get(position), imageUrl.get(position));
			imageButton2.setVisibility(View.VISIBLE);
			imageButton.setVisibility(View.GONE);
		}else if(postedActivity.checkImages!=null && postedActivity.checkImages.get(imageUrl.get(position))!=null && postedActivity.sendImages.get(imageUrl.get(position))==null)
		{
			imageButton.setVisibility(View.VISIBLE);
			imageButton2.setVisibility(View.GONE);
		}else
		{
			if(imageUrl.size()==position+1)
			{
				imageButton.setVisibility(View.GONE);
				imageButton2.setVisibility(View.GONE);
			}
		
		}
		return convertView;
	}

	/**
	 * 图片缩放处理方法
	 * @param bgimage 原图
	 * @param newWidth 缩放宽度
	 * @param newHeight 缩放高度
	 * @return 缩放后的图片
	 */
	public  static Bitmap zoomImage(Bitmap bgimage, double newWidth,
			double newHeight) 
	{
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算宽高缩放率
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
				(int) height, matrix, true);
		return bitmap;
	}
}
