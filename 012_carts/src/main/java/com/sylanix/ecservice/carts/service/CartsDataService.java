/*
 * Keeps shopping carts in the session cache under the cookie value and the key "CARTS_" plus the
 * order type, so each order type has its own cart. Each changing method loads the cart with
 * getCartsInfo, changes the ECCartsInfo, then writes it back with saveSessionCache; a change made
 * without that final save is lost. The read methods take the stored cart rows and rebuild each one
 * from GoodsProviderService and StoreProviderService data, with a Stock object attached. add and
 * setQuantity check shelf status and stock first, and RDPUtil.exception reports a failed check.
 * Cart keys may take the form "storeId:cargoId".
 */
package com.sylanix.ecservice.carts.service;

import com.sylanix.ecservice.carts.entity.ECCartsInfo;
import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.drools.Promotion;
import com.sylanix.ecservice.drools.Stock;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service("CartsDataService")
public class CartsDataService extends ECBaseBean{

	/**
	 * 获取购物车对象
	 * @param cookieValue
	 * @param orderType D00001:商品购物车; D00002:开卡购物车
	 * @return
	 */
	public ECCartsInfo getCartsInfo(String cookieValue,String orderType)
	{
		ECCartsInfo ecCartsInfo = (ECCartsInfo)ECCustomerBean.getSessionCache(cookieValue, "CARTS_"+orderType);
		// An empty cart is created here but not stored, so it reaches the session only when a
		// changing method saves it.
		if(ecCartsInfo == null){
			ecCartsInfo = new ECCartsInfo();
		}
		
		return ecCartsInfo;
	}
	
	public List<Map<String, Object>> getCartsDataList(String cookieValue,String orderType,String cargoId,String wid)
	{
		ECCartsInfo ecCartsInfo = this.getCartsInfo(cookieValue, orderType);
		// ECCartsInfo picks the stored rows for this cargoId, and they are then rebuilt like the
		// full list.
		List<Map<String, Object>> lisCarts = ecCartsInfo.getCartsDataList(cargoId);
		return getCargosByCarts(cookieValue, lisCarts, wid);
	}

	public List<Map<String, Object>> getCartsDataList(String cookieValue,String orderType,String wid)
	{
		ECCartsInfo ecCartsInfo = this.getCartsInfo(cookieValue, orderType);
		List lisCarts = ecCartsInfo.getCartsDataList();
		return getCargosByCarts(cookieValue, lisCarts, wid);
	}

	
	/**
	 * Builds new maps from the goods lookup, not the stored rows. A row is dropped without notice
	 * when the lookup throws, returns null or has no CARGO_NAME, so the result can be shorter than
	 * lisCarts.
	 */
	public List<Map<String, Object>> getCargosByCarts(String cookieValue,List<Map<String, Object>> lisCarts,String wid)
	{
		List<Map<String, Object>> lisReturn = new ArrayList<Map<String, Object>>();
		for(Map<String, Object> mapCarts : lisCarts){
			Map<String, Object> mapParam = new HashMap<String, Object>();
			
			mapParam.put("method", "getCargoInfo");
			mapParam.put("BIZ_ID", mapCarts.get("CARGO_ID"));
			//当前登录用户信息
			mapParam.put("COOKIE_VALUE", cookieValue);
			//购物车数量
			mapParam.put("QUANTITY", mapCarts.get("QUANTITY"));		
			//微信id
			mapParam.put("wid", wid);	
			//促销id
			mapParam.put("PROMOTION_ID", mapCarts.get("PROMOTION_ID"));		
			//门店id
			mapParam.put("STORE_ID", mapCarts.get("STORE_ID"));  //门店id

			Map<String, Object> mapCargo = null;
			try {
				// The exception is swallowed and mapCargo stays null, so the row is skipped rather
				// than failing the whole list.
				mapCargo = RDPUtil.execBaseBizService("GoodsProviderService", mapParam);
			} catch (Exception e) {
			}
			if(mapCargo != null && StringUtil.isNotEmpty(mapCargo.get("CARGO_NAME"))){
				String cartsStoreId = (String)mapCarts.get("STORE_ID");
				String storeId = (String)mapCargo.get("STORE_ID");
				// The provider's store wins and the cart row's store is the fallback: provider
				// empty with cart "S1" gives "S1".
				if(StringUtil.isEmpty(storeId)){
					storeId = cartsStoreId;
				}
				mapCargo.put("STORE_ID", storeId);	
				mapCargo.put("wid", wid);
				mapCargo.put("CARTS_ID", mapCarts.get("CARTS_ID"));
				mapCargo.put("QUANTITY", mapCarts.get("QUANTITY"));
				mapCargo.put("PURCHASE_SOURCE", mapCarts.get("PURCHASE_SOURCE"));
				//获取加价购参数 
				mapCargo.put("IS_ADDPURCHASE",mapCarts.get("IS_ADDPURCHASE"));
				Promotion promotion = (Promotion)mapCargo.get("promotion");
				// Stays an empty string when the lookup has no Promotion, and that value is passed
				// to Stock.
				String thePromotionId = "";
				if(promotion!=null){
					thePromotionId = promotion.getId();
				}
				String bizId = (String)mapCarts.get("BIZ_ID");
				// Rows added through addPurchase carry BIZ_ID and IS_ADDPURCHASE "D00002". For
				// those rows the add-on rule table supplies the amount. Single quotes in bizId are
				// doubled before the id is placed in the SQL text.
				if(bizId!=null && !bizId.equals("") && mapCarts.get("IS_ADDPURCHASE").equals("D00002")){  //D00002:加购商品
					Map<String,String> dataMap = RDPUtil.queryRowData("SELECT CARGO_ID,PURCHASE_CONDITION FROM E_PROMOTION_ADDPURCHASE WHERE PURCHASE_EXTRAGIFTS_ID='"+bizId.replace("'", "''")+"'");
					// If no rule row is found, FACT_AMOUNT keeps the provider's value.
					if(dataMap.size()>0){
						mapCargo.put("FACT_AMOUNT", dataMap.get("PURCHASE_CONDITION"));
					}
				}
				// Each rebuilt row gets its own Stock, built from the cargo, its no-stock-sale
				// flag and the promotion id found above.
				mapCargo.put("Stock", new Stock(cookieValue,(String) mapCargo.get("CARGO_ID"),(String) mapCargo.get("NOSTOCK_SALE"),thePromotionId));
				ECMap<String, Object> mapDetail = new ECMap<String,Object>();
				if(StringUtil.isNotEmpty(storeId)){
					//获取门店信息
					Map<String, Object> storeParam = new HashMap<String, Object>();
					storeParam.put("method", "getStoreInfo");
					storeParam.put("BIZ_ID", storeId);
					Map<String, Object> mapData = RDPUtil.execBaseBizService("StoreProviderService", storeParam);
					// Store fields are added only when the store lookup returns a STORE_ID, and
					// they pass through a String-typed map first.
					if(mapData!=null && mapData.get("STORE_ID")!=null)
					{
						Map<String, String> mapStore = new HashMap<String, String>();
						MapUtil.mergeMap(mapStore, mapData);
						mapDetail.putAll(mapStore);	
					}
				}
				// Store fields are merged into the cargo map, so a row may carry both its own
				// fields and the store's.
				MapUtil.mergeMap(mapCargo, mapDetail);
				lisReturn.add(mapCargo);
			}
		}
		return lisReturn;
	}
	
	/**
	 * 向购物车添加商品
	 * @param cookieValue
	 * @param orderType D00001:商品购物车; D00002:开卡购物车
	 * @param cargoId
	 * @param quantity
	 * @param promotionId
	 * @param wid
	 * @param purchaseSource
	 */
	public void add(String cookieValue,String orderType,String cargoId,int quantity,String promotionId,String wid, String purchaseSource)
	{
		ECCartsInfo ecCartsInfo = this.getCartsInfo(cookieValue,orderType);
		
		//门店 {门店id}:{货品id}
		cargoId = cargoId.trim();
		String theCargoId = cargoId;
		String storeId = "";
		int nIndex = cargoId.indexOf(":");
		// The split needs the colon after the first character: "S1:C9" gives store "S1" and cargo
		// "C9", while ":C9" stays whole as the cargo id.
		if(nIndex>0){
			storeId = cargoId.substring(0, nIndex);
			theCargoId = cargoId.substring(nIndex+1);
		}
		Map<String, Object> mapParam = new HashMap<String, Object>();
		mapParam.put("method", "getCargoInfo");
		mapParam.put("BIZ_ID", theCargoId);
		//当前登录用户信息
		mapParam.put("COOKIE_VALUE", cookieValue);
		//购物车数量
		mapParam.put("QUANTITY", quantity+"");		
		//促销id
		mapParam.put("PROMOTION_ID", promotionId);
		//微信id
		mapParam.put("wid", wid);	
		Map<String, Object> mapCargo = null;
		try {
			mapCargo = RDPUtil.execBaseBizService("GoodsProviderService", mapParam);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// If the lookup returns null, nothing is added, but the cart is still saved at the end.
		if(mapCargo != null)	
		{		
			//IS_ON_SALE	上架布尔
			if(!"D00002".equals(mapCargo.get("IS_ON_SALE"))){
				RDPUtil.exception("not on the shelves of goods");
			}
			//加上数量超出库存进行处理
			Promotion promotion = (Promotion)mapCargo.get("promotion");
			// The provider's PROMOTION_ID is the default, and the id of a returned Promotion
			// object overrides it.
			String thePromotionId = (String) mapCargo.get("PROMOTION_ID");
			if(promotion!=null){
				thePromotionId = promotion.getId();
			}
			Stock stock = new Stock(cookieValue,(String)mapCargo.get("CARGO_ID"),(String) mapCargo.get("NOSTOCK_SALE"),thePromotionId);
			// Only the requested quantity is checked, not that quantity plus any amount already in
			// the cart.
			if(!stock.canBuy(quantity)){
				RDPUtil.exception("Purchase more than the remaining number");
			}
			
			//STORE_ID		货品所属门店ID
			if(StringUtil.isNotEmpty(storeId)){
				mapCargo.put("STORE_ID", storeId);	
			}
			
			// The description field is removed before the map is stored in the session cart.
			mapCargo.remove("GOODS_DESC");//去掉大字段			
		}

		if(mapCargo != null)
		{
			mapCargo.put("QUANTITY", quantity+"");
			mapCargo.put("ADD_TIME", StringUtil.getNowTime());
			mapCargo.put("PURCHASE_SOURCE", purchaseSource);
			// The entry is keyed by the full cargoId, store prefix included, so the same cargo
			// from two stores makes two entries.
			ecCartsInfo.add(cargoId, mapCargo);
			
			// Recording the goods class is best effort; a failure here leaves the cart change in
			// place.
			try{
				Map<String, Object> mapFocus = new HashMap<String, Object>();
				mapFocus.put("COOKIE_VALUE", cookieValue);
				mapFocus.put("key", "FOCUS_GOODSCLASS_LIST");
				mapFocus.put("value", mapCargo.get("GOODS_CLASS_ID"));
				RDPUtil.execBaseBizService("customerService", "setSessionValues",mapFocus);
			}catch(Exception e){}
		}
		ECCustomerBean.saveSessionCache(cookieValue, "CARTS_"+orderType, ecCartsInfo);
	}
	/**
	 * 商品添加到购物车时加价购商品处理
	 * @param cookieValue
	 * @param orderType
	 * @param cargoId
	 * @param bizId
	 * @param quantity
	 * @param promotionId
	 * @param wid
	 * @param purchaseSource
	 */
	public void addPurchase(String cookieValue,String orderType,String cargoId,String bizId,int quantity,String promotionId,String wid,String purchaseSource){
		ECCartsInfo ecCartsInfo = this.getCartsInfo(cookieValue,orderType);
		
		//门店 {门店id}:{货品id}
		cargoId = cargoId.trim();
		String theCargoId = cargoId;
		String storeId = "";
		int nIndex = cargoId.indexOf(":");
		if(nIndex>0){
			storeId = cargoId.substring(0, nIndex);
			theCargoId = cargoId.substring(nIndex+1);
		}
		
		Map<String, Object> mapCargo = new HashMap<String, Object>();
		mapCargo.put("CARGO_ID", theCargoId);
		//门店id
		mapCargo.put("STORE_ID", storeId);
		//加购商品主键
		mapCargo.put("BIZ_ID", bizId);
		//是否加购标识
		mapCargo.put("IS_ADDPURCHASE", "D00002");
		ecCartsInfo.addPurchase(cargoId,mapCargo);
		
		ECCustomerBean.saveSessionCache(cookieValue, "CARTS_"+orderType, ecCartsInfo);
	}
	
	
	
	/**
	 * 从购物车中删除商品
	 * @param cookieValue
	 * @param orderType D00001:商品购物车; D00002:开卡购物车
	 * @param cargoId
	 */
	public void delete(String cookieValue,String orderType,String cargoId)
	{
		
		ECCartsInfo ecCartsInfo = this.getCartsInfo(cookieValue,orderType);
		// Removal uses the full key, while the focus record below gets the cargo id with any store
		// prefix removed.
		ecCartsInfo.delete(cargoId);
		
		if(StringUtil.isNotEmpty(cargoId))
		{
			try{
				String theCargoId = cargoId;
				if(theCargoId.indexOf(":")>0)
				{
					theCargoId = theCargoId.substring(theCargoId.indexOf(":")+1);
				}
				
				Map<String, Object> mapFocus = new HashMap<String, Object>();
				mapFocus.put("COOKIE_VALUE", cookieValue);			
				mapFocus.put("key", "FOCUS_CARGO_LIST");
				mapFocus.put("value", theCargoId);	
				// Focus updates are best effort; failures are ignored and the deletion is still
				// saved.
				RDPUtil.execBaseBizService("customerService", "setSessionValues",mapFocus);
			}catch(Exception e1){}
		}
		
		ECCustomerBean.saveSessionCache(cookieValue, "CARTS_"+orderType, ecCartsInfo);
	}
	
	/**
	 * 修改购物车货品数量
	 * @param cookieValue
	 * @param orderType D00001:商品购物车; D00002:开卡购物车
	 * @param cargoId
	 * @param quantity
	 */
	public void setQuantity(String cookieValue,String orderType,String cargoId,int quantity)
	{
		ECCartsInfo ecCartsInfo = this.getCartsInfo(cookieValue,orderType);
		
		// Checks run only for a non-empty cargoId and a positive quantity. Zero or negative values
		// go straight to ecCartsInfo.setQuantity unchecked.
		if(StringUtil.isNotEmpty(cargoId) && quantity>0){ 
			//判断更新后数量是否超过库存
			Map<String, Object> existsCartsData = ecCartsInfo.getCartsData().get(cargoId);
			// A key that is not in the cart skips the checks; ECCartsInfo decides what setQuantity
			// does with it.
			if(existsCartsData!=null){
				Map<String, Object> mapParam = new HashMap<String, Object>();
				mapParam.put("method", "getCargoInfo");
				mapParam.put("BIZ_ID", existsCartsData.get("CARGO_ID"));
				//当前登录用户信息
				mapParam.put("COOKIE_VALUE", cookieValue);
				//购物车数量
				mapParam.put("QUANTITY", quantity+"");
				//不需要计算促销
				mapParam.put("EXEC_RULE", "false");	
				Map<String, Object> mapCargo = null;
				try {
					mapCargo = RDPUtil.execBaseBizService("GoodsProviderService", mapParam);
				}catch (Exception e) {
				}
				// Here a null or failed lookup counts as off-shelf, so the quantity is not
				// changed.
				if(mapCargo == null || !"D00002".equals(mapCargo.get("IS_ON_SALE"))){
					RDPUtil.exception("not on the shelves of goods");
				}
				//加上数量超出库存进行处理
				Promotion promotion = (Promotion)existsCartsData.get("promotion");
				String thePromotionId = (String) existsCartsData.get("PROMOTION_ID");
				if(promotion!=null){
					thePromotionId = promotion.getId();
				}
				Stock stock = new Stock(cookieValue,(String)existsCartsData.get("CARGO_ID"),(String) mapCargo.get("NOSTOCK_SALE"),thePromotionId);
				if(!stock.canBuy(quantity)){
					RDPUtil.exception("Purchase more than the remaining number");
				}
			}
		}

		// Reached after the checks pass or are skipped; each failed check stops before this line.
		ecCartsInfo.setQuantity(cargoId, quantity);
		
		ECCustomerBean.saveSessionCache(cookieValue, "CARTS_"+orderType, ecCartsInfo);
	}
	
	/**
	 * 清空购物车
	 * @param cookieValue
	 * @param orderType D00001:商品购物车; D00002:开卡购物车
	 */
	public void clear(String cookieValue,String orderType)
	{
		ECCartsInfo ecCartsInfo = this.getCartsInfo(cookieValue,orderType);
		// The cleared cart is saved rather than removed, so the session keeps an empty cart for
		// this order type.
		ecCartsInfo.clear();
		
		ECCustomerBean.saveSessionCache(cookieValue, "CARTS_"+orderType, ecCartsInfo);
	}
	
	/**
	 * 获取满赠或满减需购买的商品
	 * @param cookieValue
	 * @param orderType D00001:商品购物车; D00002:开卡购物车
	 */
	public Map<String,List<String>> getPromotionChoose(String cookieValue,String orderType)
	{	
		ECCartsInfo ecCartsInfo = this.getCartsInfo(cookieValue,orderType);
		// Nothing is saved here, so reading the choices never creates the cart in the session.
		return ecCartsInfo.getPromotionChoose();
	}
	
	/**
	 * 设置满赠或满减需购买的商品
	 * @param cookieValue
	 * @param orderType D00001:商品购物车; D00002:开卡购物车
	 * @param bizId
	 * @param promotionId
	 * @param childId
	 */
	public void setPromotionChoose(String cookieValue,String orderType,String bizId,String promotionId,String childId)
	{
		ECCartsInfo ecCartsInfo = this.getCartsInfo(cookieValue,orderType);
		// ECCartsInfo records childId as the choice for bizId under promotionId, and the save
		// below makes it persist.
		ecCartsInfo.setPromotionChoose(bizId, promotionId,childId);
		
		ECCustomerBean.saveSessionCache(cookieValue, "CARTS_"+orderType, ecCartsInfo);
	}
}
