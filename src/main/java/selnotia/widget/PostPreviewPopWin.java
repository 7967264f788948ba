/*
 * Shows a post preview inside MyAlertDialog. The constructor creates a PostPreViewLayout and
 * starts loading the post at once, and showDialog wires the buttons and the back key. Every way of
 * closing the dialog stops the layout's audio. Only the 查看 button also opens the full post in
 * LbbsPostViewActivity, using the id and subject given to the constructor.
 */
package selnotia.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import selnotia.seldefen.R;
import selnotia.lbbs.LbbsPostViewActivity;

public class PostPreviewPopWin {
	public String tag = "PostPreviewPopWin-TAG";
	
	PostPreViewLayout postPreviewLayout = null;
	Context context = null;
	String post_id = null;
	String subject = null;
	PopupWindow popWin = null;
	
	public PostPreviewPopWin(Context context, String post_id, String subject){
		this.context = context;
		postPreviewLayout = new PostPreViewLayout(context);
		this.post_id = post_id;
		this.subject = subject;
		
		postPreviewLayout.setPostInfo(post_id);
	}
	
	public void showDialog(){
		final MyAlertDialog dialog = MyAlertDialog.getInstance(context);
		dialog.setTitle(context.getString(R.string.preview_tips));
		dialog.setView(this.postPreviewLayout);
		dialog.setBtnLisenter("查看", 1, 
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onViewClick();
						postPreviewLayout.stopPlay();
						dialog.dismiss();
					}
			
		}).setBtnLisenter("取消", 4, new View.OnClickListener(){

			@Override
			public void onClick(View v) {
						dialog.dismiss();
						postPreviewLayout.stopPlay();
					}

		}).setOnKeyListener(new DialogInterface.OnKeyListener(){

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean bRet = false;
				// Acts only on the release of a back press that was not cancelled, and returns
				// true just for that event so it is consumed; all other key events fall through to
				// the dialog's default handling.
				if( keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() ){
					postPreviewLayout.stopPlay();
					dialog.dismiss();
					bRet = true;
				}
				return bRet;
			}
			
		});
		dialog.setLeftRightPadding(0);
		dialog.show();
	}
	
	void onViewClick(){
	      Intent intent =
	    		  new Intent(context,
	    				  LbbsPostViewActivity.class);
	      intent.putExtra("post_id", post_id);
	      intent.putExtra("subject", subject);
	      context.startActivity(intent);
	}
	
}
