/*
 * Shows the personal tab: a header that follows the login state, plus rows for liked items,
 * history, logout, cache clearing, feedback and an update check. onCreate builds the image loader
 * and subscribes to EventBus and a broadcast receiver, and onDestroy releases both. onCreateView
 * inflates the layout, wires the rows in initViews and starts the update request. initData redraws
 * the header from AppContext's login state. It runs on every onResume, after a confirmed logout
 * and on a LOGIN_SUCCESS event, so coming back from the login or profile screens refreshes it.
 */
package com.seldefen.app.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldefen.app.AppConfig;
import com.seldefen.app.AppContext;
import com.seldefen.app.api.ApiClient;
import com.seldefen.app.api.HttpRequestCallBack;
import com.seldefen.app.base.BasePage;
import com.seldefen.app.bean.UpdateInfo;
import com.seldefen.app.bean.User;
import com.seldefen.app.common.FileUtils;
import com.seldefen.app.common.StringUtils;
import com.seldefen.app.event.LoginStatusEvent;
import com.seldefen.app.ui.ChangeInfoActivity;
import com.seldefen.app.ui.HistoryActivity;
import com.seldefen.app.ui.LoginActivity;
import com.seldefen.app.ui.PraiseListActivity;
import com.seldefen.app.widget.MyAlertDialog;
import com.umeng.fb.FeedbackAgent;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CircleImageView;

import de.greenrobot.event.EventBus;

import selnotia.seldefen.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalPage extends BasePage {

    private LinearLayout root;
    private RelativeLayout topView;
    private LinearLayout loginTipArea;
    private ImageView rightArrow;

    private LinearLayout versionUpdateArea;
    private TextView versionUpdateTip;

    private AppContext appContext;
    private AppConfig appConfig;

    /**
     * Last logged-in user read by initData. The header click passes it to ChangeInfoActivity, and
     * it is only refreshed while someone is logged in.
     */
    private User user;
    private TextView userName;
    private CircleImageView userHeadImage;

    /**
     * Created in onCreate and shared by avatar loading in initData and by the disk-cache clearing
     * in clearCacheContent.
     */
    BitmapUtils bitmapUtils;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // appConfig is assigned only in this method. The logged-in branch of initData uses it to
        // set the name font, so this callback must have run before that branch does.
        this.appContext = (AppContext) getAppContext();
        appConfig = AppConfig.getInstance();
    }

    public MessageReceiver mMessageReceiver;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate, before the view exists, because both initData (run from onResume) and
        // the clear-cache row depend on it.
        bitmapUtils = new BitmapUtils(getmContext());


        // This subscription is what delivers LoginStatusEvent to onEventMainThread. It is paired
        // with the unregister in onDestroy.
        EventBus.getDefault().register(this);

        registerMessageReceiver();  // used for receive msg
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // root must be assigned before initViews, because setTextViewFont and every findViewById
        // there search within it.
        root = (LinearLayout) inflater.inflate(R.layout.page_personal, container,  false);

        initViews();

        // Runs on each view creation, so the update request is sent again whenever the fragment's
        // view is rebuilt.
        checkUpdate();

        return root;
    }

    private void initViews() {
        // set youyuan font
        setTextViewFont(R.id.personal_like_text);
        setTextViewFont(R.id.personal_comment_text);
        setTextViewFont(R.id.personal_history_text);
        setTextViewFont(R.id.personal_setting_text);
        setTextViewFont(R.id.personal_update_text);
        setTextViewFont(R.id.personal_update_text2);
        setTextViewFont(R.id.personal_feedback_text);
        setTextViewFont(R.id.personal_clear_cache_text);
        setTextViewFont(R.id.personal_logout_text);
        setTextViewFont(R.id.personal_top_title);
        setTextViewFont(R.id.personal_login_register_button);
        setTextViewFont(R.id.personal_login_tip);

        topView = (RelativeLayout) root.findViewById(R.id.personal_top_view);
        userName = (TextView) root.findViewById(R.id.personal_user_name);
        userHeadImage = (CircleImageView) root.findViewById(R.id.personal_head_image);

        loginTipArea = (LinearLayout) root.findViewById(R.id.personal_login_tip_area);
        rightArrow = (ImageView) root.findViewById(R.id.personal_right_arrow);

        LinearLayout likeButton = (LinearLayout) root.findViewById(R.id.personal_like_button);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The liked-items list requires an account. Logged-out users are sent to the login
                // screen instead.
                if(appContext.isLogin()) { // logined

                    Intent i = new Intent (getActivity(), PraiseListActivity.class);
                    startActivity(i);
                }
                else {
                    login();
                }
            }
        });

        LinearLayout commentButton = (LinearLayout) root.findViewById(R.id.personal_comment_button);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(appContext.isLogin()) { // logined


                }
                else {
                    login();
                }
            }
        });

        LinearLayout historyButton = (LinearLayout) root.findViewById(R.id.personal_history_button);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // History opens without any login check.
                Intent i = new Intent(getActivity(), HistoryActivity.class);
                startActivity(i);
            }
        });

        LinearLayout logoutButton = (LinearLayout) root.findViewById(R.id.personal_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                logout();
            }
        });

        versionUpdateArea = (LinearLayout) root.findViewById(R.id.personal_update_area);
        versionUpdateTip = (TextView) root.findViewById(R.id.personal_update_text2);

        TextView clearCache = (TextView) root.findViewById(R.id.personal_clear_cache_text);
        // The listener sits on the text view itself, so only taps on the text clear the cache.
        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clearCacheContent();
            }
        });

        // feedback
        LinearLayout feedbackButton = (LinearLayout) root.findViewById(R.id.personal_feedback_area);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // use umeng sdk
                FeedbackAgent agent = new FeedbackAgent(getmContext());
                // Opens the Umeng feedback screen, using a new agent created with the page's
                // context on each click.
                agent.startFeedbackActivity();
            }
        });

    }

    private void logout() {
        // The confirmation dialog appears only for a logged-in user. Otherwise a short toast
        // reports that nobody is logged in.
        if(appContext.isLogin()) { // check if logined
            MyAlertDialog dialog = MyAlertDialog.getInstance(getActivity());
            dialog.setTitle("要退出吗？");
            dialog.setBtnLisenter("确认", 1, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Every override only defers to the base class, so the logout request's
                    // outcome does not affect the local steps below.
                    HttpRequestCallBack<String> cb = new HttpRequestCallBack<String>() {

                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            super.onSuccess(responseInfo);
                        }

                        @Override
                        public void onFailure(WHttpException error, String msg) {
                            super.onFailure(error, msg);
                        }
                    };
                    ApiClient.logout(appContext, cb);
                    // the request carries the user, so the user is removed only after it is sent
                    appContext.removeUser();        // remove user
                    // Redraws the header in its logged-out state right away, without waiting for
                    // the server reply.
                    initData(false);                // update user data

                }
            });
            dialog.show();
        }
        else {
            Toast.makeText(getActivity(), "您没有登录！", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkUpdate() {

        HttpRequestCallBack<String> cb = new HttpRequestCallBack<String>() {
            @Override
            public void onFailure(WHttpException error, String msg) {
                super.onFailure(error, msg);
                // A failed request is only logged, and the update tip keeps its layout text.
                LogUtils.e("[update-test] " + msg);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);

                LogUtils.d("[update-info] " + responseInfo.result);

                try {
                    // The whole body is parsed as one JSON object. Malformed JSON is only printed
                    // and leaves the tip untouched.
                    JSONObject jsonObject = new JSONObject(responseInfo.result);

                    final UpdateInfo updateInfo = UpdateInfo.parse(jsonObject);

                    handleUpdateInfo(updateInfo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        ApiClient.getResultByUrl(getAppContext(), cb,
                "http://api.shopapp.example/v2/alpha/check", true);
    }

    private void handleUpdateInfo(final UpdateInfo updateInfo) {

        // With an update, the tip shows both versions and the row becomes clickable. For example,
        // installed 1.2 and server 1.3 give "当前版本1.2 最新版本1.3".
        if(updateInfo.isUpdate) {
            AppConfig.AppInfo appInfo = appContext.getAppInfo();

            String tipText = "";
            tipText += "当前版本" + appInfo.packageInfo.versionName;
            tipText += " ";
            tipText += "最新版本" + updateInfo.versionName;
            versionUpdateTip.setText(tipText);

            versionUpdateArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getmContext());
                    builder.setTitle(updateInfo.title);
                    builder.setMessage(updateInfo.content);
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Confirming hands the download URL to any app that handles
                                    // ACTION_VIEW for that URI. Nothing is downloaded inside this
                                    // page.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.downurl));
                                    startActivity(intent);
                                }
                            });
                    builder.setNegativeButton("取消", null);
                    builder.create().show();
                }
            });

        }
        else {
            // When no update is reported, only the text changes and no click listener is attached.
            versionUpdateTip.setText("当前已经是最新版本了！");
        }

    }

    private void setTextViewFont(int textViewId) {
        // Requires root to be inflated already. The cast assumes each id passed in belongs to a
        // TextView.
        TextView tv = (TextView) root.findViewById(textViewId);
        AppConfig.getInstance().setYouyuanFont(tv);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the header each time the page resumes, such as on return from LoginActivity or
        // ChangeInfoActivity.
        initData(true);
    }

    private void initData(boolean updateImage) {
        // Reading appContext here covers calls that arrive before setUserVisibleHint has assigned
        // it.
        this.appContext = (AppContext) getAppContext();

        if(appContext.isLogin()) {
            // already login

            loginTipArea.setVisibility(View.GONE);
            user = appContext.getLoginUser();

            userName.setText(user.getName());
            appConfig.setYouyuanFont(userName);
            userName.setVisibility(View.VISIBLE);
            userHeadImage.setVisibility(View.VISIBLE);

            // Only a value that StringUtils accepts as a URL is loaded through bitmapUtils.
            // Anything else shows the bundled default head.
            if(StringUtils.isUrl(user.getAvatarUrl())) {
                bitmapUtils.display(userHeadImage, user.getAvatarUrl());
            }
            else {
                userHeadImage.setImageResource(R.drawable.default_head);
            }

            // The header listener is replaced on every call, so a click always matches the current
            // login state.
            topView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), ChangeInfoActivity.class);
                    // Passing a User through putExtra requires User to be Serializable or
                    // Parcelable.
                    i.putExtra("user", user);
                    startActivity(i);
                }
            });

            rightArrow.setVisibility(View.VISIBLE);

        }
        else {
            loginTipArea.setVisibility(View.VISIBLE);
            userName.setVisibility(View.GONE);

            // Any previously loaded avatar is replaced by the default head image.
            userHeadImage.setImageResource(R.drawable.default_head);

            topView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });

            rightArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Only starts LoginActivity. The header picks up the result through onResume and the
     * LOGIN_SUCCESS event.
     */
    private void login() {
        Intent i = new Intent(getActivity(), LoginActivity.class);
        startActivity(i);
    }

    private void clearCacheContent() {
        // Clears the image disk cache first, then the application data through FileUtils. The
        // success toast is shown without checking either result.
        bitmapUtils.clearDiskCache();
        FileUtils.cleanApplicationData(getmContext());

        Toast.makeText(getmContext(), "清除缓存成功！", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both unregistrations mirror the registrations in onCreate. getActivity() must still
        // return the host activity here for the receiver call.
        EventBus.getDefault().unregister(this);

        getActivity().unregisterReceiver(mMessageReceiver);
    }

    /**
     * EventBus calls a method named onEventMainThread on the UI thread for each posted
     * LoginStatusEvent. Only LOGIN_SUCCESS refreshes the header; other actions are just logged.
     */
    public void onEventMainThread(LoginStatusEvent statusEvent) {
        LogUtils.d("LoginStatusEvent: " + statusEvent);
        if(statusEvent.action == LoginStatusEvent.Event.LOGIN_SUCCESS) {
            initData(true);
        }
    }

    public void registerMessageReceiver() {
        // The receiver is registered on the hosting activity, so it must be unregistered from that
        // same activity in onDestroy or Android reports it as leaked.
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // With this filter, the receiver fires only for broadcasts whose action is "com.msg".
        filter.addAction("com.msg");
        getActivity().registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("MessageReceiver","MessageReceiver");
            if (intent.getAction().equals("com.msg")) {

            }
        }
    }

}
