// Stand-in for the Alipay SDK class com.alipay.util.httpClient.HttpResultType, written from its callers in this tree.
package com.alipay.util.httpClient;

/** How HttpProtocolHandler keeps the answer body: as text or as bytes. */
public enum HttpResultType {
	STRING, BYTES
}
