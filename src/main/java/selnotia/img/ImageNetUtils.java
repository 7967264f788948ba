/*
 * Loads bitmaps for numeric image ids, and keeps them in a per-instance map of soft references
 * keyed by prefixed strings. A lookup first checks that map, then a `.bgm` file under the image
 * directory, and then starts a background thread that downloads the image, writes it to disk,
 * caches it and posts a callback through a Handler. Rounded, resized copies are cached under
 * `round_img:` keys. The download thread swaps in the real image when a rounded placeholder was
 * cached for the same id. A shared static flag, built from stored preferences and the network
 * state, decides whether downloads may start; replaced bitmaps are queued for a delayed recycle
 * pass.
 */
package selnotia.img;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import selnotia.seldefen.HuashuoConfigure;
import selnotia.seldefen.R;
import selnotia.http.HttpImage;
import selnotia.http.HttpUtil;
import com.seldefen.app.common.BackTask;
import selnotia.util.FileIO;
import selnotia.util.ImageTools;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.NetStatusUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Implements the recycle callback of `Img2ViewRefCache` so that `refCache` can report back to this
 * instance, which registers itself in both constructors.
 */
public class ImageNetUtils implements Img2ViewRefCache.RecycleImgInterface
{
	public static String tag = "ImageNetUtils-TAG";

    /**
     * Static, so every instance reads and writes the same download switch; `getDownImgFlag`,
     * `setDownNetImgFlag` and the dialog buttons all overwrite it.
     */
    public static boolean bNotLoadFromNetWork = false;

	protected Context context = null;
	
	/**
	 * Decoded from the resource in the constructor and returned whenever an id is `0`,
	 * non-numeric, missing on disk or fails to download.
	 */
	public Bitmap DEFAULT_IMG = null;
	public int DEFAULT_IMG_RES_ID = -1;
	public String REMOTE_IMG_URL = null;
	/**
	 * Subdirectory name passed to `FileIO.getSelnotiaPath`; downloaded files are saved there as
	 * `<id>.bgm`.
	 */
	public String IMG_SAVE_PATH = "img_wh32";
	/**
	 * Also the target size that `getBitmapScacle` halves toward, so it controls the decode sample
	 * size as well as the rounded copy's size.
	 */
	public int IMG_SHOW_WIDTH = 120;
	public int IMG_SHOW_HEIGHT = 120;
	public int IMG_ROUND_PIX = 10;
	public static final int MAX_IMG_PX = 1200;

	public static String ENDFIX = ".bgm";
	public static String ENDFIX_NODOT = "bgm";
	public int IMG_PX_SIZE = 4;
	/**
	 * Computed once at field initialisation as 1200 * 1200 * 4 = 5,760,000 bytes; assigning
	 * `IMG_PX_SIZE` later does not update it.
	 */
	public int MAX_BUFF_SIZE = MAX_IMG_PX * MAX_IMG_PX * IMG_PX_SIZE;

	/**
	 * When true, downloads may start even though the stored setting disables them.
	 */
	public boolean bTempIngoreSetting = false;
	/**
	 * Blocks network downloads in `getBitmapFromImgidNotCut` regardless of the other flags.
	 */
	public boolean bTmpNotLoadNetworkImg= false;
	
	/**
	 * Sent as the `w` and `h` query parameters of the download URL; both stay 0 unless a subclass
	 * assigns them.
	 */
	protected int wParam = 0;
	protected int hParam = 0;

    /**
     * Keys carry a prefix per source: `rid:`, `file:`, `img_id:` and `round_img:`. Every read and
     * write of this map happens under the instance monitor.
     */
    HashMap<String, SoftReference<Bitmap> > imageCache =
	new HashMap<String, SoftReference<Bitmap> >();

	/**
	 * Bitmaps displaced by `putRefCache`, drained by `RecycleBitmapThread` under the instance
	 * monitor.
	 */
	LinkedList<Bitmap> recycleList = new LinkedList<Bitmap>();
	RecycleBitmapThread recycleThread = new RecycleBitmapThread();
	
	HttpImage httpImg = new HttpImage();
	HttpUtil httpUtil = null;
	FileIO fileIO = null;

	Img2ViewRefCache refCache = new Img2ViewRefCache();

    public interface ImgUtilLisenter {
        public ImageNetUtils getExistedImgUtil(int kind, int wh);
        public boolean addSharedImgUtil(ImageNetUtils imgUtil);
    };

	public interface Add2RecycleListLisenter
	{
		public void add2RecycleList(ImageNetUtils imgUtil);
	};
	
	/**
	 * `context` must be set before `decodeImageRes` runs, because decoding reads its resources.
	 * The cache map is already built by field initialisers at that point, so the default image is
	 * itself cached under `rid:`.
	 */
	public ImageNetUtils(Context context)
	{
		this.context = context;
		fileIO = new  FileIO(context);
		httpUtil = new HttpUtil(context);
		REMOTE_IMG_URL = context.getResources().getString(selnotia.seldefen.R.string.shop_show_img_url);

		DEFAULT_IMG_RES_ID = selnotia.seldefen.R.drawable.shop_service_g_1;
		DEFAULT_IMG = decodeImageRes(selnotia.seldefen.R.drawable.shop_service_g_1);

		if( context instanceof Add2RecycleListLisenter)
		{
			if( HuashuoConfigure.DEBUG ) MyLog.d(tag, "is Add2RecycleListLisenter! add to recycle-list!");
			((Add2RecycleListLisenter)context).add2RecycleList(this);
		}
		refCache.setRecycleListener(this);
	}

	/**
	 * Same setup as the other constructor; when `bTextView` is true and the context implements
	 * `ImgUtilLisenter`, the instance is also offered for sharing.
	 */
	public ImageNetUtils(Context context,boolean bTextView) {
		this.context = context;
		fileIO = new  FileIO(context);
		httpUtil = new HttpUtil(context);
		REMOTE_IMG_URL = context.getResources().getString(selnotia.seldefen.R.string.shop_show_img_url);

		DEFAULT_IMG_RES_ID = selnotia.seldefen.R.drawable.shop_service_g_1;
		DEFAULT_IMG = decodeImageRes(selnotia.seldefen.R.drawable.shop_service_g_1);

		if( context instanceof Add2RecycleListLisenter)
		{
			if( HuashuoConfigure.DEBUG ) MyLog.d(tag, "is Add2RecycleListLisenter! add to recycle-list!");
			((Add2RecycleListLisenter)context).add2RecycleList(this);
		}
        if( bTextView && context instanceof ImgUtilLisenter)
        {
            if( HuashuoConfigure.DEBUG ) MyLog.d(tag, "is ImgUtilLisenter! add to shared-imgutil-list!");
            ((ImgUtilLisenter)context).addSharedImgUtil(this);
        }
		refCache.setRecycleListener(this);
	}

	public synchronized Img2ViewRefCache getRefCache()
	{
		return refCache;
	}

	/**
	 * Recomputes the static download flag from the stored preference, then forces downloads on
	 * when the network state is 2. For example, stored `false` with state 2 gives
	 * `bNotLoadFromNetWork = false`. Nothing happens when `context` is null.
	 */
	protected void getDownImgFlag()
	{
		if( context != null )
		{
			bNotLoadFromNetWork = 
				!( getDownNetImgFlag() );

            int iFlag = checkNetworkState();

            if ( iFlag == 2) {
                bNotLoadFromNetWork = false;
            }

            if( HuashuoConfigure.DEBUG )
            {
                MyLog.d(tag, "0-- bNotLoadFromNetWork:" + bNotLoadFromNetWork);
            }
		}
	}

	public void setTempIgnoreSetting( boolean flag )
	{
		this.bTempIngoreSetting = flag;
		if( HuashuoConfigure.DEBUG )
		{
			MyLog.d(tag, "setTempIgnoreSetting:" + flag );
		}
	}
	
	/**
	 * Removes only the "already set" marker from the preferences file named here, leaving the
	 * stored boolean itself unchanged.
	 */
	public void clearFlag()
	{
		String PREFS_NAME = "selnotia.shuiji.namespace";
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		settings.edit().remove("net_down_img_seted").commit();
	}
	
	/**
	 * Builds the same `img_id:` key that the loaders use, so callers can look up or recycle a
	 * downloaded image. Returns null for non-numeric ids.
	 */
	public static String getImgIdCacheKey( String imgId )
	{
		return( MyFormat.isNumber( imgId) ? "img_id:" + imgId : null );
	}

	/**
	 * Returns null for a null, non-numeric or `0` id, or when no storage directory is available.
	 * Otherwise it points at the file `getRemoteBitmap` writes, e.g. id `42` gives `<dir>/42.bgm`;
	 * the file may not exist yet.
	 */
	public Uri getImgUri(String img_id)
	{
		Uri uri = null;
		if( img_id == null || !MyFormat.isNumber( img_id ) || img_id.equals("0"))
		{
			
		}else
		{
			String ibgDir = fileIO.getSelnotiaPath(IMG_SAVE_PATH);
			if( ibgDir != null )
			{
				File file = new File(ibgDir + "/" + img_id + ENDFIX);
				uri = Uri.fromFile(file);
			}
		}
		return uri;
	}	
	
	/**
	 * Stops the HTTP loader, then recycles every live bitmap while leaving the map entries in
	 * place. Later `getRefCacheImg` calls find them recycled and drop them.
	 */
	public synchronized void recycle()
	{
		if( HuashuoConfigure.DEBUG )
		{
			MyLog.d(tag, "recycle()-context:" + context);
		}
		
		shutDown();
		
		Collection<SoftReference<Bitmap> > imgList = imageCache.values();
		if( imgList == null || imgList.size() == 0 )
		{
			return;
		}

		Iterator<SoftReference<Bitmap> > interator = imgList.iterator();
		if (interator != null)
	    {
			while( interator.hasNext() )
			{
				SoftReference<Bitmap> i = interator.next();
				Bitmap bmp = i.get();
				if( bmp != null && !bmp.isRecycled() )
				{
					if( HuashuoConfigure.DEBUG )
					{
						MyLog.d(tag, "recycle img:" + bmp );
					}
					bmp.recycle();
				}
			}
	    }
	}

	/**
	 * Returns true for any non-null key, whether or not it was cached; the entry is removed before
	 * its bitmap is recycled.
	 */
	public synchronized boolean recycleImg( String key )
	{
		if( key == null ) return false;
		
    	SoftReference<Bitmap> ref = imageCache.remove(key);
    	
		if( ref != null )
		{
			Bitmap bmp = ref.get();
			if( bmp != null && !bmp.isRecycled() )
			{
				if( HuashuoConfigure.DEBUG )
				{
					MyLog.d(tag, "recycle-img:" + key ); 
				}
				bmp.recycle();
			}
		}
		return true;
	}
	
	/**
	 * Three outcomes: a live bitmap is returned; a recycled one is removed and gives null; a soft
	 * reference cleared by the collector also gives null but its entry stays in the map.
	 */
	public synchronized Bitmap getRefCacheImg( String key )
	{
		if( key == null ) return null;
		
    	SoftReference<Bitmap> ref = imageCache.get(key);
    	
		if( ref != null )
		{
			Bitmap bmp = ref.get();
			if( bmp != null && !bmp.isRecycled() )
			{
				if( HuashuoConfigure.DEBUG ) MyLog.d(tag, "key:" + key + "  bmp is exists!");
				return bmp;
			}
			
			if( bmp != null && bmp.isRecycled() )
			{
				if( HuashuoConfigure.DEBUG )
				{
					MyLog.d(tag, "get a recycled img:" + key ); 
				}
				
				imageCache.remove(key);
				return null;
			}
		}
		return null;
	}

	/**
	 * Sleeps 500 ms outside the lock, then drains the whole list while holding the instance
	 * monitor, so cache calls wait only for the drain.
	 */
	class RecycleBitmapThread extends Thread
	{
		public void run()
		{
			if( recycleList != null &&
				recycleList.size() > 0 )
			{
				try {
					sleep(500);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				synchronized( ImageNetUtils.this )
				{
					while( !recycleList.isEmpty() ) {
						Bitmap bmp = recycleList.removeFirst();
						if( bmp != null && bmp.isRecycled() )
						{
							bmp.recycle();
						}
					}
				}
			}
		}
	};
	
	/**
	 * Queues only non-null, non-recycled bitmaps. A new drain thread starts only once the list
	 * exceeds 10 entries and no earlier thread is still running, so the 11th queued bitmap
	 * triggers the first pass.
	 */
	public synchronized void pubRecycleList( Bitmap bmp )
	{
		if( bmp == null 
			|| bmp.isRecycled() 
			)
		{
			return;
		}
		
		recycleList.add(bmp);
		
		if( HuashuoConfigure.DEBUG )
		{
			MyLog.d(tag, "recycle-list-size:" + recycleList.size() );
		}
		
		if( recycleList.size() <= 10 
			|| recycleThread.isAlive() 
			)
		{
			return;
		}

		recycleThread = new RecycleBitmapThread();
		recycleThread.start();
	}
	
	/**
	 * Replacing a key queues the old live bitmap for recycling; callers read the new bitmap
	 * through the returned reference, which is null only for a null key or bitmap.
	 */
	public synchronized SoftReference<Bitmap> putRefCache( String key, Bitmap bmp )
	{
		if( key == null || bmp == null ) return null;
		
		// 如果已经存在（尚未清除），需要设置去清除！
		Bitmap lastImg = getRefCacheImg(key);

		pubRecycleList(lastImg);

		SoftReference<Bitmap> tmpRef = new SoftReference<Bitmap>(bmp);

		imageCache.put(key, tmpRef);

		return(tmpRef);
	}
	
	/**
	 * Assumes `IMG_PX_SIZE` bytes per pixel, 4 by default, e.g. 100 x 100 gives 40,000.
	 */
	int getBitmapSize( int w, int h )
	{
		return( w*h*IMG_PX_SIZE );
	}
	
    /**
     * Doubles the sample size while either half-dimension still reaches `IMG_SHOW_WIDTH` or the
     * estimated buffer exceeds `MAX_BUFF_SIZE`. For a 1000 x 800 source and width 120: 500x400
     * (2), 250x200 (4), 125x100 (8), then 62 < 120 and 50 < 120 stop it, giving 8. Zero or unknown
     * bounds give 1.
     */
    public int getBitmapScacle( BitmapFactory.Options o )
    {
    	final int REQUIRED_SIZE = IMG_SHOW_WIDTH;
    	
        int width_tmp=o.outWidth, height_tmp=o.outHeight;
        int scale=1;

		while( (width_tmp/2)>=REQUIRED_SIZE || (height_tmp/2) >=REQUIRED_SIZE ||
          	   getBitmapSize(width_tmp, height_tmp) > MAX_BUFF_SIZE )
		{
       		width_tmp/=2;
       		height_tmp/=2;
       		scale*=2;
		}

		if( HuashuoConfigure.DEBUG ) MyLog.d(tag,
			"sale to: w:" + width_tmp + ",h:" + height_tmp +
			" img_size:" + getBitmapSize( width_tmp, height_tmp ) );

        return scale;
    }

	public synchronized Bitmap decodeImageRes( int rid )
	{
		// Cached under `rid:<id>`, so repeated calls for the same resource decode only once while
		// the soft reference survives.
		Bitmap cacheImg = getRefCacheImg("rid:" + rid);
		if( cacheImg != null )
		{
			return cacheImg;
		}
		
		try {  
				//Decode image size     
				BitmapFactory.Options o = new BitmapFactory.Options();    
				// The first pass reads only the dimensions; `getBitmapScacle` needs them to choose
				// `inSampleSize` for the real decode.
				o.inJustDecodeBounds = true;    
				BitmapFactory.decodeResource(context.getResources(), rid, o);
				
	        	//Decode with inSampleSize    
				BitmapFactory.Options o2 = new BitmapFactory.Options();    
				o2.inSampleSize = 
					getBitmapScacle( o );
				Bitmap bmp = 
					BitmapFactory.decodeResource(context.getResources(), rid, o2);
				SoftReference<Bitmap> tmpRef = putRefCache("rid:" + rid, bmp);
				
				// Reads back through the soft reference and falls back to the decoded bitmap when
				// `putRefCache` returned null, i.e. when decoding gave null.
				cacheImg = ( tmpRef != null ? tmpRef.get() : bmp );

			}catch( Throwable ex )
			{
				ex.printStackTrace();
				cacheImg = null;
			}
		return( cacheImg );
	}

	public synchronized Bitmap decodeImageFile( File f )
	{
		Bitmap cacheImg = null;
		
		try 
		{
			if( f == null )
			{
				return( null );
			}

			// Keyed by the absolute path, so the same file reached through different `File`
			// objects shares one entry.
			cacheImg = getRefCacheImg("file:" + f.getAbsolutePath());
			if( cacheImg != null )
			{
				if( HuashuoConfigure.DEBUG )
				{
					MyLog.d(tag, "img-file in cache!");
				}
				
				return cacheImg;
			}
			
			//decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();    
			o.inJustDecodeBounds = true;    

			FileInputStream fio = new FileInputStream(f);
			BitmapFactory.decodeStream(fio, null, o);
			fio.close();
			
			//decode image content
			BitmapFactory.Options o2 = new BitmapFactory.Options();    
			o2.inSampleSize = getBitmapScacle( o );

			// A second stream is opened because the bounds-only decode consumed the first one.
			fio = new FileInputStream(f);
			Bitmap bmp = BitmapFactory.decodeStream(fio, null, o2);
			fio.close();

			SoftReference<Bitmap> tmpRef = putRefCache("file:" + f.getAbsolutePath(), bmp);
				
			cacheImg = ( tmpRef != null ? tmpRef.get() : bmp );
		}catch( Throwable ex )
		{
			ex.printStackTrace();
			cacheImg = null;
		}
		return( cacheImg );
	}

	/**
	 * Updates the shared flag at once and persists both the choice and a marker that it was set,
	 * in the preferences file named by the settings string resource.
	 */
	public void setDownNetImgFlag( boolean downImg )
	{
        bNotLoadFromNetWork = ! downImg;
		String PREFS_NAME = context.getString(selnotia.seldefen.R.string.huashuo_setting_sec);

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("net_down_img_seted", true);
		editor.putBoolean("net_down_img", downImg);
		editor.commit();
	}
	
	/**
	 * Defaults to true, so downloads are allowed until the user turns them off.
	 */
	public boolean getDownNetImgFlag()
	{
		String PREFS_NAME = context.getString(selnotia.seldefen.R.string.huashuo_setting_sec);
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		boolean seted = settings.getBoolean("net_down_img", true);
		
		return seted;
	}
	
	/**
	 * With the stored setting false and network state 1, shows a dialog and runs `callback` only
	 * after a button is pressed; each button stores the choice. Otherwise the callback runs at
	 * once on the calling thread, after state 2 forces downloads on and state 0 forces them off.
	 * Showing the dialog needs a context that can host one.
	 */
	public void getDownNetImgFlag( Runnable callback )
	{
		boolean seted = getDownNetImgFlag();
		Runnable callbak = callback;
		int iFlag = checkNetworkState(); 
		
		if( !seted && 
			iFlag ==1
			)
		{
			new AlertDialog.Builder(context)
	  		.setTitle("您使用的是手机流量，是否下载图片？")
		  	.setMessage("下载图片较费流量，如果您的手机流量不多，可以选择“不下载”，这不影响使用。\n\n如果图片已经下载，将从缓存中读取，不花费您的流量！")
		  	.setPositiveButton("下载", new DialogInterface.OnClickListener() {
		  		
		          public void onClick(DialogInterface dialog, int which) { 
		        	 
		        	  bNotLoadFromNetWork = false;

		        	  setDownNetImgFlag(true);
		        	  if( callbak != null )
		        	  {
		        		  callbak.run();
		        	  }
		          }
		    
		      })
		      .setNegativeButton("不下载", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
	
			      	  bNotLoadFromNetWork = true;
			        	  setDownNetImgFlag(false);
			        	  
			          if( callbak != null )
	        		  {
	        			  callbak.run();
	        		  }
			        }
			      })
			  .create().show();
		}else
		{
			bNotLoadFromNetWork = !( getDownNetImgFlag() );

			if( iFlag ==2 )
			{
				bNotLoadFromNetWork = false;
			}
            else if( iFlag == 0 )
            {
				bNotLoadFromNetWork = true;
            }

			if( callbak != null )
			{
				callbak.run();
			}
		}
	}

	public int checkNetworkState()
	{
		return( NetStatusUtil.getNetworkState( context ) );
	}
	
	public void shutDown()
	{
		if( httpImg != null )
		{
			httpImg.shutDown();
		}
	}

	/**
	 * Serialises downloads within this instance without holding the instance monitor, so cache
	 * lookups on other threads are not blocked during network I/O.
	 */
	private final Object remoteLoadLock = new Object();

	public Bitmap getRemoteBitmap( String img_id )
	{		
		context.getResources().getString(selnotia.seldefen.R.string.shop_service_host);
		
		String url = "http://" + httpUtil.getServerPath() + REMOTE_IMG_URL +
			"?id=" + img_id + "&w=" + wParam + "&h=" + hParam;

		if( HuashuoConfigure.DEBUG )
		{
			MyLog.d(tag,"url:" + url );
		}

		Bitmap tmpBm = null;
		
		// A null or `0` id skips the network and uses the default image.
		if( img_id != null && !img_id.equals("0") )
		{
			synchronized( remoteLoadLock )
			{
				tmpBm = httpImg.getRemoteBitmap(url);
			}
		}else
		{
			tmpBm = DEFAULT_IMG;
		}

		// 没取到，就读取默认图片
		if( tmpBm == null )
		{
			tmpBm = DEFAULT_IMG;

			if( HuashuoConfigure.DEBUG )
			{
				MyLog.d(tag,"load img from mem shop-default.jpg!");
			}
		}else
		{
			if( HuashuoConfigure.DEBUG )
			{
				MyLog.d(tag,"save img from network into sd card!");
			}

			String path = fileIO.getSelnotiaPath( IMG_SAVE_PATH );
			
			// 拿到SD卡路径失败，就不保存图片了
			if( path == null )
			{
				if( HuashuoConfigure.DEBUG )
				{
					MyLog.d(tag,"sd card not mount,and not save the img to sd card!");
				}
			}else
			{
				String saveFileName = 
					fileIO.getSelnotiaPath( IMG_SAVE_PATH ) + "/" + img_id + ENDFIX;
				try
				{
					FileOutputStream out = new FileOutputStream(new File( saveFileName ));
					// Writes PNG at quality 100 into the `.bgm` file that `getImgUri` and the disk
					// lookup later read.
					boolean bFlag = tmpBm.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					
					// 如果保存失败，就删除空文件，不然占空间啊！
					if( !bFlag )
					{
						FileIO.delEmptyFile( saveFileName );
					}
				}catch( Throwable ex )
				{
					if( HuashuoConfigure.DEBUG )
					{
						MyLog.d(tag, "" 
								+ ( ex != null ? ex.getLocalizedMessage() : "null" )
								);
					}
					FileIO.delEmptyFile( saveFileName );
				}
			}
			
			// Cached under `img_id:`, so the next `getBitmapFromImgidNotCut` for this id returns
			// it without touching disk.
			SoftReference<Bitmap> tmpRef = putRefCache("img_id:" + img_id, tmpBm);
				
			tmpBm = ( tmpRef != null ? tmpRef.get() : tmpBm );
		}
		
		return( tmpBm );
	}

	// 仅仅读取sdk缓存或者网络，不做任何图形效果
	public synchronized Bitmap getBitmapFromImgidNotCut(
		String img_id, SelnotiaLoadImageCallback callback )
	{
		// Non-numeric and `0` ids return the default image before any cache or disk access.
		if( !MyFormat.isNumber(img_id) || img_id.equals("0") )
		{
			return DEFAULT_IMG;
		}
		
		if( img_id == null || !MyFormat.isNumber(img_id) )
		{
			img_id = "0";
		}

		Bitmap cacheImg = getRefCacheImg("img_id:" + img_id );
		if( cacheImg != null )
		{
			return( cacheImg );
		}
		
		// Looks for `<id>.bgm` in the image directory; null means the file is absent or storage is
		// unavailable.
		File imgFile = FileIO.getInstance(context).
			getSelnotiaImgFromSdk(IMG_SAVE_PATH, img_id, ENDFIX_NODOT );
		
		Bitmap tmpBm = null;
		
		try
		{
			if( imgFile != null )
			{
				if( HuashuoConfigure.DEBUG )
				{
					MyLog.d(tag, "load img from sd card");
				}

				cacheImg = decodeImageFile( imgFile );
			}
			else
			{
		        if( HuashuoConfigure.DEBUG )
                {
		            MyLog.d(tag, "1-- bNotLoadFromNetWork:" + bNotLoadFromNetWork);
                }

                // 读取是否允许从网络下载图片
				getDownImgFlag();
		        if( bNotLoadFromNetWork &&
		        	!bTempIngoreSetting )
		        {
		        	
		        }
				else if ( !bTmpNotLoadNetworkImg )
				{
					if( HuashuoConfigure.DEBUG )
					{
						MyLog.d(tag, "load img from network!");
					}

                    new GetImgFromNetworkThread( img_id, callback ).start();
				}
				// The default image is returned straight away whether or not a download started;
				// the real image arrives later through the callback.
				cacheImg = DEFAULT_IMG;
			}
		}catch( Throwable ex )
		{
			if( HuashuoConfigure.DEBUG )
			{
				MyLog.d(tag, "" + ex.getLocalizedMessage());
			}
			cacheImg = tmpBm;
		}

		return( cacheImg );
	}

	/**
	 * Resizes to `IMG_SHOW_WIDTH` x `IMG_SHOW_HEIGHT`, rounds the corners by `IMG_ROUND_PIX`, and
	 * caches the result under `round_img:`. When the image is missing, the default image is what
	 * gets rounded and cached.
	 */
	public synchronized Bitmap getBitmapFromImgid( String img_id )
	{
		Bitmap cacheImg = getRefCacheImg("round_img:" + img_id);
		if( cacheImg != null )
		{
			return( cacheImg );
		}
		
		Bitmap tmpBm = getBitmapFromImgidNotCut( img_id, null );
		if( tmpBm == null )
		{
			return( null );
		}

		tmpBm = ImageTools.createBitmapBySize
			( tmpBm, IMG_SHOW_WIDTH, IMG_SHOW_HEIGHT );
		tmpBm = ImageTools.toRoundCorner(tmpBm, IMG_ROUND_PIX);

		putRefCache("round_img:" + img_id, tmpBm);
		
		cacheImg = tmpBm;
		return(cacheImg);
	}

	/**
	 * Unlike the single-argument overload, this one returns the default image for a null or
	 * recycled result. When `IMG_ROUND_PIX` is 0 it skips resizing, rounding and caching, so the
	 * source bitmap is returned as is. A rounded placeholder cached here is what
	 * `GetImgFromNetworkThread` later replaces.
	 */
	public synchronized Bitmap getBitmapFromImgid(
		String img_id, SelnotiaLoadImageCallback callback )
	{
		Bitmap cacheImg = getRefCacheImg("round_img:" + img_id);
		if( cacheImg != null )
		{
			return( cacheImg );
		}
		
		Bitmap tmpBm = getBitmapFromImgidNotCut( img_id, callback );

		if( tmpBm == null || tmpBm.isRecycled()  )
		{
			return( DEFAULT_IMG );
		}

		if( IMG_ROUND_PIX != 0 )
		{
			tmpBm = ImageTools.createBitmapBySize
				( tmpBm, IMG_SHOW_WIDTH, IMG_SHOW_HEIGHT );
			tmpBm = ImageTools.toRoundCorner(tmpBm, IMG_ROUND_PIX);
			
			putRefCache("round_img:" + img_id, tmpBm);
		}

		cacheImg = tmpBm;
		return(cacheImg);
	}

	/**
	 * Runs on the Handler's thread and hands the callback the downloaded bitmap, which may be null
	 * or the default image on failure.
	 */
	class mUpdateDownImgsResults implements Runnable
	{
        SelnotiaLoadImageCallback callback = null;
		Bitmap bm = null;

		public mUpdateDownImgsResults( final SelnotiaLoadImageCallback callback, Bitmap bmp )
		{
		    this.callback = callback;
			bm = bmp;
		}
		
		public void run()
		{
		    if( callback != null )
            {
		        callback.loadedImage( bm );
            }
		}
	}
	
    /**
     * Runs `getRemoteBitmap` off the caller's thread; only `putRefCache` and `getRefCacheImg` take
     * the instance monitor, so callers are not held up during the download.
     */
    class GetImgFromNetworkThread extends Thread
    {
    	SelnotiaLoadImageCallback callback = null;
    	String img_id = null;
    	
    	public GetImgFromNetworkThread( String imgid )
    	{
    		img_id = imgid;
    	}
    	
    	public GetImgFromNetworkThread( String imgid, SelnotiaLoadImageCallback callback )
    	{
    		img_id = imgid;
    		this.callback = callback;
    	}

        public void run()
        {
        	if( HuashuoConfigure.DEBUG )
			{
				MyLog.d(tag, "GetImgFromNetworkThread start,and load img-id:" + img_id );
			}

        	Bitmap bm = getRemoteBitmap( img_id );
        	
        	String s = bm == null ? "failed" : "success";
			
			if( bm != null && bm != DEFAULT_IMG )
			{
				// 先放到基本缓存，再放到圆角缓存
				SoftReference<Bitmap> ref = putRefCache("img_id:" + img_id, bm);

				// Rebuilds the rounded copy only when a `round_img:` entry is still cached for
				// this id, i.e. a placeholder from `getBitmapFromImgid`. If rounding returns null,
				// the unrounded bitmap is cached under that key instead.
				if( ref != null &&
					getRefCacheImg("round_img:" + img_id) != null )
				{
					if( HuashuoConfigure.DEBUG )
					{
						MyLog.d(tag, "remote img need round cut:" + img_id );
					}
					Bitmap tmp = ImageTools.createBitmapBySize
							( bm, IMG_SHOW_WIDTH, IMG_SHOW_HEIGHT );
					tmp = ImageTools.toRoundCorner(tmp, IMG_ROUND_PIX);
					
					if( tmp != null )
					{
						bm = tmp;
					}
					
					putRefCache("round_img:" + img_id, bm);
				}
			}
			else synchronized( ImageNetUtils.this )
			{
				// The rounded placeholder goes too, so a later request fetches the image again.
				imageCache.remove("round_img:" + img_id);
			}

        	// Every attempt, success or failure, posts one result so the callback always fires
        	// once per started download.
        	updateDownImgUiHandler.post( new mUpdateDownImgsResults( callback, bm ) );
        	
			if( HuashuoConfigure.DEBUG )
			{
				MyLog.d(tag, "GetImgFromNetworkThread start,and load img-id:" + img_id + " ret:" + s );
			}
		}
    }
    
    /**
     * Created with no Looper argument during construction, so it posts to the constructing
     * thread's Looper. Instances must therefore be built on a thread that has one, such as the UI
     * thread.
     */
    final Handler updateDownImgUiHandler = new Handler();

	/**
	 * Pairs a `BackTask` with an `ImgBackTaskInfo`; `run` and `end` are passed unchanged to the
	 * `BackTask` constructor.
	 */
	class ImgBackTask extends BackTask
	{
		ImgBackTaskInfo info = null;
		public ImgBackTask(ImgBackTaskInfo info,
				Runnable run, Runnable end)
		{
			super(run, end);
			this.info = info;
		}
	}
	
	/**
	 * Holds a single bitmap for an `ImgBackTask`; it starts as null.
	 */
	class ImgBackTaskInfo
	{
		protected Bitmap bmp = null;
	}
}
