/*
 * Dispatches a request map on its method value to one of three post-sale reads: a customer's list
 * of orders, one order with its details, or one order's tracking records. Results go into a map
 * preset with RESULT 1. Both single-order branches check the id and call checkOwner before
 * querying through PostSaleDataService.
 */
package com.sylanix.ecservice.postsale.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 售后单服务（消费者）
 */
@Service("PostSaleProviderService")
public class PostSaleProviderService extends ECBaseBean implements RDPBaseBizService{
    @Autowired
    private PostSaleDataService postSaleDataService;
    
	
	public Map<String, Object> execute(Map<String, Object> params){
		
		Map<String, Object> mapReturn = new HashMap<String, Object>();
        mapReturn.put("RESULT", "1");
        
        String method = (String)params.get("method");
		// The list is filtered by ADD_USER, which is taken from the request's CUSTOMER_ID.
		if("queryPostSaleList".equals(method)){
		    String CUSTOMER_ID = (String)params.get("CUSTOMER_ID");
		    
		    Map<String,String> paramsMap = new HashMap<String,String>();
		    paramsMap.put("ADD_USER", CUSTOMER_ID);
		    
		    List<Map<String, String>> postSaleOrderList = postSaleDataService.queryPostSaleOrderInfo(paramsMap);
		    mapReturn.put("postSaleOrderList", postSaleOrderList);
		}else if("queryPostSaleInfo".equals(method)){
		    String postSaleId = (String)params.get("POST_SALE_ID");
		
		    if(StringUtil.isEmpty(postSaleId)){
                RDPUtil.messageBox("postSaleId Id is not exist!");
            }
		    checkOwner(params, postSaleId);
		    
            Map<String,String> paramsMap = new HashMap<String,String>();
            paramsMap.put("POST_SALE_ID",postSaleId);
            
       
		    // The same POST_SALE_ID map drives both the order query and the detail query. Only the
		    // first order row is returned, and postSaleOrder is left out when none is found, while
		    // postSaleDetails is always put.
		    List<Map<String, String>> postSaleOrderList = postSaleDataService.queryPostSaleOrderInfo(paramsMap);
		    if(postSaleOrderList != null && postSaleOrderList.size() > 0){
		        mapReturn.put("postSaleOrder", postSaleOrderList.get(0));
		    }
		    
		    List<Map<String, String>> postSaleDetails = postSaleDataService.queryPostSaleDetailsByPostSaleId(paramsMap);
            mapReturn.put("postSaleDetails", postSaleDetails);
            
		}else if("queryPostSaleTrack".equals(method)){
            String postSaleId = (String)params.get("POST_SALE_ID");
        
            if(StringUtil.isEmpty(postSaleId)){
                RDPUtil.messageBox("postSaleId Id is not exist!");
            }
            checkOwner(params, postSaleId);
            
            Map<String,String> paramsMap = new HashMap<String,String>();
            paramsMap.put("POST_SALE_ID",postSaleId);
            
            List<Map<String, String>> postSaleTracks = postSaleDataService.queryPostSaleTracksByPostSaleId(paramsMap);
            mapReturn.put("postSaleTrack", postSaleTracks);
            
		}else{
		    RDPUtil.messageBox("不支持的操作!");
		}
		
		return mapReturn;
	}
	
	/**
	 * 页面调用(带COOKIE_VALUE)时只能查看本人的售后单
	 */
	private void checkOwner(Map<String, Object> params, String postSaleId){
		// Calls without a COOKIE_VALUE key skip the ownership lookup entirely, so only calls
		// carrying that key are restricted.
		if(!params.containsKey("COOKIE_VALUE")){
			return;
		}
		String cookieValue = (String)params.get("COOKIE_VALUE");
		checkLoginToException(cookieValue);
		String customerId = ECCustomerBean.getCustomerCache(cookieValue).getCustomerId();
		// The order must have been added by the customer resolved from the cookie cache. With no
		// matching row, the same not-exist message as for a missing id is shown.
		if(RDPUtil.queryData("SELECT POST_SALE_ID FROM E_POST_SALE_ORDER WHERE POST_SALE_ID = ? AND ADD_USER = ?", postSaleId, customerId).isEmpty()){
			RDPUtil.messageBox("postSaleId Id is not exist!");
		}
	}
}
