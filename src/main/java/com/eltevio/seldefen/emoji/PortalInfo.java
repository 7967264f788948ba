/*
 * Simple holder of kind, id and content strings, which default to empty text and "0" when the
 * no-argument constructor is used.
 */
package com.eltevio.seldefen.emoji;

/**
 * 表情图标页面信息
 */
public class PortalInfo {
	public String kind = ""; 
	public String id = "0"; 
	public String content = "";
	
	public PortalInfo() {}
	
	public PortalInfo(String kind, String id, String content) {
		this.kind = kind;
		this.id = id;
		this.content = content;
	}
	
	@Override
	public String toString() {
		// PortalInfo.class prints as "class " plus the full class name, so the output starts with
		// "class com.eltevio.seldefen.emoji.PortalInfo[kind:".
		return PortalInfo.class + "[kind:" + kind + " id:" + id + " content:" + content + "]";
	}
}
