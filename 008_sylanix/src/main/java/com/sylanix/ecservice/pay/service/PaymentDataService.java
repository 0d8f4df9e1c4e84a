/*
 * Looks up a payment server record by id, checking a cache first. A database hit is cached under
 * two keys, its id and its server number, so later lookups by either value skip DomainMapper.
 */
package com.sylanix.ecservice.pay.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.pay.dao.DomainMapper;
import com.sylanix.ecservice.pay.enity.TPaymentServer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("PaymentDataService")
public class PaymentDataService extends ECBaseBean{

	@Autowired
	private DomainMapper domainMapper;
	
	public TPaymentServer getPaymentServer(String payServerId) throws Exception {
		
		String cacheId = "E_PAY_SEVER_";
		
		TPaymentServer paymentserver = (TPaymentServer)getCache(cacheId + payServerId);
		
		// When neither the cache nor the database has the record, null is returned and nothing is
		// cached, so the next call queries again.
		if(paymentserver == null){
			
			paymentserver = domainMapper.getPayServerById(payServerId);
			
			if(paymentserver != null) {
				
				saveCache(cacheId + paymentserver.getPayServerId(), paymentserver);
				
				saveCache(cacheId + paymentserver.getPayServerNo(), paymentserver);
			}
			
		}
		
		return paymentserver;
	}
}
