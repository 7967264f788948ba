/*
 * Builds an update prompt that shows the version, description and size, with two buttons that both
 * only cancel it. The dialog is kept in a static field that each getDialog call overwrites, so a
 * button click cancels the most recently built dialog, not necessarily the one its view belongs
 * to.
 */
package com.eltevio.seldefen.push.service;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import selnotia.seldefen.R;

public class UpdateNotifierDialog {
	
	private static Dialog dialog;

	public static Dialog getDialog(Context context,final String appVer,final String content,String appSize){

		View view = LayoutInflater.from(context).inflate(R.layout.app_update_notifier_dialog, null);
		TextView text1 = (TextView) view.findViewById(R.id.app_update_text1);
		text1.setText("欢迎升级"+context.getString(R.string.app_name)+"v"+appVer);
		TextView text2 = (TextView) view.findViewById(R.id.app_update_text2);
		text2.setText(content);
		TextView text3 = (TextView) view.findViewById(R.id.app_update_text3);
		text3.setText(appSize);
		TextView text4 = (TextView) view.findViewById(R.id.app_update_text4);
		text4.setText("版本：v"+appVer);

		Button btn1 = (Button) view.findViewById(R.id.app_update_btn1);
		btn1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The isShowing check makes a repeated tap, or a tap after dismissal, do nothing.
				if (null != dialog && dialog.isShowing()) {
					dialog.cancel();
				}
			}
		});
		Button btn2 = (Button) view.findViewById(R.id.app_update_btn2);
		btn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != dialog && dialog.isShowing()) {
					dialog.cancel();
				}
			}
		});

		dialog = null;
		dialog = new Dialog(context);
		// window features must be requested before content is set
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);

		// The dialog is returned without being shown; the caller must call show().
		return dialog;
	}

}
