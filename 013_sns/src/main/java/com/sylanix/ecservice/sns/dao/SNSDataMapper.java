/*
 * Declares the two queries SNSDataService uses to load every third-party login row and every share
 * row, each row returned as a column-to-string map.
 */
package com.sylanix.ecservice.sns.dao;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface SNSDataMapper {

    /**
     * 查询出数据库中所有的SNS登录信息
     * @return List<Map<String, String>>
     */
    List<Map<String, String>> getSNSLoginList();

    /**
     * 查询出数据库中所有的SNS分享信息
     * @return List<Map<String, String>>
     */
    List<Map<String, String>> getSNSShareList();
}
