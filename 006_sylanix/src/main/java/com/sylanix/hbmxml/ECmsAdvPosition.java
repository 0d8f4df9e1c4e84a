/*
 * Entity class for ad positions. Each constructor only forwards its arguments to
 * BaseECmsAdvPosition, where all state lives.
 */
package com.sylanix.hbmxml;

import com.sylanix.hbmxml.base.BaseECmsAdvPosition;

public class ECmsAdvPosition extends BaseECmsAdvPosition {
    private static final long serialVersionUID = 1L;

    // Constructors

    /** default constructor */
    public ECmsAdvPosition() {
    }

    /** constructor with id */
    public ECmsAdvPosition(String id) {
        super(id);
    }
    
    /** full constructor */
    public ECmsAdvPosition(String id, boolean delete, String addTime, String addUser, String updateTime, String updateUser){
    	// The delete flag is a primitive boolean here, so it can never be null.
    	super(id, delete, addTime, addUser, updateTime, updateUser);
    }

}
