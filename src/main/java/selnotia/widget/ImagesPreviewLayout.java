/*
 * Lays out a list of image ids as rows of thumbnails that all share one height, starting a new row
 * whenever the running row width would pass the screen width. setImgsList resets the bitmap and
 * view lists, which share indexes with the id list. It asks the image utility for each bitmap,
 * keeps any that come back at once, then calls refreshImgView to rebuild every row from scratch.
 * Bitmaps that arrive later go through LoadImageCallback, which fills the same slot and rebuilds
 * again, but only while the id list is still the one it was created for.
 */
package selnotia.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *   类似于 HorizontalScrollView 的显示一组图片的控件，
 *   内部的 ImageView 是 ImageViewComm 直接包含了图片信息的，
 *   适用于图片较多的情况下 显示大量的预览图片，但是只设定了每一行最大宽度为屏幕宽度，
 *   暂时不完善，有瑕疵(多行时中间余留空隙左右两端不齐)，
 */
public class ImagesPreviewLayout extends LinearLayout {

	static public String tag = "ImagesPreviewLayout-TAG";
	/**
	 * imgBmps and imgViews are kept the same length as imgIds, with the same indexes; a null slot
	 * means that image has not loaded yet.
	 */
	List<String> imgIds = null;
	List<Bitmap> imgBmps = new ArrayList<Bitmap>();
	List<ImageViewComm> imgViews = new ArrayList<ImageViewComm>();
	/**
	 * inputAreas holds the row layouts; nowInputArea is the row being filled, and sumW is its
	 * width so far in pixels, margins included.
	 */
	List<LinearLayout> inputAreas = new ArrayList<LinearLayout>();
	Context context = null;
	LinearLayout.LayoutParams imgParam = null;
	LinearLayout.LayoutParams inputAreaParam;
	LinearLayout nowInputArea = null;
	ScreenUtil screenUtil = null;
	CommCutImgUtil imgUtil = null;
	int MIN_WIDTH = 100;
	int MIN_HEIGHT = 100;
	int minWidth = 0;
	int MARGIN = 6;
	LinearLayout.LayoutParams defaultImgParam;
	ImageViewComm defaultImgView;
	Activity mActivity = null;
	int screenW = 0;
	int sumW = 0;

	public ImagesPreviewLayout(Context context) {
		super(context);
		init(context);
	}

	public ImagesPreviewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	void init(Context context) {
		this.context = context;
		screenUtil = new ScreenUtil(context);
		imgUtil = new CommCutImgUtil(context, 200, 200);
		inputAreaParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		minWidth = screenUtil.dip(MIN_WIDTH);
		defaultImgView = new ImageViewComm(context);
		defaultImgView.setImageResource(R.drawable.shop_service_g_1);
		// The placeholder size is converted from dips, but MARGIN goes to setMargins as raw
		// pixels.
		defaultImgParam = new LayoutParams(screenUtil.dip(MIN_WIDTH), screenUtil.dip(MIN_HEIGHT));
		defaultImgParam.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
	}

	public void setImgsList(Activity act, List<String> imgIds) {
		this.mActivity = act;
		this.imgIds = imgIds;

		if (imgIds != null && imgIds.size() > 0) {
			// The screen width is read only for a non-empty list, and refreshImgView compares row
			// widths against it.
			this.screenW = screenUtil.getScreenWidth(this.mActivity);
			this.sumW = 0;
			this.imgBmps.clear();
			this.imgViews.clear();

			// The lists are filled with nulls first so that set(i) works for any index, including
			// callbacks that arrive out of order.
			for (int i = 0; i < imgIds.size(); i++) {
				imgBmps.add(null);
				imgViews.add(null);
			}

			for (int i = 0; i < imgIds.size(); i++) {
				String imgId = imgIds.get(i);
				// Ids that are null or "0" are never requested. A null result leaves the slot
				// empty, and the callback bound to index i fills it later.
				Bitmap bm = imgId == null || imgId.equals("0") ? null : imgUtil.getCommBmp(imgId, new LoadImageCallback(i));

				if (bm != null) {
					ImageViewComm imgView = new ImageViewComm(context);
					imgView.setImageBitmap(bm);
					this.imgViews.set(i, imgView);
					this.imgBmps.set(i, bm);
					imgView.setImageInfo(imgId, true);
				}
			}

			refreshImgView();
		} else {
			// A null or empty list only removes the rows from this layout; the inputAreas list is
			// emptied on the next refresh.
			removeAllViews();
		}

	}

	/**
	 * Appends a fresh row and resets sumW to zero; callers then set sumW to the width of the item
	 * that overflowed.
	 */
	void addNewInputArea() {
		this.nowInputArea = new LinearLayout(this.context);

		addView(nowInputArea, inputAreaParam);
		this.inputAreas.add(nowInputArea);
		this.sumW = 0;
	}

	/**
	 * Images are detached from the old rows before the rows are dropped, because Android refuses
	 * to add a view that still has a parent to a new row.
	 */
	void refreshImgView() {
		for (int i = 0; i < this.inputAreas.size(); i++) {
			this.inputAreas.get(i).removeAllViews();
		}

		this.inputAreas.clear();

		removeAllViews();

		addNewInputArea();

		for (int i = 0; i < this.imgIds.size(); i++) {
			Bitmap bm = this.imgBmps.get(i);
			String imgId = this.imgIds.get(i);

			// An entry with no id never loads, so it is skipped.
			if (bm == null && (imgId == null || imgId.equals("0"))) {
				continue;
			}

			// The first entry still loading gets a placeholder and the loop stops there, so later
			// images stay hidden until that bitmap arrives and triggers another refresh.
			if (bm == null) {
				this.sumW += minWidth + MARGIN * 2;

				if (sumW > screenW) {
					addNewInputArea();
					sumW = minWidth + MARGIN * 2;
				}

				defaultImgView = new ImageViewComm(context);
				defaultImgView.setImageResource(R.drawable.shop_service_g_1);
				nowInputArea.addView(defaultImgView, defaultImgParam);

				break;
			}

			// For example, if dstH is 200 px, a 400×200 bitmap gives dstW 400 and adds 412 to
			// sumW.
			int dstH = screenUtil.dip(MIN_HEIGHT);
			int dstW = getFitWidth(bm.getWidth(), bm.getHeight(), dstH);

			this.sumW += dstW + MARGIN * 2;

			MyLog.d(tag, "i:" + i + "  sumW:" + sumW + " screenW:" + screenW + "   bmp.w:" + bm.getWidth() + " bmp.h:" + bm.getHeight());

			// For example, with screenW 1080 and a row already at 800, adding 412 gives 1212, so a
			// new row starts with sumW 412.
			if (sumW > screenW) {
				addNewInputArea();
				sumW = dstW + MARGIN * 2;
			}

			imgParam = new LinearLayout.LayoutParams(dstW, dstH);
			imgParam.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
			nowInputArea.addView(this.imgViews.get(i), imgParam);
		}
	}

	int getFitHeight(int width, int height, int dstW) {
		return (int) ((double) height / width * dstW);
	}

	int getFitWidth(int width, int height, int dstH) {
		return (int) ((double) width / height * dstH);
	}

	public class LoadImageCallback implements

	SelnotiaLoadImageCallback {

		int iPos = 0;
		/**
		 * The list reference is captured when the callback is built, so after setImgsList receives
		 * a different list object, older callbacks ignore their results. The check compares
		 * references, not contents.
		 */
		List<String> ids = imgIds;

		public LoadImageCallback(int iPos) {
			this.iPos = iPos;
		}

		public void loadedImage(Bitmap bm) {

			if (ids == imgIds && iPos >= 0 && iPos < imgIds.size() && bm != null) {
				imgBmps.set(iPos, bm);
				ImageViewComm imgView = new ImageViewComm(context);
				imgView.setImageBitmap(bm);
				imgViews.set(iPos, imgView);
				imgView.setImageInfo(imgIds.get(iPos), true);

				// Each arriving bitmap rebuilds all rows.
				refreshImgView();
			}
		}

	}

}
