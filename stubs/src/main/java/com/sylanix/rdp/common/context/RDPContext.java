// Stand-in for the maker's platform context holder, written from its callers in this tree:
// it keeps the Spring ApplicationContext that the program starts with (declared first in applicationContext.xml).
package com.sylanix.rdp.common.context;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class RDPContext implements ApplicationContextAware {
	private static ApplicationContext context;

	public static ApplicationContext getContext() {
		return context;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}
}
