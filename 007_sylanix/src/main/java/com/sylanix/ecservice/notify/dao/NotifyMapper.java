/*
 * Reads a notification template by id and inserts one customer message row; NotifyService uses
 * both.
 */
package com.sylanix.ecservice.notify.dao;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("notifyMapper")
public interface NotifyMapper {

	// 通知模板
	public Map<String, String> getNotifyTemplate(String notifyId);

	// 保存用户消息
	public int insertCustomerMsg(Map<String, Object> params);
}
