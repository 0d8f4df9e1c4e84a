/*
 * Holds one service-area record as a mutable, serializable bean of nine String fields with get/set
 * pairs. It has three constructors: empty, key plus audit columns, and full. Values pass through
 * unchecked, so empty, null or malformed strings are kept as given. EServiceAreaDetail,
 * EServiceAreaStock and EServiceStore each carry a serviceAreaId string named like this class's
 * key; the link is by value only, with no object reference.
 */
package com.sylanix.hbmxml;

public class  EServiceArea  implements java.io.Serializable{


	/**
	 * Key; null after the no-argument constructor until set.
	 */
	private String serviceAreaId;//服务区域id
	private String serviceAreaNo;//服务区域编号
	private String serviceAreaName;//服务区域名称
	private String serviceAreaDesc;//服务区域说明
	/**
	 * Delete marker held as text; any value is accepted and setting it affects only this object.
	 */
	private String isDelete;//逻辑删除
	/**
	 * Times are plain Strings, so no format is checked.
	 */
	private String addTime;//添加日期
	private String addUser;//添加人
	private String updateTime;//更新日期
	private String updateUser;//更新人
	
	public EServiceArea() {
		
	}
	
	/**
	 * Sets the key plus the delete and audit columns only; number, name and description stay null.
	 */
	public EServiceArea(String serviceAreaId,String isDelete, String addTime,
			String addUser, String updateTime, String updateUser) {
		super();
		this.serviceAreaId = serviceAreaId;
		this.isDelete = isDelete;
		this.addTime = addTime;
		this.addUser = addUser;
		this.updateTime = updateTime;
		this.updateUser = updateUser;
	}
	
	/**
	 * Assigns all nine arguments positionally; since all are Strings, a mis-ordered call compiles
	 * and stores values in the wrong fields.
	 */
	public EServiceArea(String serviceAreaId, String serviceAreaNo,
			String serviceAreaName, String serviceAreaDesc, String isDelete,
			String addTime, String addUser, String updateTime, String updateUser) {
		super();
		this.serviceAreaId = serviceAreaId;
		this.serviceAreaNo = serviceAreaNo;
		this.serviceAreaName = serviceAreaName;
		this.serviceAreaDesc = serviceAreaDesc;
		this.isDelete = isDelete;
		this.addTime = addTime;
		this.addUser = addUser;
		this.updateTime = updateTime;
		this.updateUser = updateUser;
	}
	public String getServiceAreaId() {
		return this.serviceAreaId;
	}
	
	public void setServiceAreaId(String serviceAreaId) {
		this.serviceAreaId = serviceAreaId;
	}
	public String getServiceAreaNo() {
		return this.serviceAreaNo;
	}
	
	public void setServiceAreaNo(String serviceAreaNo) {
		this.serviceAreaNo = serviceAreaNo;
	}
	public String getServiceAreaName() {
		return this.serviceAreaName;
	}
	
	public void setServiceAreaName(String serviceAreaName) {
		this.serviceAreaName = serviceAreaName;
	}
	public String getServiceAreaDesc() {
		return this.serviceAreaDesc;
	}
	
	public void setServiceAreaDesc(String serviceAreaDesc) {
		this.serviceAreaDesc = serviceAreaDesc;
	}
	public String getIsDelete() {
		return this.isDelete;
	}
	
	public void setIsDelete(String isDelete) {
		this.isDelete = isDelete;
	}
	public String getAddTime() {
		return this.addTime;
	}
	
	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}
	public String getAddUser() {
		return this.addUser;
	}
	
	public void setAddUser(String addUser) {
		this.addUser = addUser;
	}
	public String getUpdateTime() {
		return this.updateTime;
	}
	
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public String getUpdateUser() {
		return this.updateUser;
	}
	
	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}
}
