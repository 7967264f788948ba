/*
 * Renders PindaoJiaInfo rows as list items showing title, logo, address, tips, description, a
 * follower count and an add toggle icon, all chosen from each item's flags. A click on the add
 * area takes one of two paths. If the Context implements AddNetPdLisenter, the item is handed to
 * it and marked added. Otherwise the adapter adds or deletes through the PindaoInfoCacher, which
 * must be set by the constructor or setPindaoCache before any click. Both paths change jiaed on
 * the caller's list in place and then call notifyDataSetChanged, so the icon and tips redraw from
 * the new state.
 */
package selnotia.pindao;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.seldefen.R;
import selnotia.util.MyLog;

import java.util.ArrayList;

public class PindaoJiaAdapter extends BaseAdapter
{

	/**
	 * Log tag passed to MyLog.
	 */
	public static String tag = "PindaoJiaAdapter-TAG";

	/**
	 * Holds the child views found once per inflated row; it is stored as the row's tag so recycled
	 * rows skip findViewById.
	 */
	private class ViewHolder
	{
		ImageView logo = null;
		View jiaArea = null;
		ImageView jiaView = null;
		View locArea = null;
		TextView titleText = null;
		TextView jiaNumText = null;
		View jiaNumArea = null;
		TextView distanceText = null;
		TextView descText = null;
		TextView tipsText = null;

	}

	/**
	 * A hosting Context that implements this takes over the add click; getView checks for it with
	 * instanceof.
	 */
	public interface AddNetPdLisenter
	{
		public void addNetPd(PindaoJiaInfo pdInfo);
	}

	protected Context context;

	/**
	 * Stored by reference, so setting jiaed on an item changes the caller's objects too.
	 */
	protected ArrayList<PindaoJiaInfo> list = null;

	protected LayoutInflater layoutInflater;

	protected PindaoInfoCacher pindaoCache = null;

	/**
	 * True while a cache add or delete is running; a click that arrives meanwhile is ignored.
	 */
	protected boolean bOnClicked = false;

	public void setPindaoCache(PindaoInfoCacher cache)
	{
		this.pindaoCache = cache;
	}

	public PindaoJiaAdapter(Context mContext, ArrayList<PindaoJiaInfo> list)
	{
		this.context = mContext;
		this.list = list;
		layoutInflater = LayoutInflater.from(this.context);
	}

	public PindaoJiaAdapter(Context mContext, ArrayList<PindaoJiaInfo> list, PindaoInfoCacher cache)
	{
		this.context = mContext;
		this.list = list;
		layoutInflater = LayoutInflater.from(this.context);
		setPindaoCache(cache);
	}

	public int getCount()
	{
		return list.size();
	}

	public Object getItem(int position)
	{
		return list.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		final PindaoJiaInfo info = list.get(position);

		PindaoJiaAdapter.ViewHolder holder = null;

		int pos = position;
		// A fresh row is inflated and its views cached; a recycled row reuses the holder from its
		// tag.
		if (convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.pindao_jia_item, null);
			holder = new PindaoJiaAdapter.ViewHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.title);
			holder.logo = (ImageView) convertView.findViewById(R.id.logo);
			holder.jiaView = (ImageView) convertView.findViewById(R.id.jia);

			holder.jiaArea = convertView.findViewById(R.id.jia_area);
			holder.jiaNumArea = convertView.findViewById(R.id.jia_num_area);
			holder.locArea = convertView.findViewById(R.id.loc_area);
			holder.jiaView = (ImageView) convertView.findViewById(R.id.jia);

			holder.jiaNumText = (TextView) convertView.findViewById(R.id.jia_num);
			holder.distanceText = (TextView) convertView.findViewById(R.id.distance);
			holder.descText = (TextView) convertView.findViewById(R.id.desc);
			holder.tipsText = (TextView) convertView.findViewById(R.id.tips);

			convertView.setTag(holder);
		}
		else
		{
			holder = (PindaoJiaAdapter.ViewHolder) convertView.getTag();
		}

		holder.titleText.setText("" + info.title);
		if (info != null && info.logo != null) holder.logo.setBackgroundDrawable(info.logo);
		else holder.logo.setBackgroundDrawable(null);

		// Location shows only when showLoc is set and the description is off; showLoc true with
		// showDesc true gives GONE.
		if (info.showLoc && !info.showDesc) holder.locArea.setVisibility(View.VISIBLE);
		else holder.locArea.setVisibility(View.GONE);

		// The follower count likewise appears only when no description is shown.
		if (!info.showDesc && info.showJiaNum) holder.jiaNumArea.setVisibility(View.VISIBLE);
		else holder.jiaNumArea.setVisibility(View.GONE);

		String showDistance = info.addr;
		holder.distanceText.setText(showDistance);

		// Tips appear only for items not yet added.
		if (info.tips != null && info.jiaed == false)
		{
			holder.tipsText.setText(info.tips);
			holder.tipsText.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.tipsText.setVisibility(View.GONE);
		}

		if (holder.descText != null)
		{
			holder.descText.setText("" + info.desc);
			if (info.showDesc) holder.descText.setVisibility(View.VISIBLE);
			else holder.descText.setVisibility(View.GONE);
		}

		// Shows the count followed by a fixed suffix, for example 12 becomes "12人关注".
		holder.jiaNumText.setText(info.jia_num + "人关注");

			//add-net-pindao?
		if (context instanceof AddNetPdLisenter)
		{

			holder.jiaArea.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					((AddNetPdLisenter) context).addNetPd(info);
						//force-add!
					info.jiaed = true;
					// jiaed is set after the listener call whatever it did, and the list redraws
					// so the icon switches to the selected one.
					notifyDataSetChanged();
				}
			});

		}
		else
		{

			holder.jiaArea.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					PindaoJiaInfo tmpInfo = list.get(pos);
					PindaoInfo pindao = list.get(pos).pindaoInfo;
						//comm-func-pd...
					if (PindaoInfoParser.isCommFuncPd(pindao.kind) && tmpInfo.jiaed)
					{
						// An added commonly used function cannot be removed; the click only shows
						// a toast.
						Toast.makeText(context, "暂不支持删除常用功能！", Toast.LENGTH_SHORT).show();
					}
					else if (!bOnClicked)
					{
						bOnClicked = true;
						boolean bSuccess = true;
						// Toggle: an added item stays added only if the delete failed, and an
						// unadded item becomes added only if the add succeeded; for example jiaed
						// true and delPindaoInfo returning false leaves jiaed true.
						if (tmpInfo.jiaed)
						{
							bSuccess = pindaoCache.delPindaoInfo(pindao);
							tmpInfo.jiaed = !bSuccess;
						}
						else
						{
							bSuccess = pindaoCache.addPindaoInfo(pindao);
							tmpInfo.jiaed = bSuccess;
						}

						if (bSuccess)
						{
							notifyDataSetChanged();
							// The return of invalidPindaoList is only logged, together with the
							// cached list size.
							boolean bRet = pindaoCache.invalidPindaoList(null);
							MyLog.d(tag, "force save pindaoList:" + bRet + " list-size:" + pindaoCache.getPindaoList().size());
						}
						else
						{
							MyLog.d(tag, "op-failed!");
							Toast.makeText(context, "操作失败!", Toast.LENGTH_SHORT).show();
						}
						// onClick runs on the UI thread, so the flag is cleared only after the
						// cache call has returned.
						bOnClicked = false;
					}
				}
			});

		}

		// The icon reflects jiaed on every bind, so recycled rows never keep an old state.
		if (info.jiaed) holder.jiaView.setBackgroundResource(R.drawable.home_funcion_selected);
		else holder.jiaView.setBackgroundResource(R.drawable.jia_selector);

		return convertView;
	}

}
