/*
 * Holds a stock row for one cargo in one service area: a String key, an area id and a cargo id,
 * plus two Integer counts. Each value is exposed through a get/set pair. The counts are boxed, so
 * they can be null; unboxing a null one, as in int n = s.getVirtualNumber(), throws
 * NullPointerException. No rule ties the two counts together, so a negative value, or a virtual
 * count below the safe count, is stored as given.
 */
package com.sylanix.hbmxml;

/**
 * The annotation only silences the compiler warning; with no serialVersionUID declared,
 * serialization derives one from the class shape, so adding a field changes it.
 */
@SuppressWarnings("serial")
public class  EServiceAreaStock  implements java.io.Serializable{


	private String serviceAreaSafeStockId;//虚拟库存id
	private String serviceAreaId;//虚拟库存区域
	private String cargoId;//商品ID
	private Integer virtualNumber;//虚拟库存量
	private Integer safestockNumber;//安全库存
	
	public EServiceAreaStock() {}
	/**
	 * Key-only constructor: both counts start null, not zero.
	 */
	public EServiceAreaStock(String serviceAreaSafeStockId) {
		super();
		this.serviceAreaSafeStockId = serviceAreaSafeStockId;
	}
	
	public EServiceAreaStock(String serviceAreaSafeStockId,
			String serviceAreaId, String cargoId, Integer virtualNumber,
			Integer safestockNumber) {
		super();
		this.serviceAreaSafeStockId = serviceAreaSafeStockId;
		this.serviceAreaId = serviceAreaId;
		this.cargoId = cargoId;
		this.virtualNumber = virtualNumber;
		this.safestockNumber = safestockNumber;
	}
	public String getServiceAreaSafeStockId() {
		return this.serviceAreaSafeStockId;
	}
	
	public void setServiceAreaSafeStockId(String serviceAreaSafeStockId) {
		this.serviceAreaSafeStockId = serviceAreaSafeStockId;
	}
	public String getServiceAreaId() {
		return this.serviceAreaId;
	}
	
	public void setServiceAreaId(String serviceAreaId) {
		this.serviceAreaId = serviceAreaId;
	}
	public String getCargoId() {
		return this.cargoId;
	}
	
	public void setCargoId(String cargoId) {
		this.cargoId = cargoId;
	}
	public Integer getVirtualNumber() {
		return this.virtualNumber;
	}
	
	public void setVirtualNumber(Integer virtualNumber) {
		this.virtualNumber = virtualNumber;
	}
	public Integer getSafestockNumber() {
		return this.safestockNumber;
	}
	
	public void setSafestockNumber(Integer safestockNumber) {
		this.safestockNumber = safestockNumber;
	}
}
