/*
 * Arranges images in a fixed number of vertical columns, scaling each image to the column width
 * and putting it in whichever column is currently shortest. initColumnNum builds the column
 * layouts and their height counters. setImgsList may narrow the column count, loads the bitmaps
 * into slots that share indexes with the ids, and calls refreshImgView. refreshImgView rebuilds
 * the columns through initColumnNum and places every loaded image again, in list order. Bitmaps
 * that arrive late go through LoadImageCallback, which runs a full refresh only while the id list
 * is unchanged.
 */
package selnotia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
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
 *   显示一组图片的控件，
 *   内部的 ImageView 是 ImageViewComm 直接包含了图片信息的，适用于以 WaterFallLayout形式显示大量图片的情况，
 *   每张图片放入当前总高度最小的一列
 */
public class ImagesWaterFallFlowLayout extends LinearLayout {

	static public String tag = "ImagesWaterFallFlowLayout-TAG";
	List<String> imgIds = null;
	List<Bitmap> imgBmps = new ArrayList<Bitmap>();
	List<ImageViewComm> imgViews = new ArrayList<ImageViewComm>();
	Context context = null;
	LinearLayout.LayoutParams imgParam = null;
	LinearLayout.LayoutParams inputAreaParam;
	LinearLayout nowInputArea = null;
	ScreenUtil screenUtil = null;
	CommCutImgUtil imgUtil = null;
	int MIN_WIDTH = 100;
	int MIN_HEIGHT = 100;
	int senseHeith = 10;
	int minWidth = 0;
	int minHeight = 0;
	int MARGIN = 6;
	LinearLayout.LayoutParams defaultImgParam;
	ImageViewComm defaultImgView;
	Activity mActivity = null;
	int screenW = 0;
	/**
	 * sumHArray holds the pixel height of each column so far, with the same indexes as inputAreas.
	 */
	int[] sumHArray = null;
	LinearLayout[] inputAreas = null; // 内部的 LinearLayout 列数依据传入的图片集合而定
	boolean columnAutoFit = false; // 列数自适应，如列数设定为6，但是图片集合为 3， 则使用3列，
	/**
	 * columnNum is overwritten in place by auto-fit, so a later, longer list keeps the reduced
	 * count.
	 */
	int columnNum = 0;
	int defaultColumnNum = 2;

	public ImagesWaterFallFlowLayout(Context context) {
		super(context);
		init(context);
	}

	public ImagesWaterFallFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		// Attribute index 0 gives the column count and index 1 the auto-fit flag. With the
		// one-argument constructor, columnNum stays 0 until setImgsList calls initColumnNum, which
		// turns it into the default of 2.
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ImagesWaterFallFlowLayout);
		columnNum = arr.getInteger(0, defaultColumnNum);
		columnAutoFit = arr.getBoolean(1, false);
		// screenW is still 0 at this point, so the placeholder size is 0×0 until setImgsList reads
		// the screen width and this runs again.
		initColumnNum(columnNum);
	}

	/**
	 * Any count of zero or less falls back to 2. It resets the heights and detaches the images
	 * from the old columns so they can be added again. It then replaces all children with
	 * columnNum new vertical columns.
	 */
	public void initColumnNum(int columnNum) {
		this.columnNum = columnNum;
		this.columnNum = this.columnNum <= 0 ? defaultColumnNum : this.columnNum;
		this.sumHArray = new int[this.columnNum];

		if (this.inputAreas != null) {
			for (int i = 0; i < this.inputAreas.length; i++) {
				this.inputAreas[i].removeAllViews();
			}
		}

		this.inputAreas = new LinearLayout[this.columnNum];

		// Every column gets weight 1, so in a horizontal orientation they share the width equally.
		inputAreaParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);

		// The placeholder is a square one column wide, for example 1080 / 3 = 360 px.
		defaultImgParam = new LayoutParams(this.screenW / this.columnNum, this.screenW / this.columnNum);
		defaultImgParam.setMargins(MARGIN, 0, MARGIN, MARGIN);

		removeAllViews();

		for (int i = 0; i < sumHArray.length; i++) {
			sumHArray[i] = 0;
			inputAreas[i] = new LinearLayout(context);
			inputAreas[i].setOrientation(VERTICAL);
			addView(inputAreas[i], inputAreaParam);
		}
	}

	void init(Context context) {
		this.context = context;
		screenUtil = new ScreenUtil(context);
		imgUtil = new CommCutImgUtil(context, 200, 200);
		minWidth = screenUtil.dip(MIN_WIDTH);
		minHeight = screenUtil.dip(MIN_HEIGHT);
		defaultImgView = new ImageViewComm(context);
		defaultImgView.setImageResource(R.drawable.shop_service_g_1);
	}

	public void setImgsList(Activity act, List<String> imgIds) {
		this.mActivity = act;
		this.imgIds = imgIds;

		if (imgIds != null && imgIds.size() > 0) {
			this.screenW = screenUtil.getScreenWidth(this.mActivity);

			// For example, with columnNum 6 and 3 ids, 3 columns are used.
			if (this.columnAutoFit && imgIds.size() < this.columnNum) {
				this.columnNum = imgIds.size();
			}

			initColumnNum(this.columnNum);

			this.imgBmps.clear();
			this.imgViews.clear();

			for (int i = 0; i < imgIds.size(); i++) {
				imgBmps.add(null);
				imgViews.add(null);
			}

			for (int i = 0; i < imgIds.size(); i++) {
				String imgId = imgIds.get(i);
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
			removeAllViews();
		}

	}

	/**
	 * Scans from column 0 and keeps the first minimum it finds, so ties go to the lowest index;
	 * with all heights 0, images fill columns 0, 1, ... in turn.
	 */
	int getInputArea() {
		int iMinPos = 0;
		int minH = this.sumHArray[0];

		for (int i = 1; i < this.columnNum; i++) {
			if (this.sumHArray[i] < minH) {
				iMinPos = i;
				minH = this.sumHArray[i];
			}
		}

		return iMinPos;
	}

	void refreshImgView() {
		initColumnNum(this.columnNum);

		int iPos = 0;

		for (int i = 0; i < this.imgIds.size(); i++) {
			Bitmap bm = this.imgBmps.get(i);
			LinearLayout inputArea = null;
			String imgId = this.imgIds.get(i);

			// An entry with no id never loads, so it is skipped.
			if (bm == null && (imgId == null || imgId.equals("0"))) {
				continue;
			}

			// The first entry still loading gets a placeholder in the shortest column and the loop
			// stops there; later images wait for the next refresh.
			if (bm == null) {
				iPos = getInputArea();
				inputArea = inputAreas[iPos];
				this.sumHArray[iPos] += this.screenW / this.columnNum + MARGIN;

				defaultImgView = new ImageViewComm(context);
				defaultImgView.setImageResource(R.drawable.shop_service_g_1);
				inputArea.addView(defaultImgView, defaultImgParam);

				break;
			}

			// For example, with screenW 1080 and 2 columns, dstW is 540; an 800×600 bitmap gets
			// dstH 405, and its column grows by 411.
			int dstW = (int) (this.screenW / this.columnNum);
			int dstH = getFitHeight(bm.getWidth(), bm.getHeight(), dstW);

			iPos = getInputArea();

			MyLog.d(tag, i + " minPos:" + iPos);

			// Builds a log line listing every column height, for debugging only.
			String str = "";

			for (int ii = 0; ii < sumHArray.length; ii++) {
				str += ("  " + sumHArray[ii]);
			}

			MyLog.d(tag, "hArr:" + str);

			inputArea = inputAreas[iPos];
			this.sumHArray[iPos] += dstH + MARGIN;

			imgParam = new LinearLayout.LayoutParams(dstW, dstH);
			// There is no top margin, only a bottom one, which matches the dstH + MARGIN added to
			// the column height.
			imgParam.setMargins(MARGIN, 0, MARGIN, MARGIN);
			inputArea.addView(this.imgViews.get(i), imgParam);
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
		List<String> ids = imgIds;

		public LoadImageCallback(int iPos) {
			this.iPos = iPos;
		}

		public void loadedImage(Bitmap bm) {

			// The list is compared by reference, so results meant for a list that has since been
			// replaced are dropped.
			if (ids == imgIds && iPos >= 0 && iPos < imgIds.size() && bm != null) {
				imgBmps.set(iPos, bm);
				ImageViewComm imgView = new ImageViewComm(context);
				imgView.setImageBitmap(bm);
				imgViews.set(iPos, imgView);
				imgView.setImageInfo(imgIds.get(iPos), true);

				refreshImgView();
			}
		}

	}

}
