/*
 * AlertDialog whose content is built in onCreate from posted_dialog_layout, with a text field, a
 * group selector, a send button and a dismiss button. Only the dismiss button gets a listener, and
 * it closes the dialog. All widget fields, including the public groupWidget, stay null until
 * onCreate runs when the dialog is first shown.
 */
package com.eltevio.seldefen.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import selnotia.seldefen.R;

public class PostedDialog extends AlertDialog {
	
	/** 输入框 */
	private selnotia.widget.CommEditText editText;
	
	/** 选择类型widget */
	public PostedGroupWidget groupWidget;

	/** 发送帖子 */
	private Button sendBtn;
	
	/** 释放dialog btn*/
	private Button dismissBtn;
	public PostedDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before initWidget, or its findViewById calls would find
		// nothing.
		setContentView(R.layout.posted_dialog_layout);
		initWidget();
	}
	
	/**
	 * 控件初始化
	 */
	private void initWidget(){
		editText = (selnotia.widget.CommEditText) findViewById(R.id.posted_dialog_edit);
		groupWidget = (PostedGroupWidget) findViewById(R.id.posted_group_widget);
		sendBtn = (Button) findViewById(R.id.posted_send_btn);
		dismissBtn = (Button) findViewById(R.id.posted_dismiss_btn);
		dismissBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}

}
