package selnotia.basic;

/**
 * One ordered line of an order: a service with its price per unit and the number ordered
 * (ServiceSimpleInfoAdapter shows the line total). Price and number are kept as text.
 */
public class ServiceSimpleInfo {

	String service_id;
	String name;
	String price;//单价
	String unit;
	String number;//数量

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
}
