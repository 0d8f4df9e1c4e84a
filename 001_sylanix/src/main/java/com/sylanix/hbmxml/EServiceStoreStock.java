/*
 * Holds the stock count of one cargo at one service store. The fields are a String key, a store
 * id, a cargo id, an Integer actual count, a sync time and delete/update columns. Unlike the other
 * records, it has no add-time or add-user fields. Values are taken as given through get/set pairs,
 * with no checks on range or format.
 */
package com.sylanix.hbmxml;

@SuppressWarnings("serial")
public class  EServiceStoreStock implements java.io.Serializable{


     private String serviceStockId;//序列号
     /**
      * Store link by id string, named like EServiceStore's key; nothing here verifies the store
      * exists.
      */
     private String serviceStoreId;//库存所属门店id
     private String cargoId;//商品ID
     /**
      * Boxed count: null after the no-argument and four-argument constructors, and unboxing null
      * throws NullPointerException. No lower bound is enforced, so negative counts are kept.
      */
     private Integer factNumber;//库存实际值
     /**
      * Kept as a String like the other times, so comparing two sync times compares text.
      */
     private String stockSyncTime;//库存同步时间
     private String isDelete;//逻辑删除
     private String updateTime;//更新日期
     private String updateUser;//更新人

    public EServiceStoreStock() {
    }

	
    /**
     * Sets the key, delete marker and update columns only; store, cargo, count and sync time stay
     * null.
     */
    public EServiceStoreStock(String serviceStockId, String isDelete, String updateTime, String updateUser) {
        this.serviceStockId = serviceStockId;
        this.isDelete = isDelete;
        this.updateTime = updateTime;
        this.updateUser = updateUser;
    }
    /**
     * Assigns all eight arguments in field order; the Integer count is the only non-String
     * parameter.
     */
    public EServiceStoreStock(String serviceStockId, String serviceStoreId, String cargoId, Integer factNumber, String stockSyncTime, String isDelete, String updateTime, String updateUser) {
       this.serviceStockId = serviceStockId;
       this.serviceStoreId = serviceStoreId;
       this.cargoId = cargoId;
       this.factNumber = factNumber;
       this.stockSyncTime = stockSyncTime;
       this.isDelete = isDelete;
       this.updateTime = updateTime;
       this.updateUser = updateUser;
    }
   
    public String getServiceStockId() {
        return this.serviceStockId;
    }
    
    public void setServiceStockId(String serviceStockId) {
        this.serviceStockId = serviceStockId;
    }
    public String getServiceStoreId() {
        return this.serviceStoreId;
    }
    
    public void setServiceStoreId(String serviceStoreId) {
        this.serviceStoreId = serviceStoreId;
    }
    public String getCargoId() {
        return this.cargoId;
    }
    
    public void setCargoId(String cargoId) {
        this.cargoId = cargoId;
    }
    public Integer getFactNumber() {
        return this.factNumber;
    }
    
    public void setFactNumber(Integer factNumber) {
        this.factNumber = factNumber;
    }
    public String getStockSyncTime() {
        return this.stockSyncTime;
    }
    
    public void setStockSyncTime(String stockSyncTime) {
        this.stockSyncTime = stockSyncTime;
    }
    public String getIsDelete() {
        return this.isDelete;
    }
    
    public void setIsDelete(String isDelete) {
        this.isDelete = isDelete;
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
