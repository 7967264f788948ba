/*
 * Searches channels by keyword and shows the results in an XListView through PublicSectionAdapter,
 * PAGE_LEN items per page. The search button resets to page 0 and replaces the list, and
 * onLoadMore moves to the next page and appends to it. The adapter gets the per-user database and
 * the followed-channel list, first from the intent and later from the database. Tapping a result
 * opens SectionMainActivity with request code 0. On return, the followed list is read again from
 * the database and given to the adapter.
 */
package com.eltevio.seldefen.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.PublicSectionAdapter;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.eltevio.seldefen.entity.api.PinDaoListApi;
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

import selnotia.seldefen.R;

import java.util.List;

/**
 * 频道搜索
 */
public class SectionSearchActivity extends BaseFragmentActivity implements XListView.IXListViewListener{

    private CustomTitleLayout titleLayout;
    private EditText editText;
    private TextView searchBtn; //搜索按钮
    private XListView xListView; //频道列表
    private PublicSectionAdapter adapter;
    /**
     * Per-user database, opened under the stored sUdid.
     */
    private DbUtils dbUtils;

    private String key;
    /**
     * Starts as the "pin_dao_list" intent extra and is replaced after returning from
     * SectionMainActivity.
     */
    private List<PindaoInfo> hasFollowList; //已关注列表

    /**
     * Decides whether a response appends or replaces, and whether a failure rolls pno back.
     */
    private boolean isLoadMore = false;
    private final int PAGE_LEN = 10;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_section_search_layout);

        // Unchecked cast; getSerializableExtra returns null if the caller sent no list.
        hasFollowList = (List<PindaoInfo>) getIntent().getSerializableExtra("pin_dao_list");

    }

    @Override
    protected void initViews() {

        titleLayout = (CustomTitleLayout)findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("频道搜索");

        editText = (EditText)findViewById(R.id.key);
        searchBtn = (TextView)findViewById(R.id.search_btn);
        xListView = (XListView)findViewById(R.id.x_list_view);
        // Both pull actions are off until the first successful response turns load-more on.
        xListView.setPullRefreshEnable(false);
        xListView.setPullLoadEnable(false);

    }

    @Override
    protected void initData() {

        initDB();

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isLoadMore = false;
                pno = 0;
                checkInput();
            }
        });

        // Created after initDB so the adapter receives an open database.
        adapter = new PublicSectionAdapter(getmContext(),1,dbUtils,hasFollowList);
        xListView.setAdapter(adapter);
        xListView.setXListViewListener(this);

        xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                PindaoInfo pindaoInfo = (PindaoInfo) adapterView.getAdapter().getItem(i);
                Intent intent = new Intent();
                intent.putExtra("from", "_section_fragment");
                intent.putExtra("kind_id", pindaoInfo.getId());
                intent.putExtra("data", pindaoInfo);
                intent.setClass(getmContext(), SectionMainActivity.class);
                startActivityForResult(intent, 0);


            }
        });

    }

    private void initDB(){
        dbUtils = DBManager.createDb(getmContext(), SharedPrefUtils.getInstance().getsUdid());
    }

    private void checkInput(){
        key = editText.getText().toString();
        // Only an empty key is rejected; the text is not trimmed, so a key of spaces is sent as
        // typed.
        if(key.length() == 0){
            showCustomToast("请输入频道名称");
        }else {
            requestData();
        }

    }

    /*
    请求网络数据
     */
    int pno = 0;
    /**
     * pno is a zero-based page number turned into an offset: for pno 2, begin is 2*10 = 20 and
     * plen is 10.
     */
    private void requestData(){

        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("key", key, "app_kind", getmContext().getString(R.string.ibg_kind), "begin", pno * PAGE_LEN, "plen", PAGE_LEN);
        String url = UrlApi.getUrl(getmContext(), R.string.bbs_kinds_query2_url);

        RequestCallBack<String> callBack = new OCRequestCallBack<String>() {
            LoadingDialog dialog = new LoadingDialog(getmContext());

            @Override
            public void onStart() {
                super.onStart();
                dialog.showDlg("正在加载中...");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dialog.closeDlg();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                PinDaoListApi pinDaoListApi = gson.fromJson(responseInfo.result, PinDaoListApi.class);
                LogUtils.e("-1--" + responseInfo.result);
                // Runs before the ret check. Any item whose kind is not "huashuo_pd" gets its old
                // kind as its title and kind "huashuo_pd", e.g. kind "abc" becomes title "abc",
                // kind "huashuo_pd".
                for (int col = 0; pinDaoListApi.getList() != null && col < pinDaoListApi.getList().size(); col++) {
                    if (!pinDaoListApi.getList().get(col).getKind().equals("huashuo_pd")) {
                        pinDaoListApi.getList().get(col).setTitle(pinDaoListApi.getList().get(col).getKind());
                        pinDaoListApi.getList().get(col).setKind("huashuo_pd");
                    }
                }

                if(pinDaoListApi.isRet()){
                    //数据更新到列表
                    if(isLoadMore){
                        xListView.stopLoadMore();
                        adapter.addData(pinDaoListApi.getList());

                    }else {
                        adapter.clearData(pinDaoListApi.getList());
                    }

                    //是否有更多数据
                    if(pinDaoListApi.getList() == null || pinDaoListApi.getList().size() < PAGE_LEN) {
                        xListView.setPullLoadEnable(true);
                        xListView.setNotMoreData();

                    }else {
                        xListView.setPullLoadEnable(true);
                    }
                }else {
                    // When ret is false, the list is emptied and the server message is shown
                    // inside the list.
                    adapter.clearData(null);
                    xListView.setPullLoadEnable(true);
                    xListView.setDataError(pinDaoListApi.getMsg());
                }
            }

            @Override
            public void onFailure(WHttpException e, String s) {
                showCustomToast(s);
                // A failed load-more steps pno back, so the next pull asks for the same page
                // again. A failed new search leaves pno at 0.
                if(isLoadMore){
                    xListView.stopLoadMore();
                    pno--;
                }
            }
        };
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, callBack);

    }

    /**
     * Left empty, since pull-to-refresh is disabled in initViews.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        pno ++;
        isLoadMore = true;
        requestData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 marks a return from SectionMainActivity, where the user may have followed
        // or unfollowed. If the database read fails or returns null, the old list is kept.
        if (requestCode == 0) {
            //从子版块主页回来，需要更新数据
            List<PindaoInfo> pinList = null; //重新获取已经关注列表
            try {
                pinList = dbUtils.findAll(PindaoInfo.class);
            } catch (DbException e) {
                e.printStackTrace();
            }
            if (pinList != null) {
                hasFollowList = pinList;
                adapter.notifyFollowList(hasFollowList);
            }
        }
    }
}
