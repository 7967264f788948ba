/*
 * Button that uses a fixed background drawable and installs itself as its own click listener.
 * Every constructor chains to the three-argument one, so initialize runs once per instance. A
 * click is forwarded to mExternalOnClickListener when that field is set.
 */
package com.eltevio.seldefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import selnotia.seldefen.R;

public class SinaLoginoutButton extends Button implements View.OnClickListener{
	
	private Context mContext;
	private OnClickListener mExternalOnClickListener;   
	
	private static final String TAG = "SinaLoginoutButton";

	public SinaLoginoutButton(Context context) {
		this(context, null);
	}

	public SinaLoginoutButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SinaLoginoutButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize(context, attrs);
	}
	
	private void initialize(Context context, AttributeSet attrs) {
		this.mContext = context;
		// Calls super so the button itself is registered as the view's listener.
		super.setOnClickListener(this);
		super.setBackgroundResource(R.drawable.sina_login_btn);
	}

	/**
	 * Without an external listener the click is silently ignored.
	 */
	@Override
	public void onClick(View v) {
		if (mExternalOnClickListener != null) {
			mExternalOnClickListener.onClick(v);
		}
	}
	
	private void login() {
	}

	private void logout() {
	}
}
