package com.sylanix.ecservice.cms.dao;

import com.sylanix.ecservice.common.ECMap;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * <p>
 * 电商通用模块 CMS_TEMPLATE Service Mapper
 * </p>
 */
@Repository
public interface CMSDataMapper {
	
	/**
     * 获得指定导航的数据
     * @param param
     * @return 导航数据列表
     */
    public List<ECMap<String,String>> getNavigateList(Map<String, String> param);
    
    /**
     * 获得指定文章的数据
     * @param param
     * @return 文章数据
     */
    public ECMap<String,String> getArticleInfo(Map<String, String> param);

    
    /**
     * 获得指定文章的相关solr联动数据
     * @param param
     * @return 联动数据列表
     */
    public List<Map<String, String>> getArticleSolrList(Map<String, String> param);
    
    /**
     * Reads advertisement rows; as with the other queries here, every filter value is passed as a
     * string in param.
     */
    public List<ECMap<String,String>> getAdvList(Map<String, String> param);
    
    /**
     * Reads advertisement position rows, filtered by the string keys in param.
     */
    public List<ECMap<String,String>> getAdvPositionList(Map<String, String> param);

    /**
     * 根据模版编号，更新模板
     * 
     * @param tempMap
     * @return
     */
    public int updateCMSTemplate(Map<String, String> tempMap);
}
