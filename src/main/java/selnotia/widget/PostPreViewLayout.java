/*
 * Shows a preview of one forum post. setPostInfo stores the id and getPostInfo requests the post's
 * JSON. The reply is stored in retJson and posted to updateUiHandler, where mUpdateResults either
 * drops it and fetches again (when the id changed in the meantime) or passes it to
 * dealPostInfoResult. That method copies the reply into info, sets up the audio player and calls
 * setWidgetVal, which fills the texts, loads avatar and image through TouxiangUtil and, 50 ms
 * later, grows the view's height. Clicks on the avatar, the name and the kind open activities
 * built from info.
 */
package selnotia.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.basic.UserHomeActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.emoji.CSPost;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LBbsPostInfo;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;

import org.json.JSONObject;

public class PostPreViewLayout extends LinearLayout implements CSShareLayout.CSShareLinsenter {
	
	public static String tag = "PostPreViewLayout-TAG";
	TextView subjectText = null;
	TextView simpleText;
	TextView userText;
	View touxiangView = null;
	View imgView = null;
	AudioPlayLayout audioPlay = null;
	TextView kindText;
	TextView replyNumText;
	
	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	
	String ibg_udid = null;
	String post_id = null;
	long audioLen = 0;
	String audioId;
	String xkind;
	LBbsPostInfo info = new LBbsPostInfo();
	SelnotiaDb db_handler = null;
	TouxiangUtil txUtil = null;
	
	/**
	 * True while a request is in flight; getPostInfo ignores calls until mUpdateResults clears it.
	 */
	boolean bLoading = false;
	/** The post_id that the pending request was made for. */
	String loadingPostId = null;
	JSONObject retJson = null;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * this view; replies and late image results are applied there.
	 */
	final Handler updateUiHandler = new Handler();
	
	public PostPreViewLayout(Context context) {
		super(context);
		init();
	}
	
	public PostPreViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void stopPlay(){
	  if( audioPlay != null ){
	    audioPlay.stopPlay();
	  }
	}
	
	void init(){
		db_handler = new SelnotiaDb(getContext());
		txUtil = new TouxiangUtil(getContext());
		
	    LayoutInflater.from(getContext())
		  .inflate(R.layout.lbbs_post_preview, this, true);
	    subjectText = (TextView)findViewById(R.id.subject);
	    simpleText = (TextView)findViewById(R.id.simple);
	    userText = (TextView)findViewById(R.id.name);
	    kindText = (TextView)findViewById(R.id.kind);
	    replyNumText = (TextView)findViewById(R.id.reply_num);
	    touxiangView = findViewById(R.id.touxiang);
	    imgView = findViewById(R.id.img);
	    audioPlay = (AudioPlayLayout)findViewById(R.id.audio_play);
	    audioPlay.setShareFromCSListener(this);
	    
	    OnClickListener useerPageListener = new OnClickListener(){
					@Override
					public void onClick(View v) {
            MyLog.d(tag , "into userPageListener - onclick");
		      	Intent intent = null;
		      	// Opens UserHomeActivity when the post's uid equals ibg_udid, otherwise
		      	// LbbsUserHomeActivity; both get uid, name and avatar id from info.
		      	if( info.uid.equals(ibg_udid) ){
		      		intent = new Intent(getContext(),UserHomeActivity.class);
		      	}
		      	else {
		      		intent = new Intent(getContext(), LbbsUserHomeActivity.class);
		      	}
		      	intent.putExtra("uid", info.uid);
		      	intent.putExtra("name", info.userName);
		      	intent.putExtra("tx_id", info.txImgId);
		      	getContext().startActivity(intent);
					}
	    	
	    };
	    touxiangView.setOnClickListener(useerPageListener);
	    userText.setOnClickListener(useerPageListener);
	    
	    kindText.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getContext(), LbbsMainCardListActivity.class);
					i.putExtra("kind_id", info.kind_id);
					i.putExtra("kind", info.kind);
					getContext().startActivity(i);
				}
	    	
	    });
	    
	    loading = (LinearLayout)findViewById(R.id.loading);
	    loadText = (TextView)findViewById(R.id.loadText);
	    loadResultView = findViewById(R.id.load_result);
	    retText = (TextView)findViewById(R.id.ret_info);
	    refreshView = findViewById(R.id.refresh);
	    refreshView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getPostInfo();
				}
	    	
	    });
	}
	
	@Override
	public PortalInfo getPortalInfo(){
		// Share data for the audio player's share action, built from post_id and the loaded
		// subject.
		return CSPost.getPortalInfo(post_id , info.subject);
	}
	
	/**
	 * Calling again while a request is pending only records the new id; mUpdateResults sees the
	 * mismatch and fetches again.
	 */
	public void setPostInfo(String post_id){
		this.post_id = post_id;
		getPostInfo();
	}
	
	private void getPostInfo() {
		if( !this.bLoading ){
			this.bLoading = true;
			// Recording which id this request is for lets mUpdateResults recognise a reply that
			// belongs to an older id.
			this.loadingPostId = post_id;
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);
			
			HttpAsyn asyn = new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(R.string.post_info_preview_url,
					new HttpAsynCallback() {
						
						@Override
						public void dealWithData(JSONObject json) {
							retJson = json;
					        updateUiHandler.post(mUpdateResults);
						}
					},new Object[]{"post_id", post_id});
		}
	}

	void getTouxiang(){
		Drawable drawable = null;
		// The avatar is fetched only when txImgId is non-null and not "0". Whatever getTxBmp
		// returns is shown at once, and LoadImageCallback sets the background again if a bitmap
		// arrives later.
		if( info.txImgId != null && !info.txImgId.equals("0") )
			drawable =
			   new MyBitmapDrawable(
				   txUtil.getTxBmp(info.txImgId,
						   new LoadImageCallback(touxiangView)));
		if( drawable != null ){
			touxiangView.setBackgroundDrawable(drawable);
		}
	}
	
	void getImg(){
		Drawable drawable = null;
		MyLog.d(tag , "img_id:" + info.img_id);
		// The view is made visible first and hidden when img_id is null or "0", so a post without
		// an image leaves no blank space.
		imgView.setVisibility(View.VISIBLE);
		if( info.img_id != null && !info.img_id.equals("0") ){
			drawable =
				   new MyBitmapDrawable(
					   txUtil.getTxBmp(info.img_id,
							   new LoadImageCallback(imgView)));
			if( drawable != null ){
				imgView.setBackgroundDrawable(drawable);
			}
		}
		else {
			imgView.setVisibility(View.GONE);
		}
	}
	
	void setWidgetVal(){
	    MyLog.d(tag , "into setWidgetVal");
	    subjectText.setText(""+info.subject);
	    simpleText.setText(""+info.simple);
	    userText.setText(""+info.userName);
	    kindText.setText("#"+info.kind+"#");
	    // Shows reply_num plus subr_num with the suffix 度: 3 replies and 2 sub-replies give "5度".
	    replyNumText.setText((info.replyNum + info.sub_reply_num) + "度");
	    getTouxiang();
	    getImg();
	    (new Handler()).postDelayed(new Runnable(){

			@Override
			public void run() {
				retSetViewH();
			}
	    
	    }, 50);
	}
	
	/**
	 * Runs 50 ms after setWidgetVal so the new content is laid out before it is measured. It only
	 * ever raises the height: a measured 300 with a param of 200 gives 300, while a param of 400
	 * stays 400. WRAP_CONTENT and MATCH_PARENT are negative, so any positive measured height
	 * replaces them.
	 */
	void retSetViewH(){
		int h = ScreenUtil.getViewHeight(this);
		if( this.getLayoutParams() != null ){
			MyLog.d(tag , "h:" + h + " param-h:" + this.getLayoutParams().height);
			this.getLayoutParams().height =
			    (h > this.getLayoutParams().height)?h:this.getLayoutParams().height;
			invalidate();
		}
	}
	
	public class LoadImageCallback implements SelnotiaLoadImageCallback{
		
		View img = null;
		
		public LoadImageCallback(View imgTmp){
			this.img = imgTmp;
		}
		
		@Override
		public void loadedImage(Bitmap bm){
			if( this.img != null ){
				// A null bitmap hides only the post image and leaves an avatar as it is. A real
				// bitmap is applied through updateUiHandler, so the background is set on that
				// handler's thread whichever thread delivers it.
				if( bm == null && this.img.equals(imgView)){
					imgView.setVisibility(View.GONE);
				}
				else if (bm != null) {
					final Drawable bmp = new MyBitmapDrawable(bm);
					updateUiHandler.post(new Runnable(){
						@Override
						public void run() {
							img.setBackgroundDrawable(bmp);
						}
					});
				}
			}
		}
	}
	
	void dealPostInfoResult(){
		JSONObject json = this.retJson;
		try {
			// Fields are copied only when json is non-null and ret is true. getString and getLong
			// throw on missing keys, so the outer catch logs and stops; fields already copied stay
			// in info and setWidgetVal is skipped.
			if( json != null && json.getBoolean("ret") ){
		        info.simple = json.getString("simple");
		        info.kind_id = json.getString("kind_id");
		        info.kind = json.getString("bbs_kind");
		        try{
		        	// subr_num is optional; when it is absent, sub_reply_num keeps its previous
		        	// value.
		        	info.sub_reply_num = json.getLong("subr_num");
		        } catch(Exception ex){}
		        info.replyNum = json.getLong("reply_num");
		        
		        info.subject = json.getString("subject");
		        info.txImgId = json.getString("tx_id");
		        info.uid = json.getString("uid"); //user id
		        info.userName = json.getString("user_name");
		        info.img_id = json.getString("img_id");
		        try{
		        	audioLen = json.getLong("xlen");
		        	audioId = json.getString("xid");
		        	xkind = json.getString("xkind");
		        	// The player shows only for xlen > 0 with xid non-null and not "0". If any of
		        	// the three keys is missing, the exception is printed and the player keeps its
		        	// former visibility.
		        	if( audioLen > 0 && audioId != null && !audioId.equals("0") ){
		        		audioPlay.setAudioInfo(audioId, audioLen);
		        		audioPlay.setVisibility(View.VISIBLE);
		        		audioPlay.setShareFromCSListener(this);
		        	}
		        	else {
		        		audioPlay.setVisibility(View.GONE);
		        	}
		        } catch(Exception ex){
		        	ex.printStackTrace();
		        }
		        setWidgetVal();
		        loading.setVisibility(View.GONE);
			}
			else {
				String tips = "";
				// The server's msg is appended when a reply exists; a reply without msg throws
				// before the error text is set. mUpdateResults hides the spinner afterwards.
				if( json != null )
					tips = "原因:" + json.getString("msg");
				retText.setText("获取帖子失败！" + tips);
				loadResultView.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			MyLog.d(tag, "" + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}
	
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			// If post_id changed after the request began, the reply is dropped and a fetch starts
			// for the current id. bLoading is cleared first because getPostInfo would otherwise
			// ignore the call.
			if( post_id != null && !post_id.equals(loadingPostId) ){
				bLoading = false;
				getPostInfo();
				return;
			}
			dealPostInfoResult();
			bLoading = false;
			loading.setVisibility(View.GONE);
		}
	};
}
