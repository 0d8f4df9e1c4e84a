/*
 * Holds the stock figures for one cargo and decides how many units can still be bought. The
 * four-argument constructor asks the StockBizService getCargoStock call for a filled Stock and
 * copies its figures into this instance; when the result holds no Stock, every figure keeps its
 * default. getStockNumber turns those figures, the ec.stock.control config switch and any
 * promotion cap into a buyable count. getMaxNumber and both canBuy overloads build on that count,
 * and canBuy also applies the promotion's purchase limit according to limitType.
 */
package com.sylanix.ecservice.drools;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class Stock extends ECBaseRule
{
	/**
	 * Only sent to the stock service as COOKIE_VALUE by the four-argument constructor; no getter
	 * reads it back.
	 */
	private String cookieValue = "";
	
	private String cargoId = "";
	
	/**
	 * An empty or null value turns off both the promotion cap in getStockNumber and the limit
	 * checks in canBuy, since both test it with StringUtil.isNotEmpty.
	 */
	private String promotionId = "";//可选参数
	
	/**
	 * When true, getStockNumber skips the stock arithmetic and uses the unlimited count; the
	 * constructor takes this flag from the service result, not from its String argument.
	 */
	private boolean noStockSale = false;//不控制库存
	
	/**
	 * factNumber, saleQuantity and virtualNumber combine as fact minus sold plus virtual in
	 * getStockNumber; safeStockNumber is the floor at or below which that result becomes 0.
	 */
	int factNumber = 0;
	
	int maxNumber = 0;
	
	int virtualNumber = 0;
	
	int safeStockNumber = 0;
	
	String stockSyncTime = "";	
	
	int saleQuantity = 0;
	
	String promotionStartTime = "";
	
	String promotionEndTime = "";
	
	int promotionNumber = 0;
	
	/**
	 * With limitType ECP603 this bounds customerSaleQuantity plus the request in canBuy, with
	 * ECP602 the request alone; other types ignore it.
	 */
	int limitNumber = 0;
	
	String limitType = "";
	
	int promotionSaleQuantity = 0;
	
	int customerSaleQuantity = 0;
	
	public Stock(){
		
	}
	
	public Stock(String id){
		this.id = id;
	}

	/**
	 * The noStockSale argument is only forwarded to the service. A null Stock in the result leaves
	 * every number at 0 and noStockSale false.
	 */
	public Stock(String cookieValue,String cargoId,String noStockSale,String promotionId){
		
		this.cookieValue = cookieValue;
		this.cargoId = cargoId;
		this.promotionId = promotionId;
		//-------------------查询库存信息------------------------//
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("COOKIE_VALUE", cookieValue);
		params.put("CARGO_ID", cargoId);
		params.put("PROMOTION_ID", promotionId);
		params.put("NOSTOCK_SALE", noStockSale);
		Map<String, Object> mapReturn = RDPUtil.execBaseBizService("StockBizService", "getCargoStock", params);
		
		Stock stock = (Stock)mapReturn.get("Stock");
		if(stock != null){
			this.noStockSale = stock.noStockSale;
			this.factNumber = stock.getFactNumber();
			// Calls getMaxNumber on the returned object, so the copied value is already clamped
			// against that object's buyable count rather than being its raw figure.
			this.maxNumber = stock.getMaxNumber();
			this.virtualNumber = stock.getVirtualNumber();
			this.safeStockNumber = stock.getSafeStockNumber();
			this.stockSyncTime = stock.getStockSyncTime();	
			this.saleQuantity = stock.getSaleQuantity();
			this.promotionStartTime = stock.promotionStartTime;
			this.promotionEndTime = stock.promotionEndTime;
			this.promotionNumber = stock.getPromotionNumber();
			this.limitNumber = stock.getLimitNumber();
			this.limitType = stock.getLimitType();	
			this.promotionSaleQuantity = stock.getPromotionSaleQuantity();
			this.customerSaleQuantity = stock.getCustomerSaleQuantity();
		}
		
		
	}

	public String getCargoId() {
		return cargoId;
	}

	public void setCargoId(String cargoId) {
		this.cargoId = cargoId;
	}

	public String getPromotionId() {
		return promotionId;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	public boolean isNoStockSale() {
		return noStockSale;
	}

	public void setNoStockSale(boolean noStockSale) {
		this.noStockSale = noStockSale;
	}

	public int getFactNumber() {
		return factNumber;
	}

	public void setFactNumber(int factNumber) {
		this.factNumber = factNumber;
	}

	public int getMaxNumber() {
		int stockNumber = getStockNumber();
		// Any non-positive or too-large limit is replaced by the current buyable count and stored,
		// so this getter changes state. With a buyable count of 5, a stored 0 or 10 becomes 5
		// while 3 stays 3; a later rise in stock does not bring back the earlier value.
		if(this.maxNumber <= 0 || this.maxNumber > stockNumber){
			this.maxNumber = stockNumber;
		}
		return maxNumber;
	}

	public void setMaxNumber(int maxNumber) {
		this.maxNumber = maxNumber;
	}

	public int getVirtualNumber() {
		return virtualNumber;
	}

	public void setVirtualNumber(int virtualNumber) {
		this.virtualNumber = virtualNumber;
	}

	public int getSafeStockNumber() {
		return safeStockNumber;
	}

	public void setSafeStockNumber(int safeStockNumber) {
		this.safeStockNumber = safeStockNumber;
	}

	public String getStockSyncTime() {
		return stockSyncTime;
	}

	public void setStockSyncTime(String stockSyncTime) {
		this.stockSyncTime = stockSyncTime;
	}

	public int getSaleQuantity() {
		return saleQuantity;
	}

	public void setSaleQuantity(int saleQuantity) {
		this.saleQuantity = saleQuantity;
	}
	
	public String getPromotionStartTime() {
		return promotionStartTime;
	}

	public void setPromotionStartTime(String promotionStartTime) {
		this.promotionStartTime = promotionStartTime;
	}

	public String getPromotionEndTime() {
		return promotionEndTime;
	}

	public void setPromotionEndTime(String promotionEndTime) {
		this.promotionEndTime = promotionEndTime;
	}

	public int getPromotionNumber() {
		return promotionNumber;
	}

	public void setPromotionNumber(int promotionNumber) {
		this.promotionNumber = promotionNumber;
	}

	public int getLimitNumber() {
		return limitNumber;
	}

	public void setLimitNumber(int limitNumber) {
		this.limitNumber = limitNumber;
	}

	public String getLimitType() {
		return limitType;
	}

	public void setLimitType(String limitType) {
		this.limitType = limitType;
	}

	public int getPromotionSaleQuantity() {
		return promotionSaleQuantity;
	}

	public void setPromotionSaleQuantity(int promotionSaleQuantity) {
		this.promotionSaleQuantity = promotionSaleQuantity;
	}

	public int getCustomerSaleQuantity() {
		return customerSaleQuantity;
	}

	public void setCustomerSaleQuantity(int customerSaleQuantity) {
		this.customerSaleQuantity = customerSaleQuantity;
	}

	//返回可购买数量
	public int getStockNumber() {
		// The config switch is read on every call, so a changed ec.stock.control value takes
		// effect without rebuilding this object.
		int stockNumber = 0;
		//-------------------检查商品库存------------------------//
		if("1".equals(RDPUtil.getSysConfig("ec.stock.control")) && !noStockSale){ 
			
			// Example: 20 in stock, 5 sold and 3 virtual give 18.
			stockNumber = factNumber - saleQuantity + virtualNumber;
			
			// An equal count also counts as too low: a safe stock of 18 turns the 18 above into 0.
			// A safe stock of 0 or less disables this check.
			if(safeStockNumber > 0 && stockNumber <= safeStockNumber) {
				//如果库存低于安全值,则没有可购买量
				stockNumber = 0;
			}
			
		}else{ 
			// Stands for an unlimited count; the promotion cap below can still lower it.
			stockNumber = 99999999;
		}
		
		// Example: 10 promoted and 4 sold give 6, which replaces 18. With 12 sold the result is
		// -2, and the clamp below turns it into 0.
		if(StringUtil.isNotEmpty(promotionId) && promotionNumber > 0 && stockNumber > 0 && (promotionNumber-promotionSaleQuantity) < stockNumber){
			stockNumber = promotionNumber-promotionSaleQuantity;
		}

		if(stockNumber < 0){
			stockNumber	= 0;
		}
		
		return stockNumber;
		
	}
	
	//---判断是否可以购买,是否库存足够----------//
	public boolean canBuy(){
		
		// Gives the same result as canBuy(1): at least one unit must be buyable, and a single unit
		// is checked against the promotion limit.
		int stockNumber = getStockNumber();	
		
		if(stockNumber < 1){
			return false;
		}
		
		if(StringUtil.isNotEmpty(promotionId)){
			if("ECP603".equals(limitType)){
				if(customerSaleQuantity + 1 > limitNumber){
					return false;
				}				
			}else if("ECP602".equals(limitType)){
				if(1 > limitNumber){
					return false;
				}				
			}
		}
		
		return true;
	}
	public boolean canBuy(int nAddQuantity){
		
		int stockNumber = getStockNumber();	
		
		// A zero or negative request always passes this check, since getStockNumber never returns
		// less than 0.
		if(stockNumber < nAddQuantity){
			return false;
		}
		
		if(StringUtil.isNotEmpty(promotionId)){
			if("ECP603".equals(limitType)){
				if(customerSaleQuantity + nAddQuantity > limitNumber){
					return false;
				}				
			}else if("ECP602".equals(limitType)){
				if(nAddQuantity > limitNumber){
					return false;
				}				
			}
		}
		
		return true;
	}

}
