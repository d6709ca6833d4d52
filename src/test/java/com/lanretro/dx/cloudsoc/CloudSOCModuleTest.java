/*
 * Checks CloudSOCModule against a LogApiServer on a free loopback port that reads logs.json from
 * the test's temporary home on every request. Each test fills the app-to-subtype-to-logs map with
 * add, builds a module through settings() and module(), calls pollDataFeed once or more, and
 * compares the message fields that the sink lambda gathers into events. startServer must run
 * before settings(), because settings() reads the server's port. The tests cover setting checks,
 * feed order and paging, field mapping, no repeats across polls and restarts, exit statuses,
 * severity values, the investigate age limit and the state files kept under home/data.
 */
package com.lanretro.dx.cloudsoc;

import static java.util.Map.entry;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.flex.BadValueException;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Json;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.LogApiServer;

/**
 * Runs CloudSOCModule against the log API stand-in, two logs a page.
 */
class CloudSOCModuleTest {
	/**
	 * Yesterday's UTC date followed by "T00:00:", so two appended digits form the seconds: DAY +
	 * "05" is yesterday at 00:00:05. The server sorts and filters timestamps by string comparison,
	 * so these strings also sort in time order.
	 */
	private static final String DAY = day(1);

	/**
	 * JUnit gives each test a fresh folder, which is both the module's home and the place where
	 * logs.json lives.
	 */
	@TempDir
	Path home;
	private HttpServer server;
	/**
	 * app to subtype to logs. add writes the whole map to logs.json, and the server answers 400
	 * for any app and subtype pair that startServer did not create here.
	 */
	private final Map<String, Map<String, List<Map<String, Object>>>> data = new HashMap<>();
	/**
	 * Fields of each message the module put on its sink, in the order it put them.
	 */
	private final List<Map<String, Object>> events = new ArrayList<>();

	private static String day(int daysAgo) {
		return LocalDate.now(ZoneOffset.UTC).minusDays(daysAgo) + "T00:00:";
	}

	@BeforeEach
	void startServer() throws IOException {
		// Map.of makes each app's map fixed, but the lists inside it stay mutable, so add can
		// append to them.
		this.data.put("investigate", Map.of("all", new ArrayList<>()));
		this.data.put("audit", Map.of("incidents", new ArrayList<>()));
		this.data.put("detect", Map.of("incidents", new ArrayList<>(), "threatscore", new ArrayList<>()));
		// Adding no logs only writes logs.json, so the file exists with every feed empty even in
		// tests that add nothing.
		add("audit", "incidents");
		// Port 0 picks a free port. The tenant and key must match settings(), and a page size of 2
		// makes any feed with three logs span two pages through next_url.
		this.server = LogApiServer.start(0, "t", "id", "secret", this.home.resolve("logs.json"), 2);
	}

	@AfterEach
	void stopServer() {
		this.server.stop(0);
	}

	@SafeVarargs
	private void add(String app, String subtype, Map<String, Object>... logs) throws IOException {
		this.data.get(app).get(subtype).addAll(List.of(logs));
		// The whole file is rewritten each time, and the server reads it per request, so logs
		// added between two polls show up in the second poll.
		Files.write(this.home.resolve("logs.json"), Json.toBytes(this.data));
	}

	private static Map<String, Object> log(String id, String inserted, Object... more) {
		// Both timestamps start out equal. The key and value pairs in more add or replace fields,
		// so log("d1", DAY + "05", "created_timestamp", DAY + "00") is created at 00 and inserted
		// at 05.
		final Map<String, Object> log = new HashMap<>(Map.of("_id", id, "inserted_timestamp", inserted, "created_timestamp", inserted));
		for (int i = 0; i < more.length; i += 2) {
			log.put((String) more[i], more[i + 1]);
		}
		return log;
	}

	private Map<String, Object> settings(Object... more) {
		// The defaults give a read interval of zero, one retry with a 1 ms pause, and no proxy.
		// Pairs passed in replace these defaults, so settings(key, "") gives that key an empty
		// value.
		final Map<String, Object> settings = new HashMap<>(Map.of(
			"api_server", "http://127.0.0.1:" + this.server.getAddress().getPort(), "tenant", "t", "key_id", "id",
			"key_secret", "secret", "use_proxy", false, "read_interval_ms", 0, "retries", 1, "retry_pause_ms", 1));
		for (int i = 0; i < more.length; i += 2) {
			settings.put((String) more[i], more[i + 1]);
		}
		return settings;
	}

	private CloudSOCModule module(Map<String, Object> settings) {
		return new CloudSOCModule(new Settings(settings, this.home), message -> this.events.add(message.fields()));
	}

	private List<Object> field(String name) {
		return this.events.stream().map(event -> event.get(name)).collect(Collectors.toList());
	}

	@Test
	void creatingTheModuleChecksItsSettings() {
		// Each required key must fail both when absent and when empty. The key is passed as the
		// assertion message, so a failure names it.
		for (String key : List.of("api_server", "tenant", "key_id", "key_secret")) {
			final Map<String, Object> missing = settings();
			missing.remove(key);
			assertThrows(BadValueException.class, () -> module(missing), key);
			assertThrows(BadValueException.class, () -> module(settings(key, "")), key);
		}
		assertThrows(BadValueException.class, () -> module(settings("investigate_max_age_days", 31)));
		// A valid module is expected to create home/data at construction, before any poll.
		module(settings());
		assertTrue(Files.isDirectory(this.home.resolve("data")));
	}

	@Test
	void pollReadsTheFourFeedsInOrderAcrossPages() throws Exception {
		// i1 carries every mapped field plus an unmapped one. Three investigate logs fill one page
		// of two and a second page of one.
		add("investigate", "all", log("i1", DAY + "01", "created_timestamp", DAY + "00", "severity", "high", "host", "h",
			"message", "m", "user", "u@x", "user_name", "U", "transaction_id", "tx", "extra", 7),
			log("i2", DAY + "02"), log("i3", DAY + "03"));
		add("audit", "incidents", log("a1", DAY + "04"));
		add("detect", "incidents", log("d1", DAY + "05", "created_timestamp", DAY + "00"));
		add("detect", "threatscore", log("t1", DAY + "06"));
		module(settings()).pollDataFeed("test");

		// One poll is expected to go through investigate, audit incidents, detect incidents and
		// detect threatscore in that order, with each feed fully paged.
		assertEquals(List.of("investigate all", "investigate all", "investigate all", "audit incidents",
			"detect incidents", "detect threatscore"), field("feature_name"));
		assertEquals(List.of("i1", "i2", "i3", "a1", "d1", "t1"), field("ref_uid"));
		// raw_data and collector_uid are removed from a copy so that the rest can be compared
		// exactly.
		final Map<String, Object> first = new HashMap<>(this.events.get(0));
		first.remove("raw_data");
		first.remove("collector_uid");
		// The expected event shows the mapping: created_timestamp plus "Z" becomes device_time,
		// "high" becomes severity_id 4, and host, user and transaction_id are renamed. Only
		// inserted_timestamp and extra are left in unmapped.
		assertEquals(Map.ofEntries(entry("category_id", 3), entry("type_id", 1), entry("id", 4),
			entry("feature_name", "investigate all"), entry("device_time", DAY + "00Z"), entry("severity_id", 4),
			entry("ref_uid", "i1"), entry("device_ip", "h"), entry("message", "m"), entry("user_uid", "u@x"),
			entry("user_name", "U"), entry("transaction_uid", "tx"),
			entry("unmapped", Map.of("inserted_timestamp", DAY + "01", "extra", 7))), first);
		// d1 was inserted at 05 but created at 00, so device_time follows the created time.
		assertEquals(DAY + "05Z", this.events.get(4).get("device_time"));
	}

	@Test
	void nextPollAndRestartPutNoLogTwice() throws Exception {
		// a1 and a2 share one inserted time, so the inserted time alone cannot tell which of them
		// were already sent. The third poll uses a new module, which can only know what was sent
		// from the state it saved under home/data.
		add("audit", "incidents", log("a1", DAY + "02"), log("a2", DAY + "02"));
		final CloudSOCModule module = module(settings());
		module.pollDataFeed("test");
		add("audit", "incidents", log("a3", DAY + "03"));
		module.pollDataFeed("test");
		module(settings()).pollDataFeed("test");
		assertEquals(List.of("a1", "a2", "a3"), field("ref_uid"));
	}

	@Test
	void failureEndsTheCollectorWith255() throws Exception {
		// A wrong secret gets a 401 from the server. The test expects exit status 255.
		final CloudSOCModule wrongSecret = module(settings("key_secret", "wrong"));
		wrongSecret.pollDataFeed("test");
		assertEquals(255, wrongSecret.exitStatus());

		// The test expects a host that cannot be resolved to leave the exit status at 0.
		final CloudSOCModule unknownHost = module(settings("api_server", "http://unknown-host.invalid"));
		unknownHost.pollDataFeed("test");
		assertEquals(0, unknownHost.exitStatus());

		// Stopping the server before the poll makes the connection fail. The test expects 255.
		final CloudSOCModule nothingListening = module(settings());
		this.server.stop(0);
		nothingListening.pollDataFeed("test");
		assertEquals(255, nothingListening.exitStatus());
	}

	@Test
	void severityWordsMapToValues() throws Exception {
		// Log i gets seconds "1" + i (10 to 18), so the logs arrive in array order. An unknown
		// word and null are both expected to give 0.
		final String[] words = {"low", "informational", "medium", "warning", "high", "error", "critical", "bogus", null};
		for (int i = 0; i < words.length; ++i) {
			add("detect", "threatscore", log("t" + i, DAY + "1" + i, "severity", words[i]));
		}
		module(settings()).pollDataFeed("test");
		assertEquals(List.of(1, 1, 2, 2, 4, 4, 5, 0, 0), field("severity_id"));
	}

	@Test
	void investigateIsNotRequestedPastMaxAge() throws Exception {
		// Created 10 days ago and 4 days ago respectively. A limit of 5 days is expected to keep
		// only the newer log.
		add("investigate", "all", log("old", DAY + "01", "created_timestamp", day(10) + "00"),
			log("new", DAY + "02", "created_timestamp", day(4) + "00"));
		module(settings("investigate_max_age_days", 5)).pollDataFeed("test");
		assertEquals(List.of("new"), field("ref_uid"));
	}

	@Test
	void savedNextUrlIsFollowedAndAnEmptyPageKeepsTheMarker() throws Exception {
		add("investigate", "all", log("i1", DAY + "01"), log("i2", DAY + "02"), log("i3", DAY + "03"));
		add("audit", "incidents", log("a1", DAY + "01"));
		final Path data = Files.createDirectories(this.home.resolve("data"));
		// The saved next_url points at offset 1, so the poll should resume at i2 and end with i3
		// on that same page.
		Files.write(data.resolve("investigate_all.json"), Json.toBytes(Map.of("next_url",
			settings().get("api_server") + "/t/api/admin/v1/logs/get/?app=investigate&subtype=all&offset=1")));
		// This audit state lies past a1's inserted time (01 against 59), so the audit feed returns
		// an empty page. The byte-for-byte check below requires the state file to stay exactly as
		// written.
		final byte[] later = Json.toBytes(Map.of("last_inserted_timestamp", DAY + "59", "ids_at_last_inserted_timestamp", List.of("x")));
		Files.write(data.resolve("audit_incidents.json"), later);
		module(settings()).pollDataFeed("test");
		assertEquals(List.of("i2", "i3"), field("ref_uid"));
		assertArrayEquals(later, Files.readAllBytes(data.resolve("audit_incidents.json")));
	}
}
