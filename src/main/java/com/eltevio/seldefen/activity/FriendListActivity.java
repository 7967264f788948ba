/*
 * Shows a three-page social screen in a ViewPager: page 0 lists private-message conversations,
 * page 1 an address book of friends split into three groups, and page 2 nearby users. Each list is
 * filled by a POST request whose callback parses the JSON reply into entity lists held in fields,
 * then posts a message to the shared handler, which creates or updates the matching adapter.
 * initViews fixes the order: session values are read first so every request carries uid and s_id,
 * the first message and group requests are sent, the cursor offset is measured, and only then are
 * the views and the page listener built. The message and nearby pages page through results with
 * the begin and begin2 counters, while the address book is fetched again in full each time its
 * page is selected. On resume a background service is started and a receiver for friend-request
 * broadcasts is registered, and on pause both are torn down.
 */
package com.eltevio.seldefen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.ChartUserAdapter;
import com.eltevio.seldefen.adapter.GroupFriendAdapter;
import com.eltevio.seldefen.adapter.MyPagerAdapter;
import com.eltevio.seldefen.adapter.NearUserAdapter;
import com.eltevio.seldefen.entity.ChartUser;
import com.eltevio.seldefen.entity.FriendInfo;
import com.eltevio.seldefen.entity.GroupFriend;
import com.eltevio.seldefen.entity.NearUser;
import com.eltevio.seldefen.service.FriendService;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.FriendListView;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WHttpUtils;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the three tab titles can share one onClick that maps each tab id
 * to its pager page.
 */
public class FriendListActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Handler message codes: UploadingChart updates the message list, UploadingBook rebuilds the
     * address book and UploadingNear updates the nearby list; the values only need to differ from
     * each other.
     */
    private static final int UploadingChart = 111;
    private static final int UploadingBook = 222;
    private static final int UploadingNear = 333;
    /**
     * Page indices inside mPager, in the order the views are added to mListViews in initUI.
     */
    private static final int PAGE1 = 0;
    private static final int PAGE2 = 1;
    private static final int PAGE3 = 2;

    private CustomTitleLayout titleLayout;
    private LinearLayout requestLayout;//好友请求
    private TextView chartTextView, addrBookTextView, nearTextView, requestNum;

    private RelativeLayout nearUserLoading, chartLoading;

    private ImageView cursor;// 动画图片
    private int bmpW;// 动画图片宽度
    private int offset = 0;// 动画图片偏移量
    private FriendListView myListView;
    private XListView chartListView, mGroupListView;
    private List<View> mListViews;
    private int currentIndex = PAGE2;// 当前页卡编号

    private ViewPager mPager;
    private String uid = null;
    private String sessionId = null;
    private String userName = null;
    /**
     * An index into this array is also the group id stored on each FriendInfo: 0 comes from the
     * good-friends request, 1 from the net-friends request and 2 from the unknown-friends request,
     * and initListViewData buckets entries by that index.
     */
    private String[] groupName = {"朋友", "网友", "陌生人"};
    private ChartUserAdapter chartUserAdapter;
    private NearUserAdapter nearUserAdapter;
    private GroupFriendAdapter groupFriendAdapter;
    /**
     * Replaced by initListViewData on every rebuild; GroupFriendAdapter is handed this list, so
     * the UploadingBook case builds a new adapter after each rebuild.
     */
    private List<GroupFriend> group;
    /**
     * Flat list of every FriendInfo parsed from the three group requests; recreated empty by each
     * initGroupData call and appended to by the response callbacks.
     */
    private List<FriendInfo> list;
    /**
     * Page number for the message list; the request sends begin * len as the row offset, so begin
     * 2 with len 20 asks from row 40.
     */
    private int begin = 0;
    private int len = 20;
    /**
     * Same paging pair for the nearby list, sent as begin2 * len2 with len2 as the page length.
     */
    private int begin2 = 0;
    private int len2 = 20;
    private List<ChartUser> chartUsers;
    private List<NearUser> nearUsers;
    /**
     * Shared client used only by getRequest; the other requests each create their own WHttpUtils.
     */
    private WHttpUtils httpUtils;
    /**
     * Public static reference to the most recently initialised instance, set in initViews.
     */
    public static FriendListActivity friendListActivity;
    /**
     * Non-null only between registerMessageReceiver and onPause; onPause checks it so the receiver
     * is unregistered only while registered.
     */
    public MessageReceiver mMessageReceiver;
    private boolean firstChartLoad = true;
    /**
     * Guards the one automatic nearby-users load in onPageSelected; later nearby loads come only
     * from pull refresh or load-more.
     */
    private boolean firstNearLoad = true;

    //判断 用户是否登录
    public boolean login() {
        // Copies user name, uid and session id from shared preferences into the fields every
        // request uses. A null or empty user name opens LoginActivity with flag friend_page,
        // finishes this activity and returns false; otherwise it returns true.
        userName = SharedPrefUtils.getInstance().getUserName();
        uid = SharedPrefUtils.getInstance().getsUdid();
        sessionId = SharedPrefUtils.getInstance().getsId();
        Log.e("FriendListActivity", "uid:" + uid + "   username：" + userName);
        if (userName == null || userName.length() <= 0) {
            Intent intent = new Intent();
            intent.putExtra("flag", "friend_page");
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            this.finish();
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_chart);
    }

    /**
     * The calls run in a set order: login fills uid and sessionId before any request body is
     * built, initGroupData assigns group before initUI hands it to the first GroupFriendAdapter,
     * and initImageView sets offset and bmpW before initUI constructs the page listener that reads
     * them. The first message and group requests are sent before initUI assigns the list and
     * loading views that their callbacks update.
     */
    @Override
    protected void initViews() {
        friendListActivity = this;
        httpUtils = new WHttpUtils();
        login();
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("聊天");
        titleLayout.setRightBtnDrawable(R.drawable.add_btn);
        titleLayout.getRightBtn().setHeight(19);
        titleLayout.getRightBtn().setWidth(22);
        titleLayout.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFriendOnClick(view);
            }
        });
        initChartData();
        initGroupData();
        initImageView();
        initUI();
    }




    /**
     * Opens AddFriendActivity; wired to the title bar's right button in initViews.
     */
    public void addFriendOnClick(View view) {
        //点击添加好友的中间界面
        Intent intent = new Intent();
        intent.setClass(this, AddFriendActivity.class);
        startActivity(intent);
    }

    /**
     * Starts three POST requests, one per group. Group 0 goes to getFriendInfo, which parses the
     * full contact fields, and groups 1 and 2 go to getNetUnkown, which parses only uid, time,
     * name and tx_id.
     */
    private void initGroupData() {
        list = new ArrayList<>();
        // Uses the field i declared below as its counter, so after this loop the field holds 3.
        for (i = 0; i < groupName.length; i++) {
            String url = null;
            WHttpUtils utils = new WHttpUtils();
            // The body is the same for all three groups: the user's uid doubles as s_udid, and
            // begin 0 with len 100 asks for the first hundred entries.
            WRequestParams params = new WRequestParams();
            SharedPrefUtils sharedPrefUtils = SharedPrefUtils.getInstance();
            //s_id是Session认证（登录成功后会存储在本地）
            params.addBodyParameter("uid", uid, "begin", 0, "len", 100, "s_id", sessionId, "s_udid", uid);
            if (i == 0) {
                //朋友
                url = UrlApi.getUrl(this, R.string.sns_good_friends);
                getFriendInfo(i, url, params);
            } else if (i == 1) {
                //网友
                url = UrlApi.getUrl(this, R.string.sns_net_friends);
                getNetUnkown(i, url, params);
            } else {
                //生人
                url = UrlApi.getUrl(this, R.string.sns_unkown_friends);
                getNetUnkown(i, url, params);
            }
        }
        // The replies are asynchronous, so list is still empty here and this gives group three
        // empty buckets for the first adapter; each reply later appends to list and triggers a
        // rebuild through UploadingBook.
        initListViewData(list);
    }

    /**
     * Loop counter shared by initGroupData; the callbacks use their own groupId and a local i
     * instead.
     */
    int i = 0;

    /**
     * Posts the request, and on a reply whose ret is true turns each element of the list array
     * into a FriendInfo tagged with groupId, appends it to the shared list and posts
     * UploadingBook. A failure is only logged. Any missing key throws JSONException, which is
     * caught and printed: entries parsed before it stay in list, but no UploadingBook is posted
     * for that reply.
     */
    public void getFriendInfo(final int groupId, String url, WRequestParams params) {
        WHttpUtils utils = new WHttpUtils();
        OCHttpUtils ocHttpUtils = new OCHttpUtils();

        utils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(WHttpException error, String msg) {
                Log.e("请求失败", "请求失败：" + error.getMessage() + " \n " + msg);
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                if (groupId == 0) {
                    LogUtils.e("朋友信息列表：" + response.result);
                } else if (groupId == 1) {
                    LogUtils.e("好友信息列表：" + response.result);
                } else if (groupId == 2) {
                    LogUtils.e("陌生人信息列表：" + response.result);
                }
                try {
                    JSONObject json = new JSONObject(response.result);
                    // json cannot be null once the constructor has returned, so ret decides; ret
                    // false leaves list untouched and posts nothing.
                    if (json != null && json.getBoolean("ret")) {
                        // getString returns the list value as text, which new JSONArray then
                        // parses again into an array.
                        JSONArray jsonArray = new JSONArray(json.getString("list"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            FriendInfo friendInfo = new FriendInfo();
                            friendInfo.setUid(jsonObject.getString("uid"));
                            friendInfo.setPhone(jsonObject.getString("phone"));
                            friendInfo.setTime(jsonObject.getLong("time"));
                            friendInfo.setDesc(jsonObject.getString("desc"));
                            friendInfo.setNick(jsonObject.getString("nick"));
                            friendInfo.setEmail(jsonObject.getString("email"));
                            friendInfo.setHome_addr(jsonObject.getString("home_addr"));
                            friendInfo.setName(jsonObject.getString("name"));
                            friendInfo.setShort_num(jsonObject.getString("short_num"));
                            friendInfo.setQq(jsonObject.getString("qq"));
                            friendInfo.setTx_id(jsonObject.getString("tx_id"));
                            friendInfo.setGroup(groupId);
                            Log.e("信息", friendInfo.getUid() + "\n" + friendInfo.getNick());
                            list.add(friendInfo);
                        }
                        // Posted once per successful reply, so the three group replies cause up to
                        // three rebuilds of the address book.
                        handler.sendMessage(handler.obtainMessage(UploadingBook));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Same flow as getFriendInfo, used for groups 1 and 2, but only uid, time, name and tx_id are
     * read, so the other FriendInfo fields keep whatever the FriendInfo constructor leaves in
     * them.
     */
    public void getNetUnkown(final int groupId, String url, WRequestParams params) {
        WHttpUtils utils = new WHttpUtils();


        utils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(WHttpException error, String msg) {
                LogUtils.e("请求失败：" + error.getMessage() + " \n " + msg);
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {

                if (groupId == 0) {
                    LogUtils.e("朋友信息列表：" + response.result);
                } else if (groupId == 1) {
                    LogUtils.e("好友信息列表：" + response.result);
                } else if (groupId == 2) {
                    LogUtils.e("陌生人信息列表：" + response.result);
                }
                try {
                    JSONObject json = new JSONObject(response.result);
                    if (json != null && json.getBoolean("ret")) {
                        JSONArray jsonArray = new JSONArray(json.getString("list"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            FriendInfo friendInfo = new FriendInfo();
                            friendInfo.setUid(jsonObject.getString("uid"));
                            friendInfo.setTime(jsonObject.getLong("time"));
                            friendInfo.setName(jsonObject.getString("name"));
                            friendInfo.setTx_id(jsonObject.getString("tx_id"));
                            friendInfo.setGroup(groupId);
                            Log.e("信息", friendInfo.getUid() + "\n" + friendInfo.getNick());
                            list.add(friendInfo);
                        }
                        handler.sendMessage(handler.obtainMessage(UploadingBook));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Built with the no-argument constructor while the activity is created, so it is bound to the
     * main thread's looper and its cases may touch views and adapters. Each case reads the field
     * the matching callback has just filled.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UploadingChart:
                    // A null adapter means the first load or a pull refresh, since onRefresh nulls
                    // it, so the received page becomes the whole list; otherwise the page is
                    // appended for load-more.
                    if (chartUserAdapter == null) {
                        chartUserAdapter = new ChartUserAdapter(FriendListActivity.this, chartUsers);
                        chartListView.setAdapter(chartUserAdapter);
                    } else {
                        chartUserAdapter.addData(chartUsers);
                        chartUserAdapter.notifyDataSetChanged();
                    }
                    break;
                case UploadingBook:
                    Log.e("UploadingUI", "UploadingUI" + String.valueOf(list));
                    //网络数据解析完毕并通过handler发送消息后才会执行到这里
                    initListViewData(list);
                    // A new adapter is built over the rebuilt group list instead of notifying the
                    // old one, because initListViewData has replaced group with a new list object.
                    groupFriendAdapter = null;
                    groupFriendAdapter = new GroupFriendAdapter(FriendListActivity.this, group);
                    myListView.setAdapter(groupFriendAdapter);
                    groupFriendAdapter.notifyDataSetChanged();
                    break;
                case UploadingNear:
                    // Same first-load-or-append rule as the message list; onRefresh of the nearby
                    // list nulls nearUserAdapter to start over.
                    if (nearUserAdapter == null) {
                        nearUserAdapter = new NearUserAdapter(FriendListActivity.this, nearUsers);
                        mGroupListView.setAdapter(nearUserAdapter);
                    } else {
                        nearUserAdapter.addAdata(nearUsers);
                        nearUserAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }

        ;
    };


    /**
     * Requests one page of private-message conversations starting at row begin * len, with the
     * page length sent as plen. On success the page replaces chartUsers, the paging state is
     * updated and UploadingChart is posted; on failure the loader is hidden, refresh and load-more
     * stop, load-more is disabled and an error text is shown.
     */
    private void initChartData() {
        chartUsers = new ArrayList<>();
        String url = UrlApi.getUrl(this, R.string.sns_user_msgs);
        WHttpUtils httpUtils = new WHttpUtils();
        WRequestParams params = new WRequestParams();
        // The first call comes from initViews with begin 0, so the offset sent is 0.
        params.addBodyParameter("uid", uid, "s_id", sessionId, "s_udid", uid, "begin", begin * len, "plen", len);

        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(WHttpException error, String msg) {
                LogUtils.e("私信列表失败:" + msg);
                chartListView.stopRefresh();
                chartListView.stopLoadMore();
                chartListView.setPullLoadEnable(false);
                chartLoading.setVisibility(View.GONE);
                chartListView.setDataError("加载数据失败，原因：" + msg);
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                LogUtils.e("json\n" + response.result);
                chartLoading.setVisibility(View.GONE);
                JSONObject json = null;
                boolean result = true;
                int size = 0;
                // chartUsers is set to null here and replaced with a new list only when ret is
                // true; the handler reads whatever it holds when UploadingChart arrives.
                chartUsers = null;
                try {
                    json = new JSONObject(response.result);
                    if (json != null && json.getBoolean("ret")) {
                        // Unlike the group requests, list is read directly as an array, and size
                        // counts the rows received.
                        JSONArray jsonArray = json.getJSONArray("list");
                        size = jsonArray.length();
                        chartUsers = new ArrayList<ChartUser>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ChartUser chartUser = new ChartUser();
                            chartUser.setUid(jsonObject.getString("uid"));
                            chartUser.setTime(jsonObject.getLong("time"));
                            chartUser.setXkind(jsonObject.getString("xkind"));
                            chartUser.setName(jsonObject.getString("name"));
                            chartUser.setXlen(jsonObject.getLong("xlen"));
                            chartUser.setFrom_uid(jsonObject.getString("from_uid"));
                            chartUser.setTx_id(jsonObject.getString("tx_id"));
                            chartUser.setXid(jsonObject.getInt("xid"));
                            chartUser.setMsg_id(jsonObject.getInt("msg_id"));
                            chartUser.setMsg_new(jsonObject.getInt("msg_new"));
                            chartUser.setMsg(jsonObject.getString("msg"));
                            chartUsers.add(chartUser);
                        }
                        // A full page means more rows may follow: with len 20, a reply of 20 rows
                        // moves begin from 0 to 1 so the next load-more asks from row 20, while a
                        // reply of 13 rows disables load-more. result is always true here.
                        if (result && size == len) {
                            begin++;
                            chartListView.setPullLoadEnable(false);
                            chartListView.setPullLoadEnable(true);
                        } else {
                            chartListView.setPullLoadEnable(false);
                            chartListView.stopLoadMore();
                        }

                    } else {

                        // With ret false the list stops loading more and shows an empty error
                        // text.
                        chartListView.setPullLoadEnable(false);
                        chartListView.stopLoadMore();
                        chartListView.setDataError("");
                    }
                    // Runs for both ret branches; a JSONException skips both this and the handler
                    // message.
                    chartListView.stopRefresh();
                    handler.sendMessage(handler.obtainMessage(UploadingChart));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Buckets the flat list into one GroupFriend per entry of groupName by matching getGroup to
     * the index; entries tagged 0, 2, 2 give groups of sizes 1, 0 and 2. Entries with a group
     * outside 0 to 2 are left out. Replaces the field group each time and touches no adapter.
     */
    private void initListViewData(List<FriendInfo> list) {
        group = new ArrayList<GroupFriend>();
        GroupFriend groupInfo;

        for (int i = 0; i < groupName.length; i++) {
            List<FriendInfo> list2 = new ArrayList<FriendInfo>();
            groupInfo = new GroupFriend(groupName[i], list2);
            for (FriendInfo friendInfo : list) {
                if (friendInfo.getGroup() == i) {
                    list2.add(friendInfo);
                }
            }
            group.add(groupInfo);
        }
    }

    /**
     * Same paging scheme as initChartData using begin2 and len2, with the stored longitude,
     * latitude and address and the app kind string from resources added to the body.
     */
    private void initNearUserData() {
        nearUsers = new ArrayList<NearUser>();
        String url = UrlApi.getUrl(this, R.string.nearby_users);
        String gps_lng = SharedPrefUtils.getInstance().getLongitude();
        String gps_lat = SharedPrefUtils.getInstance().getLatitude();
        String addr = SharedPrefUtils.getInstance().getAddress();
        WHttpUtils httpUtils = new WHttpUtils();
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("uid", uid, "s_id", sessionId, "s_udid", uid, "gps_lng", gps_lng, "gps_lat", gps_lat,
                "loc_addr", addr, "begin", begin2 * len2, "plen", len2, "app_kind", getString(R.string.ibg_kind));
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(WHttpException error, String msg) {
                LogUtils.e("加载失败，原因：" + msg);
                nearUserLoading.setVisibility(View.GONE);
                mGroupListView.stopRefresh();
                mGroupListView.stopLoadMore();
                mGroupListView.setPullLoadEnable(false);
                mGroupListView.setDataError("加载失败，原因：" + msg);
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                LogUtils.e("json\n" + response.result);
                nearUserLoading.setVisibility(View.GONE);
                JSONObject json = null;
                boolean result = true;
                int size = 0;
                nearUsers = null;
                try {
                    json = new JSONObject(response.result);
                    if (json != null && json.getBoolean("ret")) {
                        nearUsers = new ArrayList<NearUser>();
                        // The page count comes from the reply's size field, not from the array
                        // length; load-more stays on only when it equals len2, so size 20 with
                        // len2 20 moves begin2 from 0 to 1.
                        size = json.getInt("size");
                        JSONArray jsonArray = json.getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            NearUser user = new NearUser();
                            user.setUid(jsonObject.getString("uid"));
                            user.setSave_time(jsonObject.getLong("save_time"));
                            user.setDistance(jsonObject.getInt("distance"));
                            user.setUpdate_time(jsonObject.getInt("update_time"));
                            user.setName(jsonObject.getString("name"));
                            user.setTx_id(jsonObject.getString("tx_id"));
                            user.setDynamic(jsonObject.getString("dynamic"));
                            nearUsers.add(user);
                        }
                        if (result && size == len2) {
                            begin2++;
                            mGroupListView.setPullLoadEnable(false);
                            mGroupListView.setPullLoadEnable(true);
                        } else {
                            mGroupListView.setPullLoadEnable(false);
                            mGroupListView.stopLoadMore();
                        }

                    } else {
                        mGroupListView.setPullLoadEnable(false);
                        mGroupListView.stopLoadMore();
                        // json is non-null at this point, so the reply's msg is shown; if msg is
                        // absent the JSONException skips the handler message.
                        mGroupListView.setDataError((null != json) ? json.getString("msg") : "");
                    }
                    // Both ret branches stop refresh and load-more before UploadingNear is posted.
                    mGroupListView.stopRefresh();
                    mGroupListView.stopLoadMore();
                    handler.sendMessage(handler.obtainMessage(UploadingNear));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Finds the tab titles and request banner, inflates the three page views and binds each list's
     * click and pull handlers. Pages 0 and 2 both inflate chart_tab3, so their loading_data and
     * tab3_listView views are looked up inside each inflated view rather than through the
     * activity.
     */
    private void initUI() {
        requestLayout = (LinearLayout) findViewById(R.id.friend_request_list);
        // The request banner stays hidden until getRequest reports pending requests.
        requestLayout.setVisibility(View.GONE);
        requestLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("查看好友请求列表", "查看好友请求列表");
                Intent intent = new Intent();
                intent.setClass(FriendListActivity.this, FriendRequestListActivity.class);
                startActivity(intent);
            }
        });
        requestNum = (TextView) findViewById(R.id.friend_list_size);
        requestNum.setText("");
        chartTextView = (TextView) findViewById(R.id.chart_tab1);
        // All three tab titles share this activity's onClick, which switches the pager page.
        chartTextView.setOnClickListener(this);
        addrBookTextView = (TextView) findViewById(R.id.chart_tab2);
        addrBookTextView.setOnClickListener(this);
        nearTextView = (TextView) findViewById(R.id.chart_tab3);
        nearTextView.setOnClickListener(this);
        //设置一开始默认图标
        chartTextView.setTextColor(getResources().getColor(R.color.friend_tab_title));
        addrBookTextView.setTextColor(getResources().getColor(R.color.black));
        nearTextView.setTextColor(getResources().getColor(R.color.black));
        //动画图片
        cursor = (ImageView) findViewById(R.id.tab2_bg);
        mPager = (ViewPager) findViewById(R.id.viewPager);
        mListViews = new ArrayList<View>();
        LayoutInflater mInflater = LayoutInflater.from(this);
        //聊天界面 相当于tab3
        View view1 = mInflater.inflate(R.layout.chart_tab3, null);
        chartLoading = (RelativeLayout) view1.findViewById(R.id.loading_data);
        chartLoading.setVisibility(View.VISIBLE);
        //通讯录列表
        View view2 = mInflater.inflate(R.layout.chart_tab2, null);
        //附近列表
        View view3 = mInflater.inflate(R.layout.chart_tab3, null);
        nearUserLoading = (RelativeLayout) view3.findViewById(R.id.loading_data);
        nearUserLoading.setVisibility(View.VISIBLE);
        // The add order defines the page indices: view1 is page 0, view2 page 1 and view3 page 2,
        // matching the tab ids handled in onClick.
        mListViews.add(view1);
        mListViews.add(view2);
        mListViews.add(view3);
        mPager.setAdapter(new MyPagerAdapter(mListViews));
        // The listener is built here, after initImageView, so its one field is computed from the
        // measured offset and bmpW.
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
        //设置一开始默认显示的列表
        mPager.setCurrentItem(PAGE1);
        //聊天界面
        chartListView = (XListView) view1.findViewById(R.id.tab3_listView);
        chartListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row view's tag is cast to ChartUser, so this relies on the adapter storing
                // each row's ChartUser as its tag; uid, name and tx_id are passed on to
                // FriendNewMsgActivity.
                ChartUser chartUser = (ChartUser) view.getTag();
                Intent intent = new Intent();
                intent.putExtra("uid", chartUser.getUid());
                intent.putExtra("name", chartUser.getName());
                intent.putExtra("tx_id", chartUser.getTx_id());
                intent.setClass(FriendListActivity.this, FriendNewMsgActivity.class);
                startActivity(intent);
            }
        });
        //禁用上拉加载更多
        chartListView.setPullLoadEnable(false);
        // Refresh nulls the adapter and resets begin so the next UploadingChart builds a new
        // adapter from the first page; load-more keeps both, so the next page is appended to the
        // existing adapter.
        chartListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                //这里应该下拉刷新
                chartUserAdapter = null;
                begin = 0;
                initChartData();
            }

            @Override
            public void onLoadMore() {
                //这里应该加载更多
                initChartData();
            }
        });

        //通讯录列表
        myListView = (FriendListView) view2.findViewById(R.id.tab2_listView);
        // group already exists here because initGroupData ran earlier in initViews.
        groupFriendAdapter = new GroupFriendAdapter(this, group);

        myListView.setAdapter(groupFriendAdapter);

        myListView.setGroupIndicator(null);
        myListView.setDivider(null);
        myListView.setFocusable(true);

        //附近列表
        mGroupListView = (XListView) view3.findViewById(R.id.tab3_listView);
        mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same tag rule as the message list; the NearUser is also passed whole as the user
                // extra, which putExtra only accepts for a Serializable or Parcelable type.
                NearUser user = (NearUser) view.getTag();
                Intent intent = new Intent();
                intent.setClass(getmContext(), PersonalMainActivity.class);
                intent.putExtra("user_id", user.getUid());
                intent.putExtra("user", user);
                startActivity(intent);
            }
        });
        //禁用上拉加载更多
        mGroupListView.setPullLoadEnable(false);
        // Mirrors the message list: refresh clears nearUserAdapter and begin2 before reloading,
        // and load-more requests the next page at begin2 * len2.
        mGroupListView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                nearUserAdapter = null;
                begin2 = 0;
                initNearUserData();
            }

            @Override
            public void onLoadMore() {
                initNearUserData();
            }
        });
    }

    /**
     * 检查是否有好友请求列表
     */
    public void getRequest() {
        // Asks for the first 20 pending friend requests through the shared httpUtils. A ret of
        // true shows the banner with the reply's size in its text, so size 3 gives 您有3个好友请求, and
        // ret false hides it. Called by MessageReceiver whenever the friend-request broadcast
        // arrives.
        String url = UrlApi.getUrl(this, R.string.get_mkf_reqs);
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("uid", uid, "s_id", sessionId, "s_udid", uid, "begin", 0, "len", 20);
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("好友请求列表是否成功？？？", responseInfo.result + "");
                JSONObject json;
                try {
                    json = new JSONObject(responseInfo.result);
                    if (null != json && json.getBoolean("ret")) {
                        requestLayout.setVisibility(View.VISIBLE);
                        requestNum.setText("您有" + json.getInt("size") + "个好友请求");
                    } else {
                        requestLayout.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(WHttpException e, String s) {
                Log.e("好友请求列表失败", "好友请求列表失败，原因：" + s);
            }
        });
    }

    // 初始化动画
    private void initImageView() {
        // Centres the tab cursor inside the first third of the screen. With a 1080-pixel screen
        // and a 120-pixel topbar_select bitmap, screenW / 3 is 360 and the offset is (360 - 120) /
        // 2 = 120, so the cursor is drawn from x = 120. Integer division drops remainders, and a
        // bitmap wider than a third of the screen gives a negative offset.
        cursor = (ImageView) findViewById(R.id.tab2_bg);
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.topbar_select).getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        offset = ((screenW / 3) - bmpW) / 2;// 计算偏移量
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        cursor.setImageMatrix(matrix);// 设置动画初始位置
    }

    @Override
    public void onClick(View v) {
        // Maps each tab title id to its page; when the page changes, ViewPager calls
        // onPageSelected, which recolours the titles, moves the cursor and starts the page's
        // loads.
        switch (v.getId()) {
            case R.id.chart_tab1:
                mPager.setCurrentItem(0);
                break;
            case R.id.chart_tab2:
                mPager.setCurrentItem(1);
                break;
            case R.id.chart_tab3:
                mPager.setCurrentItem(2);
                break;
        }
    }

    /**
     * Stops FriendService if it is still running, as onPause also does, before the base class
     * cleanup.
     */
    protected void onDestroy() {
        //判断服务是否运行 方法 isServiceRunning(Context,service name)
        if (FriendService.isServiceRunning(getmContext(), "com.eltevio.seldefen.service.FriendService")) {
            Intent friendDervice = new Intent(getmContext(), FriendService.class);
            stopService(friendDervice);
            Log.e("FriendListActivity-TAG", "关闭服务");
        }
        this.finish();
        super.onDestroy();
    }

    /**
     * Registered in registerMessageReceiver for the com.mkf.reqs action; each such broadcast
     * refreshes the friend-request banner.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.mkf.reqs")) {
                // 收到此消息就刷新
                getRequest();
            }
        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Distance between two tab slots, the offset on both sides plus the bitmap width: 120 * 2
         * + 120 = 360 with the numbers from initImageView. Computed once when the listener is
         * constructed.
         */
        int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量

        @Override
        public void onPageSelected(int arg0) {
            // Each animation starts at a translation of one, the middle tab, and ends at 0, one or
            // 2 * one for pages 0, 1 and 2.
            Animation animation = null;
            switch (arg0) {
                case 0:
                    animation = new TranslateAnimation(one, 0, 0, 0);
                    chartTextView.setTextColor(getResources().getColor(R.color.friend_tab_title));
                    addrBookTextView.setTextColor(getResources().getColor(R.color.black));
                    nearTextView.setTextColor(getResources().getColor(R.color.black));
                    break;
                case 1:
                    animation = new TranslateAnimation(one, one, 0, 0);
                    // Every visit to page 1 fetches all three groups again and recreates list, so
                    // the address book is rebuilt rather than appended to.
                    initGroupData();
                    chartTextView.setTextColor(getResources().getColor(R.color.black));
                    addrBookTextView.setTextColor(getResources().getColor(R.color.friend_tab_title));
                    nearTextView.setTextColor(getResources().getColor(R.color.black));
                    break;
                case 2:
                    animation = new TranslateAnimation(one, one * 2, 0, 0);
                    // Nearby users load automatically only on the first visit to page 2; the flag
                    // stays false afterwards.
                    if (firstNearLoad) {
                        initNearUserData();
                        firstNearLoad = !firstNearLoad;
                    }
                    chartTextView.setTextColor(getResources().getColor(R.color.black));
                    addrBookTextView.setTextColor(getResources().getColor(R.color.black));
                    nearTextView.setTextColor(getResources().getColor(R.color.friend_tab_title));
                    break;
            }
            currentIndex = arg0;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            // Together with setFillAfter, the cursor slides for 300 ms and then remains at the end
            // point of the translation.
            animation.setDuration(300);
            cursor.startAnimation(animation);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }

    /**
     * Left empty; all loading is started from initViews and the page listener.
     */
    @Override
    protected void initData() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is unregistered and the field nulled so that a second pause without a
        // resume in between does not unregister it again; the service is then stopped so the next
        // onResume finds it stopped and starts it and the receiver afresh.
        if (mMessageReceiver != null) {
            unregisterReceiver(mMessageReceiver);
            mMessageReceiver = null;
        }
        if (FriendService.isServiceRunning(getmContext(), "com.eltevio.seldefen.service.FriendService")) {
            Intent friendDervice = new Intent(getmContext(), FriendService.class);
            stopService(friendDervice);
            Log.e("FriendListActivity-TAG", "关闭服务");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is started and the receiver registered only when the service is not already
        // running. onPause stops both, so each resume after a pause goes through here again.
        if (!FriendService.isServiceRunning(getmContext(), "com.eltevio.seldefen.service.FriendService")) {

            Intent friendDervice = new Intent(getmContext(), FriendService.class);
            startService(friendDervice);
            registerMessageReceiver();
            Log.e("FriendListActivity-TAG", "服务启动成功");
        }
    }

    /**
     * Creates a new receiver on each call and stores it in mMessageReceiver, where onPause finds
     * it to unregister.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mkf.reqs");
        registerReceiver(mMessageReceiver, filter);
    }

}
