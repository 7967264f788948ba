/*
 * Shows and edits one circle's profile, identified by the cid intent extra, and uploads a new logo
 * image for it. onCreate binds the views, reads the extras and starts a server query whose JSON
 * fills the name, description and kind fields. Each network call goes through HttpAsyn. Its
 * callback stores the JSON in a field and posts a Runnable to updateUiHandler, so the views are
 * changed on the main thread. iOpFlag records which operation started last, so the shared refresh
 * view can retry it. The image path runs from a picker dialog through onActivityResult and
 * resizing, then a preview dialog, a JPEG temp file and the upload.
 */
package selnotia.circle;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.util.CircleFormat;
import selnotia.util.FileIO;
import selnotia.util.ImageTools;
import selnotia.util.MyLog;
import selnotia.util.MyFormat;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class CircleInfoActivity extends SelnotiaBaseActivity {
	public static String tag="CircleInfoActivity-TAG";
	/**
	 * Save button; tapping it runs modCircleInfo.
	 */
	View createView=null;
	/**
	 * Its background shows the circle image through getTouxiang, and tapping it opens the
	 * image-source dialog.
	 */
	View logoView=null;
	/**
	 * Filled from the server reply in setWidgetVal, then overwritten by getLocInfo before a
	 * modification is sent.
	 */
	double gps_lng=0, gps_lat=0;
	double shop_lng=0, shop_lat=0;
	String loc_addr=null;
	LinearLayout loading=null;
	TextView loadText=null;
	View loadResultView=null;
	TextView retText=null;
	View refreshView=null;
	View refreshListView=null;
	TextView descText;
	TextView nameText;
	TextView kindText;
	LayoutInflater mInflater;
        /**
         * 1 means a query or modification was started last, and 2 means an image upload; the
         * refresh listener reruns queryCircleInfo for 1 (even after a modification) and newPostImg
         * for 2, and does nothing for 0.
         */
        int iOpFlag=0;

        TouxiangUtil txUtil=null;
        Drawable defaultBmp=null;
        /**
         * Created while the activity is constructed on the main thread, so runnables posted from
         * HTTP callbacks run on that thread and may touch views.
         */
        final Handler updateUiHandler = new Handler();

	/**
	 * cid is read from the launching intent and sent with every request; name, kind and desc hold
	 * the last values read from or written to the widgets.
	 */
	String cid, name, kind, desc;
	/**
	 * Null or "0" means the circle has no image, and getTouxiang then shows the default drawable.
	 */
	String img_id;


	@Override
            public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which otherwise throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.circle_info2);

		txUtil=new TouxiangUtil(this);

        	defaultBmp=getResources().getDrawable(R.drawable.users);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Views must be bound before queryCircleInfo, which changes the loading and result views
		// straight away.
		initWidget();

                initIntentInfo();

                queryCircleInfo();
            }

        void initWidget(){

            nameText =(TextView)findViewById(R.id.name);
            descText =(TextView)findViewById(R.id.desc);
            kindText =(TextView)findViewById(R.id.kind);

            logoView =(View)findViewById(R.id.logo);
            createView=(View)findViewById(R.id.save_btn);
            createView.setOnClickListener(new OnClickListener(){
                    public void onClick(View v) {
                        modCircleInfo();
                    }
                });
            logoView.setOnClickListener(new OnClickListener(){
                    public void onClick(View v) {
                        uploadTouxiang();
                    }
                });

            // The kind field stays hidden but is preset with a resource string, so
            // getAndCheckWidgetVal still has a kind to validate and send until setWidgetVal
            // replaces it with the server's value.
            kindText.setVisibility(View.GONE);
            kindText.setText(getString(R.string.circle_kind_comm_tips));

            loading=(LinearLayout)findViewById(R.id.loading);
            loadText=(TextView)findViewById(R.id.loadText);
            loadResultView=(View)findViewById(R.id.load_result);
            retText=(TextView)findViewById(R.id.ret_info);

            refreshView=(View)findViewById(R.id.refresh);

            // One listener serves the refresh view and dispatches on iOpFlag, so a failed query or
            // upload can be retried with the same inputs.
            View.OnClickListener clkListener= new View.OnClickListener() {
                    public void onClick(View v) {
                        switch(iOpFlag){
                        case 1:
                            queryCircleInfo();
                        break;

                        case 2:
                            newPostImg();
                        break;

                        };
                    }
                };

            // findViewById returns null when the layout has no view with this id, so the listener
            // is attached only if the view exists.
            if( refreshView!=null )    refreshView.setOnClickListener(clkListener);

        }

        void initIntentInfo(){
            // Either value is null when the caller did not put that extra in the intent.
            cid=getIntent().getStringExtra("cid");
            img_id=getIntent().getStringExtra("img_id");
        }

        /**
         * With a real image id, the bitmap returned by txUtil.getTxBmp is wrapped for display, and
         * a LoadImageCallback for logoView is passed along so the background can be set again when
         * loadedImage is called; otherwise the default drawable is used.
         */
        void getTouxiang(){

            Drawable tmpBmp=null;

            if( img_id!=null && !img_id.equals("0"))
                tmpBmp=new MyBitmapDrawable(txUtil.getTxBmp(img_id,new LoadImageCallback(logoView)));

            else
                tmpBmp=defaultBmp;
            if( tmpBmp!=null )
                logoView.setBackgroundDrawable(tmpBmp);

        }


        /**
         * Copies the three text fields into name, kind and desc and refreshes the location before
         * any check, so those fields change even when validation fails. The checks run in order
         * and the first failure shows its own alert and returns false. For example, the name "a"
         * fails the length check even if the description is also empty.
         */
        boolean getAndCheckWidgetVal(){

            name=nameText.getText().toString();
            kind=kindText.getText().toString();
            desc=descText.getText().toString();

            getLocInfo();

            // getText().toString() never yields null, so the length check does the work; any name
            // of 0 or 1 characters stops here.
            if( name==null || name.equals("") || name.length()<2 ){
                new AlertDialog.Builder(this)
                    .setTitle("通讯录名称过短")
                    .setMessage("须为2个以上的字符构成！")
                    .setPositiveButton("确定",null)
                    .create().show();

                return false;
            }

            // The remaining name rules live in CircleFormat; the alert text mentions a
            // 128-character limit.
            if( !CircleFormat.checkCircleName(name) ){
                new AlertDialog.Builder(this)
                    .setTitle("通讯录名称格式不正确")
                    .setMessage("名称须为128个以内的字符构成！")
                    .setPositiveButton("确定",null)
                    .create().show();

                return false;
            }
            
            if( !CircleFormat.checkKind(kind) ){
                new AlertDialog.Builder(this)
                    .setTitle("通讯录类型格式不正确")
                    .setMessage("请重新输入，谢谢！")
                    .setPositiveButton("确定",null)
                    .create().show();

                return false;
            }

            // The empty case is tested before checkCircleDesc so it gets its own message.
            if( desc==null || desc.equals("") ){
                new AlertDialog.Builder(this)
                    .setTitle("通讯录简介不能为空")
                    .setMessage("请您重新输入！")
                    .setPositiveButton("确定",null)
                    .create().show();

                return false;
            }

            if( !CircleFormat.checkCircleDesc(desc) ){
                new AlertDialog.Builder(this)
                    .setTitle("通讯录简介格式不正确")
                    .setMessage("须为512个以内的字符！")
                    .setPositiveButton("确定",null)
                    .create().show();
                
                return false;
            }

            return true;
        }

        /**
         * Returns quietly on a null reply or when ret is false. Fields are assigned one by one, so
         * a missing key makes getString or getDouble throw a JSONException. That is only logged,
         * and it leaves the earlier fields updated but the views and logo unchanged.
         */
        void setWidgetVal(JSONObject json ){
            try{
                if( json==null || json==null || !json.getBoolean("ret") ) return ;

                name=json.getString("name");
                desc=json.getString("desc");
                kind=json.getString("kind");
                gps_lng=json.getDouble("gps_lng");
                gps_lat=json.getDouble("gps_lat");
                img_id=json.getString("img_id");
                
                name = name==null?"":name;
                desc = desc==null?"":desc;
                kind = kind==null?"":kind;

                // Prefixing "" turns each value into a String before setText.
                nameText.setText(""+name);
                descText.setText(""+desc);
                kindText.setText(""+kind);
                
                // Runs after img_id is replaced, so the logo follows the server's image id.
                getTouxiang();
            }catch(Exception ex){
                MyLog.d(tag,""+ex.getLocalizedMessage());
            }

        }

	/**
	 * Each application value is read in its own try block. A missing value (null unboxed to double
	 * throws) or one of the wrong type (ClassCastException) is only logged and leaves that field
	 * at its previous value.
	 */
	void getLocInfo(){
            SelnotiaApplication app=(SelnotiaApplication)(this.getApplication());
            try{
                gps_lng=(Double)(app.get("gps_lng"));
            }catch(Exception ex){
                ex=ex==null?new Exception(""):ex;
                MyLog.d(tag,""+ex.getLocalizedMessage());
            }

            try{
                gps_lat=(Double)(app.get("gps_lat"));
            }catch(Exception ex){
                ex=ex==null?new Exception(""):ex;
                MyLog.d(tag,""+ex.getLocalizedMessage());
            }

            try{
                loc_addr=(String)(app.get("loc_addr"));
            }catch(Exception ex){
                ex=ex==null?new Exception(""):ex;
                MyLog.d(tag,""+ex.getLocalizedMessage());
            }

            // no current fix: fall back to the last position stored in the db
            if( Math.abs(gps_lng)+Math.abs(gps_lat) <0.1 ){
                MyLog.d(tag,"from the selnotiaDb  get last gps_info!");
                String str_lng=db_handler.queryOnlyValue("gps_lng");
                String str_lat=db_handler.queryOnlyValue("gps_lat");
                loc_addr=db_handler.queryOnlyValue("loc_addr");

                // Stored coordinates are used only when both are present; a stored value that
                // MyFormat rejects as a double becomes 0.
                if( str_lng!=null && str_lat!=null ){

                    gps_lng=MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng) : 0;
                    gps_lat=MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat) : 0;
                    
                    loc_addr = loc_addr==null?"":loc_addr;
                    loc_addr = loc_addr.equals("null")?"":loc_addr;
                    loc_addr = loc_addr.length()<3?"未知地点":loc_addr;
                }
            }

            // Normalises the address on both paths: null and the literal text "null" become "",
            // then anything shorter than 3 characters, including "", becomes the placeholder. For
            // example, "AB" is replaced, while "ABC" is kept.
            loc_addr = loc_addr==null?"":loc_addr;
            loc_addr = loc_addr.equals("null")?"":loc_addr;
            loc_addr = loc_addr.length()<3?"未知地点":loc_addr;
	}

        /**
         * Written by the query callback and read by dealWithCardInfo when the posted runnable
         * runs.
         */
        JSONObject circleInfojson=null;
        boolean bLoadingCircleInfo=false;
	/**
	 * On a null reply or ret false, shows the server's msg, if any, in retText and reveals the
	 * result view with the refresh control. If msg is missing, getString throws, and the error is
	 * only logged. On success, the raw JSON is cached before the widgets are filled.
	 */
	void dealWithCardInfo(){

            JSONObject json=circleInfojson;

            try {
                if( json==null || !json.getBoolean("ret") ){
                    String s=json!=null?"原因："+json.getString("msg"):"";

                    retText.setText("无法获取通讯录资料！"+s);
                    loadResultView.setVisibility(View.VISIBLE);
                }
                else{

                    // The cache key is prefixed per circle, so cid "42" is stored under
                    // "circle_info:42".
                    db_handler.forceSaveKeyValue("circle_info:"+cid, json.toString(), "");

                    setWidgetVal(json);

                    loadResultView.setVisibility(View.GONE);

                }
            } catch (Exception ex) {
                MyLog.d(tag,""+ex.getLocalizedMessage());
            }
	}

        public void queryCircleInfo(){

            if( bLoadingCircleInfo ) bLoadingCircleInfo=true;
            
            // Set before the request so a refresh tap repeats this query.
            iOpFlag=1;

            loading.setVisibility(View.VISIBLE);
            loadResultView.setVisibility(View.GONE);

            // Runs on the main thread via updateUiHandler; it hides the spinner whatever
            // dealWithCardInfo found.
            final Runnable mUpdateCircleResults = new Runnable() {
                    public void run() {
                        dealWithCardInfo();

                        bLoadingCircleInfo=false;
                        loading.setVisibility(View.GONE);
                    }
                };

            final class QueryTask implements HttpAsynCallback{

                /**
                 * Stores the reply in the field first, so the posted runnable reads this reply.
                 */
                public void dealWithData(JSONObject json){
                    circleInfojson = json;
                    updateUiHandler.post(mUpdateCircleResults);
                }
            }


            HttpAsyn asyn=new HttpAsyn(db_handler);
            // The parameter array lists keys and values in alternating order.
            asyn.getJsonByPostFunc(R.string.circle_info_url,
                    new QueryTask(),
                    new Object[]{ "cid",cid } );
        }

        JSONObject modJson=null;
	boolean bModing=false;
        void modCircleInfo(){

            // Validation comes before the busy check, so invalid input never sets bModing.
            if( !this.getAndCheckWidgetVal() ) return ;
            if( bModing ) return ;

            // Cleared only in mUpdateModResults, so taps made while the request is pending are
            // ignored.
            bModing=true;

            // Set to 1, not 2, so a refresh after a failed save reruns queryCircleInfo rather than
            // the save.
            iOpFlag=1;

            final Runnable mUpdateModResults = new Runnable() {
                    public void run() {
                        dealModCardInfo();

                        bModing=false;

                        loading.setVisibility(View.GONE);
                    }
                };

            final class CallBack implements HttpAsynCallback{

                public void dealWithData(JSONObject json){
                    modJson=json;
                    updateUiHandler.post(mUpdateModResults);
                }
            }

            loading.setVisibility(View.VISIBLE);
            loadResultView.setVisibility(View.GONE);

            HttpAsyn asyn=new HttpAsyn(db_handler);

            // Sends the values captured by getAndCheckWidgetVal, including the coordinates just
            // refreshed by getLocInfo.
            asyn.getJsonByPostFunc(R.string.mod_circle_url, 
                    new CallBack(), 
                        new Object[]{ "cid",cid,
                        "uid",ibg_udid ,
                         "name",name,
                         "desc",desc,
                         "kind",kind,
                         "gps_lng",gps_lng,
                         "gps_lat",gps_lat,
                         }
                );

        }

        /**
         * A null reply returns without any message, though the runnable still clears bModing and
         * hides the spinner. On success, the activity finishes with result code 0 and the
         * launching intent; 0 is the value of Activity.RESULT_CANCELED.
         */
        void dealModCardInfo(){
            if( modJson==null ) return ;

            JSONObject json=modJson;
            try {
                if( json==null || !json.getBoolean("ret") ){
                    String s=json!=null?"原因："+json.getString("msg"):"";

                    retText.setText("修改通讯录资料失败！"+s);
                    loadResultView.setVisibility(View.VISIBLE);
                }
                else {
                    Toast.makeText(this,"修改通讯录资料成功！" ,Toast.LENGTH_SHORT).show();
                    setResult(0,this.getIntent());
                    finish();
                }

            } catch (Exception ex) {
                MyLog.d(tag,""+ex.getLocalizedMessage());
            }
        }

        /**
         * Positive button opens the gallery picker, neutral opens the camera, and negative just
         * closes the dialog.
         */
        void uploadTouxiang(){
            new AlertDialog.Builder(this)
                .setTitle("请选择图片源（相册/拍照）")
                .setPositiveButton("相册",filePhotoListener)
                .setNeutralButton("拍照",takePhotoListener)
                .setNegativeButton("取消",null)
                .create().show();
        }

        /**
         * The capture intent carries no output location, so camera apps usually return a small
         * thumbnail in the "data" extra, which onActivityResult handles under CAMERA_WITH_DATA.
         */
        DialogInterface.OnClickListener takePhotoListener=new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tmpImgdata = null;

                    Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            
                    startActivityForResult(intent, CAMERA_WITH_DATA);
            
                    tmpImgdata = null;
                }
            };

        static final int GET_IMG_FILE=10001;

        /**
         * ACTION_GET_CONTENT with an image type returns a content Uri that onActivityResult
         * decodes under GET_IMG_FILE.
         */
        DialogInterface.OnClickListener filePhotoListener=new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, GET_IMG_FILE);

                    tmpImgdata=null;
                }
            };

        /**
         * The scale factor is the larger of width/maxW and height/maxH, so both sides fit while
         * the aspect ratio is kept. 400x200 into 100x100 gives factors 4 and 2, so 4 is used and
         * the result is 100x50. Smaller images are enlarged: 50x25 gives 0.5, so the result is
         * 100x50. Returns null on any exception.
         */
        public Bitmap resizeImg(Bitmap bm, int dstMaxH, int dstMaxW) {
            if (bm == null)  return null;

            Bitmap bitmap = null;
            try {
                float widthBe = (float) (bm.getWidth()) / dstMaxW;
                float heightBe = (float) (bm.getHeight()) / dstMaxH;
                widthBe = widthBe >= heightBe ? widthBe : heightBe;
                // A factor of zero occurs only for a zero-sized bitmap; 1 then avoids dividing by
                // zero.
                widthBe = widthBe <= 0 ? 1 : widthBe;

                int w = (int) (bm.getWidth() / widthBe);
                int h = (int) (bm.getHeight() / widthBe);

                bitmap = ImageTools.createBitmapBySize(bm, w, h);
            } catch (Exception ex) {
                MyLog.d(tag, "" + ex.getLocalizedMessage());
                ex.printStackTrace();
            }

            return bitmap;
        }

        /**
         * Decodes in two passes: the first reads only the size, and the second decodes with a
         * sample size taken from the same factor as resizeImg(Bitmap). That overload then scales
         * the result exactly. Any failure is logged and yields null.
         */
        public Bitmap resizeImg(Uri srcImg, int dstMaxH, int dstMaxW) {

            Bitmap bitmap = null;

            if (srcImg == null)  return null;
            try {
                // first pass only reads the image bounds to pick a sample size
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                ContentResolver resolver = this.getContentResolver();

                // A new stream is opened for each pass because the bounds pass consumes the first
                // one.
                BitmapFactory.decodeStream(resolver.openInputStream(srcImg), null, options);

                float widthBe = (float) (options.outWidth) / dstMaxW;
                float heightBe = (float) (options.outHeight) / dstMaxH;
                widthBe = widthBe >= heightBe ? widthBe : heightBe;
                widthBe = widthBe <= 0 ? 1 : widthBe;

                // The factor is rounded to the nearest integer: 30.0 gives 30, and 0.3 gives 0,
                // which BitmapFactory treats like 1. The decoder may use a smaller power of two,
                // so the bitmap can still exceed the bound until resizeImg(Bitmap) finishes the
                // scaling.
                options.inSampleSize = (int) (widthBe + 0.5);

                options.inJustDecodeBounds = false;

                // If the stream cannot be decoded, tmpBitmap is null and the next call throws, so
                // the method returns null after logging.
                Bitmap tmpBitmap = BitmapFactory.decodeStream(
                        resolver.openInputStream(srcImg), null, options);

                tmpBitmap.getWidth();
                tmpBitmap.getHeight();

                bitmap = resizeImg(tmpBitmap, dstMaxH, dstMaxW);

            } catch (Exception ex) {
                ex = ex == null ? new Exception() : ex;
                MyLog.d(tag, "" + ex.getLocalizedMessage());
                ex.printStackTrace();
            }

            return bitmap;
        }

        /**
         * Writes the bitmap as JPEG at quality 100 into a new temp file in the directory from
         * FileIO, and records the file's name in tmpFileName. The prefix cid+"_000" always has at
         * least the three characters createTempFile requires, even when cid is null. Returns null
         * for a null bitmap or a missing directory, which also shows a toast.
         */
        File compressImg2TmpFile(Bitmap tmp){

            if( tmp==null ) return null;

            File tmpF=null;
            try{

                String ibgDir=FileIO.getInstance(this).getSelnotiaImgPath();

                if( ibgDir==null ) 
                    Toast.makeText(this,"创建临时图片文件失败，请检测SD卡是否挂载！",Toast.LENGTH_SHORT).show();
                else{

                    tmpF=File.createTempFile(cid+"_000",".jpg",new File(ibgDir));

                    tmpFileName=tmpF.getName();

                    FileOutputStream fileOut=
                        new FileOutputStream(tmpF);

                    tmp.compress(CompressFormat.JPEG, 100, fileOut);
                }

            }catch(Exception ex){
                ex=ex==null?new Exception(""):ex;
                MyLog.d(tag,""+ex.getLocalizedMessage());

                Toast.makeText(this,"压缩图片失败，原因："+(ex!=null?ex.getLocalizedMessage():"null")
                    ,Toast.LENGTH_SHORT).show();
            }

            return tmpF;
        }

        /**
         * Treats its argument as density-independent units: 10 at density 1.5 gives 10*1.5+0.5 =
         * 15.5, truncated to 15 pixels.
         */
        public int dip(Context context,int pixels) {
            float scale = context.getResources().getDisplayMetrics().density;
            return (int)(pixels * scale + 0.5f);
        }


        /**
         * Request codes passed to startActivityForResult, matched in onActivityResult.
         */
        static final private int CAMERA_WITH_DATA=3023;
        static final private int PHOTO_PICKED_WITH_DATA=3021;

        int TAKE_PHOTO_WITH_DATA = 10003;
        /**
         * Both images are bounded to 100x100 pixels before preview and upload.
         */
        int MAX_IMG_HEIGHT=100;
        int MAX_IMG_WIDTH=100;

        String tmpFileName=null;

        Bitmap tmpImgdata=null;
        Uri dataUri=null;

        /**
         * Set after a resize attempt finishes without throwing and never cleared in this class, so
         * later results rely on the tmpImgdata null check.
         */
        boolean select_img=false;

        ImageView imgView=null;

        /**
         * Previews tmpImgdata as the background of a freshly inflated ImageView; the positive
         * button starts newPostImg with that same bitmap.
         */
        void showUploadImgDialog(){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            mInflater = LayoutInflater.from(this);
            imgView=(ImageView)mInflater.inflate(R.layout.user_home_img,null);
            imgView.setBackgroundDrawable(new MyBitmapDrawable(tmpImgdata));

            builder.setTitle("上传为帖子图片：");

            builder.setView(imgView);

            builder.setPositiveButton("上传",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                            newPostImg();
                    }
                }).setNegativeButton("取消",null);

            builder.create().show();
        }

	@Override
            protected void onActivityResult(int requestCode,int resultCode,Intent data){

            // Returns early when no result intent came back, e.g. when a picker is cancelled
            // without data.
            if( data==null )   return ;

                MyLog.d("dbg", "onActivityResult: req:"+requestCode
                    +" ret:"+resultCode
                    + " intent:"+data);

                if( resultCode !=RESULT_OK )   return;

                this.getContentResolver();
                if(data!=null ){

                    switch(requestCode){
                        case CAMERA_WITH_DATA:
                            Bitmap photo=(Bitmap)data.getParcelableExtra("data");

                            MyLog.d(tag,"photo:"+photo+" data:"+data.getDataString());

                            try{
                                // The camera result may carry a Uri, which is decoded at the
                                // bounded size; without one, the thumbnail bitmap from the extra
                                // is scaled instead.
                                dataUri=data.getData();

                                if( dataUri==null ){
                                    tmpImgdata = resizeImg(photo, MAX_IMG_WIDTH, MAX_IMG_HEIGHT);
                                }
                                else{
                                    tmpImgdata = resizeImg(data.getData(), MAX_IMG_WIDTH, MAX_IMG_HEIGHT);
                                }
                                select_img = true;
                            }catch(Exception ex){
                                MyLog.d(tag,"ex:::"+(ex!=null?ex.getLocalizedMessage():"null"));
                            }

                            MyLog.d(tag,"img-url:"+data.getData());

                        break;
                        case PHOTO_PICKED_WITH_DATA:
                            Bitmap photo1=(Bitmap)data.getParcelableExtra("data");

                            if( photo1!=null ){

                                // imgView is assigned only in showUploadImgDialog, so it is
                                // non-null here only after that dialog has been shown once.
                                imgView.setImageBitmap(photo1);

                            }

                        break;
                        case GET_IMG_FILE:
                            dataUri=data.getData();
                            MyLog.d(tag,"uri:"+dataUri);

                            try{
                                tmpImgdata = resizeImg(data.getData(), MAX_IMG_WIDTH, MAX_IMG_HEIGHT);
                                select_img = true;
                            }catch(Exception ex){
                                MyLog.d(tag,"ex:::"+(ex!=null?ex.getLocalizedMessage():"null"));
                            }
                        break;
                    }

                    // The preview dialog opens only when a resize produced a bitmap; a null result
                    // from either resizeImg overload leaves the screen unchanged.
                    if( select_img && tmpImgdata!=null )
                        showUploadImgDialog();

                }
        }

        boolean bUploadLoading=false;
        JSONObject retImgJson=null;
        /**
         * Guarded by bUploadLoading, which is cleared only in mUploadResults. iOpFlag 2 lets the
         * refresh view retry with the same tmpImgdata. The temp file is written on the calling
         * thread before HttpAsyn starts, and it may be null if compression failed.
         */
        void newPostImg() {

            if( bUploadLoading ) return ;

            bUploadLoading=true;

            iOpFlag=2;

            loading.setVisibility(View.VISIBLE);
            loadResultView.setVisibility(View.GONE);

            String url=httpUtil.getUrl(R.string.save_circle_img_url);
            HttpAsyn httpAsyn=new HttpAsyn(db_handler);

            final Runnable mUploadResults = new Runnable() {

                    public void run() {
                        dealWithUploadResult();

                        bUploadLoading=false;
                        loading.setVisibility(View.GONE);
                    }
                };

            final class CallBack implements HttpAsynCallback{

                public void dealWithData(JSONObject json){
                    retImgJson=json;
                    updateUiHandler.post(mUploadResults);
                }
            }

            // The file is sent under the name cid+".jpg" whatever the temp file is called,
            // followed by alternating key/value pairs.
            httpAsyn.uploadImgFile(url, cid+".jpg", this.compressImg2TmpFile(tmpImgdata),
                new CallBack(),
                    "cid",cid,
                    "img_fmt","jpg");
        }

        /**
         * On success, stores the new image id and redraws the logo from it; otherwise shows the
         * server's msg in retText and reveals the result view with the refresh control. A missing
         * msg or img_id throws and is only printed.
         */
        void dealWithUploadResult(){

            JSONObject json=retImgJson;
            try {
                if( json!=null && json.getBoolean("ret")){
                    img_id=json.getString("img_id");

                    Toast.makeText(this,"图片上传成功,图片ID："+img_id,Toast.LENGTH_SHORT).show();

                    getTouxiang();

                }
                else{
                    String s=json!=null?"原因："+json.getString("msg"):"";

                    retText.setText("图片上传失败！"+s);
                    loadResultView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
	}



	/**
	 * Sets a loaded bitmap as the background of the view given to the constructor; a null view or
	 * bitmap is ignored.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback{

            View img=null;

            public LoadImageCallback(View imgTmp){
                img=imgTmp;
            }

            public void loadedImage(Bitmap bm){
		if( img==null || bm==null )    return ;

                Drawable bmp = new MyBitmapDrawable(bm);

		img.setBackgroundDrawable(bmp);

            }

	}
}
