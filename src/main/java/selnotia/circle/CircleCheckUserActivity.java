/*
 * Lists the pending join requests for a circle and lets a root or admin approve or reject each
 * one. onCreate reads the intent extras and wires the widgets, then sends a request unless the
 * caller lacks permission. The HTTP callback stores its JSON in retJson and posts mUpdateResults
 * to updateUiHandler, which builds the rows and the adapter. Tapping a row opens a dialog whose
 * buttons call processCheck; that reply goes through checkResultJson and mUpdateCheckResults, and
 * the row at iNowPos is removed on success. bLoading and bCheckLoading each allow one request of
 * their kind at a time.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;
import com.markupartist.android.widget.PullToRefreshListView.OnRefreshListener;

import selnotia.adapter.UserCardInfo;
import selnotia.adapter.UserCardInfoAdapter;
import selnotia.basic.SelnotiaBaseActivity;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.util.MyLog;
import selnotia.widget.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleCheckUserActivity extends SelnotiaBaseActivity implements
		OnItemClickListener {
	public static String tag = "CircleCheckUserActivity-TAG";

	PullToRefreshListView listView = null;

	String cid = null;
	// 0: root, 1: admin, 2: ordinary member
	int flag = 2;

	private List<UserCardInfo> userCardInfoList = null;
	private UserCardInfoAdapter userCardInfoAdapter = null;

	View noPermissionView = null;
	/**
	 * True when flag is neither 0 nor 1; the no_pm view is then shown and no request is sent.
	 */
	boolean noPm = false;

	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;

	View refreshView = null;
	View refreshListView = null;

	Drawable nmBmp = null;

	TouxiangUtil txUtil = null;

	/**
	 * Set only by the pull listener, so mUpdateResults ends the pull animation only for loads that
	 * a pull started.
	 */
	boolean bPullRefresh = false;

	/**
	 * bLoading blocks a second list request while one is pending; retJson is written by the HTTP
	 * callback and read later by dealWithCircleUsersResult.
	 */
	boolean bLoading = false;
	JSONObject retJson = null;
	/**
	 * Created during field initialisation, so it is bound to the thread that constructs the
	 * activity; every result handler is posted here.
	 */
	final Handler updateUiHandler = new Handler();

	String name;
	String desc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.circle_check);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		txUtil = new TouxiangUtil(this);
		nmBmp = getResources().getDrawable(R.drawable.nm);

		getIntentInfo();

		initWidget();

		if (!noPm) {
			getCircleUsers();
		}

	}

	void getIntentInfo() {
		Intent i = getIntent();
		cid = i.getStringExtra("cid");
		// A missing extra falls back to 2, which counts as no permission.
		flag = i.getIntExtra("flag", 2);

		name = i.getStringExtra("name");
		desc = i.getStringExtra("desc");

		noPm = (flag != 0) && (flag != 1);
	}

	void initWidget() {
		noPermissionView = findViewById(R.id.no_pm);
		if (!noPm) {
			noPermissionView.setVisibility(View.GONE);
		} else {
			noPermissionView.setVisibility(View.VISIBLE);
		}

		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				bPullRefresh = true;
				getCircleUsers();
			}

		});

		loading = (LinearLayout) findViewById(R.id.loading);
		loadText = (TextView) findViewById(R.id.loadText);

		loadResultView = findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);

		refreshView = findViewById(R.id.refresh);
		refreshListView = findViewById(R.id.refresh_list);

		OnClickListener clkListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				getCircleUsers();
			}

		};

		refreshView.setOnClickListener(clkListener);
		refreshListView.setOnClickListener(clkListener);

	}

	/**
	 * Parses the reply first, then clears bLoading so the refresh views can start a new request,
	 * and hides the spinner.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			dealWithCircleUsersResult();
			bLoading = false;

			loading.setVisibility(View.GONE);

			if (bPullRefresh) {
				listView.onRefreshComplete();
			}
			bPullRefresh = false;
		}
	};

	void dealWithCircleUsersResult() {
		JSONObject json = retJson;

		try {
			// getBoolean throws when "ret" is absent, so such a reply is only logged and no view
			// changes. The not_have branch is reached only when ret is false; a null reply falls
			// to the last branch with an empty reason.
			if ((json != null) && json.getBoolean("ret")) {
				JSONArray list = json.getJSONArray("list");

				// A successful reply with an empty list shows the result view without changing
				// retText.
				if ((list != null) && (list.length() > 0)) {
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
						info.tx_id = tmp.getString("tx_id");

						// A null return shows the nm drawable; the callback given here may later
						// replace it.
						Bitmap bmp = txUtil.getTxBmp(info.tx_id,
								new LoadTouxiangCallback(info));

						if (bmp != null) {
							info.tx = new MyBitmapDrawable(bmp);
						} else {
							info.tx = nmBmp;
						}

						userCardInfoList.add(info);
					}

					userCardInfoAdapter = new UserCardInfoAdapter(this,
							userCardInfoList);

					listView.setAdapter(userCardInfoAdapter);

					loadResultView.setVisibility(View.GONE);
				} else {
					loadResultView.setVisibility(View.VISIBLE);
				}

			} else if ((json != null) && json.optBoolean("not_have")) {
				retText.setText("无待审核的加入请求！");
				loadResultView.setVisibility(View.VISIBLE);
			} else {
				String s = (json != null) ? "原因:" + json.getString("msg") : "";

				retText.setText("无法获取需审核的纪录！" + s);
				loadResultView.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			MyLog.d(tag, "" + ex.getLocalizedMessage());

			ex.printStackTrace();
		}

	}

	/**
	 * Updates the row's drawable in place when an avatar arrives, then posts notifyDataSetChanged
	 * through updateUiHandler so the list redraws on that thread. It also notifies when bm is
	 * null, leaving the old drawable.
	 */
	public class LoadTouxiangCallback implements SelnotiaLoadImageCallback {
		UserCardInfo info = null;

		public LoadTouxiangCallback(UserCardInfo info) {
			this.info = info;
		}

		@Override
		public void loadedImage(Bitmap bm) {
			if (info != null) {
				if (bm != null) {
					info.tx = new MyBitmapDrawable(bm);
				}

				updateUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (userCardInfoAdapter != null) {
							userCardInfoAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}

	}

	/**
	 * Sends cid and ibg_udid to unchecked_user_url. Does nothing while a load is pending, so a
	 * pull or tap during a load is dropped.
	 */
	private void getCircleUsers() {
		if (!bLoading) {
			bLoading = true;
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);

			HttpAsyn asyn = new HttpAsyn(db_handler);

			asyn.getJsonByPostFunc(R.string.unchecked_user_url,
					new HttpAsynCallback() {

						@Override
						public void dealWithData(JSONObject json) {
							retJson = json;
							updateUiHandler.post(mUpdateResults);
						}
					}, new Object[] { "cid", cid, "uid", ibg_udid });
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The pull-to-refresh header takes position 0, so tapping the first user (position 1)
		// reads index 0.
		position -= 1; // offset listview header

		UserCardInfo info = userCardInfoList.get(position);

		// Remembered so dealWithCheckResult removes this row once the server confirms.
		iNowPos = position;
		showUserInfoWidget(info);
	}

	int iNowPos = 0;

	MyAlertDialog userInfoDialog = null;
	View userCardInfoView = null;
	TextView unameText;
	TextView udescText;
	TextView phoneText;
	TextView qqText;
	TextView emailText;
	TextView homeAddrText;

	/**
	 * Inflates a new card view on each call and keeps its text views in fields, which
	 * setDialogUserInfoWidgetVal then fills. "Approve" opens a group chooser and "Reject" opens a
	 * confirmation; both end in processCheck, and "Cancel" dismisses the dialog.
	 */
	void showUserInfoWidget(UserCardInfo info) {
		userCardInfoView = LayoutInflater.from(this).inflate(
				R.layout.circle_user_info, null);

		unameText = (TextView) userCardInfoView.findViewById(R.id.name);
		udescText = (TextView) userCardInfoView.findViewById(R.id.desc);
		phoneText = (TextView) userCardInfoView.findViewById(R.id.phone);
		qqText = (TextView) userCardInfoView.findViewById(R.id.qq);
		emailText = (TextView) userCardInfoView.findViewById(R.id.email);
		homeAddrText = (TextView) userCardInfoView.findViewById(R.id.home_addr);

		final UserCardInfo tmpInfo = info;

		String s = (flag == 0) ? "将其设置为管理员，可以帮助您管理该通讯录！"
				: "您是该通讯录管理员，可以将其设置为普通用户。";

		final String tips = s;

		userInfoDialog = MyAlertDialog.getInstance(this);
		userInfoDialog.setTitle("审核用户的加入请求");
		userInfoDialog.setView(userCardInfoView);

		userInfoDialog.setBtnLisenter("通过", 1,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								CircleCheckUserActivity.this);
						builder.setTitle("设置用户组").setMessage(tips)
								.setPositiveButton("普通用户",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Approve as an ordinary member: role "2", check
												// "1".
												processCheck(tmpInfo.uid, cid,
														"2", "1");
											}
										});

						// Only a root (flag 0) is offered the admin button, so an admin can
						// approve only as an ordinary member.
						if (flag == 0) {
							builder.setNeutralButton("管理员",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											processCheck(
													tmpInfo.uid,
													cid,
													"1",
													"1");
										}
									});
						}

						builder.create().show();
					}

				}).setBtnLisenter("拒绝", 2,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(CircleCheckUserActivity.this)
								.setTitle("确定拒绝该请求吗？")
								.setMessage("拒绝他/她的加入请求后，他将不出现在该通讯录中！")
								.setPositiveButton("拒绝",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Reject sends role "2" with check "2".
												processCheck(
														tmpInfo.uid,
														cid,
														"2",
														"2");
											}
										}).setNegativeButton("取消", null)
								.create().show();
					}

				}).setBtnLisenter("取消", 4,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						userInfoDialog.dismiss();
					}

				});

		setDialogUserInfoWidgetVal(info);

		userInfoDialog.show();
	}

	/**
	 * Must run after showUserInfoWidget has bound the text views. Does nothing for a null info.
	 */
	void setDialogUserInfoWidgetVal(UserCardInfo info) {
		if (info != null) {
			final UserCardInfo tmpInfo = info;

			// The underlined name acts as a link to that user's home screen, passing uid, name and
			// tx_id.
			unameText.setText(Html.fromHtml("<u>" + info.name + "</u>"));

			unameText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(CircleCheckUserActivity.this,
							LbbsUserHomeActivity.class);

					i.putExtra("uid", tmpInfo.uid);
					i.putExtra("name", tmpInfo.name);
					i.putExtra("tx_id", tmpInfo.tx_id);

					startActivity(i);

				}

			});

			udescText.setText(info.desc);

			phoneText.setText(Html.fromHtml("<u>" + info.phone + "</u>"));

			final String phone = info.phone;
			phoneText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// ACTION_CALL needs the call permission; any failure to start the call is
					// caught and shown as a toast.
					try {
						Uri uri = Uri.parse("tel:" + phone);
						Intent intent = new Intent(Intent.ACTION_CALL, uri);
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(CircleCheckUserActivity.this,
								"您限制了拨打电话的权限！", Toast.LENGTH_LONG).show();
					}
				}
			});

			qqText.setText(info.qq);
			emailText.setText(info.email);

			homeAddrText.setText(info.home_addr);
		}
	}

	/**
	 * bCheckLoading allows one check request at a time and is cleared before the reply is handled.
	 */
	boolean bCheckLoading = false;
	JSONObject checkResultJson = null;
	final Runnable mUpdateCheckResults = new Runnable() {
		public void run() {
			bCheckLoading = false;

			dealWithCheckResult();
		}
	};

	/**
	 * The parameters cid and flag hide the fields of the same names; here flag is the role being
	 * assigned, not the viewer's role. The reviewer's ibg_udid is sent as mid.
	 */
	void processCheck(String uid, String cid, String flag, String check) {
		if (!bCheckLoading) {
			bCheckLoading = true;

			HttpAsyn asyn = new HttpAsyn(db_handler);

			asyn.getJsonByPostFunc(R.string.check_user_url,
					new HttpAsynCallback() {

						@Override
						public void dealWithData(JSONObject json) {

							checkResultJson = json;
							updateUiHandler.post(mUpdateCheckResults);

						}
					}, new Object[] { "cid", cid, "uid", uid, "flag", flag,
							"check", check, "mid", ibg_udid });
		}
	}

	/**
	 * On success the reviewed row is removed by its saved index. For example, with three rows and
	 * iNowPos 2, the last row goes. The bounds check skips removal when the list has since shrunk
	 * below that index. A reply without "ret" throws and is only logged.
	 */
	void dealWithCheckResult() {
		JSONObject json = checkResultJson;

		try {
			if ((json != null) && json.getBoolean("ret")) {
				Toast.makeText(CircleCheckUserActivity.this, "成功处理审核！",
						Toast.LENGTH_SHORT).show();

				if ((userCardInfoList != null)
						&& (userCardInfoList.size() > iNowPos) && (iNowPos >= 0)) {
					userCardInfoList.remove(iNowPos);
					userCardInfoAdapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(
						CircleCheckUserActivity.this,
						"处理审核失败！"
								+ ((json != null) ? "原因：" + json.getString("msg")
										: ""), Toast.LENGTH_SHORT).show();
			}

		} catch (Exception ex) {
			MyLog.d(tag, "" + ex.getLocalizedMessage());
		}
	}

}
