/*
 * Hosts the app's three-tab home screen: a ViewPager fed by MainFragmentAdapter and linked to a
 * CustomIndicator, under a CustomTitleLayout whose left title, icon, avatar and right-hand menu
 * button change with the selected page. Lifecycle callbacks bind AppNotficationBindService while
 * the activity is running and unbind it on stop and destroy, and the ServiceConnection calls into
 * the service once it connects. EventBus events from other code show or hide the title bar and,
 * after a LoginStatusEvent, redraw the avatar and menu button and set the JPush alias. initData
 * asks the server for tips newer than the stored version and opens AboutAppActivity when some are
 * returned. Back presses close the dropdown menu first and otherwise need a second press to leave.
 */
package com.eltevio.seldefen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.eltevio.seldefen.activity.AboutAppActivity;
import com.eltevio.seldefen.activity.LoginActivity;
import com.eltevio.seldefen.activity.SplashActivity;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.MainFragmentAdapter;
import com.eltevio.seldefen.entity.api.TipsApi;
import com.eltevio.seldefen.entity.event.LoginStatusEvent;
import com.eltevio.seldefen.entity.event.ShowTitleLayoutEvent;
import com.eltevio.seldefen.fragment.MeFragment;
import com.eltevio.seldefen.service.AppNotficationBindService;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.pager.CustomIndicator;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;

import de.greenrobot.event.EventBus;

import selnotia.basic.UserInfoActivity;
import selnotia.seldefen.R;

/**
 * 主界面
 */
public class MainActivity extends BaseFragmentActivity {
    private CustomTitleLayout titleLayout;
    private CustomIndicator customIndicator;
    private ViewPager viewPager;
    private MainFragmentAdapter mainFragmentAdapter;
    /**
     * Set only through showingPop; while it is non-null, tapping the avatar does not switch to
     * page 2.
     */
    private PopupWindow popupWindow;
    /**
     * Left-title text by page index; position 0 shows app_name instead, so the first entry is
     * never displayed.
     */
    private String[] titleStr = {"热点","社区","我的"};
    private View meRightBtn;
    /**
     * The right-hand dropdown menu; non-null means it was opened by the toggle and has not yet
     * been closed through the toggle, a menu row or back.
     */
    PopupWindow popMenu = null;
    private boolean isShowingPop = false;
    /**
     * Time in ms of the last back press that showed the exit toast; starting at 0 makes the first
     * press always show it.
     */
    private long exitTime = 0;
    /**
     * Result of the last bindService call; unBindService only unbinds while it is true, so onStop
     * followed by onDestroy unbinds once.
     */
    private boolean isBind = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.setLogOff(false);
        LogUtils.d("[StartOrder] MainActivity: onCreate");
        super.onCreate(savedInstanceState);
        // Unregistered in onDestroy; the two onEventMainThread methods below receive
        // ShowTitleLayoutEvent and LoginStatusEvent on the main thread.
        EventBus.getDefault().register(this);
        LogUtils.d("[StartOrder] MainActivity: onCreate 2");
        JPushInterface.init(getApplication());
        String className = "com.eltevio.seldefen.service.AppNotficationBindService";
        // Binds only when the service, looked up by its class name, is not found running.
        if (!AppNotficationBindService.isServiceRunning(this,className)){
            LogUtils.d("[StartOrder] MainActivity: onCreate 3");
            bindService();
            LogUtils.d("AppNotficationService刚启动");
        }else{
            LogUtils.d("AppNotficationService已启动");
        }
        LogUtils.d("MainActivity-OnCreate");
    }

    @Override
    protected void onNewIntent(Intent intent){
        LogUtils.d("[StartOrder] MainActivity: onNewIntent");
        super.onNewIntent(intent);
        // A RESTART_APP extra sends the user back through SplashActivity and finishes this
        // instance; the binding check below still runs afterwards.
        if(intent.getBooleanExtra("RESTART_APP",false)){
            protectApplication();
        }
        String className = "com.eltevio.seldefen.service.AppNotficationBindService";
        if (!AppNotficationBindService.isServiceRunning(getmContext(),className)){
            bindService();
        }
    }

    /**
     * Restarts the start-up flow from SplashActivity and closes this activity.
     */
    private void protectApplication(){
        LogUtils.d("[StartOrder] MainActivity: protectApplication");
        Intent intent = new Intent(this,SplashActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void setContentView() {
        LogUtils.d("[StartOrder] MainActivity: setContentView");
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initViews() {
        LogUtils.d("[StartOrder] MainActivity: initViews");
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        // The left side of the title bar is built by hand: the back button is hidden and an icon
        // plus an app-name text are added to the expandable left layout.
        titleLayout.getLeftBtn().setVisibility(View.GONE);
        titleLayout.getLeftExpandRL().setVerticalGravity(Gravity.CENTER_VERTICAL);
        ImageView titleIcon = new ImageView(getmContext());
        titleIcon.setId(R.id.title_layout_left_icon);
        titleIcon.setScaleType(ScaleType.CENTER_INSIDE);
        titleIcon.setImageDrawable(getResources().getDrawable(R.drawable.title_icon));
        LayoutParams lp = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.title_icon_width), getResources().getDimensionPixelSize(R.dimen.title_icon_height));
        // setMargins takes raw pixels, not dp.
        lp.setMargins(12, 0, 24, 0);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        titleIcon.setLayoutParams(lp);
        titleLayout.getLeftExpandRL().addView(titleIcon);
        TextView titleText = new TextView(getmContext());
        titleText.setText(getResources().getString(R.string.app_name));
        // The ids on the icon and the text let onPageSelected find them again to change the text
        // and clear or restore the icon.
        titleText.setId(R.id.title_layout_left_title);
        // The dimension is already in pixels, so it is applied with COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.main_title_size));
        titleText.setTextColor(getResources().getColor(R.color.common_text_white));
        LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.RIGHT_OF,R.id.title_layout_left_icon);
        lp1.addRule(RelativeLayout.CENTER_VERTICAL);
        titleText.setLayoutParams(lp1);
        titleLayout.getLeftExpandRL().addView(titleText);
        titleLayout.setTitleText("");
        titleLayout.getHeadImgLL().setVisibility(View.VISIBLE);
        getHeadImg();
        // The menu button starts hidden; showRightTopBtn reveals it only when a user name is
        // stored.
        meRightBtn = getLayoutInflater().inflate(R.layout.me_right_top_ico, null);
        titleLayout.getRightExpandLL().setVerticalGravity(Gravity.CENTER_VERTICAL);
        titleLayout.getRightExpandLL().addView(meRightBtn);
        titleLayout.getRightExpandLL().setVisibility(View.GONE);
        // This container and the image button inside it run the same toggle: if a menu is open it
        // is dismissed and popMenu cleared, otherwise popWindows builds a new one, which is
        // dropped below the container.
        titleLayout.getRightExpandLL().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popMenu != null) {
                    popMenu.dismiss();
                    popMenu = null;
                } else {
                    popMenu = null;
                    popWindows();
                    popMenu.showAsDropDown(titleLayout.getRightExpandLL());
                }
            }
        });
        ImageButton ib =(ImageButton) meRightBtn.findViewById(R.id.right_img_btn);
        ib.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popMenu != null) {
                    popMenu.dismiss();
                    popMenu = null;
                } else {
                    popMenu = null;
                    popWindows();
                    popMenu.showAsDropDown(titleLayout.getRightExpandLL());
                }
            }
        });
        customIndicator = (CustomIndicator) findViewById(R.id.indicator);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The Home tab's own pager has this id too, and r7's fragment manager finds a page's
        // container by id in the whole activity: this one takes an id of its own.
        viewPager.setId(R.id.main_viewpager);
        mainFragmentAdapter = new MainFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mainFragmentAdapter);
        // Keeps up to two pages on each side of the current one alive instead of recreating them
        // while the user swipes.
        viewPager.setOffscreenPageLimit(2);
        customIndicator.setViewPager(viewPager);
        customIndicator.setItemChose(0);
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {
            int cur_i = 0;
            float offset = 0;
            @Override
            public void onPageSelected(int position) {
                cur_i = position;
                titleLayout.setTitleText("");
                TextView leftTitle = (TextView)titleLayout.getLeftExpandRL().findViewById(R.id.title_layout_left_title);
                // Any position other than 0 indexes titleStr, so the adapter may hold no more
                // pages than titleStr has entries.
                if (position == 0) {
                    leftTitle.setText(getResources().getString(R.string.app_name));

                } else {
                    leftTitle.setText(titleStr[position]);
                }
                titleLayout.setVisibility(View.VISIBLE);
                customIndicator.setItemChose(position);
                // On the last page, which is index 2 when the adapter holds three pages, the
                // avatar gives way to a back button and the left icon is cleared; every other page
                // restores the icon and avatar and hides the menu button.
                if(position == viewPager.getAdapter().getCount() - 1) {
                    titleLayout.getHeadImgLL().setVisibility(View.GONE);
                    titleLayout.getLeftBtn().setVisibility(View.VISIBLE);
                    ((ImageView)titleLayout.getLeftExpandRL().findViewById(R.id.title_layout_left_icon)).setImageDrawable(null);
                    // A new listener replaces the previous one each time the last page is
                    // selected; it scrolls back to page 0 with animation.
                    titleLayout.getLeftBtn().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View button) {
                            viewPager.setCurrentItem(0,true);
                        }
                    });
                    // Shown only if a user name is stored.
                    showRightTopBtn();
                }else {
                    titleLayout.getHeadImgLL().setVisibility(View.VISIBLE);
                    titleLayout.getLeftExpandRL().setVisibility(View.VISIBLE);
                    ImageView iv = ((ImageView)titleLayout.getLeftExpandRL().findViewById(R.id.title_layout_left_icon));
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.title_icon));
                    titleLayout.getRightExpandLL().setVisibility(View.GONE);
                    titleLayout.getLeftBtn().setVisibility(View.GONE);
                    meRightBtn.setTag(true);
                }


            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Builds a new popMenu from me_right_top and wires its three rows; popMenu is created only
     * here, so the toggles call this before showing it.
     */
    private void popWindows(){
        LinearLayout managerMenu = (LinearLayout) getLayoutInflater().inflate(R.layout.me_right_top, null);
        popMenu = new PopupWindow(managerMenu,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // An empty background drawable together with outside-touchable lets a touch outside the
        // menu dismiss it.
        popMenu.setBackgroundDrawable(new BitmapDrawable());
        popMenu.setOutsideTouchable(true);
        // Left unfocusable, so the back key still reaches the activity, where exitApp closes the
        // menu.
        popMenu.setFocusable(false);
        RelativeLayout modificationBtn = (RelativeLayout) managerMenu.findViewById(R.id.me_info_btn);
        modificationBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row first dismisses the menu and clears popMenu, so the next toggle tap
                // opens a fresh menu.
                if (popMenu!=null && popMenu.isShowing()){
                    popMenu.dismiss();//删除
                    popMenu=null;
                }
                Intent intent = new Intent();
                intent.setClass(getmContext(), UserInfoActivity.class);
                startActivity(intent);

            }
        });
        // This row opens LoginActivity.
        RelativeLayout qhBtn = (RelativeLayout) managerMenu.findViewById(R.id.me_user_btn);
        qhBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popMenu!=null && popMenu.isShowing()){
                    popMenu.dismiss();//删除
                    popMenu=null;
                }

                Intent intent = new Intent();
                intent.setClass(getmContext(), LoginActivity.class);
                startActivity(intent);
            }
        });
        RelativeLayout exitBtn = (RelativeLayout) managerMenu.findViewById(R.id.me_exit_btn);
        exitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popMenu!=null && popMenu.isShowing()){
                    popMenu.dismiss();//删除
                    popMenu=null;
                }
                // Logging out is handed to the page at index 2, and only when that page is a
                // MeFragment.
                if (mainFragmentAdapter.getItem(2) instanceof MeFragment) {
                    ((MeFragment) mainFragmentAdapter.getItem(2)).exitDialog();
                }

            }
        });
    }

    @Override
    protected void initData() {
        getAppInfo();
        getTipsInfo();
        // The avatar jumps to page 2 unless other code has recorded an open popup through
        // showingPop.
        titleLayout.getHeadImgLL().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View button) {
                if (MainActivity.this.popupWindow == null) {
                    viewPager.setCurrentItem(2);
                }
            }
        });
    }

    private void getTipsInfo() {
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        Object tipsVer = SharedPrefUtils.getInstance().getTipsVer();
        // Sends the last stored tips version, or 0 when none has been saved.
        params.addBodyParameter("ver", tipsVer == null ? 0 : tipsVer);
        String url = UrlApi.getUrl(this, R.string.remote_hx_tips__url);
        RequestCallBack<String> callBack = new OCRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                LogUtils.e("-get Tips info--" + responseInfo.result);
                TipsApi api = gson.fromJson(responseInfo.result, TipsApi.class);
                // When ret is true, the new version is stored before AboutAppActivity opens with
                // the whole TipsApi as its tips extra and a zoom-in transition.
                if (api.isRet()) {
                    SharedPrefUtils.getInstance().putTipsVer(api.getVer());
                    Intent intent = new Intent();
                    intent.setClass(getmContext(), AboutAppActivity.class);
                    intent.putExtra("tips", api);
                    startActivity(intent);
                    overridePendingTransition(R.anim.w_zoom_top_in, 0);
                }
            }

            @Override
            public void onFailure(WHttpException e, String s) {

            }
        };
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, callBack);
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // getIntent keeps returning the intent that launched the activity unless setIntent
        // replaces it; onNewIntent checks its own argument instead.
        if(getIntent().getBooleanExtra("RESTART_APP",false)){
            protectApplication();
        }else{
            String className = "com.eltevio.seldefen.service.AppNotficationBindService";
            if (!AppNotficationBindService.isServiceRunning(this,className)){
                bindService();
            }
            LogUtils.d("MainActivity-onRestart");
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
        LogUtils.d("MainActivity-onPause");
    }

    /**
     * The service is unbound whenever the activity is no longer visible. onRestart and
     * onNewIntent bind it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        String className = "com.eltevio.seldefen.service.AppNotficationBindService";
        if(AppNotficationBindService.isServiceRunning(this,className)){
            unBindService();
            LogUtils.d("AppNotficationService停止服务");
        }
    }

    public void onEventMainThread(ShowTitleLayoutEvent event) {
        // Acts only when the requested state differs from the bar's current visibility, so
        // repeated events do not replay the animation.
        if (event.isShow && titleLayout.getVisibility() != View.VISIBLE) {
            showTopAndBottom(true);
        } else if (!event.isShow && titleLayout.getVisibility() == View.VISIBLE){
            showTopAndBottom(false);
        }

    }

    /**
     * Lets other code record whether a popup is open; initData's avatar click reads popupWindow,
     * and isShowingPop is only stored.
     */
    public void showingPop(boolean isShowing,PopupWindow popWindow) {
        this.isShowingPop = isShowing;
        this.popupWindow = popWindow;
    }

    /**
     * Starts the zoom animation on the title bar and then sets its final visibility; hiding ends
     * in GONE, so the bar no longer takes layout space.
     */
    private void showTopAndBottom(boolean isShow) {
        if (isShow) {
            Animation animation = AnimationUtils.loadAnimation(getmContext(), R.anim.w_zoom_top_in);
            titleLayout.startAnimation(animation);
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            Animation animation = AnimationUtils.loadAnimation(getmContext(), R.anim.w_zoom_top_out);
            titleLayout.startAnimation(animation);
            titleLayout.setVisibility(View.INVISIBLE);
            titleLayout.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(LoginStatusEvent statusEvent){
        // On each LoginStatusEvent the avatar and menu button are redrawn from SharedPrefUtils,
        // and the stored udid becomes the JPush alias with no tags.
        getUdid();
        getHeadImg();
        showRightTopBtn();
        LogUtils.e("登录或注册成功之后 更新头像-------------UID:" + SharedPrefUtils.getInstance().getsUdid());
        JPushInterface.setAliasAndTags(getmContext(),SharedPrefUtils.getInstance().getsUdid(),null,null);

    }

    private void getHeadImg() {
        String imgId = SharedPrefUtils.getInstance().getUserImgId();
        // An empty id or "0" shows default_head; any other id is turned into the cut-image URL and
        // loaded into the title's avatar view by BitmapUtils.
        if (!TextUtils.isEmpty(imgId) && !imgId.equals("0")) {
            String imgUrl = UrlApi.getImgUrl(getmContext(), R.string.comm_cut_img_url, imgId);
            BitmapUtils bitmapUtils = new BitmapUtils(getmContext());
            bitmapUtils.display(titleLayout.getCi(), imgUrl);
        } else {
            titleLayout.getCi().setImageDrawable(getResources().getDrawable(R.drawable.default_head));
        }
    }

    private void showRightTopBtn() {
        String userName = SharedPrefUtils.getInstance().getUserName();
        // Any non-empty stored user name shows the menu button; null or empty hides it.
        if(userName != null && userName.length() > 0){
            titleLayout.getRightExpandLL().setVisibility(View.VISIBLE);
        }else{
            titleLayout.getRightExpandLL().setVisibility(View.GONE);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call in onCreate; unBindService below does nothing if onStop
        // already unbound.
        EventBus.getDefault().unregister(this);
        String className = "com.eltevio.seldefen.service.AppNotficationBindService";
        if(AppNotficationBindService.isServiceRunning(this,className)){
            unBindService();
        }
        LogUtils.d("MainActivity-onDestroy");
    }

    @Override
    public void onBackPressed() {
        exitApp();
    }
    /**
     * If the menu is showing, back only closes it; otherwise two presses within 1500 ms finish the
     * activity. A press at 10000 ms shows the toast and stores 10000; a press at 11200 ms is 1200
     * ms later and finishes, while one at 11600 ms is 1600 ms later and shows the toast again.
     */
    private void exitApp(){
        //简单二次确认退出
        if (popMenu!=null && popMenu.isShowing()){
            popMenu.dismiss();//删除
            popMenu=null;
        }else{
            if ((System.currentTimeMillis() - exitTime) > 1500) {
                Toast.makeText(getmContext(), "再按一次退出", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
        }
    }

    private void bindService(){
        LogUtils.d("[StartOrder] MainActivity: bindService");
        Intent intent = new Intent(this, AppNotficationBindService.class);
        // isBind is false when the system could not bind, so unBindService then skips
        // unbindService.
        isBind = bindService(intent, conn, Context.BIND_AUTO_CREATE);//第三个参数标识绑定后自动创建service
    }
    private void unBindService(){
        if(isBind){
            unbindService(conn);//解绑
            isBind = false;
        }
    }
    /**
     * Once connected, the binder is cast to the service's MyBinder to reach the
     * AppNotficationBindService instance and call MyMethod on it; the cast requires the service to
     * return a MyBinder.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.e("MainActivity-Tag ----  onServiceDisconnected()");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            LogUtils.i("MainActivity-Tag ---- onServiceConnected()");
            AppNotficationBindService.MyBinder binder = (AppNotficationBindService.MyBinder)service;
            AppNotficationBindService bindService = binder.getService1();
            bindService.MyMethod();

        }
    };
}
