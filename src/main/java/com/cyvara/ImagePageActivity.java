/*
 * Shows a full-screen pager of local images. The user can rotate the current image and toggle
 * whether it is selected, and both results are written into shared maps on
 * Variable.postedActivity. onCreate reads the path list and the tapped path from the Intent, finds
 * the path's index, and then initWidget wires the pager, the buttons and the initial bitmap. The
 * adapter builds one TouchImageView per page and prefers a bitmap already stored in rotateImages
 * over a fresh decode. The page-change listener keeps imgPath, currentBitmap and the check
 * button's tag in step with the visible page, and setPrimaryItem keeps imageView pointing at the
 * shown view, which rotate draws into.
 */
package com.cyvara;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.touch.TouchImageView;

import selnotia.seldefen.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

public class ImagePageActivity extends Activity {

	private TextView gallery_text;
	private LinearLayout back;
	private ViewPager viewPager;
	private TouchImageView imageView;
	private String imgPath;
	private String[] imagesList;
	private String imageInfo;
	private String className;
	private List<FileInfo> fileInfos;
	private ImageButton leftBtn;
	private Button checkBtn;
	private ImageButton rightBtn;
	private TextView textView;
	private Bitmap currentBitmap;
	/**
	 * Index of the page the listener last reported; the adapter reads it when deciding which
	 * bitmap becomes currentBitmap.
	 */
	private int currentItem = 0;
	/**
	 * Index of the tapped path within imagesList; it stays 0 when no entry equals imgPath, so the
	 * pager then opens on the first page.
	 */
	private int position = 0;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_page);
		 Intent intent = getIntent();
		 imgPath = intent.getStringExtra("path");
		 imagesList = intent.getStringArrayExtra("imagesList");//图片文件地址
		 imageInfo = intent.getStringExtra("imageInfo");
		 className = intent.getStringExtra("className");
		 // Linear search where i counts the entries skipped before the first match, e.g. list [a,
		 // b, c] with path b stops at i = 1.
		 int i = 0;
		 for(String a:imagesList)
		 {
			 if(imgPath.equals(a))
			 {
				  position = i;
				  break;
			 }else
			 {
				 i ++;
			 }
		 }
		 initWidget();
	}

	@SuppressWarnings("deprecation")
	public void initWidget() {
		back = (LinearLayout) findViewById(R.id.image_page_back); // 关闭
		back.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// A non-null className other than "addPhoto" pushes the selection into the posting
				// screen; null or "addPhoto" closes the picker and starts a fresh
				// AddPhotosActivity instead.
				if(className!=null && !className.equals("addPhoto"))
				{
					Log.e("发帖", "发帖" + className);
					if (Variable.addPhotosActivity != null) {
						Variable.addPhotosActivity.finish();
					}
					Variable.postedActivity.addImage();
				}else
				{
					Log.e("添加","添加"+className);
					Variable.addPhotosActivity.finish();
					Intent intent = new Intent();
					intent.setClass(getApplication(), AddPhotosActivity.class);
					ImagePageActivity.this.startActivity(intent);
				}
				// Both branches close this viewer afterwards.
				finish();
			}
		});
		// 完成
		gallery_text = (TextView) findViewById(R.id.gallery_text);
		// The label shows the current selection count out of 9, e.g. three selected paths give
		// "(3/9)".
		gallery_text.setText("完成"+"("+Variable.postedActivity.checkImages.size()+"/9)");
		gallery_text.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Hands the selection to the posting screen, closes the photo picker if one is
				// open, then closes this viewer.
				Variable.postedActivity.addImage();
				if (Variable.addPhotosActivity != null) {
					Variable.addPhotosActivity.finish();
				}
				finish();
			}
		});
		viewPager = (ViewPager) findViewById(R.id.vp);
		viewPager.setAdapter(new MyAdapter(this)); //每个页面的对象
		
		// Must follow setAdapter, because the pager needs its page count before it can jump to
		// position.
		viewPager.setCurrentItem(position); //设置点击位置
		
		viewPager.setOnPageChangeListener(new MyPageChangeListener());// 给viewPager页面改变监听事件
		leftBtn = (ImageButton) findViewById(R.id.left_xz_btn); // 左旋转
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotate(-90);
			}
		});
		rightBtn = (ImageButton) findViewById(R.id.right_xz_btn); // 右旋转
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotate(90);
			}
		});
		checkBtn = (Button) findViewById(R.id.check_btn);
		// The tag holds the path of the page on screen and the page listener rewrites it, so a
		// click toggles the visible image rather than the one first opened.
		checkBtn.setTag(imgPath);
		checkBtn.setOnClickListener(new View.OnClickListener() 
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) 
			{
				String path = (String) checkBtn.getTag();
				// checkImages works as a set keyed by path, where presence means selected; a
				// toggle removes or inserts the path and swaps the corner icon to match.
				if(Variable.postedActivity.checkImages.get(path)!=null)
				{
					Variable.postedActivity.checkImages.remove(path);
					checkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.photos_right_top1));
				}else
				{
					Variable.postedActivity.checkImages.put(path, path);
					checkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.photos_right_top2));
				}
				// Refreshes the count after every toggle.
				gallery_text.setText("完成"+"("+Variable.postedActivity.checkImages.size()+"/9)");
			}
		});
		
		// The initial icon reflects whether the opening image is already selected.
		if(Variable.postedActivity.checkImages.get(imgPath)!=null)
		{
			
			checkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.photos_right_top2));
		}else
		{
			checkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.photos_right_top1));
		}
		
		Log.e("点击目标：",""+position);
		// Seeds currentBitmap for the opening page so rotate works before any page change; a
		// stored rotated bitmap takes precedence over decoding the file again.
		currentItem = position;
		Bitmap newRotateBitmap = Variable.postedActivity.rotateImages.get(imgPath);//用户已经旋转的图片
		if(newRotateBitmap!=null)
		{
			currentBitmap = newRotateBitmap;
		}else
		{
			currentBitmap = getLoacalBitmap(imgPath);
		}
		
	}

	// 图片旋转
	public void rotate(int i) {

		// Rotates currentBitmap by i degrees (-90 or 90 from the buttons) into a new bitmap whose
		// width and height swap, e.g. 400x300 becomes 300x400. Nothing happens when no bitmap was
		// decoded.
		if (currentBitmap != null) 
		{
			int bmWidth = currentBitmap.getWidth();
			int bmHeight = currentBitmap.getHeight();
			Matrix matrix = new Matrix();
			float angle = i;
			try 
			{
				matrix.postRotate(angle);
				Bitmap resizeBmp = Bitmap.createBitmap(currentBitmap, 0, 0,
						bmWidth, bmHeight, matrix, true);
				// Draws into the view the pager last reported as primary.
				imageView.setImageBitmap(resizeBmp);
				currentBitmap = resizeBmp;
				// Stored under the current path, so repeated turns accumulate and revisiting the
				// page or the posting grid shows the rotated copy.
				Variable.postedActivity.rotateImages.put(imgPath, currentBitmap);
			} catch (Exception err) 
			{
				err.printStackTrace();
			}
		}
	}

	/**
	 * 加载本地图片
	 * 
	 * @param url
	 * @return
	 */
	public static Bitmap getLoacalBitmap(String url) 
	{
		// Stays null when the file does not exist or BitmapFactory cannot decode the stream.
		Bitmap bitmap = null;
		try 
		{
			FileInputStream fis = new FileInputStream(url);
			BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
			mBitmapOptions.inJustDecodeBounds = false;
			// Subsampling shrinks each side, so a full-size photo takes far less memory than a
			// full-resolution decode.
			mBitmapOptions.inSampleSize = 5;
			System.gc();
			bitmap = BitmapFactory.decodeStream(fis, null, mBitmapOptions);
		} catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		return bitmap;
	}

	
	
	/**
	 * Keeps the activity's per-page state in step with whichever page is selected.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener 
	{
		@Override
		public void onPageSelected(int position) 
		{
			currentItem = position;
			// Page index maps straight to a path, because the adapter builds its pages from the
			// same array in the same order.
			String path = imagesList[currentItem];
			imgPath = path;
			Bitmap newRotateBitmap = Variable.postedActivity.rotateImages.get(imgPath);//用户已经旋转的图片
			if(newRotateBitmap!=null)
			{
				Log.e("---旋转图片---","---旋转图片---");
				currentBitmap = newRotateBitmap;
			}else
			{
				Log.e("---没有旋转---","---没有旋转---");
				currentBitmap = getLoacalBitmap(path);
			}
			
			Log.e("", "图片路径:" + path + "   currentBitmap:" + currentBitmap);
			// Retags the check button and resets its icon, so toggles apply to the newly shown
			// image.
			checkBtn.setTag(path);
			if(Variable.postedActivity.checkImages.get(path)!=null)
			{
				checkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.photos_right_top2));
			}else
			{
				checkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.photos_right_top1));
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) 
		{
			// Asks the ancestors not to intercept touches while paging, so horizontal swipes stay
			// with the pager.
			viewPager.getParent().requestDisallowInterceptTouchEvent(true);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) 
		{
		}
	}

	// 内部类
	private class MyAdapter extends PagerAdapter 
	{
		private Context context;

		public MyAdapter(Context context) 
		{
			this.context = context;
		}

		@Override
		public int getCount() 
		{
			// One page per path, and zero pages when the Intent carried no array.
			return imagesList != null ? imagesList.length : 0;
		}

		@Override
		public Object instantiateItem(View container, int position) 
		{
			// Each page decodes its own bitmap, and a stored rotated copy is shown in place of the
			// file.
			TouchImageView imageView = new TouchImageView(context);
			 
			Bitmap newRotateBitmap = Variable.postedActivity.rotateImages.get(imagesList[position]);//用户已经旋转的图片
			if(newRotateBitmap!=null)
			{
				imageView.setImageBitmap(newRotateBitmap);
			}else
			{
				imageView.setImageBitmap(getLoacalBitmap(imagesList[position]));
			}			
			// When page 0 is built while currentItem is 0, this view and its bitmap become the
			// rotate target; when currentItem is 1, currentBitmap is loaded from the second path
			// whichever page is being built.
			if (position == 0 && currentItem == 0) 
			{
				((ImagePageActivity) context).imageView = imageView;
				currentBitmap = newRotateBitmap != null ? newRotateBitmap : getLoacalBitmap(imagesList[position]);
			} else if ( currentItem == 1) 
			{
				Bitmap rotatedSecond = Variable.postedActivity.rotateImages.get(imagesList[1]);
				currentBitmap = rotatedSecond != null ? rotatedSecond : getLoacalBitmap(imagesList[1]);
			}
			Log.e("----目标----",""+position);
			((ViewPager) container).addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) 
		{
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			// Pages are keyed by their own view, since instantiateItem returns the view itself.
			return view == object;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void setPrimaryItem(View container, int position, Object object) 
		{
			// Runs whenever the pager settles on a page, so imageView tracks the view that rotate
			// draws into.
			imageView = (TouchImageView) object;
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public int getItemPosition(Object object) 
		{
			return super.getItemPosition(object);
		}

	}

	@Override
	protected void onDestroy() {
		finish();
		super.onDestroy();
	}
}
