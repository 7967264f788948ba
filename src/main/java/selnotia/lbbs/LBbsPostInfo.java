/*
 * Holds one post's data as public fields that the list adapters read directly when binding rows,
 * plus loaded images and extra data lists.
 */
package selnotia.lbbs;

import android.graphics.drawable.Drawable;

import com.eltevio.seldefen.util.DataProcess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LBbsPostInfo implements Serializable{
	public String post_id;			// 帖子ID
	public String kind_id;			// 电子市场ID
	public String k_imgid = "0";		// 模板ID
	public String k_desc = "";		// 市场描述
	public String uid;				// 发帖者ID
	public String userName;			// 发帖者称呼
	public String txImgId;			// 发帖者头像ID
	public String subject;			// 帖子主题
	public String simple;			// 帖子简述
	public String content;			// 帖子内容
	public String img_id;
	public long create_time;// 帖子创建时间UNIX秒
	public long edit_time;	// 帖子最后编辑时间UNIX秒
	/**
	 * Adapters show replyNum plus sub_reply_num as the reply count.
	 */
	public long replyNum;
	public long sub_reply_num = 0;
	public String kind;				// 帖子所属市场名
	public String praise_num;		// 帖子赞的数量
	public String praise_user;		// 帖子赞人的昵称
	public boolean isPraise;		// 帖子本人是否已赞过帖子
	public boolean isCollect;

	public String subr_num;
	public String reply_num;

	public int pm;
	
	public double gps_lng;
	public double gps_lat;
	public String locAddr;
	public long distance;
	
	/**
	 * Passed to BbsPostManage.getPostFlagStrAll for the subject prefix and as an extra to the kind
	 * card list.
	 */
	public int label = 0;

	/**
	 * A null audioId or "0" is treated by the adapters as no audio.
	 */
	public String audioId;
	public long audioLen;

	public Drawable tx = null;
	public Drawable img = null;
	public Drawable nmBmp = null;		// fallback avatar when tx is missing

	/**
	 * When true, LBbsPostAdapter calls hideTextImg on the summary view.
	 */
	public boolean hideImg = false;
	
	public List<String>  imgList = new ArrayList<String>();
	public Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
	DataProcess.CommodityInfo commodityInfo;
	public long  haitaoId;
}
