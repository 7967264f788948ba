/*
 * Shows the current user's system messages as a list loaded from the server one page of page_len
 * at a time through NetApi. The first page loads in onCreate. Further pages load when the list is
 * scrolled to its end or the footer is tapped. Pull-to-refresh, the title refresh button and the
 * error view's refresh button all clear the state through reInitPos and start again from page
 * zero. The shared sysMsgsLisenter appends each page to list and advances pno, and updateUi then
 * binds or refreshes the adapter from that same list. Tapping an unread message marks it read;
 * tapping a read one offers to delete it.
 */
package selnotia.sns;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.markupartist.android.widget.PullToRefreshListView;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.net.NetApi;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSysMsgActivity extends SelnotiaBaseActivity
implements CSShareLayout.CSShareLinsenter, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	public static String tag = "UserSysMsgActivity-TAG";

	protected Intent intent = null;
	LoadingStatusLayout loadingStatus = null;
	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	private PullToRefreshListView listView;
	/**
	 * Index of the next page to request, sent as the offset pno * page_len (pno 2 with page_len 10
	 * asks from item 20); -2 marks that no pages remain.
	 */
	int pno = 0;
	int page_len = 10;
	/**
	 * List size recorded in preLoad before each request, so updateUi can tell a first load (0)
	 * from an appended page.
	 */
	int last_item_cnt = 0;
	boolean bPullRefresh = false;
	/** True while a page request is pending; scroll-triggered loads wait for it to finish. */
	boolean bPageLoading = false;
	
	NetApi netApi = null;
	
	private UserSysMsgAdapter adapter;
	private List<UserSysMsgInfo> list;
	
	TitleLayout titleLayout = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.list_comm_pull2refresh);
		
		netApi = new NetApi(asyn);
		intent = getIntent();

		initTitleArea();
		initWidget();
		reInitPos();
		getSysMsgs();
	}
	
	/**
	 * The list is emptied and the adapter notified before both are dropped, so the attached view
	 * shows no rows until the next successful page binds a new adapter to a fresh list.
	 */
	void reInitPos(){
		if( list != null && adapter != null ){
			list.clear();
			adapter.notifyDataSetChanged();
		}
		list = null;
		adapter = null;
		pno = 0;
		last_item_cnt = 0;
	}

	@Override
	public PortalInfo getPortalInfo() {
		return titleLayout == null ? null :
			CSInnerPage.getPortalInfo("系统消息");
	}

	void initTitleArea(){
		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle("系统消息");
		titleLayout.setRefreshListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				refresh();
			}
		});
		titleLayout.setShareListener(this);
		titleLayout.setRetListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		titleLayout.setVisiable(true, true, true);
	}
	
	void refresh(){
		reInitPos();
		getSysMsgs();
	}
	
	void initWidget(){

		listView = (PullToRefreshListView)findViewById(R.id.list);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnRefreshListener(
			new PullToRefreshListView.OnRefreshListener(){
				@Override
				public void onRefresh() {
					refresh();
					listView.onRefreshComplete();
				}
			}
		);
		loadingStatus = new LoadingStatusLayout(this);
		// The footer shows loading-more, error and retry states; tapping it retries the current
		// pno without resetting.
		listView.addFooterView(loadingStatus);
		loadingStatus.setRefreshListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 getSysMsgs();
			}
	    });

	    loading = this.findViewById(R.id.loading);
		loadText = (TextView)this.findViewById(R.id.loadText);

		loadResultView = this.findViewById(R.id.load_result);
		retText = (TextView)this.findViewById(R.id.ret_info);
		refreshView = this.findViewById(R.id.refresh);
		refreshView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				refresh();
			}
		});

		// Kept hidden until preLoad shows it for a load that starts with no items.
		loading.setVisibility(View.GONE);
	}

	public void getSysMsgs(){
		// pno == -2 means every page has been loaded
		if( pno == -2 ){
			if( bPullRefresh )
				listView.onRefreshComplete();
			bPullRefresh = false;
			return;
		}

		// Set before posting so onScroll does not start a second request for the same page;
		// updateUi clears it.
		bPageLoading = true;
		// The shared netApi gets its listener again on every call, so page loads always report to
		// sysMsgsLisenter.
		netApi.setListener(sysMsgsLisenter);
		netApi.postApi(
			R.string.sysmsg_list_url,
			"uid", ibg_udid,
			"begin", pno * page_len,
			"plen", page_len
		);
	}
	
	
	NetApi.NetApiListener sysMsgsLisenter = new NetApi.NetApiListener(){
		public void preLoad(){
			loadResultView.setVisibility(View.GONE);
			
			// An empty list gets the full-screen loading view, while a list that already has items
			// gets only the footer spinner.
			last_item_cnt = list == null ? 0 : list.size();
			if( last_item_cnt <= 0 )
				loading.setVisibility(View.VISIBLE);
			else
				loadingStatus.showLoading();
		}

		public boolean processResult(JSONObject json){
			try {
				// A response without ret adds nothing and leaves pno unchanged, so a retry asks
				// for the same offset again.
				if( json != null && json.getBoolean("ret") ){
					JSONArray jarr = json.getJSONArray("list");
					// After reInitPos the list is null, so the first page of a refresh builds a
					// new one.
					if( list == null ) list= new ArrayList<UserSysMsgInfo>();
					for( int i=0; i<jarr.length(); i++ ){
						JSONObject tmp = jarr.getJSONObject(i);
						UserSysMsgInfo info = new UserSysMsgInfo();
						info.tip_id = tmp.getString("tip_id");
						info.msg = tmp.getString("msg");
						info.readed = tmp.getBoolean("readed");
						info.save_time = tmp.getLong("save_time");
						list.add(info);
					}

					// A short page ends paging. For example, 7 items with page_len 10 set pno to
					// -2. A full page of exactly 10 advances pno, so the next request returns
					// fewer items and ends paging then.
					if( jarr.length() < page_len )
						pno = -2;
					else
						pno++;
				}
			} catch(Exception ex){
				ex.printStackTrace();
			}
			return true;
		}

		public boolean updateUi(JSONObject json){
			bPageLoading = false;
			try {
				loadingStatus.hideAllView();
				loadResultView.setVisibility(View.GONE);
				loading.setVisibility(View.GONE);

				if( json != null && json.getBoolean("ret") ) {
					// The adapter wraps the same list object that processResult appends to, so
					// pages after the first only need a notify.
					if( adapter == null ){
						adapter = new UserSysMsgAdapter(UserSysMsgActivity.this, list);
						listView.setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}
					// On a first load this scrolls to the first row after the headers. On later
					// loads it scrolls to position last_item_cnt, the item count before this page,
					// for example 10 after one full page.
					int i = last_item_cnt <= 0 ? listView.getHeaderViewsCount() : last_item_cnt;
					if( list != null && list.size() > 0 )
						listView.setSelection(i);

					if( pno != -2 )
						loadingStatus.showLoadingMore();
				} else if( last_item_cnt <= 0 ){
					String ret = json != null ? "原因："+ json.getString("msg") : "";
					retText.setText("获取话系统消息失败" + ret);
					loadResultView.setVisibility(View.VISIBLE);
				} else if( json != null && json.getBoolean("not_have") ){
					pno = -2;
				} else{
					String s = json != null ? "原因："+ json.getString("msg") : "";
					loadingStatus.showResultView("获取系统消息失败" + s);
				}

			} catch(Exception ex){
				// Exceptions, such as a missing msg or not_have key, are only logged; bPageLoading
				// was already cleared before the try.
				MyLog.d(tag, ""+(ex != null ? ex.getLocalizedMessage() : "null"));
			}
			return true;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		MyLog.d(tag, "pos:"+position);
		// List positions include the pull-to-refresh header rows, so the header count is
		// subtracted to index into list.
		int i = position - listView.getHeaderViewsCount();
		// header and footer rows have no message behind them
		if( list == null || i < 0 || i >= list.size() )
			return;
		final UserSysMsgInfo info = list.get(i);
		// The first tap on an unread message only marks it read; the delete prompt needs another
		// tap once it is read.
		if( !info.readed ){
			setReaded(info);
			return;
		}

		AlertDialog d = new AlertDialog.Builder(this)
		.setTitle("是否删除该系统消息？")
		.setPositiveButton(
			"删除",
			new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteMsg(info);
				}
			}
		)
		.setNegativeButton("取消", null)
		.create();
		d.show();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// At the bottom of the list, the next page is fetched only if at least a full first page
		// arrived and no request is pending. The pno == -2 end state is checked in getSysMsgs.
		if( firstVisibleItem + visibleItemCount == totalItemCount ){
			if (totalItemCount == 0) return;
			if( list == null || list.size() < page_len ) return;
			if( bPageLoading ) return;
			getSysMsgs();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	void setReaded(final UserSysMsgInfo msg){
		if( msg == null )
			return;

		// The message is marked read and redrawn before the request; a server failure does not
		// revert it.
		msg.readed = true;
		if( adapter != null )
			adapter.notifyDataSetChanged();

		final UserSysMsgInfo info = msg;
		// A separate NetApi keeps the shared netApi bound to the page listener.
		NetApi tmpApi = new NetApi(asyn);
		tmpApi.setListener(new NetApi.NetApiListener(){
			public void preLoad(){}

			public boolean processResult(JSONObject json){
				MyLog.d(tag, "read-msg:"+json);
				try {
					if( json != null && json.getBoolean("ret") ){
						info.readed = true;
						if( adapter != null )
							adapter.notifyDataSetChanged();
					}
				} catch(Exception ex){
					ex.printStackTrace();
				}
				return true;
			}

			public boolean updateUi(JSONObject json){
				return false;
			}
		});
		tmpApi.postApi(
			R.string.sysmsg_readed_url,
			"tip_id", info.tip_id,
			"uid", ibg_udid
		);
	}

	/**
	 * Attached by the adapter to the time text of read rows; it repeats onItemClick's
	 * read-or-delete logic for the single item it holds.
	 */
	public class TimeClickLisenter implements View.OnClickListener{
		protected UserSysMsgInfo info = null;
		public TimeClickLisenter(UserSysMsgInfo i){
			info = i;
		}

		public void onClick(View v){
			if( info == null )
				return;

			if( !info.readed ){
				setReaded(info);
				return;
			}

			AlertDialog d = new AlertDialog.Builder(UserSysMsgActivity.this)
			.setTitle("是否删除该系统消息？")
			.setPositiveButton(
				"删除",
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteMsg(info);
					}
				}
			)
			.setNegativeButton("取消", null)
			.create();
			d.show();
		}
	}
	
	/**
	 * The item is removed from the list only after the server confirms with ret. Because
	 * UserSysMsgInfo does not override equals, remove matches by object identity.
	 */
	void deleteMsg(final UserSysMsgInfo msg){
		final UserSysMsgInfo info = msg;
		NetApi tmpApi = new NetApi(asyn);
		tmpApi.setListener(new NetApi.NetApiListener(){
			public void preLoad(){}

			public boolean processResult(JSONObject json){
				MyLog.d(tag, "read-msg:"+json);
				try {
					if( json != null && json.getBoolean("ret") ){
						if( list != null ){
							list.remove(info);
							adapter.notifyDataSetChanged();
						}
					}
				} catch(Exception ex){
					ex.printStackTrace();
				}
				return true;
			}

			public boolean updateUi(JSONObject json){
				return false;
			}
		});
		tmpApi.postApi(
			R.string.sysmsg_del_url,
			"tip_id", info.tip_id,
			"uid", ibg_udid
		);
	}
}
