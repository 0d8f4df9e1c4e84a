/*
 * Links a customer to WeChat identifiers in a serializable bean of String fields, each with a
 * getter and setter that store or return the value unchanged. Unlike the other beans, both
 * argument constructors take the record's own id, cusWechatId. The short constructor fills only
 * the id and the delete and audit values, and leaves the customer and WeChat identifiers null.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

public class ECustomerWechat  implements Serializable {


     // Fields    

     private String cusWechatId;

     /**
      * Stored as a plain String; nothing here checks that it matches an existing customer record.
      */
     private String customerId;

     /**
      * The openid, WeChat id and web id are independent values; setting one leaves the others
      * unchanged.
      */
     private String wechatOpenid;

     private String wechatId;

     private String webId;

     /**
      * The delete flag is a String, so callers compare its text; it stays null under the default
      * constructor.
      */
     private String isDelete;

     private String addTime;

     private String addUser;

     private String updateTime;

     private String updateUser;


    // Constructors

    /** default constructor */
    public ECustomerWechat() {
    }

    
    /**
     * Leaves customerId, wechatOpenid, wechatId and webId null, so those must be set through their
     * setters before they are read.
     */
    public ECustomerWechat(String cusWechatId, String isDelete, String addTime, String addUser, String updateTime, String updateUser) {
        this.cusWechatId = cusWechatId;
        this.isDelete = isDelete;
        this.addTime = addTime;
        this.addUser = addUser;
        this.updateTime = updateTime;
        this.updateUser = updateUser;
    }
    
    /** full constructor */
    public ECustomerWechat(String cusWechatId, String customerId, String wechatOpenid, String wechatId, String webId, String isDelete, String addTime, String addUser, String updateTime, String updateUser) {
        this.cusWechatId = cusWechatId;
        this.customerId = customerId;
        this.wechatOpenid = wechatOpenid;
        this.wechatId = wechatId;
        this.webId = webId;
        this.isDelete = isDelete;
        this.addTime = addTime;
        this.addUser = addUser;
        this.updateTime = updateTime;
        this.updateUser = updateUser;
    }

   
    // Property accessors

    public String getCusWechatId() {
        return this.cusWechatId;
    }
    
    /**
     * Replaces the id given at construction without any check.
     */
    public void setCusWechatId(String cusWechatId) {
        this.cusWechatId = cusWechatId;
    }

    public String getCustomerId() {
        return this.customerId;
    }
    
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getWechatOpenid() {
        return this.wechatOpenid;
    }
    
    public void setWechatOpenid(String wechatOpenid) {
        this.wechatOpenid = wechatOpenid;
    }

    public String getWechatId() {
        return this.wechatId;
    }
    
    public void setWechatId(String wechatId) {
        this.wechatId = wechatId;
    }

    public String getWebId() {
        return this.webId;
    }
    
    public void setWebId(String webId) {
        this.webId = webId;
    }

    public String getIsDelete() {
        return this.isDelete;
    }
    
    public void setIsDelete(String isDelete) {
        this.isDelete = isDelete;
    }

    public String getAddTime() {
        return this.addTime;
    }
    
    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getAddUser() {
        return this.addUser;
    }
    
    public void setAddUser(String addUser) {
        this.addUser = addUser;
    }

    public String getUpdateTime() {
        return this.updateTime;
    }
    
    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getUpdateUser() {
        return this.updateUser;
    }
    
    /**
     * Nothing else updates this value, so callers set it whenever they change the record.
     */
    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }
   








}
