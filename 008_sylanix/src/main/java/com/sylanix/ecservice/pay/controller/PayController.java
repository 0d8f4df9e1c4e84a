/*
 * Handles the three callback routes for payments and refunds. Each copies the request parameters
 * into a map, tags it with the payServerNo path segment as PAY_SERVER_ID, and hands it to a
 * PaymentBizService method. When that result carries a non-empty ORDER_PAY_ID, the result is
 * passed on to an order service. The two notify routes answer "SUCCESS" or throw, while the return
 * route redirects to a configured page. main replays the URL trimming that payReturn uses to find
 * the web number.
 */
package com.sylanix.ecservice.pay.controller;

import com.sylanix.ecservice.common.controller.BaseViewController;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.ecservice.common.service.BaseDataService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 支付
 */
@Controller
public class PayController extends BaseViewController {

	protected Logger log = Logger.getLogger(PayController.class);
	/**
	 * Used only by payReturn, to read the site settings that choose the redirect target.
	 */
	@Autowired
	private BaseDataService baseDataService;

	/**
	 * Asynchronous payment notification from a platform. It answers "SUCCESS"; a failed payment
	 * check or order update is thrown instead, so the platform sends the notification again.
	 */
	@RequestMapping(value = "/**/{payServerNo}/Pay-Notify")
	public @ResponseBody String payNotify(HttpServletRequest request, HttpServletResponse response, ModelMap model, @PathVariable String payServerNo) throws Exception{
		Map<String,Object> mapRequest = getParameterMap(request);
		log.info("Pay Notify :"+request.getRequestURL()+JSONUtil.map2json(mapRequest));
		mapRequest.put("PAY_SERVER_ID",payServerNo);
		String xmlReturn = null;
		// The raw request body is kept under XML_RETURN for notifications sent as a body rather
		// than as form parameters. Any read failure is swallowed, leaving just the parameter map.
		try{
			xmlReturn = StringUtil.inputStreamToString(request.getInputStream());
			if (xmlReturn!=null){
				mapRequest.put("XML_RETURN",xmlReturn);
			}
		}catch(Exception e){

		}
		// mapReturn is dereferenced right after this call, so the payment service must return a
		// non-null map.
		Map<String,Object> mapReturn = RDPUtil.execBaseBizService("PaymentBizService", "payNotify", mapRequest);

				// The order update runs only when payment processing yields ORDER_PAY_ID. Its
				// failures are thrown, so the platform does not get "SUCCESS" and notifies again.
				try{
					if (StringUtil.isNotEmpty(mapReturn.get("ORDER_PAY_ID"))){
						RDPUtil.execBaseBizService("OrderPayService", "notify", mapReturn,true);	
					}

				}catch(Exception e){
					log.error("Pay Notify failed", e);
					throw e;
				}

		return "SUCCESS";
	}

	@RequestMapping(value = "/**/{payServerNo}/Pay-Return")
	public @ResponseBody String payReturn(HttpServletRequest request, HttpServletResponse response, ModelMap model, @PathVariable String payServerNo) throws Exception{

		Map<String,Object> mapRequest = getParameterMap(request);
		log.info("Pay Return :"+request.getRequestURL()+JSONUtil.map2json(mapRequest));
		String requestURL = request.getRequestURL().toString();
		// Two cuts drop the last two path segments, and the last remaining segment becomes webNo.
		// For ".../sy/wz/web01/Pay-Return.htm", the first cut leaves ".../wz/web01", the second
		// leaves ".../sy/wz", and webNo is "wz", the segment just before payServerNo.
		requestURL = requestURL.substring(0, requestURL.lastIndexOf("/"));
		requestURL = requestURL.substring(0, requestURL.lastIndexOf("/"));
		String webNo = requestURL.substring(requestURL.lastIndexOf("/")+1,requestURL.length());
		mapRequest.put("PAY_SERVER_ID",payServerNo);
		Map<String,Object> mapReturn = RDPUtil.execBaseBizService("PaymentBizService", "payReturn", mapRequest);

		// Unlike the notify routes, a failing order update is ignored here, so the redirect below
		// still runs.
		try{
			if (StringUtil.isNotEmpty(mapReturn.get("ORDER_PAY_ID"))){
				RDPUtil.execBaseBizService("OrderPayService", "notify", mapReturn,true);	
			}

		}catch(Exception e){

		}

		// An absent ORDER_PAY_ID becomes "", so the redirect then ends with "?ORDER_PAY_ID=".
		String ORDER_PAY_ID = mapReturn.get("ORDER_PAY_ID") == null ? "" : mapReturn.get("ORDER_PAY_ID").toString();

		//获取参数
		Map<String, String> mapWeb = baseDataService.getWebInfo(TemplateEnvBean.createTemplateEnvBean(""),webNo);
		String web_payreturnUrl = mapWeb.get("WEB_PAYRETURNURL");
		String payReturnURL = RDPUtil.getSysConfig("ec.pay.returnurl");
		// The site's own WEB_PAYRETURNURL wins when it is non-null and non-empty; otherwise the
		// system setting ec.pay.returnurl is used. mapWeb must be non-null.
		if(web_payreturnUrl != null && !"".equals(web_payreturnUrl) ){
			payReturnURL = web_payreturnUrl;
		}

		request.setAttribute("mapReturn", mapReturn);
		response.sendRedirect(payReturnURL+"?ORDER_PAY_ID="+ORDER_PAY_ID);

		return "SUCCESS";
	}

	@RequestMapping(value = "/**/{payServerNo}/Pay-RefundNotify")
	public @ResponseBody String payRefundNotify(HttpServletRequest request, HttpServletResponse response, ModelMap model, @PathVariable String payServerNo) throws Exception{

		// Unlike payNotify, this route neither logs the request nor reads the raw body, so only
		// form parameters reach refundNotify.
		Map<String,Object> mapRequest = getParameterMap(request);
		mapRequest.put("PAY_SERVER_ID",payServerNo);

		Map<String,Object> mapReturn = RDPUtil.execBaseBizService("PaymentBizService", "refundNotify", mapRequest);
		try{
			// Refund results go to OrderRefundService instead of OrderPayService; its failures are
			// logged and rethrown, so "SUCCESS" is withheld.
			if (StringUtil.isNotEmpty(mapReturn.get("ORDER_PAY_ID"))){
				RDPUtil.execBaseBizService("OrderRefundService", "notify", mapReturn,true);	
			}

		}catch(Exception e){
			log.error("Refund Notify failed", e);
			throw e;
		}

		return "SUCCESS";
	}

	/**
	 * Runs payReturn's trimming on a sample URL and prints "wz".
	 */
	public static void main(String[] args) {
		String payServerNo = "web01";
		String requestURL = "http://shop.example/web01/cms/sy/wz/web01/Pay-Return.htm";
		requestURL = requestURL.substring(0, requestURL.lastIndexOf("/"));
		requestURL = requestURL.substring(0, requestURL.lastIndexOf("/"));
		String webNo = requestURL.substring(requestURL.lastIndexOf("/")+1,requestURL.length());
		System.out.println(webNo);
	}

}
