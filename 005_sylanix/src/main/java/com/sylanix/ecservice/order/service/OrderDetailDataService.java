/*
 * Registers a Spring service bean named OrderDetailDataService, based on ECBaseBean, that holds an
 * order-detail mapper for reading and writing order detail rows.
 */
package com.sylanix.ecservice.order.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.order.dao.OrderDetailDataMapper;
import com.sylanix.hbmxml.EOrderDetail;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 
 * <b>功能：</b>订单明细DataService<br>
 * <b>用法：</b><br>
 * <b>描述：</b><br>
 *
 */
@Service("OrderDetailDataService")
public class OrderDetailDataService extends ECBaseBean {

	/**
	 * Injected by type at startup; with the default required setting, the context fails to start
	 * if no OrderDetailDataMapper bean exists.
	 */
	@Autowired
	private OrderDetailDataMapper orderDetailDataMapper; 
	/**
	 * 
	 * <b>描述：</b>更新详细信息<br>
	 * <b>用法：</b><br>
	 * @param eorderdetail
	 */
	private void updateDetailStatus(EOrderDetail eorderdetail) {
	}

	/**
	 * 
	 * <b>描述：</b>删除详细信息<br>
	 * <b>用法：</b><br>
	 * @param data
	 */
	private void deleteDetail(String data) {
	}

	/**
	 * 
	 * <b>描述：</b>插入详细信息<br>
	 * <b>用法：</b><br>
	 * @param eorderdetail
	 */
	private void insertDetail(EOrderDetail eorderdetail) {
		
	}

}
