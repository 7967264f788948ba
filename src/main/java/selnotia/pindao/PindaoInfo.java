/*
 * Holds one channel's id, kind, title, icon id and drawable, plus the full JSON in param. The
 * constructors fill it from nothing, a title, an id and kind, or a JSON object.
 */
package selnotia.pindao;

import android.graphics.drawable.Drawable;

import selnotia.img.CommCutImgUtil;
import selnotia.img.MyBitmapDrawable;

import org.json.JSONObject;

public class PindaoInfo {

	public String id = null;
	public String kind = null;
	public String title = null;
	public String img_id = null;
	public Drawable img = null;
	public boolean isDraging = false;
	
	public int feeds_num;
	
	public JSONObject param = null;
	public int news_num = 0;
	
	public PindaoInfo(){}
	
	public PindaoInfo(String t){
		title = t;
	}
	
	public PindaoInfo(String id,String kind){
		this.id = id;
		this.kind = kind;
	}
	
	/**
	 * Reads the four string fields in order. A JSON error stops at the failing key, leaves that
	 * field and later ones null, and skips the drawable. getCommBmp is called without a callback.
	 */
	public PindaoInfo(CommCutImgUtil imgUtil, JSONObject json){
		
		if(json != null){
			
			this.param = json;
			
			try {
				this.id = this.param.getString("id");
				this.kind = this.param.getString("kind");
				this.title = this.param.getString("title");
				this.img_id = this.param.getString("img_id");
				
				Drawable drawable = new MyBitmapDrawable(imgUtil.getCommBmp(this.img_id,null));
				this.img = drawable;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
/**
 * Does the same field extraction but builds no drawable, so img stays null.
 */
public PindaoInfo(CommCutImgUtil imgUtil, JSONObject json, boolean bLoadImg){
		
		if(json != null){
			
			this.param = json;
			
			try {
				this.id = this.param.getString("id");
				this.kind = this.param.getString("kind");
				this.title = this.param.getString("title");
				this.img_id = this.param.getString("img_id");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
}
