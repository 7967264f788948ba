/*
 * Keeps the app's local SQLite data: it creates the tables on first open and on each version
 * change, and offers read and write helpers for key-value settings, notes, shop chat messages,
 * life service items, loading images and recommended channels. Settings keys named in isShared are
 * also written to, and read back from, the SharedPrefUtils singleton, so queryOnlyValue answers
 * them from there instead of from system_info. Most helpers open a database from this helper, run
 * one statement, copy rows into ResultMap or Vector, and close the cursor and database. Most
 * report failure as false, -1 or null instead of throwing. forceSaveKeyValue joins queryOnlyValue
 * with saveKeyValue or updateKeyValue to overwrite a key.
 */
package selnotia.dbop;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import selnotia.pindao.PindaoInfo;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ResultMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class SelnotiaDb extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "selnotia.shuiji.db";
	/**
	 * Raising this number makes the framework call onUpgrade. That only reruns createDbAndTables,
	 * and each table there is created "if not exists", so a table that already exists keeps its
	 * old columns.
	 */
	private static final int DATABASE_VERSION = 10;
	protected Context context = null;
	
	//用于标记日志的标签 
	public static String tag = "SelnotiaDb-TAG";
	/**
	 * Limit handed to MyFormat.getHeadStr by getTitleOnNoteContent when a note title is cut from
	 * its content.
	 */
	public static final int MAX_TITLE_LEN = 23;
	
	/**
	 * Only stores the context. The database file is opened later, when a get*Database call runs.
	 */
	public SelnotiaDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase newdb) {
		createDbAndTables(newdb);
	}

	public Context getContext(){
		return context;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase newdb, int oldVersion, int newVersion) {
		MyLog.d("dbg","update:"+oldVersion+" new:"+newVersion);
		
		// Nothing is dropped or altered here. Rows already saved survive the upgrade, and only
		// tables that are still missing get created.
		createDbAndTables(newdb);
	}
	
	public void createDbAndTables(SQLiteDatabase newdb){
		String sql = "CREATE TABLE if not exists [note_list] ("+
				"[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+ 
				" [title] VARCHAR(30) NOT NULL, "+  
				" [content] TEXT, "+  
				" [create_time] TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),"+
				"[edite_time] DATETIME, "+
				"[kind] VARCHAR(12),"+
				"[level] INTEGER default 0,"+
				"[json_info] TEXT,"+
				"[net_id] INTEGER , "+
				"[md5_value] VARCHAR(32),"+
				"[etc0] INTEGER default 0, "+
				"[etc1] VARCHAR(20));"+ 
				"CREATE INDEX [unique_title] ON [note_list] ([title]);"+
				"CREATE INDEX [ctime_index] ON [note_list] ([create_time]);"+
				"CREATE INDEX [net_id_index] ON [note_list] ([net_id]);";
		
		newdb.execSQL(sql);
		
		sql = "CREATE TABLE if not exists  [note_list] ("+
				"[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+ 
				" [title] VARCHAR(30) NOT NULL, "+  
				" [content] TEXT, "+  
				" [create_time] TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),"+
				"[edite_time] DATETIME, "+
				"[kind] VARCHAR(12),"+
				"[level] INTEGER default 0,"+
				"[json_info] TEXT,"+
				"[net_id] INTEGER , "+
				"[md5_value] VARCHAR(32),"+
				"[etc0] INTEGER default 0, "+
				"[etc1] VARCHAR(20));"+ 
				"CREATE INDEX [unique_title] ON [note_list] ([title]);"+
				"CREATE INDEX [ctime_index] ON [note_list] ([create_time]);"+
				"CREATE INDEX [net_id_index] ON [note_list] ([net_id]);";
		
		newdb.execSQL(sql);
		
		// key_name is the primary key, so a second plain insert of the same key fails.
		// forceSaveKeyValue checks for the key first for this reason.
		sql = "CREATE TABLE if not exists [system_info] ("+
				"[key_name] VARCHAR(20) NOT NULL PRIMARY KEY , "+ 
				" [info_value] VARCHAR(32) NOT NULL, "+  
				" [int_value] INTEGER, "+ 
				" [json_info] TEXT, "+
				"[etc0] INTEGER default 0, "+
				"[etc1] VARCHAR(10));"+
				"CREATE INDEX [unique_key_value] ON [note_list] ([key_name],[info_value]);";
		
		newdb.execSQL(sql);
		
		sql = "create table if not exists [plan_list]("+
				"[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+ 
				" [begin_time] TIMESTAMP not null, "+
				"[next_time]  TIMESTAMP not null,"+
				"[dup_style] INTEGER not null , "+
				"[alarm_style] INTEGER not null ,  "+
				" [content] TEXT not null,  "+
				"[create_time] TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),"+
				"[level] INTEGER default 0,"+
				"[json_info] TEXT,"+
				"[net_id] INTEGER );" +
				"CREATE INDEX [unique_next_time] ON [plan_list] ([next_time]);"+
				"CREATE INDEX [dup_style_index] ON [plan_list] ([dup_style]);"+
				"CREATE INDEX [net_id_index] ON [note_list] ([net_id]);";
		newdb.execSQL(sql);
		
		//商家聊天消息表
		sql ="CREATE TABLE if not exists [shop_im_msg] ("+
				"[msg_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
				"[shop_id] INTEGER NOT NULL , "+
				" [phone_uid] INTEGER NOT NULL, "+
				" [from] varchar(10),"+
				"[type] varchar(10),"+
				"[msg] TEXT,"+
				"[save_time] INTEGER,"+
				"[send_time] TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),"+
				"[json_info] TEXT, "+
				"[etc0] INTEGER default 0, "+
				"[etc1] VARCHAR(10));"+
				"CREATE INDEX [from_to_value] ON [shop_im_msg] ([shop_id],[phone_uid]);";
		// The column is named with the SQL keyword "from", so it is bracketed here, and later
		// queries quote it with backticks.
		newdb.execSQL(sql);
		
		// 生活服务类型的数据库
		sql = "CREATE TABLE if not exists [life_items]("+
				"[life_id] INTEGER NOT NULL PRIMARY KEY , "+ 
				"[sort_id]  INTEGER NOT NULL,"+
				"[life_name] varchar(20),"+
				"[keywords] varchar(60),"+
				"[img_id] INTEGER NOT NULL,"+
				"[img_name] varchar(60),"+
				"[mod_version] INTEGER NOT NULL,"+
				"[save_time] varchar(20),"+
				"[save_time_i] INTEGER NOT NULL,"+
				"[del] INTEGER NOT NULL)";
		// life_id has no autoincrement. Ids come from the caller, so isLiteItemExists decides
		// between saveLifeItem and updateLifeItem. del holds 1 or 0 and hides a row from
		// getLifeItemList without removing it.
		newdb.execSQL(sql);
				 //创建Loading表
			    sql = "CREATE TABLE if not exists tb_loading (" +"img_id  INT  auto_increment PRIMARY KEY,"
				 				+"img_name varchar( 150 ) NOT NULL,"
				 				+"img_addr varchar( 500 ) NOT NULL," 
				 				+"img_addr2  varchar( 500 ) NOT NULL"
				 				+");";
				// img_name has no unique constraint. saveSDCard can add the same name twice, and
				// getSDCardLoadingImage then returns whichever matching row the cursor yields
				// first.
				newdb.execSQL(sql);
			    //创建推荐频道数据
				sql = "CREATE TABLE if not exists tb_tjpindao (" +"tj_id INTEGER auto_increment PRIMARY KEY,"
						+"pd_id varchar(50),"
				 		+"pd_name varchar( 150 ),"
				 		+"pd_img varchar( 500 )"
				 		+");";
				// getPinDaoAll reads this table by column position 1 to 3, with tj_id at 0, so the
				// column order here must stay as it is. pd_id is not unique, so saveTJPindao
				// checks for the id before it inserts.
				newdb.execSQL(sql);
	}
	
	/**
	 * Login, session and position are kept in SharedPrefUtils, where the com.eltevio screens
	 * read and write them, so both sides see the same values; returns the value held there.
	 */
	String shared(String key, String value, boolean put) {
		// Each branch writes first, when put is true, then reads the store back, so the return is
		// what the store holds afterwards. When put is false the value is ignored. An unknown key
		// writes nothing and returns null.
		SharedPrefUtils sp = SharedPrefUtils.getInstance();
		if ("ibg_udid".equals(key)) {
			if (put) sp.putSUDID(value);
			return sp.getsUdid();
		} else if ("session_id".equals(key)) {
			if (put) sp.putSId(value);
			return sp.getsId();
		} else if ("safe_md5".equals(key)) {
			if (put) sp.putSafeMd5(value);
			return sp.getSafeMd5();
		} else if ("login_phone".equals(key)) {
			// the uid of whoever is logged in: there, logged in means a phone is kept
			if (put) sp.putPhoneNum(value == null ? null : queryOnlyValue("user-phone"));
			// The passed value matters only as null or not null. A non-null value stores the value
			// of system_info key "user-phone", which is not a shared key and so comes from the
			// table. The return is the udid, not the phone. Example:
			// saveKeyValue("login_phone","1",null) copies user-phone into the preferences, and a
			// later queryOnlyValue("login_phone") yields getsUdid().
			return sp.getPhoneNum() != null ? sp.getsUdid() : null;
		} else if ("gps_lng".equals(key)) {
			if (put) sp.putLongitude(value);
			return sp.getLongitude();
		} else if ("gps_lat".equals(key)) {
			if (put) sp.putLatitude(value);
			return sp.getLatitude();
		} else if ("loc_addr".equals(key)) {
			if (put) sp.putAddress(value);
			return sp.getAddress();
		}
		return null;
	}

	static boolean isShared(String key) {
		// String.matches must match the whole string, so "session_id2" is not shared. A null key
		// gives false.
		return key != null && key.matches("ibg_udid|session_id|safe_md5|login_phone|gps_lng|gps_lat|loc_addr");
	}

	public boolean saveKeyValue(String key, String value, String json_info){
		// The mirror runs before the checks below, so a null or empty value still reaches the
		// preferences even when the method then returns false. A shared key is also inserted into
		// the table.
		if (isShared(key)) shared(key, value, true);
		boolean bOk = false;
		SQLiteDatabase db = null;
		try{
			
			// Null or empty key or value returns false without touching the table.
			if( key == null || value ==null || key.length()==0 || value.length()==0 ){
				return bOk;
			}
			
			if( json_info ==null ) json_info = "";
			json_info = MyFormat.GetSqlInsertSafeString(json_info);
			
			String sql;
			// A plain insert. If the key already exists, the primary key violation is caught below
			// and the method returns false, so callers that want to overwrite use
			// forceSaveKeyValue.
			sql = "insert into system_info(key_name, "+
					"info_value,json_info) values("+
					"'"+MyFormat.GetSqlInsertSafeString(key)+"',"+
					"'"+MyFormat.GetSqlInsertSafeString(value)+"',"+
					"'"+(json_info ==null?"":json_info)+"' "+
					");";
			
			db = getWritableDatabase();
			db.execSQL(sql);
			if( db != null ){
				db.close();
				db=null;
			}
			
			bOk = true;
		}catch(Exception e){
			MyLog.e("error", e.getMessage()+"");
			if( db != null ){
				db.close();
				db=null;
			}
		}
		return bOk;
	}
	
	public void  deleteRecord(String key){
		// A shared key is cleared in the preferences by storing null. For login_phone this stores
		// a null phone. This method has no try block, so database errors reach the caller.
		if (isShared(key)) shared(key, null, true);
		String sql;
		sql = "delete from system_info where key_name = '"+MyFormat.GetSqlInsertSafeString(key)+"'";
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(sql);
		if( db != null ){
			db.close();
			db = null;
		}
	} 
	
	/**
	 * Reads system_info directly even for shared keys, unlike queryOnlyValue, so it returns the
	 * table copy. It reads columns by position, in the order key_name, info_value, int_value,
	 * json_info from the create statement. A missing key, an empty key or an error gives null.
	 */
	public ResultMap queryKeyValue(String key){
		ResultMap ans = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try{
			
			if( key == null || key.length()==0 ){
				return ans;
			}
			
			String sql;
			sql = "select * from system_info where key_name='"+MyFormat.GetSqlInsertSafeString(key)+"'";
			
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			if( cursor != null ){
				if( cursor.moveToNext() ){
					ans = new ResultMap();
					ans.put("key_name", cursor.getString(0));
					ans.put("info_value", cursor.getString(1));
					ans.put("int_value", cursor.getInt(2));
					ans.put("json_info", cursor.getString(3));
				}
			}
			
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			
			if( db != null ){
				db.close();
				db=null;
			}
		}catch(Exception e){
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			
			if( db != null ){
				db.close();
				db=null;
			}
			
			Log.e("error", e.getMessage()+"");
			ans = null;
		}
		
		return ans;
	}
	
	public  synchronized  String queryOnlyValue(String key){
		// Shared keys are answered only from the preferences, and the table is never read for
		// them.
		if (isShared(key)) return shared(key, null, false);
		String ans = null;
		Cursor cursor = null;
		try{
			if( key == null || key.length()==0 ){
				return ans;
			}
			
			String sql;
			sql = "select info_value from system_info where key_name='"+MyFormat.GetSqlInsertSafeString(key)+"'";
			
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			if( cursor != null ){
				if( cursor.moveToNext() ){
					ans = cursor.getString(0);
				}
			}
			
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			
			// db is declared inside the try block, so the catch path closes only the cursor.
			if( db != null ){
				db.close();
				db=null;
			}
		}catch(Exception e){
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			Log.e(tag, ""+(e!=null?e.getMessage():"null"));
		}
		return ans;
	}
	
	public  synchronized  boolean updateKeyValue(String key, String value, String json_info){
		// Mirrored before validation, as in saveKeyValue. The mirror can call queryOnlyValue for
		// login_phone, and that synchronized call re-enters the monitor this thread already holds,
		// which Java allows.
		if (isShared(key)) shared(key, value, true);
		boolean bOk = false;
		SQLiteDatabase db = null;
		try{
			if( key == null || value ==null || key.length()==0 || value.length()==0 ){
				MyLog.d("updateRecord","input error!");
				return bOk;
			}
			if( json_info ==null ) json_info = "";
			json_info = MyFormat.GetSqlInsertSafeString(json_info);
			
			key = MyFormat.GetSqlInsertSafeString(key);
			String sql;
			// An update that matches no row raises no exception, so the method returns true even
			// when the key was never saved.
			sql = "update system_info "+
					"set info_value='"+MyFormat.GetSqlInsertSafeString(value)+"', "+
					"json_info='"+(json_info ==null?"":json_info)+"'  where key_name='"+key+"';";
			
			db = getWritableDatabase();
			db.execSQL(sql);
			if( db != null ){
				db.close();
				db=null;
			}
			bOk = true;
		}catch(Exception e){
			MyLog.e("error", e.getMessage()+"");
			if( db != null ){
				db.close();
				db=null;
			}
		}
		return bOk;
	}
	
	public  synchronized  boolean forceSaveKeyValue(String key, String value, String json_info){
		// The choice follows queryOnlyValue. For shared keys that reads the preferences, not
		// system_info, so a key held only in the preferences takes the update path.
		String keyValue = queryOnlyValue(key);
		
		if( keyValue == null ){
			return saveKeyValue(key,value,json_info);
		}else{
			return updateKeyValue(key,value,json_info);
		}
	}
	
	
	/**
	 * Title and content must be non-null but may be empty. create_time takes its column default.
	 * Callers can derive the title with getTitleOnNoteContent.
	 */
	public boolean saveNoteRecord(String title, String content, String json_info){
		boolean bOk = false;
		SQLiteDatabase db = null;
		try{
			
			if( title == null || content ==null ){
				return bOk;
			}
			
			title = MyFormat.GetSqlInsertSafeString(title);
			content = MyFormat.GetSqlInsertSafeString(content);
			
			if( json_info ==null ) json_info = "";
			json_info = MyFormat.GetSqlInsertSafeString(json_info);
			
			String sql;
			sql = "insert into note_list(title, "+
					"content, json_info) values("+
					"'"+title+"',"+
					"'"+content+"',"+
					"'"+json_info+"' "+
					");";
			
			db = getWritableDatabase();
			db.execSQL(sql);
			if( db != null ){
				db.close();
				db=null;
			}
			
			bOk = true;
		}catch(Exception e){
			MyLog.d("error", e.getMessage()+"");
			if( db != null ){
				db.close();
				db=null;
			}
		}
		return bOk;
	}
	
	/**
	 * This overload takes an int and deletes a note row by id, while the String overload deletes a
	 * settings key. An id with no row changes nothing. Errors are not caught.
	 */
	public  synchronized  void  deleteRecord(int id){
		String sql;
		sql = "delete from note_list where id = "+id;
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(sql);
		if( db != null ){
			db.close();
			db = null;
		}
	} 
	
	public Vector<ResultMap> getNoteList(int iBegin, int iNum){
		// iBegin,本列表的起始位置
		// iNum，一次取多少条纪录
		Vector<ResultMap> ans = null;
		Cursor cursor = null;
		SQLiteDatabase db =  null;
		
		try{
			ans = new Vector<ResultMap>();
			
			String sql;
			// In SQLite, "limit a,b" means skip a rows and take b. Example: iBegin=20, iNum=10
			// returns the 21st to 30th notes, newest first.
			sql = "select * from note_list order by create_time desc "+
					" limit  "+iBegin+","+iNum;

			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		
			while( cursor!=null && cursor.moveToNext()){
				ResultMap m = new  ResultMap();
				// The first four columns are read by position and the later ones by name, so the
				// first four columns of note_list must keep their order.
				m.put("id", cursor.getInt(0));
				m.put("title", cursor.getString(1));
				m.put("content", cursor.getString(2));
				m.put("create_time", cursor.getString(3));
				m.put("level", cursor.getInt(cursor.getColumnIndex("level")));
				m.put("json_info", cursor.getString(cursor.getColumnIndex("json_info")));
				m.put("net_id", cursor.getInt(cursor.getColumnIndex("net_id")));
				m.put("md5_value", cursor.getString(cursor.getColumnIndex("md5_value")));
				ans.add(m);
			}
			
			// An empty page is reported as null, not as an empty Vector, so callers must check for
			// null.
			if( ans.size()==0 ){
				ans = null;
			}
			
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			
			if( db != null ){
				db.close();
				db=null;
			}
			
		}catch(Exception e){
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			
			if( db != null ){
				db.close();
				db=null;
			}
			
			Log.e("error", e.getMessage()+"");
			ans = null;
		}
		
		return ans;
	}
	
	/**
	 * Returns null when no row has this id or when the query fails.
	 */
	public ResultMap queryNoteRecord(int id){
		ResultMap ans = null;
		Cursor cursor = null;
		try{
			String sql;
			sql = "select * from note_list where id="+id;
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			if( cursor != null ){
				if( cursor.moveToNext() ){
					ans = new ResultMap();
					ans.put("id", cursor.getInt(0));
					ans.put("title", cursor.getString(1));
					ans.put("content", cursor.getString(2));
					ans.put("create_time", cursor.getString(3));
					ans.put("level", cursor.getInt(cursor.getColumnIndex("level")));
					ans.put("json_info", cursor.getString(cursor.getColumnIndex("json_info")));
					ans.put("net_id", cursor.getInt(cursor.getColumnIndex("net_id")));
					ans.put("md5_value", cursor.getString(cursor.getColumnIndex("md5_value")));
				}
			}
			
			cursor.close();
		}catch(Exception e){
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			Log.e("error", e.getMessage()+"");
			ans = null;
		}
		
		return ans;
	}
	
	public  boolean updateNoteRecord(int id, String title, String content, String json_info){
		boolean bOk = false;
		try{
			
			// Escaping runs before the null check. The check below then rejects empty title or
			// content and negative ids with false.
			title = MyFormat.GetSqlInsertSafeString(title);
			content = MyFormat.GetSqlInsertSafeString(content);
			
			if( json_info ==null ) json_info = "";
			json_info = MyFormat.GetSqlInsertSafeString(json_info);
			
			if( title ==null || content == null ||  title.length()==0 || content.length()==0 || id < 0 ){
				MyLog.d("updateRecord","input error!");
				return bOk;
			}
			
			String sql;
			sql = "update note_list "+
					"set title='"+title+"', content='"+content+"' "+
					",json_info='"+(json_info ==null?"":json_info)+"',"+
					"create_time=create_time,"+
					"edite_time= (datetime('now','localtime'))"+
					" where id="+id;
			
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(sql);
			
			bOk = true;
		}catch(Exception e){
				MyLog.d("updateRecord",e.getMessage());
		}
		return bOk;
	}
	
	/**
	 * Uses the text before the first newline. Only a newline at index above 0 cuts, so content
	 * that begins with a newline keeps its whole text. Example: "Shopping\nmilk" gives "Shopping",
	 * which MyFormat.getHeadStr then limits by MAX_TITLE_LEN.
	 */
	public static final String getTitleOnNoteContent(String content){
		//取前面一行的内容当title; 但总长度 不超过 MAX_TITLE_LEN 个字符
		if( content==null ) return null;
		
		String title = content;
		int iPos = title.indexOf("\n");
		
		if( iPos > 0 ){
			title = title.substring(0, iPos);
		}
		
		title = MyFormat.getHeadStr(title,MAX_TITLE_LEN);
		return title;
	}
	

	public  boolean saveMsg(String shop_id, String phone_uid,  String msg, String from, String type, String json_info){
		boolean bOk = false;
		SQLiteDatabase db = null;
		try{
			if( shop_id == null || phone_uid ==null || msg ==null ||
					msg.length()==0 ||from ==null ||from.length()==0){
				return bOk;
			}
			
			if( json_info ==null ) json_info = "";
			
			if( type == null ){
				type = "";
			}
			
			String sql;
			// save_time is stored as whole seconds: milliseconds divided by 1000.
			long nowTime = Calendar.getInstance().getTimeInMillis()/1000;
			// Values are bound as arguments, so no escaping is needed here, and msg_id comes from
			// the autoincrement.
			sql = "insert into shop_im_msg(shop_id,phone_uid,`from`,msg,type,json_info,save_time) values(?,?,?,?,?,?,?)";
			
			db = getWritableDatabase();
			db.execSQL(sql, new Object[] { shop_id, phone_uid, from, msg, type, json_info, nowTime });
			if( db != null ){
				db.close();
				db=null;
			}
			
			bOk = true;
		}catch(Exception e){
			MyLog.d("updateRecord",""+e.getLocalizedMessage());
			if( db != null ){
				db.close();
				db=null;
			}
		}
		return bOk;
	}
	
	public  boolean isMsgIdExists(String msgid){
		boolean bOk = false;
		
		// Only numeric ids get past this, because the id is joined into the SQL text unquoted.
		if( msgid==null ||!MyFormat.isNumber(msgid) ) return bOk;
		
		SQLiteDatabase db = null;
		try{
			String sql;
			sql = "select msg_id from shop_im_msg where msg_id="+msgid;
			db = getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, null);
			if( cursor != null ){
				if( cursor.moveToNext() ){
					bOk = true;
				}
			}
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			if( db != null ){
				db.close();
				db = null;
			}
		}catch(Exception e){
			MyLog.d("updateRecord",""+e.getMessage());
			if( db != null ){
				db.close();
				db=null;
			}
		}
		return bOk;
	}
	
	/**
	 * This overload stores a caller-given msg_id and a save_time string. A msg_id that already
	 * exists breaks the primary key and gives false, so callers can test with isMsgIdExists first.
	 */
	public  boolean saveMsg(String msg_id, String shop_id, String phone_uid,  String msg, String from, String type, String json_info, String save_time ){
		boolean bOk = false;
		SQLiteDatabase db = null;
		try{
			if( msg_id == null || shop_id == null || phone_uid ==null || msg ==null ||
					msg.length()==0 ||from ==null ||from.length()==0){
				return bOk;
			}
			
			if( json_info ==null ) json_info = "";
			
			if( type == null ){
				type = "";
			}
			
			String sql;
			sql = "insert into shop_im_msg(msg_id,shop_id,phone_uid,`from`,msg,type,json_info,save_time) values(?,?,?,?,?,?,?,?)";
			
			db = getWritableDatabase();
			db.execSQL(sql, new Object[] { msg_id, shop_id, phone_uid, from, msg, type, json_info, save_time });
			if( db != null ){
				db.close();
				db=null;
			}
			
			bOk = true;
		}catch(Exception e){
			MyLog.d("updateRecord",""+(e!=null?e.getMessage():"null"));
			if( db != null ){
				db.close();
				db=null;
			}
		}
		return bOk;
	}
	
	public int getMaxMsgid(String phone_uid){
		// 取给定 phone_uid 收到的商家消息中最大的 msg_id
		int ans = -1;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		
		if( !MyFormat.isNumber(phone_uid) ){
			return ans;
		}
		
		try{
			String sql;
			// Counts only rows whose sender is 'shop'. With no matching rows, max() still returns
			// one row holding NULL, so the result comes from getInt on that NULL and not from the
			// -1 default. -1 is returned only for a non-numeric uid or an error.
			sql = "select max(msg_id)  from shop_im_msg where phone_uid="+ phone_uid + " and `from`='shop'";
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			if( cursor != null ){
				if( cursor.moveToNext() ){
					ans = cursor.getInt(0);
				}
			}
			
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			
			if( db != null ){
				db.close();
				db=null;
			}
		}catch(Exception e){
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			Log.e("error", ""+e.getLocalizedMessage());
			if( db != null ){
				db.close();
				db=null;
			}
		}
		return ans;
	}
	
	public Vector<ResultMap> getMsgList(String shop_id, String phone_uid,  int iBegin, int iNum){
		// iBegin,本列表的起始位置
		// iNum，一次取多少条纪录
		Vector<ResultMap> ans = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		
		if( shop_id ==null || !MyFormat.isNumber(shop_id) ){
			return ans;
		}
		
		// Both ids are joined unquoted into the SQL, so both must pass isNumber.
		if( shop_id ==null || !MyFormat.isNumber(phone_uid) ){
			return ans;
		}
		
		try{
			ans = new Vector<ResultMap>();
			String sql;
			// The inner query takes the page newest first and the outer query puts it back in
			// ascending order for display. Example: ids 1 to 50, iBegin=0, iNum=10 selects ids 50
			// down to 41 and returns them as 41 to 50. msg_id is selected but not copied into the
			// maps.
			sql = "select `from`,msg,save_time,msg_id  from (select msg_id,`from`,msg,save_time from shop_im_msg where shop_id =" +shop_id+ " and phone_uid="+ phone_uid + " order by msg_id desc "+
					"limit " + iBegin +","+ iNum +") a order by msg_id asc";
			
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		
			while( cursor!=null && cursor.moveToNext()){
				ResultMap m = new  ResultMap();
				m.put("from", cursor.getString(0));
				m.put("msg", cursor.getString(1));
				m.put("save_time", cursor.getString(2));
				ans.add(m);
			}
			if( ans.size()==0 ){
				ans = null;
			}
			
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			
			if( db != null ){
				db.close();
				db=null;
			}
		}catch(Exception e){
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			Log.e("error", ""+e.getLocalizedMessage());
			if( db != null ){
				db.close();
				db=null;
			}
			ans = null;
		}
		
		return ans;
	}
	
	public Vector<ResultMap> getMoreMsgList(String shop_id, String phone_uid,   int minMsgId){
		// minMsgId,只取 msg_id 大于它的纪录
		Vector<ResultMap> ans = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		
		if( shop_id ==null || !MyFormat.isNumber(shop_id) ){
			return ans;
		}
		
		if( shop_id ==null || !MyFormat.isNumber(phone_uid) ){
			return ans;
		}
		
		try{
			ans = new Vector<ResultMap>();
			String sql;
			// Returns every message after minMsgId, in ascending order, with no limit.
			sql = "select `from`,msg,save_time,msg_id  from (select msg_id,`from`,msg,save_time from shop_im_msg where shop_id =" +shop_id+ " and phone_uid="+ phone_uid + " and msg_id>"+minMsgId+" order by msg_id desc ) a order by msg_id asc";
			
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		
			while( cursor!=null && cursor.moveToNext()){
				ResultMap m = new  ResultMap();
				m.put("from", cursor.getString(0));
				m.put("msg", cursor.getString(1));
				m.put("save_time", cursor.getString(2));
				ans.add(m);
			}
			if( ans.size()==0 ){
				ans = null;
			}
			
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			
			if( db != null ){
				db.close();
				db=null;
			}
		}catch(Exception e){
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			Log.e("error", ""+e.getLocalizedMessage());
			if( db != null ){
				db.close();
				db=null;
			}
			ans = null;
		}
		
		return ans;
	}
	
	// 查询 给定的 phone_uid 曾经交谈过的商家列表, 每个商家一条消息
	public Vector<ResultMap> getMsgShopList(String phone_uid,  int iBegin, int iNum){
		// iBegin,本列表的起始位置
		// iNum，一次取多少条纪录
		Vector<ResultMap> ans = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		
		if( phone_uid ==null || !MyFormat.isNumber(phone_uid) ){
			Log.e(tag, "getShopList  param input error!phone_uid:"+phone_uid);
			return ans;
		}
		
		try{
			ans = new Vector<ResultMap>();
			String sql;
			// Groups one row per shop_id. msg and save_time are bare columns, so SQLite chooses
			// which message in each group supplies them. Groups are then ordered by msg_id, newest
			// first, and paged with offset iBegin and count iNum.
			sql = "select * from (select shop_id, msg, save_time,msg_id from shop_im_msg where phone_uid =" + phone_uid + "   order by msg_id asc)a "+
						"group by shop_id "+
						"order by  msg_id desc limit " + iBegin +","+ iNum ;

			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		
			while( cursor!=null && cursor.moveToNext()){
				ResultMap m = new  ResultMap();
				m.put("shop_id", cursor.getString(0));
				m.put("msg", cursor.getString(1));
				m.put("save_time", cursor.getString(2));
				ans.add(m);
			}
			if( ans.size()==0 ){
				ans = null;
			}
			
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			
			// Here db.close() has no null check, unlike most other methods.
			db.close();
		}catch(Exception e){
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			Log.e("error", e.getMessage());
			db.close();
			ans = null;
		}
		
		return ans;
	}
	
	
	// 生活服务类型 的数据库
	public boolean isLiteItemExists(String life_id){
		boolean bOk = false;
		
		// A null or non-numeric life_id gives false before any query runs, because the id is
		// joined into the SQL unquoted.
		if( life_id==null ||!MyFormat.isNumber(life_id) ) return bOk;
		
		SQLiteDatabase db = null;
		try{
			String sql;
			sql = "select life_id from life_items where life_id="+life_id;
			db = getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, null);
			if( cursor != null ){
				if( cursor.moveToNext() ){
					bOk = true;
				}
			}
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			if( db != null ){
				db.close();
				db = null;
			}
		}catch(Exception e){
			MyLog.d(tag,""+(e!=null?e.getMessage():"null"));
			if( db != null ){
				db.close();
				db=null;
			}
		}
		return bOk;
	}
	
	public boolean saveLifeItem(String life_id,String sort_id,String life_name, String keywords,
					String img_id,String img_name,String version,String save_time,String save_time_i,boolean del ){
		boolean bOk = false;
		SQLiteDatabase db = null;
		
		// The four id and version strings must be numeric because they go into the SQL unquoted.
		// The text fields are escaped, and the two save_time values are bound as arguments.
		if( !MyFormat.isNumber(life_id) || !MyFormat.isNumber(sort_id)
			|| !MyFormat.isNumber(img_id) || !MyFormat.isNumber(version)  ){
				return bOk;
		}
		
		life_name = MyFormat.GetSqlInsertSafeString(life_name);
		keywords = MyFormat.GetSqlInsertSafeString(keywords);
		img_name = MyFormat.GetSqlInsertSafeString(img_name);
		
		try{
			String sql;
			sql = "insert into life_items(life_id,sort_id,life_name,keywords,img_id,img_name,mod_version,save_time,save_time_i,del) values("+
					life_id+","+sort_id+",'"+life_name+"','"+keywords+"',"+img_id+",'"+img_name+"',"+version+",?,?,"+(del?1:0)+");";
			db = getWritableDatabase();
			db.execSQL(sql, new Object[] { save_time, save_time_i });
			if( db != null ){
				db.close();
				db=null;
			}
			bOk = true;
		}catch(Exception e){
			MyLog.d("error", e.getMessage()+"");
			if( db != null ){
				db.close();
				db=null;
			}
		}
		return bOk;
	}

	
	public boolean updateLifeItem(String life_id,String sort_id,String life_name, String keywords,
				String img_id,String img_name,String version,String save_time,String save_time_i, boolean del ){
	
		boolean bOk = false;
		SQLiteDatabase db = null;
		
		if( !MyFormat.isNumber(life_id) || !MyFormat.isNumber(sort_id)
			|| !MyFormat.isNumber(img_id) || !MyFormat.isNumber(version)  ){
				return bOk;
		}
		
		life_name = MyFormat.GetSqlInsertSafeString(life_name);
		keywords = MyFormat.GetSqlInsertSafeString(keywords);
		img_name = MyFormat.GetSqlInsertSafeString(img_name);
		
		try{
			String sql;
			// Rewrites every column of the row matching life_id. An id with no row changes nothing
			// and still returns true.
			sql = "update life_items set sort_id="+sort_id+",life_name='"+life_name+"',keywords='"+keywords+"',img_id="+img_id+
					",img_name='"+img_name+"',mod_version="+version+",save_time=?,save_time_i=?,del="+(del?1:0)+" where life_id="+life_id;
			db = getWritableDatabase();
			db.execSQL(sql, new Object[] { save_time, save_time_i });
			if( db != null ){
				db.close();
				db=null;
			}
			bOk = true;
		}catch(Exception e){
			MyLog.d("error", e.getMessage()+"");
			if( db != null ){
				db.close();
				db=null;
			}
		}
		return bOk;
	}

	public Vector<ResultMap> getLifeItemList(){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		Vector<ResultMap> ans = null;
		
		try{
			ans = new Vector<ResultMap>();
			String sql;
			// Rows with del=1 are left out. group by life_name folds rows that share a name into
			// one. Rows are ordered by sort_id, then by life_id. img_id is read as a string.
			sql = "select life_name,keywords,img_id,img_name from life_items where del!=1 "+
					" group by life_name "+ 
					" order by sort_id asc,life_id asc";

			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		
			while( cursor!=null && cursor.moveToNext()){
				ResultMap m = new  ResultMap();
				m.put("life_name", cursor.getString(0));
				m.put("keywords", cursor.getString(1));
				m.put("img_id", cursor.getString(2));
				m.put("img_name", cursor.getString(3));
				ans.add(m);
			}
			if( ans.size()==0 ){
				ans = null;
			}
			
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			
			db.close();
		}catch(Exception e){
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			Log.e("error", ""+e.getLocalizedMessage());
			if( db != null ){
				db.close();
				db=null;
			}
			ans = null;
		}
		
		return ans;
	}
	
	public int getMaxLifeItemsVersion(){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int iMaxVer = -1;
		
		try{
			String sql;
			// Highest mod_version over all rows, deleted ones included. Errors give -1.
			sql = "select max(mod_version) from life_items ";
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			if( cursor != null ){
				if( cursor.moveToNext() ){
					iMaxVer = cursor.getInt(0);
				}
			}
			
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			
			if( db != null ){
				db.close();
				db=null;
			}
			
		}catch(Exception e){
			if( cursor != null ){
				cursor.close();
				cursor = null;
			}
			Log.e("error", ""+e.getLocalizedMessage());
			if( db != null ){
				db.close();
				db=null;
			}
		}
		return iMaxVer;
	}
	
	/**
	 * Removes the row outright, unlike the del flag set by saveLifeItem and updateLifeItem.
	 * Returns false only for a non-numeric id, and true even when no row matched.
	 */
	public boolean delLifeItem(String lifeId){
		
		if( !MyFormat.isNumber(lifeId) ){
			return false;
		}
		
		String sql;
		sql = "delete from life_items where life_id = "+lifeId;
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(sql);
		if( db != null ){
			db.close();
			db = null;
		}
		
		return true;
	}
		
		
		
	public String getSDCardLoadingImage(String img_name) {
		Cursor cursor = null;
		String ret = null;
		try {
			String sql;
			// Binding img_name avoids escaping. Returns img_addr2 of the first match, or null when
			// none matches or on error.
			sql = "select img_addr2 from tb_loading where img_name=?";
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery(sql, new String[] { img_name });

			if (cursor != null && cursor.moveToNext()) {
				ret = cursor.getString(0);
			}
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}

			if (db != null) {
				db.close();
				db = null;
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			Log.e(tag, ""
					+ (e != null ? e.getMessage() : "null"));
			ret = null;
		}
		return ret;
	}

	public boolean saveSDCard(String img_name,String imgAddr,String img_addr2) {
		// Starts as true and turns false only when the insert throws. Nothing checks for an
		// existing img_name first.
		boolean ok = true;
		SQLiteDatabase db = null;
		try {
			String sql = "insert into tb_loading(img_name,img_addr,img_addr2) values(?,?,?);";
			db = getWritableDatabase();
			db.execSQL(sql, new Object[] { img_name, imgAddr, img_addr2 });
			if (db != null) {
				db.close();
				db = null;
			}
		} catch (Exception e) {
			MyLog.e("error", "" + e.getMessage());
			if (db != null) {
				db.close();
				db = null;
			}
			ok = false;
		}
		return ok;
	}
	
	/**
	 * 从数据库中返回推荐频道数据
	 * @return
	 */
	public List<PindaoInfo> getPinDaoAll() {
		// An empty table gives an empty list, not null. There is no try block, so errors reach the
		// caller.
		List<PindaoInfo> pindaoInfos = new ArrayList<PindaoInfo>();
		String sql = "select * from tb_tjpindao;";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			PindaoInfo pindaoInfo = new PindaoInfo();
			pindaoInfo.id = cursor.getString(1);
			pindaoInfo.title= cursor.getString(2);
			pindaoInfo.img_id= cursor.getString(3);
			pindaoInfos.add(pindaoInfo);
		}
		if (cursor != null) { // 关闭游标
			cursor.close();
			cursor = null;
		}
		if (db != null) {
			db.close();
			db = null;
		}
		return pindaoInfos;
	}
	
	/**
	 * 把推荐频道信息保存到数据库中
	 * @param pindaoInfo
	 * @return
	 */
	public boolean saveTJPindao(PindaoInfo pindaoInfo) {
		boolean ok = true;
		// The lookup by pd_id keeps this table free of repeat channels when every insert goes
		// through here. When the channel already exists, nothing is written and the method still
		// returns true.
		PindaoInfo pi = getByPindaoID(pindaoInfo.id);

		if(pi != null){//用频道id判断 数据库中是否已有同一个频道
			Log.e("数据存在", pi.id+"  "+pi.title+"  "+pi.img_id );
		}else{
			SQLiteDatabase db = null;
			String sql = "insert into tb_tjpindao(pd_id,pd_name,pd_img) values(?,?,?)";
			try {
				db = getWritableDatabase();
				Log.e("保存推荐频道信息",sql);
				db.execSQL(sql, new Object[] { pindaoInfo.id, pindaoInfo.title, pindaoInfo.img_id });
				if (db != null) {
					db.close();
					db = null;
				}
			} catch (SQLException e) {
				MyLog.e("error", "" + e.getMessage());
				if (db != null) {
					db.close();
					db = null;
				}
				ok = false;
			}
		}
		return ok;
	}
	
	/**
	 * 根据频道id 查找推荐频道
	 * @param pdID
	 * @return
	 */
	public PindaoInfo getByPindaoID(String pdID){
		Cursor cursor = null;
		PindaoInfo pindaoInfo = null;
		SQLiteDatabase db = getWritableDatabase(); 
		// The id is bound as an argument, and columns are read by name, so this query does not
		// depend on column order. Returns the first match, or null when none matches or on error.
		String sql = "select pd_id,pd_name,pd_img from tb_tjpindao where pd_id=?";
		
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, new String[] { pdID });

			if (cursor != null && cursor.moveToNext()) {
				pindaoInfo = new PindaoInfo();
				pindaoInfo.id = cursor.getString(cursor.getColumnIndex("pd_id"));
				pindaoInfo.title = cursor.getString(cursor.getColumnIndex("pd_name"));
				pindaoInfo.img_id = cursor.getString(cursor.getColumnIndex("pd_img"));
			}
			
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}

			if (db != null) {
				db.close();
				db = null;
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			
			if (db != null) {
				db.close();
				db = null;
			}
			Log.e("error", "" + e.getMessage());
		}
		return pindaoInfo;
	}
	
	
}
