// Stand-in for the host program that loads this module: it does the host's part and no more.
package stub;

import com.lanretro.dx.cloudsoc.CloudSOCModule;
import com.lanretro.dx.cloudsoc.StatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.Json;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads the settings file named first (home is its folder), prints each message as one JSON line
 * on stdout, runs the collector and exits with its status.
 */
public final class CollectorHost {
	private CollectorHost() {
	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		final Path file = Path.of(args[0]).toAbsolutePath();
		final Settings settings = new Settings((Map<String, Object>) JsonParser.parse(Files.readAllBytes(file)), file.getParent());
		final Sink<Message> output = CollectorHost::print;

		// An empty Optional ends the status source.
		final BlockingQueue<Optional<Message>> statusQueue = new LinkedBlockingQueue<>();
		final Thread status = new Thread(new StatusModule(settings, () -> statusQueue.take().orElse(null), output));
		status.setDaemon(true);
		status.start();

		final CloudSOCModule collector = new CloudSOCModule(settings, output);
		collector.run();
		statusQueue.put(Optional.of(new Message(Map.of(
			"status", collector.exitStatus(), "message", String.valueOf(collector.exitMessage())))));
		statusQueue.put(Optional.empty());
		status.join();
		System.exit(collector.exitStatus());
	}

	private static synchronized void print(Message message) {
		System.out.println(new String(Json.toBytes(message.fields()), StandardCharsets.UTF_8));
	}
}
