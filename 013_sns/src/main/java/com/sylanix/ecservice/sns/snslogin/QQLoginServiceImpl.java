/*
 * Logs a user in through QQ. getAccessTokenAndUid posts the login code with the app id and secret
 * from mapSns and reads the access token from a form-encoded reply. It then asks the openid
 * endpoint which openid owns that token. getUserInfo takes the map that call returns, using its
 * accessToken, SNS_APPID and uid keys as the user-info query, and turns the JSON reply into
 * customer fields. getUid reuses the openid lookup to trace a token a client sent to its openid.
 */
package com.sylanix.ecservice.sns.snslogin;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.HttpUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.springframework.stereotype.Service;

@Service("QQLoginService")
public class QQLoginServiceImpl extends ECBaseBean implements ISNSLoginService {
	@Override
	public Map<String, String> getAccessTokenAndUid(String code,Map<String, String> mapSns) {
		Map<String, String> token = new HashMap<String, String>();

		Map<String, String> mapParam = new HashMap<String, String>();
		mapParam.put("grant_type", "authorization_code");
		mapParam.put("code", code);
		try {
			// The redirect URI arrives URL-encoded and is decoded before posting. If UTF-8
			// decoding fails, the parameter is left out and the post goes on without it.
			mapParam.put("redirect_uri", URLDecoder.decode(mapSns.get("redirect_uri"),"UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		mapParam.put("client_id", mapSns.get("SNS_APPID"));
		mapParam.put("client_secret", mapSns.get("SNS_SECRECT"));

		try {
			String jsonStr = HttpUtil.postByHttpClient(RDPUtil.getSysConfig("sns.qq.token.url"), mapParam);
			// The token reply is read as key=value pairs, not as JSON.
			Map<String,String> params = parseResult(jsonStr);
			String accessToken = params.get("access_token");
			// Null means the provider gave no token or no openid. An exception anywhere in this
			// block leaves the empty map to be returned instead.
			if(StringUtil.isEmpty(accessToken)){
				return null;
			}
			String openId = getOpenId(accessToken);
			if(StringUtil.isEmpty(openId)){
				return null;
			}
			token.put("accessToken", accessToken);
			token.put("uid", openId);
			token.put("SNS_APPID", mapSns.get("SNS_APPID"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return token;
	}
	@Override
	public String getUid(String accessToken, String uid) {
		try {
			return getOpenId(accessToken);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/** The openid that QQ gives for the access token, or null. */
	private String getOpenId(String accessToken) throws UnsupportedEncodingException {
		// The reply may be wrapped as a callback call. The replacements strip the word callback,
		// parentheses, semicolons and line breaks so that the rest parses as JSON.
		String jsonStr = HttpUtil.readContentFromGet(RDPUtil.getSysConfig("sns.qq.openid.url") + "?access_token="+URLEncoder.encode(accessToken, "UTF-8"));
		jsonStr=StringUtil.safeReplace(jsonStr,"callback","");
		jsonStr=StringUtil.safeReplace(jsonStr,"(","");
		jsonStr=StringUtil.safeReplace(jsonStr,")","");
		jsonStr=StringUtil.safeReplace(jsonStr,";","");
		jsonStr=StringUtil.safeReplace(jsonStr,"\r","");
		jsonStr=StringUtil.safeReplace(jsonStr,"\n","");
		jsonStr=StringUtil.safeTrim(jsonStr);
		JSONObject jReturn = JSONUtil.getJSONObjectFromStr(jsonStr);
		return jReturn==null ? null : (String)jReturn.get("openid");
	}
	/**
	 * Splits on & and then on =, keeping only pairs that have a value. For example,
	 * access_token=ab&x=&y=1 gives access_token→ab and y→1. A value that holds = is cut at its
	 * first =.
	 */
	private Map<String, String> parseResult(String strValue){
		Map<String,String> params= new HashMap<String,String>();
		String[] arrParams = strValue.split("&");
		for(int i=0;i<arrParams.length;i++){
			String[] arrParam = arrParams[i].split("=");
			if(arrParam.length>1){
				params.put(arrParam[0], arrParam[1]);
			}
		}
		return params;
	}
	@Override
	public Map<String, Object> getUserInfo(Map<String, String> token) {
		Map<String, Object> mapCustomer = null;

		try {
			// Query values are joined unencoded from the map built by getAccessTokenAndUid.
			String jsonStr = HttpUtil.readContentFromGet(RDPUtil.getSysConfig("sns.qq.userinfo.url") + "?access_token="+token.get("accessToken")+"&oauth_consumer_key="+token.get("SNS_APPID")+"&openid="+token.get("uid") );
			JSONObject jReturn = JSONUtil.getJSONObjectFromStr(jsonStr);
			token.put("accessToken", (String) jReturn.get("access_token"));
			Map<String, String> userData = new HashMap<String, String>();
			userData.putAll(jReturn);

			mapCustomer = new HashMap<String, Object>();
			mapCustomer.put("CUSTOMER_NO", token.get("uid"));
			mapCustomer.put("CUSTOMER_TOKEN",token.get("uid"));
			String nickName = userData.get("nickname");
			// No nickname means no customer, so null is returned. Null is also returned when the
			// reply fails to parse before mapCustomer is created.
			if(StringUtil.isEmpty(nickName)){
				return null;
			}
			mapCustomer.put("CUSTOMER_NICKNAME",nickName);
			String sex = userData.get("gender");
			// The two QQ gender values map to D00401 and D00402. Anything else, including a
			// missing gender, becomes an empty string.
			if("男".equals(sex)){
				sex="D00401";
			}else if("女".equals(sex)){
				sex="D00402";
			} else {
				sex="";
			}
			mapCustomer.put("CUSTOMER_SEX",sex);
			mapCustomer.put("PROVINCE_CODE", userData.get("province"));
			mapCustomer.put("CITY_CODE", userData.get("city"));
			mapCustomer.put("HEAD_IMAGE_URL", userData.get("figureurl_qq_1"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapCustomer;
	}
}
