// Stand-in for the payment gateways (Alipay web and WAP, WeChat Pay, UnionPay, ICBC, AllInPay, Tenpay,
// Allianz): a plain local HTTP server that the pay.* settings point at for runs and tests here.
package com.sylanix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers the server-to-server calls the payment code makes, plainly: nothing is ever paid here. A
 * trade query answers unpaid, a refund is refused, a bill holds no trades; the Alipay timestamp, the
 * WAP request token and the WeChat prepay id are made up. UnionPay answers are signed with the local
 * test key of bin/paycerts (certs/unionpay_acp.pfx on the class path), whose certificate is the
 * one the program checks them with. A browser page of a gateway only says that nothing can be paid.
 * JDK only, so it runs alone: java -cp target/classes com.sylanix.standin.PayGatewayStandIn [port]   (default 8198)
 */
public class PayGatewayStandIn {

	/** Each pay.* setting and the path of this stand-in that answers in its place. */
	private static final String[][] SETTINGS = {
		{ "pay.alipay.gateway", "/alipay/gateway.do?" },
		{ "pay.alipay.wapgateway", "/alipay/wap/rest.htm?" },
		{ "pay.wechat.unifiedorder", "/wechat/pay/unifiedorder" },
		{ "pay.wechat.refund", "/wechat/secapi/pay/refund" },
		{ "pay.wechat.orderquery", "/wechat/pay/orderquery" },
		{ "pay.wechat.downloadbill", "/wechat/pay/downloadbill" },
		{ "pay.union.front", "/union/frontTransReq.do" },
		{ "pay.union.back", "/union/cardTransReq.do" },
		{ "pay.union.query", "/union/queryTrans.do" },
		{ "pay.union.app", "/union/appTransReq.do" },
		{ "pay.union.filedownload", "/union/filedownload" },
		{ "pay.icbc.gateway", "/icbc/servlet" },
		{ "pay.allinpay.gateway", "/allinpay/SaveMchtOrderServlet.action?" },
		{ "pay.tenpay.gateway", "/tenpay/pay.htm" },
		{ "pay.allianz.gateway", "/allianz/payment" },
	};

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8198;
		start(port);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : settings("http://localhost:" + port).entrySet()) {
			sb.append(" -D").append(e.getKey()).append('=').append(e.getValue());
		}
		System.out.println("payment gateway stand-in on port " + port + "; settings:" + sb);
	}

	/** Starts the stand-in on 127.0.0.1 (port 0: any free one; see getAddress().getPort()). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", PayGatewayStandIn::handle);
		server.start();
		return server;
	}

	/** The pay.* settings that point the program at a stand-in at base (e.g. http://localhost:8199). */
	public static Map<String, String> settings(String base) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String[] s : SETTINGS) {
			map.put(s[0], base + s[1]);
		}
		return map;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			String answer;
			String type = "text/xml; charset=UTF-8";
			if (path.equals("/alipay/gateway.do") && "query_timestamp".equals(p.get("service"))) {
				answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><alipay><is_success>T</is_success><response><timestamp>"
						+ "<encrypt_key>KEY" + System.currentTimeMillis() + "</encrypt_key></timestamp></response></alipay>";
			} else if (path.equals("/alipay/gateway.do") && "single_trade_query".equals(p.get("service"))) {
				answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><alipay><is_success>T</is_success><response><trade>"
						+ "<out_trade_no>" + xml(p.get("out_trade_no")) + "</out_trade_no><trade_status>WAIT_BUYER_PAY</trade_status>"
						+ "</trade></response></alipay>";
			} else if (path.equals("/alipay/gateway.do") && "notify_verify".equals(p.get("service"))) {
				answer = "false"; // it never sent a notify
				type = "text/plain; charset=UTF-8";
			} else if (path.equals("/alipay/wap/rest.htm") && "alipay.wap.trade.create.direct".equals(p.get("service"))) {
				String resData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><direct_trade_create_res><request_token>standin"
						+ System.nanoTime() + "</request_token></direct_trade_create_res>";
				answer = "res_data=" + URLEncoder.encode(resData, "UTF-8") + "&service=alipay.wap.trade.create.direct&partner="
						+ URLEncoder.encode(str(p.get("partner")), "UTF-8") + "&req_id=" + URLEncoder.encode(str(p.get("req_id")), "UTF-8")
						+ "&sec_id=" + str(p.get("sec_id")) + "&v=2.0";
				type = "text/plain; charset=UTF-8";
			} else if (path.startsWith("/wechat/")) {
				answer = wechat(path, wechatXml(p));
			} else if (path.equals("/union/appTransReq.do") || path.equals("/union/queryTrans.do")
					|| path.equals("/union/filedownload")) {
				answer = union(path, p);
				type = "text/plain; charset=UTF-8";
			} else {
				answer = "<html><body>Payment gateway stand-in: nothing can be paid here.</body></html>";
				type = "text/html; charset=UTF-8";
			}
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static String wechat(String path, Map<String, String> req) {
		StringBuilder sb = new StringBuilder("<xml>");
		if (path.endsWith("/unifiedorder")) {
			sb.append("<return_code>SUCCESS</return_code><return_msg>OK</return_msg><result_code>SUCCESS</result_code>")
					.append("<appid>").append(xml(req.get("appid"))).append("</appid><mch_id>").append(xml(req.get("mch_id")))
					.append("</mch_id><nonce_str>standin").append(System.nanoTime()).append("</nonce_str><trade_type>")
					.append(xml(req.get("trade_type"))).append("</trade_type><prepay_id>standin").append(System.nanoTime())
					.append("</prepay_id>");
			if ("NATIVE".equals(req.get("trade_type"))) {
				sb.append("<code_url>weixin://wxpay/bizpayurl?pr=standin</code_url>");
			}
		} else if (path.endsWith("/orderquery")) {
			sb.append("<return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><out_trade_no>")
					.append(xml(req.get("out_trade_no"))).append("</out_trade_no><trade_state>NOTPAY</trade_state>")
					.append("<trade_state_desc>not paid</trade_state_desc>");
		} else if (path.endsWith("/downloadbill")) {
			sb.append("<return_code>FAIL</return_code><return_msg>No Bill Exist</return_msg>");
		} else {
			sb.append("<return_code>FAIL</return_code><return_msg>nothing was paid here</return_msg><out_trade_no>")
					.append(xml(req.get("out_trade_no"))).append("</out_trade_no>");
		}
		return sb.append("</xml>").toString();
	}

	private static String union(String path, Map<String, String> req) throws Exception {
		Map<String, String> res = new TreeMap<String, String>();
		for (String key : new String[] { "version", "encoding", "signMethod", "txnType", "txnSubType", "bizType",
				"accessType", "merId", "orderId", "txnTime" }) {
			if (req.get(key) != null) {
				res.put(key, req.get(key));
			}
		}
		if (path.endsWith("/queryTrans.do")) {
			res.put("respCode", "34");
			res.put("respMsg", "no such trade");
		} else if (path.endsWith("/appTransReq.do")) {
			res.put("respCode", "00");
			res.put("respMsg", "success");
			res.put("tn", "standin" + System.nanoTime());
		} else {
			// the day's bill: a zip holding one empty INN file, deflated and Base64-encoded
			String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				out.putNextEntry(new ZipEntry("INN" + date.substring(2) + "01ACOMN"));
				out.closeEntry();
			}
			Deflater deflater = new Deflater();
			deflater.setInput(zip.toByteArray());
			deflater.finish();
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			while (!deflater.finished()) {
				deflated.write(buffer, 0, deflater.deflate(buffer));
			}
			res.put("respCode", "00");
			res.put("respMsg", "success");
			res.put("fileName", str(req.get("merId")) + "_" + date + ".zip");
			res.put("fileContent", Base64.getEncoder().encodeToString(deflated.toByteArray()));
		}
		unionSign(res);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : res.entrySet()) {
			sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/** Adds certId and signature as UnionPay does: SHA1withRSA over the SHA-1 hex of the sorted fields. */
	private static void unionSign(Map<String, String> res) throws Exception {
		Properties acp = new Properties();
		ClassLoader loader = PayGatewayStandIn.class.getClassLoader();
		try (InputStream in = loader.getResourceAsStream("acp_sdk.properties");
				InputStream pfx = loader.getResourceAsStream("certs/unionpay_acp.pfx")) {
			if (in == null || pfx == null) {
				return; // no local keys (bin/paycerts): the answer goes unsigned and is not trusted
			}
			acp.load(in);
			char[] password = acp.getProperty("acpsdk.signCert.pwd", "").toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(pfx, password);
			for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					res.put("certId", ((X509Certificate) keyStore.getCertificate(alias)).getSerialNumber().toString());
					StringBuilder text = new StringBuilder();
					for (Map.Entry<String, String> e : res.entrySet()) {
						text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
					}
					StringBuilder hex = new StringBuilder();
					for (byte b : MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
						hex.append(String.format("%02x", b & 0xff));
					}
					Signature signer = Signature.getInstance("SHA1withRSA");
					signer.initSign((PrivateKey) keyStore.getKey(alias, password));
					signer.update(hex.toString().getBytes(StandardCharsets.UTF_8));
					res.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
					return;
				}
			}
		}
	}

	/** The query and form parameters (UTF-8); a body that is not a form is kept under "body". */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), map);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		}
		String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.contains("x-www-form-urlencoded")) {
			parse(body, map);
		} else if (body.length() > 0) {
			map.put("body", body);
		}
		return map;
	}

	private static void parse(String text, Map<String, String> map) throws IOException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	/** The fields of the WeChat request XML (sent raw or as the form field "body"). */
	private static Map<String, String> wechatXml(Map<String, String> p) {
		Map<String, String> map = new HashMap<String, String>();
		Matcher m = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[)?([^<]*?)(?:\\]\\]>)?</\\1>").matcher(str(p.get("body")));
		while (m.find()) {
			map.put(m.group(1), m.group(2));
		}
		return map;
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	private static String xml(String s) {
		return str(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
