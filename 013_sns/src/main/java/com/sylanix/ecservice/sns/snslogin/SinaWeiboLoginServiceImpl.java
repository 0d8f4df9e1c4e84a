/*
 * Logs a user in through Sina Weibo. getAccessTokenAndUid posts the code with the app id, secret
 * and redirect URI, then reads the access token and uid from the JSON reply. getUserInfo queries
 * the profile with that token and uid and builds customer fields, turning Weibo's province and
 * city ids into names through getWeiBoProvinceCity. That lookup table is downloaded once as XML
 * and kept in a cache that later calls share. getUid asks the token-info endpoint which uid owns a
 * given token.
 */
package com.sylanix.ecservice.sns.snslogin;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.HttpUtil;
import com.sylanix.rdp.common.util.JSONUtil;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.springframework.stereotype.Service;

@Service("SinaWeiboLoginService")
public class SinaWeiboLoginServiceImpl extends ECBaseBean implements ISNSLoginService {
	@Override
	public Map<String, String> getAccessTokenAndUid(String code,Map<String, String> mapSns) {
		Map<String, String> token = new HashMap<String, String>();

		Map<String, String> mapParam = new HashMap<String, String>();
		mapParam.put("grant_type", "authorization_code");
		mapParam.put("code", code);
		// Unlike the QQ flow, the redirect URI is passed on as received, without decoding.
		mapParam.put("redirect_uri", mapSns.get("redirect_uri"));
		mapParam.put("client_id", mapSns.get("SNS_APPID"));
		mapParam.put("client_secret", mapSns.get("SNS_SECRECT"));

		try {
			String jsonStr = HttpUtil.postByHttpClient(RDPUtil.getSysConfig("sns.weibo.token.url"), mapParam);
			JSONObject jReturn = JSONUtil.getJSONObjectFromStr(jsonStr);
			token.put("accessToken", (String) jReturn.get("access_token"));
			// No SNS_APPID is stored here, so the token holds only accessToken and uid. If the uid
			// is missing from the reply, the exception leaves the map holding just the token.
			token.put("uid", jReturn.getString("uid"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return token;
	}

	@Override
	public Map<String, Object> getUserInfo(Map<String, String> token) {
		Map<String, Object> mapCustomer = null;

		try {
			String jsonStr = HttpUtil.readContentFromGet(RDPUtil.getSysConfig("sns.weibo.userinfo.url") + "?access_token="+token.get("accessToken")+"&uid="+token.get("uid") );
			JSONObject jReturn = JSONUtil.getJSONObjectFromStr(jsonStr);
			token.put("accessToken", (String) jReturn.get("access_token"));
			Map<String, String> userData = new HashMap<String, String>();
			userData.putAll(jReturn);
			userData.put("uid",token.get("uid"));

			mapCustomer = new HashMap<String, Object>();
			mapCustomer.put("CUSTOMER_NO", token.get("uid"));
			mapCustomer.put("CUSTOMER_TOKEN",token.get("uid"));
			mapCustomer.put("CUSTOMER_NICKNAME",userData.get("screen_name"));
			mapCustomer.put("CUSTOMER_DESC", userData.get("description"));
			// Weibo's m and f map to D00401 and D00402. Any other value becomes an empty string.
			String sex = userData.get("gender");
			if("m".equals(sex)){
				sex="D00401";
			}else if("f".equals(sex)){
				sex="D00402";
			} else {
				sex="";
			}
			mapCustomer.put("CUSTOMER_SEX",sex);
			String provinceCode = "";
			String cityCode = "";
			// Province and city ids become names here, so PROVINCE_CODE and CITY_CODE hold names.
			// Both stay empty strings when the id pair has no entry in the table.
			Map<String,String> mapProvinceCity = getWeiBoProvinceCity(userData.get("province"),userData.get("city"));
			if(mapProvinceCity !=null){
				provinceCode = mapProvinceCity.get("PROVINCE_NAME");
				cityCode = mapProvinceCity.get("CITY_NAME");
			}
			mapCustomer.put("PROVINCE_CODE", provinceCode);
			mapCustomer.put("CITY_CODE", cityCode);
			mapCustomer.put("HEAD_IMAGE_URL", userData.get("avatar_large"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapCustomer;
	}
	@Override
	public String getUid(String accessToken, String uid) {
		Map<String, String> mapParam = new HashMap<String, String>();
		mapParam.put("access_token", accessToken);
		try {
			// The token-info endpoint needs only the token, so the uid argument plays no part
			// here.
			String jsonStr = HttpUtil.postByHttpClient(RDPUtil.getSysConfig("sns.weibo.tokeninfo.url"), mapParam);
			return JSONUtil.getJSONObjectFromStr(jsonStr).getString("uid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Returns the PROVINCE_NAME/CITY_NAME map for the id pair. It gives null when the pair is not
	 * in the table, and an empty map when loading or parsing fails, since exceptions are
	 * swallowed.
	 */
	private Map<String,String> getWeiBoProvinceCity(String province, String city){
		Map<String,String> mapReturn = new HashMap<String,String>();
		Map<String,Object> mapProvinceCity = null;
		try {
			// The table is built only on a cache miss and saved only after the whole XML has been
			// read. A failed download therefore leaves nothing cached, and the next call tries
			// again.
			mapProvinceCity = (Map<String,Object>)getCache("SINA_WEIBO_PROVINCECITY");
			if(mapProvinceCity == null){
				mapProvinceCity = new HashMap<String,Object>();
				String povinceXML = HttpUtil.readContentFromGet(RDPUtil.getSysConfig("sns.weibo.provinces.url"));
				SAXReader reader = new SAXReader();//创建一个解析xml的类对象
				//禁止加载外部实体
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				StringReader sr = new StringReader(povinceXML);
				Document document = reader.read(sr);
				OutputFormat format = OutputFormat.createPrettyPrint();
				format.setEncoding("UTF-8");//设置编码格式为utf-8

				Element root=document.getRootElement();//获取根节点对象
				// Each child of the root is a province, and each of its children is a city. Ids
				// and names come from their id and name attributes.
				List listProvince=root.elements();
				for(int i=0;i<listProvince.size();i++){
					Element elProvince = (Element)listProvince.get(i);

					String provinceId = elProvince.attributeValue("id");

					String provinceName = elProvince.attributeValue("name");
					List listCity=elProvince.elements();
					for(int j=0;j<listCity.size();j++){
						Element elCity = (Element)listCity.get(j);
						Map<String,String> mapCity = new HashMap<String,String>();
						String cityId = elCity.attributeValue("id");
						String cityName = elCity.attributeValue("name");
						// Keys join the two ids with a hyphen, so province 7 and city 3 give 7-3.
						// This is the same form looked up below with the profile's ids.
						mapProvinceCity.put(provinceId+"-"+cityId, mapCity);
						//直辖市的城市名取省名
						if("11".equals(provinceId)||"12".equals(provinceId)||"31".equals(provinceId)||"50".equals(provinceId)){
							mapCity.put("PROVINCE_NAME", provinceName);
							mapCity.put("CITY_NAME",provinceName);
						} else {
							mapCity.put("PROVINCE_NAME", provinceName);
							mapCity.put("CITY_NAME",cityName);
						}
					}
				}
				saveCache("SINA_WEIBO_PROVINCECITY", mapProvinceCity);
			}
			mapReturn = (Map<String,String>)mapProvinceCity.get(province+"-"+city);
		} catch (Exception e) {
		}
		return mapReturn;
	}
}
