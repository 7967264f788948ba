/*
 * Edits an existing channel identified by the "kind_id" intent extra. On creation it checks the
 * login, fetches the channel's current values by POST and fills in the name, description, logo,
 * audio and three status checkboxes. The user can upload a new logo through a dialog, toggle GPS
 * editing and submit. Both network calls hand their JSON to a Handler, and the posted Runnables
 * update the UI. A successful edit updates the channel cache, broadcasts a list refresh, returns
 * the new values in a result intent and finishes. iOpFlag records which operation the title
 * refresh button should retry.
 */
package selnotia.lbbs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoInfoParser;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.AudioTextRecord;
import selnotia.widget.ImageUploadLayout;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TitleLayout;

import org.json.JSONObject;

public class LbbsEditActivity extends SelnotiaBaseActivity implements NetApi.NetApiListener {
	/**
	 * Log tag for every MyLog.d call in this activity.
	 */
	public String tag = "LbbsEditActivity-TAG";

	ImageView logoImg = null;
	EditText nameText = null;
	EditText descText = null;
	AudioTextRecord audioRecord = null;
	View editBtn = null;
	View tjBtn = null;
	CheckBox gpsEditBox = null;
	/**
	 * Mirrors the GPS checkbox and is sent as the "gps_edit" parameter of the edit request.
	 */
	boolean bGpsEdit = false;

	/**
	 * Parallel arrays sharing one index: layout id, checkbox, checked flag and bit value. The bits
	 * 1, 2 and 4 are ORed into k_status, so checking the first and third boxes gives 1|4 = 5.
	 */
	int[] kBoxIds = { R.id.nm_status, R.id.img_status, R.id.audio_status };
	CheckBox[] kStatus = new CheckBox[kBoxIds.length];
	boolean[] kStatusFlag = new boolean[kBoxIds.length];
	int[] kStatusVal = { 1, 2, 4 };

	/**
	 * Static, so it is shared by every instance of this activity; getLocInfo sets it once it has
	 * used the stored fallback location.
	 */
	static boolean bCheckLocFlag = false;

	/**
	 * "0" means no logo: checkInputVal rejects it and getLogoImg shows defaultImg.
	 */
	String img_id = "0";
	String kind_id = "0";
	int kind_pm = -1;

	String name = null;
	String desc = null;

	/**
	 * Stay 0 until getLocInfo fills them from the application store or the database.
	 */
	double gps_lng = 0, gps_lat = 0;
	String loc_addr = null;

	Drawable defaultImg = null;
	CommCutImgUtil imgUtil = null;

	NetApi netApi = null;
	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;

	PindaoInfoParser pindaoParser = null;
	PindaoInfoCacher pindaoCache = null;

	/**
	 * Kept so that onActivityResult can restore the image and audio ids after the activity is
	 * recreated.
	 */
	Bundle savedInstanceState = null;

	/**
	 * 0 = idle, 1 = the info query is pending or failed, 2 = an edit was sent. A failed edit
	 * leaves 2, so the title refresh reruns the edit, while a failed query leaves 1 and reruns the
	 * query.
	 */
	int iOpFlag = 0;

	// 定义 的 title layout 布局信息；
	TitleLayout titleLayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is called next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.pindao_huashuo_edit);
		
		this.savedInstanceState = savedInstanceState;
		imgUtil = new CommCutImgUtil(this, 200, 200);
		defaultImg = getResources().getDrawable(R.drawable.shop_service_g_1);

		pindaoCache = new PindaoInfoCacher(this, db_handler, imgUtil, false,
				null, null);
		pindaoParser = new PindaoInfoParser(this);

		// May be null if the extra is absent; it is sent as "id" in every request.
		kind_id = getIntent().getStringExtra("kind_id");
		kind_pm = getIntent().getIntExtra("pm", -1);

		netApi = new NetApi(this);

		initTitleArea();
		initWidget();
		// The return value is ignored here, so the query still runs when the user is not logged
		// in; the call also reloads ibg_udid from the database.
		checkLogined();
		queryBbsInfo();
	}

	// init the default title area info ;
	void initTitleArea() {
		titleLayout = (TitleLayout) findViewById(R.id.title_area);
		titleLayout.setTitle("编辑话说频道");
		// update btn ;
		titleLayout.setRefreshListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果当前处于查询操作,则进行 查询；
				if (iOpFlag == 1) {
					queryBbsInfo();
				} else if (checkLogined()) {// 是否登录验证；
					editHuashuoPd();
				}
			}
		});

		titleLayout.setVisiable(true, false, true);
	}

	void initWidget() {
		logoImg = (ImageView) findViewById(R.id.logo);
		nameText = (EditText) findViewById(R.id.name);
		descText = (EditText) findViewById(R.id.desc);

		audioRecord = (AudioTextRecord) findViewById(R.id.text_record);
		audioRecord.setInitInfo(new AudioTextRecord.InitParamInfo(ibg_udid,
				"huashuo_pindao_creator", false, true));

		logoImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUploadLogoDialog();
			}
		});

		editBtn = findViewById(R.id.edit);
		editBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkLogined())
					editHuashuoPd();
			}
		});

		tjBtn = findViewById(R.id.tj_btn);
		tjBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tjBbsKind();
			}
		});

		gpsEditBox = (CheckBox) findViewById(R.id.gps_edit);
		gpsEditBox.setChecked(false);
		gpsEditBox.setVisibility(View.VISIBLE);
		gpsEditBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				bGpsEdit = arg1;

				getLocInfo();
				String locInfo = loc_addr
						+ "("
						+ MyFormat.getDoubleScaleVal(gps_lng, 2)
						+ ","
						+ MyFormat.getDoubleScaleVal(gps_lat, 2) + ")";
				Toast.makeText(LbbsEditActivity.this, "GPS位置:" + locInfo,
						Toast.LENGTH_LONG).show();
			}
		});

		// Each listener captures its own final pos, so each box writes only its own flag.
		for (int i = 0; i < kBoxIds.length; i++) {
			final int pos = i;
			kStatus[i] = (CheckBox) findViewById(kBoxIds[i]);
			kStatus[i].setChecked(false);
			kStatus[i].setVisibility(View.VISIBLE);
			kStatus[i]
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton arg0,
								boolean arg1) {
							kStatusFlag[pos] = arg1;
						}
					});
		}

		loading = (LinearLayout) findViewById(R.id.loading);
		loadText = (TextView) findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkLogined())
					editHuashuoPd();
			}
		});
	}

	/**
	 * Checks run in order: logo, then a name of at least 2 characters, then a description of at
	 * least 10. Only the first failure shows a dialog. For example, a name "ab" with a 9-character
	 * description shows the description error and returns false. The name and desc fields set here
	 * are the ones the edit request and dealResult use.
	 */
	boolean checkInputVal() {
		boolean ret = false;
		name = nameText.getText().toString();
		desc = descText.getText().toString();

		if (img_id != null && !img_id.equals("0")) {
			if (name != null && name.length() >= 2) {
				if (desc != null && desc.length() >= 10) {
					ret = true;
				} else {
					new AlertDialog.Builder(this).setMessage("错误的文字介绍，须为10个字以上")
							.setNegativeButton("重新输入", null).create().show();
				}
			} else {
				new AlertDialog.Builder(this).setMessage("错误的名称，须为2个字以上")
						.setNegativeButton("重新输入", null).create().show();
			}
		} else {
			new AlertDialog.Builder(this).setMessage("图标不能为空，请点击“图标”上传")
					.setNegativeButton("重新上传", null).create().show();
		}
		return ret;
	}

	/**
	 * Any missing required key aborts in the first block, before the checkboxes are touched.
	 * k_status has its own try, so if it is missing the boxes keep their state.
	 */
	void setBbsWidgetVal(JSONObject json) {
		if (json != null) {
			try {
				nameText.setText("" + json.getString("kind"));
				descText.setText("" + json.getString("desc"));
				img_id = json.getString("img_id");
				getLogoImg();

				String audioId = json.getString("audio_id");
				long audioLen = json.getLong("audio_len");
				audioRecord.setContent("", audioId, audioLen);
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
			try {
				int k_status = json.getInt("k_status");
				for (int i = 0; i < kStatusVal.length; i++) {
					// Bit test: k_status 6 (2|4) checks the second and third boxes and unchecks
					// the first.
					kStatusFlag[i] = (kStatusVal[i] & k_status) > 0 ? true
							: false;
					kStatus[i].setChecked(kStatusFlag[i]);
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Each key is read in its own try. A missing value unboxes a null Double and throws
	 * NullPointerException, which is caught, so the field keeps its previous value. When
	 * |lng|+|lat| < 0.1, i.e. near (0,0), the last stored values are read from the database
	 * instead.
	 */
	void getLocInfo() {
		SelnotiaApplication app = (SelnotiaApplication) getApplication();
		try {
			gps_lng = (Double) app.get("gps_lng");
		} catch (Exception ex) {
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}

		try {
			gps_lat = (Double) app.get("gps_lat");
		} catch (Exception ex) {
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}

		try {
			loc_addr = (String) app.get("loc_addr");
		} catch (Exception ex) {
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}

		if (Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1) {
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");

			double d_lng, d_lat;
			// Non-numeric stored strings become 0.
			d_lng = (MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng)
					: 0);
			d_lat = (MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat)
					: 0);
			// loc_addr is replaced from the database even when the coordinates turn out to be
			// missing.
			loc_addr = db_handler.queryOnlyValue("loc_addr");

			// The stored coordinates are applied only when both keys exist; an address shorter
			// than 3 characters or equal to "null" becomes the placeholder text.
			if (str_lng != null && str_lat != null) {
				gps_lng = d_lng;
				gps_lat = d_lat;

				loc_addr = (loc_addr != null && !loc_addr.equals("null") && loc_addr
						.length() >= 3) ? loc_addr : "未知地点";

				String tmpInfo = loc_addr + "("
						+ MyFormat.getDoubleScaleVal(d_lng, 2) + ","
						+ MyFormat.getDoubleScaleVal(d_lat, 2) + ")";

				if (!bCheckLocFlag) {
				}
				bCheckLocFlag = true;
			}
		}

		String locInfo = (loc_addr != null && !loc_addr.equals("null") && loc_addr
				.length() >= 3) ? loc_addr : "未知地点";
		String tmpInfo = locInfo
				+ "("
				+ MyFormat.getDoubleScaleVal(gps_lng, 3)
				+ ","
				+ MyFormat.getDoubleScaleVal(gps_lat, 3)
				+ ")";
	}

	/**
	 * Prevents overlapping info queries and is cleared only in mUpdateBbsInfoResult.
	 */
	boolean bQuerying = false;
	JSONObject bbsInfoJson = null;
	/**
	 * Runs on the handler's thread; bbsInfoJson carries the response from the HTTP callback to
	 * here.
	 */
	final Runnable mUpdateBbsInfoResult = new Runnable() {
		public void run() {
			dealWithBbsInfoResult(bbsInfoJson);
			bQuerying = false;
			loading.setVisibility(View.GONE);
		}
	};

	void queryBbsInfo() {
		if (!bQuerying) {
			bQuerying = true;
			iOpFlag = 1;

			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);

			HttpAsyn asyn = new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(R.string.bbs_info_url,
					new HttpAsynCallback() {
						public void dealWithData(JSONObject json) {
							bbsInfoJson = json;
							// Posting through updateUiHandler moves the widget updates to the
							// thread that created the handler.
							updateUiHandler.post(mUpdateBbsInfoResult);
						}
					}, new Object[] { "id", kind_id });
		}
	}

	void dealWithBbsInfoResult(JSONObject json) {
		try {
			// On success iOpFlag returns to 0, so the refresh button then submits edits; on
			// failure it stays 1 and a tap on refresh re-queries.
			if (json != null && json.getBoolean("ret") == true) {
				setBbsWidgetVal(json);
				loadResultView.setVisibility(View.GONE);
				iOpFlag = 0;
			} else {
				// If "msg" is absent, getString throws and the catch skips the failure text
				// entirely.
				String msg = (json != null ? ("原因:" + json.getString("msg")) : "");
				retText.setText("获取话说频道信息失败." + msg);
				loadResultView.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Guards the edit request the same way bQuerying guards the query.
	 */
	boolean bLoading = false;
	JSONObject retJson = null;

	/**
	 * Created as the activity is constructed, so its Runnables run on that thread's looper.
	 */
	final Handler updateUiHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			dealResult();
			bLoading = false;
			loading.setVisibility(View.GONE);
		}
	};

	/**
	 * Validation runs only when no edit is pending. The location is refreshed just before sending,
	 * so the coordinates are the latest available.
	 */
	void editHuashuoPd() {
		if (bLoading == false && checkInputVal() == true) {
			bLoading = true;
			iOpFlag = 2;

			getLocInfo();

			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);

			int k_status = 0;
			for (int i = 0; i < kStatusVal.length; i++) {
				if (kStatusFlag[i])
					k_status |= kStatusVal[i];
			}

			HttpAsyn asyn = new HttpAsyn(db_handler);
			asyn.getJsonByPostFunc(R.string.bbs_info_edit_url,
					new HttpAsynCallback() {
						public void dealWithData(JSONObject json) {
							retJson = json;
							updateUiHandler.post(mUpdateResults);
						}
					}, new Object[] { "id", kind_id, "uid", ibg_udid, "name",
							name, "desc", desc, "img_id", img_id, "gps_edit",
							bGpsEdit, "k_status", k_status, "gps_lng", gps_lng,
							"gps_lat", gps_lat, "addr", loc_addr, "audio_id",
							audioRecord.getAudioId(), "audio_len",
							audioRecord.getAudioLen() });
		}
	}

	// 获取编辑的结果信息；
	void dealResult() {
		// Reads the response stored by the HTTP callback before mUpdateResults ran.
		JSONObject json = retJson;
		try {

			if (json != null && json.getBoolean("ret") == true) {
				Toast.makeText(this, "编辑成功", Toast.LENGTH_LONG).show();
				loading.setVisibility(View.GONE);
				// 更新当前的频道列表信息；
				PindaoInfo pInfo = new PindaoInfo();
				pInfo.id = kind_id;
				pInfo.img = null;
				pInfo.img_id = img_id;
				pInfo.kind = "huashuo_pd";
				pInfo.title = name;

				// The parsed param object then has kind, label and user_num overwritten.
				pInfo.param = PindaoInfoParser.parsePindaoInfo(pInfo);
				pInfo.param.put("kind", name);
				pInfo.param.put("label", 0);
				pInfo.param.put("user_num", 0);

				pindaoCache.updatePindaoInfo(pInfo);
				// Invalidates the cached list and broadcasts the action named by the
				// pindao_list_need_refresh resource, with op "refresh", so listening screens
				// reload.
				pindaoCache.invalidPindaoList(null);

				String PINDAO_ACTION = getString(R.string.pindao_list_need_refresh);
				Intent intent = new Intent(PINDAO_ACTION);
				intent.putExtra("op", "refresh");
				sendBroadcast(intent);

				iOpFlag = 0;
				
				// The result intent carries the edited values back to the caller, with "edit"
				// true, before finish.
				Intent i = new Intent();
				i.putExtra("kind", name); 
				i.putExtra("desc", desc); 
				i.putExtra("img_id", img_id);
				
				i.putExtra("audio_id", audioRecord.getAudioId());
				i.putExtra("audio_len", audioRecord.getAudioLen());
				
				i.putExtra("edit", true); 
				
				
				setResult(0, i);
				finish();

			} else {
				String msg = (json != null ? ("原因:" + json.getString("msg")) : "");
				retText.setText("编辑失败！" + msg);
				loadResultView.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Logged in means the stored login_phone equals the stored ibg_udid. A null or mismatched
	 * value shows a dialog whose OK button starts UserLoginActivity with request code 1, and the
	 * method returns false at once without waiting for that login.
	 */
	boolean checkLogined() {
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);
		boolean ret = true;
		if (udid == null || !udid.equals(ibg_udid)) {
			new AlertDialog.Builder(this)
					.setTitle("请先登录帐号")
					.setMessage(getResources().getString(R.string.not_login_info2))
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											LbbsEditActivity.this,
											UserLoginActivity.class);
									startActivityForResult(intent, 1);
								}
							}).create().show();
			ret = false;
		}
		return ret;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		MyLog.d(tag, "onActivityResult: req:" + requestCode + " ret:"
				+ resultCode + " intent:" + data);

		// 再次弹框
		if (requestCode > 100 && imgUploadLayout == null) {
			showUploadLogoDialog();
			if (savedInstanceState != null) {
				MyLog.d(tag, "get info from savedInstanceState!");
				Bundle b = savedInstanceState
						.getBundle(huashuo_pd_creator_key);
				if (b == null) {
					b = new Bundle();
				}

				img_id = b.getString("img_id");
				String audioId = b.getString("audio_id");
				long audioLen = b.getLong("audio_len");
				audioRecord.setContent("", audioId, audioLen);
			} else {
				MyLog.d(tag, "savedInstanceState is null");
			}
		}

		// Only RESULT_OK results are forwarded, and only when an upload layout exists.
		if (resultCode == RESULT_OK && imgUploadLayout != null)
			imgUploadLayout.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Bundle key shared by onSaveInstanceState and onActivityResult.
	 */
	String huashuo_pd_creator_key = "huashuo.pindao.creator";
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		MyLog.d(tag, "into onSaveInstanceState");
		super.onSaveInstanceState(outState);

		// Saves what onActivityResult restores: the logo id and the recorded audio id and length.
		Bundle b = new Bundle(); 
		b.putString("img_id", img_id); 
		b.putString("audio_id", audioRecord.getAudioId()); 
		b.putLong("audio_len", audioRecord.getAudioLen()); 
		outState.putBundle(huashuo_pd_creator_key, b); 
	}
	
	MyAlertDialog mTxDialog = null;
	ImageUploadLayout imgUploadLayout = null;

	/**
	 * A new dialog is built only when none is showing, and each build replaces imgUploadLayout. A
	 * successful upload stores the new img_id, redraws the logo and dismisses the dialog; a
	 * failure only shows a toast.
	 */
	void showUploadLogoDialog() {
		if (mTxDialog == null || mTxDialog.isShowing() == false) {
			LayoutInflater inflater = LayoutInflater.from(this);

			String SHOP_ID = getResources().getString(
					R.string.shop_service_host);
			String urlTmp = getResources().getString(R.string.user_save_tx_url);

			imgUploadLayout = new ImageUploadLayout(this);
			imgUploadLayout.setInitInfo(ibg_udid,
					ImageUploadLayout.MIDDLE_IMG, this, null,
					ibg_udid + "_huashuopd");
			imgUploadLayout.setDropScale(1, 1);

			imgUploadLayout
					.setUploadListener(new ImageUploadLayout.ImgUploadListener() {
						public void uploadImgCompleted(boolean bRet,
								String msg, String img_id) {
							if (bRet) {
								// set the img_id info ;
								LbbsEditActivity.this.img_id = img_id;
								getLogoImg();
								mTxDialog.dismiss();
							} else {
								Toast.makeText(LbbsEditActivity.this,
										"图片上传失败！" + msg, Toast.LENGTH_SHORT)
										.show();
							}
						}
					});

			mTxDialog = MyAlertDialog.getInstance(this);
			mTxDialog.setTitle("上传图标");
			mTxDialog.setView(imgUploadLayout);
			mTxDialog.setBtnVisibility(View.GONE);

			mTxDialog.show();
		}
	}

	void getLogoImg() {
		Drawable drawable = null;
		if (img_id == null || img_id.equals("0"))
			drawable = defaultImg;
		else {
			// getCommBmp returns a bitmap now and may later deliver one through LoadImageCallback,
			// which redraws the same view.
			drawable = new MyBitmapDrawable(imgUtil.getCommBmp(img_id,
					new LoadImageCallback(logoImg)));
		}
		if (drawable != null)
			logoImg.setBackgroundDrawable(drawable);
	}

	/**
	 * Sets the loaded bitmap as the view's background and ignores a null view or null bitmap.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {
		View img = null;

		public LoadImageCallback(View imgTmp) {
			img = imgTmp;
		}

		public void loadedImage(Bitmap bm) {
			if (img != null && bm != null) {
				Drawable bmp = new MyBitmapDrawable(bm);
				img.setBackgroundDrawable(bmp);
			}
		}
	}

	/**
	 * Re-registers this activity as the listener on every tap, so the result reaches
	 * processResult.
	 */
	void tjBbsKind() {
		netApi.setListener(this);
		netApi.postApi(R.string.tj_bbs_kind_url, new Object[] { "id", kind_id,
				"uid", ibg_udid });
	}

	public void preLoad() {
	}

	/**
	 * Returns true once a success or failure toast is shown, and false only when reading the JSON
	 * throws.
	 */
	public boolean processResult(JSONObject json) {
		boolean ret = false;
		try {
			if (json != null && json.getBoolean("ret") == true) {
				Toast.makeText(this, "推荐成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						this,
						"推荐失败！"
								+ (json != null ? ("原因："
										+ json.getString("msg")) : ""),
						Toast.LENGTH_SHORT).show();
			}
			ret = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns false and makes no UI change.
	 */
	public boolean updateUi(JSONObject json) {
		return false;
	}
}
