/*
 * Entity class for ads. Every constructor only forwards its arguments to BaseECmsAdv, which holds
 * the fields.
 */
package com.sylanix.hbmxml;

import com.sylanix.hbmxml.base.BaseECmsAdv;

public class ECmsAdv extends BaseECmsAdv {
    private static final long serialVersionUID = 1L;

    // Constructors

    /** default constructor */
    public ECmsAdv() {
    }

    /** constructor with id */
    public ECmsAdv(String id) {
        super(id);
    }
    
    /** full constructor */
    public ECmsAdv(String id, String isUsed, boolean delete, String addTime, String addUser, String updateTime, String updateUser){
    	// Arguments are passed on in the same order, with isUsed coming just after id.
    	super(id, isUsed, delete, addTime, addUser, updateTime, updateUser);
    }

}
