/*
 * Holds one service-store record as a mutable, serializable bean of thirty String fields. They
 * cover identity, type and level, links to a store and a service area, two service flags, a
 * province/city/county/street location with a free-text address, contact details, status, five
 * spare slots and delete/audit columns. An instance is built empty, with the key plus audit
 * columns, or with all thirty values positionally. After that, each field is read and written
 * through its own get/set pair, with no checks. Links to other records are id strings only, so
 * changing one here alters only this object.
 */
package com.sylanix.hbmxml;

public class  EServiceStore  implements java.io.Serializable{

	/**
	 * Key; null after the no-argument constructor until setServiceStoreId is called. equals and
	 * hashCode are not overridden, so two objects with the same key are still unequal in sets and
	 * maps.
	 */
	private String serviceStoreId;//服务id，主键，唯
	private String serviceStoreName;//服务门店名称
	private String serviceStoreNo;//服务门店编号
	private String serviceStoreType;//服务门店类型
	private String serviceStoreLevel;//服务门店等级
	/**
	 * Distinct from the key above: it holds the linked store's id, and nothing here keeps the two
	 * related or checks that the store exists.
	 */
	private String storeId;//关联门店
	/**
	 * Named like the key of EServiceArea; the link is by value only, so a wrong or stale id is
	 * kept without complaint.
	 */
	private String serviceAreaId;//关联服务区域
	/**
	 * Flag held as text, so callers must agree on the literal values; any string or null is
	 * accepted.
	 */
	private String isDelivery;//是否自提
	/**
	 * Same text-flag handling as isDelivery; the two flags are independent of each other.
	 */
	private String isAftersale;//是否售后
	/**
	 * Province, city and county codes use the same field names as EServiceAreaDetail, so a store's
	 * location can be compared with an area's regions code by code. Nothing here checks that the
	 * three codes agree with each other.
	 */
	private String provinceCode;//所在省
	private String cityCode;//所在市
	private String countyCode;//所在县区
	/**
	 * The street is held twice, as a code and as a display name; setting one does not update the
	 * other.
	 */
	private String locationCode;//所在街道
	private String locationName;//所在街道名称
	/**
	 * Free-text address, independent of the location codes; changing the codes leaves it as it
	 * was.
	 */
	private String serviceStoreAddress;//门店地址
	private String serviceStoreMan;//联系人
	/**
	 * Phone and fax are plain text with no format or length check.
	 */
	private String serviceStoreTel;//联系电话
	private String serviceStoreFax;//传真
	private String serviceStoreDesc;//门店描述
	/**
	 * Status held as text; this class defines no set of allowed values.
	 */
	private String serviceStoreStatus;//门店状态
	/**
	 * Five spare slots, each an independent String with its own get/set pair; the class gives them
	 * no meaning and copies them only in the full constructor.
	 */
	private String serviceStoreParam1;//门店预留1
	private String serviceStoreParam2;//门店预留2
	private String serviceStoreParam3;//门店预留3
	private String serviceStoreParam4;//门店预留4
	private String serviceStoreParam5;//门店预留5
	/**
	 * Delete marker held as text; setting it changes only this object.
	 */
	private String isDelete;//逻辑删除
	/**
	 * Times are Strings, so no format is enforced and sorting on them compares text.
	 */
	private String addTime;//添加日期
	private String addUser;//添加人
	private String updateTime;//更新日期
	private String updateUser;//更新人
	
	public EServiceStore() {
		
	}
	
	/**
	 * Sets only the key plus the delete/audit columns; the other twenty-four fields stay null.
	 */
	public EServiceStore(String serviceStoreId, String isDelete,
			String addTime, String addUser, String updateTime, String updateUser) {
		super();
		this.serviceStoreId = serviceStoreId;
		this.isDelete = isDelete;
		this.addTime = addTime;
		this.addUser = addUser;
		this.updateTime = updateTime;
		this.updateUser = updateUser;
	}
	
	/**
	 * Thirty positional String parameters in field-declaration order. Since all share one type,
	 * swapping two (say tel and fax) compiles and silently stores each value in the other's field.
	 */
	public EServiceStore(String serviceStoreId, String serviceStoreName,
			String serviceStoreNo, String serviceStoreType,
			String serviceStoreLevel, String storeId, String serviceAreaId,
			String isDelivery, String isAftersale, String provinceCode,
			String cityCode, String countyCode, String locationCode,
			String locationName, String serviceStoreAddress,
			String serviceStoreMan, String serviceStoreTel,
			String serviceStoreFax, String serviceStoreDesc,
			String serviceStoreStatus, String serviceStoreParam1,
			String serviceStoreParam2, String serviceStoreParam3,
			String serviceStoreParam4, String serviceStoreParam5,
			String isDelete, String addTime, String addUser, String updateTime,
			String updateUser) {
		super();
		this.serviceStoreId = serviceStoreId;
		this.serviceStoreName = serviceStoreName;
		this.serviceStoreNo = serviceStoreNo;
		this.serviceStoreType = serviceStoreType;
		this.serviceStoreLevel = serviceStoreLevel;
		this.storeId = storeId;
		this.serviceAreaId = serviceAreaId;
		this.isDelivery = isDelivery;
		this.isAftersale = isAftersale;
		this.provinceCode = provinceCode;
		this.cityCode = cityCode;
		this.countyCode = countyCode;
		this.locationCode = locationCode;
		this.locationName = locationName;
		this.serviceStoreAddress = serviceStoreAddress;
		this.serviceStoreMan = serviceStoreMan;
		this.serviceStoreTel = serviceStoreTel;
		this.serviceStoreFax = serviceStoreFax;
		this.serviceStoreDesc = serviceStoreDesc;
		this.serviceStoreStatus = serviceStoreStatus;
		this.serviceStoreParam1 = serviceStoreParam1;
		this.serviceStoreParam2 = serviceStoreParam2;
		this.serviceStoreParam3 = serviceStoreParam3;
		this.serviceStoreParam4 = serviceStoreParam4;
		this.serviceStoreParam5 = serviceStoreParam5;
		this.isDelete = isDelete;
		this.addTime = addTime;
		this.addUser = addUser;
		this.updateTime = updateTime;
		this.updateUser = updateUser;
	}

	public String getServiceStoreId() {
		return this.serviceStoreId;
	}
	
	public void setServiceStoreId(String serviceStoreId) {
		this.serviceStoreId = serviceStoreId;
	}
	public String getServiceStoreName() {
		return this.serviceStoreName;
	}
	
	public void setServiceStoreName(String serviceStoreName) {
		this.serviceStoreName = serviceStoreName;
	}
	public String getServiceStoreNo() {
		return this.serviceStoreNo;
	}
	
	public void setServiceStoreNo(String serviceStoreNo) {
		this.serviceStoreNo = serviceStoreNo;
	}
	public String getServiceStoreType() {
		return this.serviceStoreType;
	}
	
	public void setServiceStoreType(String serviceStoreType) {
		this.serviceStoreType = serviceStoreType;
	}
	public String getServiceStoreLevel() {
		return this.serviceStoreLevel;
	}
	
	public void setServiceStoreLevel(String serviceStoreLevel) {
		this.serviceStoreLevel = serviceStoreLevel;
	}
	public String getStoreId() {
		return this.storeId;
	}
	
	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}
	public String getServiceAreaId() {
		return this.serviceAreaId;
	}
	
	public void setServiceAreaId(String serviceAreaId) {
		this.serviceAreaId = serviceAreaId;
	}
	public String getIsDelivery() {
		return this.isDelivery;
	}
	
	public void setIsDelivery(String isDelivery) {
		this.isDelivery = isDelivery;
	}
	public String getIsAftersale() {
		return this.isAftersale;
	}
	
	public void setIsAftersale(String isAftersale) {
		this.isAftersale = isAftersale;
	}
	public String getProvinceCode() {
		return this.provinceCode;
	}
	
	public void setProvinceCode(String provinceCode) {
		this.provinceCode = provinceCode;
	}
	public String getCityCode() {
		return this.cityCode;
	}
	
	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
	public String getCountyCode() {
		return this.countyCode;
	}
	
	public void setCountyCode(String countyCode) {
		this.countyCode = countyCode;
	}
	public String getLocationCode() {
		return this.locationCode;
	}
	
	/**
	 * Updates only the code; locationName keeps its old text unless set separately.
	 */
	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}
	public String getLocationName() {
		return this.locationName;
	}
	
	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}
	public String getServiceStoreAddress() {
		return this.serviceStoreAddress;
	}
	
	public void setServiceStoreAddress(String serviceStoreAddress) {
		this.serviceStoreAddress = serviceStoreAddress;
	}
	public String getServiceStoreMan() {
		return this.serviceStoreMan;
	}
	
	public void setServiceStoreMan(String serviceStoreMan) {
		this.serviceStoreMan = serviceStoreMan;
	}
	public String getServiceStoreTel() {
		return this.serviceStoreTel;
	}
	
	public void setServiceStoreTel(String serviceStoreTel) {
		this.serviceStoreTel = serviceStoreTel;
	}
	public String getServiceStoreFax() {
		return this.serviceStoreFax;
	}
	
	public void setServiceStoreFax(String serviceStoreFax) {
		this.serviceStoreFax = serviceStoreFax;
	}
	public String getServiceStoreDesc() {
		return this.serviceStoreDesc;
	}
	
	public void setServiceStoreDesc(String serviceStoreDesc) {
		this.serviceStoreDesc = serviceStoreDesc;
	}
	public String getServiceStoreStatus() {
		return this.serviceStoreStatus;
	}
	
	public void setServiceStoreStatus(String serviceStoreStatus) {
		this.serviceStoreStatus = serviceStoreStatus;
	}
	public String getServiceStoreParam1() {
		return this.serviceStoreParam1;
	}
	
	public void setServiceStoreParam1(String serviceStoreParam1) {
		this.serviceStoreParam1 = serviceStoreParam1;
	}
	public String getServiceStoreParam2() {
		return this.serviceStoreParam2;
	}
	
	public void setServiceStoreParam2(String serviceStoreParam2) {
		this.serviceStoreParam2 = serviceStoreParam2;
	}
	public String getServiceStoreParam3() {
		return this.serviceStoreParam3;
	}
	
	public void setServiceStoreParam3(String serviceStoreParam3) {
		this.serviceStoreParam3 = serviceStoreParam3;
	}
	public String getServiceStoreParam4() {
		return this.serviceStoreParam4;
	}
	
	public void setServiceStoreParam4(String serviceStoreParam4) {
		this.serviceStoreParam4 = serviceStoreParam4;
	}
	public String getServiceStoreParam5() {
		return this.serviceStoreParam5;
	}
	
	public void setServiceStoreParam5(String serviceStoreParam5) {
		this.serviceStoreParam5 = serviceStoreParam5;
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
