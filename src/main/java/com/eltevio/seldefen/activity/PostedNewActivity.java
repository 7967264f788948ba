/*
 * Lets a logged-in user compose and publish a forum post with a title, a body with emoji codes, a
 * channel, an optional anonymity-style toggle sent as nm_post, audio and up to nine images. Images
 * chosen through the gallery, the camera or the photo picker go into the static checkImages map,
 * which is keyed by local path. Each change re-runs upLoadingImages, which rebuilds the grid's
 * data list and uploads every pending image at once. Each server img_id is stored in sendImages
 * under the same path. sendPosted refuses to post until the adapter's imageUrl2 list is as long as
 * checkImages, then turns the stored ids into [img:id] tags appended to the body. initViews must
 * run first, since it creates both maps and the database handle that every later step reads.
 */
package com.eltevio.seldefen.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.PostedAdapter;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.eltevio.seldefen.util.DBManager;
import com.eltevio.seldefen.util.DelFileUTIL;
import com.eltevio.seldefen.util.FileIOUtils;
import selnotia.util.PictureUtil;
import com.eltevio.seldefen.util.RandomUtil;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.KeyboardListenRelativeLayout;
import selnotia.fromzjtxpost.MyGridView;
import com.eltevio.seldefen.widget.PostedGroupWidget;
import com.eltevio.seldefen.widget.custom.LoadingDialog;
import com.ixmerel.tools.activity.AddPhotosActivity;
import com.ixmerel.tools.activity.PhotosPreviewActivity;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.db.DbUtils;
import com.ixmerel.tools.entity.ImageItem;
import com.ixmerel.tools.exception.DbException;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;

import selnotia.seldefen.R;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.widget.CommEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发帖页面activity
 */
public class PostedNewActivity extends BaseFragmentActivity {
    /**
     * Camera output directory: the camera click builds IMAGE_DIR + "/" + rukouImg, and the
     * request-code-1 result rebuilds the same string, so both sides must use this constant to
     * agree on the path.
     */
    public static final String IMAGE_DIR =Environment.getExternalStorageDirectory().getPath()+"/DCIM/Camera";
    InputMethodManager manager;

    /**
     * Set to the running instance in initViews; being public and static, it can be reached without
     * an intent or a reference passed in.
     */
    public static PostedNewActivity postedNewActivity;
    private PostedAdapter adapter;
    /**
     * Backs the grid adapter. While fewer than nine images are chosen, its last element is a
     * placeholder with empty id and origin path that acts as the add tile.
     */
    private List<ImageItem> data;
    /**
     * Blocks double submission: it is set false just before the post request and set back to true
     * in both callbacks, and the publish click only calls sendPosted while it is true.
     */
    private boolean sendFlag = true;
    /**
     * File name for the pending camera shot, the current time in milliseconds plus ".jpg". It must
     * survive until onActivityResult request 1 rebuilds the path from it.
     */
    String rukouImg;
    /**
     * Keyed by origin path, or by thumbnail path when the origin is null. A LinkedHashMap keeps
     * insertion order, so the grid and the [img] tags follow selection order. It is recreated
     * empty in every initViews.
     */
    public static LinkedHashMap<String, ImageItem> checkImages;
    /**
     * Local path to the img_id returned by the upload server. Entries are added in the upload
     * callbacks and read by sendPosted through each data item's origin path.
     */
    public static LinkedHashMap<String, String> sendImages;
    /**
     * Intent extra "page": null or "posted_page" lets the user pick a channel. Any other value
     * takes the channel from the "pindao_info" extra and makes the channel row inert.
     */
    private String page;
    public TextView addressTextView;
    public TextView pindaoTextView;

    /**
     * Sent as gps_lng and gps_lat. Both stay "0" here unless something sets these public fields.
     */
    public String lng = "0";
    public String lat = "0";
    /**
     * Mirrors the Boolean tag on nmImageView and is sent as nm_post "yes" when true, "no"
     * otherwise.
     */
    private boolean flag = false;
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_posted_new);
        login();
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        httpUtils = new OCHttpUtils();
    }

    @Override
    protected void initViews() {
        page=getIntent().getStringExtra("page");
        dialog = new LoadingDialog(PostedNewActivity.this);
        postedNewActivity = this;
        checkImages = new LinkedHashMap<>();
        sendImages = new LinkedHashMap<>();
        initDb();
        titleLayout();
        initWidget();
        initListent();
    }

    @Override
    protected void initData() {


    }

    /**
     * Adds a "发布" text view to the title's right area. A click on that area checks the channel,
     * then login, then sendFlag before calling sendPosted.
     */
    private void titleLayout() {

        CustomTitleLayout titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("发帖");
        TextView textView=new TextView(getmContext());
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setTextSize( 15.6f);
        textView.setText("发布");
        titleLayout.getRightExpandLL().setVerticalGravity(Gravity.CENTER_VERTICAL);
        titleLayout.getRightExpandLL().addView(textView);

        titleLayout.getRightExpandLL().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null, empty or "0" channel id counts as no channel chosen, and nothing is
                // sent.
                if (pindaoId == null || pindaoId.equals("") || pindaoId.equals("0")) {
                    Toast.makeText(PostedNewActivity.this, "没有选择频道，请选择", Toast.LENGTH_SHORT).show();
                    return;
                }
                String userName = SharedPrefUtils.getInstance().getUserName();
                // With no stored user name the login screen opens instead and the post is not
                // sent. The user has to tap publish again after logging in.
                if (userName == null || userName.length() <= 0) {

                    Intent intent = new Intent();
                    intent.setClass(PostedNewActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    if(sendFlag) sendPosted();// 发帖方法
                }
            }
        });
    }

    private DbUtils dbUtils;

    private void initDb() {
        dbUtils = DBManager.createDb(getmContext(), SharedPrefUtils.getInstance().getsUdid());
    }

    private LinearLayout bottomLayout;
    private PostedGroupWidget groupWidget;

    private CommEditText editContens;

    private void initWidget() {
        bottomLayout = (LinearLayout) findViewById(R.id.posted_emjio);
        // The emoji panel starts hidden. Touching the body shows it and touching the title hides
        // it again.
        bottomLayout.setVisibility(View.GONE);
        groupWidget = (PostedGroupWidget) findViewById(R.id.posted_group_widget);
        groupWidget.setInitInfo(SharedPrefUtils.getInstance().getsUdid(), "语音", null);

        getEmoji();

        groupWidget.picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2: the result handler reads the file path from the MediaStore DATA
                // column of the returned URI.
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, 2);
            }
        });
        groupWidget.camBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1: the camera writes to the EXTRA_OUTPUT file, so the result
                // handler rebuilds the path from rukouImg instead of reading the returned intent.
                rukouImg = String.valueOf(System.currentTimeMillis())+".jpg";
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(IMAGE_DIR+"/"+rukouImg)));
                startActivityForResult(intent, 1);
            }
        });
        editTitle = (EditText) findViewById(R.id.posted_title);
        editTitle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    bottomLayout.setVisibility(View.GONE);
                }
                // Returning false lets the EditText still receive the touch and handle focus and
                // cursor placement.
                return false;
            }
        });

        editContens = (CommEditText) findViewById(R.id.posted_content);

            editContens.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        bottomLayout.setVisibility(View.VISIBLE);
                        groupWidget.setLinearLayout();
                    }
                    return false;
                }
            });

        editContens.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editContens.setFocusable(true);
                editContens.setFocusableInTouchMode(true);
                editContens.requestFocus();
            }
        });

        addressTextView = (TextView) findViewById(R.id.posted_addr_text);

        pindaoLayout = (RelativeLayout) findViewById(R.id.posted_pindao);
        pindaoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same page test as the channel setup below, so the row opens the channel picker
                // only when the channel was not fixed by the caller.
                if(page==null||page.equals("posted_page")) {
                    Intent intent = new Intent();
                    intent.setClass(PostedNewActivity.this, SelectPindaoActivity.class);
                    startActivity(intent);
                }
            }
        });

        pindaoTextView = (TextView) findViewById(R.id.posted_pindao_text);
        pindaoTextView.setText("");
        // This branch requires the "pindao_info" extra to be a PindaoInfo; its title and id fill
        // pindaoKind and pindaoId.
        if(page!=null&&!page.equals("posted_page")) {
            PindaoInfo pindaoInfo = (PindaoInfo) getIntent().getSerializableExtra("pindao_info");
            Log.e("pindaoTextView", pindaoTextView + "");
            pindaoTextView.setText(pindaoInfo.getTitle() + "");
            pindaoKind = pindaoInfo.getTitle();
            pindaoId = pindaoInfo.getId();
        }else {
            // Otherwise the first PindaoInfo row in the per-user database becomes the default.
            // With no row, pindaoId stays "" and publish shows the "choose a channel" toast.
            try {
                PindaoInfo pindaoInfo = dbUtils.findFirst(PindaoInfo.class);
                if (pindaoInfo != null) {
                    pindaoTextView.setText(pindaoInfo.getTitle());
                    pindaoKind = pindaoInfo.getTitle();
                    pindaoId = pindaoInfo.getId();
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

        nmImageView = (ImageView) findViewById(R.id.posted_off_onn);
        // The tag carries the toggle state. A click reads it, shows the image for the new state,
        // flips it and stores it back. Example: a false tag shows the "on" drawable and becomes
        // true, so nm_post is sent as "yes".
        nmImageView.setTag(flag);
        nmImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                flag=(boolean)nmImageView.getTag();
                if(!flag) {
                    nmImageView.setBackgroundResource(R.drawable.on);
                }else{
                    nmImageView.setBackgroundResource(R.drawable.off);
                }
                flag=!flag;
                nmImageView.setTag(flag);
            }
        });

        gridView = (MyGridView) findViewById(R.id.invite_gridview);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Seeds the grid only on first setup, with a single placeholder item, so the only tile at
        // start is the add tile.
        if (gridView.getChildCount() == 0) {
            data = new ArrayList<ImageItem>();
            ImageItem imageItem = new ImageItem();
            imageItem.setOrigin_path("");
            imageItem.setId("");
            data.add(imageItem);
            adapter = new PostedAdapter(PostedNewActivity.this, data);
            gridView.setAdapter(adapter);
        }

        relativeLayout = (KeyboardListenRelativeLayout) findViewById(R.id.keyboardRelativeLayout);
        relativeLayout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                switch (state) {
                    // State -2 is handled as keyboard hidden and -3 as shown. The panel is hidden
                    // only when all three button tags are true, the same test the back key uses.
                    case -2: // 软键盘隐藏
                        boolean tag1 = (Boolean) groupWidget.emojiBtn.getTag();
                        boolean tag2 = (Boolean) groupWidget.dwBtn.getTag();
                        boolean tag3 = (Boolean) groupWidget.voiceBtn.getTag();
                        if (tag1 && tag2 && tag3) {
                            bottomLayout.setVisibility(View.GONE);
                            Log.e("软键盘隐藏", "软键盘隐藏");
                        }
                        break;
                    case -3: // 软键盘显示
                        Log.e("软键盘显示", "软键盘显示");
                        break;
                }
            }
        });

    }



    private EditText editTitle;
    private String uid, userName;
    private RelativeLayout locLayout, pindaoLayout;
    public String pindaoKind;
    public String pindaoId = "";
    private MyGridView gridView;
    private ImageView nmImageView;
    private KeyboardListenRelativeLayout relativeLayout;

    private void initListent() {

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap whose position + 1 equals the child count is treated as the last tile.
                // That is the add tile while fewer than nine images are chosen.
                if (gridView.getChildCount() == position + 1) {

                    //如果校验的图片为9张，或者超出图片的数量不在添加图片，直接点击预览
                    if (checkImages != null && checkImages.size() >= 9) {
                        List<ImageItem> list = new ArrayList<ImageItem>();
                        for (Map.Entry<String, ImageItem> s1 : checkImages.entrySet()) {
                            list.add(s1.getValue());
                        }
                        Intent intent = new Intent();
                        intent.setClass(PostedNewActivity.this, PhotosPreviewActivity.class);
                        intent.putExtra("from", "remove_photos_action");
                        intent.putExtra("chosen_position", position);
                        intent.putExtra("chosen_photos_data", (Serializable) list);
                        startActivityForResult(intent, 0);

                    } else {
                        // Opens the picker with the current selection. It returns under request
                        // code 0 with AddPhotosActivity.RESULT_CHOSEN, which replaces checkImages
                        // wholesale.
                        List<ImageItem> list = new ArrayList<ImageItem>();
                        for (Map.Entry<String, ImageItem> s1 : checkImages.entrySet()) {
                            list.add(s1.getValue());
                            Log.e("entry.getValue()", s1.getValue().getRotationDegree() + "");
                        }
                        Intent intent = new Intent();
                        intent.setClass(PostedNewActivity.this, AddPhotosActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("chosen_photos_data", (Serializable) list);
                        startActivityForResult(intent, 0);
                    }
                } else {
                    // Any other tile previews all chosen images starting at the tapped position.
                    // The preview also reports under request code 0.
                    List<ImageItem> list = new ArrayList<>();
                    if (checkImages != null) {
                        for (Map.Entry<String, ImageItem> s1 : checkImages.entrySet()) {
                            list.add(s1.getValue());
                        }
                    }
                    Intent intent = new Intent();
                    intent.setClass(PostedNewActivity.this, PhotosPreviewActivity.class);
                    intent.putExtra("from", "remove_photos_action");
                    intent.putExtra("chosen_position", position);
                    intent.putExtra("chosen_photos_data", (Serializable) list);
                    startActivityForResult(intent, 0);

                }
            }
        });

    }


    /**
     * The six emoji grids share one handler shape, and the last cell of each grid is a delete key.
     * Each other cell's tag is a string resource id whose value is a path; the part after the last
     * "/" with ".png" removed, wrapped in brackets, becomes the code. Example: a value
     * "face/smile.png" inserts "[smile]".
     */
    public void getEmoji() {
        groupWidget.gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (groupWidget.gridView1.getCount() == position + 1) {//删除键
                    delContent(editContens);
                } else {
                    int resId = (Integer) view.getTag();
                    String str = getResources().getString(resId);
                    str = str.substring(str.lastIndexOf("/") + 1);
                    str = "[" + str.replace(".png", "") + "]";
                    Log.e("--str--", str);
                    insertEditTextVal(str);//在光标指定位置插入自定义文本
                }
            }
        });
        groupWidget.gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (groupWidget.gridView2.getCount() == position + 1) {//删除键
                    delContent(editContens);
                } else {
                    int resId = (Integer) view.getTag();
                    String str = getResources().getString(resId);
                    str = str.substring(str.lastIndexOf("/") + 1);
                    str = "[" + str.replace(".png", "") + "]";
                    Log.e("--str--", str);
                    insertEditTextVal(str);//在光标指定位置插入自定义文本
                }
            }
        });
        groupWidget.gridView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (groupWidget.gridView3.getCount() == position + 1) {//删除键
                    delContent(editContens);
                } else {
                    int resId = (Integer) view.getTag();
                    String str = getResources().getString(resId);
                    str = str.substring(str.lastIndexOf("/") + 1);
                    str = "[" + str.replace(".png", "") + "]";
                    Log.e("--str--", str);
                    insertEditTextVal(str);//在光标指定位置插入自定义文本
                }

            }
        });
        groupWidget.gridView4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (groupWidget.gridView4.getCount() == position + 1) {//删除键
                    delContent(editContens);
                } else {
                    int resId = (Integer) view.getTag();
                    String str = getResources().getString(resId);
                    str = str.substring(str.lastIndexOf("/") + 1);
                    str = "[" + str.replace(".png", "") + "]";
                    Log.e("--str--", str);
                    insertEditTextVal(str);//在光标指定位置插入自定义文本
                }

            }
        });
        groupWidget.gridView5.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (groupWidget.gridView5.getCount() == position + 1) {//删除键
                    delContent(editContens);
                } else {
                    int resId = (Integer) view.getTag();
                    String str = getResources().getString(resId);
                    str = str.substring(str.lastIndexOf("/") + 1);
                    str = "[" + str.replace(".png", "") + "]";
                    Log.e("--str--", str);
                    insertEditTextVal(str);//在光标指定位置插入自定义文本
                }

            }
        });

        groupWidget.gridView6.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (groupWidget.gridView6.getCount() == position + 1) {//删除键
                    delContent(editContens);
                } else {
                    int resId = (Integer) view.getTag();
                    String str = getResources().getString(resId);
                    str = str.substring(str.lastIndexOf("/") + 1);
                    str = "[" + str.replace(".png", "") + "]";
                    Log.e("--str--", str);
                    insertEditTextVal(str);//在光标指定位置插入自定义文本
                }

            }
        });

    }

    public void delContent(CommEditText smsed) {
        // Action 0 is ACTION_DOWN and 67 is KEYCODE_DEL, so this feeds the edit text one backspace
        // press, deleting one character before the cursor.
        KeyEvent TEXT_DELETE = new KeyEvent(0, 67);
        smsed.onKeyDown(KeyEvent.KEYCODE_DEL, TEXT_DELETE);
    }

    // 在光标当前位置插入自定义文本
    void insertEditTextVal(String str) {
        if (str == null) {
            return;
        } else {
            int iStart = editContens.getSelectionStart();// 获取光标所在位置
            Editable edit = editContens.getEditableText();// 获取EditText的文字
            // An invalid (-1) or end-of-text cursor appends; otherwise the code is inserted at the
            // cursor. Example: text "ab", cursor 1, code "[x]" gives "a[x]b".
            if (iStart < 0 || iStart >= edit.length()) {
                edit.append(str);
            } else {
                edit.insert(iStart, str);// 光标所在位置插入文字
            }
            // Setting the text back onto itself runs the edit text's setText path again.
            // Afterwards the cursor is moved to the end of the whole text, not to just after the
            // inserted code.
            editContens.setText(editContens.getText());
            int startInt = iStart + str.length();
            if (editContens.getText() != null) {
                editContens.setSelection(editContens.getText().length());
            }// 将光标移至文字末尾

        }
    }



    /**
     * 更新adapter的list，并通知更新adapter，然后上传图片
     */
    private void upLoadingImages() {
        // Rebuilds the grid list from checkImages: both branches add the item, so every selected
        // entry appears in map order. A placeholder add tile follows when fewer than nine are
        // selected or the map is null.
        data.clear();
        if(checkImages!=null){
            for (Map.Entry<String, ImageItem> item : checkImages.entrySet()) {
                ImageItem imageItem = item.getValue();
                if(imageItem.getOrigin_path() !=null) {
                    data.add(imageItem);
                }else{
                    data.add(imageItem);
                }
            }
        }
        if(checkImages!=null) {
            if (checkImages.size() < 9) //只能选择9张，如果超过9张则底部不能再添加图片
            {
                ImageItem imageItem = new ImageItem();
                imageItem.setId(""); // 底部一张的默认显示的图片
                imageItem.setOrigin_path("");
                data.add(imageItem);
            }
        }else {
            ImageItem imageItem = new ImageItem();
            imageItem.setId(""); // 底部一张的默认显示的图片
            imageItem.setOrigin_path("");
            data.add(imageItem);
        }

        // The grid is refreshed before uploads start, and each upload callback triggers another
        // refresh through handlerAdapter.
        adapter.setImageUrl(data);
        adapter.notifyDataSetChanged();
        uploadingImages();
    }


    OCHttpUtils httpUtils;
    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * refreshes posted from upload callbacks touch the adapter on that thread. Only what == 1 is
     * handled.
     */
    private Handler handlerAdapter = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    Log.e("刷新","刷新");
                    adapter.notifyDataSetChanged();
                    break;
            }
        }

    };

    /**
     * For each selected image: skip it if it is already uploaded and unrotated. Otherwise compress
     * it if it is 300 KB or more, copy it under a random 20-character id into the reduce
     * directory, and POST that copy with uid and img_fmt. All requests are sent without waiting
     * for earlier ones.
     */
    private void uploadingImages() {


        String url = UrlApi.getUrl(PostedNewActivity.this, R.string.comm_up_img_url);
        uid = SharedPrefUtils.getInstance().getsUdid();

        int t=0;
        for(Map.Entry<String,ImageItem> item: checkImages.entrySet()){


            // An image already in sendImages is skipped only when its rotation is 0, so a rotated
            // image is uploaded again on every call and its stored id is overwritten by the new
            // one.
            if(sendImages.get(item.getKey())!=null){
                if(item.getValue().getRotationDegree()==0){
                    continue;
                }
            }

            File file=new File(item.getKey());
            Log.e("文件地址：",item.getKey()+"\n"+file+"   leng:"+file.length());
            if(file!=null){
                // Example: a 460,800-byte file is 450.0 KB, at or above 300, so it is replaced by
                // a JPEG copy at quality 40 named "small_" plus the original name in the album
                // directory.
                if(file.length()/1024.0>=300){
                    file=getFileCompress(file);
                }
            }

            String photoId= RandomUtil.getRandom(20);

            SimpleDateFormat sDateFormat = new SimpleDateFormat("MM_dd");
            String  date = sDateFormat.format(new Date())+photoId;

            String path= Environment.getExternalStorageDirectory().getPath()+"/"+date+"";
            File reduceDir= FileIOUtils.createSDDir();
            Log.e("目录",""+reduceDir.exists());
            // The copy is named from the random photoId, so each copy gets its own file in the
            // reduce directory.
            copyFile(file.getPath(),FileIOUtils.createReduceDir()+"/15011"+photoId+"_user.jpg");
            // The upload sends this copy rather than the original, so the original picture is
            // never altered.
            file=new File(FileIOUtils.createReduceDir()+"/15011"+photoId+"_user.jpg");
            t++;
            Log.e("上传文件",""+file.isFile()+"   "+file.length()+"   "+file.getPath());
            WRequestParams params = new WRequestParams();

            params.addBodyParameter("file", file);
            // A fixed fallback uid is sent when no uid is stored.
            params.addBodyParameter("uid",uid==null?"150117":uid);
            params.addBodyParameter("img_fmt","jpg");

            // A final copy of the loop entry lets the callback store the returned id under this
            // image's key after the loop has moved on.
            final Map.Entry<String,ImageItem> item1 = item;

            httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {
                @Override
                public void onFailure(WHttpException exception, String errMsg) {
                    Log.e("图片上传失败","图片上传失败，原因："+errMsg);
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    super.onSuccess(responseInfo);
                    Log.e("图片上传是否成功？",""+responseInfo.result);
                    try {
                        JSONObject json = new JSONObject(responseInfo.result);
                        // Only a response with ret true records an img_id. The refresh message is
                        // sent either way, unless the body is not valid JSON.
                        if(json!=null&&json.getBoolean("ret")) {
                            String str=json.getString("img_id");
                            sendImages.put(item1.getKey(), str);
                        }
                        handlerAdapter.sendMessage(handlerAdapter.obtainMessage(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

        }

    }

    /**
     * Streams the source into the destination in 1444-byte chunks, logging the running total. A
     * missing source does nothing, and any exception is printed and swallowed, so the caller
     * learns of failure only through the destination file.
     */
    public void copyFile(String srcFileName, String destFileName){

        int byteSum = 0;

        int byteRead = 0;

        try{

            File oldfile = new File(srcFileName); //旧文件

            if(oldfile.exists()){

                InputStream inputStream = new FileInputStream(srcFileName);

                FileOutputStream fileOutputStream = new FileOutputStream(destFileName); //新文件

                byte[] buffer = new byte[1444];

                while ((byteRead = inputStream.read(buffer)) != -1){

                    byteSum += byteRead;

                    System.out.println(byteSum);

                    Log.e("字节数 文件大小",byteSum+"");

                    fileOutputStream.write(buffer,0, byteRead);

                }

                //关闭流

                inputStream.close();

            }

        }catch (Exception e){

            System.out.println("复制单个文件操作出错");

            e.printStackTrace();

        }

    }


    /**
     * ======================================
     * 发帖方法
     * ======================================
     */
    private void sendPosted() {
        String url = UrlApi.getUrl(this, R.string.new_post_plus_url);
        uid = SharedPrefUtils.getInstance().getsUdid();
        String subject = editTitle.getText().toString();
        String content = editContens.getText().toString();
        LogUtils.e("内容："+content);
        // The title must be at least two characters, e.g. "ab" passes and "a" is rejected with a
        // toast.
        if (subject == null || subject.length() < 2) {
            Toast.makeText(this, "标题的长度必须大于(含)2", Toast.LENGTH_SHORT).show();
            return;
        }

        String audioId = "0";

        if (groupWidget.audio_id != null) {
            audioId = groupWidget.audio_id;
        }
        long audioLen = groupWidget.audio_len;
        // The body length rule applies only when there are no images and no img_dw_id. An audio
        // clip then stands in for text, e.g. audio id "42" with length 5 appends "[yy:42:5000]".
        if (checkImages.size() > 0 || (groupWidget.img_dw_id != null && !groupWidget.img_dw_id.equals("0"))) //判断有没有选择图片
        {

        } else {
            if (!audioId.equals("0")) {
                content = content + "[yy:" + audioId + ":" + audioLen * 1000 + "]";
            } else if (content == null || content.length() < 2) {
                Toast.makeText(this, "内容长度必须大于(含)2", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Uploads are treated as unfinished until the adapter's imageUrl2 list has as many entries
        // as checkImages. Until then only a toast is shown and nothing is sent.
        if (checkImages != null && checkImages.size() > 0 && checkImages.size() != adapter.imageUrl2.size()) {
            Toast.makeText(this, "图片正在上传，稍后再行操作", Toast.LENGTH_SHORT).show();
        } else {

            //删除上传的过程文件
            DelFileUTIL.delFolder(FileIOUtils.createReduceDir());

            StringBuffer buffer = new StringBuffer();
            LinkedHashMap<String, String> sendImage2 = sendImages;
            // This walks every element of data, skipping the empty "add" placeholder and any item
            // without a server id. Server ids are looked up by origin path, so
            // checkImages keys must equal each item's origin path for the lookup to find them.
            for (int i = 0; i < data.size(); i++) {
                Log.e("---ID---", "" + sendImage2.get(data.get(i).getOrigin_path()));
                String ID = sendImage2.get(data.get(i).getOrigin_path());
                if(i<data.size()-2){
                    if(ID !=null){
                        buffer.append("[img:" + ID + "]\n");
                    }
                }else if(ID !=null){
                    buffer.append("[img:" + ID + "]\n");
                }
            }
            // Image tags follow the text after a newline, or stand alone when the text is empty.
            // Example: "hi" with ids a and b gives "hi\n[img:a]\n[img:b]\n".
            content = content + ((content != null && content.length() > 0) ? "\n" + buffer.toString() : buffer.toString());
            // The widget's img_dw_id, when set and not "0", becomes one more [img] tag at the end.
            if (groupWidget.img_dw_id != null && !groupWidget.img_dw_id.equals("0")) {
                content = content + ((content != null && content.length() > 0) ? "\n[img:" + groupWidget.img_dw_id + "]" : "[img:" + groupWidget.img_dw_id + "]");
            }

            dialog.showDlg("发帖正在进行...");

            WRequestParams params = new WRequestParams();
            String addr=addressTextView.getText().toString();
            LogUtils.e("发帖内容： "+content);
            sendFlag=false;
            // Keys and values alternate in one array. xlen is the audio length times 1000 and
            // img_id is fixed at "0", since images travel inside content. addr is sent empty when
            // it still shows the "所在位置" or "不显示" labels.
            params.addBodyParameter(new Object[]{"uid", uid, "subject", subject, "content", content, "kind_id", pindaoId, "img_id", "0", "xid", audioId, "xlen", 1000L * audioLen, "xkind", "audio","gps_lng",lng,"gps_lat",lat,"addr",addr==null||addr.equals("所在位置")||addr.equals("不显示")?"":addr,"nm_post",flag?"yes":"no"});
            httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {
                @Override
                public void onFailure(WHttpException exception, String errMsg) {
                    // Re-enables the publish button so the user can retry after a failure.
                    sendFlag=true;
                    dialog.closeDlg();

                    Toast.makeText(PostedNewActivity.this, "发送失败，原因：" + errMsg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    super.onSuccess(responseInfo);
                    sendFlag=true;
                    try {
                        JSONObject json = new JSONObject(responseInfo.result);
                        // On success the widget's audio state is cleared, the new post opens with
                        // its post_id and channel, and this screen finishes. On a ret-false
                        // response the server's msg is shown instead.
                        if (json != null && json.getBoolean("ret")) {
                            Intent intent = new Intent();
                            groupWidget.audio_id = null;
                            groupWidget.audio_len = 0;
                            groupWidget.redIco.setVisibility(View.GONE);
                            intent.putExtra("uid", SharedPrefUtils.getInstance().getsUdid());
                            intent.putExtra("user_name", SharedPrefUtils.getInstance().getUserName());
                            intent.putExtra("subject", editTitle.getText().toString());
                            intent.putExtra("simple", editContens.getText().toString());
                            intent.putExtra("post_id", json.getString("post_id"));
                            intent.putExtra("tx_id",SharedPrefUtils.getInstance().getUserImgId());
                            intent.putExtra("kind_id",pindaoId);
                            intent.putExtra("page","posted_page");

                            intent.setClass(PostedNewActivity.this,LbbsPostViewActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(getmContext(), "发送失败," + "原因：" + (json!=null?json.getString("msg"):""), Toast.LENGTH_SHORT).show();
                        }
                        dialog.closeDlg();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });




        }

    }

    private LoadingDialog dialog;



    /**
     * 保存Bitmap
     */
    public File saveBitmap(ImageItem imageItem){
        File file;
        BitmapUtils bitmapUtils = new BitmapUtils(getmContext());
        Bitmap bitmap= bitmapUtils.getBitmapFromDiskCache(imageItem.getOrigin_path(),null);
        if(bitmap==null)
            bitmap= bitmapUtils.getBitmapFromDiskCache(imageItem.getOrigin_path(),null);

        Log.e("保存1","保存1");

        if(imageItem.getRotationDegree()!=0) {
            //旋转bitmap
           Matrix matrix=new  Matrix ();
                matrix.postRotate( imageItem.getRotationDegree() );
          Bitmap mBitmap = Bitmap.createBitmap(bitmap,0,0,
                    bitmap.getWidth(),bitmap.getHeight(),matrix ,true );
            bitmap.recycle();
            bitmap=mBitmap;

        }
        Log.e("保存2","保存2");
        String dir= FileIOUtils.createImageDir();
        String fileName = UUID.randomUUID().toString();
        fileName=fileName.substring(0,fileName.indexOf("-"));
        fileName=fileName+".jpg";
        Log.e("保存3","保存3");
        file=new File(dir,fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            Log.e("PostedNewActivity-saveBitmap", "已经保存: " + file.getPath());
        } catch (Exception e) {
            Log.e("PostedNewActivity-saveBitmap", "保存失败");
        }
        Log.e("保存4","保存4");
        return file;
    }


    /**
     * Decodes a reduced bitmap via PictureUtil.getSmallBitmap and writes it as JPEG quality 40 to
     * "small_" plus the original name in the album directory. It returns null when mFile is null
     * or an IOException occurs, and the bitmap is recycled in every case.
     */
    public File getFileCompress(File mFile){
        File compressedFile=null;
        Bitmap bitmap=null;
        try {
            if(mFile!=null){
                bitmap= PictureUtil.getSmallBitmap(mFile.getPath());
                //将bitmap转化为file
                FileOutputStream fos = new FileOutputStream(new File(new PictureUtil(PostedNewActivity.this)
                        .getAlbumDir().getPath(),"small_"+mFile.getName()));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, fos);
                fos.close();
                compressedFile=new File(new PictureUtil(PostedNewActivity.this).getAlbumDir(),"small_"+mFile.getName());
                Log.e("压缩文件：","compressFile:"+compressedFile);

            }
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            if(bitmap!=null)
                bitmap.recycle();//压缩完成后，及时回收bitmap
        }
        return compressedFile;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.e("-------------onActivityResult----------->>>");
        // Request 3 is only logged. It triggers no other handling here.
        if (requestCode == 3) {
            LogUtils.e("画板回调");
        }

        // Results from the picker and the preview replace the whole selection, keyed as
        // checkImages expects. sendImages is kept for a non-empty list, so unchanged, unrotated
        // images are not uploaded again. An empty list clears both maps.
        if (requestCode == 0 && resultCode == AddPhotosActivity.RESULT_CHOSEN ) {
            List<ImageItem> list = (List<ImageItem>) data.getSerializableExtra("chosen_photos_data");
            LogUtils.e("==================list.size()" + list.size());
            if (list != null && list.size() > 0) {
                HashMap<String,ImageItem> map = new LinkedHashMap<>();
                for (ImageItem l : list) {
                    Log.e("图片的选择角度：",""+ l.getRotationDegree());
                    String str = l.getOrigin_path();
                    if (str != null) {
                        map.put(str, l);
                    } else {
                        map.put(l.getThumbnail_path(), l);
                    }
                }
                checkImages.clear();
                checkImages.putAll(map);
            } else {
                Toast.makeText(getmContext(), "没有选中图片", Toast.LENGTH_SHORT).show();
                checkImages.clear();
                sendImages.clear();
            }
            upLoadingImages();
        }

        // Camera and gallery results add a single entry to the existing selection instead of
        // replacing it.
        if(resultCode==RESULT_OK){
            if(requestCode==1) { //调用相机拍照
                ImageItem imageItem = new ImageItem();
                imageItem.setId(IMAGE_DIR+"/"+rukouImg);
                imageItem.setOrigin_path(IMAGE_DIR+"/"+rukouImg);
                // The key equals the origin path, which sendPosted relies on to find this image's
                // server id.
                checkImages.put(IMAGE_DIR+"/"+rukouImg,imageItem);
                upLoadingImages();

            }else if(requestCode==2){ //调用系统相册
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Looks up the file path in the DATA column. A missing column or empty cursor
                // yields null, and the result is then ignored.
                Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (picturePath == null) return;
                Log.e("picturePath",picturePath);
                ImageItem imageItem = new ImageItem();
                imageItem.setId(picturePath);
                imageItem.setOrigin_path(picturePath);
                checkImages.put(picturePath,imageItem);
                upLoadingImages();
            }
        }


    }

    /**
     * Reads the stored name and uid. With no name it shows a toast and opens LoginActivity with
     * flag "post_page", without finishing this screen.
     */
    private void login() {
        userName = SharedPrefUtils.getInstance().getUserName();
        uid = SharedPrefUtils.getInstance().getsUdid();
        if (userName == null || userName.length() <= 0) {
            Toast.makeText(getmContext(), "您还没登陆，请先登录！", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("flag", "post_page");
            intent.setClass(PostedNewActivity.this, LoginActivity.class);
            startActivity(intent);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean tag1 = (Boolean) groupWidget.emojiBtn.getTag();
            boolean tag2 = (Boolean) groupWidget.dwBtn.getTag();
            boolean tag3 = (Boolean) groupWidget.voiceBtn.getTag();
            if (tag1 && tag2 && tag3) {
                finish();
            } else {
                groupWidget.setLinearLayout();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        DelFileUTIL.delFolder(FileIOUtils.createReduceDir());
        finish();
        super.onDestroy();
    }
}
