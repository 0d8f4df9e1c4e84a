package com.sylanix.ecservice.pay.utils;

import com.sylanix.ecservice.common.entity.ECConstant.ClientType;
import com.sylanix.ecservice.pay.constants.PaymentConstant.PaymentType;
import com.sylanix.ecservice.pay.constants.PaymentConstant.Platform;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Helpers shared by the payment implementations: parameter maps, the sorted "k=v&k=v" string the
 * gateways sign, MD5 request signing, the trade-number prefix, HTML forms and XML to map.
 */
public class PaymentUtil {

	/**
	 * Copies a request or XML map into a String map. Arrays are joined with ",", other values use
	 * toString, null values are left out.
	 */
	public static Map<String, String> getParamMap(Map<String, ?> params) {
		Map<String, String> result = new HashMap<String, String>();
		if (params == null) {
			return result;
		}
		for (Map.Entry<String, ?> entry : params.entrySet()) {
			Object value = entry.getValue();
			if (value == null) {
				continue;
			}
			if (value instanceof String[]) {
				result.put(entry.getKey(), String.join(",", (String[]) value));
			} else {
				result.put(entry.getKey(), value.toString());
			}
		}
		return result;
	}

	/** A copy without the entries whose value is null or empty. */
	public static Map<String, String> paraFilterNull(Map<String, String> params) {
		Map<String, String> result = new HashMap<String, String>();
		if (params == null) {
			return result;
		}
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() != null && !"".equals(entry.getValue())) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	/** A copy without empty values and without the signature entries sign and sign_type. */
	public static Map<String, String> paraFilter(Map<String, String> params) {
		Map<String, String> result = paraFilterNull(params);
		result.remove("sign");
		result.remove("sign_type");
		return result;
	}

	/**
	 * Joins the entries as "k=v" with "&", keys in ascending order, values as they are (not URL
	 * encoded). This is the string the MD5 signatures are computed over. A null value gives "k=".
	 */
	public static String createLinkString(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
		}
		return sb.toString();
	}

	/**
	 * Signs request parameters with the merchant MD5 key: sign = md5(linkString + key) over the
	 * non-empty parameters except sign and sign_type, in UTF-8. Returns the non-empty parameters
	 * (sign_type kept when given) plus "sign".
	 */
	public static Map<String, String> buildRequestMysignMd5(String key, Map<String, String> sParaTemp) {
		String text = createLinkString(paraFilter(sParaTemp)) + key;
		Map<String, String> result = paraFilterNull(sParaTemp);
		result.put("sign", DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8)));
		return result;
	}

	/**
	 * The prefix put before a shop order number to make the gateway trade number: the three digits
	 * of the platform code, the three digits of the payment type code and one digit for the client
	 * type (its position in ClientType, "9" when there is none). For example ALI, DIRECT, WEB gives
	 * "1012010". Digits only, so every gateway accepts it.
	 */
	public static String getTrandNoPrefix(Platform platform, PaymentType paymentType, ClientType clientType) {
		return platform.value.substring(3) + paymentType.value.substring(3)
				+ (clientType == null ? "9" : String.valueOf(clientType.ordinal()));
	}

	/**
	 * Splits a trade number made by getTrandNoPrefix back into platform, paymentType and
	 * clientType codes (e.g. "EPA101", "EPA201", "ECI1WEB"; clientType null for "9") and orderNo.
	 */
	public static Map<String, String> analysisTrandNoPrefix(String trandNo) {
		if (trandNo == null || trandNo.length() < 7 || !trandNo.substring(0, 7).matches("\\d{7}")) {
			throw new IllegalArgumentException("not a payment trade number: " + trandNo);
		}
		Map<String, String> result = new HashMap<String, String>();
		result.put("platform", "EPA" + trandNo.substring(0, 3));
		result.put("paymentType", "EPA" + trandNo.substring(3, 6));
		int client = trandNo.charAt(6) - '0';
		result.put("clientType", client < ClientType.values().length ? ClientType.values()[client].value : null);
		result.put("orderNo", trandNo.substring(7));
		return result;
	}

	/** The parameters as name/value pairs for an HTTP form post. */
	public static NameValuePair[] generatNameValuePair(Map<String, String> properties) {
		NameValuePair[] pairs = new NameValuePair[properties.size()];
		int i = 0;
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			pairs[i++] = new BasicNameValuePair(entry.getKey(), entry.getValue());
		}
		return pairs;
	}

	/**
	 * Reads request_token from the answer of the Alipay WAP trade-create call (already URL
	 * decoded), which carries the XML in res_data, or its error in res_error. Only plain
	 * (MD5-signed) answers can be read; with RSA ("0001") res_data is encrypted for the merchant's
	 * private key, which this program does not hold.
	 */
	public static String getRequestToken(String text, String keyType) throws Exception {
		if (text == null) {
			throw new Exception("empty answer from the gateway");
		}
		if (text.contains("res_error=")) {
			throw new Exception("gateway error: " + xmlParamValue(text, "res_error"));
		}
		if ("0001".equals(keyType)) {
			throw new Exception("encrypted res_data (key type 0001) is not supported");
		}
		String resData = xmlParamValue(text, "res_data");
		if (resData == null) {
			throw new Exception("no res_data in gateway answer: " + text);
		}
		Element token = readXml(resData).getRootElement().element("request_token");
		if (token == null) {
			throw new Exception("no request_token in res_data: " + resData);
		}
		return token.getTextTrim();
	}

	/** The XML value of name=<...> inside a "k=v&k=v" text, cut at the closing tag of its root. */
	private static String xmlParamValue(String text, String name) {
		int start = text.indexOf(name + "=");
		if (start < 0) {
			return null;
		}
		start += name.length() + 1;
		int rootStart = start;
		while (rootStart >= 0 && text.startsWith("<?", rootStart)) {
			int declEnd = text.indexOf("?>", rootStart);
			rootStart = declEnd < 0 ? -1 : text.indexOf('<', declEnd);
		}
		if (rootStart < 0 || rootStart >= text.length() || text.charAt(rootStart) != '<') {
			int amp = text.indexOf('&', start);
			return amp < 0 ? text.substring(start) : text.substring(start, amp);
		}
		int nameEnd = rootStart + 1;
		while (nameEnd < text.length() && !Character.isWhitespace(text.charAt(nameEnd)) && text.charAt(nameEnd) != '>' && text.charAt(nameEnd) != '/') {
			nameEnd++;
		}
		String closing = "</" + text.substring(rootStart + 1, nameEnd) + ">";
		int end = text.indexOf(closing, nameEnd);
		return end < 0 ? text.substring(start) : text.substring(start, end + closing.length());
	}

	/**
	 * Parses an Alipay refund result_details text. Records are separated by "#"; each starts with
	 * trade_no^refund_fee^result_status (anything after "$" is ignored). Each record becomes a map
	 * with those three keys.
	 */
	public static List<Map<String, String>> genRefundInfosByMsg(String msg) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (msg == null || "".equals(msg)) {
			return list;
		}
		for (String record : msg.split("#")) {
			String main = record.split("\\$")[0];
			String[] fields = main.split("\\^", -1);
			Map<String, String> info = new HashMap<String, String>();
			info.put("trade_no", fields[0]);
			info.put("refund_fee", fields.length > 1 ? fields[1] : "");
			info.put("result_status", fields.length > 2 ? fields[2] : "");
			list.add(info);
		}
		return list;
	}

	/** An HTML form posting the data to the URL that submits itself when loaded, in this window. */
	public static String createHtml(String url, Map<String, String> data, String method) {
		return createHtml(url, data, method, "_self");
	}

	/** Same as createHtml, opening the gateway in the given target window (e.g. "_blank"). */
	public static String createHtml(String url, Map<String, String> data, String method, String target) {
		StringBuilder sb = new StringBuilder();
		sb.append("<form id=\"paysubmit\" name=\"paysubmit\" action=\"").append(escapeHtml(url))
				.append("\" method=\"").append(escapeHtml(method)).append("\" target=\"").append(escapeHtml(target))
				.append("\" accept-charset=\"UTF-8\">");
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(data).entrySet()) {
			sb.append("<input type=\"hidden\" name=\"").append(escapeHtml(entry.getKey())).append("\" value=\"")
					.append(escapeHtml(entry.getValue())).append("\"/>");
		}
		sb.append("<input type=\"submit\" value=\"submit\" style=\"display:none;\"/></form>");
		sb.append("<script>document.forms['paysubmit'].submit();</script>");
		return sb.toString();
	}

	private static String escapeHtml(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Turns an XML text into a map of its root's children: an element with child elements becomes
	 * a nested map, any other its trimmed text. A name that repeats becomes a list of values.
	 */
	public static Map<String, Object> Dom2Map(String xml) throws DocumentException {
		return elementToMap(readXml(xml).getRootElement());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> elementToMap(Element element) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Iterator<Element> it = element.elementIterator(); it.hasNext();) {
			Element child = it.next();
			Object value = child.elements().isEmpty() ? child.getTextTrim() : elementToMap(child);
			Object old = map.get(child.getName());
			if (old == null) {
				map.put(child.getName(), value);
			} else if (old instanceof List) {
				((List<Object>) old).add(value);
			} else {
				List<Object> list = new ArrayList<Object>();
				list.add(old);
				list.add(value);
				map.put(child.getName(), list);
			}
		}
		return map;
	}

	/** Parses XML text with DOCTYPE declarations refused, so no outside entity is fetched. */
	private static Document readXml(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (org.xml.sax.SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(xml));
	}
}
