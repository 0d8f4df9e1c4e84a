/*
 * Turns per-area cargo stock rows into Solr documents, one per service area and cargo pair.
 * initIndex and getUpdateData each set the inherited biztype field to AREASTOCK before doing
 * anything else. initIndex then hands off to the inherited updateIndex. getUpdateData passes its
 * time to getAreaStockData, which queries StockDataService and maps each row to a document. Each
 * document holds the raw counts, a computed available count and two area-id fields that carry
 * either the row's area id or NONE; getUpdateDataByID yields no documents.
 */
package com.sylanix.ecservice.store.service;

import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.ecservice.common.service.ECBaseSolrService;
import com.sylanix.rdp.common.service.RDPBaseService;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.solr.entity.SolrBaseBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("AreaStockSolrService")
public class AreaStockSolrService extends ECBaseSolrService implements RDPBaseService {

	@Autowired
	private StockDataService stockDataService;
	
	/**
	 * 全量初始化所有场景数据
	 */
	@Override
	public void initIndex() {
		// biztype is inherited state, and it is assigned here before updateIndex runs.
		biztype = "AREASTOCK";
		updateIndex();
	}

	/**
	 * 根据传进来的时间获取改时间之后的数据
	 * @Title getUpdateData
	 * @param updateTime
	 * @return List<SolrBaseBean>
	 */
	@Override
	protected List<SolrBaseBean> getUpdateData(String updateTime) {
		biztype = "AREASTOCK";
		Map<String,String> param = new HashMap<String,String>();
		// The caller's time goes into the query map under UPDATE_TIME, the only key this class
		// passes to getServiceAreaStock.
		param.put("UPDATE_TIME",updateTime);
		return getAreaStockData(param);
	}

	/**
	 * 根据ID获取需要的数据
	 * @Title getUpdateDataByID
	 * @param id
	 * @return List<SolrBaseBean>
	 */
	@Override
	protected List<SolrBaseBean> getUpdateDataByID(String id) {
		biztype = "AREASTOCK";
		// Always a new empty list, so an id lookup adds or changes no documents.
		return new ArrayList<SolrBaseBean>();
	}

	
	private List<SolrBaseBean> getAreaStockData(Map<String,String> param) {

		List<SolrBaseBean> list = new ArrayList<SolrBaseBean>();

		// One env bean serves the main query and every group-cargo lookup in the loop, and it is
		// flushed once after the loop.
		TemplateEnvBean templateEnvBean = TemplateEnvBean.createTemplateEnvBean("");
		List<ECMap<String,String>> lisAreaStock = stockDataService.getServiceAreaStock(templateEnvBean, param);
		// setDataUpdateTime is called only when the query returned at least one row.
		if(lisAreaStock.size()>0){
			stockDataService.setDataUpdateTime();
		}

		for(Map<String,String> mapAreaStock : lisAreaStock){
			SolrBaseBean solrBaseBean = new SolrBaseBean();
			
			String serviceAreaId = mapAreaStock.get("SERVICE_AREA_ID");
			String cargoId = mapAreaStock.get("CARGO_ID");
			// Area A1 and cargo C9 give the id A1-C9.
			String id = serviceAreaId + "-" + cargoId;
			solrBaseBean.setId(id);
			solrBaseBean.setTitle("");
			solrBaseBean.setContent("");
			solrBaseBean.setUpdatetime(mapAreaStock.get("UPDATE_TIME"));

			solrBaseBean.setField("SERVICE_AREA_ID_s", mapAreaStock.get("SERVICE_AREA_ID"));
			solrBaseBean.setField("CARGO_ID_s", mapAreaStock.get("CARGO_ID"));
			
			// Each count is parsed with 0 passed as the default.
			int nFactNumber = StringUtil.toInt(mapAreaStock.get("FACT_NUMBER"),0);
			int nVirtualNumber = StringUtil.toInt(mapAreaStock.get("VIRTUAL_NUMBER"),0);
			int nSafeStockNumber = StringUtil.toInt(mapAreaStock.get("SAFESTOCK_NUMBER"),0);
			int nSaleQuantity = StringUtil.toInt(mapAreaStock.get("SALE_QUANTITY"),0);
			
			// Available count is fact plus virtual minus sold. For example, 10 + 5 - 12 = 3, and 2
			// + 0 - 5 = -3, which leaves the area out of in-stock.
			int nCargoNumber = (nFactNumber + nVirtualNumber) - nSaleQuantity;
			
			String inStockAreaId = "NONE";
			String safeStockAreaId = "NONE";
			if(nCargoNumber>0){
				inStockAreaId = mapAreaStock.get("SERVICE_AREA_ID");
			}
			
			String noStockSale = mapAreaStock.get("NOSTOCK_SALE");
			String isGroup = mapAreaStock.get("IS_GROUP");
			
			// NOSTOCK_SALE equal to D00002 marks the area in-stock whatever the count.
			if("D00002".equals(noStockSale)){ //设置无库存可售
				inStockAreaId = mapAreaStock.get("SERVICE_AREA_ID");
			}
			if("D00002".equals(isGroup)){ //判断组合商品的库存
				// A group cargo gets a second lookup for the same area and cargo. A positive
				// FACT_NUMBER there sets both area fields, even when the row's own count is zero
				// or negative.
				Map<String,String> composeMap = stockDataService.getCargoAreaStock(templateEnvBean, serviceAreaId, cargoId);
				if(composeMap!=null && composeMap.size()>0){
					int fact_number = StringUtil.toInt(composeMap.get("FACT_NUMBER"));
					if(fact_number > 0){
						inStockAreaId = mapAreaStock.get("SERVICE_AREA_ID");
						safeStockAreaId = mapAreaStock.get("SERVICE_AREA_ID");						
					}
				}
			}
			
			solrBaseBean.setField("INSTOCK_SERVICE_AREA_ID_s", inStockAreaId);
			
			// Safe-stock needs the available count to be strictly above the safe-stock number.
			// Available 3 with safe 3 stays NONE unless the group or no-stock-sale branch sets it;
			// these checks only ever set the area id and never reset it to NONE.
			if(nCargoNumber > 0){
				if(nCargoNumber > nSafeStockNumber){
					safeStockAreaId = mapAreaStock.get("SERVICE_AREA_ID");
				}
			}
			if("D00002".equals(noStockSale)){ //设置无库存可售
				safeStockAreaId = mapAreaStock.get("SERVICE_AREA_ID");
			}
			solrBaseBean.setField("SAFESTOCK_SERVICE_AREA_ID_s", safeStockAreaId);
			solrBaseBean.setField("FACT_NUMBER_i", nFactNumber);
			solrBaseBean.setField("VIRTUAL_NUMBER_i", nVirtualNumber);
			solrBaseBean.setField("SAFESTOCK_NUMBER_i", nSafeStockNumber);
			solrBaseBean.setField("SALE_QUANTITY_i", nSaleQuantity);
			solrBaseBean.setField("CARGO_NUMBER_i", nCargoNumber);
			
			String isDelete = mapAreaStock.get("IS_DELETE");
			// Only the exact string "1" flags deletion, and the flagged document is still added to
			// the list.
			if("1".equals(isDelete)){
				solrBaseBean.setDeleteflag("1");
			}
			
			list.add(solrBaseBean);
		}
		
		templateEnvBean.flush();
		templateEnvBean = null;

		return list;
	}	

	

}
