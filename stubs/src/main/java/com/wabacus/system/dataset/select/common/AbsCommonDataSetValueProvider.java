// Stand-in for the Wabacus framework's input box data provider, written from its subclasses in this tree.
package com.wabacus.system.dataset.select.common;

import java.util.List;
import java.util.Map;

import com.wabacus.system.ReportRequest;

public abstract class AbsCommonDataSetValueProvider {
	/** Options of a select box, each a map with "label" and "value"; mParentInputboxValues: the values it depends on. */
	public abstract List<Map<String, String>> getLstSelectBoxOptions(ReportRequest rrequest,
			Map<String, String> mParentInputboxValues);

	public abstract Map<String, String> getAutoCompleteColumnsData(ReportRequest rrequest, Map<String, String> mParams);

	public abstract List<Map<String, String>> getLstTypePromptOptions(ReportRequest rrequest, String txtValue);

	public abstract List<Map<String, String>> getDynamicColGroupDataSet(ReportRequest rrequest);
}
