// Stand-in for the Wabacus framework's entry facade, written from its callers in this tree: displayReport shows a
// report page. The stand-in has no report definitions and renders no pages: it returns plain HTML naming the page
// and its parameters.
package com.wabacus;

import java.util.Locale;
import java.util.Map;

public class WabacusFacade {

	@SuppressWarnings("rawtypes")
	public static String displayReport(String pageId, Map params, Locale locale) {
		StringBuilder html = new StringBuilder("<div class=\"wabacus-report\" id=\"").append(escape(pageId)).append("\"><dl>");
		if (params != null) {
			for (Object entry : params.entrySet()) {
				Map.Entry param = (Map.Entry) entry;
				html.append("<dt>").append(escape(String.valueOf(param.getKey()))).append("</dt><dd>")
						.append(escape(String.valueOf(param.getValue()))).append("</dd>");
			}
		}
		return html.append("</dl></div>").toString();
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
