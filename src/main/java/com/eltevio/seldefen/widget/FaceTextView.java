/*
 * Renders text that contains emoji markers such as [f012] and picture markers such as [img:37] as
 * HTML with inline images. setText keeps the raw string, turns the markers into img tags through
 * getInfo, and passes the HTML to Html.fromHtml with an image getter. The getter resolves bare
 * names to drawables in the app package. It fetches http sources on a background task and lays the
 * text out again once the bitmap arrives. The image server base address lives in a static field
 * that each constructor overwrites, so all instances and the static getInfo share the last value
 * read.
 */
package com.eltevio.seldefen.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.seldefen.app.common.BackTask;

import selnotia.seldefen.R;
import selnotia.widget.EmojiInputLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 *输出内容
 */
public class FaceTextView extends TextView {
	private Context context;
	private CharSequence text;
	public static double BIG_R = 1.8;// 默认放大倍数
	/**
	 * Base address of the image server, read by getInfo and isImageServerUrl. Because it is
	 * static, it is empty until some constructor has run.
	 */
	static String url = "";
	private Pattern mPattern;
	private String[] mEmojiStrs;
	public HashMap<String, Integer> mEmojiMap;
	
		public FaceTextView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			this.context = context;
			
			// Titles and EmojiInputLayout.emojiImgs are paired by index, so mEmojiStrs must be
			// loaded before getEmojiMap runs.
			mEmojiStrs=context.getResources().getStringArray(R.array.emoji_titles);
			mEmojiMap=getEmojiMap();
			
			mPattern = buildPattern();
			
			url = UrlApi.getUrl(context, R.string.comm_cut_img_url);
		}

		public FaceTextView(Context context) {
			super(context);
			this.context = context;
			
			mEmojiStrs=context.getResources().getStringArray(R.array.emoji_titles);
			mEmojiMap=getEmojiMap();
			
			mPattern = buildPattern();
			url = UrlApi.getUrl(context, R.string.comm_cut_img_url);
		}

		public FaceTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.context = context;
			mEmojiStrs=context.getResources().getStringArray(R.array.emoji_titles);
			mEmojiMap=getEmojiMap();
			
			mPattern = buildPattern();
			url = UrlApi.getUrl(context, R.string.comm_cut_img_url);
		}

		private Pattern buildPattern()
		{
			StringBuilder patternString = new StringBuilder(mEmojiStrs.length * 10);
			// Matches "[f" followed by three digits whose first digit is 0 or 1: [f012] and [f199]
			// match, [f200] does not.
			return Pattern.compile("\\[f[0-1][0-9][0-9]\\]");
		}

		private HashMap<String, Integer> getEmojiMap()
		{
			// Maps each emoji title to the drawable id at the same index in
			// EmojiInputLayout.emojiImgs. If there are more titles than ids, the extra indexes
			// throw, are caught, and those titles are left out, so the map can hold fewer entries
			// than there are titles.
			HashMap<String, Integer> emojiMap = new HashMap<String, Integer>(mEmojiStrs.length);
				for (int i = 0; i < mEmojiStrs.length; i++)
				{
					try {
						int emojgiId = EmojiInputLayout.emojiImgs[i];
						emojiMap.put(mEmojiStrs[i], emojgiId);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				return emojiMap;
		}
		@Override
		public CharSequence getText() {
		// Returns the raw text last passed to setText, with its markers, not the converted spanned
		// text. Before any text is set this returns an empty string.
		if(this.text==null)
		return "";
		return text;
		}

		@Override
		public void setText(CharSequence text, BufferType type) {
				this.text=text;
				String cs = text == null ? "" : text.toString();
				Log.e("cs", cs+"  "+getInfo(cs));
				// The converted string is parsed as HTML, so markup characters in the raw text
				// take effect as well.
				super.setText(Html.fromHtml(getInfo(cs),imageGetter, null), type);
		}

		
		Html.ImageGetter imageGetter = new Html.ImageGetter() {  
                 
		    @Override  
		    public Drawable getDrawable(String source) {  
		        Drawable drawable = null;  
		        // Only http sources go to the network. Any other source is treated as a drawable
		        // resource name. An http source that is not in the image server's "?id=" form gets
		        // no download, and null is returned.
		        if(source.startsWith("http://")){//网络图片  
		        	if(!isImageServerUrl(source)){
		        		return null;
		        	}
		            // Downloaded off the UI thread: an empty drawable is shown until the image arrives,
		            // then it takes the image and the text is laid out again.
		            final LevelListDrawable holder = new LevelListDrawable();
		            // A one-element array lets the background runnable hand the bitmap to the
		            // completion runnable.
		            final Bitmap[] bitmap = new Bitmap[1];
		            new BackTask(new Runnable() {
		                public void run() {
		                    bitmap[0] = getHttpBitmap(source);
		                }
		            }, new Runnable() {
		                public void run() {
		                    holder.addLevel(1, 1, new BitmapDrawable(bitmap[0]));
		                    holder.setLevel(1);
		                    // Bounds are set from the new bitmap's size; without them the image
		                    // span would draw at zero size.
		                    holder.setBounds(0, 0, holder.getIntrinsicWidth(), holder.getIntrinsicHeight());
		                    // Calling the superclass setText directly re-lays out the existing
		                    // spans without going through this class's setText, which would run
		                    // getInfo again and start new downloads.
		                    FaceTextView.super.setText(FaceTextView.super.getText(), BufferType.NORMAL);
		                }
		            }).execute();
		            drawable = holder;
		          
		        }  
		        else{//本地表情  
		           Resources res = getContext().getResources();    
		            // Looks up "package:drawable/name", so a source of "f012" produced by getInfo
		            // resolves to the drawable named f012. A result of 0 means there is no such
		            // resource.
		            int resId = res.getIdentifier(getContext().getPackageName()+":drawable/"+ source, null, null); 
		            if(resId == 0){
		            	return null;
		            }
		            drawable = getResources().getDrawable(resId); 
		            drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());  
		              
		        }  
		          
		        return drawable;  
		    }  
		};  

		
		private static boolean isImageServerUrl(String source){
			// True only for addresses that start with the base address followed by "?id=", as
			// getInfo builds them. It is always false while the base address is null or empty.
			return url != null && url.length() > 0 && source.startsWith(url + "?id=");
		}

		//将输入的文本中的表情和图片标记转换成html的img标签   
		public static String getInfo(String str){  
		    String regExp = "\\[f[0-1][0-9][0-9]\\]";
		    String regExp2 = "\\[img:[0-9]*\\]";
		    Pattern pattern = Pattern.compile(regExp);  
		    Matcher matcher = pattern.matcher(str);  
		    String info = str;    
		    long index = 0;  
		    Map<String,String> map = new LinkedHashMap<String, String>();  
		    Map<String,String> map2 = new LinkedHashMap<String, String>();  
		  
		    while(matcher.find()){    
		        // replaceFirst with the same regex hits the leftmost marker still left in info,
		        // which is exactly the one the matcher just found in the original string. Example:
		        // "hi[f012][img:37]" becomes "hi[0][img:37]" with map {"[0]" to "f012"}.
		        info = info.replaceFirst(regExp,"["+String.valueOf(index++)+"]");        //把[f001]这种替换成[0]
		        map.put("["+(index-1)+"]",  
		        		matcher.group().replace("[","").replace("]",""));       
		    }  
		  System.out.println("info1:"+info);
		    index = 0;  
		    Pattern pattern2 = Pattern.compile(regExp2);  
		    Matcher matcher2 = pattern2.matcher(info);  
		    while(matcher2.find()){    
		        // Second pass over the result of the first. Continuing the example, info becomes
		        // "hi[0][i:0]" with map2 {"[i:0]" to "37"}. Note that "[img:]" with no digits also
		        // matches and yields an empty id.
		        info = info.replaceFirst(regExp2,"[i:"+String.valueOf(index++)+"]");  
		        map2.put("[i:"+(index-1)+"]",  
		        		matcher2.group().replace("[img:","").replace("]",""));    
		        System.out.println((index-1)+"  11111    "+matcher2.group()+"   "+map2.get("[img:"+(index-1)+"]"));
		    }

		System.out.println("info2:"+info);
		    // Each pass numbers its placeholders from 0 without gaps, so the loop stops at the
		    // first index that has neither kind. In the example, i=0 gives "hi<img src="f012"
		    // /><img src="base?id=37&w=120&h=120" />", and the loop ends at i=1.
		    for(int i=0;info.indexOf("["+i+"]")>=0||info.indexOf("[i:"+i+"]")>=0;i++){    //info.indexOf("["+i+"]")>=0判断是否存在 
		        if(info.indexOf("["+i+"]")>=0)
		            info = info.replace("["+i+"]","<img src=\""+map.get("["+i+"]")+"\" />");    
		        if(info.indexOf("[i:"+i+"]")>=0)
		            info = info.replace("[i:"+i+"]","<img src=\""+url+"?id="+map2.get("[i:"+i+"]")+"&w=120&h=120\" />");    
		    }   
		    return info;  
		}  
		  
		/**
		 * Blocking download with a 6 second connect timeout and no cache. Any exception returns
		 * null. It does network I/O, so it must run off the main thread, as the image getter
		 * arranges.
		 */
		public static Bitmap getHttpBitmap(String url) {  
		    Bitmap bitmap = null;  
		    try {  
		         URL myFileURL = new URL(url);  
		         HttpURLConnection conn = (HttpURLConnection)myFileURL.openConnection();  
		         conn.setConnectTimeout(6000);  
		         conn.setDoInput(true);  
		         conn.setUseCaches(false);  
		         InputStream inputStream = conn.getInputStream();  
		         bitmap = BitmapFactory.decodeStream(inputStream);  
		         inputStream.close();  
		    } catch (Exception e) {  
		       e.printStackTrace();  
		    }  
		    return bitmap;  
		}   


}
