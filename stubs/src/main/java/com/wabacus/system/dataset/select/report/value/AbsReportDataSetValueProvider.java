// Stand-in for the Wabacus framework's report data set provider, written from its subclasses in this tree.
package com.wabacus.system.dataset.select.report.value;

import java.util.List;
import java.util.Map;

import com.wabacus.config.component.application.report.AbsReportDataPojo;
import com.wabacus.config.component.application.report.ColBean;
import com.wabacus.config.component.application.report.ReportBean;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.component.application.report.abstractreport.configbean.AbsListReportRowGroupSubDisplayRowBean;

public abstract class AbsReportDataSetValueProvider {
	private ReportBean reportBean;

	/** The report this provider serves (set by the host before use). */
	public ReportBean getReportBean() {
		return reportBean;
	}

	public void setReportBean(ReportBean reportBean) {
		this.reportBean = reportBean;
	}

	/** Rows startRownum..endRownum of the report (-1, -1: all rows). */
	public abstract List<Map<String, Object>> getDataSet(ReportRequest rrequest, List<AbsReportDataPojo> lstReportData,
			int startRownum, int endRownum);

	public abstract int getRecordcount(ReportRequest rrequest);

	public abstract List<String> getColFilterDataSet(ReportRequest rrequest, ColBean filterColBean,
			boolean isGetSelectedOptions, int maxOptionCount);

	public abstract Map<String, Object> getStatisticDataSet(ReportRequest rrequest,
			AbsListReportRowGroupSubDisplayRowBean rowGroupSubDisplayRowBean, Map<String, String> mRowGroupColumnValues);
}
