/*
 * Binds a list of Comment objects to comment_item rows, keeping each row's looked-up views in a
 * ViewHolder stored as the view's tag. Each comment's HTML content is parsed with an image getter
 * that loads embedded images into the text view. Its floor label comes from the stored layer or
 * the row position. A second list, parallel to the comments, holds one lazily created
 * SubCommentAdapter slot per position. When a comment has child replies, the nested list's adapter
 * is set through the supplied Handler after a short delay.
 */
package com.seldefen.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldefen.app.bean.Comment;
import com.seldefen.app.common.BitmapManager;
import com.eltevio.seldefen.util.TimeTool;
import com.seldefen.app.widget.CommTextView;
import com.ixmerel.tools.widget.InnerListView;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter {
	private List<Comment> commentList = null;
	/**
	 * One slot per comment position, filled with null in the constructor and replaced by a
	 * SubCommentAdapter on first use. This way each row's nested adapter is built once and reused
	 * when the row is rebound.
	 */
	private List<SubCommentAdapter> subCommentAdapters;
	private LayoutInflater layoutInflater;
	
	PopupWindow popupWindow;
	Handler updateUiHandler = null;
	Context context = null;

    BitmapUtils bitmapUtils;

	/**
	 * commentList must be non-null because its size is read here. The slot list is sized from it,
	 * so indexing the slots by position assumes the comment count matches the count at
	 * construction.
	 */
	public CommentAdapter(Context context, List<Comment> commentList, Handler updateUiHandler) {
		this.context = context;
		this.commentList = commentList;
		subCommentAdapters = new ArrayList<SubCommentAdapter>(commentList.size());
		
		for (int i = 0; i < commentList.size(); ++i)
			subCommentAdapters.add(null);
		
		layoutInflater = LayoutInflater.from(context);
		
		this.updateUiHandler = updateUiHandler;

        bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public int getCount() {
		return commentList.size();
	}

	@Override
	public Object getItem(int position) {
		if (commentList != null && position < commentList.size())
			return commentList.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// A null list or a position past the end returns null instead of a view.
		if (commentList != null && position < commentList.size()) {
			final Comment comment = commentList.get(position);
			ViewHolder holder;
			if (view == null) {
				view = layoutInflater.inflate(R.layout.comment_item, parent, false);
				holder = new ViewHolder();
				holder.nameText = (TextView) view.findViewById(R.id.name);
				holder.timeText = (TextView) view.findViewById(R.id.time);
				holder.layerText = (TextView) view.findViewById(R.id.layer);
				holder.contentText = (CommTextView) view.findViewById(R.id.content);
				holder.listLink = view.findViewById(R.id.content_link);
				holder.txView = (ImageView) view.findViewById(R.id.touxiang);//头像
				holder.opAreaView = view.findViewById(R.id.comment_op_area);
				holder.editText = (TextView) view.findViewById(R.id.edit_reply);
				holder.delText = (TextView) view.findViewById(R.id.del_reply);
				holder.replyText = (TextView) view.findViewById(R.id.r_reply);
				holder.txView = (ImageView) view.findViewById(R.id.touxiang);
				holder.subListView = (InnerListView) view.findViewById(R.id.inner_list);
				holder.zanLy = (LinearLayout) view.findViewById(R.id.post_zan_ly);
				holder.subMoreView = layoutInflater.inflate(R.layout.sub_more_layout, parent, false);
				holder.subMoreText = (TextView) holder.subMoreView.findViewById(R.id.more_sub_text);
                holder.addButton = (RelativeLayout) view.findViewById(R.id.lbbs_post_img);
				// The popup layout is inflated through the Activity's inflater, so the
				// constructor's context must be an Activity or this cast throws
				// ClassCastException.
				holder.hotMore = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.hot_more_popupwindow_layout, parent, false);
				holder.zanPop = (LinearLayout) holder.hotMore.findViewById(R.id.hot_more_pop_zan_ll);
				holder.scPop = (LinearLayout) holder.hotMore.findViewById(R.id.hot_more_pop_favorite_ll);
				holder.jbPop = (LinearLayout) holder.hotMore.findViewById(R.id.hot_more_pop_warning_ll);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.nameText.setText(comment.getUserName() + "");
			holder.timeText.setText(TimeTool.getFriedlyTimeStr2(comment.getCreateTime().getTime()) + "");
			// A stored layer of zero falls back to the row number: position 4 with layer 0 shows
			// 5楼, while a stored layer of 12 shows 12楼 at any position.
			if (comment.getLayer() != 0L)
				holder.layerText.setText(comment.getLayer() + "楼");
			else
				holder.layerText.setText(Integer.toString(position + 1) + "楼");

			/// 避免重复解析相同的内容
			if (!(comment.getContent() + "").equals(holder.contentText.getText().toString())) {
                // The check compares against the text already shown, so a recycled row holding the
                // same content skips re-parsing and image loading. Null content is parsed as the
                // empty string.
                BitmapManager.AsyncImageGetter getter = new BitmapManager.AsyncImageGetter(context, holder.contentText);
                Spanned span = Html.fromHtml(comment.getContent() != null ? comment.getContent() : "", getter, null);
                holder.contentText.setText(span);
			}

			if (comment.getContent() == null || comment.getContent().equals(""))
				holder.contentText.setVisibility(View.GONE);
			else
				holder.contentText.setVisibility(View.VISIBLE);

			final List<Comment> children = null;
			
			if (children != null && children.size() > 0) {
				LogUtils.d(String.format("Comment position: %d children size: %d", position, children.size()));
				
				// With three or more replies, only the first two are copied, because the loop
				// breaks once num reaches 1. A footer then shows the full count; five replies
				// gives 查看更多5条回复.
				if (children.size() >= 3) {
					List<Comment> subCommentList =  new ArrayList<Comment>();
					
					int num = 0;
					for (Comment child : children) {
						subCommentList.add(child);
						
						if (num == 1)
							break;
						
						num++;
					}
					
					// The slot is filled only once, so later binds reuse the adapter built on the
					// first bind.
					if (subCommentAdapters.get(position) == null)
						subCommentAdapters.set(position, new SubCommentAdapter(context, subCommentList));
					
					// Nothing is set when the nested list already uses this adapter. Otherwise
					// setAdapter is posted 30 ms later on updateUiHandler, using the captured
					// final holder and position.
					if (subCommentAdapters.get(position) != null && !subCommentAdapters.get(position).equals(holder.subListView.getAdapter())) {
						final ViewHolder postHolder = holder;
						updateUiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
                                    postHolder.subListView.setAdapter(subCommentAdapters.get(position));
							}
						}, 30);
					}
					
					// Removing before adding keeps a recycled row from holding a second copy of
					// the same footer view.
					holder.subListView.removeFooterView(holder.subMoreView);
					holder.subListView.addFooterView(holder.subMoreView);
					
					if (children != null)
						holder.subMoreText.setText("查看更多" + children.size() + "条回复");
					
					holder.subMoreView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					});
				} else { //小于3
					// With one or two replies, the whole children list backs the nested adapter
					// and no footer is added.
					if (subCommentAdapters.get(position) == null)
						subCommentAdapters.set(position, new SubCommentAdapter(context, children));
					
					if (subCommentAdapters.get(position) != null && !subCommentAdapters.get(position).equals(holder.subListView.getAdapter())) {
						final ViewHolder postHolder = holder;
						updateUiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
                                    postHolder.subListView.setAdapter(subCommentAdapters.get(position));
							}
						}, 30);
					}
				}
				
				holder.listLink.setVisibility(View.VISIBLE);
			} else {
				holder.listLink.setVisibility(View.GONE);
			}

			return view;
		}
		return null;
	}

	/**
	 * Caches the row's child views, including the separately inflated footer and popup layouts, so
	 * a recycled row needs no lookups or inflation.
	 */
	private class ViewHolder {
        CommTextView contentText;
        TextView nameText;
		TextView editText;
		TextView layerText;
		TextView likesCount;
		TextView timeText;
		TextView subMoreText;
		TextView delText;
		TextView replyText;
        RelativeLayout addButton;
        LinearLayout zanLy;
        LinearLayout hotMore;

        View subMoreView;
		View listLink;
		View opAreaView;

        InnerListView subListView = null;

        ImageView txView;
		PopupWindow popupWindow;
		LinearLayout zanPop;
		LinearLayout scPop;
		LinearLayout jbPop;

	}
}
