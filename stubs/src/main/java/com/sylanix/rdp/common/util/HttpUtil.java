// Stand-in for the maker's platform class com.sylanix.rdp.common.util.HttpUtil, written from its callers in this tree:
// form POSTs and GETs returning the reply text, with Apache httpclient 4.5.
package com.sylanix.rdp.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.sylanix.rdp.common.exception.RDPRuntimeException;

public class HttpUtil {
	private static final int DEFAULT_TIMEOUT_SECONDS = 30;

	/** POSTs the parameters as a UTF-8 form and returns the reply text. */
	public static String postByHttpClient(String url, Map<String, String> params) {
		return postFormByHttpClient(url, params, null);
	}

	/** POSTs the parameters as a UTF-8 form, with the given request headers, and returns the reply text. */
	public static String postFormByHttpClient(String url, Map<String, String> params, Map<String, String> headers) {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
		}
		post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				post.setHeader(e.getKey(), e.getValue());
			}
		}
		return execute(post, DEFAULT_TIMEOUT_SECONDS);
	}

	/** GETs the URL and returns the reply text. */
	public static String readContentFromGet(String url) {
		return readContentFromGet(url, DEFAULT_TIMEOUT_SECONDS);
	}

	/** GETs the URL, waiting at most timeoutSeconds to connect and between reads, and returns the reply text. */
	public static String readContentFromGet(String url, int timeoutSeconds) {
		return execute(new HttpGet(url), timeoutSeconds);
	}

	private static String execute(HttpRequestBase request, int timeoutSeconds) {
		int ms = timeoutSeconds * 1000;
		request.setConfig(RequestConfig.custom().setConnectTimeout(ms).setConnectionRequestTimeout(ms).setSocketTimeout(ms).build());
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(request)) {
			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RDPRuntimeException("HTTP request to " + request.getURI() + " failed: " + e.getMessage(), e);
		}
	}
}
