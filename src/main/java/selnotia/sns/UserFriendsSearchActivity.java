/*
 * Searches for users by keyword and shows them in a paged list; tapping a row opens that user's
 * home screen. A search starts from the intent's "key" extra or from the search button. reInitPos
 * resets paging and bumps searchGen, then getUsers posts the key to the search URL. The reply
 * reaches the UI thread through retJson, where dealWithCirclesResult appends users and advances or
 * ends paging, and updateUI rebuilds the adapter and shows success or failure. bLoading stops
 * getUsers from starting a second request until the reply is handled or reInitPos clears it, and
 * searchGen drops replies to an earlier search.
 */
package selnotia.sns;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.util.MyLog;
import selnotia.widget.LoadingStatusLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserFriendsSearchActivity extends SelnotiaBaseActivity 
                                        implements
                                          AdapterView.OnItemClickListener,
                                          AbsListView.OnScrollListener
{
  public static  String tag = "FriendsSearchActivity-TAG";
  

  ListView listView = null;
  private List<UserInfo>                userList           = null;
  private UserInfoAdapter  userInfoAdapter  = null;
  
  View refreshSearch = null;
  View bodyView = null;
  
  LoadingStatusLayout loadingStatus = null;
  
  View loading = null;
  TextView loadText = null;
  
  View loadResultView = null;
  
  TextView retText = null;
  View refreshView = null;
  View refreshListView = null;

  View searchView = null;
  
  /**
   * Page index for the next request, sent as begin = pno*page_len (pno 2 gives begin 20); -2 means
   * no more pages and makes getUsers return early.
   */
  int pno = 0;
  int page_len = 10;
  
  /**
   * Row count before the current request: 0 selects the full-screen loading and error views, and a
   * larger count selects the footer and the scroll position after loading.
   */
  int last_item_cnt = 0;
  
  EditText keyText = null;
  View searchBth = null;

  String searchKey = "";
  boolean bSearchStatus = false;
  
  Drawable defaultBmp = null;
  
  TouxiangUtil txUtil = null;
  
  boolean bPullRefresh = false;
  boolean bLoading = false;
  /**
   * Incremented by each reInitPos; a reply whose captured value differs is discarded.
   */
  int searchGen = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);  

    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.friends_search);
    
    // Placeholder stored in every UserInfo as nmBmp.
    defaultBmp = getResources().getDrawable(R.drawable.nm);

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    
    txUtil = new TouxiangUtil(this);

    searchKey = getIntent().getStringExtra("key");
    
    initWidget();
    initSearchArea();
    // Runs before the first getUsers so paging starts at page 0 with a fresh generation.
    reInitPos();
    
    if(searchKey != null){
      keyText.setText(searchKey);
      getUsers();
    }

  }
  

  void initWidget(){
    listView = (ListView)findViewById(R.id.list);
    listView.setOnItemClickListener(UserFriendsSearchActivity.this);
    listView.setOnScrollListener(UserFriendsSearchActivity.this);
    
    
    
    
    loadingStatus = new LoadingStatusLayout(this);
    // Added before any setAdapter call, which older ListView versions require for footers; passing
    // false makes the footer unselectable so it never reaches onItemClick.
    listView.addFooterView(loadingStatus, null, false);
    // Retries without reInitPos, so it requests the current pno page again and appends to the
    // existing rows.
    loadingStatus.setRefreshListener(new View.OnClickListener(){
      @Override
     public void onClick(View v){
       getUsers();
      }
    });
    
    bodyView = findViewById(R.id.body);
    bodyView.setVisibility(View.GONE);
    // Hides the results and clears the key but keeps paging state; the next search-button press
    // resets it through reInitPos.
    bodyView.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v){
        bodyView.setVisibility(View.GONE);
        keyText.setText("");
        searchKey = "";
      }
    });
    
    loading = findViewById(R.id.loading);
    loadText = (TextView)findViewById(R.id.loadText);
    loadResultView = findViewById(R.id.load_result);
    
    retText = (TextView)findViewById(R.id.ret_info);
    refreshView = findViewById(R.id.refresh);
    refreshListView = findViewById(R.id.refresh_list);
    
    View.OnClickListener clkListener = new View.OnClickListener(){
      @Override
      public void onClick(View v){
        reInitPos();
        getUsers();
      }
    };
    
    // These views are optional in the layout; each restarts the search from page 0.
    if(refreshView != null)
      refreshView.setOnClickListener(clkListener);
    
    if(refreshListView != null)
      refreshListView.setOnClickListener(clkListener);

  }
  
  void initSearchArea(){
    keyText = (EditText)findViewById(R.id.key);
    searchBth = findViewById(R.id.search_btn);
    setSearchStatus(false);
    
    if(searchBth != null){
      searchBth.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          searchKey = keyText.getText().toString();
          // An empty key shows a dialog and returns before any reset or request.
          if(searchKey != null && searchKey.length() >= 1){
        	setSearchStatus(true);
          }else{
            new AlertDialog.Builder(getPContext())
            .setMessage("搜索关键词过短，须为1个字符以上")
            .setPositiveButton("确定", null)
            .create().show();
            
            return;
          }
          
          reInitPos();
          getUsers();
        }
      });
    }    
  }
  
  void setSearchStatus(boolean bSearch){
	  if(bSearch){
	    bSearchStatus = true;
	    searchKey = keyText.getText().toString();
	  }else{
	    bSearchStatus = false;
	  }

  }
  
  void reInitPos(){
    // Empties the old list through its adapter so the ListView drops those rows before both
    // references are released; dealWithCirclesResult creates a new list.
    if(userList != null && userInfoAdapter != null){
        userList.clear();
        userInfoAdapter.notifyDataSetChanged();
    }

    userList = null;
    userInfoAdapter = null;  
    
    pno=0;
    last_item_cnt = 0;
    searchGen++;
    // Clearing this lets a new search start while an older request is still pending; searchGen
    // filters the older reply.
    bLoading = false;
  }
  
  void refreshStatus(){
    // Sent after every successful load with op "status".
    Intent i = new Intent("com.selnotia.sns.user_friend.change_page");
    i.putExtra("op", "status");
    sendBroadcast(i);
  }
  
  
  /**
   * When "ret" is true, appends each "list" entry to userList, starting avatar loads through
   * txUtil with a LoadImageCallback for that entry. A full page (10 entries with page_len 10)
   * advances pno; a shorter or empty list sets pno to -2. Parse errors are only logged, so entries
   * added before the failure stay in the list.
   */
  void dealWithCirclesResult(){
    JSONObject json =  retJson;

    if(json == null)
      return;
    try{
      if(json.getBoolean("ret")){

        JSONArray list = json.getJSONArray("list");
        if(list != null && list.length() > 0){
          if(userList == null)
            userList = new ArrayList<UserInfo>();
          
          for(int i = 0;i < list.length();i++){
            JSONObject tmp = list.getJSONObject(i);
            UserInfo info = new UserInfo();
            
            
            info.name = tmp.getString("name");
            info.uid = tmp.getString("uid");
            info.tx_id = tmp.getString("tx_id");
            
            // "0" means the user has no avatar
            info.tx = null;
            if(info.tx_id != null && !info.tx_id.equals("0"))
              info.tx = new MyBitmapDrawable(txUtil.getTxBmp(info.tx_id, new LoadImageCallback(info)));
            
            info.nmBmp = defaultBmp;
            
            userList.add(info);
          }

          // The adapter is rebuilt here and again in updateUI.
          userInfoAdapter = new UserInfoAdapter(
              UserFriendsSearchActivity.this, 
              userList);
          listView.setAdapter(userInfoAdapter);

        }
        
        // -2 marks that no more pages are available
        if(list != null && list.length() >= page_len)
          pno++;
        else
          pno = -2;
        
      }
      
    }catch(Exception ex){
      MyLog.d(tag, ""+ex.getLocalizedMessage());
      ex.printStackTrace();

    }
    
  }
  
  private void getUsers(){
    
    if(pno == -2 || bLoading)
      return;
    
    bLoading = true;
    
    // With 10 rows already shown, last_item_cnt is 10, so the footer shows loading instead of the
    // full-screen view, and updateUI later scrolls to row 10.
    last_item_cnt = userList == null ? 0 : userList.size();
    
    loadResultView.setVisibility(View.GONE);
    if(last_item_cnt <= 0){
      loading.setVisibility(View.VISIBLE);
      loadResultView.setVisibility(View.GONE);
    }
    else
      loadingStatus.showLoading();

    // Captured so the reply can be matched against searchGen when it is posted.
    final int gen = searchGen;
    // Sends uid from ibg_udid, the key, and a window such as begin 10, len 10 for pno 1.
    HttpAsyn asyn = new HttpAsyn(db_handler);
    asyn.getJsonByPostFunc(
        R.string.sns_search_friends_url,
        new HttpAsynCallback(){
          @Override
          public void dealWithData(final JSONObject json){
            // The result is handed to the UI thread through retJson and is read there by
            // dealWithCirclesResult and updateUI, in that order. A reply to a search made
            // before the last reInitPos is dropped.
            updateUiHandler.post(new Runnable(){
              public void run(){
                if(gen != searchGen) return;
                retJson = json;
                mUpdateResults.run();
              }
            });
          }
        },
        new Object[]{
           "uid", ibg_udid,
           "key", searchKey,
           "begin", pno*page_len,
           "len", page_len
        }
    );
    
  }

  /**
   * Written only inside the runnable posted to updateUiHandler, then read by dealWithCirclesResult
   * and updateUI in the same run.
   */
  JSONObject retJson = null;
  final Handler updateUiHandler = new Handler();
  final Runnable mUpdateResults = new Runnable() {
      public void run() {
          UserFriendsSearchActivity.this.dealWithCirclesResult();
          UserFriendsSearchActivity.this.updateUI();
          // Cleared only after both steps so the next page request sees the updated pno and list.
          bLoading = false;
          loading.setVisibility(View.GONE);
          bPullRefresh = false;
      }
  };
  
  /**
   * On success, rebuilds the adapter, scrolls to the first new row (position 1 on the first page)
   * and shows the load-more footer unless pno is -2. On failure, the first page gets the
   * full-screen error with the server's "msg" and a toast. A later page ends paging if "not_have"
   * is true and otherwise shows the error in the footer.
   */
  void updateUI(){
    try{
    
    
    loadingStatus.hideAllView();
    
      JSONObject json =  retJson;
      if(json != null && json.getBoolean("ret")){
        
        userInfoAdapter = new UserInfoAdapter(
            UserFriendsSearchActivity.this, 
            userList);
        listView.setAdapter(userInfoAdapter);
        listView.setOnItemClickListener(UserFriendsSearchActivity.this);
        listView.setOnScrollListener(UserFriendsSearchActivity.this);
        
        // Selecting last_item_cnt puts the first newly loaded row at the top, since the old rows
        // keep indices 0 to last_item_cnt-1.
        int pos = last_item_cnt > 0 ? last_item_cnt : 1;
        if(userList != null && userList.size() > 0)
          listView.setSelection(pos);
        
        refreshStatus();
        
        if(pno != -2)
          loadingStatus.showLoadingMore();
        
        bodyView.setVisibility(View.VISIBLE);
      }else{
        loadingStatus.hideAllView();
        
        if(last_item_cnt <= 0){
          String reason = "";
          if(retJson != null)
            reason = "原因："+retJson.getString("msg");
          
          retText.setText("无法获取列表！"+reason);
          loadResultView.setVisibility(View.VISIBLE);
          Toast.makeText(getPContext(), "查找失败!"+reason, Toast.LENGTH_SHORT).show();
        }else{
          if(retJson != null && retJson.getBoolean("not_have"))
            pno = -2;
          else{
            String reason = "";
            if(retJson != null)
              reason = "原因："+retJson.getString("msg");
            loadingStatus.showResultView("无法获取列表！"+reason);
            loadResultView.setVisibility(View.GONE);
            Toast.makeText(getPContext(), "查找失败!"+reason, Toast.LENGTH_SHORT).show();
          }
        }
      }
    }catch(Exception ex){
      MyLog.d(tag, ""+(ex == null? "null":ex.getLocalizedMessage()));
    }

  }
  
  /**
   * Scrolling never triggers paging; further pages load only through the footer's refresh
   * listener.
   */
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem,
      int visibleItemCount, int totalItemCount) {
    

  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    
  }

  public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
    
    // Converts the list position to a userList index by removing header rows.
    position = position - listView.getHeaderViewsCount();
    
    UserInfo info = userList.get(position);

    Intent i = new Intent(UserFriendsSearchActivity.this, LbbsUserHomeActivity.class);
    
    i.putExtra("uid", info.uid);
    i.putExtra("name", info.name);
    i.putExtra("tx_id", info.tx_id);
    
    startActivity(i);
    
  }
  
  /**
   * Reads login_phone and ibg_udid from db_handler, storing ibg_udid in the field that getUsers
   * sends as uid. When login_phone is null or differs, shows a dialog whose button opens
   * UserLoginActivity with request code 1, and returns false.
   */
  boolean checkLogined(){
    //判断是否已登录
    String login_phone = db_handler.queryOnlyValue("login_phone");
    ibg_udid = db_handler.queryOnlyValue("ibg_udid");
    
    MyLog.d(tag, "udid:"+login_phone+" ibg_udid:"+ibg_udid);
    
    if(login_phone == null || !login_phone.equals(ibg_udid)){
      //没有登录信息
      AlertDialog.Builder aDb = new AlertDialog.Builder(getPContext());
      aDb.setTitle("请先登录帐号").setMessage(getResources().getString(R.string.not_login_info2))
       .setPositiveButton("确定", new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int which){
      //点击后转到用户登录页面
      Intent i = new Intent(UserFriendsSearchActivity.this, UserLoginActivity.class);
      startActivityForResult(i, 1);
      return;
      }
       });

       aDb.create().show();
      return false;
    }
    return true;
  }
  
  /**
   * Keeps the UserInfo it was created for and swaps in the loaded avatar, clearing it on a null
   * bitmap. The adapter refresh is posted to updateUiHandler and skipped while no adapter exists,
   * for example after reInitPos.
   */
  public class LoadImageCallback implements SelnotiaLoadImageCallback{
    
    UserInfo info = null;
    
    public LoadImageCallback( UserInfo info ){
      this.info = info;
    }
    
    @Override
    public void loadedImage(Bitmap bm){
      if(info != null){
        if(bm == null)
          info.tx = null;
        else
          info.tx = new MyBitmapDrawable(bm);
        
        updateUiHandler.post( new Runnable(){
          public void run(){
            if(userInfoAdapter != null)
              userInfoAdapter.notifyDataSetChanged();
          }
        });
      }
      
    }

  }


}
