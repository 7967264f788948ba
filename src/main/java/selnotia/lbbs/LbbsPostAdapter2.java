/*
 * Backs a list of board posts by binding each LBbsPostInfo to a recycled row view. Rows are
 * inflated once and cached in a ViewHolder kept in the view tag, so every optional part (count
 * badge, image, audio player, kind views) is set visible or hidden on each bind to clear state
 * left by earlier rows. How some parts behave depends on which activity type the adapter was built
 * with: flagged posts, latest posts or hot posts.
 */
package selnotia.lbbs;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.util.BbsPostManage;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.TimeTool;
import selnotia.widget.AudioPlayLayout;
import selnotia.widget.CommTextView;

import java.util.List;

public class LbbsPostAdapter2 extends BaseAdapter {
    public String tag="BbsKindAdapter-TAG";
    Context context=null;
    private LayoutInflater layoutInflater; 
    private List<LBbsPostInfo> lbbsPostList=null;
    
    public LbbsPostAdapter2(Context c,List<LBbsPostInfo> listData) {
        context = c;
        lbbsPostList=listData;
        layoutInflater = LayoutInflater.from(context);
        
    }
    
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return (lbbsPostList!=null)?lbbsPostList.size():0;
    }
    
    public Object getItem(int position) {
        
        return lbbsPostList.get(position);
    }
    
    public long getItemId(int position) {
        
        // The row position doubles as the item id, so ids are not stable if the list is reordered.
        return position;
    }
    // Walks up to the top-level parent activity; returns it only if it can act as an audio play listener
    static Context getParentContext(Context ctx){
        if(ctx!=null){
            Context tmpCtx=ctx;
            
            // Climbs through embedded activities until one has no parent, then uses that top
            // activity only if it implements the listener; a null ctx is returned unchanged.
            while(tmpCtx instanceof Activity 
                  && ((Activity)tmpCtx).getParent()!=null){
                tmpCtx=((Activity)tmpCtx).getParent();
            }
            
            ctx=(tmpCtx instanceof AudioPlayLayout.AudioPlayListener)?tmpCtx:ctx;
        }
        return ctx;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LBbsPostInfo postInfo=lbbsPostList.get(position);
        
        // Only a freshly inflated row looks up its child views; recycled rows reuse the holder
        // stored in their tag.
        if(convertView==null){
            convertView=layoutInflater.inflate(R.layout.lbbs_main_post_item_mans,null);
            holder=new ViewHolder();
            holder.nameText=(TextView)convertView.findViewById(R.id.name);
            holder.timeText=(TextView)convertView.findViewById(R.id.time);
            holder.distanceText=(TextView)convertView.findViewById(R.id.distance);
            holder.subjectText=(TextView)convertView.findViewById(R.id.subject);
            holder.simpleText=(TextView)convertView.findViewById(R.id.simple);
            holder.imgView=(ImageView)convertView.findViewById(R.id.img);
            holder.txView=(ImageView)convertView.findViewById(R.id.touxiang);
            holder.kindText=(TextView)convertView.findViewById(R.id.kind);
            holder.kindTips=convertView.findViewById(R.id.kind_tips);
            holder.hotNumText=(TextView)convertView.findViewById(R.id.hot_num);
            
            holder.audioPlay=(AudioPlayLayout)convertView.findViewById(R.id.audio_play);
            
            // Set only once at inflation, which holds for recycled rows because the context is
            // fixed for the adapter's lifetime.
            if(context instanceof LbbsFlagPostsActivity
               && ((LbbsFlagPostsActivity)context).titlePos!=2){
                ((CommTextView)holder.simpleText).setImgGoodShow(true);
            }
            
            
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();    
        }
        
        
        // Concatenating with an empty string turns a null user name into the text "null" instead
        // of throwing.
        holder.nameText.setText(""+postInfo.userName);
        
        if(context instanceof LbbsLastPostsActivity){
            holder.timeText.setText(""
                    +TimeTool.getFriedlyTimeStr2(postInfo.create_time*1000L));
        }else{
            holder.timeText.setText(""
                            +TimeTool.getFriedlyTimeStr2(postInfo.create_time*1000L));
        }
        
        holder.distanceText.setText(""+MyFormat.getFriendlyDistance((int) postInfo.distance));
        holder.hotNumText.getPaint().setFakeBoldText(true);
        
        // Because the counts come before the string, if sub_reply_num is numeric they are summed
        // before concatenation, so 3 replies and 2 sub-replies show "5评".
        if(postInfo.replyNum>0){
            holder.hotNumText.setText(postInfo.replyNum
                                      +postInfo.sub_reply_num+"评");
            holder.hotNumText.setVisibility(View.VISIBLE);
        }else if((System.currentTimeMillis()/1000L-postInfo.create_time) <=7200L){
            holder.hotNumText.setText("新");
            holder.hotNumText.setVisibility(View.VISIBLE);
        }else{
            holder.hotNumText.setVisibility(View.GONE);
        }
        
        
        // Newlines are stripped and a null subject becomes empty; label flag markup is prepended
        // and the whole string is parsed as HTML.
        String subject
            =(postInfo.subject==null)?"":postInfo.subject.replace("\n","");
        
        holder.subjectText.setText(
                                   Html.fromHtml(
                                 BbsPostManage.getPostFlagStrAll(postInfo.label)
                                                 +subject));
        holder.subjectText.getPaint().setFakeBoldText(true);
        
        holder.simpleText.setText(""+postInfo.simple);
        
        // The kind views are hidden on every bind.
        holder.kindText.setVisibility(View.GONE);
        holder.kindTips.setVisibility(View.GONE);
        if(postInfo.img!=null){
            holder.imgView.setBackgroundDrawable(postInfo.img);
            holder.imgView.setVisibility(View.VISIBLE);
        }else{
            holder.imgView.setVisibility(View.GONE);
        }
        // The post's own avatar wins over nmBmp; when both are null the existing background is
        // left as it is.
        if(postInfo.tx!=null){
            holder.txView.setBackgroundDrawable(postInfo.tx);
        }else if(postInfo.nmBmp!=null){
            holder.txView.setBackgroundDrawable(postInfo.nmBmp);
        }
        
        // Hidden first so a recycled row never keeps another post's player; an audio id of "0"
        // means the post has no audio.
        holder.audioPlay.setVisibility(View.GONE);
        if(postInfo.audioId!=null && !postInfo.audioId.equals("0")){
            holder.audioPlay.setAudioInfo(postInfo.audioId,postInfo.audioLen);
            holder.audioPlay.setVisibility(View.VISIBLE);
            if(context instanceof Activity){
                MyLog.d(tag, "context-parent:"+((Activity)context).getParent());
            }
            
            getParentContext(context);
            // Posts shown in the latest or hot lists get no share listener.
            if(context instanceof LbbsLastPostsActivity
               || context instanceof LbbsHotPostsActivity){
                holder.audioPlay.setShareFromCSListener(null);
            }
        }
        
        if(postInfo.hideImg){
            ((CommTextView)holder.simpleText).hideTextImg();
        }
        
        return convertView;
    }
    
    private class ViewHolder{
        TextView nameText;
        TextView timeText;
        TextView distanceText;
        TextView subjectText;
        TextView simpleText;
        ImageView imgView;
        ImageView txView;
        TextView kindText;
        TextView hotNumText;
        
        AudioPlayLayout audioPlay=null;
        View kindTips=null;
    }
    

}
