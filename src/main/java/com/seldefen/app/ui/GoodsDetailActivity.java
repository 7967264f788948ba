/*
 * Shows one goods item. initData takes the Goods extra (finishing at once if it is missing), logs
 * the entry event and requests the full item by id. On success the reply replaces the goods field,
 * the views are filled, a HistoryInfo row is saved, and for a logged-in user the praise state is
 * fetched. showPraised keeps the praised flag and the like button's label together, and
 * togglePraise sends an add or a cancel based on that flag. The comment and link buttons pass on
 * the current goods, so before the reply arrives they use the copy from the extra.
 */
package com.seldefen.app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.utils.LogUtils;
import com.seldefen.app.AppConstants;
import com.seldefen.app.AppException;
import com.seldefen.app.api.ApiClient;
import com.seldefen.app.api.HttpRequestCallBack;
import com.seldefen.app.base.BaseActivity;
import com.seldefen.app.bean.Goods;
import com.seldefen.app.bean.HistoryInfo;
import com.seldefen.app.bean.JsonResult;
import com.seldefen.app.common.LocalDbUtils;
import com.seldefen.app.common.StringUtils;
import com.seldefen.app.enums.PostType;
import com.umeng.analytics.MobclickAgent;

import selnotia.seldefen.R;

/**
 * One goods item: started with the extras detailStartFrom (DetailStartFrom) and detailStartGoods
 * (a Goods, at least its id). It loads the item, keeps it in the browsing history, and offers
 * praise (logged in), its comments and its shop's page.
 */
public class GoodsDetailActivity extends BaseActivity {
    private static final String GOODS_URL = "http://api.shop.example/v2/goods";

    private Goods goods;
    /**
     * The flag stays false until checkPraised answers, so a tap before then sends an add.
     */
    private boolean praised;
    private BitmapUtils bitmapUtils;
    private View loadingView;
    private ImageView imageView;
    private TextView titleText, priceText, originalPriceText, discountText, shopNameText, descText, likeButton;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_goods_detail);
    }

    @Override
    protected void initViews() {
        bitmapUtils = new BitmapUtils(this);
        loadingView = findViewById(R.id.goods_detail_loading);
        imageView = (ImageView) findViewById(R.id.goods_detail_top_image_view);
        titleText = (TextView) findViewById(R.id.goods_detail_title);
        priceText = (TextView) findViewById(R.id.goods_detail_price);
        originalPriceText = (TextView) findViewById(R.id.goods_detail_original_price);
        discountText = (TextView) findViewById(R.id.goods_detail_discount_value);
        shopNameText = (TextView) findViewById(R.id.goods_detail_shop_name);
        descText = (TextView) findViewById(R.id.goods_detail_dynamic_content);
        likeButton = (TextView) findViewById(R.id.goods_detail_like_button);

        findViewById(R.id.goods_detail_back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user who is not logged in is sent to the login screen, and no praise request
                // is made.
                if (!getAppContext().isLogin()) {
                    startActivity(new Intent(GoodsDetailActivity.this, LoginActivity.class));
                } else {
                    togglePraise();
                }
            }
        });
        findViewById(R.id.goods_detail_comment_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GoodsDetailActivity.this, CommentActivity.class);
                // The goods passed on is either the copy from the extra or the one parsed from the
                // reply, depending on whether the reply has arrived.
                intent.putExtra(AppConstants.DETAIL_START_GOODS, goods);
                startActivity(intent);
            }
        });
        findViewById(R.id.goods_detail_direct_link_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link opens only when it passes isUrl, so an empty or malformed link makes
                // the tap do nothing; passing the title means web page titles won't replace it.
                if (StringUtils.isUrl(goods.getLinkUrl())) {
                    MobclickAgent.onEvent(GoodsDetailActivity.this, AppConstants.UmengEventName.GOODS_LINK_CLICK);
                    Intent intent = new Intent(GoodsDetailActivity.this, CustomWebviewActivity.class);
                    intent.putExtra("url", goods.getLinkUrl());
                    intent.putExtra("title", goods.getTitle());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void initData() {
        goods = (Goods) getIntent().getSerializableExtra(AppConstants.DETAIL_START_GOODS);
        // Without a Goods extra the screen shows "商品不存在" and finishes; the return stops the
        // request from being sent with null goods.
        if (goods == null) {
            showToast("商品不存在");
            finish();
            return;
        }
        Object from = getIntent().getSerializableExtra(AppConstants.DETAIL_START_FROM_KEY);
        // The start source is only logged and does not change how the screen behaves.
        LogUtils.d("goods detail from " + from);
        MobclickAgent.onEvent(this, AppConstants.UmengEventName.GOODS_DETAIL_ENTER);
        HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                // The loading view is hidden on every outcome, including a reply that fails to
                // parse.
                loadingView.setVisibility(View.GONE);
                try {
                    JsonResult ret = new JsonResult(responseInfo.result);
                    // A successful reply with no result object is treated as a failure and shows
                    // the server's message.
                    if (ret.isSuccess() && ret.getResultObject() != null) {
                        // From here on, praise, comments and the link all use the parsed goods in
                        // place of the extra's copy.
                        goods = Goods.parse(ret.getResultObject());
                        showGoods();
                        // History is saved only after a successful load and with the current time,
                        // so viewing the same item again replaces its row with a newer view time.
                        LocalDbUtils.getInstance().addObject(new HistoryInfo(goods), HistoryInfo.class);
                        // The praise state is fetched only for a logged-in user; otherwise the
                        // flag stays false.
                        if (getAppContext().isLogin()) {
                            checkPraised();
                        }
                    } else {
                        showToast(ret.getMessage());
                    }
                } catch (AppException e) {
                    // A reply that fails to parse is only logged, and the views stay empty.
                    LogUtils.e(e.toString());
                }
            }

            @Override
            public void onFailure(WHttpException error, String msg) {
                loadingView.setVisibility(View.GONE);
                showToast("网络异常：" + msg);
            }
        };
        ApiClient.getGoodsByUrl(getAppContext(), callBack, GOODS_URL, goods.getId());
    }

    private void showGoods() {
        titleText.setText(goods.getTitle());
        // Prices are rounded to two decimals with trailing zeros dropped, for example "12.50"
        // becomes "¥12.5"; text that is not a number is shown unchanged.
        priceText.setText(StringUtils.formatPrice(goods.getPrice(), 2));
        originalPriceText.setText(StringUtils.formatPrice(goods.getOriginalPrice(), 2));
        discountText.setText(goods.getDiscountString());
        shopNameText.setText(goods.getShopName());
        descText.setText(goods.getDescription());
        bitmapUtils.display(imageView, goods.getCoverImage());
    }

    private void showPraised(boolean value) {
        praised = value;
        likeButton.setText(praised ? "已赞" : "赞");
    }

    private void checkPraised() {
        ApiClient.isPraised(getAppContext(), new HttpRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                try {
                    // Any successful reply counts as praised, and any other reply shows "赞".
                    showPraised(new JsonResult(responseInfo.result).isSuccess());
                } catch (AppException e) {
                    LogUtils.e(e.toString());
                }
            }
        }, PostType.GOODS, goods.getId());
    }

    private void togglePraise() {
        // The intended state is captured before the request, so the flag changes only when the
        // server confirms; for example, praised false sends addPraise, and on success
        // showPraised(true).
        final boolean adding = !praised;
        HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                try {
                    JsonResult ret = new JsonResult(responseInfo.result);
                    if (ret.isSuccess()) {
                        showPraised(adding);
                    } else {
                        // On a refused request the server's message is shown, and the flag and
                        // label stay as they were.
                        showToast(ret.getMessage());
                    }
                } catch (AppException e) {
                    LogUtils.e(e.toString());
                }
            }

            @Override
            public void onFailure(WHttpException error, String msg) {
                showToast("网络异常：" + msg);
            }
        };
        if (adding) {
            // Adding a praise also sends the title, while cancelling sends only the type and id.
            ApiClient.addPraise(getAppContext(), callBack, PostType.GOODS, goods.getId(), goods.getTitle());
        } else {
            ApiClient.cancelPraise(getAppContext(), callBack, PostType.GOODS, goods.getId());
        }
    }
}
