/*
 * Plain holder for one system message parsed from the server list.
 */
package selnotia.sns;

public class UserSysMsgInfo {
	public String tip_id;
	public String msg;
	public boolean readed;
	public long save_time;
}
