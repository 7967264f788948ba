/*
 * Presents an about page whose title bar offers sharing and whose grid holds six fixed actions,
 * each chosen by its grid position in DefaultItemClickListener. onCreate sets the layout, then
 * initTitleArea registers the activity as the title bar's share listener, after which
 * getPortalInfo can supply the shared content. initWidget fills the grid and resets scroll and
 * focus. Grid positions 0 to 5 follow the order of the label and icon arrays: two plain-text
 * shares through the system chooser, the user home screen, a chat with a fixed user id, an update
 * check and the user agreement dialog.
 */
package selnotia.basic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.sns.UserMsgActivity;
import selnotia.util.FileIO;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.SystemTipsDialog;
import selnotia.widget.TitleLayout;
import selnotia.widget.UpdateAppPopWin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class MoreInfoActivity extends SelnotiaBaseActivity implements CSShareLayout.CSShareLinsenter {
	
    /**
     * Icon resource ids for the grid, filled in initGridView; the id at index i pairs with the
     * label at the same index.
     */
    protected int[] imgIds = null;
    protected String[] imgNames;
    protected String[] lifeKeywords;
    protected GridView gridview;
    /**
     * Backing rows for the SimpleAdapter; each map holds an "img" resource id and a "title"
     * string, bound to R.id.img and R.id.title.
     */
    ArrayList<HashMap<String, Object>> lstImageItem = null;
    TitleLayout titleLayout = null;

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.more_info);
		
		initTitleArea();
		initWidget();	
	}
	
	//获取分享的内容
	@Override
	public PortalInfo getPortalInfo() {
		// The title bar doubles as a readiness check: before initTitleArea has run, a share
		// request gets null.
		if(titleLayout == null) return null;
		// Looks up the portal entry by its fixed key and, when one exists, replaces its content
		// with the about text built from the app name; a missing entry is passed on as null.
		PortalInfo info = CSInnerPage.getPortalInfo("关于话说");
		if(info != null) {
			info.content = "关于" + 	getString(R.string.app_name);
		}
		return info;
	}
	
	void initTitleArea() {
		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle("关于" + getString(R.string.app_name));
		titleLayout.setShareListener(this);
		titleLayout.setVisiable(true, true, false);

	}
	
	void initWidget() {
		gridview = (GridView) findViewById(R.id.more_gridview);
        initGridView();
        
        ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
        // Starts the page at its top.
        scrollView.scrollTo(0, 0);
        
        // Moving focus onto the label keeps the initial focus off the grid and its cells.
        View v = findViewById(R.id.about_label);
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
	}


	void initGridView() {
        //生成动态数组，加入数据
        lstImageItem = new ArrayList<HashMap<String, Object>>();
        // Must hold at least as many labels as imgIds has ids, since the loop indexes both with
        // the same i; the order also fixes which position the click listener maps to each action.
        String[] lifeItems = {"推荐给朋友","推荐给商家", "个人中心", "线上反馈", "手动更新" , "用户协议"};
        imgIds = new int[]{
        		com.example.touch.R.drawable.snoopy,
                R.drawable.about_shangjia, 
                com.example.touch.R.drawable.icon,
                R.drawable.about_guanyu, 
                com.example.touch.R.drawable.snoopy2,
                R.drawable.about_user_protocol
        		};
        for(int i=0; i < imgIds.length; i++)
        {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("img", imgIds[i]);
            map.put("title", lifeItems[i]);
            lstImageItem.add(map);
        }
        
        // An extra map with no keys adds a seventh cell with neither image nor title; its
        // position, 6, matches no branch in the click listener.
        HashMap<String, Object> map = new HashMap<String, Object>();
        lstImageItem.add(map);

        //生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
        SimpleAdapter saImageItems = new SimpleAdapter(this,
                                                      lstImageItem,//数据来源
                                                      R.layout.more_op_grid_item,
                                                      
                                                      new String[] {"img", "title"},
                                                      
                                                      //条目布局里的图片和标题控件ID
                                                      new int[] {R.id.img,R.id.title});
        //添加并且显示
		gridview.setAdapter(saImageItems);
		//添加消息处理
		gridview.setOnItemClickListener(new DefaultItemClickListener());
	}
	
    /**
     * Decodes a drawable resource and writes it as a quality-100 JPEG into a new temp file under
     * the tmp_img folder, returning the file's Uri. Returns null when the resource cannot be
     * decoded, when no folder path is available (with a toast about the SD card), or when any step
     * throws (logged and toasted).
     */
    Uri compressImg2TmpFile(int rid) {
    	Bitmap bmp = BitmapFactory.decodeResource(getResources(), rid);
		if(bmp == null) return null;
		
		try{
			String fileName = "tmp_";
			String ibgDir = FileIO.getInstance(MoreInfoActivity.this).getSelnotiaPath("tmp_img");
			if(ibgDir == null) {
				Toast.makeText(MoreInfoActivity.this, "创建临时图片文件失败，请检测SD卡是否挂载！", Toast.LENGTH_SHORT).show();
				return null;
			}
			
			fileName += System.currentTimeMillis();
			// createTempFile adds its own unique part between prefix and suffix, so two calls in
			// the same millisecond still get separate files named like tmp_<millis><unique>.jpg.
			File tmpF = File.createTempFile(fileName, ".jpg", new File(ibgDir));
			FileOutputStream fileOut;
			fileOut = new FileOutputStream(tmpF);
			
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
			fileOut.close();	
			
			return Uri.fromFile(tmpF);
		} catch(Exception ex) {
			MyLog.d(tag, "" + ex.getLocalizedMessage());
			Toast.makeText(MoreInfoActivity.this, "压缩图片失败，原因：" +  
					(ex!=null ? ex.getLocalizedMessage() : "null"), Toast.LENGTH_SHORT).show();
			return null;
		}
    	
    }
    
	/**
	 * Each pos equals the index of its label in initGridView, so reordering that array changes
	 * which action a cell runs.
	 */
	class DefaultItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {

			if(pos == 0) {
				
				String share_str = MoreInfoActivity.this.getResources().getString(R.string.share_friend_info);

		        // Sends the share_friend_info text with a fixed subject through a chooser, so the
		        // user picks the target app.
		        Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		    	intent.putExtra(Intent.EXTRA_SUBJECT, "话说是个不错的应用，分享给朋友哦");
		    	intent.putExtra(Intent.EXTRA_TEXT, share_str);
		    	
		    	compressImg2TmpFile(R.drawable.ic_launcher);
		    	intent.putExtra(Intent.EXTRA_TEXT, share_str);
		    	 
		    	startActivity(Intent.createChooser(intent, "分享给朋友"));
			}

			if(pos == 1) {
				
		    	String share_str = MoreInfoActivity.this.getResources().getString(R.string.share_shop_info);

		        Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        
		    	compressImg2TmpFile(R.drawable.ic_launcher);

		    	intent.putExtra(Intent.EXTRA_SUBJECT, "话说是个不错的应用，分享给朋友哦");
		    	intent.putExtra(Intent.EXTRA_TEXT, share_str);

				startActivity(Intent.createChooser(intent, "分享给商家"));
				
			}

			// Opens the chat screen for the fixed uid 80006 under a fixed display name.
			if(pos == 3) {
				
				Intent i = new Intent(MoreInfoActivity.this, 
						UserMsgActivity.class);
				i.putExtra("uid", "80006");
				i.putExtra("name", "客服");
				MoreInfoActivity.this.startActivity(i);

			}
			
			if(pos == 2) {
				
				Intent i = new Intent(MoreInfoActivity.this, 
						UserHomeActivity.class);
				MoreInfoActivity.this.startActivity(i);
				
			}

			if(pos == 4) {
				// Builds a new update checker on each tap, backed by its own HttpAsyn and database
				// helper, and starts a check with argument 0.
				UpdateAppPopWin updateWin = new UpdateAppPopWin(new HttpAsyn(new SelnotiaDb(MoreInfoActivity.this)));
				updateWin.checkUpdate(0);
			}
			
			if(pos == 5) {
				// Shows the user agreement text through the shared SystemTipsDialog instance.
				SystemTipsDialog stDlg = SystemTipsDialog.getInstance(MoreInfoActivity.this);
				stDlg.showTips(MoreInfoActivity.this.getString(R.string.huashuo_user_protocol_tips), "0",MoreInfoActivity.this.getString(R.string.huashuo_user_protocol));
			}
		}
	}

}
