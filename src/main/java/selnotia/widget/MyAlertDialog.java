/*
 * Builds a reusable dialog from the my_alert_dialog layout, with a title, a scrollable content
 * area and up to three buttons, and sizes that content against ScreenUtil's screen height. Every
 * constructor runs init, which inflates the layout, caches its views, shows the left and right
 * buttons with a plain close listener and makes a back-key release call closeDialog. Setters
 * return this so calls can be chained. Each button click goes through DialogClick, which runs the
 * caller's listener, then closeDialog, then the optional closed runnable. The content area holds
 * either a text message or one custom view, and show re-sizes a custom view before display.
 */
package selnotia.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.util.ScreenUtil;

//! 对话框
public class MyAlertDialog extends Dialog{
    public static String tag = "MyAlertDialog";
    /**
     * Button positions accepted by the setBtnLisenter overloads. The range check there is pos from
     * 1 to 4, so 3 passes the check but matches no case and has no effect.
     */
    public static final int LEFT_BTN = 1;
    public static final int CENTER_BTN = 2;
    public static final int RIGHT_BTN = 4;

    protected Context context = null;
    protected TextView titleText = null; //! 标题
    protected TextView contentText = null; //! 内容
    protected LinearLayout contentArea = null; //! 内容区域 (包含内容)
    protected View opAreaView = null; //! 包含操作部件的View
    protected TextView leftBtn = null; //! 左按钮
    protected TextView centerBtn = null; //! 中按钮
    protected TextView rightBtn = null; //! 右按钮
    protected MyScrollView scrollView = null;
    protected View dialogRootView = null;
    protected View contentView = null;
    /**
     * Runs only after a click handled by DialogClick, which includes the default left and right
     * buttons. A back-key close does not run it.
     */
    protected Runnable dialogClosedLisenter = null;
//=================================================================================================
//========= 构造函数
//=================================================================================================
    protected MyAlertDialog(Context context) {
        super(context);
        init(context);
    }//! Constructor

    protected MyAlertDialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }//! Constructor

    protected MyAlertDialog(Context context, boolean cancelable,
            OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }//! Constructor

//=================================================================================================
//========= 关闭界面
//=================================================================================================
    //! 点击完成 默认监听器
    View.OnClickListener defaultFinishLisenter = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            closeDialog();
        }
    };

    //! 对话框按钮监听器
    class DialogClick implements View.OnClickListener {
        View.OnClickListener lisenter = null;
        public DialogClick(View.OnClickListener l) {
            lisenter = l;
        }
        public void onClick(View view) {
            if (lisenter != null) {
                lisenter.onClick(view);
            }
            closeDialog();
            if (MyAlertDialog.this.dialogClosedLisenter != null) {
                dialogClosedLisenter.run();
            }
        }
    }//! DialogClick

//=================================================================================================
//========= 界面初始化
//=================================================================================================
    public static MyAlertDialog getInstance(Context c) {
        MyAlertDialog dialog = new MyAlertDialog(c, R.style.CustomProgressDialog);
        return dialog;
    }//! getInstance
    
    //! @brief init 对话框初始化
    void init(Context c) {
        context = c;

        // The root view spans the full screen width less a 10-dip margin and wraps its content in
        // height.
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ScreenUtil.SCREEN_WIDTH - ScreenUtil.dip(c, 10), ViewGroup.LayoutParams.WRAP_CONTENT);
        View rootView = getLayoutInflater().inflate(R.layout.my_alert_dialog, null);
        // Calls Dialog's own two-argument overload directly, because this class overrides
        // setContentView(View) to insert views into contentArea instead.
        super.setContentView(rootView, param);

        titleText = (TextView)findViewById(R.id.title);
        contentText = (TextView)findViewById(R.id.content_text);
        leftBtn = (TextView)findViewById(R.id.left_btn);
        rightBtn = (TextView)findViewById(R.id.right_btn);
        centerBtn = (TextView)findViewById(R.id.center_btn);
        //! 默认按钮显示
        leftBtn.setVisibility(View.VISIBLE);
        rightBtn.setVisibility(View.VISIBLE);
        centerBtn.setVisibility(View.GONE);
        setBtnLisenter(leftBtn, defaultFinishLisenter);
        setBtnLisenter(rightBtn, defaultFinishLisenter);

        contentArea = (LinearLayout)findViewById(R.id.content_area);
        scrollView = (MyScrollView)findViewById(R.id.scrollView);
        opAreaView = findViewById(R.id.op_area);
        dialogRootView = findViewById(R.id.dialog_root_view);

        // Key code 4 is KeyEvent.KEYCODE_BACK. Acting only on a release that was not cancelled,
        // and returning true, consumes the back press so Dialog's default cancel handling does not
        // also run.
        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                boolean ret = false;
                if (keyCode == 4 &&
                        event.getAction() == KeyEvent.ACTION_UP &&
                        !event.isCanceled()) {
                    closeDialog();
                    ret = true;
                }

                return ret;
            }
        });
    }//! init

    /**
     * Converts the dip value once and applies it to both left and right. The current top and
     * bottom padding are kept.
     */
    public void setLeftRightPadding(int dip) {
        int dip2px = ScreenUtil.dip(context, dip);
        dialogRootView.setPadding(dip2px, dialogRootView.getPaddingTop(), dip2px, dialogRootView.getPaddingBottom());
    }//! setLeftRightPadding

    public void setScrollViewCanScroll(boolean bFlag) {
        scrollView.setInterceptFlag(bFlag);
    }

    /**
     * Toggles the whole operation area, so all three buttons hide or show together whatever their
     * own visibility.
     */
    public void setBtnVisibility(int v) {
        opAreaView.setVisibility(v);
    }//! setBtnVisibility

//=================================================================================================
//========= 对话框展现
//=================================================================================================
    public void closeDialog() {
        dismiss();
    }//! closeDialog

    public  MyAlertDialog setTitle(String title) {
        titleText.setText(title);
        return this;
    }//! setTitle

    /**
     * Does nothing once setContentView has replaced the text, because contentText is then null.
     * The message stays wrap-content unless its measured height reaches the limit, in which case
     * both the scroll view and the content area are pinned to that limit.
     */
    public  MyAlertDialog setMessage(String msg) {
        if (contentText != null) {
            contentText.setVisibility(View.VISIBLE);
            contentText.setText(msg);
            int h = ScreenUtil.getViewHeight(contentText);
            int contentMaxHeight;
            // getContentMaxHeight is screen height minus 140 dip. For example, a 1920 px screen
            // with 420 px for 140 dip gives 1500, which is above 100, so 1500 is used. Only a
            // result of 100 or less falls back to 200 dip.
            if (this.getContentMaxHeight() > 100) {
                contentMaxHeight = this.getContentMaxHeight();
            } else {
                contentMaxHeight = ScreenUtil.dip(context, 200);
            }
            if (h >= contentMaxHeight) {
                scrollView.getLayoutParams().height = contentMaxHeight;
                contentArea.getLayoutParams().height = contentMaxHeight;
            }
        }

        return this;
    }//! setMessage

    /**
     * A null listener clears the click handler and hides the button with GONE. A non-null listener
     * is wrapped in DialogClick and makes the button visible.
     */
    void setBtnLisenter(View btn, View.OnClickListener l) {
        if (l != null) {
            btn.setOnClickListener(new DialogClick(l));
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setOnClickListener(null);
            btn.setVisibility(View.GONE);
        }
    }//! setBtnLisenter

    /**
     * Re-measures and re-sizes any custom content view so that changes made after setView are
     * reflected when the dialog appears.
     */
    @Override public void show() {
        invalidateContentView();
        super.show();
    }//! show 

    /**
     * The getScreenHeight call's return value is not used here. The result is computed from
     * ScreenUtil.SCREEN_HEIGHT, less a 140-dip reserve for the title and buttons.
     */
    int getContentMaxHeight() {
        if (context instanceof Activity) {
            ScreenUtil.getScreenHeight((Activity)context);
        }
        int spaceH = ScreenUtil.dip(context, 140);
        int maxH = ScreenUtil.SCREEN_HEIGHT - spaceH;
        return maxH;
    }

    /**
     * A null view is ignored. The first non-null view permanently removes the message text. Each
     * call adds the view to contentArea without removing earlier ones. The content area gets the
     * view's full measured height, or the maximum when the measured height is 0. The scroll view
     * is capped at screen height minus 140 dip. For example, a 2000 px view with a 1500 px cap
     * gives a content area of 2000 and a scroll view of 1500, so the content scrolls.
     */
    @Override public void setContentView(View v) {
        if (v != null) {
            if (contentText != null) {
                contentText.setVisibility(View.GONE);
                contentArea.removeView(contentText);
                contentText = null;
            }
            int orignH = ScreenUtil.getViewHeight(v);
            int spaceH = ScreenUtil.dip(context, 140);
            if (orignH == 0) orignH = ScreenUtil.SCREEN_HEIGHT - spaceH;
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            contentArea.addView(v, param);
            contentArea.getLayoutParams().height = orignH;
            if (orignH > ScreenUtil.SCREEN_HEIGHT - spaceH) orignH = ScreenUtil.SCREEN_HEIGHT - spaceH;
            ViewGroup.LayoutParams scrollParam = scrollView.getLayoutParams();
            scrollParam.height = orignH;
            contentView = v;
        }
    }//! setContentView
    
    /**
     * Repeats setContentView's sizing for the view already stored, without adding it again. It
     * does nothing when no custom view was set.
     */
    public void invalidateContentView() {
        if (contentView != null) {
            int orignH = ScreenUtil.getViewHeight(contentView);
            int spaceH = ScreenUtil.dip(context, 140);
            if (orignH == 0) orignH = ScreenUtil.SCREEN_HEIGHT - spaceH;
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, orignH == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : orignH);
            contentArea.getLayoutParams().height = orignH;
            if (orignH > ScreenUtil.SCREEN_HEIGHT - spaceH) orignH = ScreenUtil.SCREEN_HEIGHT - spaceH;
            ViewGroup.LayoutParams scrollParam = scrollView.getLayoutParams();
            scrollParam.height = orignH;
            contentView.invalidate();
        }
    }//! invalidateContentView

    public TextView getTitleView() {
        return titleText;
    }

    public MyAlertDialog setView(View v) {
        setContentView(v);
        return this;
    }//! setView


    /**
     * A null listener is ignored here, so this overload cannot hide a button. Use the String
     * overload with a null listener for that.
     */
    public MyAlertDialog setBtnLisenter(int pos, View.OnClickListener l) {
        if (l != null && pos > 0 && pos <= 4) {
            switch(pos) {
            case LEFT_BTN:
                setBtnLisenter(leftBtn, l);
                break;
            case CENTER_BTN:
                setBtnLisenter(centerBtn, l);
                break;
            case RIGHT_BTN:
                setBtnLisenter(rightBtn, l);
                break;
            default:
                break;
            }
        }

        return this;
    }//! setBtnLisenter

    public MyAlertDialog setClosedLisenter(Runnable r) {
        dialogClosedLisenter = r;
        return this;
    }

    /**
     * A null listener hides the chosen button. A null tips value keeps the button's existing
     * label.
     */
    public MyAlertDialog setBtnLisenter(String tips, int pos, View.OnClickListener l) {
        if (pos > 0 && pos <= 4) {
            TextView btn = null;
            switch(pos) {
            case LEFT_BTN:
                btn = leftBtn;
                setBtnLisenter(btn, l);
                break;
            case CENTER_BTN:
                btn = centerBtn;
                setBtnLisenter(btn, l);
                break;
            case RIGHT_BTN:
                btn = rightBtn;
                setBtnLisenter(btn, l);
                break;
            default:
                break;
            }
            if (tips != null) {
                btn.setText(tips);
            }
        }
        return this;
    }//! setBtnLisenter

}//! MyAlertDialog
