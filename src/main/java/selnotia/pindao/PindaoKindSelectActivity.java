/*
 * Lists the kinds named in R.array.pindao_kind_strs, pairs the first three with fixed drawables,
 * and opens a screen chosen by the words found in the tapped title. Each time the screen resumes,
 * it broadcasts the pindao_list_need_refresh action string.
 */
package selnotia.pindao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.HuashuoMainActivity;
import selnotia.seldefen.R;
import selnotia.widget.CSShareLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;

public class PindaoKindSelectActivity extends SelnotiaBaseActivity 
	implements AdapterView.OnItemClickListener, CSShareLayout.CSShareLinsenter {
	public String tag = "PindaoKindSelectAcvtivity-TAG";
	ListView listView = null;
	ArrayList<PindaoKindInfo> kindList = null;
	PindaoKindAdapter adapter = null;
	/**
	 * Logos match titles by index; a title past the third gets a null logo instead of an index
	 * error.
	 */
	int[] kindLogoIds = {R.drawable.chanel_picture_new,
		R.drawable.chanel_picture_life,R.drawable.attention_usually};
	String[] kindTitles = null;;

	TitleLayout titleLayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.pindao_kind_select);

		initTitleArea();
		initWidget();
	}

	void initWidget()
	{
		listView = (ListView) findViewById(R.id.list);

		kindTitles = getResources().getStringArray(R.array.pindao_kind_strs);

		kindList = new ArrayList<PindaoKindInfo>();
		for(int i = 0; i < kindTitles.length; i++)
		{
			PindaoKindInfo info = new PindaoKindInfo();
			info.title = kindTitles[i];
			if (i < kindLogoIds.length)
				info.logo = this.getResources().getDrawable(kindLogoIds[i]);
			else
				info.logo = null;
			kindList.add(info);
		}

		adapter = new PindaoKindAdapter(this, kindList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Sent on every resume, including the first one after onCreate, so the action goes out
		// each time this screen comes back to the foreground.
		String PINDAO_ACTION = getResources().getString(R.string.pindao_list_need_refresh); 
		sendBroadcast(new Intent(PINDAO_ACTION));
	}

	@Override
	public PortalInfo getPortalInfo() {
		// Reads the title set in initTitleArea, so titleLayout must already be assigned when this
		// is called.
		return CSInnerPage.getPortalInfo(titleLayout.getTitle());
	}

	void initTitleArea()
	{
		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle("关注频道");

		titleLayout.setShareListener(this);
		titleLayout.setVisiable(true, true, false);
		
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		PindaoKindInfo info = kindList.get(position);
		// The checks run in order and the first match wins. A title containing 关注 and 生活 that also
		// contains 功能 or 生活频道 opens those screens instead. A title matching nothing does nothing.
		if (info.title.indexOf("功能") >= 0)
		{
			Intent intent = new Intent(this, PindaoJiaCommFuncActivity.class);
			startActivity(intent);
		}else if (info.title.indexOf("生活频道") >= 0)
		{
			Intent intent = new Intent(this, PindaoJiaLifeFuncActivity.class);
			startActivity(intent);
		}
		else if (info.title.indexOf("关注") >= 0 && info.title.indexOf("话说")  >= 0)
		{
			Intent intent = new Intent(this, PindaoJiaHuashuoActivity.class);
			startActivity(intent);
		}
		else if (info.title.indexOf("创建") >= 0)
		{
			Intent intent = new Intent(this, PindaoHuashuoCreatorActivity.class);
			startActivity(intent);
		}else if (info.title.indexOf("关注") >= 0 && info.title.indexOf("生活")  >= 0)
		{
			Intent intent = new Intent(this, HuashuoMainActivity.class);
			// Only this branch sends an extra: user_start set to true.
			intent.putExtra("user_start", true);
			startActivity(intent);
		}
	}
}
