/*
 * Shows a paged list of goods fetched from the URL passed in the launching Intent, with
 * pull-to-refresh and load-more. initData sets the title from the Intent and makes the first
 * request. The list listener sets pageNo and isRefresh and calls requestData, whose callback reads
 * isRefresh to choose between replacing and appending the adapter's data. Tapping a row opens
 * GoodsDetailActivity with that Goods.
 */
package com.seldefen.app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.seldefen.app.AppConstants;
import com.seldefen.app.AppException;
import com.seldefen.app.adapter.GoodsSingleColumnAdapter;
import com.seldefen.app.api.ApiClient;
import com.seldefen.app.api.HttpRequestCallBack;
import com.seldefen.app.base.BaseActivity;
import com.seldefen.app.bean.Goods;
import com.seldefen.app.bean.JsonResult;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;

import java.util.List;

public class SingleColumnActivity extends BaseActivity {

    public static final String INTENT_URL = "url";

    public static final String INTENT_TITLE = "title";

    // title
    CustomTitleLayout titleLayout;
    // goods list
    private XListView goodsListView;
    private GoodsSingleColumnAdapter goodsSingleColumnAdapter;

    /**
     * Page to request next: reset to 1 by refresh, raised by load-more, then replaced by the page
     * the server returns.
     */
    private int pageNo = 1;

    //网络请求所使用的url
    private String url;
    //是否刷新列表
    private boolean isRefresh;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_single_column);
    }

    @Override
    protected void initViews() {
        titleLayout = (CustomTitleLayout)findViewById(R.id.single_column_title);
        goodsListView = (XListView)findViewById(R.id.single_column_x_list_view);
        goodsSingleColumnAdapter = new GoodsSingleColumnAdapter(getmContext());
        goodsListView.setAdapter(goodsSingleColumnAdapter);
        goodsListView.setPullRefreshEnable(true);
        goodsListView.setDataError("加载中...");
        goodsListView.setXListViewListener(goodsListListener);
        ImageButton returnTop = (ImageButton)findViewById(R.id.single_column_return_top);
        goodsListView.setReturnTopView(returnTop);
        goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 does nothing; for any other row, the Goods is taken from the parent's
                // adapter and sent to GoodsDetailActivity with a DISCOUNT start marker.
                if (position != 0) {
                    Goods goods = (Goods) parent.getAdapter().getItem(position);
                    Intent intent = new Intent();
                    intent.setClass(getmContext(), GoodsDetailActivity.class);
                    AppConstants.DetailStartFrom startFrom = AppConstants.DetailStartFrom.DISCOUNT;
                    intent.putExtra("detailStartFrom", startFrom);
                    intent.putExtra("detailStartGoods", goods);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        String title = intent.getStringExtra(INTENT_TITLE);
        titleLayout.setTitleText(title);
        url = intent.getStringExtra(INTENT_URL);
        // The first load runs with pageNo 1 and isRefresh false, so its result takes the load-more
        // branch and is appended to the empty adapter.
        requestData();
    }

    XListView.IXListViewListener goodsListListener  = new XListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            pageNo = 1;
            isRefresh = true;
            // Load-more stays off until the refresh response arrives; the success path turns it
            // back on if the page is not empty.
            goodsListView.setPullLoadEnable(false);
            requestData();
        }

        @Override
        public void onLoadMore() {
            pageNo += 1;
            isRefresh = false;
            requestData();
        }
    };

    private void requestData() {
        HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>(){
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);

                try {
                    LogUtils.d(responseInfo.result);
                    JsonResult jResult = new JsonResult(responseInfo.result);
                    List<Goods> tmpList = Goods.parseSimpleList(jResult.getResultArray());
                    // The server's page number replaces the local counter, so the next load-more
                    // counts from the page the server reported.
                    pageNo = jResult.getPage();
                    LogUtils.d("load data size: " + tmpList.size());
                    if (isRefresh) {
                        //刷新
                        goodsListView.stopRefresh();
                        // Cleared so the next response is appended unless another refresh starts.
                        isRefresh = false;
                        goodsSingleColumnAdapter.clearData(tmpList);
                    } else {
                        //加载更多
                        goodsListView.stopLoadMore();
                        goodsSingleColumnAdapter.addData(tmpList);
                    }
                    // An empty page turns load-more off until a refresh brings back a non-empty
                    // page.
                    if (tmpList.size() == 0) {
                        goodsListView.setPullLoadEnable(false);
                    } else {
                        goodsListView.setPullLoadEnable(true);
                    }
                } catch (AppException e) {
                    LogUtils.e(e.toString());
                    e.printStackTrace();
                    // A parse error is handled as a failed request, so the refresh or load-more
                    // indicator still stops and pageNo is rolled back.
                    onFailure(null, e.toString());
                }
            }

            @Override
            public void onFailure(WHttpException e, String s) {
                LogUtils.e(s);
                if (isRefresh) {
                    goodsListView.stopRefresh();
                    isRefresh = false;
                } else {
                    goodsListView.stopLoadMore();
                    // Rolls back a failed load-more, never below 1: a failed request for page 3
                    // leaves pageNo at 2, so the next load-more asks for 3 again.
                    if (pageNo > 1) {
                        pageNo -= 1;
                    }
                }
            }
        };

        // pageNo and isRefresh must already hold this request's values, because the callback reads
        // them again when the response arrives.
        ApiClient.getGoodsListByUrl(getAppContext(), callBack, url, pageNo, isRefresh);
    }
}
