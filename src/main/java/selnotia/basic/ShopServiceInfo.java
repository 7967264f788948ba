package selnotia.basic;

import android.graphics.drawable.Drawable;

/**
 * One service or goods of a shop as ShopServiceActivity lists it: the shown price ("￥price/unit"),
 * the bare price for totals, the count chosen and the picture.
 */
public class ShopServiceInfo {

	String service_id;
	String name;
	String price;//显示的价格
	String price_val;//单价，用于计算
	String unit;
	String number;//选择的数量
	String info;//描述
	public String img_id;
	Drawable img;

	public String getServiceId() {
		return service_id;
	}

	public void setServiceId(String service_id) {
		this.service_id = service_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPriceVal() {
		return price_val;
	}

	public void setPriceVal(String price_val) {
		this.price_val = price_val;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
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
