/*
 * Lists the favourites of the user whose id arrives in the "user_id" extra, fetching ten items per
 * POST request and showing them through an adapter that shares the list field. A pull-to-refresh
 * resets to page zero and replaces the list, and a load-more advances the page and appends to it.
 * Both paths go through requestData, and the isRefresh flag set before the request tells the
 * callback which case it is answering. An edit toggle in the title bar shows or hides the delete
 * control on the rows currently on screen.
 */
package com.eltevio.seldefen.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.ActsListAdapter;
import com.eltevio.seldefen.entity.ActsInfo;
import com.eltevio.seldefen.entity.api.ActsApi;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;
import selnotia.lbbs.LbbsPostViewActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏列表
 */
public class ActsListActivity extends BaseFragmentActivity implements XListView.IXListViewListener {

    private CustomTitleLayout titleLayout;
    private XListView xListView;

    private List<ActsInfo> list;
    private ActsListAdapter adapter;
    /**
     * Zero-based page index; the offset sent to the server is begin times len.
     */
    private int begin = 0;
    private int len = 10;
    /**
     * Set by onRefresh and cleared by the callback, it tells the response whether it belongs to a
     * refresh or a load-more.
     */
    private boolean isRefresh = false;
    private String uid;

    private OCHttpUtils httpUtils;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_support_posted);
        httpUtils = new OCHttpUtils();
        // uid is read here so it is set before initData sends the first request.
        uid = getIntent().getStringExtra("user_id");
    }

    @Override
    protected void initViews() {
        //标题栏右边添加编辑；
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("我的收藏");
        View view = getLayoutInflater().inflate(R.layout.acts_edit, null);
        titleLayout.getRightExpandLL().addView(view);
        RelativeLayout editRl = (RelativeLayout)view.findViewById(R.id.acts_edit_rl);
        TextView editText = (TextView)view.findViewById(R.id.acts_edit_text);

        // The tag holds the mode for the next tap: true enters edit mode, false leaves it, and it
        // flips after each tap.
        editRl.setTag(true);
        editRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean f = (boolean)editRl.getTag();
                if(f == true){
                    //表示当前为编辑模式
                    editText.setText("完成");
                    xListView.stopRefresh();
                    xListView.stopLoadMore();
                    // Only visible children holding a row holder are touched; header and footer
                    // are left alone.
                    for(int i=0; i<xListView.getChildCount(); i++){
                        Object tag = xListView.getChildAt(i).getTag();
                        if(tag instanceof ActsListAdapter.ViewHolder){
                            ((ActsListAdapter.ViewHolder) tag).delActs.setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    editText.setText("编辑");
                    xListView.stopRefresh();
                    xListView.stopLoadMore();
                    for(int i=0; i<xListView.getChildCount(); i++){
                        Object tag = xListView.getChildAt(i).getTag();
                        if(tag instanceof ActsListAdapter.ViewHolder){
                            ((ActsListAdapter.ViewHolder) tag).delActs.setVisibility(View.GONE);
                        }
                    }
                }
                editRl.setTag(!f);
            }
        });

        // The edit listener above refers to xListView; it runs only on a tap, by which time this
        // assignment has happened.
        xListView = (XListView) findViewById(R.id.support_list);
        list = new ArrayList<>();
        adapter = new ActsListAdapter(getmContext(), list);
        xListView.setAdapter(adapter);
        xListView.setDataError("加载中");
        //条目的点击事件；
        xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ActsInfo info = (ActsInfo) adapterView.getAdapter().getItem(i);
                Intent intent = new Intent();
                intent.setClass(ActsListActivity.this, LbbsPostViewActivity.class);
                intent.putExtra("page", "acts_page");
                intent.putExtra("acts_info", info);
                startActivity(intent);
            }
        });
        xListView.setXListViewListener(this);
    }

    @Override
    protected void initData() {
        requestData();
    }

    private void requestData() {
        String url = UrlApi.getUrl(this, R.string.bbs_acts_url);
        WRequestParams params = new WRequestParams();
        // Offset and size page the results, e.g. begin 2 with len 10 asks for items 20 to 29.
        params.addBodyParameter("uid", uid, "action", 0, "act_kind","1", "index", begin * len, "size", len);

        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(WHttpException e, String s) {
                // On failure the list keeps its current contents, the indicators stop and a toast
                // is shown.
                if (isRefresh) {
                    xListView.stopRefresh();
                    isRefresh = false;
                    // The list still holds the pages shown before the refresh.
                    begin = (list.size() - 1) / len;
                } else {
                    xListView.stopLoadMore();
                    // Undoes the increment made in onLoadMore so the next load-more asks for the
                    // same page again; the guard keeps begin from going below zero.
                    if (begin > 0) {
                        begin--;
                    }
                }
                // Load-more is switched back on here because onRefresh turns it off.
                xListView.setPullLoadEnable(true);
                showCustomToast(s);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                Gson gson = new Gson();
                ActsApi api = gson.fromJson(responseInfo.result, ActsApi.class);
                if (api.isRet()) {
                    // A refresh replaces the list and a load-more appends to it. isRefresh is
                    // cleared once a response arrives.
                    if (isRefresh) {
                        xListView.stopRefresh();
                        isRefresh = false;
                        // 适配器持有同一个列表，需原地替换数据
                        list.clear();
                        list.addAll(api.getList());
                        adapter.notifyDataSetChanged();
                    } else {
                        xListView.stopLoadMore();
                        list.addAll(api.getList());
                        adapter.notifyDataSetChanged();
                    }

                    // A short page marks the end, e.g. 7 items against len 10 shows the
                    // no-more-data state; a full page leaves load-more open.
                    if (api.getList().size() < len) {
                        xListView.setPullLoadEnable(true);
                        xListView.setNotMoreData();
                    } else {
                        xListView.setPullLoadEnable(true);
                    }
                } else {
                    // When ret is false, the server message is shown in place of the data.
                    xListView.stopErrorRefresh();
                    xListView.setPullLoadEnable(true);
                    xListView.setDataError("" + api.getMsg());
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        begin = 0;
        isRefresh = true;
        // Load-more is off while the refresh is in flight, so a second request cannot move begin;
        // the callback turns it back on.
        xListView.setPullLoadEnable(false);
        requestData();
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request; onFailure steps it back.
        begin++;
        requestData();
    }
}
