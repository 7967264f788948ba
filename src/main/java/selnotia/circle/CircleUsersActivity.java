/*
 * Shows the member list of one contact circle and lets its creator or admins manage members. On
 * start it reads the circle fields from the launching intent, draws any member JSON cached under a
 * key built from the circle id and the current user id, then requests a fresh list. Each network
 * callback stores its JSON in a field and posts a Runnable to updateUiHandler, which renders the
 * result, caches it and clears the matching busy flag. Tapping a row fills one reusable card
 * dialog for messaging, texting or managing that member. Management requests go through
 * processCheck and end in either a local removal or a full reload.
 */
package selnotia.circle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;
import com.markupartist.android.widget.PullToRefreshListView.OnRefreshListener;

import selnotia.adapter.UserCardInfo;
import selnotia.adapter.UserCardInfoAdapter;
import selnotia.basic.SelnotiaBaseActivity;
import selnotia.dbop.SdKeyValueDb;
import selnotia.emoji.CSCircle;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.sns.UserMsgActivity;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleUsersActivity extends SelnotiaBaseActivity implements AdapterView.OnItemClickListener {
	public static String tag = "CircleUsersActivity-TAG";
	// ------------------- 通讯录信息显示和管理
	String cid;
	String name;
	String desc;
	String img_id;

  public static final String CIRCLE_INFO_TIPS = "my_circle_info:";

	Intent intent = null;

	/**
	 * Compared with 0 and 1 throughout to decide which controls are shown, so a missing intent
	 * extra leaves the viewer with plain-member rights.
	 */
	int flag = 2; // 默认为成员身份

	View searchView = null;
	TextView keyText = null;

	ImageView userRole = null;

	private List<UserCardInfo> userCardInfoList = null;
	private UserCardInfoAdapter userCardInfoAdapter = null;
	Drawable managerBmp = null;
	Drawable creatorBmp = null;
	Drawable defaultBmp = null;
	Drawable nmBmp = null;
	// 通讯录的logo
	View logoView = null;

	PullToRefreshListView listView = null;
	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	View refreshListView = null;
	SdKeyValueDb kvdb = null;


	TouxiangUtil txUtil = null;

	/**
	 * Set only by a pull gesture, so mUpdateResults ends the refresh animation only when a pull
	 * started the load, not when a button did.
	 */
	boolean bPullRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.circle_users);

		txUtil = new TouxiangUtil(CircleUsersActivity.this);
		kvdb = new SdKeyValueDb(CircleUsersActivity.this);

    nmBmp = this.getResources().getDrawable(R.drawable.nm);
    defaultBmp = this.getResources().getDrawable(R.drawable.users);

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  

		// The order of the calls below matters: name and desc must be read before initWidget shows
		// them, and listView and the loading views must exist before the cache is drawn or a
		// request is made.
		intent = getIntent();

		getItentInfo();
		initWidget();
		initCardInfoWidget();
		getCircleUsersFromCache();
		getCircleUsers();

	}

  void getCircleUsersFromCache() {
		// The key joins the prefix, circle id and user id, e.g. cid "12" and user "u7" give
		// "my_circle_info:12:u7", so each user keeps a separate cache per circle; a missing or
		// malformed value throws, and the exception is silently dropped so the screen just waits
		// for the network.
		String str = kvdb.queryOnlyValue(CIRCLE_INFO_TIPS + cid + ":" + ibg_udid);
    try {
      JSONObject json = new JSONObject(str);
      setCircleUsers(json);
    } catch (Exception e) {
    }
  }

	void getItentInfo() {
		cid = intent.getStringExtra("cid");
		name = intent.getStringExtra("name");
		desc = intent.getStringExtra("desc");
		img_id = intent.getStringExtra("img_id");
		// Defaults to 2 when the extra is absent.
		flag = intent.getIntExtra("flag", 2);
		MyLog.d(tag, "cid:" + cid + " uid:" + ibg_udid + " flag:" + flag);
	}

	void getTouxiang() {
		Drawable drawable = null;
		// An id of null or "0" means no custom logo, so the bundled users icon is used.
		if (img_id == null || img_id.equals("0")) {
			drawable = defaultBmp;
		} else {
			// The bitmap returned now is shown at once; LoadImageCallback later replaces the logo
			// background when the image arrives.
			Bitmap bmpTmp = txUtil.getTxBmp(img_id,
					new LoadImageCallback(logoView));

			drawable = new MyBitmapDrawable(bmpTmp);
		}
		if (drawable != null) {
			logoView.setBackgroundDrawable(drawable);
		}
	}

  void reInitPos() {
    if (userCardInfoList != null && userCardInfoAdapter != null) {
      // Clearing and notifying empties the visible list while a pull refresh runs; the references
      // are then dropped until setCircleUsers builds a new list and adapter.
      userCardInfoList.clear();
      userCardInfoAdapter.notifyDataSetChanged();
    }
    userCardInfoList = null;
    userCardInfoAdapter = null;
  }

	void initWidget() {
    CSShareLayout csShareBtn = (CSShareLayout) findViewById(R.id.share_btn);
    csShareBtn.setListener(new CSShareLayout.CSShareLinsenter() {
    	// Portal info is built when the share control asks for it, from the current cid and name.
    	public com.eltevio.seldefen.emoji.PortalInfo getPortalInfo() {
        	return CSCircle.getPortalInfo(cid, name);
      }
    });

		nameText = (TextView) findViewById(R.id.name);
		descText = (TextView) findViewById(R.id.desc);
		numText = (TextView) findViewById(R.id.number);

		logoView = (View) findViewById(R.id.logo);

		// Null intent extras become empty strings so the text views and later string use never see
		// null.
		name = (name == null ? "" : name);
		nameText.setText(name);

		desc = (desc == null ? "" : desc);
		descText.setText(desc);

		numText.setText("");
		getTouxiang();

		OnClickListener editCircleListener = new OnClickListener() {
			public void onClick(View v) {
				Intent intent = null;
				// Creator (0) and admins (1) open the editable circle screen; plain members get
				// the view-only one.
				if (flag != 2) {
					intent = new Intent(CircleUsersActivity.this,
							CircleInfoActivity.class);
				} else {
					intent = new Intent(CircleUsersActivity.this,
							CircleInfoViewActivity.class);
				}

				intent.putExtra("cid", cid);
				intent.putExtra("img_id", img_id);
				CircleUsersActivity.this.startActivity(intent);
			}
		};

		logoView.setOnClickListener(editCircleListener);
		nameText.setOnClickListener(editCircleListener);

		listView = (PullToRefreshListView) findViewById(R.id.list);

		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(new OnRefreshListener() {

			public void onRefresh() {
				// Mark the load as pull-started before requesting, so mUpdateResults knows to call
				// onRefreshComplete.
				bPullRefresh = true;
        reInitPos();
				getCircleUsers();
			}
		});

		creatorBmp = this.getResources().getDrawable(R.drawable.creator);
		managerBmp = this.getResources().getDrawable(R.drawable.manager);

		loading = (LinearLayout) findViewById(R.id.loading);
		loadText = (TextView) findViewById(R.id.loadText);
		loadResultView = (View) findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);
		refreshView = (View) findViewById(R.id.refresh);
		refreshListView = (View) findViewById(R.id.refresh_list);

		OnClickListener clkListener = new OnClickListener() {
			public void onClick(View v) {
				getCircleUsers();
			}
		};

		refreshView.setOnClickListener(clkListener);
		refreshListView.setOnClickListener(clkListener);

		searchView = (View) findViewById(R.id.search);
		keyText = (TextView) findViewById(R.id.key);
		searchView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The query is kept in lastVal before searching.
				lastVal = keyText.getText().toString();
				searchVal(lastVal);
			}
		});

	}

	void initCircleUsersFromCache() {
		// Same cache lookup as getCircleUsersFromCache, but a failed parse is logged instead of
		// ignored.
		String str = kvdb.queryOnlyValue(CIRCLE_INFO_TIPS + cid + ":" + ibg_udid);
		try {
			JSONObject json = new JSONObject(str);
			setCircleUsers(json);
		} catch (Exception ex) {
			MyLog.d(tag, "" + ex.getLocalizedMessage());
		}
	}

	TextView nameText = null;
	TextView descText = null;
	TextView numText = null;

	/*
	 * 设置通讯录内容
	 */
	void setCircleUsers(JSONObject ret) {
		JSONObject json = ret;
		if (json != null) {
			try {
				// A first, empty adapter is attached as soon as ret is true, so a response with an
				// empty list still clears old rows; numText and the result view are then left
				// unchanged.
				if (json.getBoolean("ret")) {
					userCardInfoList = new ArrayList<UserCardInfo>();
					userCardInfoAdapter = new UserCardInfoAdapter(this,
							userCardInfoList);
					listView.setAdapter(userCardInfoAdapter);

					JSONArray list = json.getJSONArray("list");
					if (list != null && list.length() > 0) {
						// Rows are collected in a new list and attached only after the loop; if
						// any entry lacks a field, getString or getInt throws, the loop stops, and
						// the view keeps the empty adapter set above.
						userCardInfoList = new ArrayList<UserCardInfo>();
						for (int i = 0; i < list.length(); ++i) {
							JSONObject tmp = list.getJSONObject(i);
							UserCardInfo info = new UserCardInfo();
							info.name = tmp.getString("name");
							info.desc = tmp.getString("desc");
							info.email = tmp.getString("email");
							info.home_addr = tmp.getString("home_addr");
							info.phone = tmp.getString("phone");
							info.qq = tmp.getString("qq");
							info.uid = tmp.getString("uid");
							info.flag = tmp.getInt("flag");
							info.short_num = tmp.getString("short_num");
							info.tx_id = tmp.getString("tx_id");

							// Entry flag 0 shows the creator badge, 1 the manager badge; any other
							// value shows none.
							if (info.flag == 0) {
								info.user_role = this.getResources()
										.getDrawable(R.drawable.creator);
							} else if (info.flag == 1) {
								info.user_role = this.getResources()
										.getDrawable(R.drawable.manager);
							} else {
								info.user_role = null;
							}

							Bitmap bmp = txUtil.getTxBmp(info.tx_id,
									new LoadTouxiangCallback(info));
							// The nm placeholder stands in until LoadTouxiangCallback swaps in the
							// real avatar and refreshes the adapter.
							info.tx = (bmp == null ? nmBmp
									: (Drawable) new MyBitmapDrawable(bmp));

							userCardInfoList.add(info);
						}

						userCardInfoAdapter = new UserCardInfoAdapter(this,
								userCardInfoList);
						listView.setAdapter(userCardInfoAdapter);
						// The count is the number of entries in the response, e.g. three entries
						// show "3人".
						numText.setText(list.length() + "人");
						loadResultView.setVisibility(View.GONE);
					}
				}
			} catch (Exception ex) {
				MyLog.d(tag, "" + ex.getLocalizedMessage());
			}
		}
	}

	JSONObject retJson = null;

	/**
	 * Created while the activity is constructed, so posted Runnables run on that thread's looper,
	 * which is where all view updates here happen.
	 */
	final Handler updateUiHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			dealWithCircleUsersResult();
			// bLoading is cleared only after the result is handled, so a new request can start
			// only once the previous one has been drawn.
			bLoading = false;
			loading.setVisibility(View.GONE);
			if (bPullRefresh)
				listView.onRefreshComplete();
			bPullRefresh = false;
		}
	};

	void dealWithCircleUsersResult() {
		JSONObject json = retJson;
		try {
			if (json != null && json.getBoolean("ret")) {
				setCircleUsers(json);
				// Only a successful response is cached, as its full JSON text, so the next start
				// can draw it before the network answers.
				kvdb.forceSaveKeyValue(CIRCLE_INFO_TIPS + cid + ":" + ibg_udid, json.toString(),"");
			} else {
				// A not_have flag gets its own message; any other failure shows the server's msg,
				// or no reason when the response is null. A failure object without msg throws and
				// is only logged.
				if (json != null && json.optBoolean("not_have")) {
					retText.setText("很奇怪，该通讯录居然没有成员！您是怎么进来的呢？");
					loadResultView.setVisibility(View.VISIBLE);
				} else {
					String s = json != null ? "原因:" + json.getString("msg")
							: "";
					retText.setText("无法获取通信录成员列表！" + s);
					loadResultView.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception ex) {
			MyLog.d(tag, "" + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}

	boolean bLoading = false;

	private void getCircleUsers() {
		// While a request is in flight, further calls from the pull gesture or the refresh views
		// are dropped rather than queued.
		if (!bLoading) {
			bLoading = true;
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);

			HttpAsyn asyn = new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(R.string.circle_users_url,
					new HttpAsynCallback() {

						// The callback does no view work itself; it hands the JSON to
						// updateUiHandler.
						public void dealWithData(JSONObject json) {
							retJson = json;
							updateUiHandler.post(mUpdateResults);
						}
					}, new Object[] { "cid", cid, "uid", ibg_udid });

		}
	}

	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Position 0 belongs to the pull-to-refresh header, so the first member arrives as pos 1
		// and maps to index 0. iNowPos is kept for dealWithCheckResult to find the row to remove.
		iNowPos = pos - 1;
		UserCardInfo info = userCardInfoList.get(iNowPos);
		setDialogUserInfoWidgetVal(info);

    if (userInfoDialog != null) {
      userInfoDialog.setScrollViewCanScroll(true);
      userInfoDialog.show();
    } else {
      MyLog.d(tag, "userInfoDialog is null");
    }
	}

	// --- 好友信息弹出框--------
	// ------------ 弹出用户名片设置信息
	TextView unameText = null;
	TextView udescText = null;
	TextView phoneText = null;
	TextView shortNumText = null;
	TextView qqText = null;
	TextView emailText = null;
	TextView homeAddrText = null;
	MyAlertDialog userInfoDialog = null;
	View userCardInfoView = null;
	View manageView = null;

	/**
	 * -1 until a row is tapped; dealWithCheckResult treats any out-of-range value as "reload from
	 * the server".
	 */
	int iNowPos = -1;

	void initCardInfoWidget() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		userCardInfoView = LayoutInflater.from(this).inflate(
				R.layout.circle_user_info, null);

		unameText = (TextView) userCardInfoView.findViewById(R.id.name);
		udescText = (TextView) userCardInfoView.findViewById(R.id.desc);
		phoneText = (TextView) userCardInfoView.findViewById(R.id.phone);
		shortNumText = (TextView) userCardInfoView.findViewById(R.id.short_num);
		qqText = (TextView) userCardInfoView.findViewById(R.id.qq);
		emailText = (TextView) userCardInfoView.findViewById(R.id.email);
		homeAddrText = (TextView) userCardInfoView.findViewById(R.id.home_addr);
		manageView = (View) userCardInfoView.findViewById(R.id.manage);

		// One dialog and one card view are built here and reused for every tapped member;
		// setDialogUserInfoWidgetVal refills them each time.
		userInfoDialog = MyAlertDialog.getInstance(this);
		userInfoDialog.setTitle("查看通讯录");
		userInfoDialog.setView(userCardInfoView);

	}

	void setDialogUserInfoWidgetVal(UserCardInfo info) {
		if (info != null) {
			final UserCardInfo tmpInfo = info;
			// The name is underlined through HTML to show that it links to the member's home page.
			unameText.setText(Html.fromHtml("<u>" + info.name + "</u>"));
			// Every listener set here replaces the previous member's, capturing tmpInfo so the
			// buttons act on the member last tapped.
			unameText.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(CircleUsersActivity.this,
							LbbsUserHomeActivity.class);
					i.putExtra("uid", tmpInfo.uid);
					i.putExtra("name", tmpInfo.name);
					i.putExtra("tx_id", tmpInfo.tx_id);
					startActivity(i);
				}
			});

			udescText.setText(info.desc);
			phoneText.setText(info.phone);

			String s = (info.short_num == null || info.short_num.equals("")) ? ""
					: info.short_num;
			shortNumText.setText(s);

			// Button slot 1 opens an in-app private message to the member.
			userInfoDialog.setBtnLisenter("私信", 1, new OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(CircleUsersActivity.this,
							UserMsgActivity.class);
					i.putExtra("uid", tmpInfo.uid);
					i.putExtra("tx_id", tmpInfo.tx_id);
					i.putExtra("name", tmpInfo.name);
					CircleUsersActivity.this.startActivity(i);
				}
			});

			userInfoDialog.setBtnLisenter("短信", 2, new OnClickListener() {
				public void onClick(View v) {
					String body = "";
					// Opens the system SMS composer addressed to the member's phone number, with
					// an empty body.
					Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
							"smsto", "" + tmpInfo.phone, null));
					i.putExtra("sms_body", body);
					CircleUsersActivity.this.startActivity(i);
				}
			});

			manageView.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          // The card dialog is closed before the management dialog opens on top of the activity.
          userInfoDialog.dismiss();
          manageUser(tmpInfo);
        }
      });

			// Only the creator and admins get the manage control; for other roles it keeps
			// whatever visibility the layout gives it.
			if (flag == 0 || flag == 1) {
				manageView.setVisibility(View.VISIBLE);
			}

			qqText.setText(info.qq);
			emailText.setText(info.email);
			homeAddrText.setText(info.home_addr);
		}
	}

	boolean bRemoveUser = false;

	void manageUser(UserCardInfo info) {
		// Reset on each management dialog so a role change is not taken for a removal; only the
		// confirmed remove action sets it.
		bRemoveUser = false;
		final UserCardInfo tmpInfo = info;
		String tips = "";
		if (flag == 0) {
			tips = "您是该通讯录创建者，可以将用户移出通讯录、设置管理员！";
		} else {
			tips = "您是该通讯录管理员，可将该成员移出通讯录。";

		}

		// flag 0:创建人 1: 管理员 2：普通用户
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("管理用户：" + info.name);
		builder.setMessage(tips);
		builder.setPositiveButton("移除该成员",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The checks run in this order: an admin cannot remove another admin, a
						// creator target gets the self-removal message when the viewer is also a
						// creator, and otherwise no one can remove a creator. Only the remaining
						// cases reach the confirmation dialog.
						if (tmpInfo.flag == 1 && flag == 1) {
							new AlertDialog.Builder(CircleUsersActivity.this)
									.setTitle("您无法移除通讯录管理员")
									.setMessage(
											"“" + tmpInfo.name
													+ "”是管理员，您没有管理权限移除他/她！")
									.create().show();
						} else if (tmpInfo.flag == 0 && flag == 0) {
							new AlertDialog.Builder(CircleUsersActivity.this)
									.setTitle("创建人无法移除自己！")
									.setMessage(
											"“" + tmpInfo.name
													+ "”是创建人，您无法自己移除自己！")
									.create().show();
						} else if (tmpInfo.flag == 0) {
							new AlertDialog.Builder(CircleUsersActivity.this)
									.setTitle("无法移除通讯录创建人")
									.setMessage(
											"“" + tmpInfo.name
													+ "”是通讯录创建人，你无法移除该用户！")
									.create().show();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									CircleUsersActivity.this);
							builder.setTitle("确定移除该成员？").setMessage("移除该成员后，他/她将不能在通讯录出现。")
									.setPositiveButton("移除",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

													bRemoveUser = true;
													// flag "2" with check "2" asks the server to remove
													// this member from the circle.
													processCheck(tmpInfo.uid,
															cid, "2", "2");
												}
											});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							builder.create().show();
						}
					}
				});

		// Only the creator sees a role button: plain members can be promoted ("1","1"), and admins
		// can be demoted ("2","1").
		if (flag == 0 && tmpInfo.flag != 0 && tmpInfo.flag != 1) {
			builder.setNeutralButton("设置管理员", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							processCheck(tmpInfo.uid, cid, "1", "1");
						}
					});
		} else if (flag == 0 && tmpInfo.flag == 1) {
			builder.setNeutralButton("取消管理员", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							processCheck(tmpInfo.uid, cid, "2", "1");
						}
					});

		}

		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		builder.create().show();
	}

	boolean bCheckLoading = false;
	JSONObject checkResultJson = null;

	/**
	 * The busy flag is cleared before the result is handled, unlike mUpdateResults;
	 * dealWithCheckResult may then call getCircleUsers, which has its own guard.
	 */
	final Runnable mUpdateCheckResults = new Runnable() {
		public void run() {
			bCheckLoading = false;
			dealWithCheckResult();
		}
	};

	/**
	 * The flag parameter hides the activity's role field inside this method; mid carries the
	 * acting user's id so the server can check their rights.
	 */
	void processCheck(String uid, String cid, String flag, String check) {
		// A second management action is ignored until the first response has been handled.
		if (!bCheckLoading) {
			bCheckLoading = true;
			HttpAsyn asyn = new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(R.string.check_user_url,
					new HttpAsynCallback() {

						public void dealWithData(JSONObject json) {
							checkResultJson = json;
							updateUiHandler.post(mUpdateCheckResults);
						}
					}, new Object[] { "cid", cid, "uid", uid, "flag", flag,
							"check", check, "mid", ibg_udid });
		}
	}

	void dealWithCheckResult() {
		JSONObject json = checkResultJson;
		try {
			if (json != null && json.getBoolean("ret")) {
				Toast.makeText(CircleUsersActivity.this, "处理成功！",
						Toast.LENGTH_SHORT).show();
				// A confirmed removal with a valid index updates the list locally, e.g. iNowPos 2
				// in a five-row list removes index 2. Role changes, and any index outside the
				// list, reload from the server so the badges and rows are correct.
				if (userCardInfoList != null
						&& userCardInfoList.size() > iNowPos && iNowPos >= 0) {
          if (bRemoveUser) {
            userCardInfoList.remove(iNowPos);
            userCardInfoAdapter.notifyDataSetChanged();
          } else {
					  getCircleUsers();
          }
				} else {
					getCircleUsers();
				}
        // The card dialog is closed only on success; on failure the toast shows the server's msg
        // when the response has one.
        userInfoDialog.dismiss();
			} else {
				Toast.makeText(
						CircleUsersActivity.this,
						"处理失败！"
								+ (json != null ? "原因："
										+ json.getString("msg") : ""),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			MyLog.d(tag, "" + ex.getLocalizedMessage());
		}
	}
	
	
	   String lastVal = "";
	 void searchVal(String val)
	 {
	 
		 // Null or empty input, or no loaded rows, leaves the current highlights as they are.
		 if(val!= null&& !val.equals("")&& userCardInfoList != null&&userCardInfoList.size() > 0)
		 {
			 int iFirstPos = -1;
			 for(int i=0;i<userCardInfoList.size();++i)
			 {
				 UserCardInfo info = userCardInfoList.get(i);
				 // Matching is a plain substring test on the name, e.g. "An" marks "Ann" and "Dan"
				 // but not "ann". Every row's bSelected is rewritten, so earlier highlights are
				 // cleared.
				 if(info.name != null&&info.name.indexOf(val)>=0)
				 {
				 info.bSelected=true;	
					if(iFirstPos<0)iFirstPos=i;
				 }
				 else
				 {
				 info.bSelected=false;	  
				 }
		
			 }
			 userCardInfoAdapter.notifyDataSetChanged();
			 if(iFirstPos >=0)
			 {
				
				 // Scrolls to the first matching row; when no row matches, only a toast is shown.
				 listView.setSelection(iFirstPos);
			 }
			 else
			 {
				  Toast.makeText(CircleUsersActivity.this, "搜索结果为空！", Toast.LENGTH_SHORT).show();
			 }
		 }
	 }
	 
	 	   
	 void makeFriend(String uid, int flag)
	 {
	 	// Requests are dropped while one is in flight; the flag is cleared by mMakeFriendResults
	 	// after the result is handled.
	 	if(!bMakeFrineding)
	 	{
	 		bMakeFrineding = true;
		 	HttpAsyn asyn = new HttpAsyn(db_handler);
	    	asyn.getJsonByPostFunc(R.string.sns_make_friend_url,new HttpAsynCallback(){
	
	            public void dealWithData(JSONObject json){
	               makeFriendJson=json;
	        		updateUiHandler.post(mMakeFriendResults);
	            }}
	    	,new Object[]{"to_uid",uid,"uid",ibg_udid,"flag",flag});
	     
	 	}		
	} 	
	//---------------  加朋友的处理  -----------------------------

	boolean bMakeFrineding =false;
	JSONObject makeFriendJson = null;
	final Runnable mMakeFriendResults = new Runnable() {
	public void run() {
		dealWithMakeFriendResult();
		bMakeFrineding = false;
	   }};
		
	void dealWithMakeFriendResult()
	{
		final JSONObject json = makeFriendJson; 

		try
		{
		if(json != null&&json.getBoolean("ret"))
		{
			Toast.makeText(CircleUsersActivity.this, "请求发送成功" , Toast.LENGTH_SHORT).show();
		}else
		{
		  boolean bHaveNoCard = false;
		  // The have_no_card lookup has its own try so that a missing key counts as false and
		  // falls through to the generic failure toast.
		  try{
		  	if(json != null)bHaveNoCard = json.getBoolean("have_no_card");
		  }catch(Exception ex)
		  {
		  }	
		  if(bHaveNoCard)
		  {
                          // When the server reports the user has no card, a dialog offers to open
                          // MyCardActivity to set one up.
                          new AlertDialog.Builder(this)
                          .setTitle(getResources().getString(R.string.need_set_card_title) )
                          .setMessage(getResources().getString(R.string.need_set_user_card_tips))
                          .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                             Intent i = new Intent(CircleUsersActivity.this,MyCardActivity.class);
                              startActivity(i);
                            }
                          }).setNegativeButton("取消", null).create().show();
		  	
		  }else
		  {Toast.makeText(CircleUsersActivity.this, "请求发送失败！"+
		  (json!=null?"原因:"+json.getString("msg"):""), Toast.LENGTH_SHORT).show();
		  }
			
		}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}	 
	// ---------------  end of  加朋友 --------------------	   
	
	public class LoadImageCallback implements SelnotiaLoadImageCallback {
		View img = null;

		public LoadImageCallback(View imgTmp) {
			img = imgTmp;
		}

		/**
		 * Both the view and the bitmap must be non-null; otherwise the current background is kept.
		 */
		public void loadedImage(Bitmap bm) {
			if (img != null && bm != null) {
				Drawable bmp = new MyBitmapDrawable(bm);
				img.setBackgroundDrawable(bmp);
			}
		}
	}

	public class LoadTouxiangCallback implements SelnotiaLoadImageCallback {

		UserCardInfo info = null;

		public LoadTouxiangCallback(UserCardInfo info) {
			this.info = info;
		}

		public void loadedImage(Bitmap bm) {
			// Only a non-null bitmap replaces the avatar, yet the adapter refresh is posted in
			// either case. It goes through updateUiHandler so the list is refreshed on the
			// handler's thread, and it is skipped when reInitPos has dropped the adapter.
			if (info != null) {
				if (bm != null)
					info.tx = new MyBitmapDrawable(bm);
				updateUiHandler.post(new Runnable() {
					public void run() {
						if (userCardInfoAdapter != null) {
							userCardInfoAdapter.notifyDataSetChanged();
						}
					}
				});

			}
		}
	}
}
