package com.sylanix.ecservice.sns.snslogin;

import java.util.Map;

/**
 * Each implementation exchanges a login code for a token, then loads the user's profile.
 */
public interface ISNSLoginService {
	public Map<String, String> getAccessTokenAndUid(String code,Map<String, String> mapSns);
	public Map<String, Object> getUserInfo(Map<String, String> token);
}
