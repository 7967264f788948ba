/*
 * Shows one discussion channel named by the "kind_id" intent extra: it fetches the channel's info
 * over HTTP, displays its name, description, logo, audio clip and three read-only status
 * checkboxes, and lets the user follow or unfollow it. onCreate reads the follow state from
 * PindaoInfoCacher before initWidget, which labels the follow button from it, and queryBbsInfo
 * runs last because it touches the loading views. The HTTP callback stores its JSON in bbsInfoJson
 * and posts mUpdateBbsInfoResult to updateUiHandler, which applies the result and clears
 * bQuerying. Toggling the follow button writes through the cache, saves it and broadcasts a
 * refresh action.
 */
package selnotia.lbbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.pindao.PindaoInfoParser;
import selnotia.widget.AudioPlayLayout;
import selnotia.widget.CommTextView;
import selnotia.widget.TitleLayout;

import org.json.JSONObject;

public class LbbsViewActivity extends SelnotiaBaseActivity {

    public String tag = "LbbsViewActivity-TAG";
    
    ImageView logoImg = null;
    CommTextView nameText = null; 
    CommTextView descText = null; 

    AudioPlayLayout audioPlay = null;

    View backBtn = null;
    Button notJoinBtn = null;

    int []kBoxIds = {
        R.id.nm_status,
        R.id.img_status,
        R.id.audio_status,
    };

    /**
     * kStatus, kStatusFlag, kBoxIds and kStatusVal are index-aligned: entry i of each describes
     * the same status bit.
     */
    CheckBox[] kStatus = new CheckBox[ kBoxIds.length ];
    boolean[] kStatusFlag = new boolean[ kBoxIds.length ];
    // bit masks in "k_status" matching kBoxIds
    int[] kStatusVal = {
        1,
        2,
        4,
    };

    /**
     * An img_id of "0" means no logo, in which case getLogoImg uses defaultImg.
     */
    String img_id = "0";
    String kind_id = "0";
    String name = null;
    String desc = null;
    double gps_lng = 0.0;
    double gps_lat = 0.0;
    String loc_addr = null;

    Drawable defaultImg = null;

    CommCutImgUtil imgUtil = null;

    LinearLayout loading = null;
    TextView loadText = null;
    View loadResultView = null;
    TextView retText = null;
    View refreshView = null;

    PindaoInfoParser pindaoParser = null;
    PindaoInfoCacher pindaoCache = null;

    Bundle savedInstanceState = null;

    /**
     * Set to 1 when a query starts and back to 0 only after a successful result.
     */
    int iOpFlag = 0;

    /**
     * True when isJiaed returns a value of 0 or more for this channel.
     */
    boolean jiaed = false;

    TitleLayout titleLayout = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);    
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.pindao_huashuo_view);

        this.savedInstanceState = savedInstanceState;

        imgUtil = new CommCutImgUtil(this, 200, 200);
        defaultImg = getResources().
                getDrawable(R.drawable.shop_service_g_1);
        
        pindaoCache = new PindaoInfoCacher(this, db_handler,
                imgUtil, false, null, null);
        pindaoParser = new PindaoInfoParser(this);

        kind_id = getIntent().getStringExtra("kind_id");
        // Read before initWidget because the follow button label is chosen from it.
        jiaed = pindaoCache.isJiaed( kind_id, "huashuo_pd") >= 0 ;

        initTitleArea();
        initWidget();
        queryBbsInfo();
    }

    void initTitleArea() {
        titleLayout = (TitleLayout) findViewById(R.id.title_area);
        titleLayout.setTitle("查看话说频道");
        titleLayout.setRefreshListener( new View.OnClickListener() {
            public void onClick(View v) {
                queryBbsInfo();
            }
        });
        titleLayout.setVisiable(true,false,true);
    }

    void initWidget() {
        logoImg = (ImageView)findViewById(R.id.logo);
        nameText = (CommTextView)findViewById(R.id.name);
        descText= (CommTextView)findViewById(R.id.desc);
        audioPlay = (AudioPlayLayout) findViewById(R.id.audio_play);
        audioPlay.setAudioInfo("0", 0);
        
        backBtn = findViewById(R.id.back);
        backBtn.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        });

        notJoinBtn = (Button)findViewById(R.id.not_join);
        notJoinBtn.setOnClickListener( onJoinLisenter );
        notJoinBtn.setText(jiaed?"取消关注":"关注");

        // The boxes are disabled, so they only display k_status bits; the listener keeps
        // kStatusFlag in step whenever setChecked is called from code.
        for (int i=0; i < kBoxIds.length; i++ ) {
            kStatus[i] = (CheckBox)findViewById(kBoxIds[i]);
            kStatus[i].setChecked( false );
            kStatus[i].setEnabled( false );
            kStatus[i].setVisibility( View.VISIBLE ); 
            final int pos = i;
            kStatus[i].setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton view, boolean checked )
                {
                    kStatusFlag[pos] = checked;
                }
            });
        }

        loading = (LinearLayout)findViewById(R.id.loading);
        loadText = (TextView)findViewById(R.id.loadText);

        loadResultView = findViewById(R.id.load_result);
        retText = (TextView)findViewById(R.id.ret_info);
        refreshView = findViewById(R.id.refresh);

        refreshView.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                queryBbsInfo();
            }
        });
    }

    /**
     * Re-reads jiaed from the cache before acting, so the toggle follows the stored state; the
     * PindaoInfo carries the last fetched name, img_id and retJson, which are still their initial
     * values if no fetch has succeeded.
     */
    View.OnClickListener onJoinLisenter = new View.OnClickListener(){
        public void onClick(View v) {
            jiaed = pindaoCache.isJiaed( kind_id, "huashuo_pd") >= 0 ;

            PindaoInfo tmpInfo = new PindaoInfo( kind_id, "huashuo_pd" );
            tmpInfo.title = name;
            tmpInfo.img_id  = img_id;
            tmpInfo.param  = retJson;
            if ( jiaed ) {
                pindaoCache.delPindaoInfo(tmpInfo);
            } else {
                pindaoCache.addPindaoInfo(tmpInfo);
            }

            // The list is saved before the broadcast so receivers reloading the channel list see
            // the change.
            pindaoCache.forceSavePindaoList();
            String PINDAO_ACTION = getResources().getString(R.string.pindao_list_need_refresh);
            sendBroadcast( new Intent( PINDAO_ACTION ) );

            // Re-read after the change so the label shows what the cache now holds.
            jiaed = pindaoCache.isJiaed( kind_id, "huashuo_pd") >= 0 ;
            notJoinBtn.setText(jiaed?"取消关注":"关注");
        }
    };

    JSONObject retJson = null;
    boolean bQuerying = false;
    
    /**
     * retJson is kept even when json is null. kind, desc, img_id, audio_id and audio_len are
     * required: if any is missing the method returns early, the follow button stays in its prior
     * visibility and the checkboxes are untouched. k_status is read in its own try so a missing
     * value leaves the checkboxes as they were.
     */
    void setBbsWidgetVal( JSONObject json )
    {
        retJson = json;

        if ( json != null ) {
            try {
                name = json.getString("kind");
                desc = json.getString("desc");
                nameText.setText( ""+json.getString("kind") );
                descText.setText( ""+json.getString("desc") );

                img_id = json.getString("img_id");
                getLogoImg();
                
                String audioId = json.getString("audio_id");
                long audioLen = json.getLong("audio_len");
                audioPlay.setAudioInfo( audioId, audioLen );

                notJoinBtn.setVisibility(View.VISIBLE); 
            } catch (Exception ex ){
                ex.printStackTrace();
                return ;
            }

            try {
                int k_status = json.getInt("k_status");
                for ( int i=0; i < kStatusVal.length; i++ ) {
                    // For k_status 5: 5&1 is 1, 5&2 is 0 and 5&4 is 4, so the first and third
                    // boxes are checked.
                    kStatusFlag[i] = ( kStatusVal[i] & k_status) > 0 ;
                    kStatus[i].setChecked( kStatusFlag[i] );
                }
            } catch ( Exception ex ) {
            }
        }
    }

    void queryBbsInfo() {
        // Blocks overlapping requests from onCreate, the title refresh and the refresh view; the
        // flag is cleared only in mUpdateBbsInfoResult.
        if ( bQuerying ) return;

        bQuerying = true;
        iOpFlag = 1;

        loading.setVisibility(View.VISIBLE);
        loadResultView.setVisibility(View.GONE);

        HttpAsyn asyn = new HttpAsyn(db_handler);

        // Posts "id" set to kind_id to the URL held in the bbs_info_url string resource.
        asyn.getJsonByPostFunc( R.string.bbs_info_url, new HttpAsynCallback(){
            public void dealWithData(JSONObject json) {
                bbsInfoJson  = json;
                updateUiHandler.post( mUpdateBbsInfoResult );
            }
        }, new Object[]{"id", kind_id} );
    }

    void dealWithBbsInfoResult( JSONObject json )
    {
        try {
            // "ret" true marks success; a null json shows the failure text with no reason
            // appended.
            if ( json != null && json.getBoolean("ret") ) {
                setBbsWidgetVal( json );
                loadResultView.setVisibility(View.GONE);
                iOpFlag = 0;
            } else {
                // A failure reply without "msg" throws here and is caught below, leaving the
                // result view unchanged.
                String s = json != null ? "原因:"+json.getString("msg") : "";
                retText.setText("获取话说频道信息失败."+s); 
                loadResultView.setVisibility(View.VISIBLE);
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();  
        }
    }

    JSONObject bbsInfoJson = null;
    final Handler updateUiHandler = new Handler();
    /**
     * Runs on updateUiHandler; the spinner is hidden and bQuerying cleared whether the result
     * succeeded or not.
     */
    final Runnable mUpdateBbsInfoResult = new Runnable(){
        public void run(){
            dealWithBbsInfoResult( bbsInfoJson );
            bQuerying = false;
            loading.setVisibility(View.GONE);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Stops the clip when the activity leaves the foreground.
        audioPlay.stopPlay();
    }

    void getLogoImg() {
        Drawable tmp = null;
        if ( img_id != null && !img_id.equals("0") ) {
            // The drawable from getCommBmp is set at once; the callback replaces the background
            // with the loaded bitmap when it arrives.
            tmp = new MyBitmapDrawable(
                    imgUtil.getCommBmp( img_id , new LoadImageCallback(logoImg) )); 
        } else {
            tmp = defaultImg;
        }
        if ( tmp != null ) {
            logoImg.setBackgroundDrawable( tmp );
        }
    }

    /**
     * Sets a loaded bitmap as the background of the given view, ignoring a null view or bitmap.
     */
    public class LoadImageCallback implements SelnotiaLoadImageCallback {
        View img = null;
        public LoadImageCallback( View imgTmp ) {
            img = imgTmp;
        }

        public void loadedImage(Bitmap bm){
            if ( img != null && bm  != null) {
                Drawable bmp = new MyBitmapDrawable( bm );
                img.setBackgroundDrawable(bmp);
            }
        }
    }


}
