package com.sylanix.hbmxml.base;

import java.io.Serializable;

/**
 * 广告（E_CMS_ADV）的基础实体，由子类 com.sylanix.hbmxml.ECmsAdv 继承。
 */
public abstract class BaseECmsAdv implements Serializable {
    private static final long serialVersionUID = 1L;

    /** identifier field */
    private String id;

    /** 是否启用 */
    private String isUsed;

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
    public BaseECmsAdv() {
    }

    /** constructor with id */
    public BaseECmsAdv(String id) {
        this.id = id;
    }

    /** full constructor */
    public BaseECmsAdv(String id, String isUsed, boolean delete, String addTime, String addUser, String updateTime, String updateUser) {
        this.id = id;
        this.isUsed = isUsed;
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

    public String getIsUsed() {
        return this.isUsed;
    }

    public void setIsUsed(String isUsed) {
        this.isUsed = isUsed;
    }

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
