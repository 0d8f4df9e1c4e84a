/*
 * Wraps AppraiseDataMapper with the defaults and result shaping the appraisal module needs.
 * Inserts stamp a new 32-character id, the current time and fixed audit values into the caller's
 * map before writing, while updates stamp only the update fields. getAppraiseList runs one paged
 * query and reports paging totals. It then runs a second, unpaged query for EAP102 rows linked to
 * the page's ids and attaches each one to its parent's replyList. The score list methods pass an
 * optional update-time filter to the store or goods score queries.
 */
package com.sylanix.ecservice.appraise.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.sylanix.ecservice.appraise.dao.AppraiseDataMapper;
import com.sylanix.ecservice.common.service.BaseDataService;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>Description: 评论数据服务 </p>
 * 
 */
@Service("AppraiseDataService")
public class AppraiseDataService extends BaseDataService {
	@Autowired
	private AppraiseDataMapper appraiseDataMapper;
	
	/**
	 * 添加订单评论
	 * @param param
	 * @return
	 */
	public String insertAppraiseInfo(Map<String, String> param){
		// The new id is written into param as well as returned, so callers that keep the map see
		// it after the call.
		String appraiseId = StringUtil.getUuid32();
		String nowTime = StringUtil.getNowTime();
		
		param.put("APPRAISE_ID", appraiseId);
		param.put("APPRAISE_TIME", nowTime);
		//设置通用值
		param.put("IS_USED", "D00002");
		param.put("IS_DELETE", "0");
		param.put("ADD_TIME", nowTime);
		param.put("ADD_USER",  "system");
		param.put("UPDATE_TIME", nowTime);
		param.put("UPDATE_USER", "system");
		
		appraiseDataMapper.insertAppraiseInfo(param);
		return appraiseId;
	}
	
	/**
	 * 修改订单评论
	 * @param param
	 */
	public void updateAppraiseInfo(Map<String, String> param){
		String nowTime = StringUtil.getNowTime();
		//设置通用值
		param.put("UPDATE_TIME", nowTime);
		param.put("UPDATE_USER", "system");
		appraiseDataMapper.updateAppraiseInfo(param);
	}
	
	/**
	 * 获取订单评价列表信息
	 * @param mapParam
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map<String, Object> getAppraiseList(Map<String, Object> mapParam){
		//初始化
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		//设置分页
		int pnum = StringUtil.toInt(mapParam.get("pnum"), 10);
		int cpno = StringUtil.toInt(mapParam.get("cpno"), 1);	
		// PageHelper pages only the next mapper query on this thread, so the reply query below
		// runs unpaged. pnum is the page size (default 10) and cpno the page number (default 1).
		PageHelper.startPage(cpno, pnum);
		//查询
		List<Map<String, Object>> lisResult = appraiseDataMapper.getAppraiseList(mapParam);
		//返回
		List<Map<String, Object>> lisAppraise = new ArrayList<Map<String, Object>>();
		// The rows are copied into a plain list so the page can be emptied below without touching
		// the list PageInfo reads.
		lisAppraise.addAll(lisResult);
		//设置分页信息
		PageInfo page = new PageInfo(lisResult);	
		// With 25 matching rows and pnum 10 there are 3 pages, so cpno 4 yields an empty valueList
		// while rnum still reports 25.
		if(cpno > page.getPages()){ //第几页大于总页数，则无数据
			lisAppraise.clear();
		}
		mapReturn.put("rnum", page.getTotal()+"");
		mapReturn.put("pnum", page.getPages()+"");
		// In the result, pnum holds the page count, not the page size that pnum meant in the
		// request.
		mapReturn.put("cpno", page.getPageNum()+"");
		mapReturn.put("rnum", page.getTotal()+"");
		//放入数据列表
		mapReturn.put("valueList", lisAppraise);
		
		//获取这些评论的回复
		if(lisAppraise != null && lisAppraise.size() > 0){
			//1、查询回复的信息
			Map<String, Object> linkParam = new HashMap<String, Object>();
			List<String> lisAppraiseIds = new ArrayList<String>();
			linkParam.put("APPRAISE_TYPE", "EAP102");
			for(Map<String, Object> mapAppraise : lisAppraise){
				lisAppraiseIds.add((String) mapAppraise.get("APPRAISE_ID"));
			}
			linkParam.put("LINK_APPRAISE_ID_S", lisAppraiseIds);
			// Replies come back in ascending time order only when the caller's query carried
			// APPRAISE_TIME_D.
			if(mapParam.get("APPRAISE_TIME_D") != null){
				linkParam.put("APPRAISE_TIME_D", "ASC");
			}
			List<Map<String, Object>> lisReply = appraiseDataMapper.getAppraiseList(linkParam);
			
			//2、回复数据加入到评论中
			for(Map<String, Object> mapReply : lisReply){
				//2.1 查询到回复评论
				Map<String, Object> theAppraise = null;
				// Each reply is matched to its parent by a linear scan of the page, so a reply
				// whose LINK_APPRAISE_ID matches no row on this page is dropped.
				for(Map<String, Object> mapAppraise : lisAppraise){
					if(mapAppraise.get("APPRAISE_ID").equals(mapReply.get("LINK_APPRAISE_ID"))){
						theAppraise = mapAppraise;
						break;
					}
				}
				//2.2 加入到回复列表中
				if(theAppraise != null){
					List<Map<String, Object>> theLisReply = (List<Map<String, Object>>) theAppraise.get("replyList");
					if(theLisReply == null){
						theLisReply = new ArrayList<Map<String,Object>>();
						theAppraise.put("replyList", theLisReply);
					}
					theLisReply.add(mapReply);
				}
			}
		}
		return mapReturn;
	}
	
	/**
	 * 获取门店评价信息列表
	 * @param updateTime 修改时间之后的产品的评价信息
	 * @return 门店的评价信息列表
	 */
	public List<Map<String, String>> getStoreScoreList(String updateTime){
		//初始化参数
		Map<String, String> param = new HashMap<String, String>();
		// With an empty or null time the parameter map stays empty and the score query gets no
		// time filter; getCargoScoreList builds its filter the same way.
		if(StringUtil.isNotEmpty(updateTime)){
			param.put("UPDATE_TIME", updateTime);
		}
		
		//调用DAO获取门店评分信息
		List<Map<String, String>> lisReturn = appraiseDataMapper.getStoreAppraiseScore(param);
		
		return lisReturn;
	}

	/**
	 * 获取商品评论
	 * @param updateTime 修改时间之后的产品的评价信息
	 * @return 商品的评论信息
	 */
	public List<Map<String, String>> getCargoScoreList(String updateTime){
		//初始化参数
		Map<String, String> param = new HashMap<String, String>();
		if(StringUtil.isNotEmpty(updateTime)){
			param.put("UPDATE_TIME", updateTime);
		}
		
		//调用DAO获取商品评分信息
		List<Map<String, String>> lisReturn = appraiseDataMapper.getCargoAppraiseScore(param);
		
		return lisReturn;
	}
}
