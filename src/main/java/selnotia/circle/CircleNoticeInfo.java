/*
 * Plain field holder for one circle notice, filled from parsed JSON.
 */
package selnotia.circle;

public class CircleNoticeInfo {
	public String nid , cid  , uid , name , desc  , email , home_addr , qq , notice;
	public String phone , short_num;
	public String xid ,xkind;
	public long xlen;
	public long create_time;
}
