/*
 * Shows one user's contact card. The user id arrives in the to_uid intent extra, and initViews
 * blanks the six text fields. initData then either closes the screen when the id is missing or
 * posts the id to the card-info URL. The JSON reply is parsed with Gson into CardApi: when ret is
 * true each field is filled in, otherwise the server's message is shown as a toast, and a network
 * failure toasts the error text.
 */
package com.eltevio.seldefen.activity;

import android.widget.TextView;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.entity.api.CardApi;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.widget.CustomTitleLayout;

import selnotia.seldefen.R;

/**
 * 名片
 */
public class PersonalCardActivity extends BaseFragmentActivity {

    private CustomTitleLayout titleLayout;

    private TextView cardName;
    private TextView cardPhone;
    private TextView cardQq;
    private TextView cardEmail;
    private TextView cardAddr;
    private TextView cardIntroduce;

    /**
     * Starts empty and is replaced in setContentView by the to_uid extra, which is null when the
     * caller did not put that extra; initData checks for both the null and the empty case.
     */
    private String uid = "";

    @Override
    protected void setContentView() {
        setContentView(R.layout.personal_card);
        uid = getIntent().getStringExtra("to_uid");
    }

    @Override
    protected void initViews() {
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("名片");
        cardName = (TextView) findViewById(R.id.personal_card_name);
        cardName.setText("");
        cardPhone = (TextView) findViewById(R.id.personal_card_phone);
        cardPhone.setText("");
        cardQq = (TextView) findViewById(R.id.personal_card_qq);
        cardQq.setText("");
        cardEmail = (TextView) findViewById(R.id.personal_card_email);
        cardEmail.setText("");
        cardAddr = (TextView) findViewById(R.id.personal_card_addr);
        cardAddr.setText("");
        cardIntroduce = (TextView) findViewById(R.id.personal_card_introduce);
        cardIntroduce.setText("");
    }

    @Override
    protected void initData() {
        // With a missing or empty id no request is sent; the screen shows a toast and closes
        // itself.
        if(uid == null || uid.equals("")) {
            showCustomToast("缺少必要参数！");
            finish();
        } else {
            requestData();
        }
    }

    private void requestData() {
        String url = UrlApi.getUrl(getmContext(),
                R.string.query_card_info_url);
        OCHttpUtils http = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        // uid is the only body parameter, so the card shown is whatever the server returns for
        // that id.
        params.addBodyParameter("uid", uid);
        http.send(WHttpRequest.WHttpMethod.POST, url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(WHttpException exception, String error) {
                        // After a failure the fields keep the blank text that initViews set.
                        showCustomToast(error);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Gson gson = new Gson();
                        CardApi cardApi = gson.fromJson(responseInfo.result, CardApi.class);
                        if(cardApi.isRet()) {
                            // String concatenation turns a null name into the four letters null,
                            // unlike the fields below, which show blank for null.
                            cardName.setText(cardApi.getName()+"");
                            // 服务端可能返回字符串 "null"，按空值显示
                            String phone = cardApi.getPhone();
                            // The +"" binds only to the non-null branch; both null and the text
                            // null end up as an empty field, while a value such as "Main St" is
                            // shown unchanged.
                            cardPhone.setText(phone==null?"":(phone.equals("null")?"":phone)+"");
                            String qq = cardApi.getQq();
                            cardQq.setText(qq==null?"":(qq.equals("null")?"":qq)+"");
                            String email = cardApi.getEmail();
                            cardEmail.setText(email==null?"":(email.equals("null")?"":email)+"");
                            String addr = cardApi.getHome_addr();
                            cardAddr.setText(addr==null?"":(addr.equals("null")?"":addr)+"");
                            String desc = cardApi.getDesc();
                            cardIntroduce.setText(desc==null?"":(desc.equals("null")?"":desc)+"");
                        } else {
                            // When ret is false the fields stay blank and only the server's msg is
                            // shown.
                            showCustomToast(cardApi.getMsg());
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
