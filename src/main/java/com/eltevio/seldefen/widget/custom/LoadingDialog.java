/*
 * Waiting dialog built from w_dlg_waiting with one message line. showDlg shows it until it is
 * closed, and closeDlg(msg) dismisses it and then shows a toast at the top of the screen.
 */
package com.eltevio.seldefen.widget.custom;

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
    private Dialog  mDialog;
    private TextView showText;

    public LoadingDialog(Context context) {
        mContext = context;
        mDialog = new Dialog(mContext, R.style.W_WaitingDialog);
        mDialog.setContentView(R.layout.w_dlg_waiting);
        // The back key can cancel it, but taps outside cannot.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(true);
        showText = (TextView) mDialog.findViewById(R.id.dlg_waiting_info_tv);
    }

    public void showDlg(String waitingInfo) {
        // Calls made while it is already showing are ignored, and errors thrown while showing are
        // logged rather than passed on.
        if (null != mDialog && !mDialog.isShowing()) {
            try {
                showText.setText(waitingInfo);
                mDialog.show();
            } catch (Throwable e) {
                LogUtils.e(e.getMessage(), e);
            }
        }
    }

    public void closeDlg(String msg) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View layout = inflater.inflate(R.layout.custom_toast, null);

        TextView tv = (TextView) layout.findViewById(R.id.custom_toast_tv);
        // Appending "" turns a null msg into the text "null" instead of failing.
        tv.setText(msg + "");

        Toast toast = new Toast(mContext);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);

        // The dialog is dismissed before the toast is shown.
        closeDlg();

        toast.show();
    }

    public void closeDlg() {
        if (null != mDialog && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
            } catch (Throwable e) {
                LogUtils.e(e.getMessage(), e);
            }
        }
    }

}
