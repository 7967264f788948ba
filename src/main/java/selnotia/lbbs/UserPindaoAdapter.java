/*
 * Binds a list of PindaoItemInfo entries to rows that each show a logo and a title. Each row is
 * inflated once, and its child views are cached in a ViewHolder stored in the row's tag so they
 * can be reused. The list is kept as the same object that was passed in, not copied.
 */
package selnotia.lbbs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.seldefen.PindaoItemInfo;
import selnotia.seldefen.R;
import selnotia.util.MyLog;

import java.util.List;

public class UserPindaoAdapter extends BaseAdapter {
	public String tag = "BbsKindAdapter-TAG";
	Context context = null;
	String ibg_udid = null;
	int screenW;
	int screenH = 0;

	private LayoutInflater layoutInflater;
    private List<PindaoItemInfo> plist;
    
    public UserPindaoAdapter(Context context,List<PindaoItemInfo> data) {
    	this.context = context;
    	this.plist = data;
	    layoutInflater = LayoutInflater.from(context);
    }

    public int getCount() {
       return plist.size();
    }

    public Object getItem(int position) {
       return plist.get(position);
    }

    public long getItemId(int position) {
       // The position doubles as the id, so an id belongs to a position rather than to a
       // particular entry.
       return position;
    }

    public View getView(int pos, View view, ViewGroup parent) {
	   PindaoItemInfo info = plist.get(pos);
	   ViewHolder v;
	   // A null view means there is no recycled row to reuse; otherwise the holder cached in the
	   // tag avoids repeating the findViewById lookups.
	   if(view == null) {
		  view = layoutInflater.inflate(R.layout.user_pindao_item, null);
		  v = new ViewHolder();
		  v.logoView = (ImageView)view.findViewById(R.id.logo);
		  v.titleText = (TextView)view.findViewById(R.id.title);
		  view.setTag(v);
	   } else {
		  v = (ViewHolder)view.getTag();
       }

	   MyLog.d(tag, "info-logo:" + info.logo);
	   
       // info.logo takes priority over info.nm; when both are null the background is cleared.
       if(info.logo != null) {
    	  v.logoView.setBackgroundDrawable(info.logo);
       } else if(info.nm != null) {
    	  v.logoView.setBackgroundDrawable(info.nm);
       } else {
    	  v.logoView.setBackgroundDrawable(null);
       }

       // Concatenating with an empty string turns a null kind into the text "null" instead of
       // throwing.
       v.titleText.setText(""+info.kind);
	   return view;
    } //getView

    /**
     * Holds the two child views of one inflated row; it lives in that row's tag.
     */
    private class ViewHolder {
      ImageView logoView = null;
      TextView titleText = null;
    }//ViewHolder
}
