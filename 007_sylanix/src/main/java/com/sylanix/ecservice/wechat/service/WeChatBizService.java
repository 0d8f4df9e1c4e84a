/*
 * Turns a WeChat web-authorization code into the visitor's openid and logs the visit. execute
 * handles only method visitByCode and returns the openid, or null, under WECHAT_OPENID.
 * visitByCode reads the account's app id and secret through WeChatMapper, calls the configured
 * token URL with the code, and inserts a visit row only once an openid has come back.
 */
package com.sylanix.ecservice.wechat.service;

import com.sylanix.ecservice.wechat.dao.WeChatMapper;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.HttpUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 微信业务服务：页面带微信 state 和 code 访问时，用 code 向微信网页授权换取 openid 并记录本次访问
 */
@Service("WeChatBizService")
public class WeChatBizService implements RDPBaseBizService {

	@Autowired
	private WeChatMapper weChatMapper;

	public Map<String, Object> execute(Map<String, Object> params) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		if ("visitByCode".equals(params.get("method"))) {
			String openId = visitByCode(params);
			mapReturn.put("WECHAT_OPENID", openId);
		}
		return mapReturn;
	}

	private String visitByCode(Map<String, Object> params) {
		String wechatId = (String) params.get("WECHAT_ID");
		Map<String, String> wechat = weChatMapper.getWeChatInfo(wechatId);
		// An unknown WECHAT_ID stops here, before any HTTP call or insert.
		if (wechat == null) {
			return null;
		}
		String openId = null;
		try {
			// 微信网页授权地址（设置 sns.wechat.token.url）
			String url = RDPUtil.getSysConfig("sns.wechat.token.url") + "?appid=" + URLEncoder.encode(wechat.get("WECHAT_APPID"), "UTF-8")
					+ "&secret=" + URLEncoder.encode(wechat.get("WECHAT_SECRET"), "UTF-8")
					+ "&code=" + URLEncoder.encode((String) params.get("code"), "UTF-8") + "&grant_type=authorization_code";
			JSONObject jReturn = JSONUtil.getJSONObjectFromStr(HttpUtil.readContentFromGet(url));
			openId = jReturn == null ? null : (String) jReturn.opt("openid");
		} catch (Exception e) {
			// A failure while building the URL, fetching or parsing is only printed, so openId
			// stays null and the check below ends the call.
			e.printStackTrace();
		}
		if (StringUtil.isEmpty(openId)) {
			return null;
		}
		Map<String, Object> mapVisit = new HashMap<String, Object>();
		// Each visit gets a fresh id and keeps the caller's COOKIE_VALUE beside the openid.
		mapVisit.put("VISIT_ID", StringUtil.getUuid32());
		mapVisit.put("WECHAT_ID", wechatId);
		mapVisit.put("WECHAT_OPENID", openId);
		mapVisit.put("COOKIE_VALUE", params.get("COOKIE_VALUE"));
		mapVisit.put("VISIT_TIME", StringUtil.getNowTime());
		weChatMapper.insertWeChatVisit(mapVisit);
		return openId;
	}
}
