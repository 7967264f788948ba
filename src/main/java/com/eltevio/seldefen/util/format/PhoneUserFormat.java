/*
 * Checks a phone, name or password string: a phone must be exactly 11 or 12 digits, and a name or
 * password must be non-empty, with CJK characters counting twice toward a limit of 32.
 */
package com.eltevio.seldefen.util.format;

public class PhoneUserFormat extends MyFormat
{


	public static final boolean checkPhone(String phone)
	{
		return phone!=null?phone.matches("\\d{11,12}"):false;
	}

	public static final boolean checkName(String name)
	{
		return name!=null&&name.length()>0&&name.length()+getCountOfChineseChar(name)<=32;
	}

	public static final boolean checkPwd(String pwd)
	{
		return pwd!=null&&pwd.length()>0&&pwd.length()+getCountOfChineseChar(pwd)<=32;
	}
}
