package selnotia.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/** Sizes a ListView inside a ScrollView to the full height of its rows. */
public class ListViewUtils {

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int total = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			ScreenUtil.measureView(item);
			total += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = total + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	/** Sizes the list to its rows when each row is itemHeight pixels high. */
	public static void setListViewHeightBasedOnChildren(ListView listView, double itemHeight) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int n = adapter.getCount();
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = (int) (itemHeight * n) + listView.getDividerHeight() * Math.max(0, n - 1);
		listView.setLayoutParams(params);
	}
}
