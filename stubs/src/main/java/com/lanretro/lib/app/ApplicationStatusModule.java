// Stand-in for the collector framework's status module; the host that loads the module provides the real one.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

/**
 * When run, forwards each status message from the source to the sink until the source ends. The
 * settings are not read.
 */
public class ApplicationStatusModule implements Runnable {
	private final Source<Message> statusSource;
	private final Sink<Message> sink;

	public ApplicationStatusModule(Settings settings, Source<Message> statusSource, Sink<Message> sink) {
		this.statusSource = statusSource;
		this.sink = sink;
	}

	@Override
	public void run() {
		try {
			for (Message message = this.statusSource.take(); null != message; message = this.statusSource.take()) {
				this.sink.put(message);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
