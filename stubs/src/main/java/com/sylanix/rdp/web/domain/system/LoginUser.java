// Stand-in for the maker's platform class LoginUser (the signed-in admin user kept in the HTTP session
// under "LoginUser"), written from its callers in this tree.
package com.sylanix.rdp.web.domain.system;

import java.io.Serializable;

public class LoginUser implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String loginUserId;

	private final String loginUserName;

	/** Made by the admin sign-in, which puts it into the session as "LoginUser". */
	public LoginUser(String loginUserId, String loginUserName) {
		this.loginUserId = loginUserId;
		this.loginUserName = loginUserName;
	}

	public String getLoginUserId() {
		return loginUserId;
	}

	public String getLoginUserName() {
		return loginUserName;
	}
}
