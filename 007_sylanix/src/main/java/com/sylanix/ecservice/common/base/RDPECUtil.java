package com.sylanix.ecservice.common.base;

import javax.servlet.http.HttpServletRequest;

/**
 * Request helpers of the shop.
 */
public class RDPECUtil {
	/** The client's address: the first one a proxy forwarded, else the peer's. */
	public static String getClientIP(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (ip != null && ip.length() > 0 && !"unknown".equalsIgnoreCase(ip)) {
			return ip.split(",")[0].trim();
		}
		ip = request.getHeader("X-Real-IP");
		if (ip != null && ip.length() > 0 && !"unknown".equalsIgnoreCase(ip)) {
			return ip;
		}
		return request.getRemoteAddr();
	}
}
