/*
 * Stand-in server: the small reply and value helpers that the handler files share.
 */
package selnotia.stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

final class Reply {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final double EARTH_RADIUS_M = 6371000;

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

    /** A reply that signs the user in: a device row (udid = uid) and a session for it. */
    static Map<String, Object> signedIn(Store st, Map<String, Object> u) {
        String uid = str(u.get("uid"));
        Map<String, Object> dev = st.first("devices", r -> uid.equals(str(r.get("udid"))));
        if (dev == null) dev = st.insert("devices", Store.row("udid", uid, "safe_md5", md5(uid + RANDOM.nextLong()), "uid", uid));
        String sid = md5(uid + ":" + RANDOM.nextLong() + ":" + System.nanoTime());
        st.insert("sessions", Store.row("s_id", sid, "udid", uid, "uid", uid));
        u.put("last_time", now());
        return Store.row("ret", true, "msg", "", "phone_uid", uid, "user_name", u.get("name"),
                "name", u.get("name"), "session_id", sid, "safe_md5", dev.get("safe_md5"));
    }

    /** The voice a request carries (xid, xlen, xkind); none ("0", 0, "") where its xid is empty, 0 or null. */
    static Map<String, Object> voice(StubServer.Request req) {
        String xid = str(req.get("xid"));
        boolean voice = !xid.isEmpty() && !xid.equals("0") && !xid.equals("null");
        return Store.row("xid", voice ? xid : "0", "xlen", voice ? num(req.get("xlen")) : 0L, "xkind", voice ? str(req.get("xkind")) : "");
    }

    /** Stores a message from uid to to_uid (text, or a voice xid with its xlen and xkind): ret, msg_id and time. */
    static Map<String, Object> sendMsg(Store st, StubServer.Request req) {
        String uid = req.get("uid");
        String to = req.get("to_uid");
        if (user(st, uid) == null || user(st, to) == null) return fail("用户不存在");
        Map<String, Object> m = voice(req);
        if (empty(req.get("msg")) && "0".equals(m.get("xid"))) return fail("发送信息不能为空");
        long time = now();
        m.putAll(Store.row("msg_id", st.newId(), "uid", uid, "to_uid", to, "msg", str(req.get("msg")), "time", time, "readed", false));
        st.insert("messages", m);
        return Store.row("ret", true, "msg_id", m.get("msg_id"), "time", time);
    }

    static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return o == null ? 0 : (long) Double.parseDouble(String.valueOf(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Null, empty or the text null (as the boards' requests leave a field unset). */
    static boolean blank(Object o) {
        return o == null || String.valueOf(o).isEmpty() || "null".equals(String.valueOf(o));
    }

    /** As a number, 0 where it is none or no number. */
    static double decimal(Object o) {
        try {
            return o == null ? 0 : Double.parseDouble(String.valueOf(o));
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
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
