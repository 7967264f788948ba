/*
 * Builds a four-tab bottom bar from child views already declared in its layout. Once inflation
 * finishes, it pairs each tab's clickable container, icon and label with its normal and selected
 * drawable ids. It also tags each container with its index and listens for clicks. A click does
 * not change any page here: it posts the tapped index as text on the default EventBus, and the
 * receiver is left to react and call setItemChose to repaint the highlight. setViewPager must be
 * called before any tab is clicked.
 */
package com.seldefen.app.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldefen.app.event.LoginStatusEvent;

import de.greenrobot.event.EventBus;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部指示器
 *
 */
public class BottomIndicator extends LinearLayout implements View.OnClickListener {

    /**
     * One entry per tab in display order; its index in this list is the view tag, the event
     * payload and the position setItemChose compares against.
     */
    private List<IndicatorElement> elements;
    /**
     * Kept in the same order as elements, so index i in elements, viewList and tvList always
     * refers to the same tab.
     */
    private List<ImageView> viewList;
    private List<TextView> tvList;
    private ViewPager viewPager;

    public BottomIndicator(Context context) {
        this(context, null);
    }

    public BottomIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initialElements();
        initViews();
    }

    /**
     * The order of the add calls fixes the tab indexes 0 to 3; name is left unset on every
     * element.
     */
    private void initialElements() {
        elements = new ArrayList<BottomIndicator.IndicatorElement>();

        IndicatorElement firstElement = new IndicatorElement();
        firstElement.positionId = R.id.indicator_bottom_pos1;
        firstElement.iconChoosedId = R.drawable.bottom_home_;
        firstElement.iconId = R.drawable.bottom_home;
        firstElement.imageViewId = R.id.indicator_bottom_iv1;
        firstElement.textViewId = R.id.indicator_bottom_tv1;
        elements.add(firstElement);

        IndicatorElement secondElement = new IndicatorElement();
        secondElement.positionId = R.id.indicator_bottom_pos2;
        secondElement.iconChoosedId = R.drawable.bottom_search_;
        secondElement.iconId = R.drawable.bottom_search;
        secondElement.imageViewId = R.id.indicator_bottom_iv2;
        secondElement.textViewId = R.id.indicator_bottom_tv2;
        elements.add(secondElement);

        IndicatorElement buyElement = new IndicatorElement();
        buyElement.positionId = R.id.indicator_bottom_pos3;
        buyElement.iconChoosedId = R.drawable.bottom_direct_buy_;
        buyElement.iconId = R.drawable.bottom_direct_buy;
        buyElement.imageViewId = R.id.indicator_bottom_iv3;
        buyElement.textViewId = R.id.indicator_bottom_tv3;
        elements.add(buyElement);

        IndicatorElement personalElement = new IndicatorElement();
        personalElement.positionId = R.id.indicator_bottom_pos4;
        personalElement.iconChoosedId = R.drawable.bottom_personal_;
        personalElement.iconId = R.drawable.bottom_personal;
        personalElement.imageViewId = R.id.indicator_bottom_iv4;
        personalElement.textViewId = R.id.indicator_bottom_tv4;
        elements.add(personalElement);

    }

    private void initViews() {
        viewList = new ArrayList<ImageView>();
        tvList = new ArrayList<TextView>();
        for (int i = 0; i < elements.size(); i++) {
            IndicatorElement element = elements.get(i);
            LinearLayout pos = (LinearLayout)findViewById(element.positionId);
            // onClick reads this tag back by casting it to Integer, so it must stay an Integer.
            pos.setTag(i);
            pos.setOnClickListener(this);
            ImageView imgView = (ImageView)findViewById(element.imageViewId);
            viewList.add(imgView);
            TextView tv = (TextView)findViewById(element.textViewId);
            tvList.add(tv);
        }

    }

    @Override
    public void onClick(View v) {
        // Clicks require a pager supplied through setViewPager; without one every click throws.
        if (viewPager == null) {
            throw new NullPointerException("ViewPager has not been initail");
        }
        int index = (Integer) v.getTag();

        // The index travels as text, e.g. tapping the third tab posts "2" with the
        // BOTTOM_INDICATOR_CLICKED event.
        EventBus.getDefault().post(new LoginStatusEvent(LoginStatusEvent.Event.BOTTOM_INDICATOR_CLICKED, Integer.toString(index)));
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * Repaints every tab: the one whose index equals position gets its selected drawable and
     * colour, all others their normal ones, so a position outside 0 to 3 leaves no tab selected;
     * viewList exists only after inflation.
     */
    public void setItemChose(int position) {
        for(int i = 0 ; i < viewList.size(); i++){
        	if(i == position){
        		viewList.get(i).setBackgroundResource(elements.get(i).iconChoosedId);
        		tvList.get(i).setTextColor(getResources().getColor(R.color.bottom_text_color_chosed));
        	} else {
        		viewList.get(i).setBackgroundResource(elements.get(i).iconId);
        		tvList.get(i).setTextColor(getResources().getColor(R.color.bottom_text_color));
        	}
        }
    }

    /**
     * Resource ids for one tab: positionId is the clickable container, imageViewId and textViewId
     * are its icon and label inside it.
     */
    public class IndicatorElement {
        public int positionId;
        public int iconId;
        public int iconChoosedId;
        public int imageViewId;
        public int textViewId;
        public String name;
    }

}
