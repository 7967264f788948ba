/*
 * Stand-in server endpoints of the people part: selnotia's login and passwords,
 * profile, user pages and friends, private messages, system messages, circles, shops, orders,
 * delivery addresses, chats with shops and the settings' update check; plus the shop message service's peer on
 * udp_service_port (18766): a UDP responder (UdpImActivity) and a TCP one (SelnotiaMsgService)
 * that store a shop_im message and answer with the shop's reply when the shop has one queued.
 * Tables: "users", "sessions", "devices", "friends", "messages", "sysmsgs", "circles",
 * "circle_users", "circle_msgs", "circle_notices", "shops", "shop_services", "orders", "addrs",
 * "collects", "shop_msgs", "images", "visitors", "acts", "praises".
 */
package selnotia.stub;

import static selnotia.stub.Reply.dbl;
import static selnotia.stub.Reply.distance;
import static selnotia.stub.Reply.empty;
import static selnotia.stub.Reply.fail;
import static selnotia.stub.Reply.friend;
import static selnotia.stub.Reply.md5;
import static selnotia.stub.Reply.now;
import static selnotia.stub.Reply.num;
import static selnotia.stub.Reply.ok;
import static selnotia.stub.Reply.pair;
import static selnotia.stub.Reply.sendMsg;
import static selnotia.stub.Reply.str;
import static selnotia.stub.Reply.user;
import static selnotia.stub.Reply.voice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class PeopleHandlers {
    /** udp_service_port of res/values/urls.xml. */
    public static final int MSG_PORT = 18766;

    private PeopleHandlers() {
    }

    public static void register(StubServer s) {
        Store st = s.store;
        account(s, st);
        people(s, st);
        friends(s, st);
        circles(s, st);
        shops(s, st);
        shopChat(s, st);
        startMsgPeer(st);
    }

    // ---- account -------------------------------------------------------------------------

    private static void account(StubServer s, Store st) {
        s.route("/login_auto_url", req -> {
            String user = req.get("user");
            if (empty(user) || empty(req.get("pwd"))) return fail("账号或密码为空");
            Map<String, Object> u = st.first("users", r -> user.equals(str(r.get("phone"))) || user.equals(str(r.get("name"))));
            if (u == null) return fail("用户不存在");
            if (!pwdMatches(u, req.get("pwd"))) return fail("密码错误");
            return signedIn(st, u);
        });
        // Recover: a registered phone gets the new password.
        s.route("/mod_user_pwd2_url", req -> {
            String phone = req.get("phone");
            Map<String, Object> u = phone == null ? null : st.first("users", r -> phone.equals(str(r.get("phone"))));
            if (u == null) return fail("该手机号码未注册");
            if (empty(req.get("pwd"))) return fail("新密码为空");
            u.put("pwd", req.get("pwd"));
            return ok();
        });
        s.route("/mod_user_pwd_url", req -> {
            Map<String, Object> u = sessionUser(st, req, "phone_uid");
            if (u == null) return fail("session_error");
            if (!pwdMatches(u, req.get("pwd"))) return fail("原密码错误");
            if (empty(req.get("new_pwd"))) return fail("新密码为空");
            u.put("pwd", req.get("new_pwd"));
            return ok();
        });
        s.route("/mod_user_info_url", req -> {
            Map<String, Object> u = sessionUser(st, req, "phone_uid");
            if (u == null) return fail("session_error");
            String name = req.get("name");
            if (empty(name)) return fail("用户名为空");
            if (st.first("users", r -> r != u && name.equals(r.get("name"))) != null) return fail("用户名已被使用");
            u.put("name", name);
            if (!empty(req.get("phone"))) u.put("phone", req.get("phone"));
            return ok();
        });
        // An uploaded image (avatar, board icon): stored in "images", gives its id; user_save_tx_imgid_url makes it the avatar.
        s.route("/user_save_tx_url", req -> {
            Map<String, Object> u = user(st, req.get("uid"));
            if (u == null) return fail("用户不存在");
            if (req.files.isEmpty()) return fail("图片为空");
            String id = st.newId();
            st.insert("images", Store.row("id", id, "bytes", req.files.values().iterator().next()));
            return Store.row("ret", true, "msg", "成功", "img_id", id, "id", id);
        });
        s.route("/user_bind_shop_url", req -> {
            Map<String, Object> sh = st.first("shops", r -> str(req.get("user")).equals(str(r.get("user"))));
            if (sh == null || !pwdMatches(sh, req.get("pwd"))) return fail("商家账号或密码错误");
            Map<String, Object> u = user(st, req.get("uid"));
            if (u == null) return fail("用户不存在");
            u.put("shop_id", str(sh.get("shop_id")));
            return ok();
        });
        s.route("/user_unbind_shop_url", req -> {
            Map<String, Object> u = user(st, req.get("phone_uid"));
            if (u == null || !str(req.get("shop_id")).equals(str(u.get("shop_id")))) return fail("没有绑定此商家");
            u.remove("shop_id");
            return ok();
        });
        // Settings' update check: the newest "app_versions" row of the kind (as StartHandlers keeps
        // them) against ver; its package is served by StartHandlers' app_download_url.
        s.route("/app_update_url", req -> {
            Map<String, Object> v = null;
            for (Map<String, Object> r : st.find("app_versions", r -> str(req.get("kind")).equals(str(r.get("ibg_kind"))))) {
                if (v == null || num(r.get("versionCode")) > num(v.get("versionCode"))) v = r;
            }
            if (v == null || num(v.get("versionCode")) <= num(req.get("ver"))) return Store.row("ret", true, "update", false, "msg", "已是最新版本");
            String host = req.headers.getOrDefault("host", "localhost:" + StubServer.PORT);
            return Store.row("ret", true, "update", true, "ver", num(v.get("versionCode")), "kind", str(v.get("ibg_kind")),
                    "update_info", str(v.get("content")), "url", "http://" + host + "/app_download_url?k=" + str(v.get("ibg_kind")));
        });
        s.route("/sysmsg_list_url", req -> page(st.find("sysmsgs", r -> str(req.get("uid")).equals(str(r.get("uid")))),
                req.get("begin"), req.get("plen")));
        s.route("/sysmsg_readed_url", req -> {
            Map<String, Object> m = st.first("sysmsgs", r -> str(req.get("tip_id")).equals(str(r.get("tip_id"))));
            if (m == null) return fail("消息不存在");
            m.put("readed", true);
            return ok();
        });
        s.route("/sysmsg_del_url", req -> st.remove("sysmsgs", r -> str(req.get("tip_id")).equals(str(r.get("tip_id"))))
                ? ok() : fail("消息不存在"));
    }

    // ---- people: user page, friends, private messages ---------------------------------------

    private static void people(StubServer s, Store st) {
        StubServer.Handler userInfo;
        s.route("/sns_get_user_info_url", userInfo = req -> {
            Map<String, Object> u = user(st, req.get("to_uid"));
            if (u == null) return fail("用户不存在");
            String me = str(req.get("uid"));
            Map<String, Object> f = friend(st, me, u.get("uid"));
            int flag = f == null ? 0 : (int) num(f.get("flag"));
            Map<String, Object> out = Store.row("ret", true, "uid", u.get("uid"), "name", u.get("name"), "nick", u.get("name"),
                    "tx_id", str(u.get("img_id")), "img_id", str(u.get("img_id")), "desc", str(u.get("desc")), "flag", flag,
                    "last_time", num(u.getOrDefault("last_time", u.get("time"))), "distance", 0);
            // the card shows to friends (flag 2) and to the user
            Map<String, Object> c = st.first("cards", r -> str(u.get("uid")).equals(str(r.get("uid"))));
            for (String k : new String[]{"phone", "qq", "email", "home_addr", "short_num"}) {
                out.put(k, c != null && (flag == 2 || me.equals(str(u.get("uid")))) ? str(c.get(k)) : "");
            }
            Map<String, Object> sh = u.get("shop_id") == null ? null : shop(st, u.get("shop_id"));
            out.put("shop_id", sh == null ? "0" : str(sh.get("shop_id")));
            if (sh != null) {
                out.put("shop_name", sh.get("name"));
                out.put("shop_notice", str(sh.get("shop_notice")));
                out.put("shop_addr", str(sh.get("address")));
                out.put("shop_phone", str(sh.get("phone")));
                out.put("shop_img_id", str(sh.get("img_id")));
            }
            List<Map<String, Object>> plist = new ArrayList<>();
            for (Map<String, Object> p : st.find("posts", r -> str(u.get("uid")).equals(str(r.get("uid"))))) {
                plist.add(Store.row("post_id", str(p.get("post_id")), "subject", str(p.get("subject")), "kind_id", str(p.get("kind_id")),
                        "reply_num", num(p.get("reply_num")), "create_time", num(p.get("time")),
                        "subr_num", st.find("sub_replies", r -> str(p.get("post_id")).equals(str(r.get("post_id")))).size(),
                        "audio_id", str(p.getOrDefault("xid", "0")), "audio_len", num(p.get("xlen"))));
            }
            out.put("plist", plist);
            out.put("flist", new ArrayList<>());
            out.put("pdlist", new ArrayList<>());
            out.put("shequn_list", new ArrayList<>());
            List<Map<String, Object>> visitors = new ArrayList<>();
            for (Map<String, Object> v : st.find("visitors", r -> str(u.get("uid")).equals(str(r.get("to_uid"))))) {
                Map<String, Object> vu = user(st, v.get("uid"));
                if (vu == null || visitors.stream().anyMatch(x -> str(vu.get("uid")).equals(x.get("uid")))) continue;
                visitors.add(0, Store.row("uid", str(vu.get("uid")), "name", vu.get("name"), "tx_id", str(vu.getOrDefault("img_id", "0")),
                        "pm", 0, "creator", false, "create_time", num(v.get("time")), "save_time", num(v.get("time")), "distance", 0));
            }
            out.put("visitorlist", visitors);
            if (!me.isEmpty() && !me.equals(str(u.get("uid")))) {
                st.insert("visitors", Store.row("uid", me, "to_uid", u.get("uid"), "time", now()));
            }
            return out;
        });
        // Befriend: flag 1 net friend at once; flag 2 (friend) needs the asker's card.
        s.route("/sns_make_friend_url", req -> {
            String uid = req.get("uid");
            String to = req.get("to_uid");
            if (user(st, uid) == null || user(st, to) == null || uid.equals(to)) return fail("用户不存在");
            int flag = (int) num(req.get("flag"));
            if (flag == 2 && st.first("cards", r -> uid.equals(str(r.get("uid")))) == null) {
                return Store.row("ret", false, "have_no_card", true, "msg", "请先设置名片");
            }
            Map<String, Object> f = friend(st, uid, to);
            if (f != null && num(f.get("flag")) >= flag) return Store.row("ret", false, "have_no_card", false, "msg", "已是好友");
            if (flag <= 1) {
                st.remove("friends", r -> pair(r, uid, to));
                st.insert("friends", Store.row("uid", uid, "to_uid", to, "flag", 1, "time", now()));
                return Store.row("ret", true, "have_no_card", false, "msg", "已加为网友");
            }
            st.remove("friend_reqs", r -> uid.equals(r.get("uid")) && to.equals(r.get("to_uid")));
            Map<String, Object> r = st.insert("friend_reqs", Store.row("mf_id", st.newId(), "uid", uid, "to_uid", to, "flag", flag, "time", now()));
            return Store.row("ret", true, "have_no_card", false, "mf_id", r.get("mf_id"), "msg", "请求已发送");
        });
        s.route("/sns_del_friend_url", req -> st.remove("friends", r -> pair(r, req.get("uid"), req.get("to_uid")))
                ? ok() : fail("不是好友"));
        s.route("/sns_send_msg_url", req -> {
            Map<String, Object> r = sendMsg(st, req);
            if (Boolean.TRUE.equals(r.get("ret"))) r.put("msg", "成功");
            return r;
        });
        // The talk between uid and to_uid, newest first; what uid receives becomes read.
        s.route("/sns_get_msgs_url", req -> {
            String uid = req.get("uid");
            String to = req.get("to_uid");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : st.find("messages", m -> pair(m, uid, to))) {
                if (str(uid).equals(m.get("to_uid"))) m.put("readed", true);
                out.add(0, Store.row("msg_id", m.get("msg_id"), "uid", m.get("uid"), "msg", m.get("msg"), "time", m.get("time"),
                        "xid", m.get("xid"), "xlen", m.get("xlen"), "xkind", m.get("xkind")));
            }
            return page(out, req.get("begin"), req.get("plen"));
        });
        // The user page's relation: the user's info with the friendship's time.
        s.route("/sns_get_friend_info_url", req -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> out = (Map<String, Object>) userInfo.handle(req);
            Map<String, Object> f = friend(st, req.get("uid"), req.get("to_uid"));
            out.put("time", f == null ? 0L : num(f.get("time")));
            return out;
        });
        // Who visited uid's page, latest visit first, once each.
        s.route("/sns_user_home_visitors_url", req -> visitors(st, req.get("uid"), req));
        // The same for the personal page's visitors tab (VisitorInfoListActivity), which names the page to_uid.
        s.route("/sns_get_visitors_url", req -> visitors(st, req.get("to_uid"), req));
        // What uid did to a post or a reply (act_kind 1 / 2): praised, collected (action 0), reported (action 1).
        s.route("/get_user_acts_url", req -> {
            String id = str(req.get("post_id"));
            String uid = str(req.get("uid"));
            if (empty(uid)) return fail("请先登录");
            java.util.function.Predicate<String> act = a -> st.first("acts", r -> id.equals(str(r.get("post_id"))) && uid.equals(str(r.get("uid")))
                    && str(req.get("act_kind")).equals(str(r.get("act_kind"))) && a.equals(str(r.get("action")))) != null;
            boolean praised = st.first("praises", r -> id.equals(str(r.get("support_id"))) && uid.equals(str(r.get("uid")))) != null;
            return Store.row("ret", true, "msg", "成功", "isSupport", praised, "isCollect", act.test("0"), "isReport", act.test("1"));
        });
        // The posts uid replied to, latest reply first.
        s.route("/reply2posts_url", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            List<Map<String, Object>> all = st.find("replies", r -> str(req.get("uid")).equals(str(r.get("uid"))));
            for (int i = all.size() - 1; i >= 0; i--) {
                String id = str(all.get(i).get("post_id"));
                Map<String, Object> p = st.first("posts", r -> id.equals(str(r.get("post_id"))));
                if (p != null && out.stream().noneMatch(x -> id.equals(x.get("post_id")))) out.add(postRow(st, p));
            }
            return page(out, req.get("begin"), req.get("plen"));
        });
        // A user's own doings: the posts and replies uid wrote, latest first.
        s.route("/userfeeds_src_url", req -> {
            String uid = str(req.get("uid"));
            Map<String, Object> u = user(st, uid);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> p : st.find("posts", r -> uid.equals(str(r.get("uid"))))) {
                out.add(Store.row("feed_id", str(p.get("post_id")), "kind", "post", "kind_id", str(p.get("post_id")), "title", str(p.get("subject")),
                        "content", str(p.get("content")), "msg", "发表了话题", "save_time", num(p.get("time"))));
            }
            for (Map<String, Object> r : st.find("replies", r -> uid.equals(str(r.get("uid"))))) {
                Map<String, Object> p = st.first("posts", x -> str(r.get("post_id")).equals(str(x.get("post_id"))));
                out.add(Store.row("feed_id", str(r.get("reply_id")), "kind", "reply", "kind_id", str(r.get("post_id")),
                        "title", p == null ? "" : str(p.get("subject")), "content", str(r.get("content")), "msg", "回复了话题", "save_time", num(r.get("time"))));
            }
            for (Map<String, Object> f : out) {
                f.putAll(Store.row("uid", uid, "user_name", u == null ? "" : u.get("name"), "tx_id", u == null ? "0" : str(u.getOrDefault("img_id", "0")),
                        "loc_addr", "", "cs", ""));
            }
            out.sort(Comparator.comparingLong(r -> -num(r.get("save_time"))));
            return page(out, req.get("begin"), req.get("plen"));
        });
        s.route("/sns_msg_user_list_url", req -> {
            String uid = str(req.get("uid"));
            List<Map<String, Object>> out = new ArrayList<>();
            List<Map<String, Object>> all = st.find("messages", m -> uid.equals(m.get("uid")) || uid.equals(m.get("to_uid")));
            for (int i = all.size() - 1; i >= 0; i--) {
                Map<String, Object> m = all.get(i);
                String other = uid.equals(m.get("uid")) ? str(m.get("to_uid")) : str(m.get("uid"));
                if (out.stream().anyMatch(r -> other.equals(r.get("uid")))) continue;
                Map<String, Object> u = user(st, other);
                long unread = all.stream().filter(x -> other.equals(x.get("uid")) && !Boolean.TRUE.equals(x.get("readed"))).count();
                out.add(Store.row("uid", other, "from_uid", m.get("uid"), "name", u == null ? "" : u.get("name"),
                        "tx_id", u == null ? "0" : str(u.get("img_id")), "time", m.get("time"), "msg", m.get("msg"),
                        "msg_id", m.get("msg_id"), "msg_new", (int) unread, "xid", m.get("xid"), "xlen", m.get("xlen"), "xkind", m.get("xkind")));
            }
            return page(out, req.get("begin"), req.get("plen"));
        });
    }

    // ---- friends: requests, lists, search, status, nearby users ------------------------------

    private static void friends(StubServer s, Store st) {
        s.route("/sns_get_mf_reqs_url", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> r : st.find("friend_reqs", r -> str(req.get("uid")).equals(str(r.get("to_uid"))))) {
                Map<String, Object> u = user(st, r.get("uid"));
                out.add(0, Store.row("mf_id", r.get("mf_id"), "uid", r.get("uid"), "time", r.get("time"), "flag", r.get("flag"),
                        "user_name", u == null ? "" : u.get("name"), "tx_id", u == null ? "0" : str(u.get("img_id"))));
            }
            return page(out, req.get("begin"), req.get("len"));
        });
        // check 1 accepts (the answerer needs a card: the asker sees it), 2 refuses.
        s.route("/sns_rsp_mkf_url", req -> {
            String uid = str(req.get("uid"));
            Map<String, Object> r = st.first("friend_reqs", x -> str(req.get("mf_id")).equals(str(x.get("mf_id")))
                    && uid.equals(str(x.get("to_uid"))));
            if (r == null) return fail("请求不存在");
            if ("1".equals(req.get("check"))) {
                if (st.first("cards", c -> uid.equals(str(c.get("uid")))) == null) {
                    return Store.row("ret", false, "have_no_card", true, "msg", "请先设置名片");
                }
                st.remove("friends", f -> pair(f, uid, r.get("uid")));
                st.insert("friends", Store.row("uid", str(r.get("uid")), "to_uid", uid, "flag", 2, "time", now()));
            } else if (!"2".equals(req.get("check"))) {
                return fail("参数错误");
            }
            st.remove("friend_reqs", x -> x == r);
            return Store.row("ret", true, "have_no_card", false, "msg", "成功");
        });
        s.route("/sns_good_friends_url", req -> {
            String uid = str(req.get("uid"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> f : st.find("friends", f -> num(f.get("flag")) == 2 && (uid.equals(f.get("uid")) || uid.equals(f.get("to_uid"))))) {
                String other = uid.equals(f.get("uid")) ? str(f.get("to_uid")) : str(f.get("uid"));
                Map<String, Object> row = friendRow(st, uid, other, f, "gf_new");
                Map<String, Object> c = st.first("cards", x -> other.equals(str(x.get("uid"))));
                for (String k : new String[]{"desc", "phone", "qq", "email", "home_addr", "short_num"}) {
                    row.put(k, c == null ? "" : str(c.get(k)));
                }
                out.add(row);
            }
            return page(out, req.get("begin"), req.get("plen"));
        });
        // Net friends: those the user added; strangers: those who added the user and not back.
        s.route("/sns_net_friends_url", req -> oneWay(st, req, true));
        s.route("/sns_unkown_friends_url", req -> oneWay(st, req, false));
        s.route("/sns_search_user_url", req -> {
            String key = str(req.get("key")).trim();
            if (key.isEmpty()) return fail("请输入关键字");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> u : st.find("users", u -> str(u.get("name")).contains(key) || str(u.get("phone")).equals(key)
                    || str(u.get("uid")).equals(key))) {
                out.add(Store.row("uid", str(u.get("uid")), "name", u.get("name"), "tx_id", str(u.getOrDefault("img_id", "0"))));
            }
            return page(out, req.get("begin"), req.get("len"));
        });
        s.route("/sns_user_status_url", req -> {
            String uid = str(req.get("uid"));
            Map<String, Object> out = friendCounts(st, uid);
            out.put("umsg_new", st.find("messages", m -> uid.equals(m.get("to_uid")) && !Boolean.TRUE.equals(m.get("readed"))).size());
            out.put("freq_cnt", st.find("friend_reqs", r -> uid.equals(str(r.get("to_uid")))).size());
            out.put("circle_cnt", out.get("creq_cnt")); // the 云通讯录 tab's badge: join requests waiting
            return out;
        });
        // The asker's position is saved; the others with one come back nearest first.
        s.route("/nearby_users_url", req -> {
            Map<String, Object> me = user(st, req.get("uid"));
            double lat = dbl(req.get("gps_lat")), lng = dbl(req.get("gps_lng"));
            if (Double.isNaN(lat) || Double.isNaN(lng)) return fail("位置未知");
            if (me != null) {
                me.putIfAbsent("gps_save_time", now());
                me.put("gps_lat", lat);
                me.put("gps_lng", lng);
                me.put("loc_addr", str(req.get("loc_addr")));
                me.put("gps_update_time", now());
            }
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> u : st.find("users", u -> u != me && u.get("gps_lat") != null)) {
                out.add(Store.row("uid", str(u.get("uid")), "name", u.get("name"), "tx_id", str(u.getOrDefault("img_id", "0")),
                        "distance", (long) distance(lat, lng, dbl(str(u.get("gps_lat"))), dbl(str(u.get("gps_lng")))),
                        "save_time", num(u.get("gps_save_time")), "update_time", num(u.get("gps_update_time"))));
            }
            out.sort(Comparator.comparingLong(r -> (Long) r.get("distance")));
            return page(out, req.get("begin"), req.get("plen"));
        });
    }

    private static Map<String, Object> visitors(Store st, String to, StubServer.Request req) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Map<String, Object>> all = st.find("visitors", r -> str(to).equals(str(r.get("to_uid"))));
        for (int i = all.size() - 1; i >= 0; i--) {
            Map<String, Object> vu = user(st, all.get(i).get("uid"));
            if (vu == null || out.stream().anyMatch(x -> str(vu.get("uid")).equals(x.get("uid")))) continue;
            out.add(Store.row("uid", str(vu.get("uid")), "name", vu.get("name"), "tx_id", str(vu.getOrDefault("img_id", "0")),
                    "distance", 0L, "save_time", num(all.get(i).get("time"))));
        }
        return page(out, req.get("begin"), req.get("plen"));
    }

    private static Map<String, Object> oneWay(Store st, StubServer.Request req, boolean mine) {
        String uid = str(req.get("uid"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> f : st.find("friends", f -> num(f.get("flag")) == 1 && uid.equals(f.get(mine ? "uid" : "to_uid")))) {
            out.add(friendRow(st, uid, str(f.get(mine ? "to_uid" : "uid")), f, "nf_new"));
        }
        return page(out, req.get("begin"), req.get("plen"));
    }

    private static Map<String, Object> friendRow(Store st, String uid, String other, Map<String, Object> f, String newKey) {
        Map<String, Object> u = user(st, other);
        String name = u == null ? "" : str(u.get("name"));
        return Store.row("uid", other, "name", name, "nick", name, "tx_id", u == null ? "0" : str(u.getOrDefault("img_id", "0")),
                "time", num(f.get("time")), newKey, unread(st, other, uid));
    }

    private static int unread(Store st, String from, String to) {
        return st.find("messages", m -> from.equals(m.get("uid")) && to.equals(m.get("to_uid")) && !Boolean.TRUE.equals(m.get("readed"))).size();
    }

    // ---- circles (address books): members flag 0 creator, 1 manager, 2 member, 3 waiting ------

    private static void circles(StubServer s, Store st) {
        s.route("/new_circle_url", req -> {
            String uid = str(req.get("uid"));
            if (user(st, uid) == null) return fail("用户不存在");
            if (empty(req.get("name"))) return fail("名称为空");
            String cid = st.newId();
            st.insert("circles", Store.row("cid", cid, "name", req.get("name"), "kind", str(req.get("kind")), "desc", str(req.get("desc")),
                    "gps_lng", dbl0(req.get("gps_lng")), "gps_lat", dbl0(req.get("gps_lat")), "create_uid", uid, "create_time", now(), "img_id", "0"));
            st.insert("circle_users", Store.row("cid", cid, "uid", uid, "flag", 0, "time", now()));
            return Store.row("ret", true, "msg", "成功", "cid", cid);
        });
        s.route("/circle_info_url", req -> {
            Map<String, Object> c = circle(st, req.get("cid"));
            if (c == null) return fail("通讯录不存在");
            Map<String, Object> out = Store.row("ret", true);
            out.putAll(c);
            // uid: the asker (CircleViewActivity quits with it), flag: the asker's role
            out.put("uid", empty(req.get("uid")) ? c.get("create_uid") : req.get("uid"));
            out.put("num", members(st, c.get("cid")).size());
            Map<String, Object> m = member(st, c.get("cid"), req.get("uid"));
            out.put("flag", m == null ? -1 : m.get("flag"));
            return out;
        });
        // A circle's portal popup (CircleInfoPopWin): uid is the creator here, flag the asker's role (-1 none).
        s.route("/circle_info_flag_url", req -> {
            Map<String, Object> c = circle(st, req.get("cid"));
            if (c == null) return fail("通讯录不存在");
            Map<String, Object> out = circleRow(st, c);
            out.put("ret", true);
            out.put("uid", str(c.get("create_uid")));
            Map<String, Object> m = member(st, c.get("cid"), req.get("uid"));
            out.put("flag", m == null ? -1 : m.get("flag"));
            return out;
        });
        s.route("/mod_circle_url", req -> {
            Map<String, Object> c = circle(st, req.get("cid"));
            if (c == null) return fail("通讯录不存在");
            if (!manager(st, c, req.get("uid"))) return fail("没有权限");
            if (empty(req.get("name"))) return fail("名称为空");
            for (String k : new String[]{"name", "desc", "kind"}) c.put(k, str(req.get(k)));
            c.put("gps_lng", dbl0(req.get("gps_lng")));
            c.put("gps_lat", dbl0(req.get("gps_lat")));
            return ok();
        });
        s.route("/save_circle_img_url", req -> {
            Map<String, Object> c = circle(st, req.get("cid"));
            if (c == null) return fail("通讯录不存在");
            if (req.files.isEmpty()) return fail("图片为空");
            String id = st.newId();
            st.insert("images", Store.row("id", id, "bytes", req.files.values().iterator().next()));
            c.put("img_id", id);
            return Store.row("ret", true, "msg", "成功", "img_id", id);
        });
        s.route("/user_circles2_url", req -> {
            String uid = str(req.get("uid"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : st.find("circle_users", m -> uid.equals(str(m.get("uid"))) && num(m.get("flag")) < 3)) {
                Map<String, Object> c = circle(st, m.get("cid"));
                if (c == null) continue;
                Map<String, Object> row = circleRow(st, c);
                row.put("flag", m.get("flag"));
                // what came since the user last opened each tab (else since he joined): others' messages, members and
                // notices; and, for a manager, the join requests waiting; circle_cnt: all of them (the list's mark)
                String cid = str(c.get("cid"));
                int msgs = st.find("circle_msgs", x -> cid.equals(str(x.get("cid"))) && !uid.equals(str(x.get("uid"))) && num(x.get("send_time")) > seen(m, "msg")).size();
                int mems = (int) members(st, cid).stream().filter(x -> !uid.equals(str(x.get("uid"))) && num(x.get("time")) > seen(m, "mem")).count();
                int nfys = st.find("circle_notices", x -> cid.equals(str(x.get("cid"))) && !uid.equals(str(x.get("uid"))) && num(x.get("create_time")) > seen(m, "nfy")).size();
                int checks = num(m.get("flag")) <= 1 ? st.find("circle_users", x -> cid.equals(str(x.get("cid"))) && num(x.get("flag")) == 3).size() : 0;
                row.putAll(Store.row("msg_cnt", msgs, "mem_cnt", mems, "nfy_cnt", nfys, "check_cnt", checks, "circle_cnt", msgs + mems + nfys + checks));
                out.add(row);
            }
            // MyCirclesActivity reads no circles as a failure (its adapter needs a list)
            if (out.isEmpty()) return Store.row("ret", false, "not_have", true, "msg", "还没有加入通讯录");
            return page(out, req.get("begin"), req.get("len"));
        });
        s.route("/notjoin_circles_url", req -> circlesPage(st, req, c -> true));
        s.route("/search_circles_url", req -> {
            String key = str(req.get("key")).trim();
            if (key.isEmpty()) return fail("请输入关键字");
            return circlesPage(st, req, c -> str(c.get("name")).contains(key) || str(c.get("desc")).contains(key));
        });
        // Joining asks the managers; the asker needs a card (the members see it).
        s.route("/join_circle_url", req -> {
            String uid = str(req.get("uid"));
            Map<String, Object> c = circle(st, req.get("cid"));
            if (c == null) return fail("通讯录不存在");
            if (st.first("cards", x -> uid.equals(str(x.get("uid")))) == null) {
                return Store.row("ret", false, "not_have_card", true, "msg", "请先设置名片");
            }
            if (member(st, c.get("cid"), uid) != null) return Store.row("ret", false, "not_have_card", false, "msg", "已经申请或加入");
            st.insert("circle_users", Store.row("cid", str(c.get("cid")), "uid", uid, "flag", 3, "time", now()));
            return Store.row("ret", true, "not_have_card", false, "msg", "成功");
        });
        s.route("/quit_circle_url", req -> {
            Map<String, Object> m = member(st, req.get("cid"), req.get("uid"));
            if (m == null) return fail("不是成员");
            if (num(m.get("flag")) == 0) return fail("创建人不能退出");
            st.remove("circle_users", x -> x == m);
            return ok();
        });
        s.route("/circle_users_url", req -> {
            Map<String, Object> me = member(st, req.get("cid"), req.get("uid"));
            if (me == null || num(me.get("flag")) == 3) return fail("不是成员");
            seen(st, req, "mem");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : members(st, req.get("cid"))) out.add(cardRow(st, m.get("uid"), m.get("flag")));
            return page(out, "0", null);
        });
        s.route("/unchecked_user_url", req -> {
            Map<String, Object> c = circle(st, req.get("cid"));
            if (c == null || !manager(st, c, req.get("uid"))) return fail("没有权限");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : st.find("circle_users", x -> str(c.get("cid")).equals(str(x.get("cid"))) && num(x.get("flag")) == 3)) {
                out.add(cardRow(st, m.get("uid"), m.get("flag")));
            }
            return page(out, "0", null);
        });
        // mid, a manager, sets uid's flag (check 1) or removes uid / refuses the request (check 2);
        // only the creator names managers.
        s.route("/check_user_url", req -> {
            Map<String, Object> c = circle(st, req.get("cid"));
            if (c == null || !manager(st, c, req.get("mid"))) return fail("没有权限");
            Map<String, Object> m = member(st, c.get("cid"), req.get("uid"));
            if (m == null) return fail("用户不在通讯录中");
            if (num(m.get("flag")) == 0) return fail("不能修改创建人");
            if ("2".equals(req.get("check"))) {
                st.remove("circle_users", x -> x == m);
                return ok();
            }
            int flag = (int) num(req.get("flag"));
            if (flag != 1 && flag != 2) return fail("参数错误");
            if ((flag == 1 || num(m.get("flag")) == 1) && !str(c.get("create_uid")).equals(str(req.get("mid")))) return fail("只有创建人可以设置管理员");
            m.put("flag", flag);
            return ok();
        });
        s.route("/send_circle_msg_url", req -> {
            Map<String, Object> m = member(st, req.get("cid"), req.get("uid"));
            if (m == null || num(m.get("flag")) == 3) return fail("不是成员");
            Map<String, Object> r = voice(req);
            if (empty(req.get("msg")) && "0".equals(r.get("xid"))) return fail("发送信息不能为空");
            r.putAll(Store.row("msg_id", st.newId(), "cid", str(req.get("cid")), "uid", str(req.get("uid")), "msg", str(req.get("msg")), "send_time", now()));
            st.insert("circle_msgs", r);
            return Store.row("ret", true, "msg", "成功", "msg_id", r.get("msg_id"));
        });
        s.route("/get_circle_msgs_url", req -> {
            seen(st, req, "msg");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : st.find("circle_msgs", x -> str(req.get("cid")).equals(str(x.get("cid"))))) {
                Map<String, Object> row = cardRow(st, m.get("uid"), 0);
                row.putAll(Store.row("msg_id", m.get("msg_id"), "msg", m.get("msg"), "send_time", m.get("send_time"),
                        "xid", m.get("xid"), "xlen", m.get("xlen"), "xkind", m.get("xkind")));
                out.add(0, row);
            }
            // CircleMsgActivity reads a chat with no messages from ret false (its "sofa" line)
            if (out.isEmpty()) return Store.row("ret", false, "not_have", true, "msg", "还没有消息");
            return page(out, req.get("begin"), req.get("len"));
        });
        s.route("/set_circle_notice_url", req -> {
            Map<String, Object> c = circle(st, req.get("cid"));
            if (c == null || !manager(st, c, req.get("uid"))) return fail("没有权限");
            Map<String, Object> n = voice(req);
            if (empty(req.get("notice")) && "0".equals(n.get("xid"))) return fail("公告为空");
            n.putAll(Store.row("nid", st.newId(), "cid", str(c.get("cid")), "uid", str(req.get("uid")), "notice", str(req.get("notice")), "create_time", now()));
            st.insert("circle_notices", n);
            return Store.row("ret", true, "msg", "成功", "nid", n.get("nid"));
        });
        s.route("/get_circle_notices_url", req -> {
            seen(st, req, "nfy");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> n : st.find("circle_notices", x -> str(req.get("cid")).equals(str(x.get("cid"))))) {
                Map<String, Object> row = cardRow(st, n.get("uid"), 0);
                row.putAll(Store.row("nid", n.get("nid"), "notice", n.get("notice"), "create_time", n.get("create_time"),
                        "xid", n.get("xid"), "xlen", n.get("xlen"), "xkind", n.get("xkind")));
                out.add(0, row);
            }
            return page(out, req.get("begin"), req.get("len"));
        });
        s.route("/del_circle_notice_url", req -> {
            Map<String, Object> c = circle(st, req.get("cid"));
            if (c == null || !manager(st, c, req.get("uid"))) return fail("没有权限");
            return st.remove("circle_notices", x -> str(req.get("nid")).equals(str(x.get("nid"))) && str(req.get("cid")).equals(str(x.get("cid"))))
                    ? ok() : fail("公告不存在");
        });
    }

    private static Map<String, Object> circlesPage(Store st, StubServer.Request req, java.util.function.Predicate<Map<String, Object>> where) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : st.find("circles", c -> member(st, c.get("cid"), req.get("uid")) == null && where.test(c))) {
            out.add(circleRow(st, c));
        }
        return page(out, req.get("begin"), req.get("len"));
    }

    private static Map<String, Object> circleRow(Store st, Map<String, Object> c) {
        Map<String, Object> row = new java.util.LinkedHashMap<>(c);
        Map<String, Object> u = user(st, c.get("create_uid"));
        row.put("user_name", u == null ? "" : u.get("name"));
        row.put("tx_id", u == null ? "0" : str(u.getOrDefault("img_id", "0")));
        row.put("num", members(st, c.get("cid")).size());
        return row;
    }

    /** A member's card as the circle screens read it. */
    private static Map<String, Object> cardRow(Store st, Object uid, Object flag) {
        Map<String, Object> u = user(st, uid);
        Map<String, Object> c = st.first("cards", x -> str(uid).equals(str(x.get("uid"))));
        Map<String, Object> row = Store.row("uid", str(uid), "flag", flag, "tx_id", u == null ? "0" : str(u.getOrDefault("img_id", "0")));
        for (String k : new String[]{"name", "desc", "phone", "qq", "email", "home_addr", "short_num"}) {
            row.put(k, c == null ? (k.equals("name") && u != null ? str(u.get("name")) : "") : str(c.get(k)));
        }
        return row;
    }

    private static Map<String, Object> circle(Store st, Object cid) {
        return cid == null ? null : st.first("circles", r -> str(cid).equals(str(r.get("cid"))));
    }

    /** A user's friends by kind (good, net, unknown) with their unread messages, and the join requests to his circles. */
    static Map<String, Object> friendCounts(Store st, String uid) {
        int gf = 0, nf = 0, uf = 0, gfNew = 0, nfNew = 0;
        for (Map<String, Object> f : st.find("friends", f -> uid.equals(f.get("uid")) || uid.equals(f.get("to_uid")))) {
            String other = uid.equals(f.get("uid")) ? str(f.get("to_uid")) : str(f.get("uid"));
            int unread = unread(st, other, uid);
            if (num(f.get("flag")) == 2) { gf++; gfNew += unread; }
            else if (uid.equals(f.get("uid"))) { nf++; nfNew += unread; }
            else uf++;
        }
        int creq = st.find("circle_users", r -> {
            Map<String, Object> me = num(r.get("flag")) == 3 ? member(st, r.get("cid"), uid) : null;
            return me != null && num(me.get("flag")) <= 1; // waiting to join a circle he manages
        }).size();
        return Store.row("ret", true, "gf_cnt", gf, "nf_cnt", nf, "uf_cnt", uf, "gf_new", gfNew, "nf_new", nfNew, "creq_cnt", creq);
    }

    /** Notes that the asker (uid, else the session's s_udid) has now seen what ("msg", "mem", "nfy") of circle cid. */
    private static void seen(Store st, StubServer.Request req, String what) {
        Map<String, Object> m = member(st, req.get("cid"), empty(req.get("uid")) ? req.get("s_udid") : req.get("uid"));
        if (m != null) m.put(what + "_seen", now());
    }

    /** When member m last saw what of his circle, else when he joined it. */
    private static long seen(Map<String, Object> m, String what) {
        return num(m.getOrDefault(what + "_seen", m.get("time")));
    }

    private static Map<String, Object> member(Store st, Object cid, Object uid) {
        return st.first("circle_users", r -> str(cid).equals(str(r.get("cid"))) && str(uid).equals(str(r.get("uid"))));
    }

    private static List<Map<String, Object>> members(Store st, Object cid) {
        return st.find("circle_users", r -> str(cid).equals(str(r.get("cid"))) && num(r.get("flag")) < 3);
    }

    private static boolean manager(Store st, Map<String, Object> c, Object uid) {
        Map<String, Object> m = member(st, c.get("cid"), uid);
        return m != null && num(m.get("flag")) <= 1;
    }

    private static double dbl0(String v) {
        double d = dbl(v);
        return Double.isNaN(d) ? 0 : d;
    }

    // ---- shops, orders, addresses -----------------------------------------------------------

    private static void shops(StubServer s, Store st) {
        s.route("/collect_shop_url", req -> {
            if (shop(st, req.get("shop_id")) == null) return fail("商家不存在");
            st.remove("collects", r -> isCollect(r, req));
            st.insert("collects", Store.row("shop_id", req.get("shop_id"), "phone_uid", req.get("phone_uid"), "time", now()));
            return ok();
        });
        s.route("/cancel_collect_shop_url", req -> st.remove("collects", r -> isCollect(r, req)) ? ok() : fail("没有收藏"));
        // The shops the user collected, nearest first when the position is known.
        s.route("/phone_user_shop_url", req -> {
            double lat = dbl(req.get("gps_lat"));
            double lng = dbl(req.get("gps_lng"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> c : st.find("collects", r -> str(req.get("udid")).equals(str(r.get("phone_uid"))))) {
                Map<String, Object> sh = shop(st, c.get("shop_id"));
                if (sh == null) continue;
                int d = Double.isNaN(lat) || sh.get("gps_lat") == null ? 0
                        : (int) distance(lat, lng, dbl(str(sh.get("gps_lat"))), dbl(str(sh.get("gps_lng"))));
                out.add(Store.row("shop_id", str(sh.get("shop_id")), "name", sh.get("name"), "img_id", str(sh.get("img_id")),
                        "shop_notice", str(sh.get("shop_notice")), "phone", str(sh.get("phone")), "address", str(sh.get("address")),
                        "collect", true, "distance", d));
            }
            out.sort(Comparator.comparingInt(r -> (Integer) r.get("distance")));
            return page(out, "0", req.get("max_len"));
        });
        s.route("/in_phone_log_url", req -> ok());
        s.route("/mod_shop_gps_url", req -> {
            Map<String, Object> sh = shop(st, req.get("shop_id"));
            if (sh == null) return fail("商家不存在");
            if (Double.isNaN(dbl(req.get("gps_lat"))) || Double.isNaN(dbl(req.get("gps_lng")))) return fail("位置不正确");
            sh.put("gps_lat", req.get("gps_lat"));
            sh.put("gps_lng", req.get("gps_lng"));
            return ok();
        });
        // An order: order_info {user, phone, address, money, shop_id, udid, list[{service_id, number}]}.
        s.route("/shop_order_url", req -> {
            JsonObject o = JsonParser.parseString(str(req.get("order_info"))).getAsJsonObject();
            Map<String, Object> sh = shop(st, text(o, "shop_id"));
            if (sh == null) return fail("商家不存在");
            JsonArray items = o.has("list") ? o.getAsJsonArray("list") : new JsonArray();
            if (items.size() == 0) return fail("没有选择商品");
            if (empty(text(o, "user")) || empty(text(o, "phone")) || empty(text(o, "address"))) return fail("联系人信息不完整");
            List<Map<String, Object>> lines = new ArrayList<>();
            for (JsonElement e : items) {
                JsonObject it = e.getAsJsonObject();
                Map<String, Object> v = st.first("shop_services", r -> text(it, "service_id").equals(str(r.get("service_id"))));
                if (v == null) return fail("商品不存在");
                lines.add(Store.row("service_id", str(v.get("service_id")), "name", v.get("name"), "price", str(v.get("price")),
                        "unit", str(v.getOrDefault("unit", "")), "number", (int) num(text(it, "number"))));
            }
            String id = st.newId();
            st.insert("orders", Store.row("order_id", id, "shop_id", str(sh.get("shop_id")), "phone_uid", str(req.get("phone_uid")),
                    "user", text(o, "user"), "phone", text(o, "phone"), "address", text(o, "address"),
                    "money", text(o, "money"), "save_time", now(), "reply", false, "refuse", false,
                    "reply_time", 0L, "list", lines));
            return Store.row("ret", true, "msg", "下单成功", "order_id", id);
        });
        // The user's orders the shop answered (accepted or refused) after last_time (MsgCenterService).
        s.route("/get_last_order_url", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> o : st.find("orders", r -> str(req.get("phone_uid")).equals(str(r.get("phone_uid")))
                    && Boolean.TRUE.equals(r.get("reply")) && num(r.get("reply_time")) > num(req.get("last_time")))) {
                Map<String, Object> sh = shop(st, o.get("shop_id"));
                out.add(Store.row("order_id", str(o.get("order_id")), "shop_id", str(o.get("shop_id")), "shop_name", sh == null ? "" : sh.get("name"),
                        "user", o.get("user"), "money", o.get("money"), "refuse", Boolean.TRUE.equals(o.get("refuse")), "reply_time", num(o.get("reply_time"))));
            }
            return page(out, "0", null);
        });
        // The user's orders, newest first, those below min_id when it is given.
        s.route("/phone_user_order_url", req -> {
            long min = num(req.get("min_id"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> o : st.find("orders", r -> str(req.get("phone_uid")).equals(str(r.get("phone_uid")))
                    && (min <= 0 || num(r.get("order_id")) < min))) {
                Map<String, Object> sh = shop(st, o.get("shop_id"));
                out.add(0, Store.row("order_id", (int) num(o.get("order_id")), "shop_id", o.get("shop_id"),
                        "shop_name", sh == null ? "" : sh.get("name"), "user", o.get("user"), "phone", o.get("phone"),
                        "address", o.get("address"), "money", o.get("money"), "save_time", o.get("save_time"),
                        "reply_back", o.get("reply"), "refuse_back", o.get("refuse")));
            }
            return page(out, "0", req.get("plen"));
        });
        s.route("/phone_user_order_info_url", req -> {
            Map<String, Object> o = st.first("orders", r -> str(req.get("order_id")).equals(str(r.get("order_id"))));
            if (o == null) return fail("订单不存在");
            Map<String, Object> sh = shop(st, o.get("shop_id"));
            Map<String, Object> out = Store.row("ret", true);
            out.putAll(o);
            out.put("shop_name", sh == null ? "" : sh.get("name"));
            out.put("shop_phone", sh == null ? "" : str(sh.get("phone")));
            out.put("keywords", sh == null ? "" : str(sh.get("keywords")));
            return out;
        });
        s.route("/get_user_addrs_url", req -> page(st.find("addrs", r -> str(req.get("phone_uid")).equals(str(r.get("phone_uid")))),
                "0", null));
        s.route("/save_user_addr_url", req -> {
            if (user(st, req.get("phone_uid")) == null) return fail("用户不存在");
            if (empty(req.get("name")) || empty(req.get("phone")) || empty(req.get("address"))) return fail("联系人信息不完整");
            Map<String, Object> a = req.get("addr_id") == null ? null
                    : st.first("addrs", r -> req.get("addr_id").equals(str(r.get("addr_id"))));
            if (a == null) a = st.insert("addrs", Store.row("addr_id", st.newId(), "phone_uid", req.get("phone_uid")));
            for (String k : new String[]{"name", "phone", "address", "gps_lat", "gps_lng"}) a.put(k, str(req.get(k)));
            return Store.row("ret", true, "msg", "成功", "addr_id", a.get("addr_id"));
        });
        s.route("/del_user_addr_url", req -> st.remove("addrs", r -> str(req.get("addr_id")).equals(str(r.get("addr_id")))
                && str(req.get("phone_uid")).equals(str(r.get("phone_uid")))) ? ok() : fail("地址不存在"));
    }

    // ---- chat with a shop (HTTP) --------------------------------------------------------------

    private static void shopChat(StubServer s, Store st) {
        // json_info {msg, shop_id, phone_uid, from}
        s.route("/save_im_msg_url", req -> {
            JsonObject o = JsonParser.parseString(str(req.get("json_info"))).getAsJsonObject();
            if (shop(st, text(o, "shop_id")) == null) return fail("商家不存在");
            if (empty(text(o, "msg"))) return fail("发送信息不能为空");
            Map<String, Object> m = saveShopMsg(st, text(o, "shop_id"), text(o, "phone_uid"), "user", text(o, "msg"));
            return Store.row("ret", true, "msg", "成功", "msg_id", m.get("msg_id"), "save_time", m.get("save_time"));
        });
        // The last num messages between the user and a shop: newest first for the first page,
        // oldest first for the history (older than min_msgid), as HttpImActivity reads them.
        s.route("/user_msg_list_url", req -> lastShopMsgs(st, req, Long.MAX_VALUE, true));
        s.route("/history_msg_list_url", req -> lastShopMsgs(st, req, num(req.get("min_msgid")), false));
        // The shops the user talks with: the last message of each.
        s.route("/user_shop_msg_url", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            List<Map<String, Object>> all = st.find("shop_msgs", r -> str(req.get("phone_uid")).equals(str(r.get("phone_uid"))));
            for (int i = all.size() - 1; i >= 0; i--) {
                Map<String, Object> m = all.get(i);
                if (out.stream().anyMatch(r -> str(m.get("shop_id")).equals(r.get("shop_id")))) continue;
                Map<String, Object> sh = shop(st, m.get("shop_id"));
                out.add(Store.row("shop_id", str(m.get("shop_id")), "shop_name", sh == null ? "" : sh.get("name"),
                        "img_id", sh == null ? "0" : str(sh.get("img_id")), "msg", m.get("msg"), "save_time", m.get("save_time")));
            }
            return page(out, "0", null);
        });
        // The user's messages newer than min_msgid, from every shop.
        s.route("/get_user_msg_url", req -> page(st.find("shop_msgs", r -> str(req.get("phone_uid")).equals(str(r.get("phone_uid")))
                && num(r.get("msg_id")) > num(req.get("min_msgid"))), "0", null));
        // The UDP variant signs in with phone and md5(pwd).
        s.route("/phone_user_login_url", req -> {
            Map<String, Object> u = st.first("users", r -> str(req.get("phone")).equals(str(r.get("phone"))));
            if (u == null || !pwdMatches(u, req.get("pwd"))) return fail("手机号码或密码错误");
            return signedIn(st, u);
        });
    }

    private static Map<String, Object> lastShopMsgs(Store st, StubServer.Request req, long below, boolean newestFirst) {
        List<Map<String, Object>> talk = st.find("shop_msgs", r -> str(req.get("phone_uid")).equals(str(r.get("phone_uid")))
                && str(req.get("shop_id")).equals(str(r.get("shop_id"))) && num(r.get("msg_id")) < below);
        int n = req.get("num") == null || num(req.get("num")) <= 0 ? 20 : (int) num(req.get("num"));
        List<Map<String, Object>> last = new ArrayList<>(talk.subList(Math.max(0, talk.size() - n), talk.size()));
        if (newestFirst) java.util.Collections.reverse(last);
        return page(last, "0", null);
    }

    private static Map<String, Object> saveShopMsg(Store st, Object shopId, Object phoneUid, String from, String msg) {
        return st.insert("shop_msgs", Store.row("msg_id", st.newId(), "shop_id", str(shopId), "phone_uid", str(phoneUid),
                "from", from, "msg", msg, "save_time", now(), "readed", "user".equals(from)));
    }

    // ---- the shop message service's peer ------------------------------------------------------

    /** Packets: a 4-byte big-endian length, then UTF-8 JSON (selnotia.udp.SelnotiaUdpProtocol). */
    private static void startMsgPeer(Store st) {
        try {
            InetAddress addr = InetAddress.getByName("localhost");
            DatagramSocket udp = new DatagramSocket(MSG_PORT, addr);
            daemon(() -> {
                byte[] buf = new byte[8192];
                while (!udp.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        udp.receive(p);
                        byte[] reply = answer(st, decode(buf, p.getLength()));
                        if (reply != null) udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    } catch (IOException e) {
                        // one bad packet; keep serving
                    }
                }
            });
            ServerSocket tcp = new ServerSocket(MSG_PORT, 50, addr);
            daemon(() -> {
                while (!tcp.isClosed()) {
                    try {
                        Socket c = tcp.accept();
                        daemon(() -> serveTcp(st, c));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        } catch (IOException e) {
            // the port is taken (another stand-in in this process); HTTP still works
        }
    }

    private static void serveTcp(Store st, Socket c) {
        try (Socket sock = c) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            while (true) {
                int len = in.readInt();
                byte[] body = new byte[len];
                in.readFully(body);
                byte[] reply = answer(st, new String(body, StandardCharsets.UTF_8));
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** A shop_im message is stored; the shop's oldest unsent reply, if any, goes back. */
    private static byte[] answer(Store st, String json) {
        if (json == null) return null;
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            String uid = text(o, "phone_uid");
            if ("shop_im".equals(text(o, "kind")) && !empty(text(o, "msg"))) {
                saveShopMsg(st, text(o, "shop_id"), uid, "user", text(o, "msg"));
            }
            Map<String, Object> m = st.first("shop_msgs", r -> uid.equals(str(r.get("phone_uid")))
                    && "shop".equals(r.get("from")) && !Boolean.TRUE.equals(r.get("readed")));
            if (m == null) return null;
            m.put("readed", true);
            byte[] body = Json.write(Store.row("kind", "shop_im", "shop_id", str(m.get("shop_id")), "phone_uid", uid,
                    "msg", str(m.get("msg")))).getBytes(StandardCharsets.UTF_8);
            return ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
        } catch (Exception e) {
            return null;
        }
    }

    private static String decode(byte[] buf, int n) {
        if (n < 4) return null;
        int len = ByteBuffer.wrap(buf, 0, 4).getInt();
        return len < 0 || len > n - 4 ? null : new String(buf, 4, len, StandardCharsets.UTF_8);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-msg-peer");
        t.setDaemon(true);
        t.start();
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** The password as registration stored it, or its md5 (the screens that hash it first). */
    private static boolean pwdMatches(Map<String, Object> u, String pwd) {
        String stored = str(u.get("pwd"));
        return pwd != null && !stored.isEmpty() && (pwd.equals(stored) || pwd.equals(md5(stored)) || md5(pwd).equals(stored));
    }

    private static Map<String, Object> signedIn(Store st, Map<String, Object> u) {
        Map<String, Object> r = Reply.signedIn(st, u);
        r.put("phone", str(u.get("phone")));
        r.put("img_id", str(u.getOrDefault("img_id", "0")));
        return r;
    }

    /** The user named by the uid parameter, when the request's session is that user's. */
    private static Map<String, Object> sessionUser(Store st, StubServer.Request req, String uidParam) {
        String sid = req.get("s_id");
        Map<String, Object> ses = sid == null ? null : st.first("sessions", r -> sid.equals(r.get("s_id")));
        Map<String, Object> u = user(st, req.get(uidParam));
        return ses != null && u != null && str(ses.get("uid")).equals(str(u.get("uid"))) ? u : null;
    }

    private static boolean isCollect(Map<String, Object> r, StubServer.Request req) {
        return str(req.get("shop_id")).equals(str(r.get("shop_id"))) && str(req.get("phone_uid")).equals(str(r.get("phone_uid")));
    }

    private static Map<String, Object> shop(Store st, Object id) {
        return id == null ? null : st.first("shops", r -> str(id).equals(str(r.get("shop_id"))));
    }

    /** A post as the user-page lists read it (its board, writer, reply count, first image). */
    public static Map<String, Object> postRow(Store st, Map<String, Object> p) {
        String id = str(p.get("post_id"));
        String content = str(p.get("content"));
        Map<String, Object> u = user(st, p.get("uid"));
        Map<String, Object> b = st.first("pindaos", r -> str(p.get("kind_id")).equals(str(r.get("id"))));
        java.util.regex.Matcher img = java.util.regex.Pattern.compile("\\[img:(\\d+)\\]").matcher(content);
        return Store.row("post_id", id, "kind_id", str(p.get("kind_id")), "kind", b == null ? "" : str(b.get("name")),
                "subject", str(p.get("subject")), "simple", content.replaceAll("\\[[a-z]+:[^\\]]*\\]", ""), "uid", str(p.get("uid")),
                "user_name", u == null ? "" : str(u.get("name")), "tx_id", u == null ? "0" : str(u.getOrDefault("img_id", "0")),
                "create_time", num(p.getOrDefault("create_time", p.get("time"))), "edit_time", num(p.get("edit_time")),
                "reply_num", st.find("replies", r -> id.equals(str(r.get("post_id")))).size(), "img_id", img.find() ? img.group(1) : "0",
                "label", 0, "audio_id", str(p.getOrDefault("xid", "0")), "audio_len", num(p.get("xlen")), "distance", 0);
    }

    /** A page of a list; an empty page past the first says not_have, as the screens page. */
    private static Map<String, Object> page(List<Map<String, Object>> all, String begin, String len) {
        int from = (int) Math.min(Math.max(num(begin), 0), all.size());
        int n = len == null ? all.size() : (int) num(len);
        List<Map<String, Object>> list = new ArrayList<>(all.subList(from, Math.min(all.size(), from + n)));
        if (list.isEmpty() && from > 0) return Store.row("ret", false, "not_have", true, "msg", "没有更多了");
        return Store.row("ret", true, "not_have", list.isEmpty(), "size", list.size(), "list", list);
    }

    private static String text(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
