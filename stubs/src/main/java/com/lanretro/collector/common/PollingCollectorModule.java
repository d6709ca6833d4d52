// Stand-in for the collector framework's polling module base; the host that loads the module provides the real one.
package com.lanretro.collector.common;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.Json;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * When run, polls the data feed, then pauses idle_interval_ms, until an exit is initiated or the
 * thread is interrupted. read_interval_ms is the module's own pause between reads.
 */
public abstract class PollingCollectorModule implements Runnable {
	protected final long readIntervalMilliseconds;
	protected final long idleIntervalMilliseconds;
	private final String id;
	private final Sink<Message> eventSink;
	private volatile boolean exiting;
	private volatile int exitStatus;
	private volatile String exitMessage;

	protected PollingCollectorModule(String id, Settings settings, Sink<Message> eventSink) {
		this.id = id;
		this.eventSink = eventSink;
		this.readIntervalMilliseconds = milliseconds(settings, "read_interval_ms", 1000);
		this.idleIntervalMilliseconds = milliseconds(settings, "idle_interval_ms", 60000);
	}

	private static long milliseconds(Settings settings, String key, long defaultValue) {
		final Object value = settings.values().get(key);
		return value instanceof Number ? ((Number) value).longValue() : defaultValue;
	}

	protected abstract void pollDataFeed(String context) throws InterruptedException;

	/**
	 * Ends polling after the current poll and keeps the status.
	 */
	protected void initiateExit(int status, String message) {
		this.exitStatus = status;
		this.exitMessage = message;
		this.exiting = true;
	}

	public int exitStatus() {
		return this.exitStatus;
	}

	public String exitMessage() {
		return this.exitMessage;
	}

	/**
	 * Puts the event's fields on the event sink, with the unused log fields, the raw log as JSON
	 * text and this module's id.
	 */
	protected void enrichAndPut(Map<String, Object> event, Supplier<Map<String, Object>> raw, Map<String, Object> unused) {
		final Map<String, Object> fields = new HashMap<>(event);
		fields.put("unmapped", unused);
		fields.put("raw_data", new String(Json.toBytes(raw.get()), StandardCharsets.UTF_8));
		fields.put("collector_uid", this.id);
		this.eventSink.put(new Message(fields));
	}

	@Override
	public void run() {
		try {
			for (int poll = 1; !this.exiting; ++poll) {
				pollDataFeed("poll " + poll);
				if (!this.exiting) {
					Thread.sleep(this.idleIntervalMilliseconds);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
