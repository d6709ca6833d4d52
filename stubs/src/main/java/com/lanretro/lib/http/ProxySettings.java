// Stand-in for the collector framework's proxy settings.
package com.lanretro.lib.http;

import java.net.URI;

import org.apache.http.HttpHost;

/**
 * The proxy from the environment: HTTPS_PROXY as http://[user:password@]host:port, and
 * PROXY_FORCE_INSECURE=true to trust any server certificate.
 */
public class ProxySettings {
	private final HttpHost proxyHost;
	private final String user;
	private final String password;
	private final boolean forceInsecure;

	private ProxySettings(HttpHost proxyHost, String user, String password, boolean forceInsecure) {
		this.proxyHost = proxyHost;
		this.user = user;
		this.password = password;
		this.forceInsecure = forceInsecure;
	}

	public static ProxySettings createFromEnvironment() {
		final boolean forceInsecure = "true".equalsIgnoreCase(System.getenv("PROXY_FORCE_INSECURE"));
		final String proxy = System.getenv("HTTPS_PROXY");
		if (null == proxy || proxy.isEmpty()) {
			return new ProxySettings(null, null, null, forceInsecure);
		}
		final URI uri = URI.create(proxy);
		final String userInfo = uri.getUserInfo();
		final int colon = null == userInfo ? -1 : userInfo.indexOf(':');
		return new ProxySettings(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()),
			colon < 0 ? userInfo : userInfo.substring(0, colon),
			colon < 0 ? null : userInfo.substring(colon + 1),
			forceInsecure);
	}

	/**
	 * Null when no proxy is set.
	 */
	public HttpHost proxyHost() {
		return this.proxyHost;
	}

	public String user() {
		return this.user;
	}

	public String password() {
		return this.password;
	}

	public boolean isForceInsecure() {
		return this.forceInsecure;
	}

	/**
	 * Appends the proxy lines, never the password; nothing for null.
	 */
	public static void optionalAppendSettings(ProxySettings settings, StringBuilder sb) {
		if (null == settings) {
			return;
		}
		sb.append("\n    * Proxy: ").append(null == settings.proxyHost ? "none" : settings.proxyHost.toURI());
		if (null != settings.user) {
			sb.append("\n    * Proxy User: ").append(settings.user);
		}
		sb.append("\n    * Force Insecure: ").append(settings.forceInsecure);
	}
}
