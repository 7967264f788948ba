/*
 * Backs a list of forum post replies, inflating one row per reply with its author, time, floor
 * number, text, optional audio clip, up to two inline sub-replies and a praise counter. Each row
 * offers a "more" button that opens a popup menu for edit, delete, reply and report. Praise,
 * report and collect requests are sent over HTTP. On success the changed reply object is stored in
 * a map keyed by reply id, and later row binds and popups read their flags from that map entry
 * first. One shared popup field means at most one menu is tracked at a time, and every menu action
 * dismisses it and clears it.
 */
package selnotia.lbbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.LoginActivity;
import com.eltevio.seldefen.activity.SubReplyActivity;
import com.eltevio.seldefen.entity.ActFlag;
import com.eltevio.seldefen.entity.api.ResultApi;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.InnerListView;

import selnotia.seldefen.R;
import selnotia.util.MyLog;
import selnotia.util.TimeTool;
import selnotia.widget.AudioPlayLayout;
import selnotia.widget.CSShareLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the Context to be an LbbsPostViewActivity, because getView and initPopupWindow cast it
 * to that type (and to Activity) to build listeners and inflate the popup layout.
 */
public class LbbsReplyAdapter extends BaseAdapter {
    public String tag = "BbsKindAdapter-TAG";

    /**
     * Runs the delayed setAdapter calls for the inline sub-reply lists, so it must be bound to the
     * UI thread that owns the list views.
     */
    Handler updateUiHandler = null;
    Context context = null;

    private LayoutInflater layoutInflater;
    /**
     * The adapter holds this list by reference, so changes the caller makes to it show up on the
     * next getCount/getView once the list is refreshed.
     */
    private List<LbbsPostReplyInfo> lbbsPostReplyList;
    private BitmapUtils bitmapUtils;
    /**
     * Maps reply_id to the reply whose praise, report or collect flag was changed by a successful
     * request in this adapter; lookups check this entry before the reply's own fields.
     */
    Map<String, LbbsPostReplyInfo> map = new LinkedHashMap<>();
    /**
     * The single currently tracked popup menu; set by initPopupWindow, and nulled whenever it is
     * dismissed by a click handler or an outside touch.
     */
    PopupWindow popupWindow;
    /**
     * Replaced with a fresh ActFlag on every getUserAct call, so only the latest call's result is
     * kept here.
     */
    ActFlag actFlag;

    /**
     * The list and handler may be null or empty, and the row methods guard against a null list;
     * the BitmapUtils instance is created once and reused for every avatar load.
     */
    public LbbsReplyAdapter(
            Context context,
            List<LbbsPostReplyInfo> lbbsPostReplyList,
            Handler updateUiHandler) {
        this.context = context;
        this.lbbsPostReplyList = lbbsPostReplyList;
        this.layoutInflater = LayoutInflater.from(context);
        this.updateUiHandler = updateUiHandler;
        bitmapUtils = new BitmapUtils(context);
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the view shows no rows instead of throwing.
        return lbbsPostReplyList == null ? 0 : lbbsPostReplyList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list or a position at or past the end, rather than throwing
        // IndexOutOfBoundsException.
        return lbbsPostReplyList != null && position< lbbsPostReplyList.size()? lbbsPostReplyList.get(position): null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;

        if (lbbsPostReplyList != null && position < lbbsPostReplyList.size()) {
            final LbbsPostReplyInfo info = lbbsPostReplyList.get(position);

            // Only a freshly inflated row looks up its child views and builds a ViewHolder.
            // Recycled rows skip straight to binding using the holder stored in the tag.
            if (convertView == null) {
                view = this.layoutInflater.inflate(R.layout.lbbs_post_reply_item3, null);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.nameText = (TextView) view.findViewById(R.id.name);
                viewHolder.timeText = (TextView) view.findViewById(R.id.time);
                viewHolder.layerText = (TextView) view.findViewById(R.id.layer);
                viewHolder.contentText = (TextView) view.findViewById(R.id.content);
                viewHolder.imgView = (ImageView) view.findViewById(R.id.img);
                viewHolder.listLink = view.findViewById(R.id.content_link);
                viewHolder.txView = (ImageView) view.findViewById(R.id.touxiang);
                viewHolder.opAreaView = view.findViewById(R.id.op_area);
                viewHolder.editText = (TextView) view.findViewById(R.id.edit_reply);
                viewHolder.delText = (TextView) view.findViewById(R.id.del_reply);
                viewHolder.replyText = (TextView) view.findViewById(R.id.r_reply);

                viewHolder.txView = (ImageView) view.findViewById(R.id.touxiang);
                viewHolder.audioPlay = (AudioPlayLayout) view.findViewById(R.id.audio_play);
                viewHolder.audioPlay.setVisibility(View.GONE);
                viewHolder.playLayout = (com.eltevio.seldefen.widget.custom.AudioPlayLayout) view.findViewById(R.id.audio_play2);
                viewHolder.playLayout.setVisibility(View.GONE);
                viewHolder.subListView = (InnerListView) view.findViewById(R.id.list);
                viewHolder.zanLy = (LinearLayout) view.findViewById(R.id.post_zan_ly);
                viewHolder.zanIco = (ImageView) view.findViewById(R.id.reply_zan_ico);
                viewHolder.zanText = (TextView) view.findViewById(R.id.reply_zan_text);
                // Each holder owns its own "more replies" footer view, so the same footer can be
                // removed and re-added to that row's sub-list on every bind without touching other
                // rows.
                viewHolder.subMoreView = layoutInflater.inflate(R.layout.sub_more_layout, null);
                viewHolder.subMoreText = (TextView)viewHolder.subMoreView.findViewById(R.id.more_sub_text);
                viewHolder.addButton = (RelativeLayout) view.findViewById(R.id.lbbs_post_img);
                // The popup-menu layout is inflated through the Activity's inflater, which is why
                // the context must be an Activity here.
                viewHolder.hotMore = (LinearLayout) ((Activity)context).getLayoutInflater().inflate(R.layout.hot_more_popupwindow_layout, null);
                viewHolder.zanPop = (LinearLayout) viewHolder.hotMore.findViewById(R.id.hot_more_pop_zan_ll);
                viewHolder.scPop = (LinearLayout) viewHolder.hotMore.findViewById(R.id.hot_more_pop_favorite_ll);
                viewHolder.jbPop = (LinearLayout) viewHolder.hotMore.findViewById(R.id.hot_more_pop_warning_ll);

                // Share callbacks are wired only when the hosting context implements the share
                // listener interface; otherwise the audio view gets no listener.
                if (context instanceof CSShareLayout.CSShareLinsenter) {
                    viewHolder.audioPlay.setShareFromCSListener((CSShareLayout.CSShareLinsenter) context);
                }

                view.setTag(viewHolder);
            } else {
                view = convertView;
            }

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.nameText.setText("" + info.user_name);
            // reply_time is multiplied by 1000 before formatting, so a stored value of 60 reaches
            // the formatter as 60000.
            viewHolder.timeText.setText("" + TimeTool.getFriedlyTimeStr2(info.reply_time * 1000l));
            viewHolder.layerText.setText((info.layer) + "楼");
            // The text is reassigned only when it differs from what is already shown, which avoids
            // resetting an unchanged TextView on recycled rows.
            if (!("" + info.content).equals(viewHolder.contentText.getText().toString())) {
                viewHolder.contentText.setText("" + info.content);
            }

            // The second audio view appears only for an "audio" kind with a positive length; xlen
            // 0 or any other kind hides it, so recycled rows never keep a stale player visible.
            if (info.xkind != null && info.xkind.equals("audio") && info.xlen > 0) {
                viewHolder.playLayout.setVisibility(View.VISIBLE);
                viewHolder.playLayout.setAudioInfo(info.xid, info.xlen);
            }
            else {
                viewHolder.playLayout.setVisibility(View.GONE);
            }

            if (info.content == null || info.content.equals("")) {
                viewHolder.contentText.setVisibility(View.GONE);
            } else {
                viewHolder.contentText.setVisibility(View.VISIBLE);
            }

            viewHolder.listLink.setVisibility(View.GONE);

            // The link area is first hidden and then shown only when sub-replies exist, so a
            // recycled row that had sub-replies does not keep showing them for a reply without
            // any.
            if (info.list != null && info.list.size() > 0) {
                viewHolder.listLink.setVisibility(View.VISIBLE);

                // With three or more sub-replies, the loop copies just the first two: it adds item
                // 0, num becomes 1, it adds item 1, then breaks. For a list of 5, two rows are
                // shown and the footer reads "查看更多5条回复".
                if (info.list.size() >= 3) {
                    List<LbbsPostSubReplyInfo> subReplyInfos = new ArrayList<>();
                    int num = 0;
                    for (LbbsPostSubReplyInfo replyInfo : info.list) {
                        subReplyInfos.add(replyInfo);
                        if (num == 1) {
                            break;
                        }
                        num++;
                    }
                    // The sub-adapter is cached on the reply object, so it is built once per reply
                    // and reused across rebinds until a click clears it.
                    if (info.listAdapter == null) {
                        info.listAdapter = new LbbsSubReplyAdapter(context, subReplyInfos);
                    }

                    // The adapter is posted to the list 30 ms later, and only when it differs from
                    // the one already attached, so rebinding a row that already shows this reply
                    // does not reset its sub-list.
                    if (info.listAdapter != null && !info.listAdapter.equals(viewHolder.subListView.getAdapter())) {
                        final ViewHolder holder = viewHolder;

                        updateUiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                holder.subListView.setAdapter(info.listAdapter);
                            }
                        }, 30);
                    }
                    // Removing the footer before adding it keeps exactly one footer on the
                    // sub-list, even when the same row is bound many times.
                    viewHolder.subListView.removeFooterView(viewHolder.subMoreView);
                    viewHolder.subListView.addFooterView(viewHolder.subMoreView);
                    if (info.list != null){
                        viewHolder.subMoreText.setText("查看更多"+ info.list.size() +"条回复");
                    }
                    // Opening the full thread clears the cached sub-adapter, so the next bind
                    // builds a new one. The reply and its position go to SubReplyActivity, and the
                    // reply is also stored on the static LbbsPostViewActivity instance.
                    viewHolder.subMoreView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            info.listAdapter = null;
                            Intent intent = new Intent();
                            intent.putExtra("lbbs_posted_reply",info);
                            intent.putExtra("position",position);
                            intent.setClass(context,SubReplyActivity.class);
                            context.startActivity(intent);
                            LbbsPostViewActivity.lbbsPostViewActivity.postReplyInfo = info;
                        }
                    });
                } else {
                    // Fewer than three sub-replies are all shown through an adapter over the full
                    // list, with the footer removed so a recycled row from the long case loses its
                    // "more" link.
                    viewHolder.subListView.removeFooterView(viewHolder.subMoreView);
                    if (info.listAdapter == null) {
                        info.listAdapter = new LbbsSubReplyAdapter(context, info.list);
                    }
                    if (info.listAdapter != null && !info.listAdapter.equals(viewHolder.subListView.getAdapter())) {
                        final ViewHolder holder = viewHolder;
                        updateUiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                holder.subListView.setAdapter(info.listAdapter);
                            }
                        }, 30);
                    }
                }
                viewHolder.subListView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.subListView.setVisibility(View.GONE);
            }

            // One listener instance handles clicks on both the name and the avatar, opening that
            // reply author's user page.
            LbbsPostViewActivity.UserPageListener listener = ((LbbsPostViewActivity) context).new UserPageListener(info);
            viewHolder.nameText.setOnClickListener(listener);
            viewHolder.txView.setOnClickListener(listener);
            String url = UrlApi.getImgUrl(context, R.string.comm_cut_img_url, info.tx_id);
            bitmapUtils.display(viewHolder.txView, url);

            final LbbsPostReplyInfo tmpInfo = info;
            final ViewHolder tmpHolder = viewHolder;
            // The edit/delete area follows the reply's show_op flag, so the open or closed state
            // survives row recycling.
            viewHolder.opAreaView.setVisibility(info.show_op ? View.VISIBLE : View.GONE);
            // Tapping the floor label toggles the op area and flips show_op, keeping the flag and
            // the visibility in step for the next bind.
            viewHolder.layerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyLog.d(tag, "into layer-text-onclick");
                    if (!tmpInfo.show_op) {
                        tmpHolder.opAreaView.setVisibility(View.VISIBLE);
                    } else {
                        tmpHolder.opAreaView.setVisibility(View.GONE);
                    }
                    tmpInfo.show_op = tmpInfo.show_op ? false : true;
                }
            });

            // bManage reveals both edit and delete, bParentManage alone reveals only delete, and
            // with neither flag both stay hidden.
            if (info.bManage) {
                viewHolder.editText.setVisibility(View.VISIBLE);
                viewHolder.delText.setVisibility(View.VISIBLE);
            } else {
                if (info.bParentManage) {
                    viewHolder.delText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.delText.setVisibility(View.GONE);
                }
                viewHolder.editText.setVisibility(View.GONE);
            }

            final ViewHolder holder = viewHolder;
            // Praising requires a non-empty stored user name; without one, the user gets a login
            // prompt toast and LoginActivity is started instead of sending a request.
            viewHolder.zanLy.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings ("deprecation")
                @Override
                public void onClick(View view) {
                    String userName = SharedPrefUtils.getInstance().getUserName();
                    if (!TextUtils.isEmpty(userName) && userName.length() > 0) {
                        zanPost(holder, info);
                    }else{
                        Toast.makeText(context,"请登录",Toast.LENGTH_SHORT).show();
                        context.startActivity(new Intent(context, LoginActivity.class));
                    }


                }
            });
            // The icon state comes from the map entry when this reply was praised or unpraised in
            // this adapter; otherwise it comes from the reply's own isPraise.
            LbbsPostReplyInfo info2 = map.get(info.reply_id);
            if (info2 != null) {
                if (info2.isPraise) {
                    viewHolder.zanIco.setBackgroundResource(R.drawable.z2);
                } else {
                    viewHolder.zanIco.setBackgroundResource(R.drawable.post_details_z1);
                }
            } else {
                if (info.isPraise) {
                    viewHolder.zanIco.setBackgroundResource(R.drawable.z2);
                } else {
                    viewHolder.zanIco.setBackgroundResource(R.drawable.post_details_z1);
                }
            }
            viewHolder.zanText.setText(info.praise_num + "");
            // A new listener is set on every bind, capturing the current position and holder so
            // the popup reads the right reply.
            viewHolder.addButton.setOnClickListener(new MoreOnClickListener(position, viewHolder));
        }

        return view;
    }

    @SuppressWarnings("deprecation")
    private void initPopupWindow(final ViewHolder viewHolder, final int position) {
        View ll = LayoutInflater.from(context).inflate(R.layout.post_more_popupwindow, null);
        popupWindow = new PopupWindow(ll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final TextView warningTextView = (TextView) ll.findViewById(R.id.post_more_pop_warning);

        final LinearLayout postEdit = (LinearLayout) ll.findViewById(R.id.post_more_edit);
        final LinearLayout postDel = (LinearLayout) ll.findViewById(R.id.post_more_del);
        final LinearLayout postReply = (LinearLayout) ll.findViewById(R.id.post_more_reply);
        final LinearLayout postWarning = (LinearLayout) ll.findViewById(R.id.hot_more_pop_warning_ll);

        LbbsPostReplyInfo replyInfo = lbbsPostReplyList.get(position);

        postEdit.setOnClickListener(((LbbsPostViewActivity) context).new MyEditReplyListener(replyInfo, popupWindow));
        postDel.setOnClickListener(((LbbsPostViewActivity) context).new MyDelReplyListener(replyInfo, popupWindow));
        postWarning.setOnClickListener(new JBOnclick(replyInfo));
        postReply.setOnClickListener(new ReplyOnClick(replyInfo));

        String uid = SharedPrefUtils.getInstance().getsUdid();
        String name = SharedPrefUtils.getInstance().getUserName();
        // With a stored user name, delete is shown for managers, for the reply's own author (uid
        // equal to the stored udid) or under bParentManage; edit visibility is left as the layout
        // sets it. With no user name, both delete and edit are hidden.
        if (name != null) {
            if (replyInfo.bManage == true || replyInfo.uid.equals(uid)) {
                postDel.setVisibility(View.VISIBLE);
            } else {
                if (replyInfo.bParentManage) {
                    postDel.setVisibility(View.VISIBLE);
                } else {
                    postDel.setVisibility(View.GONE);
                }
            }
        } else {
            postDel.setVisibility(View.GONE);
            postEdit.setVisibility(View.GONE);
        }

        // The report label switches to "已举报" when the map entry, or the reply itself if there is
        // no entry, is already marked reported.
        LbbsPostReplyInfo replyInfo3 = map.get(replyInfo.reply_id);
        if (replyInfo3 != null) {
            if (replyInfo3.isReport == true) {
                warningTextView.setText("已举报");
            }
        } else {
            if (replyInfo.isReport == true) {
                warningTextView.setText("已举报");
            }
        }

        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.hot_more_pop_bg));
        popupWindow.update();

        // A touch outside the popup dismisses it and clears the field. Returning false lets the
        // popup go on handling the event as usual.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                return false;
            }
        });
        // The popup is measured with unspecified specs to get its natural width, then placed so
        // its right edge meets the button's left edge. A button at x=600 with a 200 px wide menu
        // puts the popup at x=400, level with the button's top.
        int[] location = new int[2];
        viewHolder.addButton.getLocationInWindow(location);
        ll.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        popupWindow.showAtLocation(viewHolder.addButton, Gravity.NO_GRAVITY, location[0] - ll.getMeasuredWidth(), location[1]);
    }

    /**
     * Caches the child views of one inflated row so that rebinding a recycled row avoids repeated
     * findViewById calls; it is stored as the row view's tag.
     */
    private class ViewHolder {
        View listLink ;
        TextView nameText;
        TextView timeText;
        TextView layerText;

        View opAreaView;
        TextView editText;
        TextView delText;
        TextView replyText;

        TextView contentText;
        ImageView imgView;
        InnerListView subListView = null;
        View subMoreView;

        TextView subMoreText;

        ImageView txView;
        RelativeLayout addButton;
        LbbsPostReplyInfo info;
        AudioPlayLayout audioPlay = null;
        com.eltevio.seldefen.widget.custom.AudioPlayLayout playLayout;

        PopupWindow popupWindow;

        LinearLayout hotMore;
        LinearLayout zanPop;
        LinearLayout scPop;
        LinearLayout jbPop;

        LinearLayout zanLy;
        ImageView zanIco;
        TextView zanText;
    }

    /**
     * Acts as a toggle for the shared popup: a click while it is showing dismisses it, and
     * otherwise a new popup is built for this row.
     */
    private class MoreOnClickListener implements View.OnClickListener {

        private int position;
        private ViewHolder viewHolder;

        private MoreOnClickListener(int position, ViewHolder holder) {
            this.position = position;
            this.viewHolder = holder;
        }

        /**
         * When the field is null, or holds a popup that is no longer showing, a fresh popup is
         * created, so a stale reference never blocks the menu from opening.
         */
        @Override
        public void onClick(View view) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                popupWindow = null;
            } else {
                initPopupWindow(viewHolder, position);
            }
        }
    }

    /**
     * Posts a query for the user's actions on this reply and updates the praise, collect and
     * report labels inside the given view. The callback sets flags on the same ActFlag object that
     * this method returns and that the actFlag field holds.
     */
    public ActFlag getUserAct(View view, final LbbsPostReplyInfo info, int action_kind) {
        final TextView zanTextView = (TextView) view.findViewById(R.id.hot_more_zan_text);
        final TextView addTextView = (TextView) view.findViewById(R.id.hot_more_add_text);
        final TextView warningTextView = (TextView) view.findViewById(R.id.hot_more_pop_warning);

        actFlag = null;
        actFlag = new ActFlag();
        OCHttpUtils httpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        // The reply id is sent as post_id together with the stored udid and the caller's action
        // kind.
        params.addBodyParameter("post_id", info.reply_id, "uid", SharedPrefUtils.getInstance().getsUdid(), "act_kind", action_kind);
        String url = UrlApi.getUrl(context, R.string.get_user_acts_url);
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(WHttpException e, String s) {
                Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("评论", "" + responseInfo.result);
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    // Only the first true flag, in the order support, collect, report, changes a
                    // label; all three flags are still copied into actFlag.
                    if (json != null && json.getBoolean("ret")) {
                        if (json.getBoolean("isSupport")) {
                            zanTextView.setText("已赞");
                        } else if (json.getBoolean("isCollect")) {
                            addTextView.setText("已收藏");
                        } else if (json.getBoolean("isReport")) {
                            warningTextView.setText("已举报");
                        }
                        actFlag.setPraise(json.getBoolean("isSupport"));
                        actFlag.setCollect(json.getBoolean("isCollect"));
                        actFlag.setReport(json.getBoolean("isReport"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return actFlag;
    }

    /**
     * Toggles praise on a reply. The current state picks the endpoint: remove praise when already
     * praised, add praise otherwise. The icon and count are updated only after the server reports
     * success.
     */
    private void zanPost(final ViewHolder viewHolder, final LbbsPostReplyInfo info) {


        String support_id = info.reply_id;
        String be_praised_uid = info.uid;
        String praise_udid = SharedPrefUtils.getInstance().getsUdid();
        String session_id = SharedPrefUtils.getInstance().getsId();
        String addr = SharedPrefUtils.getInstance().getAddress();
        String gps_lng = SharedPrefUtils.getInstance().getLongitude();
        String gps_lat = SharedPrefUtils.getInstance().getLatitude();


        OCHttpUtils ocHttpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("support_id", support_id, "be_praised_uid", be_praised_uid, "praise_uid", praise_udid,
                "s_id", session_id, "s_udid", praise_udid, "praise_kind", 2, "addr", addr, "gps_lng", gps_lng, "gps_lat", gps_lat);
        String url;
        // The map entry takes precedence over the reply's own field, so a praise made earlier in
        // this adapter decides whether this request adds or removes it.
        LbbsPostReplyInfo replyInfo2 = map.get(info.reply_id);
        if (replyInfo2 != null) {
            if (replyInfo2.isPraise == true) {
                //取消赞
                url = UrlApi.getUrl(context, R.string.bbs_praise_del);
            } else {
                //点赞
                url = UrlApi.getUrl(context, R.string.bbs_praise_add);
            }
        } else {
            if (info.isPraise == true) {
                //取消赞
                url = UrlApi.getUrl(context, R.string.bbs_praise_del);
            } else {
                //点赞
                url = UrlApi.getUrl(context, R.string.bbs_praise_add);
            }
        }

        ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                Gson gson = new Gson();
                ResultApi api = gson.fromJson(responseInfo.result, ResultApi.class);
                LogUtils.e(responseInfo.result);
                // The state is read again on success to choose the branch. Adding praise turns 4
                // into 5 with the filled icon, and removing it turns 5 back into 4. The reply is
                // then stored in the map under its id.
                if (api.isRet()) {
                    LbbsPostReplyInfo replyInfo1 = map.get(info.reply_id);
                    boolean isPraise;
                    if (replyInfo1 != null) {
                        isPraise = replyInfo1.isPraise;
                    } else {
                        isPraise = info.isPraise;
                    }
                    // A failed or rejected request leaves isPraise, praise_num and the icon
                    // unchanged; only the server's message is shown in a toast.
                    if (isPraise == false) {
                        //点赞成功
                        Toast.makeText(context, "已赞", Toast.LENGTH_SHORT).show();
                        info.isPraise = true;
                        info.praise_num++;
                        map.put(info.reply_id, info);
                        viewHolder.zanIco.setBackgroundResource(R.drawable.z2);
                        viewHolder.zanText.setText(info.praise_num + "");
                    } else {
                        //取消赞成功
                        Toast.makeText(context, "取消赞", Toast.LENGTH_SHORT).show();
                        info.isPraise = false;
                        info.praise_num--;
                        map.put(info.reply_id, info);
                        viewHolder.zanIco.setBackgroundResource(R.drawable.post_details_z1);
                        viewHolder.zanText.setText(info.praise_num + "");
                    }
                } else {
                    Toast.makeText(context, "" + api.getMsg(), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(WHttpException error, String msg) {
                super.onFailure(error, msg);
                Toast.makeText(context, "" + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Handles the report item in the popup: it dismisses and clears the popup first, then checks
     * the login before anything else.
     */
    public class JBOnclick implements View.OnClickListener {
        private LbbsPostReplyInfo info;

        public JBOnclick(LbbsPostReplyInfo info) {
            this.info = info;
        }

        @SuppressWarnings ("deprecation")
        @Override
        public void onClick(View v) {
            //隐藏PopupView
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                popupWindow = null;
            }

            // Logged-in users see the reason dialog only if the reply is not already reported,
            // checking the map entry before the reply's own flag. A user without a name is sent to
            // LoginActivity.
            String userName = SharedPrefUtils.getInstance().getUserName();
            if (userName != null && userName.length() > 0) {
                LbbsPostReplyInfo replyInfo3 = map.get(info.reply_id);
                if (replyInfo3 != null) {
                    if (replyInfo3.isReport == false) {
                        showListDialog(info);
                    }
                } else {
                    if (info.isReport == false) {
                        showListDialog(info);
                    }
                }
            } else {
                Intent intent = new Intent();
                intent.setClass(context, LoginActivity.class);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Offers five fixed report reasons; the chosen label text is passed as the reason with action
     * 1 (report).
     */
    public void showListDialog(final LbbsPostReplyInfo info) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("举报原因");
        final String[] str = {"色情", "广告", "诈骗", "侵权", "其他"};
        builder.setItems(str, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                jbPost(info, 1, str[which]);
            }
        });
        builder.create().show();
    }

    /**
     * Handles the popup's reply item: after closing the popup, a logged-in user is taken to
     * SubReplyActivity for this reply, and others are sent to LoginActivity.
     */
    public class ReplyOnClick implements View.OnClickListener{

        private LbbsPostReplyInfo info;

        public ReplyOnClick(LbbsPostReplyInfo info){
            this.info = info;
        }

        @Override
        public void onClick(View view) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            String userName = SharedPrefUtils.getInstance().getUserName();
            if (userName != null && userName.length() > 0) {
                // The cached sub-adapter is cleared so the row rebuilds it on its next bind after
                // returning from the sub-reply screen.
                info.listAdapter = null;
                Intent intent = new Intent();
                intent.putExtra("lbbs_posted_reply",info);
                intent.setClass(context,SubReplyActivity.class);
                context.startActivity(intent);
                LbbsPostViewActivity.lbbsPostViewActivity.postReplyInfo = info;
            }else{
                Intent intent = new Intent();
                intent.setClass(context,LoginActivity.class);
                context.startActivity(intent);
            }
        }
    }


    /**
     * Sends a collect (action 0) or report (action 1) request unless the reply is already flagged
     * for that action. On success the matching flag is set and the reply is stored in the map.
     */
    public void jbPost(final LbbsPostReplyInfo info, final int action, final String reason) {

        String post_id = info.reply_id;
        String owner_uid = info.uid;
        String uid = SharedPrefUtils.getInstance().getsUdid();
        String s_id = SharedPrefUtils.getInstance().getsId();

        // Any action other than 0 or 1 leaves bActFlag false, so the request is still sent; on
        // success such an action is recorded as a report.
        boolean bActFlag = false;
        if (action == 0) {
            //action: 0收藏 1举报
            LbbsPostReplyInfo replyInfo1 = map.get(info.reply_id);
            if (replyInfo1 != null) {
                bActFlag = replyInfo1.isCollect;
            } else {
                bActFlag = info.isCollect;
            }
        } else if (action == 1) {
            LbbsPostReplyInfo replyInfo2 = map.get(info.reply_id);
            if (replyInfo2 != null) {
                bActFlag = replyInfo2.isReport;
            } else {
                bActFlag = info.isReport;
            }
        }

        // Already collected or already reported replies send no request and show no message.
        if (!bActFlag) {
            OCHttpUtils ocHttpUtils = new OCHttpUtils();
            WRequestParams params = new WRequestParams();
            params.addBodyParameter("post_id", post_id, "uid", uid, "owner_uid", owner_uid, "action",
                    action, "reason", reason, "act_kind", 2);
            String url = UrlApi.getUrl(context, R.string.bbs_act_add);
            ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    super.onSuccess(responseInfo);
                    Gson gson = new Gson();
                    ResultApi api = gson.fromJson(responseInfo.result, ResultApi.class);
                    LogUtils.e(responseInfo.result);
                    // On success the flag is set on the reply object itself and the reply is
                    // stored in the map, so both later lookups see it.
                    if (api.isRet()) {
                        if (action == 0) {
                            info.isCollect = true;
                            map.put(info.reply_id, info);
                        } else {
                            info.isReport = true;
                            map.put(info.reply_id, info);
                        }
                        Toast.makeText(context, action == 0 ? "收藏" : "举报了", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "" + api.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(WHttpException error, String msg) {
                    super.onFailure(error, msg);
                    Toast.makeText(context, "" + msg, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Click handler for popup items that requires a non-empty user name. It reads the reply once,
     * at construction, from the list position it is given.
     */
    private class PopListener implements View.OnClickListener {
        private int position;
        private LbbsPostReplyInfo info;
        private ViewHolder viewHolder;

        private PopListener(int position, ViewHolder holder) {
            this.position = position;
            this.viewHolder = holder;
            info = lbbsPostReplyList.get(position);
        }

        @SuppressWarnings ("deprecation")
        @Override
        public void onClick(View view) {
            String userName = SharedPrefUtils.getInstance().getUserName();
            if (!TextUtils.isEmpty(userName) && userName.length() > 0) {
                // Only the warning item does anything: it reports with the fixed reason "举报". Any
                // other id just falls through to closing the popup.
                switch (view.getId()) {
                    case R.id.hot_more_pop_warning_ll:
                        Log.e("---点击了举报---", "举报：" + info.user_name);
                        jbPost(info, 1, "举报");
                        break;
                    default:
                        break;
                }
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            } else {
                Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
                context.startActivity(new Intent(context, LoginActivity.class));
            }
        }
    }
}
