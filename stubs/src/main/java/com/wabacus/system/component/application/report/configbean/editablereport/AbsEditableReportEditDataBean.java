// Stand-in for the Wabacus framework's editable-report update configuration, written from its callers in this tree:
// the update actions only receive it in their constructor.
package com.wabacus.system.component.application.report.configbean.editablereport;

public abstract class AbsEditableReportEditDataBean {
}
