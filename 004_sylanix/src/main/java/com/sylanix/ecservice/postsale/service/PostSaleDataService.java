/*
 * Wraps the post-sale order, detail and track mappers in thin insert, query, update and delete
 * calls, writing audit values such as ids and times into the caller's parameter map before
 * delegating. Most methods pass the map straight through. queryPostSaleOrderDetailInfo combines
 * several of them: it pages the order query with PageHelper, attaches each order's detail rows,
 * and packages the page figures into one result map.
 */
package com.sylanix.ecservice.postsale.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.sylanix.ecservice.common.service.BaseDataService;
import com.sylanix.ecservice.postsale.dao.PostSaleDetailDataMapper;
import com.sylanix.ecservice.postsale.dao.PostSaleOrderDataMapper;
import com.sylanix.ecservice.postsale.dao.PostSaleTrackDataMapper;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("postSaleDataService")
public class PostSaleDataService extends BaseDataService{

    @Autowired
    private PostSaleOrderDataMapper postSaleOrderDataMapper;
    
    @Autowired
    private PostSaleDetailDataMapper postSaleDetailDataMapper;
    
    @Autowired
    private PostSaleTrackDataMapper postSaleTrackDataMapper;

	public void addPostSaleOrder(Map<String, String> paramMap) {
		postSaleOrderDataMapper.insertPostSaleOrder(paramMap);
	}    
	
	public void addPostSaleDetails(List<Map<String, String>> postdetailsList) {
		postSaleDetailDataMapper.insertPostSaleDetails(postdetailsList);
	}
	
    /**
     * Writes TRACK_ID and ADD_TIME into the caller's own map, replacing any values already there,
     * so the caller still sees them after the insert returns.
     */
    public void addPostSaleTrack(Map<String, String> paramMap) {
        paramMap.put("TRACK_ID",StringUtil.getUuid32());
        paramMap.put("ADD_TIME",StringUtil.getNowTime());
        postSaleTrackDataMapper.insertPostSaleTrack(paramMap);
    }

	public List<Map<String, String>> queryPostSaleOrderInfo(Map<String, String> paramMap) {
		return postSaleOrderDataMapper.queryPostSaleOrderInfo(paramMap);
	} 	
	
	public List<Map<String, String>> queryPostSaleDetailsByPostSaleId(Map<String, String> paramMap) {
		return postSaleDetailDataMapper.queryPostSaleDetailsByPostSaleId(paramMap);
	}
	   
	public List<Map<String, String>> queryPostSaleTracksByPostSaleId(Map<String, String> paramMap) {
		return postSaleTrackDataMapper.queryPostSaleTracksByPostSaleId(paramMap);
	}
	
	public void updatePostSaleOrderState(Map<String, String> paramMap) {
		paramMap.put("UPDATE_TIME",StringUtil.getNowTime());
		postSaleOrderDataMapper.updatePostSaleOrder(paramMap);
	} 
	public List<Map<String, Object>> queryPostSaleOrderInfoById(Map<String, String> paramMap) {

		return postSaleOrderDataMapper.queryPostSaleOrderInfoById(paramMap);
	}
	
	public List<Map<String, String>> queryPostSaleOrderDetailInfoById(Map<String, String> paramMap) {

		return postSaleOrderDataMapper.queryPostSaleOrderDetailInfoById(paramMap);
	}

	/**
	 * Copies CUSTOMER_ID into UPDATE_USER and takes one UPDATE_TIME. The same map then goes to the
	 * order delete first and the detail delete second, so both calls see identical user and time
	 * values.
	 */
	public void deletePostSaleOrder(Map<String, String> paramMap) {

		String nowTime = StringUtil.getNowTime();
		String customerId = paramMap.get("CUSTOMER_ID");
		paramMap.put("UPDATE_USER", customerId);
		paramMap.put("UPDATE_TIME", nowTime);

		postSaleOrderDataMapper.deletePostSaleOrder(paramMap);
		postSaleDetailDataMapper.deletePostSaleOrderDetail(paramMap);
	}

	public Map<String, Object> queryPostSaleOrderDetailInfo(Map<String, String> paramMap) {

		Map<String, Object> mapReturn = new HashMap<String, Object>();
		// pnum is the page size and cpno the page number, with 10 and 1 passed to StringUtil.toInt
		// as fallbacks.
		int pnum = StringUtil.toInt(paramMap.get("pnum"), 10);
		int cpno = StringUtil.toInt(paramMap.get("cpno"), 1);
		// PageHelper pages the next query run on this thread, so this call must stay directly
		// before queryPostSaleOrderInfoById. The per-order detail queries in the loop below then
		// run unpaged.
		PageHelper.startPage(cpno, pnum);

		List<Map<String, Object>> lisOrderSale = queryPostSaleOrderInfoById(paramMap);
		List<Map<String, String>> valueList;
		for (Map<String, Object> map : lisOrderSale) {
			String postSaleId = (String) map.get("POST_SALE_ID");
			// An order with an empty POST_SALE_ID keeps an empty list, so every row gets a
			// valueList entry.
			valueList = new ArrayList<Map<String, String>>();
			if (StringUtil.isNotEmpty(postSaleId)) {
				Map<String, String> detailMap = new HashMap<>();
				detailMap.put("POST_SALE_ID", postSaleId);
				valueList = queryPostSaleOrderDetailInfoById(detailMap);
			}
			map.put("valueList", valueList);
		}

		List<Map<String, Object>> lisResult = new ArrayList<Map<String, Object>>();
		lisResult.addAll(lisOrderSale);
		PageInfo page1 = new PageInfo(lisOrderSale);
		// A request past the last page returns an empty list but keeps the totals. For example, 25
		// rows at pnum 10 give 3 pages, so cpno 5 yields an empty list with rnum 25.
		if (cpno > page1.getPages()) {
			lisResult.clear();
		}
		mapReturn.put("list", lisResult);
		mapReturn.put("rnum", page1.getTotal() + "");
		// Here the output pnum carries the page count, not the requested page size.
		mapReturn.put("pnum", page1.getPages() + "");
		mapReturn.put("cpno", page1.getPageNum() + "");
		mapReturn.put("rnum", page1.getTotal() + "");

		return mapReturn;
	}

}
