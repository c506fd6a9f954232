/*
 * A checked exception whose message is a JSON error reply's error_description, else its error,
 * else empty.
 */
package com.mivarex.vmsee.agent.lib;

import jakarta.json.JsonObject;

@SuppressWarnings("serial")
public class ResponseException extends Exception {

	public ResponseException(JsonObject response) {
		super(response.getString("error_description", response.getString("error", "")));
	}
}
