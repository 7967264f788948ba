/*
 * Stand-in server endpoints of the start part (issue 7): the anonymous device id and session
 * (phone_user_udid_url, get_sessionid_url) and the Home tab's channels, featured posts, banner,
 * voice posts, update check and badge counts. Rows live in the shared store: "devices",
 * "sessions", "pindaos", "posts", "users".
 */
package selnotia.stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

public final class StartHandlers {
    private static final SecureRandom RANDOM = new SecureRandom();

    private StartHandlers() {
    }

    public static void register(StubServer s) {
        Store st = s.store;
        // A new device: a numeric udid and its safe_md5 (selnotia checks the udid is a number).
        s.route("/phone_user_udid_url", req -> {
            String udid = st.newId();
            String md5 = md5(udid + ":" + RANDOM.nextLong());
            st.insert("devices", Store.row("udid", udid, "safe_md5", md5, "imei", req.get("imei"),
                    "android_id", req.get("android_id"), "ibg_kind", req.get("ibg_kind"), "ibg_ver", req.get("ibg_ver"),
                    "m", req.get("m"), "module", req.get("module"), "sdk_ver", req.get("sdk_ver")));
            return Store.row("ret", true, "udid", udid, "safe_md5", md5);
        });
        // A session for a known udid whose safe_md5 matches.
        s.route("/get_sessionid_url", req -> {
            String udid = req.get("udid");
            String md5 = req.get("safe_md5");
            Map<String, Object> device = st.first("devices",
                    r -> String.valueOf(r.get("udid")).equals(udid) && String.valueOf(r.get("safe_md5")).equals(md5));
            if (device == null) return Store.row("ret", false, "msg", "udid_error");
            String sid = md5(udid + ":" + RANDOM.nextLong() + ":" + System.nanoTime());
            st.insert("sessions", Store.row("s_id", sid, "udid", udid, "uid", device.get("uid")));
            return Store.row("ret", true, "session_id", sid);
        });
    }

    /** The "sessions" row of a request (its s_id param), or null. */
    static Map<String, Object> session(StubServer s, StubServer.Request req) {
        String sid = req.get("s_id");
        return sid == null ? null : s.store.first("sessions", r -> sid.equals(r.get("s_id")));
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
