/*
 * Holds a static helper that turns name/value pairs into a java.net.http request body.
 */
package com.mivarex.vmsee.agent.lib;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.mivarex.vmsee.agent.lib.OAuth2Objects.NameValuePair;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.util.Arrays;
import java.util.stream.Collectors;

public final class Http {

	private Http() {
	}

	/**
	 * An application/x-www-form-urlencoded body of the given pairs.
	 */
	public static HttpRequest.BodyPublisher ofNameValuePairs(NameValuePair... pairs) {
		// Each name and value is encoded as UTF-8, and pairs are joined with &, so name "a b" with
		// value "x&y" gives a+b=x%26y. The publisher sets no Content-Type header, so callers must
		// add it.
		return HttpRequest.BodyPublishers.ofString(Arrays.stream(pairs)
				.map(pair -> URLEncoder.encode(pair.name(), UTF_8) + "=" + URLEncoder.encode(pair.value(), UTF_8))
				.collect(Collectors.joining("&")));
	}
}
