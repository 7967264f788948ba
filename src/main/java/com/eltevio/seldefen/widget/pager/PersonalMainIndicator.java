/*
 * Builds a five-tab bar in which each tab is a container holding an indicator image and a text
 * label, and turns a tab click into the start of another screen. The view inflates its own layout
 * and fills parallel arrays of tab views, one index per tab. A caller must pass a user id to
 * setToUid before clicks do anything beyond a toast. setItemChose moves the highlight, and
 * getCardRl hands out the last tab's container.
 */
package com.eltevio.seldefen.widget.pager;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.activity.CommListActivity;
import com.eltevio.seldefen.activity.MeInboxActivity;
import com.eltevio.seldefen.activity.PersonalCardActivity;
import com.eltevio.seldefen.activity.VisitorInfoListActivity;

import selnotia.seldefen.R;

public class PersonalMainIndicator extends RelativeLayout implements OnClickListener {

	private Context mContext;
	private View view;
	private RelativeLayout[] rl;
	private ImageView[] iv;
	private TextView[] tv;
	/**
	 * The three id arrays run in parallel: index i in each names the container, image and label of
	 * the same tab, and init checks that their lengths match.
	 */
	private int[] rlId  = {R.id.nav_btn_rl1, R.id.nav_btn_rl2,  R.id.nav_btn_rl3, R.id.nav_btn_rl4,  R.id.nav_btn_rl5};
	private int[] ivId  = {R.id.nav_btn_iv1, R.id.nav_btn_iv2 , R.id.nav_btn_iv3, R.id.nav_btn_iv4, R.id.nav_btn_iv5};
	private int[] tvId  = {R.id.nav_btn_tv1, R.id.nav_btn_tv2 , R.id.nav_btn_tv3, R.id.nav_btn_tv4, R.id.nav_btn_tv5};
	/**
	 * Labels in tab order; onClick reuses entries 1 to 3 as the "from" extra, so their order must
	 * stay in step with rlId.
	 */
	public static final String[] tvStr = {"话题", "动态", "关注", "访客","名片"};
	/**
	 * Stays null until setToUid is called, and while it is null every tab click is refused.
	 */
	private String to_uid;

	
	public PersonalMainIndicator(Context context) {
		this(context, null);
	}

	public PersonalMainIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context){
		mContext = context;

		// With attachToRoot set to true, the layout's children become children of this view, and
		// the returned view is this one, so the lookups below search this view.
		view = LayoutInflater.from(context).inflate(R.layout.indicator_personal_main, this, true);
		// If the lengths differed, the loop would index past the end of a shorter array; the loop
		// also reads tvStr[i], so tvStr needs at least rlId.length entries.
		if (rlId.length != ivId.length || rlId.length !=tvId.length || ivId.length != tvId.length) {
			throw new IllegalArgumentException("The number of widgets is not equal ! Please check!");
		}
		rl = new RelativeLayout[rlId.length];
		iv = new ImageView[ivId.length];
		tv = new TextView[tvId.length];
		
		for (int i = 0; i < rlId.length; i++) {
			rl[i] = (RelativeLayout) view.findViewById(rlId[i]);
			iv[i] = (ImageView) view.findViewById(ivId[i]);
			tv[i] = (TextView) view.findViewById(tvId[i]);
			tv[i].setText(tvStr[i]);
			rl[i].setOnClickListener(this);
		}
		// Only the first tab is marked at start; the other images and labels keep whatever the
		// layout declares.
		iv[0].setVisibility(View.VISIBLE);
		tv[0].setTextColor(getResources().getColor(R.color.white));
	}
	
	public void setToUid(String s_uid) {
		to_uid = s_uid;
	}

	@Override
	public void onClick(View v) {
		// Shows a short toast and starts nothing while no user id has been supplied.
		if (to_uid == null) {
			Toast.makeText(mContext, "数据未加载好，请稍后", Toast.LENGTH_SHORT).show();
			return;
		}
		// Every target screen receives the user id under "to_uid", whichever tab was clicked.
		Intent intent = new Intent();
		intent.putExtra("to_uid", to_uid);
		switch (v.getId()) {
		case R.id.nav_btn_rl2:
			intent.setClass(mContext, MeInboxActivity.class);
			intent.putExtra("from", tvStr[1]);
			break;
		case R.id.nav_btn_rl3:
			intent.setClass(mContext, CommListActivity.class);
			intent.putExtra("from", tvStr[2]);
			break;
		case R.id.nav_btn_rl4:
			intent.setClass(mContext, VisitorInfoListActivity.class);
			intent.putExtra("from", tvStr[3]);
			break;
		// The card tab adds no "from" extra, unlike the other three targets.
		case R.id.nav_btn_rl5:
			intent.setClass(mContext, PersonalCardActivity.class);
			break;
		// The first tab and any other view id reach here, leaving the intent without a target
		// class.
		default:
		}
		// the first tab is the current page, so it opens nothing
		if (v.getId() != R.id.nav_btn_rl1) {
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * The arrays are filled in rlId order, so the last slot holds the container of the fifth tab,
	 * the card tab.
	 */
	public RelativeLayout getCardRl(){
		return rl[rl.length-1];
	}
	
	/**
	 * For example, position 2 makes the third image visible with white text and hides the other
	 * four with gray text; a position outside 0 to 4 hides every image.
	 */
	public void setItemChose(int position) {
		for (int i = 0; i < ivId.length; i++) {
			if (i == position) {
				iv[i].setVisibility(View.VISIBLE);
				tv[i].setTextColor(getResources().getColor(R.color.white));
			} else {
				iv[i].setVisibility(View.GONE);
				tv[i].setTextColor(getResources().getColor(R.color.hot_nav_gray));
			}	
		}
	}
}
