package com.sylanix.ecservice.common;

import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * A URI ending in "/" is redirected to its index.htm without running the chain. Every other
 * request gets a session cookie and continues.
 */
public   class ECSessionFilter   extends  OncePerRequestFilter{
 	@Override 
 	protected   void  doFilterInternal (HttpServletRequest request, HttpServletResponse response, FilterChain  filterChain)   throws  ServletException , IOException  {
 		try {
	 		String uri = request.getRequestURI();
	 		// For example, "/shop/" redirects to the full request URL plus "index.htm".
	 		if(uri.endsWith("/")){
	 			response.sendRedirect(request.getRequestURL() + "index.htm");
	 		}else{
		 		setCookie(request,response);
		 		filterChain.doFilter(request, response);
	 		}
 		} catch(Exception e) {
 			e.printStackTrace();
 			if (e instanceof IOException) throw (IOException) e;
 			if (e instanceof ServletException) throw (ServletException) e;
 			if (e instanceof RuntimeException) throw (RuntimeException) e;
 			throw new ServletException(e);
 		}
    }

	/**
	 * A non-empty __RDPEC_TOKEN parameter wins. The cookie is then neither read nor written, and
	 * CLIENT_TYPE and relogin handling are skipped. A token or cookie that is a customer's id is not
	 * taken as a session: the token is passed over and the cookie replaced by a new one.
	 */
	protected void setCookie(HttpServletRequest request,HttpServletResponse response){
			try{
				String rdpecToken = request.getParameter("__RDPEC_TOKEN");
				if(StringUtil.isNotEmpty(rdpecToken) && !isCustomerId(rdpecToken)){
					request.setAttribute("COOKIE_VALUE", rdpecToken);
					return ;
				}
			}catch(Exception ex){}
		
		String cookieId = "__RDPECCMS_sessionId";
		String cookieValue = CookieHelper.getCookieValue(request,cookieId);
		
		if(StringUtil.isEmpty(cookieValue) || isCustomerId(cookieValue)){
			cookieValue =StringUtil.getUuid32();
			// A max age of -1 makes a browser-session cookie.
			CookieHelper.setCookie(request, response, cookieId, cookieValue, -1);
		}else{
			String alk = request.getParameter("__alk");
			if(StringUtil.isNotEmpty(alk)){
				// A matching __alk keeps the cookie for 14 days (1,209,600 s). A mismatch turns it
				// back into a session cookie. Without __alk the cookie is left as it is.
				if(alk.equals(StringUtil.createValidKey(cookieValue))){
					CookieHelper.setCookie(request, response, cookieId, cookieValue, 14*24*60*60);
				}else{
					CookieHelper.setCookie(request, response, cookieId, cookieValue, -1);
				}
			}
		}
		
		try{
			String clientType = request.getParameter("CLIENT_TYPE");
			if(StringUtil.isNotEmpty(clientType)){
				ECCustomerBean.setClientType(cookieValue, clientType);
			}
		
			String reLogin = request.getParameter("__RDP_RELOGIN");
			if("1".equals(reLogin)){
				ECCustomerBean.clearCache(cookieValue);
			}
		}catch(Exception ex){}
		// Later handlers read the session key from this attribute.
		request.setAttribute("COOKIE_VALUE", cookieValue);
	}

	/** Whether a value that no session links to a customer is itself a customer's id. */
	private boolean isCustomerId(String value){
		if(!value.equals(ECCustomerBean.getCustomerId(value))){
			return false;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CUSTOMER_NO", value);
		params.put("CUSTOMER_NO_TYPE", "ID");
		return RDPUtil.execBaseBizService("customerService", "getCustomerIdByNo", params).get("CUSTOMER_ID") != null;
	}
}
