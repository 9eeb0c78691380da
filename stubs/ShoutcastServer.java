// A stand-in for a SHOUTcast (v1) server, used to try the app here where no real server can be had.
// It is not part of the app. Run it from the repo root with the JDK alone:
//   java stubs/ShoutcastServer.java [port] [folder]      (defaults: 8000 and stubs/audio)
// GET /<name> serves a file from the folder, GET /stream loops the folder's audio files as one
// endless stream, and GET /7.html gives the v1 status line: listeners,up,peak,max,unique,bitrate,title.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ShoutcastServer {
	
	static final int MAX_LISTENERS = 32;
	static final int BITRATE_KBPS = 64; // the sample files are 8 kHz mono 8-bit; the stream is paced at this rate
	
	static Path folder;
	static int listeners;
	static int peakListeners;
	static final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
	static volatile String title = "";
	
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		folder = Path.of(args.length > 1 ? args[1] : "stubs/audio").toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ShoutcastServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("SHOUTcast stand-in listening on http://" + InetAddress.getLoopbackAddress().getHostAddress()
				+ ":" + port + "/ (stream at /stream, status at /7.html) serving " + folder);
	}
	
	static void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			if (!exchange.getRequestMethod().equals("GET")) {
				sendText(exchange, 405, "text/plain", "only GET");
			} else if (path.equals("/7.html")) {
				String status;
				synchronized (ShoutcastServer.class) {
					// The second field is always 1 here, while a SHOUTcast server reports whether
					// a source is connected.
					status = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
							+ "," + BITRATE_KBPS + "," + title;
				}
				sendText(exchange, 200, "text/html", "<html><body>" + status + "</body></html>");
			} else if (path.equals("/stream")) {
				stream(exchange);
			} else {
				String name = path.substring(1);
				Path file = folder.resolve(name).normalize();
				if (name.isEmpty() || name.contains("/") || !file.getParent().equals(folder) || !Files.isRegularFile(file)) {
					sendText(exchange, 404, "text/plain", "not found: " + path);
					return;
				}
				title = titleOf(file);
				exchange.getResponseHeaders().set("Content-Type", contentType(file));
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file, out);
				}
			}
		}
	}
	
	static void stream(HttpExchange exchange) throws IOException {
		List<Path> files = audioFiles();
		if (files.isEmpty()) {
			sendText(exchange, 404, "text/plain", "no audio files in " + folder);
			return;
		}
		// Listeners are counted but never turned away at MAX_LISTENERS, unlike a real SHOUTcast
		// server, which refuses listeners once it is full.
		synchronized (ShoutcastServer.class) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", contentType(files.get(0)));
			exchange.getResponseHeaders().set("icy-name", "Stand-in stream");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
			// Answers with a plain HTTP 200 and ignores any Icy-MetaData request header, so no
			// in-stream title metadata is sent; a SHOUTcast v1 server replies ICY 200 OK and, when
			// asked, inserts metadata every icy-metaint bytes.
			exchange.sendResponseHeaders(200, 0); // no Content-Length: the stream has no end
			OutputStream out = exchange.getResponseBody();
			byte[] buffer = new byte[1000];
			int bytesPerSecond = BITRATE_KBPS * 1000 / 8;
			while (true) {
				for (Path file : audioFiles()) {
					title = titleOf(file);
					try (InputStream in = Files.newInputStream(file)) {
						for (int n; (n = in.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
							out.flush();
							Thread.sleep(n * 1000L / bytesPerSecond);
						}
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			synchronized (ShoutcastServer.class) {
				listeners--;
			}
		}
	}
	
	static List<Path> audioFiles() throws IOException {
		try (Stream<Path> paths = Files.list(folder)) {
			return paths.filter(p -> !contentType(p).equals("application/octet-stream")).sorted().collect(Collectors.toList());
		}
	}
	
	static String contentType(Path file) {
		String name = file.getFileName().toString().toLowerCase();
		return name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
	}
	
	static String titleOf(Path file) {
		String name = file.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
	
	static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}
}
