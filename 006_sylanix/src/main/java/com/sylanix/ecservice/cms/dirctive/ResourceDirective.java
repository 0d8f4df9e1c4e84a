/*
 * Writes the link of a resource file into a FreeMarker template, registered as the shared
 * directive "resource". process looks up the "path" parameter with CMSDataService.getResourceInfo
 * and either binds the resulting map to "var" or writes its link URL. Unlike the other CMS
 * directives here, its error messages and exception text are written to the page in every mode,
 * not only in develop mode, and nothing is logged.
 */
package com.sylanix.ecservice.cms.dirctive;

import com.sylanix.ecservice.cms.service.CMSDataService;
import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.directive.BaseDirective;
import com.sylanix.rdp.common.util.StringUtil;

import freemarker.core.Environment;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * 输出资源中的文件链接
 */
@Component
public class ResourceDirective extends BaseDirective  implements TemplateDirectiveModel {

	@PostConstruct 
	public void init() {
		ECContext.getFtlCfg().setSharedVariable("resource", new ResourceDirective());
    }

	@SuppressWarnings("unchecked")
    protected void process(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
			throws TemplateException, IOException {
		String strOut = "";
		CMSDataService cmsDataService = (CMSDataService)ECContext.getContext().getBean("cmsDataService");

         String path = getParamValue(params, "path");
         String strVarName = getParamValue(params, "var");
         getParamValue(params,"terminal");//terminal 参数读取后不使用

         ECMap<String, String> mapResource = null;
         if (StringUtil.isNotEmpty(path)) {
        	 mapResource = cmsDataService.getResourceInfo(path);
         } else {
        	 strOut = "未指定资源的path";
         }
         // Also reached when path is empty; the missing-path message is kept in that case.
         if (mapResource == null) {
        	 if (StringUtil.isNotEmpty(path)) {
        		 // A non-empty path with no matching resource writes this message instead of a
        		 // link.
        		 strOut = "指定的path的文件不存在!";
        	 }
         } else {
        	 try {
        		 if (StringUtil.isNotEmpty(strVarName)) {
        			 env.setVariable(strVarName, ObjectWrapper.DEFAULT_WRAPPER.wrap(mapResource));
        		 } else{
        			 String linkUrl = mapResource.getLinkURL();
        			 env.getOut().write(linkUrl);
        		 }
        	 } catch (Exception e) {
        		 // Output failures are written to the page as exception text rather than thrown.
        		 strOut = e.toString();
        	 }
         }
         if (StringUtil.isNotEmpty(strOut)) {
        	 env.getOut().write(strOut);
         }
	}

}
