/*
 * Holds the isUsed flag of an advertisement record on top of the fields BaseECmsRecord keeps, with
 * a plain getter and setter.
 */
package com.sylanix.hbmxml.base;

/**
 * 广告（E_CMS_ADV）的基础实体，由子类 com.sylanix.hbmxml.ECmsAdv 继承。
 */
public abstract class BaseECmsAdv extends BaseECmsRecord {
    private static final long serialVersionUID = 1L;

    /** 是否启用 */
    private String isUsed;

    // Constructors

    /** default constructor */
    public BaseECmsAdv() {
    }

    /** constructor with id */
    public BaseECmsAdv(String id) {
        super(id);
    }

    /** full constructor */
    public BaseECmsAdv(String id, String isUsed, boolean delete, String addTime, String addUser, String updateTime, String updateUser) {
        // Id, delete flag and the add and update stamps go to BaseECmsRecord; only isUsed is kept
        // here.
        super(id, delete, addTime, addUser, updateTime, updateUser);
        this.isUsed = isUsed;
    }

    public String getIsUsed() {
        return this.isUsed;
    }

    public void setIsUsed(String isUsed) {
        this.isUsed = isUsed;
    }
}
