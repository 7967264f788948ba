/*
 * Binds a list of post replies to list rows, filling each reused row through a cached ViewHolder
 * with author, friendly time, floor label, text, an optional audio player and a nested list of
 * sub-replies. The hosting Context must be a ThemeActivity, whose inner listener classes handle
 * taps on the name, avatar, edit, delete and reply controls. The Handler passed in attaches each
 * sub-reply adapter after a short delay. Each reply item also carries state the adapter writes
 * back: its sub-reply adapter and its operation-area toggle flag.
 */
package selnotia.fromzjtxpost.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.fromzjtxpost.activity.ThemeActivity;
import selnotia.seldefen.R;
import com.ixmerel.tools.widget.InnerListView;
import selnotia.lbbs.LbbsPostReplyInfo;
import selnotia.lbbs.LbbsSubReplyAdapter;
import selnotia.util.MyLog;
import selnotia.util.TimeTool;
import selnotia.widget.AudioPlayLayout;
import selnotia.widget.CSShareLayout;

import java.util.List;

public class ThemeLbbsReplyAdapter extends BaseAdapter {
	
      public String tag = "BbsKindAdapter-TAG";

      /**
       * Main-thread handler used only to post the delayed attachment of sub-reply adapters; it
       * must be non-null whenever a reply has sub-replies.
       */
      Handler updateUiHandler = null;
      Context context = null;
      private List<LbbsPostReplyInfo> lbbsPostReplyList;
      private LayoutInflater layoutInflater;

      public ThemeLbbsReplyAdapter(Context context, List<LbbsPostReplyInfo> lbbsPostReplyList, Handler updateUiHandler) {
                 this.context = context;
            this.lbbsPostReplyList = lbbsPostReplyList;
            this.layoutInflater = LayoutInflater.from(context);
            this.updateUiHandler = updateUiHandler;
      }

      @Override
      public int getCount() {
          // A null list counts as empty, so the list view shows no rows rather than failing.
          return lbbsPostReplyList==null?0:lbbsPostReplyList.size();
      }

      @Override
      public Object getItem(int i) {
                 // Returns null for an index at or past the end instead of throwing.
                 return lbbsPostReplyList!=null&&i<lbbsPostReplyList.size()?lbbsPostReplyList.get(i):null;
      }

      @Override
      public long getItemId(int i) {
          // The row position doubles as its id, so ids shift when items are inserted or removed.
          return i;
      }

      @Override
      public View getView(final int position, View view, ViewGroup viewGroup) {
          // A null list or an out-of-range position falls through and returns null instead of a
          // row.
          if(  lbbsPostReplyList!=null&&position<lbbsPostReplyList.size() ){
              final LbbsPostReplyInfo info = lbbsPostReplyList.get(position);
              final ViewHolder viewHolder ;
              // A fresh row is inflated and its child views are looked up once; the holder stored
              // in the view tag lets recycled rows skip findViewById.
              if( view==null ){
                             view = layoutInflater.inflate(R.layout.lbbs_post_reply_item3, null);
                             viewHolder= new ViewHolder();
                             viewHolder.nameText = (TextView)view.findViewById(R.id.name);
                             viewHolder.timeText = (TextView)view.findViewById(R.id.time);
                             viewHolder.layerText= (TextView)view.findViewById(R.id.layer);
                             viewHolder.contentText = (TextView)view.findViewById(R.id.content);
                             viewHolder.imgView     = (ImageView)view.findViewById(R.id.img);
                             viewHolder.txView      = (ImageView)view.findViewById(R.id.touxiang);

                             viewHolder.opAreaView = view.findViewById(R.id.op_area);
                             viewHolder.editText = (TextView)view.findViewById(R.id.edit_reply);
                             viewHolder.delText = (TextView)view.findViewById(R.id.del_reply);
                             viewHolder.replyText =  (TextView)view.findViewById(R.id.r_reply);
                             viewHolder.txView      = (ImageView)view.findViewById(R.id.touxiang);

                  viewHolder.audioPlay = (AudioPlayLayout)view.findViewById(R.id.audio_play);
                  // The audio player starts hidden; each bind below decides whether to show it.
                  viewHolder.audioPlay.setVisibility(View.GONE);

                            viewHolder.subListView = (InnerListView) view.findViewById(R.id.list);
			    // The player gets the share listener only if the host context implements that
			    // interface; otherwise it is left unset.
			    if(  context instanceof CSShareLayout.CSShareLinsenter )
				  viewHolder.audioPlay.setShareFromCSListener((CSShareLayout.CSShareLinsenter)context);
                             view.setTag(viewHolder);
             }else
                  viewHolder = (ViewHolder) view.getTag();
             viewHolder.nameText.setText(""+info.user_name);
             // reply_time is multiplied by 1000L, converting seconds to milliseconds in long
             // arithmetic, e.g. 1700000000 becomes 1700000000000.
             viewHolder.timeText.setText(""+ TimeTool.getFriedlyTimeStr2(info.reply_time*1000L ));
             // Shows the floor number with a 楼 suffix, e.g. layer 3 becomes 3楼.
             viewHolder.layerText.setText(""+info.layer+"楼");

             // Text is set only when it differs from what the recycled row already shows; a null
             // content compares as the string null.
             if(  !(""+info.content).equals(viewHolder.contentText.getText().toString()) )
			     viewHolder.contentText.setText(""+info.content);

              // The player is shown only for an audio attachment with a positive length; otherwise
              // it is hidden, so a recycled row does not keep a previous reply's player.
              if( info.xkind!=null&&info.xkind.equals("audio")&&info.xlen>0 ){
					viewHolder.audioPlay.setVisibility(View.VISIBLE);
					viewHolder.audioPlay.setAudioInfo(info.xid, info.xlen);
	
				}else{
					viewHolder.audioPlay.setVisibility(View.GONE);
				}

              // Null or empty content hides the text view entirely.
              if( info.content!=null&&!info.content.equals("") )
                  viewHolder.contentText.setVisibility(View.VISIBLE);
              else
                  viewHolder.contentText.setVisibility(View.GONE);

             if( info.list!=null&&info.list.size()>0 ){
                   MyLog.d(tag, "layer:"+info.layer+" sub_list-size:"+info.list.size());
                  // The sub-reply adapter is created once and kept on the reply item, so later
                  // binds of the same reply reuse it.
                  if( info.listAdapter==null )
                        info.listAdapter = new LbbsSubReplyAdapter( context,info.list);
                 // The adapter is attached only when the nested list does not already hold this
                 // one, which avoids a reset on every rebind; the attachment runs 30 ms later on
                 // the handler and uses the holder captured at bind time.
                 if( info.listAdapter!=null&&!info.listAdapter.equals(viewHolder.subListView.getAdapter()) ){
                      final ViewHolder holder=viewHolder;
                          updateUiHandler.postDelayed(  new Runnable(){
                              public void run(){
                                     holder.subListView.setAdapter(info.listAdapter);
                              }

                         },30 );

                 }
                 viewHolder.subListView.setVisibility(View.VISIBLE);
             }else
                 viewHolder.subListView.setVisibility(View.GONE);

              // The cast requires the context to be a ThemeActivity, and any other context throws
              // ClassCastException here; the name and the avatar share this one listener.
              ThemeActivity.UserPageListener clkListener = ((ThemeActivity)context).new UserPageListener(info);

              viewHolder.nameText.setOnClickListener(clkListener);
              viewHolder.txView.setOnClickListener(clkListener);
              final ViewHolder  tmpHolder = viewHolder;
              final  LbbsPostReplyInfo tmpInfo = info;
              // Tapping the floor label flips the reply's show_op flag and shows or hides the
              // operation area to match, e.g. a false flag shows the area and then becomes true.
              viewHolder.layerText.setOnClickListener( new View.OnClickListener(){
                                   public void onClick(View view) {
                                       MyLog.d(tag, "into layer-text-onclick");
                                         if( !tmpInfo.show_op ){
                                              tmpHolder.opAreaView.setVisibility(View.VISIBLE);
                                         }else
                                             tmpHolder.opAreaView.setVisibility(View.GONE);
                                           tmpInfo.show_op = !tmpInfo.show_op;
                                   }

                               }
                   );
          viewHolder.editText.setOnClickListener(((ThemeActivity)context).new MyEditReplyListener(info));
          viewHolder.delText.setOnClickListener(((ThemeActivity)context).new MyDelReplyListener(info));
          viewHolder.replyText.setOnClickListener(((ThemeActivity)context).new MyToReplyListener(info));

          // Managers see edit and delete; without that, bParentManage still shows delete alone,
          // and edit is hidden in both cases.
          if( info.bManage ){
            viewHolder.editText.setVisibility(View.VISIBLE);
            viewHolder.delText.setVisibility(View.VISIBLE);
          }else{
              if( info.bParentManage )
                viewHolder.delText.setVisibility(View.VISIBLE);
              else
                viewHolder.delText.setVisibility(View.GONE);

            viewHolder.editText.setVisibility(View.GONE);
          }

        viewHolder.opAreaView.setVisibility(View.VISIBLE);

          return view;
	  }
          return null;
      }

    /**
     * Holds a row's child views so that rebinding a recycled row needs no lookups.
     */
    private class ViewHolder {
       TextView nameText ;
       TextView timeText ;
       TextView layerText;
       TextView contentText;
       ImageView imgView ;
       ImageView txView  ;
       InnerListView subListView = null;
       AudioPlayLayout audioPlay = null;

      View opAreaView = null;
      TextView editText = null;
      TextView delText = null;
      TextView replyText = null;
    }
}
