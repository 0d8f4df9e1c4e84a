/*
 * Holds the input charset name and an enum of client types, each paired with a code string.
 * toObject maps a code back to its constant.
 */
package com.sylanix.ecservice.common.entity;

public class ECConstant {
	/*
	 * 字符集
	 */
	public static final String INPUT_CHARSET="utf-8";
	
	
	/**
	 * 客户端类型枚举
	 */
	public static enum ClientType{
		WEB("ECI1WEB"),APPIOS("ECI1IOS"),APPARD("ECI1ARD"),WX("ECI1WX"),WAP("ECI1WAP");
		public String value;
		ClientType(String value) {
			this.value = value;
		}
		/**
		 * 根据字符串获取ClientType
		 * @param value
		 * @return
		 */
		public static ClientType toObject(String value){
			// Matching is exact and case-sensitive, and any unrecognized code returns null. A null
			// argument throws NullPointerException, because equals is called on it.
			if(value.equals("ECI1WEB")){
				return ClientType.WEB;
			}
			if(value.equals("ECI1WX")){
				return ECConstant.ClientType.WX;
			}
			if(value.equals("ECI1WAP")){
				return ClientType.WAP;
			}
			if(value.equals("ECI1IOS")){
				return ClientType.APPIOS;
			}
			if(value.equals("ECI1ARD")){
				return ClientType.APPARD;
			}
			return null;
		}
	}
}
