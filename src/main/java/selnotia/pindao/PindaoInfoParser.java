/*
 * Describes channels as PindaoInfo entries and turns them into JSON objects and launch Intents.
 * The constructor reads three resource arrays and maps each function id to a drawable in
 * commFuncImgIds by position, so the title and id arrays must stay parallel for the title and id
 * lookups. Built-in functions use kind COMM_FUNC and recommended bbs channels use HUASHUO_PD. Two
 * configuration booleans decide whether two particular initial titles appear. The static helpers
 * re-read the resources so they work without constructing a parser.
 */
package selnotia.pindao;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.HuashuoMainPageActivity;
import selnotia.seldefen.R;
import selnotia.lbbs.DGCLbbsMainActivity;
import selnotia.lbbs.LbbsFriendsPostsActivity;
import selnotia.lbbs.LbbsLastPostsActivity;
import selnotia.lbbs.LbsBbsActivity;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PindaoInfoParser{
	public String tag="PindaoInfoParser-TAG";
	Context context=null;
	
	/**
	 * Paired by position with the id resource array, so that array and the title array must have
	 * no more than these five entries.
	 */
	protected int[] commFuncImgIds={R.drawable.chanel_picture_nearby,R.drawable.chanel_picture_friends,R.drawable.chanel_picture_life,R.drawable.chanel_picture_nearby,R.drawable.chanel_picture_new};
	protected String[] commFuncTitles=null;
	protected String[] initTitls=null;
	protected int commFuncIds[] =null;
	protected HashMap<Integer,Integer> commFuncsImgMap=new HashMap<Integer,Integer>();

	String ibg_udid=null;
	SelnotiaDb db_handler=null;

	public static final String COMM_FUNC="comm_fuc";
	public static final String HUASHUO_PD="huashuo_pd";
	public static final String LIFE_PD="life_pd";
	
	public PindaoInfoParser(Context text){
		context=text;
		

		db_handler=new SelnotiaDb(context);
		ibg_udid=db_handler.queryOnlyValue("ibg_udid");
		initCommImgMap();
	}

	void initCommImgMap(){
		commFuncTitles=context.getResources().getStringArray(R.array.pindao_comm_func_strs);
		commFuncIds=context.getResources().getIntArray(R.array.pindao_comm_func_ids);
		initTitls=context.getResources().getStringArray(R.array.pindao_init_titles);

		// Example: with ids {0,1,2,3,4}, id 2 maps to the third drawable listed above.
		for(int i=0;i<commFuncTitles.length;++i){
			commFuncsImgMap.put(commFuncIds[i],commFuncImgIds[i]);
		}
	}
	
	/**
	 * Linear search returning the id at the first matching title position, or -1 for a null or
	 * unknown title.
	 */
	public int getIdFromTitle(String title){
		if(title!=null){
			for(int i=0;i<commFuncTitles.length;++i){
				if(title.equals(commFuncTitles[i]))
					return commFuncIds[i];
			}
			return -1;
		}
		else
			return -1;
	}

	public Drawable getCommFuncDrawable(String infoId){
		// A non-numeric id falls back to 0 and gets id 0's drawable if one is mapped; an unmapped
		// id yields null.
		infoId=(MyFormat.isNumber(infoId)?infoId:"0");
		Integer id=commFuncsImgMap.get(Integer.parseInt(infoId));
		
		return (null==id)?null:context.getResources().getDrawable(id);
	}
	
	public void parse(PindaoInfo info){
		if(info.kind.equals(COMM_FUNC)){
			info.img_id=""+commFuncsImgMap.get(info.title);
			info.img=getCommFuncDrawable(info.id);
		}
		else if(info.kind.equals(HUASHUO_PD)){
			
		}
		else if(info.kind.equals(LIFE_PD)){
			
		}
	}
	
	public boolean needLoadNetInfo(PindaoInfo info){
			return (!info.kind.equals(COMM_FUNC));
	}

	public static JSONObject parsePindaoInfo(PindaoInfo info){
		// When param is present, the entry's own JSON object is modified, and any existing id,
		// kind, title and img_id values in it are overwritten.
		JSONObject json=info.param;
		if(info.param==null)
			json=new JSONObject();
		try{
			json.put("id", info.id);
			json.put("kind", info.kind);
			json.put("title", info.title);
			json.put("img_id", info.img_id);
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return json;
	}

	private ArrayList<PindaoInfo> getCommFuncsList(){
		ArrayList<PindaoInfo> list=new ArrayList<PindaoInfo>();
		
		for(int i=0;i<commFuncTitles.length;++i){
			PindaoInfo info=new PindaoInfo();
			info.id=""+commFuncIds[i];
			info.img_id="0";
			info.kind=PindaoInfoParser.COMM_FUNC;
			info.title=commFuncTitles[i];
			info.img=context.getResources().getDrawable(commFuncsImgMap.get(commFuncIds[i]));
			list.add(info);
		}
		
		return list;
	}
	
	public int getTitleId(String title){
		if(title!=null){
			for(int i=0;i<commFuncTitles.length;++i){
				if(title.equals(commFuncTitles[i]))
					return commFuncIds[i];
			}
			return -1;
		}
		else
			return -1;
	}
	
	/**
	 * Maps each initial title to its id string and reports whether id matches one whose title also
	 * passes isCommFuncTitleOk. Example: if initial title T has id 1 and T is allowed, "1" gives
	 * true. An initial title missing from the function titles maps to null and never matches.
	 */
	public static boolean isInitTitleIds(Context context,String id){
		if(id==null) return false;
		if(context==null) return false;

		String[] initTitls=context.getResources().getStringArray(R.array.pindao_init_titles);
		HashMap<String,String> commFuncsMap=new HashMap<String,String>();

		String[] commFuncTitles=context.getResources().getStringArray(R.array.pindao_comm_func_strs);
		int[] commFuncIds=context.getResources().getIntArray(R.array.pindao_comm_func_ids);

		for(int i=0;i<commFuncTitles.length;++i){
			commFuncsMap.put(commFuncTitles[i],""+commFuncIds[i]);
		}

		//string => id
		String[] initIds=new String[initTitls.length];
		for(int i=0;i<initTitls.length;++i){
			initIds[i]=commFuncsMap.get(initTitls[i]);
		}

		for(int i=0;i<initIds.length;++i){
			if(id.equals(initIds[i]) && isCommFuncTitleOk(context,initTitls[i])){
				return true;
			}
		}

		return false;
	}

	public static boolean isCommFuncTitleOk(Context context,String title){
		if(title==null) return false;
		if(context==null) return false;

		// When one of these flags is false, the matching title is hidden; any other title is
		// always allowed.
		boolean showSquare=context.getResources().getBoolean(R.bool.pindao_init_square);
		boolean showLifePd=context.getResources().getBoolean(R.bool.pindao_init_lifepd);

		if(title.equals("话说广场") && (!showSquare))
			return false;

		if(title.equals("生活频道") && (!showLifePd))
			return false;
		return true;
	}

	public ArrayList<PindaoInfo> getInitTitleList(){
		ArrayList<PindaoInfo> list=new ArrayList<PindaoInfo>();

		// Order follows the initial-title resource; a title with no function id gets id "-1" and a
		// null drawable.
		for(int i=0;i<initTitls.length;++i){
			if(isCommFuncTitleOk(context,initTitls[i])){
				PindaoInfo info=new PindaoInfo();
				info.id=""+getTitleId(initTitls[i]);
				info.img_id="0";
				info.kind=PindaoInfoParser.COMM_FUNC;
				info.title=initTitls[i];

				Integer imgId=commFuncsImgMap.get(getTitleId(initTitls[i]));
				info.img=((imgId!=null)?context.getResources().getDrawable(imgId):null);
				list.add(info);
			}

		}

		return list;
	}
	
	public JSONObject parsePindaoList(String ibg_udid,ArrayList<PindaoInfo> list){
		JSONObject json=null;
		
		// Returns null for a null or empty list, not an object with an empty array.
		if(null!=list && list.size()>0){
			json=new JSONObject();
			try {
				json.put("ibg_udid", ibg_udid);
				JSONArray jarr=new JSONArray();
				for(int i=0;i<list.size();++i){
					jarr.put(parsePindaoInfo(list.get(i)));
				}
				json.put("list",jarr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return json;
	}

	public static boolean isHuashuoPd(String kind){
		return ((kind==null)?false:(kind.equals(PindaoInfoParser.HUASHUO_PD)));
	}
	
	public static boolean isLifePd(String kind){
		return ((kind==null)?false:(kind.equals(PindaoInfoParser.LIFE_PD)));
	}

	public static boolean isCommFuncPd(String kind){
		return (kind==null)?false:(kind.equals(PindaoInfoParser.COMM_FUNC));
	}

	public static boolean isCommFuncId(Context c,String id){
		// Non-numeric strings return false before parseInt, so it cannot throw.
		if(null==id || !MyFormat.isNumber(id)) return false;

		if(c==null) return false;

		int[] commFuncIds=c.getResources().getIntArray(R.array.pindao_comm_func_ids);
		int val=Integer.parseInt(id);
		for(int i=0;i<commFuncIds.length;++i){
			if(commFuncIds[i]==val){
				return true;
			}
		}
		return false;
	}

	public Intent getPindaoInfoIntent(PindaoInfo info){
		if(info==null) return null;
		if(info.kind==null) return null;

		Intent i=null;
		String kind=info.kind;

		if(kind.equals(PindaoInfoParser.COMM_FUNC)){
			i=getCommFuncIntent(info);
		}
		else if(kind.equals(PindaoInfoParser.HUASHUO_PD)){
			i=new Intent(context,DGCLbbsMainActivity.class);
			JSONObject param=info.param;
			i.putExtra("kind_id", info.id);
			i.putExtra("kind",info.title);
			// Both extras are in one try block, so a null param or a missing "desc" also skips
			// img_id, and the Intent is still returned.
			try{
				i.putExtra("desc",info.param.getString("desc"));
				i.putExtra("img_id",info.param.getString("img_id"));
			}catch(Exception x){}
			i.putExtra("user_num", 0);
			i.putExtra("label", 0);
		}
		else if(kind.equals(PindaoInfoParser.LIFE_PD)){
		}
		else{
			MyLog.d(tag,"unexits kind:"+kind);
		}

		return i;
	}

	public Intent getCommFuncIntent(PindaoInfo info){
		Intent intent=null;

		if(info==null || info.title==null) 
			return null;

		intent=new Intent();
		// The numeric id is the index into this array, so the class order must match the function
		// ids. Example: id "2" opens LbbsFriendsPostsActivity, while "-1", "5" or a non-number
		// returns null.
		Class[] classes=new Class[]{
				LbsBbsActivity.class,
				LbbsLastPostsActivity.class,
				LbbsFriendsPostsActivity.class,
				PindaoJiaLifeFuncActivity.class
				,HuashuoMainPageActivity.class
		};
		int id=(MyFormat.isNumber(info.id)?Integer.parseInt(info.id):-1);
		
		if(id<0 || id>=classes.length)
			return null;

		Class c=classes[id];
		intent.setClass(context,c);
		intent.putExtra("user_start", true);
		
		if(intent.getClass()==null)
			intent=null;
			
		return intent;
	}
}
