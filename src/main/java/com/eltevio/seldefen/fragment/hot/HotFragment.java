/*
 * Shows the home page's hot posts as a pull-to-refresh, paged list with an image carousel header,
 * and checks for an app update when the fragment is created. A page request goes out from
 * requestData. requestCommodityData then pulls commodity ids out of the post subjects and fetches
 * their simple info, and SimpleListCallBack hands both responses to the adapter together. On a
 * refresh, both raw responses are joined with EXTRA_DATA_SEPARATOR and stored in the database, and
 * getFromCache reads them back to fill the list before the network answers. The carousel follows
 * the same pattern: requestImgs stores the images, and updateImgs sizes and fills the header. The
 * fields pno and isRefresh are shared by the list listener and the network callbacks.
 */
package com.eltevio.seldefen.fragment.hot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragment;
import com.eltevio.seldefen.adapter.HomeHotAdapter;
import com.eltevio.seldefen.entity.HotInfo;
import com.eltevio.seldefen.entity.HttpCacheEntity;
import com.eltevio.seldefen.entity.MainImgsInfo;
import com.eltevio.seldefen.entity.api.HomeHotApi;
import com.eltevio.seldefen.entity.api.HomeImgsApi;
import com.eltevio.seldefen.util.DataProcess;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.eltevio.seldefen.widget.pager.ImgScrollLayout;
import com.ixmerel.tools.db.DbUtils;
import com.ixmerel.tools.exception.DbException;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 *主页的 热门 的Fragment
 */
public class HotFragment extends BaseFragment implements XListView.IXListViewListener {
    /**
     * Joins the list response and the commodity response inside one cache row. Because "|" is a
     * regex metacharacter, getFromCache splits on it through Pattern.quote.
     */
    public static final String EXTRA_DATA_SEPARATOR = "|||";
    private LinearLayout root;    /*根布局*/

    private XListView xListView;
    private HomeHotAdapter homeHotAdapter;
    /**
     * When true, the next successful page replaces both the list and the cache; when false, the
     * page is appended. It starts true so that the first load replaces the cached rows.
     */
    private boolean isRefresh = true;    /*标记是刷新数据 加载数据 */
    private final int PAGE_LEN = 10;
    /**
     * Zero-based page number sent as index = pno * 10. For example, pno 2 asks for index 20 with
     * size 10.
     */
    int pno = 0;

    private View imgScrollView;
    private ImgScrollLayout scrollLayout;
    /**
     * Pixel height of the carousel once it has images. It is set in initViews and used by
     * updateImgs.
     */
    private int height;
    /**
     * Opened in onCreate, before onCreateView runs, because initViews reads the cached list and
     * the cached carousel images through it.
     */
    private DbUtils dbUtils;

    public static final String POST_FROM = "post_from";
    public static final String POST_DATA = "post_data";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbUtils = DbUtils.create(getmContext(), getmContext().getString(R.string.ibg_kind));
        checkUpdate();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is kept across view re-creation, so views are built and the first requests
        // are sent only once per fragment instance.
        if (root == null) {
            root = (LinearLayout) inflater.inflate(R.layout.fragment_home_hot, container, false);
            initViews();
            requestData();
            requestImgs();
        }
        // A reused root may still be attached to the old container. It is detached first, because
        // Android refuses to add a view that already has a parent.
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) {
            parent.removeView(root);
        }
        return root;
    }

    /**
     * Reads the first cached row and expects the form "listJson|||commodityJson". The commodity
     * map is set first so the adapter already has that info when the list arrives. A row that
     * splits into any number of parts other than two is ignored, and database errors are only
     * logged.
     */
    private void getFromCache() {
        try {
            HttpCacheEntity httpCacheEntity = dbUtils.findFirst(HttpCacheEntity.class);
            if (httpCacheEntity != null) {
                Gson gson = new Gson();
                LogUtils.e("cache:" + httpCacheEntity.getResult());
                HomeHotApi homeHotApi;
                String result = httpCacheEntity.getResult();
                // For example, "A|||B" splits into ["A", "B"]. If either part itself contains the
                // separator, the length is not 2 and the cache is skipped.
                String[] results = result.split(Pattern.quote(EXTRA_DATA_SEPARATOR));
                if (results.length == 2) {
                    Map<Long, DataProcess.CommoditySimpleInfo> map = DataProcess.parseCommoditySimpleInfoMap(results[1]);
                    homeHotAdapter.clearCommodityInfoData(map);
                    homeHotApi = gson.fromJson(results[0], HomeHotApi.class);
                    if (homeHotApi.isRet()) {
                        homeHotAdapter.clearData(homeHotApi.getList(), homeHotApi.getAct_flag());
                    }
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化布局元素
     */
    private void initViews() {
        xListView = (XListView) root.findViewById(R.id.x_list_view);
        imgScrollView = LayoutInflater.from(getmContext()).inflate(R.layout.fragment_home_hot_imgscroll, null);
        scrollLayout = (ImgScrollLayout) imgScrollView.findViewById(R.id.img_scroll_layout);
        // For example, a 1920 px screen gives 1920 / 4 + 20 = 500. A 600 px screen gives 170,
        // which is raised to the minimum of 200.
        height = ScreenUtil.getScreenHeight(getActivity()) / 4 + 20;
        LogUtils.d("scroll image height: " + height);
        if (height < 200) {
            height = 200;
        }
        // The header starts at zero height so it takes no space until updateImgs has images to
        // show.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        scrollLayout.setLayoutParams(layoutParams);
        xListView.addHeaderView(imgScrollView);
        // Passing null makes updateImgs load the carousel from the database, so stored images
        // appear before requestImgs answers.
        updateImgs(null);
        homeHotAdapter = new HomeHotAdapter(getmContext());
        xListView.setAdapter(homeHotAdapter);
        xListView.setPullRefreshEnable(true);
        xListView.setDataError("加载中...");
        xListView.setXListViewListener(this);
        xListView.setXListViewUpDownListener(new XListView.IXListViewUpDownListener() {
            @Override
            public void onUpOrDown(boolean value) {
            }
        });

        // Must run after the adapter is set. The cached rows stay visible until a refresh response
        // replaces them.
        getFromCache();
    }

    /**
     * Sends a GET with versionCode, versionName and the channel number read from the manifest
     * meta-data. Bundle.getInt gives 0 if that key is absent. The parsed reply decides in
     * showUpdateDialog whether anything is shown, and a failed request is only logged.
     */
    private void checkUpdate() {
        try {
            String pkg = getActivity().getPackageName();
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            ApplicationInfo ai = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            int umeng_channel = ai.metaData.getInt("UMENG_CHANNEL");
            LogUtils.e("[update-test] umengChannel:" + umeng_channel + " versionName:" + pi.versionName);

            OCHttpUtils ocHttpUtils = new OCHttpUtils();
            String paramsString = "?versionCode=" + pi.versionCode + "&versionName=" + pi.versionName + "&lc=" + umeng_channel;
            String checkUpdateStringUrl = getResources().getString(R.string.check_update_url) + paramsString;
            ocHttpUtils.send(WHttpRequest.WHttpMethod.GET, checkUpdateStringUrl, new OCRequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    super.onSuccess(responseInfo);
                    LogUtils.e("[update-test]" + responseInfo.result);
                    DataProcess.PackageUpdateInfo packageUpdateInfo = DataProcess.parseUpdateInfo(responseInfo.result);
                    showUpdateDialog(packageUpdateInfo);
                }

                @Override
                public void onFailure(WHttpException e, String s) {
                    super.onFailure(e, s);
                    LogUtils.e("[update-test] " + s);
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows nothing unless isUpdate is set. The positive button opens downurl with ACTION_VIEW,
     * and the negative button just dismisses the dialog.
     */
    private void showUpdateDialog(final DataProcess.PackageUpdateInfo updateInfo) {
        if (updateInfo.isUpdate) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getmContext());
            builder.setTitle(updateInfo.title);
            builder.setMessage(updateInfo.content);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.downurl));
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("取消", null);
            builder.create().show();
        }
    }

    /**
     * 初始化监听器
     *
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is treated as the header and ignored. Other rows are fetched from the
                // parent's adapter using the raw position.
                if (position == 0) {
                    return;
                }
                HotInfo hotInfo = (HotInfo) parent.getAdapter().getItem(position);
                Intent intent = new Intent();
                intent.setClass(getmContext(), LbbsPostViewActivity.class);
                // The same HotInfo goes out twice: under POST_DATA and under the "hotInfo" key,
                // each paired with its own source marker.
                intent.putExtra(POST_FROM, "HotFragment");
                intent.putExtra(POST_DATA, hotInfo);
                intent.putExtra("page", "hotInfo_page");
                intent.putExtra("hotInfo", hotInfo);
                startActivity(intent);
            }
        });
    }

    /**
     * 请求数据 : 网络访问得到的数据 不是解析好的数据所以 需要解析
     */
    private void requestData() {
        final String url = UrlApi.getUrl(getmContext(), R.string.get_hots_url);
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        // Body parameters are given as name/value pairs; "index" is the offset of the page's first
        // row.
        params.addBodyParameter("ibg_kind", getmContext().getString(R.string.ibg_kind), "need_img", true, "need_imgs", true, "need_whs", "yes", "index", pno * 10, "size", 10);
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                LogUtils.e(responseInfo.result);
                HomeHotApi homeHotApi = null;
                try {
                    homeHotApi = gson.fromJson(responseInfo.result, HomeHotApi.class);
                } catch (JsonParseException e) {
                    LogUtils.e("hots parse error: " + e.getMessage());
                }
                if (homeHotApi == null) {
                    // Reuses this callback's own failure path, so a body that cannot be parsed
                    // rolls back pno like a network error. The exception argument is null here.
                    onFailure(null, responseInfo.result);
                    return;
                }
                // The raw body is passed along with the parsed object so the cache can store the
                // exact response text.
                requestCommodityData(url, responseInfo.result, homeHotApi);
            }

            @Override
            public void onFailure(WHttpException e, String s) {
                super.onFailure(e, s);
                xListView.stopErrorRefresh();
                xListView.stopLoadMore();
                // A failed load-more undoes the increment from onLoadMore, so the next pull asks
                // for the same page again (for example, 3 goes back to 2). A failed refresh leaves
                // pno at 0.
                if (!isRefresh) {
                    pno = pno - 1;
                }
            }

        });
    }

    /**
     * Builds a comma-separated id list from the post subjects, skipping posts whose id comes back
     * as -1. For example, ids 12, -1 and 40 give "12,40". When ret is false, the list stays empty
     * but the request still goes out.
     */
    private void requestCommodityData(final String url, final String responseResult, final HomeHotApi homeHotApi) {
        boolean isFirst = true;
        String ids = "";
        if (homeHotApi.isRet()) {
            for (HotInfo hotInfo : homeHotApi.getList()) {
                long commodityId = DataProcess.getIdFromOriTitle(hotInfo.getSubject());
                if (commodityId != -1) {
                    if (!isFirst) {
                        ids = ids + ",";
                    } else {
                        isFirst = false;
                    }
                    ids = ids + Long.toString(commodityId);
                }
            }
        }

        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("ids", ids);
        LogUtils.e("1" + ids);
        // The second request is sent only while the fragment is added. Otherwise the page is
        // dropped, and neither the list nor pno changes.
        if (isAdded()) {
            String urlString = getmContext().getResources().getString(R.string.list_simple_info_url);
            LogUtils.e("[Request] " + urlString + "?ids=" + ids);
            SimpleListCallBack simpleListCallBack = new SimpleListCallBack(url, responseResult, homeHotApi);
            ocHttpUtils.send(WHttpRequest.WHttpMethod.GET, urlString, params, simpleListCallBack);
        }
    }

    /**
     * Carries the first response (URL, raw text and parsed object) across the commodity request,
     * so both are applied to the adapter in one step.
     */
    public class SimpleListCallBack extends OCRequestCallBack<String> {
        HomeHotApi homeHotApi;
        String apiUrl;
        String apiResult;

        SimpleListCallBack(String url, String result, HomeHotApi homeHotApi) {
            this.homeHotApi = homeHotApi;
            this.apiUrl = url;
            this.apiResult = result;
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            LogUtils.e("json::::::" + responseInfo.result.toString());
            try {
                // On a refresh, the cache is rewritten, the list and commodity data are replaced,
                // and isRefresh is cleared so later pages append. On a load-more, both are
                // appended instead.
                if (homeHotApi.isRet()) {
                    Map<Long, DataProcess.CommoditySimpleInfo> map = DataProcess.parseCommoditySimpleInfoMap(responseInfo.result);
                    if (isRefresh) {
                        /*将最新的获取到的数据更新到本地*/
                        HttpCacheEntity httpCacheEntity = new HttpCacheEntity();
                        httpCacheEntity.setUrl(apiUrl);
                        // This literal matches EXTRA_DATA_SEPARATOR, which getFromCache splits on.
                        httpCacheEntity.setResult(apiResult + "|||" + responseInfo.result);
                        try {
                            // Deleting everything first keeps a single cache row, which is the one
                            // findFirst in getFromCache returns.
                            dbUtils.deleteAll(HttpCacheEntity.class);
                            dbUtils.saveOrUpdate(httpCacheEntity);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        xListView.stopRefresh();
                        isRefresh = false;
                        homeHotAdapter.clearCommodityInfoData(map);
                        homeHotAdapter.clearData(homeHotApi.getList(), homeHotApi.getAct_flag());
                    } else {
                        xListView.stopLoadMore();
                        homeHotAdapter.addCommodityInfoData(map);
                        homeHotAdapter.addData(homeHotApi.getList(), homeHotApi.getAct_flag());
                    }
                    // A page shorter than 10 rows is taken as the last one. For example, 7 rows
                    // turns pull-up loading off, while 10 rows keeps it on.
                    if (homeHotApi.getList().size() < 10) {
                        xListView.setPullLoadEnable(false);
                    } else {
                        xListView.setPullLoadEnable(true);
                    }
                } else {
                    // When the server reports failure, its message is shown in the list, and
                    // pull-up stays available for a retry.
                    xListView.stopErrorRefresh();
                    xListView.setPullLoadEnable(true);
                    xListView.setDataError(homeHotApi.getMsg());
                }
            } catch (Exception e) {
                // Any exception while applying the page is only logged, and the list keeps its
                // current rows.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(WHttpException e, String s) {
            LogUtils.e("responseInfo.params:" + e.getMessage() + " s:" + s);
            xListView.stopErrorRefresh();
            xListView.stopLoadMore();
            // Rolls back pno in the same way as the page request's failure path.
            if (!isRefresh) {
                pno = pno - 1;
            }
        }
    }

    @Override
    public void onResume() {
        // A non-null adapter means initViews has run, so scrollLayout exists. The carousel timer
        // runs only between onResume and onStop.
        if (homeHotAdapter != null) {
            scrollLayout.startTime();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        if (homeHotAdapter != null) {
            scrollLayout.stopTime();
        }
        super.onStop();
    }

    /**
     * Requests the carousel posts. On success, the stored images are replaced and shown; because
     * updateImgs sits inside the try, a database error leaves the header unchanged. When ret is
     * false, the header collapses to zero height but the stored images are kept.
     */
    private void requestImgs() {
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("s_ibg_kind", getmContext().getString(R.string.ibg_kind));
        String imgUrl = UrlApi.getUrl(getmContext(), R.string.huashuo_main_tj_post_url);
        LogUtils.e("img url: " + imgUrl);
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, imgUrl, params, new OCRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                HomeImgsApi homeImgsApi = gson.fromJson(responseInfo.result, HomeImgsApi.class);
                LogUtils.e("request imgs:" + responseInfo.result);
                if (homeImgsApi.isRet()) {
                    try {
                        dbUtils.deleteAll(MainImgsInfo.class);
                        dbUtils.saveOrUpdateAll(homeImgsApi.getList());
                        updateImgs(homeImgsApi.getList());
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.e("no image found!");
                    updateImgs(new ArrayList<MainImgsInfo>());
                }
            }

            @Override
            public void onFailure(WHttpException e, String s) {
                super.onFailure(e, s);
                LogUtils.e("imgs:" + s);
            }
        });
    }

    /**
     * With null, the images come from the database; if there are none, it returns and the header
     * height is left as it is. With a list, the header gets the full height when the list is
     * non-empty and 0 when it is empty. setData is called only for a non-empty list.
     */
    private void updateImgs(List<MainImgsInfo> list) {
        try {
            if (list == null) {
                list = dbUtils.findAll(MainImgsInfo.class);
                if (list == null || list.size() <= 0) {
                    return;
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                scrollLayout.setLayoutParams(layoutParams);
            } else {
                if (list.size() > 0) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                    scrollLayout.setLayoutParams(layoutParams);
                } else {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    scrollLayout.setLayoutParams(layoutParams);
                }
            }
            List<String> imgsIdList = new ArrayList<>();
            List<String> imgsTextList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                // String concatenation turns a null subject into the text "null" instead of a null
                // entry.
                imgsTextList.add("" + list.get(i).getSubject());
                imgsIdList.add(list.get(i).getImg_id());
            }
            if (list.size() > 0) {
                scrollLayout.setData(list, imgsTextList, imgsIdList);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // Starts over from page 0. Pull-up stays off until the response decides whether more pages
        // exist, and the carousel is refreshed too.
        pno = 0;
        isRefresh = true;
        xListView.setPullLoadEnable(false);
        requestImgs();
        requestData();
    }

    @Override
    public void onLoadMore() {
        // Moves to the next page before the request; both failure paths step back if the request
        // fails.
        pno = pno + 1;
        isRefresh = false;
        requestData();
    }
}
