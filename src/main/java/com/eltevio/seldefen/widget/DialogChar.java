/*
 * An alert dialog that lists chart users in a ListView, with a close button and a toast on row
 * taps. onCreate finds the views and creates the adapter. Calling setCharUser before the dialog is
 * shown therefore only stores the list, and the adapter reads it at the first layout.
 */
package com.eltevio.seldefen.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.entity.ChartUser;

import selnotia.seldefen.R;

import java.util.List;

/**
 * The users are static. All instances share them, so users set on one
 * dialog show up in any other.
 */
public class DialogChar extends AlertDialog {

	private TextView closeBtn;
	private TextView title;
	private ListView listView;
	private CharAdapter adapter;
	private ImageView logo;
	private static List<ChartUser> charUsers;
	
	public DialogChar(Context context) {
		super(context);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the dialog turn the screen on and appear over the lock screen.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.dialog_char_layout);
				
		closeBtn = (TextView) findViewById(R.id.c_btn);
		closeBtn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		title = (TextView) findViewById(R.id.c_title);
		logo = (ImageView) findViewById(R.id.c_logo);
		
		listView = (ListView) findViewById(R.id.dialog_char_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The toast counts rows from 1, so tapping the first row shows 1.
				Toast.makeText(getContext(), "点击了第"+(arg2+1)+"个", Toast.LENGTH_SHORT).show();
			}
		});
		adapter = new CharAdapter();
		listView.setAdapter(adapter);
	}
	
	/**
	 * Null or empty lists are ignored and the previous users stay; the adapter is notified only
	 * after onCreate has created it.
	 */
	public void setCharUser(List<ChartUser> users) {
		if(users!=null&&users.size()>0) {
			charUsers = users;
			if(adapter != null && listView != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public class CharAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return charUsers != null ? charUsers.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return charUsers.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			View view;
			// Inflates the row layout only when there is no view to reuse.
			if(arg1 == null) {
				view = getLayoutInflater().inflate(R.layout.dialog_char_item, null);
			}else {
				view = arg1;
			}
			return view;
		}
		
	}
	
	@Override
	public void dismiss() {
        super.dismiss();
    }
}
