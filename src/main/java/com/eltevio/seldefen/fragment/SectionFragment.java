/*
 * Shows the user's followed channels in a list and keeps them in sync between a per-user local
 * database, a per-user SharedPreferences file and the server. Once the view exists, it fetches app
 * settings to toggle the adapter's center layout and replaces the native channel table. It then
 * shows the stored channel rows and either downloads the cloud list, when no upload is pending, or
 * uploads the pending list and fetches channel news. The prefs key "ver" holds the last server
 * list version, and "temp" holds the JSON list waiting for upload. EventBus events and "com.msg"
 * broadcasts, registered in onCreate and released in onDestroy, trigger reloads, caching and
 * uploads.
 */
package com.eltevio.seldefen.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragment;
import com.eltevio.seldefen.adapter.SectionAdapter;
import com.eltevio.seldefen.entity.AppSettingsEntity;
import com.eltevio.seldefen.entity.CloudPinDaoInfo;
import com.eltevio.seldefen.entity.NativePindaoInfo;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.eltevio.seldefen.entity.api.CloudPinDaoApi;
import com.eltevio.seldefen.entity.api.GetAppSettingsApi;
import com.eltevio.seldefen.entity.api.NativePinDaoListApi;
import com.eltevio.seldefen.entity.api.SectionNewsApi;
import com.eltevio.seldefen.entity.event.PindaoListEvent;
import com.eltevio.seldefen.util.DBManager;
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
import com.ixmerel.tools.widget.listview.XListView;

import de.greenrobot.event.EventBus;

import selnotia.seldefen.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社群
 */

public class SectionFragment extends BaseFragment {
    /**
     * Pull-refresh, load-more and scrolling are switched off in initViews, so the content changes
     * only through sectionAdapter calls.
     */
    private XListView xListView;

    /**
     * Created in initViews, which runs in onCreateView before onViewCreated, so the settings and
     * data callbacks always find it set.
     */
    private SectionAdapter sectionAdapter;

    /**
     * Per-user prefs file named by the udid, assigned in initData; it is null before that, which
     * is why saveFollowList and saveFollowListToNet check it.
     */
    private SharedPreferences sp;

    private LinearLayout root;

    /**
     * Opened by initDb for the current udid and opened again on a "pin_dao_refresh" event.
     */
    private DbUtils dbUtils;

    public MessageReceiver mMessageReceiver;
    /**
     * Defaults to true and is overwritten first from the cached isOpenLife value, then from the
     * server settings.
     */
    boolean isShowCenter = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events reach the fragment for its
        // whole life, not only while its view exists.
        EventBus.getDefault().register(this);
        registerMessageReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The database is opened before the views are built, so initData in onViewCreated can read
        // it straight away.
        root = (LinearLayout) inflater.inflate(R.layout.fragment_section, container, false);
        initDb();
        initViews();
        return root;
    }

    private void initViews() {
        xListView = (XListView) root.findViewById(R.id.section_list_view);
        xListView.setPullLoadEnable(false);
        xListView.setPullRefreshEnable(false);
        xListView.setEnableScroll(false);

        // Inflated without a parent; its button is passed to the adapter, which gets no other
        // reference to the footer.
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_section_footer, null);
        View footerBtn = footerView.findViewById(R.id.section_channel_footer_btn);
        xListView.addFooterView(footerView);
        sectionAdapter = new SectionAdapter(this, getActivity(), footerBtn);
        xListView.setAdapter(sectionAdapter);
        xListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Only the start of a finger-driven scroll calls showDeleView; flings and the idle
                // state do nothing.
                if (i == SCROLL_STATE_TOUCH_SCROLL) {
                    sectionAdapter.showDeleView();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {

            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Settings come first so the center-layout flag reaches the adapter from cache before any
        // list data arrives; both requests run asynchronously.
        getAppSettings();
        initData();
    }


    private void initDb() {
        dbUtils = DBManager.createDb(getmContext(), SharedPrefUtils.getInstance().getsUdid());
    }

    private void getAppSettings() {
        // A null cached isOpenLife means show the center layout, and any stored value hides it;
        // this applies at once so the UI does not wait for the network.
        if (SharedPrefUtils.getInstance().getIsOpenLife() == null) {
            isShowCenter = true;
        } else {
            isShowCenter = false;
        }
        showCenterLL(isShowCenter);
        OCHttpUtils httpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        String app_kind = getString(R.string.ibg_kind);
        // Parameters are passed as alternating name/value pairs: app_kind is the ibg_kind string
        // resource, and is_app is "yes".
        params.addBodyParameter("app_kind", app_kind, "is_app", "yes");
        String url = UrlApi.getUrl(getmContext(), R.string.get_app_settings_url);
        RequestCallBack<String> requestCallBack = new OCRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                GetAppSettingsApi getAppSettingsApi = gson.fromJson(responseInfo.result, GetAppSettingsApi.class);
                if (getAppSettingsApi.isRet()) {
                    if (getAppSettingsApi.getList() != null && getAppSettingsApi.getList().size() > 0) {
                        List<AppSettingsEntity> list = getAppSettingsApi.getList();
                        // Entries with neither channel key force isShowCenter to true and store
                        // "isOpenValidateCode", then the loop continues. The first entry whose key
                        // is isOpenSheQuPindao or isOpenLifePindao decides the flag and stops the
                        // loop. For example, [{key "a"}, {key "isOpenLifePindao", setting "1"}]
                        // yields true, then false, so the layout is hidden.
                        for (AppSettingsEntity entity : list) {
                            if(!entity.getKey().equals("isOpenSheQuPindao")&&!entity.getKey().equals("isOpenLifePindao")){
                                isShowCenter = true;
                                SharedPrefUtils.getInstance().putOpenCode("isOpenValidateCode");
                                continue;
                            }else{
                                if(entity.getSetting().equals("1")){
                                    isShowCenter = false;
                                }else{
                                    isShowCenter = true;
                                }
                                break;
                            }
                        }
                        // Applied only when ret is true and the list is non-empty; otherwise the
                        // cache-based value set above stays.
                        showCenterLL(isShowCenter);
                    }
                }
            }

            // A failure is ignored, leaving the cache-based visibility in place.
            @Override
            public void onFailure(WHttpException e, String s) {

            }
        };
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, requestCallBack);
    }

    private void showCenterLL(boolean isShowCenter) {
        sectionAdapter.setShowCenterLL(isShowCenter);
    }

    private void initData() {
        // Fires its own asynchronous request; its result goes to the NativePindaoInfo table and
        // does not affect the list shown here.
        UpdateNativePindao();

        sp = getActivity().getSharedPreferences(SharedPrefUtils.getInstance().getsUdid(), Context.MODE_PRIVATE);
        try {
            LogUtils.e("--------表：-------" + dbUtils.tableIsExist(PindaoInfo.class));
            // A missing channel table resets ver to 0 and clears temp, so requestData below runs
            // and asks with version 0.
            if (!dbUtils.tableIsExist(PindaoInfo.class)) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("ver", 0);
                editor.putString("temp", null);
                editor.commit();
            }
            // Shows whatever channels are stored locally right away, before any server answer.
            sectionAdapter.setData(dbUtils.findAll(PindaoInfo.class));
        } catch (DbException e) {
            e.printStackTrace();
        }
        //没有网络缓存，直接请求新的
        if (sp.getString("temp", null) == null) {
            requestData();
        } else {
            // getSectionNews runs here whatever the upload outcome, and a successful upload calls
            // it again from its own callback.
            saveFollowListToNet();
            getSectionNews();
        }
    }

    /**
     * 更新所有本地服务的频道
     */
    private void UpdateNativePindao() {
        OCHttpUtils httpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        String s_ibg_kind = getString(R.string.ibg_kind);
        params.addBodyParameter("s_ibg_kind", s_ibg_kind);

        String url = UrlApi.getUrl(getmContext(), R.string.pindao_init_tj_url);
        RequestCallBack<String> requestCallBack = new OCRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                LogUtils.e("-update native--" + responseInfo.result);
                NativePinDaoListApi data = gson.fromJson(responseInfo.result, NativePinDaoListApi.class);
                // A null body or list leaves the native table untouched.
                if (data == null || data.getList() == null) return;
                for (int i = 0; i < data.getList().size(); i++) {
                    // Any item whose kind is not "huashuo_pd" keeps its old kind as the title and
                    // gets kind "huashuo_pd". For example, kind "weather" becomes title "weather"
                    // with kind "huashuo_pd"; requestData and saveFollowList apply the same rule.
                    if (!data.getList().get(i).getKind().equals("huashuo_pd")) {
                        data.getList().get(i).setTitle(data.getList().get(i).getKind());
                        data.getList().get(i).setKind("huashuo_pd");
                    }
                }

                //清空本地原有的数据 添加所有本地服务频道
                try {
                    // The table is replaced as a whole, so if the save throws after the delete, it
                    // stays empty until the next successful run.
                    dbUtils.deleteAll(NativePindaoInfo.class);
                    dbUtils.saveOrUpdateAll(data.getList());
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(WHttpException e, String s) {
                LogUtils.e("-update native--" + s);
            }
        };
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, requestCallBack);
    }

    private void requestData() {
        OCHttpUtils httpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        String uid = SharedPrefUtils.getInstance().getsUdid();
        LogUtils.e("request ver:" + sp.getInt("ver", 0));
        // Sends the stored version, 0 when none is stored, next to the uid.
        params.addBodyParameter("uid", uid,
                "ver", sp.getInt("ver", 0));
        String url = UrlApi.getUrl(getmContext(), R.string.pindao_get_user_list_url);
        RequestCallBack<String> requestCallBack = new OCRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                LogUtils.e("云同步频道:" + responseInfo.result);
                CloudPinDaoApi data = gson.fromJson(responseInfo.result, CloudPinDaoApi.class);
                if (data.isRet()) {
                    SharedPreferences.Editor editor = sp.edit();
                    LogUtils.e("云同步频道网络 ver:" + data.getVer());
                    // The server version is stored before the list is examined, so it advances
                    // even when the list is empty or cannot be parsed.
                    editor.putInt("ver", data.getVer());
                    editor.commit();
                    // Here the list is a JSON string that is decoded a second time; if parsing
                    // fails, info stays null and the displayed list and table are left as they
                    // were.
                    if (data.getList() != null && !data.getList().equals("")) {
                        CloudPinDaoInfo info = null;
                        try {
                            info = gson.fromJson(data.getList(), CloudPinDaoInfo.class);
                        } catch (Exception e) {
                            LogUtils.e(e.getMessage(), e);
                        }
                        if (info != null) {

                            //对comm_fuc 统一过滤
                            for (int i = 0; info.getList() != null && i < info.getList().size(); i++) {
                                String kind = info.getList().get(i).getKind();
                                if (kind != null && kind.equals("comm_fuc")) {
                                    // Stepping i back rechecks the item that shifted into slot i.
                                    // For example, [comm_fuc, comm_fuc, x] removes at i=0 twice
                                    // and then keeps x.
                                    info.getList().remove(i);
                                    i--;
                                }
                            }

                            //非 huashuo_pd 的频道：原 kind 作为标题，kind 统一改为 huashuo_pd
                            for (int i = 0; info.getList() != null && i < info.getList().size(); i++) {
                                if (info.getList().get(i).getKind() != null && !info.getList().get(i).getKind().equals("huashuo_pd")) {
                                    info.getList().get(i).setTitle(info.getList().get(i).getKind());
                                    info.getList().get(i).setKind("huashuo_pd");
                                }
                            }

                            // The adapter receives the list before the database write, so the
                            // screen updates even if saving fails.
                            sectionAdapter.setData(info.getList());
                            try {
                                // News is requested only after the table has been replaced
                                // successfully; a DbException skips it.
                                dbUtils.deleteAll(PindaoInfo.class);
                                dbUtils.saveOrUpdateAll(info.getList());
                                getSectionNews();
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }

            @Override
            public void onFailure(WHttpException e, String s) {
                // A failure only logs, so the locally loaded channels stay on screen.
                LogUtils.e("---" + s);
            }
        };
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, requestCallBack);
    }


    private void getSectionNews() {
        // 获取新消息
        OCHttpUtils httpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        String uid = SharedPrefUtils.getInstance().getsUdid();
        params.addBodyParameter("uid", uid);
        String url = UrlApi.getUrl(getmContext(), R.string.pindao_news_user_pindaolist2_url);
        RequestCallBack<String> requestCallBack = new OCRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                LogUtils.e("-news--" + responseInfo.result);
                Gson gson = new Gson();
                SectionNewsApi sectionNewsApi = gson.fromJson(responseInfo.result, SectionNewsApi.class);
                if (sectionNewsApi.isRet()) {
                    // Keyed by kind_id, so a later entry with the same kind_id replaces an earlier
                    // one; a null list gives an empty map.
                    HashMap<String, PindaoInfo> newsMap = new HashMap<>();
                    for (int i = 0; sectionNewsApi.getList() != null && i < sectionNewsApi.getList().size(); i++) {
                        newsMap.put(sectionNewsApi.getList().get(i).getKind_id(), sectionNewsApi.getList().get(i));
                    }
                    sectionAdapter.notifyNewsData(newsMap);
                }
            }

            @Override
            public void onFailure(WHttpException e, String s) {
                LogUtils.e(s + "获取频道通知失败");
            }
        };
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, requestCallBack);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in onCreate; the activity is still attached at this
        // point.
        EventBus.getDefault().unregister(this);
        getActivity().unregisterReceiver(mMessageReceiver);
    }

    /**
     * 频道刷新事件
     */
    public void onEventMainThread(PindaoListEvent pindaoListEvent) {
        //判断是频道刷新还是在本地增删了频道
        if (pindaoListEvent.action.equals("pin_dao_refresh")) {
            // Reopens the database for the current udid and repeats the whole load, including the
            // cloud request or pending upload.
            LogUtils.e("-refresh pindao" + pindaoListEvent.action);
            initDb();
            initData();
        } else if (pindaoListEvent.action.equals("pin_dao_upload")) {
            // Shows the new list and caches it as pending in temp and the table; the actual upload
            // waits for a "com.msg" broadcast or the next initData. Other actions are ignored.
            LogUtils.e(pindaoListEvent.getList().size() + "upload");
            sectionAdapter.setData(pindaoListEvent.getList());
            saveFollowList(pindaoListEvent.getList());
        }

    }

    /**
     * 更新频道信息
     */
    public void updatePindao(PindaoInfo pindaoinfo) {
        try {
            LogUtils.e("update db--:----");
            // Only the named columns are written, so other fields of the stored row keep their
            // values.
            dbUtils.update(pindaoinfo, "kind", "img_id", "desc", "user_num", "post_num", "cur_post_num", "title", "can_post");
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 缓存当前频道状态，待上传到网络
     */
    public void saveToNet() {
        try {
            LogUtils.e("频道信息更新成功 缓存到sp,随时上传");
            // Caches every stored row as the pending list; nothing is sent here, as sending is
            // done by saveFollowListToNet.
            saveFollowList(dbUtils.findAll(PindaoInfo.class));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除指定频道
     */
    public void deletePindao(PindaoInfo pindaoInfo) {
        try {
            // Leaves temp as it was; the pending upload reflects the deletion only after a later
            // saveToNet or saveFollowList.
            dbUtils.delete(pindaoInfo);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将添加和删除的频道保存到本地
     */
    private void saveFollowList(List<PindaoInfo> hasFollowList) {
        CloudPinDaoInfo cloudPinDaoInfo = new CloudPinDaoInfo();
        cloudPinDaoInfo.setIbg_udid(SharedPrefUtils.getInstance().getsUdid());
        //非 huashuo_pd 的频道：原 kind 作为标题，kind 统一改为 huashuo_pd
        for (int i = 0; hasFollowList != null && i < hasFollowList.size(); i++) {
            if (hasFollowList.get(i).getKind() != null && !hasFollowList.get(i).getKind().equals("huashuo_pd")) {
                hasFollowList.get(i).setTitle(hasFollowList.get(i).getKind());
                hasFollowList.get(i).setKind("huashuo_pd");
            }
        }
        cloudPinDaoInfo.setList(hasFollowList);
        Gson gson = new Gson();
        String newList = gson.toJson(cloudPinDaoInfo);
        // Before initData assigns sp, temp is not written, but the rows are still saved below.
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("temp", newList);
            // ver is written back with its current value, so caching never changes the version.
            editor.putInt("ver", sp.getInt("ver", 0));
            editor.commit();
            LogUtils.e("增删 本地缓存存储" + newList);
        }

        try {
            if (hasFollowList != null) {
                LogUtils.e("--------------------" + hasFollowList.size());
            }
            // Rows are saved or updated without clearing the table, so channels absent from this
            // list stay stored unless deleted separately.
            dbUtils.saveOrUpdateAll(hasFollowList);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void saveFollowListToNet() {
        // Runs only when a pending list exists; otherwise it just logs.
        if (sp != null && sp.getString("temp", null) != null) {
            String uid = SharedPrefUtils.getInstance().getsUdid();
            String temp = sp.getString("temp", null);
            OCHttpUtils httpUtils = new OCHttpUtils();
            WRequestParams params = new WRequestParams();
            params.addBodyParameter("uid", uid,
                    "list", temp);
            String url = UrlApi.getUrl(getmContext(), R.string.pindao_save_user_pindaolist_url);
            RequestCallBack<String> requestCallBack = new OCRequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    super.onSuccess(responseInfo);
                    LogUtils.e("-save follow list:--" + responseInfo.result);
                    try {
                        JSONObject object = new JSONObject(responseInfo.result);
                        // When ret is true, temp is cleared and the server's ver is stored, so the
                        // next initData downloads instead of uploading. A false ret or a failure
                        // keeps temp for a retry, and a missing field ends in the JSONException
                        // handler.
                        if (object.getBoolean("ret")) {
                            LogUtils.e("-save follow list:--" + sp);
                            if (sp != null) {
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("temp", null);
                                editor.putInt("ver", object.getInt("ver"));
                                editor.commit();
                            }
                            getSectionNews();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(WHttpException e, String s) {
                    LogUtils.e("保存频道失败：" + s);
                }
            };
            httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, requestCallBack);
        } else {
            LogUtils.d("-30s null save follow list:--");
        }
    }


    /**
     * Called from onCreate, when getActivity is already set; the receiver is registered on the
     * activity for the "com.msg" action only.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.msg");
        getActivity().registerReceiver(mMessageReceiver, filter);
    }

    /**
     * On each "com.msg" broadcast, it marks a reminder on the adapter if the view has been built,
     * then tries to upload any pending channel list.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.msg")) {
                LogUtils.d("--SectionFragment 接收广播消息--");
                if (sectionAdapter != null)
                    sectionAdapter.setRemind();
                saveFollowListToNet();
            }
        }
    }
}
