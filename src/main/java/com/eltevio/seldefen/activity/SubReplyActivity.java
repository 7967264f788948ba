/*
 * Shows one reply of a forum post together with its sub-replies, and lets the user like it, answer
 * it, report it or delete it. Each of these actions is a POST request, and a JSON "ret" flag in
 * the response decides whether local state and views change. setContentView loads the reply from
 * the intent and the stored user and location values; initViews and initData read those fields, so
 * they only work after it. Two maps carry state across callbacks: map holds the current like flag
 * under "is_praise", and map2 holds the reply keyed by reply_id so that report and collect flags
 * survive for the popup. Images delivered to onActivityResult are uploaded at once, and their
 * returned ids are later turned by sendRequest into "[img:...]" tags appended to the text.
 */
package com.eltevio.seldefen.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.entity.api.ResultApi;
import selnotia.util.PictureUtil;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.PostedWidgetGroup;
import com.eltevio.seldefen.widget.custom.AudioPlayLayout;
import com.eltevio.seldefen.widget.custom.LoadingDialog;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CircleImageView;

import selnotia.seldefen.R;
import com.ixmerel.tools.widget.InnerListView;
import selnotia.lbbs.LbbsPostReplyInfo;
import selnotia.lbbs.LbbsPostSubReplyInfo;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.lbbs.LbbsSubReplyAdapter;
import selnotia.util.FileIO;
import selnotia.util.TimeTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubReplyActivity extends BaseFragmentActivity {

    /**
     * A second audio view type, separate from playLayout; initViews hides it and nothing else in
     * this class shows it again.
     */
    private selnotia.widget.AudioPlayLayout audioPlay = null;
    /**
     * Camera folder under external storage, evaluated once when the class loads; onActivityResult
     * joins it with rukouImg to locate a photo returned with request code 1.
     */
    public static final String IMAGE_DIR = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera";
    /**
     * The single "more" popup. Every close path both dismisses it and sets it to null, so
     * "non-null and showing" is how MoreOnClickListener tells an open popup from a closed one.
     */
    PopupWindow popupWindow;
    /**
     * File name of the camera photo, appended to IMAGE_DIR in onActivityResult for request code 1.
     */
    String rukouImg;
    /**
     * Blocks a second send while a sub-reply request is in flight: sendRequest clears it before
     * the request, and both callbacks set it back to true.
     */
    private boolean sendFlag = true;
    private PostedWidgetGroup widgetGroup;
    private InnerListView subListView = null;
    /**
     * The reply shown on this screen, read from the "lbbs_posted_reply" intent extra. Its
     * isPraise, praise_num, list and listAdapter fields are changed in place by the like and send
     * callbacks.
     */
    LbbsPostReplyInfo replyInfo = null;
    private BitmapUtils bitmapUtils;
    /**
     * Current user id from getsUdid; it is sent as praise_uid, s_udid and uid in the requests
     * built here.
     */
    private String uid = null;
    private String s_id = "";
    private String user_name;

    private CircleImageView headImg;
    private TextView nameText;
    private TextView timeText;
    private TextView contentText;
    private TextView layerText;
    private AudioPlayLayout playLayout;
    View listLink;
    /**
     * Location and address start as "0", "0" and "" but are overwritten from preferences in
     * setContentView, then sent with likes and sub-replies.
     */
    private String gps_lng = "0";
    private String gps_lat = "0";
    private String addr = "";
    private LinearLayout zanLayout;
    private TextView zanNumText;
    private ImageView replyZanIco;
    /**
     * Holds only the key "is_praise". It is seeded from replyInfo.isPraise and flipped after each
     * successful like or unlike; zan reads it to choose between the add and delete URLs.
     */
    private Map<String,Boolean> map = new LinkedHashMap<String, Boolean>();
    /**
     * Replies keyed by reply_id, seeded with the shown reply (the same object, not a copy).
     * initPopupWindow reads its isReport flag, and jbPost reads isCollect and isReport to avoid
     * repeating an action.
     */
    private Map<String,LbbsPostReplyInfo> map2 = new LinkedHashMap<String, LbbsPostReplyInfo>();
    /**
     * Anchor for the "more" popup; MoreOnClickListener positions the popup relative to this view.
     */
    RelativeLayout delSubLayout;
    private LoadingDialog dialog;
    /**
     * Read from the "position" intent extra, defaulting to 0 when absent.
     */
    int position;
    @Override
    protected void setContentView() {
        setContentView(R.layout.sub_reply_layout);
        dialog = new LoadingDialog(getmContext());
        position = getIntent().getIntExtra("position",0);
        replyInfo = (LbbsPostReplyInfo) getIntent().getSerializableExtra("lbbs_posted_reply");
        // map must hold "is_praise" before initViews and zan call map.get on it, because that
        // Boolean is unboxed in an if.
        map.put("is_praise",replyInfo.isPraise);
        map2.put(replyInfo!=null?replyInfo.reply_id:"",replyInfo);
        uid = SharedPrefUtils.getInstance().getsUdid();
        s_id = SharedPrefUtils.getInstance().getsId();
        user_name = SharedPrefUtils.getInstance().getUserName();
        // Values stored in SharedPrefUtils replace the "0"/"" defaults; whatever they hold is sent
        // verbatim with likes and sub-replies.
        gps_lng = SharedPrefUtils.getInstance().getLongitude();
        gps_lat = SharedPrefUtils.getInstance().getLatitude();
        addr = SharedPrefUtils.getInstance().getAddress();

        bitmapUtils = new BitmapUtils(getmContext());
    }

    @Override
    protected void initViews() {
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.sub_reply_rl);
        LinearLayout topLinearlayout = (LinearLayout)findViewById(R.id.sub_top_ly);
        // Tapping the top area closes the input bar and hides the soft keyboard using this view's
        // window token.
        topLinearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetGroup.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        headImg = (CircleImageView)findViewById(R.id.touxiang);
        nameText = (TextView)findViewById(R.id.name);
        timeText = (TextView)findViewById(R.id.time);
        contentText = (TextView)findViewById(R.id.content);
        layerText = (TextView)findViewById(R.id.layer);
        zanNumText = (TextView)findViewById(R.id.reply_zan_text);
        // Prefixing with "" makes this a String; passing the number directly would make setText
        // treat it as a resource id.
        zanNumText.setText(""+replyInfo.praise_num);
        replyZanIco = (ImageView) findViewById(R.id.reply_zan_ico);
        zanLayout = (LinearLayout) findViewById(R.id.post_zan_ly);
        zanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zan(replyInfo);
            }
        });
        delSubLayout = (RelativeLayout) findViewById(R.id.lbbs_post_img);
        // The more button gets a listener bound to the shown reply, with itself as the popup
        // anchor.
        delSubLayout.setOnClickListener(new MoreOnClickListener(replyInfo, delSubLayout));
        // Both branches show the liked icon z2 when the reply is liked; otherwise the icon stays
        // as the layout defines it. map was seeded from replyInfo.isPraise, so the two checks read
        // the same value here.
        if(map.get("is_praise")){
            //该条回复 已经被该用户赞过
            replyZanIco.setBackgroundResource(R.drawable.z2);
        }else {
            if(replyInfo.isPraise){
                replyZanIco.setBackgroundResource(R.drawable.z2);
            }
        }

        // The avatar URL is built from the reply's tx_id using the comm_cut_img_url resource and
        // then loaded asynchronously by bitmapUtils.
        String url = UrlApi.getImgUrl(getmContext(),R.string.comm_cut_img_url,replyInfo.tx_id);
        bitmapUtils.display(headImg,url);

        // Tapping either the avatar or the name opens the author's profile page.
        headImg.setOnClickListener(new SubTxOrNameOnClick(replyInfo));
        nameText.setOnClickListener(new SubTxOrNameOnClick(replyInfo));

        listLink = findViewById(R.id.content_link);
        // Hidden at first; initData shows it only when the reply has sub-replies.
        listLink.setVisibility(View.GONE);

        audioPlay = (selnotia.widget.AudioPlayLayout)findViewById(R.id.audio_play);
        audioPlay.setVisibility(View.GONE);

        playLayout = (AudioPlayLayout) findViewById(R.id.audio_play2);
        playLayout.setVisibility(View.GONE);

        subListView = (InnerListView)findViewById(R.id.list);
        widgetGroup = (PostedWidgetGroup)findViewById(R.id.posted_widget_group);
        widgetGroup.setInitInfo(uid, "", null);

        widgetGroup.content.setHint("我也来说一句");

        TextView backTextView = (TextView)findViewById(R.id.back_textview);
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A tap while sendFlag is false does nothing, so repeated taps during a send do not post
        // duplicates.
        widgetGroup.sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendFlag){
                    sendRequest();
                }
            }
        });

        // The picture, camera, hb and recorder buttons get grey icons and null listeners, and
        // three labels turn gainsboro, so on this screen these buttons do nothing and only text
        // can be typed.
        widgetGroup.picBtn.setBackgroundResource(R.drawable.pic_ico2);
        widgetGroup.picBtn.setOnClickListener(null);
        widgetGroup.cameraBtn.setBackgroundResource(R.drawable.camera_ico2);
        widgetGroup.cameraBtn.setOnClickListener(null);
        widgetGroup.hbBtn.setBackgroundResource(R.drawable.hb_ico2);
        widgetGroup.hbBtn.setOnClickListener(null);
        widgetGroup.recorderImgBtn.setOnClickListener(null);
        widgetGroup.recorderImgBtn.setBackgroundResource(R.drawable.voice_ico1);
        widgetGroup.picText.setTextColor(getResources().getColor(R.color.gainsboro));
        widgetGroup.cameraText.setTextColor(getResources().getColor(R.color.gainsboro));
        widgetGroup.hbText.setTextColor(getResources().getColor(R.color.gainsboro));
    }
    /**
     * 点赞/取消赞
     * @param replyInfo
     */
    private void zan(
            final LbbsPostReplyInfo replyInfo
    ) {
        // Likes or unlikes the reply. The add or delete URL is chosen from map's "is_praise".
        // Example: praise_num 5 and not liked, so the add URL is used; on success the icon becomes
        // z2 and the count 6. Tapping again uses the delete URL and brings the count back to 5. On
        // failure, or when "ret" is false, only a toast appears and the state is unchanged.
        if (replyInfo != null) {
            String url;
            String support_id = replyInfo.reply_id;
            String be_praised_uid = replyInfo.uid;
            if(map.get("is_praise")){
                url = UrlApi.getUrl(this, R.string.bbs_praise_del);
            }else{
                url = UrlApi.getUrl(this, R.string.bbs_praise_add);
            }
            Log.e("--赞--URL:",url);
            OCHttpUtils ocHttpUtils = new OCHttpUtils();
            WRequestParams params = new WRequestParams();
            // addBodyParameter takes alternating name/value pairs; praise_kind is sent as 2 and
            // s_id carries session_id.
            params.addBodyParameter("support_id",support_id,"be_praised_uid",be_praised_uid,"praise_uid",uid,"s_id",session_id,"s_udid",uid,"praise_kind",2,"addr",addr,"gps_lng",gps_lng,"gps_lat",gps_lat);
            ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onFailure(WHttpException error, String msg) {
                    Toast.makeText(getmContext(),"赞失败，原因：" + msg,Toast.LENGTH_SHORT).show();
                    Log.e("------11-------",""+msg);
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    Log.e("-------22------",responseInfo.result);
                    try {
                        JSONObject json = new JSONObject(responseInfo.result);
                        if(json != null && json.getBoolean("ret")){
                            // Which branch runs depends on the state before the request, so the
                            // icon, the flag in map, the flag on replyInfo and the count all move
                            // together in one direction.
                            if(map.get("is_praise")){
                                //此回复被此用户赞过
                                replyInfo.isPraise = false;
                                // map2 gets the same replyInfo object back, so its isPraise
                                // matches what is now shown.
                                map2.put(replyInfo.reply_id,replyInfo);
                                replyZanIco.setBackgroundResource(R.drawable.post_details_z1);
                                map.put("is_praise",false);
                                replyInfo.praise_num--;
                                zanNumText.setText(""+replyInfo.praise_num);
                            }else{
                                replyInfo.isPraise = true;
                                map2.put(replyInfo.reply_id,replyInfo);

                                replyZanIco.setBackgroundResource(R.drawable.z2);
                                map.put("is_praise",true);
                                replyInfo.praise_num ++;
                                zanNumText.setText(""+replyInfo.praise_num);
                            }
                        }else{
                            Toast.makeText(getmContext(), "点击   赞/取消赞   失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void initData() {
        if(replyInfo != null){
            nameText.setText("" + replyInfo.user_name);
            // reply_time is in seconds; multiplying by 1000L gives milliseconds and forces long
            // arithmetic. For example, 1,500,000,000 s becomes 1,500,000,000,000 ms, which would
            // overflow an int.
            timeText.setText("" + TimeTool.getFriedlyTimeStr2(replyInfo.reply_time * 1000L));
            layerText.setText(replyInfo.layer + "楼");
            // The text is only set when it differs from what the view already shows, which avoids
            // a redundant update.
            if (!("" + replyInfo.content).equals(contentText.getText().toString())) {
                contentText.setText("" + replyInfo.content);
            }
            // The audio player appears only for xkind "audio" with a positive xlen. xkind is
            // checked for null first, so a reply without a kind simply hides the player.
            if(replyInfo.xkind != null && replyInfo.xkind.equals("audio")&& replyInfo.xlen>0){
                playLayout.setVisibility(View.VISIBLE);

                playLayout.setAudioInfo(replyInfo.xid,replyInfo.xlen);
            }else{
                playLayout.setVisibility(View.GONE);
            }
            // A reply with null or empty text hides the text view entirely, so it does not leave a
            // blank line.
            if(replyInfo.content == null || replyInfo.content.equals("")){
                contentText.setVisibility(View.GONE);
            }else{
                contentText.setVisibility(View.VISIBLE);
            }
            if (replyInfo.list != null && replyInfo.list.size() > 0) {
                listLink.setVisibility(View.VISIBLE);
                // The adapter is created once and stored on replyInfo, so later calls reuse it and
                // sendRequest can append to the same adapter.
                if (replyInfo.listAdapter == null) {
                    replyInfo.listAdapter = new LbbsSubReplyAdapter(this, replyInfo.list);
                }
                subListView.setAdapter(replyInfo.listAdapter);
            }
        }

    }

    /**
     * Posts a sub-reply made of the typed text plus one "[img:id]" tag per uploaded image.
     * Example: text "hi" with ids a and b gives "hi\n[img:a]\n[img:b]". Empty text with ids x and
     * y gives "[img:x]\n[img:y]", because the text is no longer empty after the first tag.
     */
    private void sendRequest(){
        OCHttpUtils httpUtils = new OCHttpUtils();
        String url = UrlApi.getUrl(getmContext(),R.string.post_sub_reply_url);

        WRequestParams params = null;
        String content = widgetGroup.content.getText().toString();
        if(widgetGroup.uploadSend != null){
            for (Map.Entry<String, String> entry : widgetGroup.uploadSend.entrySet()) {
                if(content != null && content.length() > 0){
                    content += "\n[img:" + entry.getValue() + "]";
                }else{
                    content += "[img:" + entry.getValue() + "]";
                }
            }
        }

        // Whitespace-only text with no images is rejected with a toast; a single image tag alone
        // is enough to send.
        if(content != null && content.trim().length() > 0){
            // The flag is cleared and the loading dialog shown before the request, and both
            // callbacks undo both, so the send button works again either way.
            sendFlag = false;
            dialog.showDlg("正在发送...");
            params = new WRequestParams();
            // Only the reply id, content, user id, location and address are sent; no session id is
            // included in this request.
            params.addBodyParameter("reply_id",replyInfo.reply_id,"content", content,"uid",uid,"gps_lng",gps_lng,"gps_lat",gps_lat,"addr",addr);
            httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onFailure(WHttpException error, String msg) {
                    sendFlag = true;
                    dialog.closeDlg();
                    Toast.makeText(getmContext(), "评论失败，原因：" + msg, Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    sendFlag = true;
                    dialog.closeDlg();
                    try {
                        JSONObject json = new JSONObject(responseInfo.result);
                        if(json != null && json.getBoolean("ret")){
                            // Clearing the ids on success stops them from being appended again to
                            // the next sub-reply. When "ret" is false, they and the typed text are
                            // kept so the user can retry.
                            widgetGroup.uploadSend.clear();
                            LbbsPostSubReplyInfo subReplyInfo = new LbbsPostSubReplyInfo();
                            subReplyInfo.reply_id = replyInfo.reply_id;
                            // getString throws when "sub_id" is missing. The catch below then
                            // skips the list update and the input reset, although uploadSend has
                            // already been cleared at this point.
                            subReplyInfo.sub_id = json.getString("sub_id");
                            // The local copy shows only the typed text, without the image tags
                            // that were sent. Its time is the device clock in seconds.
                            subReplyInfo.content = widgetGroup.content.getText().toString();
                            subReplyInfo.uid = uid;
                            subReplyInfo.user_name = user_name;
                            subReplyInfo.tx_id = SharedPrefUtils.getInstance().getUserImgId();
                            // Dividing by 1000 converts the device time to the seconds unit that
                            // initData multiplies back.
                            subReplyInfo.reply_time = System.currentTimeMillis() / 1000;
                            subReplyInfo.bManage = true;

                            // A reply without sub-replies gets a new list that already holds the
                            // entry. The contains check below then skips adding it a second time.
                            if (replyInfo.list == null) {
                                replyInfo.list = new ArrayList<LbbsPostSubReplyInfo>();
                                replyInfo.list.add(subReplyInfo);

                            }
                            // Without an adapter, one is built over replyInfo.list and attached.
                            // With an existing adapter, the entry goes through addData and the
                            // list is redrawn.
                            if (replyInfo.listAdapter == null) {
                                if (!replyInfo.list.contains(subReplyInfo)) {
                                    replyInfo.list.add(subReplyInfo);
                                }
                                replyInfo.listAdapter = new LbbsSubReplyAdapter(getmContext(), replyInfo.list);
                                subListView.setAdapter(replyInfo.listAdapter);
                            } else {
                                if (replyInfo.listAdapter != null) {
                                    replyInfo.listAdapter.addData(subReplyInfo);
                                    replyInfo.listAdapter.notifyDataSetChanged();
                                }
                            }

                            // Resets the input bar after a successful send: the text, audio
                            // fields, uploaded-image and picked-picture maps, the count badge, the
                            // picture strip and the paint board if present.
                            widgetGroup.content.setText("");
                            widgetGroup.audio_id = "0";
                            widgetGroup.audio_id = null;
                            widgetGroup.xlen = 0;
                            widgetGroup.img_dw_id = null;
                            widgetGroup.uploadSend.clear();
                            widgetGroup.pictrueMap.clear();
                            widgetGroup.pitrueNumRl.setVisibility(View.GONE);
                            widgetGroup.pictrueNum.setText("");
                            widgetGroup.pictrueLayout.setVisibility(View.GONE);
                            if(widgetGroup.paintBoardView != null){
                                widgetGroup.paintBoardView.reset();
                            }

                            // 向原来的回话中写信息
                            if (LbbsPostViewActivity.lbbsPostViewActivity != null) {
                                if (LbbsPostViewActivity.lbbsPostViewActivity.postReplyInfo.list == null){
                                    LbbsPostViewActivity.lbbsPostViewActivity.postReplyInfo.list = new ArrayList<LbbsPostSubReplyInfo>();
                                }
                                LbbsPostViewActivity.lbbsPostViewActivity.postReplyInfo.list.add(subReplyInfo);

                                if (LbbsPostViewActivity.lbbsPostViewActivity.postReplyInfo.listAdapter != null){
                                    LbbsPostViewActivity.lbbsPostViewActivity.postReplyInfo.listAdapter.notifyDataSetChanged();
                                }
                            }

                            Toast.makeText(getmContext(), "评论成功", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }else{
            Toast.makeText(getmContext(), "评论内容不能为空", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            if (widgetGroup.getVisibility() == View.VISIBLE)
                widgetGroup.setVisibility(View.GONE);
            else
                finish();
            ret = true;
        }else{
            ret = super.onKeyDown(keyCode,event);
        }
        return ret;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            if(requestCode == 1){
                //拍照所得数据
                String pictruePath = IMAGE_DIR +"/" + rukouImg;
                uploadingImages(pictruePath);
                // pictrueMap maps a path to itself, so picking the same file twice keeps the badge
                // count at 1. It is still uploaded twice, and uploadSend keeps the id from the
                // upload that finishes last.
                widgetGroup.pictrueMap.put(pictruePath,pictruePath);
                //显示选中图片数量
                if(widgetGroup.pictrueMap != null && widgetGroup.pictrueMap.size() > 0){
                    widgetGroup.pitrueNumRl.setVisibility(View.VISIBLE);
                    widgetGroup.pictrueNum.setText(""+widgetGroup.pictrueMap.size());
                }else{
                    widgetGroup.pitrueNumRl.setVisibility(View.GONE);
                    widgetGroup.pictrueNum.setText("0");
                }
            }else if(requestCode == 2){
                //访问相册所得数据
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                // The query asks only for the DATA column, so the first row's value at that column
                // index is the picked image's file path.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn,null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String pictruePath = cursor.getString(columnIndex);
                cursor.close();
                uploadingImages(pictruePath);
                widgetGroup.pictrueMap.put(pictruePath,pictruePath);
                //显示选中图片数量
                if(widgetGroup.pictrueMap != null && widgetGroup.pictrueMap.size() > 0){
                    widgetGroup.pitrueNumRl.setVisibility(View.VISIBLE);
                    widgetGroup.pictrueNum.setText(""+widgetGroup.pictrueMap.size());
                }else{
                    widgetGroup.pitrueNumRl.setVisibility(View.GONE);
                    widgetGroup.pictrueNum.setText("0");
                }

                // Only the gallery branch refreshes the picture strip; the camera branch updates
                // just the count badge.
                widgetGroup.showPictrue();
            }
        }
    }
    /**
     * Uploads one image and, on success, stores the returned img_id in uploadSend under its path.
     * That map is all sendRequest reads, so an image whose upload has not finished when Send is
     * tapped is left out, and a failed upload fails silently.
     */
    private void uploadingImages(final String picPath) {
        if(picPath != null){
            String url = UrlApi.getUrl(this,R.string.comm_up_img_url);

            File file = new File(picPath);
            //压缩
            if(file != null && (file.length() / 1024.0) >= 300){
                file = getFileCompress(file);
            }
            // Whichever file was chosen is copied into this fixed-name file in the external
            // storage root, and that copy is what gets uploaded, so each upload overwrites the
            // same file.
            File sdcardTempFile = new File(Environment.getExternalStorageDirectory().getPath(), "149165_user.jpg");
            try {
                if(!sdcardTempFile.exists()) {
                    sdcardTempFile.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                FileIO.copyFile(file, sdcardTempFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            OCHttpUtils httpUtils = new OCHttpUtils();
            WRequestParams params = new WRequestParams();
            params.addBodyParameter("file",sdcardTempFile);
            // When no user id is stored, a fixed uid value is sent instead.
            params.addBodyParameter("uid", SharedPrefUtils.getInstance().getsUdid() == null?"150117":SharedPrefUtils.getInstance().getsUdid());
            params.addBodyParameter("img_fmt","jpg");
            httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onFailure(WHttpException error, String msg) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject json = new JSONObject(responseInfo.result);
                        if(json != null && json.getBoolean("ret")){
                            String img_id = json.getString("img_id");
                            widgetGroup.uploadSend.put(picPath,img_id);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * Writes a smaller JPEG version of the image and returns it. PictureUtil.getSmallBitmap
     * decodes the image, which is saved at quality 40 as "small_" plus the original name in the
     * album folder; for example, IMG_1.jpg becomes small_IMG_1.jpg. Returns null for a null input
     * or when the output file cannot be opened.
     */
    public  File getFileCompress(File f){
        Bitmap bitmap = null;
        if(f != null){
            try {
                bitmap = PictureUtil.getSmallBitmap(f.getPath());
                FileOutputStream fos = new FileOutputStream(new File(new PictureUtil(this).getAlbumDir().getPath(),"small_"+f.getName()));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, fos);
                f = new File(new PictureUtil(this).getAlbumDir(),"small_"+f.getName());
                return f;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }finally{
                if(bitmap != null){
                    // The bitmap is recycled in finally, after compress has already written it, so
                    // its memory is freed on both the success and the failure path.
                    bitmap.recycle();
                }
            }

        }
        return null;
    }
    /**
     * 跟多弹出框显示
     *
     * @param replyInfo
     * @param view
     */
    private void initPopupWindow(final LbbsPostReplyInfo replyInfo, View view) {
        View popupView = LayoutInflater.from(this).inflate(R.layout.post_more_popupwindow, null);

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout del_ly = (LinearLayout) popupView.findViewById(R.id.post_more_del);
        del_ly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }

                delReply(replyInfo);
            }
        });
        if (!replyInfo.bManage) {
            del_ly.setVisibility(View.GONE);
        }

        LinearLayout replyLayout = (LinearLayout)popupView.findViewById(R.id.post_more_reply);
        replyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                // Reply shows the input bar, collapses its extra widgets through hideWidget,
                // focuses the text field and raises the keyboard.
                widgetGroup.setVisibility(View.VISIBLE);
                widgetGroup.hideWidget();
                widgetGroup.content.setFocusable(true);
                widgetGroup.content.setFocusableInTouchMode(true);
                widgetGroup.content.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                imm.showSoftInput(v, 0);
            }
        });

        LinearLayout warningLayout = (LinearLayout)popupView.findViewById(R.id.hot_more_pop_warning_ll);
        warningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                showListDialog(replyInfo);
            }
        });
        TextView jbText = (TextView)popupView.findViewById(R.id.hot_more_pop_warning);
        // The report label changes to "已举报" once a report succeeded, because jbPost sets isReport
        // on the map2 entry that this reads.
        if(map2.get(replyInfo.reply_id).isReport){
            jbText.setText("已举报");
        }


        // These locals shadow the fields and are read fresh from preferences for the
        // delete-permission check below.
        String uid = SharedPrefUtils.getInstance().getsUdid();
        String user_name = SharedPrefUtils.getInstance().getUserName();

        // This block overrides the earlier bManage check. Delete shows only for a stored user name
        // combined with bManage, authorship of the reply (uid match) or bParentManage. Example:
        // logged in and the author, but not a manager, gives visible; a null user name gives
        // hidden whatever the flags.
        if (user_name != null) {
            if (replyInfo.bManage) {
                del_ly.setVisibility(View.VISIBLE);
            } else {
                if (replyInfo.uid.equals(uid)) {
                    del_ly.setVisibility(View.VISIBLE);
                } else {
                    if (replyInfo.bParentManage) {
                        del_ly.setVisibility(View.VISIBLE);
                    } else {
                        del_ly.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            del_ly.setVisibility(View.GONE);
        }
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.hot_more_pop_bg));
        popupWindow.update();
        // A touch outside closes and clears the popup. Returning false lets the touch event keep
        // its normal handling.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                return false;
            }
        });
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // The popup is shifted left of the anchor by its measured width.
        popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measuring with UNSPECIFIED specs yields a width before the popup has been laid out.
        // Example: an anchor at x=900 and a popup 300 wide gives x=600 at the anchor's top, so the
        // popup's right edge meets the anchor's left edge.
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0] - popupView.getMeasuredWidth(), location[1]);
    }
    /**
     * 删除回复
     *
     * @param replyInfo
     */
    public void delReply(final LbbsPostReplyInfo replyInfo) {
        new AlertDialog.Builder(getmContext()).setTitle("确定删除评论吗？")
                .setMessage("删除后将无法恢复！")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {//添加确定按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                        delPostReply(replyInfo);
                    }
                }).setNegativeButton("取消", null).create().show();
    }

    /**
     * Offers five reason labels; the tapped label text itself is sent as the reason with action 1.
     */
    public void showListDialog(final LbbsPostReplyInfo info) {
        AlertDialog.Builder listDialog =
                new AlertDialog.Builder(this);
        listDialog.setTitle("举报原因");
        final String[] citys = new String[]{"色情", "广告", "诈骗", "侵权","其他"};
        listDialog.setItems(citys, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                jbPost(info,1,citys[which]);
            }
        });
        listDialog.create().show();
    }
    /**
     * Posts a collect (action 0) or report (action 1) for the reply, with act_kind 2. It is
     * skipped when the matching flag is already set on the map2 entry, or on info when map2 has
     * none; any other action value is always sent. Example: after a successful report, isReport is
     * true, so a second report sends nothing and shows no toast.
     */
    public void jbPost(final LbbsPostReplyInfo info,final int action,String reason){
        String post_id = info.reply_id;
        String owner_uid = info.uid;
        String uid = SharedPrefUtils.getInstance().getsUdid();
        String s_id = SharedPrefUtils.getInstance().getsId();
        boolean isDoAction = true;
        if(action == 0){
            if(map2.get(info.reply_id) != null){
                isDoAction = !map2.get(info.reply_id).isCollect;
            }else {
                isDoAction = !info.isCollect;
            }
        }else if(action == 1){
            if(map2.get(info.reply_id) != null){
                isDoAction = !map2.get(info.reply_id).isReport;
            }else {
                isDoAction = !info.isReport;
            }
        }
        if(isDoAction){
            OCHttpUtils ocHttpUtils = new OCHttpUtils();
            WRequestParams params = new WRequestParams();
            params.addBodyParameter("post_id",post_id,"uid",uid,"owner_uid",owner_uid,"action",action,"reason",reason,"act_kind",2);
            String url = UrlApi.getUrl(SubReplyActivity.this,R.string.bbs_act_add);
            ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>(){
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    super.onSuccess(responseInfo);
                    Gson gson = new Gson();
                    // The body is parsed with Gson into ResultApi. When isRet is true, the
                    // matching flag is set and stored back in map2; otherwise the server's message
                    // is shown in a toast.
                    ResultApi resultApi = gson.fromJson(responseInfo.result,ResultApi.class);
                    LogUtils.e(responseInfo.result);
                    if(resultApi.isRet()){
                        if(action == 0){
                            info.isCollect = true;
                            map2.put(info.reply_id,info);
                        }else{
                            info.isReport = true;
                            map2.put(info.reply_id,info);

                        }
                        Toast.makeText(getmContext(),action == 0?"收藏":"举报了",Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getmContext(),""+resultApi.getMsg(),Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(WHttpException e, String s) {
                    super.onFailure(e, s);
                    Toast.makeText(SubReplyActivity.this,""+s,Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * 删除回复
     *
     * @param replyInfo
     */
    private void delPostReply(final LbbsPostReplyInfo replyInfo) {
        String url = UrlApi.getUrl(getmContext(), R.string.del_post_reply_url);
        OCHttpUtils httpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("reply_id", replyInfo.reply_id, "uid", replyInfo.uid);
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(WHttpException error, String msg) {
                Toast.makeText(getmContext(), "删除失败，原因：" + msg, Toast.LENGTH_SHORT).show();

            }
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    if(json != null && json.getBoolean("ret")) {
                        Toast.makeText(getmContext(), "删除成功", Toast.LENGTH_SHORT).show();

                        finish();
                    }else{
                        Toast.makeText(getmContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Opens PersonalMainActivity with the reply author's uid as the "user_id" extra; it does
     * nothing when constructed with a null reply.
     */
    public class SubTxOrNameOnClick implements View.OnClickListener{

        private LbbsPostReplyInfo replyInfo;

        public SubTxOrNameOnClick(LbbsPostReplyInfo replyInfo){
            this.replyInfo = replyInfo;
        }

        @Override
        public void onClick(View v) {
            if (replyInfo != null) {
                Intent i = new Intent();
                i.putExtra("user_id", replyInfo.uid);
                i.setClass(getmContext(), PersonalMainActivity.class);
                startActivity(i);
            }
        }
    }

    /**
     * Toggles the popup: a tap while it is showing closes it, and otherwise a new one is built for
     * the reply and anchor captured at construction.
     */
    private class MoreOnClickListener implements View.OnClickListener {

        private LbbsPostReplyInfo replyInfo;
        private View view;

        public MoreOnClickListener(LbbsPostReplyInfo replyInfo, View view) {
            this.replyInfo = replyInfo;
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                popupWindow = null;
            } else {
                initPopupWindow(replyInfo, view);
            }
        }
    }
}
