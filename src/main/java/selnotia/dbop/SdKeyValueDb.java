package selnotia.dbop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import selnotia.util.FileIO;
import selnotia.util.MyLog;

/**
 * A key/value cache of server replies (boards, posts, circles, lists) in a database of its own,
 * on the SD card when one is mounted so the large JSON texts stay off the phone's memory.
 */
public class SdKeyValueDb extends SQLiteOpenHelper {

	public static String tag = "SdKeyValueDb-TAG";
	static final String DB_NAME = "sd_key_value.db";
	static final int DB_VERSION = 1;

	Context context;

	public SdKeyValueDb(Context context) {
		super(context, dbName(context), null, DB_VERSION);
		this.context = context;
	}

	static String dbName(Context context) {
		String dir = FileIO.getSelnotiaPath(context, "db");
		return dir != null ? dir + "/" + DB_NAME : DB_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS [key_value] ([key_name] TEXT PRIMARY KEY, [info_value] TEXT, [json_info] TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	public Context getContext() {
		return context;
	}

	/** The value saved under key, null when none. */
	public synchronized String queryOnlyValue(String key) {
		if (key == null || key.length() == 0) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().rawQuery("select info_value from key_value where key_name=?", new String[] { key });
			return cursor.moveToNext() ? cursor.getString(0) : null;
		} catch (Exception e) {
			MyLog.e(tag, "" + e.getMessage());
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** Saves value under key, replacing what was there. */
	public synchronized boolean forceSaveKeyValue(String key, String value, String json_info) {
		if (key == null || key.length() == 0 || value == null) {
			return false;
		}
		try {
			ContentValues cv = new ContentValues();
			cv.put("key_name", key);
			cv.put("info_value", value);
			cv.put("json_info", json_info == null ? "" : json_info);
			return getWritableDatabase().replace("key_value", null, cv) != -1;
		} catch (Exception e) {
			MyLog.e(tag, "" + e.getMessage());
			return false;
		}
	}
}
