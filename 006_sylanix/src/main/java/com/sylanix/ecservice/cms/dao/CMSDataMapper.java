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

    /**
     * 文件使用记录的业务关联（无记录时为null）
     * @param fileUseId
     * @return BIZ_ID
     */
    public Map<String,String> getFileUseBiz(String fileUseId);

    /**
     * 清除文件使用记录的业务关联
     * @param fileUseId
     * @return
     */
    public int clearFileUseBiz(String fileUseId);

    /**
     * 文件的业务关联（无记录时为null）
     * @param fileId
     * @return BIZ_ID
     */
    public Map<String,String> getFileBiz(String fileId);

    /**
     * 清除文件的业务关联
     * @param fileId
     * @return
     */
    public int clearFileBiz(String fileId);
}
