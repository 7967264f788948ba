/*
 * Serializable pair of a title and an address; the empty constructor leaves both null.
 */
package selnotia.fromzjtxpost;

import java.io.Serializable;

public class Locaddress implements Serializable {
	public String title;
	public String address;

	public Locaddress() {
	}

	public Locaddress(String title, String address) {
		this.title = title;
		this.address = address;
	}
}
