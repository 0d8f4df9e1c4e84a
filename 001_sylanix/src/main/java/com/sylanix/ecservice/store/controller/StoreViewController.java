/*
 * Maps two store page URL patterns, both under a site-number path segment, to the inherited
 * execute call with the "storeViewService" name. The returned HTML is written straight to the
 * response.
 */
package com.sylanix.ecservice.store.controller;

import com.sylanix.ecservice.common.controller.BaseViewController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class StoreViewController extends BaseViewController{
	
	@RequestMapping("{webNo}/StoreView")
	@ResponseBody
	public void goodsView(HttpServletRequest request, HttpServletResponse response, ModelMap model,@PathVariable String webNo) throws Exception {
		// webNo comes from the first path segment; for example, /w01/StoreView gives w01.
		String html = execute(request, response,model,webNo,"storeViewService");
		response.getWriter().write(html);
	}
	
	/**
	 * The ** suffix matches any deeper path under store, such as /w01/store/a/b.
	 */
	@RequestMapping("/{webNo}/store/**")
	@ResponseBody
	public void showGC(HttpServletRequest request, HttpServletResponse response, ModelMap model,@PathVariable String webNo) throws Exception {
		String html = execute(request, response,model,webNo,"storeViewService");
		response.getWriter().write(html);
	}

}
