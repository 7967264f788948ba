/*
 * Feeds a ListView with praise entries from a caller-supplied list, inflating one praise_item row
 * per entry and reusing rows through a view holder kept in each row's tag. Each row shows the
 * entry's cover image, title and friendly creation time, while the name comes from the logged-in
 * user held by AppContext, not from the entry. The list is shared with the caller, so changes to
 * it show on the next redraw.
 */
package com.seldefen.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.seldefen.app.AppContext;
import com.seldefen.app.bean.PraiseItem;
import com.seldefen.app.bean.User;
import com.eltevio.seldefen.util.TimeTool;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.widget.CircleImageView;

import selnotia.seldefen.R;

import java.util.List;

public class PraiseListAdapter extends BaseAdapter {

    private Context context;
    private AppContext appContext;
    private List<PraiseItem> praiseList;
    /**
     * Created once in the constructor and used to load each row's cover image by its URL.
     */
    BitmapUtils bitmapUtils;

    public PraiseListAdapter(Context context, AppContext appContext, List<PraiseItem> praiseList){
        this.context = context;
        this.appContext = appContext;
        this.praiseList = praiseList;
        bitmapUtils = new BitmapUtils(context);
    }

	@Override
	public int getCount() {
        // A null list counts as empty, so the view shows no rows instead of failing.
        return praiseList != null ? praiseList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return praiseList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they shift when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

        PraiseItem praiseItem = praiseList.get(position);
		PraiseViewHolder holder;

		// Only a fresh row pays for inflation and the findViewById lookups; a recycled row brings
		// its holder back through getTag.
		if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.praise_item, parent, false);

            holder = new PraiseViewHolder();
			holder.imageView = (CircleImageView) convertView.findViewById(R.id.praise_head);
            holder.nameText = (TextView) convertView.findViewById(R.id.praise_owner_name);
            holder.timeText = (TextView) convertView.findViewById(R.id.praise_create_time);
			holder.subjectText = (TextView) convertView.findViewById(R.id.praise_title);
			holder.praiseDelete = (Button) convertView.findViewById(R.id.praise_delete);
				
			convertView.setTag(holder);
		} else {
			holder = (PraiseViewHolder) convertView.getTag();
        }
		bitmapUtils.display(holder.imageView,praiseItem.getCoverUrl());

        // Needs a logged-in user here; if getLoginUser returns null, the next line throws.
        User user = appContext.getLoginUser();
        holder.nameText.setText(user.getName());
        // TimeTool formats the Date's millisecond value, so a null create time would throw here.
        holder.timeText.setText(""+ TimeTool.getFriedlyTimeStr3(praiseItem.getCreateTime().getTime()));
		holder.subjectText.setText(praiseItem.getTitle());

		// A new listener is set on every bind so a recycled button always carries the current item
		// and position.
		holder.praiseDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePraise(praiseItem, position);
			}
		});

		return convertView;
	}

    public void deletePraise(PraiseItem praiseItem, int position){

    }

	/**
	 * Caches one row's child views so rebinding skips the lookups.
	 */
	public class PraiseViewHolder {
		public CircleImageView imageView;
        public TextView nameText;
        public TextView timeText;
		public TextView subjectText;
		public Button praiseDelete;
	}
	
	
}
