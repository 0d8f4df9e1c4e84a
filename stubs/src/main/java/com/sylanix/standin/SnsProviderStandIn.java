// Stand-in for the outside SNS sign-in providers (QQ, Sina Weibo, WeChat) that 013's SNS sign-in calls:
// a plain HTTP server on this machine answering the same paths as the providers, for the calls the code makes
// (authorize, token, openid, user info, Weibo's token info and province list, the avatar). The settings sns.*.url point at it.
// Run: java -cp target/classes com.sylanix.standin.SnsProviderStandIn [port]   (default 8197)
// A sign-in's code gives its user: the same code always gives the same openid/uid, an authorize call a new code.
package com.sylanix.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SnsProviderStandIn {

	private static final byte[] AVATAR = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ';' };

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8197);
		System.out.println("SNS provider stand-in on http://localhost:" + server.getAddress().getPort());
	}

	/** Starts the stand-in on localhost:port (0: any free port) and returns it. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", SnsProviderStandIn::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = params(ex);
		String code = p.containsKey("code") ? p.get("code") : strip(p.get("access_token"));
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		if (path.equals("/oauth2.0/authorize") || path.equals("/oauth2/authorize") || path.equals("/connect/qrconnect")) {
			// the user signs in and agrees: back to the shop with a new code and the state it sent
			String redirect = p.get("redirect_uri");
			String newCode = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + newCode + "&state=" + p.get("state"));
			reply(ex, 302, "text/plain", new byte[0]);
		} else if (path.equals("/oauth2.0/token")) {
			text(ex, "access_token=T" + code + "&expires_in=7776000&refresh_token=R" + code);
		} else if (path.equals("/oauth2.0/me")) {
			text(ex, "callback( {\"client_id\":\"" + p.get("client_id") + "\",\"openid\":\"QQ" + code + "\"} );\n");
		} else if (path.equals("/user/get_user_info")) {
			json(ex, "{\"ret\":0,\"nickname\":\"QQ用户" + code + "\",\"gender\":\"男\",\"province\":\"北京\",\"city\":\"北京\","
					+ "\"figureurl_qq_1\":\"" + host + "/avatar/qq/" + code + "/40\"}");
		} else if (path.equals("/oauth2/access_token")) {
			json(ex, "{\"access_token\":\"T" + code + "\",\"expires_in\":157679999,\"uid\":\"WB" + code + "\"}");
		} else if (path.equals("/oauth2/get_token_info")) {
			json(ex, "{\"uid\":\"WB" + code + "\",\"appkey\":\"stand-in\",\"expire_in\":157679999}");
		} else if (path.equals("/2/users/show.json")) {
			json(ex, "{\"id\":1,\"screen_name\":\"微博用户" + code + "\",\"description\":\"stand-in\",\"gender\":\"f\","
					+ "\"province\":\"11\",\"city\":\"1\",\"avatar_large\":\"" + host + "/avatar/weibo/" + code + "/180\"}");
		} else if (path.equals("/provinces.xml")) {
			reply(ex, 200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><provinces>"
					+ "<province id=\"11\" name=\"北京\"><city id=\"1\" name=\"东城区\"/></province>"
					+ "<province id=\"44\" name=\"广东\"><city id=\"1\" name=\"广州\"/></province></provinces>").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/sns/oauth2/access_token")) {
			json(ex, "{\"access_token\":\"T" + code + "\",\"expires_in\":7200,\"openid\":\"WX" + code + "\",\"scope\":\"snsapi_login\",\"unionid\":\"UN" + code + "\"}");
		} else if (path.equals("/sns/userinfo")) {
			json(ex, "{\"openid\":\"WX" + code + "\",\"nickname\":\"微信用户" + code + "\",\"sex\":1,\"province\":\"广东\",\"city\":\"广州\","
					+ "\"headimgurl\":\"" + host + "/avatar/wechat/" + code + "/0\",\"unionid\":\"UN" + code + "\"}");
		} else if (path.startsWith("/avatar/")) {
			reply(ex, 200, "image/gif", AVATAR);
		} else {
			reply(ex, 404, "text/plain", "not a provider call".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The code a token was made from: the token is "T" + code. */
	private static String strip(String token) {
		return token == null ? "" : token.substring(1);
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> map = new HashMap<String, String>();
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				map.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static void text(HttpExchange ex, String text) throws IOException {
		reply(ex, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void json(HttpExchange ex, String json) throws IOException {
		reply(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
