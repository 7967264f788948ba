/*
 * Builds a recommendation home screen with one grid of posts and four grids of channels: hot,
 * recommended, last and nearby. On creation it sets up the title bar and grids, takes GPS
 * coordinates from the application object or from values saved in db_handler, then posts one
 * request through NetApi that carries per-section counts and the coordinates. The overridden
 * listener methods handle the reply: preLoad shows the spinner, processResult parses five arrays,
 * and updateUi moves focus to the head and hides the spinner. Each process method replaces its
 * list, sizes its grid and installs a new adapter and click listener. Channel logos that finish
 * loading later come back through LoadImgListener, which swaps the item's logo and refreshes the
 * channel grids.
 */
package selnotia.seldefen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.net.NetApi;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;
import selnotia.widget.CSShareLayout;
import selnotia.widget.LoadingDialog;
import selnotia.widget.TitleLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuashuoMainActivity extends SelnotiaBaseActivity  implements NetApi.NetApiListener, CSShareLayout.CSShareLinsenter {

	/**
	 * Log tag passed to MyLog by this activity and by the inner click listener.
	 */
	public static String tag = "HuashuoMainActivity-TAG";

	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Window features must be requested before setContentView; Android rejects
			// requestWindowFeature once content has been set.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

			setContentView(R.layout.huashuo_main);

			// A missing extra counts as false, which hides the title bar in initTitleArea, so this
			// must run before that call.
			bUserStart = getIntent().getBooleanExtra("user_start", false);

			imgUtil = new CommCutImgUtil(this, 150, 150);

			// One decoded placeholder serves two roles: the image utility's default image, and the
			// nm drawable of every channel item.
			defaultBmp = new MyBitmapDrawable(imgUtil.decodeImageRes(R.drawable.chanel_picture_new));

			if(this.defaultBmp!=null) {
					imgUtil.DEFAULT_IMG = defaultBmp.getBitmap() ;
			}

			// Title first, then widgets; both run before the request so the views that
			// processResult touches already exist.
			initTitleArea();

			this.initWidget();

			netApi = new NetApi(this);
			netApi.setListener(this);

			// Coordinates are filled in before the request because the call below reads gps_lng
			// and gps_lat at this moment.
			getLocInfo();

			// Parameters are passed as alternating name/value pairs: one hot post, six hot
			// channels, three recommended, three last, six nearby, and the two coordinates.
			netApi.postApi(R.string.huashuo_main_url, new Object[]{"hs_num", 1, "hotp_num", 6, "tjp_num", 3, "last_num", 3, "nearby_num", 6, "gps_lng", this.gps_lng, "gps_lat", this.gps_lat});

			int screen_width = ScreenUtil.getScreenWidth(this);

		}

	@Override                                                                                                          
		public PortalInfo getPortalInfo() {                                                                         
			// The portal lookup is keyed by the current title text, so changing the title set
			// below also changes the PortalInfo returned.
			return CSInnerPage.getPortalInfo(this.titleLayout.getTitle());                                       
		}             

	void initTitleArea() {                                                                                         
			titleLayout = (TitleLayout) findViewById(R.id.title_area) ;                                     

			titleLayout.setTitle("推荐关注");                                                                      

			titleLayout.setRefreshListener(new View.OnClickListener()                                            
					{                                                                                           
					@Override                                                                               
					public void onClick(View v)  {                                                          
					  // Sends the same request and counts as onCreate, using whatever coordinates
					  // the fields hold now; location is not read again.
					  netApi.postApi(R.string.huashuo_main_url, new Object[]{"hs_num", 1, "hotp_num", 6, "tjp_num", 3, "last_num", 3, "nearby_num", 6, "gps_lng", HuashuoMainActivity.this.gps_lng, "gps_lat", HuashuoMainActivity.this.gps_lat});
					}                                                                                       
					}                                                                                           
			);                                                                                              

			titleLayout.setVisiable(true, true, true);                                                     
			titleLayout.setShareListener(this);                                                           

			// The title bar only appears when the activity was started with user_start true;
			// otherwise it takes no layout space.
			if(bUserStart) {                                                                                 
					titleLayout.setVisibility(View.VISIBLE);
			} else {                                                                                        
					titleLayout.setVisibility(View.GONE);
			}                                                                                               

		}   

	/**
	 * Makes the tips view focusable and gives it focus, pulling the head of the page back into
	 * focus after a load; if the view is absent, nothing happens.
	 */
	void gotoHead() {                                                                                             
			View view  ;                                                                                    

			view = this.findViewById(R.id.tj_pd_tips);                                                       

			if(view!=null) {                                                                                
					view.setFocusable(true);                                                                
					view.setFocusableInTouchMode(true);                                                                
					view.requestFocus();                                                                    
			}                                                                                               
	}                                                                                                



    @Override                                                                                                                                
    public void onBackPressed() {                                                                                                          
        super.onBackPressed();                                                                                                             
    }              

    /**
     * Reads each coordinate separately. A null value fails on unboxing and a non-Double fails the
     * cast; either is logged and leaves that field as it was, which is 0.0 on the first call.
     */
    void getLocInfo() {                                                                                              

      SelnotiaApplication app = (SelnotiaApplication) getApplication();                                                
                                                                                                                   
      try {                                                                                                        
        gps_lng =  (Double) app.get("gps_lng");                                                                      
      } catch (Exception ex) { MyLog.d(tag, "" + (ex!=null?ex.getLocalizedMessage():"null") ); }                   
      try {                                                                                                        
        this.gps_lat = (Double) app.get("gps_lat");                                                                  
      } catch (Exception ex) { MyLog.d(tag, "" + (ex!=null?ex.getLocalizedMessage():"null") );  }                  
                                                                                                                   
      // A near-zero sum of magnitudes counts as no fix, for example 0.05 + 0.03 = 0.08 < 0.1, so
      // the stored last position is tried instead.
      if(Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1) {                                                            
        MyLog.d(tag, "from the selnotiaDb  get last gps_info!");                                                       
        String str_lng, str_lat;                                                                                   
        str_lng = db_handler.queryOnlyValue("gps_lng");                                                            
        str_lat = db_handler.queryOnlyValue("gps_lat");                                                            
        double lng, lat;                                                                                           
                                                                                                                   
        // A non-numeric stored value becomes 0 rather than throwing.
        lng = MyFormat.isDouble(str_lng)?Double.parseDouble(str_lng):0;                                            
        lat = MyFormat.isDouble(str_lat)?Double.parseDouble(str_lat):0;                                            
                                                                                                                   
        // Both stored strings must exist before either field is overwritten, so a half-saved
        // position is ignored. A stored but non-numeric value still applies as 0.
        if(str_lng!=null && str_lat!=null) {                                                                        
                                                                                                                   
          gps_lng = lng;                                                                     
          gps_lat = lat;                                                                     
        }                                                                                                          
      }                                                                                                              

    }                                                                                                                

	void initWidget() {                                                                                             

      this.loadingDialog = LoadingDialog.getInstance(HuashuoMainActivity.this);                          

			hsGridView = (GridView) this.findViewById(R.id.grid_hot_hs);

			ScreenUtil.getScreenHeight(this);
			int screen_width = ScreenUtil.getScreenWidth(this);

			// The post grid spans the full screen width and is six times the ScreenUtil.dip result
			// for 30 in height.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(screen_width, ScreenUtil.dip(this, 30.0)*6);
			hsGridView.setLayoutParams(param);

			hsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()                                                                            
					{                                                                                                  
					@Override                                                                                      
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {  

						// The list is null until the first response arrives, so clicks before
						// then, or on positions past the end, do nothing.
						if(hsList!=null && hsList.size()>pos) {                                                                    

							HuashuoInfo info = hsList.get(pos);                                                   

							Intent i = new Intent(HuashuoMainActivity.this, LbbsPostViewActivity.class);          
							// Only the post id is passed to the post view screen.
							i.putExtra("post_id", info.post_id);                                                     
							HuashuoMainActivity.this.startActivity(i);                                             

						}  
					}                                                                                              
					}                                                                                                  

			);                                                                                                     

			hotpGridView = (GridView) this.findViewById(R.id.grid_pindao_hot);
			// These four listeners capture the lists as they are now, null, so clicks on the
			// channel grids are ignored until each process method installs a listener bound to its
			// new list.
			hotpGridView.setOnItemClickListener(new MyGridAdapter(hotpList));

			tjpGridView = (GridView) this.findViewById(R.id.grid_pindao_tj);
			tjpGridView.setOnItemClickListener(new MyGridAdapter(tjpList));

			lastGridView = (GridView) this.findViewById(R.id.grid_pindao_last);
			lastGridView.setOnItemClickListener(new MyGridAdapter(lastList));

			nearbyGridView = (GridView) this.findViewById(R.id.grid_pindao_nearby);
			nearbyGridView.setOnItemClickListener(new MyGridAdapter(nearbyList));

			// All four channel grids share the same item selector drawable.
			hotpGridView.setSelector(R.drawable.list_item_selector);
			tjpGridView.setSelector(R.drawable.list_item_selector);
			lastGridView.setSelector(R.drawable.list_item_selector);
			nearbyGridView.setSelector(R.drawable.list_item_selector);

			loading = findViewById(R.id.loading);
			loading.setVisibility(View.GONE);

			loadText = (TextView)findViewById(R.id.loadText);

			loadResultView = findViewById(R.id.load_result);                                                                            

			retText = (TextView) findViewById(R.id.ret_info);                                                                           

			refreshView = findViewById(R.id.refresh);

			// This retry control asks for different counts (12 posts and 6 per channel section)
			// and sends no coordinates, unlike the title bar refresh.
			refreshView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
							netApi.postApi(R.string.huashuo_main_url, new Object[]{"hs_num", 12, "hotp_num", 6, "tjp_num", 6, "last_num", 6});
					}
			});

			loading.setVisibility(View.GONE);
		}

	/**
	 * Shows the inline spinner and hides any earlier failure panel before a request goes out.
	 */
	@Override
		public void preLoad() {
				loading.setVisibility(View.VISIBLE);
				loadResultView.setVisibility(View.GONE);
		}

	/**
	 * A null array returns at once and keeps the previous list and adapter.
	 */
	public void processHsArray(JSONArray hs_array) {

			if(hs_array==null) return ;

			// Every key is required; the first missing key throws and skips the adapter below, so
			// hsList keeps the entries parsed so far while the grid keeps its old adapter.
			try {
					hsList = new ArrayList<HuashuoInfo>();
					for(int i=0;i<hs_array.length();i++) {
							JSONObject json = hs_array.getJSONObject(i);
							HuashuoInfo info = new HuashuoInfo();

							info.audioId = json.getString("audio_id");
							info.audioLen = json.getLong("audio_len");
							info.img_id = json.getString("img_id");
							info.replyNum = json.getInt("reply_num");
							info.subrNum = json.getInt("subr_num");

							info.title = json.getString("subject");
							info.post_id = json.getString("post_id");

							this.hsList.add(info);
					}

					HuashuoHotAdapter adapter = new HuashuoHotAdapter(HuashuoMainActivity.this, this.hsList);
					this.hsGridView.setAdapter(adapter);

			} catch (Exception ex) {
					ex.printStackTrace();
			}

	}

	/**
	 * Parses hot channels. Only join_num is optional and keeps its default when absent; all other
	 * keys, including desc, are required here.
	 */
	public void processHotpArray(JSONArray hotp_array) {

		if(hotp_array==null) return ;

		try {
			hotpList = new ArrayList<PindaoItemInfo>();
			for(int i=0;i<hotp_array.length();i++) {
				JSONObject json = hotp_array.getJSONObject(i);
				PindaoItemInfo info = new PindaoItemInfo();

				try {
						info.joinNum = json.getInt("join_num");
				} catch(Exception ex) {
					ex.printStackTrace();
				}

				info.kind = json.getString("kind");
				info.kind_id = json.getString("kind_id");
				info.audioId = json.getString("audio_id");
				info.audioLen = json.getLong("audio_len");
				info.img_id = json.getString("img_id");

				info.desc = json.getString("desc");

				// getBitmapFromImgid returns a bitmap for the logo now and keeps the listener,
				// which later replaces info.logo when a loaded image arrives.
				info.logo = new MyBitmapDrawable(imgUtil.getBitmapFromImgid(info.img_id, new LoadImgListener(info)));
				info.nm = this.defaultBmp;

				this.hotpList.add(info);
			}

			ViewGroup.LayoutParams params = hotpGridView.getLayoutParams();
			// Integer arithmetic on the screen width: with a width of 720, 720/3 = 240, then ×2×2
			// = 960 pixels of height.
			params.height = ScreenUtil.SCREEN_WIDTH/3*2*2 ;
			hotpGridView.setLayoutParams(params);

			PindaoHotAdapter adapter = new PindaoHotAdapter(HuashuoMainActivity.this, this.hotpList);
			this.hotpGridView.setAdapter(adapter);
			// The listener is replaced because the one set in initWidget still holds the old list
			// reference.
			this.hotpGridView.setOnItemClickListener(new MyGridAdapter(hotpList));

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Same parsing as hot channels, except desc is also optional here.
	 */
	public void processTjpArray(JSONArray tjp_array) {

		if(tjp_array==null) return ;

		try {
			tjpList = new ArrayList<PindaoItemInfo>();
			for(int i=0;i<tjp_array.length();i++) {
				JSONObject json = tjp_array.getJSONObject(i);
				PindaoItemInfo info = new PindaoItemInfo();

				try {
						info.joinNum = json.getInt("join_num");
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				info.kind = json.getString("kind");
				info.kind_id = json.getString("kind_id");
				info.audioId = json.getString("audio_id");
				info.audioLen = json.getLong("audio_len");
				info.img_id = json.getString("img_id");

				info.logo = new MyBitmapDrawable(imgUtil.getBitmapFromImgid(info.img_id, new LoadImgListener(info)));
				info.nm = this.defaultBmp;

				try {
						info.desc = json.getString("desc");
				} catch (Exception ex) {
						ex.printStackTrace();
				}

				this.tjpList.add(info);
			}

			ViewGroup.LayoutParams params = tjpGridView.getLayoutParams();
			// One row's height: with a width of 720, 720/3 + 40 = 280 pixels.
			params.height = ScreenUtil.SCREEN_WIDTH/3+40 ;
			tjpGridView.setLayoutParams(params);

			PindaoTjAdapter adapter = new PindaoTjAdapter(HuashuoMainActivity.this, this.tjpList);
			this.tjpGridView.setAdapter(adapter);
			this.tjpGridView.setOnItemClickListener(new MyGridAdapter(this.tjpList));

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Parses the last channels with the same rules as recommended channels: join_num and desc
	 * optional, all other keys required.
	 */
	public void processLastArray(JSONArray last_array) {

		if(last_array==null) return ;

		try {
			this.lastList = new ArrayList<PindaoItemInfo>();
			for(int i=0;i<last_array.length();i++) {
				JSONObject json = last_array.getJSONObject(i);
				PindaoItemInfo info = new PindaoItemInfo();

				try {
					info.joinNum = json.getInt("join_num");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				info.kind = json.getString("kind");
				info.kind_id = json.getString("kind_id");
				info.audioId = json.getString("audio_id");
				info.audioLen = json.getLong("audio_len");
				info.img_id = json.getString("img_id");

				info.logo = new MyBitmapDrawable(imgUtil.getBitmapFromImgid(info.img_id, new LoadImgListener(info)));
				info.nm = this.defaultBmp;

				try {
						info.desc = json.getString("desc");
				} catch (Exception ex) {
						ex.printStackTrace();
				}

				this.lastList.add(info);
			}

			ViewGroup.LayoutParams params = lastGridView.getLayoutParams();
			// Same single-row height as the recommended grid: 280 pixels for a width of 720.
			params.height = ScreenUtil.SCREEN_WIDTH/3+40 ;
			lastGridView.setLayoutParams(params);
			// Shares the recommended grid's adapter type, so both sections lay out the same way.
			PindaoTjAdapter adapter = new PindaoTjAdapter(HuashuoMainActivity.this, this.lastList);
			this.lastGridView.setAdapter(adapter);
			this.lastGridView.setOnItemClickListener(new MyGridAdapter(this.lastList));

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Parses nearby channels with the same optional fields as recommended and last.
	 */
	public void processNearbyArray(JSONArray nearby_array) {

		if(nearby_array==null) return ;

		try {
			this.nearbyList = new ArrayList<PindaoItemInfo>();
			for(int i=0;i<nearby_array.length();i++) {
				JSONObject json = nearby_array.getJSONObject(i);
				PindaoItemInfo info = new PindaoItemInfo();

				try {
					info.joinNum = json.getInt("join_num");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				info.kind = json.getString("kind");
				info.kind_id = json.getString("kind_id");
				info.audioId = json.getString("audio_id");
				info.audioLen = json.getLong("audio_len");
				info.img_id = json.getString("img_id");

				info.logo = new MyBitmapDrawable(imgUtil.getBitmapFromImgid(info.img_id, new LoadImgListener(info)));
				info.nm = this.defaultBmp;

				try {
						info.desc = json.getString("desc");
				} catch (Exception ex) {
						ex.printStackTrace();
				}

				this.nearbyList.add(info);
			}

			ViewGroup.LayoutParams params = nearbyGridView.getLayoutParams();
			// Two rows of the single-row height: (720/3 + 40) × 2 = 560 pixels for a width of 720.
			params.height = (ScreenUtil.SCREEN_WIDTH/3+40)*2 ;
			nearbyGridView.setLayoutParams(params);
			PindaoTjAdapter adapter = new PindaoTjAdapter(HuashuoMainActivity.this, this.nearbyList);
			this.nearbyGridView.setAdapter(adapter);
			this.nearbyGridView.setOnItemClickListener(new MyGridAdapter(this.nearbyList));

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}


	/**
	 * Returns true whenever no exception occurs, including when the server reports failure and the
	 * failure panel is shown. It returns false only when parsing throws.
	 */
	@Override
		public boolean processResult(JSONObject json) {

      // The loading dialog is closed first so it goes away even if parsing below throws.
      this.loadingDialog.closeDialog();                                                            

				boolean ret = false;

				try {

						// Short-circuit order matters: the null check runs before getBoolean, so a
						// null reply shows the failure panel without throwing.
						if(json==null || json.getBoolean("ret")==false ) {

							// If the failure reply has no msg key, getString throws; the panel
							// then stays hidden and the method returns false.
							String str = json!=null?"原因:" + json.getString("msg"):"";                                 

							retText.setText("首页信息查询失败！" + str);                                                     

							loadResultView.setVisibility(View.VISIBLE); 
						} else {                                                                                       

							// getJSONArray throws when any of the five keys is missing or not an
							// array, so no grid is updated. The null checks inside the process
							// methods never fire from this path.
							JSONArray hs_array = json.getJSONArray("hs_list");
							JSONArray hotp_array = json.getJSONArray("hotp_list");
							JSONArray tjp_array = json.getJSONArray("tjp_list");
							JSONArray last_array = json.getJSONArray("last_list");
							JSONArray nearby_array = json.getJSONArray("nearby_list");

							// Each section is parsed independently, so one section's parse failure
							// does not stop the later sections.
							this.processHsArray(hs_array);
							this.processHotpArray(hotp_array);
							this.processTjpArray(tjp_array);
							this.processLastArray(last_array);
							this.processNearbyArray(nearby_array);

						}

						ret = true;
				} catch (Exception ex) {
						ex.printStackTrace();
				}
				return ret;
		}

	/**
	 * Runs the focus move before hiding the spinner and always reports success.
	 */
	@Override
		public boolean updateUi(JSONObject json) {

        gotoHead();	
				loading.setVisibility(View.GONE);
				return true;
		}

	/**
	 * Turns a grid position into the channel card list screen, reading from the list reference
	 * captured at construction.
	 */
	class MyGridAdapter implements AdapterView.OnItemClickListener
	{
		List<PindaoItemInfo> list = null;

		public MyGridAdapter(List<PindaoItemInfo> list) {
			this.list = list;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

			MyLog.d(tag, "list-size:" + (list!=null?list.size():0) + " pos:" + pos);

			// Null lists and out-of-range positions are ignored rather than throwing.
			if(this.list!=null  && this.list.size()>pos) {

				PindaoItemInfo info = this.list.get(pos);

				Intent i = new Intent(HuashuoMainActivity.this, LbbsMainCardListActivity.class);
				// kind_id, img_id and kind are passed to the card list screen as string extras.
				i.putExtra("kind_id", info.kind_id);
				i.putExtra("img_id", info.img_id);
				i.putExtra("kind", info.kind);
				HuashuoMainActivity.this.startActivity(i);
			}

		}

	}

	/**
	 * Skips grids with no adapter yet, for example a section whose data has not arrived.
	 */
	private void notifyGrid(GridView grid) {
		if (grid != null && grid.getAdapter() != null) {
			((BaseAdapter)grid.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Holds the single channel item whose logo is being loaded, so the callback updates that item
	 * directly.
	 */
	class LoadImgListener implements SelnotiaLoadImageCallback
	{
		PindaoItemInfo info = null;
		public LoadImgListener(PindaoItemInfo info) {
			this.info = info;	
		}
		@Override
		public void loadedImage(Bitmap tm) {

            // A null bitmap leaves the current logo in place. After a load, the channel grids
            // are redrawn so they pick up the new logo.
            if (tm != null) {                                                                                                                
              this.info.logo = new MyBitmapDrawable(tm);
							
							// The callback does not know which section the item belongs to, so all
							// four channel grids are refreshed.
							notifyGrid(tjpGridView);
							notifyGrid(hotpGridView);
							notifyGrid(lastGridView);
							notifyGrid(nearbyGridView);
            }     

		}

	}

	/**
	 * 150×150 image utility created in onCreate; every channel logo request goes through it.
	 */
	CommCutImgUtil	imgUtil = null;
	/**
	 * Null if decoding fails, in which case the utility's default image is left unset and items
	 * get a null nm.
	 */
	MyBitmapDrawable defaultBmp = null;

	GridView hsGridView;
	/**
	 * Replaced by a new list on each successful parse; read by the post grid's click handler.
	 */
	List<HuashuoInfo>  hsList = null;

	GridView tjpGridView = null;
	/**
	 * The four channel lists follow the same replace-per-response rule and are read by their
	 * MyGridAdapter listeners.
	 */
	List<PindaoItemInfo> tjpList = null;

	GridView hotpGridView = null;
	List<PindaoItemInfo> hotpList = null;

	GridView lastGridView = null;
	List<PindaoItemInfo> lastList = null;

	GridView nearbyGridView = null;
	List<PindaoItemInfo> nearbyList = null;

	/**
	 * Coordinates sent with the request; both 0.0 counts as no fix under the check in getLocInfo.
	 */
	double gps_lng;                                                                                                                  
	double gps_lat;                                                                                                                  

	/**
	 * Set from the user_start extra in onCreate and read only when the title area is set up.
	 */
	boolean bUserStart = false;                                                                                          
	
  /**
   * Closed at the start of every processResult call.
   */
  LoadingDialog loadingDialog = null;                                                                               

	/**
	 * Inline spinner, shown in preLoad and hidden in updateUi.
	 */
	View loading = null;            
	TextView loadText = null;       
	/**
	 * Failure panel holding retText and the retry control; hidden in preLoad and shown when a
	 * reply reports failure.
	 */
	View loadResultView = null;             
	TextView retText = null;                
	View refreshView = null;    

	/**
	 * Created in onCreate with this activity as listener; the title bar refresh and retry control
	 * post through it.
	 */
	NetApi netApi = null;

	TitleLayout titleLayout = null;                                                                                   

}
