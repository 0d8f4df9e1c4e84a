/*
 * Serializable value object for one detail line tied to a deliveryId. It holds identifiers of the
 * cargo, goods and brand, display text, several prices and amounts, quantities, free-form
 * parameters, status and audit fields. It has no logic: each field has a getter and a setter that
 * store and return the value as given, and the full constructor fills every field except detailId
 * in one call.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime computes one from the class shape. Adding,
 * removing or retyping a field changes it and makes instances serialized earlier unreadable by the
 * changed class.
 */
public class EDeliveryDetail implements Serializable{
	//Fields    

	 private String detailId;
	 /**
	  * Every field starts as null, the numeric ones included, since all of them use String or
	  * wrapper types.
	  */
	 private String deliveryId;
	 private String cargoId;
	 private String goodsId;
	 private String brandId;
	 private String cargoNo;
	 private String saleType;
	 private String linkUrl;
	 private String cargoName;
	 private String pictureId;
	 /**
	  * These Double values may be null. Unboxing a null into a double, for example in arithmetic
	  * on getShopPrice(), throws NullPointerException.
	  */
	 private Double marketPrice;
	 private Double shopPrice;
	 private Double shopPrice1;
	 private Double shopPrice2;
	 private Double shopPrice3;
	 /**
	  * Both quantities are Integer, so check for null before arithmetic. Comparing two Integer
	  * objects with == tests identity, which gives wrong answers outside the small cached range.
	  */
	 private Integer quantity;
	 private Integer presentQuantity;
	 private Double factAmount;
	 private Double favorableAmount;
	 private Double favorableScale;
	 private Double favorableBase;
	 private String favorableDesc;
	 /**
	  * Kept as one String; nothing here splits or parses it.
	  */
	 private String labelIds;
	 private String promotionId;
	 private String goodsDesc;
	 private String detailDesc;
	 /**
	  * The five generic parameter slots get no meaning and no checks from this class.
	  */
	 private String detailParam1;
	 private String detailParam2;
	 private String detailParam3;
	 private String detailParam4;
	 private String detailParam5;
	 private String detailStatus;
	 /**
	  * isDelete is a String, not a boolean, so tests must compare its text; this class defines no
	  * allowed values for it or for detailStatus.
	  */
	 private String isDelete;
	 /**
	  * Times are plain Strings with no format enforced. Sorting them as text matches time order
	  * only if every writer uses the same fixed-width layout.
	  */
	 private String addTime;
	 private String addUser;
	 private String updateTime;
	 private String updateUser;

	//Constructors

	/** default constructor */
	public EDeliveryDetail() {
	}

    /**
     * Arguments are positional, and many neighbours share a type, such as the run of Double prices
     * and amounts or the long runs of Strings. Swapping two of them still compiles and silently
     * puts values in the wrong fields. detailId is not a parameter and stays null until
     * setDetailId is called.
     */
    public EDeliveryDetail(String deliveryId, String cargoId, String goodsId,
			String brandId, String cargoNo, String saleType, String linkUrl,
			String cargoName, String pictureId, Double marketPrice,
			Double shopPrice, Double shopPrice1, Double shopPrice2,
			Double shopPrice3, Integer quantity, Integer presentQuantity,
			Double factAmount, Double favorableAmount, Double favorableScale,
			Double favorableBase, String favorableDesc, String labelIds, String promotionId,
			String goodsDesc, String detailDesc, String detailParam1,
			String detailParam2, String detailParam3, String detailParam4,
			String detailParam5, String detailStatus, String isDelete,
			String addTime, String addUser, String updateTime, String updateUser) {
		this.deliveryId = deliveryId;
		this.cargoId = cargoId;
		this.goodsId = goodsId;
		this.brandId = brandId;
		this.cargoNo = cargoNo;
		this.saleType = saleType;
		this.linkUrl = linkUrl;
		this.cargoName = cargoName;
		this.pictureId = pictureId;
		this.marketPrice = marketPrice;
		this.shopPrice = shopPrice;
		this.shopPrice1 = shopPrice1;
		this.shopPrice2 = shopPrice2;
		this.shopPrice3 = shopPrice3;
		this.quantity = quantity;
		this.presentQuantity = presentQuantity;
		this.factAmount = factAmount;
		this.favorableAmount = favorableAmount;
		this.favorableScale = favorableScale;
		this.favorableBase = favorableBase;
		this.favorableDesc = favorableDesc;
		this.labelIds = labelIds;
		this.promotionId = promotionId;
		this.goodsDesc = goodsDesc;
		this.detailDesc = detailDesc;
		this.detailParam1 = detailParam1;
		this.detailParam2 = detailParam2;
		this.detailParam3 = detailParam3;
		this.detailParam4 = detailParam4;
		this.detailParam5 = detailParam5;
		this.detailStatus = detailStatus;
		this.isDelete = isDelete;
		this.addTime = addTime;
		this.addUser = addUser;
		this.updateTime = updateTime;
		this.updateUser = updateUser;
	}
    
    // Property accessors
    public String getDetailId() {
        // Returns null for objects built by either constructor until setDetailId has run.
        return detailId;
    }
    /**
     * This setter and all the others accept any value, including null, without checks.
     */
    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }
    public String getDeliveryId() {
        return deliveryId;
    }
    public void setDeliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
    }
    public String getCargoId() {
        return this.cargoId;
    }
    
    public void setCargoId(String cargoId) {
        this.cargoId = cargoId;
    }
    public String getGoodsId() {
        return this.goodsId;
    }
    
    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }
    public String getBrandId() {
        return this.brandId;
    }
    
    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }
    public String getCargoNo() {
        return this.cargoNo;
    }
    
    public void setCargoNo(String cargoNo) {
        this.cargoNo = cargoNo;
    }
    public String getSaleType() {
        return this.saleType;
    }
    
    public void setSaleType(String saleType) {
        this.saleType = saleType;
    }
    public String getLinkUrl() {
        return this.linkUrl;
    }
    
    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
    public String getCargoName() {
        return this.cargoName;
    }
    
    public void setCargoName(String cargoName) {
        this.cargoName = cargoName;
    }
    public String getPictureId() {
        return this.pictureId;
    }
    
    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }
    /**
     * Returns the stored Double reference itself; since Double is immutable, holding it cannot
     * change this object.
     */
    public Double getMarketPrice() {
        return this.marketPrice;
    }
    
    public void setMarketPrice(Double marketPrice) {
        this.marketPrice = marketPrice;
    }
    public Double getShopPrice() {
        return this.shopPrice;
    }
    
    public void setShopPrice(Double shopPrice) {
        this.shopPrice = shopPrice;
    }
    public Double getShopPrice1() {
        return this.shopPrice1;
    }
    
    public void setShopPrice1(Double shopPrice1) {
        this.shopPrice1 = shopPrice1;
    }
    public Double getShopPrice2() {
        return this.shopPrice2;
    }
    
    public void setShopPrice2(Double shopPrice2) {
        this.shopPrice2 = shopPrice2;
    }
    public Double getShopPrice3() {
        return this.shopPrice3;
    }
    
    public void setShopPrice3(Double shopPrice3) {
        this.shopPrice3 = shopPrice3;
    }
    public Integer getQuantity() {
        return this.quantity;
    }
    
    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }
    public Integer getPresentQuantity() {
        return this.presentQuantity;
    }
    
    public void setPresentQuantity(Integer presentQuantity) {
        this.presentQuantity = presentQuantity;
    }
    /**
     * Stored independently of the prices, quantities and favorable fields; nothing here recomputes
     * it when they change.
     */
    public Double getFactAmount() {
        return this.factAmount;
    }
    
    public void setFactAmount(Double factAmount) {
        this.factAmount = factAmount;
    }
    public Double getFavorableAmount() {
        return this.favorableAmount;
    }
    
    public void setFavorableAmount(Double favorableAmount) {
        this.favorableAmount = favorableAmount;
    }
    public Double getFavorableScale() {
        return this.favorableScale;
    }
    
    public void setFavorableScale(Double favorableScale) {
        this.favorableScale = favorableScale;
    }
    public Double getFavorableBase() {
        return this.favorableBase;
    }
    
    public void setFavorableBase(Double favorableBase) {
        this.favorableBase = favorableBase;
    }
    public String getFavorableDesc() {
        return this.favorableDesc;
    }
    
    public void setFavorableDesc(String favorableDesc) {
        this.favorableDesc = favorableDesc;
    }
    public String getLabelIds() {
        return this.labelIds;
    }
    
    public void setLabelIds(String labelIds) {
        this.labelIds = labelIds;
    }
    public String getPromotionId() {
        return this.promotionId;
    }
    
    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }
    public String getGoodsDesc() {
        return this.goodsDesc;
    }
    
    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }
    public String getDetailDesc() {
        return this.detailDesc;
    }
    
    public void setDetailDesc(String detailDesc) {
        this.detailDesc = detailDesc;
    }
    public String getDetailParam1() {
        return this.detailParam1;
    }
    
    public void setDetailParam1(String detailParam1) {
        this.detailParam1 = detailParam1;
    }
    public String getDetailParam2() {
        return this.detailParam2;
    }
    
    public void setDetailParam2(String detailParam2) {
        this.detailParam2 = detailParam2;
    }
    public String getDetailParam3() {
        return this.detailParam3;
    }
    
    public void setDetailParam3(String detailParam3) {
        this.detailParam3 = detailParam3;
    }
    public String getDetailParam4() {
        return this.detailParam4;
    }
    
    public void setDetailParam4(String detailParam4) {
        this.detailParam4 = detailParam4;
    }
    public String getDetailParam5() {
        return this.detailParam5;
    }
    
    public void setDetailParam5(String detailParam5) {
        this.detailParam5 = detailParam5;
    }
    public String getDetailStatus() {
        return this.detailStatus;
    }
    
    public void setDetailStatus(String detailStatus) {
        this.detailStatus = detailStatus;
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
