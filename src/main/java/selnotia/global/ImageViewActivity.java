/*
 * Shows one image full screen, fetched by the img_id intent extra, with zoom in, zoom out, close,
 * and a toast that reports the save path. onCreate builds the widgets, wires the loading area,
 * then starts loading. The bLoading flag stops overlapping requests, and a failed load turns the
 * loading area into a tap-to-retry button. The image utility is shut down on pause and on close.
 */
package selnotia.global;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.util.FileIO;
import selnotia.util.MyLog;
import selnotia.widget.TouchImageView;

public class ImageViewActivity extends Activity {
    public String tag = "ImageViewActivity-TAG";

 protected ImageView mFullScreenImgView = null;
 protected View mFullScreenView = null;

    View loadingArea = null;
    View loading = null;
    TextView retText = null;

 protected CommCutImgUtil mImgUtil = null;
 protected View  bigerView ;
 protected  View smallerView ;
 protected View exitView ;
 protected View downView;

 @Override
 public void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     /** 消除标题栏 */
     requestWindowFeature(Window.FEATURE_NO_TITLE);
     // Window features must be requested before setContentView, which follows.
     requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
     setContentView(R.layout.image_full_screen);
     init();
 }

 String img_id = null;
 boolean bLoading = false;

 void init(){
     mImgUtil = new CommCutImgUtil( this, 1000,1000);

    // The utility's default bitmap is recycled and cleared right after creation, so this screen
    // does not keep it; the placeholder path below uses a resource id instead.
    if( mImgUtil.DEFAULT_IMG != null ){
        mImgUtil.DEFAULT_IMG.recycle();
        mImgUtil.DEFAULT_IMG = null;
 	}

     // img_id is null if the extra is absent, and it is passed on unchanged to the loader and the
     // toast.
     img_id  =  getIntent().getStringExtra("img_id");
     // Order matters: the root view must exist before the loading area is looked up inside it, and
     // both must exist before loading toggles their visibility.
     initWidget();
     initLoadingArea();
      loadNetImg();
 }

 void   initLoadingArea(){
     // loadNetImg relies on the views found here, so the root view must exist before it runs.
     if( mFullScreenView!=null ){
       loadingArea =   mFullScreenView.findViewById(R.id.loading_area);
       loading = mFullScreenView.findViewById(R.id.loading);
       retText = (TextView) mFullScreenView.findViewById(R.id.retInfo);
       retText.setText("图片加载失败.");
       loadingArea.setVisibility(View.GONE);

       // Tapping the loading area retries; loadNetImg ignores the tap while a load is still in
       // progress.
       loadingArea.setOnClickListener( new View.OnClickListener(){
                    public void onClick(View v){
                          loadNetImg();
                    }
               }
       );
      }
  }

 /**
  * Stops the image utility whenever the screen is paused, not only when it is closed.
  */
 public void onPause(){
        mImgUtil.shutDown();
	   super.onPause();
 }

 void  initWidget(){

     mFullScreenView = findViewById(R.id.root_view);
     mFullScreenImgView =((ImageView)mFullScreenView.findViewById(R.id.img));

     View.OnClickListener closeClkListener = new View.OnClickListener(){
              public void onClick(View view){
                     mImgUtil.shutDown();
		  ImageViewActivity.this.finish();
             }
     };
     // Tapping the image itself zooms in by the same 0.3 step as the zoom-in button; the cast
     // requires the layout's img view to be a TouchImageView.
     mFullScreenImgView.setOnClickListener( new View.OnClickListener(){
                      public void onClick(View view){
                        ((TouchImageView)mFullScreenImgView).setBigger(0.3);
                      }
                 }
     );

     bigerView = mFullScreenView.findViewById(R.id.biger);
    smallerView = mFullScreenView.findViewById(R.id.smaller);
     exitView = mFullScreenView.findViewById(R.id.exit);
     downView = mFullScreenView.findViewById(R.id.download);

     exitView.setOnClickListener( closeClkListener );

      bigerView.setOnClickListener( new View.OnClickListener(){
                     public void onClick(View view){
                              ((TouchImageView)mFullScreenImgView).setBigger(0.3);
                       }
      } );

      smallerView.setOnClickListener( new View.OnClickListener(){
                     public void onClick(View view){
                               ((TouchImageView)mFullScreenImgView).setSmaller(0.3);
                      }
      } );

       // The toast only reports where the image is stored under the app path; this handler writes
       // no file itself.
       downView.setOnClickListener(  new View.OnClickListener(){
            public void onClick(View view){
           // Shows the save path as <selnotia path>/<img_id>.jpg.
           Toast.makeText(ImageViewActivity.this,
          "下载成功："+FileIO.getSelnotiaPath(ImageViewActivity.this,mImgUtil.IMG_SAVE_PATH)+"/"+img_id+".jpg" , Toast.LENGTH_SHORT).show();
            }

       } );

       initLoadingArea();

       }

void loadNetImg(){
// bLoading guards against overlapping loads and is cleared by whichever path finishes the load.
if( !bLoading ){
        bLoading = true;
        // Shows the spinner and hides both the error text and the image until a result arrives.
        loadingArea.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
        retText.setVisibility(View.GONE);
        mFullScreenImgView.setVisibility(View.GONE);

                  // getCommBmp may return the bitmap at once or deliver it later through
                  // loadedImage; a null delivered bitmap switches the area to the tap-to-retry
                  // message.
                  Bitmap tmp =  mImgUtil.getCommBmp(img_id,
                  new SelnotiaLoadImageCallback(  ) {
                                     public void loadedImage( Bitmap bitmap ){
                                          if(  bitmap == null ){
                                            MyLog.d(tag, "加载图片失败");
                                            loading.setVisibility(View.GONE);
                                            retText.setText("图片加载失败.点击刷新!\n");
                                            retText.setVisibility(View.VISIBLE);
                                            bLoading = false;
                                            } else{
                                          	     MyBitmapDrawable bmp = new MyBitmapDrawable(bitmap);
                                                mFullScreenImgView.setImageDrawable(bmp);
                                                loadingArea.setVisibility(View.GONE);
                                                mFullScreenImgView.setVisibility(View.VISIBLE);
                                                bLoading = false;
                                            }
                                        }
                                         }
                                     );

                                         // A directly returned bitmap is shown now; otherwise
                                         // bLoading stays set until the callback runs, and a
                                         // positive default resource id is drawn as a placeholder
                                         // on the still-hidden image view.
                                         if(  tmp!=null ){
				    	MyBitmapDrawable bmp = new MyBitmapDrawable(tmp);
                                     mFullScreenImgView.setImageDrawable(bmp);
                                     loadingArea.setVisibility(View.GONE);
                                     mFullScreenImgView.setVisibility(View.VISIBLE);
                                     bLoading = false;
				}else{
                                   if( mImgUtil.DEFAULT_IMG_RES_ID>0 )
                                        mFullScreenImgView.setImageDrawable( getResources().getDrawable(  mImgUtil.DEFAULT_IMG_RES_ID ) );
			}
                          
                  }
       }

}
