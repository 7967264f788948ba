/*
 * Shows a paged, pull-to-refresh list of channels fetched by POST. Whether an argument bundle was
 * supplied picks both the mode in `from` and the request URL. Each page asks for `PAGE_LEN` rows
 * starting at `pno * PAGE_LEN`; the success callback either replaces the adapter's data (refresh)
 * or appends to it (load more). The followed-channel list is read from the hosting activity's
 * intent and shared with the adapter and the search screen. It is reloaded from the local database
 * when a launched screen returns, and in mode 1 it is posted over EventBus on pause.
 */
package com.eltevio.seldefen.fragment.publicsection;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.SectionMainActivity;
import com.eltevio.seldefen.activity.SectionSearchActivity;
import com.eltevio.seldefen.activity.basic.BaseFragment;
import com.eltevio.seldefen.adapter.PublicSectionAdapter;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.eltevio.seldefen.entity.api.PinDaoListApi;
import com.eltevio.seldefen.entity.event.PindaoListEvent;
import com.eltevio.seldefen.util.DBManager;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.custom.LoadingDialog;
import com.ixmerel.tools.db.DbUtils;
import com.ixmerel.tools.exception.DbException;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import de.greenrobot.event.EventBus;

import selnotia.seldefen.R;

import java.io.Serializable;
import java.util.List;

/**
 * from:
 * 1 订阅频道
 * 2 发现频道
 */
public class PublicSectionFragment extends BaseFragment implements XListView.IXListViewListener {
    /**
     * Set by onRefresh so the next successful response replaces the list instead of appending;
     * cleared on any response.
     */
    private boolean isRefresh = false;
    private LinearLayout root;
    /**
     * Page size: the request offset is `pno * PAGE_LEN`, so page 2 asks for rows starting at 20.
     */
    private final int PAGE_LEN = 10;
    /**
     * Zero-based page index: onLoadMore increments it before requesting, and a failed load rolls
     * it back.
     */
    int pno = 0;
    private XListView xListView;
    private PublicSectionAdapter adapter;
    private DbUtils dbUtils;
    private int from;
    /**
     * Static, so every instance of this fragment shares one followed list; onActivityResult
     * replaces it with the database contents.
     */
    private static List<PindaoInfo> hasFollowList;
    private LoadingDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any non-null argument bundle, even an empty one, selects mode 1; requestData repeats the
        // same test to choose its URL.
        if (getArguments() != null) {
            from = 1;
        } else {
            from = 2;
        }
        EventBus.getDefault().register(this);
        initDB();
    }

    private void initDB() {
        // The database is opened per the same id that requests send as `uid`.
        dbUtils = DBManager.createDb(getmContext(), SharedPrefUtils.getInstance().getsUdid());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = (LinearLayout) inflater.inflate(R.layout.posts_collection, container, false);
        initView();
        return root;
    }


    private void initView() {
        xListView = (XListView) root.findViewById(R.id.posts_collection_lv);
        // Load-more stays disabled until the first response, success or server error, turns it on.
        xListView.setPullLoadEnable(false);
        // This is null when the hosting activity's intent lacks this extra, and the adapter
        // receives it as is.
        hasFollowList = (List<PindaoInfo>) getActivity().getIntent().getSerializableExtra("pin_dao_list");
        adapter = new PublicSectionAdapter(getmContext(), from, dbUtils, hasFollowList);
        xListView.setAdapter(adapter);
        xListView.setXListViewListener(this);
        xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                PindaoInfo info = (PindaoInfo) adapterView.getAdapter().getItem(i);
                Intent intent = new Intent();
                intent.putExtra("from", "_section_fragment");
                intent.putExtra("kind_id", info.getId());
                intent.putExtra("data", info);
                intent.setClass(getmContext(), SectionMainActivity.class);
                // Request code 0 is what onActivityResult checks before reloading the followed
                // list from the database.
                startActivityForResult(intent, 0);
            }
        });
        // initData uses this dialog, so it must exist before onViewCreated runs.
        dialog = new LoadingDialog(getActivity());
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
    }

    private void initData() {
        // The title bar belongs to the hosting activity's layout, not this fragment's, so the
        // activity must contain it.
        CustomTitleLayout titleLayout = (CustomTitleLayout) getActivity().findViewById(R.id.custom_title_layout);
        //设置搜索
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getmContext(), SectionSearchActivity.class);
                intent.putExtra("pin_dao_list", (Serializable) hasFollowList);
                startActivityForResult(intent, 0);
            }
        });
        if (from == 1) {
            // Only mode 1 shows the loading dialog; onFinish closes it under the same condition.
            dialog.showDlg("正在加载...");
        }
        requestData();
    }

    private void requestData() {
        int _url;
        if (getArguments() != null) {
            _url = R.string.bbs_kinds_new2_url;
        } else {
            _url = R.string.bbs_kinds_nearby2_url;
        }
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        String uid = SharedPrefUtils.getInstance().getsUdid();
        // Key/value pairs alternate; `begin` is the row offset and `plen` the page size, so page 1
        // sends begin 10, plen 10.
        params.addBodyParameter("app_kind", getmContext().getString(R.string.ibg_kind), "uid", uid, "gps_lng", SharedPrefUtils.getInstance().getLongitude(), "gps_lat", SharedPrefUtils.getInstance().getLatitude(), "addr",
                SharedPrefUtils.getInstance().getAddress(), "day", 30, "begin", pno * PAGE_LEN, "plen", PAGE_LEN);
        String url = UrlApi.getUrl(getmContext(), _url);
        RequestCallBack<String> callBack = new OCRequestCallBack<String>() {
            @Override
            public void onFinish() {
                super.onFinish();
                if (from == 1 && dialog != null) {
                    dialog.closeDlg();
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                PinDaoListApi api = gson.fromJson(responseInfo.result, PinDaoListApi.class);
                LogUtils.e("-1--" + responseInfo.result);
                //kind转化.
                for (int i = 0; api.getList() != null && i < api.getList().size(); i++) {
                    if (!(api.getList().get(i).getKind().equals("huashuo_pd"))) {
                        api.getList().get(i).setTitle(api.getList().get(i).getKind());
                        api.getList().get(i).setKind("huashuo_pd");
                    }
                }
                if (api.isRet()) {
                    if (isRefresh) {
                        xListView.stopRefresh();
                        isRefresh = false;
                        adapter.clearData(api.getList());
                    } else {
                        xListView.stopLoadMore();
                        adapter.addData(api.getList());
                    }
                    // A short or null page marks the end of data; load-more is enabled in both
                    // branches, so the footer shows either "no more" or stays loadable.
                    if (api.getList() == null || api.getList().size() < PAGE_LEN) {
                        xListView.setPullLoadEnable(true);
                        xListView.setNotMoreData();
                    } else {
                        xListView.setPullLoadEnable(true);
                    }
                } else {
                    // A server-side error clears the refresh flag and shows the server message in
                    // the list; it does not roll back `pno`.
                    isRefresh = false;
                    xListView.stopErrorRefresh();
                    xListView.setPullLoadEnable(true);
                    xListView.setDataError(api.getMsg());
                }
            }

            @Override
            public void onFailure(WHttpException e, String s) {
                // Network failure: a refresh only clears the flag because `pno` is already 0,
                // while a load-more undoes its increment. For example, if loading page 3 fails,
                // `pno` returns to 2, so the next pull asks for page 3 again.
                if (isRefresh) {
                    isRefresh = false;
                } else if (pno > 0) {
                    pno--;
                }
                xListView.stopErrorRefresh();
                xListView.stopLoadMore();
                showCustomToast(s);
            }
        };
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, callBack);
    }

    @Override
    public void onRefresh() {
        pno = 0;
        isRefresh = true;
        requestData();
    }

    @Override
    public void onLoadMore() {
        pno++;
        requestData();
    }

    @Override
    public void onPause() {
        if (from == 1) {
            // In mode 1, the current followed list is published with action "pin_dao_upload" each
            // time the fragment pauses.
            EventBus.getDefault().post(new PindaoListEvent("pin_dao_upload", hasFollowList));
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate, so events stop after destruction.
        EventBus.getDefault().unregister(this);
    }

    public void notifyAdaper() {
        if (adapter != null) {
            adapter.notifyFollowList(hasFollowList);
        }
    }

    /**
     * greenrobot EventBus calls this on the main thread for every posted PindaoListEvent; only the
     * refresh-succeeded action is acted on, and it is just logged.
     */
    public void onEventMainThread(PindaoListEvent pindaoListEvent) {
        if (pindaoListEvent.action.equals("pin_dao_refresh_succeed")) {
            LogUtils.e("-refresh pindao - succeed" + pindaoListEvent.action);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            List<PindaoInfo> tempList = null;
            try {
                // Any return with request code 0, whatever the result code, reloads every stored
                // PindaoInfo row. On a DbException the old list is kept and the adapter is not
                // notified.
                tempList = dbUtils.findAll(PindaoInfo.class);
            } catch (DbException e) {
                e.printStackTrace();
            }
            if (tempList != null) {
                hasFollowList = tempList;
                notifyAdaper();
            }
        }
    }
}
