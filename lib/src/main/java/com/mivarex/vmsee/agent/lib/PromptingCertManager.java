/*
 * Wraps the JDK's default X509 trust manager in a TLS SSLContext that is built on first use. Every
 * server check passes through check(), which lets a refused certificate through when its SHA-256
 * fingerprint was accepted earlier or the user agrees at a prompt. Subclasses decide where
 * fingerprints are recorded, how the prompt is shown, and which toolkit thread it must run on.
 * Client checks and the accepted issuers go straight to the JDK manager.
 */
package com.mivarex.vmsee.agent.lib;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Trust for the cloud's HTTPS connections. When strict, the JDK's trust
 * decides, and a certificate it refuses passes only when accepted before or
 * when the user accepts it at the prompt. When not strict, every certificate
 * is trusted.
 */
public abstract class PromptingCertManager {

	public enum PromptType {
		INFO, WARNING, ERROR
	}

	/**
	 * Lets the JDK's three checkServerTrusted overloads share one prompting path while still
	 * throwing the checked CertificateException.
	 */
	@FunctionalInterface
	private interface Check {
		void run() throws CertificateException;
	}

	private final ResourceBundle bundle;
	private final boolean strict;
	/**
	 * Built on the first getSSLContext call and reused after that.
	 */
	private SSLContext context;

	protected PromptingCertManager(ResourceBundle bundle, boolean strict) {
		this.bundle = bundle;
		this.strict = strict;
	}

	public abstract void accept(String encodedKey);

	public abstract boolean isAccepted(String encodedKey);

	public abstract boolean promptForCertificate(PromptType alertType, String title, String content, String key,
			String hostname, String message);

	public abstract void reject(String encodedKey);

	public abstract void save(String encodedKey);

	protected abstract boolean isToolkitThread();

	protected abstract void runOnToolkitThread(Runnable r);

	public SSLContext getSSLContext() {
		if (context == null) {
			try {
				// A null KeyStore makes the factory use the JDK's default trust store. The first
				// manager it returns is cast to the extended X509 type, which throws if it is some
				// other kind.
				var factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new Trust((X509ExtendedTrustManager) factory.getTrustManagers()[0]) }, null);
			} catch (GeneralSecurityException gse) {
				throw new IllegalStateException(gse);
			}
		}
		return context;
	}

	public SSLParameters getSSLParameters() {
		return getSSLContext().getDefaultSSLParameters();
	}

	private void check(X509Certificate[] chain, String hostname, Check jdk) throws CertificateException {
		// When not strict, this returns before the JDK check runs, so every chain passes, expired
		// or self-signed alike.
		if (!strict)
			return;
		try {
			jdk.run();
		} catch (CertificateException ce) {
			String key;
			try {
				// The key is the lowercase hex SHA-256 of the leaf certificate's DER encoding, 64
				// characters long, so a renewed certificate must be accepted again.
				key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()));
			} catch (GeneralSecurityException gse) {
				throw new CertificateException(gse);
			}
			if (isAccepted(key))
				return;
			var answer = new CompletableFuture<Boolean>();
			// The prompt hands either its answer or a runtime failure to the future, so the TLS
			// thread waiting below gets the outcome from whichever thread shows the prompt.
			Runnable prompt = () -> {
				try {
					answer.complete(promptForCertificate(PromptType.WARNING, bundle.getString("certificate.title"),
							bundle.getString("certificate.content"), key,
							hostname == null ? chain[0].getSubjectX500Principal().getName() : hostname, ce.getMessage()));
				} catch (RuntimeException re) {
					answer.completeExceptionally(re);
				}
			};
			// The prompt runs inline when already on the toolkit thread, because queuing it there
			// and then joining would wait on the very thread that must run it.
			if (isToolkitThread())
				prompt.run();
			else
				runOnToolkitThread(prompt);
			// join() holds the handshake until the user answers, and rethrows a prompt failure
			// wrapped in CompletionException. A refusal goes through reject() and rethrows the
			// JDK's original exception; a yes goes through accept().
			if (!answer.join()) {
				reject(key);
				throw ce;
			}
			accept(key);
		}
	}

	private final class Trust extends X509ExtendedTrustManager {
		private final X509ExtendedTrustManager jdk;

		private Trust(X509ExtendedTrustManager jdk) {
			this.jdk = jdk;
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			// Only this overload can name the engine's peer host. The socket and plain overloads
			// pass null, so the prompt falls back to the leaf certificate's subject name.
			check(chain, engine == null ? null : engine.getPeerHost(), () -> jdk.checkServerTrusted(chain, authType, engine));
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			check(chain, null, () -> jdk.checkServerTrusted(chain, authType, socket));
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			check(chain, null, () -> jdk.checkServerTrusted(chain, authType));
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			// Client certificates are judged by the JDK alone, with no prompt, whatever strict is
			// set to.
			jdk.checkClientTrusted(chain, authType, engine);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			jdk.checkClientTrusted(chain, authType, socket);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			jdk.checkClientTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return jdk.getAcceptedIssuers();
		}
	}
}
