package selnotia.global;

import android.app.Application;

import java.util.concurrent.ConcurrentHashMap;

import com.eltevio.seldefen.util.sp.SharedPrefUtils;

/**
 * The application object the selnotia screens share values through while the process lives
 * (gps_lng, gps_lat, loc_addr, phone_uid, shop_im:<uid>...). The position, until a screen sets
 * it, is the one saved in SharedPrefUtils, where the com.eltevio screens keep it; with none saved
 * it is 0, 0.
 */
public class SelnotiaApplication extends Application {

	private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

	public Object get(String key) {
		Object v = values.get(key);
		if (v == null && ("gps_lng".equals(key) || "gps_lat".equals(key) || "loc_addr".equals(key))) {
			SharedPrefUtils sp = SharedPrefUtils.getInstance();
			String s = "gps_lng".equals(key) ? sp.getLongitude() : "gps_lat".equals(key) ? sp.getLatitude() : sp.getAddress();
			if (s != null && s.length() > 0 && !"loc_addr".equals(key)) {
				try {
					return Double.valueOf(s);
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return "loc_addr".equals(key) ? s : Double.valueOf(0);
		}
		return v;
	}

	/** Keeps value under key; a null value removes the key. */
	public void put(String key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}
}
