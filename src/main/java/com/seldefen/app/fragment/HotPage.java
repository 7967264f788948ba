/*
 * Builds a tabbed screen from a TabInfo list. It starts from the config list and replaces it with
 * a server list only when the two differ. onCreateView calls initTabInfos before requestTabs, and
 * that order matters: the response handler compares against tabInfoList, which initTabInfos fills.
 * Each rebuild runs initTabInfos and then initViews, which hands the fragment list to a pager
 * adapter and ties ScrollingTabs to the pager. While the page is started it is registered on the
 * default EventBus and switches to the tab whose category matches a ClickCategoryEvent.
 */
package com.seldefen.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldefen.app.AppConfig;
import com.seldefen.app.AppException;
import com.seldefen.app.adapter.HotPageAdapter;
import com.seldefen.app.api.ApiClient;
import com.seldefen.app.api.HttpRequestCallBack;
import com.seldefen.app.base.BaseFragment;
import com.seldefen.app.base.BasePage;
import com.seldefen.app.bean.JsonResult;
import com.seldefen.app.bean.TabInfo;
import com.seldefen.app.enums.TabType;
import com.seldefen.app.event.ClickCategoryEvent;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.ScrollingTabs;

import de.greenrobot.event.EventBus;

import selnotia.seldefen.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 热门页面, 顶部为分类Tab
 */
public class HotPage extends BasePage {

    private LinearLayout hotPageLayout;
    private ScrollingTabs scrollingTabs;
    private ViewPager tabViewPager;
    /**
     * Created on the first initViews and reused on later rebuilds, receiving the new fragment list
     * each time.
     */
    private HotPageAdapter hotPageAdapter;

    // 从服务器获取到的分类, 用于动态生成顶部的Tab
    private List<TabInfo> tabInfoList ;
    // 分类对应的Fragment, 用于动态生成顶部Tab的Fragment.
    private List<Fragment> tabFragmentList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d("[StartOrder] HotPage->OnCreate");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtils.d("[StartOrder] HotPage->onCreateView");
        this.hotPageLayout = (LinearLayout) inflater.inflate(R.layout.page_hot, container, false);
        initTabInfos();
        requestTabs();
        return hotPageLayout;
    }

    private void requestTabs() {
        HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);

                // On a parse failure the error is logged and the current tabs stay as they are.
                try {
                    JsonResult jResult = new JsonResult(responseInfo.result);
                    List<TabInfo> tmpList = TabInfo.parseList(jResult.getResultArray());
                    // The server list is sorted by TabInfo's natural ordering before it is
                    // compared and stored.
                    Collections.sort(tmpList);
                    boolean isChanged = false;
                    // 长度相同再比较详情
                    if (tabInfoList.size() == tmpList.size()) {
                        // Example: five old tabs and five new ones that differ only at index 2 set
                        // isChanged at that index and stop; four old tabs against five new ones
                        // skip this loop entirely.
                        for (int i = 0; i < tabInfoList.size(); i++) {
                            if (!tabInfoList.get(i).equals(tmpList.get(i))) {
                                isChanged = true;
                                break;
                            }
                        }
                    } else {
                        isChanged = true;
                    }
                    // Tab发生变化, 重新初始化Tab.
                    if (isChanged) {
                        LogUtils.i(String.format("hot taginfo changed old-size=%d, new-size=%d",tabInfoList.size(), tmpList.size()));
                        // Replacing the list before initTabInfos means a non-empty server list is
                        // used instead of the config fallback.
                        tabInfoList = tmpList;
                        initTabInfos();
                    }
                } catch (AppException e) {
                    LogUtils.e(e.toString());
                    e.printStackTrace();
                }
            }

            // Failures are ignored, so the tabs built from the config or from an earlier response
            // remain.
            @Override
            public void onFailure(WHttpException error, String msg) {

            }
        };
        ApiClient.getResultByUrl(getAppContext(), callBack, "http://api.store.example/v2/tabs", false);
    }

    private void initTabInfos() {
        LogUtils.d("[StartOrder] HotPage->initTabInfos");
        // Tab列表为空时, 使用配置中的Tab列表
        if (tabInfoList == null || tabInfoList.size() <= 0) {
            // If the server returns an empty list while the current one is not empty, the empty
            // list is stored as a change and then replaced here by the config list again.
            tabInfoList = AppConfig.getInstance().getTabInfoList();
        }
        LogUtils.i("Tab Size: " + tabInfoList.size());
        // Clearing first keeps fragments from piling up across rebuilds; each tab then gets a
        // fragment that carries its TabInfo under the "tabInfo" argument key.
        this.tabFragmentList.clear();
        for (TabInfo tab : tabInfoList) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("tabInfo", tab);
            LogUtils.d("" + tab.getTabType().name());
            switch (tab.getTabType()) {
                case RECOMMEND:
                    BaseFragment mainFragment = new MainFragment();
                    mainFragment.setArguments(bundle);
                    this.tabFragmentList.add(mainFragment);
                    break;
                case GOODS_CATEGORY:
                    BaseFragment singleFragment = new SingleColumnFragment();
                    singleFragment.setArguments(bundle);
                    this.tabFragmentList.add(singleFragment);
                    break;
                // PROMOTION adds no fragment, so each such tab makes the fragment indexes fall one
                // behind the tabInfoList indexes.
                case PROMOTION:
                    // 活动Tab暂未实现
                    break;
                default:
                    LogUtils.e("tab " + tab.getTabName() + " is not implement");
                    break;
            }
        }
        // The views are rebuilt only after the fragment list is complete, so the pager adapter
        // receives the full list.
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so category clicks switch tabs only while the
        // page is started; EventBus delivers onEventMainThread on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    /**
     * 根据分类名找到对应的分类Tab, 然后切换到该Tab
     */
    public void onEventMainThread(ClickCategoryEvent clickCategoryEvent) {
        LogUtils.d("onEventMainThread");
        // The pager position counts only tabs that have a fragment. With no match, the current tab is kept.
        int pos = 0;
        // Example: for tabs RECOMMEND, PROMOTION, category a and category b, an event for b moves
        // pos to 1 after RECOMMEND, leaves it at 1 for PROMOTION and raises it to 2 after a.
        // Matching b then selects pager item 2, the third fragment.
        for(int i = 0; i < tabInfoList.size(); i++) {
            TabInfo tabInfo = tabInfoList.get(i);
            if (tabInfo.getTabType() == TabType.GOODS_CATEGORY) {
                Map extraInfo = tabInfo.getExtraInfo();
                // Only GOODS_CATEGORY tabs whose extra info holds a categoryShort entry are
                // compared, by equality with the event's category name.
                if (extraInfo != null && extraInfo.containsKey("categoryShort")) {
                    String cateName = (String) extraInfo.get("categoryShort");
                    if (cateName.equals(clickCategoryEvent.cateName)) {
                        tabViewPager.setCurrentItem(pos);
                        return;
                    }
                }
                pos++;
            } else if (tabInfo.getTabType() == TabType.RECOMMEND) {
                pos++;
            }
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Reflectively sets the support Fragment's private mChildFragmentManager field to null
            // on detach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // Either reflective failure, including a missing field, is rethrown unchecked, so the
            // detach fails instead of continuing silently.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void initViews() {
        LogUtils.d("[StartOrder] HotPage->initViews");
        this.scrollingTabs = (ScrollingTabs) hotPageLayout.findViewById(R.id.scrolling_tabs);
        this.tabViewPager = (ViewPager) hotPageLayout.findViewById(R.id.tab_view_pager);

        //1 设置适配器
        if (this.hotPageAdapter == null) {
            // Built on the child fragment manager, so the tab fragments are children of this page.
            this.hotPageAdapter = new HotPageAdapter(getChildFragmentManager());
        }
        // Each rebuild passes the freshly built fragment list to the same adapter and sets it on
        // the pager again.
        this.hotPageAdapter.setFragments(this.tabFragmentList);
        tabViewPager.setAdapter(this.hotPageAdapter);
        // Keeps one page on each side of the current tab alive in the pager.
        tabViewPager.setOffscreenPageLimit(1);
        //2 设置切换事件监听器
        this.scrollingTabs.setPageSelectedListener(new ScrollingTabs.PageSelectedListener() {
            @Override
            public void onPageSelected(int position) {

            }
        });
        //3 将ViewPager传递给ScrollingTabs设置切换主体
        this.scrollingTabs.setViewPager(tabViewPager);
        ScrollingTabs.TabAdapter tabAdapter = new ScrollingTabs.TabAdapter()  {
            @Override
            public View getView(int position) {
                View view = LayoutInflater.from(getmContext()).inflate(R.layout.tab_main_fragment, null);
                TextView tv = (TextView) view.findViewById(R.id.tv_tabs);
                // Labels are taken from tabInfoList by position; a position past its end yields a
                // tab with no text set.
                if (position < tabInfoList.size()) {
                    TabInfo tabInfo = tabInfoList.get(position);
                    LogUtils.d("TagName: " + tabInfo.getTabName());
                    String tagName = tabInfo.getTabName();
                    tv.setText(tagName);
                    AppConfig.getInstance().setYouyuanFont(tv);
                }
                return view;
            }

            @Override
            public View getSeparator() {
                return null;
            }

            @Override
            public void onTabSelected(int position, ViewGroup tabView) {
                // A selected tab is shown by the label colour and the background of the
                // choosed_sign view in the tab at this position; onTabUnSelected restores the
                // normal text colour and a transparent mark.
                TextView tv = (TextView) tabView.getChildAt(position).findViewById(R.id.tv_tabs);
                tv.setTextColor(getResources().getColor(R.color.tab_text_chosed_color));
                View choosedSign = tabView.getChildAt(position).findViewById(R.id.choosed_sign);
                choosedSign.setBackgroundColor(getResources().getColor(R.color.tab_choosed_below_color));
            }

            @Override
            public void onTabUnSelected(int position, ViewGroup tabView) {
                TextView tv = (TextView) tabView.getChildAt(position).findViewById(R.id.tv_tabs);
                tv.setTextColor(getResources().getColor(R.color.tab_text_color));
                View choosedSign = tabView.getChildAt(position).findViewById(R.id.choosed_sign);
                choosedSign.setBackgroundColor(getResources().getColor(R.color.transparent));
            }
        };
        //4 设置Tab适配器
        this.scrollingTabs.setTabAdapter(tabAdapter);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
