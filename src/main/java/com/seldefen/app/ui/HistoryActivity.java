/*
 * Shows locally stored browsing history in a pull-to-refresh list and lets the user wipe it.
 * getList() loads HistoryInfo rows from the local database into the shared list field, then
 * toggles the title's delete area and the empty-state text. initData() wraps that list in a new
 * HistoryAdapter and wires refresh and item clicks. Pull-to-refresh and the clear action both
 * reload from the database, and tapping a row opens GoodsDetailActivity for that goods id.
 * getList() touches titleLayout and listView, so initViews() must have run before initData().
 */
package com.seldefen.app.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.seldefen.app.AppConstants;
import com.seldefen.app.adapter.HistoryAdapter;
import com.seldefen.app.base.BaseActivity;
import com.seldefen.app.bean.Goods;
import com.seldefen.app.bean.HistoryInfo;
import com.seldefen.app.common.LocalDbUtils;
import com.seldefen.app.widget.MyAlertDialog;
import com.ixmerel.tools.db.sqlite.Selector;
import com.ixmerel.tools.exception.DbException;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;

import java.util.List;

public class HistoryActivity extends BaseActivity {

    private CustomTitleLayout titleLayout;
    private XListView listView;
    private LocalDbUtils dbUtils;
    /**
     * Holds the last result of getList(). A failed query leaves the earlier value in place, so it
     * stays null if the very first query fails.
     */
    private List<HistoryInfo> list;
    private HistoryAdapter adapter;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_post_list);
        dbUtils = LocalDbUtils.getInstance();
    }

    @Override
    protected void initViews() {
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("历史记录");
        // The inflated delete button lives in the title's right expand area, which getList() hides
        // when there is nothing to clear.
        View v = LayoutInflater.from(getmContext()).inflate(R.layout.history_right_top, null);
        titleLayout.getRightExpandLL().addView(v);
        ImageButton delBtn = (ImageButton) v.findViewById(R.id.history_del_btn);
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAlertDialog dialog = MyAlertDialog.getInstance(HistoryActivity.this);
                dialog.setTitle("清除浏览历史吗？");
                dialog.setMessage("此浏览历史仅保存在本地磁盘中，不会上传到服务器。如果您删除它，将无法恢复。");
                dialog.setBtnLisenter("清除", 1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing runs only when the list on screen has rows. initData() then
                        // reloads from the now empty table, which hides the delete area and shows
                        // the empty text.
                        if (list != null && list.size() > 0) {
                            dbUtils.removeAllObject(HistoryInfo.class);
                            Toast.makeText(HistoryActivity.this, "清除成功", Toast.LENGTH_SHORT).show();
                            initData();
                        }
                    }
                });
                dialog.show();
            }
        });
        listView = (XListView) findViewById(R.id.post_list);
    }

    @Override
    protected void initData() {
        getList();
        adapter = new HistoryAdapter(getmContext(), list);
        listView.setAdapter(adapter);

        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // A refresh builds a new adapter around the freshly queried list rather than
                // updating the old one, because getList() replaces the list reference.
                getList();
                listView.setAdapter(adapter = new HistoryAdapter(getmContext(), list));
            }

            @Override
            public void onLoadMore() {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The row view's tag must hold the goods id as a decimal string, or Long.parseLong
                // throws NumberFormatException.
                String tag = (String) arg1.getTag();
                Long id = Long.parseLong(tag);
                Intent intent = new Intent();
                intent.setClass(getmContext(), GoodsDetailActivity.class);
                AppConstants.DetailStartFrom startFrom = AppConstants.DetailStartFrom.HISTORY;
                intent.putExtra("detailStartFrom", startFrom);
                // The detail screen receives a Goods carrying just the id, plus HISTORY as the
                // place it was opened from.
                Goods g = new Goods();
                g.setId(id);
                intent.putExtra("detailStartGoods", g);
                startActivity(intent);
            }
        });
    }

    private void getList() {
        try {
            // Rows are sorted on the view_time column. On DbException the trace is printed and
            // list keeps its earlier value.
            list = dbUtils.findAll(Selector.from(HistoryInfo.class).orderBy("view_time", true));
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Empty and null results both count as no history: the delete area is hidden and the
        // empty-state text is shown. In both branches pull-refresh stays on and load-more off, and
        // stopRefresh() ends any refresh that triggered this call.
        if (list == null || list.size() == 0) {
            titleLayout.getRightExpandLL().setVisibility(View.GONE);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(false);
            listView.setDataError("暂无历史记录");
        } else {
            titleLayout.getRightExpandLL().setVisibility(View.VISIBLE);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(false);
        }
        listView.stopRefresh();
    }
}
