/*
 * Runs the crash handler against a local HTTP server and a fresh directory, and checks all three
 * effects. It expects one file holding the trace, one form post naming that file and carrying the
 * trace, and the same Throwable passed on to the previous default handler.
 */
package com.cyletro.WifiOptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CustomExceptionHandlerTest extends AppFixture {

	@Test
	public void writesTheTraceToAFilePostsItAndPassesItOn() throws Exception {
		List<String> posted = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/log_upload.php", exchange -> {
			// The whole body is URL-decoded so the checks can look for plain text.
			posted.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		List<Throwable> passedOn = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before the handler is built, since the constructor captures the default
		// handler current at that moment.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
		// The "tmp" subdirectory does not exist yet, so a written file also shows that missing
		// directories are created.
		File dir = new File(Files.createTempDirectory("crash").toFile(), "tmp");
		try {
			CustomExceptionHandler handler = new CustomExceptionHandler(dir.getPath(), "http://127.0.0.1:" + server.getAddress().getPort() + "/log_upload.php");
			RuntimeException crash = new RuntimeException("boom");
			handler.uncaughtException(Thread.currentThread(), crash);

			File[] files = dir.listFiles();
			assertEquals(1, files.length);
			assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains("java.lang.RuntimeException: boom"));
			assertEquals(1, posted.size());
			assertTrue(posted.get(0).contains("filename=" + files[0].getName()));
			assertTrue(posted.get(0).contains("java.lang.RuntimeException: boom"));
			assertEquals(crash, passedOn.get(0));
		} finally {
			server.stop(0);
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}
}
