// Stand-in for the collector framework's retrying HTTP requester.
package com.lanretro.http.support;

import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.util.Exceptions;

import java.io.IOException;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a request, trying again after a pause on 429, 5xx and IOExceptions.
 */
public class HttpRequester {
	private static final Logger logger = LoggerFactory.getLogger(HttpRequester.class);

	@FunctionalInterface
	public interface Request {
		HttpResponse execute() throws IOException;
	}

	private final int retries;
	private final int retryPauseMilliseconds;
	private final boolean retryFirstAuthChallenge;

	private HttpRequester(Builder builder) {
		this.retries = builder.retries;
		this.retryPauseMilliseconds = builder.retryPauseMilliseconds;
		this.retryFirstAuthChallenge = builder.retryFirstAuthChallenge;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private int retries = 3;
		private int retryPauseMilliseconds = 1000;
		private boolean retryFirstAuthChallenge;

		/**
		 * Reads retries and retry_pause_ms.
		 */
		public Builder settingsWithStandardDefaults(FlexMap settings) {
			this.retries = settings.getPositiveInteger("retries", this.retries);
			this.retryPauseMilliseconds = settings.getPositiveInteger("retry_pause_ms", this.retryPauseMilliseconds);
			return this;
		}

		/**
		 * A first 401 or 407 is tried once more.
		 */
		public Builder retryFirstAuthChallenge() {
			this.retryFirstAuthChallenge = true;
			return this;
		}

		public HttpRequester build() {
			return new HttpRequester(this);
		}
	}

	/**
	 * A 2xx response goes to onResponse; any other status, or retries used up, to onStatus, and an
	 * IOException to onException. Returns what the handler returns.
	 */
	public <T> T executeWithRetry(String context, Request request,
								  Function<HttpResponse, T> onResponse,
								  BiFunction<Integer, String, T> onStatus,
								  Function<IOException, T> onException) throws InterruptedException {
		boolean authRetried = !this.retryFirstAuthChallenge;
		for (int attempt = 0; ; ++attempt) {
			final boolean last = attempt >= this.retries;
			final int status;
			try {
				final HttpResponse response = request.execute();
				status = response.getStatusLine().getStatusCode();
				if (status >= 200 && status < 300) {
					return onResponse.apply(response);
				}
				EntityUtils.consumeQuietly(response.getEntity());
			} catch (IOException e) {
				if (last) {
					return onException.apply(e);
				}
				logger.warn("{} - {}; trying again", context, Exceptions.friendlyMessage(e));
				Thread.sleep(this.retryPauseMilliseconds);
				continue;
			}
			if ((401 == status || 407 == status) && !authRetried) {
				authRetried = true;
			} else if (last || (429 != status && status < 500)) {
				return onStatus.apply(status, context + " - HTTP status " + status);
			} else {
				logger.warn("{} - HTTP status {}; trying again", context, status);
				Thread.sleep(this.retryPauseMilliseconds);
			}
		}
	}
}
