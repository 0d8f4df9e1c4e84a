// Stand-in for WeChat's web sign-in service (an outside service), its code -> openid exchange only:
// GET /sns/oauth2/access_token?appid=..&secret=..&code=..&grant_type=authorization_code answers the
// JSON WeChat gives, with openid "openid-" + code. A plain HTTP server on this machine, from the JDK:
//   java -cp target/classes com.sylanix.standin.WeChatOAuthStandIn 8190
// and the setting wechat.oauth.url=http://localhost:8190/sns/oauth2/access_token points the shop at it.
package com.sylanix.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class WeChatOAuthStandIn {

	/** Starts the server on the port (0: any free one); getAddress().getPort() tells which. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sns/oauth2/access_token", exchange -> {
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
			}
			String code = query.get("code");
			String body;
			if (code == null || code.isEmpty() || query.get("appid") == null) {
				body = "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";
			} else {
				body = "{\"access_token\":\"token-" + code + "\",\"expires_in\":7200,\"refresh_token\":\"refresh-" + code
						+ "\",\"openid\":\"openid-" + code + "\",\"scope\":\"snsapi_base\"}";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8190);
		System.out.println("WeChat sign-in stand-in on port " + server.getAddress().getPort());
	}
}
