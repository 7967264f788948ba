/*
 * Binds a list of ActsInfo entries to acts_item rows, each with a round head image, owner name,
 * relative creation time, subject and a delete button. getView reuses recycled rows through the
 * ViewHolder tag and points each row's delete button at delActs for the entry it now shows.
 * delActs posts the delete request, and when the JSON reply has "ret" true it removes that entry
 * from infos and calls notifyDataSetChanged so the list redraws. infos is the same list object the
 * caller passed in, so a removal here also changes the caller's list.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.ActsInfo;
import com.eltevio.seldefen.util.DataProcess;
import com.eltevio.seldefen.util.TimeTool;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CircleImageView;

import selnotia.seldefen.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActsListAdapter extends BaseAdapter {

    private Context context;
    /**
     * getCount treats a null list as empty, but getItem, getView and delActs all expect it to be
     * non-null.
     */
    private List<ActsInfo> infos;
    private LayoutInflater inflater;

    /**
     * A single instance is created with the adapter and used for every row's head image.
     */
    BitmapUtils bitmapUtils;

    public ActsListAdapter(Context context, List<ActsInfo> infos) {
        this.context = context;
        this.infos = infos;
        inflater = LayoutInflater.from(context);
        bitmapUtils = new BitmapUtils(context);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the ListView never asks for a view.
        return infos != null ? infos.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift for later rows once an entry is deleted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The entry is read before the recycle check because every row, new or reused, is rebound
        // below.
        final ActsInfo info = infos.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.acts_item, null);
            holder = new ViewHolder();

            holder.imageView = (CircleImageView) convertView.findViewById(R.id.acts_head);
            holder.nameText = (TextView) convertView.findViewById(R.id.acts_owner_name);
            holder.timeText = (TextView) convertView.findViewById(R.id.acts_create_time);
            holder.subjectText = (TextView) convertView.findViewById(R.id.acts_subject);
            holder.delActs = (Button) convertView.findViewById(R.id.del_acts);

            // This keeps the entry the row had when it was first inflated; the rebinding below and
            // the delete listener use the local info instead.
            holder.info = info;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The image URL comes from the comm_cut_img_url template and the entry's img_id.
        String url = UrlApi.getImgUrl(context, R.string.comm_cut_img_url, info.getImg_id());
        bitmapUtils.display(holder.imageView, url);

        holder.nameText.setText(info.getOwner_name());
        // create_time is scaled by 1000 before formatting, and the cast to long comes first so the
        // product is 64-bit; for example 1,700,000,000 × 1000 would overflow an int.
        holder.timeText.setText("" + TimeTool.getFriedlyTimeStr(((long) info.getCreate_time()) * 1000));

        String subject = DataProcess.getTitleFromOriTitle(info.getSubject());
        holder.subjectText.setText(subject);

        // A new listener replaces the old one on every bind, so a recycled button always deletes
        // the entry that row currently shows.
        holder.delActs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delActs(info, position);
            }
        });

        return convertView;
    }

    public class ViewHolder {
        public CircleImageView imageView;
        public TextView nameText;
        public TextView timeText;
        public TextView subjectText;
        public Button delActs;
        public ActsInfo info;
    }

    /**
     * Posts the delete with action 0 and act_kind 1. The row holding info is removed from the list only
     * after the server answers with "ret" true.
     */
    public void delActs(final ActsInfo info, final int pos) {
        String url = UrlApi.getUrl(context, R.string.bbs_act_del);
        OCHttpUtils httpUtils = new OCHttpUtils();

        LogUtils.e("--删除收藏--  " + info.getUid() + "    " + SharedPrefUtils.getInstance().getsUdid());
        LogUtils.e("------ post_id:" + info.getPost_id() + "  uid:" + info.getUid() + "  action:0   act_kind:1");

        WRequestParams params = new WRequestParams();
        // The body carries the entry's post_id and uid, plus the fixed values action 0 and
        // act_kind 1.
        params.addBodyParameter("post_id", info.getPost_id(), "uid", info.getUid(),
                "action", 0, "act_kind", 1);

        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(WHttpException error, String msg) {
                // On failure the message from the HTTP layer is shown and the list stays
                // unchanged.
                Toast.makeText(context, "删除失败，原因：" + msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.e("删除收藏是否成功? json: " + responseInfo.result);

                try {
                    // A body that is not JSON, or that lacks a boolean "ret", throws
                    // JSONException; the catch below only prints it, so no toast appears.
                    JSONObject json = new JSONObject(responseInfo.result);
                    if (json != null && json.getBoolean("ret")) {
                        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                        // Removing by object rather than by position still hits the right entry if
                        // earlier rows were removed after this row was bound.
                        infos.remove(info);
                        // This makes the ListView ask again for getCount and getView, so the
                        // deleted row disappears.
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
