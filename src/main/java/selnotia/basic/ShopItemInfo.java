/*
 * Holds one shop's data as package-visible fields, with a getter and setter pair for each. Nothing
 * is checked or converted, so null or any text passes through unchanged. The picture is held twice
 * and independently: img_id as text and logo as a Drawable, so logo stays null until setLogo is
 * called.
 */
package selnotia.basic;

import android.graphics.drawable.Drawable;

/**
 * One shop as UserShopActivity lists it (ShopItemAdapter): name, notice, address, phone, the
 * friendly distance text, the logo and whether the user collected it.
 */
public class ShopItemInfo {

	/**
	 * Package-visible, so other classes in selnotia.basic can read or write these fields without
	 * the accessors.
	 */
	String shop_id;
	String name;
	String notice;
	String address;
	String phone;
	String distance;
	String info;
	String img_id;
	Drawable logo;
	/**
	 * Starts false, as Java gives any unset boolean field; only setBCollect changes it.
	 */
	boolean bCollect;//是否已收藏

	public String getShopId() {
		return shop_id;
	}

	public void setShopId(String shop_id) {
		this.shop_id = shop_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNotice() {
		return notice;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getImgId() {
		return img_id;
	}

	public void setImgId(String img_id) {
		this.img_id = img_id;
	}

	public Drawable getLogo() {
		return logo;
	}

	public void setLogo(Drawable logo) {
		this.logo = logo;
	}

	public boolean getBCollect() {
		return bCollect;
	}

	public void setBCollect(boolean bCollect) {
		this.bCollect = bCollect;
	}
}
