/*
 * Shows a paged, single-column goods list with pull-to-refresh and load-more, and opens a goods
 * detail screen when an item is tapped. onCreateView inflates the layout, wires the list in
 * initViews, then sends the first request. onRefresh and onLoadMore only adjust the shared pageNo
 * and isRefresh fields and call requestData. The callback built there reads those same fields to
 * decide whether to replace or append rows, which spinner to stop, and whether to undo a page
 * increment on failure.
 */
package com.seldefen.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.seldefen.app.AppConstants;
import com.seldefen.app.AppException;
import com.seldefen.app.adapter.GoodsSingleColumnAdapter;
import com.seldefen.app.api.ApiClient;
import com.seldefen.app.api.HttpRequestCallBack;
import com.seldefen.app.base.BasePage;
import com.seldefen.app.bean.Goods;
import com.seldefen.app.bean.JsonResult;
import com.seldefen.app.ui.GoodsDetailActivity;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;

import java.util.List;

public class DirectSalePage extends BasePage implements XListView.IXListViewListener {
    private RelativeLayout rootLayout;
    private XListView goodsListView;
    private GoodsSingleColumnAdapter singleColumnAdapter;

    /**
     * Page number sent with each request; onLoadMore advances it, onSuccess overwrites it with the
     * page reported in the response, and a failed load-more steps it back.
     */
    private int pageNo = 1;
    /**
     * True while the pending request is a refresh; it starts true so the first request from
     * onCreateView replaces the list instead of appending to it.
     */
    private boolean isRefresh = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.page_directsale, container, false);
        initViews();
        requestData();
        return rootLayout;
    }

    private void initViews() {
        CustomTitleLayout titleLayout = (CustomTitleLayout) rootLayout.findViewById(R.id.direct_sale_title_layout);
        titleLayout.setTitleText("亚马逊直邮");
        titleLayout.getLeftBtn().setVisibility(View.GONE);

        this.goodsListView = (XListView) rootLayout.findViewById(R.id.direct_sale_x_list_view);
        this.singleColumnAdapter = new GoodsSingleColumnAdapter(getmContext());
        goodsListView.setAdapter(this.singleColumnAdapter);
        goodsListView.setPullRefreshEnable(true);
        goodsListView.setDataError("加载中...");
        goodsListView.setXListViewListener(this);
        goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 跳过位置0的项
                if (position != 0) {
                    // The item is fetched through the list view's own adapter, not
                    // singleColumnAdapter, so the position is resolved in the same indexing that
                    // puts the skipped entry at 0.
                    Goods goods = (Goods) parent.getAdapter().getItem(position);
                    Intent intent = new Intent();
                    intent.setClass(getmContext(), GoodsDetailActivity.class);
                    AppConstants.DetailStartFrom startFrom = AppConstants.DetailStartFrom.AMAZON_CN;
                    // The detail activity receives the origin constant and the tapped Goods under
                    // these two extra keys.
                    intent.putExtra("detailStartFrom", startFrom);
                    intent.putExtra("detailStartGoods", goods);
                    startActivity(intent);
                }

            }
        });

        ImageButton returnTop = (ImageButton) rootLayout.findViewById(R.id.direct_sale_return_top);
        goodsListView.setReturnTopView(returnTop);
    }

    private void requestData() {
        HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                try {
                    LogUtils.d(responseInfo.result);
                    JsonResult jResult = new JsonResult(responseInfo.result);
                    List<Goods> tmpList = Goods.parseSimpleList(jResult.getResultArray());
                    pageNo = jResult.getPage();
                    LogUtils.d("load data size: " + tmpList.size());
                    // After a refresh the rows are replaced and the flag is cleared, so a later
                    // success that follows onLoadMore appends instead.
                    if (isRefresh) {
                        goodsListView.stopRefresh();
                        isRefresh = false;
                        singleColumnAdapter.clearData(tmpList);
                    } else {
                        goodsListView.stopLoadMore();
                        singleColumnAdapter.addData(tmpList);
                    }

                    // 没有数据时就不允许加载更多
                    if (tmpList.size() == 0) {
                        goodsListView.setPullLoadEnable(false);
                    } else {
                        goodsListView.setPullLoadEnable(true);
                    }
                } catch (AppException e) {
                    LogUtils.e(e.toString());
                    e.printStackTrace();
                    // A parse error goes through onFailure with a null error, so the spinner stops
                    // and a load-more page number is rolled back just as for a network failure.
                    onFailure(null, e.toString());
                }
            }

            @Override
            public void onFailure(WHttpException error, String msg) {
                if (isRefresh) {
                    goodsListView.stopRefresh();
                } else {
                    goodsListView.stopLoadMore();
                    // Undoes the increment from onLoadMore so the next load-more asks for the same
                    // page again; for example 3 becomes 4 on load-more and returns to 3 on
                    // failure.
                    pageNo = pageNo - 1;
                }
            }
        };
        ApiClient.getGoodsListByUrl(getAppContext(), callBack, "http://api.store.example/v2/amazoncn", pageNo, isRefresh);
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 and setting the refresh flag before the request makes the callback
        // replace the list; load-more stays off until onSuccess sees a non-empty page.
        pageNo = 1;
        isRefresh = true;
        goodsListView.setPullLoadEnable(false); //先禁止加载动作
        requestData();
    }

    @Override
    public void onLoadMore() {
        // The flag must be false before requestData so the callback appends rows and, on failure,
        // steps pageNo back.
        pageNo = pageNo + 1;
        isRefresh = false;
        requestData();
    }
}
