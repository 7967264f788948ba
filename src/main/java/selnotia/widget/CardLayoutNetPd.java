/*
 * Shows a four-column grid of channels for one kind_id, filled from a cache call and then a
 * network request. getNetPd stores the kind, image utility and manage flag, builds a
 * PindaoInfoCacher, then calls getDataFromCached and getDataFromNetWork. processResult turns the
 * "pdlist" array into newBbsList and saves the JSON to cache; updateUi moves that list into
 * bbsList and rebuilds the grid adapter. processResult uses commImgUtil and pindaoCache, so
 * getNetPd must run before any result arrives.
 */
package selnotia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.lbbs.LbbsNetPdAddActivity;
import selnotia.lbbs.LbbsNewsActivity.BbsNewsInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardLayoutNetPd extends CardLayout {
    public static String tag = "CardLayoutNetPd-TAG";
  public static String PINDAO_NETPD_CACHE_KEY="pindao_netpd_cache_key";
  ArrayList<BbsNewsInfo> bbsList;
  ArrayList<BbsNewsInfo> newBbsList=null;
  GridView pdGridView = null;
  CommCutImgUtil commImgUtil;
  protected String kind_id;
  protected String kind;
  boolean bManager = false;
  PindaoInfoCacher pindaoCache=null;
  public CardLayoutNetPd(Context context) {
    super(context);
    initWidget();
  }
  public CardLayoutNetPd(Context context, AttributeSet attrs) {
    super(context, attrs);
    initWidget();
  }
  
  SelnotiaDb db_handler = null;
  String ibg_udid = null;
  /**
   * Inserting the grid at child index 1 needs the base card to already hold at least one child,
   * otherwise addView throws IndexOutOfBoundsException.
   */
  void initWidget() {
    db_handler = netApi.getDbHandler();
    ibg_udid = db_handler.queryOnlyValue("ibg_udid");
    
    pdGridView = new GridView(context);
    
    addView(pdGridView, 1, 
	new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    
  }
  
  /**
   * Fields are assigned before the two data calls because parsing a result reads commImgUtil,
   * pindaoCache and bManager.
   */
  public void getNetPd(String kind_id, String kind, CommCutImgUtil img_util, boolean bManage) {
      this.kind_id = kind_id;
      this.kind = kind;
      bManager = bManage;
      commImgUtil = img_util;
      pindaoCache = new PindaoInfoCacher(context, netApi.getDbHandler(), img_util, false, null, null);
      getDataFromCached();
      getDataFromNetWork();
  }
  
  public void preLoad() {
      loading.setVisibility(View.VISIBLE);
      moreText.setVisibility(View.GONE);
  }
  
  public boolean processResult(JSONObject json) {
    
    try {
      // When "ret" is false the method returns early and leaves newBbsList as it was, so the next
      // updateUi shows the previous list again. A null json skips both checks: it yields an empty
      // list, and null is still passed to save2Cache.
      if (json != null && !json.getBoolean("ret")) return false;
      newBbsList = new ArrayList<BbsNewsInfo>();
      if (json != null && json.getBoolean("ret")) {
        JSONArray jarr = json.getJSONArray("pdlist");
        
        for (int i=0; i < jarr.length(); i++) {
          BbsNewsInfo info = new BbsNewsInfo();
          JSONObject tmp = jarr.getJSONObject(i);
          info.kind = tmp.getString("kind");
          info.id = tmp.getString("id");
          info.img_id = tmp.getString("img_id");
          info.tips = tmp.getString("desc");
          
          // The listener holds this info object, so a bitmap that arrives later replaces info.img
          // rather than the drawable already built here.
          LoadImgListener limgListener = new LoadImgListener(info);
          info.img = new MyBitmapDrawable(
              commImgUtil.getBitmapFromImgid(info.img_id, limgListener));
          
          // Any non-negative result from isJiaed for the "huashuo_pd" group counts as jiaed.
          info.jiaed = pindaoCache.isJiaed(info.id,"huashuo_pd") >= 0;
          // Manage rights need both the flag from getNetPd and a successful checkLogined check
          // made while parsing.
          info.bManager = bManager && checkLogined();
          newBbsList.add(info);
        }
       
      }
      
    } catch (Exception ex) {
      // A parse error keeps the entries read so far in newBbsList, and the raw json is still
      // cached below.
      ex.printStackTrace();
    }
    save2Cache(json);
    return false;
  }

  public boolean updateUi(JSONObject json) {
    // Takes the list built by the last processResult rather than reading the json argument. The
    // grid is hidden when that list is null or empty.
    bbsList = newBbsList;
    if (bbsList != null && bbsList.size() > 0) {
        pdGridView.setVisibility(VISIBLE);
    } else {
        pdGridView.setVisibility(GONE);
    }
    setPdGridView();
    
    loading.setVisibility(View.GONE);
    moreText.setVisibility(View.VISIBLE);
    
    
    return false;
  }
  
    boolean checkLogined() {
        // Also refreshes ibg_udid. A missing login_phone returns false, and login counts only when
        // it equals ibg_udid.
        String udid = db_handler.queryOnlyValue("login_phone");
        ibg_udid = db_handler.queryOnlyValue("ibg_udid");
        MyLog.d(tag, "udid:"+udid+" ibg_udid:"+ibg_udid);
        return udid != null && udid.equals(ibg_udid);
    }
  GridViewParam pdGridItemInfo = new GridViewParam();
  void setPdGridView() {
    // Overrides the GridViewParam default of 6 before any sizes are derived from the column count.
    pdGridItemInfo.gridColumn = 4;
    pdGridView.setNumColumns(pdGridItemInfo.gridColumn);
    pdGridView.setHorizontalSpacing(ScreenUtil.dip(context, 2));
    pdGridView.setVerticalSpacing(ScreenUtil.dip(context, 0));
    
    // Sizes use integer division. For example, if SCREEN_WIDTH is 720 and dip returns 14 for 7 and
    // 40 for 20, then scrollViewW is 692, 692/4 is 173, itemHeight is 213 and itemWidth is 163.
    int scrollViewW = ScreenUtil.SCREEN_WIDTH - ScreenUtil.dip(context, 7)*2;
    pdGridItemInfo.itemHeight = (int)(scrollViewW/pdGridItemInfo.gridColumn + ScreenUtil.dip(context, 20)) ;
    pdGridItemInfo.itemWidth = (int)(scrollViewW/pdGridItemInfo.gridColumn) - ScreenUtil.dip(context, 5);
    // The null guard gives both the adapter and the click handler below a non-null list.
    bbsList=bbsList==null?new ArrayList<BbsNewsInfo>():bbsList;
    pdGridView.setAdapter(new PDAdapter(context, bbsList));
    
    pdGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                long arg3) {
          BbsNewsInfo info = bbsList.get(arg2);
          Intent i = new Intent(context, LbbsMainCardListActivity.class);
          i.putExtra("kind_id", info.id);
          i.putExtra("kind", info.kind);
          context.startActivity(i);
      }
    });
  }
  
  AdapterView.OnItemClickListener bbsClickLisenter = new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> arg0, View view, int position,
	long id) {
      MyLog.d(tag, "pos:" + position);
      
      // Out-of-range positions are ignored after logging.
      if (position >= 0 && position < bbsList.size()) {
        BbsNewsInfo info = bbsList.get(position);
        // a leading "关联频道" entry opens the page for linking channels
        if (position == 0 && info.kind != null && info.kind.equals("关联频道")) {
          // The cast needs context to be an Activity. Request code 100 is how the host's
          // onActivityResult recognizes the return.
          Intent i = new Intent(context, LbbsNetPdAddActivity.class);
          i.putExtra("kind_id", kind_id);
          i.putExtra("kind", kind);
          ((Activity)context).startActivityForResult(i, 100); 
        } else {
          Intent i = new Intent(context, LbbsMainCardListActivity.class);
          i.putExtra("kind_id", info.id);
          i.putExtra("kind", info.kind);
          // Ordinary entries open the channel's card list with user_num and label both set to 0.
          i.putExtra("user_num", 0);
          i.putExtra("label", 0);
          context.startActivity(i);
        }
      }
    }
  };
  
  @Override
    public String getCacheKey() {
      // Gives one cache entry per kind, e.g. "pindao_netpd_cache_key:12" for kind_id "12".
      return PINDAO_NETPD_CACHE_KEY+":"+kind_id;
    }
  
  @Override
    public boolean getDataFromNetWork() {
      // Registers this card as the listener before posting. The request carries one name/value
      // pair, with "id" set to kind_id.
      netApi.setListener(this);
      netApi.postApi(R.string.bbs_index_netpd_url, new Object[] { "id", kind_id });
      return true;
    }
  
  /**
   * Makes the image area square with side iW. The cast assumes it sits in a RelativeLayout, and
   * new params are created when it has none.
   */
  void setImgAreaParam(View imgArea, int iW) {
    if (imgArea != null) {
      RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)imgArea.getLayoutParams();
      if (param == null) {
        param = new RelativeLayout.LayoutParams(iW, iW);
      } else {
        param.width = iW;
        param.height = iW;
      }
      imgArea.setLayoutParams(param);
    } else {
      MyLog.d(tag, "imgArea:"+imgArea);
    }
  }

  class PDAdapter extends BaseAdapter {
    public String tag = "MMemAdapter-TAG";
    protected Context context;
    protected ArrayList<BbsNewsInfo> list;
    protected LayoutInflater layoutInflater;

    public PDAdapter(Context mContext, List<BbsNewsInfo> list) {
      this.context = mContext;
      // The cast needs the caller to pass an ArrayList, as setPdGridView does.
      this.list = (ArrayList<BbsNewsInfo>) list;
      layoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
      return list.size();
    }

    @Override
    public Object getItem(int position) {
      return list.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;
      BbsNewsInfo info = list.get(position);
      
      if (convertView == null) {
	// Sizing happens only for freshly inflated cells, and recycled cells keep those params.
	// pdGridItemInfo must already be filled by setPdGridView when this runs.
	convertView = layoutInflater.inflate(R.layout.pindao_main_user_grid_item, null);
	viewHolder = new ViewHolder();
	viewHolder.titleText = (TextView) convertView.findViewById(R.id.title);
	viewHolder.innerTips = (TextView) convertView.findViewById(R.id.inner_tips);
	viewHolder.newsNumText = (TextView) convertView.findViewById(R.id.news_num);
	viewHolder.imgArea = convertView.findViewById(R.id.img_area);
	viewHolder.imgView = (ImageView) convertView.findViewById(R.id.img);
	
	setImgAreaParam(viewHolder.imgArea, pdGridItemInfo.itemWidth);
	convertView.setLayoutParams(new AbsListView.LayoutParams(pdGridItemInfo.itemWidth, pdGridItemInfo.itemHeight));
	  
	convertView.setTag(viewHolder);
      } else {
	viewHolder = (ViewHolder) convertView.getTag();
      }
      // Every bind resets the backgrounds and the hidden texts, because a recycled cell still
      // carries the state of its previous item.
      viewHolder.imgArea.setBackgroundDrawable(null);
      viewHolder.innerTips.setVisibility(View.GONE);
      viewHolder.newsNumText.setVisibility(View.GONE);
      viewHolder.titleText.setText(info.kind);
      
      // Shows whatever drawable info.img holds when the cell is bound. A bitmap loaded later
      // replaces info.img, but this cell only shows it when getView runs again for it.
      viewHolder.imgView.setBackgroundDrawable(info.img);
      return convertView;
    }

    private class ViewHolder {
	TextView titleText = null;
	TextView innerTips = null;
	TextView newsNumText = null;
	ImageView imgView = null;
	View imgArea = null;
    }
  }
  /**
   * Holds the cell sizes derived in setPdGridView and read by PDAdapter.getView.
   */
  class GridViewParam {
      int itemHeight;
      int itemWidth;
      int gridColumn = 6;
  }
  
  class LoadImgListener implements SelnotiaLoadImageCallback {

    BbsNewsInfo info = null;
    public LoadImgListener(BbsNewsInfo info) {
      this.info = info;
    }
    
    @Override
    public void loadedImage(Bitmap tm) {
      // A null bitmap leaves the drawable set during parsing in place.
      if (tm != null && info != null) {
        info.img = new MyBitmapDrawable(tm);
      }
    }

  }

}
