/*
 * Maps a payment server's platform code and client type to one of the injected IPaymentService
 * beans. PaymentBizService calls it after loading each server record and treats a null result as
 * an unsupported combination.
 */
package com.sylanix.ecservice.pay.service;

import com.sylanix.ecservice.common.entity.ECConstant;
import com.sylanix.ecservice.pay.constants.PaymentConstant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PaymentFactory {
	
	/**
	 * These interface-typed fields carry no qualifier, so when several IPaymentService beans exist
	 * Spring matches each one to a bean by its field name.
	 */
	@Autowired
	IPaymentService aliPaymentServiceImpl;
	
	@Autowired
    IPaymentService aliWapPaymentServiceImpl;
	
	@Autowired
	IPaymentService unionPaymentServiceImpl;
	
	@Autowired
    IPaymentService wechatPaymentServiceImpl;
	
	@Autowired
	IPaymentService allInPaymentServiceImpl;
	
	/**
	 * The qualifier binds this field to the same bean as allInPaymentServiceImpl, so both fields
	 * hold one instance.
	 */
	@Autowired
	@org.springframework.beans.factory.annotation.Qualifier("allInPaymentServiceImpl")
	IPaymentService allInPCPaymentServiceImpl;
	
	@Autowired
	IPaymentService tenPaymentServiceImpl;
	
	@Autowired
	IPaymentService allianzPaymentServiceImpl;
	
	/**
	 * Declared with the concrete class rather than the interface; it can still be returned as an
	 * IPaymentService.
	 */
	@Autowired
	ICBCPaymentServiceImpl icbcPaymentServiceImpl;
	
	/**
	 * Only the ALI and ALLINPAY branches look at clientType; every other platform returns its bean
	 * whatever the client type.
	 */
	public IPaymentService getPaymentService(String platform, String clientType){
		
		if(PaymentConstant.Platform.ALI.value.equals(platform)){
			
			// Web and both app client types share one implementation. Any ALI client type other
			// than these and WAP falls through to the null at the end.
			if(ECConstant.ClientType.WEB.value.equals(clientType) || ECConstant.ClientType.APPIOS.value.equals(clientType) || ECConstant.ClientType.APPARD.value.equals(clientType)){
				
				return aliPaymentServiceImpl;
				
			} else if(ECConstant.ClientType.WAP.value.equals(clientType)){
				
				return aliWapPaymentServiceImpl;
				
			}
			
		} else if(PaymentConstant.Platform.WECHAT.value.equals(platform)){
			
			return wechatPaymentServiceImpl;
			
		} else if(PaymentConstant.Platform.UNION.value.equals(platform)){
			
			return unionPaymentServiceImpl;
			
		} else if(PaymentConstant.Platform.ALLINPAY.value.equals(platform)){
			
			// All three branches return the same bean, because of the qualifier above; WEB, WAP
			// and any other client type get one implementation.
			if(ECConstant.ClientType.WEB.value.equals(clientType)){
				return allInPCPaymentServiceImpl;
			} else if(ECConstant.ClientType.WAP.value.equals(clientType)){
				return allInPaymentServiceImpl;
			} else{
				return allInPaymentServiceImpl;
			}
			
		} else if(PaymentConstant.Platform.TEN.value.equals(platform)){
			
			return tenPaymentServiceImpl;
			
		} else if(PaymentConstant.Platform.ALLIANZ.value.equals(platform)){
			
			return allianzPaymentServiceImpl;
			
		}  else if(PaymentConstant.Platform.ICBC.value.equals(platform)){
            
            return icbcPaymentServiceImpl;
            
        }
		
		// Reached for a null or unknown platform, and for an ALI client type that matches none of
		// its branches.
		return null;
	}

}
