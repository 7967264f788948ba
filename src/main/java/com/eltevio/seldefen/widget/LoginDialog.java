package com.eltevio.seldefen.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.eltevio.seldefen.activity.LoginActivity;
import com.eltevio.seldefen.entity.PindaoInfo;

import selnotia.seldefen.R;

/**
 * Asks a logged-out user to log in first; 登录 opens LoginActivity with the flag, page and
 * channel it goes on to after a successful login (e.g. "post_page" -> PostedNewActivity).
 */
public class LoginDialog extends Dialog implements View.OnClickListener {
    private String flag;
    private String page;
    private PindaoInfo pindaoInfo;

    public LoginDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_login);
        findViewById(R.id.login_dialog_ok).setOnClickListener(this);
        findViewById(R.id.login_dialog_cancel).setOnClickListener(this);
    }

    public void setFlag(String flag, String page, PindaoInfo pindaoInfo) {
        this.flag = flag;
        this.page = page;
        this.pindaoInfo = pindaoInfo;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_dialog_ok) {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            intent.putExtra("flag", flag);
            intent.putExtra("page", page);
            intent.putExtra("pindao_info", pindaoInfo);
            getContext().startActivity(intent);
        }
        dismiss();
    }
}
