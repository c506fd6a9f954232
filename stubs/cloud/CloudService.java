/*
 * Stand-in for the VMSee Cloud service, a server that commands other machines and is not rebuilt
 * here. It answers what vmsee-do sends, from what it sends, with its state in memory:
 * the OAuth2 device flow, key exchange, guests and the signed agent commands.
 *
 *   java -cp 'tools/target/lib/*' stubs/cloud/CloudService.java PORT [KEYSTORE PASSWORD]
 *
 * It listens on 127.0.0.1, over HTTPS when handed a PKCS12 keystore. Opening a
 * verification_uri_complete link approves that user code, as the user does in a browser.
 * GET /agents lists the registered agents.
 */
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudService {

	record Device(String userCode, long expires, boolean approved) {
	}

	record Agent(String pubkey, boolean guest, long expiry) {
	}

	static class Refused extends Exception {
		final int status;
		final String error;

		Refused(int status, String error, String description) {
			super(description);
			this.status = status;
			this.error = error;
		}
	}

	static final Map<String, Device> devices = new HashMap<>();
	static final Map<String, Agent> agents = new HashMap<>();
	static final Map<String, String> tokens = new HashMap<>();
	static final SecureRandom random = new SecureRandom();
	static String cloudKey;
	static int port, guests;

	public static void main(String[] args) throws Exception {
		port = Integer.parseInt(args[0]);
		cloudKey = SshKeyUtils.getOpenSSHFormattedKey(SshKeyPairGenerator.generateKeyPair("ssh-rsa", 2048).getPublicKey());
		HttpServer server;
		if (args.length > 2) {
			var keystore = KeyStore.getInstance("PKCS12");
			try (var in = new FileInputStream(args[1])) {
				keystore.load(in, args[2].toCharArray());
			}
			var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keystore, args[2].toCharArray());
			var ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			var https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		} else
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", CloudService::handle);
		server.start();
		System.out.println("Cloud stand-in listening on port " + port);
	}

	static void handle(HttpExchange ex) {
		try (ex) {
			var path = ex.getRequestURI().getPath();
			var query = ex.getRequestURI().getRawQuery();
			var params = form(path.equals("/device") ? query : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JsonObject reply;
			try {
				synchronized (CloudService.class) {
					reply = answer(path, params, ex);
				}
				send(ex, 200, reply);
			} catch (Refused r) {
				send(ex, r.status, Json.createObjectBuilder().add("error", r.error).add("error_description", r.getMessage()).build());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static JsonObject answer(String path, Map<String, String> params, HttpExchange ex) throws Exception {
		var host = ex.getRequestHeaders().getFirst("Host");
		var base = (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + host;
		var json = Json.createObjectBuilder();
		switch (path) {
		case "/oauth2/device": {
			var deviceCode = UUID.randomUUID().toString();
			var userCode = String.format("%08X", random.nextInt() & 0x7fffffff);
			devices.put(deviceCode, new Device(userCode, System.currentTimeMillis() + 300_000, false));
			return json.add("device_code", deviceCode).add("user_code", userCode).add("verification_uri", base + "/device")
					.add("verification_uri_complete", base + "/device?user_code=" + userCode).add("expires_in", 300).add("interval", 1).build();
		}
		case "/device": {
			var entry = devices.entrySet().stream().filter(e -> e.getValue().userCode().equals(params.get("user_code"))).findFirst()
					.orElseThrow(() -> new Refused(404, "invalid_user_code", "No device awaits this code."));
			entry.setValue(new Device(entry.getValue().userCode(), entry.getValue().expires(), true));
			return json.add("approved", entry.getValue().userCode()).build();
		}
		case "/oauth2/token": {
			var device = devices.get(params.get("device_code"));
			// Pending and expired grants are answered with status 200 and an error field, whereas
			// the OAuth2 device grant uses status 400 for these errors. An unknown device_code is
			// also reported here as expired_token rather than invalid_grant.
			if (device == null || device.expires() < System.currentTimeMillis())
				return json.add("error", "expired_token").build();
			if (!device.approved())
				return json.add("error", "authorization_pending").build();
			devices.remove(params.get("device_code"));
			var token = UUID.randomUUID().toString();
			tokens.put(token, device.userCode());
			return json.add("access_token", token).add("token_type", "Bearer").add("expires_in", 3600).build();
		}
		case "/vmsee/exchange-keys": {
			var auth = String.valueOf(ex.getRequestHeaders().getFirst("Authentication"));
			if (!auth.startsWith("Bearer ") || !tokens.containsKey(auth.substring(7)))
				throw new Refused(401, "invalid_token", "The access token is missing or unknown.");
			var name = params.get("name");
			if (agents.containsKey(name) && !"true".equals(params.get("force")))
				throw new Refused(409, "agent_exists", "An agent named " + name + " is already registered.");
			agents.put(name, new Agent(params.get("pubkey"), false, 0));
			return payload(json, name, host);
		}
		case "/vmsee/guest": {
			var name = "guest-" + (++guests);
			agents.put(name, new Agent(params.get("pubkey"), true, System.currentTimeMillis() + Long.parseLong(params.get("expiry"))));
			return payload(json, name, host);
		}
		case "/vmsee/rename": {
			verify(params);
			var newName = params.get("newName");
			if (agents.containsKey(newName))
				throw new Refused(409, "agent_exists", "An agent named " + newName + " is already registered.");
			agents.put(newName, agents.remove(params.get("name")));
			return json.build();
		}
		case "/vmsee/deauthorize": {
			verify(params);
			agents.remove(params.get("name"));
			return json.build();
		}
		case "/vmsee/expiry": {
			var agent = verify(params);
			agents.put(params.get("name"), new Agent(agent.pubkey(), agent.guest(), System.currentTimeMillis() + Long.parseLong(params.get("newExpiry"))));
			return json.build();
		}
		case "/agents": {
			agents.forEach((name, agent) -> json.add(name, Json.createObjectBuilder().add("pubkey", agent.pubkey()).add("guest", agent.guest())
					.add("expiry", agent.expiry())));
			return json.build();
		}
		default:
			throw new Refused(404, "not_found", path + " is not served here.");
		}
	}

	/* The signed commands: payload and signature must verify against the key registered for the name. */
	static Agent verify(Map<String, String> params) throws Exception {
		var agent = agents.get(params.get("name"));
		if (agent == null)
			throw new Refused(404, "unknown_agent", "No agent named " + params.get("name") + " is registered.");
		var decoder = Base64.getDecoder();
		try {
			if (SshKeyUtils.getPublicKey(agent.pubkey()).verifySignature(decoder.decode(params.get("signature")), decoder.decode(params.get("payload"))))
				return agent;
		} catch (Exception e) {
			/* A missing or malformed signature is refused as a bad one is */
		}
		throw new Refused(403, "invalid_signature", "The command's signature does not verify.");
	}

	static JsonObject payload(jakarta.json.JsonObjectBuilder json, String name, String host) {
		var hostname = host.replaceFirst(":\\d+$", "");
		return json.add("agentName", name).add("pubkey", cloudKey).add("username", name).add("hostname", hostname)
				.add("tenant", hostname).add("port", port).build();
	}

	static Map<String, String> form(String body) {
		var map = new HashMap<String, String>();
		if (body != null && !body.isEmpty())
			for (var pair : body.split("&")) {
				var kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return map;
	}

	static void send(HttpExchange ex, int status, JsonObject json) throws Exception {
		var bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}
}
