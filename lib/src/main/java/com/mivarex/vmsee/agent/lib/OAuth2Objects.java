/*
 * Records for the OAuth2 device flow and for a configuration payload, each with a constructor that
 * reads its fields from a JSON reply.
 */
package com.mivarex.vmsee.agent.lib;

import jakarta.json.JsonObject;

public final class OAuth2Objects {

	private OAuth2Objects() {
	}

	public record NameValuePair(String name, String value) {
	}

	public record DeviceCode(String device_code, String user_code, String verification_uri,
			String verification_uri_complete, long expires_in, long interval) {

		public DeviceCode(JsonObject json) {
			// When verification_uri_complete is absent it falls back to verification_uri, and a
			// missing interval becomes 0. A missing required field makes the lookup throw.
			this(json.getString("device_code"), json.getString("user_code"), json.getString("verification_uri"),
					json.getString("verification_uri_complete", json.getString("verification_uri")),
					json.getJsonNumber("expires_in").longValue(), json.getInt("interval", 0));
		}
	}

	/**
	 * error is null when the token was granted.
	 */
	public record BearerToken(String access_token, String token_type, String error) {

		public BearerToken(JsonObject json) {
			// Every field is optional, so an error reply and a granted token parse the same way.
			this(json.getString("access_token", null), json.getString("token_type", null), json.getString("error", null));
		}
	}

	public record ConfigurationPayload(String agentName, String pubkey, String username, String hostname, String tenant,
			int port) {

		public ConfigurationPayload(JsonObject json) {
			// agentName and tenant may be absent and become null. pubkey, username, hostname and
			// port are required, and a port that is not a JSON number throws.
			this(json.getString("agentName", null), json.getString("pubkey"), json.getString("username"),
					json.getString("hostname"), json.getString("tenant", null), json.getInt("port"));
		}
	}
}
