/*
 * Adapts a list of LBbsPostInfo entries into list rows that show the poster's name, a friendly
 * time, the distance, the reply count, the subject, a summary, an optional image, an avatar and an
 * optional audio player. The constructor reads the value stored under "ibg_udid" from SelnotiaDb
 * once. When the avatar or name is tapped, that value is compared with the post's uid to choose
 * which profile activity opens. Rows are recycled through a ViewHolder kept in the view's tag, so
 * getView sets every optional view's visibility on each bind.
 */
package selnotia.lbbs;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.basic.UserHomeActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.util.MyFormat;
import selnotia.util.TimeTool;
import selnotia.widget.AudioPlayLayout;

import java.util.List;

public class LbbsUserPostAdapter extends BaseAdapter {
	public String tag = "BbsKindAdapter-TAG";
	private List<LBbsPostInfo> lbbsPostList; 
	private LayoutInflater layoutInflater;
	Context context = null; 
	/**
	 * Filled once in the constructor and read by UserClkListenner on each click, so a later change
	 * in the database is not seen by this adapter.
	 */
	String ibg_udid = null;

    public LbbsUserPostAdapter(Context vContext, List<LBbsPostInfo> vLbbsPostList){
    	context = vContext;
    	lbbsPostList = vLbbsPostList; 
    	layoutInflater=LayoutInflater.from(vContext);
    	SelnotiaDb selnotiaDb = new SelnotiaDb(vContext); 
    	ibg_udid = selnotiaDb.queryOnlyValue("ibg_udid");
    } 

    @Override
    public int getCount() {
        return lbbsPostList.size();
    }

     @Override
    public Object getItem(int position) {
        return lbbsPostList.get(position);
    } 

     @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot and not the post if the list
        // is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        LBbsPostInfo lbbsPostInfo = lbbsPostList.get(position); 
        
        // Inflating and looking up children happens only for a fresh row; recycled rows reuse the
        // holder stored in their tag.
        if (convertView == null) {
            convertView=layoutInflater.inflate(R.layout.lbbs_main_post_item_mans, null);
            holder=new ViewHolder();
            holder.nameText=(TextView)convertView.findViewById(R.id.name);
            holder.timeText=(TextView)convertView.findViewById(R.id.time);
            holder.distanceText=(TextView)convertView.findViewById(R.id.distance);
            holder.subjectText=(TextView)convertView.findViewById(R.id.subject);
            holder.simpleText=(TextView)convertView.findViewById(R.id.simple);
            holder.imgView=(ImageView)convertView.findViewById(R.id.img);
            holder.txView=(ImageView)convertView.findViewById(R.id.touxiang);
            holder.kindText=(TextView)convertView.findViewById(R.id.kind); 
            holder.hotNumText=(TextView)convertView.findViewById(R.id.hot_num); 
            holder.audioPlay = (AudioPlayLayout)convertView.findViewById(R.id.audio_play);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        
        // Appending "" makes a null field display as the text "null" rather than throwing.
        holder.nameText.setText(lbbsPostInfo.userName + ""); 
        // create_time is multiplied by 1000L to turn seconds into milliseconds, for example 1500
        // becomes 1500000. The long literal keeps the product from overflowing int.
        holder.timeText.setText(TimeTool.getFriedlyTimeStr2(lbbsPostInfo.create_time*1000L) + ""); 
        // The distance is narrowed to int before formatting, which drops any fractional part.
        holder.distanceText.setText(MyFormat.getFriendlyDistance((int)lbbsPostInfo.distance) + ""); 
        // Only a positive count is shown, for example 5 gives "5度". Zero or a negative count hides
        // the view.
        if(lbbsPostInfo.replyNum>0) {
        	holder.hotNumText.setText(lbbsPostInfo.replyNum + "度");
        	holder.hotNumText.setVisibility(View.VISIBLE);
        } else 
        	holder.hotNumText.setVisibility(View.GONE); 
        
        TextPaint tp = holder.subjectText.getPaint();
	    if (tp != null) {
	       tp.setFakeBoldText(true);
	    } 
        // The subject is parsed as HTML, so markup in it renders instead of showing as tags.
        holder.subjectText.setText(Html.fromHtml(lbbsPostInfo.subject + ""));
        
        holder.simpleText.setText(lbbsPostInfo.simple + ""); 
        // The kind label is hidden on every row, so the click listener attached to it below has
        // nothing visible to receive taps.
        holder.kindText.setVisibility(View.GONE);
        
        // Both branches set visibility, because a recycled row may still be showing the previous
        // post's image.
        if(lbbsPostInfo.img != null){
        	holder.imgView.setBackgroundDrawable(lbbsPostInfo.img); 
        	holder.imgView.setVisibility(View.VISIBLE); 
        }else
        	holder.imgView.setVisibility(View.GONE);

        // The tx drawable takes priority, and nmBmp is used only when tx is null.
        if(lbbsPostInfo.tx != null)
            holder.txView.setBackgroundDrawable(lbbsPostInfo.tx); 
        else if(lbbsPostInfo.nmBmp != null)
        	holder.txView.setBackgroundDrawable(lbbsPostInfo.nmBmp); 
        
        // The player is hidden first, then shown only for an audioId that is non-null and not "0".
        holder.audioPlay.setVisibility(View.GONE); 
        if(lbbsPostInfo.audioId != null
        	&& lbbsPostInfo.audioId.equals("0") == false){
        	holder.audioPlay.setAudioInfo(lbbsPostInfo.audioId, lbbsPostInfo.audioLen); 
        	holder.audioPlay.setVisibility(View.VISIBLE); 
        	holder.audioPlay.setShareFromCSListener(new LbbsBaseActivity.PostInfoShare(lbbsPostInfo)); 
        }
        
        // New listeners are created on each bind so that they refer to this row's post, replacing
        // the ones left from the row's earlier use.
        holder.txView.setOnClickListener(new UserClkListenner(lbbsPostInfo)); 
        holder.nameText.setOnClickListener(new UserClkListenner(lbbsPostInfo)); 
        holder.kindText.setOnClickListener(new BbsKindClkListenner(lbbsPostInfo)); 
        
        return convertView;
    }
    
    private class ViewHolder{
    	TextView nameText; 
    	TextView timeText; 
    	TextView distanceText; 
    	TextView kindText;
    	TextView hotNumText; 
    	TextView subjectText;
    	TextView simpleText;
    	ImageView imgView; 
    	ImageView txView;
    	AudioPlayLayout audioPlay; 
    }
    
    class UserClkListenner implements View.OnClickListener{ 
    	LBbsPostInfo info = null; 
		public UserClkListenner(LBbsPostInfo vInfo){
			info = vInfo; 
		}

		@Override
		public void onClick(View v) { 
			if(info != null){
	        	Intent intent = null; 
	        	// A post whose uid matches the stored ibg_udid opens UserHomeActivity, and any
	        	// other post opens LbbsUserHomeActivity.
	        	if(info.uid.equals(ibg_udid))
	        		intent = new Intent(context, UserHomeActivity.class);
	        	else
	        		intent = new Intent(context, LbbsUserHomeActivity.class);
	
	        	intent.putExtra("uid", info.uid); 
	        	intent.putExtra("name", info.userName);
	        	intent.putExtra("tx_id", info.txImgId);
	        	context.startActivity(intent);
			}
		}
    }
    
    class BbsKindClkListenner implements View.OnClickListener{
    	LBbsPostInfo info = null; 
		public BbsKindClkListenner(LBbsPostInfo vInfo){
			info = vInfo; 
		}

		@Override
		public void onClick(View v) { 
			if(info != null){
				// Opens the card list for the post's kind, passing kind_id, kind and label as
				// extras.
				Intent intent = new Intent(context, LbbsMainCardListActivity.class);
				intent.putExtra("kind_id", info.kind_id); 
	        	intent.putExtra("kind", info.kind); 
	        	intent.putExtra("label", info.label); 
	        	context.startActivity(intent);
			}
		}
    }
    
}
