/*
 * Backs a photo grid with a list of file paths and starts a background thumbnail task as soon as
 * it is built. getView decodes each cell's thumbnail on the calling thread and builds a new
 * LoadedImage holder. It sets the selection icon from the shared checkImages map and stores the
 * holder as the cell's tag, where the list adapter's click handlers read and update it. The
 * background task decodes the same paths, appends each result to photos, and on finishing hides
 * the progress indicator that the list adapter turns on.
 */
package selnotia.fromzjtxpost.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import selnotia.fromzjtxpost.util.ThumbnailUtils;
import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhotosGridNewAdpter extends BaseAdapter{

	private Context mContext;
	private List<String> images;
	private Map<String, String> checkImages;
	
	private ArrayList<LoadedImage> photos = new ArrayList<LoadedImage>();
	
	/**
	 * Leaves images and checkImages null, so getCount is 0 and the task falls back to the fixed
	 * list below.
	 */
	public PhotosGridNewAdpter(Context context)
	{
		mContext=context;
		new AsyncLoadedImage().execute();
	}
	
	public PhotosGridNewAdpter(Context context, List<String> listimages, Map<String, String> checkImages)
	{
		mContext=context;
		images=listimages;
		this.checkImages=checkImages;
		new AsyncLoadedImage().execute();
	}
	
	private void addImage(LoadedImage... value) {
		for (LoadedImage image : value) {
			addPhoto(image);
			notifyDataSetChanged();
		}
	}

	public void addPhoto(LoadedImage photo) {
		photos.add(photo);
	}
	
	@Override
	public int getCount() {
		return images == null ? 0 : images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Activity activity = (Activity) mContext;

		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.gridview_item, null);
		}

		// A fresh holder replaces the tag; its flag and icon follow whether the path is in the
		// selection.
		final LoadedImage image = new LoadedImage();
		// Any non-null value for the path counts as chosen: a map holding only path A shows the
		// chosen icon on A's cell and the plain one elsewhere.
		image.flag = checkImages.get(images.get(position)) != null;
		image.itemNum = position;
		image.images_url = images.get(position);
		image.imageView = (ImageView) convertView
				.findViewById(R.id.gridview_imgview);
		image.button = (ImageButton) convertView
				.findViewById(R.id.gridview_imgbtn);
		image.button.setBackgroundDrawable(activity.getResources().getDrawable(image.flag ? R.drawable.ico_12 : R.drawable.ico_11));
		image.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Rounded down to a power of two, 10 acts as 8, so each side shrinks eightfold before
		// extractThumbnail is asked for 120 by 120.
		options.inSampleSize = 10;
		Bitmap bitmap = BitmapFactory.decodeFile(image.images_url, options);
		Bitmap newbit = ThumbnailUtils.extractThumbnail(bitmap, 120, 120);
		
		Log.e("777777777777777", "777777777777777");
		image.imageView.setImageBitmap(newbit);

		// Set after decoding; PhotosListAdpter casts this tag to this class's LoadedImage in its
		// select-all and tap handlers.
		convertView.setTag(image);

		return convertView;
	}

	public class LoadedImage {
		Bitmap mBitmap;
		String picPath;
		ImageView imageView;
		ImageButton button;//用于点击生效
		boolean flag = false;
		String images_url;
		int itemNum;//如果要做更改，也可以通过itemNum来找到此条记录

		LoadedImage() {
		};

		LoadedImage(Bitmap bitmap, String filePath) {
			mBitmap = bitmap;
			picPath = filePath;
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}

		public String getPicPath() {
			return picPath;
		}

	}
	
	/**
	 * doInBackground runs on a worker thread; publishProgress hands each thumbnail to
	 * onProgressUpdate on the main thread, where addImage appends it and notifies the grid once
	 * per picture.
	 */
	class AsyncLoadedImage extends AsyncTask<Object, LoadedImage, Object> {

		@Override
		protected Object doInBackground(Object... params) {

			Bitmap bitmap = null;
			Bitmap newBitmap = null;

			if (images != null) {
				for (String pic : images) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 10;
						bitmap = BitmapFactory.decodeFile(pic, options);
						newBitmap = ThumbnailUtils.extractThumbnail(bitmap, 120, 120);
						// A failed decode leaves bitmap null, so an exception is thrown here or
						// just before, caught below, and the loop moves to the next path.
						bitmap.recycle();
						if (newBitmap != null) {
							publishProgress(new LoadedImage(newBitmap, pic));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// No list given: fall back to fixed photos in the camera folder
				String path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera";
				// A missing file among the six is skipped by the same catch as in the list branch.
				String[] str = { path + "/IMG_20130510_235803.jpg", path + "/IMG_20130510_235821.jpg",
						path + "/IMG_20130511_005332.jpg", path + "/IMG_20130511_122639.jpg",
						path + "/IMG_20130511_122712.jpg", path + "/IMG_20130511_133652.jpg" };
				for (String pic : str) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 10;
						bitmap = BitmapFactory.decodeFile(pic, options);
						newBitmap = ThumbnailUtils.extractThumbnail(bitmap, 120, 120);
						bitmap.recycle();
						if (newBitmap != null) {
							publishProgress(new LoadedImage(newBitmap, pic));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		public void onProgressUpdate(LoadedImage... value) {
			
			addImage(value);
		}

		/**
		 * Runs on the main thread after every path has been tried.
		 */
		@Override
		protected void onPostExecute(Object result) {
			((Activity)mContext).setProgressBarIndeterminateVisibility(false);
		}

	}
}
