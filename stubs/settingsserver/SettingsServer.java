// Stand-in for the settings server, which can't be had here. It answers any POST whose body is one form field
// holding {"app":"<md5 of the package name>"} from a settings file that maps package names to network lists:
// {"status":"ok","hash":<md5 of the list>,"networks":{"1":{"name":...,...},...}}; an unknown app gets another status.
// Runs and tests reach it through the JVM's proxy settings (http.proxyHost, http.proxyPort).
package settingsserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SettingsServer {
	/** Starts the server on a free port of 127.0.0.1 and points the JVM's HTTP proxy settings at it. */
	public static HttpServer start(File settingsFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = answer(body.substring(body.indexOf('=') + 1), settingsFile).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	static String answer(String request, File settingsFile) {
		try {
			String app = new JSONObject(request).getString("app");
			JSONObject apps = new JSONObject(new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8));
			for(Iterator<String> it = apps.keys(); it.hasNext();) {
				String appPackage = it.next();
				if(md5(appPackage).equals(app)) {
					JSONArray list = apps.getJSONArray(appPackage);
					JSONObject networks = new JSONObject();
					for(int i = 0; i < list.length(); i++)
						networks.put(String.valueOf(i + 1), list.getJSONObject(i));
					return new JSONObject().put("status", "ok").put("hash", md5(list.toString()))
							.put("networks", networks).toString();
				}
			}
			return new JSONObject().put("status", "unknown app").toString();
		} catch(Exception e) {
			return "{\"status\":\"bad request\"}";
		}
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
