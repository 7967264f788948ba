/*
 * Builds an update notice dialog that can appear over the lock screen and turn the display on.
 * onCreate inflates the layout and binds three text views and two buttons; setInfo then fills the
 * texts with the release notes and version. setInfo must run after onCreate, for example after
 * show(), because the text fields stay null until then.
 */
package com.eltevio.seldefen.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import selnotia.seldefen.R;

public class AppUpdateDialog extends AlertDialog{

	private Button btn1;
	private Button btn2;
	public BtnClick btnClick;
	private TextView title1;
	private TextView title2;
	private TextView title3;

	public class BtnClick implements View.OnClickListener {
		public void onClick(View v) {
		}
	}

	protected AppUpdateDialog(Context context) {
		super(context);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.app_update_notifier_dialog);
		// The third text view is hidden, so title3 is bound to the fourth one instead.
		findViewById(R.id.app_update_text3).setVisibility(View.GONE);
		title1 = (TextView) findViewById(R.id.app_update_text1);
		title2 = (TextView) findViewById(R.id.app_update_text2);
		title3 = (TextView) findViewById(R.id.app_update_text4);
		btn1 = (Button) findViewById(R.id.app_update_btn1);
		btn2 = (Button) findViewById(R.id.app_update_btn2);

		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() closes the dialog and also fires any cancel listener set on it.
				cancel();
			}
		});

		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
	}
	
	public void setInfo(String content, String ver){
		title1.setText("欢迎升级示例社区V" + ver + "！");
		// Concatenating with an empty string turns a null content into the text "null".
		title2.setText(""+content);
		title3.setText("版本：V" + ver);
	}
}
