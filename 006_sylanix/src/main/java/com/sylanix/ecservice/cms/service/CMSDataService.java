/*
 * Loads navigation trees, articles and advertising positions through CMSDataMapper and keeps them
 * in the cache. Per site, every navigation node is stored in one map under both its NAV_ID and its
 * nos path. Articles and ad positions are saved one entry per key, each under both an ID key and a
 * number key. Each lookup first asks the TemplateEnvBean's env cache and, on a miss, builds from
 * the database and saves with saveCache. Article loading depends on the navigation map, because an
 * article's link and view path come from its node.
 */
package com.sylanix.ecservice.cms.service;

import com.sylanix.ecservice.cms.dao.CMSDataMapper;
import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.ecservice.common.service.BaseDataService;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * CMS数据服务
 *
 * 功能：读取并缓存导航、文章、广告位数据
 *
 */
@Service("cmsDataService")
public class CMSDataService extends BaseDataService {

	@Autowired
	private CMSDataMapper cmsDataMapper;

	@PostConstruct
	public void initTemplate(){
		// Runs once when Spring creates the bean; the map passed to getTemplate is discarded.
		getTemplate("CHILD_SYNC_TEMPLATE",new HashMap<>());
	}

	public List<Map<String,String>> getArticleSolrList(Map<String,String> param){
		return cmsDataMapper.getArticleSolrList(param);
	}
	/**
	 * Stops at the first node whose getParent() is null. HashMap order is unspecified, and if no
	 * node qualifies, the last node visited is returned. Each node sits under two keys, so it may
	 * be visited twice.
	 */
	public ECMap<String, Object> getRootNavigateInfo(TemplateEnvBean templateEnvBean, String webID){
		ECMap<String, Object> mapReturn = null;
		Map<String, Object> allNavigate = getAllNavigate(templateEnvBean, webID);
		if(allNavigate == null){
			return mapReturn;
		}
		for(Map.Entry<String, Object> entry : allNavigate.entrySet()){
			mapReturn = (ECMap<String, Object>) entry.getValue();
			if(mapReturn.getParent() == null){
				break;
			}
		}
		return mapReturn;
	}
	
	public ECMap<String, Object> getNavigateInfo(TemplateEnvBean templateEnvBean, String webID, String navID){
		ECMap<String, Object> mapReturn = null;
		Map<String, Object> allNavigate = getAllNavigate(templateEnvBean, webID);
		if(allNavigate != null){
			// navID may be a NAV_ID or a nos path, since both key the same node object.
			mapReturn = (ECMap<String, Object>) allNavigate.get(navID);
			if(mapReturn != null){
				// The cached node is copied into a new ECMap and the copy's value list is emptied,
				// so callers that add search results start from an empty list and write to the
				// copy.
				ECMap<String, Object> newNav = new ECMap<String, Object>();
				newNav.copy(mapReturn);
				mapReturn = newNav;
				mapReturn.getValueList().clear();
			}
		}
		allNavigate = null;
		return mapReturn;
	}

	public List<ECMap<String, String>> getArticleList(TemplateEnvBean templateEnvBean,String webID, List<String> lisArticle){
		List<String> lisCacheId = new ArrayList<>();
		for(String articleId : lisArticle){
			// Keys follow the "ARTICLE_" + webID + articleID pattern that getArticleByID saves
			// under; for example, webID "3" and article "88" give "ARTICLE_388".
			lisCacheId.add(new StringBuilder("ARTICLE_").append(webID).append(articleId).toString());
		}
		List<ECMap<String,String>> lisReturn = getCaches(lisCacheId);
		// Result position i is paired with lisArticle position i. A cache miss is filled by
		// getArticleByID, which still leaves null when the article or its node does not exist.
		for(int i=0;i<lisReturn.size();i++){
			ECMap<String,String> mapArticle = lisReturn.get(i);
			if(mapArticle == null){
				mapArticle = getArticleByID(templateEnvBean, webID, lisArticle.get(i));
				lisReturn.set(i, mapArticle);
			}
		}

		return lisReturn;
	}

	public ECMap<String, String> getArticleByID(TemplateEnvBean templateEnvBean,String webID, String articleID){
		ECMap<String, String> mapReturn = null;

		try {
			String cacheID = new StringBuilder("ARTICLE_").append(webID).append(articleID).toString();
			mapReturn = (ECMap<String, String>) templateEnvBean.getEnvCache(cacheID);
			if(mapReturn != null){
				return mapReturn;
			}
			Map<String, String> param = new HashMap<String, String>();
			param.put("ARTICLE_ID", articleID);
			ECMap<String, String> mapArticle = cmsDataMapper.getArticleInfo(param);
			// An unknown article returns null. An article whose node is missing also returns null
			// and is not cached.
			if(mapArticle == null){
				return null;
			}

			String strNavID = (String) mapArticle.get("NAV_ID");
			ECMap<String, Object> mapNav = getNavigateInfo(templateEnvBean, webID, strNavID);

			if(mapNav != null){
				String articleNum = (String) mapArticle.get("ARTICLE_NUM");
				String strLinkURL = (String) mapArticle.get("LINK_URL");
				// A stored LINK_URL wins; otherwise the link is built from the node's nos path and
				// ARTICLE_NUM.
				if(StringUtil.isEmpty(strLinkURL)){
					strLinkURL = getLinkURL(mapNav,"cms",mapNav.getNos(),articleNum);
				}
				mapArticle.setLinkURL(strLinkURL);
				mapArticle.setLinkViewPath(mapNav.getLinkViewPath());

				String strExColValue = (String) mapArticle.get("EXT_COLVALUE");
				if(StringUtil.isNotEmpty(strExColValue)){
					// Fields in the EXT_COLVALUE JSON are merged last and overwrite same-named
					// columns.
					JSONObject jData = JSONUtil.getJSONObjectFromStr(strExColValue);
					if(jData != null){
						mapArticle.putAll(jData);
					}
				}

				// Saved under both the ID key and the article-number key, so articleID may carry
				// either value.
				saveCache(new StringBuilder("ARTICLE_").append(webID).append(mapArticle.get("ARTICLE_ID")).toString(), mapArticle);
				saveCache(new StringBuilder("ARTICLE_").append(webID).append(mapArticle.get("ARTICLE_NUM")).toString(), mapArticle);
				mapReturn = mapArticle;
				return mapReturn;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapReturn;
	}
	
	private Map<String, Object> getAllNavigate(TemplateEnvBean templateEnvBean,String webID){
		Map<String, Object> allNavigate = null;
		String navHrefStyle = "";

		try {
			String cacheID = new StringBuilder("NAVIGATE_").append(webID).toString();
			allNavigate = (Map) templateEnvBean.getEnvCache(cacheID);
			if(allNavigate == null){
				Map<String, String> param = new HashMap<String, String>();
				param.put("WEB_ID", webID);
				
				List<ECMap<String, String>> lisNavigate = cmsDataMapper.getNavigateList(param);

				allNavigate = new HashMap<String, Object>();
				
				// Single pass over the rows. When a child row comes before its parent, an empty
				// placeholder is put under the parent ID and the child is added to it. The
				// parent's own row later finds that placeholder and fills its fields in place.
				for(ECMap<String, String> mapNavigate : lisNavigate){
					String strNavID = (String) mapNavigate.get("NAV_ID");
					String strParentID = (String) mapNavigate.get("PARENT_ID");
					ECMap<String, Object> mapNav = (ECMap<String, Object>) allNavigate.get(strNavID);
					if(mapNav == null){
						mapNav = new ECMap<String, Object>();
						allNavigate.put(strNavID, mapNav);
					} 
					mapNav.putAll(mapNavigate);
					mapNav.setId(strNavID);
					mapNav.setNo((String) mapNavigate.get("NAV_NO"));
					mapNav.setName((String) mapNavigate.get("NAV_NAME"));
					String strJSON = (String) mapNavigate.get("NAV_JSON");
					JSONObject jObject = JSONUtil.getJSONObjectFromStr(strJSON);
					if(jObject != null){
						mapNav.putAll(jObject);
					}
					
					if(StringUtil.isNotEmpty(strParentID)){
						ECMap<String, Object> mapParent = (ECMap<String, Object>) allNavigate.get(strParentID);
						if(mapParent == null){
							mapParent = new ECMap<String, Object>();
							allNavigate.put(strParentID, mapParent);
						}
						
						mapParent.addChild(mapNav);
					}
				}
				
				// The nos keys are collected in a separate map and merged after the loop, because
				// adding keys to allNavigate while iterating its entry set would throw
				// ConcurrentModificationException.
				Iterator it = allNavigate.entrySet().iterator();
				
				Map<String, ECMap> allNavNos = new HashMap<String, ECMap>();
				
				while(it.hasNext()){
					Map.Entry obj = (Map.Entry) it.next();
					ECMap mapNav = (ECMap) obj.getValue();
					String strNavNos = mapNav.getNos();
					allNavNos.put(strNavNos, mapNav);
					String strLinkURL = (String) mapNav.get("LINK_URL");
					if(StringUtil.isEmpty(strLinkURL)){
						// Nodes without a stored LINK_URL get a link built from their nos path
						// with an empty article number.
						strLinkURL = getLinkURL(mapNav,"cms",mapNav.getNos(),"");	
					}
					mapNav.setLinkURL(strLinkURL);
				}

				// getLinkViewPath and getParentIDList are called on every node after the whole
				// tree is linked and before it is cached; their return values are not used here.
				Iterator it1 = allNavigate.entrySet().iterator();
				while(it1.hasNext()){
					Map.Entry obj = (Map.Entry) it1.next();
					ECMap mapNav = (ECMap) obj.getValue();
					mapNav.getLinkViewPath();
					mapNav.getParentIDList();
				}

				// After this, each node is reachable under two keys, which is why lookups may pass
				// either key.
				allNavigate.putAll(allNavNos);
				
				saveCache(cacheID, allNavigate);
				return allNavigate;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allNavigate;
	}


	
	public ECMap<String, Object> getAdvInfo(TemplateEnvBean templateEnvBean,String webID, String advNo){
		ECMap<String, Object> mapReturn = null;

		try {
			// On a miss, all positions and ads of the site are loaded, and every position is
			// saved, not just the one asked for.
			String cacheID = new StringBuilder("ADV_").append(webID).append(advNo).toString();
			mapReturn = (ECMap<String, Object>) templateEnvBean.getEnvCache(cacheID);
			if(mapReturn == null){
				Map<String, String> param = new HashMap<String, String>();
				param.put("WEB_ID", webID);
				
				List<ECMap<String, String>> listAdvPositionInfo = cmsDataMapper.getAdvPositionList(param);
				List<ECMap<String, String>> listAdvInfo = cmsDataMapper.getAdvList(param);

				Map<String,ECMap> allAdvInfo = new HashMap<String,ECMap>();
				
				for(ECMap mapPosition : listAdvPositionInfo){
					allAdvInfo.put((String) mapPosition.get("ADV_POSITION_ID"), mapPosition);
					String strAdvJSON = (String) mapPosition.get("ADV_JSON");
					Map map = JSONUtil.json2Map(strAdvJSON);
					if(null != map){
						mapPosition.putAll(map);
					}
				}
				
				// Ads are attached to their position by ADV_POSITION_ID; an ad whose position is
				// not in the list is dropped.
				for(ECMap<String, String> mapAdv : listAdvInfo){
					String positionId = (String) mapAdv.get("ADV_POSITION_ID");
					
					ECMap<String,Object> advPosition = allAdvInfo.get(positionId);
					if(StringUtil.isNotEmpty((String) mapAdv.get("LINK_URL"))){
						mapAdv.setLinkURL((String) mapAdv.get("LINK_URL"));
					}
					if(advPosition != null){
						advPosition.addValue(mapAdv);
					}
				}
				
				for(ECMap mapPosition : listAdvPositionInfo){
					saveCache(new StringBuilder("ADV_").append(webID).append(mapPosition.get("ADV_POSITION_NO")).toString(), mapPosition);
					saveCache(new StringBuilder("ADV_").append(webID).append(mapPosition.get("ADV_POSITION_ID")).toString(), mapPosition);				
					// advNo is matched against both the number and the ID, the same two keys the
					// positions are saved under; no match leaves the result null.
					if(advNo.equals(mapPosition.get("ADV_POSITION_NO")) || advNo.equals(mapPosition.get("ADV_POSITION_ID"))){
						mapReturn = mapPosition;
					}
				}
				
				return mapReturn;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mapReturn;
	}

	public int updateCMSTemplate(Map<String,String> param){
		return cmsDataMapper.updateCMSTemplate(param);
	}

	/**
	 * 获取栏目列表
	 * @param templateEnvBean
	 * @param webId
	 * @param webType
	 * @return 以"data"为键的栏目列表
	 */
	public Map<String,Object> getSyncNavigate(TemplateEnvBean templateEnvBean,String webId,String webType){


		// Not cached and not built into a tree: the rows come straight from the mapper, filtered
		// by WEB_TYPE as well as WEB_ID.
		Map<String, Object> allNavigate = new HashMap<>();

		Map<String,String> param = new HashMap<>();
		param.put("WEB_ID",webId);
		param.put("WEB_TYPE",webType);
		List<ECMap<String, String>> lisNavigate = cmsDataMapper.getNavigateList(param);
		allNavigate.put("data",lisNavigate);

		return allNavigate;
	}
}
