/*
 * Extends TextView with three additions. It reads two custom attributes: a boolean and an image
 * display mode of big or middle. It keeps optional position ranges mapped by index to image ids,
 * so a caller can ask which range a position falls in. It also manages the auto-link mask:
 * whenever text is set while auto-linking is on, a long press offers to copy the whole text to the
 * clipboard through a confirmation dialog. init always ends by limiting links to web URLs.
 */
package com.seldefen.app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.ClipboardManager;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;

import java.util.ArrayList;

public class CommTextView extends TextView{

	public static String tag = "CommTextView-TAG";
	
	/**
	 * Inclusive range [begin, end] that getClickImgPos tests a position against.
	 */
	public static class ImgSec
	{
		public int begin = 0;
		public int end = 0;
		public ImgSec(int s,int e)
		{
			LogUtils.d("ImgSec(" + s + "," + e+ ")");
			begin = s;
			end = e;
		}
	}
	
	Context context = null;
	
	protected boolean mDirectVisitCS = false;
	protected boolean bShowGoodImg = false;
	protected boolean bShowMiddleImg = false;
	protected ArrayList<String> imgIds = null;
	protected ArrayList<ImgSec> imgSecs = null;
	
	
	public CommTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}
	
	public CommTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}
	
	public CommTextView(Context context) {
		this(context,null);
		init(context,null);
	}
	
	
	/**
	 * A null or empty list is ignored and any previously stored pair stays; both lists are kept by
	 * reference and matched by index.
	 */
	public void setImgSpanInfos( ArrayList<String> ids,ArrayList<ImgSec> secs)
	{
		if(ids == null || 0 >= ids.size())
			return;
		
		if(secs == null || 0 >= secs.size())
			return;
			
		imgIds = ids;
		imgSecs = secs;
	}
	
	/**
	 * Returns the index of the first stored range containing x, checking only as many entries as
	 * both lists share; e.g. ranges [0,4] and [5,9] give 1 for x = 5, and -1 for x = 12 or any
	 * negative x.
	 */
	public int getClickImgPos( int x )
	{
		if(imgIds == null || imgSecs == null || x < 0)
			return -1;
		
		for(int i = 0 ; i < imgIds.size() && i < imgSecs.size();i ++)
		{
			if(x >= imgSecs.get(i).begin
					&& x <= imgSecs.get(i).end )
				return i;
		}
		
		return -1;
	}
	
	public boolean getDirectVisitCS()
	{
		return mDirectVisitCS;
	}
	
	public boolean getImgGoodShow()
	{
		return bShowGoodImg;
	}
	
	public void setImgGoodShow(boolean b)
	{
		bShowGoodImg = b;
	}
	
	public boolean getImgMiddleShow()
	{
		return bShowMiddleImg;
	}
	
	public void hideTextImg()
	{
	}
	
	
	/**
	 * Builds the dialog from the context saved by init; the copy button writes the text current
	 * when it is pressed.
	 */
	OnLongClickListener pasteClick = new OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			AlertDialog builder = new AlertDialog.Builder(context).setMessage("是否复制该内容？")
			.setPositiveButton("复制", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which)
				{
					ClipboardManager clipboard = (ClipboardManager)context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(getText());
					
				}
			}).setNegativeButton("取消", null).create();
			builder.show(); 
				
			return true;
		}
	};
	
	@Override
	public void setText(CharSequence text, BufferType type)
	{
		super.setText(text, type);
		
		// The long-press listener is attached only while the auto-link mask is non-zero, and it
		// stays attached afterwards.
		if(getAutoLinkMask() != 0)
		{
			this.setOnLongClickListener(pasteClick);
		}
	}
	
	/**
	 * Mask saved by the first clear call that finds this zero; resetAutoLink restores it.
	 */
	int autoLinkFlag = 0;
	
	public void clearAutoLink()
	{
		if(autoLinkFlag == 0)
			autoLinkFlag = this.getAutoLinkMask();
		this.setAutoLinkMask(0);
	}
	
	/**
	 * Saves the current mask minus phone numbers, then applies web URLs only; e.g. a mask of web
	 * URLs plus phone numbers saves and applies just web URLs.
	 */
	public void clearPhoneLink()
	{
		if(autoLinkFlag == 0)
			autoLinkFlag = this.getAutoLinkMask() & (~Linkify.PHONE_NUMBERS);
		this.setAutoLinkMask(Linkify.WEB_URLS);
	}
	
	public void resetAutoLink()
	{
		this.setAutoLinkMask(autoLinkFlag);
	}
	
	public static final int SHOW_BIG = 1;
	public static final int SHOW_MIDDLE = 2;
	
	void init(Context context,AttributeSet attrs)
	{
		if(attrs != null)
		{
			// Attributes are read by index 0 and 1, so their order in the MyTextView styleable
			// must not change; a missing mode reads as -1 and sets neither image flag.
			TypedArray arr = context.obtainStyledAttributes(attrs,R.styleable.MyTextView);
			mDirectVisitCS = arr.getBoolean(0, false);
			
			{
				int iShowFlag =  arr.getInt(1, -1);
				bShowGoodImg = (iShowFlag == SHOW_BIG);
				bShowMiddleImg = (iShowFlag == SHOW_MIDDLE);
			}
			
			arr.recycle();
		}
		
		this.context = context;
		
		// Runs on every construction, so each instance starts with web URL linking only.
		clearPhoneLink();
		
	}

}
