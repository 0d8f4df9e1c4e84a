// Stand-in for the Wabacus framework's entry facade, written from its callers in this tree: displayReport shows a
// report page. The stand-in has no report definitions and renders no pages: it returns plain HTML naming the page
// and its parameters.
package com.wabacus;

import java.util.Locale;
import java.util.Map;
import com.sylanix.rdp.common.util.StringUtil;

public class WabacusFacade {

	@SuppressWarnings("rawtypes")
	public static String displayReport(String pageId, Map params, Locale locale) {
		StringBuilder html = new StringBuilder("<div class=\"wabacus-report\" id=\"").append(StringUtil.safeToString(StringUtil.htmlEncode(pageId))).append("\"><dl>");
		if (params != null) {
			for (Object entry : params.entrySet()) {
				Map.Entry param = (Map.Entry) entry;
				html.append("<dt>").append(StringUtil.htmlEncode(String.valueOf(param.getKey()))).append("</dt><dd>")
						.append(StringUtil.htmlEncode(String.valueOf(param.getValue()))).append("</dd>");
			}
		}
		return html.append("</dl></div>").toString();
	}
}
