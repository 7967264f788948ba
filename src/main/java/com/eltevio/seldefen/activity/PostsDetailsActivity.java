/*
 * Shows one forum post. The post id, section name and section id come in through the launching
 * intent. The section header shows that name and an image fetched by section id. requestData posts
 * the id to the server and hands the parsed PostsDetailsApi to PostsDetailsAdapter for the list.
 * initData writes into the views and the adapter that initViews creates. Tapping the header opens
 * SectionMainActivity with the kind_id field as it stands at that moment.
 */
package com.eltevio.seldefen.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.PostsDetailsAdapter;
import com.eltevio.seldefen.entity.HotInfo;
import com.eltevio.seldefen.entity.api.PostsDetailsApi;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;

public class PostsDetailsActivity extends BaseFragmentActivity {

    private CustomTitleLayout titleLayout;
    private RelativeLayout kindRL;
    private ImageView kindIV;
    private TextView kindNameTV;
    private XListView xListView;
    private PostsDetailsAdapter detailsAdapter;
    private String post_id, kind_name, kind_id;
    private BitmapUtils bitmapUtils;
    private final int page_len = 10;
    public static final String KIND_ID = "kind_id";

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_posts_details);
    }

    @Override
    protected void initViews() {
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("查看话题");
        kindRL = (RelativeLayout) findViewById(R.id.posts_details_kind_rl);
        kindIV = (ImageView) findViewById(R.id.posts_details_kind_id_iv);
        kindNameTV = (TextView) findViewById(R.id.posts_details_kind_name_tv);

        xListView = (XListView) findViewById(R.id.x_list_view);
        // Pull-to-load stays off because requestData runs only once and asks for a single block of
        // items.
        xListView.setPullLoadEnable(false);
        xListView.setEnableScroll(false);
        detailsAdapter = new PostsDetailsAdapter(getmContext());
        xListView.setAdapter(detailsAdapter);
    }

    @Override
    protected void initData() {
        bitmapUtils = new BitmapUtils(getmContext());
        // The three fields are filled only when a "post_from" extra exists; the HotInfo itself is
        // read from "post_data". Without "post_from", post_id stays null and the check below
        // closes the screen.
        if(getIntent() != null && getIntent().getStringExtra("post_from") != null) {
            HotInfo hotInfo = (HotInfo) getIntent().getSerializableExtra("post_data");
            post_id = hotInfo.getPost_id();
            kind_name = hotInfo.getBbs_kind();
            kind_id = hotInfo.getKind_id();
        }
        // A null or empty post id shows a toast and ends the activity before any request is made.
        if(TextUtils.isEmpty(post_id)) {
            showCustomToast("无法查看话题");
            finish();
        } else {
            // Appending "" turns a null section name into the text "null" instead of passing null
            // to setText.
            kindNameTV.setText(kind_name + "");
            // The header image is built from the kind_id given by the intent, before the server
            // reply is known.
            String imgUrl = UrlApi.getImgUrl(getmContext(), R.string.comm_cut_img_url, kind_id);
            bitmapUtils.display(kindIV, imgUrl);
            requestData();
            // The listener reads the kind_id field only when tapped, so after a successful reply
            // it passes the server's kind_id rather than the intent's.
            kindRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getmContext(), SectionMainActivity.class);
                    intent.putExtra("kind_id", kind_id);
                    startActivity(intent);
                }
            });
        }
    }

    private void requestData() {
        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams requestParams = new WRequestParams();
        // Arguments alternate name and value: begin 0 with len 10 asks for the first 10 items,
        // sent with zero coordinates and an empty address.
        requestParams.addBodyParameter("post_id", post_id, "uid", ibg_udid, "need_pm", true,
                "gps_lng", 0, "gps_lat", 0, "addr", "", "begin", 0, "len", 10,
                "need_flag", true, "need_imgs", "yes", "need_whs", "yes");
        String postDetailsUrl = UrlApi.getUrl(getmContext(), R.string.post_info2_url);
        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, postDetailsUrl,
                requestParams, new OCRequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        super.onSuccess(responseInfo);
                        Gson gson = new Gson();
                        PostsDetailsApi postsDetailsApi = gson.fromJson(responseInfo.result, PostsDetailsApi.class);
                        detailsAdapter.setData(postsDetailsApi);
                        // Overwrites kind_id with the reply's value, which the header click then
                        // uses.
                        kind_id = postsDetailsApi.getKind_id();
                        LogUtils.e(postsDetailsApi.getContent()+"");
                    }

                    @Override
                    public void onFailure(WHttpException error, String msg) {
                        super.onFailure(error, msg);
                        // Failure is only logged, so the list keeps whatever the adapter already
                        // held.
                        LogUtils.e(msg);
                    }
                });
    }

}
