/*
 * Abstract entity for advertising positions that adds no columns of its own; each constructor only
 * forwards its arguments to the matching record base constructor, so every field lives in the
 * shared base.
 */
package com.sylanix.hbmxml.base;

/**
 * 广告位（E_CMS_ADV_POSITION）的基础实体，由子类 com.sylanix.hbmxml.ECmsAdvPosition 继承。
 */
public abstract class BaseECmsAdvPosition extends BaseECmsRecord {
    private static final long serialVersionUID = 1L;

    // Constructors

    /** default constructor */
    public BaseECmsAdvPosition() {
    }

    /** constructor with id */
    public BaseECmsAdvPosition(String id) {
        super(id);
    }

    /** full constructor */
    public BaseECmsAdvPosition(String id, boolean delete, String addTime, String addUser, String updateTime, String updateUser) {
        super(id, delete, addTime, addUser, updateTime, updateUser);
    }
}
