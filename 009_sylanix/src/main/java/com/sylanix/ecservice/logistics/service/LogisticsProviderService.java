/*
 * Recomputes shipping fees for a set of order maps when the method is freightCharge; any other
 * method returns params unchanged. ORDERLIST maps a store ID to an order map with transport types,
 * weight, area codes, store type and logistics IDs. For each order it queries rules by city, then
 * by province, and prices each rule from first weight, rounded continued weight and the promotion.
 * It writes NO_LOGISTICS and the cheapest LOGISTICS_AMOUNT string back into that same map.
 */
package com.sylanix.ecservice.logistics.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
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

@Service("LogisticsProviderService")
public class LogisticsProviderService extends ECBaseBean implements RDPBaseBizService {

	private static Logger logger = Logger.getLogger(LogisticsProviderService.class);
	
	@Autowired
	private LogisticsDataMapper logisticsDataMapper;

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> execute(Map<String, Object> params) {
		
		String method = (String) params.get("method");
		Map<String, Map<String, Object>> orderLists = getMapParam(params, "ORDERLIST");

		if("freightCharge".equals(method)){ 
			//对于订单修改运费
			for (Map.Entry<String, Map<String, Object>> entry : orderLists.entrySet()) {
				String storeID = entry.getKey();
				Map<String, Object> order = entry.getValue();
				String TRANSPORT_TYPEStr = (String) order.get("TRANSPORT_TYPE");
				// One string holds several transport types. Any ECL303 among them wins; otherwise
				// the last type is used, or the empty string if the list is empty.
				List<String> listTransportType = StringUtil.split(TRANSPORT_TYPEStr);
				String transportType = "";
				//如果有冷藏类型的商品，就当作都是冷藏类型
				for (String type : listTransportType) {
					transportType = type;
					if("ECL303".equals(type)){
						break;
					}
				}
				
				// The weight is parsed from its string form, so a missing GOODSWEIGHT becomes
				// "null", throws NumberFormatException and ends the whole call.
				double goodsWeight = Double.parseDouble(String.valueOf(order.get("GOODSWEIGHT")));
				String provinceCode = (String)order.get("PROVINCECODE");
				String cityCode = (String)order.get("CITYCODE");
				String storeType = (String)order.get("STORETYPE");
				String serviceAreaId = (String)order.get("SERVICEAREAID");
				Map<String, Object> queryParams = new HashMap<String, Object>();
				queryParams.put("AREA_CODE", cityCode);
				queryParams.put("SERVICE_AREA_ID", serviceAreaId);
				String logisticsIds = (String) order.get("LOGISTICS_IDS");
				List<String> lisLogisticsId = StringUtil.split(logisticsIds);
				queryParams.put("LOGISTICS_IDS", lisLogisticsId);
				if("ECL303".equals(transportType)){
					queryParams.put("IS_COLD", "D00002");
				}else{
					queryParams.put("IS_COLD", "D00001");
				}
				
				logger.debug("--------LogisticsProviderService query with PROVINCE_CODE:"+provinceCode+",CITY_CODE:"+cityCode+",SERVICE_AREA_ID:"+serviceAreaId+"--------");
				List<Map<String, String>> lisLogisticsDetail = logisticsDataMapper.getLogisticsDetail(queryParams);
				
				if(lisLogisticsDetail.size()<1){
					queryParams.put("AREA_CODE", provinceCode);
					lisLogisticsDetail = logisticsDataMapper.getLogisticsDetail(queryParams);
				}
				// With no rule the order is marked NO_LOGISTICS 1 with amount -1, and the loop
				// below does nothing. Otherwise the loop sets the amount.
				if(lisLogisticsDetail.size()<1){
					order.put("NO_LOGISTICS", "1");
					order.put("LOGISTICS_AMOUNT", "-1");
				}else{
					order.put("NO_LOGISTICS", "0");
				}
				// -1 means no fee yet, so the first rule's fee is always taken: fees 12, 9, 15 end
				// with 9 written. A fee of 0 stays, because no later fee is lower.
				double minFee = -1;
				for (Map<String, String> logisticsDetail : lisLogisticsDetail) {
					double firstPrice = StringUtil.toDouble(StringUtil.toStringWithEmpty(logisticsDetail.get("FIRST_PRICE")),0.0); 
					double firstWeight = StringUtil.toDouble(StringUtil.toStringWithEmpty(logisticsDetail.get("FIRST_WEIGHT")),0.0); 
					double continutedPrice = StringUtil.toDouble(StringUtil.toStringWithEmpty(logisticsDetail.get("CONTINUTED_PRICE")),0.0); 
					double continutedWeight = StringUtil.toDouble(StringUtil.toStringWithEmpty(logisticsDetail.get("CONTINUTED_WEIGHT")),0.0); 
					double continutedCeilPrice = StringUtil.toDouble(StringUtil.toStringWithEmpty(logisticsDetail.get("CONTINUTED_CEIL_PRICE")),0.0); 
						
					//default LOGISTICS_AMOUNT IS FIRST_PRICE
					double totalFee = firstPrice;
						
					//计算续重的费，续重向上取整到1000
					double moreWeight = goodsWeight-firstWeight; 
					if(0<moreWeight&&continutedWeight!=0 ){
						// The excess rounds up to a multiple of 1000, so 1500 becomes 2000. The
						// continued charge is then capped by a non-zero ceiling price.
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
						//ECS504类型的店铺不能参与打折
						if(StringUtil.isNotEmpty(promotionPer)&&!"ECS504".equals(storeType)){
							totalFee =totalFee*StringUtil.toDouble(promotionPer, 1.0);
						}
					}

					if(minFee<0||totalFee<minFee){
						minFee = totalFee;
						order.put("LOGISTICS_AMOUNT", new StringBuilder().append(totalFee).toString());
					}
					logger.debug("--------LOGISTICS_AMOUNT:"+totalFee+"--------");
				}
			}
			// The map is put back for the caller; the order maps were already changed in place.
			params.put("ORDERLIST", orderLists);
		}		
		return params;
	}
}
