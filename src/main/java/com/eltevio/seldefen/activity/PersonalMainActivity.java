/*
 * Shows a user's profile page: a header with avatar, name and last-active time, a friend-action
 * item when the profile belongs to someone else, and a paged list of that user's posts below.
 * initData fires three independent POST requests for profile details, one page of posts, and the
 * viewer's relation to the owner. Their callbacks fill the header, feed the adapter, and set
 * visitorInfo and flag. Pull-to-refresh resets the page counter and repeats all three, while
 * load-more only advances the page and fetches posts. The friend buttons read personalMainApi and
 * visitorInfo, so what they do depends on which responses have already arrived.
 */
package com.eltevio.seldefen.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.SectionMainAdapter;
import com.eltevio.seldefen.entity.VisitorInfo;
import com.eltevio.seldefen.entity.api.PersonalMainApi;
import com.eltevio.seldefen.entity.api.PostsCollectionApi;
import com.eltevio.seldefen.entity.api.PostsSimpleInfo;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.pager.ImgScrollLayout;
import com.eltevio.seldefen.widget.pager.PersonalMainIndicator;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.eltevio.seldefen.util.TimeTool;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;
import selnotia.lbbs.LbbsPostViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own XListView listener, so pull-to-refresh calls onRefresh and reaching the list end
 * calls onLoadMore.
 */
public class PersonalMainActivity extends BaseFragmentActivity implements XListView.IXListViewListener {
	private CustomTitleLayout titleLayout;
	private XListView xListView;
	private SectionMainAdapter adapter;
	private ImgScrollLayout scrollLayout;
	private PersonalMainIndicator indicator;
	/**
	 * Second indicator placed outside the list; onScroll shows it once the in-list header has
	 * scrolled away, so the indicator stays reachable.
	 */
	private PersonalMainIndicator indicator_temp;
	private ImageView headIv;
	private TextView usrNameTv;
	private TextView lastTimeTv;
	/**
	 * Stays null until a profile response with ret true reaches initWidget; both card buttons
	 * treat null as a failed profile load.
	 */
	private PersonalMainApi personalMainApi;
	private String userName;
	private BitmapUtils bitmapUtils;
	/**
	 * Makes the posts callback replace the adapter contents instead of appending; cleared when a
	 * refresh's response or failure is handled.
	 */
	private boolean isRefresh = false;

	RelativeLayout snsFriendBtn;
	RelativeLayout addFriendBtn;
	TextView viewText, personalInfo;
	View viewItem;

	/**
	 * Profile owner's id. The empty default is overwritten from the intent and becomes null when
	 * the "user_id" extra is absent.
	 */
	String s_uid = "";
	/**
	 * Set only when the friend lookup returns ret true; once set, the add-friend button reports
	 * the existing relation instead of opening the request dialog.
	 */
	VisitorInfo visitorInfo;
	/**
	 * Relation type from the friend lookup: 1 is shown as 网友 and any other value as 朋友.
	 */
	private int flag = 0;

	/**
	 * Page size used both as the request length and as the last-page test; the offset is pno *
	 * PAGE_LEN, so pno 2 asks from item 20.
	 */
	private final int PAGE_LEN = 10;
	int pno = 0;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_personal_main);
		s_uid = getIntent().getStringExtra("user_id");
	}

	@Override
	protected void initViews() {
		titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
		titleLayout.setTitleText("个人主页");
		// The pinned indicator starts hidden; onScroll decides its visibility afterwards.
		indicator_temp = (PersonalMainIndicator) findViewById(R.id.indicator_temp);
		indicator_temp.setVisibility(View.GONE);
		xListView = (XListView) findViewById(R.id.x_list_view);
		// Placeholder text shown in the list area until the first posts response replaces it.
		xListView.setDataError("加载中...");
		// Both header views are added before setAdapter near the end of this method, and they
		// scroll together with the posts.
		View view = LayoutInflater.from(getmContext()).inflate(R.layout.activity_personal_main_head, null);
		xListView.addHeaderView(view);
		scrollLayout = (ImgScrollLayout) view.findViewById(R.id.img_scroll_layout);
		indicator = (PersonalMainIndicator) view.findViewById(R.id.indicator);
		headIv = (ImageView) view.findViewById(R.id.personal_main_head_iv);
		usrNameTv = (TextView) view.findViewById(R.id.personal_main_head_name_tv);
		lastTimeTv = (TextView) view.findViewById(R.id.personal_main_head_time_tv);

		viewItem = LayoutInflater.from(getmContext()).inflate(R.layout.personal_topic_item1, null);
		// A missing user_id or the viewer's own id counts as the viewer's own profile, which shows
		// the card region and adds no friend-action item.
		if (s_uid == null || s_uid.equals(SharedPrefUtils.getInstance().getsUdid())) {
			setCardVisible(true);
		} else {
			// For another user's profile the card starts hidden; requestFriendData turns it back
			// on if a relation already exists.
			setCardVisible(false);
			xListView.addHeaderView(viewItem);
			addFriendBtn = (RelativeLayout) viewItem.findViewById(R.id.personal_friend_btn);
			addFriendBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = SharedPrefUtils.getInstance().getUserName();
					if (name == null || name.length() <= 0) {
						Intent intent = new Intent();
						intent.setClass(getmContext(), LoginActivity.class);
						startActivity(intent);
					} else {
						if (personalMainApi == null) {
							Toast.makeText(PersonalMainActivity.this, "加载个人数据失败", Toast.LENGTH_SHORT).show();
						} else if (null != visitorInfo) {
							Toast.makeText(getmContext(), "你们已成为" + (flag == 1 ? "网友" : "朋友"), Toast.LENGTH_SHORT).show();
						} else {
							addBuilder(personalMainApi);
						}
					}
				}
			});
			snsFriendBtn = (RelativeLayout) viewItem.findViewById(R.id.personal_sns_btn);
			snsFriendBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = SharedPrefUtils.getInstance().getUserName();
					if (name == null || name.length() <= 0) {
						Intent intent = new Intent();
						intent.setClass(getmContext(), LoginActivity.class);
						startActivity(intent);
					} else {
						if (personalMainApi == null) {
							Toast.makeText(PersonalMainActivity.this, "加载个人数据失败", Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent();
							intent.putExtra("uid", s_uid);
							intent.putExtra("name", personalMainApi.getNick());
							intent.putExtra("tx_id", personalMainApi.getTx_id());
							intent.setClass(getmContext(), FriendNewMsgActivity.class);
							startActivity(intent);
						}
					}
				}
			});
			viewText = (TextView) viewItem.findViewById(R.id.add_friend_text);
			personalInfo = (TextView) viewItem.findViewById(R.id.personal_info);
		}

		adapter = new SectionMainAdapter(getmContext());
		xListView.setAdapter(adapter);
		xListView.setXListViewListener(this);
		xListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}

			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem, int arg2, int arg3) {
				// Past position 1 the in-list header is treated as off screen, so the pinned
				// indicator appears and the title switches to the owner's name once the profile
				// has set userName. Otherwise the default title comes back.
				if (firstVisibleItem > 1) {
					indicator_temp.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(userName)) {
						titleLayout.setTitleText("" + userName);
					}
				} else {
					indicator_temp.setVisibility(View.GONE);
					titleLayout.setTitleText("个人主页");
				}
			}
		});

		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The row's tag carries the post. A null tag does nothing; otherwise the whole
				// PostsSimpleInfo is passed to the post viewer.
				PostsSimpleInfo simpleInfo = (PostsSimpleInfo) arg1.getTag();
				if (simpleInfo != null) {
					Intent intent = new Intent();
					intent.setClass(getmContext(), LbbsPostViewActivity.class);
					intent.putExtra("page", "simpleInfo_page");
					intent.putExtra("simpleInfo", simpleInfo);
					startActivity(intent);
				}
			}
			
		});
	}

	/**
	 * Changes the card region on both indicators together, so the pinned copy and the in-list copy
	 * always match.
	 */
	private void setCardVisible(boolean isVisable) {
		if (isVisable) {
			indicator.getCardRl().setVisibility(View.VISIBLE);
			indicator_temp.getCardRl().setVisibility(View.VISIBLE);
		} else {
			indicator.getCardRl().setVisibility(View.GONE);
			indicator_temp.getCardRl().setVisibility(View.GONE);
		}
	}

	@Override
	protected void initData() {
		// Created before the requests because initWidget, run from the profile callback, uses it
		// to load the avatar.
		bitmapUtils = new BitmapUtils(getmContext());
		Log.e("-------uid-----", "" + s_uid);
		// The three requests run independently, so their callbacks can finish in any order.
		requestData();
		requestTopicData();
		requestFriendData();
	}

	private void requestData() {
		// The indicator gets the owner's id before any response arrives.
		indicator.setToUid(s_uid);
		OCHttpUtils ocHttpUtils = new OCHttpUtils();
		WRequestParams params = new WRequestParams();
		String uid = SharedPrefUtils.getInstance().getsUdid();
		// Here uid is the viewer and to_uid is the profile owner, with the viewer's stored
		// location and address sent alongside.
		params.addBodyParameter("uid", uid,
				"to_uid", s_uid,
				"gps_lng", SharedPrefUtils.getInstance().getLongitude(),
				"gps_lat", SharedPrefUtils.getInstance().getLatitude(),
				"addr", SharedPrefUtils.getInstance().getAddress());

		String url = UrlApi.getUrl(getmContext(), R.string.sns_get_user_info_xq_url);
		RequestCallBack<String> callBack = new OCRequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				super.onSuccess(responseInfo);
				Gson gson = new Gson();
				LogUtils.e("-1--" + responseInfo.result);
				// This local shadows the field; the field is only assigned in initWidget, and only
				// when ret is true.
				PersonalMainApi personalMainApi = gson.fromJson(responseInfo.result, PersonalMainApi.class);
				if (personalMainApi.isRet()) {
					initWidget(personalMainApi);
				} else {
					showCustomToast(personalMainApi.getMsg());
				}
			}

			@Override
			public void onFailure(WHttpException e, String s) {
				LogUtils.e("---" + s);

			}
		};

		ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, callBack);
	}

	private void requestTopicData() {
		OCHttpUtils ocHttpUtils = new OCHttpUtils();
		WRequestParams params = new WRequestParams();
		// Unlike the profile request, uid here is the profile owner, because the posts listed are
		// that owner's; begin and plen select one page.
		params.addBodyParameter("uid", s_uid,
				"gps_lng", SharedPrefUtils.getInstance().getLongitude(),
				"gps_lat", SharedPrefUtils.getInstance().getLatitude(),
				"addr", SharedPrefUtils.getInstance().getAddress(),
				"begin", pno * PAGE_LEN,
				"plen", PAGE_LEN,
				"need_imgs", "yes");
		String url = UrlApi.getUrl(getmContext(), R.string.user_posts_url);
		RequestCallBack<String> callBack = new OCRequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				super.onSuccess(responseInfo);
				Gson gson = new Gson();
				LogUtils.e("-topic data--" + responseInfo.result);
				PostsCollectionApi postsCollectionApi = gson.fromJson(responseInfo.result, PostsCollectionApi.class);
				if (postsCollectionApi.isRet()) {
					// A refresh replaces the list with the first page, while load-more appends;
					// isRefresh is cleared so later pages append again.
					if (isRefresh) {
						xListView.stopRefresh();
						isRefresh = false;
						adapter.clearData(postsCollectionApi.getList(), null);
					} else {
						adapter.addData(postsCollectionApi.getList(), null);
					}
					// A short page marks the end. For example, 7 items with PAGE_LEN 10 shows the
					// no-more-data state, while a full 10 leaves loading open.
					if (postsCollectionApi.getList().size() < PAGE_LEN) {
						xListView.setPullLoadEnable(true);
						xListView.setNotMoreData();
					} else {
						xListView.setPullLoadEnable(true);
					}
				} else {
					// A ret false response ends the refresh animation and shows the server's
					// message in the list area.
					xListView.stopRefresh();
					xListView.setPullLoadEnable(true);
					xListView.setDataError(postsCollectionApi.getMsg());
				}
			}

			@Override
			public void onFailure(WHttpException e, String s) {
				LogUtils.e("---" + s);
				// A network failure resets the refresh state and shows the failure text, so the
				// next load-more appends as usual.
				xListView.stopRefresh();
				isRefresh = false;
				xListView.setPullLoadEnable(true);
				xListView.setDataError("" + s);
			}
		};
		ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, callBack);
	}

	private void requestFriendData() {
		String name = SharedPrefUtils.getInstance().getUserName();
		String uid = SharedPrefUtils.getInstance().getsUdid();
		Log.e("信息", "uid:" + uid + "    s_udid:" + s_uid);
		// The lookup runs only when a user name is stored (non-null), so visitorInfo stays null
		// for a viewer who isn't logged in.
		if (name != null) {
			String url = UrlApi.getUrl(getmContext(), R.string.sns_search_friends_url);
			OCHttpUtils ocHttpUtils = new OCHttpUtils();
			WRequestParams params = new WRequestParams();
			// Searches the viewer's relations using the profile owner's id as the key.
			params.addBodyParameter("uid", uid, "key", s_uid);
			ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
				@Override
				public void onFailure(WHttpException arg0, String arg1) {
					Toast.makeText(getmContext(), "请求失败，原因：" + arg1, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					Log.e("--arg0.result--", responseInfo.result);
					try {
						JSONObject json = new JSONObject(responseInfo.result);
						if (json != null) {
							boolean ret = json.getBoolean("ret");
							if (ret) {
								JSONArray array = json.getJSONArray("list");
								// Only the first list entry is read as the relation record; an
								// empty list makes getJSONObject throw, and the catch below only
								// prints it.
								JSONObject object = array.getJSONObject(0);
								visitorInfo = new VisitorInfo();
								visitorInfo.setUid(object.getString("uid"));
								visitorInfo.setName(object.getString("name"));
								visitorInfo.setSave_time(object.getString("time"));
								visitorInfo.setDistance(object.getString("dynamic"));
								visitorInfo.setTx_id(object.getString("tx_id"));
								flag = object.getInt("flag");
								if (viewText != null) {
									viewText.setText("已是" + (object.getInt("flag") == 1 ? "网友" : "朋友"));
								}
								if (personalInfo != null) {
									personalInfo.setText("你们已为" + (object.getInt("flag") == 1 ? "网友" : "朋友")
											+ ",与ta一起互动吧");
								}
								// An existing relation shows the card region even on another
								// user's profile.
								setCardVisible(true);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			});
		}
	}

	/**
	 * Asks which relation to request. The positive button sends flag 1 (网友), the neutral one sends
	 * flag 2 (朋友), and cancel only closes the dialog.
	 */
	private void addBuilder(final PersonalMainApi api) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("请求加  " + (api != null ? api.getName() : "") + " 为好友");
		builder.setTitle("提示");
		builder.setPositiveButton("加为网友", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (api == null) {
					Toast.makeText(getmContext(), "请求用户为空", Toast.LENGTH_SHORT).show();
				} else {
					rsqRequset(1, s_uid);
				}
			}
		});
		builder.setNeutralButton("加为朋友", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rsqRequset(2, s_uid);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	// 请求加好友
	private void rsqRequset(int flag, String to_uid) {
		// Sends the viewer's id, the target id and the chosen flag to the friend-request endpoint.
		String url = UrlApi.getUrl(PersonalMainActivity.this, R.string.make_friend_req);
		WRequestParams params = new WRequestParams();
		String uid = SharedPrefUtils.getInstance().getsUdid();
		params.addBodyParameter("uid", uid,
				"to_uid", to_uid,
				"flag", flag);

		OCHttpUtils ocHttpUtils = new OCHttpUtils();
		ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(WHttpException arg0, String arg1) {
				Log.e("请求失败", "请求失败，原因：" + arg1);
				Toast.makeText(getmContext(), "请求失败，原因：" + arg1, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.e("加为好友请求数据：" + responseInfo.result);
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					// getBoolean throws when a key is missing. So if ret is false and have_no_card
					// is absent, the JSONException is caught and printed and no toast is shown.
					if (json != null && json.getBoolean("ret")) {
						Toast.makeText(getmContext(), "请求发送成功", Toast.LENGTH_SHORT).show();
					} else if (json != null && json.getBoolean("have_no_card")) {
						// have_no_card leads to a dialog whose positive button opens
						// MyCardActivity so the viewer can create a card.
						AlertDialog.Builder builder = new AlertDialog.Builder(PersonalMainActivity.this);
						builder.setMessage("设置名片信息");
						builder.setTitle("提示");
						builder.setPositiveButton("加为朋友", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setClass(getmContext(), MyCardActivity.class);
								startActivity(intent);
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					} else {
						Toast.makeText(getmContext(), "请求发送失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}

	private void initWidget(PersonalMainApi personalMainApi) {
		// An empty avatar id or "0" falls back to the bundled default head image; any other id is
		// turned into an image URL and loaded.
		if (!TextUtils.isEmpty(personalMainApi.getTx_id()) && !personalMainApi.getTx_id().equals("0")) {
			String headImgUrl = UrlApi.getImgUrl(getmContext(), R.string.comm_cut_img_url,
					personalMainApi.getTx_id());
			bitmapUtils.display(headIv, headImgUrl);
		} else {
			headIv.setBackgroundDrawable(getResources().getDrawable(R.drawable.default_head));
		}
		userName = personalMainApi.getName();
		usrNameTv.setText("" + userName);
		// last_time is in seconds and TimeTool takes milliseconds. For example, 1,500,000,000
		// becomes 1,500,000,000,000. The 1000L keeps that product in long range.
		lastTimeTv.setText("" + TimeTool.getFriedlyTimeStr(personalMainApi.getLast_time() * 1000L));
		// Stored last, so the card buttons only see a profile after the header has been filled
		// from it.
		this.personalMainApi = personalMainApi;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		// Refresh goes back to the first page and disables load-more until the posts callback
		// enables it again.
		pno = 0;
		isRefresh = true;
		xListView.setPullLoadEnable(false);
		requestData();
		requestTopicData();
		requestFriendData();
	}

	@Override
	public void onLoadMore() {
		// The page advances before the request, so with PAGE_LEN 10 the first load-more asks from
		// offset 10.
		pno++;
		requestTopicData();
	}
}
