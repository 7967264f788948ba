/*
 * Shows a list of channels for a post and hands the chosen one back to the posting screen.
 * onCreate uses the list from tJPindao when that is non-null, otherwise the shared
 * Variable.pindaoList, and gives it to SelectPindaoAdapter. A row click writes the channel title
 * into the shared Variable.selectPindao map and the channel id and title into the activity held in
 * Variable.postedNewActivity. It then closes this screen with the dialog_exit animation.
 */
package selnotia.fromzjtxpost.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import selnotia.dbop.SelnotiaDb;
import selnotia.fromzjtxpost.Variable;
import selnotia.fromzjtxpost.adapter.SelectPindaoAdapter;
import selnotia.seldefen.R;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoIniter;
import selnotia.widget.TitleSimpleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPinDaoActivity extends Activity {
    private ListView listView;
    private List<PindaoInfo> pindaoInfos;
    private SelectPindaoAdapter adapter;
    private PindaoInfoIniter infoIniter;
    private SelnotiaDb db_handler;
    private String intentStr = null;
    /**
     * Filled only by the network callback in tJPindao, and returned from it.
     */
    List<PindaoInfo> infos;
    TitleSimpleLayout titleSimpleLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_select_pindao);
        infoIniter = new PindaoInfoIniter(this);
        db_handler = new SelnotiaDb(this);
        intentStr = getIntent().getStringExtra("home");
        // Falls back to the shared list when no fetched list is available at this point.
        if (tJPindao() != null) {
            pindaoInfos=tJPindao();
        } else {
            pindaoInfos = Variable.pindaoList;
        }
        titleSimpleLayout = (TitleSimpleLayout) findViewById(R.id.title_area);
        titleSimpleLayout.setTitle(getResources().getString(R.string.post_chose_channel));
        listView = (ListView) findViewById(R.id.select_pindao_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The tag is the adapter's ViewHolder, which carries the PindaoInfo for the tapped
				// row.
				SelectPindaoAdapter.ViewHolder holder=(SelectPindaoAdapter.ViewHolder) arg1.getTag();
				PindaoInfo pindaoInfo=holder.info;
				holder.imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.sure_addr_ico));
				// Variable.postedNewActivity must already be set, since its fields are written
				// directly.
				PostedNewActivity postedNewActivity=Variable.postedNewActivity;
				Variable.selectPindao.put("selectPindao", pindaoInfo.title);
				postedNewActivity.pindaoId=pindaoInfo.id;
				postedNewActivity.pindaoText.setText(pindaoInfo.title);
				finish();
				overridePendingTransition(R.anim.dialog_exit, 0);
			}
		});
        adapter = new SelectPindaoAdapter(this, pindaoInfos, null);
        listView.setAdapter(adapter);

    }

    /**
     * Returns the infos field as it stands once forceGetNetTjPd returns. The field is set only
     * inside the callback, so it is null unless the callback has run and found a non-empty list.
     */
    public List<PindaoInfo> tJPindao() {

        db_handler.queryOnlyValue("login_phone");
        db_handler.queryOnlyValue("ibg_udid");
        infoIniter.forceGetNetTjPd(new PindaoInfoIniter.NetTjPdCallback() {
            public void getNetTjPdEnd(JSONObject json) {
                try {
                    if (json!=null && json.getBoolean("ret")){
                        JSONArray jarr = json.getJSONArray("list");
                        if(jarr!=null&&jarr.length()>0){
                            // A fresh list is made before parsing, so a JSONException partway
                            // through the loop leaves the items parsed so far in infos.
                            infos = new ArrayList<PindaoInfo>();
                            for(int i=0;i<jarr.length();i++){
                                PindaoInfo pInfo = new PindaoInfo();
                                JSONObject tmp = jarr.getJSONObject(i);
                                pInfo.id = tmp.getString("id");
                                pInfo.img_id = tmp.getString("img_id");
                                pInfo.kind = "huashuo_pd";
                                // The display title comes from the item's "kind" value, while kind
                                // itself is fixed to "huashuo_pd"; the whole item is kept in
                                // param.
                                pInfo.title = tmp.getString("kind");
                                pInfo.param = tmp;
                                infos.add(pInfo);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
        return infos;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press closes with the same exit animation as a selection, and the event still
        // goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(R.anim.dialog_exit, 0);

        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onDestroy() {
        finish();
        super.onDestroy();
    }


}
