/*
 * Each row binds a CSHistoryInfo through a ViewHolder kept in the row's tag. Every bind installs a
 * fresh click listener that captures that position's info and holder, so a recycled row opens its
 * current entry. On a tap, the shared emoji parser is initialised if it has not been yet. Its
 * csManager then picks the first processor for the portal text, and that processor supplies the
 * intent to start.
 */
package selnotia.sns;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.seldefen.R;
import selnotia.emoji.CSHistoryInfo;
import selnotia.emoji.CSProcessor;
import selnotia.emoji.GlobalEmojiParser;
import selnotia.util.TimeTool;

import java.util.List;

/**
 * The portal (传送门) history of UserCsHistoryActivity: each row shows a saved portal and when it
 * was visited; a tap opens the portal again through the first matching CSProcessor, as the feed
 * adapters do.
 */
public class UserCsHistoryAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater layoutInflater;
	private List<CSHistoryInfo> csList;

	public UserCsHistoryAdapter(Context context, List<CSHistoryInfo> list) {
		this.context = context;
		csList = list;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return csList == null ? 0 : csList.size();
	}

	@Override
	public Object getItem(int position) {
		return csList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CSHistoryInfo info = csList.get(position);
		final ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.user_cs_history_item, null);
			holder = new ViewHolder();
			holder.csText = (TextView) convertView.findViewById(R.id.cs);
			holder.timeText = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null cs shows the prefix alone.
		holder.csText.setText("-传送门：" + (info.cs == null ? "" : info.cs));
		// save_time is in seconds.
		holder.timeText.setText("" + TimeTool.getFriedlyTimeStr2(1000L * info.save_time));
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (GlobalEmojiParser.csManager == null)
					GlobalEmojiParser.initParser(context);
				// Each line break in the portal text becomes a backslash followed by n before
				// matching; a null cs is matched as the empty string.
				String cs = (info.cs != null) ? info.cs.replace("\n", "\\n") : "";
				CSProcessor processor = GlobalEmojiParser.csManager.getFirstCSProcessor(holder.csText, cs);
				Intent i = processor == null ? null : processor.getIntent();
				// Two failures are told apart: no processor matches (未知的传送门), or one matches but
				// yields no intent (无法打开传送门). An activity is started only when there is an intent.
				if (processor == null) {
					Toast.makeText(context, "未知的传送门", Toast.LENGTH_SHORT).show();
				} else if (i == null) {
					Toast.makeText(context, "无法打开传送门", Toast.LENGTH_SHORT).show();
				} else {
					context.startActivity(i);
				}
			}
		});
		return convertView;
	}

	private class ViewHolder {
		TextView csText;
		TextView timeText;
	}
}
