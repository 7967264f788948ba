package selnotia.adapter;

/**
 * One delivery address of the user (称呼, 电话, 地址), as UserAddrListActivity lists it; the
 * selected one is the address orders use.
 */
public class UserAddrInfo {

	String addr_id;
	String name;
	String phone;
	String address;
	boolean selected;

	public String getAddrId() {
		return addr_id;
	}

	public void setAddrId(String addrId) {
		this.addr_id = addrId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
