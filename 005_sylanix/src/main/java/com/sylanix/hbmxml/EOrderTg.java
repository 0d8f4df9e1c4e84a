/*
 * Holds one flat record of 18 String fields, filled by a constructor or per-field setters and read
 * back through matching getters, with no logic linking fields. The fields cover identifiers, five
 * numbered parameter slots, a deletion flag and add and update audit values. All of them, the
 * times included, are plain Strings that the class neither parses nor formats. Instances are
 * mutable, and default Java serialization handles them because every field is a String.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

public class EOrderTg implements Serializable {

	private String orderTgId;
	private String orderId;
	private String promotionId;
	private String tgmainOrderId;
	private String tgIsmain;
	private String tgCaragoId;
	private String tgCaragoName;
	private String tgStatus;
	/**
	 * orderTgParam1 to orderTgParam5 are five independent String slots. No method groups them or
	 * looks them up by number.
	 */
	private String orderTgParam1;
	private String orderTgParam2;
	private String orderTgParam3;
	private String orderTgParam4;
	private String orderTgParam5;
	/**
	 * isDelete is a String, not a boolean, so its allowed values are whatever the callers use. The
	 * class never reads it to hide or filter anything.
	 */
	private String isDelete;
	/**
	 * addTime and updateTime are stored as text. Comparing two of them as Strings follows
	 * character order, not the time they represent, unless every writer uses the same fixed-width
	 * format.
	 */
	private String addTime;
	private String addUser;
	private String updateTime;
	private String updateUser;

	public EOrderTg() {
	}

	/**
	 * Sets only the id, the deletion flag and the four audit fields. The remaining 12 fields stay
	 * null until their setters are called.
	 */
	public EOrderTg(String orderTgId, String isDelete, String addTime, String addUser, String updateTime,
			String updateUser) {
		this.orderTgId = orderTgId;
		this.isDelete = isDelete;
		this.addTime = addTime;
		this.addUser = addUser;
		this.updateTime = updateTime;
		this.updateUser = updateUser;
	}

	/**
	 * Assigns all 18 parameters in declaration order. Every parameter is a String, so swapping any
	 * two arguments compiles and silently stores each value in the other's field.
	 */
	public EOrderTg(String orderTgId, String orderId, String promotionId, String tgmainOrderId, String tgIsmain,
			String tgCaragoId, String tgCaragoName, String tgStatus, String orderTgParam1, String orderTgParam2,
			String orderTgParam3, String orderTgParam4, String orderTgParam5, String isDelete, String addTime,
			String addUser, String updateTime, String updateUser) {
		this.orderTgId = orderTgId;
		this.orderId = orderId;
		this.promotionId = promotionId;
		this.tgmainOrderId = tgmainOrderId;
		this.tgIsmain = tgIsmain;
		this.tgCaragoId = tgCaragoId;
		this.tgCaragoName = tgCaragoName;
		this.tgStatus = tgStatus;
		this.orderTgParam1 = orderTgParam1;
		this.orderTgParam2 = orderTgParam2;
		this.orderTgParam3 = orderTgParam3;
		this.orderTgParam4 = orderTgParam4;
		this.orderTgParam5 = orderTgParam5;
		this.isDelete = isDelete;
		this.addTime = addTime;
		this.addUser = addUser;
		this.updateTime = updateTime;
		this.updateUser = updateUser;
	}

	public String getOrderTgId() {
		return this.orderTgId;
	}

	public void setOrderTgId(String orderTgId) {
		this.orderTgId = orderTgId;
	}

	public String getOrderId() {
		return this.orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getPromotionId() {
		return this.promotionId;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	public String getTgmainOrderId() {
		return this.tgmainOrderId;
	}

	public void setTgmainOrderId(String tgmainOrderId) {
		this.tgmainOrderId = tgmainOrderId;
	}

	public String getTgIsmain() {
		return this.tgIsmain;
	}

	public void setTgIsmain(String tgIsmain) {
		this.tgIsmain = tgIsmain;
	}

	public String getTgCaragoId() {
		return this.tgCaragoId;
	}

	public void setTgCaragoId(String tgCaragoId) {
		this.tgCaragoId = tgCaragoId;
	}

	public String getTgCaragoName() {
		return this.tgCaragoName;
	}

	public void setTgCaragoName(String tgCaragoName) {
		this.tgCaragoName = tgCaragoName;
	}

	public String getTgStatus() {
		return this.tgStatus;
	}

	public void setTgStatus(String tgStatus) {
		this.tgStatus = tgStatus;
	}

	public String getOrderTgParam1() {
		return this.orderTgParam1;
	}

	public void setOrderTgParam1(String orderTgParam1) {
		this.orderTgParam1 = orderTgParam1;
	}

	public String getOrderTgParam2() {
		return this.orderTgParam2;
	}

	public void setOrderTgParam2(String orderTgParam2) {
		this.orderTgParam2 = orderTgParam2;
	}

	public String getOrderTgParam3() {
		return this.orderTgParam3;
	}

	public void setOrderTgParam3(String orderTgParam3) {
		this.orderTgParam3 = orderTgParam3;
	}

	public String getOrderTgParam4() {
		return this.orderTgParam4;
	}

	public void setOrderTgParam4(String orderTgParam4) {
		this.orderTgParam4 = orderTgParam4;
	}

	public String getOrderTgParam5() {
		return this.orderTgParam5;
	}

	public void setOrderTgParam5(String orderTgParam5) {
		this.orderTgParam5 = orderTgParam5;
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

	/**
	 * Like every setter here, this stores the value without checks and does not touch updateTime,
	 * so callers must set the two together.
	 */
	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

}
