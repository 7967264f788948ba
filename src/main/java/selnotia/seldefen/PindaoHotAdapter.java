/*
 * Binds channel entries to fixed-size cells, each one third of the screen width wide and twice
 * that tall, with a square image area. Cells are inflated once and reused through a ViewHolder.
 * The constructor reads the screen width and a stored id, and getView fills each cell's logo,
 * title, description and follower count.
 */
package selnotia.seldefen;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selnotia.dbop.SelnotiaDb;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;

import java.util.List;

public class PindaoHotAdapter  extends BaseAdapter {

    public String tag = "BbsKindAdapter-TAG";

    Context context = null;

    private LayoutInflater layoutInflater;
    private List<PindaoItemInfo> plist ;

    String ibg_udid = null;


    int screenH = 0;

    int screenW;

    /**
     * The context is cast to Activity to read the screen width, so any other Context throws
     * ClassCastException here.
     */
    public PindaoHotAdapter(Context context, List<PindaoItemInfo> list) {

        this.context = context;
        this.plist = list;
        this.layoutInflater = LayoutInflater.from(context);

        ibg_udid = new SelnotiaDb(context).queryOnlyValue("ibg_udid");

            screenW = ScreenUtil.getScreenWidth((Activity) context);

    }

    @Override
    public int getCount() {
        return plist.size();
    }

    @Override
    public Object getItem(int position) {
        return plist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Makes the view a square of side iW. Existing layout params must be RelativeLayout params or
     * the cast fails; when there are none, new ones are created.
     */
    void setImgView(View imgArea, int iW ){

        if(imgArea != null ){
            RelativeLayout.LayoutParams param =   (RelativeLayout.LayoutParams) imgArea.getLayoutParams();

            if(param == null){
                param = new RelativeLayout.LayoutParams(iW, iW);
            }else{
                param.width = iW;
                param.height = iW;
            }

            imgArea.setLayoutParams(param);
        }else{
            MyLog.d(tag, "imgArea:"+imgArea);
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        PindaoItemInfo info = plist.get(position);
        View v = null;
        ViewHolder viewHolder = null;

        if (convertView == null) {
            v = layoutInflater.inflate(R.layout.pindao_hot_item, null);
            viewHolder = new ViewHolder();

	         // Integer math: a 1080-pixel screen gives 360 by 720, and a 1000-pixel screen gives
	         // 333 by 666.
	         AbsListView.LayoutParams param = new AbsListView.LayoutParams(screenW/3, screenW/3*2);

	         v.setLayoutParams(param);
	         
	         int itemW = 6;
	         v.setPadding(itemW, itemW, itemW, itemW);

	         View imgArea = (View) v.findViewById(R.id.img_area);
	         
	         // The side subtracts the 6-pixel padding on both sides, so 1080 gives 360 - 12 = 348.
	         setImgView(imgArea, (screenW)/3-6*2);
	         
	         viewHolder.logoView = (ImageView) v.findViewById(R.id.logo);
	         viewHolder.titleText = (TextView)v.findViewById(R.id.title);
             viewHolder.descText = (TextView)v.findViewById(R.id.desc);
             viewHolder.hotNumText = (TextView)v.findViewById(R.id.hot_num);

            v.setTag(viewHolder);

        } else {
            v = convertView;
            viewHolder = (ViewHolder) v.getTag();
        }

        MyLog.d(tag, "info-logo:" + info.logo);

        // logo is preferred and nm is the fallback; when both are null the background is left
        // unchanged.
        if(info.logo != null)
            viewHolder.logoView.setBackgroundDrawable(info.logo);
        else if(info.nm != null)
            viewHolder.logoView.setBackgroundDrawable(info.nm);


        // Concatenating with "" turns a null field into the text "null" instead of throwing.
        viewHolder.titleText.setText(""+info.kind);
        viewHolder.descText.setText(""+info.desc);
        viewHolder.hotNumText.setText(info.joinNum + "人关注");

     
        return v;
    }


    private class ViewHolder {

        ImageView logoView = null;
        TextView titleText = null;
        TextView descText = null;
        TextView hotNumText = null;

    }
}
