/*
 * Shows one shop's header (image, name, notice and address) from the intent extras, above a paged
 * list of the services fetched for its shop_id. initData fills the header, binds the adapter and
 * starts the first request. It then wires the header to ShopDetailsActivity, a button to the phone
 * dialer, and two buttons that only show a toast or a dialog. requestData pages like the
 * nearby-shop list: pno sets the offset, and isRefresh decides whether reply rows replace or
 * extend the list. onRefresh and onLoadMore adjust both before they call it.
 */
package com.eltevio.seldefen.activity.life;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.life.ShopServicesAdapter;
import com.eltevio.seldefen.entity.api.ShopServicesApi;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;

/**
 * 商家商品列表页面
 */
public class ShopServicesActivity extends BaseFragmentActivity implements XListView.IXListViewListener {
    private CustomTitleLayout titleLayout;

    private XListView xListView;
    private ShopServicesAdapter listAdapter;
    private RelativeLayout shopItemRL;
    /**
     * Created in initViews; initData uses it to load the shop image, so initViews has to run
     * first.
     */
    private BitmapUtils bitmapUtils;

    private ImageView shopImg;
    private TextView shopNameTv,shopNoticeTv,shopAddressTv,shopDistanceTv;
    private ImageView shopArrow;

    /**
     * Read from the intent in initData; it is sent as the request key and forwarded to the details
     * screen.
     */
    private String shop_id;

    private boolean isRefresh = false;
    private int pno = 0;
    /**
     * Rows per request; the request offset is pno * page_len, so with pno 3 the request begins at
     * row 30.
     */
    private int page_len = 10;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_shop_services);
    }

    @Override
    protected void initViews() {
        bitmapUtils = new BitmapUtils(getmContext());
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        // The title is fixed text here, while the shop list takes its title from the intent.
        titleLayout.setTitleText("商品菜单");

        shopItemRL = (RelativeLayout) findViewById(R.id.shop_item_rl);
        shopImg = (ImageView) findViewById(R.id.shop_item_logo);
        shopArrow = (ImageView) findViewById(R.id.arrow_r);
        shopArrow.setVisibility(View.VISIBLE);

        shopNameTv = (TextView) findViewById(R.id.shop_name);
        shopNoticeTv = (TextView) findViewById(R.id.shop_notice);
        shopAddressTv = (TextView) findViewById(R.id.shop_addr);

        shopDistanceTv = (TextView) findViewById(R.id.shop_item_distance_tv);
        shopDistanceTv.setVisibility(View.GONE);

        xListView = (XListView)findViewById(R.id.x_list_view);
        // Both gestures start off; a parsed reply turns load-more on.
        xListView.setPullLoadEnable(false);
        xListView.setPullRefreshEnable(false);
    }

    @Override
    protected void initData() {
        shop_id = getIntent().getStringExtra("shop_id");
        final String shopImgId = getIntent().getStringExtra("shop_img_id");
        // The image URL is built from the shop_img_id extra through UrlApi.getImgUrl with the
        // comm_cut_img_url resource.
        String url = UrlApi.getImgUrl(getmContext(), R.string.comm_cut_img_url, shopImgId);
        bitmapUtils.display(shopImg, url);

        final String shopName = getIntent().getStringExtra("shop_name");
        final String shopNotice = getIntent().getStringExtra("shop_notice");
        final String shopAddress = getIntent().getStringExtra("shop_address");
        final String shopPhone = getIntent().getStringExtra("shop_phone");
        double shop_lng = getIntent().getDoubleExtra("gps_lng", 0);
        double shop_lat = getIntent().getDoubleExtra("gps_lat", 0);
        // Concatenation shows a missing extra as "null" rather than passing null to setText.
        shopNameTv.setText(""+shopName);
        shopNoticeTv.setText(""+shopNotice);
        shopAddressTv.setText(""+shopAddress);

        listAdapter = new ShopServicesAdapter(getmContext());
        xListView.setAdapter(listAdapter);
        requestData();

        // The extras are held in final locals so that the anonymous listeners can capture them; a
        // header tap forwards the same values to ShopDetailsActivity.
        shopItemRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getmContext(), ShopDetailsActivity.class);
                intent.putExtra("shop_id", shop_id);
                intent.putExtra("shop_img_id", shopImgId);
                intent.putExtra("shop_name", shopName);
                intent.putExtra("shop_notice", shopNotice);
                intent.putExtra("shop_address", shopAddress);
                intent.putExtra("shop_phone", shopPhone);

                startActivity(intent);
            }
        });

        View takePhoneBtn = findViewById(R.id.take_phone_btn);
        takePhoneBtn.setOnClickListener(new View.OnClickListener() {//拨打店家电话
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call; a missing phone extra gives "tel:null". Any exception from
                    // starting the activity is shown as a toast.
                    Uri uri = Uri.parse("tel:" + shopPhone);
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getmContext(), "您限制了拨打电话的权限！",Toast.LENGTH_SHORT).show();
                }
            }
        });

        View imBtn = findViewById(R.id.service_im);
        imBtn.setOnClickListener(new View.OnClickListener() {//在线联系商家，暂不开放
            @Override
            public void onClick(View v) {
                Toast.makeText(getmContext(), "暂不开放！", Toast.LENGTH_SHORT).show();
            }
        });

        TextView buyBtn = (TextView)findViewById(R.id.buyIt);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Ordering is not available; the dialog sends the user to the dial button, and the
                // empty positive listener leaves the button's default dismiss as its only effect.
                new AlertDialog.Builder(getmContext())
                        .setTitle("暂不支持订单功能")
                        .setMessage("暂不支持直接下订单功能，请您直接拨打该商家的电话号码。拨打按钮为左下角的绿色按钮！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }}).show();
            }
        });

        // The pull listener is attached after the first request has already started; both gestures
        // stay disabled until that reply arrives.
        xListView.setXListViewListener(this);
    }

    private void requestData() {
        final OCHttpUtils ocHttpUtils = new OCHttpUtils();
        final WRequestParams params = new WRequestParams();
        // Only shop_id and the paging window are sent; begin is pno * page_len and plen is
        // page_len.
        params.addBodyParameter("shop_id", shop_id,
                "begin", pno * page_len,
                "plen", page_len);
        String url = UrlApi.getUrl(getmContext(), R.string.shop_services_url);
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                ShopServicesApi api = gson.fromJson(responseInfo.result, ShopServicesApi.class);
                // When ret is true, a refresh replaces the rows through clearData, and any other
                // request appends through addData.
                if(api.isRet()){
                    if(isRefresh){
                        xListView.stopRefresh();
                        isRefresh = false;
                        listAdapter.clearData(api.getList());
                    }else{
                        xListView.stopLoadMore();
                        listAdapter.addData(api.getList());
                    }
                    // A reply shorter than page_len means the last page: 4 rows against page_len
                    // 10 shows the no-more-data footer.
                    if(api.getList().size() < page_len){
                        xListView.setPullLoadEnable(true);
                        xListView.setNotMoreData();
                    }else{
                        xListView.setPullLoadEnable(true);
                    }
                }else{
                    // A server-side error stops the refresh indicator and shows the message in the
                    // list; pno and isRefresh are left as they were.
                    xListView.stopRefresh();
                    xListView.setPullLoadEnable(true);
                    xListView.setDataError(""+api.getMsg());
                }
                LogUtils.e(responseInfo.result);
            }

            @Override
            public void onFailure(WHttpException error, String msg) {
                // A failure is logged and stops the refresh. A failed load-more stops its indicator and
                // steps the page back.
                super.onFailure(error, msg);
                xListView.stopRefresh();
                if(!isRefresh){
                    xListView.stopLoadMore();
                    if(pno > 0){
                        pno--;
                    }
                }
                // No toast is shown on this screen, unlike the nearby-shop list.
                LogUtils.e(msg);
            }
        });
    }

    @Override
    public void onRefresh() {
        pno = 0;
        isRefresh  = true;
        // Load-more is turned off until the refresh reply comes back, so a load-more cannot start
        // mid-refresh; onSuccess turns it back on.
        xListView.setPullLoadEnable(false);
        requestData();
    }

    @Override
    public void onLoadMore() {
        // The page advances before the request so that begin skips the rows already shown; a
        // failed load-more steps it back.
        pno ++;
        requestData();
    }
}
