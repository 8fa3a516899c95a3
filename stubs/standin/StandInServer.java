/*
 * Stand-in for the app's outside services (data.example, news-service.example, services.example and,
 * added by its own class, invoice-api.example), which can't be reached here. A small HTTP server on
 * loopback: start() points the JVM's http.proxyHost/http.proxyPort at it, so the app's plain
 * HttpURLConnection requests to those hosts arrive here unchanged and are answered by host and path.
 * Data files are read from stubs/standin/data/ relative to the working directory (the project root).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class StandInServer {

	/** One service: the request's query parameters in, its answer out. */
	public interface Service {
		Reply answer(Map<String, String> query) throws Exception;
	}

	public static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		public Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Reply json(String json) {
			return new Reply(200, "application/json", json.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply png(byte[] png) {
			return new Reply(200, "image/png", png);
		}

		public static Reply status(int status) {
			return new Reply(status, "text/plain", new byte[0]);
		}
	}

	static final Path DATA = Paths.get("stubs", "standin", "data");

	/** Services by host and path, as the app names them. */
	private static final Map<String, Service> services = new HashMap<>();
	static {
		services.put("data.example/services/pvpc.php", new PriceService(false));
		services.put("data.example/services/pvpc_forecast.php", new PriceService(true));
		services.put("news-service.example/services/news.php", NewsService::news);
		services.put("news-service.example/services/news_img.php", NewsService::image);
		services.put("invoice-api.example/services/invoice.php", InvoiceService::invoice);
		// The image of the day: a PNG whose colour moves round the colour wheel through the year.
		services.put("services.example/services/iotd.php", query -> Reply.png(solidPng(640, 360,
				Color.HSBtoRGB(LocalDate.now(PriceService.MARKET_ZONE).getDayOfYear() / 366f, 0.5f, 0.55f) & 0xffffff)));
	}

	private static HttpServer server;

	/**
	 * Starts the server once, on a free loopback port, and sends the JVM's plain-HTTP requests to
	 * it. Returns the port.
	 */
	public static synchronized int start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", StandInServer::handle);
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		return port();
	}

	public static synchronized int port() {
		return server.getAddress().getPort();
	}

	/** Stops the server; requests then fail as with an unreachable service. */
	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		// As a proxy the server gets absolute URIs; a direct request names its host in the header.
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		Service service = services.get(host + uri.getPath());
		Reply reply;
		try {
			reply = service == null ? Reply.status(404) : service.answer(query(uri.getRawQuery()));
		} catch (Exception e) {
			reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<>();
		if (rawQuery == null) return query;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return query;
	}

	/** A PNG of one solid colour (0xRRGGBB), made at run time. */
	static byte[] solidPng(int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
