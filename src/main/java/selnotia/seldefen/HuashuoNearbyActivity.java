/*
 * Shows a page of nearby content built from one network reply: posts, feeds, users, pd entries,
 * life pd entries and shequn groups, each in its own section that stays hidden while its list is
 * empty. onCreate sets up image helpers and views, and getData reads the GPS position and posts it
 * through NetApi. The position comes from the application object, or from the local database when
 * it looks unset. As NetApi's listener, preLoad and updateUi drive the loading indicator, and
 * processResult splits the JSON reply into per-section lists. Posts and feeds are bound inside
 * their process methods; for the user, pd and shequn grids a set method then sizes the grid to its
 * row count and binds an adapter. Images load asynchronously: callbacks write the drawable back
 * into the shared info objects, and item or 'more' clicks start other activities with extras taken
 * from those objects.
 */
package selnotia.seldefen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.CSInnerPage;
import selnotia.emoji.CSProcessor;
import selnotia.emoji.GlobalEmojiParser;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LBbsPostInfo;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.lbbs.LbbsNewsActivity;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.lbbs.LbsBbsActivity;
import selnotia.net.NetApi;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoJiaLifeFuncActivity;
import selnotia.pindao.PindaoMemInfo;
import selnotia.pindao.PindaoNearbyListActivity;
import selnotia.sns.NearbyUsersActivity;
import selnotia.sns.UserFeedInfo;
import selnotia.util.ListViewUtils;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.util.TimeTool;
import selnotia.widget.CSShareLayout;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own NetApi listener, as the title bar's share listener and as the item-click
 * listener of the post list; the other lists and grids get separate listeners.
 */
public class HuashuoNearbyActivity extends SelnotiaBaseActivity implements NetApi.NetApiListener,
      CSShareLayout.CSShareLinsenter, AdapterView.OnItemClickListener {
   public static String tag = "HuashuoNearbyActivity-TAG";
   

   /**
    * Per-section data. Each process method puts a new list into its field on every reply. Adapters
    * hold the instance they were built with, while click listeners read the field at click time.
    * reInitPos therefore clears these lists in place, so adapters still bound to them see the
    * empty data.
    */
   List<PindaoMemInfo> userList = null;
   List<PindaoInfo> lifePdList = null;
   List<SheQunInfo> shequnList = null;
   List<LBbsPostInfo> lbbsPostList = null;
   private   List<UserFeedInfo> bbsFeedList = null;
   ArrayList<LbbsNewsActivity.BbsNewsInfo> bbsList = null;
   /**
    * shequnAdapter is kept so LoadSQImageCallback can refresh the shequn grid, and
    * LoadImageCallback refreshes lifePdAdapter when it is set.
    */
   MemAdapter userAdapter = null;
   LifePdAdapter lifePdAdapter = null;
   SheQunAdapter shequnAdapter = null;
   View feedArea = null;

   ListView listView = null;
   View postArea = null;
   ListView feedListView = null;

   GridView userGridView = null;
   GridView shequnGridView = null;
   GridView pdGridView = null;
   

   /**
    * Section header areas. initWidget hides them all, and each process method shows its area only
    * when its list has at least one entry.
    */
   View userArea = null;
   View lifepdArea = null;
   View pdArea = null;
   View sqArea = null;

   /**
    * 'More' links. initWidget wires each one through MoreClickLisenter to open the full list
    * activity for its section.
    */
   View postMoreView = null;
   View feedMoreView = null;
   View userMoreView = null;
   View lifePdMoreView = null;
   View shequnMoreView = null;
   View pdMoreView = null;

   /**
    * Holds every section. It stays hidden until processResult runs, and reInitPos hides it again.
    */
   View contentView = null;

   /**
    * Position sent with each request. getLocInfo fills these fields, and a pair whose absolute
    * values sum to less than 0.1 counts as having no position.
    */
   double gps_lng;
   double gps_lat;

   NetApi netApi = null;
   MyBitmapDrawable defaultBmp = null;

   /**
    * imgUtil loads section images and is built with 120 by 120; txUtil loads the avatar images
    * named by tx ids.
    */
   CommCutImgUtil imgUtil = null;
   TouxiangUtil txUtil = null;
   /**
    * Default avatar drawable, assigned to every post's nmBmp in processPList.
    */
   Drawable nmBmp = null;


   View loading = null;
   TextView loadText = null;
   View loadResultView = null;
   TextView retText = null;
   View refreshView = null;
   ScreenUtil screenUtil = null;
   TitleLayout titleLayout = null;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Window features must be requested before setContentView, which is why both calls come
      // first.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
      setContentView(R.layout.huashuo_nearby);

      imgUtil = new CommCutImgUtil(this, 120, 120);
      txUtil = new TouxiangUtil(this);

      nmBmp = new MyBitmapDrawable(txUtil.DEFAULT_IMG);
      
      // Decodes the default section picture and installs it as imgUtil's DEFAULT_IMG.
      // SheQunAdapter and LifePdAdapter fall back to this picture when an item has no image.
      defaultBmp = new MyBitmapDrawable(imgUtil.decodeImageRes(R.drawable.chanel_picture_new));

      if (defaultBmp != null) {
         imgUtil.DEFAULT_IMG = defaultBmp.getBitmap();
      }

      screenUtil = new ScreenUtil(this);
      // initWidget must run before getData, because processResult and the process methods write to
      // the views it looks up and NetApi needs its listener set first.
      initTitleArea();
      initWidget();
      netApi = new NetApi(this);
      netApi.setListener(this);
      getLocInfo();
      ScreenUtil.getScreenWidth(this);

      getData();
   }

   @Override
   public PortalInfo getPortalInfo() {
      // Portal info is derived from the title text that initTitleArea sets.
      return CSInnerPage.getPortalInfo(titleLayout.getTitle());
   }

   void initTitleArea() {
      titleLayout = (TitleLayout) findViewById(R.id.title_area);
      titleLayout.setTitle("  附近");
      // Title-bar refresh first empties the lists and hides the content, so old sections don't
      // stay visible while the new reply is pending.
      titleLayout.setRefreshListener(new View.OnClickListener() {
         public void onClick(View v) {
            reInitPos();
            getData();
         }
      });
      titleLayout.setVisiable(false, false, true);
      titleLayout.setShareListener(this);
      titleLayout.showSlidingMenuBtn();
   }

   /**
    * Empties the post, user, life pd, shequn and pd lists in place and redraws the post list and
    * the three grids through their adapters. It then hides the content body, so the page shows
    * nothing until processResult makes it visible again.
    */
   void reInitPos() {
      if (userList != null) {
         userList.clear();
      }
      if (lifePdList != null) {
         lifePdList.clear();
      }
      if (shequnList != null) {
         shequnList.clear();
      }
      if (lbbsPostList != null) {
         lbbsPostList.clear();
      }
      if (bbsList != null) {
         bbsList.clear();
      }
      notifyAdapter(listView);
      notifyAdapter(userGridView);
      notifyAdapter(pdGridView);
      notifyAdapter(shequnGridView);
      contentView.setVisibility(View.GONE);
   }

   /**
    * ListView wraps its adapter when headers or footers are present, so a WrapperListAdapter is
    * unwrapped first to reach the BaseAdapter whose notifyDataSetChanged triggers the redraw. A
    * missing adapter, or one of any other type, is left alone.
    */
   private void notifyAdapter(AdapterView<?> view) {
      Adapter a = view.getAdapter();
      if (a instanceof WrapperListAdapter) {
         a = ((WrapperListAdapter) a).getWrappedAdapter();
      }
      if (a instanceof BaseAdapter) {
         ((BaseAdapter) a).notifyDataSetChanged();
      }
   }

   /**
    * Reads the last position from the application object. A missing key throws while unboxing
    * null, and a value that isn't a Double fails the cast; either way the try ends and the field
    * keeps its previous value.
    */
   void getLocInfo() {
      SelnotiaApplication app = (SelnotiaApplication) getApplication();
      try {
         gps_lng = (Double) app.get("gps_lng");
      } catch (Exception ex) {
         MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
      }
      try {
         gps_lat = (Double) app.get("gps_lat");
      } catch (Exception ex) {
         MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
      }

      // Sums of absolute values below 0.1 are treated as unset. For example, lng 0.0 and lat 0.05
      // sum to 0.05, so the values stored in the local database are used instead.
      if (Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1) {
         MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
         String str_lng = db_handler.queryOnlyValue("gps_lng");
         String str_lat = db_handler.queryOnlyValue("gps_lat");
         if (MyFormat.isDouble(str_lng)) {
            Double.parseDouble(str_lng);
         }
         if (MyFormat.isDouble(str_lat)) {
            Double.parseDouble(str_lat);
         }

         // Both stored strings must be present. A string that isn't a valid double becomes 0, so
         // such a pair still counts as unset the next time this check runs.
         if (str_lng != null && str_lat != null) {
            gps_lng = MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng) : 0;
            gps_lat = MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat) : 0;
         }
      }
   }

   /**
    * Re-reads the position and posts it to the nearby-info URL. The reply is handled by the
    * NetApiListener methods below, not returned here.
    */
   void getData() {
      getLocInfo();
      netApi.postApi(R.string.huashuo_nearby_infos2_url, new Object[]   {
            "gps_lng", gps_lng,
            "gps_lat", gps_lat
               });
   }

   /**
    * Moves focus to the title bar. It is made focusable in touch mode first, because requestFocus
    * does not take focus on a view that isn't focusable in the current mode.
    */
   void gotoHead() {
      titleLayout.setFocusable(true);
      titleLayout.setFocusableInTouchMode(true);
      titleLayout.requestFocus();
   }

   /**
    * Looks up every view and installs listeners. The content body, all six section areas and the
    * loading view start hidden, so nothing shows until a reply arrives.
    */
   void initWidget() {
      listView = (ListView) findViewById(R.id.post_listview);
      feedListView = (ListView) findViewById(R.id.feed_listview);
      // Only the post list uses the activity's own onItemClick; the feed list gets feedItemClick
      // once processFList has parsed feeds.
      listView.setOnItemClickListener(this);

      userGridView = (GridView) findViewById(R.id.user_gridview);
      shequnGridView = (GridView) findViewById(R.id.circle_gridview);
      pdGridView= (GridView) findViewById(R.id.pd_gridview);

      contentView = findViewById(R.id.content_body);
      contentView.setVisibility(View.GONE);

      postArea = findViewById(R.id.post_tips_area);
      feedArea = findViewById(R.id.feed_tips_area);
      userArea = findViewById(R.id.user_tips_area);
      lifepdArea= findViewById(R.id.lifepd_tips_area);
      pdArea= findViewById(R.id.pd_tips_area);
      sqArea= findViewById(R.id.circle_tips_area);
      
      postArea.setVisibility(View.GONE);
      feedArea.setVisibility(View.GONE);
      userArea.setVisibility(View.GONE);
      lifepdArea.setVisibility(View.GONE);
      pdArea.setVisibility(View.GONE);
      sqArea.setVisibility(View.GONE);

      postMoreView = findViewById(R.id.post_more);
      feedMoreView = findViewById(R.id.feed_more);
      userMoreView = findViewById(R.id.user_more);
      lifePdMoreView = findViewById(R.id.lifepd_more);
      shequnMoreView = findViewById(R.id.circle_more);
      pdMoreView = findViewById(R.id.pd_more);
      
      postMoreView.setOnClickListener(new MoreClickLisenter(LbsBbsActivity.class));
      feedMoreView.setOnClickListener(new MoreClickLisenter(HuashuoNearbyFeedsActivity.class));
      userMoreView.setOnClickListener(new MoreClickLisenter(NearbyUsersActivity.class));
      lifePdMoreView.setOnClickListener(new MoreClickLisenter(PindaoJiaLifeFuncActivity.class));
      shequnMoreView.setOnClickListener(new MoreClickLisenter(HuashuoShequnNearbyActivity.class));
      pdMoreView.setOnClickListener(new MoreClickLisenter(PindaoNearbyListActivity.class));

      userGridView.setSelector(R.anim.grid_light);
      shequnGridView.setSelector(R.anim.grid_light);
      pdGridView.setSelector(R.anim.grid_light);
               
      // Reads shequnList at click time, so the position indexes the list that processSheQunList
      // built last. The desc extra is always sent as an empty string.
      shequnGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            SheQunInfo info = shequnList.get(pos);
            Intent intent = new Intent(HuashuoNearbyActivity.this, HuashuoShequnMainActivity.class);
            intent.putExtra("name", info.name);
            intent.putExtra("app_kind",info.app_kind);
            intent.putExtra("desc", "");
            intent.putExtra("logo", info.logo);
            startActivity(intent);
         }
      });

      loading = findViewById(R.id.loading);
      loading.setVisibility(View.GONE);
      loadText = (TextView) findViewById(R.id.loadText);
      loadResultView = findViewById(R.id.load_result);
      retText = (TextView) findViewById(R.id.ret_info);
      refreshView = findViewById(R.id.refresh);
      // This refresh fetches again without clearing the current lists first, unlike the title-bar
      // refresh.
      refreshView.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            getData();
         }
      });

      loading.setVisibility(View.GONE);
   }

   /**
    * Shows the loading indicator and hides the result panel left by any earlier failed load.
    */
   public void preLoad() {
      loading.setVisibility(View.VISIBLE);
      loadResultView.setVisibility(View.GONE);
   }

   /**
    * Makes the content visible, then on ret true parses each section in turn. Each set method
    * reads the list its process method has just built, so that order must be kept. Returns true
    * unless an exception escapes: a reply without ret, for example, makes getBoolean throw and the
    * method returns false.
    */
   public boolean processResult(JSONObject json) {
      boolean result = false;
      contentView.setVisibility(View.VISIBLE);

      try {
         if (json != null && json.getBoolean("ret") == true) {
            processPList(json);
            processFList(json);
            processUserList(json);
            setUserGridView();
            processPdList(json);
            setPdGridView();
            processLifePdList(json);
            setLifePdGridView();
            processSheQunList(json);
            setSheQunGridView();
         } else {
            // A null json gives an empty reason. With ret false, a missing msg key throws, so the
            // method returns false without showing the result panel.
            String reason = json != null ? "原因:" + json.getString("msg") : "";
            retText.setText("无法获取数据!" + reason);
            loadResultView.setVisibility(View.VISIBLE);
         }
         result = true;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return result;
   }

   /**
    * Ends a load by hiding the indicator and pulling focus back to the title bar; it always
    * returns true.
    */
   public boolean updateUi(JSONObject json) {
      gotoHead();
      loading.setVisibility(View.GONE);
      return true;
   }

   /**
    * Builds lbbsPostList from plist and binds it to the post list. Every key read here except
    * tx_id, img and loc_addr is required. A missing required key throws into the empty catch,
    * leaving the section's visibility and adapter as they were.
    */
   void processPList(JSONObject json) {
      try {
         if (json != null && json.getBoolean("ret")) {
            JSONArray jarr = json.getJSONArray("plist");
            lbbsPostList = new ArrayList<LBbsPostInfo>();
            for (int i = 0; i < jarr.length(); i++) {
               JSONObject tmp = jarr.getJSONObject(i);
               LBbsPostInfo info = new LBbsPostInfo();
               info.create_time = tmp.getLong("create_time");
               info.post_id = tmp.getString("post_id");
               info.replyNum = tmp.getLong("reply_num");
               info.sub_reply_num = tmp.getLong("subr_num");
               info.subject = tmp.getString("subject");
               info.uid = tmp.getString("uid");
               info.userName = tmp.getString("user_name");
               info.audioId = tmp.getString("audio_id");
               info.audioLen = tmp.getLong("audio_len");
               info.nmBmp = nmBmp;

               // A missing tx_id ends with txImgId null, so no avatar load is started below.
               boolean clearTxId = false;

               try {
                  info.txImgId = tmp.getString("tx_id");
               } catch (Exception ex) {
                  clearTxId = true;
               }

               if (clearTxId) {
                  info.txImgId = null;
               }

               try {
                  // img stays at its default when absent; PostAdapter shows its image marker when
                  // this flag is true.
                  info.hideImg = tmp.getBoolean("img");
               } catch (Exception ex) {}

               if (tmp.has("loc_addr")) {
                  info.locAddr = tmp.getString("loc_addr");
               }
               // An id of null or "0" means no image, and the drawable stays null. Otherwise the
               // bitmap getBitmapFromImgid returns is wrapped now, and LoadPostImageCallback
               // replaces it when loading ends: flag 0 targets the avatar and flag 1 the post
               // image.
               info.tx = info.txImgId != null && !info.txImgId.equals("0") ? new MyBitmapDrawable(
                     txUtil.getBitmapFromImgid(info.txImgId, new LoadPostImageCallback(info, 0))) : null;
               info.img = info.img_id != null && !info.img_id.equals("0") ? new MyBitmapDrawable(
                     txUtil.getBitmapFromImgid(info.img_id, new LoadPostImageCallback(info, 1))) : null;
               lbbsPostList.add(info);
            }

            if (lbbsPostList != null && lbbsPostList.size() > 0) {
               postArea.setVisibility(View.VISIBLE);
            } else {
               postArea.setVisibility(View.GONE);
            }

            listView.setAdapter(new PostAdapter(this, lbbsPostList));
            ListViewUtils.setListViewHeightBasedOnChildren(listView);
         }
      } catch (Exception ex) {}
   }

   /**
    * Header rows are subtracted so the position indexes lbbsPostList. With one header, a tap at
    * position 3 opens post 2. A tap on a header gives a negative index and a tap past the last
    * post gives one at or above the size; both do nothing.
    */
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      int i = position - listView.getHeaderViewsCount();
      MyLog.d(tag, "list-pos:::" + i + " list-size:" + (lbbsPostList != null ? lbbsPostList.size() : 0));
      if (lbbsPostList != null && i < lbbsPostList.size() && i >= 0) {
         LBbsPostInfo info = lbbsPostList.get(i);
         Intent intent = new Intent(HuashuoNearbyActivity.this, LbbsPostViewActivity.class);
         intent.putExtra("post_id", info.post_id);
         intent.putExtra("user_name", info.userName);
         intent.putExtra("uid", info.uid);
         intent.putExtra("subject", info.subject);
         intent.putExtra("simple", info.simple);
         intent.putExtra("label", 0);
         intent.putExtra("create_time", info.create_time);
         intent.putExtra("distance", info.distance);
         intent.putExtra("tx_id", info.txImgId);
         intent.putExtra("pm", -1);

         startActivity(intent);
      }
   }

   /**
    * Builds bbsFeedList from flist, where only cs is optional. The list is replaced before ret is
    * checked. A missing required key ends parsing in the catch before the feed area and adapter
    * are updated.
    */
   void processFList(JSONObject json) {
      try {
         bbsFeedList  = new ArrayList<UserFeedInfo>();
         if (json != null && json.getBoolean("ret")) {
            JSONArray jarr = json.getJSONArray("flist");

            for (int i = 0; i < jarr.length(); i++) {
               JSONObject tmp = jarr.getJSONObject(i);
               UserFeedInfo info = new UserFeedInfo();
               info.feed_id = tmp.getString("feed_id");
               info.userName = tmp.getString("user_name");
               info.uid = tmp.getString("uid");
               info.title = tmp.getString("title");
               info.content= tmp.getString("content");
               info.loc_addr = tmp.getString("loc_addr");
               info.msg = tmp.getString("msg");
               info.kind_id = tmp.getString("kind_id");
               info.save_time = tmp.getLong("save_time");
               info.tx_id = tmp.getString("tx_id");
               try {
                  info.cs = tmp.getString("cs");
               } catch (Exception ex) {}
               
               // The callback captures this info and swaps in the loaded avatar; a null bitmap
               // keeps the drawable made here.
               info.tx = new MyBitmapDrawable(txUtil.getBitmapFromImgid(info.tx_id, new SelnotiaLoadImageCallback() {
                  public void loadedImage(Bitmap bitmap) {
                     if (bitmap != null) {
                        info.tx = new MyBitmapDrawable(bitmap);
                     }
                  }
               }));

               bbsFeedList.add(info);
            }

            if (bbsFeedList != null && bbsFeedList.size() > 0) {
               feedArea.setVisibility(View.VISIBLE);
            } else {
               feedArea.setVisibility(View.GONE);
            }

            feedListView.setAdapter(new FeedAdapter(this, bbsFeedList));
            ListViewUtils.setListViewHeightBasedOnChildren(feedListView);
            feedListView.setOnItemClickListener(feedItemClick);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }


   /**
    * Opens a feed's portal. The cs text goes to the global emoji parser, which is initialised here
    * on first use, and the first processor it finds supplies the Intent to start.
    */
   AdapterView.OnItemClickListener feedItemClick = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         if (bbsFeedList != null) {
            UserFeedInfo info = bbsFeedList.get(position);
            if (info != null) {
               if (GlobalEmojiParser.csManager == null) {
                  GlobalEmojiParser.initParser(HuashuoNearbyActivity.this);
               }
               // A null cs becomes empty, and each newline becomes a backslash followed by n
               // before parsing. The converted value is written back into the feed entry, so a
               // later tap converts it again.
               info.cs = info.cs != null ? info.cs.replace("\n", "\\n") : "";
               CSProcessor processor = GlobalEmojiParser.csManager.getFirstCSProcessor(new TextView(
                     HuashuoNearbyActivity.this), info.cs);
               // No processor, or a processor without an Intent, ends in a short toast instead of
               // navigation.
               if (processor == null) {
                  Toast.makeText(HuashuoNearbyActivity.this, "未知的传送门", Toast.LENGTH_SHORT).show();
               } else {
                  Intent i = processor.getIntent();
                  if (i != null) {
                     startActivity(i);
                  } else {
                     Toast.makeText(HuashuoNearbyActivity.this, "无法打开传送门", Toast.LENGTH_SHORT).show();
                  }
               }
            }
         }
      }
   };

   /**
    * Builds userList from user_list, where distance is optional. The list is replaced before ret
    * is checked, so setUserGridView always receives a non-null list, empty when the reply had no
    * users.
    */
   void processUserList(JSONObject json) {
      userList = new ArrayList<PindaoMemInfo>();
      try {
         if (json != null && json.getBoolean("ret")) {
            JSONArray jarr = json.getJSONArray("user_list");
            for (int i = 0; i < jarr.length(); i++) {
               JSONObject tmp = jarr.getJSONObject(i);
               PindaoMemInfo info = new PindaoMemInfo();
               info.uid = tmp.getString("uid");
               info.name = tmp.getString("name");
               info.nmBmp = new MyBitmapDrawable(txUtil.DEFAULT_IMG);
               info.tx_id = tmp.getString("tx_id");
               try {
                  info.distance = tmp.getLong("distance");
               } catch (Exception ex) {}
               // An avatar id of null or "0" gets the default image on the next line. Any other id
               // starts from the bitmap the loader returns, and LoadMemImageCallback updates tx
               // later.
               info.tx = info.tx_id != null && !info.tx_id.equals("0") ? new MyBitmapDrawable(
                     txUtil.getBitmapFromImgid(info.tx_id, new LoadMemImageCallback(info))) : null;
               info.tx = info.tx == null ? new MyBitmapDrawable(txUtil.DEFAULT_IMG) : info.tx;
               userList.add(info);
            }
         }
         if (userList != null && userList.size() > 0) {
            userArea.setVisibility(View.VISIBLE);
         } else {
            userArea.setVisibility(View.GONE);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Sizing for the user grid; MemAdapter reads itemWidth when it sizes a newly inflated cell.
    */
   GridViewParam userGridItemInfo = new GridViewParam();

   /**
    * Cell width is the screen width less 7 dp of margin on each side, split over 5 columns with
    * integer division, and height adds 21 dp for the label. For example, on a 720-pixel screen
    * where dip(this, 7.0) gives 14, the usable width is 692 and each cell is 138 wide.
    */
   void setUserGridView() {
      userGridItemInfo.gridColumn = 5;
      userGridView.setNumColumns(userGridItemInfo.gridColumn);
      userGridView.setHorizontalSpacing(screenUtil.dip(2));
      userGridView.setVerticalSpacing(screenUtil.dip(2));
      int scrollViewW = ScreenUtil.SCREEN_WIDTH - ScreenUtil.dip(this, 7.0) * 2;

      userGridItemInfo.itemHeight = (int) (scrollViewW / userGridItemInfo.gridColumn) + ScreenUtil.dip(this, 21.0);
      userGridItemInfo.itemWidth = (int) (scrollViewW / userGridItemInfo.gridColumn);

      // The grid's layout parameters must be RelativeLayout ones, or this cast throws.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userGridView.getLayoutParams();
      // Height is a whole number of rows, rounded up: 7 users give (7 + 4) / 5 = 2 rows, and an
      // empty list gives a height of 0.
      params.height = ((userList.size() + userGridItemInfo.gridColumn - 1) / userGridItemInfo.gridColumn)
      * userGridItemInfo.itemHeight;
      userGridView.setLayoutParams(params);

      userGridView.setAdapter(new MemAdapter(this, userList));
      // Reads userList at click time, so the position maps onto the list bound just above.
      userGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PindaoMemInfo info = userList.get(position);
            Intent i = new Intent(HuashuoNearbyActivity.this, LbbsUserHomeActivity.class);
            i.putExtra("uid", info.uid);
            i.putExtra("name", info.name);
            i.putExtra("tx_id", info.tx_id);
            startActivity(i);
         }
      });
   }

   GridViewParam pdGridItemInfo = new GridViewParam();

   /**
    * Builds bbsList from pdlist. A null json also passes the outer check, which gives an empty
    * list and a hidden area. A reply with ret false skips the whole method, leaving bbsList as it
    * was. The method sizes and binds the grid itself, and processResult calls setPdGridView again
    * afterwards.
    */
   void processPdList(JSONObject json) {
      try {
         if (json == null || json.getBoolean("ret")) {
            bbsList= new ArrayList<LbbsNewsActivity.BbsNewsInfo>();
            if (json != null && json.getBoolean("ret") == true) {
               JSONArray jarr = json.getJSONArray("pdlist");

               for (int i = 0; i < jarr.length(); i++) {
                  LbbsNewsActivity.BbsNewsInfo info = new LbbsNewsActivity.BbsNewsInfo();
                  JSONObject tmp = jarr.getJSONObject(i);
                  info.kind = tmp.getString("kind");
                  info.id = tmp.getString("id");
                  info.img_id = tmp.getString("img_id");
                  info.tips = tmp.getString("desc");
                  // LoadPdImgListener swaps in a loaded bitmap without refreshing the grid, so the
                  // new image appears when getView next binds that cell.
                  info.img = new MyBitmapDrawable(imgUtil.getBitmapFromImgid(info.img_id, new LoadPdImgListener(info)));
                  bbsList.add(info);
               }
            }
            if (bbsList != null && bbsList.size() > 0) {
               pdArea.setVisibility(View.VISIBLE);
            } else {
               pdArea.setVisibility(View.GONE);
            }
            setPdGridView();
 
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Uses the same sizing as the user grid, but with 4 columns and an item width 5 dp narrower,
    * which PDAdapter uses for its square image area. bbsList must be non-null here.
    */
   void setPdGridView() {
      pdGridItemInfo.gridColumn = 4;
      pdGridView.setNumColumns(pdGridItemInfo.gridColumn);
      pdGridView.setHorizontalSpacing(screenUtil.dip(2));
      pdGridView.setVerticalSpacing(screenUtil.dip(2));
      int scrollViewW = ScreenUtil.SCREEN_WIDTH - ScreenUtil.dip(this, 7.0) * 2;

      pdGridItemInfo.itemHeight = (int) (scrollViewW / pdGridItemInfo.gridColumn + ScreenUtil.dip(this, 21.0));
      pdGridItemInfo.itemWidth = (int) (scrollViewW / pdGridItemInfo.gridColumn) - screenUtil.dip(5);

      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pdGridView.getLayoutParams();
      // Rows are rounded up: 9 entries give (9 + 3) / 4 = 3 rows of itemHeight.
      params.height = ((bbsList.size() + pdGridItemInfo.gridColumn - 1) / pdGridItemInfo.gridColumn)
      * pdGridItemInfo.itemHeight;
      pdGridView.setLayoutParams(params);

      pdGridView.setAdapter(new PDAdapter(this, bbsList));
      pdGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LbbsNewsActivity.BbsNewsInfo info = bbsList.get(position);
            Intent i = new Intent(HuashuoNearbyActivity.this, LbbsMainCardListActivity.class);
            i.putExtra("kind_id", info.id);
            i.putExtra("kind", info.kind);

            startActivity(i);
         }
      });

   }

   /**
    * Builds lifePdList from lifepd_list, where id, img_id and title are required. Each entry keeps
    * its whole JSON element in param and has its kind set to life_pd.
    */
   void processLifePdList(JSONObject json) {
      lifePdList = new ArrayList<PindaoInfo>();
      try {
         if (json != null && json.getBoolean("ret")) {
            JSONArray jarr = json.getJSONArray("lifepd_list");
            for (int i = 0; i < jarr.length(); i++) {
               JSONObject tmp = jarr.getJSONObject(i);
               PindaoInfo pInfo = new PindaoInfo();
               pInfo.id = tmp.getString("id");
               pInfo.img_id = tmp.getString("img_id");
               pInfo.img = new MyBitmapDrawable(imgUtil.getBitmapFromImgid(pInfo.img_id, new LoadImageCallback(pInfo)));
               pInfo.kind = "life_pd";
               pInfo.param = tmp;
               pInfo.title = tmp.getString("title");
               lifePdList.add(pInfo);
            }
         }
         if (lifePdList != null && lifePdList.size() > 0) {
            lifepdArea.setVisibility(View.VISIBLE);
         } else {
            lifepdArea.setVisibility(View.GONE);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   GridViewParam lifePdGridItemInfo = new GridViewParam();

   /**
    * Computes life pd cell sizes the same way as the pd grid; LifePdAdapter reads itemWidth when
    * it sizes a new cell.
    */
   void setLifePdGridView() {
      lifePdGridItemInfo.gridColumn = 4;
      int scrollViewW = ScreenUtil.SCREEN_WIDTH - ScreenUtil.dip(this, 7.0) * 2;

      lifePdGridItemInfo.itemHeight = (int) (scrollViewW / lifePdGridItemInfo.gridColumn)
      + ScreenUtil.dip(this, 21.0);
      lifePdGridItemInfo.itemWidth = (int) (scrollViewW / lifePdGridItemInfo.gridColumn) - screenUtil.dip(5);
   }

   /**
    * Builds shequnList from shequn_list, reading distance as an int. The logo id is used both as
    * the image id for LoadSQImageCallback and as the logo extra on click.
    */
   void processSheQunList(JSONObject json) {
      shequnList= new ArrayList<SheQunInfo>();
      try {
         if (json != null && json.getBoolean("ret")) {
            JSONArray jarr = json.getJSONArray("shequn_list");
            for (int i = 0; i < jarr.length(); i++) {
               JSONObject tmp = jarr.getJSONObject(i);
               SheQunInfo pInfo = new SheQunInfo();
               pInfo.id = tmp.getString("id");
               pInfo.name = tmp.getString("name");
               pInfo.logo = tmp.getString("logo");
               pInfo.distance = tmp.getInt("distance");
               pInfo.app_kind = tmp.getString("kind");
               pInfo.img = new MyBitmapDrawable(imgUtil.getBitmapFromImgid(pInfo.logo, new LoadSQImageCallback(pInfo)));
               shequnList.add(pInfo);
            }
         }
         if (shequnList!= null && shequnList.size() > 0) {
            sqArea.setVisibility(View.VISIBLE);
         } else {
            sqArea.setVisibility(View.GONE);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   GridViewParam shequnGridItemInfo= new GridViewParam();

   /**
    * Keeps the new adapter in shequnAdapter so LoadSQImageCallback can refresh this grid when a
    * logo arrives. With 5 entries the height is (5 + 3) / 4 = 2 rows.
    */
   void setSheQunGridView() {
      shequnGridItemInfo.gridColumn = 4;
      shequnGridView.setNumColumns(shequnGridItemInfo.gridColumn);
      shequnGridView.setHorizontalSpacing(screenUtil.dip(2));
      shequnGridView.setVerticalSpacing(screenUtil.dip(2));
      int scrollViewW = ScreenUtil.SCREEN_WIDTH - ScreenUtil.dip(this, 7.0) * 2;

      shequnGridItemInfo.itemHeight = (int) (scrollViewW / shequnGridItemInfo.gridColumn)
      + ScreenUtil.dip(this, 21.0);
      shequnGridItemInfo.itemWidth = (int) (scrollViewW / shequnGridItemInfo.gridColumn) - screenUtil.dip(5);

      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shequnGridView.getLayoutParams();
      params.height = ((shequnList.size() + shequnGridItemInfo.gridColumn - 1) / shequnGridItemInfo.gridColumn)
      * shequnGridItemInfo.itemHeight;
      shequnGridView.setLayoutParams(params);

      shequnAdapter = new SheQunAdapter(this, shequnList);
      shequnGridView.setAdapter(shequnAdapter);

   }
   /**
    * Makes an image area square at iW pixels, creating RelativeLayout parameters when the view has
    * none. Existing parameters must be RelativeLayout ones for the cast to work. A null view is
    * only logged.
    */
   void setImgAreaParam(View imgArea, int iW) {
      if (imgArea != null) {
         RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imgArea.getLayoutParams();
         if (param == null) {
            param = new RelativeLayout.LayoutParams(iW, iW);
         } else {
            param.width = iW;
            param.height = iW;
         }
         imgArea.setLayoutParams(param);
      } else {
         MyLog.d(tag, "imgArea:" + imgArea);
      }
   }

   /**
    * A click listener rather than an adapter. A position inside the list restarts this activity
    * with the item's kind_id, img_id and kind as extras; a position past the end is ignored.
    */
   class MyGridAdapter implements AdapterView.OnItemClickListener {
      List<PindaoItemInfo> list = null;

      public MyGridAdapter(List<PindaoItemInfo> items) {
         list = items;
      }

      public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
         MyLog.d(tag, "list-size:" + (list != null ? list.size() : 0) + " pos:" + pos);
         if (list != null && list.size() > pos) {
            PindaoItemInfo info = list.get(pos);
            Intent i = new Intent(HuashuoNearbyActivity.this, HuashuoNearbyActivity.class);
            i.putExtra("kind_id", info.kind_id);
            i.putExtra("img_id", info.img_id);
            i.putExtra("kind", info.kind);
            startActivity(i);
         }
      }
   }

   /**
    * Binds PindaoMemInfo entries to user grid cells. The constructor casts the list, so it must be
    * an ArrayList. The adapter reads that same list, so changes to it show after
    * notifyDataSetChanged.
    */
   class MemAdapter extends BaseAdapter {

      public String tag = "MemAdapter-TAG";
      private class ViewHolder {
         TextView titleText = null;
         TextView innerTips = null;
         TextView newsNumText = null;
         ImageView imgView = null;
         View imgArea = null;
      }

      protected Context context;

      protected ArrayList<PindaoMemInfo> list;

      protected LayoutInflater layoutInflater;

      public MemAdapter(Context mContext, List<PindaoMemInfo> list) {
         this.context = mContext;
         this.list = (ArrayList<PindaoMemInfo>) list;
         layoutInflater = LayoutInflater.from(mContext);
      }

      public int getCount() {
         return list.size();
      }

      public Object getItem(int position) {
         return list.get(position);
      }

      public long getItemId(int position) {
         return position;
      }

      /**
       * Uses a holder: a cell is inflated and sized only when no view is recycled. The background,
       * count and avatar are set again on every call so a reused cell keeps nothing from its
       * previous user.
       */
      public View getView(int position, View view, ViewGroup parent) {
         final PindaoMemInfo info = list.get(position);
         ViewHolder viewHolder;

         if (view == null) {
            view = layoutInflater.inflate(R.layout.pindao_main_user_grid_item, null);
            viewHolder = new ViewHolder();
            viewHolder.titleText = (TextView) view.findViewById(R.id.title);
            viewHolder.innerTips = (TextView) view.findViewById(R.id.inner_tips);
            viewHolder.newsNumText = (TextView) view.findViewById(R.id.news_num);
            viewHolder.imgArea= view.findViewById(R.id.img_area);
            viewHolder.imgView = (ImageView) view.findViewById(R.id.img);
            // The image area is sized only at inflate time, using the itemWidth that
            // setUserGridView computed before binding.
            setImgAreaParam(viewHolder.imgArea, userGridItemInfo.itemWidth);
            view.setTag(viewHolder);
         } else {
            viewHolder = (ViewHolder) view.getTag();
         }
       
         viewHolder.imgArea.setBackgroundDrawable(null);
         viewHolder.newsNumText.setVisibility(View.GONE);
         viewHolder.innerTips.setText(MyFormat.getFriendlyDistance((int)info.distance));
         // A null tx, as LoadMemImageCallback leaves after a failed load, is replaced with the
         // default avatar and stored back into the entry.
         info.tx = info.tx == null ? new MyBitmapDrawable(txUtil.DEFAULT_IMG) : info.tx;
         viewHolder.imgView.setBackgroundDrawable(info.tx);
         viewHolder.titleText.setText(info.name);

         return view;
      }

   }


   
   /**
    * Uses the same holder pattern as MemAdapter for shequn cells. Titles are drawn in the
    * comm_green colour, and the distance text is filled but then hidden.
    */
   class SheQunAdapter extends BaseAdapter {

      public String tag = "MemAdapter-TAG";
      private class ViewHolder {
         TextView titleText = null;
         TextView innerTips = null;
         TextView newsNumText = null;
         ImageView imgView = null;
         View imgArea = null;
      }

      protected Context context;

      protected ArrayList<SheQunInfo> list;

      protected LayoutInflater layoutInflater;

      public SheQunAdapter(Context mContext, List<SheQunInfo> list) {
         this.context = mContext;
         this.list = (ArrayList<SheQunInfo>) list;
         layoutInflater = LayoutInflater.from(mContext);
      }

      public int getCount() {
         return list.size();
      }

      public Object getItem(int position) {
         return list.get(position);
      }

      public long getItemId(int position) {
         return position;
      }

      public View getView(int position, View view, ViewGroup parent) {
         final SheQunInfo info = list.get(position);
         ViewHolder viewHolder;

         if (view == null) {
            view = layoutInflater.inflate(R.layout.pindao_main_user_grid_item, null);
            viewHolder = new ViewHolder();
            viewHolder.titleText = (TextView) view.findViewById(R.id.title);
            viewHolder.innerTips = (TextView) view.findViewById(R.id.inner_tips);
            viewHolder.newsNumText = (TextView) view.findViewById(R.id.news_num);
            viewHolder.imgArea= view.findViewById(R.id.img_area);
            viewHolder.imgView = (ImageView) view.findViewById(R.id.img);
            setImgAreaParam(viewHolder.imgArea, shequnGridItemInfo.itemWidth);
            view.setTag(viewHolder);
         } else {
            viewHolder = (ViewHolder) view.getTag();
         }
         viewHolder.titleText.setTextColor(getResources().getColor(R.drawable.comm_green));
         viewHolder.imgArea.setBackgroundDrawable(null);
         viewHolder.newsNumText.setVisibility(View.GONE);
         viewHolder.innerTips.setText(MyFormat.getFriendlyDistance(info.distance));
         viewHolder.innerTips.setVisibility(View.GONE);
         // A null img, as left by a failed logo load, becomes the default picture that onCreate
         // installed, and is stored back.
         info.img = info.img == null ? new MyBitmapDrawable(imgUtil.DEFAULT_IMG) : info.img;
         viewHolder.imgView.setBackgroundDrawable(info.img);
         viewHolder.titleText.setText(info.name);

         return view;
      }

   }

   /**
    * Binds posts to list rows showing the subject, a reply count, a friendly time and optional
    * image and voice markers.
    */
   class PostAdapter extends BaseAdapter {

      public String tag = "PostAdapter-TAG";
      private class ViewHolder {
         View haveImg;
         View haveVoice = null;
         TextView titleText = null;
         TextView timeText = null;
         TextView numText = null;
      }

      protected Context context;

      protected ArrayList<LBbsPostInfo> list;

      protected LayoutInflater layoutInflater;

      public PostAdapter(Context mContext, List<LBbsPostInfo> list) {
         this.context = mContext;
         this.list = (ArrayList<LBbsPostInfo>) list;
         layoutInflater = LayoutInflater.from(mContext);
      }

      public int getCount() {
         return list.size();
      }

      public Object getItem(int position) {
         return list.get(position);
      }

      public long getItemId(int position) {
         return position;
      }

      public View getView(int position, View view, ViewGroup parent) {
         LBbsPostInfo info = (LBbsPostInfo) list.get(position);
         final LBbsPostInfo postInfo = info;

         ViewHolder viewHolder;
         if (view == null) {
            view = (View) layoutInflater.inflate(R.layout.pindao_main_post_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.titleText = (TextView) view.findViewById(R.id.title);
            viewHolder.timeText = (TextView) view.findViewById(R.id.time);
            viewHolder.haveImg = (View) view.findViewById(R.id.have_img);
            viewHolder.haveVoice = (View) view.findViewById(R.id.have_voice);
            viewHolder.numText = (TextView) view.findViewById(R.id.num);
            view.setTag(viewHolder);
         } else {
            viewHolder = (ViewHolder) view.getTag();
         }

         // Both markers are hidden first so a recycled row doesn't keep the previous post's
         // markers.
         viewHolder.haveImg.setVisibility(View.GONE);
         viewHolder.haveVoice.setVisibility(View.GONE);

         String numHtml = postInfo.replyNum + postInfo.sub_reply_num > 0 ? "<font color=#FD6C01>["
         + (postInfo.replyNum + postInfo.sub_reply_num) + "]</font>" : "";

         // The count shows only when reply_num plus subr_num is above zero; for example 3 and 2
         // show 5.
         if (postInfo.replyNum + postInfo.sub_reply_num > 0) {
            viewHolder.numText.setVisibility(View.VISIBLE);
         } else {
            viewHolder.numText.setVisibility(View.GONE);
         }

         viewHolder.numText.setText("" + (postInfo.replyNum + postInfo.sub_reply_num));
         // The subject is parsed as HTML, so markup in it is rendered rather than shown as text.
         viewHolder.titleText.setText(Html.fromHtml(postInfo.subject));
         // create_time is in seconds: it is compared with the current time in seconds and
         // multiplied by 1000 for the formatter. A post less than 86400 seconds old gets a red
         // time.
         if (postInfo.create_time > System.currentTimeMillis() / 1000 - 86400) {
            viewHolder.timeText.setText(Html.fromHtml("<font color=red>"
                  + TimeTool.getFriedlyTimeStr3(postInfo.create_time * 1000) + "</font>"));
         } else {
            viewHolder.timeText.setText(TimeTool.getFriedlyTimeStr3(postInfo.create_time * 1000));
         }
         // The voice marker needs audio_id to be a number above zero; a non-numeric id leaves it
         // hidden.
         if (MyFormat.isNumber(postInfo.audioId) && Integer.parseInt(postInfo.audioId) > 0) {
            viewHolder.haveVoice.setVisibility(View.VISIBLE);
         }
         if (postInfo.hideImg) {
            viewHolder.haveImg.setVisibility(View.VISIBLE);
         }
         return view;
      }

   }

   /**
    * Binds feeds to rows of the post item layout, using only its title and time views. The title
    * is the user name, a space, then the feed title.
    */
   class FeedAdapter extends BaseAdapter {

      public String tag = "PostAdapter-TAG";
      private class ViewHolder {
         TextView titleText = null;
         TextView timeText = null;
      }

      protected Context context;

      protected ArrayList<UserFeedInfo> list;

      protected LayoutInflater layoutInflater;

      public FeedAdapter(Context mContext, List<UserFeedInfo> list) {
         this.context = mContext;
         this.list = (ArrayList<UserFeedInfo>) list;
         layoutInflater = LayoutInflater.from(mContext);
      }

      public int getCount() {
         return list.size();
      }

      public Object getItem(int position) {
         return list.get(position);
      }

      public long getItemId(int position) {
         return position;
      }

      public View getView(int position, View view, ViewGroup parent) {
         UserFeedInfo info = (UserFeedInfo) list.get(position);
         final UserFeedInfo feedInfo = info;

         ViewHolder viewHolder;
         if (view == null) {
            view = (View) layoutInflater.inflate(R.layout.pindao_main_post_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.titleText = (TextView) view.findViewById(R.id.title);
            viewHolder.timeText = (TextView) view.findViewById(R.id.time);
            view.setTag(viewHolder);
         } else {
            viewHolder = (ViewHolder) view.getTag();
         }

         viewHolder.titleText.setText(feedInfo.userName + " " + feedInfo.title);

         // save_time is in seconds like create_time, and feeds saved within the last 86400 seconds
         // also show a red time.
         if (feedInfo.save_time > System.currentTimeMillis() / 1000 - 86400) {
            viewHolder.timeText.setText(Html.fromHtml("<font color=red>"
                  + TimeTool.getFriedlyTimeStr3(feedInfo.save_time * 1000) + "</font>"));
         } else {
            viewHolder.timeText.setText(TimeTool.getFriedlyTimeStr3(feedInfo.save_time * 1000));
         }
         return view;
      }

   }

   /**
    * Opens the list activity it was given. Four of the six targets wired in initWidget also get
    * user_start set to true; the feed and nearby-user lists get no extra.
    */
   class MoreClickLisenter implements View.OnClickListener {
      Class<?> cls = null;

      public MoreClickLisenter(Class<?> activityClass) {
         cls = activityClass;
      }

      public void onClick(View v) {
         Intent i = new Intent(HuashuoNearbyActivity.this, cls);
         if (cls.equals(PindaoJiaLifeFuncActivity.class) || cls.equals(LbsBbsActivity.class)
               || cls.equals(PindaoNearbyListActivity.class)
               || cls.equals(HuashuoShequnNearbyActivity.class)) {
            i.putExtra("user_start", true);
         }
         startActivity(i);
      }
   }

 
  /**
   * Writes the loaded avatar into its member entry. A null bitmap clears tx, so MemAdapter shows
   * the default avatar when it next binds that cell.
   */
  public class LoadMemImageCallback implements SelnotiaLoadImageCallback {
      PindaoMemInfo info = null;

      public LoadMemImageCallback(PindaoMemInfo info) {
         this.info = info;
      }

      public void loadedImage(Bitmap bm) {
         if (info != null) {

            if (bm == null) {
               info.tx = null;
            } else {
               info.tx = new MyBitmapDrawable(bm);
            }

            netApi.updateUiHandler.post(new Runnable() {
               public void run() {

               }
            });

         }
      }
   }
   
  /**
   * Stores the loaded logo, or null on failure, which SheQunAdapter turns into the default
   * picture. It then posts a grid refresh through netApi's updateUiHandler, so
   * notifyDataSetChanged runs on that handler's thread.
   */
  public class LoadSQImageCallback implements SelnotiaLoadImageCallback {
     SheQunInfo info = null;
     public LoadSQImageCallback(SheQunInfo info) {
        this.info = info;
     }

     public void loadedImage(Bitmap bm) {
        if (info != null) {

           if (bm == null) {
              info.img = null;
           } else {
              info.img = new MyBitmapDrawable(bm);
           }

           netApi.updateUiHandler.post(new Runnable() {
              public void run() {
                 if (shequnAdapter != null) {
                    shequnAdapter.notifyDataSetChanged();
                 }
              }
           });

        }
     }
  }
  
  /**
   * Stores the loaded life pd image, or null on failure, then posts a refresh of lifePdAdapter
   * through the same handler when that adapter is set.
   */
  public class LoadImageCallback implements SelnotiaLoadImageCallback {
     PindaoInfo info = null;

     public LoadImageCallback(PindaoInfo info) {
        this.info = info;
     }

     public void loadedImage(Bitmap bm) {
        if (info != null) {

           if (bm == null) {
              info.img = null;
           } else {
              info.img = new MyBitmapDrawable(bm);
           }

           netApi.updateUiHandler.post(new Runnable() {
              public void run() {
                 if (lifePdAdapter != null) {
                    lifePdAdapter.notifyDataSetChanged();
                 }
              }
           });

        }
     }
  }

  /**
   * Stores a loaded bitmap as the item's logo; a null bitmap leaves the logo unchanged, and no
   * view is refreshed.
   */
  class LoadImgListener implements  SelnotiaLoadImageCallback {
     PindaoItemInfo info = null;
     public LoadImgListener(PindaoItemInfo info) {
        this.info = info;
     }
     public void loadedImage(Bitmap bitmap) {
        if (bitmap != null) {
           info.logo = new MyBitmapDrawable(bitmap);
        }
     }
  }

  /**
   * Binds pd entries to grid cells, using the kind as the title. info.img is shown as is, with no
   * default, and both the tips and count texts are hidden.
   */
  class PDAdapter extends BaseAdapter {
     public String tag = "MMemAdapter-TAG";
     
     private class ViewHolder {
        TextView titleText = null;
        TextView innerTips;
        TextView newsNumText = null;
        ImageView imgView = null;
        View imgArea = null;
     }

     protected Context context;

     protected ArrayList<LbbsNewsActivity.BbsNewsInfo> list;

     protected LayoutInflater layoutInflater;

     public PDAdapter(Context mContext, List<LbbsNewsActivity.BbsNewsInfo> list0) {
        this.context = mContext;
        this.list = (ArrayList<LbbsNewsActivity.BbsNewsInfo>) list0;
        layoutInflater = LayoutInflater.from(mContext);
     }

     public int getCount() {
        return list.size();
     }

     public Object getItem(int position) {
        return list.get(position);
     }

     public long getItemId(int position) {
        return position;
     }

     public View getView(int position, View view0, ViewGroup parent) {
        final LbbsNewsActivity.BbsNewsInfo info = list.get(position);

        ViewHolder viewHolder;

        if (view0 == null) {
           view0 = (View) layoutInflater.inflate(R.layout.pindao_main_user_grid_item, null);
           viewHolder = new ViewHolder();
           viewHolder.titleText = (TextView) view0.findViewById(R.id.title);
           viewHolder.innerTips = (TextView) view0.findViewById(R.id.inner_tips);
           viewHolder.newsNumText = (TextView) view0.findViewById(R.id.news_num);
           viewHolder.imgArea= view0.findViewById(R.id.img_area);
           viewHolder.imgView = (ImageView) view0.findViewById(R.id.img);
           // The image area is sized only when a cell is inflated, using pdGridItemInfo.itemWidth
           // as setPdGridView last set it.
           setImgAreaParam(viewHolder.imgArea, pdGridItemInfo.itemWidth);
           view0.setTag(viewHolder);
        } else {
           viewHolder = (ViewHolder) view0.getTag();
        }

        viewHolder.imgArea.setBackgroundDrawable(null);
        viewHolder.innerTips.setVisibility(View.GONE);
        viewHolder.newsNumText.setVisibility(View.GONE);
        viewHolder.titleText.setText(info.kind);
        viewHolder.imgView.setBackgroundDrawable(info.img);
        return view0;
     }
  }

 
  /**
   * Binds life pd entries. When img is null it falls back to imgUtil's default picture and stores
   * that back into the entry.
   */
  class LifePdAdapter extends BaseAdapter {
     
     public String tag = "MemAdapter-TAG";
     
     private class ViewHolder {
        TextView titleText = null;
        TextView innerTips = null;
        TextView newsNumText = null;

        ImageView imgView = null;
        View imgArea = null;
     }

     protected Context context;

     protected ArrayList<PindaoInfo> list;

     protected LayoutInflater layoutInflater;

     public LifePdAdapter(Context mContext, List<PindaoInfo> list) {
        this.context = mContext;
        this.list = (ArrayList<PindaoInfo>) list;
        layoutInflater = LayoutInflater.from(mContext);
     }

     public int getCount() {
        return list.size();
     }

     public Object getItem(int position) {
        return list.get(position);
     }

     public long getItemId(int position) {
        return position;
     }

     public View getView(int position, View view, ViewGroup parent) {
        final PindaoInfo pdInfo = list.get(position);
        ViewHolder viewHolder;

        if (view == null) {
           view = layoutInflater.inflate(R.layout.pindao_main_user_grid_item, null);
           viewHolder = new ViewHolder();
           viewHolder.titleText = (TextView) view.findViewById(R.id.title);
           viewHolder.innerTips = (TextView) view.findViewById(R.id.inner_tips);
           viewHolder.newsNumText = (TextView) view.findViewById(R.id.news_num);
           viewHolder.imgArea= view.findViewById(R.id.img_area);
           viewHolder.imgView = (ImageView) view.findViewById(R.id.img);
           setImgAreaParam(viewHolder.imgArea, lifePdGridItemInfo.itemWidth);
           view.setTag(viewHolder);
        } else {
           viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.imgArea.setBackgroundDrawable(null);
        viewHolder.newsNumText.setVisibility(View.GONE);
        viewHolder.innerTips.setVisibility(View.GONE);

        pdInfo.img=  pdInfo.img == null ? new MyBitmapDrawable(imgUtil.DEFAULT_IMG) : pdInfo.img;
        viewHolder.imgView.setBackgroundDrawable(pdInfo.img);
        viewHolder.titleText.setText(pdInfo.title);

        return view;
     }
  }

  /**
   * flag selects the target field: 0 writes the avatar tx, and any other value writes the post
   * image img. A null bitmap clears whichever field was chosen.
   */
  public class LoadPostImageCallback implements SelnotiaLoadImageCallback {
     LBbsPostInfo info = null;

     int flag = 0;

     public LoadPostImageCallback(LBbsPostInfo info, int flag0) {
        this.info = info;
        this.flag = flag0;
     }

     public void loadedImage(Bitmap bm) {
        if (info != null) {

           if (bm == null) {
              if (flag == 0) {
                 info.tx = null;
              } else {
                 info.img = null;
              }
           } else {
              Drawable bmp = new MyBitmapDrawable(bm);
              if (flag == 0) {
                 info.tx = bmp;
              } else {
                 info.img = bmp;
              }
           }

           netApi.updateUiHandler.post(new Runnable() {
              public void run() {

              }
           });

        }
     }
  }
  /**
   * Per-grid sizing. The column count defaults to 5 until a set method overrides it, and the pixel
   * cell sizes are computed by the set methods and read by the adapters when they inflate a cell.
   */
  class GridViewParam {
     int itemHeight;
     int itemWidth;
     int gridColumn = 5;
  }
  /**
   * Only a non-null bitmap replaces the entry's image, so a failed load keeps the drawable created
   * in processPdList.
   */
  class  LoadPdImgListener implements  SelnotiaLoadImageCallback { 
     LbbsNewsActivity.BbsNewsInfo info = null;
     public  LoadPdImgListener(LbbsNewsActivity.BbsNewsInfo info0) {
        info = info0;
     }
     public void loadedImage(Bitmap bitmap) {
        if (bitmap != null && info  != null){
           info.img = new MyBitmapDrawable(bitmap);
        } 
     }
  }
}
