/*
 * Serves one day's photos to a grid: the constructor keeps only the FileInfo entries whose
 * modification time formats to the given day string, and getView fills each cell from that
 * filtered list. Each cell view carries a LoadedImage holder as its tag, with its selection icon
 * read from the caller's checkImages map, where a non-null value for a path means chosen. getView
 * decodes the thumbnail from disk on each call. AsyncLoadedImage, when run, decodes the same list
 * off the main thread and appends the results to photos through addImage.
 */
package selnotia.fromzjtxpost.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import selnotia.fromzjtxpost.FileInfo;
import selnotia.fromzjtxpost.util.ThumbnailUtils;
import selnotia.seldefen.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotosGridNewAdapter extends BaseAdapter{
	private Context context;
	/**
	 * fileInfos keeps the list passed in; fileInfos2 holds only the chosen day's entries and backs
	 * getCount, getItem and getView.
	 */
	private List<FileInfo> fileInfos, fileInfos2;
	private Map<String, Bitmap> map;
	private ArrayList<LoadedImage> photos = new ArrayList<LoadedImage>();
	private Map<String, String> checkImages;

	public PhotosGridNewAdapter(Context context, List<FileInfo> listFileInfos, String str, Map<String, String> checkImages) {
		this.context = context;
		this.checkImages = checkImages;
		fileInfos = listFileInfos;
		fileInfos2 = new ArrayList<FileInfo>();
		for (FileInfo fileInfo : fileInfos) {
			// Matching is by whole day, so files modified at 09:00 and at 23:00 on one date give
			// the same string; a str in any other form matches nothing and leaves the grid empty.
			if(getByDateChar(fileInfo.lastModified).equals(str))
				fileInfos2.add(fileInfo);
		}
		map = new HashMap<String, Bitmap>();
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
		return fileInfos2.size();
	}

	@Override
	public Object getItem(int position) {
		return fileInfos2.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Activity activity = (Activity) context;

		final LoadedImage image;
		// A row view is inflated once and reused; each call points its tag at this position and
		// decodes this position's thumbnail.
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.gridview_item, null);
			image = new LoadedImage();
			image.flag = false;
			image.itemNum = position;
			image.images_url = fileInfos2.get(position).path;
			image.imageView = (ImageView) convertView.findViewById(R.id.gridview_imgview);
			image.button = (ImageButton) convertView.findViewById(R.id.gridview_imgbtn);
			image.button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ico_11));
			image.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.imageView.setPadding(0, 1, 1, 1);
			convertView.setTag(image);
		} else {
			image = (LoadedImage) convertView.getTag();
			image.itemNum = position;
			image.images_url = fileInfos2.get(position).path;
		}
		// A reused row takes this position's selection state, not the one of the photo it showed.
		image.flag = checkImages.get(image.images_url) != null;
		image.button.setBackgroundDrawable(activity.getResources().getDrawable(image.flag ? R.drawable.ico_12 : R.drawable.ico_11));
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The decoder rounds a sample size down to a power of two, so 10 acts as 8: a 4000 by 3000
		// photo decodes to 500 by 375 before extractThumbnail is asked for 120 by 120.
		options.inSampleSize = 10;
		Bitmap bitmap = BitmapFactory.decodeFile(fileInfos2.get(position).path, options);
		Bitmap newbit = ThumbnailUtils.extractThumbnail(bitmap, 120, 120);
		Log.e("777777777777777", "777777777777777");
		image.imageView.setImageBitmap(newbit);
		return convertView;
	}

	/**
	 * Uses the default time zone, so a time of 0 gives 1970年01月01日 under UTC but the day before in
	 * zones west of it.
	 */
	public static String getByDateChar(long date) {
		SimpleDateFormat formatDate = new SimpleDateFormat("yyyy年MM月dd日");
		return formatDate.format(new Date(date));
	}

	/**
	 * getView fills the view-holder fields kept in a cell's tag; the two-argument constructor
	 * fills mBitmap and picPath for background results.
	 */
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
	
	class AsyncLoadedImage extends AsyncTask<Object, LoadedImage, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			if (fileInfos2 != null) {
				for (FileInfo pic : fileInfos2) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 10;
						Bitmap bitmap = BitmapFactory.decodeFile(pic.path, options);
						Bitmap newBitmap = ThumbnailUtils.extractThumbnail(bitmap, 120, 120);
						// A file that fails to decode leaves bitmap null, so this line or the one
						// before throws; the catch logs it and the loop goes on to the next file.
						bitmap.recycle();
						if (newBitmap != null)
							publishProgress(new LoadedImage(newBitmap, pic.path));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		public void onProgressUpdate(LoadedImage... value) {
			addImage(value);
		}

		/**
		 * Turns off the window's progress indicator after every file has been tried.
		 */
		@Override
		protected void onPostExecute(Object result) {
			((Activity)context).setProgressBarIndeterminateVisibility(false);
		}

	}
	
}
