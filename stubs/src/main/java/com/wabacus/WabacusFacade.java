// Stand-in for the Wabacus framework's entry facade, written from its callers in this tree:
// displayReport shows a report as an HTML table. The stand-in has no report definitions; the data set
// provider of page PAGEID is the class named by the setting "wabacus.page.PAGEID".
package com.wabacus;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sylanix.rdp.common.service.RDPUtil;
import com.wabacus.config.component.application.report.ReportBean;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.component.application.report.configbean.editablereport.AbsEditableReportEditDataBean;
import com.wabacus.system.dataset.select.report.value.AbsReportDataSetValueProvider;
import com.wabacus.system.dataset.update.action.AbsUpdateAction;

public class WabacusFacade {

	/** The rows of page pageId's data set as an HTML table; params become the report request's attributes. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String displayReport(String pageId, Map params, Locale locale) {
		String key = "wabacus.page." + pageId;
		String className = RDPUtil.getSysConfig(key);
		if (className == null || className.trim().isEmpty()) {
			return "<!-- report page " + escape(pageId) + " is not set up (setting " + escape(key) + ") -->";
		}
		AbsReportDataSetValueProvider provider = newPlugin(className.trim(), AbsReportDataSetValueProvider.class);
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		if (params != null) {
			for (Map.Entry entry : (Iterable<Map.Entry>) params.entrySet()) {
				Object value = entry.getValue();
				attributes.put(String.valueOf(entry.getKey()), value == null ? null : value.toString());
			}
		}
		ReportRequest rrequest = new ReportRequest(null, attributes);
		ReportBean rbean = new ReportBean(null);
		rrequest.setAttribute("rbean", rbean);
		provider.setReportBean(rbean);
		List<Map<String, Object>> rows;
		try {
			rows = provider.getDataSet(rrequest, null, -1, -1);
		} finally {
			rrequest.releaseConnection();
		}
		StringBuilder html = new StringBuilder("<table class=\"wabacus-report\" id=\"").append(escape(pageId)).append("\">");
		if (rows != null && !rows.isEmpty()) {
			html.append("<tr>");
			for (String column : rows.get(0).keySet()) {
				html.append("<th>").append(escape(column)).append("</th>");
			}
			html.append("</tr>");
			for (Map<String, Object> row : rows) {
				html.append("<tr>");
				for (String column : rows.get(0).keySet()) {
					Object value = row.get(column);
					html.append("<td>").append(escape(value == null ? "" : value.toString())).append("</td>");
				}
				html.append("</tr>");
			}
		}
		return html.append("</table>").toString();
	}

	/**
	 * A new instance of an admin plug-in class, which must be of the given type (checked before the class is
	 * initialised). Update actions get their constructor's edit-data bean. Bad names: IllegalArgumentException.
	 */
	static <T> T newPlugin(String className, Class<T> type) {
		Class<?> cls;
		try {
			cls = Class.forName(className, false, WabacusFacade.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no class " + className);
		}
		if (!type.isAssignableFrom(cls)) {
			throw new IllegalArgumentException(className + " is not a " + type.getSimpleName());
		}
		try {
			if (AbsUpdateAction.class.isAssignableFrom(cls)) {
				return type.cast(cls.getConstructor(AbsEditableReportEditDataBean.class)
						.newInstance(new AbsEditableReportEditDataBean() {
						}));
			}
			return type.cast(cls.getConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create " + className + ": " + e, e);
		}
	}

	static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
