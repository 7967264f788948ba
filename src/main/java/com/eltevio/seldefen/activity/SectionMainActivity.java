/*
 * Shows one forum channel: a header with its name, image, counts, follow state, fan avatars,
 * sub-channels and tagged posts, above a paged list of posts. initData reads the channel from the
 * launching Intent and then starts three independent requests: header info, tagged posts, and the
 * first post page. Each post page triggers a second request for commodity details of its posts,
 * and SimpleListCallBack merges both into the list adapter. Follow state lives in a local database
 * and in tempList, and onPause broadcasts tempList on EventBus once the user has changed it.
 */
package com.eltevio.seldefen.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.PostsTagAdapter;
import com.eltevio.seldefen.adapter.SectionMainAdapter;
import com.eltevio.seldefen.adapter.SubSectionMainAdapter;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.eltevio.seldefen.entity.RecommendInfo;
import com.eltevio.seldefen.entity.VisitorInfo;
import com.eltevio.seldefen.entity.api.PostsCollectionApi;
import com.eltevio.seldefen.entity.api.PostsSimpleInfo;
import com.eltevio.seldefen.entity.api.SectionMainApi;
import com.eltevio.seldefen.entity.event.PindaoListEvent;
import com.eltevio.seldefen.util.DBManager;
import com.eltevio.seldefen.util.DataProcess;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.LoginDialog;
import com.eltevio.seldefen.widget.custom.LoadingDialog;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.db.DbUtils;
import com.ixmerel.tools.exception.DbException;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CircleImageView;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.InnerListView;
import com.ixmerel.tools.widget.XGridView;
import com.ixmerel.tools.widget.listview.XListView;

import de.greenrobot.event.EventBus;

import selnotia.seldefen.R;
import selnotia.lbbs.LbbsPostViewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 频道主界面
 */
public class SectionMainActivity extends BaseFragmentActivity implements XListView.IXListViewListener {

    private CustomTitleLayout titleLayout;
    private XListView xListView;
    private View sectionHeadView;
    private View subSectionHeadView;
    private ImageView subSctionTipsIv;
    private LinearLayout subSctionTipsLL;
    /**
     * Slots for the first three fan avatars in the header; setHeadData fills them by index, so the
     * response's fan list is cut to three.
     */
    private CircleImageView[] imageView = new CircleImageView[3];
    private ImageView kindIV;
    private TextView kindNameTV;
    private LinearLayout isFollowLL;
    private TextView isFollowTv;
    private ImageView isFollowIv;
    private InnerListView postILV;
    private TextView todayNumTv;
    private TextView topicNumTv;
    private TextView visitotInfoNum;
    private TextView kindDescTv;
    private RelativeLayout visitorInfosLy;

    /**
     * Seeded from the launching Intent in initData; setHeadData later overwrites the name and
     * image id with the server's values.
     */
    private String kind_id, kind_name, kind_desc, kind_img_id;
    private PopupWindow popupWindow;
    private SectionMainAdapter sectionMainAdapter;
    /**
     * Last parsed header response, kept once requestData succeeds.
     */
    private SectionMainApi sectionMainApi;
    /**
     * Channel record used for posting, login and follow storage; initData builds or reads it from
     * the Intent, and setHeadData replaces it with a fuller copy once the header arrives.
     */
    private PindaoInfo mPinDaoInfo;

    private BitmapUtils bitmapUtils;

    /**
     * Current follow state; sendFollow reads it to decide between following and unfollowing.
     */
    private boolean mFollow = false;
    private DbUtils dbUtils;
    /**
     * Becomes true after any follow change, so onPause broadcasts the followed list only when it
     * may differ from what the rest of the app holds.
     */
    private boolean shouldUpload = false;
    /**
     * Set by onRefresh; tells SimpleListCallBack to replace the list rather than append, and tells
     * the failure paths not to roll back pno.
     */
    private boolean isRefresh = false;
    /**
     * Page size; it is also the threshold for whether another page may exist.
     */
    private final int PAGE_LEN=20;
    /**
     * Zero-based page index; the request offset is pno * PAGE_LEN.
     */
    int pno = 0;
    /**
     * String resource id of the post-list endpoint, resolved by UrlApi.getUrl on each request.
     */
    private int requestUrl = R.string.new_bbs_posts;
    /**
     * Gates the LoadingDialog in requestPostsData; onRefresh and onLoadMore set it to false.
     */
    private boolean isShowLoadingDialog=false;
    /**
     * In-memory copy of the followed channels, loaded from the DB by isFollow and edited by
     * sendFollow; it is the payload of the onPause event.
     */
    private List<PindaoInfo> tempList = new ArrayList<>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_channel_home);
    }

    @Override
    protected void initViews() {
        // The title bar gets a right-side layout holding the post and menu buttons. After that,
        // two header views go above the post list.
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.getTitleMoreIV().setVisibility(View.VISIBLE);
        titleLayout.setTitleText("频道主页");
        // The inflated right-side layout is kept in view, because the post and menu buttons below
        // are looked up inside it, not in the activity layout.
        View view = LayoutInflater.from(getmContext()).inflate(R.layout.custom_title_right_layout, null);
        titleLayout.getRightExpandLL().addView(view);

        View postBtn = view.findViewById(R.id.section_post);
        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //登录逻辑判定
                String name = SharedPrefUtils.getInstance().getUserName();
                // An empty or missing stored user name counts as logged out. The login dialog gets
                // the page tag and channel so it can continue to posting after login.
                if (name == null || name.length() <= 0) {         //为空未登录
                    LoginDialog loginDialog = new LoginDialog(getmContext());
                    // The login dialog window is given the application type before it is shown.
                    loginDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                    loginDialog.setFlag("post_page", "section_main",mPinDaoInfo);
                    loginDialog.show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("page", "section_main");
                    intent.putExtra("pindao_info",mPinDaoInfo);
                    intent.setClass(getmContext(), PostedNewActivity.class);
                    startActivity(intent);
                }
            }
        });

        View moreBtn = view.findViewById(R.id.share_button);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button toggles: a second tap dismisses the showing popup. Clearing the
                // field makes the next tap build a fresh popup through menu().
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                } else {
                    menu();
                    popupWindow.showAsDropDown(titleLayout.getRightExpandLL());
                }

            }
        });
        // Views of the channel header are looked up once here, and initData and setHeadData fill
        // them in later.
        sectionHeadView = LayoutInflater.from(getmContext()).inflate(R.layout.section_head_view_layout, null);
        kindIV = (ImageView) sectionHeadView.findViewById(R.id.head_view_iv);
        kindNameTV = (TextView) sectionHeadView.findViewById(R.id.section_name);
        kindDescTv = (TextView) sectionHeadView.findViewById(R.id.section_head_desc_tv);
        isFollowLL = (LinearLayout) sectionHeadView.findViewById(R.id.section_is_follow_ll);
        isFollowTv = (TextView) sectionHeadView.findViewById(R.id.section_is_follow_tv);
        isFollowIv = (ImageView) sectionHeadView.findViewById(R.id.section_is_follow_iv);
        topicNumTv = (TextView) sectionHeadView.findViewById(R.id.topic_num_tv);
        todayNumTv = (TextView) sectionHeadView.findViewById(R.id.today_num_tv);
        visitotInfoNum = (TextView) sectionHeadView.findViewById(R.id.section_visitorinfo_num);
        visitorInfosLy = (RelativeLayout) sectionHeadView.findViewById(R.id.section_visitorInfos_rl);
        visitorInfosLy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e( "粉丝" ,"粉丝列表");
                Intent intent = new Intent();
                intent.putExtra("from","fans");
                intent.putExtra("kind_id", kind_id);
                intent.setClass(getmContext(), VisitorInfoListActivity.class);
                startActivity(intent);
            }
        });
        imageView[0] = (CircleImageView) sectionHeadView.findViewById(R.id.section_image1);
        imageView[1] = (CircleImageView) sectionHeadView.findViewById(R.id.section_image2);
        imageView[2] = (CircleImageView) sectionHeadView.findViewById(R.id.section_image3);
        postILV = (InnerListView) sectionHeadView.findViewById(R.id.head_view_posts_ilv);

        xListView = (XListView) findViewById(R.id.x_list_view);
        // Header order matters: the channel header sits above the sub-channel header. setHeadData
        // may remove the second one when the channel has no sub-channels.
        xListView.addHeaderView(sectionHeadView);
        subSectionHeadView =LayoutInflater.from(getmContext()).inflate(R.layout.sub_section_layout,null);
        subSctionTipsIv = (ImageView) subSectionHeadView.findViewById(R.id.sub_section_tips_iv);
        subSctionTipsLL = (LinearLayout) subSectionHeadView.findViewById(R.id.sub_section_tips_ll);
        // The sub-channel tips stay hidden until setHeadData finds a non-empty sub-channel list.
        subSctionTipsIv.setVisibility(View.GONE);
        subSctionTipsLL.setVisibility(View.GONE);
        xListView.addHeaderView(subSectionHeadView);
        // Placeholder text shown until the first page loads or an error message replaces it.
        xListView.setDataError("加载中...");
        sectionMainAdapter = new SectionMainAdapter(getmContext());
        xListView.setAdapter(sectionMainAdapter);
        xListView.setXListViewListener(this);

        xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts header rows too, and the parent's adapter maps it back;
                // header rows give no post, so the null check ignores taps on them.
                PostsSimpleInfo simpleInfo = (PostsSimpleInfo) parent.getAdapter().getItem(position);
                if(simpleInfo!=null){
                    Intent intent = new Intent();
                    intent.putExtra("kind_id",kind_id);
                    intent.putExtra("page","simpleInfo_page");
                    intent.putExtra("simpleInfo",simpleInfo);
                    intent.setClass(getmContext(),LbbsPostViewActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void initData() {
        // The DB must be open before isFollow runs further down in this method.
        initDb();
        bitmapUtils = new BitmapUtils(getmContext());
        // kind_id is read for every source. How the name, description and image id are filled
        // depends on the "from" extra; with any other value they stay null.
        if(getIntent()!=null){
            kind_id = getIntent().getStringExtra("kind_id");
            String from = getIntent().getStringExtra("from");
            if(from!=null){
                // A recommendation carries a RecommendInfo, so a PindaoInfo is built from its
                // fields for later posting and following.
                if(from.equals("recommend_activity")){//从 推荐进入
                    RecommendInfo info = (RecommendInfo) getIntent().getSerializableExtra("data");
                    kind_name = info.getKind();
                    kind_desc = info.getDesc();
                    kind_img_id = info.getImg_id();

                    mPinDaoInfo = new PindaoInfo();
                    mPinDaoInfo.setId(info.getId());
                    mPinDaoInfo.setTitle(info.getKind());
                    mPinDaoInfo.setDesc(kind_desc);
                    mPinDaoInfo.setImg_id(kind_img_id);
                }else if(from.equals("_section_fragment")){//从频道
                    // The channel list passes a ready PindaoInfo. Its title is preferred for the
                    // name, and kind is the fallback when the title is empty.
                    mPinDaoInfo = (PindaoInfo) getIntent().getSerializableExtra("data");
                    if(mPinDaoInfo!=null){
                        if(TextUtils.isEmpty(mPinDaoInfo.getTitle())){
                            kind_name = mPinDaoInfo.getKind();
                        }else{
                            kind_name = mPinDaoInfo.getTitle();
                        }
                        kind_desc = mPinDaoInfo.getDesc();
                        kind_img_id = mPinDaoInfo.getImg_id();
                    }
                }else if(from.equals("lbbs_post_view_activity")){
                    // Here every channel field comes as a separate string extra, and a PindaoInfo
                    // is assembled from them.
                    kind_id = getIntent().getStringExtra("kind_id");
                    kind_name = getIntent().getStringExtra("kind_name");
                    kind_desc = getIntent().getStringExtra("kind_desc");
                    kind_img_id = getIntent().getStringExtra("kind_img_id");
                    mPinDaoInfo = new PindaoInfo();
                    mPinDaoInfo.setId(kind_id);
                    mPinDaoInfo.setTitle(kind_name);
                    mPinDaoInfo.setDesc(kind_desc);
                    mPinDaoInfo.setImg_id(kind_img_id);
                }
            }
        }
        // Without a channel id none of the requests can be made, so the activity closes after the
        // toast.
        if(TextUtils.isEmpty(kind_id)){
            showCustomToast("频道存在问题");
            finish();
        }else{
            // Runs before the requests, so the follow button shows the locally stored state until
            // setHeadData refreshes the channel record.
            isFollow(kind_id);
            // Concatenating with "" makes a String of any value, so a null name or description
            // would appear as the text null until the header response replaces it.
            kindNameTV.setText(""+kind_name);
            kindDescTv.setText(""+kind_desc);

            // An image id of "0" is treated like an empty one, and the bundled channel logo is
            // shown instead of a download.
            if(!TextUtils.isEmpty(kind_img_id)&&!kind_img_id.equals("0")){
                String kindUrl = UrlApi.getImgUrl(getmContext(),R.string.comm_cut_img_url,kind_img_id);
                bitmapUtils.display(kindIV,kindUrl);
            }else{
                kindIV.setBackgroundDrawable(getResources().getDrawable(R.drawable.section_channel_logo));
            }
            // The three requests run independently, and their callbacks fill different parts of
            // the screen in whatever order they return.
            requestData();
            requestTagData();
            requestPostsData();
        }
    }

    /**
     * 初始化 本地DB
     */
    private void initDb() {
        // The database is opened per device id stored in shared preferences.
        dbUtils = DBManager.createDb(getmContext(), SharedPrefUtils.getInstance().getsUdid());
    }
    /**
     * 是否已关注
     */
    private void isFollow(String kind_id) {
        try {
            // Followed means a channel record exists and the DB holds a PindaoInfo whose id equals
            // kind_id.
            if(mPinDaoInfo!=null&&dbUtils.findById(PindaoInfo.class,kind_id)!=null){
                mFollow = true;
                initFollowWidget(mFollow);
            }else{
                mFollow = false;
                initFollowWidget(false);
            }
            // All followed channels are copied into tempList, so sendFollow can edit that list and
            // onPause can publish it. This method appends, so a second call would add duplicates.
            if(dbUtils.count(PindaoInfo.class)>0){//本地有关注了的频道 不为空
                List<PindaoInfo> list = dbUtils.findAll(PindaoInfo.class);
                tempList.addAll(list);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
    /**
     * 初始化是否关注组件
     */
    private void initFollowWidget(boolean isFollow){
        if(isFollow){
            isFollowTv.setText("已关注");
            isFollowIv.setBackgroundDrawable(getResources().getDrawable(R.drawable.section_head_followed));
        }else{
            isFollowTv.setText("关注");
            isFollowIv.setBackgroundDrawable(getResources().getDrawable(R.drawable.section_head_gz));
        }
    }
    /**
     * 【关注 、 取消关注】频道
     */
    private void sendFollow(boolean isFollow, final PindaoInfo obj){
        // The stored network status strings "UnKnown" and "No" both block the action with a toast,
        // and neither the DB nor the UI changes.
        if(SharedPrefUtils.getInstance().getsNetStatus().equals("UnKnown")||SharedPrefUtils.getInstance().getsNetStatus().equals("No")){
            Toast.makeText(getmContext(), "无法连接到网络，请先连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before either branch, so the list is broadcast on pause even when an unfollow finds
        // no matching entry.
        shouldUpload = true;
        if(isFollow){//【true】已关注 取消关注逻辑处理
            // Unfollow removes the first tempList entry whose id matches and deletes the record
            // from the DB. If no entry matches, the button and mFollow stay unchanged.
            for (int i=0;i<tempList.size();i++){
                PindaoInfo kd = tempList.get(i);
                if(kd.getId().equals(obj.getId())){
                    // Removing while indexing is fine here because both paths break right after
                    // the first match.
                    tempList.remove(i);
                    mFollow = false;
                    initFollowWidget(false);
                    try {
                        dbUtils.delete(obj);
                        break;
                    } catch (DbException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }else{//【false】未关注 关注逻辑处理
            // Follow appends without checking for an existing entry. saveOrUpdate keeps the DB to
            // one record per id.
            tempList.add(obj);
            mFollow = true;
            initFollowWidget(true);
            try {
                dbUtils.saveOrUpdate(obj);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * 请求频道头部信息
     */
    private void requestData() {
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        // Header info is requested with the channel id, the user id and the stored GPS
        // coordinates.
        params.addBodyParameter(
                "id", kind_id,
                "uid",ibg_udid,
                "gps_lng", SharedPrefUtils.getInstance().getLongitude(),
                "gps_lat", SharedPrefUtils.getInstance().getLatitude());
        String url = UrlApi.getUrl(getmContext(), R.string.new_channel_home_url);
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST,url, params, new OCRequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                // The whole body is parsed into SectionMainApi and the header is filled at once; a
                // failure only shows the message.
                sectionMainApi = gson.fromJson(responseInfo.result, SectionMainApi.class);
                setHeadData(sectionMainApi);
                LogUtils.e("-section main ---" + responseInfo.result);
            }

            @Override
            public void onFailure(WHttpException error, String msg) {
                super.onFailure(error, msg);
                showCustomToast(msg);
            }
        });
    }

    /**
     * 请求帖子列表
     */
    private void requestPostsData(){
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        // Offset = pno * PAGE_LEN, so pno 2 asks for posts 40 to 59. The coordinates are sent as 0
        // here, not the stored ones.
        params.addBodyParameter(
                "id", kind_id,
                "gps_lng", 0,
                "gps_lat", 0,
                "begin",pno*PAGE_LEN,
                "plen",PAGE_LEN,
                "need_imgs","yes",
                "need_flag",true,
                "need_whs","yes");

        String url = UrlApi.getUrl(getmContext(), requestUrl);
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST,url, params, new OCRequestCallBack<String>() {
            // Each request makes its own dialog, which onStart shows and onFinish closes only when
            // isShowLoadingDialog is set.
            LoadingDialog dialog = new LoadingDialog(getmContext());
            @Override
            public void onStart() {
                super.onStart();
                if(isShowLoadingDialog){
                    dialog.showDlg("正在加载中...");
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if(isShowLoadingDialog){
                    dialog.closeDlg();
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                PostsCollectionApi postApi = gson.fromJson(responseInfo.result, PostsCollectionApi.class);

                LogUtils.e("list result:" + postApi.isRet() + responseInfo.result);
                // Posts are not shown yet: the parsed page is handed on, and the commodity
                // request's callback displays it.
                requestCommodityData(postApi);
            }

            @Override
            public void onFailure(WHttpException error, String msg) {
                super.onFailure(error, msg);
                xListView.stopErrorRefresh();
                xListView.stopLoadMore();
                showCustomToast(msg);
                // A failed load-more undoes the page increment from onLoadMore. For example pno 3
                // goes back to 2, so the next load-more asks for page 3 again.
                if(!isRefresh&&pno>0){
                    pno--;
                }
            }
        });
    }

    /**
     * 请求商品列表信息
     */
    private void requestCommodityData(PostsCollectionApi postApi) {
        // Builds a comma list of commodity ids taken from the post subjects. For example subjects
        // giving 12, -1 and 34 produce "12,34", and -1 is skipped. The isFirst flag keeps a comma
        // off the front.
        String idsParam = "";

        boolean isFirst = true;
        for(PostsSimpleInfo info:postApi.getList()){
            long commodityId = DataProcess.getIdFromOriTitle(info.getSubject());
            if(commodityId != -1){
                if(isFirst){
                    isFirst = false;
                }else{
                    idsParam += ",";
                }
                idsParam += Long.toString(commodityId);
            }
        }

        OCHttpUtils ocHttpUtils= new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        // When no subject yields an id, the parameter is an empty string and the request is still
        // sent.
        params.addBodyParameter("ids", idsParam);
        // Unlike the other requests, the URL comes straight from the string resource rather than
        // through UrlApi.
        String url=getResources().getString(R.string.list_simple_info_url);
        LogUtils.e("[Request] " + url + "?ids=" + idsParam);
        // The callback keeps the post page, so both responses can be applied together when the
        // commodity data arrives.
        SimpleListCallBack simpleListCallBack = new SimpleListCallBack(postApi);
        ocHttpUtils.send(WHttpRequest.WHttpMethod.GET,url,params,simpleListCallBack);
    }

    /**
     * 请求标签帖子列表
     */
    private void requestTagData() {
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        // Tagged posts: the first 20 with tag 1, without images or extra flags. They fill the
        // inner list inside the channel header.
        params.addBodyParameter(
                "app_kind", getString(R.string.ibg_kind),
                "kind_id", kind_id,
                "tag",1,
                "begin", 0,
                "plen", 20,
                "need_imgs","no",
                "need_flag",false,
                "need_whs","no");
        String url = UrlApi.getUrl(getmContext(), R.string.new_channel_tag_url);
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST,url, params, new OCRequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                PostsCollectionApi postsCollectionApi = gson.fromJson(responseInfo.result, PostsCollectionApi.class);
                LogUtils.e("get tag posts:" + responseInfo.result);
                // The inner list gets an adapter only when the response reports success. On
                // failure nothing is shown and no message appears.
                if (postsCollectionApi.isRet()) {
                    PostsTagAdapter adapter = new PostsTagAdapter(getmContext(), postsCollectionApi.getList());
                    postILV.setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(WHttpException error, String msg) {
                super.onFailure(error, msg);
            }
        });
    }
    /**
     * 设置头部信息
     */
    private void setHeadData(SectionMainApi sectionMainApi) {
        // The server's channel name replaces the one from the Intent.
        kind_name = sectionMainApi.getKind();
        LogUtils.e("k_status:->"+sectionMainApi.getK_status());
        if(!TextUtils.isEmpty(sectionMainApi.getImg_id())&&!sectionMainApi.getImg_id().equals("0")){
            // The image is downloaded only when its id differs from the one already shown, which
            // avoids a second load of the image initData already started.
            if(TextUtils.isEmpty(kind_img_id)||!kind_img_id.equals(sectionMainApi.getImg_id())){
                kind_img_id = sectionMainApi.getImg_id();
                String kindImgUrl = UrlApi.getImgUrl(getmContext(), R.string.comm_cut_img_url,sectionMainApi.getImg_id());
                bitmapUtils.display(kindIV,kindImgUrl);
            }
        }else{
            kindIV.setImageDrawable(getResources().getDrawable(R.drawable.section_channel_logo));
        }
        kindNameTV.setText(kind_name);
        kindDescTv.setText(""+sectionMainApi.getDesc());
        todayNumTv.setText("今日 "+sectionMainApi.getToday_num());
        topicNumTv.setText("话题 " + sectionMainApi.getPost_num());
        // A fresh record replaces the one from the Intent, adding post and user counts, the device
        // id and a fixed kind. This is the object that sendFollow stores and that the post button
        // passes on.
        mPinDaoInfo = new PindaoInfo();
        mPinDaoInfo.setId(kind_id);
        mPinDaoInfo.setTitle(kind_name);
        mPinDaoInfo.setDesc(kind_desc);
        mPinDaoInfo.setImg_id(kind_img_id);
        mPinDaoInfo.setPost_num(sectionMainApi.getPost_num());
        mPinDaoInfo.setUser_num(sectionMainApi.getUser_num());
        mPinDaoInfo.setUid(SharedPrefUtils.getInstance().getsUdid());
        mPinDaoInfo.setKind("huashuo_pd");

        // The follow toggle gets its listener only here, so it does nothing until the header
        // response has arrived.
        isFollowLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFollow(mFollow,mPinDaoInfo);
            }
        });
        List<VisitorInfo> visitorInfos = sectionMainApi.getFanList();
        LogUtils.e("-----mems----"+sectionMainApi.getUser_num()+sectionMainApi.getFanList());
        // A missing user count is shown as (0).
        visitotInfoNum.setText("("+(sectionMainApi.getUser_num()==null?0:sectionMainApi.getUser_num())+")");
        if(visitorInfos!=null){
            // At most three fans are shown, matching the three avatar views. Slots beyond the
            // list's size keep their previous content.
            for(int i=0;i<visitorInfos.size()&&i<3;i++){
                // A null avatar id, or the ids "0" and "null", mean no avatar, and the default
                // head image is set instead.
                if (visitorInfos.get(i).getTx_id() != null&&!visitorInfos.get(i).getTx_id().equals("0") && !visitorInfos.get(i).getTx_id().equals("null")) {
                    String url = UrlApi.getImgUrl(getmContext(), R.string.comm_cut_img_url, visitorInfos.get(i).getTx_id());
                    bitmapUtils.display(imageView[i], url);
                } else {
                    imageView[i].setBackgroundResource(R.drawable.default_head);
                }
            }
        }
        // Sub-channels go into the grid of the second header. With none, that header is taken out
        // of the list entirely.
        if(sectionMainApi.getPdlist()!=null&&sectionMainApi.getPdlist().size()>0){
            XGridView xGridView = (XGridView) subSectionHeadView.findViewById(R.id.x_grid_view);
            subSctionTipsIv.setVisibility(View.VISIBLE);
            subSctionTipsLL.setVisibility(View.VISIBLE);
            SubSectionMainAdapter adapter = new SubSectionMainAdapter(getmContext(),sectionMainApi.getPdlist());
            xGridView.setAdapter(adapter);
        }else{
            xListView.removeHeaderView(subSectionHeadView);
        }
    }

    /**
     * Builds the dropdown menu popup; the menu button's listener shows it below the title bar's
     * right area.
     */
    private void menu() {
        LinearLayout managerMenu = (LinearLayout) getLayoutInflater().inflate(R.layout.pindao_popwindows, null);
        popupWindow = new PopupWindow(managerMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // An empty background drawable is set so that outside touches can dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);


        // Any touch reaching the menu layout itself dismisses the popup. Returning false leaves
        // the event unconsumed.
        managerMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                return false;
            }
        });

        RelativeLayout descRLayout = (RelativeLayout) managerMenu.findViewById(R.id.pindao_desc);
        descRLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                popupWindow = null;

            }
        });
        // This entry closes the menu and opens the visitor list for this channel, with "visitor"
        // as the source.
        RelativeLayout fkRLayout = (RelativeLayout) managerMenu.findViewById(R.id.pindao_fk);
        fkRLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                popupWindow = null;
                Intent intent = new Intent();
                intent.putExtra("kind_id",kind_id);
                intent.putExtra("from","visitor");
                intent.setClass(getmContext(), VisitorInfoListActivity.class);
                startActivity(intent);
            }
        });
    }
    @Override
    public void onRefresh() {
        // A refresh restarts from page 0 and turns load-more off while it runs; SimpleListCallBack
        // turns it back on from the size of the page.
        pno = 0;
        isRefresh = true;
        isShowLoadingDialog = false;
        xListView.setPullLoadEnable(false);
        requestPostsData();
    }

    @Override
    public void onLoadMore() {
        // The page index is advanced before the request. The failure paths step it back if the
        // load fails.
        pno++;
        isShowLoadingDialog=false;
        requestPostsData();

    }
    @Override
    protected void onPause() {
        // The followed list is posted as a PindaoListEvent before the activity pauses, and only
        // after a follow change.
        if(shouldUpload){
            EventBus.getDefault().post(new PindaoListEvent("pin_dao_upload",tempList));
        }
        super.onPause();
    }

    /**
     * Callback for the commodity request. It holds the post page from requestPostsData and writes
     * both into the adapter according to isRefresh.
     */
    public class  SimpleListCallBack extends OCRequestCallBack<String> {
        PostsCollectionApi postApi;
        SimpleListCallBack(PostsCollectionApi postApi){
            this.postApi = postApi;
        }
        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            LogUtils.e("json::::::" + responseInfo.result.toString());
            try {
                // The commodity map, keyed by commodity id, is parsed first. Any exception from
                // parsing or updating the list is caught below, which leaves the list unchanged.
                Map<Long, DataProcess.CommoditySimpleInfo> simpleInfoMap = DataProcess.parseCommoditySimpleInfoMap(responseInfo.result);
                if (postApi.isRet()) {
                    // A refresh replaces the adapter's posts and commodity data, while a load-more
                    // appends both. isRefresh is cleared here so later pages append.
                    if (isRefresh) {//刷新
                        xListView.stopRefresh();
                        isRefresh = false;
                        sectionMainAdapter.clearCommodityInfoData(simpleInfoMap);
                        sectionMainAdapter.clearData(postApi.getList(), postApi.getAct_flag());
                    }else{
                        xListView.stopLoadMore();
                        sectionMainAdapter.addCommodityInfoData(simpleInfoMap);
                        sectionMainAdapter.addData(postApi.getList(), postApi.getAct_flag());
                    }
                    // A short page means the end was reached: 13 posts with PAGE_LEN 20 turns
                    // load-more off, and a full 20 keeps it on.
                    if(postApi.getList().size()<PAGE_LEN){
                        xListView.setPullLoadEnable(false);
                    }else{
                        xListView.setPullLoadEnable(true);
                    }
                } else {
                    // The server reported failure, so its message is shown in place of the list
                    // and load-more stays enabled for a retry.
                    xListView.stopErrorRefresh();
                    xListView.setPullLoadEnable(true);
                    xListView.setDataError(""+postApi.getMsg());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * A failed commodity request is logged. The post page it carried is dropped, the list
         * stays as it was, its indicators are stopped, and a load-more page is requested again.
         */
        @Override
        public void onFailure(WHttpException error, String msg) {
            LogUtils.e("responseInfo.params:" + error.getMessage() + " s:" + msg);
            xListView.stopErrorRefresh();
            xListView.stopLoadMore();
            // The same rollback as in requestPostsData: a load-more page that failed here keeps
            // pno at the last page that loaded.
            if(!isRefresh&&pno>0){
                pno--;
            }
        }
    }
}
