// Stand-in for the Wabacus framework's report configuration, written from its callers in this tree:
// the admin classes read the report's subtitle, which they use as the name of a table column.
package com.wabacus.config.component.application.report;

import com.wabacus.config.component.IComponentConfigBean;
import com.wabacus.system.ReportRequest;

public class ReportBean implements IComponentConfigBean {
	/** The subtitle of the report; the stand-in has no report definitions, so there is none (null). */
	public String getSubtitle(ReportRequest rrequest) {
		return null;
	}
}
