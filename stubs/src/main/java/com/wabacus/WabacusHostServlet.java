// Stand-in for the Wabacus framework's page entry ShowReport.wx (registered in web.xml), written from the admin
// plug-in classes in this tree. It creates the plug-in class named by the parameter "class" (as the framework does,
// not through Spring) and calls it the way a report page would, chosen by the parameter ACTIONTYPE:
//   invokeServerAction  IServerAction.executeServerAction with the JSON rows of "rows"; answers the returned text
//   dataSet             AbsReportDataSetValueProvider: {"recordcount":n,"rows":[...]}
//   selectBox           AbsCommonDataSetValueProvider.getLstSelectBoxOptions, the request parameters being the values
//                       it depends on: [{"label":..,"value":..},...]
//   update              AbsUpdateAction.updateData for each row of "rows" with the JSON object "params", then
//                       commitTransaction; rolled back on a throw; answers "ok"
//   upload              (multipart) each file is saved into the folder of the setting named by "savepathkey", then
//                       AbsFileUploadInterceptor.beforeDisplayFileUploadPrompt; answers what the interceptor wrote
// The request parameters are the report request's attributes; the host adds "rbean" (the report's ReportBean) and
// NOWTIME. At start it fills in com.wabacus.config.Config. It checks no admin sign-in.
package com.wabacus;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.wabacus.config.Config;
import com.wabacus.config.component.application.report.ReportBean;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.assistant.FilePathAssistant;
import com.wabacus.system.assistant.WabacusAssistant;
import com.wabacus.system.component.application.report.configbean.editablereport.AbsEditableReportEditDataBean;
import com.wabacus.system.dataset.select.common.AbsCommonDataSetValueProvider;
import com.wabacus.system.dataset.select.report.value.AbsReportDataSetValueProvider;
import com.wabacus.system.dataset.update.action.AbsUpdateAction;
import com.wabacus.system.intercept.AbsFileUploadInterceptor;
import com.wabacus.system.serveraction.IServerAction;

public class WabacusHostServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final ObjectMapper JSON = new ObjectMapper();

	@Override
	public void init() {
		String contextPath = getServletContext().getContextPath();
		Config.webroot = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;
		Config.webroot_abspath = getServletContext().getRealPath("/");
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String actionType = request.getParameter("ACTIONTYPE");
		ReportRequest rrequest = new ReportRequest(request);
		ReportBean rbean = new ReportBean();
		rrequest.setAttribute("rbean", rbean);
		rrequest.setAttribute("NOWTIME", StringUtil.getNowTime());
		Object answer;
		try {
			if ("invokeServerAction".equals(actionType)) {
				answer = newPlugin(request.getParameter("class"), IServerAction.class).executeServerAction(request, response,
						rows(request.getParameter("rows")));
			} else if ("dataSet".equals(actionType)) {
				AbsReportDataSetValueProvider provider = newPlugin(request.getParameter("class"), AbsReportDataSetValueProvider.class);
				provider.setReportBean(rbean);
				Map<String, Object> result = new LinkedHashMap<String, Object>();
				result.put("recordcount", provider.getRecordcount(rrequest));
				result.put("rows", provider.getDataSet(rrequest, null, -1, -1));
				answer = result;
			} else if ("selectBox".equals(actionType)) {
				answer = newPlugin(request.getParameter("class"), AbsCommonDataSetValueProvider.class).getLstSelectBoxOptions(rrequest,
						values(request));
			} else if ("update".equals(actionType)) {
				AbsUpdateAction action = newPlugin(request.getParameter("class"), AbsUpdateAction.class);
				Map<String, String> params = toStrings(JSON.readValue(StringUtil.isEmpty(request.getParameter("params")) ? "{}"
						: request.getParameter("params"), new TypeReference<Map<String, Object>>() {
						}));
				for (Map<String, String> row : rows(request.getParameter("rows"))) {
					action.updateData(rrequest, row, params);
				}
				action.commitTransaction(rrequest);
				answer = "ok";
			} else if ("upload".equals(actionType) && ServletFileUpload.isMultipartContent(request)) {
				answer = upload(request);
			} else {
				throw new IllegalArgumentException("unknown ACTIONTYPE " + actionType);
			}
		} catch (IllegalArgumentException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		} catch (Exception e) {
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
			return;
		} finally {
			// rolls back what was not committed (an update that threw)
			rrequest.releaseConnection();
		}
		if (answer instanceof String) {
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().write((String) answer);
		} else {
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(JSON.writeValueAsString(answer));
		}
	}

	/** Saves the uploaded files, then lets the interceptor handle them; the answer is what it wrote. */
	private static String upload(HttpServletRequest request) throws Exception {
		Map<String, String> values = values(request);
		List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
		for (FileItem item : items) {
			if (item.isFormField()) {
				values.put(item.getFieldName(), item.getString("UTF-8"));
			}
		}
		AbsFileUploadInterceptor interceptor = newPlugin(values.get("class"), AbsFileUploadInterceptor.class);
		String key = values.get("savepathkey");
		String folder = StringUtil.isEmpty(key) ? null : RDPUtil.getSysConfig(key);
		if (StringUtil.isEmpty(folder)) {
			throw new IllegalArgumentException("no folder set up under the setting " + key);
		}
		String saveDir = WabacusAssistant.getInstance().parseConfigPathToRealPath(folder, Config.webroot_abspath);
		FilePathAssistant.getInstance().checkAndCreateDirIfNotExist(saveDir);
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		String failedMessage = null;
		try {
			for (FileItem item : items) {
				String name = item.isFormField() || item.getName() == null ? "" : new File(item.getName()).getName();
				if (name.isEmpty() || !interceptor.beforeFileUpload(request, item, values, out)) {
					continue;
				}
				try {
					item.write(new File(saveDir, name));
					values.put("FILENAME", name);
				} catch (Exception e) {
					failedMessage = "cannot save " + name + ": " + e.getMessage();
				}
			}
			interceptor.beforeDisplayFileUploadPrompt(request, items, values, failedMessage, out);
		} finally {
			for (FileItem item : items) {
				item.delete();
			}
		}
		out.flush();
		return text.toString();
	}

	/**
	 * A new instance of an admin plug-in class, which must be of the given type (checked before the class is
	 * initialised). Update actions get their constructor's edit-data bean. Bad names: IllegalArgumentException.
	 */
	private static <T> T newPlugin(String className, Class<T> type) {
		Class<?> cls;
		try {
			cls = Class.forName(String.valueOf(className), false, WabacusHostServlet.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no class " + className);
		}
		if (!type.isAssignableFrom(cls)) {
			throw new IllegalArgumentException(className + " is not a " + type.getSimpleName());
		}
		try {
			if (AbsUpdateAction.class.isAssignableFrom(cls)) {
				return type.cast(cls.getConstructor(AbsEditableReportEditDataBean.class).newInstance(
						new AbsEditableReportEditDataBean() {
						}));
			}
			return type.cast(cls.getConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create " + className + ": " + e, e);
		}
	}

	private static Map<String, String> values(HttpServletRequest request) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			values.put(entry.getKey(), entry.getValue().length > 0 ? entry.getValue()[0] : null);
		}
		return values;
	}

	/** The JSON array of row objects, each value as text. */
	private static List<Map<String, String>> rows(String json) throws IOException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		if (StringUtil.isNotEmpty(json)) {
			for (Map<String, Object> row : JSON.readValue(json, new TypeReference<List<Map<String, Object>>>() {
			})) {
				rows.add(toStrings(row));
			}
		}
		return rows;
	}

	private static Map<String, String> toStrings(Map<String, Object> map) throws IOException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object value = entry.getValue();
			values.put(entry.getKey(), value == null || value instanceof String ? (String) value : JSON.writeValueAsString(value));
		}
		return values;
	}
}
