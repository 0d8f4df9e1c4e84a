// Stand-in for the maker's platform URL /rdp/solr/refreshIndex.htm?indexType=<index service bean>, written from its
// callers in this tree (the admin's UpdateCache): it brings that search index up to date and answers "OK".
package com.sylanix.rdp.solr.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.solr.service.SolrBaseService;

@Controller
public class SolrIndexController {

	@RequestMapping("/rdp/solr/refreshIndex")
	@ResponseBody
	public String refreshIndex(@RequestParam("indexType") String indexType) {
		return RDPContext.getContext().getBean(indexType, SolrBaseService.class).execute(indexType);
	}
}
