/*
 * Feeds a list of ServiceSimpleInfo items to a list view, one row each, showing name, unit price,
 * unit and count, plus the line total. Inflated rows are recycled, and a ViewHolder stored as the
 * view's tag caches their two TextViews.
 */
package selnotia.basic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import selnotia.seldefen.R;

import java.util.List;

public class ServiceSimpleInfoAdapter extends BaseAdapter
{
    private LayoutInflater layoutInflater;
    private List<ServiceSimpleInfo> serviceSimpleInfoList;
    public ServiceSimpleInfoAdapter(Context context, List<ServiceSimpleInfo> list)
    {
        this.serviceSimpleInfoList = list;
        layoutInflater = LayoutInflater.from(context);
    }

    public int getCount()
    {
        return serviceSimpleInfoList.size();
    }

    public Object getItem(int position)
    {
        return serviceSimpleInfoList.get(position);
    }

    public long getItemId(int position)
    {
        // The list position doubles as the item id, so ids are not stable if the list is
        // reordered.
        return position;
    }
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        // A row is inflated and its views are looked up only when no recycled view is passed in;
        // otherwise the cached holder is taken from the tag.
        if (convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.order_info_item, null);
            viewHolder = new ViewHolder();
            viewHolder.info = (TextView) convertView.findViewById(R.id.info);
            viewHolder.money = (TextView) convertView.findViewById(R.id.money);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ServiceSimpleInfo simpleInfo = serviceSimpleInfoList.get(position);
        viewHolder.info.setText(
                simpleInfo.getName()
                + "(￥" + simpleInfo.getPrice()
                + "/" + simpleInfo.getUnit()
                + " ×"   + simpleInfo.getNumber() + ")"
        );
        // Price is parsed as a double and number as an int. For example, "12.5" and "3" give 37.5,
        // shown as "￥37.5", and a whole result keeps ".0", as in "￥36.0". A non-numeric string
        // throws NumberFormatException.
        double money = Double.parseDouble(simpleInfo.getPrice()) * Integer.parseInt(simpleInfo.getNumber());
        viewHolder.money.setText("￥" + money);
        return  convertView;
    }
    private class ViewHolder
    {
        TextView info;
        TextView money;
    }
}
