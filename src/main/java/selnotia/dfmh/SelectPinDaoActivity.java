package selnotia.dfmh;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import selnotia.seldefen.R;
import selnotia.pindao.PindaoInfo;
import selnotia.widget.TitleSimpleLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick one channel from pindaoList. The choice goes back through the static
 * selectPindao map, not through the result Intent.
 */
public class SelectPinDaoActivity extends Activity {

	private Context mContext;
	private TitleSimpleLayout titleLayout;
	private ListView listView;

	private SelectPindaoAdapter adapter;
	private List<PindaoInfo> pindaoInfos;
	
	/**
	 * Must be filled before this activity starts. If it is null, the list is empty.
	 */
	public static List<PindaoInfo> pindaoList;
	/**
	 * Shared across instances and read by SelectPindaoAdapter to mark the chosen row. Keys are
	 * "selectPindaoId" and "selectPindao".
	 */
	public static Map<String, String> selectPindao = new HashMap<String, String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_pindao);
		mContext = this;

		titleLayout = (TitleSimpleLayout) findViewById(R.id.title_area);
		titleLayout.setTitle("选择频道");
		titleLayout.setRetListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.dialog_exit, 0);
			}
		});
		
		listView = (ListView) findViewById(R.id.select_pindao_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// The adapter compares "selectPindao" against titles, so both keys are updated
				// together.
				selectPindao.put("selectPindaoId", pindaoInfos.get(position).id);
				selectPindao.put("selectPindao", pindaoInfos.get(position).title);
				SelectPindaoAdapter.ViewHolder holder = (SelectPindaoAdapter.ViewHolder) view.getTag();
				holder.imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.sure_addr_ico));
				// Result code 88 carries no data Intent. The caller reads the choice from
				// selectPindao.
				setResult(88);
				finish();
				overridePendingTransition(R.anim.dialog_exit, 0);
			}
		});
		// The adapter shares this list rather than copying it.
		pindaoInfos = pindaoList;
		adapter = new SelectPindaoAdapter(mContext, pindaoInfos);
		listView.setAdapter(adapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			overridePendingTransition(R.anim.dialog_exit, 0);
		}
		return super.onKeyDown(keyCode, event);
	};

	@Override
	protected void onDestroy() {
		finish();
		super.onDestroy();
	}

	
}
