/*
 * Stand-in endpoints of the selnotia foundations: the board preview of the portal
 * dialog (PindaoPreviewDialog, reached from 频道 portal links). It takes the request's session
 * ("sessions" row of its s_id) and reads the board from "pindaos", its posts from "posts".
 * Also the downloads of the image loaders (selnotia.img: ?id=&w=&h=, the client scales) and of
 * AudioNetUtil (?id=): the bytes an upload stored under that id in "images" / "audios".
 */
package selnotia.stub;

import java.util.Map;

public class SelnotiaBaseHandlers {

    public static void register(StubServer s) {
        Store st = s.store;
        for (String path : new String[] { "/shop_show_img_url", "/comm_show_img_url", "/comm_cut_img_url",
                "/user_tx_url", "/user_small_tx_url" }) {
            s.route(path, req -> bytes(st, "images", req.get("id")));
        }
        s.route("/sns_get_audio_url", req -> bytes(st, "audios", req.get("id")));
        s.route("/bbs_preview", req -> {
            String sid = req.get("s_id");
            if (sid == null || st.first("sessions", r -> sid.equals(r.get("s_id"))) == null) {
                return Store.row("ret", false, "msg", "session_error");
            }
            String id = String.valueOf(req.get("id"));
            Map<String, Object> pd = st.first("pindaos", r -> id.equals(String.valueOf(r.get("id"))));
            if (pd == null) return Store.row("ret", false, "msg", "频道不存在");
            int posts = st.find("posts", r -> id.equals(String.valueOf(r.get("kind_id")))).size();
            Object members = pd.get("user_num");
            return Store.row("ret", true, "msg", "成功", "id", id, "kind", pd.get("name"), "desc", pd.get("desc"),
                    "img_id", pd.getOrDefault("img_id", "0"), "creator", pd.get("creator"),
                    "user_num", members == null ? 0 : members, "post_num", posts, "pm", -1,
                    "audio_id", pd.getOrDefault("audio_id", "0"), "audio_len", pd.getOrDefault("audio_len", 0));
        });
    }

    static byte[] bytes(Store st, String table, String id) {
        Map<String, Object> row = st.byId(table, id);
        if (row == null) throw new IllegalArgumentException("no such file: " + id);
        return (byte[]) row.get("bytes");
    }
}
