package selnotia.basic;

import android.graphics.drawable.Drawable;

/**
 * One service or goods of a shop as ShopServiceActivity lists it: the shown price ("￥price/unit"),
 * the bare price for totals, the count chosen and the picture.
 */
public class ShopServiceInfo extends ServiceSimpleInfo {

	String price_val;//单价，用于计算
	String info;//描述
	public String img_id;
	Drawable img;

	public String getPriceVal() {
		return price_val;
	}

	public void setPriceVal(String price_val) {
		this.price_val = price_val;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public Drawable getImg() {
		return img;
	}

	public void setImg(Drawable img) {
		this.img = img;
	}
}
