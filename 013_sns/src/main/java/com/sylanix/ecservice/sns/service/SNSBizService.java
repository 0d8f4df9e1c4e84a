/*
 * Runs the server side of a third-party login callback and serves the login and share link lists,
 * dispatched by name through execute. For a callback, the provider row is found by SNS_ID, and
 * SNS_TYPE picks an ISNSLoginService bean. That service turns the authorization code, or a
 * verified uid and access token, into a uid and a user profile. The uid, and then any unionid, is
 * looked up through customerService. If no customer matches, one is created from the profile, and
 * any resolved customer is logged in against the cookie value passed from the controller.
 */
package com.sylanix.ecservice.sns.service;

import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.common.entity.ECConstant;
import com.sylanix.ecservice.sns.snslogin.ISNSLoginService;
import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.web.upload.utils.FileUploadUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *向SNSBizService传递的参数需包含METHOD<br>
 * METHOD=getSNSList方法获取登录方式，METHOD=getSNSShareList方法获取分享方式<br>
 *
 */
@Service("SNSBizService")
public class SNSBizService implements RDPBaseBizService {
    @Autowired
    private SNSDataService sNSDataService;

    public Map<String, Object> execute(Map<String, Object> params) {
        Map<String, Object> mapReturn = new HashMap<String, Object>();

        // Both METHOD and method keys are accepted; METHOD wins when non-empty.
        String method = (String)params.get("METHOD");
        if (StringUtil.isEmpty(method)) {
            method = (String)params.get("method");
        }

        // An unknown or missing method still returns a map that is empty apart from RESULT.
        if ("snsReturn".equals(method)) {
            mapReturn = this.snsReturn(params);
        } else if ("getSNSList".equals(method)) {
            mapReturn = this.getSNSList(params);
        } else if ("getSNSShareList".equals(method)) {
            mapReturn = this.getSNSShareList(params);
        }
        // RESULT is set to 1 on every path, even when snsReturn found no provider or no customer,
        // so CUSTOMER_ID is what shows whether login worked.
        mapReturn.put("RESULT", "1");
        return mapReturn;
    }

    private Map<String, Object> snsReturn(Map<String, Object> params) {
        Map<String, Object> mapReturn = new HashMap<String, Object>();
        String cookieValue = (String)params.get("COOKIE_VALUE");
        String snsId = (String)params.get("SNS_ID");
        Map<String, String> mapSns = sNSDataService.getSNSLoginInfo(snsId);
        // For an unknown SNS_ID the result has no CUSTOMER_ID and no login is attempted.
        if (mapSns == null || mapSns.isEmpty()) {
            return mapReturn;
        }
        // Copying the provider row into the result is how the controller gets SNS_RETURN_URL.
        mapReturn.putAll(mapSns);

        String snsType = mapSns.get("SNS_TYPE");

        ISNSLoginService snsLoginService = null;
        String customerId = "";

        //根据SNS_TYPE，得到不同的登录服务实现(SinaWeiboLoginService/QQLoginService/WeChatLoginService)
        if ("ECC901".equals(snsType)) {
            snsLoginService = (ISNSLoginService) RDPContext.getContext().getBean("SinaWeiboLoginService");
        } else if ("ECC902".equals(snsType)) {
            snsLoginService = (ISNSLoginService) RDPContext.getContext().getBean("QQLoginService");
        } else if ("ECC903".equals(snsType)) {
            snsLoginService = (ISNSLoginService) RDPContext.getContext().getBean("WeChatLoginService");
        }

        customerId = this.snsReturnProcess(snsLoginService,params, mapSns);
        
        mapReturn.put("CUSTOMER_ID", customerId);

        // Only a non-empty customer id leads to the customerService login. A null id (token or uid
        // check failed) and an empty id (no profile) both skip it.
        if (StringUtil.isNotEmpty(customerId)) {
            Map<String, Object> mapCustomer = new HashMap<String, Object>();
            mapCustomer.put("CUSTOMER_NO", customerId);
            mapCustomer.put("CUSTOMER_NO_TYPE", "ID");
            mapCustomer.put("COOKIE_VALUE", cookieValue);
            RDPUtil.execBaseBizService("customerService", "login", mapCustomer);
        }

        return mapReturn;
    }
    
    /**
     * Returns null when no token or uid could be obtained or verified, and an empty string when a
     * new user's profile cannot be fetched. Otherwise it returns an existing or newly created
     * customer id.
     */
    private String snsReturnProcess(ISNSLoginService snsLoginService,Map<String, Object> params, Map<String, String> mapSns) {
        String code = (String)params.get("code");//授权回调的code
        String uid = (String)params.get("uid");//已授权用户的uid
        
        Map<String, String> mapToken = new HashMap<String, String>();
        // There are two entry modes. A client that already holds an access token sends uid and
        // accessToken; otherwise the authorization code is exchanged through getAccessTokenAndUid.
        if (StringUtil.isNotEmpty(uid)){
            mapToken.put("accessToken", (String)params.get("accessToken"));
            mapToken.put("uid", uid);
            mapToken.put("SNS_APPID", mapSns.get("SNS_APPID"));
            //uid须是第三方按accessToken给出的uid
            if (!uid.equals(snsLoginService.getUid((String)params.get("accessToken"), uid))) {
                // The supplied uid is accepted only when the provider returns the same uid for
                // that access token; a mismatch is handled like a failed exchange.
                mapToken = null;
            }
        } else {
            mapToken = snsLoginService.getAccessTokenAndUid(code, mapSns);
        }

        if (mapToken == null) {
            return null;
        }

        Map<String, Object> mapCheckCustomer = new HashMap<String, Object>();
        mapCheckCustomer.put("CUSTOMER_NO", mapToken.get("uid"));
        // The provider uid is first matched as a customer number of type TOKEN.
        mapCheckCustomer.put("CUSTOMER_NO_TYPE", "TOKEN");

        Map<String, Object> mapReturn = RDPUtil.execBaseBizService("customerService", "getCustomerInfo", mapCheckCustomer);
        CustomerInfo customerInfo = (CustomerInfo)mapReturn.get("CUSTOMER_INFO");
        String customerId = "";
        if (customerInfo == null || StringUtil.isEmpty(customerInfo.getCustomerId())) {
            // No customer is stored for this uid, so the provider profile is fetched; both the
            // unionid match and customer creation need it.
            Map<String, Object> mapCustomer = snsLoginService.getUserInfo(mapToken);//获取用户信息
            if (mapCustomer == null || mapCustomer.isEmpty()) {
                return "";
            }
            //根据unionid判断用户是否存在，一个unionid只对应一个用户
            String unionId = (String) mapCustomer.get("unionid");
            // A customer already stored under this unionid is returned directly, so a new uid
            // carrying a known unionid joins that account instead of creating a second one.
            if (StringUtil.isNotEmpty(unionId)) {
            	mapCustomer.put("CUSTOMER_NO", unionId);
            	mapCustomer.put("CUSTOMER_NO_TYPE", "UNIONID");
                mapReturn = RDPUtil.execBaseBizService("customerService", "getCustomerInfo", mapCustomer);
                customerInfo = (CustomerInfo)mapReturn.get("CUSTOMER_INFO");
                if (customerInfo != null && StringUtil.isNotEmpty(customerInfo.getCustomerId())) {
                	return customerInfo.getCustomerId();
                } else {
                	//unionid无对应用户，记录unionid并以uid作为客户号
                    mapCustomer.put("CUSTOMER_UNIONID", unionId);
                    // With no unionid match, the new customer keeps the unionid in
                    // CUSTOMER_UNIONID but is keyed by the provider uid.
                    mapCustomer.put("CUSTOMER_NO", mapToken.get("uid"));
                }
            }
            
            //把映射过来的省、市名称转成具体的省、市码
            String provinceCode = (String) mapCustomer.get("PROVINCE_CODE");
            String cityCode = (String) mapCustomer.get("CITY_CODE");
            // The profile gives province and city names. Each name is swapped for the code of a
            // row whose name contains it, with single quotes doubled inside the SQL literal.
            if (StringUtil.isNotEmpty(provinceCode)) {
                String querySQL = "SELECT PROVINCE_CODE FROM R_BASE_PROVINCE WHERE PROVINCE_NAME LIKE '%"+ provinceCode.replace("'", "''") +"%'";
                provinceCode =  (String) RDPUtil.queryRowData(querySQL).get("PROVINCE_CODE");
            }
            if (StringUtil.isNotEmpty(cityCode)) {
                String querySQL = "SELECT CITY_CODE FROM R_BASE_CITY WHERE CITY_NAME LIKE '%"+ cityCode.replace("'", "''") +"%'";
                cityCode =  (String) RDPUtil.queryRowData(querySQL).get("CITY_CODE");
            }
            mapCustomer.put("PROVINCE_CODE", provinceCode);
            mapCustomer.put("CITY_CODE", cityCode);

            //创建用户
            mapReturn = RDPUtil.execBaseBizService("customerService", "createCustomer", mapCustomer);
            // customerId comes from createCustomer's CUSTOMER_ID, and the avatar below is stored
            // under that id.
            customerId = (String)mapReturn.get("CUSTOMER_ID");
            //如果返回了头像路径，则把头像保存
            String headimgurl = (String) mapCustomer.get("HEAD_IMAGE_URL");
            // Any exception from the avatar download is caught, so the created customer id is
            // still returned.
            if (StringUtil.isNotEmpty(headimgurl)){
                HttpClient httpClient = new HttpClient();
                try {
                    FileUploadUtil.uploadHttpFile(customerId, "", "jpg", headimgurl, httpClient);
                } catch (Exception e) {
                }
            }
        } else {
        	customerId = customerInfo.getCustomerId();
        }

        return customerId;
    }

    /**
     * 得到用户发起第三方登录页面链接。
     * @param paramMap的map中可带客户端类型（CLIENT_TYPE），默认为WEB
     * @return
     */
    public Map<String, Object> getSNSList(Map<String, Object> paramMap) {
        Map<String, Object> mapReturn = new HashMap<String, Object>();
        // CLIENT_TYPE defaults to the WEB constant, and each row's CLIENT_TYPE must equal it
        // exactly to be listed.
        String clientType = (String)paramMap.get("CLIENT_TYPE");
        if (StringUtil.isEmpty(clientType)) {
            clientType = ECConstant.ClientType.WEB.value;
        }
        mapReturn.put("valueList", sNSDataService.getSNSLoginList(clientType));
        mapReturn.put("RESULT", "1");
        return mapReturn;
    }
    
    /**
     * 得到用户发起第三方分享页面链接。
     * @param paramMap
     * @return
     */
    public Map<String, Object> getSNSShareList(Map<String, Object> paramMap) {
        Map<String, Object> mapReturn = new HashMap<String, Object>();
        // Share rows come back unfiltered from the cached list.
        mapReturn.put("valueList", sNSDataService.getAllSNSShareList());
        mapReturn.put("RESULT", "1");
        return mapReturn;
    }

}
