/*
 * A list adapter that shows each channel item from a shared ArrayList as a row with its title and
 * logo. Positions map straight to list indexes and also serve as item ids, and each row falls back
 * to a fixed drawable when the item has no image loaded.
 */
package selnotia.pindao;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selnotia.seldefen.R;
import selnotia.util.MyLog;

import java.util.ArrayList;

public class PindaoSelectAdapter extends BaseAdapter{
 public static String tag = "PindaoSelectAdapter-TAG";

  protected Context context;
  protected LayoutInflater layoutInflater;
  protected ArrayList<PindaoInfo> list;
  protected PindaoInfoCacher pindaoCache = null;

  /**
   * The list is kept by reference, so changes to it show up after the adapter is notified of them.
   */
  public PindaoSelectAdapter(Context mContext, ArrayList<PindaoInfo> l) {
	context = mContext;
	list = l;
	layoutInflater = LayoutInflater.from(mContext);
  }

  public PindaoSelectAdapter(Context mContext, ArrayList<PindaoInfo> l,PindaoInfoCacher cache) {
	context = mContext;
	list = l;
	layoutInflater = LayoutInflater.from(mContext);
	setPindaoCache(cache);
  }

  public void setPindaoCache(PindaoInfoCacher cache) {
	  this.pindaoCache = cache;
  }

  @Override
  public int getCount() {
	return list.size();
  }

  @Override
  public Object getItem(int position) {
	return list.get(position);
  }

  @Override
  public long getItemId(int position) {
	return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

	ViewHolder holder = null;
	  
	PindaoInfo info = list.get(position);

	MyLog.d(tag, "info-pos:"+position+" info:"+info+" title:"+(info!=null?info.title:"null"));

	// A new row is inflated on every call, and the passed convertView is not reused.
	convertView = layoutInflater.inflate(R.layout.pindao_select_item, null);
	holder = new ViewHolder();

	holder.titleText = (TextView) convertView.findViewById(R.id.title);

	holder.logo = (ImageView) convertView.findViewById(R.id.logo);

	convertView.setTag(holder);

	// Prefixing "" makes a null title display as the text "null" instead of throwing.
	holder.titleText.setText(""+info.title);

	// Items whose image has not loaded yet get a fixed drawable as the background.
	if ( info.img != null )
	    holder.logo.setBackgroundDrawable(info.img);
	else
	    holder.logo.setBackgroundResource(R.drawable.chanel_picture_nature);

	return convertView;
  }

  private class ViewHolder {
	ImageView logo = null;
	TextView titleText = null;
  }

}
