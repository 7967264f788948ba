/*
 * Shows the home screen: a four-column grid of eight channel entries, a round avatar in the title
 * bar and a tip bar for login or network trouble. In the background it turns each SD-card image
 * into a 90x90 PNG thumbnail and records it in the database. onCreate sets things up in order:
 * kind ids and the title area first, then the login broadcast receiver, then a BackTask whose
 * first Runnable sizes the cells in Configure and reads the location and whose second builds the
 * grid and checks status. Grid position is the shared key: mainItemTitles, mainItemLogos, clsArray
 * and kindIdsArray are all read by the same index, so processItemClick opens the activity and
 * extras that match the tapped cell. checkStatus runs again on each resume and on each
 * login-status broadcast.
 */
package selnotia.seldefen;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ljp.laucher.util.Configure;
import selnotia.fromzjtxpost.activity.PostedNewActivity;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.fromzjtxpost.FileInfo;
import selnotia.fromzjtxpost.Variable;
import selnotia.fromzjtxpost.util.SDCardNewImagesFile;
import selnotia.fromzjtxpost.util.ThumbnailUtils;
import selnotia.global.SelnotiaApplication;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.DGCLbbsMainActivity;
import selnotia.lbbs.LbbsFlagPostsActivity;
import selnotia.pindao.DGCPindaoLifePdActivity;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoParser;
import selnotia.pindao.PindaoTjActivity;
import com.seldefen.app.common.BackTask;
import selnotia.util.ImageTools;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.NetStatusUtil;
import selnotia.util.ScreenUtil;
import selnotia.widget.HuashuoMainImagePreview;
import selnotia.widget.HuashuoMainImagePreview2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DGCMainActivity extends SelnotiaBaseActivity implements HuashuoMainImagePreview.LoadDataFinished,HuashuoMainImagePreview2.LoadDataFinished {

    /**
     * Column count handed to the grid; initData separately divides the screen width by 4.0, so the
     * two must change together for the cells to fill a row.
     */
    public static final int GRID_COLUMN = 4;
    public static String tag = "DGCMainActivity-TAG";
    /**
     * Set to the current instance in onCreate and never cleared here, so it keeps pointing at the
     * last created home screen.
     */
    public static DGCMainActivity dgcMainActivity = null;

    /**
     * Default titles in grid order; setGridView overwrites them in place from the
     * home_pindao_customzialbe resource, and because the array is static the overwrite outlives
     * this activity.
     */
    public static String[] mainItemTitles = new String[] { "我要爆料", "焦点访谈", "精彩活动","生活频道","房产频道","婚嫁频道","亲子频道","汽车频道"};
    /**
     * Background selectors per grid position; getView indexes this by position, so it needs at
     * least as many entries as mainItemTitles.
     */
    public static final int[] mainItemLogos = {
            R.drawable.dgc_main_new_selector,
            R.drawable.dgc_main_square_selector,
            R.drawable.dgc_main_activity_selector,
            R.drawable.dgc_main_shopping_selector,
            R.drawable.dgc_main_building_selector,
            R.drawable.dgc_main_love_selector,
            R.drawable.dgc_main_child_selector,
            R.drawable.dgc_main_car_selector
    };

    /**
     * Static, so once the database fallback in getLocInfo sets it, it stays true for later
     * instances in the same process.
     */
    static boolean bCheckLocFlag = false;
    double gps_lat;
    double gps_lng;
    //频道分类id，来自资源 home_pindao_kind_id
    String[] kindIdsArray;

    ScreenUtil screenUtil = null;
    TextView pdTips = null;
    GridView gridview = null;
    CommCutImgUtil imgUtil = null;
    String loc_addr = null;
    /**
     * Target activity per grid position, read by processItemClick with the same index; positions 4
     * to 7 share DGCLbbsMainActivity and differ only by the kind_id and kind extras.
     */
    Class<?>[] clsArray = {
            PostedNewActivity.class,
            HuashuoMainPageActivity.class,
            LbbsFlagPostsActivity.class,
            DGCPindaoLifePdActivity.class,
            DGCLbbsMainActivity.class,
            DGCLbbsMainActivity.class,
            DGCLbbsMainActivity.class,
            DGCLbbsMainActivity.class,
    };
    ImageView touxiangView = null;
    /**
     * Result of the last checkLogined call made by checkStatus; processItemClick calls
     * checkLogined afresh instead of reading this.
     */
    boolean bLogined = false;

    final Handler uiUpdateHandle = new Handler();
    /**
     * Counts onResume calls; the first one comes right after onCreate.
     */
    int iResumeCnt = 0;

    /**
     * Filled from a string resource in bindLoginStatusBroadcastReceiver before the receiver is
     * registered, so it is set by the time any broadcast can arrive.
     */
    String LOGIN_ACTION = null;
    BroadcastReceiver receiver = new MyBroadcastReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.dgc_main);

        dgcMainActivity = this;
        MyLog.d(tag, "udid:" + ibg_udid);
        // Kind ids and the receiver are set up before the background work, so kindIdsArray and
        // LOGIN_ACTION already exist once the grid can be tapped.
        initKindId();
        initTitleArea();
        bindLoginStatusBroadcastReceiver();


        // Cropping helper for 120x120 images; its DEFAULT_IMG is filled inside the BackTask below.
        imgUtil = new CommCutImgUtil(this, 120, 120);
        new BackTask(new Runnable() {
            @Override
            public void run() {
                imgUtil.DEFAULT_IMG = imgUtil.decodeImageRes(R.drawable.chanel_picture_nature);
                // getView sizes each cell from Configure.itemWidth and itemHeight, which initData
                // sets, so the grid is built in the second Runnable rather than here.
                initData();
                getLocInfo();
            }
        }, new Runnable() {
            @Override
            public void run() {
                initWidget();
                checkStatus();
            }
        }).execute();

        //获取SDCard所有的图片文件，并在子线程中生成缩略图保存
        new Thread() {
            @Override
            public void run() {
                // Stores the SD-card list in the shared Variable.fileInfos and then thumbnails
                // every entry on this same thread, keeping the slow decoding off the UI thread.
                Variable.fileInfos = new SDCardNewImagesFile().getByListFile();
                loadingNewImages(Variable.fileInfos);
            }
        }.start();

    }
    /**
     * Splits the home_pindao_kind_id resource on underscores, so a value such as a_b_c gives three
     * ids; processItemClick reads ids 4 to 7 by grid position, so the resource needs at least
     * eight parts for those cells.
     */
    private void initKindId() {
        String[] c = new String(getString(R.string.home_pindao_kind_id)).split("_");
        kindIdsArray = new String[c.length];
        for (int i = 0;i < c.length;i++){
            kindIdsArray[i] = c[i];
            Log.e("PindaoCustomziableId",kindIdsArray[i]);
        }
    }



    /**
     * Shows the avatar, defaulting to nm_yuan, and makes it a shortcut to tab 3 of the parent; the
     * cast assumes this activity is hosted inside a TabActivity.
     */
    void initTitleArea(){
        touxiangView = (ImageView) findViewById(R.id.main_touxiang);
        touxiangView.setImageDrawable(getResources().getDrawable(R.drawable.nm_yuan));
        touxiangView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TabActivity p = (TabActivity) DGCMainActivity.this.getParent();
                p.getTabHost().setCurrentTab(3);
            }
        });

        SelnotiaDb dbh = new SelnotiaDb(this);
        // A stored user-img-id means the user has an avatar; its bitmap is loaded through
        // TouxiangUtil and rounded with radius 150, while updateImg rounds with 100.
        String user_id = dbh.queryOnlyValue("user-img-id");
        if(user_id != null){
            TouxiangUtil txUtil = new TouxiangUtil(this);
            Bitmap bmp = txUtil.getBitmapFromImgid(user_id);

            bmp = ImageTools.toRoundCorner(bmp, 150);
            touxiangView.setImageBitmap(bmp);
        }else{
            touxiangView.setImageDrawable(getResources().getDrawable(R.drawable.nm_yuan));
        }
    }
    /**
     * Replaces the avatar with a rounded copy of bmp, or with the nm_yuan default when bmp is
     * null.
     */
    public void updateImg(Bitmap bmp){
        if(bmp != null){
            bmp = ImageTools.toRoundCorner(bmp, 100);

            touxiangView.setImageBitmap(bmp);
        }else{
            touxiangView.setImageDrawable(getResources().getDrawable(R.drawable.nm_yuan));
        }
    }

    /**
     * Shows the tip bar and picks its click target by matching the text: login screen, wireless
     * settings or PindaoTjActivity. A null tip does nothing, and a tip that matches none of the
     * phrases keeps the previous click listener.
     */
    public void showStatus(String tips) {
        if (tips != null) {

            if (pdTips == null) {
                pdTips = (TextView) findViewById(R.id.pindao_tips);
            }

            pdTips.setText(tips);
            pdTips.setVisibility(View.VISIBLE);
            pdTips.setGravity(Gravity.CENTER);
            // indexOf equal to 0 requires the phrase at the very start, unlike the two checks
            // below, which accept it anywhere in the tip.
            if (tips.indexOf("您尚未登录") == 0) {
                pdTips.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DGCMainActivity.this, UserLoginActivity.class);
                        startActivity(intent);
                    }
                });
            } else if (tips.indexOf("无法联网") >= 0) {
                pdTips.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intent);
                        // Hides the tip once settings open; the login branch leaves the tip
                        // showing until checkStatus runs again.
                        pdTips.setVisibility(View.GONE);
                    }
                });
            } else if (tips.indexOf("推荐频道") >= 0) {
                pdTips.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DGCMainActivity.this, PindaoTjActivity.class);
                        startActivity(intent);
                        pdTips.setVisibility(View.GONE);
                    }
                });
            }

        }
    }

    /**
     * Does nothing until pdTips has been looked up by showStatus or initWidget.
     */
    void removeStatus() {
        if (pdTips != null) {
            pdTips.setVisibility(View.GONE);
        }
    }


    /**
     * Network is checked after login, so when both fail the network tip overwrites the login tip's
     * text and listener; when logged in but offline, removeStatus hides the bar and showStatus
     * shows it again.
     */
    void checkStatus() {
        bLogined = checkLogined();
        if (!bLogined) {
            showStatus("您尚未登录，登录后体验所有功能");
        } else {
            removeStatus();
        }

        if (-1 == NetStatusUtil.getNetworkState(this)) {
            showStatus("无法联网，请设置网络连接");
        }
    }

    public void initWidget() {
        gridview = (GridView) findViewById(R.id.gridview);
        setGridView();
        pdTips = (TextView) findViewById(R.id.pindao_tips);
    }

    /**
     * Logged in means the stored login_phone equals the stored ibg_udid, and a missing login_phone
     * gives false. As a side effect this refreshes the inherited ibg_udid field from the database.
     */
    boolean checkLogined() {
        String udid = db_handler.queryOnlyValue("login_phone");
        ibg_udid = db_handler.queryOnlyValue("ibg_udid");

        MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);

        if (udid != null && udid.equals(ibg_udid)) {
            return true;
        }
        return false;
    }

    /**
     * Sizes the grid cells from the screen: with Configure.screenWidth 1080, itemWidth is 270 and
     * itemHeight is 270 plus ScreenUtil.dip of 26. Configure.init is called before screenWidth is
     * read.
     */
    public void initData() {
        Configure.init(this);
        screenUtil = new ScreenUtil(this);
        int space = screenUtil.dip(getResources().getInteger(R.integer.pindao_left_right_space_dp));

        View rootView = getWindow().findViewById(android.R.id.content);
        Rect scrollRect = new Rect();
        rootView.getWindowVisibleDisplayFrame(scrollRect);
        int scrollViewW = Configure.screenWidth;
        Configure.itemWidth = (int) (scrollViewW / 4.0);
        Configure.itemHeight = Configure.itemWidth
                + ScreenUtil.dip(this, 26);

        MyLog.d(tag, "item-w:" + Configure.itemWidth + "  h:" + Configure.itemHeight);
        MyLog.d(tag, "screen-w:" + Configure.screenWidth + "  h:" + Configure.screenHeight);

    }

    /**
     * Each shared value is read in its own try, so a missing or non-Double value leaves only that
     * field unchanged; if get returns null, unboxing it to double throws, and the exception is
     * caught and logged.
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
        try {
            loc_addr = (String) app.get("loc_addr");
        } catch (Exception ex) {
            MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
        }

        // Coordinates whose absolute values sum below 0.1 count as no fix; for example lng 0.05
        // and lat 0.03 sum to 0.08, so the last values saved in the database are used instead.
        if (Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1) {
            MyLog.d(tag, "from the selnotiaDb  get last gps_info!");

            String str_lng = db_handler.queryOnlyValue("gps_lng");
            String str_lat = db_handler.queryOnlyValue("gps_lat");

            double d_lng;
            // A stored value that fails MyFormat.isDouble becomes 0 instead of throwing in
            // parseDouble.
            if (MyFormat.isDouble(str_lng)) {
                d_lng = Double.parseDouble(str_lng);
            } else {
                d_lng = 0;
            }

            double d_lat;
            if (MyFormat.isDouble(str_lat)) {
                d_lat = Double.parseDouble(str_lat);
            } else {
                d_lat = 0;
            }

            loc_addr = db_handler.queryOnlyValue("loc_addr");

            // Database coordinates replace the fields only when both keys are present; the address
            // above was already taken from the database either way.
            if (str_lng != null && str_lat != null) {
                gps_lng = d_lng;
                gps_lat = d_lat;

                // An address that is null, the literal text null, or shorter than three characters
                // is treated as an unknown place.
                if (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) {
                    loc_addr = "未知地点";
                }

                String s = loc_addr + "(" + MyFormat.getDoubleScaleVal(d_lng, 2) + "," + ""
                        + MyFormat.getDoubleScaleVal(d_lat, 2) + ")";

                if (!bCheckLocFlag) {
                }
                bCheckLocFlag = true;
            }
        }

        String loc_info = "";
        if (loc_addr == null || loc_addr.equals("null") || loc_addr.length() < 3) {
            loc_info += "未知地点";
        } else {
            loc_info += loc_addr;
        }

        String s = loc_info + "(" + MyFormat.getDoubleScaleVal(gps_lng, 3) + "," + "" + MyFormat.getDoubleScaleVal(gps_lat, 3) + ")";

    }

    /**
     * Builds the grid: titles from the resource overwrite mainItemTitles by index, one
     * DGCMainGridItem per title goes to the adapter, and taps on in-range positions go to
     * processItemClick.
     */
    public void setGridView() {
        gridview.setNumColumns(GRID_COLUMN);
        gridview.setHorizontalSpacing(ScreenUtil.dip(this, 0));
        gridview.setVerticalSpacing(ScreenUtil.dip(this, 0));

        ArrayList<DGCMainGridItem> list = new ArrayList<>();
        // The resource may not have more parts than mainItemTitles has slots; fewer parts keep the
        // remaining default titles.
        String[] c = new String(getString(R.string.home_pindao_customzialbe)).split("_");
        for (int i = 0;i < c.length;i++){
            mainItemTitles[i] = c[i];
            Log.e("PindaoCustomziable",mainItemTitles[i]);
        }
        for(int i = 0; i< mainItemTitles.length;i++){
            DGCMainGridItem item = new DGCMainGridItem();
            item.title = mainItemTitles[i];
            list.add(item);
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gridview.getLayoutParams();

        gridview.setAdapter(new DGCMainAdapter(this, list));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // Positions beyond the item list are ignored.
                if (list != null && arg2 < list.size()) {

                    processItemClick(arg2);

                }
            }
        });
        gridview.setBackgroundResource(R.drawable.transparent);
        gridview.setVerticalScrollBarEnabled(true);

    }


    /**
     * Opens clsArray[iPos] with extras chosen by position: 0 needs login and then sends kind 819
     * with its title, 2 asks for title position 0, 3 marks a user start, and 4 to 7 send the kind
     * id and title at the same index. For position 5, kindIdsArray[5] and mainItemTitles[5] go to
     * DGCLbbsMainActivity.
     */
    public void processItemClick(int iPos) {
        if (iPos < clsArray.length) {
            Class<?> cls = clsArray[iPos];
            if (cls != null) {
                Intent i = new Intent(this, cls);
                switch (iPos) {
                    case 0:
                        //进入页面需要登录才能查看
                        if(!checkLogined()){
                            //没有登录跳转到登录页面
                            Intent intent = new Intent(this, UserLoginActivity.class);
                            startActivity(intent);
                            // Returning here means a user who is not logged in only sees the login
                            // screen, and the target activity is never started.
                            overridePendingTransition(R.anim.s_right_in, R.anim.s_left_out);
                           return;
                        }else{
                            i.putExtra("kind_id", "819");
                            i.putExtra("kind", "我要爆料");
                        }
                        break;

                    case 2:
                        i.putExtra("title_pos", 0);
                        i.putExtra("user_start", true);
                        break;
                    case 8:
                        //生活应用
                        Toast.makeText(getApplicationContext(),"生活应用正在开发中..",Toast.LENGTH_SHORT).show();
                    case 3:
                        i.putExtra("user_start", true);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // Reads kindIdsArray at the grid position, so the kind-id resource must
                        // supply entries up to index 7.
                        i.putExtra("kind_id", kindIdsArray[iPos]);
                        i.putExtra("kind", mainItemTitles[iPos]);
                        break;
                    default:
                        break;
                }


                startActivity(i);
            }
        }
    }

    public void setPdListView() {

    }



    /**
     * Rechecks login and network each time the screen comes back, since either may change while
     * another screen is on top.
     */
    @Override
    public void onResume() {
        MyLog.d(tag, "onResume()");
        super.onResume();
        checkStatus();
        iResumeCnt++;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Unregisters the receiver that onCreate registered, so it does not outlive the activity.
     */
    @Override
    public void onDestroy() {
        MyLog.d(tag, "into onDestroy()");
        super.onDestroy();
        unregisterReceiver(receiver);
    }



    /**
     * Preview callback: shows the color_line view only when the reply's ret is true; a missing or
     * non-boolean ret throws JSONException, which is caught and printed.
     */
    @Override
    public void ImgPostloadEnded(JSONObject json) {
        View view = this.findViewById(R.id.color_line);
        if(view != null && json != null){
            try{
                if(json.getBoolean("ret")){
                    if(view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                }

            }catch (Exception ex){
                ex.printStackTrace();
            }

        }
    }

    /**
     * Adapter over the grid items; each cell takes its size from Configure and its background from
     * mainItemLogos at the same position.
     */
    class DGCMainAdapter extends BaseAdapter {
        public static final String tag = "PindaoTDAdapter-TAG";

        PindaoInfoParser pindaoParser = null;
        private Context context;
        private ArrayList<DGCMainGridItem> list;
        LayoutInflater layoutInflater;

        public DGCMainAdapter(Context mContext, ArrayList<DGCMainGridItem> list) {
            this.context = mContext;
            this.list = list;
            this.layoutInflater = LayoutInflater.from(mContext);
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
         * Makes the view a square of side iW, creating params when it has none; existing params
         * are cast to RelativeLayout.LayoutParams, so the view must sit inside a RelativeLayout.
         */
        void setImgView(View imgArea, int iW) {
            if (imgArea != null) {
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imgArea.getLayoutParams();
                if (param == null) {
                    param = new RelativeLayout.LayoutParams(iW, iW);
                } else {
                    param.width = iW;
                    param.height = iW;
                }

                imgArea.setLayoutParams(param);
            }
        }

        /**
         * Inflates and sizes a cell only when no recycled view is given: the cell is itemWidth by
         * itemHeight, img is an itemWidth square, and img_area is 4 dip narrower, e.g. 258 when
         * itemWidth is 270 and dip(4) is 12. Background and title are set on every call because a
         * recycled view may have shown another position.
         */
        public View getView(int position, View view, ViewGroup parent) {

            DGCMainGridItem info = list.get(position);
            ViewHolder viewHolder;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.dgc_main_grid_item, null);

                int iW = Configure.itemWidth - ScreenUtil.dip(context, 4);
                int itemHeight = Configure.itemHeight;

                view.setLayoutParams(new AbsListView.LayoutParams(Configure.itemWidth, Configure.itemHeight));

                View imgArea = view.findViewById(R.id.img);
                setImgView(imgArea, Configure.itemWidth);
                setImgView(view.findViewById(R.id.img_area), iW);


                viewHolder = new ViewHolder();
                viewHolder.titleText = ((TextView) view.findViewById(R.id.title));

                viewHolder.imgArea = imgArea;

                view.setTag(viewHolder);
            } else {
                viewHolder = ((ViewHolder) view.getTag());
            }
            viewHolder.imgArea.setBackgroundResource(mainItemLogos[position]);
            // A null title leaves whatever text the recycled view already held.
            if (info.title != null) {
                viewHolder.titleText.setText("" + info.title);
            }

            return view;
        }

        /**
         * Kept in the cell's tag so a recycled cell skips the findViewById lookups.
         */
        public class ViewHolder {
            View imgArea;
            TextView titleText = null;
        }

    }

    /**
     * One grid cell's data; the adapter reads its title.
     */
    class DGCMainGridItem {
        public String title;
        public Drawable logo;

    }

    /**
     * Thread that runs the given Runnable when started.
     */
    class BackgroundProcessor extends Thread {
        Runnable backRun = null;

        public BackgroundProcessor(Runnable run) {
            backRun = run;

        }

        @Override
        public void run() {
            backRun.run();
        }
    }

    /**
     * Stores the loaded bitmap in the given PindaoInfo as a MyBitmapDrawable, or clears its img
     * when loading returned null; with a null info the result is dropped.
     */
    class LoadImgFromNetwork implements SelnotiaLoadImageCallback {
        PindaoInfo info = null;

        public LoadImgFromNetwork(PindaoInfo info) {
            this.info = info;
        }

        @Override
        public void loadedImage(Bitmap tm) {
            if (info != null) {
                if (tm == null) {
                    info.img = null;
                } else {
                    info.img = new MyBitmapDrawable(tm);
                }
            }

        }
    }

    /**
     * 广播接收器，登录状态变化时刷新状态提示
     */
    class MyBroadcastReceiver extends BroadcastReceiver {
        /**
         * Only an action equal to LOGIN_ACTION triggers a recheck of login and network status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(LOGIN_ACTION)) {
                checkStatus();
            }

        }
    }

    /**
     * Must run before broadcasts are expected, and only after LOGIN_ACTION is read, since the
     * filter is built from it; onDestroy undoes the registration.
     */
    void bindLoginStatusBroadcastReceiver() {
        LOGIN_ACTION = getResources().getString(R.string.user_login_status_action);

        IntentFilter filter = new IntentFilter(LOGIN_ACTION);
        //注册广播
        registerReceiver(receiver, filter);
    }

    /**
     * Skips an image only when the database has a non-blank record for its name and the thumbnail
     * file exists under ibg_zjtx, so a deleted thumbnail is made again. Each image is decoded with
     * inSampleSize 10, cut to 90x90 and saved, and both bitmaps are recycled before the next file.
     * A null list does nothing.
     */
    public void loadingNewImages(List<FileInfo> fileInfos) {
        if (fileInfos!= null){
            for (FileInfo info : fileInfos) {
                String s = db_handler.getSDCardLoadingImage(info.name);
                File fileDir = new File(Environment.getExternalStorageDirectory().getPath() + "/ibg_zjtx/" + info.name);
                if (s!= null && !s.trim().equals("") && fileDir.exists()) {
                    continue;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 10;
                // decodeFile returns null for unreadable or non-image files, and those are skipped
                // without saving.
                Bitmap bitmap = BitmapFactory.decodeFile(info.path, options);

                Bitmap newBitmap =  null;
                if(bitmap != null){
                    newBitmap = ThumbnailUtils.extractThumbnail(bitmap, 90, 90);
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    saveBitmap(info.name, info.path, newBitmap);
                }
                if (newBitmap!= null && !newBitmap.isRecycled()) {
                    newBitmap.recycle();
                }
            }
        }
    }



    /**
     * 将bitmap 添加到文件
     * @param name
     * @param path
     * @param bitmap
     */
    public void saveBitmap(String name, String path, Bitmap bitmap) {
        Log.e("AddPhotosAdapter", "保存图片" + bitmap);
        // Thumbnails go into ibg_zjtx at the external storage root under the source file's name;
        // mkdir creates only this last directory level.
        String dirPath = Environment.getExternalStorageDirectory().getPath() + "/ibg_zjtx";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            boolean f = dir.mkdir();
            Log.e("创建目录：", f + "");
        }
        File file = new File(dirPath + "/", name);
        try {
            FileOutputStream out1 = new FileOutputStream(file);
            if (!bitmap.isRecycled()) {
                // PNG is lossless, so the quality value 90 has no effect; a recycled bitmap leaves
                // an empty file behind.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out1);
            }
            out1.flush();
            out1.close();
            Log.i("AddPhotosAdapter", "已经保存");
            // A database row is added only when the name has none, so saving the same thumbnail
            // again never duplicates its record.
            String s = db_handler.getSDCardLoadingImage(name);
            if (s == null) {
                boolean b = db_handler.saveSDCard(name, path, file.getPath());
                Log.e("成功吗？？？？", b ? "成功" : "失败");
            }
        } catch (FileNotFoundException e1) {
            // A write failure is only printed and no record is added, so the image is tried again
            // on a later run.
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}
