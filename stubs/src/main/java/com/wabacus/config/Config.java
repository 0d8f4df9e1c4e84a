// Stand-in for the Wabacus framework's global settings, written from its callers in this tree:
// the web application's context root name and its folder on disk, filled in when the host starts
// (see com.wabacus.WabacusHostServlet).
package com.wabacus.config;

public class Config {
	/** The context path without its leading "/" ("" for the root context). */
	public static String webroot = "";

	/** The web application's folder on disk, or null when it is not known. */
	public static String webroot_abspath;
}
