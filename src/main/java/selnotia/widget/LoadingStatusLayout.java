/*
 * Shows a loading state for lists and similar views, inflated from loading_status into this layout
 * and hidden at first. It has three states that exclude each other: a spinner, a result message
 * with a refresh control, and a load-more text. Each show method makes one of them visible and
 * hides the other two, and hideAllView hides all three. Callers attach click handling to the
 * refresh control and the load-more text.
 */
package selnotia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.seldefen.R;

/**
 *   列表等需要简单反馈屏幕中央的加载状态，如加载错误，或加载中，或加载更多的场景可用的View
 */
public class LoadingStatusLayout extends LinearLayout {
	
	static public String tag = "LoadingStatusLayout-TAG";
	
	Context context = null;
	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	TextView loadingMoreText = null;
	
	public LoadingStatusLayout(Context context) {
		super(context);		
		init(context);
	}
	public LoadingStatusLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	void init(Context context) {
		this.context = context;
		LayoutInflater li = LayoutInflater.from(context);
		
		// Attaching to this layout makes the inflated views its children, so the findViewById
		// calls below find them.
		li.inflate(R.layout.loading_status, this, true);
		
		loading = this.findViewById(R.id.loading);
		loadText = (TextView)this.findViewById(R.id.loadText);
		loadResultView = this.findViewById(R.id.load_result);
		retText = (TextView)this.findViewById(R.id.ret_info);
		refreshView = this.findViewById(R.id.refresh);
		loadingMoreText =(TextView)this.findViewById(R.id.read_more_btn);
		
		this.hideAllView();			
	}
	
	public void showLoading() {
		loading.setVisibility(View.VISIBLE);
		loadResultView.setVisibility(View.GONE);
		loadingMoreText.setVisibility(View.GONE);
	}
	
	public void showResultView(String msg) {
		loading.setVisibility(View.GONE);
		loadResultView.setVisibility(View.VISIBLE);
		// A null message is shown as empty text, whereas the dialog and the popup ignore null.
		msg = msg==null?"":msg;
		retText.setText(msg);
		loadingMoreText.setVisibility(View.GONE);
	}
	
	public void showLoadingMore() {
		loading.setVisibility(View.GONE);
		loadResultView.setVisibility(View.GONE);
		loadingMoreText.setVisibility(View.VISIBLE);
	}
	
	public void hideAllView() {
		loading.setVisibility(View.GONE);
		loadResultView.setVisibility(View.GONE);
		loadingMoreText.setVisibility(View.GONE);
	}
	
	public void setRefreshListener(OnClickListener l) {
		refreshView.setOnClickListener(l);
	}
	
	public void setLoadingMoreListener(OnClickListener l) {
		loadingMoreText.setOnClickListener(l);
	}

}
