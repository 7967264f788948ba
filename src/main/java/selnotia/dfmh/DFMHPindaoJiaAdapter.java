/*
 * Binds a list of PindaoJiaInfo entries to list rows, each showing a title, logo, address, tips,
 * description, follower count and a follow toggle. getView reuses rows through a ViewHolder kept
 * in the view tag. It then decides which areas to show from the entry's showLoc, showDesc and
 * showJiaNum flags. Tapping the toggle either hands the entry to the hosting Context, when that
 * Context implements AddNetPdLisenter, or adds or removes the entry's PindaoInfo in the
 * PindaoInfoCacher; both paths update jiaed and redraw the list. The cache path needs a cache, so
 * with the two-argument constructor setPindaoCache must be called first.
 */
package selnotia.dfmh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.seldefen.R;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoInfoParser;
import selnotia.pindao.PindaoJiaInfo;
import selnotia.util.MyLog;

import java.util.ArrayList;

public class DFMHPindaoJiaAdapter extends BaseAdapter {

	protected Context context = null;
	/**
	 * The caller's list is used as is, and clicks change jiaed on its entries, so the caller sees
	 * those changes.
	 */
	protected ArrayList<PindaoJiaInfo> list = null;;
	protected LayoutInflater layoutInflater = null;
	public static String tag = "PindaoJiaAdapter-TAG";
	protected PindaoInfoCacher pindaoCache = null;

	/**
	 * Set while a cache add or delete runs, so a second click during that time is ignored; it is
	 * cleared after each attempt.
	 */
	protected boolean bOnClicked = false;
	
	/**
	 * When the hosting Context implements this, it handles follow clicks itself and the adapter
	 * does not touch the cache.
	 */
	public static interface AddNetPdLisenter{
		public void addNetPd(PindaoJiaInfo pdInfo);
		
	}

	public DFMHPindaoJiaAdapter(Context mContext,
			ArrayList<PindaoJiaInfo> list) {
		super();
		this.context = mContext;
		this.list = list;
		layoutInflater = LayoutInflater.from(mContext);
	}

	public DFMHPindaoJiaAdapter(Context mContext,
			ArrayList<PindaoJiaInfo> list, PindaoInfoCacher cache){
		super();
		this.context = mContext;
		this.list = list;
		layoutInflater = LayoutInflater.from(mContext);
		
		setPindaoCache(cache);
	}
	public void setPindaoCache(PindaoInfoCacher cache){
		this.pindaoCache = cache;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int i) {
		return list.get(i);
	}

	public long getItemId(int i) {
		return i;
	}
	/**
	 * Holds a row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	private class ViewHolder {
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
		TextView focus_tips;
	}

	public View getView(final int pos, View view, ViewGroup viewgroup) {
		final PindaoJiaInfo info = list.get(pos);
		
		final ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.dfmh_pindao_jia_item, null);
			viewHolder.titleText = (TextView) view.findViewById(R.id.title);
			
			viewHolder.logo = (ImageView) view.findViewById(R.id.logo);
			viewHolder.jiaView = (ImageView) view.findViewById(R.id.jia);
			viewHolder.jiaArea = view.findViewById(R.id.jia_area);
			viewHolder.jiaNumArea = view.findViewById(R.id.jia_num_area);
			viewHolder.locArea = view.findViewById(R.id.loc_area);
			
			viewHolder.jiaView = (ImageView) view.findViewById(R.id.jia);
			viewHolder.jiaNumText = (TextView) view.findViewById(R.id.jia_num);
			viewHolder.distanceText = (TextView) view.findViewById(R.id.distance);
			
			viewHolder.descText = (TextView) view.findViewById(R.id.desc);
			viewHolder.tipsText = (TextView) view.findViewById(R.id.tips);
			viewHolder.focus_tips = (TextView)view.findViewById(R.id.focus_tips);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		viewHolder.titleText.setText("" + info.title);
		if(info != null && info.logo != null){
			viewHolder.logo.setBackgroundDrawable(info.logo);
		}else{
			viewHolder.logo.setBackgroundDrawable(null);
		}
		
		// The description takes priority over location and follower count; for example,
		// showLoc=true with showDesc=true hides the location area and shows the description.
		if(info.showLoc && !info.showDesc){
			viewHolder.locArea.setVisibility(View.VISIBLE);			
		}else{
			viewHolder.locArea.setVisibility(View.GONE);
		}
		
		if(! info.showDesc && info.showJiaNum){
			viewHolder.jiaNumArea.setVisibility(View.VISIBLE);			
		}else{
			viewHolder.jiaNumArea.setVisibility(View.GONE);
		}

		String showDistance = info.addr;
		
		viewHolder.distanceText.setText(showDistance);
		
		// Tips appear only for entries not yet followed, so following an entry hides its tip on
		// the next redraw.
		if(info.tips != null && ! info.jiaed){
			viewHolder.tipsText.setText(info.tips);
			viewHolder.tipsText.setVisibility(View.VISIBLE);
		}else{
			viewHolder.tipsText.setVisibility(View.GONE);
		}
		// Checked for null because the layout may not contain a desc view.
		if(viewHolder.descText != null){
			viewHolder.descText.setText(""+info.desc);
			if(info.showDesc){
				viewHolder.descText.setVisibility(View.VISIBLE);
			}else{
				viewHolder.descText.setVisibility(View.GONE);
			}
		}
		
		// The count is followed by a fixed suffix, so jia_num 12 is shown as "12" plus that
		// suffix.
		viewHolder.jiaNumText.setText(info.jia_num+"人关注");
		
		// The listener is replaced on every bind because rows are reused, so each listener acts on
		// the entry currently shown in its row.
		if(context instanceof AddNetPdLisenter){
			viewHolder.jiaArea.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((AddNetPdLisenter)context).addNetPd(info);
					// Marked as followed right away, without waiting on any result from the
					// listener.
					info.jiaed = true;
					DFMHPindaoJiaAdapter.this.notifyDataSetChanged();
					
				}
			});
			
		}else {
			
			viewHolder.jiaArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if(context instanceof DFMHPindaoJiaAttentionActivity){
						//关注界面中，未登录时不处理点击
						DFMHPindaoJiaAttentionActivity activity = (DFMHPindaoJiaAttentionActivity)context;
						if(!activity.checkLogined()){
							return ;
						}
					}
					
					// Re-read by position when the click happens, which assumes the list has not
					// been reordered since the bind.
					PindaoJiaInfo tmpInfo = list.get(pos);
					PindaoInfo pindao = list.get(pos).pindaoInfo;
					// Followed entries of the common-function kind cannot be removed; a toast is
					// shown instead.
					if (PindaoInfoParser.isCommFuncPd(pindao.kind)	&& tmpInfo.jiaed) {
						Toast.makeText(context, "暂不支持删除常用功能！", Toast.LENGTH_SHORT)
								.show();
					}else{
						if(!bOnClicked){
							boolean bSuccess = false;
							bOnClicked = true;
							if(tmpInfo.jiaed){
								bSuccess = pindaoCache.delPindaoInfo(pindao);
								// A failed delete leaves jiaed true, and a failed add leaves it
								// false, so the flag always matches the cache's answer.
								tmpInfo.jiaed = !bSuccess;
							}else{
								bSuccess = pindaoCache.addPindaoInfo(pindao);
								tmpInfo.jiaed = bSuccess? true:false;
							}
							
							if(bSuccess){
								DFMHPindaoJiaAdapter.this.notifyDataSetChanged();
								boolean bRet = pindaoCache.invalidPindaoList(null);
								MyLog.d(tag, "force save pindaoList:"+bRet+" list-size:"+pindaoCache.getPindaoList().size());
							}else{
								MyLog.d(tag, "op-failed!");
								Toast.makeText(context, "操作失败!", Toast.LENGTH_SHORT).show();
							}
							
							bOnClicked = false;
							
						}
					}
				}
			});
		}

		
		// The icon, label and label color follow jiaed and are reset on every bind, so a reused
		// row never keeps a previous entry's state.
		if(info.jiaed)
		{
				viewHolder.jiaView.setBackgroundResource(R.drawable.dgc_pindao_del_icon);
				viewHolder.focus_tips.setText("已关注");
				viewHolder.focus_tips.setTextColor(context.getResources().getColor(R.drawable.dgc_pindao_jia_gray));
		}
		else
		{
				viewHolder.focus_tips.setText("关注");
				viewHolder.jiaView.setBackgroundResource(R.drawable.dgc_pindao_jia_icon);
				viewHolder.focus_tips.setTextColor(context.getResources().getColor(R.drawable.dgc_comm_blue));
		}
		

		return view;
	}

}
