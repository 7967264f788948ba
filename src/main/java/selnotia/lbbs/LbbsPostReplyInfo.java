package selnotia.lbbs;

import java.io.Serializable;
import java.util.List;

/**
 * One reply of a post as read from post_replys_url, with its comments in list.
 */
public class LbbsPostReplyInfo implements Serializable {
	public String post_id;			// 帖子ID
	public String reply_id;			// 回复ID
	public String uid;				// 回复者ID
	public String user_name;		// 回复者称呼
	public String tx_id;			// 回复者头像ID
	public String content;			// 回复内容
	public long reply_time;			// 回复时间UNIX秒
	public long edit_time;			// 最后编辑时间UNIX秒
	public long layer;				// 楼层
	public int praise_num;			// 赞的数量
	public boolean isPraise;
	public boolean isCollect;
	public boolean isReport;
	/** Audio attached to the reply: "0" or null means none. */
	public String xid;
	public long xlen;
	public String xkind;
	/** The viewer wrote the post or the reply. */
	public boolean bManage = false;
	/** The viewer manages the board the post is in. */
	public boolean bParentManage = false;
	public boolean show_op = false;
	/** The comments under this reply; null when there are none. */
	public List<LbbsPostSubReplyInfo> list;
	/** The adapter showing list, kept so a new comment shows at once. */
	public transient LbbsSubReplyAdapter listAdapter;
}
