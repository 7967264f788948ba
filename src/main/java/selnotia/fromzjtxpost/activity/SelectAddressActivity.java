/*
 * Shows the addresses in Variable.locaddresses in a list. A tap takes the Locaddress from the
 * row's ViewHolder tag, stores its title in Variable.selectAddress under "selectAddress", writes
 * it into the text field of Variable.postedNewActivity, and closes the screen.
 */
package selnotia.fromzjtxpost.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import selnotia.fromzjtxpost.Locaddress;
import selnotia.fromzjtxpost.Variable;
import selnotia.fromzjtxpost.adapter.SelectAddressAdapter;
import selnotia.seldefen.R;
import selnotia.widget.TitleSimpleLayout;

import java.util.List;

public class SelectAddressActivity extends Activity {
	private ListView listView;
	private List<Locaddress> locaddresses;
	private SelectAddressAdapter adapter;
	TitleSimpleLayout titleSimpleLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_select_address);
		locaddresses = Variable.locaddresses;
		titleSimpleLayout = (TitleSimpleLayout) findViewById(R.id.title_area);
		titleSimpleLayout.setTitle(getResources().getString(R.string.post_chose_address)); 
		listView = (ListView) findViewById(R.id.select_address_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Depends on SelectAddressAdapter setting a ViewHolder as each row's tag.
				SelectAddressAdapter.ViewHolder viewHolder = (SelectAddressAdapter.ViewHolder) arg1.getTag();
				Locaddress locaddress = viewHolder.locaddress;
				Log.e("locaddress:", ""+locaddress);
				// Variable.postedNewActivity and Variable.selectAddress must be non-null before a
				// row is tapped.
				PostedNewActivity postedNewActivity = Variable.postedNewActivity;
				Variable.selectAddress.put("selectAddress", locaddress.title);
				postedNewActivity.postedText.setText(locaddress.title);
				finish();
				overridePendingTransition(R.anim.dialog_exit, 0);
			}
		});
		adapter = new SelectAddressAdapter(this, locaddresses);
		listView.setAdapter(adapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the screen and is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		finish();
		super.onDestroy();
	}
}
