/*
 * Shows one forum post with its replies and lets the user reply, edit and delete replies, delete
 * or edit the post, share it and follow the post's kind. The post, its visitor list and the first
 * reply page arrive in one request through viewApi: processResult parses them into fields and
 * caches the raw JSON in kvdb, then updateUi fills the list header, the visitor grid and the reply
 * list. Later reply pages come through replyApi and getReplyList, paged by pno and page_len, and
 * pno becomes -2 once a short page shows there are no more. New replies, edits and sub-replies
 * share one CommReplyDialog, and showDialogId plus the reply* draft fields record which dialog was
 * open so it can be rebuilt after the activity is recreated. Network results are posted back
 * through updateUiHandler, and flags such as bLoading, bReplying and bGetReplysing stop a second
 * request of the same kind while one is in flight.
 */
package selnotia.fromzjtxpost.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.eltevio.seldefen.widget.PaintBoardLayout;

import selnotia.basic.UserLoginActivity;
import selnotia.dbop.SdKeyValueDb;
import selnotia.emoji.CSHistoryCache;
import selnotia.emoji.CSHistoryInfo;
import selnotia.emoji.CSParser;
import selnotia.emoji.CSPost;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.emoji.TextImageParser;
import selnotia.widget.EmojiInputLayout;
import selnotia.fromzjtxpost.adapter.ThemeLbbsReplyAdapter;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.DGCViewActivity;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LBbsPostInfo;
import selnotia.lbbs.LbbsBaseActivity;
import selnotia.lbbs.LbbsFormat;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.lbbs.LbbsPostEditActivity;
import selnotia.lbbs.LbbsPostReplyInfo;
import selnotia.lbbs.LbbsPostSubReplyInfo;
import selnotia.lbbs.LbbsPostVisitorsActivity;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoMemInfo;
import com.seldefen.app.common.BackTask;
import selnotia.util.BbsPostManage;
import selnotia.util.ListViewUtils;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.util.TimeTool;
import selnotia.widget.AudioPlayLayout;
import selnotia.widget.CSShareLayout;
import selnotia.widget.CommEditText;
import selnotia.widget.CommReplyDialog;
import selnotia.widget.CommTextView;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.ShakeSensorUtil;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the post-info response itself through the NetApi.NetApiListener methods preLoad,
 * processResult and updateUi, and drives reply paging through the AbsListView.OnScrollListener
 * methods.
 */
public class ThemeActivity extends LbbsBaseActivity implements 
	CSShareLayout.CSShareLinsenter, AbsListView.OnScrollListener, ShakeSensorUtil.ShakeLisenter,
	NetApi.NetApiListener, PaintBoardLayout.PaintBoardLisenter {

	/**
	 * Key of the nested bundle that onSaveInstanceState writes and fromBundle reads, so the
	 * reply-dialog state sits under one entry of the saved state.
	 */
	public static String BUNDLE_KEY = "ThemeActivity.bundlekey";

	public String tag = "ThemeActivity-TAG";
	
	LinearLayout back;         //返回
	TextView sendPosted;          //发帖
	TextView kindText;             //话题标签
	CommEditText commEditText;	    //回复输入框
	TextView editText;           //修改
	TextView delText;            //删除
	TextView contentText;        //帖子内容
	List<String> imgIdsList;
	String post_id;
	/**
	 * The post being shown. initIntentInfo fills it first from intent extras so the header can
	 * show something at once, and dealPostInfoResult overwrites it when the server answers.
	 */
	LBbsPostInfo info = new LBbsPostInfo();
	/**
	 * True when the post's uid equals the logged-in ibg_udid. Together with kind_pm it decides
	 * whether the edit and delete controls appear and whether replies and sub-replies are marked
	 * as manageable.
	 */
	boolean bManage = false;
	/**
	 * Stays -1 until a post-info response carries "pm". Any value of 0 or more grants the same
	 * rights as being the poster, and while it is negative getPostInfo sends need_pm as "true" so
	 * the server includes it.
	 */
	int kind_pm = -1;
	Drawable nmBmp = null;
	/**
	 * Loaded replies in display order. reInitPos sets it back to null, and it stays null until
	 * dealWithReplysResult parses the next page.
	 */
	List<LbbsPostReplyInfo> replysList = null;
	ThemeLbbsReplyAdapter replysAdapter = null;
	TextView replyNumText;
	LayoutInflater mInflater;
	TextView userText;
	TextView timeText;
	TextView distanceText;
	TextView replyText;
	View kindArea = null;
	ImageView kindLogoView = null;
	TextView subjectText = null;
	View touxiangView = null;
	View replyPostView = null;
	View topAreaView = null;
	ListView listView = null;
	boolean bPullRefresh = false;
	PindaoInfoCacher pindaoCache = null;
	boolean isJiaed = false;
	SdKeyValueDb kvdb = null;
	View addPdView = null;
	/**
	 * Audio attached to the post, read from xid and xlen in the post-info response. showPostInfo
	 * shows the player only when audioLen is above 0 and audioId is neither null nor "0".
	 */
	String audioId = null;
	long audioLen = 0;
	AudioPlayLayout audioPlay = null;
	View audioPlayArea = null;
	CommReplyDialog commReplyDialog = null;
	View visitorMoreView = null;
	LoadingStatusLayout loadingStatus = null;
	String content;
	String subject;
	String kind;
	String xkind;
	String kind_id;
	String loc_addr;
	double gps_lat;
	double gps_lng;
	
	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;

	TouxiangUtil txUtil = null;
	CommCutImgUtil commImgUtil = null;
	CommCutImgUtil commLogoUtil = null;
	NetApi netApi = null;
	NetApi subNetApi = null;
	NetApi viewApi = null;
	NetApi replyApi = null;

	ShakeSensorUtil shakeUtil = null;
	PopupWindow popMenu = null;
	
	View postPopBtn = null;

	View rootView = null;
	/**
	 * Index of the next reply page to fetch, so the request's begin is pno * page_len. It becomes
	 * -2 once a page returns fewer than page_len items or the server reports the post gone, and at
	 * -2 getReplyList returns at once.
	 */
	int pno = 0;
	/**
	 * Page size used by both the first page, which arrives with the post-info request, and every
	 * later reply page.
	 */
	int page_len = 10;
	/**
	 * Number of loaded replies at the moment the latest page request was sent; reInitPos resets it
	 * to 0.
	 */
	int last_item_cnt = 0;;
	/**
	 * Records which reply dialog was opened last: 1 for a new reply, 2 for editing a reply, 3 for
	 * a sub-reply, and 0 before any. It is saved with the instance state so onActivityResult and
	 * fromBundle can restore the matching dialog.
	 */
	int showDialogId = 0;
	/**
	 * Path of the reply-list request used for pages after the first. getReplyListUrl chooses it
	 * from bShowLastReply.
	 */
	String reply_url = null;
	/**
	 * Starts true, so the getReplyListUrl call in init flips it to false and paging starts in the
	 * in-order list; every refreshReplys flips it again.
	 */
	boolean bShowLastReply = true;
	/**
	 * Set true only at the end of the post-info updateUi. Until then showReplyInfo neither
	 * auto-scrolls nor shows reply errors in the footer, because showPostInfo already reports a
	 * failed post load.
	 */
	boolean bGetPostInfoEnd = false;

	ScreenUtil screenUtil = null;

	/**
	 * Share setup built on the first showOnekeyshare call and reused by later calls without being
	 * configured again.
	 */
	OnekeyShare oks = null;
	
	EmojiInputLayout mEmojiInput = null;

	View showImgViewArea = null;
	ImageView showImgView = null;
	
	
	TitleSimpleLayout titleLayout = null;
	
	/**
	 * Both window features must be requested before setContentView, which Android enforces. The
	 * inline reply box, emoji picker, back and post buttons are wired next, then init loads the
	 * post.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		setContentView(R.layout.theme_layout2);
		commEditText=(CommEditText)findViewById(R.id.text);
		mEmojiInput = (EmojiInputLayout) findViewById(R.id.emoji_input);
		
		mEmojiInput.setBackgroundDrawable(getResources().getDrawable(R.drawable.biaoqing_ico));
		// Each picked emoji is inserted at the cursor of the inline reply box through
		// insertEditTextVal.
		mEmojiInput.setListener(new EmojiInputLayout.EmojiInputLayoutListener() {
		    @Override
		    public void onEmojiSelected(String emoji) {
		            insertEditTextVal(emoji);
		        }
		    });
		
		sendBtn = (Button) findViewById(R.id.theme_reply_btn);
		// The inline send button hands the text box content to replyPost, which still takes its
		// audio attachment and the empty-reply check data from commReplyDialog's widget.
		sendBtn.setOnClickListener(new View.OnClickListener() {
		    
		    @Override
		    public void onClick(View v) {
			Toast.makeText(ThemeActivity.this, "回复"+commEditText.getText().toString(), Toast.LENGTH_SHORT).show();
			Log.e("reply_btn:", commEditText.getText().toString());
			replyPost(commEditText.getText().toString());
			
		    }
		});
		
		back = (LinearLayout) findViewById(R.id.theme_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		sendPosted = (TextView) findViewById(R.id.theme_right_title);
		// Opens UploadingPhotosActivity and closes this screen, so going back from there does not
		// return here.
		sendPosted.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ThemeActivity.this, UploadingPhotosActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		init(savedInstanceState);
	}
	
	/**
	 * Builds the network and image helpers, reads the intent and starts loading the post.
	 * onNewIntent calls it again with null, after removing the old header and footer, to rebuild
	 * the screen for a new post.
	 */
	void init(Bundle savedInstanceState) {
		
		netApi = new NetApi(asyn);
		subNetApi = new NetApi(asyn);
		nmBmp = getResources().getDrawable(R.drawable.nm);
		txUtil = new TouxiangUtil(this);
		commImgUtil = new CommCutImgUtil(this, 200, 200);
		commLogoUtil = new CommCutImgUtil(this, 100, 100);
		commLogoUtil.DEFAULT_IMG_RES_ID = R.drawable.default_p_small;
		// Called once here so that bShowLastReply goes from true to false and reply_url starts as
		// the in-order list.
		getReplyListUrl();
		// Must run before any request or cache key is built, since all of them use info.post_id.
		initIntentInfo();
		cacheNetApi = new NetApi(db_handler);
		viewApi = new NetApi(db_handler);
		// viewApi reports back to this activity's processResult and updateUi, while replyApi below
		// reports to replyLisenter, so the two kinds of response are handled apart.
		viewApi.setListener(this);
		viewApi.setProcessDataOnThread(true);
		replyApi = new NetApi(db_handler);
		replyApi.setListener(replyLisenter);
		replyApi.setProcessDataOnThread(true);
		initTitleArea();
		// The first runnable creates pindaoCache, kvdb and screenUtil, and the second depends on
		// them: setWidgetVal reads pindaoCache, setVGridView uses screenUtil and processResult
		// caches into kvdb only once it exists. That is why the two runnables must keep this
		// order.
		new BackTask(new Runnable() {

			@Override
			public void run() {
				commLogoUtil.DEFAULT_IMG = commLogoUtil
						.decodeImageRes(R.drawable.default_p_small);
				pindaoCache=new PindaoInfoCacher(cacheNetApi, db_handler,
						commImgUtil, false, null, null);
				kvdb = new SdKeyValueDb(ThemeActivity.this);
				screenUtil = new ScreenUtil(ThemeActivity.this);
				pindaoCache.setShowToast(false);
				pindaoCache.getPindaoListFromCache();
				saveHistoryCs();
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				// initBodyView must come before initTopView, which adds the header to listView,
				// and both must come before getPostInfo, which returns early while the loading
				// view is null and whose response fills the header widgets.
				initBodyView();
				initOpArea();
				initTopView();
				getPostInfo();
				// On a fresh create the reply request has only just been sent, so replysList is
				// normally still null here and a saved sub-reply target is rebuilt as a
				// placeholder holding only reply_id.
				fromBundle(savedInstanceState);
			}
		}).execute();
		
		// 延迟预先初始化分享组件
		updateUiHandler.postDelayed(new Runnable() {
			
			// After 5000 ms this builds and caches the share setup without showing it, so a later
			// share tap reuses oks. The setup captures info.subject and info.content as they stand
			// at that moment.
			@Override
			public void run() {
				showOnekeyshare(null, false, false);
			}
		}, 5000);
		
		// Because the dialog is created here, the null branch of showCommReplyDialog is skipped
		// afterwards, and this instance does not get the setOnKeyListener and setCancelable calls
		// made in that branch.
		commReplyDialog = new CommReplyDialog(this, R.style.CustomProgressDialog);
		
	}
	
	/**
	 * Rebuilds the post from the JSON that processResult saved under the same key. When nothing is
	 * stored, whatever retJson already holds is parsed instead, and any exception, including a
	 * null kvdb, is swallowed.
	 */
	void getPostInfoFromCache() {
		String str = kvdb.queryOnlyValue(getString(R.string.pindao_post_info_kv_) +info.post_id);
		try {
			  if(str!= null)
			  retJson = new JSONObject(str);
			  dealPostInfoResult(retJson);
			  showEmptyListview();
			  
			
		} catch (Exception e) {
		}
	}
	
	Button sendBtn;
	
	/**
	 * Inserts at the cursor, or appends when the cursor is unset or at the end. For example, with
	 * "ab" and the cursor at 1, inserting "X" gives "aXb"; with the cursor at 2 the code is
	 * appended, giving "abX". Afterwards the cursor is put at the end of the text in both cases.
	 */
	void insertEditTextVal(String code) {
	    if (code == null) {
		return;
	    }
	    int index = commEditText.getSelectionStart();
	    Editable edit = commEditText.getEditableText();//获取EditText的文字
	    if (index < 0 || index >= edit.length() ) {
	        edit.append(code);
	    } else {
	        edit.insert(index, code);//光标所在位置插入文字
	    }

	    //光标定位到文字末尾
	    commEditText.setText(commEditText.getText());

	    Editable spantable = commEditText.getText();
	    index = index + code.length();
	    if (spantable != null) {
	        commEditText.setSelection(spantable.length());}
	}


	
	/**
	 * Finds the reply list and the loading and result views. showPostInfo puts its failure message
	 * into load_result, and the refresh button there repeats the post-info request.
	 */
	void initBodyView() {
		listView = (ListView) findViewById(R.id.list);
		listView.setOnScrollListener(this);
		loading = findViewById(R.id.loading);
		loadText = (TextView) findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPostInfo();
				// Post info is reloaded and the list cleared. The post-info response carries the
				// first reply page and rebuilds the list from 0.
				reInitPos();
			}
		});
	}

	/**
	 * Inflates the post header that sits above the replies and wires its edit, delete, reply and
	 * visitors controls.
	 */
	void initTopView() {
		topAreaView = getLayoutInflater().inflate(R.layout.dgc_post_top_view,
				null);
		
		initAudioPlayWidget();
		// initWidget runs setWidgetVal before delText and editText are looked up below, which is
		// why setWidgetVal null-checks them. Both start hidden here, and only setWidgetVal makes
		// them visible.
		initWidget();
		delText = (TextView) topAreaView.findViewById(R.id.del_post);
		editText = (TextView) topAreaView.findViewById(R.id.edit_post);
		replyText = (TextView) topAreaView.findViewById(R.id.r_post);
		delText.setVisibility(View.GONE);
		editText.setVisibility(View.GONE);
		// The header is added before any adapter is set by updateUi or showEmptyListview, which
		// older ListView versions require.
		listView.addHeaderView(topAreaView);
		editText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hands the current post fields, the audio and the kind to the edit screen.
				// Changes made there reach this screen only through a later reload.
				Intent i = new Intent(ThemeActivity.this, LbbsPostEditActivity.class);
				i.putExtra("post_id", info.post_id);
				i.putExtra("subject", info.subject);
				i.putExtra("content", info.content);
				i.putExtra("uid", info.uid);
				i.putExtra("audio_id", audioId);
				i.putExtra("audio_len", audioLen);
				i.putExtra("kind", kind);
				startActivity(i);
			}
		});
		delText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				delPostDialog();
			}
		});
		replyText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				newReplyDialog();
			}
		});
		visitorMoreView = findViewById(R.id.visitor_more);
		visitorGridView = (GridView) findViewById(R.id.visitor_gridview);
		visitorGridView.setSelector(R.anim.grid_light);
		visitorMoreView.setVisibility(View.GONE);
		
		visitorMoreView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ThemeActivity.this, LbbsPostVisitorsActivity.class);
				i.putExtra("post_id", info.post_id);
				i.putExtra("subject", info.subject);
				startActivity(i);
			}
		});
	}

	/**
	 * Gives listView an empty adapter when there are no replies, so the header and footer still
	 * appear. Any exception here is swallowed.
	 */
	void showEmptyListview() {
		try {
			if (replysList == null || replysList.size() == 0) {
				listView.setAdapter(new ThemeLbbsReplyAdapter(this,
						new ArrayList<LbbsPostReplyInfo>(), updateUiHandler));
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	
	/**
	 * Plays the rotate-in animation when in is true and the rotate-out animation otherwise on
	 * postPopBtn.
	 */
	void showBtnAnim(boolean in) {
		postPopBtn.startAnimation(AnimationUtils.loadAnimation(this, in? R.anim.post_btn_rotate_in:
			R.anim.post_btn_rotate_out));
	}
	
	/**
	 * Shake events are only logged.
	 */
	@Override
	public void shakeNow() {
		MyLog.d(tag, "into shakeNow!");
		
	}

	/**
	 * Restores the reply-dialog draft through the same fromBundle path that init uses.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		fromBundle(savedInstanceState);
	}

	/**
	 * Copies the saved draft text, audio id and audio length back into the reply* fields. Keys
	 * missing from the bundle give the Bundle defaults: 0, null and 0L.
	 */
	void fromBundle(Bundle savedInstanceState) {
		MyLog.d(tag, "into fromBundle");
		if (savedInstanceState != null) {
			Bundle b = savedInstanceState.getBundle(BUNDLE_KEY);
			if (b != null) {
				showDialogId = b.getInt("show_dialog_id");
				replyContent = b.getString("content");
				replyAudioId = b.getString("audioId");
				replyAudioLen = b.getLong("audioLen");

				// Only the sub-reply dialog needs a target reply. It is looked up by reply_id
				// among the loaded replies, and when none matches, a placeholder carrying just
				// that reply_id is used.
				if (showDialogId == 3) {
					String reply_id = b.getString("reply_id");
					if (reply_id != null) {
						if (replysList != null) {
							for (int i = 0; i < replysList.size(); i++) {
								String tmpId = replysList.get(i).reply_id;
								if (tmpId.equals(reply_id)) {
									subReplyToInfo = replysList.get(i);
									MyLog.d(tag, "from savedInstanceState-replyId:" + tmpId);
									break;
								}
							}
						}
						// If subReplyToInfo was already set earlier, the existing object is kept
						// and no placeholder is made.
						if (subReplyToInfo == null) {
							subReplyToInfo = new LbbsPostReplyInfo();
							subReplyToInfo.reply_id = reply_id;
						}

					}
				}
			}
		}
		MyLog.d(tag, "replyContent:" + replyContent + " rAudioId:" + replyAudioId
				+ " rAudioLen:" + replyAudioLen);
	}

	/**
	 * Reuses this activity for a new post. setIntent comes first so that initIntentInfo inside
	 * init reads the new extras, and the header and footer are removed because init adds fresh
	 * ones.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		reInitPos();
		if (listView != null) {
			listView.removeHeaderView(topAreaView);
			listView.removeFooterView(loadingStatus);
		}
		init(null);
	}

	/**
	 * The "simple" extra fills info.content as a preview until the server sends the full content.
	 * Missing long extras default to 0, and missing strings stay null.
	 */
	void initIntentInfo() {
		Intent i = getIntent();
		info.subject = i.getStringExtra("subject");
		info.content = i.getStringExtra("simple");
		info.userName = i.getStringExtra("user_name");
		info.distance = i.getLongExtra("distance", 0);
		info.create_time = i.getLongExtra("create_time", 0);
		info.post_id = i.getStringExtra("post_id");
		info.uid = i.getStringExtra("uid");
		info.txImgId = i.getStringExtra("tx_id");
		// ibg_udid is the logged-in id held by the base activity; checkLogined reloads it from
		// db_handler.
		bManage = info.uid != null && info.uid.equals(ibg_udid);
		info.kind = i.getStringExtra("kind");
		info.kind_id = i.getStringExtra("kind_id");
	}

	/**
	 * Describes this post by id and subject; saveHistoryCs records it in the history cache.
	 */
	@Override
	public PortalInfo getPortalInfo() {
		return CSPost.getPortalInfo(info.post_id, info.subject);
	}

	/**
	 * Turns null into "" so that text views never receive null.
	 */
	String getNullStr(String str) {
		return str == null? "": str;
	}
	
	/**
	 * The title's action button reloads the post just like the refresh button in initBodyView.
	 */
	void initTitleArea() {
		
		titleLayout = (TitleSimpleLayout) findViewById(R.id.title_area);
		titleLayout.setOPListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getPostInfo();
				reInitPos();
			}
		});
		titleLayout.setOPDrawable(R.drawable.dgc_title_refresh_selector);
		titleLayout.setVisiable(true, true);
		titleLayout.setTitle(getString(R.string.dgc_post_title));
	}
	
	
	/**
	 * Sharing goes straight to sharePost, with no dialog of its own.
	 */
	void showShareDialog() {
		sharePost();
	}

	/**
	 * Shows the share panel for all platforms (platform null, not silent), reusing the cached
	 * setup if one exists.
	 */
	void sharePost() {
		showOnekeyshare(null, false, true);
	}

	/**
	 * Initialises ShareSDK on every call, then builds the share setup only when oks is null and
	 * shows it when show is true. Because the whole configuration block is skipped once oks is
	 * set, platform and silent only take effect on the first call.
	 */
	public void showOnekeyshare(String platform, boolean silent, boolean show) {
		ShareSDK.initSDK(this, "YOUR_SHARESDK_APP_KEY");

		OnekeyShare share;
		
		
		if (oks == null) {
			share = new OnekeyShare();
		} else {
			share = oks;
		}
		

		if (oks == null) {
			// The result callbacks log and then post toasts through updateUiHandler, so the toasts
			// are shown from the main thread.
			share.setCallback(new PlatformActionListener() {

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					MyLog.e(tag, "share failed:" + arg2);
					updateUiHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									"分享失败", Toast.LENGTH_SHORT)
									.show();
						}
					});
				}

				@Override
				public void onComplete(Platform arg0, int arg1, HashMap arg2) {
					MyLog.e(tag, "share success");
					updateUiHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									"分享成功", Toast.LENGTH_SHORT)
									.show();
						}
					});
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					MyLog.e(tag, "share cancel");
					updateUiHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									"取消分享", Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
			});
			share.setNotification(R.drawable.ic_launcher,
					getString(R.string.app_name));
			share.setTitle(info.subject);
			// The same post link is used as the title link, the shared URL and the site URL below.
			String postUrl = "http://m.share-host.example/post_view.jsp?id="+info.post_id+"&k="+getString(R.string.ibg_kind);
			share.setTitleUrl(postUrl);
			// 去掉内容中的图片标记
			String simple = info.content.replaceAll("\\[img:[0-9]{1,15}\\]", " ");
			simple = simple.trim();
			// Text shorter than 2 characters after trimming, such as a post that held only an
			// image, gets the app-name suffix added so the share is not empty.
			if (simple.length() < 2) {
				simple += "(分享来自"+getString(R.string.app_name)+")";
			}
			share.setText(simple);

			// Uses the first image id found in contentText and falls back to the app logo id
			// resource when the post has none.
			String imgId = TextImageParser.getFirstImgId(contentText);
			if (imgId == null) {
				imgId = getString(R.string.app_logo_id);
			}
			if (imgId != null) {
				share.setImageUrl("http://img.service-host.example"
						+ "/selnotia_service/comm/comm_img.jsp?id=" + imgId + "&w=100&h=100");
			}
			share.setUrl(postUrl);
			share.setComment(getString(R.string.share_friend_info));
			share.setSite(getString(R.string.app_name));
			share.setSiteUrl(postUrl);

			share.setVenueName(getString(R.string.app_name));
			share.setVenueDescription(getString(R.string.app_desc));
			// The coordinates come from the last getLocInfo call and are 0 if none has run yet.
			share.setLatitude((float) gps_lat);
			share.setLongitude((float) gps_lng);

			share.setSilent(silent);
			if (platform != null) {
				share.setPlatform(platform);
			}

			share.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
				@Override
				public void onShare(Platform platform, Platform.ShareParams paramsToShare) {

				}
			});

			// 添加一个自定义的Logo按钮
			Bitmap logo = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_launcher);
			String label = getResources().getString(R.string.app_name);
			// This local oks hides the field. It captures the instance being built, so the custom
			// button closes this share panel after opening the CSShareLayout dialog.
			final OnekeyShare oks = share;
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CSShareLayout.showDialog(ThemeActivity.this, ThemeActivity.this, null, null);
					oks.finish();
				}
			};

			share.setCustomerLogo(logo, label, listener);

		}
		// Cached so that later calls only show the panel.
		oks = share;
		if (show) {
			share.show(this);
		}

	}
	
	
	
	/**
	 * Adds this post to the front of the history cache, stamped with the current time in epoch
	 * seconds, and forces a save.
	 */
	void saveHistoryCs() {
		CSHistoryCache historyCs = new CSHistoryCache(this.getApplicationContext());
		historyCs.addHeader(
				new CSHistoryInfo(CSParser.parsePortalInfo(getPortalInfo()),
						System.currentTimeMillis() / 1000));
		MyLog.d(tag, "force-save-cs:" + historyCs.forceSaveHistorys());
	}
	
	/**
	 * Switches the follow control between the followed and the follow icon, label and colour.
	 */
	void showAddPdView(boolean isJiaed) {
		View focusView = addPdView.findViewById(R.id.focus);
		TextView focusTextView = (TextView) addPdView.findViewById(R.id.focus_tips);
		
		if (isJiaed) {
			focusView.setBackgroundResource(R.drawable.dgc_pindao_del_icon);
			focusTextView.setText("已关注");
			focusTextView.setTextColor(getResources().getColor(R.drawable.dgc_pindao_jia_gray));
		} else {
			focusView.setBackgroundResource(R.drawable.dgc_pindao_jia_icon);
			focusTextView.setText("关注");
			focusTextView.setTextColor(getResources().getColor(R.drawable.dgc_comm_blue));
		}
	}
	
	/**
	 * Finds the header widgets, adds the loading footer and wires the taps on the poster, the kind
	 * area and the reply count.
	 */
	void initWidget() {
		subjectText = (TextView) topAreaView.findViewById(R.id.subject);
		subjectText.setOnClickListener(viewSubjectDialog);
		contentText = (TextView) topAreaView.findViewById(R.id.content);
		((CommTextView)contentText).setImgGoodShow(true);
		TextPaint tp = subjectText.getPaint();
		tp.setFakeBoldText(true);
		userText = (TextView) topAreaView.findViewById(R.id.name);
		kindArea = topAreaView.findViewById(R.id.kind_area);
		kindLogoView = (ImageView) topAreaView.findViewById(R.id.logo);
		descText = (TextView) topAreaView.findViewById(R.id.desc);
		kindText = (TextView) topAreaView.findViewById(R.id.kind);
		TextPaint ktp = kindText.getPaint();
		if (ktp != null) {
			ktp.setFakeBoldText(true);
		}
		timeText = (TextView) topAreaView.findViewById(R.id.time);
		distanceText = (TextView) topAreaView.findViewById(R.id.distance);
		replyNumText = (TextView) topAreaView.findViewById(R.id.reply_num_tip);
		touxiangView = topAreaView.findViewById(R.id.touxiang);

		// Jumps to the first reply row. Its position equals the header count because headers come
		// first in the list.
		replyNumText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (replysList != null
						&& replysList.size() > 0) {
					listView.setSelection(listView.getHeaderViewsCount());
				}
			}
		});

		addPdView = topAreaView.findViewById(R.id.add_pd);
		addPdView.setOnClickListener(joinListener);
		loadingStatus = new LoadingStatusLayout(ThemeActivity.this);
		// The footer shows paging progress and errors, and a tap on it asks for the next reply
		// page.
		listView.addFooterView(loadingStatus);
		loadingStatus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getReplyList();
			}
		});

		// Opens the poster's home page. Nothing happens until info.uid is known.
		View.OnClickListener userPageListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyLog.d(tag, "into userPageListener - onclick");
				if (info != null && info.uid != null) {
					Intent i = new Intent(ThemeActivity.this,
							LbbsUserHomeActivity.class);
					i.putExtra("uid", info.uid);
					i.putExtra("name", info.userName);
					i.putExtra("tx_id", info.txImgId);
					startActivity(i);
				}
			}
		};
		touxiangView.setOnClickListener(userPageListener);
		userText.setOnClickListener(userPageListener);
		// Opens the card list for the post's kind, using kind_id and kind from info.
		kindArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ThemeActivity.this,
						LbbsMainCardListActivity.class);
				i.putExtra("kind_id", info.kind_id);
				i.putExtra("kind", info.kind);
				startActivity(i);
			}
		});
		// Fills the header from the intent data so that something shows before the server answers;
		// showPostInfo calls it again with the server data.
		setWidgetVal();
	}

	/**
	 * Flips bShowLastReply and picks the matching path: the newest-first reply list when true, the
	 * in-order list when false.
	 */
	void getReplyListUrl() {
		bShowLastReply = ! bShowLastReply;
		reply_url = bShowLastReply? getString(R.string.post_last_replys_url) : getString(R.string.post_replys_url);
	}
	
	/**
	 * Opens the reply dialog preloaded with the saved draft. The button copies the widget's text
	 * and audio into the draft fields before replyPost sends them, so the draft survives if the
	 * send fails.
	 */
	void newReplyDialog() {
		new BackTask(null, new Runnable() {
			
			@Override
			public void run() {
				showCommReplyDialog("post_reply", replyAudioId, replyAudioLen, replyContent).setTitle("参与该话题").setButtonLisenter(1, "发言", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						replyContent = commReplyDialog.getReplyWidget().getText();
						replyAudioId = commReplyDialog.getReplyWidget().getAudioId();
						replyAudioLen = commReplyDialog.getReplyWidget().getAudioLen();
						replyPost(replyContent);
					}
				});
				// Set after the dialog is shown, so a saved state records that a new-reply dialog
				// was open.
				showDialogId = 1;
			}
		}).execute();
	}
	
	/**
	 * Styles one bottom bar button. The area is expected to contain op_logo and op_text views; it
	 * gets the given background, logo, label and click handler.
	 */
	void initOpAreaItem (int areaId, int bgId, int logoId, int textId, View.OnClickListener l) {
		View opView = findViewById (areaId);
		opView.setBackgroundResource (bgId);
		View imgView = opView.findViewById(R.id.op_logo);
		TextView textView = (TextView) opView.findViewById(R.id.op_text);
		imgView.setBackgroundResource(logoId);
		textView.setText(getString (textId));
		opView.setOnClickListener(l);
	}
	
	void initOpArea () {
		initOpAreaItem(R.id.op_reply, R.drawable.dgc_post_op_reply_bg_selector, R.drawable.dgc_post_op_reply_selector,
				R.string.dgc_post_op_reply, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						newReplyDialog();
					}
				});
		// Sorting toggles between newest-first and in-order replies through refreshReplys.
		initOpAreaItem(R.id.op_sort, R.drawable.dgc_post_op_sort_bg_selector, R.drawable.dgc_post_op_sort_selector,
				R.string.dgc_post_op_sort, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						refreshReplys();
					}
				});
		initOpAreaItem(R.id.op_share, R.drawable.dgc_post_op_share_bg_selector, R.drawable.dgc_post_op_share_selector,
				R.string.dgc_post_op_share, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showShareDialog();
					}
				});
		// Closes this screen and opens DGCViewActivity without a transition animation.
		initOpAreaItem(R.id.op_ret, R.drawable.dgc_post_op_ret_bg_selector, R.drawable.dgc_post_op_ret_selector,
				R.string.dgc_post_op_ret, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(ThemeActivity.this, DGCViewActivity.class);
						finish();
						startActivityNoAnim(i);
					}
				});
	}
	
	/**
	 * Each call flips the reply order, tells the user which order is now shown, clears the loaded
	 * replies and asks for page 0 from the new path. For example, from the in-order list it
	 * switches to newest-first and reloads.
	 */
	void refreshReplys() {
		new BackTask(null, new Runnable() {
			
			@Override
			public void run() {
				getReplyListUrl();
				if (bShowLastReply) {
					Toast.makeText(getApplicationContext(), "最新的评论", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "顺序查看评论", Toast.LENGTH_SHORT).show();
				}
				reInitPos();
				getReplyList();
			}
		}).execute();
	}
	
	/**
	 * Reuses the single reply dialog and resets it to the given kind, audio and text, with null
	 * text shown as "". The caller sets the title and button afterwards on the returned dialog.
	 */
	CommReplyDialog showCommReplyDialog (String kind, String audioId, long len, String content) {
		if (commReplyDialog == null) {
			commReplyDialog = new CommReplyDialog(ThemeActivity.this, R.style.CustomProgressDialog);
			commReplyDialog.setOnKeyListener(null);
			commReplyDialog.setCancelable(false);
		}
		String s = content == null? "": content;
		commReplyDialog.setInitInfo(kind, audioId, len, s);
		commReplyDialog.show();
		return commReplyDialog;
	}

	/**
	 * Saves the draft straight from the dialog widget rather than from the reply* fields, so
	 * unsent edits are kept. Without a dialog it saves "", "" and 0.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		MyLog.d(tag, "into onSaveInstanceState");

		Bundle b = new Bundle();
		b.putInt("show_dialog_id", showDialogId);
		String content = commReplyDialog == null? "":commReplyDialog.getReplyWidget().getText();
		String audioId = commReplyDialog == null? "":commReplyDialog.getReplyWidget().getAudioId();
		long l = commReplyDialog == null? 0: commReplyDialog.getReplyWidget().getAudioLen();
		b.putString("content", content);
		b.putString("audioId", audioId);
		b.putLong("audioLen", l);
		MyLog.d(tag, "content:"+content+"\t audioId:"+audioId+"\t audioLen:"+audioLen);
		// The target reply is saved only for the sub-reply dialog, the only one that needs one.
		if (showDialogId == 3 && subReplyToInfo != null) {
			b.putString("reply_id", subReplyToInfo.reply_id);
		}

		outState.putBundle(BUNDLE_KEY, b);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Copies info into the header widgets and decides which management controls and follow state
	 * to show. It is called from initWidget with intent data and again from showPostInfo with
	 * server data.
	 */
	void setWidgetVal() {
		MyLog.d(tag, "into setWidgetVal");
		
		bManage = info.uid != null && info.uid.equals(ibg_udid);
		// The subject is parsed as HTML, with the flag markup for info.label placed in front of
		// it.
		subjectText.setText(Html.fromHtml(
				BbsPostManage.getPostFlagStrAll(info.label) +
				getNullStr(info.subject) ));
		new BackTask(null, new Runnable() {
			
			@Override
			public void run() {

				// The content text is set inside a BackTask runnable rather than directly.
				contentText.setText(getNullStr(info.content));
			
			}
		}).execute();
		userText.setText(getNullStr(info.userName));
		// create_time is in seconds and is scaled to milliseconds for the friendly time text.
		timeText.setText(TimeTool.getFriedlyTimeStr2(info.create_time * 1000));
		info.locAddr = info.locAddr == null? "": info.locAddr;
		distanceText.setText("于:"+info.locAddr);
		// The count is the sum of replies and sub-replies, worked out before the text is appended.
		// For example, 3 and 2 give "5评论", and a total of 0 or less hides the count.
		replyNumText.setText(info.replyNum + info.sub_reply_num + "评论");

		if (info.replyNum + info.sub_reply_num <= 0) {
			replyNumText.setVisibility(View.GONE);
		} else {
			replyNumText.setVisibility(View.VISIBLE);
		}
		kind = info.kind;
		kind = kind == null? "": kind;
		kindText.setText(getNullStr(kind));

		descText.setText(""+info.k_desc);
		Bitmap bmp;
		bmp = commLogoUtil.getBitmapFromImgid(info.k_imgid,
				new LoadImageCallback(kindLogoView));
		if (bmp != null) {
			kindLogoView.setBackgroundDrawable(new MyBitmapDrawable(bmp));
		}
		
		// pindaoCache.isJiaed returns a negative value when this kind is not followed, and 0 or
		// more when it is.
		isJiaed = pindaoCache.isJiaed(kind_id, "huashuo_pd") < 0? false: true;
		showAddPdView(isJiaed);
		
		// The edit and delete controls are only ever shown here, never hidden again.
		if (bManage || kind_pm >= 0) {
			if (editText != null) {
				editText.setVisibility(View.VISIBLE);
			}
			if (delText != null) {
				delText.setVisibility(View.VISIBLE);
			}
		}
		getTouxiang();
	}
	
	/**
	 * Loads the poster's avatar only when there is an image id other than "0". LoadImageCallback
	 * sets the background again once the bitmap has been loaded.
	 */
	void getTouxiang() {
		MyBitmapDrawable drawable = null;
		if (info.txImgId != null && !info.txImgId.equals("0")) {
			drawable = new MyBitmapDrawable (txUtil.getBitmapFromImgid(info.txImgId,
					new LoadImageCallback(touxiangView)));
		}
		if (drawable != null) {
			touxiangView.setBackgroundDrawable(drawable);
		}
	}
	
	void initAudioPlayWidget() {
		audioPlay = (AudioPlayLayout)topAreaView.findViewById(R.id.play_audio);
		audioPlayArea = topAreaView.findViewById(R.id.audio_play_area);
	}

	/**
	 * Request codes above 100 belong to the image upload in the reply dialog. Any other code only
	 * reaches the upload layout in the second block, when the result is OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.d(tag, "onActivityResult: req:"+requestCode+" ret:"+resultCode+" intent:"+data);
		// If the dialog is gone, it is rebuilt from showDialogId (1 new reply, 2 edit, anything
		// else a sub-reply) and refilled from the draft fields. The upload dialog is then reopened
		// if its layout no longer exists.
		if (requestCode > 100) {
			if (commReplyDialog == null) {
				if (showDialogId == 1) {
					newReplyDialog();
				} else if (showDialogId == 2) {
					editReplyDialog(replyContent);
				} else {
					subReplyDialog(subReplyToInfo);
				}
				String s = showDialogId == 3? "sub_reply":"post_reply";
				commReplyDialog.setInitInfo(s, replyAudioId, replyAudioLen, replyContent);
			}
			if (commReplyDialog.getReplyWidget().getImgUploadWidget().getImgUploadLayout() == null) {
				commReplyDialog.getReplyWidget().getImgUploadWidget().showUploadDialog();
			}
		}
		// Forwards OK results, such as a picked image, to the upload layout and shows the upload
		// dialog again.
		if (resultCode == RESULT_OK &&
				commReplyDialog.getReplyWidget().getImgUploadWidget().getImgUploadLayout() != null) {
			commReplyDialog.getReplyWidget().getImgUploadWidget().getImgUploadLayout().onActivityResult(requestCode, resultCode, data);
			commReplyDialog.getReplyWidget().getImgUploadWidget().showUploadDialog();
		}
	}

	/**
	 * Treats the user as logged in only when the stored login_phone equals ibg_udid, which is
	 * reloaded here. Otherwise it offers the login screen and returns false.
	 */
	boolean checkLogined() {
		boolean bRet = true;
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);
		if (udid == null || !udid.equals(ibg_udid)) {
			MyAlertDialog.getInstance(this)
					.setTitle("请先登录帐号")
					.setMessage(
							getResources().getString(
									R.string.not_login_info2)).setBtnLisenter(1, new View.OnClickListener () {

										@Override
										public void onClick(View v) {
											Intent intent = new Intent (
													ThemeActivity.this,
													UserLoginActivity.class);
											// Request code 1 is below the image-upload range, so
											// this result does not trigger the dialog rebuild in
											// onActivityResult.
											startActivityForResult(intent, 1);
										}})
									.setBtnLisenter(4, null).show();

			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * Asks for confirmation before delPost sends the deletion.
	 */
	void delPostDialog() {
		new AlertDialog.Builder(this).setTitle("确定删除帖子吗？")
		.setMessage("删除后将无法恢复！")
		.setPositiveButton("删除", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				delPost();
			}
		})
		.setNegativeButton("取消", null).create().show();
	}

	/**
	 * True while a post-info request is in flight; getPostInfo sets it and updateUi clears it.
	 */
	boolean bLoading = false;
	
	
	/**
	 * Sends the post-info request, which also returns the visitor list and the first page of
	 * page_len replies. It does nothing before initBodyView has run or while a previous request is
	 * still loading.
	 */
	private void getPostInfo() {
		if (loading != null) {
			if (!bLoading) {
				bLoading = true;
				bGetPostInfoEnd = false;
				loading.setVisibility(View.VISIBLE);
				loadResultView.setVisibility(View.GONE);
				// Refreshes the location first, because the request sends the coordinates and
				// address.
				getLocInfo();
				viewApi.postApi(R.string.post_info2_url, new Object[] {
						"post_id", info.post_id,
						"uid", ibg_udid,
						"need_pm", "" + (kind_pm < 0),
						"gps_lng", gps_lng,
						"gps_lat", gps_lat,
						"addr", loc_addr,
						"begin", 0,
						"len", page_len,
						"need_flag", true
				});
				
				
				
			}
		}
	}
	
	
	/**
	 * Only getPostInfoFromCache writes and reads this.
	 */
	JSONObject retJson = null;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the main thread.
	 */
	final Handler updateUiHandler = new Handler();

	@Override
	public void preLoad() {
		
	}

	/**
	 * Caches the raw response under the post's key for getPostInfoFromCache, then parses the post
	 * fields, the visitor list and the first reply page. updateUi shows what was parsed here.
	 */
	@Override
	public boolean processResult(JSONObject json) {
		if (json != null && kvdb != null) kvdb.forceSaveKeyValue(getString(R.string.pindao_post_info_kv_) + info.post_id, json.toString(), "");
		dealPostInfoResult(json);
		processVisitorList(json);
		dealWithReplysResult(json);
		return true;
	}

	/**
	 * Clears the loading state and shows the parsed data in order: header, visitor grid, replies,
	 * then an empty adapter if there are no replies. bGetPostInfoEnd is set last, so showReplyInfo
	 * above still treats this as the initial load.
	 */
	@Override
	public boolean updateUi(JSONObject json) {
		bLoading = false;
		loading.setVisibility(View.GONE);
		showPostInfo(json);
		setVGridView();
		showReplyInfo(json);
		showEmptyListview();
		bGetPostInfoEnd = true;
		return true;
	}
	

	/**
	 * On success it shows or hides the audio player and refreshes the header. On failure it either
	 * closes the screen, when "not_have" is true, or shows the server's "msg" in the result view.
	 */
	void showPostInfo(JSONObject json) {
		try {
			if (json != null && json.getBoolean("ret")) {
				if (audioLen > 0 && audioId != null && !audioId.equals("0")) {
					audioPlay.setAudioInfo(audioId, audioLen);
					audioPlayArea.setVisibility(View.VISIBLE);
					audioPlay.setVisibility(View.VISIBLE);
					audioPlay.setShareFromCSListener(this);
				} else {
					audioPlayArea.setVisibility(View.GONE);
				}
				
				setWidgetVal();
				// On the first page the subject takes focus, which keeps the list at the top.
				if (pno <= 1) {
					subjectText.setFocusable(true);
					subjectText.setFocusableInTouchMode(true);
					subjectText.requestFocus();
				}
			} else {
				
				// For a null json, json.getBoolean throws inside this try, so notHave stays false
				// and the error view is shown without a reason.
				boolean notHave = false;;
				try {
					notHave = json.getBoolean("not_have");
				} catch (Exception e) {
				}
				
				if (notHave) {
					Toast.makeText(this, "帖子不存在", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					String s = json != null? "原因:" + json.getString("msg") : "";
					retText.setText("获取帖子信息失败！" + s);
					loadResultView.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds the reply adapter on the first page and only refreshes it on later pages.
	 */
	void showReplyInfo(JSONObject json) {
		loadingStatus.hideAllView();
		try {
			if (json != null && json.getBoolean("ret")) {
				JSONArray jarr = json.getJSONArray("list");
				if (jarr.length() < page_len) {
					loadingStatus.hideAllView();
				}
				if (replysAdapter == null) {
					replysAdapter = new ThemeLbbsReplyAdapter(this, replysList,
							updateUiHandler);
					listView.setAdapter(replysAdapter);
				} else {
					// The scroll position is saved and restored around the refresh so that
					// appending a page does not move the list.
					Parcelable state = listView.onSaveInstanceState();
					replysAdapter.notifyDataSetChanged();
					listView.onRestoreInstanceState(state);
				}
				// After the initial load, on the first page with at most page_len replies, the
				// list scrolls to the first reply. For example, with 1 header it selects position
				// 1.
				if (bGetPostInfoEnd && pno <= 1 && (replysList == null || replysList.size() <= page_len)) {
					listView.setSelection(listView.getHeaderViewsCount());
				}
			} else {
				boolean not_have = false;
				try {
					not_have = json.getBoolean("not_have");
				} catch (Exception e) {
				}
				// "not_have" stops paging by setting pno to -2. Any other failure shows the
				// server's message in the footer, but only once the post itself has loaded.
				if (json != null && not_have) {
					pno = -2;
					loadingStatus.hideAllView();
				} else {
					String s = json != null ? "原因:" + json.getString("msg") : "";
					if (bGetPostInfoEnd) {
						loadingStatus.showResultView("获取评论列表失败！" + s);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Required fields are read in one block, so a missing one stops the rest of the block while
	 * fields read before it keep their new values. Optional fields sit in their own try blocks so
	 * that their absence does not abort the others.
	 */
	void dealPostInfoResult(JSONObject json) {
		MyLog.d(tag, "json-str:" + json);
		try {
			if (json != null && json.getBoolean("ret")) {
				info.content = json.getString("content");
				info.create_time = json.getLong("create_time");
				info.edit_time = json.getLong("edit_time");
				info.uid = json.getString("uid");
				info.userName = json.getString("user_name");
				try {
					info.kind = json.getString("kind");
				} catch (Exception e) {
					e.printStackTrace();
				}
				info.kind_id = json.getString("kind_id");
				// kind_id is copied out of info because the follow control and setWidgetVal read
				// the field.
				kind_id = info.kind_id;
				info.replyNum = json.getLong("reply_num");
				info.sub_reply_num = json.getLong("subr_num");
				info.subject = json.getString("subject");
				info.txImgId = json.getString("tx_id");
				// Posts without "flag" get label 0.
				info.label = json.has("flag")?json.getInt("flag"): 0;

				// The audio fields are optional. If xlen is missing, audioId and xkind are not
				// read either and keep their previous values.
				try {
					audioLen = json.getLong("xlen");
					audioId = json.getString("xid");
					xkind = json.getString("xkind");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				try {
					info.locAddr = json.getString("addr");
				} catch (Exception e) {
				}
				
				try {
					info.k_desc = json.getString("k_desc");
					info.k_imgid = json.getString("k_imgid");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				try {
					// kind_pm changes only when "pm" is present, so without it the -1 remains and
					// later requests keep asking for it.
					if (json.has("pm")) {
						kind_pm = json.getInt("pm");
					}
					MyLog.d(tag, "kind_pm:"+kind_pm);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				MyLog.d(tag, "kind_pm:"+kind_pm);
				
			}
		} catch (Exception ex) {
			MyLog.d(tag, ""+ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the coordinates and address from the application's shared map. A missing or mistyped
	 * entry throws inside its try, which leaves the previous value in place.
	 */
	void getLocInfo() {
		SelnotiaApplication app = (SelnotiaApplication) getApplication();
		try {
			gps_lng = (Double) app.get("gps_lng");
		} catch (Exception e) {
			MyLog.d(
					tag,
					""
							+ (e != null ? e.getLocalizedMessage()
									: "null"));
		}
		try {
			gps_lat = (Double) app.get("gps_lat");
		} catch (Exception e) {
			MyLog.d(
					tag,
					""
							+ (e != null ? e.getLocalizedMessage()
									: "null"));
		}
		try {
			loc_addr = (String) app.get("loc_addr");
		} catch (Exception e) {
			MyLog.d(
					tag,
					""
							+ (e != null ? e.getLocalizedMessage()
									: "null"));
		}
		// When the coordinates are near zero, for example lng 0.03 and lat 0.05, which sum to 0.08
		// and are under 0.1, the last values stored in db_handler are used. Stored values that are
		// not numeric become 0.
		if (Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1) { // 查询数据库表里的最后时刻的定位
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			double d_lng = MyFormat.isDouble(str_lng) ? Double
					.parseDouble(str_lng) : 0;
			double d_lat = MyFormat.isDouble(str_lat) ? Double
					.parseDouble(str_lat) : 0;
			loc_addr = db_handler.queryOnlyValue("loc_addr");
			if (str_lng != null && str_lat != null) {
				gps_lng = d_lng;
				gps_lat = d_lat;
				// An address that is null, the text "null" or shorter than 3 characters is
				// replaced by the unknown-place text.
				loc_addr = loc_addr == null || loc_addr.equals("null")
						|| loc_addr.length() < 3 ? "未知地点" : loc_addr;

				String s = loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng, 2) + ","
						+ MyFormat.getDoubleScaleVal(d_lat, 2) + ")";
				if (!bCheckLocFlag) {
				}
				bCheckLocFlag = true;
			}
		}
	
		String locInfo = loc_addr == null || loc_addr.equals("null")
				|| loc_addr.length() < 3 ? "未知地点" : loc_addr;

		String s = locInfo + "(" + MyFormat.getDoubleScaleVal(gps_lng, 3) + ","
				+ MyFormat.getDoubleScaleVal(gps_lat, 3) + ")";
	}
	
	/**
	 * Static, so once one instance has fallen back to the stored location the flag stays true for
	 * all instances in the process.
	 */
	static boolean bCheckLocFlag = false;

	/**
	 * Draft of the reply dialog: text, audio id and audio length. They are kept between dialogs,
	 * saved with the instance state and cleared after a successful reply.
	 */
	String replyContent = null;
	String replyAudioId = null;
	long replyAudioLen = 0;
	boolean bReplying = false;
	JSONObject replyJson = null;
	/**
	 * Runs on updateUiHandler. It clears bReplying before the result is handled so the next reply
	 * can be sent.
	 */
	final Runnable mReplyResults = new Runnable() {

		@Override
		public void run() {
			bReplying = false;
			dealWithReplyResult();
		}
	};
	
	//回复帖子
	void replyPost(String content) {
		// Sends a new reply only when the user is logged in and the shared dialog and its widget
		// exist, even when the text comes from the inline box.
		if (checkLogined() && commReplyDialog != null
				&& commReplyDialog.getReplyWidget() != null) {
			// A reply needs either recorded audio (an id that is not null and a length above 0) or
			// text that passes LbbsFormat.checkContent. Otherwise a dialog asks for text or audio.
			if ((commReplyDialog.getReplyWidget().getAudioId() != null && commReplyDialog
					.getReplyWidget().getAudioLen() > 0)
					|| LbbsFormat.checkContent(content)) {
				// Prevents a second send until mReplyResults has run.
				if (!bReplying) {
					bReplying = true;
					getLocInfo();
					HttpAsyn asyn = new HttpAsyn(db_handler);
					asyn.getJsonByPostFunc(R.string.new_reply_plus_url,
							new HttpAsynCallback() {

								@Override
								public void dealWithData(JSONObject json) {
									// Besides handing the result to mReplyResults, the callback
									// calls refreshReplys, which flips the reply order and reloads
									// from page 0.
									replyJson = json;
									updateUiHandler.post(mReplyResults);
									refreshReplys();
								}
							}, new Object[] { "post_id", info.post_id,
									"content", content, "uid", ibg_udid,
									"gps_lng", gps_lng, "gps_lat", gps_lat,
									"addr", loc_addr, "xid",
									commReplyDialog.getReplyWidget()
											.getAudioId(), "xlen",
									commReplyDialog.getReplyWidget()
											.getAudioLen(), "xkind",
									"audio" });
				}
			} else {
				new AlertDialog.Builder(this).setTitle("发言不能为空")
						.setMessage("请输入两个字符以上文字或者一段语音。")
						.setPositiveButton("确定", null).create().show();
			}
		}
	}

	/**
	 * On success it adds the new reply locally without waiting for a reload, updates the count and
	 * clears the draft. On failure it shows the server's "msg".
	 */
	void dealWithReplyResult() {
		JSONObject json = replyJson;
		try {
			if (json != null && json.getBoolean("ret")) {
				commEditText.setText("");
				Toast.makeText(this, "评论成功", Toast.LENGTH_LONG).show();
				// This local info is the new reply; this.info is still the post.
				LbbsPostReplyInfo info = new LbbsPostReplyInfo();
				info.reply_id = json.getString("reply_id");
				info.reply_time = System.currentTimeMillis() / 1000;
				info.content = replyContent;
				info.uid = ibg_udid;
				info.user_name = db_handler.queryOnlyValue("user-name");
				// The new reply is numbered after the current count. For example, a post with 7
				// replies gives layer 8, and replyNum becomes 8.
				info.layer = this.info.replyNum + 1;
				info.post_id = this.info.post_id;
				info.bManage = true;
				info.show_op = false;
				this.info.replyNum += 1;

				info.xid = replyAudioId;
				info.xkind = "audio";
				info.xlen = replyAudioLen;
				info.tx_id = db_handler.queryOnlyValue("user-img-id");
				if (info.tx_id != null && !info.tx_id.equals("0")) {
				}
				
				// By default the list jumps to the first reply row, just after the header.
				int lastPos = listView.getHeaderViewsCount();
				if (replysList == null || replysList.size() == 0) {
					reInitPos();
					getReplyList();
				} else {
					if (bShowLastReply) {
						replysList.add(0, info);
					} else {
						replysList.add(info);
						// In the in-order list the reply is appended and the list jumps to it. For
						// example, with 1 header and 11 replies after the add, lastPos = 11 + 1 -
						// 1 = 11, the last row.
						lastPos = replysList.size() + lastPos - 1;
					}
					replysAdapter.notifyDataSetChanged();
				}
				replyNumText.setText(this.info.replyNum + this.info.sub_reply_num + "评论");
				replyNumText.setVisibility(View.VISIBLE);
				
				// The adapter is set again before the selection is applied.
				listView.setAdapter(replysAdapter);
				
				listView.setSelection(lastPos);
				
				replyContent = "";
				// The draft is reset and the dialog's widget is emptied before the dialog is
				// closed.
				replyAudioId = "0";
				replyAudioLen = 0;
				commReplyDialog.getReplyWidget().setContent("", null, 0);
				commReplyDialog.closeDialog();
			} else {
				Toast.makeText(this,
						"发言失败" + (json != null ? "原因:" + json.getString("msg") : ""),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Forgets the loaded replies and restarts paging at page 0. Because replysAdapter becomes
	 * null, the next showReplyInfo builds a new adapter.
	 */
	void reInitPos() {
		replysList = null;
		replysAdapter = null;
		pno = 0;
		last_item_cnt = 0;
	}

	boolean bGetReplysing = false;
	JSONObject replysJson = null;

	/**
	 * Asks for the next page of replies from reply_url, unless paging has ended (pno -2) or a page
	 * request is already in flight.
	 */
	void getReplyList() {
		if (pno == -2) {
			return;
		}
		if (!bGetReplysing) {
			bGetReplysing = true;
			last_item_cnt = replysList == null? 0: replysList.size();
			loadingStatus.showLoading();
			String url = "http://" + httpUtil.getServerPath() + reply_url;
			MyLog.d(tag, "url:" + url);
			// begin is counted in items. For example, pno 2 with page_len 10 asks for 10 replies
			// starting at 20.
			replyApi.postApi(url,
					new Object[] { "post_id", info.post_id,
							"begin", pno * page_len,
							"len", page_len });
		}
	}

	/**
	 * Handles reply-page responses: processResult parses the page into replysList, and updateUi
	 * shows it and clears bGetReplysing so the next page can be requested.
	 */
	NetApi.NetApiListener replyLisenter = new NetApi.NetApiListener() {

		@Override
		public boolean updateUi(JSONObject json) {
			showReplyInfo(json);
			showEmptyListview();
			bGetReplysing = false;
			return false;
		}

		@Override
		public boolean processResult(JSONObject json) {
			dealWithReplysResult(json);
			return false;
		}

		@Override
		public void preLoad() {
		}
	};

	/**
	 * Appends the page's replies to replysList and moves pno on. A response without "ret" or
	 * "list" changes nothing, including pno.
	 */
	void dealWithReplysResult(JSONObject json) {
		try {
			if (json != null && json.getBoolean("ret") && json.has("list")) {
				JSONArray jarr = json.getJSONArray("list");
				if (replysList == null) {
					replysList = new ArrayList<LbbsPostReplyInfo>();
				}
				for (int i = 0; i < jarr.length(); i++) {

					JSONObject tmp = jarr.getJSONObject(i);
					LbbsPostReplyInfo info = new LbbsPostReplyInfo();
					info.content = tmp.getString("content");
					info.reply_time = tmp.getLong("reply_time");
					
					info.edit_time = tmp.getLong("edit_time");
					info.post_id = this.info.post_id;
					info.reply_id = tmp.getString("reply_id");
					info.uid = tmp.getString("uid");
					info.user_name = tmp.getString("user_name");
					int iLayer = tmp.getInt("layer");
					// When the server sends layer 0, the reply is numbered by its position. For
					// example, the 4th reply in the list gets 3 + 1 = 4.
					info.layer = iLayer == 0? replysList.size() + 1: iLayer;
					info.bManage = info.uid != null && info.uid.equals(ibg_udid);
					// Replies can be managed by their own author (bManage) or, through
					// bParentManage, by the poster or anyone with kind_pm of 0 or more.
					info.bParentManage = bManage || (kind_pm >= 0);
					
					// The avatar and audio fields are optional. A missing one skips the fields
					// after it but keeps the reply.
					try {
						info.tx_id = tmp.getString("tx_id");
						info.xid = tmp.getString("xid");
						info.xlen = tmp.getLong("xlen");
						info.xkind = tmp.getString("xkind");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					getReplySubReplytList(info, tmp);
					replysList.add(info);
				}
				
				// A full page means there may be more, so pno advances. For example, 10 items with
				// page_len 10 move pno from 0 to 1, while 4 items set it to -2 and end paging.
				if (jarr.length() < page_len) {
					pno = -2;
				} else {
					pno ++;
				}

			}

		} catch (Exception ex) {
			// Clears the in-flight flag so that a page which failed to parse does not block
			// further requests.
			bGetReplysing = false;
			MyLog.d(tag, "" + ex.getMessage());
			ex.printStackTrace();
		}
	}


	JSONObject retDelJson = null;
	/**
	 * Runs on updateUiHandler after the delete request answers, then lets another delete be sent.
	 */
	final Runnable mDelPostResults = new Runnable() {
		public void run() {
			dealWithDelPostResult();
			bDelLoading = false;
		}
	};
	boolean bDelLoading = false;

	/**
	 * Deletes the post, sending the poster's uid, once the user is logged in and no delete is
	 * already pending.
	 */
	void delPost() {
		if (checkLogined() && !bDelLoading) {
			bDelLoading = true;
			HttpAsyn asyn = new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(R.string.del_post_url, new HttpAsynCallback() {

				@Override
				public void dealWithData(JSONObject json) {
					retDelJson = json;
					updateUiHandler.post(mDelPostResults);
				}
			}, new Object[] { "post_id", info.post_id, "uid", info.uid });
		}
	}

	/**
	 * On success the screen closes; on failure the server's "msg" is shown.
	 */
	void dealWithDelPostResult() {
		JSONObject json = retDelJson;
		try {
			if (json != null && json.getBoolean("ret")) {
				Toast.makeText(this, "删帖成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(this,
						"删帖失败" + (json != null ? "原因:" + json.getString("msg") : ""),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The reply being edited or deleted. MyEditReplyListener or MyDelReplyListener sets it before
	 * the dialog opens, and the edit and delete requests and their result handlers read it.
	 */
	LbbsPostReplyInfo replyInfo = null;

	/**
	 * Opens the shared dialog for editing replyInfo, preloaded with the given text and the draft
	 * audio. The save button copies the widget into the draft before editPostReply sends it.
	 */
	void editReplyDialog(String content) {
		showCommReplyDialog("post_reply", replyAudioId, replyAudioLen, content).setTitle(
				"编辑发言").setButtonLisenter(1, "保存", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				replyContent = commReplyDialog.getReplyWidget().getText();
				replyAudioId = commReplyDialog.getReplyWidget().getAudioId();
				replyAudioLen = commReplyDialog.getReplyWidget().getAudioLen();
				editPostReply();
			}
		});
		showDialogId = 2;
	}

	/**
	 * Uses the same rule as replyPost, audio or valid text, and sends replyInfo's id and uid with
	 * the new content. bEditReplyLoading blocks a second save until the result is handled.
	 */
	void editPostReply() {
		if ((commReplyDialog.getReplyWidget().getAudioId() != null && commReplyDialog
				.getReplyWidget().getAudioLen() > 0)
				|| LbbsFormat.checkContent(replyContent)) {
			if (!bEditReplyLoading) {
				bEditReplyLoading = true;
				HttpAsyn asyn = new HttpAsyn(db_handler);
				asyn.getJsonByPostFunc(R.string.edit_post_reply_plus_url,
						new HttpAsynCallback() {

							@Override
							public void dealWithData(JSONObject json) {
								jsonEditReply = json;
								updateUiHandler.post(mEditReplyResults);
							}
						}, new Object[] { "reply_id", replyInfo.reply_id,
								"uid", replyInfo.uid, "content", replyContent,
								"xid", replyAudioId, "xlen", replyAudioLen,
								"xkind", "audio" });
			}
		} else {
			new AlertDialog.Builder(this).setTitle("内容不能为空")
					.setMessage("请输入两个字符以上文字或者一段语音。")
					.setPositiveButton("确定", null).create().show();
		}
	}

	final Runnable mEditReplyResults = new Runnable() {
		public void run() {
			dealWithEditReplyResuklt();
			bEditReplyLoading = false;
		}
	};
	boolean bEditReplyLoading = false;

	JSONObject jsonEditReply = null;

	/**
	 * On success it copies the draft into replyInfo in place, refreshes the adapter, clears and
	 * closes the dialog, then recomputes the list's height for the changed row.
	 */
	void dealWithEditReplyResuklt() {
		JSONObject json = jsonEditReply;
		try {
			if (json != null && json.getBoolean("ret")) {
				Toast.makeText(this, "保存修改成功！", Toast.LENGTH_SHORT).show();
				replyInfo.content = replyContent;
				replyInfo.xid = replyAudioId;
				replyInfo.xlen = replyAudioLen;
				replyInfo.xkind = "audio";
				replysAdapter.notifyDataSetChanged();
				commReplyDialog.getReplyWidget().setContent("", null, 0);
				commReplyDialog.closeDialog();
				
				ListViewUtils.setListViewHeightBasedOnChildren(listView);
			} else {
				String s = json != null ? "原因：" + json.getString("msg") : "";
				Toast.makeText(this, "保存修改失败！", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sends the deletion of replyInfo unless a delete is already pending. The result is handled on
	 * updateUiHandler.
	 */
	void delPostReply() {
		if (!bDelReplying) {
			bDelReplying = true;
			HttpAsyn asyn = new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(R.string.del_post_reply_url,
					new HttpAsynCallback() {

						@Override
						public void dealWithData(JSONObject json) {
							delReplyJson = json;
							updateUiHandler.post(mDelReplyResults);
						}
					}, new Object[] { "reply_id", replyInfo.reply_id, "uid",
							replyInfo.uid });
		}
	}

	final Runnable mDelReplyResults = new Runnable() {

		@Override
		public void run() {
			dealWithDelReplyResuklt();
			bDelReplying = false;
		}
	};
	boolean bDelReplying = false;
	JSONObject delReplyJson = null;

	void dealWithDelReplyResuklt() {
		JSONObject json = delReplyJson;
		try {
			if (json != null && json.getBoolean("ret")) {
				Toast.makeText(this, "删除发言成功！", Toast.LENGTH_SHORT).show();
				// The deleted reply is removed from the loaded list as the same object that
				// replyInfo points to.
				replysList.remove(replyInfo);
				replysAdapter.notifyDataSetChanged();
			} else {
				String s = json != null ? "原因：" + json.getString("msg") : "";
				Toast.makeText(this, "删除言失败！", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Target reply of the sub-reply dialog, kept so it can be saved and restored when the activity
	 * is recreated.
	 */
	LbbsPostReplyInfo subReplyToInfo = null;
	LbbsPostSubReplyInfo subInfo = null;

	/**
	 * Opens the shared dialog for answering one reply. tmpInfo fixes the target for this dialog's
	 * button even if subReplyToInfo changes later.
	 */
	void subReplyDialog(LbbsPostReplyInfo info) {
		if (info != null) {
			subReplyToInfo = info;
			final LbbsPostReplyInfo tmpInfo = info;
			showCommReplyDialog("sub_reply", replyAudioId, replyAudioLen, replyContent)
				.setTitle("回复该发言").setButtonLisenter(1, "回复", new View.OnClickListener () {

					@Override
					public void onClick(View v) {
						replyContent = commReplyDialog.getReplyWidget().getText();
						sendSubReply(tmpInfo, replyContent);
					}
				});
			commReplyDialog.getReplyWidget().setShowAudioUrl(true, this);
			showDialogId = 3;
		}
	}

	/**
	 * Sends a sub-reply once the user is logged in. Each call replaces netApi's listener with one
	 * bound to this target and text, so the result is added to the reply that was answered.
	 */
	void sendSubReply(LbbsPostReplyInfo info, String content) {
		if (checkLogined()) {
			netApi.setListener(new SendSubReplyLisenter(info, content));
			getLocInfo();
			netApi.postApi(R.string.post_sub_reply_url, new Object[] { "reply_id",
					info.reply_id, "content", content, "uid", ibg_udid, "gps_lng",
					gps_lng, "gps_lat", gps_lat, "addr", loc_addr });
		}
	}

	/**
	 * Rebuilds the reply's sub-reply list from "sub_list". When that key is missing, or the list
	 * is empty, info.list stays null. A bad entry stops the loop and keeps the entries read before
	 * it.
	 */
	void getReplySubReplytList(LbbsPostReplyInfo info, JSONObject json) {
		if (info != null && json != null) {
			info.list = null;
			try {
				JSONArray jarr = json.getJSONArray("sub_list");
				MyLog.d(tag, "sub_list-jarr:"+jarr.length());
				if (jarr != null && jarr.length() > 0) {
					info.list = new ArrayList<LbbsPostSubReplyInfo>();
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject tmp = jarr.getJSONObject(i);
						LbbsPostSubReplyInfo tmpInfo = new LbbsPostSubReplyInfo();
						tmpInfo.uid = tmp.getString("uid");
						// A sub-reply is manageable by its author, by anyone with kind_pm of 0 or
						// more, or by the poster.
						tmpInfo.bManage = ibg_udid.equals(tmpInfo.uid) || kind_pm >= 0 || bManage;
						tmpInfo.content = tmp.getString("content");
						tmpInfo.reply_id = info.reply_id;
						tmpInfo.reply_time = tmp.getLong("reply_time");
						tmpInfo.sub_id = tmp.getString("sub_id");
						
						tmpInfo.tx_id = tmp.getString("tx_id");
						tmpInfo.user_name = tmp.getString("user_name");
						
						if (tmpInfo.tx_id != null && !tmpInfo.tx_id.equals("0")) {
						}
						info.list.add(tmpInfo);
					}
					
					MyLog.d(tag, "sub_list-slist:"+info.list.size());
				}
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Result handler for one sub-reply send, holding the target reply and the text that was sent.
	 */
	class SendSubReplyLisenter implements NetApi.NetApiListener {

		LbbsPostReplyInfo replyInfo = null;
		String content = null;

		public SendSubReplyLisenter(LbbsPostReplyInfo info, String con) {
			replyInfo = info;
			content = con;
		}

		@Override
		public void preLoad() {
		}

		@Override
		public boolean updateUi(JSONObject json) {
			return true;
		}

		/**
		 * On success it appends a local sub-reply with the server's sub_id, refreshes both the
		 * nested and the main adapter, and clears and closes the dialog. On failure it shows the
		 * server's "msg".
		 */
		@Override
		public boolean processResult(JSONObject json) {
			try {
				if (json != null && json.getBoolean("ret")) {
					LbbsPostSubReplyInfo info = new LbbsPostSubReplyInfo();
					info.reply_id = replyInfo.reply_id;
					info.content = content;
					info.reply_time = System.currentTimeMillis() / 1000;
					info.sub_id = json.getString("sub_id");

					info.tx_id = db_handler.queryOnlyValue("user-img-id");
					if (info.tx_id != null && !info.tx_id.equals("0")) {
					}
					
					info.uid = ibg_udid;
					info.user_name = db_handler.queryOnlyValue("user-name");
					info.bManage = true;
					if (replyInfo.list == null) {
						replyInfo.list = new ArrayList<LbbsPostSubReplyInfo>();
					}
					replyInfo.list.add(info);
					if (replyInfo.listAdapter != null) {
						replyInfo.listAdapter.notifyDataSetChanged();
					}
					replysAdapter.notifyDataSetChanged();
					replyContent = "";
					commReplyDialog.getReplyWidget().setContent("", null, 0);
					commReplyDialog.closeDialog();
					Toast.makeText(ThemeActivity.this, "评论成功！", Toast.LENGTH_SHORT).show();
				} else {
					String s = json != null ? "原因:" + json.getString("msg") : "";
					Toast.makeText(ThemeActivity.this, "评论失败!" + s, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return true;
		}
	}

	/**
	 * Asks for the next page when the last row is visible, the list has rows and at least page_len
	 * replies are loaded. For example, with 1 header, 10 replies and 1 footer, seeing rows 5 to 11
	 * gives 5 + 7 = 12 = total, so a request is sent. getReplyList itself drops duplicate and
	 * post-final calls.
	 */
	@Override
	public void onScroll(
			AbsListView view,
			int firstVisibleItem,
			int visibleItemCount,
			int totalItemCount) {
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& totalItemCount != 0 && replysList != null
				&& replysList.size() >= page_len) {
			getReplyList();
		}
	}

	@Override
	public void onScrollStateChanged(
			AbsListView view,
			int scrollState) {

	}
	
	
	/**
	 * Opens the home page of the bound reply's author.
	 */
	public class UserPageListener implements View.OnClickListener {

		LbbsPostReplyInfo info = null;

		public UserPageListener(LbbsPostReplyInfo info) {
			this.info = info;
		}

		@Override
		public void onClick(View v) {
			Intent i = new Intent(ThemeActivity.this, LbbsUserHomeActivity.class);
			i.putExtra("uid", info.uid);
			i.putExtra("name", info.user_name);
			i.putExtra("tx_id", info.tx_id);
			startActivity(i);
		}
	}

	/**
	 * Opens the sub-reply dialog for the bound reply.
	 */
	public class MyToReplyListener implements View.OnClickListener {

		LbbsPostReplyInfo info = null;

		public MyToReplyListener(LbbsPostReplyInfo info) {
			this.info = info;
		}

		@Override
		public void onClick(View v) {
			if (info != null) {
				subReplyDialog(info);
			}

		}

	}

	/**
	 * Sets replyInfo to the bound reply before confirming, because delPostReply and its result
	 * handler read that field.
	 */
	public class MyDelReplyListener implements View.OnClickListener {

		LbbsPostReplyInfo info = null;

		public MyDelReplyListener(LbbsPostReplyInfo info) {
			this.info = info;
		}

		@Override
		public void onClick(View v) {
			if (info != null) {
				replyInfo = info;
				MyAlertDialog dialog = MyAlertDialog.getInstance(ThemeActivity.this);
				dialog.setTitle("确定删除该发言吗？").setBtnLisenter("删除", 1,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								delPostReply();
							}
						});
				dialog.show();
			}

		}

	}

	/**
	 * Sets replyInfo to the bound reply and opens the edit dialog with its current text.
	 */
	public class MyEditReplyListener implements View.OnClickListener {

		LbbsPostReplyInfo info = null;

		public MyEditReplyListener(LbbsPostReplyInfo info) {
			this.info = info;
		}

		@Override
		public void onClick(View v) {
			if (info != null) {
				replyInfo = info;
				editReplyDialog(info.content);
			}

		}

	}
	
	/**
	 * Sets the loaded bitmap as the view's background, posted through updateUiHandler. A null
	 * bitmap leaves the view unchanged.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {
		
		View img = null;
		
		public LoadImageCallback (View imgTmp) {
			img = imgTmp;
		}

		@Override
		public void loadedImage(Bitmap bm) {
			if (img != null) {
				if (bm != null) {
					final Drawable bmp = new MyBitmapDrawable(bm);
					updateUiHandler.post(new Runnable() {
						
						@Override
						public void run() {
							img.setBackgroundDrawable(bmp);
						}
					});
				}
			}
		}
	}
	
	/**
	 * The bitmap is not used; the callback only refreshes the reply adapter so its rows draw
	 * again.
	 */
	public class LoadSubReplyImageCallback implements SelnotiaLoadImageCallback {
		
		LbbsPostSubReplyInfo info = null;
		public LoadSubReplyImageCallback (LbbsPostSubReplyInfo subInfo) {
			info = subInfo;
		}

		@Override
		public void loadedImage(Bitmap bm) {
			if (info != null) {
				updateUiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (replysAdapter != null) {
							replysAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Sets the bitmap on the image view directly in the callback; the runnable posted afterwards
	 * does nothing.
	 */
	public class LoadPostImageCallback implements SelnotiaLoadImageCallback {
		
		ImageView img = null;
		int flag = 0;
		
		public LoadPostImageCallback (ImageView imgTmp, int flag) {
			img = imgTmp;
			this.flag = flag;
		}

		@Override
		public void loadedImage(Bitmap bm) {
			if (img != null) {
				if (bm != null) {
					Drawable bmp = new MyBitmapDrawable(bm);
					img.setImageDrawable(bmp);
				}
				updateUiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						
					}
				});
			}
		}
	}
	
	
	/**
	 * The bitmap is not used; the callback only refreshes the reply adapter on updateUiHandler.
	 */
	public class LoadReplyImageCallback implements SelnotiaLoadImageCallback {
		
		LbbsPostReplyInfo info = null;
		
		public LoadReplyImageCallback (LbbsPostReplyInfo info) {
			this.info = info;
		}

		@Override
		public void loadedImage(Bitmap bm) {
			if (info != null) {
				updateUiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (replysAdapter != null) {
							replysAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	NetApi cacheNetApi;

	GridView visitorGridView;

	/**
	 * Visitors of the post. processMemList replaces it with a new list on every post-info
	 * response, even a failed one, so setVGridView always gets a list.
	 */
	List<PindaoMemInfo> visitorList;

	TextView descText;
	
	
	void processVisitorList (JSONObject json) {
		processMemList (json, "visitorlist");
	}
	
	/**
	 * Parses the members under listKey into PindaoMemInfo objects and starts loading each avatar.
	 * Only "visitorlist" creates the list.
	 */
	void processMemList(JSONObject json, String listKey) {
		List<PindaoMemInfo> memList = null;
		if (listKey.equals("visitorlist")) {
			memList = new ArrayList<PindaoMemInfo>();
			visitorList = memList;
		}
		try {
			if (json != null && json.getBoolean("ret")) {
				JSONArray jarr = json.getJSONArray(listKey);
				for (int i = 0 ; i < jarr.length(); i++) {
					JSONObject tmp = jarr.getJSONObject(i);
					PindaoMemInfo info = new PindaoMemInfo();
					if (tmp.has("pm")) {
						info.pm = tmp.getInt("pm");
					}
					info.uid = tmp.getString("uid");
					info.name = tmp.getString("name");
					info.nmBmp = nmBmp;
					info.tx_id = tmp.getString("tx_id");
					
					info.bCreator = false;
					try {
						if (tmp.has("creator")) {
							info.bCreator = tmp.getBoolean("creator");
							info.createTime = tmp.getLong("create_time");
						}
					} catch (Exception e) {
					}
					
					try {
						info.distance = tmp.getLong("distance");
					} catch (Exception e) {
					}
					
					try {
						info.jiaTime = tmp.getLong("save_time");
					} catch (Exception e) {
					}
					// Members with an avatar id other than "0" get a drawable from txUtil,
					// refreshed by LoadMemImageCallback. The others keep null, and VisitorAdapter
					// then shows the default image.
					info.tx = (info.tx_id != null && !info.tx_id.equals("0"))?
							new MyBitmapDrawable (txUtil.getBitmapFromImgid(info.tx_id, new LoadMemImageCallback (info)))
							:null;
					
					memList.add(info);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Toggles following of the post's kind. The current state is read from pindaoCache again
	 * rather than trusted from isJiaed. Only a successful change invalidates the cached list,
	 * flips isJiaed, saves to the network, broadcasts a refresh request and updates the control.
	 */
	View.OnClickListener joinListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			PindaoInfo info = new PindaoInfo();
			info.id = kind_id;
			info.img_id = ThemeActivity.this.info.k_imgid;
			info.kind = "huashuo_pd";
			info.title = kind;
			boolean bRet = false;
			isJiaed = pindaoCache.isJiaed(kind_id, "huashuo_pd") < 0? false :true;
			if (!isJiaed) {
				bRet = pindaoCache.addPindaoInfo(info);
			} else {
				bRet = pindaoCache.delPindaoInfo(info);
			}
			if (bRet) {
				pindaoCache.invalidPindaoList(null);
			}
			
			if (bRet) {
				isJiaed = isJiaed? false: true;
				pindaoCache.savePindaoListToNetWork();
				
				// The broadcast action name comes from a string resource; the "op" extra tells
				// receivers to refresh.
				String PINDAO_ACTION = ThemeActivity.this.getApplicationContext().getResources().getString(
						R.string.pindao_list_need_refresh);
				Intent i = new Intent(PINDAO_ACTION);
				i.putExtra("op", "refresh");
				ThemeActivity.this.sendBroadcast(i);
				showAddPdView(isJiaed);
			}
		}
	};
	
	/**
	 * Shows the full subject in a dialog, for when the header cuts it short.
	 */
	View.OnClickListener viewSubjectDialog = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			MyAlertDialog.getInstance(ThemeActivity.this)
			.setTitle("查看标题").setMessage(info.subject).show();
			
		}
	};

	/**
	 * A single management dialog that offers the same edit and delete actions as the header's edit
	 * and delete texts.
	 */
	View.OnClickListener opViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog dialog = new AlertDialog.Builder(ThemeActivity.this).setTitle("管理帖子：")
					.setNegativeButton("取消", null).create();
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "编辑", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(ThemeActivity.this, LbbsPostEditActivity.class);
					i.putExtra("post_id", info.post_id);
					i.putExtra("subject", info.subject);
					i.putExtra("content", info.content);
					i.putExtra("uid", info.uid);
					i.putExtra("audio_id", audioId);
					i.putExtra("audio_len", audioLen);
					i.putExtra("kind", kind);
					startActivity(i);
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "删除", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					delPostDialog();
				}
			});
			dialog.show();
		}
	};
	
	/**
	 * Stores the loaded avatar on the member, or null when loading failed; the runnable posted
	 * afterwards does nothing, so the grid shows the new image the next time it draws that cell.
	 */
	public class LoadMemImageCallback implements SelnotiaLoadImageCallback {
		
		PindaoMemInfo info = null;
		
		public LoadMemImageCallback (PindaoMemInfo info) {
			this.info = info;
		}

		@Override
		public void loadedImage(Bitmap bm) {
			if (info != null) {
				if (bm == null) {
					info.tx = null;
				} else {
					info.tx = new MyBitmapDrawable(bm);
				}
				updateUiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						
					}
				});
			}
		}
	}
	
	/**
	 * Cell sizes for the visitor grid, computed by setVGridView and read by VisitorAdapter.
	 */
	class GridViewParam {
		int itemHeight;
		int itemWidth;
		int gridColumn = 6;
	}

	GridViewParam visitorGridItemInfo = new GridViewParam();
	
	/**
	 * Sizes the grid so every visitor fits without scrolling, then sets its adapter and item
	 * clicks. It needs screenUtil from init and visitorList from processVisitorList.
	 */
	void setVGridView() {
		visitorGridItemInfo.gridColumn = 6;
		visitorGridView.setNumColumns(visitorGridItemInfo.gridColumn);
		visitorGridView.setHorizontalSpacing(screenUtil.dip(1));
		visitorGridView.setVerticalSpacing(screenUtil.dip(1));
		// Worked example: on a 720 px wide screen at density 2, 54 dp is 108 px, so the grid is
		// 612 px wide, a cell is 612 / 6 = 102 px wide and 102 + 38 = 140 px tall.
		int scrollViewW = ScreenUtil.SCREEN_WIDTH - ScreenUtil.dip(ThemeActivity.this, 54.0);
		visitorGridItemInfo.itemHeight = (int) ((double)scrollViewW/
				visitorGridItemInfo.gridColumn 
				+ ScreenUtil.dip(ThemeActivity.this, 19.0));
		visitorGridItemInfo.itemWidth = (int) ((double)scrollViewW/
				visitorGridItemInfo.gridColumn);
		RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) visitorGridView
				.getLayoutParams();
		// The row count is rounded up: 8 visitors give (8 + 5) / 6 = 2 rows, so 2 × 140 = 280 px.
		// With no visitors the height is 0.
		l.height = (((visitorList.size() + (visitorGridItemInfo.gridColumn - 1))/visitorGridItemInfo.gridColumn)
			 *visitorGridItemInfo.itemHeight);
		visitorGridView.setLayoutParams(l);
		
		visitorGridView.setAdapter(new VisitorAdapter(ThemeActivity.this,
				visitorList));
		visitorGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				PindaoMemInfo info = visitorList.get(arg2);
				Intent i = new Intent (ThemeActivity.this, LbbsUserHomeActivity.class);
				i.putExtra("uid", info.uid);
				i.putExtra("name", info.name);
				i.putExtra("tx_id", info.tx_id);
				startActivity(i);
			}
		});

		// The "more visitors" link appears only with at least 5 visitors and only for the poster
		// or a user with kind_pm of 0 or more. It is never hidden again here.
		if (visitorList != null && visitorList.size() >= 5 && ((kind_pm >= 0) || bManage)) {
			visitorMoreView.setVisibility(View.VISIBLE);
		}
		
	}
	
	
	/**
	 * Grid adapter for the visitors, using view holders for recycled cells.
	 */
	class VisitorAdapter extends BaseAdapter {

		public String tag = "PostAdapter-TAG";

		protected Context context;
		protected ArrayList<PindaoMemInfo> list;

		protected LayoutInflater layoutInflater;

		public VisitorAdapter(Context mContext, List<PindaoMemInfo> list) {
			this.context = mContext;
			// The list must be an ArrayList; processMemList always creates one.
			this.list = (ArrayList<PindaoMemInfo>) list;
			layoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final PindaoMemInfo info = list.get(position);

			ViewHolder viewHolder = null;

			if (view == null) {
				view = layoutInflater.inflate(
						R.layout.pindao_main_user_grid_item, null);
				viewHolder = new ViewHolder();

				viewHolder.titleText = (TextView) view.findViewById(R.id.title);
				viewHolder.innerTips = (TextView) view
						.findViewById(R.id.inner_tips);
				viewHolder.newsNumText = (TextView) view
						.findViewById(R.id.news_num);
				viewHolder.imgArea = view.findViewById(R.id.img_area);
				viewHolder.imgView = (ImageView) view.findViewById(R.id.img);
				
				// Cells are squared to the computed item width when first inflated; recycled cells
				// keep that size.
				setImgAreaParam(viewHolder.imgArea, visitorGridItemInfo.itemWidth);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			
			viewHolder.newsNumText.setVisibility(View.GONE);
			viewHolder.innerTips.setText(TimeTool.getFriedlyTimeStr3 (info.jiaTime * 1000));
			// Members without a loaded avatar get txUtil's default image, stored back on the
			// member.
			info.tx = info.tx == null? new MyBitmapDrawable(txUtil.DEFAULT_IMG): info.tx;
			viewHolder.imgView.setBackgroundDrawable(info.tx);
			viewHolder.titleText.setText(info.name);

			return view;
		}

		private class ViewHolder {
			TextView titleText = null;
			TextView innerTips = null;
			TextView newsNumText = null;
			ImageView imgView = null;
			View imgArea = null;

		}
	}
	
	
	/**
	 * Makes the image area a square of iW pixels, creating RelativeLayout params when the view has
	 * none yet.
	 */
	void setImgAreaParam (View imgArea, int iW) {
		if (imgArea != null) {
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imgArea.getLayoutParams();
			if (param == null) {
				param = new RelativeLayout.LayoutParams(iW, iW);
			} else {
				param.width = iW;
				param.height = iW;
			}
			imgArea.setLayoutParams(param);
		} else {
			MyLog.d(tag, "imgArea:"+imgArea);
		}
	}

	/**
	 * Paint-board completion is ignored.
	 */
	@Override
	public void onPaintCompleted(boolean bFlag, String msg) {
		return;
	}
	
}
