/*
 * Stand-in server endpoints of the account part: log in, QQ binding, register, reset
 * password, profile and avatar, favourites, tips, a user's home page and card, friends and their
 * requests, private messages, activity feeds and local shops. Rows live in the shared store:
 * "users", "devices", "sessions", "binds", "acts", "tips", "cards", "friend_reqs", "friends",
 * "messages", "visitors", "posts", "replies", "shop_pindaos", "shops", "shop_services", "apps".
 */
package selnotia.stub;

import static selnotia.stub.Reply.dbl;
import static selnotia.stub.Reply.distance;
import static selnotia.stub.Reply.empty;
import static selnotia.stub.Reply.fail;
import static selnotia.stub.Reply.friend;
import static selnotia.stub.Reply.now;
import static selnotia.stub.Reply.num;
import static selnotia.stub.Reply.ok;
import static selnotia.stub.Reply.pair;
import static selnotia.stub.Reply.sendMsg;
import static selnotia.stub.Reply.staleSession;
import static selnotia.stub.Reply.str;
import static selnotia.stub.Reply.user;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class AccountHandlers {

    private AccountHandlers() {
    }

    public static void register(StubServer s) {
        Store st = s.store;
        s.route("/login_community_url", req -> {
            String user = req.get("user");
            String pwd = req.get("pwd");
            if (empty(user) || empty(pwd)) return fail("账号或密码为空");
            Map<String, Object> u = st.first("users", r -> user.equals(str(r.get("uid")))
                    || user.equals(str(r.get("phone"))) || user.equals(str(r.get("name"))));
            if (u == null) return fail("用户不存在");
            if (!pwd.equals(str(u.get("pwd")))) return fail("密码错误");
            return signedIn(st, u, req.get("app_kind"));
        });
        s.route("/regist_auto_url", req -> {
            String phone = req.get("phone");
            String pwd = req.get("pwd");
            String name = req.get("name") != null ? req.get("name") : req.get("user_name"); // selnotia's UserRegistActivity
            if (empty(phone) || empty(pwd) || empty(name)) return fail("注册信息不完整");
            if (st.first("users", r -> phone.equals(r.get("phone"))) != null) return fail("手机号码已被注册");
            if (st.first("users", r -> name.equals(r.get("name"))) != null) return fail("用户名已被使用");
            Map<String, Object> u = st.insert("users", Store.row("uid", st.newId(), "phone", phone, "name", name,
                    "pwd", pwd, "img_id", "0", "gender", "", "desc", "", "time", now()));
            return signedIn(st, u, req.get("app_kind"));
        });
        s.route("/is_registed_url", req -> {
            String phone = req.get("phone");
            boolean known = phone != null && st.first("users", r -> phone.equals(r.get("phone"))) != null;
            return known ? ok() : fail("该手机号码未注册");
        });
        s.route("/reback_user_pwd_url", req -> {
            String phone = req.get("phone");
            String pwd = req.get("new_pwd");
            Map<String, Object> u = phone == null ? null : st.first("users", r -> phone.equals(r.get("phone")));
            if (u == null) return fail("该手机号码未注册");
            if (empty(pwd)) return fail("新密码为空");
            u.put("pwd", pwd);
            return ok();
        });
        // QQ: an openid bound to an account signs in as it; else the caller binds one.
        s.route("/relate_login_url", req -> {
            String openid = req.get("openid");
            Map<String, Object> b = openid == null ? null : st.first("binds",
                    r -> openid.equals(r.get("openid")) && str(req.get("bind_kind")).equals(r.get("bind_kind")));
            Map<String, Object> u = b == null ? null : user(st, b.get("uid"));
            return u == null ? fail("not_bind") : signedIn(st, u, req.get("app_kind"));
        });
        s.route("/bind_login_url", req -> {
            Map<String, Object> u = user(st, req.get("uid"));
            Map<String, Object> ses = session(st, req);
            if (u == null || ses == null || !str(ses.get("uid")).equals(str(u.get("uid")))) return fail("session_error");
            if (empty(req.get("openid"))) return fail("openid为空");
            st.remove("binds", r -> req.get("openid").equals(r.get("openid")));
            st.insert("binds", Store.row("uid", u.get("uid"), "openid", req.get("openid"), "token", req.get("token"),
                    "bind_kind", req.get("bind_kind"), "nick", req.get("nick"), "touxiang", req.get("touxiang")));
            if (empty(str(u.get("gender")))) u.put("gender", str(req.get("gender")));
            if (req.get("location") != null) u.put("location", req.get("location"));
            return signedIn(st, u, req.get("app_kind"));
        });
        s.route("/get_user_info_url", req -> {
            Map<String, Object> u = user(st, req.get("phone_uid"));
            if (u == null) return fail("用户不存在");
            Map<String, Object> out = Store.row("ret", true, "phone_uid", u.get("uid"), "name", u.get("name"), "user_name", u.get("name"),
                    "phone", u.get("phone"), "img_id", u.get("img_id"), "gender", u.get("gender"), "desc", u.get("desc"));
            // selnotia's user home also reads the bound shop (user_bind_shop_url) and its counts
            Map<String, Object> sh = st.first("shops", r -> str(u.get("shop_id")).equals(str(r.get("shop_id"))));
            out.put("shop_id", sh == null ? "0" : str(sh.get("shop_id")));
            if (sh != null) {
                out.putAll(Store.row("shop_name", str(sh.get("name")), "shop_notice", str(sh.get("shop_notice")),
                        "shop_addr", str(sh.get("address")), "shop_phone", str(sh.get("phone")), "shop_img_id", str(sh.get("img_id"))));
            }
            out.put("sysmsg_cnt", st.find("sysmsgs", r -> str(u.get("uid")).equals(str(r.get("uid"))) && !Boolean.TRUE.equals(r.get("readed"))).size());
            out.put("feed_cnt", atMe(st, str(u.get("uid"))).size());
            return out;
        });
        s.route("/user_save_tx_imgid_url", req -> {
            Map<String, Object> u = user(st, req.get("uid"));
            if (u == null) return fail("用户不存在");
            if (empty(req.get("img_id"))) return fail("图片为空");
            u.put("img_id", req.get("img_id"));
            return ok();
        });
        // Whether the app lets users sign in by name ("bridge"): an "apps" row with cb set.
        s.route("/get_app_cb_info_url", req -> {
            Map<String, Object> app = st.first("apps", r -> str(req.get("app_kind")).equals(r.get("app_kind")));
            return app != null && Boolean.TRUE.equals(app.get("cb")) ? ok() : fail("no_cb");
        });
        s.route("/remote_hx_tips__url", req -> {
            long ver = num(req.get("ver"));
            Map<String, Object> tip = null;
            for (Map<String, Object> r : st.table("tips")) {
                if (num(r.get("ver")) > ver && (tip == null || num(r.get("ver")) > num(tip.get("ver")))) tip = r;
            }
            if (tip == null) return fail("no_tips");
            return Store.row("ret", true, "ver", tip.get("ver"), "tip_id", tip.get("tip_id"),
                    "title", tip.get("title"), "content", tip.get("content"));
        });
        // Favourites: the "acts" rows bbs_act_add writes (post_id, uid, owner_uid, action, act_kind).
        s.route("/bbs_acts_url", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> a : acts(st, req)) {
                Map<String, Object> p = post(st, a.get("post_id"));
                Map<String, Object> owner = user(st, a.get("owner_uid"));
                out.add(Store.row("post_id", a.get("post_id"), "uid", a.get("uid"), "owner_uid", a.get("owner_uid"),
                        "owner_name", owner == null ? "" : owner.get("name"), "kind_id", p == null ? "" : str(p.get("kind_id")),
                        "subject", p == null ? "" : str(p.get("subject")), "img_id", owner == null ? "0" : owner.get("img_id"),
                        "create_time", a.getOrDefault("time", now())));
            }
            return page(out, req.get("index"), req.get("size"));
        });
        s.route("/bbs_act_del", req -> st.remove("acts", r -> matchesAct(r, req)) ? ok() : fail("收藏不存在"));
        // A user's home page; each visit by another user is kept in "visitors".
        s.route("/sns_get_user_info_xq_url", req -> {
            Map<String, Object> u = user(st, req.get("to_uid"));
            if (u == null) return fail("用户不存在");
            if (req.get("uid") != null && !req.get("uid").equals(str(u.get("uid")))) {
                st.insert("visitors", Store.row("uid", req.get("uid"), "to_uid", u.get("uid"), "time", now()));
            }
            return Store.row("ret", true, "uid", u.get("uid"), "name", u.get("name"), "nick", u.get("name"),
                    "tx_id", u.get("img_id"), "gender", u.get("gender"), "desc", u.get("desc"),
                    "last_time", u.getOrDefault("last_time", u.get("time")));
        });
        s.route("/user_posts_url", req -> {
            List<Map<String, Object>> out = st.find("posts", r -> str(req.get("uid")).equals(str(r.get("uid"))));
            out.sort(Comparator.comparingLong(r -> -num(r.get("time"))));
            out.replaceAll(p -> PeopleHandlers.postRow(st, p));
            return page(out, req.get("begin"), req.get("plen"));
        });
        // The relation between uid and key (a uid): one row with flag 1 net friend, 2 friend.
        s.route("/sns_search_friends_url", req -> {
            Map<String, Object> f = friend(st, req.get("uid"), req.get("key"));
            if (f == null) return fail("不是好友");
            Map<String, Object> u = user(st, req.get("key"));
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(Store.row("uid", u.get("uid"), "name", u.get("name"), "time", str(f.get("time")),
                    "dynamic", str(u.get("desc")), "tx_id", u.get("img_id"), "flag", f.get("flag")));
            return Store.row("ret", true, "size", 1, "list", list);
        });
        // A request: flag 2 (friend) needs the asker's card; flag 1 (net friend) does not.
        s.route("/make_friend_req", req -> {
            String uid = req.get("uid");
            String to = req.get("to_uid");
            if (user(st, uid) == null || user(st, to) == null || uid.equals(to)) return fail("用户不存在");
            int flag = (int) num(req.get("flag"));
            if (flag == 2 && st.first("cards", r -> uid.equals(r.get("uid"))) == null) {
                return Store.row("ret", false, "have_no_card", true, "msg", "请先设置名片");
            }
            Map<String, Object> f = friend(st, uid, to);
            if (f != null && num(f.get("flag")) >= flag) return Store.row("ret", false, "have_no_card", false, "msg", "已是好友");
            st.remove("friend_reqs", r -> uid.equals(r.get("uid")) && to.equals(r.get("to_uid")));
            Map<String, Object> r = st.insert("friend_reqs", Store.row("mf_id", st.newId(), "uid", uid, "to_uid", to,
                    "flag", flag, "time", now()));
            return Store.row("ret", true, "mf_id", r.get("mf_id"), "msg", "请求已发送");
        });
        s.route("/get_mkf_reqs", req -> {
            if (staleSession(st, req)) return fail("session_error");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> r : st.find("friend_reqs", r -> str(req.get("uid")).equals(r.get("to_uid")))) {
                Map<String, Object> u = user(st, r.get("uid"));
                out.add(Store.row("mf_id", r.get("mf_id"), "uid", r.get("uid"), "flag", r.get("flag"), "time", r.get("time"),
                        "user_name", u == null ? "" : u.get("name"), "tx_id", u == null ? "0" : u.get("img_id")));
            }
            if (out.isEmpty()) return fail("没有好友请求");
            return page(out, req.get("begin"), req.get("len"));
        });
        // check 1 accepts, 2 refuses; either way the request is answered.
        s.route("/rsp_mkf_req", req -> {
            if (staleSession(st, req)) return fail("session_error");
            Map<String, Object> r = st.first("friend_reqs",
                    x -> str(req.get("mf_id")).equals(x.get("mf_id")) && str(req.get("uid")).equals(x.get("to_uid")));
            if (r == null) return fail("请求不存在");
            st.remove("friend_reqs", x -> x == r);
            if (num(req.get("check")) == 1) {
                st.remove("friends", x -> pair(x, r.get("uid"), r.get("to_uid")));
                st.insert("friends", Store.row("uid", r.get("uid"), "to_uid", r.get("to_uid"), "flag", r.get("flag"), "time", now()));
            }
            return ok();
        });
        s.route("/sns_good_friends", req -> friends(st, req, 2));
        s.route("/sns_net_friends", req -> friends(st, req, 1));
        // Strangers: users who sent uid a message and are no friends of uid.
        s.route("/sns_unkown_friends", req -> {
            if (staleSession(st, req)) return fail("session_error");
            String uid = req.get("uid");
            List<Map<String, Object>> out = new ArrayList<>();
            List<String> seen = new ArrayList<>();
            for (Map<String, Object> m : st.find("messages", m -> str(uid).equals(m.get("to_uid")))) {
                String from = str(m.get("uid"));
                if (seen.contains(from) || friend(st, uid, from) != null) continue;
                seen.add(from);
                Map<String, Object> u = user(st, from);
                if (u != null) out.add(Store.row("uid", from, "time", m.get("time"), "name", u.get("name"), "tx_id", u.get("img_id")));
            }
            return page(out, req.get("begin"), req.get("len"));
        });
        search(s, st);
        messages(s, st);
        feeds(s, st);
        cards(s, st);
        shops(s, st);
    }

    private static void search(StubServer s, Store st) {
        s.route("/search_users", req -> {
            String key = str(req.get("key")).trim();
            if (key.isEmpty()) return fail("关键字为空");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> u : st.find("users", r -> key.equals(str(r.get("uid")))
                    || key.equals(str(r.get("phone"))) || str(r.get("name")).contains(key))) {
                out.add(Store.row("uid", u.get("uid"), "time", u.get("time"), "name", u.get("name"), "tx_id", u.get("img_id")));
            }
            if (out.isEmpty()) return fail("没有找到用户");
            return page(out, req.get("begin"), req.get("len"));
        });
        // Users whose last position is known, nearest first; the asker's position is saved.
        s.route("/nearby_users", req -> {
            if (staleSession(st, req)) return fail("session_error");
            Map<String, Object> me = user(st, req.get("uid"));
            double lng = dbl(req.get("gps_lng"));
            double lat = dbl(req.get("gps_lat"));
            if (Double.isNaN(lng) || Double.isNaN(lat)) return fail("没有位置信息");
            if (me != null) {
                me.put("gps_lng", lng);
                me.put("gps_lat", lat);
                me.put("gps_time", now());
            }
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> u : st.find("users", r -> r.get("gps_lat") != null && r != me)) {
                int d = (int) distance(lat, lng, (Double) u.get("gps_lat"), (Double) u.get("gps_lng"));
                out.add(Store.row("uid", u.get("uid"), "save_time", u.get("gps_time"), "distance", d,
                        "update_time", u.get("gps_time"), "name", u.get("name"), "tx_id", u.get("img_id"), "dynamic", str(u.get("desc"))));
            }
            out.sort(Comparator.comparingInt(r -> (Integer) r.get("distance")));
            return page(out, req.get("begin"), req.get("plen"));
        });
    }

    private static void messages(StubServer s, Store st) {
        s.route("/sns_send_msg", req -> {
            if (staleSession(st, req)) return fail("session_error");
            return sendMsg(st, req);
        });
        // The talk between uid and to_uid, oldest first; what uid receives becomes read.
        s.route("/sns_get_msgs", req -> {
            if (staleSession(st, req)) return fail("session_error");
            String uid = req.get("uid");
            String to = req.get("to_uid");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : st.find("messages", m -> pair(m, uid, to))) {
                if (str(uid).equals(m.get("to_uid"))) m.put("readed", true);
                Map<String, Object> u = user(st, m.get("uid"));
                out.add(Store.row("msg_id", m.get("msg_id"), "uid", m.get("uid"), "tx_id", u == null ? "0" : u.get("img_id"),
                        "msg", m.get("msg"), "time", m.get("time"), "xid", m.get("xid"), "xlen", m.get("xlen"), "xkind", m.get("xkind")));
            }
            return page(out, req.get("begin"), req.get("plen"));
        });
        // The people uid talks with: the last message of each talk and its unread count.
        s.route("/sns_user_msgs", req -> {
            if (staleSession(st, req)) return fail("session_error");
            String uid = req.get("uid");
            List<Map<String, Object>> out = new ArrayList<>();
            List<Map<String, Object>> all = st.find("messages", m -> str(uid).equals(m.get("uid")) || str(uid).equals(m.get("to_uid")));
            for (int i = all.size() - 1; i >= 0; i--) {
                Map<String, Object> m = all.get(i);
                String other = str(uid).equals(m.get("uid")) ? str(m.get("to_uid")) : str(m.get("uid"));
                if (out.stream().anyMatch(r -> other.equals(r.get("uid")))) continue;
                Map<String, Object> u = user(st, other);
                long unread = all.stream().filter(x -> other.equals(x.get("uid")) && !Boolean.TRUE.equals(x.get("readed"))).count();
                out.add(Store.row("uid", other, "from_uid", m.get("uid"), "name", u == null ? "" : u.get("name"),
                        "tx_id", u == null ? "0" : u.get("img_id"), "time", m.get("time"), "msg", m.get("msg"),
                        "msg_id", Integer.parseInt(str(m.get("msg_id"))), "msg_new", (int) unread,
                        "xid", (int) num(m.get("xid")), "xlen", m.get("xlen"), "xkind", m.get("xkind")));
            }
            return page(out, req.get("begin"), req.get("plen"));
        });
    }

    /** Feeds come from the posts and replies others write: @me, friends', all, one user's own. */
    private static void feeds(StubServer s, Store st) {
        s.route("/user_feeds_url", req -> feedPage(atMe(st, str(req.get("uid"))), req));
        s.route("/user_friend_feeds_url", req -> postFeeds(st, req, p -> friend(st, req.get("uid"), p.get("uid")) != null));
        s.route("/userfeeds_sec_url", req -> postFeeds(st, req, p -> true));
        s.route("/user_feeds_src_url", req -> postFeeds(st, req, p -> str(req.get("uid")).equals(str(p.get("uid")))));
    }

    /** The @me feed: replies others wrote to uid's posts. */
    private static List<Map<String, Object>> atMe(Store st, String uid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : st.table("replies")) {
            Map<String, Object> p = post(st, r.get("post_id"));
            if (p != null && uid.equals(str(p.get("uid"))) && !uid.equals(str(r.get("uid")))) {
                out.add(feed(st, r.get("uid"), p, "reply", str(r.get("content")), r.getOrDefault("time", p.get("time")), r.get("reply_id")));
            }
        }
        return out;
    }

    private static Object postFeeds(Store st, StubServer.Request req, java.util.function.Predicate<Map<String, Object>> which) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : st.find("posts", which)) {
            out.add(feed(st, p.get("uid"), p, "post", str(p.get("content")), p.get("time"), p.get("post_id")));
        }
        return feedPage(out, req);
    }

    private static Map<String, Object> feed(Store st, Object uid, Map<String, Object> p, String kind, String content, Object time, Object id) {
        Map<String, Object> u = user(st, uid);
        return Store.row("feed_id", str(id), "uid", str(uid), "user_name", u == null ? "" : u.get("name"),
                "tx_id", u == null ? "0" : u.get("img_id"), "kind", kind, "kind_id", str(p.get("post_id")),
                "title", str(p.get("subject")), "content", content, "msg", "", "cs", "cs://话说." + str(p.get("post_id")) + "/" + str(p.get("subject")) + "//", "tips", "",
                "loc_addr", str(p.get("addr")), "save_time", num(time), "readed", false);
    }

    private static Object feedPage(List<Map<String, Object>> out, StubServer.Request req) {
        out.sort(Comparator.comparingLong(r -> -num(r.get("save_time"))));
        return page(out, req.get("begin"), req.get("plen"));
    }

    private static void cards(StubServer s, Store st) {
        s.route("/query_card_info_url", req -> {
            Map<String, Object> c = st.first("cards", r -> str(req.get("uid")).equals(r.get("uid")));
            if (c == null) return fail("还没有名片");
            Map<String, Object> out = Store.row("ret", true);
            out.putAll(c);
            return out;
        });
        s.route("/save_card_info_url", req -> {
            String uid = req.get("uid");
            if (user(st, uid) == null) return fail("用户不存在");
            st.remove("cards", r -> uid.equals(r.get("uid")));
            Map<String, Object> c = Store.row("uid", uid);
            for (String k : new String[]{"name", "phone", "short_num", "qq", "email", "home_addr", "desc"}) {
                c.put(k, str(req.get(k)));
            }
            st.insert("cards", c);
            return ok();
        });
    }

    private static void shops(StubServer s, Store st) {
        s.route("/shop_pindaos_url", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> p : st.table("shop_pindaos")) {
                String id = str(p.get("id"));
                // user_num: the users whose saved channel list (pindao_save_user_pindaolist_url) holds it
                out.add(Store.row("id", id, "title", p.get("title"), "keyword", p.get("keyword"), "img_id", str(p.get("img_id")),
                        "user_num", st.find("pindao_users", r -> id.equals(str(r.get("kind_id")))).size()));
            }
            return Store.row("ret", true, "msg", out.isEmpty() ? "暂无生活频道" : "", "size", out.size(), "list", out);
        });
        // Shops whose name, keywords or notice hold the keyword, nearest first when gps is sent.
        s.route("/shop_nearby_url", req -> {
            String key = str(req.get("keywords"));
            double lng = dbl(req.get("gps_lng"));
            double lat = dbl(req.get("gps_lat"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> sh : st.find("shops", r -> str(r.get("name")).contains(key)
                    || str(r.get("keywords")).contains(key) || str(r.get("shop_notice")).contains(key))) {
                Map<String, Object> o = shopRow(sh);
                o.put("distance", Double.isNaN(lat) || sh.get("gps_lat") == null ? -1
                        : (int) distance(lat, lng, dbl(str(sh.get("gps_lat"))), dbl(str(sh.get("gps_lng")))));
                out.add(o);
            }
            out.sort(Comparator.comparingInt(r -> (Integer) r.get("distance")));
            return page(out, req.get("begin"), req.get("plen"));
        });
        s.route("/shop_services_url", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> v : st.find("shop_services", r -> str(req.get("shop_id")).equals(str(r.get("shop_id"))))) {
                out.add(Store.row("service_id", str(v.get("service_id")), "name", v.get("name"), "info", v.get("info"),
                        "price", str(v.get("price")), "unit", str(v.get("unit")), "img_id", str(v.get("img_id"))));
            }
            return page(out, req.get("begin"), req.get("plen") != null ? req.get("plen") : req.get("len")); // selnotia's ShopServiceActivity sends len
        });
        s.route("/shop_info_url", req -> {
            Map<String, Object> sh = st.first("shops", r -> str(req.get("shop_id")).equals(str(r.get("shop_id"))));
            if (sh == null) return fail("商家不存在");
            Map<String, Object> o = shopRow(sh);
            o.put("ret", true);
            o.put("notice", o.get("shop_notice"));
            o.put("desc", str(sh.get("desc")));
            o.put("service", str(sh.get("service")));
            // whether the asker (the session's s_udid) collected the shop (PeopleHandlers' "collects")
            o.put("collect", st.first("collects", r -> str(sh.get("shop_id")).equals(str(r.get("shop_id"))) && str(req.get("s_udid")).equals(str(r.get("phone_uid")))) != null);
            return o;
        });
    }

    private static Map<String, Object> shopRow(Map<String, Object> sh) {
        return Store.row("shop_id", str(sh.get("shop_id")), "name", sh.get("name"), "address", str(sh.get("address")),
                "phone", str(sh.get("phone")), "img_id", str(sh.get("img_id")), "shop_notice", str(sh.get("shop_notice")),
                "gps_lat", sh.get("gps_lat"), "gps_lng", sh.get("gps_lng"));
    }

    private static Map<String, Object> signedIn(Store st, Map<String, Object> u, String appKind) {
        Map<String, Object> r = Reply.signedIn(st, u);
        r.put("phone", u.get("phone"));
        r.put("ibg_kind", appKind);
        r.put("img_id", str(u.get("img_id")));
        return r;
    }

    private static Object friends(Store st, StubServer.Request req, int flag) {
        if (staleSession(st, req)) return fail("session_error");
        String uid = str(req.get("uid"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> f : st.find("friends", r -> num(r.get("flag")) == flag && (uid.equals(r.get("uid")) || uid.equals(r.get("to_uid"))))) {
            String other = uid.equals(f.get("uid")) ? str(f.get("to_uid")) : str(f.get("uid"));
            Map<String, Object> u = user(st, other);
            if (u == null) continue;
            Map<String, Object> c = st.first("cards", r -> other.equals(r.get("uid")));
            Map<String, Object> o = Store.row("uid", other, "time", f.get("time"), "name", u.get("name"), "nick", u.get("name"),
                    "tx_id", u.get("img_id"), "phone", "", "desc", "", "email", "", "home_addr", "", "short_num", "", "qq", "");
            if (c != null) {
                for (String k : new String[]{"phone", "desc", "email", "home_addr", "short_num", "qq", "name"}) o.put(k, str(c.get(k)));
            }
            out.add(o);
        }
        return page(out, req.get("begin"), req.get("len"));
    }

    private static List<Map<String, Object>> acts(Store st, StubServer.Request req) {
        return st.find("acts", r -> str(req.get("uid")).equals(str(r.get("uid")))
                && str(req.get("action")).equals(str(r.get("action"))) && str(req.get("act_kind")).equals(str(r.get("act_kind"))));
    }

    private static boolean matchesAct(Map<String, Object> r, StubServer.Request req) {
        return str(req.get("uid")).equals(str(r.get("uid"))) && str(req.get("post_id")).equals(str(r.get("post_id")))
                && str(req.get("action")).equals(str(r.get("action")));
    }

    private static Map<String, Object> post(Store st, Object id) {
        return id == null ? null : st.first("posts", r -> str(id).equals(str(r.get("post_id"))));
    }

    private static Map<String, Object> session(Store st, StubServer.Request req) {
        String sid = req.get("s_id");
        return sid == null ? null : st.first("sessions", r -> sid.equals(r.get("s_id")));
    }

    /** One page of a list: offset and length as the caller sends them (an absent length: all). */
    private static Map<String, Object> page(List<Map<String, Object>> all, String begin, String len) {
        int from = (int) Math.min(Math.max(num(begin), 0), all.size());
        int n = len == null ? all.size() : (int) num(len);
        List<Map<String, Object>> list = new ArrayList<>(all.subList(from, Math.min(all.size(), from + n)));
        return Store.row("ret", true, "size", list.size(), "total", all.size(), "list", list);
    }
}
