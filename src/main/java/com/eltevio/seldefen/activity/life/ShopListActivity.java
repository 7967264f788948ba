/*
 * Shows a paged list of nearby shops for the keyword passed in the intent, searched around the
 * location last stored in SharedPrefUtils. initData reads the intent and the stored location,
 * shows the address, binds the adapter, starts the first request and sends item taps to
 * ShopServicesActivity with the shop's fields as extras. requestData posts the keyword,
 * coordinates and paging offset; on a good reply it replaces the rows or appends to them,
 * depending on isRefresh. onRefresh and onLoadMore set pno and isRefresh before they call
 * requestData.
 */
package com.eltevio.seldefen.activity.life;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.life.ShopListAdapter;
import com.eltevio.seldefen.entity.ShopInfo;
import com.eltevio.seldefen.entity.api.ShopListApi;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;

/**
 * 附近商家列表页面
 */
public class ShopListActivity extends BaseFragmentActivity implements XListView.IXListViewListener{
    public static final String SHOP_ID = "shop_id";
    private CustomTitleLayout titleLayout;
    private LinearLayout currAddrLayout;
    private TextView currentAddress;
    private XListView xListView;
    private ShopListAdapter listAdapter;

    /**
     * Coordinates and address are kept as the strings SharedPrefUtils returns and are sent to the
     * server unchanged.
     */
    private String gps_lat,gps_lng,loc_addr;
    private String keyword;
    /**
     * Set by onRefresh and cleared only by a successful reply; while set, the reply replaces the
     * rows instead of appending to them.
     */
    private boolean isRefresh = false;
    /**
     * Zero-based page index; the request offset is pno * page_len, so page 2 with page_len 10
     * begins at row 20.
     */
    private int pno = 0;
    private int page_len = 10;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_life);
    }

    @Override
    protected void initViews() {
        titleLayout = (CustomTitleLayout)findViewById(R.id.custom_title_layout);
        currAddrLayout = (LinearLayout)findViewById(R.id.current_address_layout);
        currAddrLayout.setVisibility(View.VISIBLE);
        currentAddress = (TextView)findViewById(R.id.current_address);
        xListView = (XListView)findViewById(R.id.x_list_view);
        // Both pull gestures start off; onSuccess turns load-more on once a reply has been parsed,
        // and refresh is never turned on here.
        xListView.setPullLoadEnable(false);
        xListView.setPullRefreshEnable(false);
        xListView.setXListViewListener(this);
    }

    @Override
    protected void initData() {
        String title = getIntent().getStringExtra("title");
        keyword = getIntent().getStringExtra("keyword");

        gps_lat = SharedPrefUtils.getInstance().getLatitude();
        gps_lng = SharedPrefUtils.getInstance().getLongitude();
        loc_addr = SharedPrefUtils.getInstance().getAddress();

        // The string concatenation shows a missing title extra as the text "null" instead of
        // passing null.
        titleLayout.setTitleText(""+title);
        if(TextUtils.isEmpty(loc_addr)){
            currentAddress.setText("无法获取到位置");
        }else{
            currentAddress.setText(""+loc_addr);
        }
        listAdapter = new ShopListAdapter(getmContext());
        xListView.setAdapter(listAdapter);
        // The first request runs with isRefresh false and pno 0, so it goes through the append
        // branch onto the empty adapter.
        requestData();

        xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShopInfo listInfo = (ShopInfo) parent.getAdapter().getItem(position);
                Intent intent=new Intent();
                intent.setClass(getmContext(), ShopServicesActivity.class);
                // ShopServicesActivity reads these two keys back with getDoubleExtra and falls
                // back to 0.
                intent.putExtra("gps_lng", listInfo.getGps_lng());
                intent.putExtra("gps_lat", listInfo.getGps_lat());
                intent.putExtra("shop_id", listInfo.getShop_id());
                intent.putExtra("shop_img_id", listInfo.getImg_id());
                intent.putExtra("shop_name", listInfo.getName());
                intent.putExtra("shop_notice", listInfo.getShop_notice());
                intent.putExtra("shop_address", listInfo.getAddress());
                intent.putExtra("shop_phone", listInfo.getPhone());
                startActivity(intent);;
            }
        });
    }

    private void requestData() {
        final OCHttpUtils ocHttpUtils = new OCHttpUtils();
        final WRequestParams params = new WRequestParams();
        LogUtils.e("keywords:" + keyword + "gps_lng:" + gps_lng +
                "gps_lat:" + gps_lat + "addr:" + loc_addr);
        // max_len is sent as the same fixed value on every request; begin is the row offset and
        // plen the page size.
        params.addBodyParameter("keywords", keyword,
                "gps_lng", gps_lng,
                "gps_lat", gps_lat,
                "max_len", 20000,
                "begin", pno * page_len,
                "plen", page_len,
                "addr", loc_addr);
        String url = UrlApi.getUrl(getmContext(), R.string.shop_nearby_url);
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                ShopListApi api = gson.fromJson(responseInfo.result, ShopListApi.class);
                // When ret is true, a refresh replaces the rows through clearData; a first load or
                // load-more appends through addData.
                if(api.isRet()){
                    if(isRefresh){
                        xListView.stopRefresh();
                        isRefresh = false;
                        listAdapter.clearData(api.getList());
                    }else{
                        xListView.stopLoadMore();
                        listAdapter.addData(api.getList());
                    }
                    // A page shorter than page_len marks the end: with page_len 10, a reply of 7
                    // rows shows the no-more-data footer. Load-more is enabled in both branches.
                    if(api.getList().size() < page_len){
                        xListView.setPullLoadEnable(true);
                        xListView.setNotMoreData();
                    }else{
                        xListView.setPullLoadEnable(true);
                    }
                }else{
                    // A server-side error stops only the refresh indicator and shows its message
                    // in the list; isRefresh stays set and pno is not stepped back.
                    xListView.stopRefresh();
                    xListView.setPullLoadEnable(true);
                    xListView.setDataError(""+api.getMsg());
                }
                LogUtils.e(responseInfo.result);
            }

            @Override
            public void onFailure(WHttpException error, String msg) {
                super.onFailure(error, msg);
                xListView.stopRefresh();
                xListView.stopLoadMore();
                // Only a failed load-more is undone: pno steps back so the next load-more asks for
                // the same page again.
                if(!isRefresh && pno > 0){
                    pno--;
                }
                showCustomToast(msg);
                LogUtils.e(msg);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Going back to page 0 with isRefresh set makes the reply replace the current rows.
        pno = 0;
        isRefresh = true;
        requestData();
    }

    @Override
    public void onLoadMore() {
        // The page advances before the request so that begin points past the rows already shown;
        // onFailure steps it back if the request fails.
        pno ++;
        requestData();
    }
}
