/*
 * Acts as a button that opens a dialog listing channels to post to quickly, then starts the
 * matching activity for the chosen entry. The dialog, its list view, the channel cache and plist
 * are built on the first click and reused afterwards. The list starts with the items from
 * getPublicPindaoItem and getNmPindaoItem when the cache's init list contains them. These are
 * followed by each cached followed channel of a huashuo kind, deduplicated by id. When the cache
 * reports a changed channel image, the list's adapter is refreshed.
 */
package selnotia.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.lbbs.LbbsNewPostActivity;
import selnotia.pindao.PindaoHuashuoCreatorActivity;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoInfoParser;
import selnotia.pindao.PindaoJiaHuashuoActivity;
import selnotia.pindao.PindaoSelectAdapter;
import selnotia.util.ListViewUtils;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class FastPostButton extends ImageView implements AdapterView.OnItemClickListener, PindaoInfoCacher.ImageChangeLisenter {

	public static String tag = "FastPostButton-TAG";

	Context context = null;

	ListView listView = null;

	PindaoInfoParser parser = null;

	PindaoInfoCacher cache = null;

	LayoutInflater layoutInflater = null;

	/**
	 * The same list is given to the adapter, so a list position minus the header count indexes it
	 * directly in onItemClick.
	 */
	ArrayList<PindaoInfo> plist = null;

	/**
	 * Reassigned by getPindaoSelectList, first to the public item and then to the getNmPindaoItem
	 * item.
	 */
	PindaoInfo ppInfo = null;

	CommCutImgUtil imgUtil = null;

	MyAlertDialog selectDialog = null;

	public FastPostButton(Context context, AttributeSet attrs, int defStyle
			) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FastPostButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FastPostButton(Context context) {
		super(context, null);
		init(context);
	}

	void init(Context context) {
		this.context = context;

		layoutInflater = LayoutInflater.from(context);
		imgUtil = new CommCutImgUtil(context, 100, 100);
		parser = new PindaoInfoParser(context);
		this.setBackgroundResource( R.drawable.say_fast_icon2);


		this.setOnClickListener( new OnClickListener(){

			public void onClick(View v){

				showFastSelectPindaoDialog();
			}
		});

	}

	/**
	 * Called by the cache when a channel image changes; it does nothing before the dialog is
	 * built, because listView is still null then.
	 */
	public void imageChanged(final PindaoInfo pindaoInfo) {
		// refresh the list view once a pindao image has changed
		if (pindaoInfo != null && listView != null) {
			MyLog.d(tag, "into imageChanged：" + pindaoInfo.title);

			PindaoSelectAdapter adapter = (PindaoSelectAdapter) this.listView
					.getAdapter();

			if (adapter != null) {

				MyLog.d(tag,
						"listView adapter-notifyDataSetChanged()");
				// new Handler() binds to the calling thread's Looper, so the refresh runs on that
				// thread 50 ms later.
				new Handler().postDelayed(new Runnable() {

					public void run() {
						adapter.notifyDataSetChanged();
					}
				}, 50);
			}

		}

	}

	public void initDialog() {
		// Builds only once: when both the list and the dialog exist, nothing is rebuilt, so plist
		// is not refreshed on later clicks.
		if (this.listView != null && this.selectDialog != null) {}
		else {
			View selectView = layoutInflater.inflate(R.layout.pindao_select_view,
					null);
			listView = (ListView) selectView.findViewById(R.id.list);

			// cache 在第一次使用时也需要初始化
			cache = ( cache == null) ? new PindaoInfoCacher(context, null,
					imgUtil, true, new PindaoInfoCacher.LoadNetworkPindaoListCallback() {

						public void loadFinished(ArrayList<PindaoInfo> list) {

						}
					}, this ) : cache;
			// Must come after the cache is created, since getPindaoSelectList reads the cache.
			plist = getPindaoSelectList();

			PindaoSelectAdapter adapter = new PindaoSelectAdapter(context, plist);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(this);

			ListViewUtils.setListViewHeightBasedOnChildren(listView,
					ScreenUtil.dip(context, 55.0) + 4);

			selectDialog = MyAlertDialog.getInstance(context).setTitle(
					"选择频道，快速发言").setView(selectView);
			selectDialog.setLeftRightPadding(0);
			selectDialog.setScrollViewCanScroll(true);
			selectDialog.setBtnVisibility(View.GONE);

		}
	}

	public void showFastSelectPindaoDialog() {

		initDialog();

		selectDialog.show();
	}

	PindaoInfo getPublicPindaoItem() {
		PindaoInfo pInfo = new PindaoInfo();

		pInfo.id = context.getString(R.string.pindao_public_id);
		pInfo.title = context.getString(R.string.pindao_public_title);
		pInfo.img = context.getResources().getDrawable(
				R.drawable.default_p_small);

		return pInfo;
	}

	PindaoInfo getNmPindaoItem() {
		PindaoInfo ppInfo = new PindaoInfo();
		ppInfo.id = this.context.getString(R.string.nms_pindao_id);
		ppInfo.title = context.getString(R.string.nms_pindao_title);
		ppInfo.img = context.getResources().getDrawable(R.drawable.nm);

		return ppInfo;
	}

	/**
	 * True when some element matches pInfo in both kind and id. False for a null or empty list, a
	 * null pInfo, or a pInfo whose kind or id is null.
	 */
	boolean isExistListItem(ArrayList<PindaoInfo> list, PindaoInfo pInfo) {
		boolean bool = false;

		if (list != null && list.size() > 0 && pInfo != null) {
			for (int i = 0; i < list.size(); i++) {
				PindaoInfo pInfo1 = list.get(i);
				if (pInfo.kind != null && pInfo.id != null
						&& pInfo.kind.equals(pInfo1.kind)
						&& pInfo.id.equals(pInfo1.id)) {
					bool = true;
					break;
				}

			}

		}

		return bool;
	}

	ArrayList<PindaoInfo> getPindaoSelectList() {
		// Keys are the ids already added to retList; the values are not used.
		HashMap<String, String> existMap = new HashMap<String, String>();

		ArrayList<PindaoInfo> retList = new ArrayList<PindaoInfo>();

		ArrayList<PindaoInfo> focusList = cache.getPindaoListFromCache();
		ArrayList<PindaoInfo> initPList = cache.getPindaoInfoIniter() != null ? cache
				.getPindaoInfoIniter().getInitPindaoList()
				: null;

		ppInfo = getPublicPindaoItem();
		ppInfo.kind = "comm_fuc";
		// The fixed items appear only when the init list holds an entry with the same kind and id;
		// if the cache has no initer, initPList is null and both are skipped.
		if (isExistListItem(initPList, ppInfo)) {
			retList.add(ppInfo);
			existMap.put(ppInfo.id, "");
		}

		ppInfo = getNmPindaoItem();
		ppInfo.kind = "huashuo_pd";
		if (isExistListItem(initPList, ppInfo)) {
			retList.add(ppInfo);
			existMap.put(ppInfo.id, "");
		}

		// Followed channels keep their cache order. An id already present, including a fixed
		// item's id, is skipped, e.g. of two followed entries with the same id only the first is
		// listed.
		for (int i = 0; i < focusList.size(); i++) {
			PindaoInfo pInfo = focusList.get(i);

			if (PindaoInfoParser.isHuashuoPd(pInfo.kind)
					&& existMap.get( pInfo.id) == null ) {
				existMap.put(pInfo.id, "");
				retList.add(pInfo);
			}

		}

		return retList;
	}

	// click the item, so will execute the operation now!
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// 这里可以直接发言了，或者创建频道/订阅频道
		int index = position - this.listView.getHeaderViewsCount();
		// Positions include header views, so they are subtracted to get the plist index.
		PindaoInfo pInfo = plist.get(index);

		selectDialog.dismiss();
		selectDialog.cancel();

		// Entries of kind more_plus open a channel screen instead of posting: the one titled
		// "关注频道" opens PindaoJiaHuashuoActivity, and any other opens PindaoHuashuoCreatorActivity.
		if (pInfo.kind != null && pInfo.kind.equals("more_plus")) {

			if (pInfo.title.equals("关注频道")) {

				Intent intent = new Intent(context,
						PindaoJiaHuashuoActivity.class);
				context.startActivity(intent);

			} else { // 创建频道

				Intent intent = new Intent(context,
						PindaoHuashuoCreatorActivity.class);
				context.startActivity(intent);

			}
		} else {
			
			// Every other entry opens LbbsNewPostActivity, with the channel id passed as kind_id
			// and its title as kind.
			Intent intent = new Intent(context, LbbsNewPostActivity.class);
			intent.putExtra("kind_id", pInfo.id);
			intent.putExtra("kind", pInfo.title);
			context.startActivity(intent);
		}

	}

}
