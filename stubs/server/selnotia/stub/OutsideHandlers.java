/*
 * Stand-in server endpoints of the outside part: the fixed outside place-search hosts the
 * code calls, answered on this machine (stubs/hosts points their names here):
 *   apis.juhe.cn      /baidu/getLocate   lng, lat, r (metres): the places within r, nearest first.
 *   api.map.baidu.com /place/v2/search   query, location "lat,lng", radius (default 2000 m),
 *                                        page_size, page_num: the places near the point that match
 *                                        the query, nearest first.
 * Places are the rows of the store's "places" table {name, address, area, lat, lng}; a few are
 * seeded here and tests may add their own.
 */
package selnotia.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class OutsideHandlers {

    private OutsideHandlers() {
    }

    public static void register(StubServer s) {
        Store st = s.store;
        if (st.table("places").isEmpty()) {
            seed(st);
        }
        s.route("/baidu/getLocate", req -> {
            Double lat = number(req.get("lat"));
            Double lng = number(req.get("lng"));
            if (lat == null || lng == null) {
                return Store.row("resultcode", "202", "reason", "lat and lng are required", "result", null, "error_code", 202);
            }
            Double r = number(req.get("r"));
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map<String, Object> p : near(st, lat, lng, r == null ? 1000 : r, null)) {
                data.add(Store.row("title", p.get("name"), "address", p.get("address"), "lat", p.get("lat"),
                        "lng", p.get("lng"), "distance", p.get("distance")));
            }
            // The few places held here fit one page, so page and pnums are not applied.
            return Store.row("resultcode", "200", "reason", "Success", "result", Store.row("data", data), "error_code", 0);
        });
        s.route("/place/v2/search", req -> {
            String[] loc = req.get("location") == null ? new String[0] : req.get("location").split(",");
            Double lat = loc.length == 2 ? number(loc[0]) : null;
            Double lng = loc.length == 2 ? number(loc[1]) : null;
            if (lat == null || lng == null) {
                return Store.row("status", 2, "message", "Parameter Invalid");
            }
            Double radius = number(req.get("radius"));
            Double size = number(req.get("page_size"));
            Double num = number(req.get("page_num"));
            int pageSize = size == null ? 10 : Math.max(1, Math.min(20, size.intValue()));
            int from = (num == null ? 0 : num.intValue()) * pageSize;
            List<Map<String, Object>> found = near(st, lat, lng, radius == null ? 2000 : radius, req.get("query"));
            List<Map<String, Object>> results = new ArrayList<>();
            for (int i = Math.max(0, from); i < found.size() && i < from + pageSize; i++) {
                Map<String, Object> p = found.get(i);
                results.add(Store.row("name", p.get("name"), "address", p.get("address"),
                        "location", Store.row("lat", p.get("lat"), "lng", p.get("lng")),
                        "detail_info", Store.row("distance", p.get("distance"))));
            }
            return Store.row("status", 0, "message", "ok", "total", found.size(), "results", results);
        });
    }

    /**
     * The places within radius metres of the point, nearest first, each a copy with its
     * "distance" in whole metres. A query keeps the places whose name or address holds it, or
     * whose area the query names (a street address names its city and district).
     */
    static List<Map<String, Object>> near(Store st, double lat, double lng, double radius, String query) {
        String q = query == null || query.trim().isEmpty() || query.equals("null") ? null : query.trim();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : st.find("places", row -> true)) {
            Double plat = number(String.valueOf(p.get("lat")));
            Double plng = number(String.valueOf(p.get("lng")));
            if (plat == null || plng == null) {
                continue;
            }
            long d = Math.round(Reply.distance(lat, lng, plat, plng));
            if (d > radius) {
                continue;
            }
            String name = String.valueOf(p.get("name"));
            String address = String.valueOf(p.get("address"));
            String area = p.get("area") == null ? null : String.valueOf(p.get("area"));
            if (q != null && !name.contains(q) && !address.contains(q) && (area == null || !q.contains(area))) {
                continue;
            }
            Map<String, Object> copy = Store.row("name", name, "address", address, "lat", plat, "lng", plng, "distance", d);
            out.add(copy);
        }
        out.sort(Comparator.comparingLong(m -> (Long) m.get("distance")));
        return out;
    }

    private static Double number(String v) {
        if (v == null) {
            return null;
        }
        try {
            double d = Double.parseDouble(v.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void seed(Store st) {
        Object[][] places = {
                {"市民中心", "深圳市福田区福中三路1号", "深圳市福田区", 22.5431, 114.0579},
                {"莲花山公园", "深圳市福田区红荔路6030号", "深圳市福田区", 22.5534, 114.0563},
                {"少年宫", "深圳市福田区福中一路", "深圳市福田区", 22.5465, 114.0548},
                {"中心书城", "深圳市福田区福中一路2014号", "深圳市福田区", 22.5448, 114.0553},
                {"会展中心", "深圳市福田区福华三路111号", "深圳市福田区", 22.5345, 114.0571},
                {"天安门广场", "北京市东城区东长安街", "北京市东城区", 39.9055, 116.3976},
                {"王府井书店", "北京市东城区王府井大街218号", "北京市东城区", 39.9123, 116.4102},
                {"人民广场", "上海市黄浦区人民大道", "上海市黄浦区", 31.2304, 121.4737},
        };
        for (Object[] p : places) {
            st.insert("places", Store.row("name", p[0], "address", p[1], "area", p[2], "lat", p[3], "lng", p[4]));
        }
    }
}
