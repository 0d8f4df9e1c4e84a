package com.sylanix.ecservice.common;

import org.springframework.context.ApplicationContext;

import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.RDPUtil;

import freemarker.template.Configuration;

/**
 * The shop's context: the program's ApplicationContext and the one FreeMarker configuration that
 * the directives register themselves in and the pages are rendered with. Its object wrapper hands
 * Maps to the directives as SimpleHash.
 */
public class ECContext {
	private static Configuration ftlCfg;

	public static ApplicationContext getContext() {
		return RDPContext.getContext();
	}

	public static synchronized Configuration getFtlCfg() {
		if (ftlCfg == null) {
			Configuration cfg = new Configuration(Configuration.VERSION_2_3_0);
			cfg.setDefaultEncoding("UTF-8");
			ftlCfg = cfg;
		}
		return ftlCfg;
	}

	public static boolean isDevelop() {
		return RDPUtil.isDevelop();
	}
}
