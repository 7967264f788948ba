/*
 * Lists the commonly used functions from PindaoInfoParser.getInitTitleList, showing each as added
 * or not and letting the user open one. onCreate builds the image util, the PindaoInfoCacher and
 * the parser before initWidget, which needs the cache and parser to build the rows. The same cache
 * goes to PindaoJiaAdapter for its add and remove clicks. A tap on a row's body starts the Intent
 * the parser builds for that function.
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
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.widget.CSShareLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;

public class PindaoJiaCommFuncActivity extends SelnotiaBaseActivity implements AdapterView.OnItemClickListener, CSShareLayout.CSShareLinsenter
{
	public String tag = "PindaoKindSelectAcvtivity-TAG";

	//类别-list-view.
	ListView listView = null;
	ArrayList<PindaoJiaInfo> kindList = null;

	PindaoJiaAdapter adapter = null;

	//search-area
	View searchView = null;

	PindaoInfoParser pindaoParser = null;
	PindaoInfoCacher pindaoCache = null;
	CommCutImgUtil imgUtil = null;

	TitleLayout titleLayout = null;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.pindao_jia_list2);

		// Rows get images decoded at 120 by 120, with a default image taken from a drawable
		// resource.
		imgUtil = new CommCutImgUtil(this, 120, 120);
		imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.chanel_picture_new);

		pindaoCache = new PindaoInfoCacher(this, db_handler, imgUtil, false, null, null);
		pindaoParser = new PindaoInfoParser(this);

		initTitleArea();

		initWidget();
	}

	void initWidget()
	{
		listView = (ListView) findViewById(R.id.list);

		searchView = findViewById(R.id.search_area);
		// The search area is not used on this screen.
		searchView.setVisibility(View.GONE);

		ArrayList<PindaoInfo> commFuncList = pindaoParser.getInitTitleList();
		PindaoInfo pInfo = null;
		kindList = new ArrayList<PindaoJiaInfo>();
		for (int i = 0; i < commFuncList.size(); i++)
		{
			pInfo = commFuncList.get(i);
			PindaoJiaInfo info = new PindaoJiaInfo();
			info.title = pInfo.title;
			// A non-negative result from isJiaed counts as added; for example -1 leaves the row
			// not added.
			info.jiaed = (pindaoCache.isJiaed(pInfo.title,"comm_fuc") >= 0 );
			// Location and follower count are hidden for these rows.
			info.showLoc = false;
			info.showJiaNum = false;
			info.logo = pInfo.img;
			info.pindaoInfo = pInfo;
			kindList.add(info);
		}
		// The adapter gets the cache so add and remove clicks go through it.
		adapter = new PindaoJiaAdapter(this, kindList, pindaoCache);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	public PortalInfo getPortalInfo()
	{
		// Portal info is looked up by the current title text, set to "常用功能" in initTitleArea.
		return CSInnerPage.getPortalInfo(titleLayout.getTitle());
	}
	//init-title-area
	void initTitleArea()
	{
		//初始化标题栏...
		titleLayout = (TitleLayout) findViewById(R.id.title_area);
		titleLayout.setTitle("常用功能");
		titleLayout.setShareListener(this);

		titleLayout.setVisiable(true, true, false);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The position indexes kindList directly to find the function to open.
		PindaoJiaInfo info = kindList.get(position);
		Intent i = pindaoParser.getCommFuncIntent(info.pindaoInfo);
		startActivity(i);
	}

}
