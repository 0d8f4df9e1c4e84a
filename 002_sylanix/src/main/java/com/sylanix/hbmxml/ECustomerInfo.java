/*
 * Holds one customer profile as a serializable bean whose fields are all Strings, including flags
 * such as isNewcustomer and isDelete and the audit times and users. One constructor fills only the
 * flag and audit fields, and the other fills every field but customerId. Both therefore leave
 * customerId null until setCustomerId is called. Each field has a getter and setter that store or
 * return the value unchanged, with no checks, trimming or conversion. As a result, values such as
 * the region codes, the status fields and the audit stamps agree with each other only if the
 * caller keeps them so.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

public class ECustomerInfo  implements Serializable {


    // Fields    

     private String customerId;

     private String customerNo;

     /**
      * Token, union id and nickname are plain Strings with no length or format check; an empty
      * string is stored as is.
      */
     private String customerToken;

     private String customerUnionid;

     private String customerNickname;

     private String customerRealname;

     private String customerIdcardType;

     private String customerIdcardNo;

     private String customerEmail;

     private String customerPhone;

     private String customerQq;

     /**
      * Both password values go in and come out exactly as passed; the class applies no
      * transformation to them.
      */
     private String customerPassword;

     private String payPassword;

     /**
      * The province, city and county codes are separate values, and nothing checks that a county
      * code lies within the given city or province.
      */
     private String provinceCode;

     private String cityCode;

     private String countyCode;
     
     /**
      * serviceAreaId sits between countyCode and locationCode, and the full constructor takes it
      * in the same position, so adding a field here shifts the argument order for every caller.
      */
     private String serviceAreaId;

     /**
      * locationCode and locationName are independent; changing one through its setter leaves the
      * other as it was.
      */
     private String locationCode;

     private String locationName;

     /**
      * Sex and birthday are free text; no allowed set of values or date format is enforced.
      */
     private String customerSex;

     private String customerBirthday;

     /**
      * The last login time and IP change only when their setters are called; reading or writing
      * other fields does not update them.
      */
     private String customerLastloginTime;

     private String customerLastloginIp;

     private String customerType;

     private String customerLevel;

     /**
      * The field, getter and setter share this spelling, so a rename has to change all three
      * together to keep the property name consistent.
      */
     private String verifcationType;

     private String authStatus;

     /**
      * authStatus and customerStatus are separate Strings; setting one does not change the other.
      */
     private String customerStatus;

     private String customerDesc;

     /**
      * The numbered params are general-purpose slots. Params 1 to 8 come before isNewcustomer, 9
      * comes between isNewcustomer and isDelete, and 10 to 15 come after updateUser, both in the
      * fields and in the full constructor.
      */
     private String customerParam1;

     private String customerParam2;

     private String customerParam3;

     private String customerParam4;

     private String customerParam5;

     private String customerParam6;

     private String customerParam7;

     private String customerParam8;

     /**
      * A flag held as a String rather than a boolean, so callers must compare its text, and it is
      * null on an object built with the default constructor.
      */
     private String isNewcustomer;

     private String customerParam9;

     /**
      * isDelete is also a String flag; the class does not filter or hide anything based on its
      * value.
      */
     private String isDelete;

     /**
      * The audit fields hold whatever the caller passes; nothing stamps the current time or user
      * automatically.
      */
     private String addTime;

     private String addUser;

     private String updateTime;

     private String updateUser;

     private String customerParam10;

     private String customerParam11;

     private String customerParam12;

     private String customerParam13;

     private String customerParam14;

     private String customerParam15;


    // Constructors

    /** default constructor */
    public ECustomerInfo() {
    }

    

	/**
	 * Sets only the new-customer flag, the delete flag and the four audit values, and leaves every
	 * other field, customerId and customerNo included, null.
	 */
	public ECustomerInfo(String isNewcustomer, String isDelete,
			String addTime, String addUser, String updateTime,
			String updateUser) {
		super();
		this.isNewcustomer = isNewcustomer;
		this.isDelete = isDelete;
		this.addTime = addTime;
		this.addUser = addUser;
		this.updateTime = updateTime;
		this.updateUser = updateUser;
	}



	/**
	 * Fills every field but customerId from 49 positional Strings. Because all parameters share
	 * one type, a misordered call still compiles: passing addTime where isDelete is expected
	 * stores a time string in isDelete. Calls should be checked against this parameter order,
	 * which is not the same as alphabetical or grouped order.
	 */
	public ECustomerInfo(String customerNo, String customerToken,
			String customerUnionid, String customerNickname,
			String customerRealname, String customerIdcardType,
			String customerIdcardNo, String customerEmail,
			String customerPhone, String customerQq, String customerPassword,
			String payPassword, String provinceCode, String cityCode,
			String countyCode, String serviceAreaId, String locationCode,
			String locationName, String customerSex, String customerBirthday,
			String customerLastloginTime, String customerLastloginIp,
			String customerType, String customerLevel, String verifcationType,
			String authStatus, String customerStatus, String customerDesc,
			String customerParam1, String customerParam2,
			String customerParam3, String customerParam4,
			String customerParam5, String customerParam6,
			String customerParam7, String customerParam8,
			String isNewcustomer, String customerParam9, String isDelete,
			String addTime, String addUser, String updateTime,
			String updateUser, String customerParam10, String customerParam11,
			String customerParam12, String customerParam13,
			String customerParam14, String customerParam15) {
		super();
		this.customerNo = customerNo;
		this.customerToken = customerToken;
		this.customerUnionid = customerUnionid;
		this.customerNickname = customerNickname;
		this.customerRealname = customerRealname;
		this.customerIdcardType = customerIdcardType;
		this.customerIdcardNo = customerIdcardNo;
		this.customerEmail = customerEmail;
		this.customerPhone = customerPhone;
		this.customerQq = customerQq;
		this.customerPassword = customerPassword;
		this.payPassword = payPassword;
		this.provinceCode = provinceCode;
		this.cityCode = cityCode;
		this.countyCode = countyCode;
		this.serviceAreaId = serviceAreaId;
		this.locationCode = locationCode;
		this.locationName = locationName;
		this.customerSex = customerSex;
		this.customerBirthday = customerBirthday;
		this.customerLastloginTime = customerLastloginTime;
		this.customerLastloginIp = customerLastloginIp;
		this.customerType = customerType;
		this.customerLevel = customerLevel;
		this.verifcationType = verifcationType;
		this.authStatus = authStatus;
		this.customerStatus = customerStatus;
		this.customerDesc = customerDesc;
		this.customerParam1 = customerParam1;
		this.customerParam2 = customerParam2;
		this.customerParam3 = customerParam3;
		this.customerParam4 = customerParam4;
		this.customerParam5 = customerParam5;
		this.customerParam6 = customerParam6;
		this.customerParam7 = customerParam7;
		this.customerParam8 = customerParam8;
		this.isNewcustomer = isNewcustomer;
		this.customerParam9 = customerParam9;
		this.isDelete = isDelete;
		this.addTime = addTime;
		this.addUser = addUser;
		this.updateTime = updateTime;
		this.updateUser = updateUser;
		this.customerParam10 = customerParam10;
		this.customerParam11 = customerParam11;
		this.customerParam12 = customerParam12;
		this.customerParam13 = customerParam13;
		this.customerParam14 = customerParam14;
		this.customerParam15 = customerParam15;
	}



	// Property accessors

    public String getCustomerId() {
        return this.customerId;
    }
    
    /**
     * customerId is set only through this setter, since neither argument constructor takes it.
     */
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerNo() {
        return this.customerNo;
    }
    
    public void setCustomerNo(String customerNo) {
        this.customerNo = customerNo;
    }

    public String getCustomerToken() {
        return this.customerToken;
    }
    
    public void setCustomerToken(String customerToken) {
        this.customerToken = customerToken;
    }

    public String getCustomerUnionid() {
        return this.customerUnionid;
    }
    
    public void setCustomerUnionid(String customerUnionid) {
        this.customerUnionid = customerUnionid;
    }

    public String getCustomerNickname() {
        return this.customerNickname;
    }
    
    public void setCustomerNickname(String customerNickname) {
        this.customerNickname = customerNickname;
    }

    public String getCustomerRealname() {
        return this.customerRealname;
    }
    
    public void setCustomerRealname(String customerRealname) {
        this.customerRealname = customerRealname;
    }

    public String getCustomerIdcardType() {
        return this.customerIdcardType;
    }
    
    public void setCustomerIdcardType(String customerIdcardType) {
        this.customerIdcardType = customerIdcardType;
    }

    public String getCustomerIdcardNo() {
        return this.customerIdcardNo;
    }
    
    public void setCustomerIdcardNo(String customerIdcardNo) {
        this.customerIdcardNo = customerIdcardNo;
    }

    public String getCustomerEmail() {
        return this.customerEmail;
    }
    
    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getCustomerPhone() {
        return this.customerPhone;
    }
    
    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getCustomerQq() {
        return this.customerQq;
    }
    
    public void setCustomerQq(String customerQq) {
        this.customerQq = customerQq;
    }

    public String getCustomerPassword() {
        return this.customerPassword;
    }
    
    public void setCustomerPassword(String customerPassword) {
        this.customerPassword = customerPassword;
    }

    public String getPayPassword() {
        return this.payPassword;
    }
    
    public void setPayPassword(String payPassword) {
        this.payPassword = payPassword;
    }

    public String getProvinceCode() {
        return this.provinceCode;
    }
    
    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getCityCode() {
        return this.cityCode;
    }
    
    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCountyCode() {
        return this.countyCode;
    }
    
    public void setCountyCode(String countyCode) {
        this.countyCode = countyCode;
    }

    public String getLocationCode() {
        return this.locationCode;
    }
    
    /**
     * The serviceAreaId getter and setter sit between getLocationCode and setLocationCode;
     * accessors pair up by name, not by their position in the file.
     */
    public String getServiceAreaId() {
		return serviceAreaId;
	}



	public void setServiceAreaId(String serviceAreaId) {
		this.serviceAreaId = serviceAreaId;
	}



	/**
	 * Replaces only the code; locationName keeps its previous value.
	 */
	public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public String getLocationName() {
        return this.locationName;
    }
    
    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getCustomerSex() {
        return this.customerSex;
    }
    
    public void setCustomerSex(String customerSex) {
        this.customerSex = customerSex;
    }

    public String getCustomerBirthday() {
        return this.customerBirthday;
    }
    
    public void setCustomerBirthday(String customerBirthday) {
        this.customerBirthday = customerBirthday;
    }

    public String getCustomerLastloginTime() {
        return this.customerLastloginTime;
    }
    
    public void setCustomerLastloginTime(String customerLastloginTime) {
        this.customerLastloginTime = customerLastloginTime;
    }

    public String getCustomerLastloginIp() {
        return this.customerLastloginIp;
    }
    
    public void setCustomerLastloginIp(String customerLastloginIp) {
        this.customerLastloginIp = customerLastloginIp;
    }

    public String getCustomerType() {
        return this.customerType;
    }
    
    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public String getCustomerLevel() {
        return this.customerLevel;
    }
    
    public void setCustomerLevel(String customerLevel) {
        this.customerLevel = customerLevel;
    }

    public String getVerifcationType() {
        return this.verifcationType;
    }
    
    public void setVerifcationType(String verifcationType) {
        this.verifcationType = verifcationType;
    }

    public String getAuthStatus() {
        return this.authStatus;
    }
    
    public void setAuthStatus(String authStatus) {
        this.authStatus = authStatus;
    }

    public String getCustomerStatus() {
        return this.customerStatus;
    }
    
    public void setCustomerStatus(String customerStatus) {
        this.customerStatus = customerStatus;
    }

    public String getCustomerDesc() {
        return this.customerDesc;
    }
    
    public void setCustomerDesc(String customerDesc) {
        this.customerDesc = customerDesc;
    }

    public String getCustomerParam1() {
        return this.customerParam1;
    }
    
    public void setCustomerParam1(String customerParam1) {
        this.customerParam1 = customerParam1;
    }

    public String getCustomerParam2() {
        return this.customerParam2;
    }
    
    public void setCustomerParam2(String customerParam2) {
        this.customerParam2 = customerParam2;
    }

    public String getCustomerParam3() {
        return this.customerParam3;
    }
    
    public void setCustomerParam3(String customerParam3) {
        this.customerParam3 = customerParam3;
    }

    public String getCustomerParam4() {
        return this.customerParam4;
    }
    
    public void setCustomerParam4(String customerParam4) {
        this.customerParam4 = customerParam4;
    }

    public String getCustomerParam5() {
        return this.customerParam5;
    }
    
    public void setCustomerParam5(String customerParam5) {
        this.customerParam5 = customerParam5;
    }

    public String getCustomerParam6() {
        return this.customerParam6;
    }
    
    public void setCustomerParam6(String customerParam6) {
        this.customerParam6 = customerParam6;
    }

    public String getCustomerParam7() {
        return this.customerParam7;
    }
    
    public void setCustomerParam7(String customerParam7) {
        this.customerParam7 = customerParam7;
    }

    public String getCustomerParam8() {
        return this.customerParam8;
    }
    
    public void setCustomerParam8(String customerParam8) {
        this.customerParam8 = customerParam8;
    }

    /**
     * Returns the stored text unchanged, or null if never set, so test it with a null-safe
     * comparison.
     */
    public String getIsNewcustomer() {
        return this.isNewcustomer;
    }
    
    public void setIsNewcustomer(String isNewcustomer) {
        this.isNewcustomer = isNewcustomer;
    }

    public String getCustomerParam9() {
        return this.customerParam9;
    }
    
    public void setCustomerParam9(String customerParam9) {
        this.customerParam9 = customerParam9;
    }

    public String getIsDelete() {
        return this.isDelete;
    }
    
    /**
     * Any string is accepted; the class does not restrict the delete flag to particular values.
     */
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
    
    /**
     * Setting any other field does not refresh updateTime or updateUser; the caller sets them
     * explicitly.
     */
    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getUpdateUser() {
        return this.updateUser;
    }
    
    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }

    public String getCustomerParam10() {
        return this.customerParam10;
    }
    
    /**
     * Params 10 to 15 follow the audit fields and are the last six arguments of the full
     * constructor.
     */
    public void setCustomerParam10(String customerParam10) {
        this.customerParam10 = customerParam10;
    }

    public String getCustomerParam11() {
        return this.customerParam11;
    }
    
    public void setCustomerParam11(String customerParam11) {
        this.customerParam11 = customerParam11;
    }

    public String getCustomerParam12() {
        return this.customerParam12;
    }
    
    public void setCustomerParam12(String customerParam12) {
        this.customerParam12 = customerParam12;
    }

    public String getCustomerParam13() {
        return this.customerParam13;
    }
    
    public void setCustomerParam13(String customerParam13) {
        this.customerParam13 = customerParam13;
    }

    public String getCustomerParam14() {
        return this.customerParam14;
    }
    
    public void setCustomerParam14(String customerParam14) {
        this.customerParam14 = customerParam14;
    }

    public String getCustomerParam15() {
        return this.customerParam15;
    }
    
    /**
     * Last of the plain accessors; like all the others it stores the argument without checks.
     */
    public void setCustomerParam15(String customerParam15) {
        this.customerParam15 = customerParam15;
    }
 

}
