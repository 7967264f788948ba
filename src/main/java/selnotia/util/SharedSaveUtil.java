package selnotia.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Values kept in a named preferences section (a draft, a setting, a counter). */
public class SharedSaveUtil {

	SharedPreferences sp;

	public SharedSaveUtil(Context context, String section) {
		sp = context.getSharedPreferences(section, Context.MODE_PRIVATE);
	}

	/** The saved text, null when nothing is saved under key. */
	public String getSaveVal(String key) {
		return sp.getString(key, null);
	}

	/** The saved number, 0 when nothing is saved under key. */
	public long getSaveLongVal(String key) {
		return sp.getLong(key, 0L);
	}

	public boolean setSaveVal(String key, String value) {
		return sp.edit().putString(key, value).commit();
	}

	public boolean setSaveVal(String key, long value) {
		return sp.edit().putLong(key, value).commit();
	}

	public boolean removeVal(String key) {
		return sp.edit().remove(key).commit();
	}
}
