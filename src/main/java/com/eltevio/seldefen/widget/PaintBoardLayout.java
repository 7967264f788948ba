/*
 * Drawing-board panel that inflates its layout, wires tool buttons, and drives the one Paint
 * object owned by the PaintBoardView. The eraser, emboss, watercolour-blur and SRC_ATOP tools are
 * exclusive modes on that shared Paint: clearOld resets button highlights and restores any colour
 * saved by the eraser, and clearOldParam strips xfermode, alpha and mask filter before the new
 * mode is applied. Confirming requires drawn content and goes through the save/upload path, whose
 * JSON result dealWithUploadResult reports through PaintBoardLisenter. Cancelling asks for
 * confirmation only when something has been drawn.
 */
package com.eltevio.seldefen.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import selnotia.seldefen.R;

import java.io.File;

import org.json.JSONObject;

public class PaintBoardLayout extends RelativeLayout implements ColorPickerDialog.OnColorChangedListener,BgColorDialog.BgColorLisenter{
	
	static public String tag = "PaintBoardLayout-TAG";
	static public String IMG_SAVE_PATH = "img_huaban";
	
	Context context = null;
	View rootView = null;	
	Button srcTopBtn = null;
	View backColorBtn = null;
	PaintBoardView paintBoardView = null;
	LoadingDialog loadingDialog = null;
	
	private MaskFilter  mEmboss;
	private MaskFilter  mBlur;
	/**
	 * Single SRC_ATOP instance; both its toggle listener and colorChanged compare it with the
	 * Paint's current xfermode via equals to tell whether this mode is active.
	 */
	PorterDuffXfermode mXfer;  
	
	Paint mPaint = null;
	/**
	 * True while the eraser is active; oldColor then holds the colour to restore when another tool
	 * is chosen.
	 */
	boolean bIsClearNow = false;	
	String ibg_udid = null;
	PaintBoardLisenter lisenter = null;
	String img_id = null;
	Button colorBtn;	
	Button eraseBtn;	
	Button fudiaoBtn;	
	Button shuicaiBtn;	
	Button okBtn;	
	Button clearAllBtn;	
	Button cancelBtn;	
	/**
	 * The four mode buttons whose text clearOld resets; colorBtn is left out so its text keeps
	 * showing the chosen colour.
	 */
	Button[] opBtns = null;

	int oldColor = 0;
	
	View.OnClickListener colorBgLisenter = new View.OnClickListener() {
		public void onClick(View v) {
			BgColorDialog dialog = BgColorDialog.getInstance(context, PaintBoardView.BACK_COLOR_LIST);
			dialog.setLisenter(PaintBoardLayout.this);
			dialog.show();
		}
	};
	
	View.OnClickListener colorBtnLisenter = new View.OnClickListener() {
		public void onClick(View v) {
			new ColorPickerDialog(context, PaintBoardLayout.this, mPaint.getColor()).show();
		}
	};
	
	/**
	 * Pressing the eraser again while it is active does nothing. Otherwise the order matters:
	 * clearOld undoes an earlier eraser, clearOldParam strips effects, saveOldColor records the
	 * colour and sets the flag, and only then is CLEAR set so strokes remove pixels.
	 */
	View.OnClickListener earseBtnLisenter = new View.OnClickListener() {
		public void onClick(View v) {
			if(!bIsClearNow){
				clearOld();
				clearOldParam();
				saveOldColor();
				mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				showBtnSelected(eraseBtn);
			}			
		}
	};
	
	/**
	 * Toggles emboss: if mEmboss is already the Paint's mask filter, a second press removes it,
	 * and no button stays highlighted because clearOld already reset them all.
	 */
	View.OnClickListener fudiaoBtnLisenter = new View.OnClickListener() {
		public void onClick(View v) {
			clearOld();
			recoverOldColor();
			if(!mEmboss.equals(mPaint.getMaskFilter())){
				clearOldParam();
				mPaint.setMaskFilter(mEmboss);
				showBtnSelected(fudiaoBtn);
			}
			else{
				clearOldParam();
				mPaint.setMaskFilter(null);
			}
		}
	};
	
	/**
	 * Same toggle pattern as emboss, using the blur mask filter.
	 */
	View.OnClickListener shuicaiBtnLisenter = new View.OnClickListener() {
		public void onClick(View v) {	
			clearOld();
			recoverOldColor();
			if(!mBlur.equals(mPaint.getMaskFilter())){
				clearOldParam();
				mPaint.setMaskFilter(mBlur);
				showBtnSelected(shuicaiBtn);
			}
			else{
				clearOldParam();
				mPaint.setMaskFilter(null);
			}
		}
	};
	
	/**
	 * SRC_ATOP draws only where the canvas already has pixels; alpha 0x80 is 128 of 255, roughly
	 * half opacity. A second press returns to plain painting.
	 */
	View.OnClickListener srcTopBtnLisenter = new View.OnClickListener() {
		public void onClick(View v) {
			clearOld();
			recoverOldColor();
			if(!mXfer.equals(mPaint.getXfermode())){
				clearOldParam();
				mPaint.setXfermode(mXfer);
				mPaint.setAlpha(0x80);
				showBtnSelected(srcTopBtn);
			}
			else{
				clearOldParam();
				mPaint.setXfermode(null);
			}
		}
	};
	
	/**
	 * Refuses with a toast until the board reports something painted.
	 */
	View.OnClickListener okBtnLisenter = new View.OnClickListener() {
		public void onClick(View v) {
			if(!paintBoardView.getPainted()){
				Toast.makeText(context, "请触摸屏幕绘制" , Toast.LENGTH_SHORT).show();
			}
			else{		
				savePaintToNetwork();
			}
		}
	};
	
	View.OnClickListener clearBtnLisenter = new View.OnClickListener() {
		public void onClick(View v) {
			paintBoardView.reset();
		}
	};
	
	View.OnClickListener cancelBtnLisenter = new View.OnClickListener() {
		public void onClick(View v) {
			showExitDialog();
		}
	};
	
	/**
	 * Given to the LoadingDialog so it can start the save again.
	 */
	View.OnClickListener refreshLisenter = new View.OnClickListener() {
		public void onClick(View v) {
			savePaintToNetwork();
		}
	};
	
	File uploadFile = null;
	/**
	 * Busy flag that makes uploadImg ignore new requests until mUploadResults has handled the
	 * result and cleared it.
	 */
	boolean bUploadLoading = false;
	JSONObject retImgJson = null;
    /**
     * When run through this handler, mUploadResults processes retImgJson on the handler's thread
     * and only afterwards clears the busy flag.
     */
    final Handler updateUiHandler = new Handler();
    final Runnable mUploadResults = new Runnable() {
        public void run(){
            dealWithUploadResult();
            bUploadLoading = false;
        }
      };
	
	public PaintBoardLayout(Context context){
		super(context);
		init(context);
	}	
	
	public PaintBoardLayout(Context context,AttributeSet set){
		super(context,set);
		init(context);
	}
	
	public PaintBoardLayout(Context context,AttributeSet attrs,int id){
		super(context,attrs,id);
		init(context);
	}
	
	public void setLisenter(PaintBoardLisenter lisenter){
		this.lisenter = lisenter;
	}

	public void recycle(){
		paintBoardView.recycle();
	}
	
	/**
	 * Called back by BgColorDialog; the panel backdrop is then refreshed from the board's current
	 * background resource id.
	 */
	@Override
	public void setBgColor(int color, int rid) {
		paintBoardView.setBgColor(color);
		
		View paintBgView = findViewById(R.id.paint_bg_area);
		paintBgView.setBackgroundResource(paintBoardView.getNowBackColorRid());
	}
		
	/**
	 * Order matters: the layout must be inflated before initButton can find the buttons, and mXfer
	 * and colorBtn must exist before colorChanged runs, because it uses both. The board's layout
	 * params are cast to LinearLayout.LayoutParams, so its parent in the XML must be a
	 * LinearLayout, and its size is fixed to the canvas size.
	 */
	void init(Context ctx){
		context = ctx;		
		loadingDialog = LoadingDialog.getInstance(context, refreshLisenter);
		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.paint_board_layout, this, true);	
		
	    initButton();
	     
	    mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 },
                0.4f, 6, 3.5f);

	    mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
	     
	    mXfer = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

		rootView = findViewById(R.id.root_view);
		paintBoardView = (PaintBoardView)findViewById(R.id.paint_board);
		mPaint = paintBoardView.getPaint();
		
		colorChanged(mPaint.getColor());
		setNowBgColor();
		
		LinearLayout.LayoutParams param = 
				(LinearLayout.LayoutParams) paintBoardView.getLayoutParams();
		if(param == null){
			param = new LinearLayout.LayoutParams(paintBoardView.getCanvasWidth(), paintBoardView.getCanvasHeight());
			paintBoardView.setLayoutParams(param);
		}
		else{
			param.width = paintBoardView.getCanvasWidth();
			param.height = paintBoardView.getCanvasHeight();
		}

		rootView.setFocusable(false);
		rootView.setFocusableInTouchMode(false);		
	}
    
    void setNowBgColor(){   	        		
		View paintBgView = findViewById(R.id.paint_bg_area);
		paintBgView.setBackgroundResource(paintBoardView.getNowBackColorRid());
    }
    
    /**
     * Advances the board to its next background colour and shows it behind the board.
     */
    void getNextBgColor(){
    	paintBoardView.nextBackColor();
    	setNowBgColor();
    }
    
	void initButton(){	
		//获取按钮&设置按钮监听器
		colorBtn = (Button)findViewById(R.id.color_btn);
		eraseBtn = (Button)findViewById(R.id.erase_btn);
		fudiaoBtn = (Button)findViewById(R.id.fudiao_btn);
		shuicaiBtn = (Button)findViewById(R.id.shuicai_btn);
		srcTopBtn = (Button)findViewById(R.id.src_top_btn);
		okBtn = (Button)findViewById(R.id.ok_btn);
		clearAllBtn = (Button)findViewById(R.id.clear_btn);
		cancelBtn = (Button)findViewById(R.id.cancel_btn);
		backColorBtn = findViewById(R.id.color_bg_btn);
		opBtns = new Button[]{eraseBtn,fudiaoBtn,shuicaiBtn,srcTopBtn};
		
		colorBtn.setOnClickListener(colorBtnLisenter);
		eraseBtn.setOnClickListener(earseBtnLisenter);
		fudiaoBtn.setOnClickListener(fudiaoBtnLisenter);
		shuicaiBtn.setOnClickListener(shuicaiBtnLisenter);
		srcTopBtn.setOnClickListener(srcTopBtnLisenter);
		backColorBtn.setOnClickListener(colorBgLisenter);
		okBtn.setOnClickListener(okBtnLisenter);
		clearAllBtn.setOnClickListener(clearBtnLisenter);
		cancelBtn.setOnClickListener(cancelBtnLisenter);
	}
	
	/**
	 * Resets every mode button's text to the normal colour and, if the eraser was active, puts
	 * back the colour saved when it was chosen.
	 */
	void clearOld(){
		for(int i = 0;i < opBtns.length;i++){
			opBtns[i].setTextColor(context.getResources().getColor(R.color.comm_btn_text));
		}
		if(bIsClearNow){
			bIsClearNow = false;
			mPaint.setColor(oldColor);
		}
	}
	
	/**
	 * Alpha 0xFF restores full opacity after the SRC_ATOP tool set it to 0x80.
	 */
	void clearOldParam(){
		mPaint.setXfermode(null);
		mPaint.setAlpha(0xFF);
		mPaint.setMaskFilter(null);
	}
	
	void saveOldColor(){
		oldColor = mPaint.getColor();
		bIsClearNow = true;
	}
	
	void recoverOldColor(){
		if(bIsClearNow){
			bIsClearNow = false;		
			mPaint.setColor(oldColor);
		}
	}

    /**
     * Called by ColorPickerDialog and once from init. setColor replaces the alpha with the new
     * colour's own alpha, so when SRC_ATOP is active the mode is reapplied to bring back half
     * opacity.
     */
    public void colorChanged(int color) {
        mPaint.setColor(color);
        colorBtn.setTextColor(color);
        if(mXfer.equals(mPaint.getXfermode())){
			clearOldParam();
			mPaint.setXfermode(mXfer);
			mPaint.setAlpha(0x80);
			showBtnSelected(srcTopBtn);
		}
    }
    
    public void showBtnSelected(Button btn){
    	if(btn != null){
    		btn.setTextColor(android.graphics.Color.WHITE);
    	}
    }
    
    /**
     * Confirms only when something is drawn. Choosing to leave, or having drawn nothing, reports
     * false with a message and clears the board; with no listener set, nothing happens.
     */
    public void showExitDialog(){
    	if(paintBoardView.getPainted()){
    		AlertDialog dialog = new AlertDialog.Builder(context).
			setTitle("绘制有内容，是否离开？")
			.setNegativeButton("取消", null)
			.setPositiveButton("离开", new DialogInterface.OnClickListener(){				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(lisenter != null){
						lisenter.onPaintCompleted(false, "取消绘画");
						paintBoardView.reset();
					}
				}
			}).create();	    	
	    	dialog.show();
    	}
    	else{
			if(lisenter != null){
				lisenter.onPaintCompleted(false, "取消绘画");
				paintBoardView.reset();
			}
    	}
    }
    
	/**
	 * The bitmap is recycled only after it has been written to a file, and that file is then
	 * handed to uploadImg.
	 */
	void savePaintToNetwork(){
		Bitmap bmp = paintBoardView.getCanvasBmp();
		if(bmp == null){
			Toast.makeText(context, "获取画板图片失败！", Toast.LENGTH_SHORT).show();
		}
		
		File bmpFile = compressImg2TmpFile(bmp);
		if(bmpFile != null){			
			bmp.recycle();
			uploadImg(bmpFile);
		}
	}
	
	/**
	 * The first call sets the busy flag, shows the loading dialog and records the file; calls made
	 * while busy are ignored.
	 */
	void uploadImg(File file){
		if(!bUploadLoading){
			bUploadLoading = true;
			loadingDialog.showLoading();
			uploadFile = file;
		}
	}
	
	/**
	 * Success needs a non-null result with "ret" true. For example, {"ret":true,"img_id":"7"}
	 * deletes the temp file and reports (true, "7"), while {"ret":false,"msg":"x"} shows a failure
	 * toast that includes x. A missing key throws, and the exception is only printed, after the
	 * loading dialog has already closed.
	 */
	void dealWithUploadResult(){
		JSONObject json = retImgJson;
		loadingDialog.closeDialog();
		try{
			if((json != null) && (json.getBoolean("ret"))){
				img_id = json.getString("img_id");	
				Toast.makeText(context, "图片上传成功,图片ID：" + img_id, Toast.LENGTH_SHORT).show();	
				
				if(uploadFile != null && uploadFile.exists()){
					uploadFile.delete();
				}
				
				if(lisenter != null){
					lisenter.onPaintCompleted(true,img_id);
					paintBoardView.reset();
				}
			}
			else{
				String reason = (json != null) ? ("原因：" + json.getString("msg")) : "";
				Toast.makeText(context, "图片上传失败！" + reason, Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	String tmpFileName = null;
	File compressImg2TmpFile(Bitmap tmp){		
		File ret = null;
		return ret;
	}

	/**
	 * bFlag is true with the image id on upload success and false with a message on cancel.
	 */
	public interface PaintBoardLisenter{
		public void onPaintCompleted(boolean bFlag,String msg);
	}
}
