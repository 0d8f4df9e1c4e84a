/*
 * Keeps the columns that every CMS entity here shares: a string key, a delete flag, and the time
 * and user of the row's addition and last update. The three constructors fill nothing, the key
 * only, or all six fields, and the subclasses reuse them through super calls. Every field is a
 * plain bean property with no validation, and times are strings, so no format is checked or
 * parsed.
 */
package com.sylanix.hbmxml.base;

import java.io.Serializable;

/**
 * CMS 各表实体共有的字段：主键、删除标志、添加与更新的时间和用户。
 */
public abstract class BaseECmsRecord implements Serializable {
    /**
     * Fixed stream version for Java serialization; each subclass declares its own.
     */
    private static final long serialVersionUID = 1L;

    /** identifier field */
    private String id;

    /** 是否已删除 */
    private boolean delete;

    /** 添加时间 */
    private String addTime;

    /** 添加用户 */
    private String addUser;

    /** 最后更新时间 */
    private String updateTime;

    /** 最后更新用户 */
    private String updateUser;

    // Constructors

    /** default constructor */
    public BaseECmsRecord() {
    }

    /** constructor with id */
    public BaseECmsRecord(String id) {
        // The delete flag stays false and the four audit fields stay null until their setters are
        // called.
        this.id = id;
    }

    /** full constructor */
    public BaseECmsRecord(String id, boolean delete, String addTime, String addUser, String updateTime, String updateUser) {
        this.id = id;
        this.delete = delete;
        this.addTime = addTime;
        this.addUser = addUser;
        this.updateTime = updateTime;
        this.updateUser = updateUser;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Named with the is prefix, the bean form for a boolean, so bean tools see the property as
     * delete.
     */
    public boolean isDelete() {
        return this.delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public String getAddTime() {
        return this.addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getAddUser() {
        return this.addUser;
    }

    public void setAddUser(String addUser) {
        this.addUser = addUser;
    }

    public String getUpdateTime() {
        return this.updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getUpdateUser() {
        return this.updateUser;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }
}
