/*
 * Shows one screen in one of two modes, chosen by the launching intent. When a serialized TipsApi
 * arrives under the "tips" extra, it fills the message panel with that message's title and
 * content. Otherwise it shows the about panel with an animated title and the app name, version and
 * kind. Both panels start hidden in initViews and initData reveals one, so initViews must have run
 * first. The close actions here call finish, which plays a zoom-out exit animation.
 */
package com.eltevio.seldefen.activity;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.touch.R;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.entity.api.TipsApi;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.utils.ScreenUtil;

/**
 * 关于应用界面和消息详情界面。
 */
public class AboutAppActivity extends BaseFragmentActivity {
    private RelativeLayout rl;//主界面
    private RelativeLayout aboutRL;
    private RelativeLayout tipsRL;
    private LinearLayout lineLL;
    private TextView owenTv;
    private TextView titleNameTv;
    private TextView contentTv;
    private LinearLayout tipsFinishLL;

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
    }

    @Override
    protected void initViews() {
        rl = (RelativeLayout) findViewById(selnotia.seldefen.R.id.rl);
        //设置主内容的宽和高；
       rl.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtil.getScreenWidth(this) - 68, ScreenUtil.getScreenHeight(this) - 250));
        aboutRL = (RelativeLayout) findViewById(selnotia.seldefen.R.id.about_rl);
        // Both panels stay hidden until initData picks one; if getIntent returned null, neither
        // would be shown.
        aboutRL.setVisibility(View.GONE);
        tipsRL = (RelativeLayout) findViewById(selnotia.seldefen.R.id.tips_rl);
        tipsRL.setVisibility(View.GONE);

        lineLL = (LinearLayout) findViewById(selnotia.seldefen.R.id.about_line_ll);
        owenTv = (TextView) findViewById(selnotia.seldefen.R.id.about_owen_tv);
    }

    @Override
    protected void initData() {
        if (getIntent() != null) {
            TipsApi tipsApi = (TipsApi) getIntent().getSerializableExtra("tips");
            if (tipsApi != null) {
                tipsRL.setVisibility(View.VISIBLE);
                initTipsView(tipsApi);
            } else {
                aboutRL.setVisibility(View.VISIBLE);
                initAboutView();
            }
        }
    }

    /**
     * 显示当前消息的详情内容;
     */
    private void initTipsView(TipsApi api) {
        contentTv = (TextView) findViewById(selnotia.seldefen.R.id.tips_content_tv);
        tipsFinishLL = (LinearLayout) findViewById(selnotia.seldefen.R.id.tips_finish_ll);

        contentTv.setText(api.getContent() == null ? "内容为空" : api.getContent());
        // owenTv is used by both modes; here it holds the title, falling back to the message id
        // when the title is null, e.g. id 42 gives 系统公告(42).
        owenTv.setText(api.getTitle() == null ? "系统公告(" + api.getTip_id() + ")" : api.getTitle());

        tipsFinishLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    /**
     * 显示关于当前应用的详细信息；
     */
    private void initAboutView() {
        titleNameTv = (TextView) findViewById(selnotia.seldefen.R.id.about_title_name_tv);

        //图标的缩放动画；
        Animation scaleAnimation = new ScaleAnimation(0.5f, 1f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The title scales from half to full size around its own centre over 10 seconds.
        scaleAnimation.setDuration(10000);
        scaleAnimation.setRepeatMode(Animation.INFINITE);
        titleNameTv.startAnimation(scaleAnimation);

        //显示版本号和客户端类型;
        getAppInfo();
        String ibg_ver = SharedPrefUtils.getInstance().getsIbgVer();
        String ibg_kind = SharedPrefUtils.getInstance().getsIbgKind();
        String ibg_a_name = getString(selnotia.seldefen.R.string.app_name);
        // The footer reads like "name 1.0 kind", with the version and kind read from shared
        // preferences after getAppInfo runs.
        owenTv.setText(ibg_a_name + " " + ibg_ver + " " + ibg_kind);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 监听返回键
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish, so no enter animation plays for the next screen and
        // this one leaves with the zoom-out animation.
        overridePendingTransition(0, selnotia.seldefen.R.anim.w_zoom_top_out);
    }
}
