// Stand-in for the local UWB positioning server (an indoor positioning host with its anchors and tags) that can't be had here.
// GET /tags/<tag>?apikey=<key> answers {"tag": "<tag>", "x": <m>, "y": <m>} from the position last set for that tag; 403 for another key, 404 for a tag without a position.
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

public final class UwbServer {
	private final String apiKey;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "uwb"); t.setDaemon(true); return t; });
	/** Tag to {x, y} in metres, as a tag reports it from the floor. */
	private final Map<String, double[]> positions = new ConcurrentHashMap<>();

	/** Starts on 127.0.0.1; port 0 takes any free port. */
	public static UwbServer start(int port, String apiKey) {
		try {
			return new UwbServer(port, apiKey);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private UwbServer(int port, String apiKey) throws IOException {
		this.apiKey = apiKey;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

	/** The tag is now at x, y (metres). */
	public void setPosition(String tag, double x, double y) { positions.put(tag, new double[]{x, y}); }

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) {
		try {
			Req r = new Req(ex);
			double[] p = r.seg.length == 2 && r.seg[0].equals("tags") ? positions.get(r.seg[1]) : null;
			if (!apiKey.equals(r.p("apikey"))) r.status(403);
			else if (p == null) r.status(404);
			else {
				Map<String, Object> answer = new LinkedHashMap<>();
				answer.put("tag", r.seg[1]);
				answer.put("x", p[0]);
				answer.put("y", p[1]);
				r.json(answer);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}
}
