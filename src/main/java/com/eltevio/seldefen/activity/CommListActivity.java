/*
 * Shows the channel list for another user, chosen by the "from" extra, and syncs the locally
 * followed channels when the screen pauses. initData opens the per-user database before it loads
 * anything, because followActivity reads followed channels from it. Only the tvStr[2] entry does
 * any work: it fetches the target user's channels by to_uid and shows them through a
 * PublicSectionAdapter. That adapter shares hasFollowList, and onPause posts the same list in an
 * upload event.
 */
package com.eltevio.seldefen.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.PublicSectionAdapter;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.eltevio.seldefen.entity.api.SectionNewsApi;
import com.eltevio.seldefen.entity.event.PindaoListEvent;
import com.eltevio.seldefen.util.DBManager;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.pager.PersonalMainIndicator;
import com.ixmerel.tools.db.DbUtils;
import com.ixmerel.tools.exception.DbException;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import de.greenrobot.event.EventBus;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

public class CommListActivity extends BaseFragmentActivity {
    private CustomTitleLayout titleLayout;
    private XListView xListView;
    private DbUtils dbUtils;
    /**
     * Starts as an empty string so that the equals call in onPause has a value to compare when the
     * activity has no intent.
     */
    private String str = "";
    /**
     * This one list object is handed to the adapter and later posted by onPause, so both see the
     * same contents.
     */
    private List<PindaoInfo> hasFollowList = new ArrayList<>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.personal_main_layout);
    }

    @Override
    protected void initViews() {
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        xListView = (XListView) findViewById(R.id.x_list_view);
        xListView.setPullRefreshEnable(false);
        xListView.setPullLoadEnable(false);
    }

    @Override
    protected void initData() {

        initDb();
        if (getIntent() != null) {
            // The "from" extra must be present, because equals is called on it right after this
            // line.
            str = getIntent().getStringExtra("from"); //str不可为空
            titleLayout.setTitleText("" + str);
            if (str.equals(PersonalMainIndicator.tvStr[1])) {

            } else if (str.equals(PersonalMainIndicator.tvStr[2])) {
                String to_uid = getIntent().getStringExtra("to_uid");
                // A missing or empty to_uid closes the screen with a toast, and no request is
                // sent.
                if (to_uid == null || to_uid.equals("")) {
                    showCustomToast("缺少必要参数！");
                    CommListActivity.this.finish();
                } else
                    followActivity(to_uid);
            } else if (str.equals(PersonalMainIndicator.tvStr[3])) {
            }
        }
    }

    private void initDb() {
        // The database is chosen by the stored sUdid, so each account reads its own followed
        // channels.
        dbUtils = DBManager.createDb(getmContext(), SharedPrefUtils.getInstance().getsUdid());
    }

    private void followActivity(String to_uid) {
        OCHttpUtils utils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("uid", to_uid);
        String url = UrlApi.getUrl(getmContext(), R.string.pindao_news_user_pindaolist2_url);
        // Before the request, the list's load state is switched on with a loading message. The
        // success branch turns it off, and a ret of false sets it to the server's message.
        xListView.setPullLoadEnable(true);
        xListView.setDataError("加载中...");
        try {
            // Saved followed channels are appended to hasFollowList. If the query fails, only the
            // stack trace is printed and the list stays as it was.
            List<PindaoInfo> tList = dbUtils.findAll(PindaoInfo.class);
            if (tList != null)
                hasFollowList.addAll(tList);
        } catch (DbException e) {
            e.printStackTrace();
        }
        xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PindaoInfo pindaoInfo = (PindaoInfo) parent.getAdapter().getItem(position);
                Intent intent = new Intent();
                intent.setClass(CommListActivity.this, SectionMainActivity.class);
                intent.putExtra("from", "_section_fragment");
                intent.putExtra("data", pindaoInfo);
                intent.putExtra("kind_id", pindaoInfo.getKind_id());
                startActivity(intent);
            }
        });

        RequestCallBack<String> callBack = new OCRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                LogUtils.e("-news--" + responseInfo.result);
                Gson gson = new Gson();
                SectionNewsApi sectionNewsApi = gson.fromJson(responseInfo.result, SectionNewsApi.class);
                if (sectionNewsApi.isRet()) {
                    xListView.setPullLoadEnable(false);
                    // Each entry's id is set to its kind_id before display. The loop condition
                    // checks getList() for null on every pass, so a missing list skips the loop.
                    for (int i = 0; sectionNewsApi.getList() != null && i < sectionNewsApi.getList().size(); i++) {
                        sectionNewsApi.getList().get(i).setId(sectionNewsApi.getList().get(i).getKind_id());
                    }
                    // A new adapter is created on each successful response and receives
                    // hasFollowList so it can mark the channels the user already follows.
                    PublicSectionAdapter adapter = new PublicSectionAdapter(getmContext(), 1, dbUtils, hasFollowList);
                    xListView.setAdapter(adapter);
                    adapter.clearData(sectionNewsApi.getList());
                    adapter.notifyFollowList(hasFollowList);
                } else {
                    xListView.setPullLoadEnable(true);
                    xListView.setDataError(sectionNewsApi.getMsg());
                }
            }

            @Override
            public void onFailure(WHttpException ex, String error) {
                // A network failure is only logged and leaves the loading message on screen.
                LogUtils.e(error + "获取频道通知失败");

            }
        };
        utils.send(WHttpRequest.WHttpMethod.POST, url, params, callBack);
    }

    @Override
    protected void onPause() {
        // The followed list is uploaded only for the tvStr[2] view, which is the only view that
        // fills hasFollowList.
        if (str.equals(PersonalMainIndicator.tvStr[2])) { //同步关注的频道列表
            EventBus.getDefault().post(new PindaoListEvent("pin_dao_upload", hasFollowList));
        }
        super.onPause();
    }
}
