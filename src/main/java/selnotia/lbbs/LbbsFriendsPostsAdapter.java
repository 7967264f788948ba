/*
 * Adapter that turns a list of LBbsPostInfo posts into list rows showing author, time, distance,
 * reply count, subject, excerpt, optional category, picture, avatar and audio clip. getView
 * inflates a row only when no recycled view is offered, caches its child views in a ViewHolder
 * stored as the view's tag, then rebinds every field for the current position. Optional parts are
 * shown or hidden on each bind, so a recycled row never keeps the previous post's state. The click
 * listeners are inner classes of LbbsFriendsPostsActivity, so the adapter must be built with that
 * activity as its context.
 */
package selnotia.lbbs;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.util.MyFormat;
import selnotia.util.TimeTool;
import selnotia.widget.AudioPlayLayout;

import java.util.List;

    public class LbbsFriendsPostsAdapter extends BaseAdapter {
        public String tag = "BbsKindAdapter-TAG";
        Context context = null;
        private List<LBbsPostInfo> lbbsPostList;
        private LayoutInflater layoutInflater;

        /**
         * Keeps the caller's list, not a copy. getCount and getItem read it on each call, so the
         * list must not be null.
         */
        public LbbsFriendsPostsAdapter(Context context, List<LBbsPostInfo> l) {
            this.context = context;
            lbbsPostList = l;
            layoutInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return lbbsPostList.size();
        }

        public Object getItem(int position) {
            return lbbsPostList.get(position);
        }

        /**
         * The position doubles as the id, so ids are not stable if the list is reordered.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LBbsPostInfo postItem = lbbsPostList.get(position);

            ViewHolder holder;
            // A null convertView means no row is available for reuse. The inflate, lookups and
            // setTag below run once per new row, not once per bind.
            if (convertView == null) {
                convertView = layoutInflater.inflate(
                        R.layout.lbbs_main_post_item_mans, null);

                holder = new ViewHolder();

                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.timeText = (TextView) convertView.findViewById(R.id.time);
                holder.distanceText = (TextView) convertView
                        .findViewById(R.id.distance);
                holder.subjectText = (TextView) convertView
                        .findViewById(R.id.subject);
                holder.simpleText = (TextView) convertView
                        .findViewById(R.id.simple);
                holder.imgView = (ImageView) convertView.findViewById(R.id.img);
                holder.txView = (ImageView) convertView
                        .findViewById(R.id.touxiang);
                holder.kindText = (TextView) convertView.findViewById(R.id.kind);
                holder.hotNumText = (TextView) convertView
                        .findViewById(R.id.hot_num);
                holder.audioPlay= (AudioPlayLayout)convertView.findViewById(R.id.audio_play);

                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            // set data
            holder.nameText.setText("" + postItem.userName);
            // The 1000L operand makes the multiplication run in long arithmetic. In int arithmetic
            // a value such as 1,700,000,000 times 1000 would overflow.
            holder.timeText.setText(""
                    + TimeTool.getFriedlyTimeStr2(postItem.create_time * 1000L));
            // The (int) cast drops any fraction before formatting, e.g. 12.9 becomes 12.
            holder.distanceText.setText(""
                    + MyFormat.getFriendlyDistance((int) postItem.distance));

            // A count such as 5 shows as "5度". Zero or less hides the view, which a reused row may
            // have left visible.
            if (postItem.replyNum > 0) {
                holder.hotNumText.setText(postItem.replyNum + "度");
                holder.hotNumText.setVisibility(View.VISIBLE);
            } else
                holder.hotNumText.setVisibility(View.GONE);

            // The subject is wrapped in 《》 and parsed as HTML, so tags inside it render as
            // styling.
            holder.subjectText.setText(Html.fromHtml("《" + postItem.subject + "》"));

            holder.simpleText.setText("" + postItem.simple);

            if (holder.kindText != null) {
                holder.kindText.setVisibility(View.VISIBLE);
                holder.kindText.setText("#" + postItem.kind + "#");
            } else {
                // This row layout has no kind view, so there is nothing to hide.

            }

            if (postItem.img != null) {
                holder.imgView.setBackgroundDrawable(postItem.img);
                holder.imgView.setVisibility(View.VISIBLE);
            } else {
                holder.imgView.setVisibility(View.GONE);
            }
            if (postItem.tx != null) {
                holder.txView.setBackgroundDrawable(postItem.tx);
            } else if (postItem.nmBmp != null)
                holder.txView.setBackgroundDrawable(postItem.nmBmp);

   // Hidden first, then shown again only for a real clip. This keeps a reused row from showing the
   // previous post's audio.
   holder.audioPlay.setVisibility(View.GONE); 
   // An audioId of "0", like null, counts as no audio.
   if(postItem.audioId!=null&&!postItem.audioId.equals("0")){
        holder.audioPlay.setAudioInfo(postItem.audioId,postItem.audioLen);
        holder.audioPlay.setVisibility(View.VISIBLE);
        holder.audioPlay.setShareFromCSListener(new LbbsBaseActivity.PostInfoShare(postItem));
    }

    // A fresh listener on each bind ties the click to this row's current post. The cast throws if
    // the context is any other class.
    holder.txView.setOnClickListener(((LbbsFriendsPostsActivity)context).new UserClkListenner(postItem));
    holder.nameText.setOnClickListener(((LbbsFriendsPostsActivity)context).new UserClkListenner(postItem));
    if (holder.kindText != null)
        holder.kindText.setOnClickListener(((LbbsFriendsPostsActivity)context).new BbsKindClkListenner(postItem));

    return convertView;
	    }

       /**
        * Holds the row's child views so a reused row skips repeated findViewById lookups.
        */
       private class ViewHolder {
        TextView nameText, distanceText, timeText, subjectText, simpleText, kindText, hotNumText;
        ImageView imgView, txView;
        AudioPlayLayout audioPlay;
    }
}
