/*
 * FreeMarker directive, registered as "store", that returns one store's data plus a list of
 * stores. When only an id is given, it loads the store through StoreDataService and attaches an
 * empty valueList. Otherwise it queries Solr through StoreSolrService, copies the matching store
 * (or the first hit) into the result and puts all hits in valueList. The map is exposed as the
 * loop variable and an optional named variable before the body renders.
 */
package com.sylanix.ecservice.store.directive;

import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.directive.BaseDirective;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.ecservice.store.service.StoreDataService;
import com.sylanix.ecservice.store.service.StoreSolrService;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.solr.entity.SolrSearchBean;

import freemarker.core.Environment;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StoreDirective extends BaseDirective implements TemplateDirectiveModel {

	private static final Logger log = LoggerFactory.getLogger(StoreDirective.class);
	@PostConstruct
	public void init()
	{
		ECContext.getFtlCfg().setSharedVariable("store", new StoreDirective());
	}
	
	@Override
	protected void process(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
		/* 获得模板相关上下文  */ 
		TemplateEnvBean templateEnvBean = TemplateEnvBean.getEnvironmentBean(env);
		
		String strVarName = getParam(params, "var");
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		
		String id = getParamValue(params, "id");
		String fq = getParamValue(params, "fq");
		String qstr = getParamValue(params, "qstr");
		// An id alone means a direct lookup; any fq or qstr switches to search even when an id is
		// set.
		if(StringUtil.isNotEmpty(id) && StringUtil.isEmpty(fq) && StringUtil.isEmpty(qstr))
		{
			StoreDataService storeDataService = (StoreDataService)ECContext.getContext().getBean("StoreDataService");
			mapReturn=storeDataService.getStoreInfo(templateEnvBean, id);
			// valueList is present in both branches, so templates can iterate over it without
			// checking.
			mapReturn.put("valueList", new ArrayList<Map<String,String>>());
		}
		else
		{
			SolrSearchBean solrSearchBean = new SolrSearchBean(params);
			StoreSolrService storeSolrService = (StoreSolrService) ECContext.getContext().getBean("StoreSolrService");
			List<Map<String, String>> lisStore = storeSolrService.queryStore(solrSearchBean);
			// A null search result is treated as no hits.
			if(lisStore==null)
			{
				lisStore=new ArrayList<Map<String,String>>();
			}
			// Defaults to the first hit when id is empty or matches nothing.
			int nCurIndex = 0;
			if(StringUtil.isNotEmpty(id))
			{
				for(int i=0;i<lisStore.size();i++)
				{
					Map<String,String> mapStore =lisStore.get(i);
					// The id may match either the store id or the store number; for example, id
					// S01 with hits [STORE_NO=S09, STORE_NO=S01] selects index 1.
					if(id.equals(mapStore.get("STORE_ID")) || id.equals(mapStore.get("STORE_NO")) )
					{
						nCurIndex = i;
						break;
					}
				}
			}
			if(lisStore.size()>0)
			{
				// The selected store's fields are copied to the top level of the result; with no
				// hits, the map gets only valueList.
				mapReturn.putAll(lisStore.get(nCurIndex));
			}
			solrSearchBean.setQueryMap(mapReturn);
			mapReturn.put("valueList", lisStore);
		}
		String strOut = "";
		try 
		{
			if(loopVars.length>0)
			{
				loopVars[0] = ObjectWrapper.DEFAULT_WRAPPER.wrap(mapReturn);
			}
			if(StringUtil.isNotEmpty(strVarName))
			{
				env.setVariable(strVarName, ObjectWrapper.DEFAULT_WRAPPER.wrap(mapReturn));
			}
		} 
		catch (Exception e) 
		{
			// The exception text reaches the page only in development mode; otherwise it is only
			// logged.
			if(ECContext.isDevelop())
			{
				strOut=e.toString();
			}
			log.error(e.getMessage());
		}
		if(body != null) 
		{
			// Renders even after a wrapping error, with whatever variables were already set.
			body.render(env.getOut());
		}
		if(StringUtil.isNotEmpty(strOut))
		{
			env.getOut().write(strOut);
		}
	}

}
