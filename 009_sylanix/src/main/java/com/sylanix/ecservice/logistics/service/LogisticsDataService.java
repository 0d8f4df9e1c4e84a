/*
 * Sets each order's logistics amount to the cheapest fee among its matching rules. It works in
 * place on the Orders passed under ORDERS and returns the same params map. For each order it picks
 * a transport type from the cargo, queries rules by city and then by province, and prices each
 * rule from first weight plus rounded continued weight and the promotion factor. The lowest result
 * goes into both the order field and its map. Orders with no rule get the NO_LOGISTICS flag on the
 * order and on the whole Orders.
 */
package com.sylanix.ecservice.logistics.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.drools.Cargo;
import com.sylanix.ecservice.drools.Order;
import com.sylanix.ecservice.drools.Orders;
import com.sylanix.ecservice.logistics.dao.LogisticsDataMapper;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("LogisticsDataService")
public class LogisticsDataService extends ECBaseBean implements RDPBaseBizService {

	private static Logger logger = Logger.getLogger(LogisticsDataService.class);
	
	@Autowired
	private LogisticsDataMapper logisticsDataMapper;

	@Override
	public Map<String, Object> execute(Map<String, Object> params) {
		Orders orders = (Orders) params.get("ORDERS");

		for (Order order : orders.getLisOrder()) {
			String transportType = "";
			List<Cargo> cargoList = order.getLisCargo();
			//如果有冷藏类型的商品，就当作都是冷藏类型
			for (Cargo cargo : cargoList) {
				transportType = cargo.toMap().get("TRANSPORT_TYPE");
				if("ECL303".equals(transportType)){
					break;
				}
			}
			order.getStoreId();
			double goodsWeight = order.getGoodsWeight();
			String provinceCode = order.getProvinceCode();
			String cityCode = order.getCityCode();
			String serviceAreaId = order.getServiceAreaId();
			Map<String, Object> queryParams = new HashMap<String, Object>();
			queryParams.put("AREA_CODE", cityCode);
			queryParams.put("SERVICE_AREA_ID", serviceAreaId);
			String logisticsIds = order.getStore().getValue("LOGISTICS_IDS");
			List<String> lisLogisticsId = StringUtil.split(logisticsIds);
			queryParams.put("LOGISTICS_IDS", lisLogisticsId);
			if("ECL303".equals(transportType)){
				queryParams.put("IS_COLD", "D00002");
			}else{
				queryParams.put("IS_COLD", "D00001");
			}
			logger.debug("--------Logistics query with PROVINCE_CODE:"+provinceCode+",CITY_CODE:"+cityCode+",SERVICE_AREA_ID:"+serviceAreaId+"--------");
			List<Map<String, String>> lisLogisticsDetail = logisticsDataMapper.getLogisticsDetail(queryParams);
			
			if(lisLogisticsDetail.size()<1){
				queryParams.put("AREA_CODE", provinceCode);
				lisLogisticsDetail = logisticsDataMapper.getLogisticsDetail(queryParams);
			}
			// A flagged order keeps whatever amount it already had, because the pricing loop below
			// runs zero times.
			if(lisLogisticsDetail.size()<1){
				order.setValue("NO_LOGISTICS", "1");
				orders.setValue("NO_LOGISTICS", "1");
			}
			for (Map<String, String> logisticsDetail : lisLogisticsDetail) {
				double firstPrice = StringUtil.toDouble(StringUtil.toStringWithEmpty(logisticsDetail.get("FIRST_PRICE")),0.0); 
				double firstWeight = StringUtil.toDouble(StringUtil.toStringWithEmpty(logisticsDetail.get("FIRST_WEIGHT")),0.0); 
				double continutedPrice = StringUtil.toDouble(StringUtil.toStringWithEmpty(logisticsDetail.get("CONTINUTED_PRICE")),0.0); 
				double continutedWeight = StringUtil.toDouble(StringUtil.toStringWithEmpty(logisticsDetail.get("CONTINUTED_WEIGHT")),0.0); 
				double continutedCeilPrice = StringUtil.toDouble(StringUtil.toStringWithEmpty(logisticsDetail.get("CONTINUTED_CEIL_PRICE")),0.0); 
					
				//default LOGISTICS_AMOUNT IS FIRST_PRICE
				double totalFee = firstPrice;
					
				//计算续重的费
				double moreWeight = goodsWeight-firstWeight; 
				if(0<moreWeight&&continutedWeight!=0 ){
					// An excess of 1500 becomes 2000. The continued charge is 2000 / continued
					// weight * continued price, capped by a non-zero ceiling price.
					moreWeight=((int)(moreWeight+999)/1000)*1000;
					double morePrice = (moreWeight/continutedWeight) * continutedPrice;
					if(continutedCeilPrice!=0&&morePrice>continutedCeilPrice){
						morePrice = continutedCeilPrice;
					}
					totalFee = totalFee + morePrice;
				}
				//加上商品代码的检验，冷运的不可以做促销
				if(!"ECL303".equals(transportType)){
					//促销的处理，如果存在系统参数，就表示在运费时按该比例打折
					String promotionPer = RDPUtil.getSysConfig("ec.logistics.promotion");
					//只有ECS501类型的店铺参与打折
					if(StringUtil.isNotEmpty(promotionPer)&&"ECS501".equals(order.getStore().getStoreType())){
						totalFee =totalFee*StringUtil.toDouble(promotionPer, 1.0);
					}
				}
				logger.debug("--------LOGISTICS_AMOUNT:"+totalFee+"--------");
				//取最低运费
				if(totalFee<order.getLogisticsAmount()||order.getLogisticsAmount()<0.001){
					order.setLogisticsAmount(totalFee);
					order.toMap().put("LOGISTICS_AMOUNT", new StringBuilder().append(totalFee).toString());
				}
			}
		}	
		params.put("ORDERS", orders);
		return params;
	}
}
