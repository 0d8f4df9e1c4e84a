/*
 * Holds one navigation node as a plain serializable bean: site and parent links, display text,
 * template ids, publish and login settings, four free parameters, JSON and config text, and audit
 * fields. Objects are filled either through one of the three constructors or through the setters.
 * No method checks, converts or copies a value: every getter returns the field as stored. Fields
 * that a constructor does not set stay null.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes it from the class shape. Adding or renaming a
 * field changes that id for serialized data.
 */
public class ECmsNavigate implements Serializable {
    /** identifier field */
    private String Id;

    /** 所属站点ID */
    private String WebId;

    /** 父节点ID（树形结构的父级节点，也可以根据需要挂在站点下面） */
    private String ParentId;

    /** 导航名称 */
    private String NavName;

    /** 导航编码（唯一不允许重复） */
    private String NavNo;

    /** 栏目类型（关联数据字典，多种类型） */
    private String NavType;

    /** 图标位置 */
    private String NavIconsPath;

    /** 栏目简介 */
    private String NavDesc;

    /** 页面标题 */
    private String NavTitle;

    /** 关键字 */
    private String NavKeywords;

    /** 链接地址 */
    private String LinkUrl;

    /** 导航首页模板id */
    private String NavTemplateId;

    /** 文章显示模板id */
    private String ArticleTemplateId;

    /** 可发布的文章类型 */
    private String ArticleTypes;

    /** 是否自动生成导航信息 */
    private String IsAutonav;

    /** 是否可以发布 */
    private String IsPublish;

    /** 导航跳转方式 */
    private String NavHttp;

    /** 发布栏目是否需要登陆 */
    private String IsLogin;

    /** 排序号 */
    private Integer SortOrder;

    /** NAV_PARAM1 */
    private String NavParam1;

    /** NAV_PARAM2 */
    private String NavParam2;

    /** NAV_PARAM3 */
    private String NavParam3;

    /** NAV_PARAM4 */
    private String NavParam4;

    /** NAV_BACKTYPE */
    private String NavBacktype;

    /** NAV_JSON */
    private String NavJson;

    /** NAV_CONFIG */
    private String NavConfig;

    /** FUNC_URL */
    private String FuncUrl;

    /** NAV_HELP */
    private String NavHelp;

    /** 是否已删除 */
    private Boolean Delete;

    /** 添加时间 */
    private String AddTime;

    /** 添加用户 */
    private String AddUser;

    /** 最后更新时间 */
    private String UpdateTime;

    /** 最后更新用户 */
    private String UpdateUser;

    /** default constructor */
    public ECmsNavigate() {
    }

    /** minimal constructor */
    public ECmsNavigate(String Id, Boolean Delete, String AddTime, String AddUser, String UpdateTime, String UpdateUser) {
        // The minimal form sets only the id, the delete flag and the four audit fields. All
        // navigation, template and link fields stay null until their setters are called.
        this.Id = Id;
        this.Delete = Delete;
        this.AddTime = AddTime;
        this.AddUser = AddUser;
        this.UpdateTime = UpdateTime;
        this.UpdateUser = UpdateUser;
    }

    /** full constructor */
    public ECmsNavigate(String Id, String WebId, String ParentId, String NavName, String NavNo, String NavType, String NavIconsPath, String NavDesc, String NavTitle, String NavKeywords, String LinkUrl, String NavTemplateId, String ArticleTemplateId, String ArticleTypes, String IsAutonav, String IsPublish, String NavHttp, String IsLogin, Integer SortOrder, String NavParam1, String NavParam2,
            String NavParam3, String NavParam4, String NavBacktype, String NavJson, String NavConfig, String FuncUrl, String NavHelp, Boolean Delete, String AddTime, String AddUser, String UpdateTime, String UpdateUser) {
        // The 33 arguments are assigned strictly by position. Only SortOrder (Integer) and Delete
        // (Boolean) are not Strings, so if two String arguments are swapped the compiler does not
        // notice and the values land silently in the wrong fields.
        this.Id = Id;
        this.WebId = WebId;
        this.ParentId = ParentId;
        this.NavName = NavName;
        this.NavNo = NavNo;
        this.NavType = NavType;
        this.NavIconsPath = NavIconsPath;
        this.NavDesc = NavDesc;
        this.NavTitle = NavTitle;
        this.NavKeywords = NavKeywords;
        this.LinkUrl = LinkUrl;
        this.NavTemplateId = NavTemplateId;
        this.ArticleTemplateId = ArticleTemplateId;
        this.ArticleTypes = ArticleTypes;
        this.IsAutonav = IsAutonav;
        this.IsPublish = IsPublish;
        this.NavHttp = NavHttp;
        this.IsLogin = IsLogin;
        this.SortOrder = SortOrder;
        this.NavParam1 = NavParam1;
        this.NavParam2 = NavParam2;
        this.NavParam3 = NavParam3;
        this.NavParam4 = NavParam4;
        this.NavBacktype = NavBacktype;
        this.NavJson = NavJson;
        this.NavConfig = NavConfig;
        this.FuncUrl = FuncUrl;
        this.NavHelp = NavHelp;
        this.Delete = Delete;
        this.AddTime = AddTime;
        this.AddUser = AddUser;
        this.UpdateTime = UpdateTime;
        this.UpdateUser = UpdateUser;
    }

    /**
     * Field names start with a capital letter, but the JavaBean property names come from the
     * accessors, so tools see this one as "id".
     */
    public String getId() {
        return this.Id;
    }

    public void setId(String Id) {
        this.Id = Id;
    }

    public String getWebId() {
        return this.WebId;
    }

    public void setWebId(String WebId) {
        this.WebId = WebId;
    }

    public String getParentId() {
        return this.ParentId;
    }

    public void setParentId(String ParentId) {
        this.ParentId = ParentId;
    }

    public String getNavName() {
        return this.NavName;
    }

    public void setNavName(String NavName) {
        this.NavName = NavName;
    }

    public String getNavNo() {
        return this.NavNo;
    }

    /**
     * The setter does not check the uniqueness noted on the field; any value, including null or a
     * repeated code, is accepted.
     */
    public void setNavNo(String NavNo) {
        this.NavNo = NavNo;
    }

    public String getNavType() {
        return this.NavType;
    }

    public void setNavType(String NavType) {
        this.NavType = NavType;
    }

    public String getNavIconsPath() {
        return this.NavIconsPath;
    }

    public void setNavIconsPath(String NavIconsPath) {
        this.NavIconsPath = NavIconsPath;
    }

    public String getNavDesc() {
        return this.NavDesc;
    }

    public void setNavDesc(String NavDesc) {
        this.NavDesc = NavDesc;
    }

    public String getNavTitle() {
        return this.NavTitle;
    }

    public void setNavTitle(String NavTitle) {
        this.NavTitle = NavTitle;
    }

    public String getNavKeywords() {
        return this.NavKeywords;
    }

    public void setNavKeywords(String NavKeywords) {
        this.NavKeywords = NavKeywords;
    }

    /**
     * The link URL is returned exactly as stored, with no encoding or prefix added.
     */
    public String getLinkUrl() {
        return this.LinkUrl;
    }

    public void setLinkUrl(String LinkUrl) {
        this.LinkUrl = LinkUrl;
    }

    /**
     * The navigation and article template ids are two separate fields; neither getter falls back
     * to the other when its own value is null.
     */
    public String getNavTemplateId() {
        return this.NavTemplateId;
    }

    public void setNavTemplateId(String NavTemplateId) {
        this.NavTemplateId = NavTemplateId;
    }

    public String getArticleTemplateId() {
        return this.ArticleTemplateId;
    }

    public void setArticleTemplateId(String ArticleTemplateId) {
        this.ArticleTemplateId = ArticleTemplateId;
    }

    public String getArticleTypes() {
        return this.ArticleTypes;
    }

    public void setArticleTypes(String ArticleTypes) {
        this.ArticleTypes = ArticleTypes;
    }

    public String getIsAutonav() {
        return this.IsAutonav;
    }

    public void setIsAutonav(String IsAutonav) {
        this.IsAutonav = IsAutonav;
    }

    public String getIsPublish() {
        return this.IsPublish;
    }

    public void setIsPublish(String IsPublish) {
        this.IsPublish = IsPublish;
    }

    public String getNavHttp() {
        return this.NavHttp;
    }

    public void setNavHttp(String NavHttp) {
        this.NavHttp = NavHttp;
    }

    public String getIsLogin() {
        return this.IsLogin;
    }

    /**
     * Any string is accepted; this class gives no meaning to particular login codes.
     */
    public void setIsLogin(String IsLogin) {
        this.IsLogin = IsLogin;
    }

    /**
     * A wrapper type is used, so a node with no sort order returns null instead of 0, and callers
     * that unbox it must handle that case.
     */
    public Integer getSortOrder() {
        return this.SortOrder;
    }

    public void setSortOrder(Integer SortOrder) {
        this.SortOrder = SortOrder;
    }

    public String getNavParam1() {
        return this.NavParam1;
    }

    public void setNavParam1(String NavParam1) {
        this.NavParam1 = NavParam1;
    }

    public String getNavParam2() {
        return this.NavParam2;
    }

    public void setNavParam2(String NavParam2) {
        this.NavParam2 = NavParam2;
    }

    public String getNavParam3() {
        return this.NavParam3;
    }

    public void setNavParam3(String NavParam3) {
        this.NavParam3 = NavParam3;
    }

    public String getNavParam4() {
        return this.NavParam4;
    }

    public void setNavParam4(String NavParam4) {
        this.NavParam4 = NavParam4;
    }

    public String getNavBacktype() {
        return this.NavBacktype;
    }

    public void setNavBacktype(String NavBacktype) {
        this.NavBacktype = NavBacktype;
    }

    public String getNavJson() {
        return this.NavJson;
    }

    public void setNavJson(String NavJson) {
        this.NavJson = NavJson;
    }

    public String getNavConfig() {
        return this.NavConfig;
    }

    public void setNavConfig(String NavConfig) {
        this.NavConfig = NavConfig;
    }

    public String getFuncUrl() {
        return this.FuncUrl;
    }

    public void setFuncUrl(String FuncUrl) {
        this.FuncUrl = FuncUrl;
    }

    public String getNavHelp() {
        return this.NavHelp;
    }

    public void setNavHelp(String NavHelp) {
        this.NavHelp = NavHelp;
    }

    /**
     * Because this is a Boolean wrapper, the accessor uses the get prefix, and it can return null
     * when no constructor or setter has set it.
     */
    public Boolean getDelete() {
        return this.Delete;
    }

    /**
     * null, true and false are all stored as given; null stays separate from false.
     */
    public void setDelete(Boolean Delete) {
        this.Delete = Delete;
    }

    /**
     * Times are kept as plain Strings; no date format is applied or checked here.
     */
    public String getAddTime() {
        return this.AddTime;
    }

    public void setAddTime(String AddTime) {
        this.AddTime = AddTime;
    }

    public String getAddUser() {
        return this.AddUser;
    }

    public void setAddUser(String AddUser) {
        this.AddUser = AddUser;
    }

    public String getUpdateTime() {
        return this.UpdateTime;
    }

    public void setUpdateTime(String UpdateTime) {
        this.UpdateTime = UpdateTime;
    }

    /**
     * Like every other accessor in this class, it returns the stored reference unchanged.
     */
    public String getUpdateUser() {
        return this.UpdateUser;
    }

    public void setUpdateUser(String UpdateUser) {
        this.UpdateUser = UpdateUser;
    }

}
