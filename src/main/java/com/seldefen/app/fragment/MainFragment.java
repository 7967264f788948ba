/*
 * Builds a screen of recommended goods as a pull-to-refresh list, with a header that holds a
 * banner carousel, a horizontal discount strip and a two-column grid of hot categories.
 * onCreateView inflates the layout once, sets up the header in initViews, and starts separate
 * network requests for an update check, banners, discounts, categories and the first page of
 * recommendations. Each request's callback fills only its own widget or adapter, so the responses
 * can arrive in any order. The shared fields isRefresh and pageNo tell a recommendation response
 * whether to replace or extend the list; onRefresh and onLoadMore set them before calling
 * requestData.
 */
package com.seldefen.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldefen.app.AppConfig;
import com.seldefen.app.AppConstants;
import com.seldefen.app.AppException;
import com.seldefen.app.adapter.DiscountItemAdapter;
import com.seldefen.app.adapter.GoodsSingleColumnAdapter;
import com.seldefen.app.adapter.HotCategoryAdapter;
import com.seldefen.app.api.ApiClient;
import com.seldefen.app.api.HttpRequestCallBack;
import com.seldefen.app.base.BaseFragment;
import com.seldefen.app.bean.Banner;
import com.seldefen.app.bean.Category;
import com.seldefen.app.bean.Goods;
import com.seldefen.app.bean.JsonResult;
import com.seldefen.app.bean.TabInfo;
import com.seldefen.app.bean.UpdateInfo;
import com.seldefen.app.enums.TabType;
import com.seldefen.app.event.ClickCategoryEvent;
import com.seldefen.app.ui.GoodsDetailActivity;
import com.seldefen.app.ui.SingleColumnActivity;
import com.seldefen.app.widget.ImageScrollLayout;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.utils.ScreenUtil;
import com.ixmerel.tools.widget.listview.XListView;

import de.greenrobot.event.EventBus;

import selnotia.seldefen.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

public class MainFragment extends BaseFragment implements XListView.IXListViewListener{

    private XListView singleColumnList;
    private GoodsSingleColumnAdapter goodsSingleColumnAdapter;
    private ImageScrollLayout topImageScroll;
    private TwoWayView discountListView;
    private GridView hotCategoryGridView;
    private DiscountItemAdapter discountItemAdapter;
    private HotCategoryAdapter hotCategoryAdapter;
    private List<Category> hotCategories;

    /**
     * True until a first-load or refresh response for the recommendation list is handled. The
     * requestData callback uses it to choose between replacing and appending, and between
     * stopRefresh and stopLoadMore. It is also passed to every ApiClient call.
     */
    private boolean isRefresh=true;
    /**
     * Page of recommendations to request. onRefresh resets it to 1 and onLoadMore adds one. A
     * successful response overwrites it with the page the server reports, and a failed load-more
     * steps it back.
     */
    private int pageNo=1;
    /**
     * Banner height in pixels, computed once in initViews and reused by updateImgs to restore the
     * carousel's height.
     */
    private int height;
    private RelativeLayout fragmentMainLayout;
    private View fragmentMainTopView;
    private TabInfo tabInfo;
    private LinearLayout discountLayout;
    private LinearLayout hotCategoryLayout;
    private TextView discountShowAll;//显示所有的超低折。
    private boolean hasScrollImage;//轮播图是否显示。
    private boolean hasDiscount;
    private boolean hasHotCategory;

    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments bundle that carries a TabInfo under this
        // key, because onResume reads tabInfo.
        tabInfo = (TabInfo)getArguments().getSerializable("tabInfo");
        // All three header sections are switched on here. initViews, onCreateView and onRefresh
        // read these flags to decide which sections to build and request.
        hasScrollImage = true;
        hasDiscount = true;
        hasHotCategory = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated and the requests are started only on the first call. Later calls,
        // such as after the fragment's view is destroyed and recreated, reuse the same view tree
        // along with the data already loaded into it.
        if(fragmentMainLayout==null){
            fragmentMainLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_single_column,container,false);
            initViews();
            checkUpdate();
            if(hasScrollImage){
                requestTopData();
            }
            requestData();
        }
        // A reused view may still be attached to its previous container. It is detached first so
        // the framework can add it again; adding a view that already has a parent throws an
        // exception.
        ViewGroup parent = (ViewGroup)fragmentMainLayout.getParent();
        if(parent!=null){
            parent.removeView(fragmentMainLayout);
        }
        return fragmentMainLayout;
    }

    private void initViews(){
        singleColumnList = (XListView)fragmentMainLayout.findViewById(R.id.x_list_view);
        ImageButton returnTop = (ImageButton)fragmentMainLayout.findViewById(R.id.single_column_return_top);
        singleColumnList.setReturnTopView(returnTop);

        // The header is inflated without a parent and added to the list, so it scrolls with the
        // goods. It also takes the list's first position, which the item click listener in
        // onViewCreated skips.
        fragmentMainTopView = LayoutInflater.from(getmContext()).inflate(R.layout.fragment_main_top,null);
        singleColumnList.addHeaderView(fragmentMainTopView);

        if(hasScrollImage){
            topImageScroll = (ImageScrollLayout)fragmentMainTopView.findViewById(R.id.fragment_main_imagescroll);
            topImageScroll.setVisibility(View.VISIBLE);
            // Example: a 1920-pixel-high screen gives 480 + 20 = 500 pixels. A 640-pixel screen
            // gives 160 + 20 = 180, which the check below raises to the 200-pixel minimum.
            height = ScreenUtil.getScreenHeight(getActivity()) / 4;
            height += 20;
            LogUtils.d("scroll image height: " + height);
            if (height < 200) {
                height = 200;
            }
            topImageScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height));
        }else{
            topImageScroll.setVisibility(View.GONE);
        }

        discountLayout = (LinearLayout)fragmentMainTopView.findViewById(R.id.fragment_main_discount_ll);
        discountShowAll = (TextView)fragmentMainTopView.findViewById(R.id.fragment_main_discount_show_all);
        setTextViewFont(R.id.fragment_main_discount_title);
        setTextViewFont(R.id.fragment_main_discount_show_all);
        discountListView = (TwoWayView)fragmentMainTopView.findViewById(R.id.fragment_main_discount_list);
        if(hasDiscount){
            discountItemAdapter = new DiscountItemAdapter(getmContext());
            discountListView.setAdapter(discountItemAdapter);
            // Discounts are requested here during view setup, unlike banners and recommendations,
            // which onCreateView requests.
            requestDiscountData();
        }else{
            discountLayout.setVisibility(View.GONE);
        }

        discountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Goods goods = (Goods) parent.getAdapter().getItem(position);
                // An id of -1 marks the placeholder item that requestDiscountData appends at the
                // end of the strip. Tapping it opens the full discount list instead of a goods
                // detail page.
                if(goods.getId() != -1){
                    Intent intent = new Intent();
                    intent.setClass(getmContext(), GoodsDetailActivity.class);
                    intent.putExtra("detailStartFrom", AppConstants.DetailStartFrom.DISCOUNT_RECOMMEND);
                    intent.putExtra("detailStartGoods",goods);
                    startActivity(intent);
                }else{
                    openAllDiscount();
                }
            }
        });

        discountShowAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAllDiscount();
            }
        });

        hotCategoryLayout = (LinearLayout)fragmentMainTopView.findViewById(R.id.fragment_main_hot_category_ll);
        setTextViewFont(R.id.fragment_main_hot_category_title);
        if(hasHotCategory){
            hotCategoryGridView = (GridView)fragmentMainTopView.findViewById(R.id.fragment_main_hot_category_gridview);
            hotCategoryAdapter = new HotCategoryAdapter(getmContext());
            hotCategoryGridView.setAdapter(hotCategoryAdapter);
            requestHotCategoryData();
        }else{
            hotCategoryLayout.setVisibility(View.GONE);
        }

        setTextViewFont(R.id.fragment_main_select_list_title);
        goodsSingleColumnAdapter = new GoodsSingleColumnAdapter(getmContext());
        singleColumnList.setAdapter(goodsSingleColumnAdapter);
        singleColumnList.setPullRefreshEnable(true);
        singleColumnList.setDataError("加载中...");
        // Registers this fragment for the list's pull-to-refresh and load-more callbacks,
        // onRefresh and onLoadMore.
        singleColumnList.setXListViewListener(this);
    }

    /**
     * Looks the id up in fragmentMainTopView, so it only works for text views that belong to the
     * header layout.
     */
    private void setTextViewFont(int textViewId){
        TextView tv = (TextView)fragmentMainTopView.findViewById(textViewId);
        AppConfig.getInstance().setYouyuanFont(tv);
    }

    /**
     * Opens SingleColumnActivity with a title and the discount endpoint, so the full discount list
     * loads there. The strip's placeholder item and the show-all text both lead here.
     */
    private void openAllDiscount(){
        Intent intent = new Intent();
        intent.setClass(getActivity(), SingleColumnActivity.class);
        intent.putExtra("title","超低折扣");
        intent.putExtra("url", "http://api.store.example/v2/discount");
        startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        LogUtils.d("[StartOrder] SingleColumnFragment->onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // These listeners are attached here rather than in initViews. They run each time a view is
        // created, including when the cached view tree is returned again.
        singleColumnList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is treated as the header and ignored. The item is read through the
                // adapter given to the listener, so the position counts header rows. A null item,
                // for a row with no goods behind it, is also ignored.
                if (i != 0) {
                    Goods goods = (Goods) adapterView.getAdapter().getItem(i);
                    if (goods == null) {
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setClass(getmContext(), GoodsDetailActivity.class);
                    intent.putExtra("detailStartFrom", AppConstants.DetailStartFrom.RECOMMEND);
                    intent.putExtra("detailStartGoods", goods);
                    startActivity(intent);
                }
            }
        });

        hotCategoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.d("click item" + position);
                Category category = (Category)parent.getAdapter().getItem(position);
                // A category tap is not handled here. It is posted on the default EventBus as a
                // ClickCategoryEvent carrying the category's short code, for whichever subscriber
                // handles navigation.
                EventBus.getDefault().post(new ClickCategoryEvent(category.categoryShort));
            }
        });
    }

    /**
     * Fetches the carousel banners and hands the parsed list to updateImgs. Parse errors are only
     * logged and network failures are ignored, so the carousel keeps whatever it showed before.
     */
    private void requestTopData() {
        HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                try {
                    LogUtils.d(responseInfo.result);
                    JsonResult jResult = new JsonResult(responseInfo.result);
                    List<Banner> tmpList = Banner.parseList(jResult.getResultArray());
                    updateImgs(tmpList);
                } catch (AppException ex) {
                    LogUtils.e(ex.toString());
                    ex.printStackTrace();
                }

            }

            @Override
            public void onFailure(WHttpException error, String msg) {

            }
        };
        ApiClient.getResultByUrl(getAppContext(), callBack, "http://api.store.example/v2/scrollimages",
                                    isRefresh);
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
                    // The page number the server reports replaces the local counter, so the next
                    // onLoadMore continues from it.
                    pageNo = jResult.getPage();
                    LogUtils.d("load data size: " + tmpList.size());

                    // On a first load or refresh, the list is replaced and isRefresh is cleared,
                    // so later load-more responses append instead.
                    if (isRefresh) {
                        singleColumnList.stopRefresh();
                        isRefresh = false;
                        goodsSingleColumnAdapter.clearData(tmpList);
                    } else {
                        singleColumnList.stopLoadMore();
                        goodsSingleColumnAdapter.addData(tmpList);
                    }
                    // An empty page means there is nothing further to load, so pull-to-load-more
                    // is turned off until a non-empty response or a refresh turns it back on.
                    if (tmpList.size() == 0) {
                        singleColumnList.setPullLoadEnable(false);
                    } else {
                        singleColumnList.setPullLoadEnable(true);
                    }


                } catch (AppException ex) {
                    LogUtils.e(ex.toString());
                    ex.printStackTrace();
                    // A parse failure is handled the same way as a network failure, so the list's
                    // loading indicator still stops.
                    onLoadFailed();
                }

            }

            @Override
            public void onFailure(WHttpException error, String msg) {
                onLoadFailed();
            }
        };
        ApiClient.getGoodsListByUrl(getAppContext(), callBack, "http://api.store.example/v2/recommend",
                pageNo, isRefresh);
    }

    /**
     * Ends whichever loading indicator is active. On a failed load-more, pageNo is stepped back so
     * the next attempt asks for the same page again. Example: the page is 2, onLoadMore sets it to
     * 3, the request fails and it returns to 2, then a retry requests 3 again.
     */
    private void onLoadFailed() {
        if (isRefresh) {
            singleColumnList.stopRefresh();
        } else {
            singleColumnList.stopLoadMore();
            pageNo--;
        }
    }

    private void requestDiscountData() {
        HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                try {
                    LogUtils.d(responseInfo.result);
                    JsonResult jResult = new JsonResult(responseInfo.result);
                    List<Goods> tmpList = Goods.parseSimpleList(jResult.getResultArray());
                    LogUtils.d("load data size: " + tmpList.size());
                    // A goods item with id -1 is added after the real discounts so the strip ends
                    // with an entry that the click listener turns into show all.
                    Goods lastPosGoods = new Goods();
                    lastPosGoods.setId(-1);
                    tmpList.add(lastPosGoods);
                    discountItemAdapter.clearData(tmpList);
                } catch (AppException ex) {
                    LogUtils.e(ex.toString());
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(WHttpException error, String msg) {

            }
        };
        // Only the first page of discounts is fetched for the strip; the full list is reached
        // through openAllDiscount.
        ApiClient.getGoodsListByUrl(getAppContext(), callBack, "http://api.store.example/v2/discount",
                                1,isRefresh);
    }

    private void requestHotCategoryData() {
        // The item height is read before the request is sent and captured as final so the callback
        // can use it.
        final float singleItemHeight = getResources().getDimension(R.dimen.fragment_main_hot_category_item_height);
        HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                try {
                    LogUtils.d(responseInfo.result);
                    JsonResult jResult = new JsonResult(responseInfo.result);
                    hotCategories = Category.parseList(jResult.getResultArray());
                    // The grid shows two columns, so rows = ceil(count / 2), and the height is
                    // rows times the item height truncated to an int. Example: 5 categories with a
                    // 90.5-pixel item give 3 × 90 = 270 pixels. Setting an explicit height lets
                    // the whole grid show inside the list header.
                    int viewHeight = (int) Math.ceil(hotCategories.size() / 2.0) * (int) singleItemHeight;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight);
                    hotCategoryGridView.setLayoutParams(params);
                    hotCategoryAdapter.clearAddData(hotCategories);
                } catch (AppException ex) {
                    LogUtils.e(ex.toString());
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(WHttpException error, String msg) {

            }
        };
        ApiClient.getResultByUrl(getAppContext(), callBack, "http://api.store.example/v2/category/hots",
                                isRefresh);
    }

    /**
     * Asks the server whether an update exists, passing true as the refresh flag regardless of
     * isRefresh. A response that is not valid JSON is printed and dropped, and a network failure
     * is only logged.
     */
    private void checkUpdate(){
        HttpRequestCallBack<String> cb = new HttpRequestCallBack<String>(){
            @Override
            public void onFailure(WHttpException error, String msg) {
                super.onFailure(error, msg);
                LogUtils.e("[update-test] " + msg);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                LogUtils.d("[update-info] " + responseInfo.result);

                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    UpdateInfo updateInfo = UpdateInfo.parse(jsonObject);
                    showUpdateDialog(updateInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        ApiClient.getResultByUrl(getAppContext(), cb, "http://api.store.example/v2/alpha/check", true);
    }

    private void showUpdateDialog(final UpdateInfo updateInfo){
        // A dialog appears only when the parsed info says an update exists. The positive button
        // opens the download address with ACTION_VIEW, and the negative button has no listener, so
        // it just closes the dialog.
        if(updateInfo.isUpdate){

            AlertDialog.Builder builder = new AlertDialog.Builder(getmContext());
            builder.setTitle(updateInfo.title);
            builder.setMessage(updateInfo.content);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(updateInfo.downurl));
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("取消", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
    @Override
    public void onResume() {
        // A non-null adapter shows that initViews has run and the views exist. The carousel timer
        // is started only for a tab of type RECOMMEND.
        if(goodsSingleColumnAdapter!=null&&tabInfo.getTabType() == TabType.RECOMMEND){
            topImageScroll.startTime();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        // Stops the carousel's timer when the fragment is no longer visible, if the carousel is in
        // use.
        if(goodsSingleColumnAdapter!=null&&hasScrollImage){
            topImageScroll.stopTime();
        }
        super.onStop();
    }

    private  void updateImgs(List<Banner> goodsList){
        // For a non-empty list, the computed height is set again before the data, because an
        // earlier empty response may have collapsed the carousel to zero. A null or empty list
        // hides the carousel and gives it zero height.
        if(goodsList!=null&&goodsList.size()>0){
            topImageScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            topImageScroll.setData(goodsList);
        }else{
            topImageScroll.setVisibility(View.GONE);
            topImageScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        }
    }

    @Override
    public void onRefresh() {
        // Resets paging and disables load-more while the refresh runs; the recommendation response
        // re-enables it if that page is not empty. Every enabled header section is requested again
        // along with the first page of goods.
        pageNo = 1;
        isRefresh = true;
        singleColumnList.setPullLoadEnable(false);
        if(hasScrollImage){
            requestTopData();
        }
        if(hasDiscount){
            requestDiscountData();
        }
        if(hasHotCategory){
            requestHotCategoryData();
        }
        requestData();
    }

    @Override
    public void onLoadMore() {
        // Moves to the next page and marks the request as a load-more, so the response is
        // appended. If the request fails, onLoadFailed undoes this increment.
        pageNo++;
        isRefresh = false;
        requestData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
