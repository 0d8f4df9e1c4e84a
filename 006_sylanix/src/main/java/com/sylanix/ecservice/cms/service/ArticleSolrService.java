/*
 * Builds Solr documents for CMS articles and queries them back. getArticleData turns
 * CMSDataService rows into SolrBaseBean objects with title, plain-text content, categories,
 * keywords, link URL and a delete flag. getUpdateData and getUpdateDataByID only choose whether
 * rows are selected by update time or by article id. The two query methods fill in defaults on the
 * given SolrSearchBean and return a cached list when getSolrCache has one. Otherwise they query
 * Solr, map each document to a plain string map and store the list with saveSolrCache.
 */
package com.sylanix.ecservice.cms.service;

import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.ecservice.common.service.ECBaseSolrService;
import com.sylanix.rdp.common.service.RDPBaseService;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.solr.entity.SolrBaseBean;
import com.sylanix.rdp.solr.entity.SolrSearchBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("articleSolrService")
public class ArticleSolrService extends ECBaseSolrService implements RDPBaseService{
	@Autowired
	private CMSDataService cmsDataService;

	@PostConstruct
	public void initIndex() {
		// biztype is assigned before updateIndex is called, and it is also the value
		// getArticleByNavID sets as the search business type.
		this.biztype="ARTICLE";
		updateIndex();
	}
	
	/**
	 * 设置文章BEAN放到solr中去
	 */
	protected List<SolrBaseBean> getUpdateData(String updateTime) {
		Map<String, String> param=new HashMap<String, String>();
		param.put("UPDATE_TIME", updateTime);
		return getArticleData(param);
	}
	protected List<SolrBaseBean> getUpdateDataByID(String id) {
		Map<String, String> param=new HashMap<String, String>();
		param.put("ARTICLE_ID", id);
		return getArticleData(param);
	}
	/**
	 * Takes the filter map built by the two callers above and returns one bean per article row; an
	 * empty row list gives an empty list and leaves the data update time alone.
	 */
	private List<SolrBaseBean> getArticleData(Map<String, String> param) {
		List<SolrBaseBean> list = new ArrayList<SolrBaseBean>();
		List<Map<String, String>> lisArticle = cmsDataService.getArticleSolrList(param);

		// Holds navigation info per NAV_ID, so articles that share a category look it up once per
		// call. A null lookup is not remembered and is repeated for the next article with that
		// NAV_ID.
		Map<String, ECMap> mapALLNav=new HashMap<String, ECMap>();

		if(lisArticle.size()>0){//有修改的文章，修订一下缓存中的时间
			cmsDataService.setDataUpdateTime();
		}
		// This template environment is used only for the navigation lookups and is flushed once
		// all rows are processed.
		TemplateEnvBean templateEnvBean=TemplateEnvBean.createTemplateEnvBean("");

		for (Map<String, String> mapArticle : lisArticle) {
			SolrBaseBean solrBaseBean = new SolrBaseBean();
			solrBaseBean.setId(mapArticle.get("ARTICLE_ID"));
			solrBaseBean.setTitle(mapArticle.get("ARTICLE_TITLE"));
			solrBaseBean.setCategory(mapArticle.get("NAV_ID"));
			solrBaseBean.setKeywords(mapArticle.get("ARTICLE_KEYWORDS"));
			solrBaseBean.setDescription(mapArticle.get("ARTICLE_DESC"));
			solrBaseBean.setContent(StringUtil.getTextFromHtml(mapArticle.get("ARTICLE_CONTENT")));
			solrBaseBean.setUpdatetime(mapArticle.get("UPDATE_TIME"));
			solrBaseBean.setSubject(mapArticle.get("NAV_NAME"));
			solrBaseBean.setField("ARTICLE_NUM_s",  mapArticle.get("ARTICLE_NUM"));
			solrBaseBean.setField("ARTICLE_KEYWORDS_s",  mapArticle.get("ARTICLE_KEYWORDS"));
			solrBaseBean.setField("NAV_IDS_s",  mapArticle.get("NAV_IDS"));
			solrBaseBean.setField("LABEL_ID_s",  mapArticle.get("LABEL_IDS"));
			solrBaseBean.setFields("LABEL_ID_ss",  mapArticle.get("LABEL_IDS"));
			solrBaseBean.setField("SORT_ORDER_i",  mapArticle.get("SORT_ORDER"));
			solrBaseBean.setField("ADD_TIME_s",  mapArticle.get("ADD_TIME"));
			solrBaseBean.setField("ARTICLE_TYPE_s",  mapArticle.get("ARTICLE_TYPE"));
			solrBaseBean.setFields("ARTICLE_TYPE_ss",  mapArticle.get("ARTICLE_TYPE"));
			solrBaseBean.setField("IS_IMAGE_s",  mapArticle.get("IS_IMAGE"));
			solrBaseBean.setField("PARENT_ID_s",  mapArticle.get("PARENT_ID"));
			solrBaseBean.setField("WEB_ID_s",  mapArticle.get("WEB_ID"));
			// IS_PUBLISH_b is true only for this one status code and false for every other value.
			if(mapArticle.get("IS_PUBLISH").equals("D00502")){
				solrBaseBean.setField("IS_PUBLISH_b",  true);
			}else{
				solrBaseBean.setField("IS_PUBLISH_b",  false);
			}
			//组装分类和Category
			String webID=mapArticle.get("WEB_ID");
			String navID=mapArticle.get("NAV_ID");
			solrBaseBean.removeFields("categorys");//清空之前所有
			if(StringUtil.isNotEmpty(navID)){
				ECMap mapNav=mapALLNav.get(navID);
				if(mapNav==null){
					mapNav=cmsDataService.getNavigateInfo(templateEnvBean, webID, navID);
					mapALLNav.put(navID, mapNav);
				}
				// Without navigation info the article gets neither categorys nor a URL.
				if(mapNav!=null){
					String navIDS=mapArticle.get("NAV_IDS");
					List<String> lisNavs=StringUtil.split(navIDS);//获取文章所属的所有分类
					lisNavs.remove(navID);
					// The article's own NAV_ID is moved to the front. With NAV_ID 3 and NAV_IDS
					// split into [7, 3, 9], categorys becomes 3, 7, 9; a NAV_ID missing from
					// NAV_IDS is simply prepended.
					lisNavs.add(0, navID);//主分类放到最前面
					for(String strNav:lisNavs){//注意第一个就是隶属分类
						solrBaseBean.addField("categorys", strNav);
					}
					String strLinkURL=mapArticle.get("LINK_URL");
					// An explicit LINK_URL wins; otherwise the URL is built from the navigation
					// entry, its nos value and the article number.
					if(StringUtil.isEmpty(strLinkURL)){
						strLinkURL=cmsDataService.getLinkURL(mapNav, "cms", mapNav.getNos(), mapArticle.get("ARTICLE_NUM"));
					}
					solrBaseBean.setUrl(strLinkURL);
				}
			}
			//拆分关键字
			String keywords=mapArticle.get("ARTICLE_KEYWORDS");
			solrBaseBean.removeFields("ARTICLE_KEYWORDS_ss");//清空之前所有
			if(StringUtil.isNotEmpty(keywords)){
				List<String> lisKeyword=StringUtil.split(keywords);
				for(String keyword:lisKeyword){
					solrBaseBean.addField("ARTICLE_KEYWORDS_ss", keyword);
				}
			}
			String isDelete=mapArticle.get("IS_DELETE");
			solrBaseBean.setDeleteflag("0");
			// Only the exact value 1 marks the document deleted; null or any other value keeps
			// flag 0.
			if("1".equals(isDelete)){
				solrBaseBean.setDeleteflag("1");
			}
			list.add(solrBaseBean);
		}
		templateEnvBean.flush();
		templateEnvBean=null;
		return list;
	}

	/**
	 * 根据nav取出最新的几条显示
	 * 
	 * @param webID
	 * @param navID
	 * @param solrSearchBean
	 * @return
	 */
	public List<Map<String, String>> getArticleByNavID(String webID, String navID, SolrSearchBean solrSearchBean) {
		String fq = solrSearchBean.getFq();
		String fl = solrSearchBean.getFl();
		String sort = solrSearchBean.getSort();
		// The site and category filters are always applied, and any fq from the caller is ANDed
		// after them, e.g. WEB_ID_s:w1 AND categorys:n5 AND IS_PUBLISH_b:true.
		if (StringUtil.isNotEmpty(fq)) {
			fq = new StringBuilder("WEB_ID_s:").append(webID).append(" AND categorys:").append(navID).append(" AND ").append(fq).toString();
		} else {
			fq = new StringBuilder("WEB_ID_s:").append(webID).append(" AND categorys:").append(navID).toString();
		}
		solrSearchBean.setFq(fq);
		// An empty sort means SORT_ORDER_i descending. A given sort is kept only if it contains
		// sc, as in asc or desc, so a bare "title" is cleared.
		if (StringUtil.isEmpty(sort)) {// 默认按最新的
			sort = "SORT_ORDER_i desc";
		} else {
			if (sort.indexOf("sc") < 0) {
				sort = "";// 默认使用相关性排序
			}
		}
		solrSearchBean.setSort(sort);
		if (StringUtil.isEmpty(fl)) {
			fl = "id,title";// 取得是文章ID和文章的标题
			solrSearchBean.setFl(fl);
		}
		solrSearchBean.setBizType(biztype);
		// All edits to solrSearchBean happen before this lookup, so getSolrCache and saveSolrCache
		// see the same filter, sort, field list and business type.
		List<Map<String, String>> lisArticle = getSolrCache(solrSearchBean);
		if (lisArticle != null) {
			return lisArticle;
		}
		lisArticle = new ArrayList<Map<String, String>>();
		SolrDocumentList solrDocumentList = query(solrSearchBean);
		// Only id and title are read from each document, whatever fields fl requested.
		for (SolrDocument solrDocument : solrDocumentList) {
			Map<String, String> mapArticle = new HashMap<String, String>();
			mapArticle.put("ARTICLE_ID", getResultValue(solrDocument, "id"));
			mapArticle.put("ARTICLE_TITLE", getResultValue(solrDocument, "title"));
			lisArticle.add(mapArticle);
		}
		saveSolrCache(solrSearchBean, lisArticle);
		return lisArticle;
	}

	
	/**
	 * 查询
	 * @param solrSearchBean 查询条件，sort 必须是有排序的字段，即字段名称 加sc，例如：SORT_ORDER_isc desc,ADD_TIME_d desc
	 * @return
	 */
	public List<Map<String, String>> queryAll(SolrSearchBean solrSearchBean) {
		String theBizType = (String) solrSearchBean.getObject("biztype");// 如果有传入biztype,用传入的biztype
		// A missing biztype searches across all business types through the * value.
		if (StringUtil.isEmpty(theBizType)) {
			theBizType = "*";
		}

		String fl = solrSearchBean.getFl();
		if (StringUtil.isEmpty(fl)) {
			fl = "id,title,content,updatetime,url,subject";// 默认取得返回fl的字段
			solrSearchBean.setFl(fl);
		}
		solrSearchBean.setBizType(theBizType);//设置业务类型
		solrSearchBean.toString();
		List<Map<String, String>> listSolr = getSolrCache(solrSearchBean);
		if (listSolr != null) {
			return listSolr;
		}
		listSolr = new ArrayList<Map<String, String>>();
		// Highlighting is requested only on a cache miss, right before the query; highlightMap is
		// read from the bean after the query returns.
		solrSearchBean.setNeedLight(true);
		SolrDocumentList solrDocumentList = query(solrSearchBean);

		Map<String, Map<String, List<String>>> highlightMap = (Map<String, Map<String, List<String>>>) solrSearchBean.getObject("highlightMap");
		for (SolrDocument solrDocument : solrDocumentList) {
			Map<String, String> mapValue = new HashMap<String, String>();

			String id = getResultValue(solrDocument, "id");
			String subject = getResultValue(solrDocument, "subject");
			String title = getResultValue(solrDocument, "title");
			String content = getResultValue(solrDocument, "content");
			String updateTime = getResultValue(solrDocument, "updatetime");
			String linkURL = getResultValue(solrDocument, "url");

			if (highlightMap != null) {
				// When highlighting is present, the title becomes the join of all title fragments,
				// or an empty string if there are none.
				List<String> titleList = highlightMap.get(id).get("title");
				title = "";
				if (titleList != null) {
					for (String theTitle : titleList) {
						title = new StringBuilder(title).append(theTitle).toString();
					}
				}
				// Content becomes the first subject, description and content fragments joined in
				// that order, e.g. "News" + "Short desc" gives "NewsShort desc". If none exist,
				// the stored content is kept.
				String strContent = "";
				List<String> subjectList = highlightMap.get(id).get("subject");
				if (subjectList != null && subjectList.size() > 0) {
					strContent = new StringBuilder(strContent).append(subjectList.get(0)).toString();
				}
				List<String> descriptionList = highlightMap.get(id).get("description");
				if (descriptionList != null && descriptionList.size() > 0) {
					strContent = new StringBuilder(strContent).append(descriptionList.get(0)).toString();
				}
				List<String> contentList = highlightMap.get(id).get("content");
				if (contentList != null && contentList.size() > 0) {
					strContent = new StringBuilder(strContent).append(contentList.get(0)).toString();
				}
				if (strContent.length() > 0) {
					content = strContent;
				}
			}

			// These keys differ from those of getArticleByNavID: results use SOLR_-prefixed names
			// plus linkURL.
			mapValue.put("SOLR_ID", id);
			mapValue.put("SOLR_SUBJECT", subject);
			mapValue.put("SOLR_TITLE", title);
			mapValue.put("SOLR_CONTENT", content);
			mapValue.put("SOLR_UPDATETIME", updateTime);
			mapValue.put("linkURL", linkURL);
			listSolr.add(mapValue);
		}
		saveSolrCache(solrSearchBean, listSolr);
		return listSolr;
	}

	
}
