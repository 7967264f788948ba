/*
 * Renders hot posts as list rows, each showing a heat count and a title. getView reuses row views
 * through a holder and turns media flags into inline icons: it appends marker text and lets
 * replace cover each marker with an image span. setLinkStatus then wraps the whole title in a
 * clickable span. The constructor also reads one stored value, ibg_udid, from the local database.
 */
package selnotia.seldefen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import selnotia.dbop.SelnotiaDb;

import java.util.List;

public class HuashuoHotAdapter extends BaseAdapter {
	
	
	public String tag = "BbsKindAdapter-TAG";
	
	
	Context context = null;

	private LayoutInflater layoutInflater;
	private List<HuashuoInfo> lbbsPostList;
	
	String ibg_udid = null;
	
	
	
	public HuashuoHotAdapter( Context context, List<HuashuoInfo> list ){
		
		this.context = context;

		this.lbbsPostList = list;

		layoutInflater = LayoutInflater.from(context);
		
		SelnotiaDb selnotiaDb = new SelnotiaDb( context );
		
		ibg_udid = selnotiaDb.queryOnlyValue("ibg_udid");
		

	}
	
	

	
	public int getCount() {
		return lbbsPostList.size();
	}

	
	public Object getItem(int position) {
		return lbbsPostList.get(position);
	}

	
	public long getItemId(int position) {
		return position;
	}
	
	
	/**
	 * Covers only the first occurrence of tips with the drawable, and returns the text unchanged
	 * as a builder when tips is absent. Passing in a spanned builder keeps the spans it already
	 * has, which lets two calls add both icons.
	 */
	CharSequence replace( CharSequence seq, String tips, Drawable drawable ) {
    	
    	SpannableStringBuilder  builder = new SpannableStringBuilder( seq );
 	
    	String str = ""+seq;
    	
    	int iPos = str.indexOf(tips);
    	
 	
    	if( iPos >= 0 ) {
    		
    		ImageSpan  span = new ImageSpan(drawable);

    		builder.setSpan(span, iPos, iPos+tips.length(),
    				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    				
    	}
    	
 

    	return builder;
    	
      }
	
	
	/**
	 * Styles the whole text as a link whose click does nothing; null is returned as it is.
	 */
	CharSequence setLinkStatus( CharSequence seq ) {
    
    SpannableStringBuilder builder;
    
    if ( seq != null ) {
    	
        builder = new SpannableStringBuilder( seq );
          
        ClickableSpan  cspan = new ClickableSpan() {

  		  public void onClick(View widget) {
  			  
  		  }
  			
        };
        
        builder.setSpan(cspan, 0, seq.length(),
  			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        return builder;
    	
    }
    
    return seq;
    
  }
	

	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		HuashuoInfo info = lbbsPostList.get(position);
		
		
		// Uses the usual holder pattern: findViewById runs only when a row is first inflated.
		if (convertView == null) {
			
			convertView = layoutInflater.inflate(R.layout.huashuo_hot_item, null);

			holder = new ViewHolder();
			
			holder.hotNumText = (TextView) convertView.findViewById(R.id.hot_num);
			holder.titleText = (TextView) convertView.findViewById(R.id.title);
			
			convertView.setTag(holder);
			
		} else {
			
			holder = (ViewHolder) convertView.getTag();
			
		}

		// Integer addition runs before the string concatenation, so replyNum 3 and subrNum 5 show
		// as "8°".
		holder.hotNumText.setText( info.replyNum + info.subrNum + "°" );
		
		// An id that is null or "0" means the post has no such attachment.
		boolean haveAudio = ( info.audioId != null && info.audioId.equals("0") == false );
		
		boolean haveImg = ( info.img_id != null && info.img_id.equals("0") == false );
		
		String tuTips = "[:图:]";
		String yinTips = "[:音:]";
		CharSequence seq = ""+info.title;
		
		// Example: the title "Hi" with both attachments becomes "Hi[:图:][:音:]", and each marker is
		// then drawn as an icon.
		if ( haveAudio || haveImg ) {
			
			String s;

			if ( haveImg == true )
				s = info.title+tuTips;
			else
				s = ""+info.title;
			
			if ( haveAudio == true )
				s += yinTips;
			
			Drawable tu = context.getResources().
				getDrawable(R.drawable.attach_img);
			
			// Icons are square at 1.6 times the title text size, so 20 px text gives 32 px icons.
			tu.setBounds( 0, 0, (int)(holder.titleText.getTextSize()*1.6), (int)(holder.titleText.getTextSize()*1.6) );	
			
			seq = replace( s, tuTips, tu );
			
			
			tu = context.getResources().
			getDrawable(R.drawable.voice_play_next);

			tu.setBounds( 0, 0, (int)(holder.titleText.getTextSize()*1.6), (int)(holder.titleText.getTextSize()*1.6) );	
		
			
			// This runs even without audio; the marker is then absent and nothing changes.
			seq = replace( seq, yinTips, tu );
			
			
		}
		
		seq = setLinkStatus( seq );
		
		if( seq != null )
			holder.titleText.setText( seq );
		else
			holder.titleText.setText( ""+info.title );
		
		return convertView;
		
		
	}

	

	
	private class ViewHolder {
		
		TextView titleText = null;
		TextView hotNumText = null;
		
	}

}
