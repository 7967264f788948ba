/*
 * String and number helpers for display and input checks. They count and trim text where CJK
 * characters weigh double, test whether text parses as a number, append and test emptiness without
 * failing on null, double quotes for SQL literals, and round distances and byte sizes into short
 * labels. All methods are static and keep no state. The width helpers use the range test in
 * isChineseCode or inline ranges, and the size and distance labels round through
 * getDoubleScaleVal.
 */
package com.eltevio.seldefen.util.format;

import java.math.BigDecimal;
import java.math.BigInteger;

public class MyFormat
{
	/**
	 * 获取字符串中汉字的个数
	 * @param str 字符串
	 * @return  返回汉字个数
	 */
	public static final int getCountOfChineseChar(String str)
	{
		int count=0;
		if(str!=null)
		{
			int len=str.length();
			for(int i=0; i<len; i++)
			{
				char ch=str.charAt(i);
				// Each UTF-16 char inside the range counts once; a null string gives 0.
				count+=(ch>='\u4e00'&&ch<='\u9fbb'?1:0);
			}
		}
		return count;
	}

	/**
	 * 判断字符串是否为整形数字
	 * @param num 要判断的字符串
	 * @return 如果该字符串表示一个整数则返回true,否则返回false
	 */
	public static final boolean isNumber(String num)
	{
		try
		{
			// BigInteger accepts an optional sign and decimal digits of any length; null or empty
			// input throws and so gives false.
			BigInteger bi=new BigInteger(num);
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}	
	}
	
	/**
	 * 判断字符串是否为浮点数字
	 * @param num 要判断的字符串
	 * @return 如果该字符串表示一个数字则返回true,否则返回false
	 */
	public static final boolean isDouble(String num)
	{
		if(num==null)
			return false;
		try
		{
			// Double parsing also accepts surrounding whitespace, exponents, NaN and Infinity.
			Double bi=new Double(num);
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}	
	}
	
	/**
	 * 在原字符串后面添加字符串
	 * @param buff 原始的StringBuffer对象
	 * @param str 需要添加的字符串对象
	 * @return 添加后的StringBuffer对象
	 */
	public static final StringBuffer addStr(StringBuffer buff,String str)
	{
		// A null buffer or string returns the buffer unchanged; a call with a single String binds
		// to this overload, not the varargs one.
		return buff==null||str==null?buff:buff.append(str);
	}
	/**
	 * 在原字符串后面添加字符串
	 * @param buff 原始的StringBuffer对象
	 * @param val 需要添加的字符串对象
	 * @return 添加后的StringBuffer对象
	 */
	public static final StringBuffer addStr(StringBuffer buff,String... val)
	{
		if(buff==null||val==null||val.length==0)
			return buff;
		for(int i=0;i<val.length;i++)
		{
			if(val[i]!=null)
				buff.append(val[i]);
		}
		return buff;
	}	
	protected static boolean isChineseCode(char ch)
	{
		return (ch>='\u4e00'&&ch<='\u9fb0')||(ch>='\u0d48'&&ch<='\u4db6');
	}
	/**
	 * 获取字符串中汉字和英文字母个数总和(英文标点为1,其他中文字符为2)合如下规则：<BR/>
	 * 汉字标点为两个字符<BR/>
	 * 英文标点为一个字符
	 * @param str 待检测的字符串对象
	 * @return 汉字和英文字母个数
	 */
	public static final int GetChineseStrLen(String str)
	{
		if(str==null)
			return 0;
		char[] strs=str.toCharArray();
		int iLen=0;
		for(int i=0; i<strs.length; i++)
		{
			// Double-width chars add 2 and others 1, and the total is halved rounding up: "ab中"
			// gives 4, then (4+1)/2 = 2.
			iLen+=isChineseCode(strs[i])?2:1;
		}
		return (iLen+1)/2;
	}

	/**
	 * 获取指定长度子串<BR/>
	 * 取字符串中汉字和英文字母个数总和(英文标点为1,其他中文字符为2)合如下规则：<BR/>
	 * 汉字标点为两个字符<BR/>
	 * 英文标点为一个字符
	 * @param str 待检测的字符串
	 * @param iMaxLen 最大长度
	 * @return 截取后的子串
	 */
	public static final String GetSubChineseStr(String str,int iMaxLen)
	{
		char[] strs;
		if(str!=null)
			strs=str.toCharArray();
		else return null;
		// The width budget is in the same 1-and-2 units; for a non-empty string it must be at
		// least 1, or the array access goes out of bounds.
		char[] news=new char[iMaxLen]; 
		int iLen=0,n=0;
		for(int i=0;i<strs.length;i++)
		{
			iLen+=isChineseCode(strs[i])?2:1;
			// A double-width char that would exceed the budget is dropped whole, so "a中b" with 2
			// keeps "a".
			if(iLen>iMaxLen){news[iMaxLen-1]=0; break;}
			news[n++]=strs[i];
			if(iLen==iMaxLen)break;			
		}
		return String.valueOf(news,0,n);		
	}
	
	/**
	 * 对sql脚本的文本语句中的单引号文本先进行替换转换，主要用于文本类型数据在SQL 语句中的正常显示，
	 * 如果进行了字符转换后会导致SQL语句内容长度的增加，在使用OC的SQL管理器调用SQL语句时，
	 * 请注意相关部分变量的长度可能需要进行扩充。
	 * 警告：非文本型字段数据请勿使用本方法进行替换，否则会产生异常。此方法会对所有输入的字符串进行变换，非文本数据禁止输入。
	 * @param str 待转换的字符串
	 * @return 单引号转义后的字符串
	 */
	public static final String GetSqlInsertSafeString(String str)
	{
		if(str!=null)
			return str.replace("'","''");
		else return str;
	}	
	
	/**
	 * 判断字符串是否为空或者空字符串
	 * @param str 要检测判断的字符串
	 * @return 如果字符串是字符串或者空满足其一 返回true，否则返回false
	*/
	public static final boolean isEmptyStr(String str)
	{
		// Only null and "" count as empty; whitespace-only text does not.
		return str==null||str.equals("")?true:false;
	}
	/**
	 * 如果字符串是null则返回“”，否则返回原字符串
	 * @param str 要正在判断的字符串
	 * @return 如果字符串是null则返回“”，否则返回原字符串
	 */
	public static final String getEmptyStr(String str)
	{
		return isEmptyStr(str)?"":str;
	}
	
	/**
	 * 取字符串的前多少个字（只有汉字计数，每个汉字计为2），如果超出则截断并在其后面加...，否则返回原字符串。
	 * @param s 源对象
	 * @param l 最大长度
	 * @return 截断后的字符串；s为null或l不大于0时返回null
	 */
	public static final String getHeadStrFast(String s,int l)
	{
		if(s==null||l<=0)
			return null;
		char[] strs=s.toCharArray();
		int j=0;
		for(int i=0; i<strs.length; i++)
		{
			// Only chars in this range add to the count, 2 each, so text without CJK never
			// triggers the cut.
			if(strs[i]<='\u9fa5'&&strs[i]>='\u4e00')
				j+=2;
			if(j>=l&&strs.length>i+1)
				return s.substring(0,Math.max(0,i-3))+"...";
		}
		return s;
	}
	
	
	/**
	 * 获取字符串的前多少个字，一个汉字按两个字计算，不加省略号。
	 * @param s 源对象
	 * @param l 最大长度
	 * @return 返回长度不超过l的前缀
	 */
	public static final String getHeadStr(String s,int l)
	{
		String temp=s;
		// Each CJK char is replaced by two letters to measure width, then chars are dropped from
		// the end until the string fits. "中文ab" with l 3 gives "中", and a null s throws.
		if(temp.replaceAll("[\u4e00-\u9fa5]","zz").length()>l)
		{
			for(int i=temp.length();i>=0;i--)
			{
				temp=temp.substring(0,i);
				int m=temp.replaceAll("[\u4e00-\u9fa5]","zz").length();
				if(m<=l)
				{
					return temp;
				}
			}
			return "";
		}
		else
		{
			return temp;
		}
	}
	
	public static final double getDoubleScaleVal(double v,int n)
	{
		// BigDecimal(double) keeps the double's exact binary value, so a half stored slightly low
		// rounds down despite HALF_UP.
		BigDecimal revis = new BigDecimal(v);
		// 保留n个小数
		double newVal = revis.setScale(n, BigDecimal.ROUND_HALF_UP)
				.doubleValue();	
		return newVal;
	}
	
	public static String getFriendlyDistance0(int distance){
		
		// Below 1 km it rounds up to tens (123 gives 130m), below 10 km it keeps one decimal (1234
		// gives 1.2km), then it truncates to whole km, and from 10,000,000 m it counts in 万km.
		if(distance<1000)return ((distance+9)/10)*10+"m";
		else if(distance<10000)return getDoubleScaleVal(distance/1000.0,1)+"km";
		else if(distance<10000000) return (distance/1000)+"km";
		 
		else return getDoubleScaleVal(distance/10000000.0,2)+"万km";
	}
	
	
	public static String getFriendlyDistance(int distance){
		
		
		// Rounds to the nearest hundred metres below 1 km, so 149 gives 100m and 150 gives 200m;
		// 10,000,000 m or more gives "未知".
		if(distance<100)return "<100m";
		else if(distance<1000)return ((distance+50)/100)*100+"m";
		else if(distance<10000)return getDoubleScaleVal(distance/1000.0,1)+"km";
		else if(distance<10000000) return (distance/1000)+"km";
		else return "未知";
	}
	
	public static void main(String[] argv){
		int[] input={100,1030,1050,1100,1203,1501,2000,2500,9650,9056,10001,12000,13100,500000,1530000,45123400,81111335};
		for(int i=0;i<input.length;i++){
			System.out.println(input[i]+":\t"+MyFormat.getFriendlyDistance(input[i]));
		}
		
		
	}
	public static String getFriendlyMSize(int size){
		// Sizes are in bytes: 51200 gives 50.0K, 200000 truncates to 195K, and 2097152 gives 2.0M.
		if(size==0)return "0";
		if(size<1024)return "<1K";
		if(size<100*1024)return getDoubleScaleVal(size/1024.0,1)+"K";
		else if(size<1024*1024)return ((int)(size/1024.0))+"K";
		else return getDoubleScaleVal(size/1048576.0,2)+"M";
	}
}
