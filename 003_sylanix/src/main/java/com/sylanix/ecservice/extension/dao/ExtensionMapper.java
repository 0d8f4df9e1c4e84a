package com.sylanix.ecservice.extension.dao;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 推广模块
 */

@Repository("extensionMapper")
public interface ExtensionMapper{

	/**
	 * 加入推广活动
	 * 
	 * @param paramMap
	 */
	public void insertExtensionInfo(Map<String, Object> paramMap);
	
	/**
	 * 加入推广活动详情
	 * 
	 * @param paramMap
	 */
	public void insertExtensionDetail(Map<String, Object> paramMap);
	
	/**
	 * 统计用户推广活动数量
	 * @param paramMap
	 * @return
	 */
	public int countCustomerExtension(Map<String, Object> paramMap);
	
	/**
	 * 用于判断目前推广详情是否被占用
	 *
	 * @param paramMap
	 * @return
	 */
	public Map<String, Object> getOneExtensionDetail(Map<String, Object> paramMap);
	
	/**
	 * 根据主键更新
	 * 
	 * @param paramMap
	 * @return
	 */
	public int updateExtensionDetail(Map<String, Object> paramMap);
	
	/**
	 * 根据id和版本更新推广详情表
	 * 
	 * @param paramMap
	 * @return
	 */
	public int updateApplyExtensionDetail(Map<String, Object> paramMap);
	/**
	 * 查询推广活动
	 * 
	 * @param paramMap
	 * @return
	 */
	public List<Map<String, Object>> getExtensionInfoList(Map<String, Object> paramMap);
	
	/**
	 * 根据ID查询用户信息
	 * @param paramMap
	 * @return
	 */
	public Map<String, Object> getCustomerInfoByID(Map<String, Object> paramMap);
	
	
	/**
	 * Parameters are passed as map keys, so the compiler checks none of them. A misspelled or
	 * renamed key fails only at run time.
	 */
	public List<Map<String, Object>> getAchieveDetailInfo(Map<String, Object> paramMap);
	
	/**
	 * 推广活动详情信息
	 * @param paramMap
	 * @return
	 */
	public List<Map<String, Object>> getExtensionDetailInfoList(Map<String, Object> paramMap);
	
	/**
	 * 推广活动详情信息列表
	 * 
	 * @param paramMap
	 * @return
	 */
	public List<Map<String, Object>> getExtensionDetailList(Map<String, Object> paramMap);
	
	/**
	 * 已领取的推广活动
	 *
	 * @param paramMap
	 * @return
	 */
	public Integer countUsedExtension(Map<String, Object> paramMap);
	
	/**
	 * 用户已发放的推广活动
	 * @param paramMap
	 * @return
	 */
	public List<Map<String, Object>> getUsingExtensionList(Map<String, Object> paramMap);
	
	/**
	 * 推广活动
	 *
	 * @param paramMap
	 * @return
	 */
	public List<Map<String, Object>> getExtensionConditionList(Map<String, Object> paramMap);
	
	/**
	 * 领取后写入中间表信息
	 * @param paramMap
	 * @return
	 */
	public int insertCustomerExtension(Map<String, Object> paramMap);
	
	/**
	 *【注意,用于推广活动不分享的情况，随机生成推广活动详情】
	 * @param paramMap
	 */
	public void insertExtension2Detail(Map<String, Object> paramMap);
	
	/**
	 * 根据订单创建的推广活动数量
	 * @param paramMap
	 * @return
	 */
	public Integer countCreateByOrderId(Map<String, Object> paramMap);
	
	/**
	 * 判断用户是否领取
	 * @param paramMap
	 * @return
	 */
	public Integer countCustomerApplyDetail(Map<String, Object> paramMap);

	/**
	 * 用于为分享过红包的用户随机获取红包面值
	 * 
	 * @param paramMap
	 * @return
	 */
	public Map<String, Object> getRandomExtensionDetail(Map<String, Object> paramMap);
	
	/**
	 * 分享后回查领取推广活动记录
	 * @param paramMap
	 * @return
	 */
	public List<Map<String, Object>> getApplyDetailList(Map<String, Object> paramMap);
	/**
	 * 统计使用中的推广活动详情数量
	 * @param paramMap
	 * @return
	 */
	public Integer countUsingExtensionDetail(Map<String, Object> paramMap);
	/**
	 * 所有推广活动信息，以Map集合返回
	 * @param paramMap
	 * @return
	 */
	public List<Map<String, Object>> getExtensionMapInfoList(Map<String, Object> paramMap);
	/**
	 * 可领推广活动
	 * @param paramMap
	 * @return
	 */
	public Integer countEffectExtension(Map<String, Object> paramMap);
	
}
