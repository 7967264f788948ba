/*
 * Lists locally stored browsing history from a per-user database, lets the user clear it all, and
 * opens a post when a row is tapped. getList reads the HistoryInfo rows into list and sets the
 * title's delete area and the list's pull states from whether anything was found. initData and the
 * refresh listener then wrap list in a new adapter. getList uses titleLayout and listView, so
 * initViews must have run before it.
 */
package com.eltevio.seldefen.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.HistoryAdapter;
import com.eltevio.seldefen.entity.HistoryInfo;
import com.eltevio.seldefen.util.DBManager;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.db.DbUtils;
import com.ixmerel.tools.db.sqlite.Selector;
import com.ixmerel.tools.exception.DbException;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.widget.MyAlertDialog;

import java.util.List;

/**
 * 浏览历史
 *
 */
public class HistoryActivity extends BaseFragmentActivity{
    private CustomTitleLayout titleLayout;
    private XListView listView;
    private HistoryAdapter adapter;
    private List<HistoryInfo> list;
    /**
     * Created with the stored udid, so the history table is looked up per account.
     */
    private DbUtils dbUtils;
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_support_posted);
        dbUtils = DBManager.createDb(this, SharedPrefUtils.getInstance().getsUdid());
    }

    @Override
    protected void initViews() {
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("历史记录");
        // The delete button lives in this inflated layout inside the title's expand area, which
        // getList hides when there is no history.
        View view = LayoutInflater.from(getmContext()).inflate(R.layout.history_right_top, null);
        titleLayout.getRightExpandLL().addView(view);

        ImageButton delBtn = (ImageButton)view.findViewById(R.id.history_del_btn);
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MyAlertDialog dialog = MyAlertDialog.getInstance(HistoryActivity.this);
                dialog.setTitle("清除浏览历史吗？");
                dialog.setMessage("此浏览历史仅保存在本地磁盘中，不会上传到服务器。如果您删除它，将无法恢复。");
                dialog.setBtnLisenter("清除",1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing to delete: the handler returns before touching the database.
                        if(list == null || list.size() <= 0)
                            return;
                        try {
                            // Removes every HistoryInfo row; initData below runs even when this
                            // throws, reloading whatever remains.
                            dbUtils.deleteAll(HistoryInfo.class);
                            Toast.makeText(HistoryActivity.this,"清除成功",Toast.LENGTH_SHORT).show();
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        // Re-reads the table, builds a new adapter and registers the listeners
                        // again, so an emptied list shows its placeholder text.
                        initData();
                    }
                });
                dialog.show();
            }
        });

        listView = (XListView)findViewById(R.id.support_list);

    }

    @Override
    protected void initData() {
        getList();
        adapter = new HistoryAdapter(getmContext(),list);
        listView.setAdapter(adapter);
        // Refresh re-reads the whole table; there is no paging, which is why getList always
        // disables load-more and onLoadMore is empty.
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                getList();
                adapter = new HistoryAdapter(getmContext(),list);
                listView.setAdapter(adapter);
            }

            @Override
            public void onLoadMore() {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The post id comes from the row view's tag rather than from list, so it depends
                // on the adapter setting that tag.
                String post_id = (String)view.getTag();
                Intent intent = new Intent();
                intent.putExtra("page","inbox_me");
                intent.putExtra("post_id",post_id);
                intent.setClass(getmContext(),LbbsPostViewActivity.class);
                startActivity(intent);
            }
        });
    }
    
    private void getList(){

        try {
            // On a DbException list keeps its earlier value, which is null on the first load, so
            // the empty branch below runs.
            list = dbUtils.findAll(Selector.from(HistoryInfo.class).orderBy("save_time",true));
        } catch (DbException e) {
            e.printStackTrace();
        }
        if(list == null || list.size() == 0){
            titleLayout.getRightExpandLL().setVisibility(View.GONE);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(false);
            listView.setDataError("暂无历史记录");
        }
        else{
            titleLayout.getRightExpandLL().setVisibility(View.VISIBLE);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(false);
        }
        // Called in both branches so a pull-to-refresh always ends after the read.
        listView.stopRefresh();
    }
}
