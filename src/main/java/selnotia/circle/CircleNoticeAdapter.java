/*
 * Binds a list of CircleNoticeInfo to list rows showing the poster's name, a relative time and the
 * notice text, plus an audio player when the notice's audio info initialises it. The list is held
 * by reference, so the activity's clear and notifyDataSetChanged empty the rows. Recycled rows
 * reuse child views cached in a ViewHolder tag.
 */
package selnotia.circle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.util.TimeTool;
import selnotia.widget.AudioPlayLayout;

import java.util.List;

public class CircleNoticeAdapter extends BaseAdapter {
  private LayoutInflater layoutInflater = null;
  private List<CircleNoticeInfo> circleNoticeInfoList = null;
  Context context = null;
  
  /**
   * The list must be non-null, because getCount calls size on it directly.
   */
  public CircleNoticeAdapter(Context context , List<CircleNoticeInfo> list){
	  circleNoticeInfoList = list;
	  layoutInflater = LayoutInflater.from(context);
	  this.context = context;
  }

  private class ViewHolder{
	  TextView titleText , noticeText , timeText;
	  AudioPlayLayout audioPlay;
  }
  
	@Override
	public int getCount() {
		return circleNoticeInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return circleNoticeInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		CircleNoticeInfo info = circleNoticeInfoList.get(position);
		// Views are inflated once per new row and their children cached in the tag; recycled rows
		// skip the findViewById calls.
		if(convertView  == null){
			convertView = layoutInflater.inflate(R.layout.circle_notice_item, null);
			viewHolder = new ViewHolder();
			viewHolder.titleText = (TextView)convertView.findViewById(R.id.title);
			viewHolder.timeText = (TextView)convertView.findViewById(R.id.time);
			viewHolder.noticeText = (TextView)convertView.findViewById(R.id.notice);
			viewHolder.audioPlay = (AudioPlayLayout)convertView.findViewById(R.id.audio_play);
			viewHolder.audioPlay.setVisibility(View.GONE);
			
			convertView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// create_time is multiplied by 1000 before formatting; for example, 1500 becomes 1500000.
		viewHolder.timeText.setText(TimeTool.getFriedlyTimeStr(info.create_time * 1000));
		viewHolder.titleText.setText(info.name);
		viewHolder.noticeText.setText(info.notice);
		
		viewHolder.audioPlay.setAudioInfo(info.xid , info.xlen);
		// Visibility is set in both branches because a recycled row may still show the previous
		// notice's player.
		if(viewHolder.audioPlay.isInit()){
		  viewHolder.audioPlay.setVisibility(View.VISIBLE);
		}
		else{
			viewHolder.audioPlay.setVisibility(View.GONE);
		}
		
		return convertView;
	}

}
