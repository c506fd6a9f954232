/*
 * Base for subcommands that talk to the cloud service over HTTP. doCall loads the cloud and agent
 * configuration sections, strips the root URL's trailing slashes and resolves the tenant URL. It
 * then installs a certificate manager that prompts on the terminal, and only after that calls
 * doHttpCall, so every helper below relies on doCall having run. command() signs a payload with
 * the agent's private key and posts it through doPost. deauth uses command() and then wipes the
 * stored credentials.
 */
package com.mivarex.vmsee.agent.tools;

import com.mivarex.vmsee.agent.lib.Http;
import com.mivarex.vmsee.agent.lib.OAuth2Objects;
import com.mivarex.vmsee.agent.lib.PromptingCertManager;
import com.mivarex.vmsee.agent.lib.ResponseException;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.jini.INI;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.utils.AttributedStringBuilder;

import picocli.CommandLine;

abstract class AbstractHttpCommand extends AbstractChildCommand {

	@CommandLine.Option(names = { "--ignore-ssl-trust" }, description = "When this option is present, SSL certificate trust issues will be ignored.")
	private boolean ignoreSslTrust;

	private String rootUrl;
	protected PromptingCertManager certManager;
	protected INI.Section cloudConfig;
	protected INI.Section agentConfig;
	/**
	 * Resolved in doCall from the subclass override, or else from the cloud "url" setting; it may
	 * be empty.
	 */
	private Optional<String> tenantUrl;

	protected Optional<String> overrideTenantUrl() {
		return Optional.empty();
	}

	protected String formatTenantUrl(String tenantOrUrl) {

		/* Did we just get a url */
		if (tenantOrUrl.startsWith("http:") || tenantOrUrl.startsWith("https:"))
			return tenantOrUrl;
		else if (tenantOrUrl.contains("."))
			return "https://" + tenantOrUrl;

		/*
		 * Just got a tenant name, so build the URL from the protocol, host,
		 * non-default port and path of the configured root URL
		 */
		try {
			// URI.create throws IllegalArgumentException on bad syntax, and a
			// MalformedURLException from toURL is rewrapped the same way, so callers see only
			// unchecked errors.
			URL ccUrl = URI.create(cloudConfig.get("root-url")).toURL();
			String urlStr = ccUrl.getProtocol() + "://" + tenantOrUrl + "." + ccUrl.getHost();
			if (ccUrl.getProtocol().equals("https") && ccUrl.getPort() != -1 && ccUrl.getPort() != 443) {
				urlStr += ":" + ccUrl.getPort();
			} else if (ccUrl.getProtocol().equals("http") && ccUrl.getPort() != -1 && ccUrl.getPort() != 80) {
				urlStr += ":" + ccUrl.getPort();
			}
			urlStr += ccUrl.getPath();
			return urlStr;
		} catch (MalformedURLException murle) {
			throw new IllegalArgumentException(murle);
		}
	}

	protected final Integer doCall() throws Exception {

		if (ignoreSslTrust) {
			// The JDK HTTP client reads this as a JVM-wide system property. The same flag is
			// passed, negated, to the certificate manager.
			System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
		}

		cloudConfig = config.cloud();
		agentConfig = config.agent();

		rootUrl = cloudConfig.get("root-url");
		while (rootUrl.endsWith("/"))
			rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
		tenantUrl = overrideTenantUrl().or(() -> cloudConfig.getOr("url"));
		certManager = new PromptingCertManager(AgentDo.BUNDLE, !ignoreSslTrust) {
			// Keys accepted during this run only, kept in memory; isAccepted also checks the
			// persisted host-signatures list.
			private Set<String> accepted = new HashSet<>();

			@Override
			public void accept(String encodedKey) {
				accepted.add(encodedKey);
			}

			@Override
			public boolean isAccepted(String encodedKey) {
				return accepted.contains(encodedKey)
						|| Arrays.asList(cloudConfig.getAllElse("host-signatures", new String[0])).contains(encodedKey);
			}

			@Override
			public boolean promptForCertificate(PromptType alertType, String title, String content, String key,
					String hostname, String message) {
				// Prints the alert type underlined, the optional title, and the content with the
				// hostname as {0} and the message as {1}. The reply is compared, ignoring case,
				// with the localised abbreviations: "save" persists the key and returns true,
				// "yes" returns true, and any other reply returns false. End of input gives a null
				// reply and aborts with an exception.
				var ou = parent.terminal.writer();

				ou.println(alertType.name());
				ou.println(AgentDo.repeat(alertType.name().length(), '-'));
				ou.println();
				if (title != null && title.length() > 0) {
					ou.println(title);
					ou.println(AgentDo.titleUnderline(title.length()));
					ou.println();
				}
				ou.println(MessageFormat.format(content, hostname, message));
				ou.println();

				var yesAbbrev = AgentDo.BUNDLE.getString("certificate.yes");
				var noAbbrev = AgentDo.BUNDLE.getString("certificate.no");
				var saveAbbrev = AgentDo.BUNDLE.getString("certificate.save");
				var reply = reader().readLine(MessageFormat.format(AgentDo.BUNDLE.getString("certificate.prompt"),
						yesAbbrev, "(" + noAbbrev + ")", saveAbbrev));
				if (reply == null)
					throw new IllegalStateException("Aborted.");
				if (saveAbbrev.equalsIgnoreCase(reply)) {
					save(key);
					return true;
				} else if (yesAbbrev.equalsIgnoreCase(reply)) {
					return true;
				} else
					return false;
			}

			@Override
			public void reject(String encodedKey) {
				accepted.remove(encodedKey);
				// Rejecting removes the key both from the in-memory set and from the persisted
				// list. Going through a HashSet drops duplicates and does not keep the stored
				// order.
				var current = new HashSet<>(Arrays.asList(cloudConfig.getAllElse("host-signatures", new String[0])));
				current.remove(encodedKey);
				cloudConfig.putAll("host-signatures", current.toArray(new String[0]));
			}

			@Override
			public void save(String encodedKey) {
				// Adding a key that is already stored leaves the list unchanged apart from its
				// order.
				var current = new HashSet<>(Arrays.asList(cloudConfig.getAllElse("host-signatures", new String[0])));
				current.add(encodedKey);
				cloudConfig.putAll("host-signatures", current.toArray(new String[0]));
			}

			@Override
			protected boolean isToolkitThread() {
				// Reporting itself as the toolkit thread and running tasks inline keeps
				// certificate prompts synchronous on the calling thread.
				return true;
			}

			@Override
			protected void runOnToolkitThread(Runnable r) {
				r.run();
			}

			private LineReader reader() {
				return LineReaderBuilder.builder().terminal(parent.terminal).build();
			}
		};
		return doHttpCall();
	}

	protected abstract Integer doHttpCall() throws Exception;

	protected String doPost(String rootUrl, String url, OAuth2Objects.NameValuePair[] headers,
			OAuth2Objects.NameValuePair... postVariables)
			throws URISyntaxException, IOException, InterruptedException, ResponseException {

		// Example: with url "vmsee/x", the request goes to rootUrl + "/vmsee/x".
		if (!url.startsWith("/"))
			url = "/" + url;

		var client = getHttpClient();
		var bldr = HttpRequest.newBuilder(new URI(rootUrl + url))
				.header("Content-Type", "application/x-www-form-urlencoded");
		for (var hdr : headers)
			bldr.header(hdr.name(), hdr.value());

		var request = bldr.POST(Http.ofNameValuePairs(postVariables)).build();
		AgentDo.Logs.log.info("Executing request " + request.toString());
		var response = client.send(request, HttpResponse.BodyHandlers.ofString());
		var body = response.body();
		// Any status other than 200, including other 2xx codes, is treated as failure. Only a
		// Content-Type equal to exactly "application/json" is parsed into a ResponseException; any
		// other type puts the raw body in an IOException.
		if (response.statusCode() != 200) {
			String ctype = response.headers().firstValue("Content-Type").orElse(null);
			if ("application/json".equals(ctype)) {
				throw new ResponseException(AgentDo.parseJSON(body));
			} else
				throw new IOException(body);
		}
		return body;
	}

	protected void deauth(String rootUrl, boolean force, boolean silent) throws Exception {

		// With force set, a failed remote call is logged unless silent is set, and the local
		// configuration is cleared anyway. Without force, the exception propagates and the
		// configuration is left untouched.
		try {
			command(rootUrl, "deauthorize");
		} catch (Exception e) {
			if (force) {
				if (!silent)
					AgentDo.Logs.log.warn(
							"Failed to remotely de-authorize, but continuing anyway. Device must be manually removed using the VMSee Cloud administration interface.");
			} else
				throw e;

		}

		clearConfig();
	}

	protected Optional<String> tenantUrl() {
		return tenantUrl;
	}

	protected String rootUrl() {
		return rootUrl;
	}

	protected void command(String rootUrl, String cmd, OAuth2Objects.NameValuePair... params)
			throws IOException, InvalidPassphraseException, URISyntaxException, InterruptedException, ResponseException {
		// The key is read with an empty passphrase. The signed bytes are the OpenSSH public key
		// string, the agent name and a random 64-bit nonce. Both the payload and the signature are
		// Base64-encoded, sent as the first parameters ahead of the caller's, and the response
		// body is discarded.
		String agentPrivateKey = agentConfig.get("private-key");
		SshKeyPair pair = SshKeyUtils.getPrivateKey(agentPrivateKey, "");
		var nonce = new SecureRandom().nextLong();

		/* Payload of public key, name and nonce, signed with the agent's private key */
		var enc = new ByteArrayWriter();
		enc.writeString(SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey()));
		enc.writeString(config.name());
		enc.writeUINT64(nonce);
		var payload = Base64.getEncoder().encodeToString(enc.toByteArray());
		var signature = Base64.getEncoder().encodeToString(pair.getPrivateKey().sign(enc.toByteArray()));

		var allParams = new ArrayList<>(Arrays.asList( //
				new OAuth2Objects.NameValuePair("name", config.name()), //
				new OAuth2Objects.NameValuePair("payload", payload), //
				new OAuth2Objects.NameValuePair("signature", signature) //
		));
		allParams.addAll(Arrays.asList(params));
		doPost(rootUrl, "vmsee/" + cmd, new OAuth2Objects.NameValuePair[0],
				allParams.toArray(new OAuth2Objects.NameValuePair[0]));
	}

	/**
	 * Removes the agent's key material and expiry, and the cloud connection details, from the
	 * in-memory sections.
	 */
	protected void clearConfig() {
		agentConfig.remove("private-key");
		agentConfig.remove("private-key-passphrase");
		agentConfig.remove("expiry");
		cloudConfig.remove("public-key");
		cloudConfig.remove("username");
		cloudConfig.remove("url");
		cloudConfig.remove("hostname");
		cloudConfig.remove("port");
		cloudConfig.remove("tenant");
	}

	protected HttpClient getHttpClient() {
		// A new client is built per request. It uses HTTP/1.1, the certificate manager's SSL
		// context and parameters, and a 15-second connect timeout, and it follows redirects except
		// from HTTPS to HTTP.
		var bldr = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
		bldr.sslContext(certManager.getSSLContext()).sslParameters(certManager.getSSLParameters());
		return bldr //
				.connectTimeout(Duration.ofSeconds(15)) //
				.followRedirects(HttpClient.Redirect.NORMAL) //
				.build();
	}

	protected String link(String url, String text) {
		// Terminals whose type starts with "xterm" get the text wrapped in OSC 8 hyperlink escape
		// sequences. Other terminals get the plain text, and the url is not shown.
		if (parent.terminal.getType().startsWith("xterm")) {
			var astr = new AttributedStringBuilder();
			astr.appendAnsi("\u001b]8;;");
			astr.append(url);
			astr.appendAnsi("\u001b\\");
			astr.append(text);
			astr.appendAnsi("\u001b]8;;\u001b\\");
			return astr.toAnsi(parent.terminal);
		} else
			return text;
	}
}
