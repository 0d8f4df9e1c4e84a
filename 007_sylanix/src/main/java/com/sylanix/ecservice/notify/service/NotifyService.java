/*
 * Saves in-site customer messages dispatched by params "method": either from a template whose
 * content is filled with replacement values, or straight from the given fields. Both paths end in
 * saveMsg, which adds a fresh id and time before the insert.
 */
package com.sylanix.ecservice.notify.service;

import com.sylanix.ecservice.notify.dao.NotifyMapper;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 用户通知：按通知模板或直接按内容保存用户的站内消息（短信、微信推送不在本服务内）
 */
@Service("NotifyService")
public class NotifyService implements RDPBaseBizService {

	@Autowired
	private NotifyMapper notifyMapper;

	@SuppressWarnings("unchecked")
	public Map<String, Object> execute(Map<String, Object> params) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		String method = (String) params.get("method");

		if ("sendNotifyToSingle".equals(method)) {
			// 模板内容中的 {参数名} 以 replaceParam 替换
			Map<String, String> template = notifyMapper.getNotifyTemplate((String) params.get("notify_id"));
			// A missing template returns RESULT "0" and saves nothing. Every other path, including
			// an unknown method, returns "1".
			if (template == null) {
				mapReturn.put("RESULT", "0");
				return mapReturn;
			}
			// A copy of params, so the added message fields do not change the caller's map. All
			// caller keys still reach the insert.
			Map<String, Object> mapMsg = new HashMap<String, Object>(params);
			mapMsg.put("MSG_CONTENT", StringUtil.replaceParam(template.get("NOTIFY_CONTENT"), (Map<String, ?>) params.get("replaceParam")));
			Map<String, String> notifyParam = (Map<String, String>) params.get("notifyParam");
			// MSG_CLASS comes from notifyParam when one is given, otherwise it is null.
			mapMsg.put("MSG_CLASS", notifyParam == null ? null : notifyParam.get("MSG_CLASS"));
			mapMsg.put("SENDER_NO", "system");
			mapMsg.put("SENDER_NAME", params.get("msgClassName"));
			saveMsg(mapMsg);
		} else if ("sendNotifyByContent".equals(method)) {
			saveMsg(new HashMap<String, Object>(params));
		}
		mapReturn.put("RESULT", "1");
		return mapReturn;
	}

	/**
	 * Overwrites any MSG_ID or ADD_TIME the caller passed, so each call stores a new message.
	 */
	private void saveMsg(Map<String, Object> mapMsg) {
		mapMsg.put("MSG_ID", StringUtil.getUuid32());
		mapMsg.put("ADD_TIME", StringUtil.getNowTime());
		notifyMapper.insertCustomerMsg(mapMsg);
	}
}
