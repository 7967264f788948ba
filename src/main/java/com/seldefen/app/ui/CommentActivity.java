/*
 * Shows the comments for one goods item taken from the start intent, loads them from the server
 * one page at a time, and lets a logged-in user post a new one. initData uses views found in
 * initViews, so the base class must run setContentView, initViews and initData in that order. The
 * first page is requested from initData and later pages from onScroll; both go through
 * getCommentList, which shares commentPage, totalPage and the bGetReplysing flag. Each page with
 * comments is appended to the shared comments list. A post goes through sendComment, and its reply
 * is applied by CommentSendingRunnable on updateUiHandler, which appends to the same list.
 */
package com.seldefen.app.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seldefen.app.AppConfig;
import com.seldefen.app.AppContext;
import com.seldefen.app.AppException;
import com.seldefen.app.adapter.CommentAdapter;
import com.seldefen.app.api.ApiClient;
import com.seldefen.app.api.HttpRequestCallBack;
import com.seldefen.app.base.BaseActivity;
import com.seldefen.app.bean.Comment;
import com.seldefen.app.bean.Goods;
import com.seldefen.app.bean.JsonResult;
import com.seldefen.app.enums.PostType;
import com.seldefen.app.widget.LoadingDialog;
import com.eltevio.seldefen.widget.PostedWidgetGroup;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

public class CommentActivity extends BaseActivity implements AbsListView.OnScrollListener {
	private AppContext appContext;
	private Goods currGoods;
	private CustomTitleLayout titleLayout;
	private ListView commentListView;
	/**
	 * Both paging and posting append to this list, and the adapter is built on it, so
	 * notifyDataSetChanged is enough to show new rows.
	 */
	public List<Comment> comments;
	private CommentAdapter commentsAdapter;

	private LinearLayout commentButton;

	private PostedWidgetGroup commentGroup;
	private TextView noCommentTip;
	private LoadingDialog commentSendingDialog;

	/**
	 * Next page to request, starting at 1; it is advanced only after a page that returned at least
	 * one comment.
	 */
	int commentPage = 1;
	/**
	 * Replaced by the server's total on each successful reply; onScroll asks for more only while
	 * commentPage <= totalPage, so with 3 pages commentPage reaches 4 and requests stop.
	 */
	int totalPage = 1;

	/**
	 * While true, getCommentList returns without sending a request, so overlapping page loads are
	 * not started; the reply clears it.
	 */
	private boolean bGetReplysing;

	/**
	 * True from the start of a send until its reply or failure; the send button does nothing
	 * meanwhile, so double taps post once.
	 */
	private boolean commentSending= false;
	/**
	 * Posted to by CommentSendingRunnable and also handed to each CommentAdapter.
	 */
	final Handler updateUiHandler = new Handler();

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_comment);
		appContext = getAppContext();
		comments = new ArrayList<Comment>();
	}

	@Override
	protected void initViews() {
		titleLayout = (CustomTitleLayout) findViewById(R.id.comment_custom_title_layout);
		commentListView = (ListView) findViewById(R.id.comment_list);
		commentListView.setOnScrollListener(this);
		commentButton = (LinearLayout) findViewById(R.id.comment_button);
		commentGroup = (PostedWidgetGroup) findViewById(R.id.widget_group);
		TextView commentTip = (TextView) findViewById(R.id.comment_tip_text);
		AppConfig.getInstance().setYouyuanFont(commentTip);

		commentSendingDialog = new LoadingDialog(this);

		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A logged-in user gets the input group shown, focused and the soft keyboard
				// toggled; anyone else is sent to LoginActivity.
				if(appContext.isLogin()){
					commentGroup.setVisibility(View.VISIBLE);
					commentGroup.hideWidget();
					commentGroup.content.setFocusable(true);
					commentGroup.content.setFocusableInTouchMode(true);
					commentGroup.content.requestFocus();
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}else{
					Intent i = new Intent();
					i.setClass(CommentActivity.this, LoginActivity.class);
					startActivity(i);
				}	
			}
		});

		commentGroup.sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(appContext.isLogin()){
					if(!commentSending){
						sendComment(commentGroup.content.getText().toString());
					}                                                                                           
				}else{
					Intent intent = new Intent();
					intent.setClass(CommentActivity.this, LoginActivity.class);
					startActivity(intent);
				}	
			}
		});

	}

	@Override
	protected void initData() {
		titleLayout.setTitleText("全部评论");
		AppConfig.getInstance().setYouyuanFont(titleLayout.getTitleTex());

		noCommentTip = (TextView)findViewById(R.id.no_comment_tip);
		AppConfig.getInstance().setYouyuanFont(noCommentTip);

		Intent intent = getIntent();
		// Both the list and the send requests use this goods item's id, so the intent must carry
		// it.
		currGoods = (Goods)intent.getSerializableExtra("detailStartGoods");
		bGetReplysing = false;
		getCommentList();

	}
	void getCommentList() {
		if(bGetReplysing)
			return;
		bGetReplysing = true;
		HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				super.onSuccess(responseInfo);
				// Cleared before parsing, so a parse failure still lets a later scroll send a new
				// request.
				bGetReplysing = false;
				try {
					LogUtils.d(responseInfo.result);
					JsonResult jResult = new JsonResult(responseInfo.result);
					if( jResult.isSuccess() ){
						totalPage = jResult.getTotalPage();
						List<Comment> tmpList = Comment.parseCommentList(jResult.getResultArray());
						// An empty page leaves the no-comment tip as it is and does not advance
						// commentPage.
						if( tmpList.size() > 0 ) {
							noCommentTip.setVisibility(View.GONE);
							comments.addAll(tmpList);
							// The adapter is created only on the first page with data, and only
							// then is the list made visible.
							if( commentsAdapter == null ){
								commentsAdapter = new CommentAdapter(CommentActivity.this, comments,updateUiHandler);
								commentListView.setAdapter(commentsAdapter);
								commentListView.setVisibility(View.VISIBLE);
							}else{
								// keep the scroll position while the list is refreshed
								Parcelable p = commentListView.onSaveInstanceState();
								commentsAdapter.notifyDataSetChanged();
								commentListView.onRestoreInstanceState(p);
							}
							++commentPage;
						}
					}else{
						String msg = "获取评论列表失败！ 原因："+jResult.getMessage();
						LogUtils.e(msg);
					}
				} catch (AppException e) {
					LogUtils.e(e.toString());
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(WHttpException error, String msg) {
				// A failed request leaves commentPage unchanged, so the next scroll to the end
				// asks for the same page again.
				bGetReplysing = false;
			}
		};
		ApiClient.getComments(appContext, callBack, commentPage, currGoods.getId(), PostType.GOODS);
	}
	private void sendComment(String commentContent) {
		HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				super.onSuccess(responseInfo);
				try {
					// Flag and dialog are reset before parsing, so a parse error cannot leave
					// sending blocked.
					commentSending = false;
					commentSendingDialog.closeDlg();
					JsonResult jsonResult = new JsonResult(responseInfo.result);
					// The reply is applied by CommentSendingRunnable on updateUiHandler.
					updateUiHandler.post( new CommentSendingRunnable(jsonResult) );
				} catch (AppException e) {
					LogUtils.e(e.toString());
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(WHttpException error, String msg) {
				commentSending = false;
				commentSendingDialog.closeDlg();
			}
		};
		// Set before the request goes out so taps that arrive during the request are ignored.
		commentSending=true;
		commentSendingDialog.showDlg("正在发送...");
		appContext.getLoginUser().getName();
		ApiClient.sendComment(appContext, callBack, currGoods.getId(), PostType.GOODS, commentContent);
	}


	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) {

	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads more only when the last item is visible, the list is not empty, and the next page
		// to read is one of the server's pages.
		if( firstVisibleItem+visibleItemCount == totalItemCount && totalItemCount!=0 ){
			if( commentPage <= totalPage ){
				// Example: 10 first visible plus 5 visible equals 15 total, so the last row is
				// showing and the next page is requested.
				getCommentList();
			}
		}
	}
	/**
	 * Applies a send reply: on success it clears and hides the input, hides the keyboard and
	 * appends the returned comment; on failure it shows the server message.
	 */
	public class CommentSendingRunnable implements Runnable {
		private JsonResult jResult;
		public CommentSendingRunnable(JsonResult j){
			jResult = j;
		}
		@Override
		public void run() {
			if( jResult.isSuccess() ){
				commentGroup.content.setText("");
				commentGroup.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				LogUtils.d(imm.toString());
				imm.hideSoftInputFromWindow(commentGroup.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

				Comment c = Comment.parseComment(jResult.getResultObject());
				comments.add(c);

				// If no page has loaded yet, the posted comment creates the adapter and reveals
				// the list.
				if( commentsAdapter == null ){
					commentsAdapter = new CommentAdapter(CommentActivity.this, comments,updateUiHandler);
					commentListView.setAdapter(commentsAdapter);
					commentListView.setVisibility(View.VISIBLE);
				}else{
					commentsAdapter.notifyDataSetChanged();
				}

				// The position just past any header views is the first row of the list, so this
				// scrolls to the top.
				int lastPos = commentListView.getHeaderViewsCount();
				commentListView.setSelection( lastPos );
			}else{
				// An empty string is shown when the server gives no message, so the toast never
				// contains "null".
				String s = "";
				if( jResult.getMessage() != null )
					s = jResult.getMessage();
				showToast("发言失败: " + s);
			}

		}

	}
}
