/*
 * Wraps a styled Dialog that shows a waiting message. It closes the dialog either silently or
 * together with a short custom toast pinned to the top of the screen. Showing or dismissing is
 * skipped when the dialog is already in the requested state, and failures from either are logged
 * rather than thrown.
 */
package com.seldefen.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;

public class LoadingDialog {
    private Context mContext;
    private Dialog mDialog;
    private TextView showText;

    public LoadingDialog(Context context) {
        mContext = context;

        mDialog = new Dialog(mContext, R.style.loading_dialog_style);
        mDialog.setContentView(R.layout.loading_dialog);
        mDialog.setCanceledOnTouchOutside(false);
        // Back can cancel the dialog, but a touch outside it cannot.
        mDialog.setCancelable(true);
        showText = (TextView)mDialog.findViewById(R.id.loading_dialog_info_tv);
    }

    public void showDlg( String waitingInfo) {
        if (mDialog != null && !mDialog.isShowing()) {
            try {
                showText.setText(waitingInfo);
                mDialog.show();
            } catch (Throwable e) {
                LogUtils.e(e.getMessage(),e);
            }
        }
    }
    
    public void closeDlg(String msg) {
        //提示框
        View layout = LayoutInflater.from(mContext).inflate(R.layout.custom_toast, null); //自定义布局
        TextView tv = (TextView) layout.findViewById(R.id.custom_toast_tv);
        // The concatenation turns a null msg into the text "null" instead of throwing.
        tv.setText("" + msg);
        //定义toast的位置  
        Toast toast = new Toast(mContext);
        toast.setGravity(Gravity.TOP, 0, 0);
        //设置toast的显示时长
        toast.setDuration(Toast.LENGTH_SHORT);
        //将布局添加到toast上
        toast.setView(layout);
        // The dialog is dismissed before the toast appears.
        closeDlg();
        //显示toast
        toast.show();
    }

    public void closeDlg() {
        if (mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
            } catch (Throwable e) {
                LogUtils.e(e.getMessage(),e);
            }
        }
    }
}
