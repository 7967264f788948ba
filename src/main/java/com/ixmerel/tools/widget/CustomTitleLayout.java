/*
 * Builds the whole bar in code in init. A left row holds the back button, the head image and the
 * left area and is pinned to the left edge. A right row holds the right area and the right button
 * and is pinned to the right edge. The title row is centred on the bar, and the centre area
 * stretches between the two side rows. Through the getters, callers fill the areas and change
 * texts, images and listeners after construction.
 */
package com.ixmerel.tools.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmerel.tools.utils.ScreenUtil;

/**
 * The title bar of the screens: a back button (finishes the activity unless given another
 * listener), an area for extra views on the left, the head image (hidden at first), the title in
 * the middle with an optional "more" arrow and an area over it, and on the right an area for
 * extra views and a button (hidden at first).
 */
public class CustomTitleLayout extends RelativeLayout {

    private Button leftBtn;
    private RelativeLayout leftExpandRL;
    private LinearLayout headImgLL;
    private CircleImageView ci;
    private TextView titleTex;
    private ImageView titleMoreIV;
    private RelativeLayout centerExpandRL;
    private LinearLayout rightExpandLL;
    private Button rightBtn;

    public CustomTitleLayout(Context context) {
        this(context, null);
    }

    public CustomTitleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors both chain to this one, so init runs once whichever constructor is
     * used.
     */
    public CustomTitleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /** A bar of its minimum height unless its parent sets one: its parts fill that height. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST and UNSPECIFIED heights, for instance from wrap_content, become an exact 48dp
        // (96px at density 2), which the children with MATCH_PARENT height then fill.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(getMinimumHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init(final Context context) {
        // A background from XML or a style is kept; only a bar without one gets the default
        // colour.
        if (getBackground() == null) {
            setBackgroundColor(Color.parseColor("#2D8CD7"));
        }
        int pad = ScreenUtil.dip(context, 6);
        setMinimumHeight(ScreenUtil.dip(context, 48));

        LinearLayout left = new LinearLayout(context);
        // The left and right rows get generated ids because the centre area positions itself
        // RIGHT_OF and LEFT_OF them by id.
        left.setId(View.generateViewId());
        left.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams leftLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftLp.addRule(ALIGN_PARENT_LEFT);
        leftLp.addRule(CENTER_VERTICAL);
        addView(left, leftLp);

        leftBtn = new Button(context);
        leftBtn.setText("返回");
        leftBtn.setTextColor(Color.WHITE);
        leftBtn.setBackgroundColor(Color.TRANSPARENT);
        leftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes only when the bar sits in an Activity context; in any other context the
                // default click does nothing. A listener set through getLeftBtn replaces this one.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
        left.addView(leftBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        headImgLL = new LinearLayout(context);
        headImgLL.setGravity(Gravity.CENTER_VERTICAL);
        headImgLL.setPadding(pad, 0, pad, 0);
        ci = new CircleImageView(context);
        int head = ScreenUtil.dip(context, 34);
        headImgLL.addView(ci, new LinearLayout.LayoutParams(head, head));
        // Made GONE so it takes no width until a caller makes getHeadImgLL visible.
        headImgLL.setVisibility(GONE);
        left.addView(headImgLL, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Follows the head image in the row, so views put here appear after the back button and
        // the head.
        leftExpandRL = new RelativeLayout(context);
        left.addView(leftExpandRL, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout right = new LinearLayout(context);
        right.setId(View.generateViewId());
        right.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams rightLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightLp.addRule(ALIGN_PARENT_RIGHT);
        rightLp.addRule(CENTER_VERTICAL);
        addView(right, rightLp);

        rightExpandLL = new LinearLayout(context);
        rightExpandLL.setGravity(Gravity.CENTER_VERTICAL);
        rightExpandLL.setPadding(pad, 0, pad, 0);
        // Comes before the right button in the row, so views added here sit to the button's left.
        right.addView(rightExpandLL, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        rightBtn = new Button(context);
        rightBtn.setTextColor(Color.WHITE);
        rightBtn.setBackgroundColor(Color.TRANSPARENT);
        // Stays GONE until a caller shows it, for instance through setRightBtnDrawable.
        rightBtn.setVisibility(GONE);
        LinearLayout.LayoutParams rbLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rbLp.rightMargin = pad;
        right.addView(rightBtn, rbLp);

        LinearLayout center = new LinearLayout(context);
        center.setGravity(Gravity.CENTER);
        LayoutParams centerLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Centred on the whole bar rather than between the side rows, so the title's position does
        // not shift with their widths.
        centerLp.addRule(CENTER_IN_PARENT);
        addView(center, centerLp);
        titleTex = new TextView(context);
        titleTex.setTextColor(Color.WHITE);
        titleTex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTex.setSingleLine(true);
        center.addView(titleTex);
        titleMoreIV = new ImageView(context);
        titleMoreIV.setImageResource(android.R.drawable.arrow_down_float);
        titleMoreIV.setVisibility(GONE);
        center.addView(titleMoreIV);

        // Added last, so it is drawn above the title and gets touches there first. Its margins
        // keep it pad away from both side rows.
        centerExpandRL = new RelativeLayout(context);
        LayoutParams ceLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ceLp.addRule(CENTER_IN_PARENT);
        ceLp.addRule(RIGHT_OF, left.getId());
        ceLp.addRule(LEFT_OF, right.getId());
        ceLp.leftMargin = pad;
        ceLp.rightMargin = pad;
        addView(centerExpandRL, ceLp);
    }

    public void setTitleText(String title) {
        titleTex.setText(title);
    }

    public TextView getTitleTex() {
        return titleTex;
    }

    public Button getLeftBtn() {
        return leftBtn;
    }

    public Button getRightBtn() {
        return rightBtn;
    }

    /** Shows the right button with the given image instead of text. */
    @SuppressWarnings("deprecation")
    public void setRightBtnDrawable(int resId) {
        // The text is cleared so only the image shows, and the image replaces the transparent
        // background set in init.
        rightBtn.setText("");
        rightBtn.setBackgroundResource(resId);
        rightBtn.setVisibility(VISIBLE);
    }

    public RelativeLayout getLeftExpandRL() {
        return leftExpandRL;
    }

    public RelativeLayout getCenterExpandRL() {
        return centerExpandRL;
    }

    public LinearLayout getRightExpandLL() {
        return rightExpandLL;
    }

    public LinearLayout getHeadImgLL() {
        return headImgLL;
    }

    public CircleImageView getCi() {
        return ci;
    }

    public ImageView getTitleMoreIV() {
        return titleMoreIV;
    }
}
