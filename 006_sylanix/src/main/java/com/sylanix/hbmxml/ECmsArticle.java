/*
 * Entity class for articles. Each constructor forwards unchanged to BaseECmsArticle; the full form
 * also passes the title and content.
 */
package com.sylanix.hbmxml;

import com.sylanix.hbmxml.base.BaseECmsArticle;

public class ECmsArticle extends BaseECmsArticle {
    private static final long serialVersionUID = 1L;

    // Constructors

    /** default constructor */
    public ECmsArticle() {
    }

    /** constructor with id */
    public ECmsArticle(String id) {
        super(id);
    }
    
    /** full constructor */
    public ECmsArticle(String id, String articleTitle,
			String articleContent, boolean delete, String addTime,
			String addUser, String updateTime, String updateUser){
    	// Title comes before content, and both are Strings, so swapping them will still compile.
    	super(id, articleTitle, articleContent, delete, addTime, addUser, updateTime, updateUser);
    }
}
