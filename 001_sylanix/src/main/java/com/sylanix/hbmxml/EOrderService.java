/*
 * Holds one order-service record as a mutable, serializable bean in which every field is a String,
 * including the flag, time and user columns. Callers create it in one of three ways: empty, with
 * the key and audit columns only, or with every column. After that, each value is read and changed
 * through its own get/set pair. Nothing is checked or converted on the way in or out. equals and
 * hashCode are not overridden, so two instances with the same id still compare unequal.
 */
package com.sylanix.hbmxml;

public class  EOrderService  implements java.io.Serializable{

	
	/**
	 * Key of the record; the no-argument constructor leaves it null until setOrderServiceId is
	 * called.
	 */
	private String orderServiceId;//服务id
	private String orderServiceNo;//服务编号
	private String orderServiceName;//订单服务名称
	private String orderServiceType;//订单服务类型
	private String orderServiceDesc;//服务说明
	/**
	 * Store link kept as a bare id string; nothing here checks that a matching store exists.
	 */
	private String orderServiceStoreId;//绑定门店
	/**
	 * Flag held as text, not boolean, so callers must agree on the literal values; any string,
	 * including null, is accepted.
	 */
	private String isService;//是否提供服务
	/**
	 * Setting this marker changes only this object; nothing is removed by it.
	 */
	private String isDelete;//逻辑删除
	/**
	 * Times are Strings, so no format is enforced and any ordering on them is text ordering.
	 */
	private String addTime;//添加日期
	private String addUser;//添加人
	private String updateTime;//更新日期
	private String updateUser;//更新人
	
	public EOrderService() {
		
	}
	
	/**
	 * Sets only the key and the five delete/audit columns; number, name, type, description, store
	 * link and service flag stay null.
	 */
	public EOrderService(String orderServiceId, String isDelete, String addTime,
			String addUser, String updateTime, String updateUser) {
		super();
		this.orderServiceId = orderServiceId;
		this.isDelete = isDelete;
		this.addTime = addTime;
		this.addUser = addUser;
		this.updateTime = updateTime;
		this.updateUser = updateUser;
	}



	/**
	 * Copies all twelve arguments in declaration order; because every parameter is a String,
	 * swapping two adjacent arguments still compiles and stores each value in the other's field.
	 */
	public EOrderService(String orderServiceId, String orderServiceNo,
			String orderServiceName, String orderServiceType,
			String orderServiceDesc, String orderServiceStoreId,
			String isService, String isDelete, String addTime, String addUser,
			String updateTime, String updateUser) {
		super();
		this.orderServiceId = orderServiceId;
		this.orderServiceNo = orderServiceNo;
		this.orderServiceName = orderServiceName;
		this.orderServiceType = orderServiceType;
		this.orderServiceDesc = orderServiceDesc;
		this.orderServiceStoreId = orderServiceStoreId;
		this.isService = isService;
		this.isDelete = isDelete;
		this.addTime = addTime;
		this.addUser = addUser;
		this.updateTime = updateTime;
		this.updateUser = updateUser;
	}


	public String getOrderServiceId() {
		return this.orderServiceId;
	}
	
	public void setOrderServiceId(String orderServiceId) {
		this.orderServiceId = orderServiceId;
	}
	public String getOrderServiceNo() {
		return this.orderServiceNo;
	}
	
	public void setOrderServiceNo(String orderServiceNo) {
		this.orderServiceNo = orderServiceNo;
	}
	public String getOrderServiceName() {
		return this.orderServiceName;
	}
	
	public void setOrderServiceName(String orderServiceName) {
		this.orderServiceName = orderServiceName;
	}
	public String getOrderServiceType() {
		return this.orderServiceType;
	}
	
	public void setOrderServiceType(String orderServiceType) {
		this.orderServiceType = orderServiceType;
	}
	public String getOrderServiceDesc() {
		return this.orderServiceDesc;
	}
	
	public void setOrderServiceDesc(String orderServiceDesc) {
		this.orderServiceDesc = orderServiceDesc;
	}
	public String getOrderServiceStoreId() {
		return this.orderServiceStoreId;
	}
	
	public void setOrderServiceStoreId(String orderServiceStoreId) {
		this.orderServiceStoreId = orderServiceStoreId;
	}
	public String getIsService() {
		return this.isService;
	}
	
	public void setIsService(String isService) {
		this.isService = isService;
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
