// Stand-in for the deal sites, outside servers that can't be had here: an HTTP server on this
// machine's loopback address, at which the JVM's proxy settings point the app's fixed site URLs.
// It serves the file <root>/<host><path> (index.html for a path ending in /), and 404 for
// anything else. Closing it stops the server and clears the proxy settings.
package dealsites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

public class DealSites implements AutoCloseable {

	private final HttpServer server;

	public DealSites(Path root) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	private static void serve(Path root, HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost()
				: exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = uri.getPath().endsWith("/") ? uri.getPath() + "index.html" : uri.getPath();
		Path file = root.resolve(host + path).normalize();
		byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
		exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
		try (OutputStream os = exchange.getResponseBody()) {
			if (body != null) os.write(body);
		}
	}

	@Override
	public void close() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
