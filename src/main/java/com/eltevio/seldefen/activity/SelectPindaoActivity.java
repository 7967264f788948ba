/*
 * Lets the user choose a channel to post to, from the per-user database rows marked can_post.
 * PindaoInfo rows and NativePindaoInfo rows are merged, and a native row is dropped when a
 * PindaoInfo row has the same id. The choice is written into fields of the static
 * PostedNewActivity.postedNewActivity, and the screen closes. If no such instance exists, a tap
 * does nothing. All setup happens in setContentView; initViews and initData are empty.
 */
package com.eltevio.seldefen.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.PindaoInfoAdapter;
import com.eltevio.seldefen.entity.NativePindaoInfo;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.eltevio.seldefen.util.DBManager;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.db.DbUtils;
import com.ixmerel.tools.db.sqlite.Selector;
import com.ixmerel.tools.exception.DbException;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择频道的界面
 */
public class SelectPindaoActivity extends BaseFragmentActivity {
    private ListView pindaoListView;
    private CustomTitleLayout titleLayout;
    private DbUtils dbUtils;
    private PindaoInfoAdapter adapter;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_pindao);
        // The database must be opened before initWidget, because request reads from it.
        initDb();
        initWidget();
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {

    }

    private void initDb() {
        dbUtils = DBManager.createDb(getmContext(), SharedPrefUtils.getInstance().getsUdid());
    }

    private void initWidget() {
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("选择频道");

        pindaoListView = (ListView) findViewById(R.id.pindao_list);
        pindaoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The channel is taken from the row view's tag, not from the adapter position, so
                // each row must be tagged with its PindaoInfo.
                PindaoInfo pindaoInfo = (PindaoInfo) view.getTag();
                if(PostedNewActivity.postedNewActivity != null){
                    PostedNewActivity.postedNewActivity.pindaoKind = pindaoInfo.getKind();
                    PostedNewActivity.postedNewActivity.pindaoId = pindaoInfo.getId();
                    PostedNewActivity.postedNewActivity.pindaoTextView.setText(pindaoInfo.getTitle());
                    finish();
                }
            }
        });

        request();
    }

    // 本地数据库里面的可发频道
    public void request() {
        try {
            // Both tables are filtered on can_post = true.
            List<NativePindaoInfo> allNativePindaoInfos = dbUtils.findAll(Selector.from(NativePindaoInfo.class).where("can_post", "=", true));
            List<PindaoInfo> allPindaoInfos = dbUtils.findAll(Selector.from(PindaoInfo.class).where("can_post", "=", true));
            // A null result becomes an empty list, so the merge below and the adapter always get a
            // list.
            if (allPindaoInfos == null) {
                allPindaoInfos = new ArrayList<>();
            }
            if(allNativePindaoInfos != null) {
                // Native rows are indexed by id. Each one whose id also appears among the
                // PindaoInfo rows is removed, and the rest are appended. With PindaoInfo ids A, B
                // and native ids B, C, the list is A, B, C, where B is the PindaoInfo row.
                HashMap<String, NativePindaoInfo> hashMap = new HashMap<>();
                for (int col = 0; col < allNativePindaoInfos.size(); col++) {
                    hashMap.put(allNativePindaoInfos.get(col).getId(), allNativePindaoInfos.get(col));
                }
                for (int col = 0; col < allPindaoInfos.size(); col++) {
                    NativePindaoInfo nativePindaoInfo = hashMap.get(allPindaoInfos.get(col).getId());
                    if (nativePindaoInfo != null) {
                        LogUtils.e(allNativePindaoInfos.size() + "=-");
                        allNativePindaoInfos.remove(nativePindaoInfo);
                        LogUtils.e(allNativePindaoInfos.size() + "=-");
                    }
                }
                allPindaoInfos.addAll(allNativePindaoInfos);
            }
            adapter = new PindaoInfoAdapter(this, allPindaoInfos);
            pindaoListView.setAdapter(adapter);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        finish();
        super.onDestroy();
    }
}
