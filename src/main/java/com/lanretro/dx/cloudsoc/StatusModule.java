/*
 * Application status module that passes its settings, status message source and output sink
 * straight to ApplicationStatusModule and adds no behavior of its own.
 */
package com.lanretro.dx.cloudsoc;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule {
	public StatusModule(Settings settings, Source<Message> statusSource, Sink<Message> sink) {
		super(settings, statusSource, sink);
	}
}
