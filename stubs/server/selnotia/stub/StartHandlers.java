/*
 * Stand-in server endpoints of the start part (issue 7): the anonymous device id and session
 * (phone_user_udid_url, get_sessionid_url) and the Home tab's channels, featured posts, banner,
 * voice posts, update check and badge counts. Rows live in the shared store: "devices",
 * "sessions", "pindaos", "posts", "users"; the badge counts read "pindao_users", "circle_users",
 * "circle_msgs", "circle_notices" and keep each poller's last poll in "polls".
 */
package selnotia.stub;

import static selnotia.stub.Reply.empty;
import static selnotia.stub.Reply.md5;
import static selnotia.stub.Reply.num;
import static selnotia.stub.Reply.str;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StartHandlers {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern IMG = Pattern.compile("\\[img:(\\d+)\\]");
    private static final Pattern AUDIO = Pattern.compile("\\[yy:(\\d+):(\\d+)\\]");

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
        home(s, st);
    }

    /** The Home tab: channel tabs, featured posts, banner, voice posts, goods cards, update, badges. */
    private static void home(StubServer s, Store st) {
        // The tabs: 热点 (flag 1), 语音 (flag 3), then the channels of this app kind, oldest first.
        s.route("/pindao_navigation_url", req -> {
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(Store.row("kind", "热点", "kind_id", "1"));
            list.add(Store.row("kind", "语音", "kind_id", "3"));
            String kind = req.get("s_ibg_kind");
            for (Map<String, Object> p : st.find("pindaos", r -> kind == null || r.get("app_kind") == null
                    || kind.equals(str(r.get("app_kind"))))) {
                list.add(Store.row("kind", str(p.get("name")), "kind_id", str(p.getOrDefault("id", p.get("pindao_id")))));
            }
            return Store.row("ret", true, "list", list);
        });
        // Featured: every post, the most replied and praised first, then the newest.
        s.route("/get_hots_url", req -> {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> p : st.find("posts", r -> true)) all.add(post(st, p));
            all.sort(Comparator.comparingLong((Map<String, Object> r) -> -(num(r.get("reply_num")) + num(r.get("praise_num"))))
                    .thenComparingLong(r -> -num(r.get("create_time"))));
            List<Map<String, Object>> list = page(all, req.get("index"), req.get("size"));
            return Store.row("ret", true, "msg", list.isEmpty() ? "暂无内容" : "", "list", list, "act_flag", actFlags(st, s, req, list));
        });
        // Banner: the newest posts with a picture, at most 5.
        s.route("/huashuo_main_tj_post_url", req -> {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> p : st.find("posts", r -> IMG.matcher(str(r.get("content"))).find())) all.add(post(st, p));
            all.sort(Comparator.comparingLong(r -> -num(r.get("create_time"))));
            List<Map<String, Object>> list = page(all, "0", "5");
            return list.isEmpty() ? Store.row("ret", false, "msg", "no image") : Store.row("ret", true, "list", list);
        });
        // Voice posts: the posts holding a recording, newest first.
        s.route("/get_hots_audios_url", req -> {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> p : st.find("posts", r -> !audio(r)[0].isEmpty())) all.add(post(st, p));
            all.sort(Comparator.comparingLong(r -> -num(r.get("create_time"))));
            List<Map<String, Object>> list = page(all, req.get("index"), req.get("size"));
            return Store.row("ret", true, "msg", list.isEmpty() ? "暂无语音" : "", "list", list);
        });
        // One channel's posts (CommPostsFragment), newest first.
        s.route("/new_bbs_posts2", req -> {
            String id = str(req.get("id"));
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> p : st.find("posts", r -> id.equals(str(r.get("kind_id"))))) {
                Map<String, Object> row = post(st, p);
                row.put("distance", BoardHandlers.postDistance(p, req));
                all.add(row);
            }
            all.sort(Comparator.comparingLong(r -> -num(r.get("create_time"))));
            List<Map<String, Object>> list = page(all, req.get("begin"), req.get("plen"));
            return Store.row("ret", true, "msg", list.isEmpty() ? "暂无帖子" : "", "list", list, "act_flag", actFlags(st, s, req, list));
        });
        // Goods cards: the "goods" rows named by ids ("12,57"), as a bare array.
        s.route("/list_simple_info_url", req -> {
            List<Object> out = new ArrayList<>();
            for (String id : str(req.get("ids")).split(",")) {
                Map<String, Object> g = id.isEmpty() ? null : st.byId("goods", id.trim());
                if (g != null) out.add(Store.row("id", num(g.get("id")), "price", g.get("price"), "originPrice",
                        g.get("originPrice"), "store", str(g.get("store")), "coin_symbol", str(g.get("coin_symbol")),
                        "cover", str(g.get("cover")), "cates", g.getOrDefault("cates", new ArrayList<>())));
            }
            return Json.write(out);
        });
        // Update check: the newest "app_versions" row against the caller's versionCode.
        s.route("/check_update_url", req -> {
            // HotFragment's check_update_url is the huashuo app's own address: it names no kind
            Map<String, Object> v = newestVersion(st, "huashuo");
            boolean newer = v != null && num(v.get("versionCode")) > num(req.get("versionCode"));
            String host = req.headers.getOrDefault("host", "localhost:" + StubServer.PORT);
            return Store.row("isUpdate", newer ? 1 : 0, "versionCode", v == null ? num(req.get("versionCode")) : num(v.get("versionCode")),
                    "versionName", v == null ? str(req.get("versionName")) : str(v.get("versionName")),
                    "title", v == null ? "" : str(v.get("title")), "content", v == null ? "" : str(v.get("content")),
                    "down_url", v == null ? "" : "http://" + host + "/app_download_url?k=" + str(v.get("ibg_kind")));
        });
        // The newest package of an app kind (k, as AppUpdateService sends it).
        s.route("/app_download_url", req -> {
            Map<String, Object> v = newestVersion(st, req.get("k"));
            if (v == null) throw new IllegalArgumentException("no such package");
            Object apk = v.get("apk");
            return apk instanceof byte[] ? apk : str(apk).getBytes(StandardCharsets.UTF_8);
        });
        // Badge counts of the signed-in user (the session's uid, else the uid param).
        s.route("/user_status_all_url", req -> {
            Map<String, Object> ses = session(s, req);
            String uid = ses != null && ses.get("uid") != null ? str(ses.get("uid")) : str(req.get("uid"));
            int umsg = st.find("messages", r -> uid.equals(str(r.get("to_uid"))) && !Boolean.TRUE.equals(r.get("readed"))).size();
            int freq = st.find("friend_reqs", r -> uid.equals(str(r.get("to_uid")))).size();
            // the feeds count: others' replies to the user's posts, as user_info counts them
            int feeds = st.find("replies", r -> !uid.equals(str(r.get("uid")))
                    && st.first("posts", p -> uid.equals(str(p.get("uid"))) && str(p.get("post_id")).equals(str(r.get("post_id")))) != null).size();
            Map<String, Object> v = newestVersion(st, req.get("app"));
            // pd_new and circle_cnt count what came since this poller's last poll ("polls": uid, app, time)
            String app = str(req.get("app"));
            long now = System.currentTimeMillis() / 1000;
            Map<String, Object> poll = st.first("polls", r -> uid.equals(str(r.get("uid"))) && app.equals(str(r.get("app"))));
            long since = poll == null ? 0 : num(poll.get("time"));
            if (poll == null) st.insert("polls", Store.row("uid", uid, "app", app, "time", now)); else poll.put("time", now);
            // new posts in the channels the user follows
            int pdNew = st.find("posts", p -> num(p.getOrDefault("time", p.get("create_time"))) >= since
                    && st.first("pindao_users", f -> uid.equals(str(f.get("uid"))) && str(f.get("kind_id")).equals(str(p.get("kind_id")))) != null).size();
            // others' messages and notices in the circles the user belongs to (circle_users flag 3 is still waiting)
            java.util.function.Predicate<Object> mine = cid -> st.first("circle_users", m -> uid.equals(str(m.get("uid")))
                    && str(cid).equals(str(m.get("cid"))) && num(m.get("flag")) < 3) != null;
            int circle = st.find("circle_msgs", m -> !uid.equals(str(m.get("uid"))) && num(m.get("send_time")) >= since && mine.test(m.get("cid"))).size()
                    + st.find("circle_notices", n -> !uid.equals(str(n.get("uid"))) && num(n.get("create_time")) >= since && mine.test(n.get("cid"))).size();
            Map<String, Object> out = PeopleHandlers.friendCounts(st, uid); // gf/nf/uf counts and news, circle requests
            out.putAll(Store.row("umsg_new", String.valueOf(umsg), "umsg_cnt", String.valueOf(umsg), "freq_cnt", String.valueOf(freq),
                    "circle_cnt", String.valueOf(circle), "feed_cnt", feeds, "pd_new", pdNew, "app_ver", v == null ? 0 : num(v.get("versionCode"))));
            return out;
        });
    }

    /** A post row in the shape HotInfo / PostsSimpleInfo / AudioInfo / MainImgsInfo read. */
    private static Map<String, Object> post(Store st, Map<String, Object> p) {
        String content = str(p.get("content"));
        String postId = str(p.getOrDefault("post_id", p.get("id")));
        List<String> imgs = new ArrayList<>();
        for (Matcher m = IMG.matcher(content); m.find(); ) imgs.add(m.group(1));
        String[] audio = audio(p);
        Object uid = p.get("uid");
        Map<String, Object> u = uid == null ? null : st.first("users", r -> str(uid).equals(str(r.get("uid"))));
        Map<String, Object> board = st.first("pindaos", r -> str(p.get("kind_id")).equals(str(r.get("id"))));
        long time = num(p.getOrDefault("time", p.get("create_time")));
        int replies = st.find("replies", r -> postId.equals(str(r.get("post_id")))).size();
        int praises = st.find("praises", r -> postId.equals(str(r.get("support_id"))) && !"2".equals(str(r.get("praise_kind")))).size();
        return Store.row("post_id", postId, "subject", str(p.get("subject")), "simple", content.replaceAll("\\[[a-z]+:[^\\]]*\\]", ""),
                "post_flag", (int) num(p.get("post_flag")), "flag_info", "", "create_time", time,
                "edit_time", num(p.getOrDefault("edit_time", time)), "reply_num", String.valueOf(replies),
                "subr_num", String.valueOf(num(p.get("subr_num"))), "praise_num", String.valueOf(praises),
                "kind_id", str(p.get("kind_id")), "bbs_kind", str(p.get("kind_id")), "kind", board == null ? "" : str(board.get("name")),
                "img_id", imgs.isEmpty() ? "" : imgs.get(0), "img_list", imgs, "img_wh", new java.util.HashMap<String, String>(),
                "audio_id", audio[0], "audio_len", num(audio[1]) / 1000,
                "uid", str(uid), "user_name", u == null ? "" : str(u.get("name")), "tx_id", u == null ? "0" : str(u.get("img_id")),
                "loc_addr", str(p.get("addr")), "praise_users", "");
    }

    /** A post's recording: {id, length in ms} from xid/xlen or a [yy:id:ms] in its text; {"", "0"} if none. */
    private static String[] audio(Map<String, Object> p) {
        String xid = str(p.get("xid"));
        if (!xid.isEmpty() && !"0".equals(xid) && num(p.get("xlen")) > 0) return new String[]{xid, str(p.get("xlen"))};
        Matcher a = AUDIO.matcher(str(p.get("content")));
        return a.find() ? new String[]{a.group(1), a.group(2)} : new String[]{"", "0"};
    }

    /** What the caller did to each post (praised / collected / reported), from the "acts" and "praises" rows. */
    private static List<Map<String, Object>> actFlags(Store st, StubServer s, StubServer.Request req, List<Map<String, Object>> posts) {
        Map<String, Object> ses = session(s, req);
        String uid = ses == null ? null : str(ses.get("uid"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : posts) {
            String id = str(p.get("post_id"));
            boolean praised = uid != null && st.first("praises", r -> id.equals(str(r.get("support_id"))) && uid.equals(str(r.get("uid")))) != null;
            boolean collected = uid != null && st.first("acts", r -> id.equals(str(r.get("post_id"))) && uid.equals(str(r.get("uid")))
                    && "0".equals(str(r.get("action")))) != null;
            boolean reported = uid != null && st.first("acts", r -> id.equals(str(r.get("post_id"))) && uid.equals(str(r.get("uid")))
                    && "1".equals(str(r.get("action")))) != null;
            out.add(Store.row("post_id", id, "isPraise", praised, "isCollect", collected, "isReport", reported));
        }
        return out;
    }

    /** The newest "app_versions" row of an app kind (any kind when null). */
    private static Map<String, Object> newestVersion(Store st, String kind) {
        Map<String, Object> best = null;
        for (Map<String, Object> v : st.find("app_versions", r -> empty(kind) || r.get("ibg_kind") == null
                || kind.equals(str(r.get("ibg_kind"))))) {
            if (best == null || num(v.get("versionCode")) > num(best.get("versionCode"))) best = v;
        }
        return best;
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> all, String begin, String len) {
        int b = (int) Math.max(0, num(begin));
        int n = len == null ? 10 : (int) num(len);
        return new ArrayList<>(all.subList(Math.min(b, all.size()), Math.min(all.size(), b + n)));
    }

    /** The "sessions" row of a request (its s_id param), or null. */
    static Map<String, Object> session(StubServer s, StubServer.Request req) {
        String sid = req.get("s_id");
        return sid == null ? null : s.store.first("sessions", r -> sid.equals(r.get("s_id")));
    }
}
