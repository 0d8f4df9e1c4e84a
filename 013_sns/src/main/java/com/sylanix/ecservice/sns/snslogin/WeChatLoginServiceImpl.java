/*
 * Logs a user in through WeChat. getAccessTokenAndUid posts the code with the app id and secret
 * and keeps the access token, the openid (as uid) and the app id. getUserInfo sends the token and
 * openid to the user-info endpoint, maps the reply to customer fields and passes the unionid
 * through. getUid calls that same endpoint to confirm which openid a token belongs to.
 */
package com.sylanix.ecservice.sns.snslogin;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.HttpUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.springframework.stereotype.Service;

@Service("WeChatLoginService")
public class WeChatLoginServiceImpl extends ECBaseBean implements ISNSLoginService {
	@Override
	public Map<String, String> getAccessTokenAndUid(String code,final Map<String, String> mapSns) {
		Map<String, String> token = new HashMap<String, String>();

		Map<String, String> mapParam = new HashMap<String, String>();
		mapParam.put("grant_type", "authorization_code");
		mapParam.put("code", code);
		mapParam.put("appid", mapSns.get("SNS_APPID"));
		mapParam.put("secret", mapSns.get("SNS_SECRECT"));

		try {
			String jsonStr = HttpUtil.postByHttpClient(RDPUtil.getSysConfig("sns.wechat.token.url"), mapParam);
			JSONObject jReturn = JSONUtil.getJSONObjectFromStr(jsonStr);
			token.put("accessToken", (String)jReturn.get("access_token"));
			token.put("uid", jReturn.getString("openid"));
			token.put("SNS_APPID",mapSns.get("SNS_APPID"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return token;
	}

	@Override
	public Map<String, Object> getUserInfo(Map<String, String> token) {
		Map<String, Object> mapCustomer = null;
		try {
			String jsonStr = HttpUtil.readContentFromGet(RDPUtil.getSysConfig("sns.wechat.userinfo.url") + "?access_token="+token.get("accessToken")+"&openid="+token.get("uid") );
			JSONObject jReturn = JSONUtil.getJSONObjectFromStr(jsonStr);
			token.put("accessToken", (String) jReturn.get("access_token"));
			Map<String, Object> userData = new HashMap<String, Object>();
			userData.putAll(jReturn);

			mapCustomer = new HashMap<String, Object>();
			mapCustomer.put("CUSTOMER_NO", token.get("uid"));
			mapCustomer.put("CUSTOMER_TOKEN",token.get("uid"));
			String customerNickName = (String) userData.get("nickname");
			// An empty nickname gives null instead of a customer.
			if(StringUtil.isEmpty(customerNickName)){
				return null;
			}
			mapCustomer.put("CUSTOMER_NICKNAME", userData.get("nickname"));
			// Sex may come back as a number, so it is turned into a string first. 1 and 2 map to
			// D00401 and D00402, and anything else, a missing value included, gives an empty
			// string.
			String sex = userData.get("sex")+"";
			if("1".equals(sex)){
				sex="D00401";
			}else if("2".equals(sex)){
				sex="D00402";
			} else {
				sex="";
			}
			mapCustomer.put("CUSTOMER_SEX",sex);
			mapCustomer.put("PROVINCE_CODE", userData.get("province"));
			mapCustomer.put("CITY_CODE", userData.get("city"));
			String headimgurl = (String) userData.get("headimgurl");
			if(StringUtil.isNotEmpty(headimgurl)){
				// Replaces the last path segment with 132, so .../abc/0 becomes .../abc/132. A URL
				// with no slash past its first character is kept as it is.
				int nLastIndex = headimgurl.lastIndexOf("/");
				if(nLastIndex>0){
					headimgurl = headimgurl.substring(0,nLastIndex+1)+"132";
				}
			}
			mapCustomer.put("HEAD_IMAGE_URL",headimgurl);
			mapCustomer.put("unionid",userData.get("unionid"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapCustomer;
	}

	@Override
	public String getUid(String accessToken, String uid) {
		// Unlike getUserInfo, both values are URL-encoded here. A null token or uid makes encoding
		// throw, which is caught and gives null.
		try {
			// The reply carries the openid only when the access token is that openid's.
			String jsonStr = HttpUtil.readContentFromGet(RDPUtil.getSysConfig("sns.wechat.userinfo.url") + "?access_token=" + URLEncoder.encode(accessToken, "UTF-8") + "&openid=" + URLEncoder.encode(uid, "UTF-8"));
			return (String) JSONUtil.getJSONObjectFromStr(jsonStr).get("openid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
