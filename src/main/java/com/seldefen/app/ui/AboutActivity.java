/*
 * Shows either an about panel or a tips message inside one card-sized container, chosen by whether
 * the launching intent carries a "tips" bundle. The overridden setContentView, initViews and
 * initData hooks build the screen: initViews finds the views and hides both panels, and initData,
 * which uses those views, reveals one of them. Taps on the close targets and the back key end in
 * the overridden finish, which applies the zoom-out exit animation.
 */
package com.seldefen.app.ui;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldefen.app.base.BaseActivity;
import com.ixmerel.tools.utils.ScreenUtil;

import selnotia.seldefen.R;

public class AboutActivity extends BaseActivity {
    private RelativeLayout rl;
    private RelativeLayout aboutRL;
    private TextView titleNameTv;
    private RelativeLayout tipsRL;
    private LinearLayout tipsFinishLL;
    private TextView contentTv;
    private LinearLayout lineLL;
    private TextView owenTv;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_about);
    }

    @Override
    protected void initViews() {

        rl = (RelativeLayout) findViewById(R.id.rl);
        // The container is the screen size less 68 in width and 250 in height, in ScreenUtil's
        // units; a 1080x1920 screen gives 1012x1670.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ScreenUtil.getScreenWidth(this) - 68, ScreenUtil.getScreenHeight
                (this) - 250);
        rl.setLayoutParams(layoutParams);
        aboutRL = (RelativeLayout)findViewById(R.id.about_rl);
        // Both panels start hidden so initData can show only the one matching the intent.
        aboutRL.setVisibility(View.GONE);
        tipsRL = (RelativeLayout)findViewById(R.id.tips_rl);
        tipsRL.setVisibility(View.GONE);
        lineLL = (LinearLayout)findViewById(R.id.about_line_ll);
        owenTv = (TextView)findViewById(R.id.about_owen_tv);
    }

    @Override
    protected void initData() {
        if(getIntent()!=null){
            Bundle bundle = getIntent().getBundleExtra("tips");
            // A "tips" bundle selects the tips panel; without it the about panel is shown instead.
            if(bundle!=null){
                tipsRL.setVisibility(View.VISIBLE);
                initTipsView(bundle);
            }else {
                aboutRL.setVisibility(View.VISIBLE);
                initAboutView();
            }
        }
    }

    private void initTipsView(Bundle bundle) {
        contentTv = (TextView)findViewById(R.id.tips_content_tv);
        tipsFinishLL = (LinearLayout)findViewById(R.id.tips_finish_ll);
        String content = bundle.getString("content");
        String title = bundle.getString("title");
        // A null content or title falls back to placeholder text; the title is written into
        // owenTv, the view looked up in initViews.
        contentTv.setText(content == null?"内容为空":content);
        owenTv.setText(title == null?"标题为空":title);

        tipsFinishLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initAboutView() {
        titleNameTv = (TextView)findViewById(R.id.about_title_name_tv);
        // Scales the title from half to full size around its own centre over 10 seconds.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.5F,1,0.5F,1,Animation.RELATIVE_TO_SELF,0.5F,Animation.RELATIVE_TO_SELF,0.5F);
        scaleAnimation.setDuration(10000);
        scaleAnimation.setRepeatMode(Animation.INFINITE);
        titleNameTv.startAnimation(scaleAnimation);
        getString(com.ixmerel.tools.R.string.app_name);

        // Tapping anywhere on the container closes the about panel.
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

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
        // Runs after every finish call: no animation for the screen underneath and the
        // zoom-top-out animation for this one.
        overridePendingTransition(0, R.anim.w_zoom_top_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
