/*
 * Abstract template entity that adds no columns beyond the shared record fields; each constructor
 * just forwards to the same-shaped base constructor, and every accessor comes from the base.
 */
package com.sylanix.hbmxml.base;

/**
 * 模板（E_CMS_TEMPLATE）的基础实体，由子类 com.sylanix.hbmxml.ECmsTemplate 继承。
 */
public abstract class BaseECmsTemplate extends BaseECmsRecord {
    private static final long serialVersionUID = 1L;

    // Constructors

    /** default constructor */
    public BaseECmsTemplate() {
    }

    /** constructor with id */
    public BaseECmsTemplate(String id) {
        super(id);
    }

    /** full constructor */
    public BaseECmsTemplate(String id, boolean delete, String addTime, String addUser, String updateTime, String updateUser) {
        super(id, delete, addTime, addUser, updateTime, updateUser);
    }
}
