/*
 * Carries the data of one cargo under a PromotionTG: its id, name and two prices, what is
 * presented with it (gift choice count, gift list, self-present quantity, cash voucher id,
 * points), a limit type and number, a promotion number and tgPeopleNum. It only holds state. Every
 * method is a plain getter or setter with no checks, so values are stored exactly as given and
 * read back unchanged by the rules or callers that use them.
 */
package com.sylanix.ecservice.drools;

import java.util.List;
import java.util.Map;

/**
 * Has the same present and limit fields as PromotionXSDZCargo, but unlike that class it has no
 * method that turns them into present entries on a cargo.
 */
public class PromotionTGCargo extends PromotionTG {
	
	
	//促销商品
	private String cargoId;
	//商品名称
	private String cargoName;
	//市场价
	private double marketPrice;
	//门店价
	private double shopPrice;
	
	/***************************************
	 * 赠送内容
	 */
	//可选赠品数量
	private int presentGiftsNumber=0;
	
	//赠品
	private List<Map<String,String>> presentGifts;
	
	//赠送数量
	private int presentNumber;
	
	//赠送代金券
	private String presentCashVoucheId;
	
	//赠送积分
	private double presentPoints;

	
	/*********************************************
	 * 限制
	 ***********************************/
	//限制类型
	private String limitType;
	
	//限制数量
	private int limitNumber;
	
	/**
	 * 促销优惠数量
	 */
	private int promotionNumber;
	
	
	
	private int tgPeopleNum;
	
	
	
	
	/**
	 * All fields keep Java defaults: numbers are 0, and the strings and the gift list are null.
	 */
	public PromotionTGCargo(){
		
	}
	
	public PromotionTGCargo(String id){
		super(id);
	}

	public String getCargoId() {
		return cargoId;
	}

	public void setCargoId(String cargoId) {
		this.cargoId = cargoId;
	}

	public String getCargoName() {
		return cargoName;
	}

	public void setCargoName(String cargoName) {
		this.cargoName = cargoName;
	}

	public double getMarketPrice() {
		return marketPrice;
	}

	public void setMarketPrice(double marketPrice) {
		this.marketPrice = marketPrice;
	}

	public double getShopPrice() {
		return shopPrice;
	}

	public void setShopPrice(double shopPrice) {
		this.shopPrice = shopPrice;
	}

	public int getPresentGiftsNumber() {
		return presentGiftsNumber;
	}

	public void setPresentGiftsNumber(int presentGiftsNumber) {
		this.presentGiftsNumber = presentGiftsNumber;
	}

	/**
	 * Returns the stored list itself, so a caller that edits it changes this object's gifts.
	 */
	public List<Map<String, String>> getPresentGifts() {
		return presentGifts;
	}

	public void setPresentGifts(List<Map<String, String>> presentGifts) {
		this.presentGifts = presentGifts;
	}

	public int getPresentNumber() {
		return presentNumber;
	}

	public void setPresentNumber(int presentNumber) {
		this.presentNumber = presentNumber;
	}

	public String getPresentCashVoucheId() {
		return presentCashVoucheId;
	}

	public void setPresentCashVoucheId(String presentCashVoucheId) {
		this.presentCashVoucheId = presentCashVoucheId;
	}

	public double getPresentPoints() {
		return presentPoints;
	}

	public void setPresentPoints(double presentPoints) {
		this.presentPoints = presentPoints;
	}

	public String getLimitType() {
		return limitType;
	}

	public void setLimitType(String limitType) {
		this.limitType = limitType;
	}

	public int getLimitNumber() {
		return limitNumber;
	}

	public void setLimitNumber(int limitNumber) {
		this.limitNumber = limitNumber;
	}

	
	
	public int getPromotionNumber() {
		return promotionNumber;
	}

	public void setPromotionNumber(int promotionNumber) {
		this.promotionNumber = promotionNumber;
	}

	public int getTgPeopleNum() {
		return tgPeopleNum;
	}

	public void setTgPeopleNum(int tgPeopleNum) {
		this.tgPeopleNum = tgPeopleNum;
	}

	
}
