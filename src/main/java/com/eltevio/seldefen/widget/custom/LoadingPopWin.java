/*
 * Loading message shown in a full-width PopupWindow below an anchor view. The window is built once
 * in the constructor and dropped after its first dismiss.
 */
package com.eltevio.seldefen.widget.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;

public class LoadingPopWin {

    private Context    mContext;
    private View       ll;
    private PopupWindow popupWindow;
    private TextView showText;

    public LoadingPopWin(Context context) {
        mContext = context;
        ll = LayoutInflater.from(mContext).inflate(R.layout.w_popup_loading, null);
        popupWindow = new PopupWindow(ll,ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        showText = (TextView) ll.findViewById(R.id.dlg_waiting_info_tv);
    }

    public void showDlg(View anchor,String waitingInfo) {
        if (null != popupWindow && !popupWindow.isShowing()) {
            try {
                showText.setText(waitingInfo);
                // Placed just below the anchor, 15 px down from its bottom edge.
                popupWindow.showAsDropDown(anchor,0,15);
            } catch (Throwable e) {
                LogUtils.e(e.getMessage(), e);
            }
        }
    }

    public void closeDlg() {
        if (null != popupWindow && popupWindow.isShowing()) {
            try {
                popupWindow.dismiss();
                // After this, popupWindow is null, so later showDlg and closeDlg calls on this
                // instance do nothing.
                popupWindow = null;
            } catch (Throwable e) {
                LogUtils.e(e.getMessage(), e);
            }
        }
    }

}
