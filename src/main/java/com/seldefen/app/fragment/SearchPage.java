/*
 * Shows the search tab: a search button placed in the title bar, a cloud of hot words loaded from
 * the server, and a cloud of past queries read from the local database. onCreateView inflates both
 * layouts and fetches AppContext and LocalDbUtils. initViews then wires the views and sends the
 * hot-word request once per view creation. The history cloud is rebuilt on every onResume and
 * after history is cleared. The button and every tag lead to search, which opens SearchActivity
 * with the text as its query.
 */
package com.seldefen.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldefen.app.AppConfig;
import com.seldefen.app.AppContext;
import com.seldefen.app.AppException;
import com.seldefen.app.api.ApiClient;
import com.seldefen.app.api.HttpRequestCallBack;
import com.seldefen.app.base.BasePage;
import com.seldefen.app.bean.JsonResult;
import com.seldefen.app.bean.Query;
import com.seldefen.app.bean.Tag;
import com.seldefen.app.common.LocalDbUtils;
import com.seldefen.app.ui.SearchActivity;
import com.seldefen.app.widget.TagCloudLinkLayout;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchPage extends BasePage {

    private LinearLayout rootSearchLayout;

    private CustomTitleLayout searchTitleLayout;
    private LinearLayout searchButton;

    private TagCloudLinkLayout hotTagLayout;
    private TagCloudLinkLayout historyTagLayout;

    private AppContext appContext;
    private LocalDbUtils localDbUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater,  @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootSearchLayout = (LinearLayout) inflater.inflate(R.layout.page_search, container, false);

        // Inflated against container only to get layout params. attachToRoot is false because
        // initViews adds it to the title bar later.
        searchButton = (LinearLayout)inflater.inflate(R.layout.search_button,
                container,
                false);

        // Both must be set before initViews, which sends the hot-word request with appContext and
        // wires a listener that uses localDbUtils.
        appContext = (AppContext) getAppContext();
        localDbUtils = LocalDbUtils.getInstance();

        initViews();
        initData();

        return rootSearchLayout;
    }

    private void initViews() {

        // set custom title content
        searchTitleLayout = (CustomTitleLayout) rootSearchLayout.findViewById(R.id.search_custom_title_layout);
        searchTitleLayout.getLeftBtn().setVisibility(View.GONE);  // no left button

        // init flow layout, tag layout
        hotTagLayout =
            (TagCloudLinkLayout) rootSearchLayout.findViewById(R.id.hot_tag_cloud_link);
        historyTagLayout =
            (TagCloudLinkLayout) rootSearchLayout.findViewById(R.id.history_tag_cloud_link);

        hotTagLayout.setOnTagSelectListener(new TagCloudLinkLayout.OnTagSelectListener() {
            @Override
            public void onTagSelected(Tag tag, int position) {
                // enter activity as query

                search(tag.getText());
            }
        });

        historyTagLayout.setOnTagSelectListener(new TagCloudLinkLayout.OnTagSelectListener() {
            @Override
            public void onTagSelected(Tag tag, int position) {

                // enter activity as query

                search(tag.getText());
            }
        });

        // Adding to the centre RelativeLayout first makes it convert the button's params to
        // RelativeLayout.LayoutParams, which the cast below relies on.
        searchTitleLayout.getCenterExpandRL().addView(searchButton);

        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
        // Left and right share one dimension, and top and bottom share another. getDimension
        // returns pixels as a float, and the cast truncates, so 10.5 becomes 10.
        params.leftMargin =
                (int)getResources().getDimension(R.dimen.search_button_margin_left);
        params.rightMargin =
                (int)getResources().getDimension(R.dimen.search_button_margin_left);
        params.topMargin =
                (int)getResources().getDimension(R.dimen.search_button_margin_top);
        params.bottomMargin =
                (int)getResources().getDimension(R.dimen.search_button_margin_top);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button passes an empty string as the query.
                search("");
                // enter activity
            }
        });

        TextView hotTitle =
                (TextView) rootSearchLayout.findViewById(R.id.page_search_hot_title);
        AppConfig.getInstance().setYouyuanFont(hotTitle);

        TextView historyTitle =
                (TextView) rootSearchLayout.findViewById(R.id.page_search_history_title);
        AppConfig.getInstance().setYouyuanFont(historyTitle);


        // clear history button
        TextView clearHistoryTv =
                (TextView) rootSearchLayout.findViewById(R.id.clear_history_text);
        AppConfig.getInstance().setYouyuanFont(clearHistoryTv);

        LinearLayout clearHistoryButton =
                (LinearLayout) rootSearchLayout.findViewById(R.id.clear_history_button);
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deletes every stored Query, then rebuilds the history cloud so it is drawn
                // empty.
                localDbUtils.removeAllObject(Query.class);
                showQueryHistory();

                Toast.makeText(getmContext(), "清除搜索历史成功！", Toast.LENGTH_SHORT).show();
            }
        });


        // request hot query info
        requestHotQuery();
    }

    public void initData() {

    }

    @Override
    public void onResume() {
        super.onResume();

        // History is read again on every resume, so queries stored while the user was away from
        // this tab appear on return.
        showQueryHistory();
    }

    private void showQueryHistory() {

        List<Query> queryList = localDbUtils.getObjectList(Query.class);
        LogUtils.d("query history size "+queryList.size());

        // Old tags are cleared first, so repeated calls never duplicate entries.
        historyTagLayout.clearAll();

        // Collections.sort needs Query to be Comparable, so the display order comes from its
        // compareTo.
        if(queryList.size() > 0) {
            // sort query history
            Collections.sort(queryList);

            for(int i=0;i<queryList.size();i++) {

                // Tag ids are the sorted positions; for example, three queries get ids 0, 1 and 2.
                historyTagLayout.add(new Tag(i, queryList.get(i).getQuery()));
            }
        }
        // Drawn even for an empty list, so a cleared cloud is redrawn with no tags.
        historyTagLayout.drawTags();
    }

    // enter activity with query string

    private void search(String query) {

        Intent intent = new Intent();
        intent.setClass(getActivity(), SearchActivity.class);
        // The text is passed under the extra key "query", even when it is empty.
        intent.putExtra("query", query);
        startActivity(intent);
    }

    private void requestHotQuery() {

        HttpRequestCallBack<String> cb = new HttpRequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                try {
                    // JsonResult parses the body. The result array is read only when isSuccess is
                    // true, and each element is taken as a string, in the server's order.
                    JsonResult jResult = new JsonResult(responseInfo.result);
                    if(jResult.isSuccess()){
                        // get return content to show
                        JSONArray jsonArray = jResult.getResultArray();
                        List<String> queries = new ArrayList<String>();
                        for(int i=0;i< jsonArray.length();i++) {
                            String str = jsonArray.getString(i);
                            queries.add(str);
                        }
                        showHotQuery(queries);
                    }
                } catch (AppException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(WHttpException error, String msg) {
                super.onFailure(error, msg);
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        };
        ApiClient.getResultByUrl(appContext, cb,
                "http://api.shopapp.example/v2/search/hotwords", false);
    }

    // show hot query into tag layout
    private void showHotQuery(List<String> queries) {
        // The cloud is emptied first, and ids follow the server's order starting at 0. For
        // example, ["a","b"] yields tags 0:"a" and 1:"b".
        hotTagLayout.clearAll();

        int index = 0;
        for (String q : queries) {
            hotTagLayout.add(new Tag(index, q));
            index++;
        }

        hotTagLayout.drawTags();
    }

}
