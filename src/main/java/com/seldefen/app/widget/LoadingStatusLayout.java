/*
 * Inflates a status panel into itself and switches among three mutually exclusive states: a
 * loading indicator, a result message area, and a load-more text. Everything is hidden right after
 * construction. Callers attach their own click handlers for refresh and for loading more; no
 * method here changes the refresh view's visibility.
 */
package com.seldefen.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.seldefen.R;

public class LoadingStatusLayout extends LinearLayout {
	
	public static String tag = "LoadingStatusLayout-TAG";
	
	Context context = null;
	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText =null;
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
        // Inflating with attach set to true makes the panel's views children of this layout, so
        // the lookups below search its own views; hideAllView must run after them.
        LayoutInflater.from(context).inflate(R.layout.loading_status, this, true);
        
        loading =  findViewById(R.id.loading);
        loadText = ( TextView)findViewById(R.id.loadText);
        loadResultView = findViewById(R.id.load_result);
        retText = (TextView)findViewById(R.id.ret_info);
        refreshView = findViewById(R.id.refresh);
        loadingMoreText = (TextView) findViewById(R.id.read_more_btn);
        
        hideAllView();
    }
    
    public void showLoading()
    {
    	loading.setVisibility(View.VISIBLE);
    	loadResultView.setVisibility(View.GONE);
    	loadingMoreText.setVisibility(View.GONE);
    }
    
    public void showResultView(String msg)
    {
    	loading.setVisibility(View.GONE);
    	loadResultView.setVisibility(View.VISIBLE);
    	// Null is shown as empty text.
    	if(msg == null)
    		msg = "";
    	retText.setText(msg);
    	
    	loadingMoreText.setVisibility(View.GONE);
    }
    
    public void showLoadingMore()
    {
    	loading.setVisibility(View.GONE);
    	loadResultView.setVisibility(View.GONE);
    	loadingMoreText.setVisibility(View.VISIBLE);
    }
    
    public void hideAllView()
    {
    	loading.setVisibility(View.GONE);
    	loadResultView.setVisibility(View.GONE);
    	loadingMoreText.setVisibility(View.GONE);
    }
    
    public void setRefreshListener( android.view.View.OnClickListener l )
    {
    	refreshView.setOnClickListener(l);
    }
    
    /**
     * The load-more text acts as the button; every state except showLoadingMore hides it.
     */
    public void setLoadingMoreListener( android.view.View.OnClickListener l )
    {
    	loadingMoreText.setOnClickListener(l);
    }
    
}
