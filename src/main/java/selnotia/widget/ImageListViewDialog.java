/*
 * A dialog that hosts an ImageListViewLayout to browse a list of images by id, either starting at
 * a given id or at an index. A shake asks the layout to save the current image. The back key and
 * the layout's close click both go through closeDialog, which dismisses the dialog, shuts the
 * layout down, recycles it 100 ms later and stops listening for shakes.
 */
package selnotia.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;

public class ImageListViewDialog extends Dialog implements ShakeSensorUtil.ShakeLisenter{

	public static String tag="ImageListViewDialog-TAG";
	
	/**
	 * Screen size is shared by all instances and measured once, from the first Activity context,
	 * while both values are still zero or less.
	 */
	public static int sw=0;
	public static int sh=0;

	ImageListViewLayout imgViewLayout=null;
	public ImageListViewDialog(Context context){
		super(context);
		this.context=context;
		shakeUtil=new ShakeSensorUtil(context);
		shakeUtil.setShakeLisenter(this);
	}

	ShakeSensorUtil shakeUtil=null;
	/**
	 * Only this constructor creates imgViewLayout, which show(String[],...) and closeDialog need.
	 */
	public ImageListViewDialog(Context context,int theme){
		super(context,theme);
		this.context=context;
		imgViewLayout = new ImageListViewLayout(context);
		setContentView(imgViewLayout);
		shakeUtil=new ShakeSensorUtil(context);
		shakeUtil.setShakeLisenter(this);
		setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog,int keyCode,KeyEvent event){
					boolean bRet=false;
                 // Acts only on a key-up that was not canceled, and consumes it so the default
                 // back handling does not also run.
                 if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
				 {
					  closeDialog();
					 bRet = true;
				 }
				return bRet;
			}
		});

		if(context instanceof Activity){
		  if(sw<=0 && sh<=0){
			sw=ScreenUtil.getScreenWidth((Activity)context);
			sh=ScreenUtil.getScreenHeight((Activity)context);
		  }//end if
		}
		MyLog.d(tag,"sw:"+sw+" sh:"+sh);

	}

	public ImageListViewDialog(Context context,boolean cancelable,OnCancelListener cancelListener){
		super(context,cancelable,cancelListener);
		this.context=context;
		shakeUtil=new ShakeSensorUtil(context);
		shakeUtil.setShakeLisenter(this);
	}
	
	public Context context;
	@Override
	public void shakeNow(){
		MyLog.d(tag,"into shakeNow!");
		if(imgViewLayout!=null){
			imgViewLayout.saveNowImg();
		}
	}

	public void closeDialog(){
		dismiss();
		imgViewLayout.shutDown();

		// The recycling is delayed 100 ms, after dismiss and shutDown.
		new Handler().postDelayed(new Runnable(){
			public void run(){
				imgViewLayout.recycle();
			}
		}, 100);

		shakeUtil.unregistLisenter();
	}
	
	public void show(String[] imgIds,String imgId){
		MyLog.d(tag,"into show-imglist!");
		imgViewLayout.setImgList(imgIds,imgId,new View.OnClickListener(){
			@Override
			public void onClick(View v){
							// Like closeDialog, this click recycles images and
							// unregisters the shake listener.
							ImageListViewDialog.this.closeDialog();
			}
		});
		super.show();
		shakeUtil.registLisenter();
	}

	/**
	 * The second listener re-shows the dialog through show(), which does not register the shake
	 * listener again.
	 */
	public void show(String[] imgIds,int now){
		 MyLog.d(tag,"into show-imglist!");
		imgViewLayout.setImgList(imgIds,now,new View.OnClickListener(){
			@Override
			public void onClick(View v){
							ImageListViewDialog.this.closeDialog();
			}
		}, new View.OnClickListener(){
			@Override
			public void onClick(View v){
				ImageListViewDialog.this.show();
			}
		});
		super.show();
		shakeUtil.registLisenter();
	}

	/**
	 * Unlike the list variants, this shows the dialog without setting images or registering for
	 * shakes.
	 */
	public void show(){
		MyLog.d(tag,"into show!");
		super.show();
	}

}
