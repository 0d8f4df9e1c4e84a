/*
 * Serves stock requests: only the method value getCargoStock does work, and it puts the Stock from
 * getStockInfo under the key Stock. RESULT is always "1", including the early return.
 */
package com.sylanix.ecservice.store.service;

import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.ecservice.drools.Stock;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("StockBizService")
public class StockBizService implements RDPBaseBizService {

	@Autowired
	private StockDataService stockDataService;	
	
	@Override
	public Map<String, Object> execute(Map<String, Object> params) {
		Map<String, Object> mapReturn = new HashMap<String,Object>();
		
		mapReturn.put("RESULT", "1");
		
		String cookieValue = (String)params.get("COOKIE_VALUE");
		String cargoId = (String)params.get("CARGO_ID");
		String promotionId = (String)params.get("PROMOTION_ID");
		String noStockSale = (String)params.get("NOSTOCK_SALE");
		String method = (String)params.get("method");
		
		// Created from the cookie before the cargo check, so it is built even when the call
		// returns early.
		TemplateEnvBean templateEnvBean = TemplateEnvBean.createTemplateEnvBean(cookieValue);
		
		// An empty or missing cargo id returns only RESULT.
		if(StringUtil.isEmpty(cargoId)){
			return mapReturn;
		}
		
		// Any other method value also returns only RESULT.
		if("getCargoStock".equals(method)){
			
			Stock stock = stockDataService.getStockInfo(templateEnvBean,cargoId,noStockSale,promotionId);	
			
			mapReturn.put("Stock", stock);
		}	
		return mapReturn;
	}
	


}
