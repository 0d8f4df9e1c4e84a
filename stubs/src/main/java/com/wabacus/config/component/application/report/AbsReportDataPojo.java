// Stand-in for the Wabacus framework's report row object, written from its callers in this tree:
// the data set providers only receive a list of it as a parameter (the host passes null).
package com.wabacus.config.component.application.report;

public abstract class AbsReportDataPojo {
}
