/*
 * Builds the navigation data map that a page template renders, from request-style parameters. It
 * resolves a navigation node either directly or through an article, and drops child nodes marked
 * for login when the caller is not logged in. It then fills the node either with the article's
 * fields or with a page of Solr search results. Navigation and article data come from
 * CMSDataService, and search hits come from ArticleSolrService; the remaining methods pass
 * straight through to CMSDataService.
 */
package com.sylanix.ecservice.cms.service;

import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.solr.entity.SolrSearchBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * CMS Biz Service
 *
 * 功能：网站逻辑类
 *
 */
@Service("cmsBizService")
public class CMSBizService extends ECBaseBean{


	@Autowired
	private CMSDataService cmsDataService;

	@Autowired
	private ArticleSolrService articleSolrService;

	/**
	 * params is changed in place: SOLR_SERVICE_NAME and the final fq are written back into it
	 * before it is handed to SolrSearchBean. A pnum of 0 or one that is missing skips the search.
	 */
	public ECMap getNavData(TemplateEnvBean templateEnvBean, Map<String, String> params) throws Exception {
		Map map = params;
		map.put("SOLR_SERVICE_NAME", "cmsBizService");
		RDPUtil.execBaseBizService("SolrParamService", map);
		String webID = getParam(params, "wid");
		String strNavID = getParam(params, "nid");
		String strArticleID = getParam(params, "cid");
		int pnum = StringUtil.toInt(getParam(params, "pnum"), 0);

		String biztype = getParam(params, "biztype");

		String noPublish = getParam(params, "nopublish");
		String fq = getParam(params, "fq");
		String publishfq = "IS_PUBLISH_b:true";
		if("true".equals(noPublish)){
			publishfq = "";
		}

		// Unless nopublish is "true", the published filter is ANDed onto any caller fq. For
		// example, fq "TYPE_s:news" becomes "TYPE_s:news AND IS_PUBLISH_b:true", and an empty fq
		// becomes just the published filter.
		if(StringUtil.isNotEmpty(publishfq)){
			if(StringUtil.isEmpty(fq)){
				fq = publishfq;
			}else{
				fq = fq + " AND " + publishfq;
			}
		}
		params.put("fq",fq);
		
		if(StringUtil.isEmpty(strNavID) && StringUtil.isEmpty(strArticleID)){
			throw new Exception("必须指定导航或文章！");
		}
		
		Map mapArticle = null;
		
		if(StringUtil.isNotEmpty(strArticleID)){
			mapArticle = cmsDataService.getArticleByID(templateEnvBean, webID, strArticleID);
		}
		
		// With only an article ID, the node is taken from the article's NAV_ID. An article that
		// cannot be loaded ends here with the same exception as having neither ID.
		if(StringUtil.isEmpty(strNavID)){
			if(mapArticle != null){
				strNavID = (String) mapArticle.get("NAV_ID");
			}else{
				throw new Exception("必须指定导航或文章！");
			}
		}
		printSystemTime(getParam(params,"nopublish"),"beginGetNavigateInfo" +strNavID);
		ECMap mapNav = cmsDataService.getNavigateInfo(templateEnvBean, webID, strNavID);
		printSystemTime(getParam(params,"nopublish"),"endGetNavigateInfo" +strNavID);
		if(mapNav == null){
			throw new Exception("必须指定导航" +strNavID + "不存在！");
		}else{
			// The navigation cache keys each node by both NAV_ID and its nos path, so nid may be
			// either. This line normalizes it to the real NAV_ID for the search and the timing
			// labels.
			strNavID = (String) mapNav.get("NAV_ID");
		}

		String loginstatus = getParam(params, "loginstatus");
		if(mapNav.getChildNavList().size() > 0){
			// Walks backwards so that removing index i does not shift the children not yet
			// checked. A child is dropped when its IS_LOGIN is D00002 and loginstatus is not
			// "true".
			for(int i=mapNav.getChildNavList().size()-1;i >= 0;i--){
				ECMap childNav = (ECMap) mapNav.getChildNavList().get(i);
				String isLogin = (String) childNav.get("IS_LOGIN");
				if("D00002".equals(isLogin) && !"true".equals(loginstatus)){
					mapNav.getChildNavList().remove(i);
				}
			}			
		}
		
		// Article fields overwrite same-named navigation fields, and the article's link becomes
		// the page link; no search runs in this case.
		if(mapArticle != null){
			mapNav.putAll(mapArticle);
			mapNav.setLinkURL((String) mapArticle.get("linkURL"));
		}else if(pnum > 0){
			printSystemTime(getParam(params, "nopublish"), "beginSolrSearch"+strNavID);
				SolrSearchBean solrSearchBean = new SolrSearchBean(params);
				solrSearchBean.setParam(mapNav);
			// Settings of the node's NAV_TEMPLATE_ID template are added to the search bean after
			// the node's own fields.
			Map<String, Object> templateParam = new HashMap<>();
			cmsDataService.getTemplate((String) mapNav.get("NAV_TEMPLATE_ID"),templateParam);
			solrSearchBean.setParam(templateParam);
			if (StringUtil.isEmpty(biztype)) {
				// Solr supplies only article IDs here, and the full records come from
				// CMSDataService. IDs that no longer resolve come back null and are skipped, so
				// valueList can be shorter than the hit list.
				List<Map<String, String>> lisArticle = articleSolrService.getArticleByNavID(webID, strNavID, solrSearchBean);
				printSystemTime(getParam(params, "nopublish"), "endSolrSearch"+strNavID);
					solrSearchBean.setQueryMap(mapNav);
				mapNav.getValueList().clear();
				List<String> lisArticleId = new ArrayList<>();
				for(Map<String, String> mapValue : lisArticle){
					lisArticleId.add(mapValue.get("ARTICLE_ID"));
				}
				List<ECMap<String, String>> lisArticleInfo = cmsDataService.getArticleList(templateEnvBean, webID, lisArticleId);
				for(ECMap mapArticleInfo : lisArticleInfo){
					if(mapArticleInfo != null){
						mapNav.addValue(mapArticleInfo);
					}
				}
				printSystemTime(getParam(params, "nopublish"), "endSolrSeachAddData"+strNavID);
			} else {
				// With a biztype, the raw Solr rows are stored under "valueList" as they are,
				// without loading article records.
				List<Map<String, String>> lisArticle = articleSolrService.queryAll(solrSearchBean);
				solrSearchBean.setQueryMap(mapNav);
				mapNav.getValueList().clear();
				mapNav.put("valueList", lisArticle);
			}

				mapNav.removeLinkViewPathLastHref();
		}
		
		return mapNav;		
	}

	public ECMap<String, Object> getNavigateInfo(TemplateEnvBean templateEnvBean, String webId, String navId) {
		return cmsDataService.getNavigateInfo(templateEnvBean, webId, navId);
	}

	public Map<String, String> getWebInfo(TemplateEnvBean templateEnvBean, String webNo) {
		return cmsDataService.getWebInfo(templateEnvBean, webNo);
	}
	public String getTemplateWriter(String templateId,Map<String,Object>params,TemplateEnvBean templateEnvBean){
		return cmsDataService.getTemplateWriter(templateId,params,templateEnvBean).toString();
	}
}
