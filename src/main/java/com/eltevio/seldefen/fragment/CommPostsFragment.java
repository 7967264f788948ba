/*
 * Shows the posts of one channel in a pull-to-refresh XListView and loads them 20 at a time. Each
 * load is a chain of two requests. initData posts the page request, callBack parses it into a
 * PostsCollectionApi, requestCommodityData takes ids out of the post subjects and sends a second
 * request, and SimpleListCallBack then either replaces or extends the adapter's data. The page
 * index pno and the isRefresh flag are shared across this chain. Paging forward increments pno
 * first, and a failure rolls it back.
 */
package com.eltevio.seldefen.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragment;
import com.eltevio.seldefen.adapter.SectionMainAdapter;
import com.eltevio.seldefen.entity.HttpCacheEntity;
import com.eltevio.seldefen.entity.api.PostsCollectionApi;
import com.eltevio.seldefen.entity.api.PostsSimpleInfo;
import com.eltevio.seldefen.util.DataProcess;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.HttpHandler;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;
import selnotia.lbbs.LbbsPostViewActivity;

import java.util.Map;

public class CommPostsFragment extends BaseFragment implements XListView.IXListViewListener{

    public static final String POST_ID = "post_id";

    private LinearLayout root;
    private XListView xListView;
    private SectionMainAdapter adapter;
    /**
     * Set by initData. SimpleListCallBack reads it to choose replace or append, and
     * onPostsLoadFailed reads it to decide on the pno rollback.
     */
    private boolean isRefresh = true;
    /**
     * A result page shorter than this turns load-more off. The request itself uses the literal 20.
     */
    private final int PAGE_LEN = 20;
    private String kind_id;//频道ID
    //页数
    int pno = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // kind_id is read only when tab_name is non-empty. Otherwise it stays null and initData
        // shows the channel-id error instead of loading.
        if (getArguments() != null) {
            String tab_name = getArguments().getString("tab_name");
            if(!TextUtils.isEmpty(tab_name)){
                kind_id = getArguments().getString("kind_id");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = (LinearLayout) inflater.inflate(R.layout.posts_collection, container, false);
        xListView = (XListView) root.findViewById(R.id.posts_collection_lv);
        xListView.setDataError("加载中...");
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new SectionMainAdapter(getmContext());
        xListView.setAdapter(adapter);
        xListView.setXListViewListener(this);
        pno = 0;
        // First load, marked as both first run and refresh.
        initData(true, true);
        xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on the adapter's items being PostsSimpleInfo.
                PostsSimpleInfo info = (PostsSimpleInfo) parent.getAdapter().getItem(position);
                Intent intent = new Intent();
                intent.setClass(getmContext(), LbbsPostViewActivity.class);
                intent.putExtra("page", "simpleInfo_page");
                intent.putExtra("simpleInfo", info);
                intent.putExtra(POST_ID, info.getPost_id());
                startActivity(intent);
            }
        });
    }

    private void initData(boolean isFirstRun, boolean isRefresh){
        // With no channel id, no request is sent and the list shows an error message.
        if(TextUtils.isEmpty(kind_id)){
            xListView.setPullRefreshEnable(false);
            xListView.setPullLoadEnable(true);
            xListView.setDataError("频道id存在问题，请联系管理人员");
        }else{
            this.isRefresh = isRefresh;
            OCHttpUtils ocHttpUtils = new OCHttpUtils();
            WRequestParams wRequestParams = new WRequestParams();
            // Parameters are given as alternating name and value pairs.
            wRequestParams.addBodyParameter("id", kind_id, "gps_lng", 0, "gps_lat", 0, "begin", 20*pno, "plen", 20, "need_imgs", "yes", "need_flag", true, "need_whs", "yes");
            String url = UrlApi.getUrl(getmContext(), R.string.new_bbs_posts2);
            // The cache key is built from the URL and the same paging parameters, but without the
            // GPS fields.
            String httpKey = HttpCacheEntity.setHttpKey(url, "id", kind_id, "begin", 20 * pno, "plen", 20, "need_imgs", "yes", "need_flag", true, "need_whs", "yes");
            // The callback gets its cache settings, with the first-run and refresh flags, before
            // the request is sent.
            callBack.setCacheOnOff(getActivity(), httpKey, isFirstRun, isRefresh);
            HttpHandler httpHandler = ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, wRequestParams, callBack);
            callBack.setHttpHandler(httpHandler);
        }
    }

    /**
     * One callback instance is shared by every page request of this fragment.
     */
    OCRequestCallBack<String> callBack
            = new OCRequestCallBack<String>() {
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            Gson gson = new Gson();
            PostsCollectionApi api = null;
            try {
                api = gson.fromJson(responseInfo.result, PostsCollectionApi.class);
            } catch (JsonParseException e) {
                LogUtils.e("posts parse error: " + e.getMessage());
            }
            // api stays null when parsing threw, and the load is then treated as failed.
            if (api == null) {
                onPostsLoadFailed();
                return;
            }
            LogUtils.e(api.isRet()+responseInfo.result);
            requestCommodityData(api);
        }

        @Override
        public void onFailure(WHttpException error, String msg) {
            super.onFailure(error, msg);
            onPostsLoadFailed();
        }
    };

    /**
     * Joins the ids found in post subjects with commas; mFlag keeps a leading comma out. For
     * subjects giving 12, -1 and 7 the result is "12,7". When ret is false, mIds stays empty but
     * the second request is still sent.
     */
    private void requestCommodityData(PostsCollectionApi postApi) {
        String mIds = "";
        boolean mFlag = true;
        if (postApi.isRet()) {
            for (PostsSimpleInfo info : postApi.getList()) {
                long id = DataProcess.getIdFromOriTitle(info.getSubject());
                if (id != -1) {
                    if (mFlag) {
                        mFlag = false;
                    } else {
                        mIds += ",";
                    }
                    mIds += Long.toString(id);
                }
            }
        }
        //请求事物数据
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams wRequestParams = new WRequestParams();
        wRequestParams.addBodyParameter("ids", mIds);
        // getResources needs an attached fragment. When the fragment is detached, no request is
        // sent and the list is left as it is.
        if (isAdded()) {
            String url = getResources().getString(R.string.list_simple_info_url);
            LogUtils.e("[Request] " + url + "?" + "ids=" + mIds);
            SimpleListCallBack simpleListCallBack = new SimpleListCallBack(postApi);
            ocHttpUtils.send(WHttpRequest.WHttpMethod.GET, url, wRequestParams, simpleListCallBack);
        }
    }

    @Override
    public void onRefresh() {
        // Restarts from the first page. Load-more stays off until a successful response turns it
        // back on.
        pno = 0;
        xListView.setPullLoadEnable(false);
        initData(false, true);
    }

    @Override
    public void onLoadMore() {
        // The page index moves forward before the request and is rolled back in onPostsLoadFailed
        // if the load fails.
        pno ++;
        initData(false, false);
    }

    private void onPostsLoadFailed() {
        xListView.stopErrorRefresh();
        xListView.stopLoadMore();
        // Rolls back only a failed load-more, so pno 3 becomes 2 and the next load-more asks for
        // the same page again.
        if (!isRefresh && pno > 0) {
            pno--;
        }
    }

    public void addData() {
        LogUtils.e("--------------------------------------------");
    }

    /**
     * Keeps the posts from the first request so they can be combined with the commodity data
     * returned by the second.
     */
    public class SimpleListCallBack extends OCRequestCallBack<String> {
        private PostsCollectionApi postApi;

        SimpleListCallBack(PostsCollectionApi postApi) {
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
                if (postApi.isRet()) {
                    Map<Long, DataProcess.CommoditySimpleInfo> simpleInfoMap = DataProcess.parseCommoditySimpleInfoMap(responseInfo.result);
                    //是否刷新
                    if (isRefresh) {
                        xListView.stopRefresh();
                        xListView.setPullLoadEnable(true);
                        adapter.clearCommodityInfoData(simpleInfoMap);
                        adapter.clearData(postApi.getList(), postApi.getAct_flag());
                    } else {
                        xListView.stopLoadMore();
                        adapter.addCommodityInfoData(simpleInfoMap);
                        adapter.addData(postApi.getList(), postApi.getAct_flag());
                    }
                    // A page of 13 posts is below 20, so there is nothing more to load and
                    // load-more is turned off.
                    if (postApi.getList().size() < PAGE_LEN) {
                        xListView.setPullLoadEnable(false);
                    } else {
                        xListView.setPullLoadEnable(true);
                    }
                } else {
                    // ret false: the server message is shown as the list's error text.
                    xListView.stopErrorRefresh();
                    xListView.setPullLoadEnable(true);
                    xListView.setDataError("" + postApi.getMsg());
                }
            } catch (Exception ex) {
                // Any exception during parsing or the adapter update is only printed.
                ex.printStackTrace();
            }
        }

        @Override
        public void onFailure(WHttpException e, String s) {
            LogUtils.e("responseInfo.params:" + e.getMessage() + " s:" + s);
            onPostsLoadFailed();
        }
    }
}
