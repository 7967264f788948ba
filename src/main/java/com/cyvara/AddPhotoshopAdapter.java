/*
 * Feeds a grid of image files in which each cell has a selection button and a thumbnail. Selection
 * state lives in the shared map Variable.postedActivity.checkImages, which uses each file path as
 * both key and value and is capped at nine entries. Each cell's button icon and the activity's
 * checkNum counter are redrawn from that map. Tapping a thumbnail opens ImagePageActivity for that
 * row. Thumbnails come from Variable.postedActivity.rotateImages when it holds a rotated bitmap
 * for the path, and otherwise from PictureUtil.getSmallBitmap on a file under external storage.
 */
package com.cyvara;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import selnotia.seldefen.R;

import java.util.List;

public class AddPhotoshopAdapter extends BaseAdapter {

	private Context context;

	private List<FileInfo> fileInfos;

	/**
	 * Holds the thumbnail most recently loaded from storage by getView; each such load overwrites
	 * it.
	 */
	public Bitmap bitmap;
	
	
	public AddPhotoshopAdapter(Context context) {
		this.context = context;
	}

	public AddPhotoshopAdapter(Context context, List<FileInfo> fileInfos) {
		this.context = context;
		this.fileInfos = fileInfos;
	}

	public List<FileInfo> getFileInfos() {
		return fileInfos;
	}

	public void setFileInfos(List<FileInfo> fileInfos) {
		this.fileInfos = fileInfos;
	}

	/**
	 * The one-argument constructor leaves the list null, so setFileInfos must run before the grid
	 * asks for a count.
	 */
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The cast throws ClassCastException unless the adapter was built with an
		// AddPhotosActivity as its context.
		final AddPhotosActivity activity = (AddPhotosActivity) context;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.gridview_item, null);
		}
		// A fresh holder and fresh listeners are made on every call, even for a recycled view, so
		// flag is set from the map state below rather than carried over from an earlier row.
		final PhotoView photoView = new PhotoView();
		photoView.flag = false;
		photoView.button = (ImageButton) convertView.findViewById(R.id.gridview_imgbtn);
		FileInfo info = this.fileInfos.get(position);
		info.perNum = position;
		photoView.button.setTag(info);
		photoView.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				FileInfo fileInfo = (FileInfo) v.getTag();
				String path;

				// A false flag means this path is unselected, so a tap selects it unless nine
				// paths are already chosen; the early return at the cap leaves flag and the icon
				// unchanged.
				if (!photoView.flag) {
					if (Variable.postedActivity.checkImages.size() >= 9) {
						Toast.makeText(activity, "选择已达到最大数量...", Toast.LENGTH_SHORT).show();
						return;
					} else {
						photoView.button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.photos_right_top2));
						path = fileInfo.path;
						Variable.postedActivity.checkImages.put(path, path);
						
						activity.checkNum.setText("完成(" + Variable.postedActivity.checkImages.size() + "/9)");
					}
				} else {
					Variable.postedActivity.checkImages.remove(fileInfo.path);
					photoView.button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.photos_right_top1));
					
					activity.checkNum.setText("完成(" + Variable.postedActivity.checkImages.size() + "/9)");
				}

				// Flips the state only after the map and icon have been updated, which keeps flag
				// equal to whether the path is in checkImages.
				photoView.flag = photoView.flag ? false : true;
			}
		});
		// Restores the icon and flag from the map, so a row scrolled back into view shows its
		// earlier choice.
		if (Variable.postedActivity.checkImages != null && Variable.postedActivity.checkImages.size() > 0) {
			if (Variable.postedActivity.checkImages.get(fileInfos.get(position).path) != null) {
				photoView.button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.photos_right_top2));
				photoView.flag = true;
			} else {
				photoView.button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.photos_right_top1));
				photoView.flag = false;
			}
		} else {
			photoView.button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.photos_right_top1));
			photoView.flag = false;
		}

		photoView.imageView = (ImageView) convertView.findViewById(R.id.gridview_imgview);
		FileInfo imageInfo = this.fileInfos.get(position);
		imageInfo.perNum = position;
		photoView.imageView.setTag(imageInfo);
		photoView.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileInfo fileInfo = (FileInfo) v.getTag();
				Intent intent = new Intent();
				intent.setClass(activity, ImagePageActivity.class);
				intent.putExtra("path", fileInfo.path);
			    intent.putExtra("imagesList", StringTools.getListResult(new SDCardNewImagesFile().getByListFile())); //传入图片列表顺序
				// The row position and the className value are sent along with the path and the
				// image list built from SDCardNewImagesFile.
				intent.putExtra("position", position);
				intent.putExtra("className", "addPhoto");
				activity.startActivity(intent);
			}
		});
		// A rotated bitmap stored for this path takes precedence over the file on disk, and it is
		// squashed to 90 by 90 pixels.
		Bitmap bitmap1 = Variable.postedActivity.rotateImages.get(fileInfos.get(position).path);   //旋转过的图片
		if (bitmap1 != null) {
			bitmap1 = zoomImage(bitmap1, 90, 90);
			photoView.imageView.setImageBitmap(bitmap1); 
		} else {
			String fileName = fileInfos.get(position).name;
			
			photoView.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		    photoView.imageView.setBackgroundResource(R.drawable.pic_d);  //将图片作为背景，使用stretch拉伸操作
			
			// The file is looked up by name inside the ibg_zjtx folder at the external storage
			// root, not by fileInfo.path.
			bitmap = PictureUtil.getSmallBitmap(Environment.getExternalStorageDirectory().getPath() + "/ibg_zjtx/" + fileName);
			photoView.imageView.setImageBitmap(bitmap); 
		}

		convertView.setTag(photoView);
		
		return convertView;
	}

	public class PhotoView {
		public ImageButton button;
		public ImageView imageView;
		public boolean flag;
	}

	/**
	 * Scales each axis independently, so aspect ratio is not kept: a 180 by 360 bitmap gets
	 * factors 0.5 and 0.25 and becomes 90 by 90. The result is a new filtered bitmap built from
	 * the whole source.
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
		
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();

		Matrix matrix = new Matrix();

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight ) / height;

		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int)width, (int)height, matrix, true);
		return bitmap;
	}
}
