/*
 * Stand-in server endpoints of the shopping version's screens (com.seldefen.app), on the
 * fixed hosts api.shop.example, api.store.example, api.shopapp.example and api.mall.example
 * (stubs/hosts points them here). Replies take the JsonResult envelope: {ret, message, type
 * LIST|SINGLE|NONE, results | result, page, totalPage, limit}. Rows in the shared store: "users"
 * (registration writes what login checks), "shop_goods" (a small catalogue this stand-in starts
 * with), "shop_comments", "shop_praises", "shop_queries" (searches, read back as hot words).
 */
package selnotia.stub;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class ShopAppHandlers {
    private static final int LIMIT = 10;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String SHOP = "api.shop.example/v2/";
    private static final String STORE = "api.store.example/v2/";
    private static final String APP = "api.shopapp.example/v2/";
    private static final String MALL = "api.mall.example/v2/";

    private ShopAppHandlers() {
    }

    public static void register(StubServer s) {
        Store st = s.store;
        seed(st);

        // account
        s.route(SHOP + "is_register", req -> {
            String phone = req.get("phone");
            boolean known = !empty(phone) && st.first("users", r -> phone.equals(r.get("phone"))) != null;
            return known ? none(true, "该手机号已注册") : none(false, "该手机号未注册");
        });
        s.route(SHOP + "register", req -> {
            String phone = req.get("phone");
            String name = req.get("name");
            String pwd = req.get("password");
            if (empty(phone) || empty(name) || empty(pwd)) return none(false, "注册信息不完整");
            if (st.first("users", r -> phone.equals(r.get("phone"))) != null) return none(false, "该手机号已注册");
            if (st.first("users", r -> name.equals(r.get("name"))) != null) return none(false, "用户名已被使用");
            Map<String, Object> u = st.insert("users", Store.row("uid", st.newId(), "phone", phone, "name", name,
                    "pwd", pwd, "email", req.get("email"), "time", System.currentTimeMillis()));
            return single(userOf(st, u, true));
        });
        s.route(SHOP + "login", req -> {
            String phone = req.get("phone");
            String name = req.get("name");
            String pwd = req.get("password");
            Map<String, Object> u = st.first("users", r -> (!empty(phone) && phone.equals(r.get("phone")))
                    || (!empty(name) && name.equals(r.get("name"))));
            if (u == null) return none(false, "用户不存在");
            if (pwd == null || !pwd.equals(u.get("pwd"))) return none(false, "密码错误");
            return single(userOf(st, u, true));
        });
        s.route(SHOP + "alterpassword", req -> {
            String phone = req.get("phone");
            String pwd = req.get("password");
            Map<String, Object> u = empty(phone) ? null : st.first("users", r -> phone.equals(r.get("phone")));
            if (u == null) return none(false, "该手机号未注册");
            if (empty(pwd)) return none(false, "新密码为空");
            u.put("pwd", pwd);
            return none(true, "密码已修改");
        });
        s.route(SHOP + "logout", req -> {
            Map<String, Object> u = caller(st, req);
            if (u == null) return none(false, "未登录");
            u.remove("cookie");
            return none(true, "已退出");
        });
        s.route(SHOP + "check_third_party_register", req -> {
            String openid = empty(req.get("openid")) ? req.get("uid") : req.get("openid");
            Map<String, Object> u = empty(openid) ? null : st.first("users", r -> openid.equals(r.get("openid")));
            return u == null ? none(false, "未注册") : single(userOf(st, u, true));
        });
        s.route(SHOP + "third_party_register", req -> {
            String openid = req.get("openid");
            if (empty(openid)) return none(false, "缺少第三方帐号");
            Map<String, Object> u = st.first("users", r -> openid.equals(r.get("openid")));
            if (u == null) {
                u = st.insert("users", Store.row("uid", st.newId(), "name", req.get("name"), "openid", openid,
                        "platform", req.get("platform"), "gender", req.get("gender"), "avatar", req.get("profileImage"),
                        "time", System.currentTimeMillis()));
            }
            return single(userOf(st, u, true));
        });
        s.route(SHOP + "profile", req -> {
            Map<String, Object> u = caller(st, req);
            if (u == null) return none(false, "请先登录");
            if (!empty(req.get("newName"))) {
                String name = req.get("newName");
                Map<String, Object> other = st.first("users", r -> name.equals(r.get("name")));
                if (other != null && other != u) return none(false, "用户名已被使用");
                u.put("name", name);
            }
            byte[] image = req.files.get("profileImage");
            if (image != null) {
                String id = st.newId();
                st.insert("images", Store.row("id", id, "bytes", image));
                u.put("avatar", "http://api.shop.example/v2/image?id=" + id);
            }
            Map<String, Object> reply = userOf(st, u, false);
            reply.put("profileImage", u.get("avatar"));
            return single(reply);
        });
        s.route(SHOP + "image", req -> {
            Map<String, Object> img = st.byId("images", req.get("id"));
            return img == null ? new byte[0] : img.get("bytes");
        });

        // goods
        s.route(SHOP + "goods", req -> {
            Map<String, Object> g = st.byId("shop_goods", req.get("id"));
            return g == null ? none(false, "商品不存在") : single(g);
        });
        s.route(SHOP + "category", req -> page(req, goods(st, g -> eq(g.get("category"), req.get("name")))));
        s.route(STORE + "tabs", req -> {
            List<Object> tabs = new ArrayList<>();
            tabs.add(Store.row("name", "推荐", "type", "RECOMMEND", "index", 0, "extra", new HashMap<>()));
            int i = 1;
            for (String c : categories(st)) {
                tabs.add(Store.row("name", c, "type", "GOODS_CATEGORY", "index", i++, "extra", Store.row("categoryShort", c)));
            }
            return list(tabs, 1, 1);
        });
        s.route(STORE + "scrollimages", req -> {
            List<Object> banners = new ArrayList<>();
            for (Map<String, Object> g : goods(st, g -> eq(g.get("sign"), "TOP"))) {
                banners.add(Store.row("id", g.get("id"), "cover", g.get("cover"), "type", "GOODS", "title", g.get("title"), "linkUrl", ""));
            }
            List<String> cats = categories(st);
            for (int i = 0; i < cats.size(); i++) {
                banners.add(Store.row("id", i + 1, "cover", "", "type", "LIST", "title", cats.get(i), "linkUrl", ""));
            }
            return list(banners, 1, 1);
        });
        s.route(STORE + "discount", req -> {
            List<Map<String, Object>> l = goods(st, g -> num(g.get("discount")) > 0 && num(g.get("discount")) < 10);
            l.sort(Comparator.comparingDouble(g -> num(g.get("discount"))));
            return page(req, l);
        });
        s.route(STORE + "recommend", req -> page(req, goods(st, g -> eq(g.get("sign"), "RECOMMEND") || eq(g.get("sign"), "TOP"))));
        s.route(STORE + "amazoncn", req -> page(req, goods(st, g -> eq(g.get("shopName"), "amazoncn"))));
        s.route(STORE + "category/hots", req -> {
            List<Object> l = new ArrayList<>();
            int i = 1;
            for (String c : categories(st)) {
                long n = goods(st, g -> eq(g.get("category"), c)).size();
                l.add(Store.row("name", c, "introduction", n + "件商品", "cover", "",
                        "extra", Store.row("categoryShort", c, "categoryId", i++)));
            }
            return list(l, 1, 1);
        });
        // a LIST banner's id is its category's number, as category/hots counts them (from 1)
        s.route(MALL + "banner/list", req -> {
            List<String> cats = categories(st);
            int i = intOf(req.get("id"), 0);
            String c = i >= 1 && i <= cats.size() ? cats.get(i - 1) : null;
            return page(req, goods(st, g -> eq(g.get("category"), c)));
        });
        s.route(SHOP + "search/goods", req -> search(st, req));
        s.route(APP + "search/goods", req -> search(st, req));
        s.route(APP + "search/hotwords", req -> {
            Map<String, Long> counts = st.table("shop_queries").stream()
                    .collect(Collectors.groupingBy(r -> (String) r.get("q"), LinkedHashMap::new, Collectors.counting()));
            List<Object> words = counts.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                    .limit(12).map(Map.Entry::getKey).collect(Collectors.toList());
            return list(words, 1, 1);
        });
        // the newest row of "shop_releases" {versionCode, versionName, title, content, down_url} above the caller's
        s.route(STORE + "alpha/check", req -> update(st, req));
        s.route(APP + "alpha/check", req -> update(st, req));

        // comments and praise
        s.route(SHOP + "comments", req -> {
            List<Map<String, Object>> l = st.find("shop_comments", c -> eq(c.get("postId"), req.get("postId"))
                    && eq(c.get("postType"), req.get("postType")));
            return page(req, l);
        });
        s.route(SHOP + "add_comment", req -> {
            Map<String, Object> u = caller(st, req);
            if (u == null) return none(false, "请先登录");
            String msg = req.get("message");
            if (empty(msg)) return none(false, "评论内容为空");
            String postId = req.get("postId");
            String type = req.get("postType");
            long layer = st.find("shop_comments", c -> eq(c.get("postId"), postId) && eq(c.get("postType"), type)).size() + 1;
            Map<String, Object> c = st.insert("shop_comments", Store.row("postId", postId, "postType", type,
                    "uid", u.get("uid"), "userName", u.get("name"), "content", msg, "layer", layer,
                    "createTime", System.currentTimeMillis()));
            return single(c);
        });
        s.route(SHOP + "is_praised", req -> {
            Map<String, Object> u = caller(st, req);
            return u != null && praise(st, u, req) != null ? none(true, "已赞") : none(false, "未赞");
        });
        s.route(SHOP + "add_praise", req -> {
            Map<String, Object> u = caller(st, req);
            if (u == null) return none(false, "请先登录");
            if (praise(st, u, req) != null) return none(false, "已经赞过了");
            Map<String, Object> g = st.byId("shop_goods", req.get("postId"));
            st.insert("shop_praises", Store.row("uid", u.get("uid"), "postId", req.get("postId"), "postType", req.get("postType"),
                    "title", req.get("title"), "coverUrl", g == null ? "" : g.get("cover"), "createTime", System.currentTimeMillis()));
            return none(true, "赞成功");
        });
        s.route(SHOP + "cancel_praise", req -> {
            Map<String, Object> u = caller(st, req);
            if (u == null) return none(false, "请先登录");
            Map<String, Object> p = praise(st, u, req);
            if (p == null) return none(false, "还没有赞过");
            st.remove("shop_praises", r -> r == p);
            return none(true, "已取消");
        });
        // pages from 0 here (PraiseListActivity counts so)
        s.route(APP + "my_praises", req -> {
            Map<String, Object> u = caller(st, req);
            if (u == null) return none(false, "请先登录");
            List<Map<String, Object>> l = st.find("shop_praises", p -> eq(p.get("uid"), u.get("uid")));
            l.sort((a, b) -> Long.compare((long) b.get("createTime"), (long) a.get("createTime")));
            int p = intOf(req.get("page"), 0);
            return list(slice(l, p), p, pages(l));
        });
    }

    private static Object update(Store st, StubServer.Request req) {
        int have = intOf(req.get("versionCode"), 0);
        Map<String, Object> newest = null;
        for (Map<String, Object> r : st.find("shop_releases", r -> num(r.get("versionCode")) > have)) {
            if (newest == null || num(r.get("versionCode")) > num(newest.get("versionCode"))) newest = r;
        }
        if (newest == null) return Store.row("isUpdate", 0, "versionCode", have, "versionName", req.get("versionName"));
        Map<String, Object> reply = new HashMap<>(newest);
        reply.put("isUpdate", 1);
        return reply;
    }

    private static Object search(Store st, StubServer.Request req) {
        String q = req.get("q") == null ? "" : req.get("q").trim();
        if (!q.isEmpty()) st.insert("shop_queries", Store.row("q", q, "time", System.currentTimeMillis()));
        String lower = q.toLowerCase();
        return page(req, goods(st, g -> String.valueOf(g.get("title")).toLowerCase().contains(lower)
                || String.valueOf(g.get("category")).toLowerCase().contains(lower)));
    }

    /** The catalogue this stand-in starts with: a few goods in two categories and two shops. */
    private static void seed(Store st) {
        if (!st.table("shop_goods").isEmpty()) return;
        Object[][] rows = {
                {"蓝牙耳机", "数码", "amazoncn", "199", "299", 6.7, "TOP"},
                {"移动电源", "数码", "jd", "89", "129", 6.9, "RECOMMEND"},
                {"机械键盘", "数码", "amazoncn", "399", "399", 0.0, "NONE"},
                {"保温杯", "家居", "tmall", "59", "99", 6.0, "ACTIVE"},
                {"羽绒枕", "家居", "amazoncn", "129", "169", 7.6, "RECOMMEND"},
        };
        long now = System.currentTimeMillis();
        for (Object[] r : rows) {
            String id = st.newId();
            st.insert("shop_goods", Store.row("id", id, "title", r[0], "category", r[1], "shopName", r[2], "price", r[3],
                    "originalPrice", r[4], "discount", r[5], "sign", r[6], "cover", "", "description", r[0] + "，" + r[2] + "有售",
                    "linkUrl", "http://api.shop.example/v2/goods?id=" + id, "updateTime", now));
        }
    }

    private static List<String> categories(Store st) {
        return st.table("shop_goods").stream().map(g -> (String) g.get("category")).distinct().collect(Collectors.toList());
    }

    private static List<Map<String, Object>> goods(Store st, Predicate<Map<String, Object>> where) {
        return st.find("shop_goods", where);
    }

    /** The user the identity parameters (userId + cookie) name, when the cookie is theirs. */
    private static Map<String, Object> caller(Store st, StubServer.Request req) {
        String uid = req.get("userId");
        String cookie = req.get("cookie");
        if (empty(uid) || empty(cookie)) return null;
        return st.first("users", r -> uid.equals(String.valueOf(r.get("uid"))) && cookie.equals(r.get("cookie")));
    }

    private static Map<String, Object> praise(Store st, Map<String, Object> u, StubServer.Request req) {
        return st.first("shop_praises", p -> eq(p.get("uid"), u.get("uid")) && eq(p.get("postId"), req.get("postId"))
                && eq(p.get("postType"), req.get("postType")));
    }

    /** The user as the app's User reads it; a new cookie when signing in. */
    private static Map<String, Object> userOf(Store st, Map<String, Object> u, boolean signIn) {
        if (signIn || u.get("cookie") == null) {
            u.put("cookie", Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong()));
        }
        return Store.row("id", Long.parseLong(String.valueOf(u.get("uid"))), "name", u.get("name"), "phone", u.get("phone"),
                "email", u.get("email"), "cookie", u.get("cookie"), "avatarUrl", u.get("avatar"));
    }

    /** A page of a list; pages count from 1, as the list screens ask. */
    private static Object page(StubServer.Request req, List<Map<String, Object>> l) {
        int p = Math.max(1, intOf(req.get("page"), 1));
        return list(slice(l, p - 1), p, pages(l));
    }

    private static List<Object> slice(List<Map<String, Object>> l, int zeroBasedPage) {
        int from = Math.min(l.size(), Math.max(0, zeroBasedPage) * LIMIT);
        return new ArrayList<>(l.subList(from, Math.min(l.size(), from + LIMIT)));
    }

    private static int pages(List<?> l) {
        return (l.size() + LIMIT - 1) / LIMIT;
    }

    private static Map<String, Object> list(List<?> results, int page, int totalPage) {
        return Store.row("ret", true, "message", "", "type", "LIST", "results", results, "page", page,
                "totalPage", totalPage, "limit", LIMIT);
    }

    private static Map<String, Object> single(Map<String, Object> result) {
        return Store.row("ret", true, "message", "", "type", "SINGLE", "result", result, "page", 0, "totalPage", 0, "limit", 0);
    }

    private static Map<String, Object> none(boolean ret, String message) {
        return Store.row("ret", ret, "message", message, "type", "NONE", "page", 0, "totalPage", 0, "limit", 0);
    }

    private static boolean eq(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    private static double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }

    private static int intOf(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException | NullPointerException e) {
            return dflt;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
