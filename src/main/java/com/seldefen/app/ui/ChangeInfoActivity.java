/*
 * Lets the signed-in user change their avatar and nickname, starting from the User passed in the
 * intent under "user". The avatar path runs a choice dialog, ModifyPhotoActivity, onActivityResult
 * with request code 100, then uploadImage; the nickname path runs an edit dialog, then
 * uploadNickName. Both uploads go through ApiClient and, when the JsonResult reports success,
 * update the shared user field, store it with setLoginUser and refresh the value on screen.
 * initData fills the views that initViews looks up, so it depends on them being found first.
 */
package com.seldefen.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldefen.app.AppConfig;
import com.seldefen.app.AppException;
import com.seldefen.app.api.ApiClient;
import com.seldefen.app.api.HttpRequestCallBack;
import com.seldefen.app.base.BaseActivity;
import com.seldefen.app.bean.JsonResult;
import com.seldefen.app.bean.User;
import com.seldefen.app.common.FileUtils;
import com.seldefen.app.common.StringUtils;
import com.seldefen.app.widget.MyAlertDialog;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CircleImageView;
import com.ixmerel.tools.widget.CustomTitleLayout;

import selnotia.seldefen.R;

import java.io.File;

import org.json.JSONException;

public class ChangeInfoActivity  extends BaseActivity {
    private CircleImageView userAvatar;
    private TextView userName;
    /**
     * Loads the avatar into the CircleImageView from a URL, both at start and after a successful
     * upload.
     */
    private BitmapUtils bitmapUtils;
    private User user;
    private String rukouImg;
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_change_info);
    }

    @Override
    protected void initViews() {
        bitmapUtils = new BitmapUtils(getmContext());
        TextView avatarTv = (TextView)findViewById(R.id.change_info_user_avatar_button);
        AppConfig.getInstance().setYouyuanFont(avatarTv);
        TextView nameTv = (TextView)findViewById(R.id.change_info_user_name_button);
        AppConfig.getInstance().setYouyuanFont(nameTv);

        CustomTitleLayout titleLayout = (CustomTitleLayout)findViewById(R.id.change_info_title);
        titleLayout.setTitleText("修改信息");

        userAvatar = (CircleImageView)findViewById(R.id.change_info_user_avatar_value);
        userName = (TextView)findViewById(R.id.change_info_user_name_value);

        RelativeLayout changeAvatar = (RelativeLayout)findViewById(R.id.change_info_user_avatar);
        changeAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeUserAvatar();
            }
        });
        RelativeLayout changeName = (RelativeLayout)findViewById(R.id.change_info_user_name);
        changeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeUserName();
            }
        });
    }

    @Override
    protected void initData() {
        // The intent must carry a "user" extra; every later update mutates this same object before
        // it is stored as the login user.
        user = (User)getIntent().getSerializableExtra("user");
        userName.setText(user.getName());
        // Only a value StringUtils accepts as a URL is loaded remotely; anything else shows the
        // bundled default head image.
        if (StringUtils.isUrl(user.getAvatarUrl())) {
            bitmapUtils.display(userAvatar,user.getAvatarUrl());
        }else{
            userAvatar.setImageResource(R.drawable.default_head);
        }
    }


    private void changeUserAvatar(){
        AlertDialog.Builder uploadLabelPortraitDialog = new AlertDialog.Builder(getmContext());
        uploadLabelPortraitDialog.setMessage("上传头像");
        uploadLabelPortraitDialog.setTitle("提示");
        uploadLabelPortraitDialog.setPositiveButton("选择图片", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Gallery and camera differ only in the first boolean argument; both expect the
                // result under request code 100, which onActivityResult handles.
                ModifyPhotoActivity.startActivity(ChangeInfoActivity.this, false, false, 100, 100);
            }
        });
        uploadLabelPortraitDialog.setNeutralButton("拍照", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ModifyPhotoActivity.startActivity(ChangeInfoActivity.this, true, false, 100, 100);
            }
        });
        uploadLabelPortraitDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        uploadLabelPortraitDialog.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is acted on only with RESULT_OK, so a cancelled pick does nothing;
        // other request codes go to the superclass.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen file's path in the "photoPath" extra.
                String avatarPath = data.getStringExtra("photoPath");
                uploadImage(avatarPath);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private void uploadImage(String picPath){
        // A null path leaves the avatar unchanged and sends nothing.
        if (null != picPath) {
            File uploadingFile = new File(picPath);
            // Compress images of 300 KB or more before uploading
            if(uploadingFile.length()/1024.0 >= 300){
                // Reached when length/1024.0 is at least 300: a 307200-byte file gives exactly
                // 300.0 and is replaced by the FileUtils copy, while 307199 bytes gives just under
                // 300 and is sent as is.
                uploadingFile = FileUtils.getBitmapFileCompress(this, uploadingFile);
            }
            HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    super.onSuccess(responseInfo);
                    try {
                        LogUtils.d(responseInfo.result);
                        JsonResult jsonResult = new JsonResult(responseInfo.result);
                        // The new URL is read from "profileImage" in the result object; it is
                        // saved on user, stored as the login user and then displayed, all only on
                        // success.
                        if (jsonResult.isSuccess()) {
                            showToast("修改头像成功");
                            String url = jsonResult.getResultObject().getString("profileImage");
                            user.setAvatarUrl(url);
                            getAppContext().setLoginUser(user);
                            bitmapUtils.display(userAvatar,url);
                        }else {
                            showToast("异常：" + jsonResult.getMessage());
                        }
                    } catch (AppException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(WHttpException error, String msg) {
                    super.onFailure(error, msg);
                    // Network failures show the callback's message in a toast.
                    showToast("服务端异常：" + msg);
                }
            };
            // The upload always declares "jpg", whether or not the file was compressed.
            ApiClient.changeUserAvatar(getAppContext(), callBack, uploadingFile, "jpg");
        }
    }


    private void changeUserName(){
        // The edit box starts with the current name, and confirming passes its text to
        // uploadNickName unchecked, so empty text is sent too.
        MyAlertDialog dialog = MyAlertDialog.getInstance(this);
        dialog.setTitle("修改昵称");
        final EditText input = new EditText(this);
        input.setId(R.id.change_info_dialog_edit_text);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        input.setTextColor(getResources().getColor(R.color.main_text_gray));
        input.setText(user.getName());
        dialog.setView(input);
        dialog.setBtnLisenter("确定", 1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickName = input.getText().toString();
                uploadNickName(nickName);
            }
        });
        dialog.show();
    }

    /**
     * nickName is final so the callback can apply it once the server confirms; the label and user
     * change only after a success result.
     */
    private void uploadNickName(final String nickName){
        HttpRequestCallBack<String> cb = new HttpRequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                try {
                    JsonResult jsonResult = new JsonResult(responseInfo.result);
                    if(jsonResult.isSuccess()){
                        showToast("修改昵称成功！");
                        userName.setText(nickName);
                        user.setName(nickName);
                        getAppContext().setLoginUser(user);
                    }else{
                        showToast("修改昵称失败");
                    }
                } catch (AppException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(WHttpException error, String msg) {
                // Failure adds nothing beyond the base callback, so no toast is shown for it here.
                super.onFailure(error, msg);
            }
        };
        // The request carries the new name exactly as typed.
        ApiClient.changeUserName(getAppContext(), cb, nickName);
    }
}
