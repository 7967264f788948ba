/*
 * Binds replies: each row shows the replier's name, the reply time and the reply content, which
 * goes through a ContentAdapter into a nested InnerListView. Rows reuse their views through a
 * ViewHolder1 stored as the row's tag.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltevio.seldefen.entity.SubList;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.eltevio.seldefen.util.TimeTool;
import com.ixmerel.tools.widget.InnerListView;

import selnotia.seldefen.R;

import java.util.List;

/**
 * 
 * 
 * 分评论的适配器
 * 
 * */
public class SubCommentAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Held as passed, so changes made by the caller appear after notifyDataSetChanged; a null list
	 * makes getCount throw.
	 */
	private List<SubList> subList;
	class ViewHolder1 {
		TextView name;
		InnerListView innerListView;
		TextView time;
	}

	private BitmapUtils bitmapUtils;

	public SubCommentAdapter(Context mContext,
			List<SubList> subList) {
		this.mContext = mContext;
		this.subList = subList;
		bitmapUtils = new BitmapUtils(mContext);

	}

	@Override
	public int getCount() {
		return subList.size();
	}

	@Override
	public Object getItem(int position) {
		return subList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder1 holder;

		// Only a freshly inflated row looks up its views; a recycled row gets the same holder back
		// from its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sub_comment_layout, null);
			holder = new ViewHolder1();

			holder.name = (TextView) convertView
					.findViewById(R.id.sub_comment_name_tv);
			holder.innerListView = (InnerListView) convertView
					.findViewById(R.id.sub_comment_content_ilv);
			holder.time = (TextView) convertView
					.findViewById(R.id.sub_comment_time_tv);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder1) convertView.getTag();
		}

		holder.name.setText(subList.get(position).getUser_name() + "");
		
		// A new ContentAdapter is built on every bind, with null as its third argument, so the
		// nested list always shows this row's content and never the previous one's.
		ContentAdapter commentContentAdapter = new ContentAdapter(mContext, subList
				.get(position).getContent(), null);

		holder.innerListView.setAdapter(commentContentAdapter);
		holder.time
				.setText(TimeTool.getFriedlyTimeStr(subList.get(position).getReply_time()) + "");
		return convertView;
	}
}
