/*
 * Stand-in for the operator's provisioning server (provisioning.example), which can't be had here.
 * Answers GET /telefoni/voip_app.php?action=retrieve_account&key=TOKEN on port 80 for the accounts
 * in a file, one a line: "token server username password voip_id". The answer is the JSON account,
 * AES/ECB with PKCS#7 padding under the first 32 bytes of the given key, Base64-encoded; an unknown
 * token gets 404. Start: java -cp target/classes example.provisioning.ProvisioningServer FILE KEY
 */
package example.provisioning;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ProvisioningServer {

	public static HttpServer start(String accountsFile, String key) throws Exception {
		final HashMap<String, String[]> accounts = new HashMap<String, String[]>();
		for (String line : Files.readAllLines(Paths.get(accountsFile))) {
			String[] a = line.trim().split("\\s+");
			if (a.length == 5) accounts.put(a[0], a);
		}
		final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); // PKCS#7 for AES's 16-byte blocks
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), 0, 32, "AES"));
		HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/telefoni/voip_app.php", exchange -> {
			HashMap<String, String> params = new HashMap<String, String>();
			for (String p : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) params.put(p.split("=", 2)[0], p.substring(p.indexOf('=') + 1));
			String[] a = "retrieve_account".equals(params.get("action")) ? accounts.get(params.get("key")) : null;
			byte[] body = new byte[0];
			if (a != null) {
				String json = String.format("{\"server\":\"%s\",\"username\":\"%s\",\"password\":\"%s\",\"voip_id\":\"%s\"}", escape(a[1]), escape(a[2]), escape(a[3]), escape(a[4]));
				try {
					body = Base64.getEncoder().encode(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8))); // one exchange at a time
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
			System.out.println("retrieve_account key=" + params.get("key") + ": " + (a != null ? 200 : 404));
			exchange.sendResponseHeaders(a != null ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static void main(String[] args) throws Exception {
		start(args[0], args[1]);
		System.out.println("Provisioning stand-in listening on port 80");
	}
}
