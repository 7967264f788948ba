/*
 * Plain holder for one shop order as listed by ShopOrderInfoAdapter. It holds the shop, the order
 * id, the ordering user's name, phone and address, the save time, the amount and the shop's two
 * reply flags, each with a getter and a setter.
 */
package selnotia.basic;

public class ShopOrderInfo {

	String shop_name;//店铺名
	String shop_id;//店铺ID
	String order_id;//订单ID
	String user;//留单用户名
	String phone;//留单用户电话
	String address;//留单用户地址
	/**
	 * ShopOrderInfoAdapter multiplies this by 1000 before formatting, so it holds seconds.
	 */
	long save_time;//留单时间
	/**
	 * Kept as text and shown as-is after the currency sign.
	 */
	String money;
	boolean reply_back;//商户是否已处理
	/**
	 * When both flags are true, the adapter shows the order as refused.
	 */
	boolean refuse_back;//商户是否已拒接


	public void setOrderId(String orderid){
		this.order_id = orderid;
	}
	
	public String getOrderId(){
		return this.order_id;
	}
	
	public String getUser(){
		return this.user;
	}
	
	public void setUser(String user){
		this.user = user;
	}
	
	public String getPhone(){
		return this.phone;
	}
	
	public void setPhone(String phone){
		this.phone = phone;
	}
	
	public String getAddress(){
		return this.address;
	}
	
	public void setAddress(String address){
		this.address = address;
	}
	
	public void setReplyBack(boolean bReply){
		this.reply_back = bReply;
	}
	
	public boolean getReplyBack(){
		return this.reply_back;
	}
	
	public boolean getRefuseBack(){
		return this.refuse_back;
	}
	
	public void setRefuseBack(boolean bRefuse){
		this.refuse_back = bRefuse;
	}

	public void setSaveTime(long save_time){
		this.save_time = save_time;
	}
	
	public long getSaveTime(){
		return this.save_time;
	}
	
	public void setMoney(String money){
		this.money = money;
	}

	public String getMoney(){
		return this.money;
	}
	
	public void setShopName(String name){
		shop_name = name;
	}
	
	public String getShopName(){
		return shop_name;
	}
	
	public void setShopId(String shop_id){
		this.shop_id = shop_id;
	}
	
	public String getShopId(){
		return shop_id;
	}
	
}
