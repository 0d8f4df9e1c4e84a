/*
 * Reads one WeChat account's settings by its id and inserts one row per recorded visit.
 */
package com.sylanix.ecservice.wechat.dao;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("weChatMapper")
public interface WeChatMapper {

	// 微信公众号信息
	public Map<String, String> getWeChatInfo(String wechatId);

	// 记录微信访问
	public int insertWeChatVisit(Map<String, Object> params);
}
