/*
 * Applies the present side of a discount promotion to one cargo. execute adds entries to the
 * cargo's present list in a fixed order: the self-present quantity, the chosen gifts, a cash
 * voucher looked up through a business service, then bonus points. Gift selection first honours
 * the choices the order recorded under the cargo's id, then fills the remaining picks by default.
 * Besides execute, the class holds cargo, price, present and limit fields through plain accessors.
 */
package com.sylanix.ecservice.drools;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromotionXSDZCargo extends PromotionXSDZ {
	
	
	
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
	
	//赠品单品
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


	public PromotionXSDZCargo(){
		
	}
	
	public PromotionXSDZCargo(String id){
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

	public int getPresentGiftsNumber() {
		return presentGiftsNumber;
	}

	public void setPresentGiftsNumber(int presentGiftsNumber) {
		this.presentGiftsNumber = presentGiftsNumber;
	}

	/**
	 * 执行赠送内容
	 */
	public void execute(Cargo cargo, Order order) {
		
		//自身赠品
		if(presentNumber>0){
			// Only a positive quantity adds an entry; it is keyed by the cargo's own id with type
			// PRESENT_SELF and the quantity as a string.
			Map<String, String> mapPresent = new HashMap<String, String>();
		    mapPresent.put("BIZ_ID", cargo.getId());
		    mapPresent.put("BIZ_NAME", cargo.getCargoName());
		    mapPresent.put("PRESENT_TYPE", "PRESENT_SELF");
		    mapPresent.put("QUANTITY", presentNumber+"");
		    mapPresent.put("PRESENT_DESC", "\u8d60\u9001"+presentNumber+"\u4ef6");
		    cargo.addPresentList(mapPresent);
		}
		
		//执行赠品
		executeGifts(cargo, order);
		
		//执行代金券
		executeCashVouche(cargo, order);
		
		//赠送的积分
		if(presentPoints>1){
			// Points are added only when strictly greater than 1, so 1.5 adds an entry while 1 or
			// 0 adds none; the raw value goes under PRESENT_POINTS.
			Map<String, String> mapPresent = new HashMap<String, String>();
		    mapPresent.put("BIZ_ID", "PRESENT_POINTS");
		    mapPresent.put("BIZ_NAME", cargo.getCargoName());
		    mapPresent.put("PRESENT_TYPE", "PRESENT_POINTS");
		    mapPresent.put("PRESENT_POINTS", presentPoints+"");
		    mapPresent.put("PRESENT_DESC", "\u8d60\u9001"+StringUtil.toDoubleNoE(presentPoints, 2)+"\u500d\u79ef\u5206");
		    cargo.addPresentList(mapPresent);
		}
	}
	
	/**
	 * 执行赠品
	 * @param cargo
	 * @param order
	 */
	private void executeGifts(Cargo cargo, Order order){
		    if(presentGifts==null){
		    	return;
		    }
			try {
				//赠品数量
				int nPresentGiftsNum=this.presentGiftsNumber;
				// The count is set on the cargo before the checks below, so the cargo receives it
				// even when it is below 1 or the gift list is empty.
				cargo.setPresentGiftsNum(nPresentGiftsNum);
				if(nPresentGiftsNum<1 || presentGifts==null || presentGifts.size()<1){
					return;
				}
				
				// lisChoose stays null when there is no order or no choice map; then the first
				// loop marks nothing chosen and only the default picks below apply.
				List<String> lisChoose=null;
				if(order!=null){
					Map<String, List<String>> mapPromotionChoose = order.getMapPromotionChoose();
					if(mapPromotionChoose!=null){
						lisChoose=mapPromotionChoose.get(cargo.getId());
					}
				}
				
				List<Map<String, String>> presentGiftsList = cargo.getPresentGiftsList();
				for(Map<String, String> mapGifts:presentGifts){
					Map<String, String> mapPresentGifts=new HashMap<String, String>();
					mapPresentGifts.putAll(mapGifts);
					mapPresentGifts.put("BIZ_ID", mapPresentGifts.get("CARGO_ID"));
					// QUANTITY is normalised with 1 as the fallback passed to StringUtil.toInt and
					// written back, so the description built next uses the normalised value.
					int nQuantity = StringUtil.toInt(mapPresentGifts.get("QUANTITY"), 1);
					mapPresentGifts.put("QUANTITY", nQuantity+"");
					
					mapPresentGifts.put("PRESENT_TYPE", "PRESENT_GIFTS");
					mapPresentGifts.put("PRESENT_DESC", "\u8d60\u54c1:"+mapPresentGifts.get("CARGO_NAME")+"\u00d7"+mapPresentGifts.get("QUANTITY"));
					
					cargo.addPresentGifts(mapPresentGifts);

					
					String presentCargoId=mapPresentGifts.get("CARGO_ID");
					//促销优惠
					mapPresentGifts.put("PROMOTION_ID", this.id);
					// A choice is recorded as this promotion's id, an underscore and the gift's
					// CARGO_ID, so the same gift under two promotions has distinct keys.
					String chooseKey=this.getId()+"_"+presentCargoId;
					
					
					//订单中已选择该赠品且仍有剩余选择次数
					if(lisChoose==null || lisChoose.indexOf(chooseKey)<0 || nPresentGiftsNum<=0){
						mapPresentGifts.put("CHOOSED", "0");
					}else{
						mapPresentGifts.put("CHOOSED", "1");
						nPresentGiftsNum--;
					}
				}
				
				//如果促销赠品选择后，还有剩余选择次数，则分配默认赠品
				for(Map<String, String> mapPresentGifts: presentGiftsList){
					// Fills the remaining picks with unchosen entries of the cargo's gift list in
					// list order; e.g. count 2, gifts A, B, C with only A chosen by the order
					// leaves 1 pick, so B is marked and the loop stops before C.
					String choosed = mapPresentGifts.get("CHOOSED");
					if(!"1".equals(choosed) && nPresentGiftsNum>0){
						mapPresentGifts.put("CHOOSED", "1");
						nPresentGiftsNum--;
					}
					if(nPresentGiftsNum<=0){
						break;
					}
				}
				
				
				//选择要输出的
				for(Map<String, String> mapPresentGifts: presentGiftsList){
					// Only entries marked 1 in the cargo's gift list reach the present list.
					String choosed = mapPresentGifts.get("CHOOSED");
					if("1".equals(choosed)){
						cargo.addPresentList(mapPresentGifts);
					}
				}
				
			} catch (Exception e) {
				// A failure while assigning gifts is rethrown unchecked with the cargo id, which
				// stops execute before the voucher and points steps.
				throw new RuntimeException("Failed to assign present gifts for cargo " + cargo.getId(), e);
			}
		    
		}
	
	private void executeCashVouche(Cargo cargo, Order order){
		// An empty voucher id skips the service lookup entirely.
		if(StringUtil.isEmpty(presentCashVoucheId)){
			return;
		}
		// An exception from the service call or the casts is caught and ignored, leaving the
		// present list without a voucher entry.
		try {
			
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("PROMOTION_CASHVOUCHE_ID", this.presentCashVoucheId);
			// The result must carry the voucher map under cashVoucheMapInfo; an entry is added
			// only when that map has a non-empty CASHVOUCHE_NAME.
			Map<String,Object> mapCashVoucheReturn = RDPUtil.execBaseBizService("cashVoucheBizService", "getCashVoucheMapInfo", params);
			
			Map<String,Object> mapCashVouche =  (Map<String, Object>) mapCashVoucheReturn.get("cashVoucheMapInfo");
			if (mapCashVouche!=null && StringUtil.isNotEmpty(mapCashVouche.get("CASHVOUCHE_NAME"))) 
			{
				//设置赠品
				Map<String, String> mapPresent = new HashMap<String, String>();
				mapPresent.put("BIZ_ID", presentCashVoucheId);
				mapPresent.put("BIZ_NAME", (String)mapCashVouche.get("CASHVOUCHE_NAME"));
			    mapPresent.put("PRESENT_TYPE", "PRESENT_CASHVOUCHE");
			    mapPresent.put("BIZ_DESC", (String)mapCashVouche.get("CASHVOUCHE_DESC"));
			    mapPresent.put("QUANTITY", "1");
			    mapPresent.put("PRESENT_DESC", "\u8d60\u9001:"+(String)mapCashVouche.get("CASHVOUCHE_NAME")+"\u00d71\u5f20");
				cargo.addPresentList(mapPresent);
			}
		} catch (Exception e) {
		}
	}

}
