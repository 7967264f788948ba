/*
 * Shows a pull-to-refresh list of life-service entries. initData attaches a LifeAdapter and posts
 * a request whose JSON reply fills it, and a pull refresh repeats that request. Tapping an item
 * opens ShopListActivity with the item's title and keyword as extras under TITLE and KEYWORD.
 * Load-more stays off except after a refused reply.
 */
package com.eltevio.seldefen.activity.life;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.life.LifeAdapter;
import com.eltevio.seldefen.entity.LifeListInfo;
import com.eltevio.seldefen.entity.api.LifeApi;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;

/**
 * 生活服务
 */

public class LifeActivity extends BaseFragmentActivity implements XListView.IXListViewListener {

    private CustomTitleLayout titleLayout;
    private XListView xListView;
    private LifeAdapter lifeAdapter;
    /**
     * Extra keys under which the tapped item's title and keyword are passed to ShopListActivity.
     */
    public static final String TITLE = "title";
    public static final String KEYWORD = "keyword";

    /**
     * 内容展示
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_life);
    }

    /**
     * 初始化控件
     */
    @Override
    protected void initViews() {
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        xListView = (XListView) findViewById(R.id.x_list_view);
        // Load-more starts off, and onLoadMore does nothing when it is triggered.
        xListView.setPullLoadEnable(false);
        xListView.setXListViewListener(this);
    }

    /**
     * 初始化数据
     */
    @Override
    protected void initData() {
        titleLayout.setTitleText("生活服务");
        lifeAdapter = new LifeAdapter(getmContext());
        xListView.setAdapter(lifeAdapter);

        // The request is sent only after the adapter is attached, because the reply writes into
        // that adapter.
        requestData();

        // 列表监听
        xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //获得当前的LifeListInfo
                LifeListInfo listInfo = (LifeListInfo) parent.getAdapter().getItem(position);
                Intent intent = new Intent();
                //把title和keyword传到ShopListActivity
                intent.setClass(getmContext(),ShopListActivity.class);
                intent.putExtra(TITLE,listInfo.getTitle());
                intent.putExtra(KEYWORD,listInfo.getKeyword());
                startActivity(intent);
            }
        });
    }

    /**
     * 请求网络数据
     */
    private void requestData() {

        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        String url = UrlApi.getUrl(getmContext(), R.string.shop_pindaos_url);
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, new OCRequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                LifeApi lifeApi = gson.fromJson(responseInfo.result, LifeApi.class);
                if (lifeApi.isRet()) {
                    // stopRefresh is called on every outcome, whether the list loaded, the server
                    // refused or the request failed, so the pull header always resets.
                    xListView.stopRefresh();
                    lifeAdapter.setData(lifeApi.getList());
                } else {
                    xListView.stopRefresh();
                    // On a refused reply, load-more is switched on and the server message is shown
                    // through setDataError. The next pull refresh switches load-more off again.
                    xListView.setPullLoadEnable(true);
                    xListView.setDataError(""+lifeApi.getMsg());
                }
            }

            @Override
            public void onFailure(WHttpException error, String msg) {
                super.onFailure(error, msg);
                LogUtils.e(msg);
                xListView.stopRefresh();
            }

        });

    }

    @Override
    public void onRefresh() {
        // Load-more is switched off again before the new request, which undoes the error state set
        // by a refused reply.
        xListView.setPullLoadEnable(false);
        requestData();
    }

    @Override
    public void onLoadMore() {

    }

}
