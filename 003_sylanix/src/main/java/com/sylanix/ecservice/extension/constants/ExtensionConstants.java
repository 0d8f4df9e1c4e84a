/*
 * Holds the code-and-label pairs for promotion activities: activity type, the page where promoted
 * goods may show, the contained coupon type and the face-value type. Each constant stores a code
 * string that equals the constant's own name, plus a Chinese label. Callers compare incoming
 * request strings against the getter for the code, as the dispatcher does with RED_PACKET.
 */
package com.sylanix.ecservice.extension.constants;

public interface ExtensionConstants {

	public enum ExtensionType { //推广活动类型
		RED_PACKET("RED_PACKET", "红包"),
		/**
		 * Shares its label with RED_PACKET but has a different code, so a lookup by code tells the
		 * two apart while a lookup by label cannot.
		 */
		EXT101("EXT101", "红包");
		private String extensionCode;
		private String extensionDesc;
		ExtensionType(String extensionCode, String extensionDesc){
			this.extensionCode = extensionCode;
			this.extensionDesc = extensionDesc;
		}
		public String getExtensionDesc() {
			return extensionDesc;
		}
		/**
		 * Enum constants are single instances for the whole JVM, so calling any setter here
		 * changes the code or label for every user of that constant until restart.
		 */
		public void setExtensionDesc(String extensionDesc) {
			this.extensionDesc = extensionDesc;
		}
		public String getExtensionCode() {
			return extensionCode;
		}
		public void setExtensionCode(String extensionCode) {
			this.extensionCode = extensionCode;
		}
		
	}
	
	/**
	 * Each label appears twice, once under the named code and once under an EXT4xx code.
	 */
	public enum ExtensionLocation { //推广活动商品可用位置
		HOME_PAGE("HOME_PAGE", "首页"),
		PAY_SUCCESS_PAGE("PAY_SUCCESS_PAGE", "成功页"),
		EXT401("EXT401", "首页"),
		EXT402("EXT402", "成功页");
		private String locationCode;
		private String locationDesc;
		ExtensionLocation(String locationCode, String locationDesc){
			this.locationCode = locationCode;
			this.locationDesc = locationDesc;
		}
		public String getLocationCode() {
			return locationCode;
		}
		public void setLocationCode(String locationCode) {
			this.locationCode = locationCode;
		}
		public String getLocationDesc() {
			return locationDesc;
		}
		public void setLocationDesc(String locationDesc) {
			this.locationDesc = locationDesc;
		}
	}
	
	public enum ContainType {
		CASH_VOUCHE("CASH_VOUCHE", "代金券"),
		EXT201("EXT201", "代金券");
		private String typeCode;
		private String typeDesc;
		ContainType(String typeCode, String typeDesc){
			this.typeCode = typeCode;
			this.typeDesc = typeDesc;
		}
		public String getTypeCode() {
			return typeCode;
		}
		public void setTypeCode(String typeCode) {
			this.typeCode = typeCode;
		}
		public String getTypeDesc() {
			return typeDesc;
		}
		public void setTypeDesc(String typeDesc) {
			this.typeDesc = typeDesc;
		}
	}
	
	public enum ValueType { //面值类型
		AVERAGE("AVERAGE", "平均"),
		RANDOM("RANDOM", "随机"),
		EXT301("EXT301", "平均"),
		EXT302("EXT302", "随机");
		private String valueTypeCode;
		private String valueTypeDesc;
		ValueType(String valueTypeCode, String valueTypeDesc){
			this.valueTypeCode = valueTypeCode;
			this.valueTypeDesc = valueTypeDesc;
		}
		public String getValueTypeCode() {
			return valueTypeCode;
		}
		public void setValueTypeCode(String valueTypeCode) {
			this.valueTypeCode = valueTypeCode;
		}
		public String getValueTypeDesc() {
			return valueTypeDesc;
		}
		public void setValueTypeDesc(String valueTypeDesc) {
			this.valueTypeDesc = valueTypeDesc;
		}
	}
}
