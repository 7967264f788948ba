/*
 * Loads one user's feed entries a page at a time from the server and shows them in a
 * pull-to-refresh list. The user id comes from the "to_uid" intent extra, and each request sends
 * it with an item offset of begin times len and a page size of len. The response callback parses
 * the entries into a fresh list and uses the returned size to decide whether another page may
 * follow. It then posts message 1 to handlerUI, which builds or updates the adapter. Pulling to
 * refresh drops the adapter and resets begin, so the next response builds a new adapter from the
 * first page.
 */
package com.eltevio.seldefen.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.TrendsAdapter;
import com.eltevio.seldefen.entity.TrendsInfo;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeInboxActivity extends  BaseFragmentActivity {


    private String uid;
    private CustomTitleLayout titleLayout;
    private TrendsAdapter iTrendsAdapter;
    private XListView listView;
    private List<TrendsInfo> iTrendsList;
    private OCHttpUtils httpUtils;
    /**
     * Page size, also compared against the server's size field to decide whether another page may
     * follow.
     */
    private final int len = 20;
    /**
     * Zero-based page index, advanced only when a response reports a full page.
     */
    private int begin = 0;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_support_posted);
        uid = getIntent().getStringExtra("to_uid");


    }

    @Override
    protected void initViews() {
        httpUtils = new OCHttpUtils();
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("动态信息");

        listView= (XListView) findViewById(R.id.support_list);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Clearing the adapter makes handlerUI create and attach a new one instead of
                // updating the old one.
                iTrendsAdapter=null;
                begin=0;
                requestData();

            }

            @Override
            public void onLoadMore() {

                // Reuses the begin left by the last response, which stays unchanged if that page
                // was short or the request failed.
                requestData();

            }
        });

    }

    @Override
    protected void initData() {

        requestData();


    }



    public void requestData(){

        String url = UrlApi.getUrl(getmContext(), R.string.user_feeds_src_url);
        LogUtils.e("------"+uid+"------");
        WRequestParams params = new WRequestParams();
        // The offset is in items: begin 2 with len 20 sends begin 40 and plen 20.
        params.addBodyParameter("uid", uid,"begin", begin * len, "plen", len);
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(WHttpException arg0, String arg1) {
                Toast.makeText(getmContext(), "加载失败，原因：" + arg1, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                LogUtils.e("信息：" + arg0.result);

                try {

                    // Each response starts from an empty list, so the adapter is handed only this
                    // response's entries.
                    iTrendsList = null;
                    JSONObject obj = new JSONObject(arg0.result);
                    // Read before ret is checked, so a response without size throws JSONException
                    // and skips both stopRefresh and the UI update.
                    int size = obj.getInt("size");
                    // Limits the paging decision to the first entry, so an empty list neither
                    // advances begin nor changes the load-more state.
                    boolean isOne=true;

                    if (obj != null && obj.getBoolean("ret")) {
                        JSONArray jsonArray = new JSONArray(obj.getString("list"));

                        iTrendsList = new LinkedList<TrendsInfo>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject mObj = jsonArray.getJSONObject(i);
                            TrendsInfo info = new TrendsInfo();
                            info.setUid(mObj.getString("uid"));
                            info.setContent(mObj.getString("content"));
                            info.setUser_name(mObj.getString("user_name"));
                            info.setSave_time(mObj.getLong("save_time"));//发表时间
                            info.setMsg(mObj.getString("msg"));
                            info.setFeed_id(mObj.getString("feed_id"));
                            info.setCs(mObj.getString("cs"));
                            info.setKind(mObj.getString("kind"));
                            info.setKind_id(mObj.getString("kind_id"));
                            info.setTitle(mObj.getString("title"));
                            info.setLoc_addr(mObj.getString("loc_addr"));
                            info.setTx_id(mObj.getString("tx_id"));
                            iTrendsList.add(info);

                            // A full page means more may exist: size 20 with len 20 moves begin
                            // from, say, 0 to 1 and leaves pull-to-load enabled.
                            if(isOne&&len==size){

                                begin++;
                                isOne=false;
                                listView.setPullLoadEnable(false);
                                listView.setPullLoadEnable(true);

                            }else if (isOne&&len>size){
                                // A short page ends paging and shows the no-more-data notice; a
                                // size above len matches neither branch and leaves paging as it
                                // was.
                                isOne=false;
                                listView.setPullLoadEnable(false);
                                listView.setDataError("没有更多数据");
                            }

                        }

                    } else {
                        // A false ret is treated the same as reaching the end of the data.
                        listView.setPullLoadEnable(false);
                        listView.setDataError("没有更多数据");
                    }
                    listView.stopRefresh();
                    // The adapter is touched only through handlerUI, which runs on the looper of
                    // the thread that created it, the main thread here.
                    handlerUI.sendMessage(handlerUI.obtainMessage(1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }



    public Handler handlerUI = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1: {

                    if (iTrendsAdapter == null) {
                        // On the first load or after a refresh, the adapter is created around the
                        // current list and attached.
                        iTrendsAdapter = new TrendsAdapter(MeInboxActivity.this, iTrendsList);
                        listView.setAdapter(iTrendsAdapter);
                    } else {
                        // Later pages hand the newest list to the existing adapter and redraw it.
                        iTrendsAdapter.setTrends(iTrendsList);
                        iTrendsAdapter.notifyDataSetChanged();
                    }

                }
                break;
                default: {
                }
                break;
            }

        }
    };


}
