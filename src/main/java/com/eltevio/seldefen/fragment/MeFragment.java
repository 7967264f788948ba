/*
 * Shows the current user's profile (name, UID, account) read from shared preferences, refreshes it
 * from the server, and handles log in, log out, avatar changes and links to related screens.
 * onCreate registers for EventBus and a "com.msg" broadcast; onCreateView inflates the layout, and
 * initViews binds views, draws the cached profile and may start getUserInfo. onViewCreated wires
 * the click handlers. For the avatar, uploadAddBuilder starts the gallery (request 2) or the
 * camera (request 1). onActivityResult then passes a file path to uploadingImages, and the
 * returned img_id goes through setTxImg2 to getHeadImg. A LoginStatusEvent, posted here or
 * elsewhere, redraws the screen through initData(true).
 */
package com.eltevio.seldefen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.AboutAppActivity;
import com.eltevio.seldefen.activity.ActsListActivity;
import com.eltevio.seldefen.activity.HistoryActivity;
import com.eltevio.seldefen.activity.LoginActivity;
import com.eltevio.seldefen.activity.PersonalMainActivity;
import com.eltevio.seldefen.activity.basic.BaseFragment;
import com.eltevio.seldefen.entity.api.LoginAutoApi;
import com.eltevio.seldefen.entity.api.ResultApi;
import com.eltevio.seldefen.entity.event.LoginStatusEvent;
import com.eltevio.seldefen.entity.event.PindaoListEvent;
import selnotia.util.PictureUtil;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;

import de.greenrobot.event.EventBus;

import selnotia.dbop.SelnotiaDb;
import selnotia.dfmh.MoreInfoWebViewActivity;
import selnotia.seldefen.HuashuoSettingActivity;
import selnotia.seldefen.R;
import selnotia.net.NetApi;
import selnotia.util.FileIO;
import selnotia.widget.ImageUploadLayout;
import selnotia.widget.MyAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的地方
 */
public class MeFragment extends BaseFragment {

    private LinearLayout root;
    private RelativeLayout setBtn;
    private ImageView headImage;
    private TextView nameText;
    private TextView uidText;
    private TextView phoneText;
    private Button logoutBtn;
    private RelativeLayout userInfoBtn;
    private RelativeLayout personalBtn;
    private RelativeLayout historyBtn;
    private RelativeLayout aboutBtn;
    protected SelnotiaDb db_handler = null;
    /**
     * Filled from preferences by initData; a non-empty name is what the click handlers treat as
     * "logged in".
     */
    private String name, ibg_udid, phone,imgId;

    private ImageView newAppImg;
    /**
     * Computed once when the class loads; the camera output path is this directory plus "/" plus
     * rukouImg.
     */
    public static final String IMAGE_DIR = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera";// 设置图片要保存的路径

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Posts phone_uid with all_info "not" and parses the reply as LoginAutoApi. When ret is true
     * it stores the uid, name and phone. If the avatar id is unchanged it redraws the text only.
     * Otherwise it stores the new id and posts LoginStatusEvent, whose handler here reloads the
     * picture too. A reply with ret false leaves the stored preferences untouched.
     */
    private void getUserInfo(final String udid) {
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("phone_uid", udid,
                "all_info", "not");

        String url = UrlApi.getUrl(MainApplication.getContext(), R.string.get_user_info_url);
        RequestCallBack<String> callBack = new OCRequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                LogUtils.e("-get user info--" + responseInfo.result);
                LoginAutoApi api = gson.fromJson(responseInfo.result, LoginAutoApi.class);
                if (api.isRet()) {
                    SharedPrefUtils.getInstance().putSUDID(udid);
                    SharedPrefUtils.getInstance().putUserName(api.getName());
                    SharedPrefUtils.getInstance().putPhoneNum(api.getPhone());
                    // Comparing with the stored id avoids reloading the avatar image when only
                    // text fields may have changed.
                    if (api.getImg_id().equals(SharedPrefUtils.getInstance().getUserImgId())){
                        // The reply can arrive after the fragment is detached, and initData calls
                        // getString/getResources, which need an attached fragment.
                        if (isAdded()) {
                            initData(false);
                        }
                    }else{
                        SharedPrefUtils.getInstance().putUsrImgId(api.getImg_id());
                        EventBus.getDefault().post(new LoginStatusEvent());
                    }

                }
            }

            @Override
            public void onFailure(WHttpException e, String s) {
                // A failed request is only logged; the cached profile stays on screen.
                LogUtils.e("get user info failure:" + s);
            }
        };
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, callBack);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; events arrive in onEventMainThread.
        EventBus.getDefault().register(this);
        // Uses getActivity(), which is available here because onCreate runs after the fragment is
        // attached.
        registerMessageReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = (LinearLayout) inflater.inflate(R.layout.fragment_me_new, container, false);
        // A tap on the empty background asks listeners to refresh the channel list and login
        // state, and this fragment redraws itself through its own LoginStatusEvent handler.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new PindaoListEvent("pin_dao_refresh"));
                EventBus.getDefault().post(new LoginStatusEvent());
            }
        });
        // Local database handle that setTxImg reads the uid from and writes the avatar id to.
        db_handler = new SelnotiaDb(getActivity());
        initViews();
        return root;
    }

    private void initViews() {
        headImage = (ImageView) root.findViewById(R.id.touxiang);
        nameText = (TextView) root.findViewById(R.id.me_nick);
        uidText = (TextView) root.findViewById(R.id.me_uid);
        phoneText = (TextView) root.findViewById(R.id.me_phone);
        logoutBtn = (Button) root.findViewById(R.id.user_home_logout_btn);
        userInfoBtn = (RelativeLayout) root.findViewById(R.id.me_info);
        personalBtn = (RelativeLayout) root.findViewById(R.id.me_personal_btn);
        historyBtn = (RelativeLayout) root.findViewById(R.id.me_history_btn);
        aboutBtn = (RelativeLayout) root.findViewById(R.id.me_about_btn);
        setBtn = (RelativeLayout) root.findViewById(R.id.me_set_btn);
        newAppImg = (ImageView)root.findViewById(R.id.new_app_img);

        // Draws the cached profile at once, before any network reply.
        initData(true);

        // A stored phone number is taken as a sign of a login, so only then is the server profile
        // fetched.
        if (SharedPrefUtils.getInstance().getPhoneNum() != null) {
            getUserInfo(SharedPrefUtils.getInstance().getsUdid());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched only while nothing is stored. A "true" or "false" answer stops later fetches,
        // while a "session_error" reply stores nothing, so the next onResume tries again.
        if (SharedPrefUtils.getInstance().getBridgeInfo() == null) {
            getBridgeInfo();
        }
    }

    /**
     * Reloads the four profile values from preferences and switches the header between logged-out
     * and logged-in text; updateImg false keeps the avatar currently shown.
     */
    private void initData(boolean updateImg) {
        name = SharedPrefUtils.getInstance().getUserName();
        ibg_udid = SharedPrefUtils.getInstance().getsUdid();
        phone = SharedPrefUtils.getInstance().getPhoneNum();
        imgId = SharedPrefUtils.getInstance().getUserImgId();

        // A null or empty name means logged out: the placeholder texts and the default head image
        // are shown, and the button reads as a login prompt.
        if (name == null || name.length() <= 0) {
            SharedPrefUtils.getInstance().getTempUdid();
            nameText.setText(getString(R.string.dgc_user_home_unlogin_title));
            phoneText.setText(getString(R.string.dgc_user_home_unlogin_tips));
            uidText.setText("");
            logoutBtn.setText(getString(R.string.dgc_user_home_please_login));

            Drawable drawHead = getResources().getDrawable(
                    R.drawable.default_head);
            headImage.setImageDrawable(drawHead);

        } else {
            // name is known to be non-empty here; phone may still be null and is shown as an empty
            // string.
            name = (name == null ? "" : name);
            phone = (phone == null ? "" : phone);
            nameText.setText(name);
            uidText.setText("UID:" + ibg_udid);
            phoneText.setText("帐号:" + phone);
            logoutBtn.setText(getString(R.string.dgc_user_home_logout_tips));
            if (updateImg){
                getHeadImg(imgId);
            }
        }
    }

    /**
     * An empty id or "0" counts as "no avatar" and shows the default drawable. Any other id is
     * turned into a cut-image URL that is loaded into headImage.
     */
    private void getHeadImg(String imgId) {
        if (!TextUtils.isEmpty(imgId)&&!imgId.equals("0")) {
            String imgUrl = UrlApi.getImgUrl(getmContext(), R.string.comm_cut_img_url, imgId);
            BitmapUtils bitmapUtils = new BitmapUtils(getmContext());
            bitmapUtils.display(headImage, imgUrl);
        }else{
            Drawable drawHead = getResources().getDrawable(
                    R.drawable.default_head);
            headImage.setImageDrawable(drawHead);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same button logs out or opens login, matching the text initData gave it from the
        // name.
        logoutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (name != null && name.length() > 0) {
                    exitDialog();
                } else {
                    Intent i = new Intent(getActivity(), LoginActivity.class);
                    startActivity(i);
                }
            }
        });

        userInfoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A null name sends the user to login; otherwise the personal page opens for the
                // stored uid.
                if (name == null) {
                    Intent i = new Intent(getActivity(), LoginActivity.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(getActivity(), PersonalMainActivity.class);
                    i.putExtra("user_id", ibg_udid);
                    startActivity(i);
                }
            }
        });
        headImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // When logged in, the head image opens the gallery/camera chooser instead of a
                // profile page.
                if (name == null) {
                    Intent i = new Intent(getActivity(), LoginActivity.class);
                    startActivity(i);
                } else {
                    uploadAddBuilder();
                }
            }
        });
        personalBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(getActivity(), ActsListActivity.class);
                i.putExtra("user_id", ibg_udid);
                startActivity(i);

            }
        });
        historyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.e("Me-Fragment", "历史浏览");
                Intent i = new Intent(getActivity(), HistoryActivity.class);
                startActivity(i);

            }
        });
        aboutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(getActivity(), MoreInfoWebViewActivity.class);
                startActivity(i);
            }
        });
        // Returning true consumes the long press, so the normal click (the web info page) does not
        // also fire.
        aboutBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActivity(new Intent(getActivity(), AboutAppActivity.class));
                return true;
            }
        });
        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getActivity(), HuashuoSettingActivity.class);
                i.putExtra("user_start", true);
                startActivity(i);
            }
        });
    }

    /**
     * Asks for confirmation before logging out, using a custom layout with sure and cancel areas.
     */
    public void exitDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.show();
        // The custom content is set only after show(), once the dialog window exists.
        dialog.getWindow().setContentView(R.layout.dialog_layout_finish);
        dialog.getWindow().findViewById(R.id.dialog_sure_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Logging out clears name, phone, the md5 value and session id, and falls back to
                // the temporary udid. The two events then make this fragment show its logged-out
                // state and refresh the channel list.
                SharedPrefUtils.getInstance().putUserName(null);
                SharedPrefUtils.getInstance().putPhoneNum(null);
                SharedPrefUtils.getInstance().putSafeMd5(null);
                SharedPrefUtils.getInstance().putSId(null);
                SharedPrefUtils.getInstance().putSUDID(SharedPrefUtils.getInstance().getTempUdid());
                EventBus.getDefault().post(new LoginStatusEvent());
                EventBus.getDefault().post(new PindaoListEvent("pin_dao_refresh"));

                dialog.dismiss();
            }
        });
        dialog.getWindow().findViewById(R.id.dialog_cancel_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * State for the dialog-based avatar upload in uploadTouxiang; img_id also holds the last id
     * returned by uploadingImages.
     */
    MyAlertDialog mTxDialog = null;
    ImageUploadLayout imgUploadLayout = null;
    String img_id = null;

    /**
     * Shows an upload dialog built around ImageUploadLayout, named after the user's udid plus
     * "_usertx". A successful upload's id is passed on to setTxImg.
     */
    void uploadTouxiang() {

        // Returns early so that repeated taps do not stack a second dialog on top of one already
        // showing.
        if (mTxDialog != null && mTxDialog.isShowing())
            return;

        LayoutInflater factory = LayoutInflater.from(getActivity());
        final String user_save_tx_url = UrlApi.getUrl(getActivity(), R.string.user_save_tx_url);

        imgUploadLayout = new ImageUploadLayout(getmContext());
        imgUploadLayout.setInitInfo(ibg_udid,
                ImageUploadLayout.TX_IMG,
                getActivity(),
                null, ibg_udid + "_usertx");
        imgUploadLayout.setUploadListener(new ImageUploadLayout.ImgUploadListener() {
            @Override
            public void uploadImgCompleted(boolean bRet, String msg, String img_id) {
                if (bRet) {
                    setTxImg(img_id);
                } else {
                    Toast.makeText(getActivity(), "图片上传失败！" + msg, Toast.LENGTH_SHORT)
                            .show();
                }
            }

        });

        mTxDialog = MyAlertDialog.getInstance(getActivity());
        mTxDialog.setTitle("上传头像");
        mTxDialog.setView(imgUploadLayout);
        mTxDialog.setBtnVisibility(View.GONE);
        mTxDialog.setLeftRightPadding(0);
        mTxDialog.show();

    }

    /**
     * Links an uploaded image id to the user through NetApi. On ret true it saves the id under
     * "user-img-id" in the local database, redraws the avatar and closes the upload dialog.
     * Otherwise it shows a toast with the server's msg.
     */
    void setTxImg(final String img_id) {
        NetApi netApi = new NetApi(db_handler);
        netApi.setListener(new NetApi.NetApiListener() {

            @Override
            public boolean updateUi(JSONObject json) {
                try {
                    if (json != null && json.getBoolean("ret")) {
                        MeFragment.this.imgId = img_id;
                        db_handler.forceSaveKeyValue("user-img-id", img_id, "");
                        getHeadImg(imgId);
                        mTxDialog.dismiss();
                    } else {
                        String s = "";
                        if (json != null)
                            s = "原因：" + json.getString("msg");
                        Toast.makeText(getActivity(), "设置头像失败！" + s, Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }

            @Override
            public boolean processResult(JSONObject json) {
                return false;
            }

            @Override
            public void preLoad() {
            }
        });

        // The uid is read from the local database right before the request, and the result
        // replaces the ibg_udid field.
        ibg_udid = db_handler.queryOnlyValue("ibg_udid");

        netApi.postApi(R.string.user_save_tx_imgid_url, "uid", ibg_udid, "img_id", img_id);
    }

    /**
     * Links an uploaded image id to the user from preferences by posting uid and img_id. On ret
     * true it shows the new avatar and stores the id in preferences. A ret of false gives no
     * message, and an unparsable reply is only printed.
     */
    void setTxImg2(final String img_id) {

        String uid = SharedPrefUtils.getInstance().getsUdid();
        String url = UrlApi.getUrl(getmContext(), R.string.user_save_tx_imgid_url);

        OCHttpUtils httpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("uid", uid, "img_id", img_id);
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(WHttpException exception, String message) {
                Toast.makeText(getmContext(), "头像设置失败，原因：" + message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject json;
                try {
                    json = new JSONObject(responseInfo.result);
                    if (json != null && json.getBoolean("ret")) {
                        Toast.makeText(getmContext(), "头像设置成功", Toast.LENGTH_SHORT).show();
                        getHeadImg(img_id);
                        SharedPrefUtils.getInstance().putUsrImgId(img_id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The request codes set here, 2 for the gallery and 1 for the camera, are the ones
     * onActivityResult branches on.
     */
    void uploadAddBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getmContext());
        builder.setMessage("上传头像");
        builder.setTitle("提示");
        builder.setPositiveButton("选择图片", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, 2);
            }
        });
        builder.setNeutralButton("拍照", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击事件
                rukouImg = String.valueOf(System.currentTimeMillis()) + ".jpg";
                // The camera writes to a file named from the current millisecond time. The name is
                // kept in rukouImg because onActivityResult has to rebuild the same path on its
                // own.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("orientation", 0);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
                        IMAGE_DIR + "/" + rukouImg)));// 指定拍照后图片的存储路径
                startActivityForResult(intent, 1);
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in onCreate.
        EventBus.getDefault().unregister(this);
        getActivity().unregisterReceiver(mMessageReceiver);
    }

    /**
     * EventBus calls this on the main thread, so it can update views directly. Every
     * LoginStatusEvent redraws the header and avatar from preferences, and a "register_event"
     * action also fetches the profile from the server.
     */
    public void onEventMainThread(LoginStatusEvent statusEvent) {
        LogUtils.e("-LoginStatusEvent" + statusEvent);
        initData(true);
        if (statusEvent.action!=null&&statusEvent.action.equals("register_event")){
            LogUtils.e("-LoginStatusEvent" + statusEvent.action);
            getUserInfo(SharedPrefUtils.getInstance().getsUdid());
        }
    }
    /**
     * File name of the last camera capture, set in uploadAddBuilder and read back for request code
     * 1.
     */
    String rukouImg;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks and captures are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                String picturePath =IMAGE_DIR+"/"+rukouImg;
                uploadingImages(picturePath);

            } else if (requestCode == 2) {
                // The gallery returns a content Uri, so its DATA column is queried for a file
                // path. picturePath stays null when there is no row or no such column, and
                // uploadingImages then does nothing.
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getmContext().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                String picturePath = null;
                try {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (columnIndex >= 0) {
                            picturePath = cursor.getString(columnIndex);
                        }
                    }
                } finally {
                    // The cursor is closed in finally even when reading the path throws.
                    cursor.close();
                }
                uploadingImages(picturePath);

            }
        }
    }

    /**
     * Uploads the chosen picture as the new avatar and does nothing for a null path. Files of 300
     * KB or more are compressed first: 307200 bytes gives 300.0 and is compressed, while 307199
     * bytes gives just under 300 and is not. The result is copied to one fixed file on external
     * storage, which each upload overwrites, and that file is posted.
     */
    private void uploadingImages(String picPath) {
        if (picPath != null) {
            String URL = UrlApi.getUrl(getmContext(), R.string.comm_up_img_url);
            File f = new File(picPath);
            if (f != null && f.length() / 1024.0 >= 300)
                f = getFileCompress(f);
            File path = new File(Environment
                    .getExternalStorageDirectory().getPath(), "149165_user.jpg");
            try {
                if (!path.exists()) {
                    path.createNewFile();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                FileIO.copyFile(f, path);
            } catch (IOException e) {
                e.printStackTrace();
            }

            OCHttpUtils httpUtils = new OCHttpUtils();
            WRequestParams params = new WRequestParams();
            params.addBodyParameter("file", path);
            // When no udid is stored, a fixed fallback value is sent as uid.
            params.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid() == null ? "150117" : SharedPrefUtils.getInstance().getsUdid());
            params.addBodyParameter("img_fmt", "jpg");

            httpUtils.send(WHttpRequest.WHttpMethod.POST, URL, params, new RequestCallBack<String>() {
                @Override
                public void onFailure(WHttpException exception, String message) {
                    Log.e("图片上传失败", "图片上传失败，原因：" + message);
                    Toast.makeText(getmContext(), "图片上传失败，原因：" + message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    Log.e("图片上传是否成功？", "" + responseInfo.result);

                    JSONObject json;
                    try {
                        json = new JSONObject(responseInfo.result);
                        // The server's img_id is kept in the field and bound to the user by
                        // setTxImg2; any other reply shows a plain failure toast.
                        if (json != null && json.getBoolean("ret")) {
                            img_id = json.getString("img_id");
                            setTxImg2(img_id);
                        } else
                            Toast.makeText(getmContext(), "上传失败", Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 文件压缩(图片压缩)
     */
    public File getFileCompress(File f) {
        // Decodes a scaled-down bitmap and writes it as JPEG at quality 40 into the album
        // directory as "small_" plus the original name, returning that file. It returns null for a
        // null input or when the output file can't be opened.
        Bitmap bm = null;
        if (f != null) {
            try {
                //转成bitmap压缩
                bm = PictureUtil.getSmallBitmap(f.getPath());
                FileOutputStream fos = new FileOutputStream(new File(new PictureUtil(getmContext()).getAlbumDir().getPath(), "small_" + f.getName()));
                bm.compress(Bitmap.CompressFormat.JPEG, 40, fos);

                File compressFile = new File(new PictureUtil(getmContext()).getAlbumDir(), "small_" + f.getName());

                Log.e("压缩文件：", "compressFile:" + compressFile);
                return compressFile;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The bitmap is recycled whether or not writing succeeded, since it is not needed
                // once compressed.
                if (bm != null) bm.recycle();
            }
        }
        return null;
    }

    /**
     * Handles the "com.msg" broadcast by comparing the stored new-app version with the stored
     * current version, both parsed as integers. For example, "12" against 11 shows the new-app
     * badge, while a null new version hides it. A parse failure is caught and leaves the badge
     * unchanged.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("MessageReceiver", "MessageReceiver");
            if (intent.getAction().equals("com.msg")) {

                try {

                    final int versionCode = Integer.parseInt(SharedPrefUtils.getInstance().getsIbgVer());

                    String appVer = SharedPrefUtils.getInstance().getNewAppVer();
                    LogUtils.d("MeFragment 接收应用版本：" + appVer + "    应用版本：" + versionCode);
                    if (appVer != null && Integer.parseInt(appVer) > versionCode) {
                        // The receiver is registered in onCreate, before onCreateView binds
                        // newAppImg, so the view may still be null.
                        if (newAppImg!=null){
                            newAppImg.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (newAppImg!=null){
                            newAppImg.setVisibility(View.GONE);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }
    }

    /**
     * Created and registered in registerMessageReceiver from onCreate, and unregistered in
     * onDestroy.
     */
    public MessageReceiver mMessageReceiver;

    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.msg");
        getActivity().registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Asks the server for the app callback info using phone_uid, the app kind resource and
     * is_app_req "yes". The answer is cached as the string "true" or "false" in preferences, and
     * onResume checks for it.
     */
    private void getBridgeInfo() {
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("phone_uid", SharedPrefUtils.getInstance().getsUdid(),
                "app_kind", getString(R.string.ibg_kind),
                "is_app_req", "yes");


        String url = UrlApi.getUrl(getActivity(), R.string.get_app_cb_info_url);
        RequestCallBack<String> callBack = new OCRequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                LogUtils.e("-get app cb info--" + responseInfo.result);
                ResultApi api = gson.fromJson(responseInfo.result, ResultApi.class);
                if (api.isRet()) {
                    SharedPrefUtils.getInstance().putBridgeInfo("true");
                } else {
                    // A "session_error" reply is not cached, so the request is repeated on a later
                    // resume.
                    if (api.getMsg() == null || !api.getMsg().equals("session_error")) {
                        SharedPrefUtils.getInstance().putBridgeInfo("false");
                    }
                }
            }

            @Override
            public void onFailure(WHttpException e, String s) {
                LogUtils.e("get app cb info failure:" + s);
            }
        };
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, callBack);
    }
}
