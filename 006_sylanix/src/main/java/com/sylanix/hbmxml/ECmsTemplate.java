/*
 * Entity class for templates. Its constructors only forward id, the delete flag and the audit
 * fields to BaseECmsTemplate.
 */
package com.sylanix.hbmxml;

import com.sylanix.hbmxml.base.BaseECmsTemplate;

public class ECmsTemplate extends BaseECmsTemplate {
    private static final long serialVersionUID = 1L;

    // Constructors

    /** default constructor */
    public ECmsTemplate() {
    }

    /** constructor with id */
    public ECmsTemplate(String id) {
        // Only the id is set here; the base class decides the other initial values.
        super(id);
    }
   
    /** full constructor */
    public ECmsTemplate(String id, boolean delete, String addTime, String addUser, String updateTime, String updateUser){
    	super(id, delete, addTime, addUser, updateTime, updateUser);
    }

}
