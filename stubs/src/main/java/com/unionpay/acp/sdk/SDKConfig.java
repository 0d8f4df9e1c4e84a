// Stand-in for the UnionPay SDK class com.unionpay.acp.sdk.SDKConfig, written from its callers in this tree.
package com.unionpay.acp.sdk;

import com.sylanix.rdp.common.service.RDPUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The UnionPay settings shared by the whole program: the signing certificate (a PKCS12 file and its
 * password) and the gateway's validation certificate. loadPropertiesFromSrc reads acp_sdk.properties
 * from the class path when there is one; a key missing there is taken from the program settings
 * (RDPUtil.getSysConfig). Keys: acpsdk.signCert.pwd (password of the signing certificate),
 * acpsdk.signCert.type (keystore type, PKCS12 when not set).
 */
public class SDKConfig {

	public static final String FILE_NAME = "acp_sdk.properties";

	private static final SDKConfig config = new SDKConfig();

	private final Properties properties = new Properties();

	private String signCertDir;
	private String signCertPath;
	private String validateCertDir;
	private String validateCertPath;

	public static SDKConfig getConfig() {
		return config;
	}

	public synchronized void loadPropertiesFromSrc() {
		try (InputStream in = SDKConfig.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + FILE_NAME, e);
		}
	}

	/** A value of acp_sdk.properties, or of the program settings when the file lacks it. */
	String getProperty(String key) {
		String value = properties.getProperty(key);
		return value != null ? value : RDPUtil.getSysConfig(key);
	}

	String getSignCertPwd() {
		return getProperty("acpsdk.signCert.pwd");
	}

	String getSignCertType() {
		String type = getProperty("acpsdk.signCert.type");
		return type == null || "".equals(type.trim()) ? "PKCS12" : type.trim();
	}

	public void setSignCertDir(String signCertDir) {
		this.signCertDir = signCertDir;
	}

	String getSignCertPath() {
		return signCertPath;
	}

	public void setSignCertPath(String signCertPath) {
		this.signCertPath = signCertPath;
	}

	String getValidateCertDir() {
		return validateCertDir;
	}

	public void setValidateCertDir(String validateCertDir) {
		this.validateCertDir = validateCertDir;
	}

	String getValidateCertPath() {
		return validateCertPath;
	}

	public void setValidateCertPath(String validateCertPath) {
		this.validateCertPath = validateCertPath;
	}
}
