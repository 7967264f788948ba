package selnotia.lbbs;

import java.io.Serializable;

/**
 * One comment under a reply (sub_list of post_replys_url, sub_id from post_sub_reply_url).
 */
public class LbbsPostSubReplyInfo implements Serializable {
	public String sub_id;			// 评论ID
	public String reply_id;			// 所属回复ID
	public String uid;				// 评论者ID
	public String user_name;		// 评论者称呼
	public String tx_id;			// 评论者头像ID
	public String content;			// 评论内容
	public long reply_time;			// 评论时间
	/** The viewer may delete this comment. */
	public boolean bManage = false;
}
