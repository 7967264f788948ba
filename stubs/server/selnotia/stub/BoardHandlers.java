/*
 * Stand-in server endpoints of the boards part: reading a post with its replies and
 * comments, replying, praising and collecting, writing, editing and deleting posts, uploads of
 * pictures and voice clips, browsing and creating boards (频道), and the unread counts of the
 * boards a user follows, and naming a board's managers. Rows live in the shared store: "posts",
 * "replies", "sub_replies", "praises", "acts", "post_visitors", "pindaos", "pindao_users",
 * "images", "audios", "users", "sessions", "pindao_visitors", "pindao_managers" (kind_id, uid, time),
 * "pindao_links" (kind_id, net_id, time).
 */
package selnotia.stub;

import static selnotia.stub.Reply.blank;
import static selnotia.stub.Reply.decimal;
import static selnotia.stub.Reply.fail;
import static selnotia.stub.Reply.num;
import static selnotia.stub.Reply.staleSession;
import static selnotia.stub.Reply.str;
import static selnotia.stub.Reply.user;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BoardHandlers {

    private BoardHandlers() {
    }

    public static void register(StubServer s) {
        Store st = s.store;
        posts(s, st);
        replies(s, st);
        acts(s, st);
        uploads(s, st);
        boards(s, st);
        myBoards(s, st);
        square(s, st);
        nearby(s, st);
        discover(s, st);
    }

    /** The square's hot posts over all boards of an app, and a community's (社群, an "apps" row) home page. */
    private static void square(StubServer s, Store st) {
        s.route("/hot_posts2", req -> {
            long day = num(req.get("day"));
            long since = day > 0 ? System.currentTimeMillis() / 1000 - day * 86400 : 0;
            List<Map<String, Object>> posts = appPosts(st, str(req.get("app_kind")));
            posts.removeIf(r -> num(r.get("create_time")) < since);
            posts.forEach(r -> r.put("distance", postDistance(r, req)));
            posts.sort(Comparator.comparingLong((Map<String, Object> r) -> -num(r.get("reply_num")))
                    .thenComparingLong(r -> -num(r.get("create_time"))));
            // pm: 0 for the community's creator (as shequn_index_url), else -1
            String kind = str(req.get("app_kind")), uid = uid(s, req);
            Map<String, Object> app = st.first("apps", r -> kind.equals(str(r.get("app_kind"))));
            return Store.row("ret", true, "msg", "", "pm", app != null && !blank(uid) && uid.equals(str(app.get("creator"))) ? 0 : -1,
                    "list", page(posts, req.get("begin"), req.get("plen")));
        });
        s.route("/shequn_index_url", req -> {
            String kind = str(req.get("app_kind"));
            Map<String, Object> app = st.first("apps", r -> kind.equals(str(r.get("app_kind"))));
            if (app == null) return fail("社群不存在");
            String uid = uid(s, req);
            List<Map<String, Object>> hot = appPosts(st, kind);
            List<Map<String, Object>> act = new ArrayList<>(hot);
            hot.sort(Comparator.comparingLong(r -> -num(r.get("reply_num"))));
            act.sort(Comparator.comparingLong(r -> -Math.max(num(r.get("edit_time")), num(r.get("create_time")))));
            List<Map<String, Object>> pds = new ArrayList<>();
            for (Map<String, Object> b : st.find("pindaos", r -> kind.equals(str(r.get("app_kind"))))) {
                pds.add(Store.row("id", str(b.get("id")), "kind", str(b.get("name")), "desc", str(b.get("desc")),
                        "img_id", str(b.getOrDefault("img_id", "0"))));
            }
            List<Map<String, Object>> mems = new ArrayList<>();
            for (Map<String, Object> u : st.find("users", r -> kind.equals(str(r.get("app_kind"))))) {
                mems.add(Store.row("uid", str(u.get("uid")), "name", str(u.get("name")), "tx_id", str(u.getOrDefault("img_id", "0")),
                        "creator", str(u.get("uid")).equals(str(app.get("creator")))));
            }
            return Store.row("ret", true, "msg", "", "name", str(app.get("name")), "desc", str(app.get("desc")),
                    "logo", str(app.getOrDefault("logo", "0")), "user_num", mems.size(), "addr", str(app.get("addr")),
                    "pm", !blank(uid) && uid.equals(str(app.get("creator"))) ? 0 : -1, "app_url", str(app.get("app_url")),
                    "hotp_list", page(hot, "0", "5"), "actp_list", page(act, "0", "5"), "mem_list", mems, "pd_list", pds);
        });
    }

    /** The posts of every board of an app (boards that name no app belong to all), each with its board's name. */
    private static List<Map<String, Object>> appPosts(Store st, String appKind) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> b : st.find("pindaos", r -> blank(r.get("app_kind")) || appKind.equals(str(r.get("app_kind"))))) {
            for (Map<String, Object> p : postRows(st, str(b.get("id")))) {
                p.put("kind", str(b.get("name")));
                out.add(p);
            }
        }
        return out;
    }

    /** Creating a board (频道) and the unread counts of the boards a user follows. */
    private static void myBoards(StubServer s, Store st) {
        s.route("/pindao_huashuo_create_url", req -> {
            String uid = uid(s, req);
            if (blank(uid)) return fail("请先登录");
            String name = str(req.get("name")).trim();
            String desc = str(req.get("desc")).trim();
            if (blank(req.get("img_id")) || "0".equals(req.get("img_id"))) return fail("图标不能为空");
            if (name.length() < 2) return fail("错误的名称，须为2个字以上");
            if (desc.length() < 10) return fail("错误的文字介绍，须为10个字以上");
            if (st.first("pindaos", r -> name.equals(str(r.get("name")))) != null) return fail("频道已存在");
            String id = st.newId();
            long now = System.currentTimeMillis() / 1000;
            st.insert("pindaos", Store.row("id", id, "name", name, "desc", desc, "img_id", str(req.get("img_id")),
                    "creator", uid, "k_status", str(req.get("k_status")), "audio_id", num(req.get("audio_id")),
                    "audio_len", num(req.get("audio_len")), "addr", str(req.get("loc_addr")),
                    "gps_lng", decimal(req.get("gps_lng")), "gps_lat", decimal(req.get("gps_lat")), "create_time", now));
            st.insert("pindao_users", Store.row("kind_id", id, "uid", uid, "time", now));
            return Store.row("ret", true, "msg", "", "id", id);
        });
        // cnt: the posts of a followed board newer than the user's last visit (bbs_index2_url).
        s.route("/pindao_news_url", req -> {
            String uid = firstNonEmpty(req.get("uid"), uid(s, req));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> f : st.find("pindao_users", r -> str(uid).equals(str(r.get("uid"))))) {
                String id = str(f.get("kind_id"));
                Map<String, Object> b = st.byId("pindaos", id);
                if (b == null) continue;
                Map<String, Object> seen = st.first("pindao_visitors", r -> id.equals(str(r.get("kind_id"))) && uid.equals(str(r.get("uid"))));
                long since = seen == null ? num(f.get("time")) : num(seen.get("time"));
                int cnt = st.find("posts", r -> id.equals(str(r.get("kind_id"))) && num(r.get("create_time")) > since).size();
                list.add(Store.row("kind_id", id, "cnt", cnt, "title", str(b.get("name")), "img_id", str(b.getOrDefault("img_id", "0"))));
            }
            return Store.row("ret", true, "msg", "", "list", list);
        });
    }

    /** Write, read, edit, delete a post. */
    private static void posts(StubServer s, Store st) {
        s.route("/new_post_plus_url", req -> {
            String uid = uid(s, req);
            if (blank(uid)) return fail("请先登录");
            String subject = str(req.get("subject")).trim();
            String content = str(req.get("content")).trim();
            boolean audio = !blank(req.get("xid")) && !"0".equals(req.get("xid")) && num(req.get("xlen")) > 0;
            if (subject.length() < 2) return fail("话题格式错误");
            if (content.length() < 2 && !audio) return fail("话题内容不能为空");
            String postId = st.newId();
            long now = System.currentTimeMillis() / 1000;
            st.insert("posts", Store.row("id", postId, "post_id", postId, "kind_id", str(req.get("kind_id")), "uid", uid,
                    "subject", subject, "content", content, "time", now, "create_time", now, "edit_time", now,
                    "addr", str(req.get("addr")), "gps_lng", decimal(req.get("gps_lng")), "gps_lat", decimal(req.get("gps_lat")),
                    "xid", audio ? req.get("xid") : "0", "xlen", audio ? num(req.get("xlen")) : 0, "xkind", str(req.get("xkind")),
                    "nm_post", str(req.get("nm_post")), "praise_num", 0));
            return Store.row("ret", true, "msg", "", "post_id", postId);
        });
        s.route("/edit_post_plus_url", req -> {
            Map<String, Object> p = post(st, req.get("post_id"));
            if (p == null) return Store.row("ret", false, "msg", "帖子不存在", "not_have", true);
            if (!str(p.get("uid")).equals(uid(s, req))) return fail("只能编辑自己的话题");
            String subject = str(req.get("subject")).trim();
            String content = str(req.get("content")).trim();
            if (subject.length() < 2) return fail("标题格式错误");
            if (content.length() < 2 && num(req.get("xlen")) <= 0) return fail("文字内容不能为空");
            p.put("subject", subject);
            p.put("content", content);
            if (req.get("xid") != null) {
                p.put("xid", blank(req.get("xid")) ? "0" : req.get("xid"));
                p.put("xlen", num(req.get("xlen")));
            }
            p.put("edit_time", System.currentTimeMillis() / 1000);
            return Store.row("ret", true, "msg", "", "post_id", str(p.get("post_id")));
        });
        s.route("/del_post_url", req -> {
            if (staleSession(st, req)) return fail("session_error");
            Map<String, Object> p = post(st, req.get("post_id"));
            if (p == null) return Store.row("ret", false, "msg", "帖子不存在", "not_have", true);
            String uid = uid(s, req);
            Map<String, Object> board = st.byId("pindaos", p.get("kind_id"));
            boolean manager = board != null && str(board.get("creator")).equals(uid);
            if (!str(p.get("uid")).equals(uid) && !manager) return fail("没有权限");
            String id = str(p.get("post_id"));
            st.remove("posts", r -> r == p);
            st.remove("replies", r -> id.equals(str(r.get("post_id"))));
            return ok();
        });
        s.route("/post_info2_url", req -> {
            Map<String, Object> p = post(st, req.get("post_id"));
            if (p == null) return Store.row("ret", false, "msg", "帖子不存在", "not_have", true);
            String uid = uid(s, req);
            String id = str(p.get("post_id"));
            if (!blank(uid)) {
                st.remove("post_visitors", r -> id.equals(str(r.get("post_id"))) && uid.equals(str(r.get("uid"))));
                st.insert("post_visitors", Store.row("post_id", id, "uid", uid, "time", System.currentTimeMillis() / 1000));
            }
            Map<String, Object> u = user(st, p.get("uid"));
            Map<String, Object> board = st.byId("pindaos", p.get("kind_id"));
            Map<String, Object> out = Store.row("ret", true, "msg", "", "post_id", id, "subject", str(p.get("subject")),
                    "content", str(p.get("content")), "uid", str(p.get("uid")), "user_name", u == null ? "" : str(u.get("name")),
                    "tx_id", u == null ? "0" : str(u.getOrDefault("img_id", "0")), "kind_id", str(p.get("kind_id")),
                    "kind", board == null ? "" : str(board.get("name")), "k_desc", board == null ? "" : str(board.get("desc")),
                    "k_imgid", board == null ? "0" : str(board.getOrDefault("img_id", "0")),
                    "create_time", num(p.get("create_time")), "edit_time", num(p.get("edit_time")),
                    "reply_num", String.valueOf(replies(st, id).size()), "subr_num", String.valueOf(subCount(st, id)),
                    "praise_num", String.valueOf(praiseCount(st, id)), "isPraise", praised(st, id, uid),
                    "isCollect", collected(st, id, uid), "xid", str(p.getOrDefault("xid", "0")), "xlen", num(p.get("xlen")),
                    "xkind", str(p.get("xkind")), "addr", str(p.get("addr")), "gps_lat", decimal(p.get("gps_lat")),
                    "gps_lng", decimal(p.get("gps_lng")), "flag", (int) num(p.get("post_flag")),
                    "pm", board != null && str(board.get("creator")).equals(uid) ? 0 : -1,
                    "img_wh", new HashMap<String, Object>());
            out.put("list", page(replyRows(st, id, uid, false), req.get("begin"), req.get("len")));
            List<Map<String, Object>> visitors = new ArrayList<>();
            for (Map<String, Object> v : st.find("post_visitors", r -> id.equals(str(r.get("post_id"))))) {
                Map<String, Object> vu = user(st, v.get("uid"));
                visitors.add(Store.row("uid", str(v.get("uid")), "name", vu == null ? "" : str(vu.get("name")),
                        "tx_id", vu == null ? "0" : str(vu.getOrDefault("img_id", "0")), "create_time", num(v.get("time")),
                        "save_time", num(v.get("time")), "distance", 0, "creator", false, "pm", -1));
            }
            out.put("visitorlist", visitors);
            return out;
        });
        // The goods card a post names by "[id]" in its subject: a "goods" row.
        s.route("/commodity_info_url", req -> {
            Map<String, Object> g = st.byId("goods", req.get("id"));
            // none: no goods fields, empty lists (the post screen walks pics for every post)
            if (g == null) return Store.row("ret", false, "msg", "商品不存在", "coin", "", "url", "",
                    "payTypes", new ArrayList<>(), "tags", new ArrayList<>(), "pics", new ArrayList<>());
            return Store.row("id", num(g.get("id")), "price", g.get("price"), "originPrice", g.get("originPrice"),
                    "store", str(g.get("store")), "coin_symbol", str(g.get("coin_symbol")), "cover", str(g.get("cover")),
                    "cates", g.getOrDefault("cates", new ArrayList<>()), "coin", str(g.get("coin")), "url", str(g.get("url")),
                    "payTypes", g.getOrDefault("payTypes", new ArrayList<>()), "tags", g.getOrDefault("tags", new ArrayList<>()),
                    "pics", g.getOrDefault("pics", new ArrayList<>()));
        });
        s.route("/post_visitors_url", req -> {
            String id = str(req.get("post_id"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> v : st.find("post_visitors", r -> id.equals(str(r.get("post_id"))))) {
                Map<String, Object> vu = user(st, v.get("uid"));
                list.add(Store.row("uid", str(v.get("uid")), "name", vu == null ? "" : str(vu.get("name")),
                        "tx_id", vu == null ? "0" : str(vu.getOrDefault("img_id", "0")), "jia_time", num(v.get("time")),
                        "create_time", num(v.get("time")), "save_time", num(v.get("time")), "distance", 0));
            }
            return Store.row("ret", true, "msg", "", "list", page(list, req.get("begin"), req.get("plen")));
        });
    }

    /** Replies of a post and comments (sub-replies) of a reply. */
    private static void replies(StubServer s, Store st) {
        s.route("/post_replys_url", req -> Store.row("ret", true, "msg", "",
                "list", page(replyRows(st, str(req.get("post_id")), uid(s, req), false), req.get("begin"), req.get("len"))));
        s.route("/post_last_replys_url", req -> Store.row("ret", true, "msg", "",
                "list", page(replyRows(st, str(req.get("post_id")), uid(s, req), true), req.get("begin"), req.get("len"))));
        s.route("/new_reply_plus_url", req -> {
            if (staleSession(st, req)) return fail("session_error");
            String uid = uid(s, req);
            if (blank(uid)) return fail("请先登录");
            Map<String, Object> p = post(st, req.get("post_id"));
            if (p == null) return Store.row("ret", false, "msg", "帖子不存在", "not_have", true);
            String content = str(req.get("content")).trim();
            boolean audio = !blank(req.get("xid")) && !"0".equals(req.get("xid")) && num(req.get("xlen")) > 0;
            if (content.length() < 2 && !audio) return fail("请输入两个以上字符或者一段语音");
            String postId = str(p.get("post_id"));
            String replyId = st.newId();
            st.insert("replies", Store.row("id", replyId, "reply_id", replyId, "post_id", postId, "uid", uid,
                    "content", content, "time", System.currentTimeMillis() / 1000, "edit_time", 0L,
                    "xid", audio ? req.get("xid") : "0", "xlen", audio ? num(req.get("xlen")) : 0, "xkind", str(req.get("xkind")),
                    "layer", replies(st, postId).size() + 1));
            return Store.row("ret", true, "msg", "", "reply_id", replyId);
        });
        s.route("/edit_post_reply_plus_url", req -> {
            Map<String, Object> r = st.first("replies", x -> str(req.get("reply_id")).equals(str(x.get("reply_id"))));
            if (r == null) return fail("回复不存在");
            if (!str(r.get("uid")).equals(uid(s, req))) return fail("没有权限");
            r.put("content", str(req.get("content")));
            r.put("edit_time", System.currentTimeMillis() / 1000);
            return ok();
        });
        s.route("/del_post_reply_url", req -> {
            if (staleSession(st, req)) return fail("session_error");
            Map<String, Object> r = st.first("replies", x -> str(req.get("reply_id")).equals(str(x.get("reply_id"))));
            if (r == null) return fail("回复不存在");
            if (!mayDelete(st, uid(s, req), r.get("uid"), r.get("post_id"))) return fail("没有权限");
            st.remove("replies", x -> x == r);
            st.remove("sub_replies", x -> str(r.get("reply_id")).equals(str(x.get("reply_id"))));
            return ok();
        });
        s.route("/post_sub_reply_url", req -> {
            if (staleSession(st, req)) return fail("session_error");
            String uid = uid(s, req);
            if (blank(uid)) return fail("请先登录");
            Map<String, Object> r = st.first("replies", x -> str(req.get("reply_id")).equals(str(x.get("reply_id"))));
            if (r == null) return fail("回复不存在");
            String content = str(req.get("content")).trim();
            if (content.length() < 2) return fail("请输入两个以上字符");
            String subId = st.newId();
            st.insert("sub_replies", Store.row("id", subId, "sub_id", subId, "reply_id", str(r.get("reply_id")),
                    "post_id", str(r.get("post_id")), "uid", uid, "content", content, "time", System.currentTimeMillis() / 1000));
            return Store.row("ret", true, "msg", "", "sub_id", subId);
        });
        s.route("/del_sub_reply_url", req -> {
            Map<String, Object> c = st.first("sub_replies", x -> str(req.get("sub_id")).equals(str(x.get("sub_id"))));
            if (c == null) return fail("评论不存在");
            if (!mayDelete(st, uid(s, req), c.get("uid"), c.get("post_id"))) return fail("没有权限");
            st.remove("sub_replies", x -> x == c);
            return ok();
        });
    }

    /** Praise (赞) and collect (收藏) a post. */
    private static void acts(StubServer s, Store st) {
        s.route("/bbs_praise_add", req -> {
            if (staleSession(st, req)) return fail("session_error");
            String uid = firstNonEmpty(req.get("praise_uid"), uid(s, req));
            String id = str(req.get("support_id"));
            if (blank(uid)) return fail("请先登录");
            if (praised(st, id, uid)) return fail("已经赞过了");
            st.insert("praises", Store.row("support_id", id, "uid", uid, "be_praised_uid", str(req.get("be_praised_uid")),
                    "praise_kind", str(req.get("praise_kind")), "time", System.currentTimeMillis() / 1000));
            return Store.row("ret", true, "msg", "点赞成功", "praise_num", praiseCount(st, id));
        });
        s.route("/bbs_praise_del", req -> {
            if (staleSession(st, req)) return fail("session_error");
            String uid = firstNonEmpty(req.get("praise_uid"), uid(s, req));
            String id = str(req.get("support_id"));
            boolean removed = st.remove("praises", r -> id.equals(str(r.get("support_id"))) && str(uid).equals(str(r.get("uid"))));
            return removed ? Store.row("ret", true, "msg", "取消赞成功", "praise_num", praiseCount(st, id)) : fail("还没有赞过");
        });
        s.route("/bbs_praise_topn_url", req -> {
            String id = str(req.get("support_id"));
            // LbbsPostViewActivity asks topN; SupportPostedListActivity pages with index/size and reads "size"
            int n = req.get("topN") != null ? (int) num(req.get("topN")) : req.get("size") != null ? (int) num(req.get("size")) : 5;
            int skip = (int) num(req.get("index"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> r : st.find("praises", x -> id.equals(str(x.get("support_id"))))) {
                if (list.size() >= n) break;
                if (skip-- > 0) continue;
                Map<String, Object> u = user(st, r.get("uid"));
                String img = u == null ? "0" : str(u.getOrDefault("img_id", "0"));
                list.add(Store.row("uid", str(r.get("uid")), "name", u == null ? "" : str(u.get("name")), "tx_id", img, "img_id", img,
                        "addr", u == null ? "" : str(u.get("addr")), "phone", u == null ? "" : str(u.get("phone")), "praise_time", str(r.get("time"))));
            }
            return Store.row("ret", true, "msg", "", "list", list, "size", list.size(), "praise_num", praiseCount(st, id));
        });
        s.route("/bbs_act_add", req -> {
            String uid = firstNonEmpty(req.get("uid"), uid(s, req));
            if (blank(uid)) return fail("请先登录");
            String id = str(req.get("post_id"));
            String action = str(req.get("action"));
            if (st.first("acts", r -> id.equals(str(r.get("post_id"))) && uid.equals(str(r.get("uid")))
                    && action.equals(str(r.get("action")))) != null) return fail("已经收藏过了");
            st.insert("acts", Store.row("post_id", id, "uid", uid, "owner_uid", str(req.get("owner_uid")),
                    "action", action, "act_kind", str(req.get("act_kind")), "time", System.currentTimeMillis() / 1000));
            return Store.row("ret", true, "msg", "0".equals(action) ? "收藏成功" : "举报成功");
        });
    }

    /** Uploads: the first file of the form, kept as bytes under a new id. */
    private static void uploads(StubServer s, Store st) {
        s.route("/comm_up_img_url", req -> {
            if (req.files.isEmpty()) return fail("没有图片");
            String id = st.newId();
            st.insert("images", Store.row("id", id, "bytes", req.files.values().iterator().next()));
            return Store.row("ret", true, "msg", "", "img_id", id);
        });
        s.route("/comm_up_audio_url", req -> {
            if (req.files.isEmpty()) return fail("没有语音");
            String id = st.newId();
            // the app names the file <name>.<length>.bgamr (AudioNetUtil.renameFile); the part is named by its path
            java.util.regex.Matcher named = java.util.regex.Pattern.compile("\\.(\\d+)\\.[^./]+$").matcher(req.files.keySet().iterator().next());
            long len = named.find() ? Long.parseLong(named.group(1)) : 0;
            st.insert("audios", Store.row("id", id, "bytes", req.files.values().iterator().next(), "xlen", len));
            return Store.row("ret", true, "msg", "", "audio_id", id, "xlen", len);
        });
    }

    /** A board's page and its post lists. */
    private static void boards(StubServer s, Store st) {
        s.route("/bbs_index2_url", req -> {
            Map<String, Object> b = st.byId("pindaos", req.get("id"));
            if (b == null) return Store.row("ret", false, "msg", "频道不存在", "not_have", true);
            String id = str(b.get("id"));
            String uid = uid(s, req);
            List<Map<String, Object>> posts = postRows(st, id);
            posts.sort(Comparator.comparingLong(r -> -num(r.get("create_time"))));
            long dayAgo = System.currentTimeMillis() / 1000 - 86400;
            List<Map<String, Object>> mems = st.find("pindao_users", r -> id.equals(str(r.get("kind_id"))));
            if (!blank(uid)) {
                st.remove("pindao_visitors", r -> id.equals(str(r.get("kind_id"))) && uid.equals(str(r.get("uid"))));
                st.insert("pindao_visitors", Store.row("kind_id", id, "uid", uid, "time", System.currentTimeMillis() / 1000));
            }
            List<Map<String, Object>> visitors = new ArrayList<>();
            for (Map<String, Object> v : st.find("pindao_visitors", r -> id.equals(str(r.get("kind_id"))))) {
                Map<String, Object> vu = user(st, v.get("uid"));
                visitors.add(0, Store.row("uid", str(v.get("uid")), "name", vu == null ? "" : str(vu.get("name")),
                        "tx_id", vu == null ? "0" : str(vu.getOrDefault("img_id", "0")), "create_time", num(v.get("time")), "save_time", num(v.get("time"))));
            }
            int replyNum = 0;
            for (Map<String, Object> p : posts) replyNum += (int) num(p.get("reply_num"));
            return Store.row("ret", true, "msg", "", "id", id, "kind", str(b.get("name")), "desc", str(b.get("desc")),
                    "img_id", str(b.getOrDefault("img_id", "0")), "audio_id", str(b.getOrDefault("audio_id", "0")),
                    "audio_len", num(b.get("audio_len")), "creator", str(b.get("creator")).equals(uid),
                    "pm", pm(st, b, uid), "user_num", mems.size(), "post_num", posts.size(), "reply_num", replyNum,
                    "today_num", posts.stream().filter(r -> num(r.get("create_time")) >= dayAgo).count(),
                    "net_pd_num", links(st, id).size(), "loc_addr", str(b.get("addr")), "addr", str(b.get("addr")), "visitorlist", visitors, "gps_lng", decimal(b.get("gps_lng")), "gps_lat", decimal(b.get("gps_lat")),
                    "plist", page(posts, "0", "5"), "flist", new ArrayList<>(), "pdlist", links(st, id));
        });
        // Boards to discover: the most followed first, each with its member count and distance in metres.
        s.route("/bbs_hot_kinds2_url", req -> {
            double lng = decimal(req.get("gps_lng")), lat = decimal(req.get("gps_lat"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> b : st.find("pindaos", r -> true)) {
                String id = str(b.get("id"));
                double dx = (decimal(b.get("gps_lng")) - lng) * Math.cos(Math.toRadians(lat)), dy = decimal(b.get("gps_lat")) - lat;
                list.add(Store.row("id", id, "kind", str(b.get("name")), "desc", str(b.get("desc")), "addr", str(b.get("addr")),
                        "img_id", str(b.getOrDefault("img_id", "0")), "create_time", num(b.get("create_time")),
                        "distance", (long) (Math.sqrt(dx * dx + dy * dy) * 111195),
                        "user_num", st.find("pindao_users", r -> id.equals(str(r.get("kind_id")))).size()));
            }
            list.sort(Comparator.comparingLong((Map<String, Object> r) -> -num(r.get("user_num")))
                    .thenComparingLong(r -> -num(r.get("create_time"))));
            return Store.row("ret", true, "msg", "", "list", page(list, req.get("begin"), req.get("plen")));
        });
        s.route("/bbs_info_url", req -> {
            Map<String, Object> b = st.byId("pindaos", req.get("id"));
            if (b == null) return Store.row("ret", false, "msg", "频道不存在", "not_have", true);
            return Store.row("ret", true, "msg", "", "id", str(b.get("id")), "kind", str(b.get("name")), "desc", str(b.get("desc")),
                    "img_id", str(b.getOrDefault("img_id", "0")), "audio_id", str(b.getOrDefault("audio_id", "0")),
                    "audio_len", num(b.get("audio_len")), "k_status", num(b.get("k_status")), "addr", str(b.get("addr")));
        });
        // Only the board's creator (its manager, pm 0) edits it; the place changes only when gps_edit is set.
        s.route("/bbs_info_edit_url", req -> {
            Map<String, Object> b = st.byId("pindaos", req.get("id"));
            if (b == null) return Store.row("ret", false, "msg", "频道不存在", "not_have", true);
            String uid = uid(s, req);
            if (blank(uid) || !str(b.get("creator")).equals(uid)) return fail("没有权限");
            String name = str(req.get("name")).trim();
            String desc = str(req.get("desc")).trim();
            if (blank(req.get("img_id")) || "0".equals(req.get("img_id"))) return fail("图标不能为空");
            if (name.length() < 2) return fail("错误的名称，须为2个字以上");
            if (desc.length() < 10) return fail("错误的文字介绍，须为10个字以上");
            if (st.first("pindaos", r -> name.equals(str(r.get("name"))) && !str(b.get("id")).equals(str(r.get("id")))) != null) return fail("频道已存在");
            b.put("name", name);
            b.put("desc", desc);
            b.put("img_id", str(req.get("img_id")));
            b.put("k_status", num(req.get("k_status")));
            b.put("audio_id", num(req.get("audio_id")));
            b.put("audio_len", num(req.get("audio_len")));
            if ("true".equals(req.get("gps_edit"))) {
                b.put("gps_lng", decimal(req.get("gps_lng")));
                b.put("gps_lat", decimal(req.get("gps_lat")));
                b.put("addr", str(req.get("addr")));
            }
            return ok();
        });
        // The board's creator names (set) or drops (del) uid as a manager (pm 2) of board kind_id;
        // the caller is the session's user, else phone_uid ("uid" names the member).
        s.route("/pindao_manager_set_url", req -> manager(s, st, req, true));
        s.route("/pindao_manager_del_url", req -> manager(s, st, req, false));
        // Linked boards (关联频道) of board kind_id: its managers link the boards of list (a JSON array of {id, ...}) or
        // unlink net_id; bbs_index2_url's pdlist and bbs_net_pd_url read them back.
        s.route("/bbs_net_pd_add_url", req -> {
            Map<String, Object> b = st.byId("pindaos", req.get("kind_id"));
            if (b == null) return Store.row("ret", false, "msg", "频道不存在", "not_have", true);
            if (pm(st, b, uid(s, req)) < 0) return fail("没有权限");
            List<?> list;
            try {
                list = new com.google.gson.Gson().fromJson(str(req.get("list")), List.class);
            } catch (RuntimeException e) {
                list = null;
            }
            if (list == null || list.isEmpty()) return fail("请选择频道");
            for (Object o : list) {
                String net = o instanceof Map ? str(((Map<?, ?>) o).get("id")) : "";
                if (st.byId("pindaos", net) == null || net.equals(str(b.get("id")))) return fail("频道不存在");
                if (st.first("pindao_links", r -> str(b.get("id")).equals(str(r.get("kind_id"))) && net.equals(str(r.get("net_id")))) != null) return fail("已关联该频道");
            }
            for (Object o : list) st.insert("pindao_links", Store.row("kind_id", str(b.get("id")), "net_id", str(((Map<?, ?>) o).get("id")),
                    "time", System.currentTimeMillis() / 1000));
            return ok();
        });
        s.route("/bbs_net_pd_del_url", req -> {
            Map<String, Object> b = st.byId("pindaos", req.get("kind_id"));
            if (b == null) return Store.row("ret", false, "msg", "频道不存在", "not_have", true);
            if (pm(st, b, uid(s, req)) < 0) return fail("没有权限");
            String net = str(req.get("net_id"));
            return st.remove("pindao_links", r -> str(b.get("id")).equals(str(r.get("kind_id"))) && net.equals(str(r.get("net_id")))) ? ok() : fail("未关联该频道");
        });
        // A manager recommends board id (LbbsEditActivity's 推荐); pindao_init_tj_url lists the boards so marked.
        s.route("/tj_bbs_kind_url", req -> {
            Map<String, Object> b = st.byId("pindaos", req.get("id"));
            if (b == null) return Store.row("ret", false, "msg", "频道不存在", "not_have", true);
            if (pm(st, b, uid(s, req)) < 0) return fail("没有权限");
            b.put("tj", true);
            return ok();
        });
        // The count of recommended boards (PindaoTjPdUtil's badge): those zbt_app_tjpd_url lists, the boards the user does not follow.
        s.route("/zbt_app_tjpd_cnt_url", req -> {
            String uid = str(uid(s, req));
            return Store.row("ret", true, "msg", "", "cnt", st.find("pindaos", b -> st.first("pindao_users",
                    r -> str(b.get("id")).equals(str(r.get("kind_id"))) && uid.equals(str(r.get("uid")))) == null).size());
        });
        s.route("/bbs_net_pd_url", req -> Store.row("ret", true, "msg", "", "list", links(st, str(req.get("kind_id")))));
        StubServer.Handler hot = req -> {
            List<Map<String, Object>> posts = postRows(st, str(req.get("id")));
            posts.forEach(r -> r.put("distance", postDistance(r, req)));
            posts.sort(Comparator.comparingLong((Map<String, Object> r) -> -num(r.get("reply_num")))
                    .thenComparingLong(r -> -num(r.get("create_time"))));
            return Store.row("ret", true, "msg", "", "pm", boardPm(s, st, req), "list", page(posts, req.get("begin"), req.get("plen")));
        };
        s.route("/hot_bbs_posts2", hot);
        s.route("/hot_bbs_posts", hot); // LbbsPostListActivity's hot tab
        s.route("/nearby_posts", req -> {
            List<Map<String, Object>> posts = postRows(st, str(req.get("id")));
            posts.forEach(r -> r.put("distance", postDistance(r, req)));
            posts.sort(Comparator.comparingLong(r -> num(r.get("distance"))));
            return Store.row("ret", true, "msg", "", "pm", boardPm(s, st, req), "list", page(posts, req.get("begin"), req.get("plen")));
        });
        // Posts of every board that carry a place, nearest first, each with its distance in metres.
        s.route("/nearby_all_posts", req -> Store.row("ret", true, "msg", "", "pm", -1,
                "list", page(nearbyPosts(st, req), req.get("begin"), req.get("plen"))));
    }

    /**
     * Nearby (附近): what has a place, nearest the request's gps_lng/gps_lat first: posts, their
     * feeds, users, boards, life channels ("shop_pindaos") and communities ("apps" rows).
     */
    private static void nearby(StubServer s, Store st) {
        s.route("/huashuo_nearby_infos2_url", req -> {
            String uid = uid(s, req);
            List<Map<String, Object>> users = new ArrayList<>();
            for (Map<String, Object> u : nearest(st.find("users", r -> !str(r.get("uid")).equals(uid)), req)) {
                users.add(Store.row("uid", str(u.get("uid")), "name", str(u.get("name")),
                        "tx_id", str(u.getOrDefault("img_id", "0")), "distance", u.get("distance")));
            }
            List<Map<String, Object>> pds = new ArrayList<>();
            for (Map<String, Object> b : nearest(st.find("pindaos", r -> true), req)) {
                pds.add(Store.row("id", str(b.get("id")), "kind", str(b.get("name")), "desc", str(b.get("desc")),
                        "img_id", str(b.getOrDefault("img_id", "0")), "distance", b.get("distance")));
            }
            List<Map<String, Object>> life = new ArrayList<>();
            for (Map<String, Object> p : st.find("shop_pindaos", r -> true)) {
                life.add(Store.row("id", str(p.get("id")), "title", str(p.get("title")), "img_id", str(p.getOrDefault("img_id", "0"))));
            }
            return Store.row("ret", true, "msg", "", "plist", page(nearbyPosts(st, req), "0", "5"),
                    "flist", page(nearbyFeeds(st, req), "0", "5"), "user_list", page(users, "0", "10"),
                    "pdlist", page(pds, "0", "8"), "lifepd_list", life, "shequn_list", page(communities(st, req), "0", "8"));
        });
        s.route("/huashuo_nearby_feeds_url", req -> Store.row("ret", true, "msg", "",
                "list", page(nearbyFeeds(st, req), req.get("begin"), req.get("plen"))));
        s.route("/shequn_nearby_url", req -> Store.row("ret", true, "msg", "",
                "list", page(communities(st, req), req.get("begin"), req.get("plen"))));
    }

    /** Posts of every board that carry a place, nearest first, each with its board's name and its distance. */
    private static List<Map<String, Object>> nearbyPosts(Store st, StubServer.Request req) {
        List<Map<String, Object>> posts = new ArrayList<>();
        for (Map<String, Object> b : st.find("pindaos", r -> true)) {
            for (Map<String, Object> p : postRows(st, str(b.get("id")))) {
                p.put("kind", str(b.get("name")));
                posts.add(p);
            }
        }
        return nearest(posts, req);
    }

    /** The nearby posts as feeds (动态): who wrote what, on which board, where and when. */
    private static List<Map<String, Object>> nearbyFeeds(Store st, StubServer.Request req) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : nearbyPosts(st, req)) {
            out.add(Store.row("feed_id", str(p.get("post_id")), "uid", str(p.get("uid")), "user_name", str(p.get("user_name")),
                    "tx_id", str(p.get("tx_id")), "kind", str(p.get("kind")), "kind_id", str(p.get("kind_id")),
                    "title", str(p.get("subject")), "content", str(p.get("simple")), "msg", "发表了话题", "cs", "",
                    "loc_addr", str(p.get("loc_addr")), "save_time", num(p.get("create_time"))));
        }
        return out;
    }

    /** Communities (社群, "apps" rows) that carry a place, nearest first; kind is the community's app_kind. */
    private static List<Map<String, Object>> communities(Store st, StubServer.Request req) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : nearest(st.find("apps", r -> true), req)) {
            out.add(Store.row("id", str(a.get("id")), "name", str(a.get("name")), "logo", str(a.getOrDefault("logo", "0")),
                    "kind", str(a.get("app_kind")), "distance", a.get("distance")));
        }
        return out;
    }

    /** Copies of the rows that have a gps_lng/gps_lat, each with its distance in metres from the request's, nearest first. */
    private static List<Map<String, Object>> nearest(List<Map<String, Object>> rows, StubServer.Request req) {
        double lng = decimal(req.get("gps_lng")), lat = decimal(req.get("gps_lat"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            if (decimal(r.get("gps_lng")) == 0 && decimal(r.get("gps_lat")) == 0) continue;
            double dx = (decimal(r.get("gps_lng")) - lng) * Math.cos(Math.toRadians(lat)), dy = decimal(r.get("gps_lat")) - lat;
            Map<String, Object> c = new HashMap<>(r);
            c.put("distance", (long) (Math.sqrt(dx * dx + dy * dy) * 111195));
            out.add(c);
        }
        out.sort(Comparator.comparingLong(r -> num(r.get("distance"))));
        return out;
    }

    // ---- rows in the shapes the screens read

    /**
     * The older discover screens (boards by followers, newest, nearest, by keyword, in tabs), a board's
     * members, visitors and activity, the square's summary, flagged posts and friends' posts, and the
     * news of the boards a user follows.
     */
    private static void discover(StubServer s, Store st) {
        s.route("/bbs_hot_kinds_url", req -> kindList(st, st.find("pindaos", r -> true), req, "user_num", false));
        s.route("/bbs_kinds_new_url", req -> kindList(st, st.find("pindaos", r -> true), req, "create_time", false));
        s.route("/bbs_kinds_nearby_url", req -> {
            if (blank(req.get("gps_lng")) || blank(req.get("gps_lat"))) return fail("无法获取位置");
            String app = str(req.get("app_kind"));
            return kindList(st, st.find("pindaos", r -> r.get("gps_lng") != null
                    && (blank(app) || blank(r.get("app_kind")) || app.equals(str(r.get("app_kind"))))), req, "distance", true);
        });
        s.route("/bbs_kinds_query_url", req -> {
            String key = str(req.get("key")).trim();
            if (key.isEmpty()) return fail("请输入关键字");
            return kindList(st, st.find("pindaos", r -> key.equals(str(r.get("id"))) // a name or a board ID
                    || str(r.get("name")).contains(key) || str(r.get("desc")).contains(key)), req, "user_num", false);
        });
        s.route("/dgc_pindao_list_url", req -> Store.row("ret", true, "msg", "", "list", List.of(
                Store.row("tab_id", "热门", "pd_list", kindList(st, st.find("pindaos", r -> true), req, "user_num", false).get("list")),
                Store.row("tab_id", "最新", "pd_list", kindList(st, st.find("pindaos", r -> true), req, "create_time", false).get("list")))));
        s.route("/pindao_mem_list_url", req -> {
            Map<String, Object> b = st.byId("pindaos", req.get("id"));
            if (b == null) return Store.row("ret", false, "msg", "频道不存在", "not_have", true);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> m : st.find("pindao_users", r -> str(b.get("id")).equals(str(r.get("kind_id"))))) {
                Map<String, Object> u = user(st, m.get("uid"));
                if (u == null) continue;
                boolean creator = str(b.get("creator")).equals(str(m.get("uid")));
                list.add(Store.row("uid", str(m.get("uid")), "name", str(u.get("name")), "tx_id", str(u.getOrDefault("img_id", "0")),
                        "jia_time", num(m.get("time")), "creator", creator, "create_time", num(b.get("create_time")),
                        "pm", pm(st, b, str(m.get("uid")))));
            }
            return Store.row("ret", true, "msg", "", "not_have", list.isEmpty(), "list", page(list, req.get("begin"), req.get("plen")));
        });
        s.route("/bbs_index_visitor_url", req -> {
            String id = str(req.get("id"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> v : st.find("pindao_visitors", r -> id.equals(str(r.get("kind_id"))))) {
                Map<String, Object> u = user(st, v.get("uid"));
                if (u == null) continue;
                list.add(0, Store.row("uid", str(v.get("uid")), "name", str(u.get("name")), "tx_id", str(u.getOrDefault("img_id", "0")),
                        "save_time", num(v.get("time")), "distance", distance(u, req)));
            }
            return Store.row("ret", true, "msg", "", "not_have", list.isEmpty(), "list", page(list, req.get("begin"), req.get("plen")));
        });
        // A board's activity: its posts and the replies under them, newest first.
        s.route("/bbs_feeds_url", req -> {
            String id = str(req.get("kind_id"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> p : st.find("posts", r -> id.equals(str(r.get("kind_id"))))) {
                String postId = str(p.get("post_id"));
                list.add(feed(st, "p" + postId, p.get("uid"), p, "发表了话题", str(p.get("content")), num(p.get("create_time"))));
                for (Map<String, Object> r : replies(st, postId)) {
                    list.add(feed(st, "r" + str(r.get("reply_id")), r.get("uid"), p, "回复了话题", str(r.get("content")), num(r.get("time"))));
                }
            }
            list.sort(Comparator.comparingLong(r -> -num(r.get("save_time"))));
            return Store.row("ret", true, "msg", "", "not_have", list.isEmpty(), "list", page(list, req.get("begin"), req.get("plen")));
        });
        // The square: hot posts, boards by followers, by posts, newest and nearest.
        s.route("/huashuo_main_url", req -> {
            List<Map<String, Object>> hot = appPosts(st, "");
            hot.sort(Comparator.comparingLong((Map<String, Object> r) -> -num(r.get("reply_num"))).thenComparingLong(r -> -num(r.get("create_time"))));
            List<Map<String, Object>> all = st.find("pindaos", r -> true);
            List<Map<String, Object>> byPosts = kindRows(st, all, req);
            byPosts.sort(Comparator.comparingLong(r -> -postRows(st, str(r.get("id"))).size()));
            Object nearby = blank(req.get("gps_lng")) ? new ArrayList<>()
                    : kindList(st, st.find("pindaos", r -> r.get("gps_lng") != null), req, "distance", true).get("list");
            return Store.row("ret", true, "msg", "", "hs_list", page(hot, "0", req.get("hs_num")),
                    "hotp_list", page((List<Map<String, Object>>) kindList(st, all, req, "user_num", false).get("list"), "0", req.get("hotp_num")),
                    "tjp_list", page(byPosts, "0", req.get("tjp_num")),
                    "last_list", page((List<Map<String, Object>>) kindList(st, all, req, "create_time", false).get("list"), "0", req.get("last_num")),
                    "nearby_list", page((List<Map<String, Object>>) nearby, "0", req.get("nearby_num")));
        });
        // Posts carrying any of the flag's bits (精华 128, 置顶 256), newest first.
        s.route("/bbs_flag_posts_url", req -> {
            long flag = num(req.get("flag"));
            List<Map<String, Object>> posts = appPosts(st, str(req.get("app_kind")));
            posts.removeIf(r -> (num(r.get("flag")) & flag) == 0);
            posts.sort(Comparator.comparingLong(r -> -num(r.get("create_time"))));
            return Store.row("ret", true, "msg", "", "list", page(posts, req.get("begin"), req.get("plen")));
        });
        s.route("/bbs_friends_posts_url", req -> {
            String uid = uid(s, req);
            if (blank(uid)) return fail("请先登录");
            List<String> friends = new ArrayList<>();
            for (Map<String, Object> f : st.find("friends", r -> uid.equals(str(r.get("uid"))) || uid.equals(str(r.get("to_uid"))))) {
                friends.add(uid.equals(str(f.get("uid"))) ? str(f.get("to_uid")) : str(f.get("uid")));
            }
            List<Map<String, Object>> posts = appPosts(st, "");
            posts.removeIf(r -> !friends.contains(str(r.get("uid"))));
            posts.sort(Comparator.comparingLong(r -> -num(r.get("create_time"))));
            return Store.row("ret", true, "msg", "", "pm", -1, "list", page(posts, req.get("begin"), req.get("plen")));
        });
        // The square's newest posts over all boards of an app (the last `day` days when day > 0).
        s.route("/new_posts_action2", req -> {
            long day = num(req.get("day"));
            long since = day > 0 ? System.currentTimeMillis() / 1000 - day * 86400 : 0;
            List<Map<String, Object>> posts = appPosts(st, str(req.get("app_kind")));
            posts.removeIf(r -> num(r.get("create_time")) < since);
            posts.sort(Comparator.comparingLong(r -> -num(r.get("create_time"))));
            return Store.row("ret", true, "msg", "", "list", page(posts, req.get("begin"), req.get("plen")));
        });
        // Who visited the app's boards lately, each user once at his last visit, newest first.
        s.route("/hot_visitors", req -> {
            String app = str(req.get("app_kind"));
            long day = num(req.get("day"));
            long since = day > 0 ? System.currentTimeMillis() / 1000 - day * 86400 : 0;
            Map<String, Map<String, Object>> last = new HashMap<>();
            for (Map<String, Object> v : st.find("pindao_visitors", r -> num(r.get("time")) >= since)) {
                Map<String, Object> b = st.byId("pindaos", v.get("kind_id"));
                if (b == null || !(blank(b.get("app_kind")) || app.equals(str(b.get("app_kind"))))) continue;
                Map<String, Object> u = user(st, v.get("uid"));
                Map<String, Object> had = last.get(str(v.get("uid")));
                if (u == null || had != null && num(had.get("save_time")) >= num(v.get("time"))) continue;
                last.put(str(v.get("uid")), Store.row("uid", str(v.get("uid")), "name", str(u.get("name")),
                        "tx_id", str(u.getOrDefault("img_id", "0")), "save_time", num(v.get("time")), "distance", distance(u, req)));
            }
            List<Map<String, Object>> list = new ArrayList<>(last.values());
            list.sort(Comparator.comparingLong(r -> -num(r.get("save_time"))));
            return Store.row("ret", true, "msg", "", "not_have", list.isEmpty(), "list", page(list, req.get("begin"), req.get("plen")));
        });
        // The boards named in "list" (else those the user follows), with their posts since the user's last visit.
        s.route("/bbs_user_news_url", req -> {
            String uid = uid(s, req);
            List<String> ids = new ArrayList<>();
            for (java.util.regex.Matcher m = java.util.regex.Pattern.compile("[^\\[\\]\",\\s]+").matcher(str(req.get("list"))); m.find(); ) {
                if (!"null".equals(m.group())) ids.add(m.group());
            }
            if (ids.isEmpty()) for (Map<String, Object> f : st.find("pindao_users", r -> str(uid).equals(str(r.get("uid"))))) ids.add(str(f.get("kind_id")));
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : ids) {
                Map<String, Object> b = st.byId("pindaos", id);
                if (b == null) continue;
                Map<String, Object> seen = st.first("pindao_visitors", r -> id.equals(str(r.get("kind_id"))) && str(uid).equals(str(r.get("uid"))));
                Map<String, Object> joined = st.first("pindao_users", r -> id.equals(str(r.get("kind_id"))) && str(uid).equals(str(r.get("uid"))));
                long since = seen != null ? num(seen.get("time")) : joined != null ? num(joined.get("time")) : 0;
                List<Map<String, Object>> news = st.find("posts", r -> id.equals(str(r.get("kind_id"))) && num(r.get("create_time")) > since);
                news.sort(Comparator.comparingLong(r -> -num(r.get("create_time"))));
                list.add(Store.row("id", id, "kind", str(b.get("name")), "img_id", str(b.getOrDefault("img_id", "0")), "cnt", news.size(),
                        "title", news.isEmpty() ? "" : str(news.get(0).get("subject"))));
            }
            return Store.row("ret", true, "msg", "", "not_have", list.isEmpty(), "list", list);
        });
    }

    private static Map<String, Object> feed(Store st, String id, Object uid, Map<String, Object> post, String msg, String content, long time) {
        Map<String, Object> u = user(st, uid);
        return Store.row("feed_id", id, "uid", str(uid), "user_name", u == null ? "" : str(u.get("name")),
                "tx_id", u == null ? "0" : str(u.getOrDefault("img_id", "0")), "title", str(post.get("subject")), "content", content,
                "msg", msg, "kind_id", str(post.get("kind_id")), "post_id", str(post.get("post_id")), "loc_addr", str(post.get("addr")), "save_time", time);
    }

    /** Boards as the older discover lists read them, sorted by a field (ascending or descending), one page. */
    private static Map<String, Object> kindList(Store st, List<Map<String, Object>> boards, StubServer.Request req, String by, boolean up) {
        List<Map<String, Object>> list = kindRows(st, boards, req);
        list.sort(Comparator.comparingLong((Map<String, Object> r) -> up ? num(r.get(by)) : -num(r.get(by)))
                .thenComparingLong(r -> -num(r.get("create_time"))));
        List<Map<String, Object>> one = page(list, req.get("begin"), req.get("plen"));
        // an empty page is refused: these screens end their paging on it and build no list from it
        return Store.row("ret", !one.isEmpty(), "msg", one.isEmpty() ? "没有找到相关频道" : "", "not_have", one.isEmpty(), "list", one);
    }

    private static List<Map<String, Object>> kindRows(Store st, List<Map<String, Object>> boards, StubServer.Request req) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> b : boards) {
            String id = str(b.get("id"));
            int users = st.find("pindao_users", r -> id.equals(str(r.get("kind_id")))).size();
            list.add(Store.row("id", id, "kind_id", id, "kind", str(b.get("name")), "desc", str(b.get("desc")), "addr", str(b.get("addr")),
                    "img_id", str(b.getOrDefault("img_id", "0")), "audio_id", str(b.getOrDefault("audio_id", "0")),
                    "audio_len", num(b.get("audio_len")), "create_time", num(b.get("create_time")),
                    "distance", distance(b, req), "user_num", users, "join_num", users));
        }
        return list;
    }

    /** Metres from the request's gps_lng/gps_lat to a row's. */
    private static long distance(Map<String, Object> row, StubServer.Request req) {
        double lng = decimal(req.get("gps_lng")), lat = decimal(req.get("gps_lat"));
        double dx = (decimal(row.get("gps_lng")) - lng) * Math.cos(Math.toRadians(lat)), dy = decimal(row.get("gps_lat")) - lat;
        return (long) (Math.sqrt(dx * dx + dy * dy) * 111195);
    }

    private static Map<String, Object> manager(StubServer s, Store st, StubServer.Request req, boolean set) {
        Map<String, Object> b = st.byId("pindaos", req.get("kind_id"));
        if (b == null) return Store.row("ret", false, "msg", "频道不存在", "not_have", true);
        String sid = req.get("s_id");
        Map<String, Object> ses = sid == null ? null : st.first("sessions", r -> sid.equals(str(r.get("s_id"))));
        String me = ses != null && !blank(ses.get("uid")) ? str(ses.get("uid")) : str(req.get("phone_uid"));
        if (pm(st, b, me) != 0) return fail("没有权限");
        String uid = str(req.get("uid")), id = str(b.get("id"));
        if (user(st, uid) == null) return fail("用户不存在");
        if (set) {
            if (pm(st, b, uid) >= 0) return fail("已是管理员");
            st.insert("pindao_managers", Store.row("kind_id", id, "uid", uid, "time", System.currentTimeMillis() / 1000));
        } else if (!st.remove("pindao_managers", r -> id.equals(str(r.get("kind_id"))) && uid.equals(str(r.get("uid"))))) {
            return fail("不是管理员");
        }
        return ok();
    }

    /** The boards linked to board id, the first linked first, as kind, id, img_id, desc. */
    private static List<Map<String, Object>> links(Store st, String id) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> l : st.find("pindao_links", r -> id.equals(str(r.get("kind_id"))))) {
            Map<String, Object> n = st.byId("pindaos", l.get("net_id"));
            if (n != null) out.add(Store.row("kind", str(n.get("name")), "id", str(n.get("id")), "img_id", str(n.getOrDefault("img_id", "0")),
                    "desc", str(n.get("desc"))));
        }
        return out;
    }

    /** uid's pm over board b: 0 its creator, 2 a manager the creator named, else -1. */
    static int pm(Store st, Map<String, Object> b, String uid) {
        if (blank(uid)) return -1;
        if (uid.equals(str(b.get("creator")))) return 0;
        return st.first("pindao_managers", r -> str(b.get("id")).equals(str(r.get("kind_id"))) && uid.equals(str(r.get("uid")))) != null ? 2 : -1;
    }

    /** Board b's managers (mlist): its creator (pm 0), then the named managers (pm 2) in the order named; save_time: when each joined. */
    static List<Map<String, Object>> managers(Store st, Map<String, Object> b) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Map<String, Object>> named = new ArrayList<>(List.of(Store.row("uid", b.get("creator"))));
        named.addAll(st.find("pindao_managers", r -> str(b.get("id")).equals(str(r.get("kind_id")))));
        for (Map<String, Object> m : named) {
            Map<String, Object> u = user(st, m.get("uid"));
            if (u == null) continue;
            boolean creator = out.isEmpty() && str(b.get("creator")).equals(str(u.get("uid")));
            Map<String, Object> joined = st.first("pindao_users", r -> str(b.get("id")).equals(str(r.get("kind_id"))) && str(u.get("uid")).equals(str(r.get("uid"))));
            out.add(Store.row("uid", str(u.get("uid")), "name", str(u.get("name")), "tx_id", str(u.getOrDefault("img_id", "0")),
                    "pm", creator ? 0 : 2, "creator", creator, "create_time", creator ? num(b.get("create_time")) : num(m.get("time")),
                    "save_time", joined == null ? 0 : num(joined.get("time"))));
        }
        return out;
    }

    /** The caller's pm over the board named by the id param: 0 for its creator, else -1. */
    private static int boardPm(StubServer s, Store st, StubServer.Request req) {
        Map<String, Object> b = st.byId("pindaos", req.get("id"));
        String uid = uid(s, req);
        return b != null && !blank(uid) && uid.equals(str(b.get("creator"))) ? 0 : -1;
    }

    /** A post's distance: metres to its gps_lng/gps_lat, or 10^7 (MyFormat's "未知") when it or the request has no place. */
    static long postDistance(Map<String, Object> post, StubServer.Request req) {
        boolean none = decimal(post.get("gps_lng")) == 0 && decimal(post.get("gps_lat")) == 0
                || decimal(req.get("gps_lng")) == 0 && decimal(req.get("gps_lat")) == 0;
        return none ? 10000000 : distance(post, req);
    }

    private static List<Map<String, Object>> postRows(Store st, String kindId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : st.find("posts", r -> kindId.equals(str(r.get("kind_id"))))) {
            String id = str(p.get("post_id"));
            String content = str(p.get("content"));
            Map<String, Object> u = user(st, p.get("uid"));
            List<String> imgs = new ArrayList<>();
            for (java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[img:(\\d+)\\]").matcher(content); m.find(); ) {
                imgs.add(m.group(1));
            }
            out.add(Store.row("post_id", id, "kind_id", kindId, "subject", str(p.get("subject")),
                    "simple", content.replaceAll("\\[[a-z]+:[^\\]]*\\]", ""), "uid", str(p.get("uid")),
                    "user_name", u == null ? "" : str(u.get("name")), "tx_id", u == null ? "0" : str(u.getOrDefault("img_id", "0")),
                    "create_time", num(p.get("create_time")), "edit_time", num(p.get("edit_time")),
                    "reply_num", replies(st, id).size(), "subr_num", subCount(st, id), "flag", (int) num(p.get("post_flag")),
                    "img_id", imgs.isEmpty() ? "0" : imgs.get(0), "img_list", imgs, "img_wh", new HashMap<String, Object>(),
                    "audio_id", str(p.getOrDefault("xid", "0")), "audio_len", num(p.get("xlen")), "distance", 0,
                    "loc_addr", str(p.get("addr")), "gps_lng", decimal(p.get("gps_lng")), "gps_lat", decimal(p.get("gps_lat"))));
        }
        return out;
    }

    private static List<Map<String, Object>> replyRows(Store st, String postId, String viewer, boolean newestFirst) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : replies(st, postId)) {
            String rid = str(r.get("reply_id"));
            Map<String, Object> u = user(st, r.get("uid"));
            List<Map<String, Object>> subs = new ArrayList<>();
            for (Map<String, Object> c : st.find("sub_replies", x -> rid.equals(str(x.get("reply_id"))))) {
                Map<String, Object> cu = user(st, c.get("uid"));
                subs.add(Store.row("sub_id", str(c.get("sub_id")), "uid", str(c.get("uid")), "content", str(c.get("content")),
                        "reply_time", num(c.get("time")), "user_name", cu == null ? "" : str(cu.get("name")),
                        "tx_id", cu == null ? "0" : str(cu.getOrDefault("img_id", "0"))));
            }
            out.add(Store.row("reply_id", rid, "post_id", postId, "uid", str(r.get("uid")),
                    "user_name", u == null ? "" : str(u.get("name")), "tx_id", u == null ? "0" : str(u.getOrDefault("img_id", "0")),
                    "content", str(r.get("content")), "reply_time", num(r.get("time")), "edit_time", num(r.get("edit_time")),
                    "layer", (int) num(r.get("layer")), "praise_num", praiseCount(st, rid), "isPraise", praised(st, rid, viewer),
                    "isCollect", false, "isReport", false, "xid", str(r.getOrDefault("xid", "0")), "xlen", num(r.get("xlen")),
                    "xkind", str(r.get("xkind")), "sub_list", subs));
        }
        if (newestFirst) java.util.Collections.reverse(out);
        return out;
    }

    private static List<Map<String, Object>> replies(Store st, String postId) {
        return st.find("replies", r -> postId.equals(str(r.get("post_id"))));
    }

    private static int subCount(Store st, String postId) {
        return st.find("sub_replies", r -> postId.equals(str(r.get("post_id")))).size();
    }

    private static int praiseCount(Store st, String id) {
        return st.find("praises", r -> id.equals(str(r.get("support_id")))).size();
    }

    private static boolean praised(Store st, String id, String uid) {
        return !blank(uid) && st.first("praises", r -> id.equals(str(r.get("support_id"))) && uid.equals(str(r.get("uid")))) != null;
    }

    private static boolean collected(Store st, String id, String uid) {
        return !blank(uid) && st.first("acts", r -> id.equals(str(r.get("post_id"))) && uid.equals(str(r.get("uid")))
                && "0".equals(str(r.get("action")))) != null;
    }

    /** The writer, the post's writer or the board's creator may delete a reply or a comment. */
    private static boolean mayDelete(Store st, String uid, Object writer, Object postId) {
        if (blank(uid)) return false;
        if (uid.equals(str(writer))) return true;
        Map<String, Object> p = post(st, postId);
        if (p == null) return false;
        if (uid.equals(str(p.get("uid")))) return true;
        Map<String, Object> b = st.byId("pindaos", p.get("kind_id"));
        return b != null && uid.equals(str(b.get("creator")));
    }

    private static Map<String, Object> post(Store st, Object id) {
        return id == null ? null : st.first("posts", r -> str(id).equals(str(r.getOrDefault("post_id", r.get("id")))));
    }

    /** The signed-in user: the session's uid, else the uid the request names. */
    private static String uid(StubServer s, StubServer.Request req) {
        String sid = req.get("s_id");
        Map<String, Object> ses = sid == null ? null : s.store.first("sessions", r -> sid.equals(str(r.get("s_id"))));
        if (ses != null && !blank(str(ses.get("uid")))) return str(ses.get("uid"));
        return firstNonEmpty(req.get("uid"), req.get("s_udid"));
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> all, String begin, String len) {
        int b = (int) Math.max(0, num(begin));
        int n = len == null ? 20 : (int) num(len);
        return new ArrayList<>(all.subList(Math.min(b, all.size()), Math.min(all.size(), b + n)));
    }

    private static Map<String, Object> ok() {
        return Store.row("ret", true, "msg", "");
    }

    private static String firstNonEmpty(String a, String b) {
        return blank(a) || "null".equals(a) ? b : a;
    }
}
