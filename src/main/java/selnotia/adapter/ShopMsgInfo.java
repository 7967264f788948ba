package selnotia.adapter;

import android.graphics.drawable.Drawable;

/**
 * One shop in the list of shop chats (MsgShopActivity): the shop, the last message, its time and
 * the shop's logo.
 */
public class ShopMsgInfo {

	String shop_id;
	String img_id;
	String user;//显示的名字（店铺名）
	String msg;
	String time;
	Drawable img;

	public String getShopId() {
		return shop_id;
	}

	public void setShopId(String shopId) {
		this.shop_id = shopId;
	}

	public String getImgId() {
		return img_id;
	}

	public void setImgId(String imgId) {
		this.img_id = imgId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public Drawable getImg() {
		return img;
	}

	public void setImg(Drawable img) {
		this.img = img;
	}
}
