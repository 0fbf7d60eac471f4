/*
 * Stand-in for the account server, which can't be had here: a small HTTP server on 127.0.0.1
 * holding accounts in memory. It answers the app's login check, sign-up and account edit as
 * accountManager reads them, and serves plain reset-password and buy-the-app pages. No account
 * holds a licence (unpaid), so no answer carries one.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AccountServer {
	private final Map<String, String> passwords = new HashMap<>();	// user -> MD5 hex of the password
	private final HttpServer server;

	public AccountServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/checklogin", ex -> answer(ex, checkLogin(query(ex))));
		server.createContext("/signup", ex -> answer(ex, signup(query(ex))));
		server.createContext("/editaccount", ex -> answer(ex, edit(query(ex))));
		server.createContext("/resetpassword", ex -> answer(ex, "<html><body>Reset your password</body></html>"));
		server.createContext("/buyapp", ex -> answer(ex, "<html><body>Buy the App</body></html>"));
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private synchronized String checkLogin(Map<String, String> q) {
		String password = passwords.get(q.get("username"));
		return "passed=" + (password != null && password.equals(q.get("password")) ? 1 : 0);
	}

	private synchronized String signup(Map<String, String> q) {
		String user = q.get("username");
		if (user == null || q.get("password") == null) {
			return "Error: missing field";
		}
		if (passwords.containsKey(user)) {
			return "Error: Duplicate entry '" + user + "' for key 'username'";
		}
		passwords.put(user, q.get("password"));
		return "passed=1";
	}

	private synchronized String edit(Map<String, String> q) {
		String oldUser = q.get("oldusername"), newUser = q.get("newusername");
		String password = passwords.get(oldUser);
		if (password == null || !password.equals(q.get("oldpassword"))) {
			return "wrongpassword";
		}
		if (newUser == null || (!newUser.equals(oldUser) && passwords.containsKey(newUser))) {
			return "Error: Duplicate entry '" + newUser + "' for key 'username'";
		}
		passwords.remove(oldUser);
		passwords.put(newUser, q.get("newpassword"));
		return "success=1";
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static void answer(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
