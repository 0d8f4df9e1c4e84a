// Stand-in for the Wabacus framework's editable-report update action, written from its subclasses in this tree:
// updateData runs once per saved row on the request's connection; commitTransaction ends the save.
package com.wabacus.system.dataset.update.action;

import java.sql.SQLException;
import java.util.Map;

import com.wabacus.system.ReportRequest;
import com.wabacus.system.component.application.report.configbean.editablereport.AbsEditableReportEditDataBean;

public abstract class AbsUpdateAction {
	protected final AbsEditableReportEditDataBean ownerUpdateBean;

	public AbsUpdateAction(AbsEditableReportEditDataBean ownerUpdateBean) {
		this.ownerUpdateBean = ownerUpdateBean;
	}

	/** mRowData: the row's column values; mParamValues: the parameters configured for the action. */
	public abstract void updateData(ReportRequest rrequest, Map<String, String> mRowData, Map<String, String> mParamValues)
			throws SQLException;

	/** Commits the request's connection; a subclass that overrides this takes over the commit. */
	public void commitTransaction(ReportRequest rrequest) {
		try {
			rrequest.getConnection().commit();
		} catch (SQLException e) {
			throw new IllegalStateException("commit failed", e);
		}
	}
}
