/*
 * Stores and reads plan rows through one table, turning each row into a ResultMap keyed by column
 * name. Writes report success as a boolean and log failures instead of throwing, except
 * deletePlanInfo. Times are compared as text, which works only because every time has the same
 * zero-padded "yyyy-MM-dd HH:mm" form, so text order equals time order. The '0' marker is excluded
 * from every time query.
 */
package selnotia.dbop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import selnotia.util.MyLog;
import selnotia.util.ResultMap;

/**
 * Plans and reminders in SelnotiaDb's plan_list table. A plan's next_time ("yyyy-MM-dd HH:mm", as TimeTool writes it)
 * is when it rings next; "0" once a plan that does not repeat has rung.
 */
public class Plan2Db extends SelnotiaDb {

	public static String tag = "Plan2Db-TAG";

	public Plan2Db(Context context) {
		super(context);
	}

	/**
	 * A new plan's next_time starts equal to beginTime, so it is first due at its begin time; null
	 * content or json_info is stored as an empty string.
	 */
	public synchronized boolean savePlanInfo(String beginTime, int dupStyle, int alarmStyle, String content, String json_info) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("begin_time", beginTime);
			cv.put("next_time", beginTime);
			cv.put("dup_style", dupStyle);
			cv.put("alarm_style", alarmStyle);
			cv.put("content", content == null ? "" : content);
			cv.put("json_info", json_info == null ? "" : json_info);
			// insert returns -1 on failure, so this is false then; any exception is logged and
			// also gives false.
			return getWritableDatabase().insert("plan_list", null, cv) != -1;
		} catch (Exception e) {
			MyLog.e(tag, "" + e.getMessage());
			return false;
		}
	}

	/** Changes a plan; its next time starts again from the new begin time. */
	public synchronized boolean updatePlanInfo(int id, String content, String json_info, String beginTime, int dupStyle, int alarmStyle) {
		ContentValues cv = new ContentValues();
		cv.put("content", content == null ? "" : content);
		cv.put("json_info", json_info == null ? "" : json_info);
		cv.put("begin_time", beginTime);
		cv.put("next_time", beginTime);
		cv.put("dup_style", dupStyle);
		cv.put("alarm_style", alarmStyle);
		// Gives false when no row has this id, since update counts changed rows.
		return update(id, cv);
	}

	public synchronized boolean updateNextTime(int id, String nextTime) {
		ContentValues cv = new ContentValues();
		cv.put("next_time", nextTime);
		return update(id, cv);
	}

	/**
	 * Not synchronized itself, but both callers are; true only when at least one row changed.
	 */
	boolean update(int id, ContentValues cv) {
		try {
			return getWritableDatabase().update("plan_list", cv, "id=?", new String[] { "" + id }) > 0;
		} catch (Exception e) {
			MyLog.e(tag, "" + e.getMessage());
			return false;
		}
	}

	/**
	 * No try here, so a database error reaches the caller, unlike the other writes.
	 */
	public synchronized void deletePlanInfo(int id) {
		getWritableDatabase().delete("plan_list", "id=?", new String[] { "" + id });
	}

	public ResultMap getInfoById(int id) {
		Vector<ResultMap> list = query("select * from plan_list where id=?", "" + id);
		// Null when no row has this id.
		return list.size() > 0 ? list.get(0) : null;
	}

	/** Plans ringing from begin to end, the earliest first. */
	public Vector<ResultMap> getPlanListBet(String begin, String end) {
		return query("select * from plan_list where next_time<>'0' and next_time>=? and next_time<=? order by next_time", begin, end);
	}

	/** Plans due by now that have not rung yet. */
	public Vector<ResultMap> getPlanListByTime(String now) {
		// Without next_time<>'0', plans that already rang would be due forever, because "0" sorts
		// before every time text.
		return query("select * from plan_list where next_time<>'0' and next_time<=? order by next_time", now);
	}

	/** The next time a plan rings after now, null when none is left. */
	public String getLastTime(String now) {
		// Strictly after now, so a plan due exactly at now is left to getPlanListByTime.
		Vector<ResultMap> list = query("select * from plan_list where next_time<>'0' and next_time>? order by next_time limit 1", now);
		return list.size() > 0 ? list.get(0).getString("next_time") : null;
	}

	/**
	 * Every query here selects all columns, and each row is copied into a ResultMap with the same
	 * eight keys. On an error, the rows read so far are returned, possibly none, so callers never
	 * get null; the cursor is closed in finally either way.
	 */
	synchronized Vector<ResultMap> query(String sql, String... args) {
		Vector<ResultMap> ans = new Vector<ResultMap>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				ResultMap m = new ResultMap();
				m.put("id", cursor.getInt(cursor.getColumnIndex("id")));
				m.put("begin_time", cursor.getString(cursor.getColumnIndex("begin_time")));
				m.put("next_time", cursor.getString(cursor.getColumnIndex("next_time")));
				m.put("dup_style", cursor.getInt(cursor.getColumnIndex("dup_style")));
				m.put("alarm_style", cursor.getInt(cursor.getColumnIndex("alarm_style")));
				m.put("content", cursor.getString(cursor.getColumnIndex("content")));
				m.put("create_time", cursor.getString(cursor.getColumnIndex("create_time")));
				m.put("json_info", cursor.getString(cursor.getColumnIndex("json_info")));
				ans.add(m);
			}
		} catch (Exception e) {
			MyLog.e(tag, "" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ans;
	}
}
