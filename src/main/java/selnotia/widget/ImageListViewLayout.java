/*
 * Shows a list of image ids as swipeable pages, one ImageViewLayout per id, built up front by
 * setImgList and handed straight to the pager. imgList, imgViewList and setImgList are
 * index-aligned, so page i, its view and its loaded flag always share one index. Images are
 * decoded lazily through getPagerImg: only the current page and its neighbours stay loaded, and
 * every other page is recycled. Swipe interception on the pager is switched on and off by
 * focusScroll and noFocusScroll, depending on the page count and on whether the current page wants
 * the touches. saveNowImg copies the cached file of the shown image to the SD card.
 */
package selnotia.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.util.FileIO;
import selnotia.util.MyLog;
import selnotia.util.NetStatusUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片列表查看layout.
 */
public class ImageListViewLayout extends LinearLayout implements
		ImageViewLayout.ImageLoadEndedCallback, TouchImageView.TouchImageLisenter {
	public static String tag = "ImageListViewLayout-TAG";

	Context context = null;
	/**
	 * Image ids in page order; entry i matches entry i of imgViewList and setImgList.
	 */
	String[] imgList = null;
	com.eltevio.seldefen.widget.ImageViewPager pager = null;

	/**
	 * Per-page flag, true once setImgView ran for that page since it was last recycled; it stops
	 * viewPagerImg from loading a page twice.
	 */
	List<Boolean> setImgList = new ArrayList<Boolean>();

	ImgPagerAdapter imgPagerAdapter = null;

	/**
	 * One page view per id, created in addImgId and returned as-is by ImgPagerAdapter.
	 */
	List<ImageViewLayout> imgViewList = new ArrayList<ImageViewLayout>();

	com.eltevio.seldefen.widget.PageLinearLayout pageNoLayout = null;

	CommCutImgUtil imgUtil = null;
	CommCutImgUtil minImgUtil = null;
	/**
	 * Replaced in init from ImageUploadLayout.mImgSizePx; used as both width and height of the
	 * large-image loader.
	 */
	int IMG_W = 1000;
	int MIN_IMG_W = 200;

	LayoutInflater mInflater = null;
	OnClickListener exitBtnLisenter = null;
	OnClickListener showBtnLisenter;

	/**
	 * Moves one page back with a smooth scroll and stays on page 0 when already there; does
	 * nothing while the pager holds no child views.
	 */
	public void preImg() {

		if (pager.getChildCount() > 0) {

			int nextPos = pager.getCurrentItem() - 1;

			if (nextPos < 0) {
				nextPos = 0;
			}

			pager.setCurrentItem(nextPos, true);
		}
	}

	/**
	 * Forward counterpart of preImg; the upper bound comes from imgViewList, which has one entry
	 * per id.
	 */
	public void nextImg() {
		if (pager.getChildCount() > 0) {

			int nextPos = pager.getCurrentItem() + 1;

			// Clamps at the last image so repeated calls never step past the end.
			if (nextPos >= imgViewList.size()) {
				nextPos = imgViewList.size() - 1;
			}

			pager.setCurrentItem(nextPos, true);
		}
	}

	@Override
	public boolean havePre() {
		return pager.getCurrentItem() > 0;
	}

	/**
	 * With an empty list size() - 1 is -1, so this returns false.
	 */
	@Override
	public boolean haveNext() {
		return pager.getCurrentItem() < imgViewList.size() - 1;
	}

	/**
	 * Sets the pager's intercept flag only when it holds more than one child view, so a single
	 * image never gets it set here.
	 */
	@Override
	public void focusScroll() {
		MyLog.d(tag, "into focusScroll!");
		if (pager.getChildCount() > 1) {
			pager.setInterceptFlag(true);
		}
	}

	/**
	 * Clears the flag unconditionally; used for a single image, for pages whose getNeedFocus is
	 * true, and for the pointer cases in the touch listener.
	 */
	@Override
	public void noFocusScroll() {
		MyLog.d(tag, "into noFocusScroll!");
		pager.setInterceptFlag(false);
	}

	/**
	 * Copies the cached file of the current page (cache dir + id + CommCutImgUtil.ENDFIX) to an
	 * id.jpg in a picture folder on the SD card, then broadcasts a media scan for the new file. A
	 * missing cache path, failed folder creation, missing id or unmounted card all end in the
	 * single failure toast of the else branch.
	 */
	public void saveNowImg() {

		String path = FileIO.getSelnotiaPath(context, imgUtil.IMG_SAVE_PATH);
		String newPath = null;
		// If createDir fails, newPath stays null and the save is refused below.
		if (FileIO.createDir(FileIO.getSdPath() + "/话说/图片")) {
			newPath = FileIO.getSdPath() + "/话说/图片";
		}

		String img_id = null;

		// Guards against a current page index beyond imgList, including when no list was set.
		if (imgList != null && imgList.length > pager.getCurrentItem()) {
			img_id = imgList[pager.getCurrentItem()];
		}

		if (path != null && newPath != null && img_id != null
				&& FileIO.isSdCardMount()) {

			boolean bRet;
			String newFile = newPath + "/" + img_id + ".jpg";
			String newFileTips = "SD卡/话说/图片";

			bRet = FileIO.copyFile(path + "/" + img_id + CommCutImgUtil.ENDFIX,
					newFile);

			if (bRet) {
				Uri localUri = Uri.fromFile(new File(newFile));
				Intent refreshIntent = new Intent(
						"android.intent.action.MEDIA_SCANNER_SCAN_FILE",
						localUri);
				if (context != null && refreshIntent != null) {
					context.sendBroadcast(refreshIntent); // 通知更新系统相册图片
				}

				Toast.makeText(context, "保存图片：" + newFileTips, Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(context, "保存失败！原因：无法转存图片.",
						Toast.LENGTH_LONG).show();
			}

		} else {
			// A mounted card means the folder or id step failed, so the reason text is chosen from
			// the mount state.
			String s = (FileIO.isSdCardMount()) ? "图片文件夹无为创建." : "原因：SD卡未挂载.";
			Toast.makeText(context, "无法保存图片！" + s, Toast.LENGTH_LONG).show();
		}
	}

	public ImageListViewLayout(Context context) {
		super(context);
		init(context);
	}

	public ImageListViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Shared by both constructors: picks the image size, builds the two loaders, inflates the
	 * layout and hooks pager touches. setImgList relies on pager and pageNoLayout being found
	 * here.
	 */
	void init(Context context) {
		this.context = context;

		mInflater = LayoutInflater.from(context);

		// State 2 picks the ORIGIN_IMG size and any other state picks MIDDLE_IMG; the size
		// constants are 1-based, hence the - 1 index.
		if (NetStatusUtil.getNetworkState(context) != 2) {
			IMG_W = ImageUploadLayout.mImgSizePx[ImageUploadLayout.MIDDLE_IMG - 1];
		} else {
			IMG_W = ImageUploadLayout.mImgSizePx[ImageUploadLayout.ORIGIN_IMG - 1];
		}

		imgUtil = new CommCutImgUtil(context, IMG_W, IMG_W);
		imgUtil.DEFAULT_IMG_RES_ID = 0;
		imgUtil.DEFAULT_IMG = null;

		minImgUtil = new CommCutImgUtil(context, MIN_IMG_W, MIN_IMG_W);
		imgUtil.DEFAULT_IMG_RES_ID = 0;
		imgUtil.DEFAULT_IMG = null;

		LayoutInflater.from(context).inflate(R.layout.image_list_view, this, true);

		pageNoLayout = (com.eltevio.seldefen.widget.PageLinearLayout) findViewById(R.id.pageno_layout);

		pager = (com.eltevio.seldefen.widget.ImageViewPager) findViewById(R.id.pager);

		// The listener returns false, so the pager still handles every event; it only records
		// state. ACTION_DOWN remembers the page shown when the gesture starts, for onPageSelected
		// to reset. The pointer cases set lastPagerNo to -1, which means no reset.
		pager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					lastPagerNo = pager.getCurrentItem();
					break;
				case MotionEvent.ACTION_POINTER_2_DOWN:
				case MotionEvent.ACTION_POINTER_3_DOWN:
					noFocusScroll(); // 暂时先关闭滚动
					lastPagerNo = -1;
					break;
				default:
					break;
				}

				return false;
			}
		});
	}
	
	protected View bigerView,smallerView,exitView,downView;//放大，缩小，退出，下载
	
	/**
	 * Finds the zoom, exit and download buttons and hides all four; each listener acts on the page
	 * the pager currently shows, indexing imgViewList or imgList by getCurrentItem.
	 */
	void initOpArea(){
		
		bigerView=findViewById(R.id.biger);
		smallerView=findViewById(R.id.smaller);
		exitView=findViewById(R.id.exit);
		downView=findViewById(R.id.download);
		
		exitView.setVisibility(View.GONE);
		smallerView.setVisibility(View.GONE);
		bigerView.setVisibility(View.GONE);
		downView.setVisibility(View.GONE);

		bigerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int curPos=pager.getCurrentItem();
				imgViewList.get(curPos).bigger();
			}
		});

		smallerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int curPos=pager.getCurrentItem();
				imgViewList.get(curPos).smaller();
			}
		});
		

		downView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int curPos=pager.getCurrentItem();
				Toast.makeText(context, "下载成功："+FileIO.getSelnotiaPath(context, imgUtil.IMG_SAVE_PATH)+"/"+imgList[curPos]+".jpg", Toast.LENGTH_SHORT).show();
			}
		});

	}

	int getImgsNum() {
		return imgList == null ? 0 : imgList.length;
	}

	void showPno(int no) {
		pageNoLayout.setPno(no);
	}
	
	/**
	 * Opens the first page whose id equals img_id, or page 0 if none does. exitBtnLisenter is
	 * stored before the loop because addImgId hands it to each new page. Pages are appended to the
	 * existing lists.
	 */
	public void setImgList(String[] imgList,String img_id, View.OnClickListener exitBtnLisenter) {
		
		MyLog.d(tag, "into setImgList:"+(imgList!=null?imgList.length:0));
		
		this.imgList = imgList;
		this.exitBtnLisenter = exitBtnLisenter;
		if (imgList != null) {

			int now = 0;
			boolean bGetIt = false;

			// bGetIt keeps the first match: ids {a, b, a} with img_id a open page 0.
			for (int i = 0; i < imgList.length; i++) {
				addImgId(imgList[i]);
				if (imgList[i].equals(img_id) && !bGetIt) {
					now = i;
					bGetIt = true;
				}
			}

			imgPagerAdapter = new ImgPagerAdapter();
			pager.setAdapter(imgPagerAdapter);
			pager.setOnPageChangeListener(new MyListener());
			pager.setCurrentItem(now);
			pageNoLayout.setPageInfo(imgList.length, now);

			// A single image hides the page counter and leaves interception off, since focusScroll
			// below only sets it for more than one child view.
			if (imgList.length <= 1) {
				pageNoLayout.setVisibility(View.GONE);
				noFocusScroll();
			}
			initOpArea();
			focusScroll();
			exitView.setOnClickListener(exitBtnLisenter);

			final int nowPos = now;

			// Posts the first load 50 ms later on the calling thread's looper instead of loading
			// inline.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getPagerImg(nowPos);
				}
			}, 50);
		}
	}

	/**
	 * Page shown when the last touch began; -1 means no page to reset. Written by the pager touch
	 * listener and read in onPageSelected.
	 */
	int lastPagerNo = 0;

	/**
	 * Opens a page by index and also stores showBtnLisenter. On network state 1, while the
	 * loader's download flag is off, it shows a toast and sets the loader's temporary
	 * ignore-setting flag before loading.
	 */
	public void setImgList(String[] imgList, int now,
			View.OnClickListener exitBtnLisenter, View.OnClickListener showBtnLisenter) {
		this.imgList = imgList;
		this.exitBtnLisenter = exitBtnLisenter;
		this.showBtnLisenter = showBtnLisenter;
		if (imgList != null) {

			// An index above the list length falls back to page 0.
			if (now > imgList.length) {
				now = 0;
			}

			for (int i = 0; i < imgList.length; i++) {
				addImgId(imgList[i]);
			}

			imgPagerAdapter = new ImgPagerAdapter();
			pager.setAdapter(imgPagerAdapter);
			pager.setOnPageChangeListener(new MyListener());
			pager.setCurrentItem(now);
			pageNoLayout.setPageInfo(imgList.length, now);

			if (imgList.length <= 1) {
				pageNoLayout.setVisibility(View.GONE);
				noFocusScroll();
			}
			initOpArea();
			focusScroll();
			exitView.setOnClickListener(exitBtnLisenter);

			if (NetStatusUtil.getNetworkState(context) == 1
					&& !imgUtil.getDownNetImgFlag()) {
				Toast.makeText(context, "手机流量查看大图", Toast.LENGTH_SHORT).show();
				imgUtil.setTempIgnoreSetting(true);
			}

			getPagerImg(now); // 优先加载
		}
	}

	public void shutDown() {
		if (imgUtil != null) {
			imgUtil.shutDown();
		}
	}

	/**
	 * Releases both loaders, while shutDown only acts on the large-image loader.
	 */
	public void recycle() {
		if (imgUtil != null) {
			imgUtil.recycle();
		}

		if (minImgUtil != null) {
			minImgUtil.recycle();
		}
	}

	/**
	 * Appends a false flag and a new page in step, keeping both lists aligned with imgList. It
	 * reads this.imgList, so the list must be stored first; the touch callbacks are attached only
	 * when there are several images.
	 */
	void addImgId(String img_id) {
		setImgList.add(false);

		ImageViewLayout imgView = new ImageViewLayout(context);

		if (imgList.length > 1) {
			imgView.setTouchImageLisenter(this);
		}

		imgViewList.add(imgView);

		if (exitBtnLisenter != null) {
			imgView.setExitBtnLisenter(exitBtnLisenter);
		}
	}

	/**
	 * Called by a page when its image has loaded; because getItemPosition always returns
	 * POSITION_NONE, notifyDataSetChanged makes the pager rebuild its pages.
	 */
	@Override
	public void loadImgEnded() {
		if (imgPagerAdapter != null) {
			imgPagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Loads a page at most once until it is recycled; out-of-range positions, such as pos - 1 at 0
	 * or pos + 1 at the end, are ignored.
	 */
	void viewPagerImg(int pos) {
		if (pos >= 0 && pos < imgList.length) {
			String img_id = imgList[pos];
			if (!setImgList.get(pos)) {
				setImgList.set(pos, true);
				imgViewList.get(pos).setImgView(img_id, imgUtil, minImgUtil);
			}
		}
	}

	/**
	 * Keeps at most three pages loaded: the target after 30 ms and its neighbours after 300 ms,
	 * while all other pages are recycled at once and flagged for reload. For example, pos 4 of 10
	 * loads 4, then 3 and 5, and recycles 0 to 2 and 6 to 9.
	 */
	void getPagerImg(final int pos) {

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				viewPagerImg(pos);
			}
		}, 30);

		// At pos 0 no neighbour is loaded here, so page 1 waits until it is selected.
		if (pos != 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					viewPagerImg(pos - 1);
					viewPagerImg(pos + 1);
				}
			}, 300);
		}

		// 回收不需要的图片资源
		for (int i = 0; i < imgViewList.size(); i++) {
			if (i != pos && i != pos - 1 && i != pos + 1) {
				imgViewList.get(i).recycle();
				setImgList.set(i, false);
			}
		}

		showPno(pos);
	}

	class MyListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			MyLog.e("-------------", "onPageScrollStateChanged-当前是第" + state
					+ "页");
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			MyLog.e("-------------", "onPageScrolled-当前是第" + position + "页");

			// Interception follows the page being scrolled: a page reporting getNeedFocus keeps
			// the touches, otherwise swipes change pages.
			if (imgViewList.get(position).getNeedFocus()) {
				noFocusScroll();
			} else {
				focusScroll();
			}
		}

		@Override
		public void onPageSelected(final int position) {
			MyLog.e(tag, "onPageSelected-移動到了第" + position + "页");

			// After 50 ms, loads around the new page and resets the zoom of the page where the
			// touch began, unless lastPagerNo is -1.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getPagerImg(position);

					if (lastPagerNo >= 0) {
						imgViewList.get(lastPagerNo).resetImgView(); // 还原图片显示比例
					}
				}
			}, 50);

			if (imgViewList.get(position).getNeedFocus()) {
				noFocusScroll();
			} else {
				focusScroll();
			}
		}
	}

	/**
	 * Hands the prebuilt views to the pager; each view is its own key object, which is why
	 * isViewFromObject compares identity.
	 */
	private class ImgPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imgViewList.size();
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			((ViewPager) collection).addView(imgViewList.get(position), 0);
			return imgViewList.get(position);
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

	}

	OnTouchListener stopHuadongLisenter = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};

	boolean bInited = false;
}
