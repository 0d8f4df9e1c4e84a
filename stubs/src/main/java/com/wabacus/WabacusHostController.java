// Stand-in for the Wabacus framework's page entry, written from the admin plug-in classes in this tree:
// it calls an admin class the way a Wabacus page would, and fills in com.wabacus.config.Config at start.
//   /wabacus/serveraction.htm?class=C&rows=[{..},..]          IServerAction.executeServerAction
//   /wabacus/update.htm?class=C&row={..}&params={..}[&subtitle=S]   AbsUpdateAction.updateData, then commitTransaction
//   /wabacus/dataset.htm?class=C[&startRownum=&endRownum=][&subtitle=S]   AbsReportDataSetValueProvider
//   /wabacus/selectbox.htm?class=C&(parent values as parameters)      AbsCommonDataSetValueProvider.getLstSelectBoxOptions
//   /wabacus/upload.htm?class=C[&savepathkey=K]   AbsFileUploadInterceptor: without files the form hooks, with files
//        (multipart) the upload hooks; files go to the folder of setting K (default rdp.file.path).
// All other request parameters are the report request's attributes. The answer is a JSON object.
package com.wabacus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.springframework.stereotype.Controller;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylanix.rdp.common.service.RDPUtil;
import com.wabacus.config.Config;
import com.wabacus.config.component.application.report.ReportBean;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.assistant.FilePathAssistant;
import com.wabacus.system.assistant.WabacusAssistant;
import com.wabacus.system.dataset.select.common.AbsCommonDataSetValueProvider;
import com.wabacus.system.dataset.select.report.value.AbsReportDataSetValueProvider;
import com.wabacus.system.dataset.update.action.AbsUpdateAction;
import com.wabacus.system.intercept.AbsFileUploadInterceptor;
import com.wabacus.system.serveraction.IServerAction;

@Controller
public class WabacusHostController implements ServletContextAware {
	private static final ObjectMapper JSON = new ObjectMapper();
	/** A subtitle is used by the admin classes as a column name, so only a plain name is taken. */
	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]+");

	@Override
	public void setServletContext(ServletContext servletContext) {
		String contextPath = servletContext.getContextPath();
		Config.webroot = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;
		Config.webroot_abspath = servletContext.getRealPath("/");
	}

	@RequestMapping("/wabacus/{action}")
	@ResponseBody
	public Map<String, Object> call(@PathVariable("action") String action, @RequestParam("class") String className,
			HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		// Without suffix pattern matching the ".htm" arrives as part of the path variable.
		Class<?> type = pluginType(action.endsWith(".htm") ? action.substring(0, action.length() - 4) : action);
		if (type == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			result.put("error", "unknown action " + action);
			return result;
		}
		Object plugin;
		try {
			plugin = WabacusFacade.newPlugin(className, type);
		} catch (IllegalArgumentException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			result.put("error", e.getMessage());
			return result;
		}
		ReportRequest rrequest = new ReportRequest(request, null);
		String subtitle = request.getParameter("subtitle");
		ReportBean rbean = new ReportBean(subtitle != null && NAME.matcher(subtitle).matches() ? subtitle : null);
		rrequest.setAttribute("rbean", rbean);
		try {
			if (type == IServerAction.class) {
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				String json = request.getParameter("rows");
				if (json != null && !json.trim().isEmpty()) {
					for (Map<String, Object> row : JSON.readValue(json, new TypeReference<List<Map<String, Object>>>() {
					})) {
						rows.add(toStrings(row));
					}
				}
				result.put("result", ((IServerAction) plugin).executeServerAction(request, response, rows));
			} else if (type == AbsUpdateAction.class) {
				update((AbsUpdateAction) plugin, rrequest, request);
				result.put("result", "ok");
			} else if (type == AbsReportDataSetValueProvider.class) {
				AbsReportDataSetValueProvider provider = (AbsReportDataSetValueProvider) plugin;
				provider.setReportBean(rbean);
				result.put("recordcount", provider.getRecordcount(rrequest));
				result.put("rows", provider.getDataSet(rrequest, null, toInt(request.getParameter("startRownum")),
						toInt(request.getParameter("endRownum"))));
			} else if (type == AbsCommonDataSetValueProvider.class) {
				result.put("options", ((AbsCommonDataSetValueProvider) plugin).getLstSelectBoxOptions(rrequest, parameters(request)));
			} else {
				upload((AbsFileUploadInterceptor) plugin, request, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			result.put("error", e.toString());
		} finally {
			rrequest.releaseConnection();
		}
		return result;
	}

	private static Class<?> pluginType(String action) {
		switch (action) {
		case "serveraction":
			return IServerAction.class;
		case "update":
			return AbsUpdateAction.class;
		case "dataset":
			return AbsReportDataSetValueProvider.class;
		case "selectbox":
			return AbsCommonDataSetValueProvider.class;
		case "upload":
			return AbsFileUploadInterceptor.class;
		default:
			return null;
		}
	}

	/** One saved row on the request's connection: updateData, then commitTransaction; rolled back on failure. */
	private static void update(AbsUpdateAction action, ReportRequest rrequest, HttpServletRequest request) throws Exception {
		Map<String, String> row = toMap(request.getParameter("row"));
		Map<String, String> params = toMap(request.getParameter("params"));
		if (rrequest.getAttribute("NOWTIME") == null) {
			rrequest.setAttribute("NOWTIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		}
		rrequest.getConnection();
		try {
			action.updateData(rrequest, row, params);
			action.commitTransaction(rrequest);
		} catch (Exception e) {
			rrequest.getConnection().rollback();
			throw e;
		}
	}

	private static void upload(AbsFileUploadInterceptor interceptor, HttpServletRequest request, Map<String, Object> result)
			throws Exception {
		Map<String, String> values = parameters(request);
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		if (!(request instanceof MultipartHttpServletRequest)) {
			result.put("display", interceptor.beforeDisplayFileUploadInterface(request, values, out));
		} else {
			String key = request.getParameter("savepathkey");
			String configured = RDPUtil.getSysConfig(key == null || key.isEmpty() ? "rdp.file.path" : key);
			if (configured == null || configured.trim().isEmpty()) {
				throw new IllegalStateException("no save folder set up under " + key);
			}
			String saveDir = WabacusAssistant.getInstance().parseConfigPathToRealPath(configured, Config.webroot_abspath);
			FilePathAssistant.getInstance().checkAndCreateDirIfNotExist(saveDir);
			values.put("SAVEPATH", saveDir);
			DiskFileItemFactory factory = new DiskFileItemFactory();
			List<FileItem> items = new ArrayList<FileItem>();
			List<String> saved = new ArrayList<String>();
			String failedMessage = null;
			for (List<MultipartFile> files : ((MultipartHttpServletRequest) request).getMultiFileMap().values()) {
				for (MultipartFile file : files) {
					String name = baseName(file.getOriginalFilename());
					if (name.isEmpty()) {
						continue;
					}
					FileItem item = factory.createItem(file.getName(), file.getContentType(), false, name);
					try (InputStream in = file.getInputStream(); OutputStream os = item.getOutputStream()) {
						StreamUtils.copy(in, os);
					}
					items.add(item);
					values.put("FILENAME", name);
					if (!interceptor.beforeFileUpload(request, item, values, out)) {
						continue;
					}
					try {
						item.write(new File(saveDir, name));
						saved.add(name);
					} catch (Exception e) {
						failedMessage = "cannot save " + name + ": " + e.getMessage();
					}
				}
			}
			values.put("FILENAME", String.join(",", saved));
			try {
				result.put("prompt", interceptor.beforeDisplayFileUploadPrompt(request, items, values, failedMessage, out));
			} finally {
				for (FileItem item : items) {
					item.delete();
				}
			}
			result.put("saved", saved);
			result.put("failedMessage", failedMessage);
		}
		out.flush();
		result.put("output", text.toString());
	}

	/** The file name without any folder part; "" for names that are not a plain file name. */
	private static String baseName(String name) {
		if (name == null) {
			return "";
		}
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
		return base.equals(".") || base.equals("..") ? "" : base;
	}

	private static Map<String, String> parameters(HttpServletRequest request) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			values.put(entry.getKey(), entry.getValue().length > 0 ? entry.getValue()[0] : null);
		}
		return values;
	}

	private static Map<String, String> toMap(String json) throws IOException {
		if (json == null || json.trim().isEmpty()) {
			return new LinkedHashMap<String, String>();
		}
		return toStrings(JSON.readValue(json, new TypeReference<Map<String, Object>>() {
		}));
	}

	private static Map<String, String> toStrings(Map<String, Object> map) throws IOException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object value = entry.getValue();
			values.put(entry.getKey(), value == null || value instanceof String ? (String) value : JSON.writeValueAsString(value));
		}
		return values;
	}

	private static int toInt(String text) {
		try {
			return text == null ? -1 : Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
