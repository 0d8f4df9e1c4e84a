/*
 * Entity class for labels. Its constructors only pass id, the delete flag and the audit fields on
 * to BaseECmsLabel.
 */
package com.sylanix.hbmxml;

import com.sylanix.hbmxml.base.BaseECmsLabel;

public class ECmsLabel extends BaseECmsLabel {
    private static final long serialVersionUID = 1L;

    // Constructors

    /** default constructor */
    public ECmsLabel() {
    }

    /** constructor with id */
    public ECmsLabel(String id) {
        super(id);
    }
    
    /** full constructor */
    public ECmsLabel(String id, boolean delete, String addTime, String addUser, String updateTime, String updateUser){
    	super(id, delete, addTime, addUser, updateTime, updateUser); 	
    }

}
