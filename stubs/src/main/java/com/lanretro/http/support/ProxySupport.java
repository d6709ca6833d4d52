// Stand-in for the collector framework's proxy helpers.
package com.lanretro.http.support;

import com.lanretro.lib.http.ProxySettings;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both helpers do nothing for null settings or no proxy.
 */
public final class ProxySupport {
	private static final Logger logger = LoggerFactory.getLogger(ProxySupport.class);

	private ProxySupport() {
	}

	public static void optionalConfigureAuth(ProxySettings settings, Executor executor) {
		if (null != settings && null != settings.proxyHost() && null != settings.user()) {
			executor.auth(settings.proxyHost(), settings.user(), settings.password());
		}
	}

	public static void optionalViaProxy(String context, ProxySettings settings, Request request) {
		if (null != settings && null != settings.proxyHost()) {
			if (logger.isDebugEnabled()) {
				logger.debug("{} - via proxy {}", context, settings.proxyHost());
			}
			request.viaProxy(settings.proxyHost());
		}
	}
}
