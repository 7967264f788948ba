package selnotia.adapter;

import android.graphics.drawable.Drawable;

/**
 * One line of a chat with a shop, as MsgViewAdapter shows it: who wrote it (the user or the
 * shop), the name shown, the text, its time and an optional avatar.
 */
public class MsgViewInfo {

	boolean bUser;//是否是用户自己发的
	String userName;
	String msg;
	String msgTime;
	Drawable touxiang;

	public boolean getBUser() {
		return bUser;
	}

	public void setBUser(boolean bUser) {
		this.bUser = bUser;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(String msgTime) {
		this.msgTime = msgTime;
	}

	public Drawable getTouxiang() {
		return touxiang;
	}

	public void setTouxiang(Drawable touxiang) {
		this.touxiang = touxiang;
	}
}
