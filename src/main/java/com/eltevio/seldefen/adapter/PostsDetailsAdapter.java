/*
 * Builds a post detail screen as a single list. Position 0 is a header with the author's avatar,
 * name, time, title, address and the post content. Each later position shows one reply from
 * detailsApi.getList(), offset by one. Each row binds nested InnerListViews to a freshly built
 * ContentAdapter, and reply rows also get a SubCommentAdapter for their sub-replies. setData swaps
 * in a new PostsDetailsApi and refreshes the list. Until then the constructor's empty instance is
 * used, so getCount reports one row whenever that instance's reply list is null or empty.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.ReplyList;
import com.eltevio.seldefen.entity.SubList;
import com.eltevio.seldefen.entity.api.PostsDetailsApi;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.eltevio.seldefen.util.TimeTool;
import com.ixmerel.tools.widget.InnerListView;

import selnotia.seldefen.R;

import java.util.List;

/**
 * 帖子详情Adapter类
 */
public class PostsDetailsAdapter extends BaseAdapter {
	private final int VIEW_TYPE_1 = 0;
	private final int VIEW_TYPE_2 = 1;
	private Context mContext;
	private PostsDetailsApi detailsApi;
	private BitmapUtils bitmapUtils;

	public PostsDetailsAdapter(Context context) {
		mContext = context;
		detailsApi = new PostsDetailsApi();

		bitmapUtils = new BitmapUtils(context);
	}

	/**
	 * A null argument is ignored, so the data already shown stays on screen.
	 */
	public void setData(PostsDetailsApi api) {
		if(api != null) {
			detailsApi = null;
			detailsApi = api;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// The extra row is the header. For example, 3 replies give 4 rows, and a null or empty
		// reply list gives 1 row.
		return detailsApi.getList() == null || detailsApi.getList().size() == 0 ? 1 : detailsApi.getList().size() + 1;
	}

	@Override
	public Object getItem(int i) {
		// Returns the position itself rather than a data object.
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getItemViewType(int position) {
		// Declaring two view types makes the list view hand back recycled views only to rows of
		// the same type, so the tag casts in getView match the holder class.
		return position == 0 ? VIEW_TYPE_1 : VIEW_TYPE_2;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * ViewHolder ，显示帖子作者信息，帖子文章信息
	 */
	class ViewHolder1 {
		ImageView authorImg;
		TextView authorName;
		TextView postTime;
		TextView title;
		TextView address;
		InnerListView listView;
	}

	/**
	 * ViewHolder,显示评论信息,包括回复，楼层顺序
	 */
	class ViewHolder2 {
		ImageView replyAuthorIv;
		TextView replyAuthorName;
		TextView replyLayer;
		TextView replyTime;
		InnerListView replyComment;
		InnerListView subComment;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder1 holder1 = null;
		ViewHolder2 holder2 = null;
		// The type is computed once and used three times: to inflate a new row, to read the holder
		// from a recycled one, and to bind the data.
		int type = getItemViewType(i);
		if (view == null) {
			switch (type){
				case VIEW_TYPE_1:
					view = LayoutInflater.from(mContext).inflate(R.layout.posts_details_content, null);
					holder1 = new ViewHolder1();
					holder1.authorImg = (ImageView) view.findViewById(R.id.posts_author_ci);
					holder1.authorName = (TextView) view.findViewById(R.id.posts_author_name_tv);
					holder1.postTime = (TextView) view.findViewById(R.id.posts_time_tv);
					holder1.title = (TextView) view.findViewById(R.id.posts_title_tv);
					holder1.address = (TextView) view.findViewById(R.id.posts_details_address_tv);
					holder1.listView = (InnerListView) view.findViewById(R.id.posts_content_ilv);
					view.setTag(holder1);
					break;
				case VIEW_TYPE_2:
					view = LayoutInflater.from(mContext).inflate(R.layout.posts_details_reply, null);
					holder2 = new ViewHolder2();
					holder2.replyAuthorIv = (ImageView) view.findViewById(R.id.posts_author_ci);
					holder2.replyAuthorName = (TextView) view.findViewById(R.id.posts_author_name_tv);
					holder2.replyLayer = (TextView) view.findViewById(R.id.posts_author_layer_tv);
					holder2.replyTime = (TextView) view.findViewById(R.id.reply_time);
					holder2.replyComment = (InnerListView) view.findViewById(R.id.posts_details_reply_comment);
					holder2.subComment = (InnerListView) view.findViewById(R.id.posts_details_reply_comment_sub);
					view.setTag(holder2);
					break;
				default:
					break;
			}
		} else {
			switch (type){
				case VIEW_TYPE_1:
					holder1 = (ViewHolder1) view.getTag();
					break;
				case VIEW_TYPE_2:
					holder2 = (ViewHolder2) view.getTag();
					break;
				default:
					break;
			}
		}
		switch (type){
			case VIEW_TYPE_1:
				//ViewHolder1 ，显示帖子作者信息及帖子内容
				if(!TextUtils.isEmpty(detailsApi.getTx_id()) && !detailsApi.getTx_id().equals("0")) {
					String iconUrl = UrlApi.getImgUrl(mContext, R.string.comm_cut_img_url, detailsApi.getTx_id());
					bitmapUtils.display(holder1.authorImg, iconUrl);
				} else {
					holder1.authorImg.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.head_));
				}
				holder1.authorName.setText("" + detailsApi.getUser_name());
				// An edit time of 0 falls back to the creation time. Both values are seconds and
				// are multiplied by 1000 for the formatter.
				long time = detailsApi.getEdit_time();
				//时间
				if(time == 0) {
					time = detailsApi.getCreate_time();
				}
				holder1.postTime.setText("" + TimeTool.getFriedlyTimeStr(time * 1000));
				holder1.title.setText("" + detailsApi.getSubject());
				String addrStr = detailsApi.getAddr();
				// 地址
				if(!TextUtils.isEmpty(addrStr) && !addrStr.equals("")) {
				} else {
					// An empty address is shown as the text "未知地址".
					addrStr = "未知地址";
				}
				holder1.address.setText("" + addrStr);
				//装有帖子内容的ListView
				ContentAdapter contentAdapter = new ContentAdapter(mContext, detailsApi.getContent(), detailsApi.getImg_wh());
				holder1.listView.setAdapter(contentAdapter);
				break;
			case VIEW_TYPE_2:
				//ViewHolder2,显示评论
				ReplyList replyList = detailsApi.getList().get(i - 1);
				//评论者头像
				if(!TextUtils.isEmpty(replyList.getTx_id()) && !replyList.getTx_id().equals("0")) {
					String iconUrl = UrlApi.getImgUrl(mContext, R.string.comm_cut_img_url, replyList.getTx_id());
					bitmapUtils.display(holder2.replyAuthorIv, iconUrl);
				} else {
					// Clearing the image first stops a recycled row from keeping another reply's
					// avatar behind the default background.
					holder2.replyAuthorIv.setImageDrawable(null);
					holder2.replyAuthorIv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.head_));
				}
				//评论者名字
				holder2.replyAuthorName.setText("" + replyList.getUser_name());
				// The floor number is followed by "楼". For example, a layer of 3 shows "3楼".
				holder2.replyLayer.setText(replyList.getLayer() + "楼");
				holder2.replyTime.setText("" + TimeTool.getFriedlyTimeStr(replyList.getReply_time() * 1000));
				ContentAdapter commentContentAdapter = new ContentAdapter(mContext, replyList.getContent(), replyList.getImg_wh());
				holder2.replyComment.setAdapter(commentContentAdapter);
				//评论下面的回复
				if(replyList.getSub_list() != null && replyList.getSub_list().size() > 0) {
					List<SubList> subList = replyList.getSub_list();
					SubCommentAdapter subCommentAdaper = new SubCommentAdapter(mContext, subList);
					holder2.subComment.setAdapter(subCommentAdaper);
				} else {
					// Setting a null adapter removes sub-replies left over from a recycled row.
					holder2.subComment.setAdapter(null);
				}
				break;
		}
		return view;
	}
}
