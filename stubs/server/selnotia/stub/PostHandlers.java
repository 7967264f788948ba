/*
 * Stand-in server endpoints of the posts part: the channels (频道) of the eltevio
 * screens: app switches, the starter channels, a user's followed list kept in the cloud with a
 * version, channel news, a channel's page and fans, tagged posts, discover / nearby / search,
 * creating a channel, one channel's head, recommended channels and friends. Rows live in the shared store:
 * "pindaos" (id, name, desc, img_id, creator, addr, gps_lng, gps_lat, tj, parent_id, ...),
 * "pindao_users" (kind_id, uid), "pindao_lists" (uid, ver, list), "app_settings" (key, setting),
 * "posts", "users", "sessions", "friends".
 */
package selnotia.stub;

import static selnotia.stub.Reply.blank;
import static selnotia.stub.Reply.decimal;
import static selnotia.stub.Reply.fail;
import static selnotia.stub.Reply.now;
import static selnotia.stub.Reply.num;
import static selnotia.stub.Reply.staleSession;
import static selnotia.stub.Reply.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PostHandlers {

    private PostHandlers() {
    }

    public static void register(StubServer s) {
        Store st = s.store;
        mine(s, st);
        channel(s, st);
        discover(s, st);
        create(s, st);
        recommend(s, st);
    }

    /** My channels: switches, starter channels, the cloud copy of the followed list, news. */
    private static void mine(StubServer s, Store st) {
        s.route("/get_app_settings_url", req -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> r : st.table("app_settings")) {
                list.add(Store.row("key", str(r.get("key")), "setting", str(r.get("setting"))));
            }
            return Store.row("ret", true, "msg", "", "list", list);
        });
        s.route("/pindao_init_tj_url", req -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> b : st.find("pindaos", r -> Boolean.parseBoolean(str(r.get("tj"))))) {
                list.add(pindao(st, b, null, null));
            }
            return Store.row("ret", true, "msg", "", "list", list);
        });
        // The list travels as a JSON string; it is sent only when the caller's ver is behind, else ret false
        // (PindaoInfoCacher takes ret true as a list that follows, and at ver 0 uploads its own on ret false).
        s.route("/pindao_get_user_list_url", req -> {
            String uid = str(req.get("uid"));
            Map<String, Object> saved = st.first("pindao_lists", r -> uid.equals(str(r.get("uid"))));
            long ver = saved == null ? 0 : num(saved.get("ver"));
            boolean behind = saved != null && num(req.get("ver")) < ver;
            if (!behind) return Store.row("ret", false, "msg", "没有更新的频道列表", "ver", ver);
            return Store.row("ret", true, "msg", "", "ver", ver, "list", str(saved.get("list")));
        });
        s.route("/pindao_save_user_pindaolist_url", req -> {
            String uid = str(req.get("uid"));
            if (blank(uid)) return fail("缺少用户");
            List<String> ids;
            try {
                ids = listIds(str(req.get("list")));
            } catch (RuntimeException e) {
                return fail("频道列表格式错误");
            }
            Map<String, Object> saved = st.first("pindao_lists", r -> uid.equals(str(r.get("uid"))));
            if (saved == null) saved = st.insert("pindao_lists", Store.row("uid", uid, "ver", 0L));
            long ver = num(saved.get("ver")) + 1;
            saved.put("ver", ver);
            saved.put("list", str(req.get("list")));
            st.remove("pindao_users", r -> uid.equals(str(r.get("uid"))));
            for (String id : ids) {
                st.insert("pindao_users", Store.row("kind_id", id, "uid", uid, "time", now()));
            }
            return Store.row("ret", true, "msg", "", "ver", ver);
        });
        // News of the channels uid follows: today's posts and the newest subject of each.
        s.route("/pindao_news_user_pindaolist2_url", req -> {
            String uid = str(req.get("uid"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : followed(st, uid)) {
                Map<String, Object> b = st.byId("pindaos", id);
                if (b != null) list.add(pindao(st, b, null, null));
            }
            return Store.row("ret", true, "msg", list.isEmpty() ? "还没有关注频道" : "", "list", list);
        });
    }

    /** One channel: its page, fans and tagged posts. */
    private static void channel(StubServer s, Store st) {
        s.route("/new_channel_home_url", req -> {
            Map<String, Object> b = st.byId("pindaos", req.get("id"));
            if (b == null) return Store.row("ret", false, "msg", "频道不存在", "not_have", true);
            String id = str(b.get("id"));
            List<Map<String, Object>> subs = new ArrayList<>();
            for (Map<String, Object> c : st.find("pindaos", r -> id.equals(str(r.get("parent_id"))))) {
                subs.add(pindao(st, c, null, null));
            }
            List<Map<String, Object>> fans = fans(st, id);
            Map<String, Object> info = pindao(st, b, req.get("gps_lng"), req.get("gps_lat"));
            return Store.row("ret", true, "msg", "", "kind", str(b.get("name")), "desc", str(b.get("desc")),
                    "img_id", str(b.getOrDefault("img_id", "0")), "lable", str(b.get("label")), "net_pd_num", String.valueOf(subs.size()),
                    "reply_num", String.valueOf(st.find("replies", r -> postIds(st, id).contains(str(r.get("post_id")))).size()),
                    "post_num", info.get("post_num"), "user_num", String.valueOf(fans.size()), "today_num", info.get("cur_post_num"),
                    "pdlist", subs, "fansList", fans.subList(0, Math.min(3, fans.size())),
                    "audio_id", str(b.getOrDefault("audio_id", "0")), "audio_len", str(b.getOrDefault("audio_len", "0")),
                    "creator", name(st, b.get("creator")), "create_uid", str(b.get("creator")), "k_status", str(b.getOrDefault("k_status", "0")));
        });
        s.route("/bbs_index_mems2_url", req -> {
            Map<String, Object> b = st.byId("pindaos", req.get("id"));
            if (b == null) return fail("频道不存在");
            // mlist: the board's managers, its creator (pm 0) and those it named (pm 2); pm: the caller's
            String uid = uid(s, req);
            return Store.row("ret", true, "msg", "", "list", page(fans(st, str(req.get("id"))), req.get("begin"), req.get("plen")),
                    "mlist", BoardHandlers.managers(st, b), "pm", BoardHandlers.pm(st, b, uid));
        });
        // A channel's posts, newest first (the boards part does not serve new_bbs_posts).
        s.route("/new_bbs_posts", req -> {
            String id = str(req.get("id"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> p : st.find("posts", r -> id.equals(str(r.get("kind_id"))))) {
                String content = str(p.get("content"));
                List<String> imgs = new ArrayList<>();
                for (java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[img:(\\w+)\\]").matcher(content); m.find(); ) {
                    imgs.add(m.group(1));
                }
                String postId = str(p.get("post_id"));
                list.add(Store.row("post_id", postId, "kind_id", id, "subject", str(p.get("subject")),
                        "simple", content.replaceAll("\\[[a-z]+:[^\\]]*\\]", ""), "uid", str(p.get("uid")),
                        "user_name", name(st, p.get("uid")), "create_time", num(p.get("create_time")), "edit_time", num(p.get("edit_time")),
                        "reply_num", st.find("replies", r -> postId.equals(str(r.get("post_id")))).size(),
                        "img_id", imgs.isEmpty() ? "0" : imgs.get(0), "img_list", imgs, "audio_id", str(p.getOrDefault("xid", "0")),
                        "audio_len", str(p.getOrDefault("xlen", "0")), "loc_addr", str(p.get("addr")), "post_flag", num(p.get("tag")),
                        "subr_num", st.find("sub_replies", r -> postId.equals(str(r.get("post_id")))).size(), "distance", BoardHandlers.postDistance(p, req)));
            }
            list.sort(Comparator.comparingLong(r -> -num(r.get("create_time"))));
            List<Map<String, Object>> out = page(list, req.get("begin"), req.get("plen"));
            Map<String, Object> b = st.byId("pindaos", id);
            String uid = uid(s, req);
            return Store.row("ret", true, "msg", out.isEmpty() ? "暂无帖子" : "", "list", out, "act_flag", new ArrayList<>(),
                    "pm", b != null && !blank(uid) && uid.equals(str(b.get("creator"))) ? 0 : -1); // 0: the board's creator
        });
        s.route("/new_channel_tag_url", req -> {
            String id = str(req.get("kind_id"));
            String tag = str(req.get("tag"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> p : st.find("posts", r -> id.equals(str(r.get("kind_id"))) && tag.equals(str(r.get("tag"))))) {
                list.add(Store.row("post_id", str(p.get("post_id")), "kind_id", id, "subject", str(p.get("subject")),
                        "uid", str(p.get("uid")), "user_name", name(st, p.get("uid")), "create_time", num(p.get("create_time")),
                        "post_flag", num(p.get("tag"))));
            }
            list.sort(Comparator.comparingLong(r -> -num(r.get("create_time"))));
            return Store.row("ret", true, "msg", "", "list", page(list, req.get("begin"), req.get("plen")));
        });
    }

    /** Discover (newest), nearby and search. */
    private static void discover(StubServer s, Store st) {
        s.route("/bbs_kinds_new2_url", req -> {
            List<Map<String, Object>> list = rows(st, st.table("pindaos"), req);
            list.sort(Comparator.comparingLong(r -> -num(r.get("create_time"))));
            return Store.row("ret", true, "msg", "", "list", page(list, req.get("begin"), req.get("plen")));
        });
        s.route("/bbs_kinds_nearby2_url", req -> {
            if (blank(req.get("gps_lng")) || blank(req.get("gps_lat"))) return fail("无法获取位置");
            List<Map<String, Object>> list = rows(st, st.find("pindaos", r -> r.get("gps_lng") != null), req);
            list.sort(Comparator.comparingLong(r -> num(r.get("distance"))));
            return Store.row("ret", true, "msg", "", "list", page(list, req.get("begin"), req.get("plen")));
        });
        s.route("/bbs_kinds_query2_url", req -> {
            String key = str(req.get("key")).trim();
            if (key.isEmpty()) return fail("请输入关键字");
            List<Map<String, Object>> list = rows(st, st.find("pindaos", r -> str(r.get("name")).contains(key)
                    || str(r.get("desc")).contains(key)), req);
            return Store.row("ret", true, "msg", list.isEmpty() ? "没有找到相关频道" : "", "list", page(list, req.get("begin"), req.get("plen")));
        });
    }

    /** Create a channel (CreateSectionFragment; CreatePindaoActivity's older form is BoardHandlers'). */
    private static void create(StubServer s, Store st) {
        StubServer.Handler make = req -> {
            if (staleSession(st, req)) return fail("session_error");
            String uid = uid(s, req);
            if (blank(uid)) return fail("请先登录");
            String name = str(req.get("name")).trim();
            String desc = str(req.get("desc")).trim();
            if (name.length() < 2) return fail("频道名称（2 个字符以上）");
            if (st.first("pindaos", r -> name.equals(str(r.get("name")))) != null) return fail("频道已存在");
            String id = st.newId();
            st.insert("pindaos", Store.row("id", id, "name", name, "desc", desc, "img_id", str(req.get("img_id")),
                    "creator", uid, "app_kind", str(req.get("app_kind")), "k_status", str(req.get("k_status")),
                    "addr", str(req.get("loc_addr")), "gps_lng", decimal(req.get("gps_lng")), "gps_lat", decimal(req.get("gps_lat")),
                    "audio_id", num(req.get("audio_id")), "audio_len", num(req.get("audio_len")), "create_time", now()));
            st.insert("pindao_users", Store.row("kind_id", id, "uid", uid, "time", now()));
            return Store.row("ret", true, "msg", "", "id", id);
        };
        s.route("/create_huashuo_pd_url", make);
        // One channel's head (ChannelActivity)
        s.route("/get_bbs_info", req -> {
            Map<String, Object> b = st.byId("pindaos", req.get("id"));
            if (b == null) return fail("频道不存在");
            return Store.row("ret", true, "msg", "", "kind", str(b.get("name")), "desc", str(b.get("desc")),
                    "img_id", str(b.getOrDefault("img_id", "0")), "user_num", fans(st, str(b.get("id"))).size());
        });
    }

    /** Channels uid does not follow, most fans first; users who are not yet uid's friends. */
    private static void recommend(StubServer s, Store st) {
        s.route("/zbt_app_tjpd_url", req -> {
            Set<String> mine = followed(st, str(req.get("uid")));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> b : st.find("pindaos", r -> !mine.contains(str(r.get("id"))))) {
                Map<String, Object> p = pindao(st, b, req.get("gps_lng"), req.get("gps_lat"));
                list.add(Store.row("id", p.get("id"), "kind", p.get("title"), "desc", p.get("desc"), "img_id", p.get("img_id"),
                        "user_num", num(p.get("user_num")), "post_num", num(p.get("post_num")), "create_time", p.get("create_time"),
                        "label", str(b.get("label")), "sort_id", str(b.getOrDefault("sort_id", "0")), "uid", str(b.get("creator"))));
            }
            list.sort(Comparator.comparingLong(r -> -num(r.get("user_num"))));
            List<Map<String, Object>> out = page(list, req.get("begin"), req.get("plen"));
            return Store.row("ret", !out.isEmpty(), "msg", out.isEmpty() ? "没有更多推荐频道" : "", "list", out);
        });
        s.route("/recommend_friends_url", req -> {
            String uid = str(req.get("uid"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> u : st.table("users")) {
                String other = str(u.get("uid"));
                if (other.equals(uid) || st.first("friends", r -> pair(r, uid, other)) != null) continue;
                list.add(Store.row("uid", other, "name", str(u.get("name")), "tx_id", str(u.getOrDefault("img_id", "0")),
                        "regist_time", num(u.get("regist_time")), "email", str(u.get("email")), "qq", str(u.get("qq")),
                        "phone", str(u.get("phone")), "company", str(u.get("company")), "dynamic", str(u.get("desc"))));
            }
            List<Map<String, Object>> out = page(list, req.get("begin"), req.get("len"));
            return Store.row("ret", true, "msg", "", "size", out.size(), "list", out);
        });
    }

    // ---- rows in the shapes the screens read

    /** A channel as PindaoInfo: kind and title carry the name (the app keeps kind "huashuo_pd"). */
    private static Map<String, Object> pindao(Store st, Map<String, Object> b, String lng, String lat) {
        String id = str(b.get("id"));
        List<Map<String, Object>> posts = st.find("posts", r -> id.equals(str(r.get("kind_id"))));
        posts.sort(Comparator.comparingLong(r -> -num(r.get("create_time"))));
        long dayAgo = now() - 86400;
        long today = posts.stream().filter(r -> num(r.get("create_time")) >= dayAgo).count();
        return Store.row("id", id, "kind_id", id, "kind", str(b.get("name")), "title", str(b.get("name")),
                "desc", str(b.get("desc")), "img_id", str(b.getOrDefault("img_id", "0")), "uid", str(b.get("creator")),
                "user_num", String.valueOf(fans(st, id).size()), "post_num", String.valueOf(posts.size()),
                "cur_post_num", String.valueOf(today), "last_post", posts.isEmpty() ? "" : str(posts.get(0).get("subject")),
                "create_time", num(b.get("create_time")), "label", str(b.get("label")), "sort_id", (int) num(b.get("sort_id")),
                "can_post", !"1".equals(str(b.get("k_status"))), "addr", str(b.get("addr")),
                "distance", distance(b, lng, lat));
    }

    private static List<Map<String, Object>> rows(Store st, List<Map<String, Object>> boards, StubServer.Request req) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> b : boards) out.add(pindao(st, b, req.get("gps_lng"), req.get("gps_lat")));
        return out;
    }

    private static List<Map<String, Object>> fans(Store st, String kindId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : st.find("pindao_users", r -> kindId.equals(str(r.get("kind_id"))))) {
            Map<String, Object> u = st.first("users", r -> str(m.get("uid")).equals(str(r.get("uid"))));
            out.add(Store.row("uid", str(m.get("uid")), "name", u == null ? "" : str(u.get("name")),
                    "tx_id", u == null ? "0" : str(u.getOrDefault("img_id", "0")), "distance", "0", "save_time", str(m.get("time"))));
        }
        out.sort(Comparator.comparingLong(r -> -num(r.get("save_time"))));
        return out;
    }

    /** The channel ids uid follows: his memberships. */
    private static Set<String> followed(Store st, String uid) {
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> m : st.find("pindao_users", r -> uid.equals(str(r.get("uid"))))) ids.add(str(m.get("kind_id")));
        return ids;
    }

    /** The ids of a CloudPinDaoInfo JSON ({"list":[{"id":...}, ...]}). */
    private static List<String> listIds(String json) {
        List<String> ids = new ArrayList<>();
        JsonElement root = JsonParser.parseString(json);
        JsonArray list = root.isJsonObject() && root.getAsJsonObject().has("list") && root.getAsJsonObject().get("list").isJsonArray()
                ? root.getAsJsonObject().getAsJsonArray("list") : new JsonArray();
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id") && !o.get("id").isJsonNull()) ids.add(o.get("id").getAsString());
        }
        return ids;
    }

    private static Set<String> postIds(Store st, String kindId) {
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> p : st.find("posts", r -> kindId.equals(str(r.get("kind_id"))))) ids.add(str(p.get("post_id")));
        return ids;
    }

    /** Metres between the channel's place and the caller's (0 when either is unknown). */
    private static int distance(Map<String, Object> b, String lng, String lat) {
        if (blank(lng) || blank(lat) || b.get("gps_lng") == null) return 0;
        return (int) Math.round(Reply.distance(decimal(lat), decimal(lng), decimal(b.get("gps_lat")), decimal(b.get("gps_lng"))));
    }

    private static boolean pair(Map<String, Object> r, String a, String b) {
        String u = str(r.get("uid")), t = str(r.get("to_uid"));
        return (u.equals(a) && t.equals(b)) || (u.equals(b) && t.equals(a));
    }

    private static String name(Store st, Object uid) {
        Map<String, Object> u = uid == null ? null : st.first("users", r -> str(uid).equals(str(r.get("uid"))));
        return u == null ? "" : str(u.get("name"));
    }

    /** The signed-in user: the session's uid, else the uid the request names. */
    private static String uid(StubServer s, StubServer.Request req) {
        String sid = req.get("s_id");
        Map<String, Object> ses = sid == null ? null : s.store.first("sessions", r -> sid.equals(str(r.get("s_id"))));
        if (ses != null && !blank(ses.get("uid"))) return str(ses.get("uid"));
        return blank(req.get("uid")) ? str(req.get("s_udid")) : str(req.get("uid"));
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> all, String begin, String len) {
        int b = (int) Math.max(0, num(begin));
        int n = blank(len) ? 20 : (int) num(len);
        return new ArrayList<>(all.subList(Math.min(b, all.size()), Math.min(all.size(), b + n)));
    }
}
