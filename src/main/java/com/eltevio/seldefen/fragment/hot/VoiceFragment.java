/*
 * Shows hot audio posts in a list that supports pull-to-refresh and loading more pages. initData
 * posts a request for page pno. A successful reply replaces the adapter's data after a refresh and
 * otherwise appends to it. A failure, or a reply whose ret is false, shows the message in the list
 * and steps pno back after a failed load-more. The fields pno and isRefresh are shared between
 * onRefresh, onLoadMore and the request callback.
 */
package com.eltevio.seldefen.fragment.hot;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragment;
import com.eltevio.seldefen.adapter.VoicePostsAdapter;
import com.eltevio.seldefen.entity.api.HotAudioApi;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.ixmerel.tools.adapter.MultiItemWrapperadapter;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;

public class VoiceFragment extends BaseFragment implements XListView.IXListViewListener {
    public static final String POST_ID = "post_id";

    private LinearLayout root;    /*根布局*/

    private MultiItemWrapperadapter multiAdapter;
    private VoicePostsAdapter voicePostsAdapter;
    private XListView xListView;

    /**
     * Starts false, so the first page from initView is appended to the empty adapter. Only
     * onRefresh sets it to true.
     */
    private boolean isRefresh = false;    /*标志是 刷新数据 或者是 加载数据 */

    private final int PAGE_LEN = 10;
    /**
     * Zero-based page number sent as index = pno * 10. For example, pno 1 asks for rows from index
     * 10.
     */
    int pno = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is kept across view re-creation, so the first page is requested only once
        // per fragment instance.
        if (root == null) {
            root = (LinearLayout) inflater.inflate(R.layout.posts_collection, container, false);
            initView();
        }
        // Detaches the reused root from its old container so that it can be returned again.
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) {
            parent.removeView(root);
        }
        return root;
    }

    /**
     * 初始化布局
     */
    private void initView() {

        xListView = (XListView) root.findViewById(R.id.posts_collection_lv);
        xListView.setPullLoadEnable(true);
        xListView.setDataError("加载中...");
        voicePostsAdapter = new VoicePostsAdapter(getmContext());
        multiAdapter = new MultiItemWrapperadapter(getActivity(), voicePostsAdapter, 2, 0);
        xListView.setAdapter(multiAdapter);
        // The request is asynchronous, so setting the listener right afterwards still happens
        // before any reply is handled.
        initData();
        xListView.setXListViewListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initData() {
        String app_kind = getmContext().getString(R.string.ibg_kind);
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("ibg_kind", app_kind, "index", pno * 10, "size", 10);
        String url = UrlApi.getUrl(getmContext(), R.string.get_hots_audios_url);
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                HotAudioApi hotAudioApi = null;
                try {
                    hotAudioApi = gson.fromJson(responseInfo.result, HotAudioApi.class);
                } catch (JsonParseException e) {
                    LogUtils.e("audios parse error: " + e.getMessage());
                }
                if (hotAudioApi == null) {
                    // A body that cannot be parsed goes through the failure path with an empty
                    // message, so the same rollback applies.
                    onFailure(null, "");
                    return;
                }
                LogUtils.e(hotAudioApi.isRet() + responseInfo.result);
                if (hotAudioApi.isRet()) {
                    if (isRefresh) {
                        xListView.stopRefresh();
                        isRefresh = false;
                        voicePostsAdapter.clearData(hotAudioApi.getList());
                    } else {
                        xListView.stopLoadMore();
                        voicePostsAdapter.addData(hotAudioApi.getList());
                    }
                    // A page with fewer than PAGE_LEN rows keeps pull-up enabled but marks the
                    // list as having no more data.
                    if (hotAudioApi.getList().size() < PAGE_LEN) {
                        //数据少于 10条时  显示 没有更多数据
                        xListView.setPullLoadEnable(true);
                        xListView.setNotMoreData();
                    } else {
                        xListView.setPullLoadEnable(true);
                    }
                } else {
                    xListView.stopRefresh();
                    xListView.setPullLoadEnable(true);
                    xListView.setDataError(hotAudioApi.getMsg());
                    // Steps back only after a load-more, and never below 0. For example, a failed
                    // page 2 returns pno to 1.
                    if (!isRefresh && pno > 0) {
                        pno--;
                    }
                    // Clearing the flag after an error means the next reply is appended unless
                    // onRefresh sets it again.
                    isRefresh = false;
                }
            }

            @Override
            public void onFailure(WHttpException e, String s) {
                super.onFailure(e, s);
                xListView.stopErrorRefresh();
                if (!isRefresh && pno > 0) {
                    pno--;
                }
                isRefresh = false;
                xListView.setPullLoadEnable(true);
                xListView.setDataError("" + s);
            }
        });

    }

    @Override
    public void onRefresh() {
        pno = 0;
        isRefresh = true;
        // Pull-up stays off until the reply turns it back on.
        xListView.setPullLoadEnable(false);
        initData();
    }

    /**
     * 加载更多 : 请求下一页的 10条数据
     */
    @Override
    public void onLoadMore() {
        // Leaves isRefresh unchanged and relies on it already being false, which every reply path
        // restores.
        pno = pno + 1;
        initData();
    }

}
