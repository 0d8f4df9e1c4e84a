/*
 * Abstract label entity with no columns beyond the shared record fields; its constructors only
 * forward to the base, so with the default or id-only constructor the delete flag is false and the
 * audit fields null.
 */
package com.sylanix.hbmxml.base;

/**
 * 标签（E_CMS_LABEL）的基础实体，由子类 com.sylanix.hbmxml.ECmsLabel 继承。
 */
public abstract class BaseECmsLabel extends BaseECmsRecord {
    private static final long serialVersionUID = 1L;

    // Constructors

    /** default constructor */
    public BaseECmsLabel() {
    }

    /** constructor with id */
    public BaseECmsLabel(String id) {
        super(id);
    }

    /** full constructor */
    public BaseECmsLabel(String id, boolean delete, String addTime, String addUser, String updateTime, String updateUser) {
        super(id, delete, addTime, addUser, updateTime, updateUser);
    }
}
