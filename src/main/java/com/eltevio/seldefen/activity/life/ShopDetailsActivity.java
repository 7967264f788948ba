/*
 * Shows one shop's details. initData fills the name, notice, address and phone from intent extras
 * and shows the logo when an image id is given. It then posts the shop id to fetch the details
 * from the server. A successful reply replaces the fields, adds the description and coordinates,
 * and rebinds the views. The chat button only shows a custom toast, and the services button closes
 * the screen.
 */
package com.eltevio.seldefen.activity.life;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.entity.ShopDetailsApi;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CommonText;
import com.ixmerel.tools.widget.CustomTitleLayout;

import selnotia.seldefen.R;

public class ShopDetailsActivity extends BaseFragmentActivity {

    private String shop_id;
    private CustomTitleLayout titleLayout;
    private ImageView shopImg;//商家图片
    private TextView shopNameTv;//商家名称
    private TextView shopNoticeTv;//公告
    private TextView shopAddressTv;//地址
    private TextView shopPhoneTv;//电话号
    private CommonText shopDescCt;//介绍
    private Button chatBtn;//聊一聊
    private Button shopServicesBtn;//商家服务


    private BitmapUtils bitmapUtils;
    private String shopName;//商家名称
    private String shopNotice;//公告
    private String shopAddress;//地址
    private String shopPhone;//电话号
    private String shopDes;//介绍
    private double gps_lat;
    private double gps_lng;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_shop_details_layout);
    }

    @Override
    protected void initViews() {
        // BitmapUtils is created here because initData, which runs after initViews, uses it to
        // show the logo.
        bitmapUtils = new BitmapUtils(getmContext());
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("商家详情");
        shopImg = (ImageView) findViewById(R.id.shop_item_logo);
        shopNameTv = (TextView) findViewById(R.id.shop_name);
        shopNoticeTv = (TextView) findViewById(R.id.shop_notice);
        shopAddressTv = (TextView) findViewById(R.id.shop_addr);
        shopPhoneTv = (TextView) findViewById(R.id.shop_phone);
        shopDescCt = (CommonText) findViewById(R.id.ShopDesc);
        chatBtn = (Button) findViewById(R.id.im);
        shopServicesBtn = (Button) findViewById(R.id.buy);
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomToast("工程师正在拼命开发中...");
            }
        });
        shopServicesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Closing goes through the overridden finish, so the slide-back animation
                    // plays.
                    finish();
            }
        });
    }

    @Override
    protected void initData() {
        shop_id = getIntent().getStringExtra("shop_id");
        //商家logo
        String shopImgId = getIntent().getStringExtra("shop_img_id");
        // An image id that is null or "0" is treated as no logo, and the image view keeps its
        // layout default. Any other id is turned into an image URL.
        if (shopImgId != null && !shopImgId.equals("0")) {
            String url = UrlApi.getImgUrl(getmContext(), R.string.comm_cut_img_url, shopImgId);
            bitmapUtils.display(shopImg, url);
        }

        shopName = getIntent().getStringExtra("shop_name");
        shopNotice = getIntent().getStringExtra("shop_notice");
        shopAddress = getIntent().getStringExtra("shop_address");
        shopPhone = getIntent().getStringExtra("shop_phone");
        // The description is not passed in the intent, so it starts empty until the detail reply
        // arrives.
        shopDes = "";
        // Binding before the request shows the intent values at once, and a successful reply
        // overwrites them later.
        bindDataWidget();
        requestData();
    }
    private void bindDataWidget() {
        // Each value is joined with "", so a missing extra shows as the text "null".
        shopNameTv.setText("" + shopName);
        shopNoticeTv.setText("" + shopNotice);
        shopAddressTv.setText("" + shopAddress);
        shopPhoneTv.setText("" + shopPhone);
        shopDescCt.setText("" + shopDes);
    }

    private void requestData() {
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        // The shop id comes from the intent, and from=user is sent with it as a fixed value.
        params.addBodyParameter("shop_id", shop_id, "from", "user");
        String url = UrlApi.getUrl(getmContext(), R.string.shop_info_url);
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                ShopDetailsApi shopDetailApis = gson.fromJson(responseInfo.result, ShopDetailsApi.class);
                // Only a reply with ret true updates the fields. Otherwise the intent values stay
                // on screen, and the reply body is logged in both cases.
                if (shopDetailApis.isRet()) {
                     shopName = shopDetailApis.getName();
                     shopNotice = shopDetailApis.getNotice();
                     shopAddress = shopDetailApis.getAddress();
                     shopPhone = shopDetailApis.getPhone();
                     shopDes = shopDetailApis.getDesc();
                     gps_lng = shopDetailApis.getGps_lng();
                     gps_lat = shopDetailApis.getGps_lat();
                    bindDataWidget();
                }
                LogUtils.e(responseInfo.result);
            }

            @Override
            public void onFailure(WHttpException error, String msg) {
                super.onFailure(error, msg);
                LogUtils.e(msg);
            }
        });
    }
}
