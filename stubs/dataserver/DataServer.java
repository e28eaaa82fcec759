// Stands in for the site's data server (and, reached through the JVM's HTTP proxy setting, for the
// directions service that googlemap/Itinerary asks): a small HTTP server on 127.0.0.1 serving the
// sample site folder stubs/site/ (files, directory listings, 404s, no redirects), an Apache
// server-status style page listing the requests in flight, and walking directions computed from
// the request's origin and destination.
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DataServer {
	public static final int PORT = 8642;
	private static DataServer running;

	private final HttpServer mServer;
	private final ExecutorService mPool = Executors.newFixedThreadPool(8);
	private final File mRoot;
	private final Map<HttpExchange, String> mInFlight = new ConcurrentHashMap<HttpExchange, String>();
	private final AtomicInteger mCount = new AtomicInteger();
	private volatile long mDelay;

	private DataServer(int port, File root) throws IOException {
		mRoot = root.getCanonicalFile();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mPool);
		mServer.start();
	}

	/** Starts the server on 127.0.0.1:8642 serving stubs/site (or -Ddataserver.root); returns the running one if any. */
	public static DataServer start() throws IOException {
		return start(PORT, new File(System.getProperty("dataserver.root", "stubs/site")));
	}

	public static synchronized DataServer start(int port, File root) throws IOException {
		try {
			if (running == null)
				running = new DataServer(port, root);
		} catch (java.net.BindException e) {
			// Another class loader or process of this machine serves the port already.
		}
		return running;
	}

	public void stop() {
		synchronized (DataServer.class) {
			if (running == this)
				running = null;
		}
		mServer.stop(0);
		mPool.shutdownNow();
	}

	/** Holds every site file answer this long, as a slow link would (0: none). */
	public void setDelay(long millis) {
		mDelay = millis;
	}

	/** Runs it alone: java -cp CLASSES dataserver.DataServer [SITE_FOLDER] (-Ddataserver.delay=MS slows file answers). */
	public static void main(String[] args) throws IOException {
		File root = new File(args.length > 0 ? args[0] : System.getProperty("dataserver.root", "stubs/site"));
		start(PORT, root).setDelay(Long.getLong("dataserver.delay", 0L));
		System.out.println("DataServer serving " + root.getAbsolutePath() + " on http://127.0.0.1:" + PORT + "/");
	}

	private void handle(HttpExchange ex) throws IOException {
		int slot = mCount.incrementAndGet();
		mInFlight.put(ex, slot + " " + System.currentTimeMillis() + " " + ex.getRemoteAddress().getAddress().getHostAddress()
				+ " {" + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getProtocol() + "}");
		try {
			String path = ex.getRequestURI().getPath();
			if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD"))
				send(ex, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/server-status"))
				send(ex, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/maps/api/directions/json"))
				send(ex, 200, "application/json", Directions.reply(ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
			else
				serveFile(ex, path);
		} catch (Exception e) {
			System.err.println("DataServer: " + ex.getRequestURI() + ": " + e);
		} finally {
			mInFlight.remove(ex);
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex, String path) throws Exception {
		if (mDelay > 0)
			Thread.sleep(mDelay);
		File file = new File(mRoot, path).getCanonicalFile();
		if (!(file.equals(mRoot) || file.getPath().startsWith(mRoot.getPath() + File.separator)) || !file.exists()) {
			send(ex, 404, "text/html", ("<html><body><h1>Not Found</h1>" + path + "</body></html>").getBytes(StandardCharsets.UTF_8));
		} else if (file.isDirectory() && new File(file, "index.html").isFile()) {
			send(ex, 200, "text/html", Files.readAllBytes(new File(file, "index.html").toPath()));
		} else if (file.isDirectory()) {
			StringBuilder html = new StringBuilder("<html><head><title>Index of " + path + "</title></head><body><h1>Index of " + path + "</h1><ul>\n");
			String[] names = file.list();
			Arrays.sort(names);
			for (String name : names) {
				String n = new File(file, name).isDirectory() ? name + "/" : name;
				html.append("<li><a href=\"").append(n).append("\">").append(n).append("</a></li>\n");
			}
			send(ex, 200, "text/html", html.append("</ul></body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, type(file.getName()), Files.readAllBytes(file.toPath()));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(code, head ? -1 : (body.length == 0 ? -1 : body.length));
		if (!head && body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static String type(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
			case "xml": return "text/xml; charset=utf-8";
			case "html": case "htm": case "php": return "text/html; charset=utf-8";
			case "txt": return "text/plain; charset=utf-8";
			case "png": return "image/png";
			case "jpg": case "jpeg": return "image/jpeg";
			case "mp3": return "audio/mpeg";
			case "mp4": case "m4v": return "video/mp4";
			case "zip": return "application/zip";
			case "apk": return "application/vnd.android.package-archive";
			default: return "application/octet-stream";
		}
	}

	/** Apache mod_status style page: one three-line entry per request being handled right now. */
	private String status() {
		StringBuilder s = new StringBuilder("<html><head><title>Apache Status</title></head><body>\n");
		s.append("<h1>Apache Status for 127.0.0.1</h1>\n<dl><dt>Current Time: ").append(new Date()).append("</dt>\n");
		// The idle count is the pool size of 8 minus the requests in flight, rather than a worker
		// scoreboard such as Apache keeps.
		s.append("<dt>").append(mInFlight.size()).append(" requests currently being processed, ")
				.append(8 - Math.min(8, mInFlight.size())).append(" idle workers</dt></dl>\n");
		long now = System.currentTimeMillis();
		for (String entry : mInFlight.values()) {
			String[] p = entry.split(" ", 4);
			long ms = now - Long.parseLong(p[1]);
			// Unlike Apache's mod_status, each entry fills the worker state, CPU and byte columns
			// with fixed zeros and [Write]. Only the slot number, elapsed time, client address and
			// request line are real, split from the string that handle stored.
			s.append("<p><b>Server 0-").append(p[0]).append("</b> (").append(p[0]).append("): 0|0|0 [Write] u0 s0 cu0 cs0\n");
			s.append(" ").append(ms / 1000).append(" 0 (").append(ms).append(" ms) 0.0 0.00 0.00 (").append(p[2]).append(")\n");
			s.append(" <i>").append(p[3]).append("</i> <b>[127.0.0.1:").append(PORT).append("]</b><br /><br />\n");
		}
		return s.append("</body></html>\n").toString();
	}
}
