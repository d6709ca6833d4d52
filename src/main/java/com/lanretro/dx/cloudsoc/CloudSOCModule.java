/*
 * Polls a log API for four app/subtype feeds, turns each returned log into an event map, and
 * passes that map with the log's unread fields to enrichAndPut. Each feed has its own JSON marker
 * file in the data directory. The file holds the last inserted timestamp, the _id values seen at
 * it, and the next page URL. getAll loads the marker once, makeURI builds the first URL from it,
 * and request saves a new marker after every page. A CloudSOCException or a bad URI during a poll
 * ends the process through initiateExit with code 255.
 */
package com.lanretro.dx.cloudsoc;

import com.lanretro.collector.common.PollingCollectorModule;
import com.lanretro.http.support.FluentExecutors;
import com.lanretro.http.support.HttpRequester;
import com.lanretro.http.support.ProxySupport;
import com.lanretro.lib.event.Severity;
import com.lanretro.lib.flex.BadValueException;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.http.ProxySettings;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.parser.JsonStreamParser;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.UserAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudSOCModule extends PollingCollectorModule {
	private static final Logger logger = LoggerFactory.getLogger(CloudSOCModule.class);
	/**
	 * Marker files live in this subdirectory of the settings home, and the constructor creates it
	 * if needed.
	 */
	private static final String DATA_DIRECTORY = "data";
	/**
	 * This is both the default and the upper limit for investigate_max_age_days, so values above
	 * 30 are rejected.
	 */
	private static final int MAX_AGE_DEFAULT = 30;

	private static final String INVESTIGATE = "investigate";
	private static final String ALL = "all";
	private static final String AUDIT = "audit";
	private static final String DETECT = "detect";
	private static final String INCIDENTS = "incidents";
	private static final String THREATSCORE = "threatscore";

	private static final String CREATED_TIMESTAMP = "created_timestamp";
	private static final String INSERTED_TIMESTAMP = "inserted_timestamp";

	/**
	 * Produces 19 characters with seconds precision and no zone; makeURI formats a UTC instant
	 * with it for the created_timestamp lower bound.
	 */
	private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Keys of the marker JSON object, written by saveMarker and read back by loadMarker.
	 */
	private static final String LAST_INSERTED_TIMESTAMP = "last_inserted_timestamp";
	private static final String IDS_AT_LAST_INSERTED_TIMESTAMP = "ids_at_last_inserted_timestamp";
	private static final String NEXT_URL = "next_url";

	/**
	 * FlexMap over the same raw log map that records which keys were never looked up. unused
	 * starts as a copy of every entry and each rawGet removes its key, so after an EventMapper
	 * runs, unused holds only the fields it did not read.
	 */
	private static final class TrackingMap extends FlexMap {
		final FlexMap actual;
		final Map<String, Object> unused;

		private TrackingMap(FlexMap actual, String scope) {
			super(actual.raw(), scope);
			this.actual = actual;
			this.unused = new HashMap<>(actual.raw());
		}

		@Override
		protected Object rawGet(String key) {
			Object value = super.rawGet(key);
			// Removal happens after the read, so the returned value is unaffected; unused is a
			// separate copy, so the log itself keeps every field.
			this.unused.remove(key);
			return value;
		}

		static TrackingMap of(FlexMap map) {
			// A null map yields null rather than a wrapper.
			return null == map ? null : new TrackingMap(map, map.scope());
		}
	}

	private final Path dataDirectory;
	private final String apiServer;
	private final String tenant;
	private final String keyId;
	private final int investigateMaxAgeDays;
	private final boolean useProxy;
	private final ProxySettings proxySettings;
	/**
	 * Shared by every request, so the credentials, preemptive auth and cookie store set in the
	 * constructor apply to all pages and feeds.
	 */
	private final Executor executor;
	/**
	 * Runs each request with retries; request supplies the callbacks it uses.
	 */
	private final HttpRequester requester;
	private final Header dbNameResolvedHeader;

	public CloudSOCModule(Settings settings, Sink<Message> eventSink) {
		super("4B5D1235-7937-41EC-B537-592EE04A8655", settings, eventSink);
		// A missing home directory fails construction with BadValueException.
		this.dataDirectory = settings.home().orElseThrow(() -> new BadValueException("No home directory"))
			.resolve(DATA_DIRECTORY);
		try {
			Files.createDirectories(this.dataDirectory);
		} catch (IOException e) {
			// Raised as an Error, not a CloudSOCException, because without the directory no marker
			// could be loaded or saved.
			throw new Error("Failed to create data directory", e);
		}

		final FlexMap config = FlexMap.over(settings);

		this.apiServer = config.getRequiredStringNonEmpty("api_server");
		this.tenant = config.getRequiredStringNonEmpty("tenant");
		this.keyId = config.getRequiredStringNonEmpty("key_id");
		// The secret stays a local: it is only handed to the executor's auth and is never stored
		// in a field, which is why failMessage cannot print it.
		final String keySecret = config.getRequiredStringNonEmpty("key_secret");

		this.investigateMaxAgeDays = config.getPositiveInteger("investigate_max_age_days", MAX_AGE_DEFAULT);
		if (this.investigateMaxAgeDays > MAX_AGE_DEFAULT) {
			throw new BadValueException("investigate_max_age_days cannot be more than " + MAX_AGE_DEFAULT + " days");
		}

		this.useProxy = config.getBoolean("use_proxy", true);
		// Proxy settings come from the environment only when use_proxy is on (default true);
		// otherwise the field is null, and that null is what the ProxySupport and ProxySettings
		// calls receive.
		this.proxySettings = this.useProxy ? ProxySettings.createFromEnvironment() : null;

		// An insecure executor is used only when proxy settings exist and force insecure mode;
		// otherwise a plain fluent Executor is used.
		this.executor = this.proxySettings != null && this.proxySettings.isForceInsecure()
			? FluentExecutors.newInsecureExecutor()
			: Executor.newInstance();
		final HttpHost httpHost;
		try {
			final URI uri = new URI(this.apiServer);
			// The host key is built from the configured URL's host, port and scheme; with no
			// explicit port, getPort returns -1.
			httpHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			// Basic credentials are bound to that host and sent preemptively, so the first request
			// already carries them; the cookie store keeps any cookies between requests.
			this.executor
				.auth(httpHost, this.keyId, keySecret)
				.authPreemptive(httpHost)
				.use(new BasicCookieStore())
			;
		} catch (URISyntaxException e) {
			throw new CloudSOCException("Invalid API Server: " + this.apiServer, e);
		}
		ProxySupport.optionalConfigureAuth(this.proxySettings, this.executor);

		// The requester retries the first auth challenge only when a proxy is configured.
		if (this.proxySettings == null) {
			this.requester = HttpRequester.builder().settingsWithStandardDefaults(config).build();
		} else {
			this.requester = HttpRequester.builder().settingsWithStandardDefaults(config).retryFirstAuthChallenge().build();
		}

		// Asks the API to use its cached resolved database name.
		this.dbNameResolvedHeader = new BasicHeader("X-Elastica-Dbname-Resolved", "True");
	}

	/**
	 * Per-feed resume point read from the marker file.
	 */
	private static class Marker {
		final String lastInsertedTimestamp;
		final Set<String> idsAtLastInsertedTimestamp;
		final String nextURL;
		Marker(String lastInsertedTimestamp, List<String> idsAtLastInsertedTimestamp, String nextURL) {
			this.lastInsertedTimestamp = lastInsertedTimestamp;
			// Copied into a mutable HashSet because request clears it when a newer timestamp
			// starts; the list argument must not be null.
			this.idsAtLastInsertedTimestamp = new HashSet<>(idsAtLastInsertedTimestamp);
			this.nextURL = nextURL;
		}
	}

	private static String toFilename(String app, String subtype) {
		// For example, app detect and subtype incidents give detect_incidents.json.
		return app + '_' + subtype + ".json";
	}

	/**
	 * Returns an empty marker when no file exists, so a feed's first poll starts without a resume
	 * point; an IO failure while reading becomes a CloudSOCException.
	 */
	private Marker loadMarker(String context, String filename) {
		final Path file = this.dataDirectory.resolve(filename);
		try {
			if (Files.exists(file)) {
				if (logger.isDebugEnabled()) {
					logger.debug("{} - loadMarker - reading existing marker file: {}", context, file.toAbsolutePath());
				}

				final byte[] bytes = Files.readAllBytes(file);
				final Object parsed = JsonParser.parse(bytes);
				final FlexMap map = FlexMap.over(parsed);

				return new Marker(
					map.getString(LAST_INSERTED_TIMESTAMP),
					map.getListOf(IDS_AT_LAST_INSERTED_TIMESTAMP, String.class),
					map.getString(NEXT_URL)
				);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("{} - loadMarker - no existing marker file: {}", context, file.toAbsolutePath());
			}
			return new Marker(null, Collections.emptyList(), null);
		} catch (IOException e) {
			throw new CloudSOCException("Failed to load marker file: " + file.toAbsolutePath(), e);
		}
	}

	/**
	 * Writes the marker as JSON to a temp file and moves it over the old file in one atomic step;
	 * both files are in the same directory, so the move stays on one file system.
	 */
	private void saveMarker(String context, String filename,
							String lastInsertedTimestamp,
							Set<String> idsAtLastInsertedTimestamp,
							String nextURL) {
		// A page with no logs and no next URL gives both nulls; returning here leaves the previous
		// marker file unchanged, so the next poll resumes from it.
		if (lastInsertedTimestamp == null && nextURL == null) {
			if (logger.isInfoEnabled()) {
				logger.info("{} - Attempt to save marker with no data", context);
			}
			return;
		}

		final Path file = this.dataDirectory.resolve(filename);
		if (logger.isDebugEnabled()) {
			logger.debug("{} - saveMarker - writing marker file: {}", context, file.toAbsolutePath());
		}

		try {
			// The temp name starts with the marker filename and, with a null suffix, ends in .tmp.
			final Path tempFile = Files.createTempFile(this.dataDirectory, filename, null);
			try {
				final Map<String, Object> map = new HashMap<>(3);
				map.put(LAST_INSERTED_TIMESTAMP, lastInsertedTimestamp);
				map.put(IDS_AT_LAST_INSERTED_TIMESTAMP, idsAtLastInsertedTimestamp);
				map.put(NEXT_URL, nextURL);

				final byte[] bytes = Json.toBytes(map);

				if (logger.isTraceEnabled()) {
					logger.trace("{} - writing to temp file: {}", context, tempFile.toAbsolutePath());
				}
				Files.write(tempFile, bytes);

				// Does an atomic move rather than a regular move to avoid issues with interrupt/termination occurring
				// during the write.
				if (logger.isTraceEnabled()) {
					logger.trace("{} - atomic move of temp file marker file: {}", context, file.toAbsolutePath());
				}
				Files.move(tempFile, file, StandardCopyOption.ATOMIC_MOVE);
			} finally {
				// Normally the move has already removed the temp file; having to delete it here means the move
				// did not happen.
				if (Files.deleteIfExists(tempFile)) {
					logger.info("{} - temp file should not exist, and was deleted: {}", context, tempFile.toAbsolutePath());
				} else {
					if (logger.isTraceEnabled()) {
						logger.trace("{} - temp file correctly no longer exists: {}", context, tempFile.toAbsolutePath());
					}
				}
			}
		} catch (IOException e) {
			throw new CloudSOCException("Failed to save marker file: " + file.toAbsolutePath(), e);
		}
	}

	/**
	 * Appends every connection setting except the secret to a base message to help diagnose failed
	 * requests; ProxySettings appends the proxy details.
	 */
	private String failMessage(String baseMessage) {
		Objects.requireNonNull(baseMessage, "baseMessage");

		final StringBuilder sb = new StringBuilder();
		sb
			.append(baseMessage)
			.append("\nDouble-check settings:")
			.append("\n    * API Server: ").append(this.apiServer)
			.append("\n    * Tenant: ").append(this.tenant)
			.append("\n    * Key ID: ").append(this.keyId)
			.append("\n    * Key Secret (not shown)")
			.append("\n    * Max Age (days): ").append(this.investigateMaxAgeDays)

			.append("\n    * Read Interval (ms): ").append(this.readIntervalMilliseconds)
			.append("\n    * Idle Interval (ms): ").append(this.idleIntervalMilliseconds)

			.append("\n    * Use Proxy: ").append(this.useProxy)
		;
		ProxySettings.optionalAppendSettings(this.proxySettings, sb);
		return sb.toString();
	}

	/**
	 * This package's own exceptions keep their message, other exceptions go through
	 * Exceptions.friendlyMessage, and any other Throwable uses its raw message; all of them then
	 * pass through failMessage.
	 */
	private String friendlyMessage(Throwable t) {
		if (t instanceof CloudSOCException) {
			return failMessage(t.getMessage());
		}

		if (t instanceof Exception) {
			return failMessage(Exceptions.friendlyMessage((Exception) t));
		}
		return failMessage(t.getMessage());
	}

	private static boolean isNotEmpty(String str) {
		return null != str && !str.isEmpty();
	}

	/**
	 * A 19-character value, the length of yyyy-MM-ddTHH:mm:ss, gets Z appended to mark it as UTC.
	 * Longer values are copied unchanged, and empty or missing ones add no device_time.
	 */
	private static void transferTimestamp(FlexMap from, String fromKey, Map<String, Object> to) {
		final String str = from.getString(fromKey);
		if (isNotEmpty(str)) {
			if (str.length() <= 19) {
				to.put("device_time", str + 'Z');
			} else {
				to.put("device_time", str);
			}
		}
	}

	private static void transferString(FlexMap from, String fromKey, Map<String, Object> to, String toKey) {
		final String str = from.getString(fromKey);
		if (isNotEmpty(str)) {
			to.put(toKey, str);
		}
	}

	/**
	 * Copies the fields every feed shares; a missing or empty value leaves the event without that
	 * field, and with a TrackingMap each key read drops out of unused.
	 */
	private static void transferCommon(FlexMap log, Map<String, Object> event) {
		// "host" : "Tenant Host/URL",
		final String host = log.getString("host");
		if (isNotEmpty(host)) {
			event.put("device_ip", host);
		}

		// "_id" : "Get the ObjectId of document which is unique",
		transferString(log, "_id", event, "ref_uid");

		// "message" : "Message of the Error."
		transferString(log, "message", event, "message");

		// "user" : "Get the logged in User mail address",
		transferString(log, "user", event, "user_uid");

		// "user_name" : "Get the log in User name"
		transferString(log, "user_name", event, "user_name");
	}

	/**
	 * Maps both severity vocabularies onto one scale; for example, warning and medium both become
	 * Severity.Warning. A missing value yields Severity.Unknown, as does an unknown one, which is
	 * also logged together with the full log at debug level.
	 */
	private static int convertSeverity(String context, TrackingMap log) {
		final String severity = log.getString("severity");
		if (isNotEmpty(severity)) {
			switch (severity) {
				case "low":
				case "informational":
					return Severity.Info.value;
				case "medium":
				case "warning":
					return Severity.Warning.value;
				case "high":
				case "error":
					return Severity.Major.value;
				case "critical":
					return Severity.Critical.value;
				default:
					logger.warn("{} - unknown severity: {}", context, severity);
					if (logger.isDebugEnabled()) {
						logger.debug("{} - problematic log:\n{}", context, Json.format(log));
					}
					break;
			}
		}
		return Severity.Unknown.value;
	}

	/**
	 * For example, app detect and subtype threatscore give "detect threatscore"; a null argument
	 * throws NullPointerException.
	 */
	private static String joinAppSubtype(String app, String subtype) {
		return Objects.requireNonNull(app, "app") + ' ' + Objects.requireNonNull(subtype, "subtype");
	}

	/**
	 * Converts one log to an event; getAll receives one mapper per feed, and request calls it for
	 * every log on every page.
	 */
	@FunctionalInterface
	private interface EventMapper {
		Map<String, Object> toEvent(String context, TrackingMap log);
	}

	/**
	 * Like the other mappers, this sets the same fixed category, type and id values plus a
	 * feature_name naming its feed; only this one also copies transaction_id.
	 */
	private static Map<String, Object> investigateAllToEvent(String context, TrackingMap log) {
		final Map<String, Object> event = new HashMap<>();

		event.put("category_id", 3);
		event.put("type_id", 1);
		event.put("id", 4);

		event.put("feature_name", joinAppSubtype(INVESTIGATE, ALL));

		transferTimestamp(log, CREATED_TIMESTAMP, event);

		event.put("severity_id", convertSeverity(context, log));

		// "transaction_id" : "Log Transaction Id",
		transferString(log, "transaction_id", event, "transaction_uid");

		transferCommon(log, event);

		return event;
	}

	private static Map<String, Object> auditIncidentToEvent(String context, TrackingMap log) {
		final Map<String, Object> event = new HashMap<>();

		event.put("category_id", 3);
		event.put("type_id", 1);
		event.put("id", 4);

		event.put("feature_name", joinAppSubtype(AUDIT, INCIDENTS));

		transferTimestamp(log, CREATED_TIMESTAMP, event);

		event.put("severity_id", convertSeverity(context, log));

		transferCommon(log, event);

		return event;
	}

	private static Map<String, Object> auditThreatScoreToEvent(String context, TrackingMap log) {
		final Map<String, Object> event = new HashMap<>();

		event.put("category_id", 3);
		event.put("type_id", 1);
		event.put("id", 4);

		event.put("feature_name", joinAppSubtype(AUDIT, THREATSCORE));

		transferTimestamp(log, CREATED_TIMESTAMP, event);

		event.put("severity_id", convertSeverity(context, log));

		transferCommon(log, event);

		return event;
	}

	private static Map<String, Object> detectIncidentToEvent(String context, TrackingMap log) {
		final Map<String, Object> event = new HashMap<>();

		event.put("category_id", 3);
		event.put("type_id", 1);
		event.put("id", 4);

		event.put("feature_name", joinAppSubtype(DETECT, INCIDENTS));

		// This feed takes device_time from inserted_timestamp, while the other mappers use
		// created_timestamp.
		transferTimestamp(log, INSERTED_TIMESTAMP, event);

		event.put("severity_id", convertSeverity(context, log));

		transferCommon(log, event);

		return event;
	}

	private static Map<String, Object> detectThreatScoreToEvent(String context, TrackingMap log) {
		final Map<String, Object> event = new HashMap<>();

		event.put("category_id", 3);
		event.put("type_id", 1);
		event.put("id", 4);

		event.put("feature_name", joinAppSubtype(DETECT, THREATSCORE));

		transferTimestamp(log, CREATED_TIMESTAMP, event);

		event.put("severity_id", convertSeverity(context, log));

		transferCommon(log, event);

		return event;
	}

	/**
	 * A saved next URL wins outright because it already carries the query. Otherwise the
	 * first-page query is built from the API server, tenant, app and subtype, sorted ascending by
	 * inserted timestamp.
	 */
	private URI makeURI(String context,
						Marker marker,
						String app,
						String subtype) throws URISyntaxException {
		if (isNotEmpty(marker.nextURL)) {
			final URI uri = new URI(marker.nextURL);
			if (logger.isDebugEnabled()) {
				logger.debug("{} - requesting with marker file's next URL: {}", context, uri);
			}
			return uri;
		}

		final URIBuilder builder = new URIBuilder(this.apiServer);
		builder
			.setPath('/' + this.tenant + "/api/admin/v1/logs/get/")
			.setParameter("app", app)
			.setParameter("subtype", subtype)
			.setParameter("sort_inserted_timestamp", "asc")
		;

		// Only the investigate feed gets a created_timestamp floor: with the default of 30 days,
		// it is the current UTC time minus 30 days, formatted without a zone.
		if (INVESTIGATE.equals(app)) {
			final String lowerBound = TIMESTAMP_FORMATTER.format(
				OffsetDateTime.now(ZoneOffset.UTC).minus(this.investigateMaxAgeDays, ChronoUnit.DAYS)
			);
			builder.setParameter(CREATED_TIMESTAMP, lowerBound);
			if (logger.isDebugEnabled()) {
				logger.debug("{} - requesting with {}: {}", context, CREATED_TIMESTAMP, lowerBound);
			}
		}

		// Resumes at the saved timestamp; request skips any log at that timestamp whose _id is in
		// the marker's set.
		if (isNotEmpty(marker.lastInsertedTimestamp)) {
			builder.setParameter(INSERTED_TIMESTAMP, marker.lastInsertedTimestamp);
			if (logger.isDebugEnabled()) {
				logger.debug("{} - requesting with marker file's {}: {}", context, LAST_INSERTED_TIMESTAMP, marker.lastInsertedTimestamp);
			}
		}

		final URI uri = builder.build();
		if (logger.isDebugEnabled()) {
			logger.debug("{} - request URL: {}", context, uri);
		}
		return uri;
	}

	/**
	 * Not-thread-safe counter of the number of logs encountered that we are ignoring because they were observed in the
	 * marker file and we already emitted an event for it.
	 */
	private int ignoreCount = 0;

	/**
	 * Make a request and process the response, returning the next URL if any.
	 */
	private String request(String context,
						   URI uri,
						   Set<String> ignoreIds,
						   String markerFilename,
						   EventMapper eventMapper) throws InterruptedException {
		// executeWithRetry gets four callbacks: build and send the GET, process a response, handle
		// a status failure, and handle a thrown exception. Its result is the next URL, or null to
		// stop paging.
		return this.requester.executeWithRetry(context,

			() -> {
				final Request request = Request.Get(uri)
					.userAgent(UserAgent.get())
					.addHeader(this.dbNameResolvedHeader)
					.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType())
					.addHeader("Accept-Charset", ContentType.APPLICATION_JSON.getCharset().toString())
				;
				// Routes the request through the proxy when proxySettings is set.
				ProxySupport.optionalViaProxy(context, this.proxySettings, request);
				return this.executor.execute(request)
					.returnResponse();
			},

			response -> {
				final HttpEntity entity = response.getEntity();

				final FlexMap body;
				try (InputStream is = entity.getContent()) {
					body = FlexMap.over(JsonStreamParser.parse(is));
				} catch (IOException e) {
					logger.warn("Failed to read response entity", e);
					// Returning null ends paging for this feed in this poll without saving a
					// marker, so the next poll starts again from the last saved one.
					return null;
				}

				// A body without logs also returns null and saves nothing.
				final List<FlexMap> logs = body.getFlexMaps("logs");
				if (null != logs) {
					String lastInsertedTimestamp = null;
					final Set<String> idsAtLastInsertedTimestamp = new HashSet<>();

					// Worked example: the marker holds T1 with {a, b}, and a page returns a, b and
					// c at T1, then d at T2. a and b are skipped and c is emitted. At d both sets
					// are cleared and d is emitted, so the saved marker is T2 with {d}.
					for (FlexMap log : logs) {
						// Logs are requested sorted ascending on inserted timestamp.
						final String insertedTimestamp = log.getRequiredString(INSERTED_TIMESTAMP);
						// _id is optional here, so a null id can enter the sets.
						final String id = log.getString("_id");

						if (lastInsertedTimestamp == null) {
							lastInsertedTimestamp = insertedTimestamp;
						} else if (!insertedTimestamp.equals(lastInsertedTimestamp)) {
							// A new inserted timestamp starts, empty the set of idsAtLastInsertedTimestamp
							idsAtLastInsertedTimestamp.clear();
							lastInsertedTimestamp = insertedTimestamp;

							// ignoreIds generally is either empty or contains only the ids that match the marker
							// timestamp.
							// At this point, we are in a new timestamp set, the ignoreIds are associated with the
							// old timestamp set.
							ignoreIds.clear();
						}
						// Added before the ignore check, so skipped ids are still kept in the
						// saved marker; the set only covers ids at that timestamp on this page.
						idsAtLastInsertedTimestamp.add(id);

						final TrackingMap trackingMap = TrackingMap.of(log);
						// Mapping runs even for logs about to be skipped, so severity warnings can
						// appear for them too.
						final Map<String, Object> event = eventMapper.toEvent(context, trackingMap);
						if (!ignoreIds.isEmpty()) {
							if (ignoreIds.contains(id)) {
								++this.ignoreCount;
								if (logger.isDebugEnabled()) {
									logger.debug("{} - ignoring log with _id {} at {} {}", context, id, INSERTED_TIMESTAMP, insertedTimestamp);
									logger.debug("{} - ignore count: {}", context, this.ignoreCount);
								}
								continue;
							}
						}

						// Log fields not read by the mapper are carried over as well.
						enrichAndPut(event, log::raw, trackingMap.unused);
					}

					// The page's next_url, or null on the last page, is stored in the marker
					// before it is returned, so an interruption between pages resumes at the
					// following page.
					final String nextURL = (String) body.get(NEXT_URL);
					saveMarker(context, markerFilename, lastInsertedTimestamp, idsAtLastInsertedTimestamp, nextURL);
					return nextURL;
				}
				return null;
			},

			(status, cause) -> {
				// A status failure ends the poll, because pollDataFeed turns the CloudSOCException
				// into an exit.
				throw new CloudSOCException(cause);
			},

			exception -> {
				logger.warn("HTTP exception: {}", friendlyMessage(exception));
				// Returning null stops only this feed for this poll, and pollDataFeed moves on to
				// the next feed.
				if (exception instanceof UnknownHostException) {
					// Unknown host is treated as a transient network problem rather than a fatal error.
					return null;
				}
				// Any other exception ends the process through pollDataFeed.
				throw new CloudSOCException("Unrecoverable network error", exception);
			}
		);
	}

	/**
	 * Pages through one feed: loads its marker once, builds the first URI, then follows each
	 * returned next URL until none is left.
	 */
	private void getAll(String context, String app, String subtype, EventMapper eventMapper)
		throws InterruptedException, URISyntaxException {
		final String markerFilename = toFilename(app, subtype);

		final Marker marker = loadMarker(context, markerFilename);

		int requestNumber = 0;
		URI uri = makeURI(context, marker, app, subtype);
		do {
			++requestNumber;
			final String requestContext = context + ' '
				+ joinAppSubtype(app, subtype)
				+ " request " + requestNumber;

			// The marker's id set is passed by reference, so once request clears it for a newer
			// timestamp, later pages of this run see it empty.
			final String nextURL = request(
				requestContext, uri, marker.idsAtLastInsertedTimestamp, markerFilename, eventMapper
			);
			if (isNotEmpty(nextURL)) {
				// A malformed next URL throws URISyntaxException, which pollDataFeed turns into an
				// exit.
				uri = new URI(nextURL);
				// Waits readIntervalMilliseconds only between pages; no wait follows the last
				// page.
				if (this.readIntervalMilliseconds > 0) {
					if (logger.isDebugEnabled()) {
						logger.debug("{} response has next - sleeping for {}ms before next read", requestContext, this.readIntervalMilliseconds);
					}
					Thread.sleep(this.readIntervalMilliseconds);
				}
			} else {
				uri = null;
			}
		} while (null != uri);
	}

	/**
	 * Runs the feeds in a fixed order, and an exception in one feed skips the remaining feeds for
	 * this poll.
	 */
	@Override
	protected void pollDataFeed(String context) throws InterruptedException {
		try {
			getAll(context, INVESTIGATE, ALL, CloudSOCModule::investigateAllToEvent);
			getAll(context, AUDIT, INCIDENTS, CloudSOCModule::auditIncidentToEvent);
			getAll(context, DETECT, INCIDENTS, CloudSOCModule::detectIncidentToEvent);
			getAll(context, DETECT, THREATSCORE, CloudSOCModule::detectThreatScoreToEvent);
		} catch (URISyntaxException e) {
			try {
				// Logging sits in the try block so that initiateExit in finally runs even if
				// logging throws.
				logger.warn("{} - failed to build URI", context, e);
			} finally {
				initiateExit(255, "failed to build URI: " + e.getMessage());
			}
		} catch (CloudSOCException e) {
			// The exception message becomes the exit reason, with the same code 255 as a URI
			// failure.
			initiateExit(255, e.getMessage());
		}
	}
}
