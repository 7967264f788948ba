/*
 * Lists nearby users as rows with avatar, name, a title taken from their dynamic JSON, and a
 * friendly distance. Rows are inflated once and then reused.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.NearUser;
import com.ixmerel.tools.bitmap.BitmapUtils;

import selnotia.seldefen.R;
import selnotia.util.MyFormat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NearUserAdapter extends BaseAdapter {
	private List<NearUser> nearUsers;
	private LayoutInflater inflater;
	private Context context;
	private BitmapUtils bitmapUtils;
	
	public NearUserAdapter(Context context, List<NearUser> nearUsers) {
		this.context = context;
		this.nearUsers = nearUsers;
		inflater = LayoutInflater.from(context);
		this.bitmapUtils = new BitmapUtils(context);
	}
	
	/**
	 * Appends without calling notifyDataSetChanged, so the caller must refresh the list. A null or
	 * empty batch is ignored, and a null backing list is created on first use.
	 */
	public void addAdata(List<NearUser> nearUsers) {
		if(nearUsers != null && nearUsers.size() > 0)
		{
			if(null == this.nearUsers)
				this.nearUsers = new ArrayList<NearUser>();
			this.nearUsers.addAll(nearUsers);
		}
	}
	
	@Override
	public int getCount() {
		if(nearUsers != null)
			return nearUsers.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		return nearUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){		
			convertView = inflater.inflate(R.layout.friend_item2, null);
		}
		
		NearUser user = nearUsers.get(position);		
		
		ImageView imageItem = (ImageView)convertView.findViewById(R.id.imageView_item);
		// A missing tx_id or the value "0" means no avatar is loaded.
		if(user.getTx_id() != null && !user.getTx_id().equals("0")){
			String png = UrlApi.getImgUrl(context, R.string.comm_cut_img_url, 
					user.getTx_id());
			bitmapUtils.display(imageItem, png);
		}
		
		TextView nameItem = (TextView)convertView.findViewById(R.id.name_item);		
		nameItem.setText(user.getName());
		
		TextView idItem = (TextView)convertView.findViewById(R.id.id_item);	
		String titleStr = user.getDynamic();
		// The dynamic field is a JSON string whose "title" is shown. Null or the text "null" shows
		// as empty, and JSON that fails to parse leaves the raw string on screen.
		if(titleStr != null && !titleStr.equals("null"))
		{
			try {
				JSONObject titleObj = new JSONObject(user.getDynamic());
				if(titleObj != null)
				{
					titleStr = titleObj.getString("title");					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		else
			titleStr = "";
		idItem.setText(""+titleStr);
		
		TextView distanceItem = (TextView) convertView.findViewById(R.id.friend_distance);
		distanceItem.setText(MyFormat.getFriendlyDistance(user.getDistance()));
		
		// The row's tag holds the bound user, so click handlers can read it from the view.
		convertView.setTag(user);
		return convertView;
	}

}
