package selnotia.util;

import java.util.HashMap;

/** One row of a query: column name to value. */
public class ResultMap extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/** The value as text, null when absent. */
	public String getString(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}

	/** The value as a number, 0 when absent or not a number. */
	public int getInt(String key) {
		Object v = get(key);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		try {
			return v == null ? 0 : Integer.parseInt(v.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
