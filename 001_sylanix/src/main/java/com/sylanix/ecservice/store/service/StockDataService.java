/*
 * Works out how much of a cargo item can be sold in a customer's service area and what promotion
 * limits apply, and caches each database lookup in the request's TemplateEnvBean. getStockInfo
 * finds the customer from the cookie cache and then calls getCargoAreaStock. That method looks in
 * the area cache, then the ALL-area cache, then the mapper, and overlays sales made since the last
 * stock sync, taken from getCargeAddSaleQuantity. A group item's count comes from recursive calls
 * for its components and is the smallest number of complete sets they allow. Promotion totals, and
 * per-customer totals for one limit type, come from two further cached lookups.
 */
package com.sylanix.ecservice.store.service;

import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.ecservice.drools.Stock;
import com.sylanix.ecservice.store.dao.StockDataMapper;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("StockDataService")
public class StockDataService extends ECBaseBean{
	@Autowired
	private StockDataMapper stockDataMapper;
	
	public List<ECMap<String,String>> getServiceAreaStock(TemplateEnvBean templateEnvBean,Map<String,String> mapParam){
		// Stays null, and is returned as null, when the mapper call throws, so callers must handle
		// a null list.
		List<ECMap<String,String>> lisServiceAreakStock=null;
		try{
			lisServiceAreakStock=this.stockDataMapper.getServiceAreaStock(mapParam);
		}catch(Exception e){
			e.printStackTrace();
		}
		return lisServiceAreakStock;
	}
	
	/**
	 * 取得商品库存信息
	 * @param templateEnvBean
	 * @param cargoId	货品ID
	 * @param noStockSale	是否无库存销售：D00001:无，D00002：有
	 * @return
	 */
	public Stock getStockInfo(TemplateEnvBean templateEnvBean,String cargoId,String noStockSale,String promotionId){
		// An empty cargoId returns this Stock with only its default values, before the customer
		// cache is read.
		Stock stock=new Stock();

		if(StringUtil.isEmpty(cargoId)) return stock;
		
		String cookieValue=templateEnvBean.getCookieValue();
		// The customer id and service area come from the customer cached under this request's
		// cookie value, and the area decides which area stock row is read.
		CustomerInfo customerInfo=ECCustomerBean.getCustomerCache(cookieValue);
		String customerId=customerInfo.getCustomerId();
		String serviceAreaId=customerInfo.getServiceAreaId();
		
		int factNumber=0;	//实际库存数量
		int maxNumber=0;	//最大销售数量
		int virtualNumber=0;//虚拟库存数量
		int safeStockNumber=0;//安全库存数量
		int saleQuantity=0;	//配送中已销售数量
		String promotionStartTime="";
		String promotionEndTime="";
		int promotionNumber=0;
		int limitNumber=0;
		String limitType="";
		int promotionSaleQuantity=0;
		int customerSaleQuantity=0;
		// For a group item this map holds only FACT_NUMBER, so maxNumber falls back to 9999 and
		// the other counts to 0; for an item with no stock row the map is empty and every count
		// takes its default.
		Map<String,String> mapAreaStock=this.getCargoAreaStock(templateEnvBean, serviceAreaId, cargoId);
		factNumber=StringUtil.toInt(mapAreaStock.get("FACT_NUMBER"), 0);
		maxNumber=StringUtil.toInt(mapAreaStock.get("MAX_NUMBER"), 9999);
		virtualNumber=StringUtil.toInt(mapAreaStock.get("VIRTUAL_NUMBER"), 0);
		safeStockNumber=StringUtil.toInt(mapAreaStock.get("SAFESTOCK_NUMBER"), 0);
		if(StringUtil.isNotEmpty(mapAreaStock.get("SERVICE_AREA_ID"))){
			serviceAreaId=mapAreaStock.get("SERVICE_AREA_ID");
		}
		// This figure is the one getCargoAreaStock overlays from the sales lookup for the current
		// sync time; when that lookup has no value it reads as 0.
		saleQuantity=StringUtil.toInt(mapAreaStock.get("AREA_SALE_QUANTITY"), 0);
		// Without a promotionId every promotion field keeps its empty or zero default.
		if(StringUtil.isNotEmpty(promotionId)){
			Map<String,String> mapCargoPromotion=this.getCargoPromotionSaleQuantity(templateEnvBean, promotionId, cargoId);
			promotionStartTime=mapCargoPromotion.get("START_DATE");
			promotionEndTime=mapCargoPromotion.get("END_DATE");
			promotionSaleQuantity=StringUtil.toInt(mapCargoPromotion.get("PROMOTION_SALE_QUANTITY"), 0);
			promotionNumber=StringUtil.toInt(mapCargoPromotion.get("PROMOTION_NUMBER"), 0);
			limitNumber=StringUtil.toInt(mapCargoPromotion.get("LIMIT_NUMBER"), 0);
			limitType=mapCargoPromotion.get("LIMIT_TYPE");
			// Per-customer sales are fetched only for limit type ECP603 and a non-empty customer
			// id; otherwise customerSaleQuantity stays 0.
			if("ECP603".equals(limitType)&&StringUtil.isNotEmpty(customerId)){
				Map<String,String> mapCargoCustomerPromotion=this.getCargoCustomerPromotionSaleQuantity(templateEnvBean, promotionId, cargoId, customerId);
				customerSaleQuantity=StringUtil.toInt(mapCargoCustomerPromotion.get("CUSTOMER_PROMOTION_SALE_QUANTITY"), 0);
			}
		}
		// Any other value, including null, leaves the no-stock-sale flag untouched.
		if("D00002".equals(noStockSale)){//无库存销售
			stock.setNoStockSale(true);
		}
		stock.setFactNumber(factNumber);
		stock.setMaxNumber(maxNumber);
		stock.setVirtualNumber(virtualNumber);
		stock.setSafeStockNumber(safeStockNumber);
		stock.setSaleQuantity(saleQuantity);	//本区域销售数量
		stock.setPromotionStartTime(promotionStartTime);
		stock.setPromotionEndTime(promotionEndTime);
		stock.setPromotionNumber(promotionNumber);
		stock.setPromotionSaleQuantity(promotionSaleQuantity);
		stock.setLimitNumber(limitNumber);
		stock.setLimitType(limitType);
		stock.setCustomerSaleQuantity(customerSaleQuantity);
		return stock;
	}
	/**
	 * 按区域取得库存
	 * @param templateEnvBean
	 * @param cargoId
	 * @return
	 */
	public Map<String,String> getCargoAreaStock(TemplateEnvBean templateEnvBean,String serviceAreaId,String cargoId){
		// Keys follow STOCK_AREASTOCK_<area>_<cargo>, for example STOCK_AREASTOCK_A1_C9, the same
		// pattern used when a queried row is saved below.
		String cacheId="STOCK_AREASTOCK_"+serviceAreaId+"_"+cargoId;
		Map<String,String> mapCargoStock=(Map<String, String>) templateEnvBean.getEnvCache(cacheId);
		// When the area-specific entry is missing, an entry cached for the ALL area is used
		// instead, so a cargo stocked for all areas is found without a query.
		if(!"ALL".equals(serviceAreaId)&&mapCargoStock==null){
			mapCargoStock=(Map<String, String>) templateEnvBean.getEnvCache("STOCK_AREASTOCK_ALL_"+cargoId);
		}
		if(mapCargoStock==null){//没有缓存的进行查询
			Map<String,String> params=new HashMap<String,String>();
			params.put("SERVICE_AREA_ID", serviceAreaId);
			params.put("CARGO_ID", cargoId);
			mapCargoStock=stockDataMapper.getCargoAreaStock(params);
			// The empty map is not cached, so the next call for this cargo and area queries again.
			if(mapCargoStock==null){//查询结果为空时使用空的Map
				mapCargoStock=new HashMap<String,String>();
			}else{//判断是否是组合商品
				String isGroup=mapCargoStock.get("IS_GROUP");
				// For a group item the result is the smallest number of complete sets its
				// components allow; it is returned at once, without area caching or the sales
				// overlay.
				if("D00002".equals(isGroup)){//组合商品
					//取库存
					String composeCacheId="GOODS_COMPOSE_"+cargoId;
					List<Map<String,String>> lisCompose=(List<Map<String, String>>) this.getCache(composeCacheId);
					// The key holds only the cargo id, so the component list fetched for the first
					// area asked is reused for every area.
					if(lisCompose==null){
						lisCompose=stockDataMapper.getCargoComposeList(params);
						//缓存1小时
						this.saveCache(composeCacheId, lisCompose, 3600);
					}
					// -1 marks that no component has been counted yet; an empty component list
					// leaves it at -1, which becomes 0 below.
					int nFactNumber=-1;
					for(Map<String,String> mapCompose:lisCompose){
						String composeCargoId	= mapCompose.get("CARGO_ID");
						int quantity			= StringUtil.toInt(mapCompose.get("QUANTITY"),1);
						// Each component goes through the same cache, fallback and sales overlay,
						// and a component that is itself a group contributes only its FACT_NUMBER.
						Map<String,String> composeAreaStock=getCargoAreaStock(templateEnvBean,serviceAreaId,composeCargoId);
						String nostock_sale=composeAreaStock.get("NOSTOCK_SALE");
						if("D00002".equals(nostock_sale)){//可以无库存销售的处理
							// These writes go into a copy of the component's map, so the cached
							// entry keeps its real counts.
							composeAreaStock=new HashMap<String,String>(composeAreaStock);
							// A large fact count with zero sales lets the other components usually
							// decide the set count.
							composeAreaStock.put("FACT_NUMBER", "999999");
							composeAreaStock.put("AREA_SALE_QUANTITY", "0");
						}
						int factNumber		= StringUtil.toInt(composeAreaStock.get("FACT_NUMBER"),0);
						int virtualNumber	= StringUtil.toInt(composeAreaStock.get("VIRTUAL_NUMBER"),0);
						int saleQuantity	= StringUtil.toInt(composeAreaStock.get("AREA_SALE_QUANTITY"),0);
						int safeStockNumber	= StringUtil.toInt(composeAreaStock.get("SAFESTOCK_NUMBER"),0);
						
						// Example: fact 10, virtual 2, sold 3 and safety 1 give 9, which is above
						// 1; with quantity 2 that is 9/2 = 4 sets, and a second component allowing
						// 5 sets leaves the group at min(4, 5) = 4.
						int stockNumber=factNumber+virtualNumber-saleQuantity;
						// Stock at or below the safety level counts as none, so a component with 5
						// left and safety 5 makes the whole group unavailable.
						if(stockNumber<=safeStockNumber) stockNumber=0;
						if(stockNumber<0) stockNumber=0;
						// Integer division keeps only complete sets, so 9 units at 2 per set give
						// 4.
						stockNumber=stockNumber/quantity;
						if(nFactNumber<0||nFactNumber>stockNumber) nFactNumber=stockNumber;
						// Once a component allows zero sets the minimum cannot fall further, so
						// the remaining components are skipped.
						if(nFactNumber==0) break;
					}
					if(nFactNumber<0) nFactNumber=0;
					Map<String,String> mapComposeCargoStock=new HashMap<String,String>();
					mapComposeCargoStock.put("FACT_NUMBER", ""+nFactNumber);
					return mapComposeCargoStock;
				}else{//普通商品处理
					// The key uses the row's own SERVICE_AREA_ID, so a row returned for the ALL
					// area is stored under the ALL key that the fallback lookup above reads.
					cacheId="STOCK_AREASTOCK_"+mapCargoStock.get("SERVICE_AREA_ID")+"_"+cargoId;
					templateEnvBean.saveCache(cacheId, mapCargoStock);
				}
			}
		}
		// Reached for cached maps and for fresh non-group rows alike, so the sales figure is
		// refreshed on every call; an empty sync time is replaced by a fixed early date before the
		// sales lookup.
		String stockSyncTime=mapCargoStock.get("STOCK_SYNC_TIME");
		if(StringUtil.isEmpty(stockSyncTime)) stockSyncTime="1930-01-01 00:00:00";
		Map<String,String> mapCargoSale=this.getCargeAddSaleQuantity(templateEnvBean, serviceAreaId, cargoId, stockSyncTime);
		// The sales lookup is keyed by the requested area, not the row's area, and its map may
		// lack AREA_SALE_QUANTITY, which puts null here; readers convert it with a default of 0.
		mapCargoStock.put("AREA_SALE_QUANTITY", mapCargoSale.get("AREA_SALE_QUANTITY"));
		return mapCargoStock;
	}
	private Map<String,String> getCargeAddSaleQuantity(TemplateEnvBean templateEnvBean,String serviceAreaId,String cargoId,String stockSyncTime){
		// Cached per area and cargo, together with the sync time the figure was counted from.
		String cacheId="STOCK_CARGOSALE_"+serviceAreaId+"_"+cargoId;
		Map<String,String> mapCargoStock=(Map<String, String>) templateEnvBean.getEnvCache(cacheId);
		// A figure cached for a different sync time is dropped, so a new stock sync forces a fresh
		// count.
		if(mapCargoStock!=null&&!stockSyncTime.equals(mapCargoStock.get("STOCK_SYNC_TIME"))){
			mapCargoStock=null;
		}
		if(mapCargoStock==null){//没有缓存的进行查询
			Map<String,String> params=new HashMap<String,String>();
			params.put("SERVICE_AREA_ID", serviceAreaId);
			params.put("CARGO_ID", cargoId);
			params.put("STOCK_SYNC_TIME", stockSyncTime);
			mapCargoStock=stockDataMapper.getCargoSaleQuantity(params);
			if(mapCargoStock==null){//没有异常的情况下放一个空的进去，下次再有来取的就不需要再去执行查询语句了。
				mapCargoStock=new HashMap<String,String>();
			}
			// Tagging the map with its sync time lets the check above reuse it until
			// STOCK_SYNC_TIME changes.
			mapCargoStock.put("STOCK_SYNC_TIME", stockSyncTime);
			templateEnvBean.saveCache(cacheId, mapCargoStock);
		}
		return mapCargoStock;
	}
	
	private Map<String,String> getCargoPromotionSaleQuantity(TemplateEnvBean templateEnvBean,String promotionId,String cargoId){
		// Unlike the sales lookup, this entry has no sync-time check, so once cached it is reused
		// as is for this promotion and cargo.
		String cacheId="STOCK_PROMOTIONSALE_"+promotionId+"_"+cargoId;
		Map<String,String> mapCargoStock=(Map<String, String>) templateEnvBean.getEnvCache(cacheId);
		if(mapCargoStock==null){//没有缓存的进行查询
			Map<String,String> params=new HashMap<String,String>();
			params.put("PROMOTION_ID", promotionId);
			params.put("CARGO_ID", cargoId);
			mapCargoStock=stockDataMapper.getCargoPromotionSaleQuantity(params);
			if(mapCargoStock==null){//没有异常的情况下放一个空的进去，下次再有来取的就不需要再去执行查询语句了。
				mapCargoStock=new HashMap<String,String>();
			}
			templateEnvBean.saveCache(cacheId, mapCargoStock);
		}
		return mapCargoStock;
	}
	private Map<String,String> getCargoCustomerPromotionSaleQuantity(TemplateEnvBean templateEnvBean,String promotionId,String cargoId,String customerId){
		// Adding the customer id to the key gives each customer's purchases under the promotion
		// their own entry.
		String cacheId="STOCK_PROMOTIONCUSTOMERSALE_"+promotionId+"_"+cargoId+"_"+customerId;
		Map<String,String> mapCargoStock=(Map<String, String>) templateEnvBean.getEnvCache(cacheId);
		if(mapCargoStock==null){//没有缓存的进行查询
			Map<String,String> params=new HashMap<String,String>();
			params.put("PROMOTION_ID", promotionId);
			params.put("CARGO_ID", cargoId);
			params.put("CUSTOMER_ID", customerId);
			mapCargoStock=stockDataMapper.getCargoCustomerPromotionSaleQuantity(params);
			if(mapCargoStock==null){//没有异常的情况下放一个空的进去，下次再有来取的就不需要再去执行查询语句了。
				mapCargoStock=new HashMap<String,String>();
			}
			templateEnvBean.saveCache(cacheId, mapCargoStock);
		}
		return mapCargoStock;
	}
}
