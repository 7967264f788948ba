/*
 * Shows the browsing history cached on the device by CSHistoryCache in a pull-to-refresh list. The
 * list is loaded once in onCreate. Pulling the list, or a confirmed clear through the title bar's
 * refresh button, runs refresh, which reloads from the cache and installs a new adapter.
 */
package selnotia.sns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;
import com.ixmerel.tools.widget.CustomTitleLayout;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.CSHistoryCache;
import selnotia.emoji.CSHistoryInfo;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.widget.CSShareLayout;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TitleLayout;

import java.util.List;
import java.util.Vector;

public class UserCsHistoryActivity extends SelnotiaBaseActivity implements CSShareLayout.CSShareLinsenter {

	public static String tag = "UserFriendReqList-TAG";
	
	private List<CSHistoryInfo> csList;
	private PullToRefreshListView listView;
	private UserCsHistoryAdapter userAdapter;

	protected Intent intent = null;

	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	boolean bPullRefresh = false;
	CSHistoryCache historyCs = null;

	TitleLayout titleLayout = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.list_comm_pull2refresh);
		intent = getIntent();

		initTitleArea();
        initWidget();

        historyCs = new CSHistoryCache(this);
        // Loaded synchronously on creation, so no loading view is needed.
        csList = historyCs.getHistorys();

        userAdapter = new UserCsHistoryAdapter(this,csList);
        listView.setAdapter(userAdapter);
	}
	
	public PortalInfo getPortalInfo(){
        // Null until initTitleArea has set up the title bar.
        return (titleLayout==null)?null:CSInnerPage.getPortalInfo("浏览历史");
    }

    void initTitleArea(){
        // Both title widgets get the same title text.
        CustomTitleLayout customTitle = (CustomTitleLayout)findViewById(R.id.custom_title_layout);
        customTitle.setTitleText("浏览历史");

        titleLayout = (TitleLayout) findViewById(R.id.title_area);
        titleLayout.setTitle("浏览历史");
        
        // The title bar's refresh button is reused as the clear-history button, with a delete
        // icon.
        titleLayout.setRefreshDrawable(R.drawable.del_history_selector);
        titleLayout.setRefreshListener(onClearListener);

        titleLayout.setShareListener(this);

        titleLayout.setRetListener(new View.OnClickListener(){
            public void onClick(View v){
                finish();
            }
        });

        titleLayout.setVisiable(true,true,true);
    }
    
    View.OnClickListener onClearListener = new View.OnClickListener() {
		public void onClick(View v) {
			MyAlertDialog dialog = MyAlertDialog.getInstance(UserCsHistoryActivity.this);
			dialog.setTitle("清除浏览历史吗？");
			dialog.setMessage("此浏览历史仅保存在本地磁盘中，不会上传到服务器。如果您删除它，将无法恢复。");
			dialog.setBtnLisenter("清除", 1, new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Counts as success when the cache was cleared or the shown list was already
					// empty; otherwise an error toast is shown and the list is left as it was.
					if (historyCs.clearCache()||(csList==null || csList.size()==0)) {
						Toast.makeText(UserCsHistoryActivity.this, "清除成功", Toast.LENGTH_SHORT).show();
						refresh();
					} else {
						Toast.makeText(UserCsHistoryActivity.this, "清除失败，可能是SD卡未挂载", Toast.LENGTH_SHORT).show();
					}
				}
			});
			dialog.show();
	    }
	};
	
	/**
	 * Empties the shown list and notifies its adapter, then reloads with forceGetCSHistoryList and
	 * installs a new adapter; a null result becomes an empty Vector so the adapter never gets
	 * null.
	 */
	void refresh() {
		if (csList != null) {
			csList.clear();
			userAdapter.notifyDataSetChanged();
		}
		csList = historyCs.forceGetCSHistoryList();
		csList = (csList == null) ? new Vector<CSHistoryInfo>() : csList;
		userAdapter = new UserCsHistoryAdapter(this, csList);
		listView.setAdapter(userAdapter);
	}

	void initWidget(){
        listView = (PullToRefreshListView) findViewById(R.id.list);
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				refresh();
				// refresh runs synchronously, so the pull indicator can be dismissed right after
				// it.
				listView.onRefreshComplete();
			}
		});

		loading = (LinearLayout)findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);

		refreshView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {

			}
        });
		
		// Hidden at once, since the data comes straight from the local cache.
		loading.setVisibility(View.GONE);
    }
}
