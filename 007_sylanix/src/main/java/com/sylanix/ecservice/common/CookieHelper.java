/*
 * Reads a named cookie from the request and adds site-wide, HttpOnly cookies to the response; the
 * static methods share no state.
 */
package com.sylanix.ecservice.common;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads and writes the shop's cookies on the whole site's path.
 */
public class CookieHelper {
	public static String getCookieValue(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// name must not be null; the first cookie with an exactly matching name wins, else
				// null.
				if (name.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	public static void setCookie(HttpServletRequest request, HttpServletResponse response, String name, String value, int maxAge) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		// Per the Servlet API, zero deletes the cookie and a negative age keeps it only for the
		// browser session.
		cookie.setMaxAge(maxAge);
		cookie.setHttpOnly(true);
		response.addCookie(cookie);
	}
}
