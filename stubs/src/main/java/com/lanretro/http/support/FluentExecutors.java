// Stand-in for the collector framework's executor factory.
package com.lanretro.http.support;

import java.security.GeneralSecurityException;

import org.apache.http.client.fluent.Executor;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

public final class FluentExecutors {
	private FluentExecutors() {
	}

	/**
	 * An executor whose client trusts any certificate and host name.
	 */
	public static Executor newInsecureExecutor() {
		try {
			return Executor.newInstance(HttpClients.custom()
				.setSSLContext(SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build())
				.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
				.build());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Failed to create an insecure executor", e);
		}
	}
}
