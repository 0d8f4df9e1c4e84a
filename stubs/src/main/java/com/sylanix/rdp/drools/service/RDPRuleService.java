// Stand-in for the maker's platform rule runner (bean "RDPRuleService"), written from its callers in this tree, on Drools 7.
package com.sylanix.rdp.drools.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kie.api.KieBase;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.KieSession;
import org.kie.internal.io.ResourceFactory;
import org.kie.internal.utils.KieHelper;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Service;

import com.sylanix.rdp.common.exception.RDPRuntimeException;
import com.sylanix.rdp.common.service.RDPBaseBizService;

/**
 * Runs the rule files on the class path (rules/*.drl) over the given facts: "fact" (a list of
 * rule facts) and "customer" (the customer, inserted as a fact when given) go into a new session,
 * all rules fire, the session is disposed. The facts are changed in place; RESULT is "1".
 */
@Service("RDPRuleService")
public class RDPRuleService implements RDPBaseBizService {
	public static final String RULE_FILES = "classpath*:rules/*.drl";

	private KieBase kieBase;

	@Override
	@SuppressWarnings("rawtypes")
	public Map<String, Object> execute(Map<String, Object> params) {
		KieSession kieSession = getKieBase().newKieSession();
		try {
			List lisFact = (List) params.get("fact");
			if (lisFact != null) {
				for (Object fact : lisFact) {
					kieSession.insert(fact);
				}
			}
			if (params.get("customer") != null) {
				kieSession.insert(params.get("customer"));
			}
			kieSession.fireAllRules();
		} finally {
			kieSession.dispose();
		}
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		mapReturn.put("RESULT", "1");
		return mapReturn;
	}

	private synchronized KieBase getKieBase() {
		if (kieBase == null) {
			KieHelper kieHelper = new KieHelper();
			try {
				for (Resource resource : new PathMatchingResourcePatternResolver(getClass().getClassLoader()).getResources(RULE_FILES)) {
					kieHelper.addResource(ResourceFactory.newInputStreamResource(resource.getInputStream(), "UTF-8")
							.setSourcePath("rules/" + resource.getFilename()), ResourceType.DRL);
				}
			} catch (IOException e) {
				throw new RDPRuntimeException("cannot read the rule files", e);
			}
			kieBase = kieHelper.build();
		}
		return kieBase;
	}
}
