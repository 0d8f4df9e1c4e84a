// Stand-in for the Wabacus framework's component configuration type, written from its callers in this tree:
// the admin server actions only receive it as a parameter.
package com.wabacus.config.component;

public interface IComponentConfigBean {
}
