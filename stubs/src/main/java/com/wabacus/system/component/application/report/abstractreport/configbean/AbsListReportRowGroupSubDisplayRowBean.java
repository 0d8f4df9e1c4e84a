// Stand-in for the Wabacus framework's row-group statistics row configuration, written from its callers in this tree:
// the data set providers only receive it as a parameter.
package com.wabacus.system.component.application.report.abstractreport.configbean;

public abstract class AbsListReportRowGroupSubDisplayRowBean {
}
