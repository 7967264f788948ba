/*
 * Feeds a list of LBbsPostInfo posts to a list widget, one row per post, reusing rows through a
 * ViewHolder stored as each row's tag. getView copies the user name, time, distance, reply count,
 * subject, summary, kind, image, avatar and audio clip into the row, hiding widgets whose data is
 * absent. The avatar, name and kind click listeners are inner classes of
 * LbbsUserReplyPostsActivity, so the Context given to the constructor must be that activity.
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

public class LbbsUserReplyPostsAdapter extends BaseAdapter {

    public String tag = "BbsKindAdapter-TAG";

    Context context = null;

	private List<LBbsPostInfo> lbbsPostList = null;

    private LayoutInflater layoutInflater = null;

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated, not on
     * every rebind.
     */
    private class ViewHolder
    {
        TextView timeText;
        TextView distanceText;
        TextView nameText;
        TextView subjectText;
        TextView simpleText;
		ImageView txView;
        ImageView imgView;
        TextView kindText;
        TextView hotNumText;
    
        AudioPlayLayout audioPlay = null;
    }

    /**
     * The list is held by reference, so getCount and getView always read its current contents.
     */
    public LbbsUserReplyPostsAdapter( Context ctx, List<LBbsPostInfo> lst )
    {
        context = ctx;
        lbbsPostList = lst;
        layoutInflater = LayoutInflater.from(ctx);
    }

    public int getCount()
    {
        return lbbsPostList.size();
    }

    public Object getItem(int position)
    {
        return lbbsPostList.get(position);
    }

    /**
     * The id is simply the row position.
     */
    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        LBbsPostInfo info = lbbsPostList.get(position);

        ViewHolder holder = null;
        // A null convertView means a fresh row must be inflated and its holder attached; otherwise
        // the holder stored on the recycled row is reused.
        if( convertView == null ) {
            convertView = layoutInflater.inflate( R.layout.lbbs_main_post_item_mans, null);
            holder = new ViewHolder();

            holder.nameText = (TextView)convertView.findViewById(R.id.name);
            holder.timeText = (TextView)convertView.findViewById(R.id.time);
            holder.distanceText = (TextView)convertView.findViewById(R.id.distance);
            holder.subjectText= (TextView)convertView.findViewById(R.id.subject);
            holder.simpleText = (TextView)convertView.findViewById(R.id.simple);
            
            holder.imgView= (ImageView)convertView.findViewById(R.id.img);
            holder.txView= (ImageView)convertView.findViewById(R.id.touxiang);
            holder.kindText = (TextView)convertView.findViewById(R.id.kind);
            holder.hotNumText = (TextView)convertView.findViewById(R.id.hot_num);
            holder.audioPlay = (AudioPlayLayout)convertView.findViewById(R.id.audio_play);

            convertView.setTag( holder );
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Concatenating with "" turns a null field into the text "null" instead of throwing.
        holder.nameText.setText( ""+info.userName );
        // create_time is multiplied by 1000 as a long, so a value of 1700000000 becomes
        // 1700000000000 with no int overflow before formatting.
        holder.timeText.setText( ""+TimeTool.getFriedlyTimeStr2(1000L*info.create_time) );
        // The distance is cast to int before formatting, so any fractional part is dropped.
        holder.distanceText.setText( ""+MyFormat.getFriendlyDistance((int)info.distance) );

        // The reply count is shown with its suffix only when positive; zero or a negative count
        // hides the widget.
        if ( info.replyNum > 0 ) {
            holder.hotNumText.setText( info.replyNum+"度" );
            holder.hotNumText.setVisibility(View.VISIBLE);
        } else {
            holder.hotNumText.setVisibility(View.GONE);
        }

        // The subject is parsed as HTML, so markup in it is rendered rather than shown as text.
        holder.subjectText.setText( Html.fromHtml(""+info.subject) );
        holder.simpleText.setText( ""+info.simple );

        if (  holder.kindText != null ) {
            holder.kindText.setVisibility( View.VISIBLE );
            holder.kindText.setText( "#"+info.kind+"#" );
        } else {
            holder.kindText.setVisibility( View.GONE );
        }

        if ( info.img != null ) {
            holder.imgView.setBackgroundDrawable( info.img );
            holder.imgView.setVisibility(View.VISIBLE);
        } else {
            holder.imgView.setVisibility(View.GONE );
        }

        // The avatar falls back from tx to nmBmp and then to no background, so a recycled row
        // never keeps the previous post's avatar.
        if ( info.tx != null ) {
            holder.txView.setBackgroundDrawable( info.tx );
        } else if ( info.nmBmp != null ) {
            holder.txView.setBackgroundDrawable( info.nmBmp );
        } else {
            holder.txView.setBackgroundDrawable( null );
        }

        // Hidden first because the row may be recycled from a post that had audio; shown again
        // only when audioId is non-null and not "0".
        holder.audioPlay.setVisibility(View.GONE);
        if ( info.audioId != null && !info.audioId.equals("0") ) {
            holder.audioPlay.setAudioInfo( info.audioId, info.audioLen );
            holder.audioPlay.setVisibility(View.VISIBLE);
            holder.audioPlay.setShareFromCSListener( new LbbsBaseActivity.PostInfoShare( info ) );
        }

        // Listeners are recreated on each bind so they refer to this row's post; the cast throws
        // ClassCastException for any other Context.
        holder.txView.setOnClickListener( ((LbbsUserReplyPostsActivity )context).new UserClkListenner( info ) );
        holder.nameText.setOnClickListener( ((LbbsUserReplyPostsActivity )context).new UserClkListenner( info ) );
        holder.kindText.setOnClickListener( ((LbbsUserReplyPostsActivity )context).new BbsKindClkListenner( info ) );

        return convertView;
    }
}
