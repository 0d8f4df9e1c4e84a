/*
 * Loads third-party login and share rows from SNSDataMapper, caches them, and serves lookups over
 * the cached login rows. On first load each login row gains three derived URLs: the local link
 * that starts the login, the callback URL, and the provider's authorization URL with a STATE
 * placeholder that the controller fills in. getSNSLoginInfo and getSNSLoginList both read that
 * same cached, enriched list and return the cached maps themselves.
 */
package com.sylanix.ecservice.sns.service;

import com.sylanix.ecservice.common.service.BaseDataService;
import com.sylanix.ecservice.sns.dao.SNSDataMapper;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("SNSDataService")
public class SNSDataService extends BaseDataService {
    @Autowired
    private SNSDataMapper sNSDataMapper;

    /**
     * 得到所有第三方登录信息。
     * @return
     */
    private List<Map<String, String>> getAllSNSLoginList() {
        List<Map<String, String>> lisReturn = null;
        try {
            // While the cache returns a list for this key, rows are neither re-read nor rebuilt.
            String cacheID = "E_SNS_LOGIN_";
            lisReturn = (List<Map<String, String>>)getCache(cacheID);
            String baseURL = RDPUtil.getSysConfig("ec.baseurl");
        	// ec.baseurl is given a trailing slash so the callback path can be appended directly.
        	if (!baseURL.endsWith("/")) {
        		baseURL += "/";
        	}
            if (lisReturn == null) {
                List<Map<String, String>> lisSNSLoginList = sNSDataMapper.getSNSLoginList();
                for (Map<String,String> theMap:lisSNSLoginList) {
                    String snsNo = theMap.get("SNS_NO");
                    String snsType = theMap.get("SNS_TYPE");
                    String appId = theMap.get("SNS_APPID");
                    String snsReturnURL = theMap.get("SNS_RETURN_URL");

                    int nIndex = snsReturnURL.lastIndexOf("/");
                    snsReturnURL = snsReturnURL.substring(0,nIndex+1);

                    String linkURL = snsReturnURL + snsNo + "/SNS-Login.htm";
                    String redirectURL = baseURL + snsNo + "/SNS-LoginReturn.htm";
                    String authorizeURL = "";
                    //根据SNS_TYPE(SinaWebo/QQ/WeChat)，得到不同的登录请求URL
                    if ("ECC901".equals(snsType)) {
                        // ECC901 inserts the callback URL unencoded. ECC902 and ECC903 URL-encode
                        // it in UTF-8 first, and that encoded form is also what redirect_uri
                        // stores.
                        authorizeURL = RDPUtil.getSysConfig("sns.weibo.authorize.url") + "?client_id="+ appId +"&state=STATE&response_type=code&redirect_uri="+ redirectURL;
                    } else if ("ECC902".equals(snsType)) {
                    	redirectURL = URLEncoder.encode(redirectURL, "UTF-8");
                        authorizeURL = RDPUtil.getSysConfig("sns.qq.authorize.url") + "?response_type=code&client_id="+ appId +"&state=STATE&redirect_uri="+ redirectURL+"&scope=get_user_info";
                    } else if ("ECC903".equals(snsType)) {
                    	redirectURL = URLEncoder.encode(redirectURL, "UTF-8");
                        authorizeURL = RDPUtil.getSysConfig("sns.wechat.authorize.url") + "?appid="+ appId +"&redirect_uri="+ redirectURL +"&response_type=code&scope=snsapi_login&state=STATE#wechat_redirect";
                    }
                    
                    theMap.put("linkURL", linkURL);//客户端登录页面使用的链接URL，该页面再将链接URL重定向到authorizeURL
                    theMap.put("redirect_uri", redirectURL);//授权回调的链接URL
                    theMap.put("authorizeURL", authorizeURL);//组装各个SNS_TYPE对应的登录请求URL
                }

                // Rows are cached after enrichment, so every later read already has linkURL,
                // redirect_uri and authorizeURL.
                lisReturn = lisSNSLoginList;
                this.saveCache(cacheID, lisSNSLoginList);
            }
        } catch(Exception e) {
            // On any exception the value read from the cache is returned, possibly null; both
            // callers in this class check for null.
            e.printStackTrace();
        }
        return lisReturn;
    }

    /**
     * 得到所有第三方分享信息。
     * @return
     */
    public List<Map<String, String>> getAllSNSShareList() {
        List<Map<String, String>> lisReturn = null;
        try {
            String cacheID = "E_SNS_SHARE_";
            // Same cache-or-load pattern as the login list, but rows are stored exactly as the
            // mapper returns them.
            lisReturn = (List<Map<String, String>>)getCache(cacheID);
            if (lisReturn == null) {
                List<Map<String, String>> lisSNSShareList = sNSDataMapper.getSNSShareList();
                lisReturn = lisSNSShareList;
                this.saveCache(cacheID, lisSNSShareList);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return lisReturn;
    }

    /**
     * 得到snsId对应登录信息。
     * @param snsId
     * @return
     */
    public Map<String, String> getSNSLoginInfo(String snsId) {
        // Returns the first row, in list order, whose SNS_ID, SNS_NO or SNS_APPID equals snsId. It
        // returns null for an empty snsId, for no match, or when no list could be loaded.
        Map<String, String> mapReturn = null;
        List<Map<String, String>> lisReturn = this.getAllSNSLoginList();
        if (lisReturn != null && StringUtil.isNotEmpty(snsId)) {
            for (Map<String,String> theMap:lisReturn) {
                String theSnsId = theMap.get("SNS_ID");
                String theSnsNo = theMap.get("SNS_NO");
                String theSnsAppID = theMap.get("SNS_APPID");
                if (snsId.equals(theSnsId) || snsId.equals(theSnsNo) || snsId.equals(theSnsAppID)) {
                    mapReturn = theMap;
                    break;
                }
            }
        }
        return mapReturn;
    }

    /**
     * 得到clientType对应登录信息。
     * @param clientType
     * @return
     */
    public List<Map<String, String>> getSNSLoginList(String clientType) {
        // The result is never null: it is empty when loading failed or no row has this client
        // type. clientType itself must be non-null for the comparison.
        List<Map<String, String>> lisReturn = new ArrayList<Map<String, String>>();
        List<Map<String, String>> lisSns = this.getAllSNSLoginList();
        if (lisSns != null) {
            for (Map<String,String> theMap:lisSns) {
                String theClientType = theMap.get("CLIENT_TYPE");
                if (clientType.equals(theClientType)) {
                    lisReturn.add(theMap);
                }
            }
        }
        return lisReturn;
    }
}
