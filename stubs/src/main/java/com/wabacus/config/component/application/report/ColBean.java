// Stand-in for the Wabacus framework's report column configuration, written from its callers in this tree:
// the data set providers only receive it as a parameter.
package com.wabacus.config.component.application.report;

public class ColBean {
}
