package selnotia.stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

/** Stand-in server: the small reply and value helpers that the handler files share. */
final class Reply {

    private Reply() {
    }

    static Map<String, Object> ok() {
        return Store.row("ret", true, "msg", "成功");
    }

    static Map<String, Object> fail(String msg) {
        return Store.row("ret", false, "msg", msg);
    }

    static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    static boolean empty(String v) {
        return v == null || v.trim().isEmpty();
    }

    /** Whether the request carries an s_id the store holds no session for (unknown or stale). */
    static boolean staleSession(Store st, StubServer.Request req) {
        String sid = req.get("s_id");
        return !empty(sid) && st.first("sessions", r -> sid.equals(str(r.get("s_id")))) == null;
    }

    static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return o == null ? 0 : (long) Double.parseDouble(String.valueOf(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double dbl(String v) {
        try {
            return v == null ? Double.NaN : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> user(Store st, Object uid) {
        return uid == null ? null : st.first("users", r -> str(uid).equals(str(r.get("uid"))));
    }

    /** The friendship row between a and b, whichever of them asked. */
    static Map<String, Object> friend(Store st, Object a, Object b) {
        return st.first("friends", r -> pair(r, a, b));
    }

    static boolean pair(Map<String, Object> r, Object a, Object b) {
        String x = str(r.get("uid"));
        String y = str(r.get("to_uid"));
        return (x.equals(str(a)) && y.equals(str(b))) || (x.equals(str(b)) && y.equals(str(a)));
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.toRadians(lat2 - lat1), g = Math.toRadians(lng2 - lng1);
        double a = Math.sin(r / 2) * Math.sin(r / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(g / 2) * Math.sin(g / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
