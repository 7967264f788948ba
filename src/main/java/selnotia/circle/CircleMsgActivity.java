/*
 * Shows the message board of one circle, named by the "cid" intent extra, and lets the user post
 * text or audio messages to it. Pages of messages are fetched with HttpAsyn POST requests. Each
 * callback stores its JSON in a field (retJson or sendResultJson) and posts a Runnable to
 * updateUiHandler, and that Runnable then updates the list, adapter and status views. Scrolling to
 * the top loads the next page, which is inserted above the rows already shown. A successful post
 * adds a local row built from the cached card info. Tapping a row opens a detail dialog with links
 * to the sender's home page, a private message and an SMS.
 */
package selnotia.circle;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LbbsFormat;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.sns.UserMsgActivity;
import selnotia.util.MyLog;
import selnotia.widget.AudioPlayLayout;
import selnotia.widget.AudioTextRecord;
import selnotia.widget.LoadingStatusLayout;
import selnotia.widget.MyAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own item-click and scroll listener, so list taps and the load-on-scroll logic are
 * handled in the methods below.
 */
public class CircleMsgActivity extends SelnotiaBaseActivity
                               implements OnItemClickListener,
                                          OnScrollListener {

    /**
     * Log tag for every MyLog call in this class.
     */
    public static String tag = "CircleMsgActivity-TAG";
    View sendView = null;
    ListView listView = null;
    AudioTextRecord editMsgWidget = null;

    LoadingStatusLayout loadingStatus = null;
    View loading = null;
    TextView loadText = null;
    View loadResultView = null;
    TextView retText = null;
    View refreshView = null;
    View refreshListView = null;
    View loadingMoreView = null;
    /**
     * Stays null until the first page arrives or the first post succeeds; reInitPos sets it back
     * to null so the next load counts as the first one.
     */
    private List<CircleMsgInfo> circleMsgInfoList = null;
    private CircleMsgAdapter  circleMsgAdapter = null;

    /**
     * Circle id, sent with every request and copied into each CircleMsgInfo; it is null if the
     * intent has no "cid" extra.
     */
    String cid = null;

    // page number; -2 means all pages have been loaded
    int pno = 0;
    /**
     * Request window size: a request asks for "begin" = pno*page_len, so pno 2 asks for rows 30 to
     * 44.
     */
    int page_len = 15;
    /**
     * Before a request this holds the current list size and picks the loading indicator. After a
     * successful reply it holds the number of rows just received and is passed to setSelection.
     */
    int last_item_cnt = 0;

    /**
     * The user's own card, read from the local cache; it is needed to build the local row after a
     * successful post and stays null if the cache value cannot be parsed.
     */
    JSONObject userInfoJson = null;

    TouxiangUtil txUtil = null;

    /**
     * Default avatar, used when a message has no tx_id or its tx_id is "0".
     */
    Drawable nmBmp = null;

    boolean bPullRefresh = false;

    /**
     * Set while a post request is in flight, so extra taps on the send button are ignored until
     * mUpdateCheckResults clears it.
     */
    boolean bSending = false;
    /**
     * Hand-off from the HTTP callback to dealWithSendResult; msg keeps the text being sent so the
     * local row can show it.
     */
    JSONObject sendResultJson = null;
    String msg = null;
    /**
     * Callbacks post their Runnables here, so views are changed only on the thread that created
     * the activity and not inside the HTTP callback.
     */
    final Handler updateUiHandler = new Handler();
    final Runnable mUpdateCheckResults = new Runnable() {
        public void run() {
            dealWithSendResult();
            bSending = false;
        }
    };

    /**
     * Draft carried from one send dialog to the next, because showSendDialog builds a fresh
     * AudioTextRecord each time.
     */
    String audioId = null;
    String msgCache = null;
    long audioLen = 0;

    /**
     * Views must be found before reInitPos and getCircleMsgs run, because getCircleMsgs at once
     * touches loadingStatus, loading and loadResultView.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.circle_bbs);
        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
       
        txUtil = new TouxiangUtil(this);
        nmBmp = getResources().getDrawable(R.drawable.nm);

        initIntentInfo();
        initWidget();
        initUserInfoFromCache();
        initCardInfoWidget();
        initMsgInfoWidget();

        reInitPos();

        getCircleMsgs();

    }

    void initIntentInfo(){
        Intent in = this.getIntent();

        cid = in.getStringExtra("cid");
    }

    
    void initUserInfoFromCache(){
        // The card is cached under "mycard_info:" plus the device user id; any parse failure is
        // logged and leaves userInfoJson null.
        String userInfoStr = db_handler.queryOnlyValue("mycard_info:"+ibg_udid);
        try{
            userInfoJson = new JSONObject(userInfoStr);
        }catch(Exception e){
            userInfoJson = null;
            MyLog.d(tag, ""+e.getLocalizedMessage());
        }
    }

    /**
     * Resets paging so the next getCircleMsgs fetches from begin 0 and treats the result as a
     * first page.
     */
    void reInitPos(){
        circleMsgInfoList = null;
        circleMsgAdapter = null;
        pno = 0;
        last_item_cnt = 0;
    }

    void initWidget(){
        listView = (ListView)findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        // The header takes list position 0 and shows the loading spinner or error text for later
        // pages; because of this, onItemClick shifts positions down by one.
        loadingStatus = new LoadingStatusLayout(this);
        listView.addHeaderView(loadingStatus);

        sendView = findViewById(R.id.send_msg);
        sendView.setOnClickListener(
                    new OnClickListener(){
                        public void onClick(View v){
                            showSendDialog();
                        }
                    });

        loading = findViewById(R.id.loading);
        loadText = (TextView)findViewById(R.id.loadText);
        loadResultView = findViewById(R.id.load_result);
        retText = (TextView)findViewById(R.id.ret_info);
        refreshView = findViewById(R.id.refresh);
        refreshListView = findViewById(R.id.refresh_list);
        // Both refresh views reset paging and reload from the first page; the old adapter stays on
        // the list until updateUI builds a new one.
        OnClickListener clkListener = 
            new OnClickListener(){
                public void onClick(View v){
                    reInitPos();
                    getCircleMsgs();
                }
            };
        refreshView.setOnClickListener(clkListener);
        refreshListView.setOnClickListener(clkListener);

        loadingMoreView = findViewById(R.id.loading_more);
    }

    public void onResume(){
        super.onResume();
    }

    /**
     * When requestCode is above 100 and no upload layout exists, the upload dialog is shown again.
     * On RESULT_OK with an upload layout, the result goes to that layout first and then the dialog
     * is shown again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.d(tag, "onActivityResult: req:"+requestCode+" ret:"+resultCode+" intent:"+data);
        if ( requestCode > 100 
                && editMsgWidget != null 
                && editMsgWidget.getImgUploadWidget().getImgUploadLayout() == null ) {
            editMsgWidget.getImgUploadWidget().showUploadDialog();
        }
        if (resultCode == RESULT_OK
                && editMsgWidget != null 
                && editMsgWidget.getImgUploadWidget().getImgUploadLayout() != null
                ) {
            editMsgWidget.getImgUploadWidget().getImgUploadLayout().onActivityResult(requestCode, resultCode, data);
            editMsgWidget.getImgUploadWidget().showUploadDialog();
        }
    }

    /**
     * Builds a new editor every time; the text and audio of the previous editor are copied into
     * the cache fields first and restored into the new one.
     */
    void showSendDialog(){
        LayoutInflater inflater = LayoutInflater.from(this);

        // keep the text and audio of the previous, unsent message
        if( editMsgWidget != null ){
            audioId = editMsgWidget.getAudioId();
            audioLen = editMsgWidget.getAudioLen();
            msgCache = editMsgWidget.getText();
        }

        editMsgWidget = new AudioTextRecord(this);
        editMsgWidget.initImgUploadWidget(this);
        editMsgWidget.setInitInfo(new AudioTextRecord.InitParamInfo(ibg_udid, "circle_msg", true, false));
        editMsgWidget.setContent(msgCache, audioId, audioLen);

        MyAlertDialog newMsgDialog = MyAlertDialog.getInstance(this);
        newMsgDialog.setTitle("发言");
        newMsgDialog.setView(editMsgWidget);

        // Button 1 sends whatever text the editor holds when it is tapped.
        newMsgDialog.setBtnLisenter(1, 
                new OnClickListener(){
                    public void onClick(View v){
                        String msg = editMsgWidget.getText();
                        sendMsg(msg);
                    }
                });

        newMsgDialog.show();
    }

    /**
     * A post is accepted if it has an audio id with a positive length, or text that passes
     * LbbsFormat.checkContent; otherwise an alert asks for at least two characters or a voice
     * clip.
     */
    void sendMsg(String msg){
        if( ( editMsgWidget.getAudioId() != null 
                    && editMsgWidget.getAudioLen() > 0 ) 
                || LbbsFormat.checkContent(msg)){
            if( bSending == false ){
                bSending = true;
                this.msg = msg;
                HttpAsyn asyn = new HttpAsyn(db_handler);
                HttpAsynCallback callback = 
                    new HttpAsynCallback(){
                        public void dealWithData(JSONObject json){
                            sendResultJson = json;
                            updateUiHandler.post(mUpdateCheckResults);
                        }
                    };
                // xid, xlen and "xkind" = "audio" are sent even for a text-only post, in which
                // case xid may be null and xlen 0; "name" is always empty.
                asyn.getJsonByPostFunc(R.string.send_circle_msg_url, callback, 
                                      new Object[]{"cid", cid, 
                                                   "uid", ibg_udid, 
                                                   "msg", msg,
                                                   "name", "",
                                                   "xid", editMsgWidget.getAudioId(),
                                                   "xlen", editMsgWidget.getAudioLen(),
                                                   "xkind", "audio",
                                                   });
            }
        }else{
            new AlertDialog.Builder(this)
                .setTitle("发言不能为空")
                .setMessage("请输入两个字符以上文字或者一段语音。")
                .setPositiveButton("确定",null)
                .create().show();
        }
    }

    /**
     * Runs through mUpdateCheckResults after a send reply. On success it builds a local row with
     * msg_id "-1" and send_time in seconds from the device clock, so the post appears without a
     * reload.
     */
    void dealWithSendResult(){
        JSONObject json = sendResultJson;

        try{
            if( json != null && json.getBoolean("ret") == true ){
                Toast.makeText(this, "发表成功！", Toast.LENGTH_SHORT).show(); 
                CircleMsgInfo info = new CircleMsgInfo();
                info.cid = cid;
                // Without a cached card, only the toast is shown and no local row is added. A key
                // missing from the card makes getString throw; the catch below then logs it, and
                // the editor is not cleared.
                if( this.userInfoJson != null ){
                    info.desc = userInfoJson.getString("desc");
                    info.email = userInfoJson.getString("email");
                    info.home_addr = userInfoJson.getString("home_addr");
                    info.msg = msg;
                    info.msg_id = "-1";
                    info.name = userInfoJson.getString("name");
                    info.phone = userInfoJson.getString("phone");
                    info.qq = userInfoJson.getString("qq");
                    info.send_time = Calendar.getInstance().getTimeInMillis()/1000;
                    info.short_num = userInfoJson.getString("short_num");
                    info.uid = ibg_udid;
                    info.tx_id = db_handler.queryOnlyValue("user-img-id");
                    // getTxBmp returns a bitmap now, which is wrapped at once;
                    // LoadTouxiangCallback may later replace it and refresh the adapter.
                    if( info.tx_id != null && !info.tx_id.equals("0") ){
                        info.tx = new MyBitmapDrawable(txUtil.getTxBmp(info.tx_id, new LoadTouxiangCallback(info)));
                    }else{
                        info.tx = nmBmp;
                    }
                    
                    // The editor still holds the sent audio here, because it is cleared only at
                    // the end of this block.
                    info.xid = editMsgWidget.getAudioId(); 
                    info.xlen = editMsgWidget.getAudioLen();
                    info.xkind = "audio";

                    // New posts go at the end, below older rows. setSelection(size) reaches the
                    // last row because the header is position 0; with 5 rows, position 5 is the
                    // new post.
                    if( this.circleMsgInfoList != null ){
                        this.circleMsgInfoList.add(info);
                        this.circleMsgAdapter.notifyDataSetChanged();
                        listView.setSelection(circleMsgInfoList.size());
                    }else{
                        // No page has loaded yet, so the list and adapter are created here and the
                        // empty-state and loading views are hidden.
                        circleMsgInfoList = new ArrayList<CircleMsgInfo>();
                        circleMsgInfoList.add(0, info);
                        this.circleMsgAdapter = new  CircleMsgAdapter(this, this.circleMsgInfoList);
                        listView.setAdapter(circleMsgAdapter);

                        loading.setVisibility(View.GONE);
                        loadResultView.setVisibility(View.GONE);
                        loadingStatus.hideAllView();
                    }
                }
                if( editMsgWidget != null ){
                    editMsgWidget.setContent(null, null, 0);
                }
            }else{
                // The server's "msg" field is added to the failure toast when a reply arrived.
                String str_add = "";
                if( json != null ){
                    str_add += "原因:"+json.getString("msg");
                }
                Toast.makeText(this, "发表失败！"+str_add, Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){
            MyLog.d(tag, ""+e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    /**
     * Does nothing once pno is -2, the end of history. bLoading keeps a second request from
     * starting while one is in flight, and onScroll can call this many times.
     */
    private void getCircleMsgs(){
        MyLog.d(tag, "into getCircleMsgs: pno:"+pno);
        if( pno == -2 ){
            bPullRefresh = false;
        }else
        if( bLoading == false ){
            bLoading = true;
            last_item_cnt = (this.circleMsgInfoList==null?0:circleMsgInfoList.size());

            loadingStatus.hideAllView();
            // An empty list shows the full-screen loading view; otherwise only the header spinner
            // shows, so the rows stay visible.
            if( last_item_cnt == 0 ){
                loading.setVisibility(View.VISIBLE);
                loadResultView.setVisibility(View.GONE);
            }else{
                loadingStatus.showLoading();
            }

            HttpAsyn asyn = new HttpAsyn(db_handler);
            HttpAsynCallback callback = 
                new HttpAsynCallback(){
                    public void dealWithData(JSONObject json){
                        retJson = json;

                        updateUiHandler.post(mUpdateMsgsResults);
                    }
                };
            // Example: after two full pages pno is 2, so this asks for begin 30 and len 15.
            asyn.getJsonByPostFunc(R.string.get_circle_msgs_url, callback, 
                                  new Object[]{"cid", cid, 
                                               "begin", pno*page_len, 
                                               "len", page_len});
        }
    }
    /**
     * Set in getCircleMsgs and cleared only at the end of mUpdateMsgsResults, after the reply has
     * been parsed and the views updated.
     */
    boolean bLoading = false;
    JSONObject retJson = null;
    /**
     * Order matters: parse into the list, then let updateUI read retJson and last_item_cnt, then
     * clear the loading flag and hide the spinners.
     */
    final Runnable mUpdateMsgsResults = new Runnable(){
        public void run(){
            dealWithCircleMsgsResult();
            updateUI();
            bLoading = false;
            loading.setVisibility(View.GONE);
            loadingMoreView.setVisibility(View.GONE);
            bPullRefresh = false;
        }
    };

    /**
     * Turns a page reply into CircleMsgInfo rows and moves pno forward. A reply that failed or did
     * not arrive leaves the list, pno and last_item_cnt unchanged.
     */
    void dealWithCircleMsgsResult(){
        JSONObject json = retJson;
        if( json != null ){
            try{
                if( json.getBoolean("ret") == true ){
                    JSONArray list = json.getJSONArray("list");
                    // Reset so an empty page ends with last_item_cnt 0 instead of the size from
                    // before the request.
                    last_item_cnt  = 0;

                    if( list != null && list.length() > 0  ){
                        if( this.circleMsgInfoList == null  ){
                            this.circleMsgInfoList = new ArrayList<CircleMsgInfo>();
                        }

                        last_item_cnt = list.length();
                        // Each item is inserted at index 0, which reverses the received order and
                        // puts the whole batch above the existing rows; a reply [a, b, c] gives c,
                        // b, a, then the older contents.
                        for(int i=0;i<list.length();i++){
                            JSONObject tmp = list.getJSONObject(i);
                            CircleMsgInfo info = new CircleMsgInfo();
                            info.msg_id = tmp.getString("msg_id");
                            info.cid = this.cid;
                            info.send_time = tmp.getLong("send_time");
                            info.uid = tmp.getString("uid");
                            info.name = tmp.getString("name");
                            info.desc = tmp.getString("desc");
                            info.email = tmp.getString("email");
                            info.home_addr = tmp.getString("home_addr");
                            info.phone = tmp.getString("phone");
                            info.qq = tmp.getString("qq");
                            info.msg = tmp.getString("msg");
                            info.tx_id = tmp.getString("tx_id");
                            // The audio fields are optional. If any is missing, the rest of the
                            // row is still kept, and the fields that were not read keep their
                            // defaults.
                            try{
                                info.xid = tmp.getString("xid");; 
                                info.xlen = tmp.getLong("xlen");;
                                info.xkind = tmp.getString("xkind");;
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                            if( info.tx_id != null && !info.tx_id.equals("0") ){
                                info.tx = new MyBitmapDrawable(txUtil.getTxBmp(info.tx_id, new LoadTouxiangCallback(info)));
                            }else{
                                info.tx = nmBmp;
                            }
                            // older messages go to the top of the list
                            this.circleMsgInfoList.add(0, info);
                        }

                        loadResultView.setVisibility(View.GONE);
                    }
                    // A page shorter than page_len marks the end: 7 rows set pno to -2, while 15
                    // rows move pno from 0 to 1.
                    if( list != null && list.length() < page_len ){
                        pno = -2;
                    }else{
                        pno ++;
                    }
                }
            }catch(Exception e){
                MyLog.d(tag, ""+e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Success attaches or refreshes the adapter and scrolls to row last_item_cnt, near where the
     * reading position was before the new rows went on top. On failure, last_item_cnt still holds
     * the size from before the request, so 0 means nothing was loaded and the empty-board text is
     * shown.
     */
    void updateUI(){
        try{
            loadingStatus.hideAllView();
            if( retJson != null && retJson.getBoolean("ret") == true ){
                if( circleMsgAdapter == null ){
                    circleMsgAdapter = new CircleMsgAdapter(this, circleMsgInfoList); 
                    listView.setAdapter(circleMsgAdapter);
                }else{
                    this.circleMsgAdapter.notifyDataSetChanged();
                }

                listView.setOnItemClickListener(this);
                listView.setOnScrollListener(this);

                listView.setSelection(last_item_cnt);

            }else if( last_item_cnt <= 0 ){
                String add_info = "";
                if( retJson != null ){
                    add_info += "原因："+retJson.getString("msg");
                }
                retText.setText("本通讯录尚无成员灌水，点“发言”您将坐上沙发！");
                loadResultView.setVisibility(View.VISIBLE);
            }else if( retJson != null 
                      && retJson.optBoolean("not_have") == true ){
                pno = -2;
            }else{
                String add_info = "";
                if( retJson != null ){
                    add_info += "原因:"+retJson.getString("msg");
                }
                loadingStatus.showResultView("无法获取灌水纪录！"+add_info);
            }
        }catch(Exception e){
            MyLog.d(tag, ""+(e!=null?e.getLocalizedMessage():"null"));
        }
    }

    /**
     * Opens the detail dialog for the tapped message; taps on the header, which becomes -1 after
     * the shift, are ignored.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the first row is the loading header
        position --;

        if( position >= 0 
                && this.circleMsgInfoList != null 
                && this.circleMsgInfoList.size( ) > position ){
            CircleMsgInfo itemInfo = circleMsgInfoList.get(position);
            setDialogMsgInfoWidgetVal(itemInfo);
            if( msgInfoDialog != null ){
                msgInfoDialog.show();
            }else{
                MyLog.d(tag, "msgInfoDialog is null");
            }
        }
    }

    View userCardInfoView = null;
    MyAlertDialog userInfoDialog = null;
    TextView unameText ;
    TextView udescText ;
    TextView phoneText ;
    TextView shortNumText ;
    TextView qqText ;
    TextView emailText ;
    TextView homeAddrText ;
    /**
     * Builds the contact card dialog once; setDialogUserInfoWidgetVal fills it for a chosen
     * message.
     */
    void initCardInfoWidget(){
        userCardInfoView = LayoutInflater.from(this).inflate(R.layout.circle_user_info, null);
        unameText  = (TextView)userCardInfoView.findViewById(R.id.name);
        udescText  = (TextView)userCardInfoView.findViewById(R.id.desc);
        phoneText  = (TextView)userCardInfoView.findViewById(R.id.phone);
        shortNumText  = (TextView)userCardInfoView.findViewById(R.id.short_num);
        qqText  = (TextView)userCardInfoView.findViewById(R.id.qq);
        emailText  = (TextView)userCardInfoView.findViewById(R.id.email);
        homeAddrText  = (TextView)userCardInfoView.findViewById(R.id.home_addr);

        userInfoDialog = MyAlertDialog.getInstance(this);
        userInfoDialog.setTitle("查看通讯录");
        userInfoDialog.setView(userCardInfoView);

    }

    /**
     * Fills the contact card and links phone and short number to the dialer. ACTION_DIAL only
     * opens the dialer with the number filled in, and a failure to start it shows a toast.
     */
    void setDialogUserInfoWidgetVal(CircleMsgInfo itemInfo){
        if( itemInfo != null ){

            unameText.setText(itemInfo.name);
            udescText.setText(itemInfo.desc);

            phoneText.setText(Html.fromHtml("<u>"+itemInfo.phone+"</u>"));
            final String phone = itemInfo.phone;
            phoneText.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    try {
                        Uri uri = Uri.parse("tel:"+phone);
                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);            
                        startActivity(intent); 
                    }catch(Exception e){
                        Toast.makeText(CircleMsgActivity.this, "您限制了拨打电话的权限！", Toast.LENGTH_LONG).show();
                    }
                }
            });
            
            String SNumStr = "";
            // An empty or null short number leaves the field blank instead of an underlined
            // "null".
            if( itemInfo.short_num != null && !itemInfo.short_num.equals("")){
                SNumStr = "<u>"+itemInfo.short_num+"</u>";
            }
            shortNumText.setText(Html.fromHtml(SNumStr));
            final String short_num = itemInfo.short_num;
            shortNumText.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    try {
                        Uri uri = Uri.parse("tel:"+short_num);
                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);            
                        startActivity(intent);     
                    }catch(Exception e){
                        Toast.makeText(CircleMsgActivity.this, "您限制了拨打电话的权限！", Toast.LENGTH_LONG).show();
                    }
                }
            });

            userInfoDialog.setBtnLisenter("拨打手机", 1, new OnClickListener(){
                public void onClick(View v){
                    try {
                        Uri uri = Uri.parse("tel:"+phone);
                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);            
                        startActivity(intent);     
                    }catch(Exception e){
                        Toast.makeText(CircleMsgActivity.this, "您限制了拨打电话的权限！", Toast.LENGTH_LONG).show();
                    }
                }
            });

            userInfoDialog.setBtnLisenter("拨打短号", 1, new OnClickListener(){
                public void onClick(View v){
                    try {
                        Uri uri = Uri.parse("tel:"+short_num);
                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);            
                        startActivity(intent);     
                    }catch(Exception e){
                        Toast.makeText(CircleMsgActivity.this, "您限制了拨打电话的权限！", Toast.LENGTH_LONG).show();
                    }
                }
            });

            qqText.setText(itemInfo.qq);
            emailText.setText(itemInfo.email);
            homeAddrText.setText(itemInfo.home_addr);
        }
    }

    /**
     * Loads the next older page when the first row is visible and at least one full page has
     * loaded; getCircleMsgs ignores the call while a load is in flight or the history is finished.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
        MyLog.d(tag, "firstVisibleItem:"+firstVisibleItem+" visibleItemCount:"+visibleItemCount+"  totalItemCount:"+totalItemCount);
        // load older messages when scrolled to the top
        if( firstVisibleItem == 0 && totalItemCount != 0  ){
            if( circleMsgInfoList != null && circleMsgInfoList.size() >= page_len ){
                getCircleMsgs();
            }
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState){
    }

    TextView nameText1;
    TextView phoneText1;
    TextView shortNumText1;
    TextView qqText1;
    TextView descText1;
    TextView emailText1;
    TextView homeAddrText1;

    View msgInfoView = null;
    MyAlertDialog msgInfoDialog = null;
    TextView msgText = null;
    AudioPlayLayout audioPlay = null;

    /**
     * Builds the message detail dialog once and reassigns userCardInfoView to this layout. The
     * audio player stays hidden until a message with valid audio is shown.
     */
    void initMsgInfoWidget(){
        userCardInfoView = LayoutInflater.from(this).inflate(R.layout.circle_msg_info, null);
        nameText1 = (TextView)userCardInfoView.findViewById(R.id.name);
        phoneText1= (TextView)userCardInfoView.findViewById(R.id.phone);
        shortNumText1= (TextView)userCardInfoView.findViewById(R.id.short_num);
        qqText1= (TextView)userCardInfoView.findViewById(R.id.qq);
        descText1= (TextView)userCardInfoView.findViewById(R.id.desc);
        emailText1= (TextView)userCardInfoView.findViewById(R.id.email);
        msgText= (TextView)userCardInfoView.findViewById(R.id.msg);
        delOpView= (View)userCardInfoView.findViewById(R.id.del_notice);
        audioPlay= (AudioPlayLayout)userCardInfoView.findViewById(R.id.audio_play);
        audioPlay.setVisibility(View.GONE);

        msgInfoDialog = MyAlertDialog.getInstance(this);
        msgInfoDialog.setTitle("查看发言");
        msgInfoDialog.setView(userCardInfoView);
    }

    /**
     * Click handler bound to one message; it fills and shows the same detail dialog as a row tap,
     * with scrolling enabled.
     */
    public class MsgItemLisenter implements OnClickListener{
        CircleMsgInfo info = null;
        public MsgItemLisenter(CircleMsgInfo info){
            this.info = info;
        }
        public void onClick(View v){
            if( info != null ){
                setDialogMsgInfoWidgetVal(info);
                if( msgInfoDialog != null ){
                    msgInfoDialog.setScrollViewCanScroll(true);
                    msgInfoDialog.show();
                }else{
                    MyLog.d(tag, "msgInfoDialog is null");
                }
            }
        }
    }

    View delOpView = null;
    /**
     * Fills the shared detail dialog for one message and rebinds every listener, so each button
     * acts on the message now shown and not an earlier one.
     */
    void setDialogMsgInfoWidgetVal(final CircleMsgInfo info){
        if( info != null ){
            final CircleMsgInfo msgInfo = info;

            nameText1.setText(Html.fromHtml("<u>"+info.name+"</u>"));

            nameText1.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    Intent i = new Intent(CircleMsgActivity.this, LbbsUserHomeActivity.class);
                    i.putExtra("uid", msgInfo.uid);
                    i.putExtra("name", msgInfo.name);
                    i.putExtra("tx_id", msgInfo.tx_id);
                    startActivity(i);
                }
            });

            // Button 1 opens a private-message screen and button 2 an SMS screen; both use the
            // sender's data captured in msgInfo.
            msgInfoDialog.setBtnLisenter("发送私信", 1, new OnClickListener(){
                public void onClick(View v){
                    Intent i = new Intent(CircleMsgActivity.this, UserMsgActivity.class);
                    i.putExtra("uid", msgInfo.uid);
                    i.putExtra("tx_id", msgInfo.tx_id);
                    i.putExtra("name", msgInfo.name);
                    startActivity(i);
                }
            });
            msgInfoDialog.setBtnLisenter("发送短信", 2, new OnClickListener(){
                public void onClick(View v){
                    String body = "";
                    // Prefixing with "" turns a null phone into the text "null" instead of
                    // throwing.
                    Intent i = new Intent( Intent.ACTION_SENDTO, Uri.fromParts( "smsto", ""+msgInfo.phone, null));
                    i.putExtra( "sms_body", body);
                    startActivity(i);
                }
            });
            msgInfoDialog.setLeftRightPadding(0);

            // The same "" prefix shows missing fields as "null" text.
            qqText1.setText(""+info.qq);
            descText1.setText(""+info.desc);
            emailText1.setText(""+info.email);
            msgText.setText(""+info.msg);

            // The player is shown only if it accepts the given id and length; a text-only message
            // has no valid audio and keeps it hidden.
            this.audioPlay.setAudioInfo(info.xid, info.xlen);
            if( this.audioPlay.isInit() ){
                audioPlay.setVisibility(View.VISIBLE);
            }else{
                audioPlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives an avatar that loads later. It stores the avatar on its message if the bitmap is
     * not null, then posts an adapter refresh. The adapter may not exist yet when the image
     * arrives, so the refresh checks for null.
     */
    public class LoadTouxiangCallback implements SelnotiaLoadImageCallback {
        CircleMsgInfo info = null;
        public LoadTouxiangCallback(CircleMsgInfo info){
            this.info = info;
        }
        public void loadedImage(Bitmap bm){
            if( info != null ){
                if( bm != null ){
                    info.tx = new MyBitmapDrawable(bm);
                }
                updateUiHandler.post(new Runnable(){
                    public void run(){
                        if(circleMsgAdapter != null ){
                            circleMsgAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
