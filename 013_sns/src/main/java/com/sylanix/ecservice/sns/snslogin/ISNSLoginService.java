package com.sylanix.ecservice.sns.snslogin;

import java.util.Map;

/**
 * Each implementation exchanges a login code for a token, then loads the user's profile; getUid asks the
 * provider whose access token a client sent.
 */
public interface ISNSLoginService {
	public Map<String, String> getAccessTokenAndUid(String code,Map<String, String> mapSns);
	public Map<String, Object> getUserInfo(Map<String, String> token);
	/** The uid that the provider gives for the access token (sent with the uid where the provider asks for it); null when it gives none. */
	public String getUid(String accessToken, String uid);
}
