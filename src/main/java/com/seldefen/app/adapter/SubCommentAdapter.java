/*
 * Shows sub-comments in a list, each row one styled line built as HTML: the commenter's name and a
 * colon in blue, the escaped comment text, then a grey friendly time. The markup becomes a spanned
 * string, and a click span is laid over the leading name, whose length comes from matching the
 * name's font block with a regex and stripping its tags. Rows are recycled through a ViewHolder in
 * each row's tag, and addData lets callers append to the shared list.
 */
package com.seldefen.app.adapter;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldefen.app.bean.Comment;
import com.eltevio.seldefen.util.TimeTool;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubCommentAdapter extends BaseAdapter {
	public String tag = "BbsKindAdapter-TAG"; 
	Context context = null;
	private LayoutInflater layoutInflater;
	private List<Comment> subComments;
	
	public SubCommentAdapter(Context context,List<Comment> subComments){
		this.context = context;
		this.subComments = subComments;
		this.layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Null comments are ignored and a missing list is created on first add; the list view only
	 * shows the new row after notifyDataSetChanged.
	 */
	public void addData(Comment comment){
		if (comment != null){
			if (subComments == null){
				subComments = new ArrayList<Comment>();
			}
			subComments.add(comment);
		}
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty.
		return subComments != null ? subComments.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		return subComments.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Comment subComment = subComments.get(position);
		ViewHolder holder;
		if(convertView==null){
			convertView = layoutInflater.inflate(R.layout.sub_comment_item, null);
			holder = new ViewHolder();
			
			holder.nameText = (TextView) convertView.findViewById(R.id.name); 
			holder.timeText = (TextView) convertView.findViewById(R.id.time);
			holder.contentText = (TextView) convertView.findViewById(R.id.content);
            holder.delText = (TextView) convertView.findViewById(R.id.del_text);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Name and content are HTML-escaped so characters such as < or & show as text and cannot
		// add markup to the line.
		String infoContent ="<font color='#3567B0' style='font-size: 22;'>"
                +TextUtils.htmlEncode(String.valueOf(subComment.getUserName()))+
                "："+"</font>"+TextUtils.htmlEncode(String.valueOf(subComment.getContent()))+
                "    <font color='#A5A8AD' style='font-size: 8;'>"
                +TimeTool.getFriedlyTimeStr2(subComment.getCreateTime().getTime())+"</font>";
        // This pulls the name plus colon out of the markup, to measure how long the clickable
        // part is.
        String regex = "<font color='#3567B0' style='font-size: 22;'>.*："+"</font>";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(infoContent);

        SpannableString spStr = new SpannableString(Html.fromHtml(infoContent)); //设置字 体颜色
        ClickableSpan clickSpan = new NoLineClickSpan(subComment);

        // the clickable span covers the leading user name part
        String name = "";
        // Keeps the last match with its tags stripped; if nothing matches, name stays empty and
        // the span below covers no characters.
        while (m.find()) {
            name = Html.fromHtml(m.group()).toString();
        }

        // Offsets start at 0 because the name is the first text in the spanned string: for user
        // Ann, name is "Ann：" (4 chars), so offsets 0 to 4 become clickable and the comment text
        // does not.
        spStr.setSpan(clickSpan, 0, name.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        holder.contentText.setText(spStr);
        // LinkMovementMethod passes touches to the ClickableSpan; without it the name would not
        // react to taps.
        holder.contentText.setMovementMethod(LinkMovementMethod.getInstance());
        return convertView;
	}


    /**
     * Keeps the comment it was made for; overriding updateDrawState without calling super leaves
     * off both the underline and the link color, so the name keeps the blue from its font tag.
     */
    private class NoLineClickSpan extends ClickableSpan {
        Comment info = null;

        public NoLineClickSpan(Comment info){
            super();
            this.info = info;
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false); //设置无下划线
        }
        @Override
        public void onClick(View widget) {
        }
    }

    /**
     * Holds a row's child views, found once when the row is inflated.
     */
    private class ViewHolder{
		ImageView txView;  //头像
		TextView nameText;	 //用户名
		TextView timeText;	 //发布时间
		TextView contentText;//内容
        TextView delText; //删除按钮
	}

}
