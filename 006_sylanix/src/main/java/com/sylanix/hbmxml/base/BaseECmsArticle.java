/*
 * Abstract article entity made of the shared record columns plus a title and a body text. The full
 * constructor hands the common columns to the base and then sets both texts, while the other
 * constructors leave the texts null. Each text has a plain getter and setter with no checks.
 */
package com.sylanix.hbmxml.base;

/**
 * 文章（E_CMS_ARTICLE）的基础实体，由子类 com.sylanix.hbmxml.ECmsArticle 继承。
 */
public abstract class BaseECmsArticle extends BaseECmsRecord {
    private static final long serialVersionUID = 1L;

    /** 文章标题 */
    private String articleTitle;

    /** 文章内容 */
    private String articleContent;

    // Constructors

    /** default constructor */
    public BaseECmsArticle() {
    }

    /** constructor with id */
    public BaseECmsArticle(String id) {
        super(id);
    }

    /** full constructor */
    public BaseECmsArticle(String id, String articleTitle, String articleContent, boolean delete, String addTime, String addUser, String updateTime, String updateUser) {
        // The base constructor runs first and fills the key, delete flag and four audit fields
        // before the two article texts are set here.
        super(id, delete, addTime, addUser, updateTime, updateUser);
        this.articleTitle = articleTitle;
        this.articleContent = articleContent;
    }

    public String getArticleTitle() {
        return this.articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public String getArticleContent() {
        return this.articleContent;
    }

    public void setArticleContent(String articleContent) {
        this.articleContent = articleContent;
    }
}
