/*
 * Builds a screen for creating a channel from a name, a description, a checkbox bitmask, optional
 * location and an uploaded icon. Picking a gallery image returns through onActivityResult. There
 * the image is previewed as a 64x64 thumbnail, compressed to a PNG in the album directory and
 * uploaded, and the server's img_id is kept. createChannel then requires that img_id before it
 * posts the form and resets the inputs on success. Login state is read from SharedPrefUtils into
 * uid, session and userName, and is re-read whenever a LoginStatusEvent arrives through EventBus,
 * which is registered in onCreate and unregistered in onDestroy.
 */
package com.eltevio.seldefen.fragment.publicsection;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.LoginActivity;
import com.eltevio.seldefen.activity.basic.BaseFragment;
import com.eltevio.seldefen.entity.event.LoginStatusEvent;
import selnotia.util.ImageScaleUtil;
import selnotia.util.PictureUtil;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;

import de.greenrobot.event.EventBus;

import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.widget.ImageUploadLayout;
import selnotia.widget.MyAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建频道（话说）
 */
public class CreateSectionFragment extends BaseFragment {

    /**
     * Inflated layout that every findViewById in this class searches, so it must be assigned in
     * onCreateView before initView or createChannel run.
     */
    private RelativeLayout root;
    /**
     * 位置请求标志
     */
    public static final int LOC_REQUEST_CODE = 88;

    /**
     * 频道图标，点击选择图片
     */
    private ImageView pindaoLogo;

    private EditText pindaoName;
    private EditText pindaoJJ;
    private TextView pindaoSet;
    private Button createBtn;
    /**
     * Set only by a location result in onActivityResult; until then they stay 0.0 and are still
     * sent to the server with the channel.
     */
    private double gps_lng;
    private double gps_lat;
    /**
     * Null until a location result arrives, and posted as loc_addr either way.
     */
    private String address;

    private LinearLayout createLogin;
    private LinearLayout loginInfoLayout;
    private TextView loginInfoTextView;

    /**
     * Cached copies of the stored login values; userInfo refreshes them, and a non-empty userName
     * is what counts as logged in.
     */
    String uid;
    String session;
    String userName;

    private final LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>();

    /**
     * Four parallel arrays indexed together. The values are distinct bits, so OR-ing the checked
     * ones gives one mask: with the first and third boxes checked, k_status = 1 | 4 = 5.
     */
    int[] kBoxIds = {R.id.nm_status, R.id.img_status, R.id.audio_status};
    CheckBox[] kStatus = new CheckBox[kBoxIds.length];
    boolean[] kStatusFlag = new boolean[kBoxIds.length];
    int[] kStatusVal = {1, 2, 4};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy so that onEventMainThread is only delivered
        // while the fragment exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment machinery attaches the view.
        // defaultImg and imgUtil are created here so getLogoImg can use them later.
        root = (RelativeLayout) inflater.inflate(R.layout.channel_create_pindao,container,false);
        defaultImg = getResources().getDrawable(R.drawable.shop_service_g_1);
        imgUtil = new CommCutImgUtil(getmContext(), 200, 200);
        initView();
        return root;
    }

    private void initView() {
        map.put("匿名", 1);
        map.put("管理员", 4);
        loginInfoLayout= (LinearLayout) root.findViewById(R.id.create_login_ly);
        loginInfoTextView= (TextView) root.findViewById(R.id.create_login_info);
        pindaoLogo = (ImageView) root.findViewById(R.id.create_pindao_logo);
        pindaoLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the gallery with request code 2, which is the code the image branch of
                // onActivityResult checks.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, 2);
            }
        });
        pindaoName = (EditText) root.findViewById(R.id.create_pindao_name);
        pindaoJJ = (EditText) root.findViewById(R.id.create_pindao_jj);
        pindaoSet = (TextView) root.findViewById(R.id.create_pindao_set2);
        RelativeLayout out = (RelativeLayout) root.findViewById(R.id.create_pindao_set);
        createBtn = (Button) root.findViewById(R.id.create_btn);

        // Must run after loginInfoLayout is looked up above, because it sets that layout's
        // visibility.
        userInfo();
        // Same view id as loginInfoLayout, so the visible login prompt itself opens LoginActivity
        // when tapped.
        createLogin= (LinearLayout) root.findViewById(R.id.create_login_ly);
        createLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(getmContext(), LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so createBtn is already bound when its listener is attached.
        initData();
    }

    private void initData() {
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the cached userName, which onEventMainThread refreshes after a login, so a
                // user who was sent to log in can press create again without reopening this
                // screen.
                if(userName!=null && userName.length()>0){
                    createChannel();
                }else{
                    Intent intent=new Intent();
                    intent.setClass(getmContext(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Reads the three login values and hides the login prompt when a user name exists, showing it
     * otherwise.
     */
    private void userInfo() {
        userName= SharedPrefUtils.getInstance().getUserName();
        uid= SharedPrefUtils.getInstance().getsUdid();
        session= SharedPrefUtils.getInstance().getsId();
        if(userName!=null && userName.length()>0){
            loginInfoLayout.setVisibility(View.GONE);
        }else{
            loginInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the inputs, builds the checkbox mask, validates, then posts asynchronously. This
     * method returns before the server answers, and the result is handled only in the callback.
     */
    public void createChannel() {
        final String url = UrlApi.getUrl(getmContext(), R.string.create_huashuo_pd_url);
        String app_kind = getString(R.string.ibg_kind);

        final String pdName = pindaoName.getText().toString();

        final String pdJJ = pindaoJJ.getText().toString();

        int k_status = 0;

        for(int i=0;i<kStatusVal.length;i++) {
            // The checkboxes are looked up again on every call; a box missing from the layout
            // counts as unchecked instead of failing.
            kStatus[i] = (CheckBox) root.findViewById(kBoxIds[i]);
            kStatusFlag[i] = kStatus[i] != null && kStatus[i].isChecked();
            if(kStatusFlag[i]) {
                k_status |= kStatusVal[i];
            }
        }

        // The rules are checked in order, and only the first failing one shows a toast and stops.
        // For example, a name of "ab" passes, but a 9-character description stops here without
        // checking the icon. Lengths count UTF-16 chars.
        if(pdName==null || pdName.length()<2) {
            Toast.makeText(getmContext(), "频道名称（2 个字符以上）", Toast.LENGTH_SHORT).show();
            return ;
        } else if(pdJJ==null || pdJJ.length()<10) {
            Toast.makeText(getmContext(), "频道简介（10 个字符以上）", Toast.LENGTH_SHORT).show();
            return ;
        } else if(img_id==null) {
            Toast.makeText(getmContext(), "频道图标未上传或上传失败，请重新上传", Toast.LENGTH_SHORT).show();
            return ;
        }
        if(address != null && address.length() < 1) {
        }

        OCHttpUtils ocHttpUtils=new OCHttpUtils();
        WRequestParams params=new WRequestParams();
        // The parameters are given as alternating key/value pairs. uid is sent both as uid and as
        // s_udid, next to the session id.
        params.addBodyParameter("uid",uid,"s_id",session,"s_udid",uid,
                "name",pdName,"desc",pdJJ,"app_kind",app_kind,"k_status",k_status,
                "gps_lng",gps_lng,"gps_lat",gps_lat,"loc_addr",address,
                "img_id",img_id);

        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(com.ixmerel.tools.exception.WHttpException e, String s) {
                Toast.makeText(getmContext(),"频道创建失败，原因："+s,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(com.ixmerel.tools.http.ResponseInfo<String> responseInfo) {
                LogUtils.e("频道创建是否成功？？？"+responseInfo.result);
                try {
                    JSONObject json=new JSONObject(responseInfo.result);
                    // On ret true, img_id is cleared so the next channel needs a fresh icon
                    // upload, and the fields and logo return to their empty state.
                    if(json!=null && json.getBoolean("ret")){
                        img_id=null;
                        pindaoName.setText("");
                        pindaoJJ.setText("");
                        pindaoLogo.setImageDrawable(getResources().getDrawable(R.drawable.section_channel_logo));
                        Toast.makeText(getmContext(),"创建成功",Toast.LENGTH_SHORT).show();
                    }else{
                        // The constructor above never yields null, so this takes the server's msg.
                        // A missing msg or ret key throws a JSONException, which ends in the catch
                        // without any toast.
                        Toast.makeText(getmContext(),json!=null?json.getString("msg"):"创建失败",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        LogUtils.e("频道信息  ------- 名称:"+pdName+"   简介:"+pdJJ);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A location result is recognised only when the result code also equals 88, not RESULT_OK.
        // The coordinates arrive as strings and are parsed to doubles.
        if (requestCode == LOC_REQUEST_CODE && resultCode == LOC_REQUEST_CODE) {
            data.getStringExtra("location_name");
            address = data.getStringExtra("address");
            gps_lat = Double.parseDouble(data.getStringExtra("gps_lat"));
            gps_lng = Double.parseDouble(data.getStringExtra("gps_lng"));
        } else {
            // Gallery result from the pick started by the logo click.
            if (resultCode == Activity.RESULT_OK && requestCode == 2) {
                Uri selectedImage = data.getData();

                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                // Resolves the content Uri to a file path through the DATA column. If there is no
                // row or no such column, the path is null and the method returns without preview
                // or upload.
                Cursor cursor = getActivity().getContentResolver().query(
                        selectedImage, filePathColumn, null, null,
                        null);
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (picturePath == null) return;
                // The decode is scaled to fit about 64x64 and then center-cropped to exactly 64x64
                // for the preview. The intermediate bitmap is recycled only after the thumbnail
                // has been extracted from it.
                Bitmap bitmap = ImageScaleUtil.decodeFile(picturePath, 64, 64,
                        ImageScaleUtil.ScalingLogic.FIT);
                Bitmap newBitmap = ThumbnailUtils
                        .extractThumbnail(bitmap, 64, 64);
                if (bitmap != null) {
                    bitmap.recycle();
                }
                pindaoLogo.setImageBitmap(newBitmap);
                // The upload uses a separately compressed copy made from the original path, not
                // the small preview bitmap.
                File logoFile = getFileCompress(new File(picturePath));
                if (logoFile != null) {
                    uploading(logoFile);
                }
            }
        }
    }

    /**
     * Reused across calls so that a second request while the dialog is showing does not open
     * another one.
     */
    MyAlertDialog mTxDialog = null;
    ImageUploadLayout imgUploadLayout = null;
    /**
     * Builds a square-cropping upload dialog keyed to uid+"_huashuopd". On success it stores the
     * returned img_id, refreshes the logo and closes the dialog; on failure it keeps the dialog
     * open and shows the message.
     */
    void showUploadLogoDialog() {
        if(mTxDialog==null || !mTxDialog.isShowing()) {
            imgUploadLayout = new ImageUploadLayout(getmContext());
            imgUploadLayout.setInitInfo(uid, ImageUploadLayout.MIDDLE_IMG,
                    getActivity(), null, uid+"_huashuopd");
            imgUploadLayout.setDropScale(1, 1);
            imgUploadLayout.setUploadListener(new ImageUploadLayout.ImgUploadListener() {
                @Override
                public void uploadImgCompleted(boolean bRet, String msg, String img_id) {
                    if(bRet) {
                        CreateSectionFragment.this.img_id = img_id;
                        getLogoImg();
                        mTxDialog.dismiss();
                    } else {
                        Toast.makeText(getmContext(),"图片上传失败！"+msg,Toast.LENGTH_SHORT).show();
                    }
                }
            });
            mTxDialog = MyAlertDialog.getInstance(getmContext());
            mTxDialog.setTitle("设置频道图标：");
            mTxDialog.setView(imgUploadLayout);
            mTxDialog.setBtnVisibility(View.GONE);
            mTxDialog.show();
        }
    }

    // channel icon
    private String img_id = null;
    Drawable defaultImg = null;
    CommCutImgUtil imgUtil = null;
    /**
     * An img_id of null or "0" means no icon, and defaultImg is shown instead. Otherwise whatever
     * imgUtil returns now is wrapped as the background, and LoadImageCallback replaces it once the
     * bitmap is loaded.
     */
    void getLogoImg() {
        Drawable drawable = null;

        if(img_id!=null && !img_id.equals("0")) {
            final Bitmap bm = imgUtil.getCommBmp(img_id,
                    new LoadImageCallback(pindaoLogo));
            drawable = new MyBitmapDrawable(bm);
        } else {
            drawable = defaultImg;
        }
        if (drawable != null) {
            pindaoLogo.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Holds the target view so an asynchronously loaded bitmap can be set as its background.
     */
    public class LoadImageCallback implements SelnotiaLoadImageCallback {
        View img = null ;

        public LoadImageCallback(View imgTmp) {
            img = imgTmp;
        }

        @Override
        public void loadedImage(Bitmap bm) {
            // A null bitmap leaves the current background in place.
            if (img != null && bm != null) {
                Drawable bmp = new MyBitmapDrawable(bm);
                img.setBackgroundDrawable(bmp);
            }
        }
    }

    /*
     * 频道头像上传
     */
    private void uploading(File file){

        // Posts the file with uid. On ret true, the returned img_id overwrites the field that
        // createChannel checks. A failure or parse error leaves any earlier img_id unchanged.
        String url = UrlApi.getUrl(getmContext(), R.string.comm_up_img_url);
        OCHttpUtils ocHttpUtils=new OCHttpUtils();
        WRequestParams params=new WRequestParams();
        params.addBodyParameter("file",file);
        params.addBodyParameter("uid",uid);
        params.addBodyParameter("img_fmt","jpg");

        Log.e("path:",file.getPath()+"\n"+file.getName()+"\n"+file.isFile());
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(com.ixmerel.tools.exception.WHttpException e, String s) {
                Log.e("频道LOGO上传失败" ,"频道LOGO上传失败，原因："+s);
                Toast.makeText(getmContext(),"频道LOGO上传失败，原因："+s,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(com.ixmerel.tools.http.ResponseInfo<String> responseInfo) {
                Log.e("频道LOGO是否成功？" , responseInfo.result+"");
                try {
                    JSONObject json=new JSONObject(responseInfo.result);
                    if(json!=null && json.getBoolean("ret")){
                        img_id=json.getString("img_id");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads a reduced bitmap from the path and writes it as uid_huashuopd.png in the album
     * directory, overwriting the previous file of that name. PNG compression is lossless, so the
     * quality value 40 has no effect. It returns null when file is null or the output cannot be
     * opened.
     */
    public File getFileCompress(File file){
        Bitmap bm = null;
        File fileLogo=null;
        try {
            if (file!= null){

                bm  = PictureUtil.getSmallBitmap(file.getPath());
                FileOutputStream fos = new FileOutputStream(
                        new File(new PictureUtil(getActivity()).getAlbumDir()
                                .getPath(), uid + "_huashuopd.png"));
                bm.compress(Bitmap.CompressFormat.PNG, 40, fos);
                fileLogo = new File(new PictureUtil(getActivity())
                        .getAlbumDir(), uid + "_huashuopd.png");


            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }finally {
            if(bm!=null){
                // Runs after compress has written the pixels, so freeing the bitmap here does not
                // affect the saved file.
                bm.recycle();
            }
        }

        return fileLogo;
    }

    /**
     * EventBus calls this on the main thread, so userInfo can safely change view visibility after
     * the stored login values are re-read.
     */
    public void onEventMainThread(LoginStatusEvent statusEvent){
        userInfo();
    }
}
