/*
 * Menu screen linking to friend and circle activities, with a badge for pending friend requests.
 * The badge reads freq_cnt from the JSON stored under user_status in the base activity's
 * db_handler. This happens on create and again on every resume, so changes made elsewhere show
 * when the user returns. Opening the friend request list hides the badge and writes freq_cnt back
 * as 0.
 */
package selnotia.sns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.circle.CircleCreatorActivity;
import selnotia.circle.CircleListActivity;
import selnotia.circle.MyCardActivity;
import selnotia.seldefen.R;

import org.json.JSONObject;

public class UserFriendsMoreActivity extends SelnotiaBaseActivity {
	public static String tag = "UserFriendsMoreActivity-TAG"; 
	
	View myCardView;
	View friendReqView;
	View addFriendView;
	View nearbyUserView;
	View createCircleView;
	View addCircleView = null;
	
	View reqNewsView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so these calls stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);        
		setContentView(R.layout.user_friend_more);
		initWidget();
		
		initStatusCntFromCache();
	}
	
	void initWidget() {
		myCardView = findViewById(R.id.my_card_info);
		friendReqView = findViewById(R.id.friend_req_area);
		reqNewsView = findViewById(R.id.req_news);
		addFriendView = findViewById(R.id.add_friend);
		nearbyUserView = findViewById(R.id.nearby_users);
		createCircleView = findViewById(R.id.create_circle);
		addCircleView = findViewById(R.id.add_circle);
		
		myCardView.setOnClickListener(new ViewClkLinsenter(MyCardActivity.class));
		friendReqView.setOnClickListener(new ViewClkLinsenter(UserFriendReqListActivity.class));
		addFriendView.setOnClickListener(new ViewClkLinsenter(UserListActivity.class));
		nearbyUserView.setOnClickListener(new ViewClkLinsenter(NearbyUsersActivity.class));
		createCircleView.setOnClickListener(new ViewClkLinsenter(CircleCreatorActivity.class));
		addCircleView.setOnClickListener(new ViewClkLinsenter(CircleListActivity.class));		
	}	
	
	public void onResume() {
		super.onResume();
		initStatusCntFromCache();
	}
	
	/**
	 * A missing or malformed user_status entry leaves the badge as the layout defines it.
	 */
	void initStatusCntFromCache() {
		String status_info =  db_handler.queryOnlyValue("user_status");
		if ( status_info != null ) {
			try {
				JSONObject json = new JSONObject(status_info);
				showStatusCnt(json);
			} catch ( Exception ex ) {				
			}
		}
	}
	
	void showStatusCnt(JSONObject json) {
		if ( json != null ) { 
			try {
				int reqCnt = json.getInt("freq_cnt");
				
				// Any positive count shows the badge and zero or less hides it. A missing freq_cnt
				// throws into the catch and leaves it unchanged.
				if ( reqCnt > 0 )
					reqNewsView.setVisibility(View.VISIBLE);
				else
					reqNewsView.setVisibility(View.GONE);
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Rewrites the stored status with freq_cnt set to 0 and the other fields kept, so the next
	 * resume keeps the badge hidden. Nothing is saved when no status is stored.
	 */
	void clearReqNesCnt() {
		String status_info =  db_handler.queryOnlyValue("user_status");
		if ( status_info != null ) {
			try {
				JSONObject json = new JSONObject(status_info);
				
				json.put("freq_cnt", 0);
				db_handler.forceSaveKeyValue("user_status", json.toString(), "");
			} catch ( Exception ex ) {				
			}
		}
	}	
	
	/**
	 * Opens its target activity on click. Only the friend request target also clears the badge and
	 * the stored count.
	 */
	public class ViewClkLinsenter implements View.OnClickListener {
		Class<?> cls = null;
		public ViewClkLinsenter(Class<?> c) { cls = c; }
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(UserFriendsMoreActivity.this, cls);
			UserFriendsMoreActivity.this.startActivity(i);
			
			if ( cls.equals(UserFriendReqListActivity.class) ) {
				reqNewsView.setVisibility(View.GONE);
				clearReqNesCnt();
			}
		}		
	}
	
}
