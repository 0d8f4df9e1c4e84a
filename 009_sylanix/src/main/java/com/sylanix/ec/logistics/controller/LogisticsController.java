/*
 * Computes shipping fees for orders picked by a fixed SQL query and writes one report row per fee
 * through LogisticsDataMapper. testLogistics reads each order row and looks up fee rules by city
 * code, falling back to province code. It prices each rule from first weight plus rounded
 * continued weight, applies the configured promotion factor and the pickup override, and hands
 * each result to insertOrderLogistics. An order with no matching rule still gets a row, with
 * amount 0. The returned map holds only a status flag.
 */
package com.sylanix.ec.logistics.controller;

import com.sylanix.ecservice.logistics.dao.LogisticsDataMapper;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("logistics")
public class LogisticsController {

	@Autowired
	private LogisticsDataMapper logisticsDataMapper;

	private static Logger logger = Logger.getLogger(LogisticsController.class);

	/**
	 * Builds the insert parameters by copying every column of the query row and adding a key from
	 * StringUtil.getUuid32, the weight and amount as strings, and the current time. TRANSPORT_TYPE
	 * is read from the raw row, so the ECL301 default set in testLogistics is not what gets
	 * stored.
	 */
	private void insertOrderLogistics(Map<String,String> queryData, double goodsWeight, String logisticsAmount) {
		Map<String, Object> insertParams = new HashMap<String, Object>(queryData);
		insertParams.put("ORDER_LOGISTICS_ID", StringUtil.getUuid32());
		insertParams.put("TRANSPORT_TYPE", StringUtil.toStringWithEmpty(queryData.get("TRANSPORT_TYPE")));
		insertParams.put("ORDER_PARAM9", StringUtil.toStringWithEmpty(queryData.get("ORDER_PARAM9")));
		insertParams.put("GOODS_WEIGHT", String.valueOf(goodsWeight));
		insertParams.put("LOGISTICS_AMOUNT", logisticsAmount);
		insertParams.put("NOW_TIME", StringUtil.getNowTime());
		logisticsDataMapper.insertOrderLogistics(insertParams);
	}

	@RequestMapping("testLogistics")
	@ResponseBody
    public Map<String,String> testLogistics(HttpServletRequest req, HttpServletResponse res){
		Map<String,String> map = new HashMap<String, String>();
    	StringBuilder sbSql = new StringBuilder();
    	String strSql = "SELECT A.SERVICE_AREA_ID,A.STORE_ID,A.ORDER_ID,C.GOODS_WEIGHT,C.PROVINCE_CODE,C.CITY_CODE"
                + ", B.STORE_TYPE,A.LINK_ORDER_ID,A.ORDER_TYPE,A.ORDER_PARAM9,C.DELIVERY_TYPE,B.LOGISTICS_IDS"
            	+ ", (select max(D.TRANSPORT_TYPE) from e_order_detail D where D.order_id=A.order_id) "
            	+ "AS TRANSPORT_TYPE  from e_order_info A,e_store_info B,e_order_extinfo C where A.store_id=B.store_id "
    			+ " and A.ORDER_ID=C.ORDER_ID  AND A.PAY_STATUS = 'ECR802' AND A.ORDER_TYPE !='ECR609' "
    			+ "AND A.order_id='6e663ca21dc24c89a8ce97c6002f3806'  and A.ORDER_CREATE_TIME<'2016-01-01 00:00:00' order by A.ORDER_CREATE_TIME";
    	sbSql.append(strSql);
		List<Map<String,String>> queryDataList = RDPUtil.queryData(sbSql.toString());
    	if(queryDataList!=null&&queryDataList.size()>0){
			for (Map<String,String> queryData : queryDataList) {
				try{	
					String transportType = queryData.get("TRANSPORT_TYPE");
					// A row with no transport type is priced as ECL301, so it uses the D00001 rule
					// filter and is open to the promotion.
					if(StringUtil.isEmpty(transportType)){
						transportType="ECL301";
					}
					String storeId = queryData.get("STORE_ID");
					double goodsWeight = StringUtil.toDouble(queryData.get("GOODS_WEIGHT"), 0.0);
					String provinceCode = queryData.get("PROVINCE_CODE");
					String cityCode = queryData.get("CITY_CODE");
					String serviceAreaId = queryData.get("SERVICE_AREA_ID");
					
					String logisticsIds = queryData.get("LOGISTICS_IDS");
					String storeType = queryData.get("STORE_TYPE");
					Map<String, Object> queryParams = new HashMap<String, Object>();
					queryParams.put("AREA_CODE", cityCode);
					queryParams.put("SERVICE_AREA_ID", serviceAreaId);
					List<String> lisLogisticsId = StringUtil.split(logisticsIds);
					queryParams.put("LOGISTICS_IDS", lisLogisticsId);
					if("ECL303".equals(transportType)){
						queryParams.put("IS_COLD", "D00002");
					}else{
						queryParams.put("IS_COLD", "D00001");
					}
					
					List<Map<String, String>> lisLogisticsDetail = logisticsDataMapper.getLogisticsDetail(queryParams);
					
					// No rule for the city code, so the same filters are retried with AREA_CODE
					// set to the province code.
					if(lisLogisticsDetail.size()<1){
						queryParams.put("AREA_CODE", provinceCode);
						lisLogisticsDetail = logisticsDataMapper.getLogisticsDetail(queryParams);
					}
					if(lisLogisticsDetail.size()<1){
						//也insert报表表，方便查找没有算运费的单子
						insertOrderLogistics(queryData, goodsWeight, "0");
					}else{
						// One report row is inserted per matching rule, so an order that matches
						// three rules gets three rows.
						for(Map<String, String> logisticsDetail : lisLogisticsDetail){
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
								// Truncates to int and rounds the excess up to a multiple of 1000:
								// goods 2500 minus first weight 1000 gives 1500, and
								// (1500+999)/1000 = 2, so 2000. An excess of 0.5 truncates to 999
								// and becomes 0.
								moreWeight=((int)(moreWeight+999)/1000)*1000;
								// Example: 2000 / continued weight 1000 * continued price 5 = 10,
								// capped when CONTINUTED_CEIL_PRICE is non-zero. A zero continued
								// weight skips this block and leaves the first price.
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
									// The setting is a multiplier, so 0.8 turns a fee of 10 into
									// 8. ECS504 stores keep the full fee.
									totalFee =totalFee*StringUtil.toDouble(promotionPer, 1.0);
								}
							}
							logger.debug("--------LOGISTICS_AMOUNT:"+totalFee+"--------");
							//当配送方式是自提时，运费为0
							if("ECR301".equals(queryData.get("DELIVERY_TYPE"))){
								// This runs after the log line, so the debug output shows the fee
								// before pickup while the stored amount is 0.
								totalFee=0;
							}
							insertOrderLogistics(queryData, goodsWeight, String.valueOf(totalFee));
							
						}
					}
					// The status map is shared by all rows, so the returned value comes from the
					// last row: 0 if it completed, 1 if it threw.
					map.put("Logistics_RETURN_STA", "0");
				}catch(Exception e){
					e.printStackTrace();
					map.put("Logistics_RETURN_STA", "1");
				}
			}
			return map;
    	}else{
			return map;
		}		
		
	}

}
