// Stand-in for the Wabacus framework's server action plug-in type, written from its implementors in this tree.
package com.wabacus.system.serveraction;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.wabacus.config.component.IComponentConfigBean;
import com.wabacus.system.ReportRequest;

public interface IServerAction {
	/** Called from a report component (the name is spelt this way by the framework). */
	String executeSeverAction(ReportRequest rrequest, IComponentConfigBean ccbean, List<Map<String, String>> lstData,
			Map<String, String> mCustomizedData);

	/** Called from a page with the rows it sends; the returned text goes back to the page. */
	String executeServerAction(HttpServletRequest request, HttpServletResponse response, List<Map<String, String>> lstData);
}
