package com.sylanix.hbmxml;

import java.io.Serializable;

/**
 * 订单明细（E_ORDER_DETAIL）：一行一个货品，字段与列一一对应（detailId = DETAIL_ID 等），
 * 金额、数量和时间都以文本保存。
 */
public class EOrderDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String detailId;// DETAIL_ID 明细ID
	private String orderId;// ORDER_ID 订单ID
	private String cargoId;// CARGO_ID 货品ID
	private String cargoNo;// CARGO_NO 货品编号
	private String cargoName;// CARGO_NAME 货品名称
	private String goodsId;// GOODS_ID 商品ID
	private String brandId;// BRAND_ID 品牌ID
	private String pictureId;// PICTURE_ID 图片ID
	private String transportType;// TRANSPORT_TYPE 运输方式
	private String saleType;// SALE_TYPE 销售类型
	private String marketPrice;// MARKET_PRICE 市场价
	private String shopPrice;// SHOP_PRICE 销售价
	private String quantity;// QUANTITY 数量
	private String factAmount;// FACT_AMOUNT 实际购买金额
	private String favorableScale;// FAVORABLE_SCALE 优惠比例
	private String favorableAmount;// FAVORABLE_AMOUNT 优惠金额
	private String promotionId;// PROMOTION_ID 活动ID
	private String labelIds;// LABEL_IDS 标签
	private String isGroup;// IS_GROUP 是否捆绑商品（D00002 捆绑，D00003 捆绑商品的组件）
	private String linkDetailId;// LINK_DETAIL_ID 组件所属捆绑商品的明细ID
	private String linkDetailName;// LINK_DETAIL_NAME 组件所属捆绑商品名称
	private String isGifts;// IS_GIFTS 是否赠品
	private String presentCashvoucheId;// PRESENT_CASHVOUCHE_ID 赠送的代金券
	private String cashvoucheQuantity;// CASHVOUCHE_QUANTITY 赠送的代金券数量
	private String presentPoint;// PRESENT_POINT 赠送的积分
	private String detailStatus;// DETAIL_STATUS 明细状态
	private String isDelete;// IS_DELETE 逻辑删除
	private String addTime;// ADD_TIME 添加时间
	private String addUser;// ADD_USER 添加人
	private String updateTime;// UPDATE_TIME 更新时间
	private String updateUser;// UPDATE_USER 更新人

	public EOrderDetail() {
	}

	public String getDetailId() {
		return detailId;
	}

	public void setDetailId(String detailId) {
		this.detailId = detailId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getCargoId() {
		return cargoId;
	}

	public void setCargoId(String cargoId) {
		this.cargoId = cargoId;
	}

	public String getCargoNo() {
		return cargoNo;
	}

	public void setCargoNo(String cargoNo) {
		this.cargoNo = cargoNo;
	}

	public String getCargoName() {
		return cargoName;
	}

	public void setCargoName(String cargoName) {
		this.cargoName = cargoName;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getBrandId() {
		return brandId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public String getPictureId() {
		return pictureId;
	}

	public void setPictureId(String pictureId) {
		this.pictureId = pictureId;
	}

	public String getTransportType() {
		return transportType;
	}

	public void setTransportType(String transportType) {
		this.transportType = transportType;
	}

	public String getSaleType() {
		return saleType;
	}

	public void setSaleType(String saleType) {
		this.saleType = saleType;
	}

	public String getMarketPrice() {
		return marketPrice;
	}

	public void setMarketPrice(String marketPrice) {
		this.marketPrice = marketPrice;
	}

	public String getShopPrice() {
		return shopPrice;
	}

	public void setShopPrice(String shopPrice) {
		this.shopPrice = shopPrice;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getFactAmount() {
		return factAmount;
	}

	public void setFactAmount(String factAmount) {
		this.factAmount = factAmount;
	}

	public String getFavorableScale() {
		return favorableScale;
	}

	public void setFavorableScale(String favorableScale) {
		this.favorableScale = favorableScale;
	}

	public String getFavorableAmount() {
		return favorableAmount;
	}

	public void setFavorableAmount(String favorableAmount) {
		this.favorableAmount = favorableAmount;
	}

	public String getPromotionId() {
		return promotionId;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	public String getLabelIds() {
		return labelIds;
	}

	public void setLabelIds(String labelIds) {
		this.labelIds = labelIds;
	}

	public String getIsGroup() {
		return isGroup;
	}

	public void setIsGroup(String isGroup) {
		this.isGroup = isGroup;
	}

	public String getLinkDetailId() {
		return linkDetailId;
	}

	public void setLinkDetailId(String linkDetailId) {
		this.linkDetailId = linkDetailId;
	}

	public String getLinkDetailName() {
		return linkDetailName;
	}

	public void setLinkDetailName(String linkDetailName) {
		this.linkDetailName = linkDetailName;
	}

	public String getIsGifts() {
		return isGifts;
	}

	public void setIsGifts(String isGifts) {
		this.isGifts = isGifts;
	}

	public String getPresentCashvoucheId() {
		return presentCashvoucheId;
	}

	public void setPresentCashvoucheId(String presentCashvoucheId) {
		this.presentCashvoucheId = presentCashvoucheId;
	}

	public String getCashvoucheQuantity() {
		return cashvoucheQuantity;
	}

	public void setCashvoucheQuantity(String cashvoucheQuantity) {
		this.cashvoucheQuantity = cashvoucheQuantity;
	}

	public String getPresentPoint() {
		return presentPoint;
	}

	public void setPresentPoint(String presentPoint) {
		this.presentPoint = presentPoint;
	}

	public String getDetailStatus() {
		return detailStatus;
	}

	public void setDetailStatus(String detailStatus) {
		this.detailStatus = detailStatus;
	}

	public String getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(String isDelete) {
		this.isDelete = isDelete;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getAddUser() {
		return addUser;
	}

	public void setAddUser(String addUser) {
		this.addUser = addUser;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}
}
