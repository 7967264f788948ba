/*
 * Builds a tabbed home screen from a list of channels. It reads the saved channels from a local
 * database, or falls back to two built-in ones, and turns each channel into a child page chosen by
 * its flag. The pages are bound to a ViewPager with a scrolling tab strip. After inflating its
 * view it posts a request for the current channel list; a successful reply that differs from the
 * stored rows replaces the table and rebuilds the pages. onCreate opens the shared dbUtils handle
 * that both the read and write paths use, so it must run before onCreateView.
 */
package com.eltevio.seldefen.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragment;
import com.eltevio.seldefen.adapter.DragAdapter;
import com.eltevio.seldefen.adapter.HotFragmentAdapter;
import com.eltevio.seldefen.entity.NaviEntity;
import com.eltevio.seldefen.entity.ScrollTabsEntity;
import com.eltevio.seldefen.entity.api.NaviApi;
import com.eltevio.seldefen.fragment.hot.HotFragment;
import com.eltevio.seldefen.fragment.hot.VoiceFragment;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.db.DbUtils;
import com.ixmerel.tools.exception.DbException;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.ScrollingTabs;
import com.ixmerel.tools.widget.draggridview.DragGridView;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页
 */

public class HomeFragment extends BaseFragment {
    /**
     * Inflated in onCreateView; initViews looks up the tab strip and pager inside it, so it must
     * be set before initTabInfos runs.
     */
    private LinearLayout root;
    private ViewPager viewPager;
    private HotFragmentAdapter hotFA;
    /**
     * One page per displayed channel, in tab order; cleared and refilled on every initTabInfos
     * call, and indexed by the adapter, the tab labels and itemClick.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    private ScrollingTabs scrollingTabs;
    /**
     * Stored or default channel rows; it can hold more entries than fragmentList because flags
     * "2", "0", "-1" and null produce no page.
     */
    private List<ScrollTabsEntity> tabsList;
    /**
     * Overwritten with tabsList.size() in initTabInfos before it is used as a loop bound.
     */
    private int tabsNum = 8;
    /**
     * Separate list refilled from tabsList each time initPopupWindow runs and handed to
     * DragAdapter.
     */
    private List<ScrollTabsEntity> tempList = new ArrayList<>();
    private DbUtils dbUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the database named by the ibg_kind string at version 1; the upgrade listener only
        // logs the old, new and preference-stored versions.
        dbUtils = DbUtils.create(getmContext(), getmContext().getString(R.string.ibg_kind), 1, new DbUtils.DbUpgradeListener() {
            @Override
            public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
                LogUtils.e("-->--> oldVer:" + oldVersion + "ne" + "" +
                        "wVer:" + newVersion + "ver:" + SharedPrefUtils.getInstance().getsIbgVer());
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = (LinearLayout) inflater.inflate(R.layout.fragment_home, container, false);
        // Local channels are shown first so pages appear without waiting for the network;
        // requestTabs may rebuild them later.
        initTabInfos();
        requestTabs();
        return root;
    }

    /**
     * 请求获取频道信息、更新频道导航
     */
    private void requestTabs() {
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        String s_ibg_kind = getString(R.string.ibg_kind);
        // The channel kind is sent as the POST body parameter s_ibg_kind.
        params.addBodyParameter("s_ibg_kind", s_ibg_kind);
        String url = UrlApi.getUrl(getmContext(), R.string.pindao_navigation_url);
        RequestCallBack<String> callBack = new OCRequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                LogUtils.e("-request tabs--" + responseInfo.result);
                // The whole reply is parsed into NaviApi, and the channel list is applied only
                // when isRet() is true.
                NaviApi api = gson.fromJson(responseInfo.result, NaviApi.class);
                if (api.isRet()) {
                    //更新频道导航
                    updateScrollTabs(api.getList());
                }
            }

            @Override
            public void onFailure(WHttpException e, String s) {
            }
        };

        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, callBack);
    }

    private void initTabInfos() {
        try {
            // Creating the table first lets findAll run on a first launch with an empty database.
            dbUtils.createTableIfNotExist(ScrollTabsEntity.class);
            tabsList = dbUtils.findAll(ScrollTabsEntity.class);

        } catch (DbException e) {
            LogUtils.e(e.getMessage(), e);
        }
        // A null list (for example after a DbException) or an empty one gets two in-memory
        // channels with flags "1" and "21975"; these are not saved to the table.
        if (tabsList == null || tabsList.size() <= 0) {
            tabsList = new ArrayList<>();
            String flag[] = {"1", "21975"};
            String cls_name[] = {"热点", "打折信息"};
            for (int i = 0; i < flag.length; i++) {
                ScrollTabsEntity en = new ScrollTabsEntity();
                en.setFlag(flag[i]);
                en.setTab_name(cls_name[i]);
                tabsList.add(en);
            }
        }
        LogUtils.e(tabsList.size() + "-------------tabs------------------");
        tabsNum = tabsList.size();
        fragmentList.clear();
        for (int i = 0; i < tabsNum; i++) {
            Bundle bundle = new Bundle();
            String tabname = tabsList.get(i).getTab_name();
            bundle.putString("tab_name", tabname);
            String flagStr = tabsList.get(i).getFlag();
            bundle.putString("tab_flag", flagStr);
            // Flag "1" maps to HotFragment, "3" to VoiceFragment, "2"/"0"/"-1" to no page, and
            // anything else to CommPostsFragment with kind_id set to the flag. For example, the
            // defaults "1" and "21975" give HotFragment at index 0 and CommPostsFragment with
            // kind_id "21975" at index 1.
            if (flagStr != null) {
                LogUtils.e("startFragment: " + flagStr);
                if (flagStr.equals("1")) {
                    BaseFragment hotFragment = new HotFragment();
                    hotFragment.setArguments(bundle);
                    fragmentList.add(hotFragment);
                } else if (flagStr.equals("3")) {
                    BaseFragment comFragment = new VoiceFragment();
                    comFragment.setArguments(bundle);
                    fragmentList.add(comFragment);
                } else if (flagStr.equals("2") || flagStr.equals("0") || flagStr.equals("-1")) {
                    // 2、0、-1 频道忽略
                } else {
                    BaseFragment comFragment = new CommPostsFragment();
                    bundle.putString("kind_id", tabsList.get(i).getFlag());
                    comFragment.setArguments(bundle);
                    fragmentList.add(comFragment);
                }
            }
        }
        initViews();
    }

    private void initViews() {
        scrollingTabs = (ScrollingTabs) root.findViewById(R.id.scrolling_tabs);
        viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        // The adapter is created once and reused; later rebuilds only swap its fragment list and
        // reattach it to the pager.
        if (hotFA == null) {
            hotFA = new HotFragmentAdapter(getChildFragmentManager());
        }
        hotFA.setFragments(fragmentList);
        viewPager.setAdapter(hotFA);
        viewPager.setOffscreenPageLimit(1);    //加载多少页内容
        scrollingTabs.setPageSelectedListener(new ScrollingTabs.PageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
            }
        });
        // The pager gets its adapter before the tab strip is attached to it, so the strip can read
        // the page count.
        scrollingTabs.setViewPager(viewPager);
        scrollingTabs.setTabAdapter(new ScrollingTabs.TabAdapter() {
            @Override
            public View getView(int position) {
                View tab = LayoutInflater.from(getmContext()).inflate(R.layout.fragment_hot_main_tab, null);
                TextView tv = (TextView) tab.findViewById(R.id.tv_tabs);
                // Guards against the tab strip asking for more positions than there are pages.
                // The label comes from the page's own arguments so skipped tabs do not shift it.
                if (position < fragmentList.size()) {
                    String tagName = fragmentList.get(position).getArguments().getString("tab_name");
                    LogUtils.e("TagName: " + tagName);
                    // The channel labelled "热点" is displayed as "精选"; every other label is shown
                    // unchanged.
                    if (tagName.equalsIgnoreCase("热点")) {    //将“热点”改为“精选”
                        tagName = "精选";
                    }
                    tv.setText("" + tagName);
                }
                return tab;
            }

            @Override
            public View getSeparator() {
                return null;
            }

            @Override
            public void onTabSelected(int position, ViewGroup viewGroup) {
                // A selected tab gets white text and shows its icon.
                TextView tv = (TextView) viewGroup.getChildAt(position).findViewById(R.id.tv_tabs);
                tv.setTextColor(getResources().getColor(R.color.white));
                ImageView iv = (ImageView) viewGroup.getChildAt(position).findViewById(R.id.iv_tabs);
                iv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTabUnSelected(int position, ViewGroup viewGroup) {
                // An unselected tab turns gray and hides its icon with INVISIBLE, which keeps the
                // icon's space so tab widths do not change.
                TextView tv = (TextView) viewGroup.getChildAt(position).findViewById(R.id.tv_tabs);
                tv.setTextColor(getResources().getColor(R.color.hot_nav_gray));
                ImageView iv = (ImageView) viewGroup.getChildAt(position).findViewById(R.id.iv_tabs);
                iv.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void initPopupWindow() {
        // The grid is taken from the popup layout and needs a 500 ms press before dragging starts.
        DragGridView mDragGridView = (DragGridView) LayoutInflater.from(getmContext()).inflate(R.layout.home_popupwindow_layout, null).findViewById(R.id.dragGridView);
        mDragGridView.setDragResponseMS(500l);
        tempList.clear();
        tempList.addAll(tabsList);
        DragAdapter mDragAdapter = new DragAdapter(getmContext(), tempList, this, mDragGridView);
        mDragGridView.setAdapter(mDragAdapter);
    }

    /**
     * Flags are compared with equals against each page's tab_flag argument; if no page matches,
     * the current page stays.
     */
    public void itemClick(String tab_flag) {
        // The first page whose tab has a matching flag is shown; skipped tabs have no page.
        for (int i = 0; i < fragmentList.size(); i++) {
            if (fragmentList.get(i).getArguments().getString("tab_flag").equals(tab_flag)) {
                viewPager.setCurrentItem(i);
                break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Compares the server list with the stored rows position by position. A change is found if the
     * sizes differ or any pair differs in kind_id versus flag or kind versus tab_name. For
     * example, a server list [("1","A"),("5","B")] against stored [("1","A")] is a change by size
     * alone, and the same entries in another order also count as a change.
     */
    private void updateScrollTabs(List<NaviEntity> kinfines) {
        try {
            dbUtils.createTableIfNotExist(ScrollTabsEntity.class);
            // This local list shadows the field; the field is refreshed only by the initTabInfos
            // call below.
            List<ScrollTabsEntity> tabsList = dbUtils.findAll(ScrollTabsEntity.class);
            boolean isChange = false;
            if (kinfines.size() != tabsList.size()) {
                isChange = true;
            } else {
                for (int i = 0; i < kinfines.size(); i++) {
                    if (!kinfines.get(i).getKind_id().equals(tabsList.get(i).getFlag()) || !kinfines.get(i).getKind().equals(tabsList.get(i).getTab_name())) {
                        isChange = true;
                    }
                }
            }
            if (isChange) {
                // All rows are removed first so the table ends up holding exactly the server list
                // in server order.
                dbUtils.deleteAll(ScrollTabsEntity.class);
                for (int i = 0; i < kinfines.size(); i++) {
                    ScrollTabsEntity tab = new ScrollTabsEntity();
                    tab.setFlag(kinfines.get(i).getKind_id());
                    tab.setTab_name(kinfines.get(i).getKind());
                    dbUtils.saveOrUpdate(tab);
                }
                // Re-reads the table and rebuilds fragmentList, the adapter contents and the tabs
                // from the new rows.
                initTabInfos();
            }
        } catch (DbException e) {
            // A DbException stops the update at the failing step and skips initTabInfos, so the
            // pages already shown stay as they are.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
