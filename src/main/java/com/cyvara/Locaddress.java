/*
 * Holds one place choice: a display name and its address.
 */
package com.cyvara;

public class Locaddress {
	public String title;  //名称
	public String address; //地址
	public Locaddress() {
	}
	public Locaddress(String t,String a){
		this.title = t;
		this.address = a;
	}
}
