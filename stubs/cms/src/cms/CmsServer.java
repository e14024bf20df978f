// Stand-in for the content server (catalogue, guide downloads, codes, blogs, map markers, games, game web pages) and the notification server, which can't be had here.
// Every answer is computed from the content folder (<content>/<appId>/...) and from what was sent; games live in memory.
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;

public final class CmsServer {
	/** Thrown for anything the content folder doesn't have: answered 404. */
	static final class NotFound extends RuntimeException {
		private static final long serialVersionUID = 1L;
		NotFound() { super(null, null, false, false); }
	}

	final File root;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "cms"); t.setDaemon(true); return t; });
	private final Games games = new Games(this);
	/** Notification server: registration id to last reported "lat,lon". */
	final Map<String, String> devices = new ConcurrentHashMap<>();

	/** Starts on 127.0.0.1; port 0 takes any free port. */
	public static CmsServer start(int port, File contentDir) {
		try {
			return new CmsServer(port, contentDir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private CmsServer(int port, File contentDir) throws IOException {
		root = contentDir.getAbsoluteFile();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public int port() { return http.getAddress().getPort(); }

	public String url() { return "http://127.0.0.1:" + port(); }

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Args: [port (0 = any free one)] [content dir]. */
	public static void main(String[] args) {
		CmsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new File(args.length > 1 ? args[1] : "stubs/cms/content"));
		System.out.println("content-server stand-in on " + s.url() + " serving " + s.root);
	}

	private void handle(HttpExchange ex) {
		Req r = null;
		try {
			r = new Req(ex);
			route(r);
			if (ex.getResponseCode() < 0) throw new NotFound();
		} catch (Exception e) {
			if (!(e instanceof NotFound)) e.printStackTrace();
			try { if (r != null && ex.getResponseCode() < 0) r.status(e instanceof NotFound ? 404 : 500); } catch (IOException ignored) { }
		} finally {
			ex.close();
		}
	}

	static <T> T need(T o) {
		if (o == null) throw new NotFound();
		return o;
	}

	private void route(Req r) throws IOException {
		String[] s = Arrays.copyOf(r.seg, 6);
		if ("game".equals(s[0])) {
			games.handle(r);
			return;
		}
		if ("observer".equals(s[0]) || "leaderboard".equals(s[0])) {
			games.page(r);
			return;
		}
		switch (s[1] == null ? String.valueOf(s[0]) : s[0] + "/" + s[1]) {
			// the web pages' entry: its script goes on to the page of the route in its hash (#/observer/..., #/leaderboard/...)
			case "index.html": r.html("<!DOCTYPE html><html><body><script>if (location.hash) location.replace(location.hash.substring(1));</script></body></html>"); break;
			case "downloader/get_catalog_revision": r.text(String.valueOf(catalogRevision(need(app(r.p("app")))))); break;
			case "store/get_catalog_for_app": r.json(catalog(need(app(r.p("app"))))); break;
			case "store/get_tour_image": file(r, new File(need(app(s[2])), "guides/" + safe(s[3]) + "/image.png")); break;
			case "store/resource": file(r, new File(need(app(s[3])), "sponsors/" + safe(s[5]) + ".png")); break; // stream/<app>/sponsor/<id>
			case "blogs/blog_revision": case "blogs/get_blog_revision_new": r.text(String.valueOf(newest(blog(s[1].endsWith("new"), s[2])) / 1000)); break;
			case "blogs/get_blog_archive": case "blogs/get_blog_archive_new": r.send(200, zip(collect(blog(s[1].endsWith("new"), s[2]), "", new TreeMap<>())), "application/zip"); break;
			case "store/map_markers_count": r.text(String.valueOf(markersChangedSince(new File(need(app(s[2])), "markers"), r.p("since_timestamp")))); break;
			case "store/map_markers": {
				File dir = new File(need(app(s[2])), "markers");
				Map<String, Object> entries = collect(dir, "", new TreeMap<>());
				entries.remove("markers.json");
				entries.put("map_markers.plist", Json.plist(read(new File(dir, "markers.json"))).getBytes(StandardCharsets.UTF_8));
				r.send(200, zip(entries), "application/zip");
				break;
			}
			case "downloader/get_product": {
				need(app(r.p("catalog_name")));
				File g = guide(r.p("tour_id"));
				product(r, g, r.p("locale"), free(info(g)) || !r.p("receipt").isEmpty()
						|| codeFor(g, "test", r.p("test_code")) || codeFor(g, "voucher", r.p("voucher_code")));
				break;
			}
			case "downloader/download_audio": {
				File g = guide(r.p("id"));
				for (Object o : Json.list(info(g).get("locale_game"))) {
					Map<String, Object> l = Json.map(o);
					if (r.p("language_code").equals(l.get("language_code"))) file(r, media(g, r.p("language_code"), String.valueOf(l.get("audio_url"))));
				}
				break;
			}
			case "store/get_test_tour_info": {
				String[] c = need(code("test", r.p("test_code")));
				Map<String, Object> item = item(guide(c[2]));
				item.put("test_code", c[1]);
				r.plist(item);
				break;
			}
			case "downloader/redeem_voucher": {
				String[] c = code("voucher", r.p("voucher_code"));
				List<Object> items = new ArrayList<>();
				for (String id : c == null ? new String[0] : c[2].split(",")) items.add(item(guide(id)));
				r.plist(items);
				break;
			}
			case "store/redeem_code": r.json(games.redeem(r.p("code").toUpperCase(Locale.ROOT))); break;
			case "store/get_item_details_info": r.json(item(guide(r.p("id")))); break;
			case "downloader/products_available": {
				List<Object> products = new ArrayList<>();
				for (File g : guides(need(app(r.p("catalog_name"))))) {
					Map<String, Object> info = info(g);
					products.add(Map.of("product_id", info.get("product_id"), "currency", info.getOrDefault("currency", "EUR"),
							"price", free(info) ? "0" : String.valueOf(info.get("price")), "transaction", ""));
				}
				r.json(Map.of("products", products));
				break;
			}
			// notification server
			case "register": devices.putIfAbsent(need(r.params.get("registration_id")), ""); r.text("OK"); break;
			case "pull/alerts": r.json(notifications()); break;
			case "api/update_device_location": devices.put(need(r.params.get("registration_id")), r.p("latitude") + "," + r.p("longitude")); r.text("OK"); break;
			default: throw new NotFound();
		}
	}

	// ---- content folder ----

	private static String safe(String name) { return String.valueOf(name).replaceAll("[^A-Za-z0-9_.-]|\\.\\.", "_"); }

	private File[] apps() {
		File[] apps = root.listFiles(f -> new File(f, "catalog.json").isFile());
		return apps == null ? new File[0] : apps;
	}

	File app(String id) {
		File f = new File(root, safe(id));
		return new File(f, "catalog.json").isFile() ? f : null;
	}

	/** A guide folder by id, in any app. */
	File guide(String id) {
		for (File app : apps()) {
			File g = new File(app, "guides/" + safe(id));
			if (new File(g, "guide.json").isFile()) return g;
		}
		throw new NotFound();
	}

	private static List<File> guides(File app) {
		Map<Long, File> byId = new TreeMap<>();
		File[] gs = new File(app, "guides").listFiles(f -> f.getName().matches("\\d+") && new File(f, "guide.json").isFile());
		for (File g : gs == null ? new File[0] : gs) byId.put(Long.valueOf(g.getName()), g);
		return new ArrayList<>(byId.values());
	}

	static Object read(File f) throws IOException { return Json.parse(Files.readString(f.toPath())); }

	static Map<String, Object> info(File guide) throws IOException { return Json.map(read(new File(guide, "guide.json"))); }

	static boolean free(Map<String, Object> info) {
		return Boolean.TRUE.equals(info.get("is_free")) || Double.parseDouble(String.valueOf(info.getOrDefault("price", "0"))) == 0;
	}

	/** catalog.json's revision plus every guide's, so bumping either one gets the app to fetch the catalogue anew. */
	private static long catalogRevision(File app) throws IOException {
		long rev = ((Number) Json.map(read(new File(app, "catalog.json"))).get("revision")).longValue();
		for (File g : guides(app)) rev += ((Number) info(g).get("revision")).longValue();
		return rev;
	}

	private Map<String, Object> catalog(File app) throws IOException {
		Map<String, Object> c = Json.map(read(new File(app, "catalog.json")));
		c.put("revision", catalogRevision(app));
		for (Object o : Json.list(c.get("categories"))) inline(app, Json.map(o), "image");
		for (Object o : Json.list(c.get("menus") == null ? null : Json.map(c.get("menus")).get("menus"))) inline(app, Json.map(o), "icon");
		List<Object> data = new ArrayList<>();
		for (File g : guides(app)) data.add(item(g));
		c.put("data", data);
		return c;
	}

	/** Replaces a file name of images/ with the file's bare base64 content. */
	private static void inline(File app, Map<String, Object> m, String key) throws IOException {
		File f = new File(app, "images/" + safe(String.valueOf(m.get(key))));
		if (f.isFile()) m.put(key, Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
	}

	/** A catalogue item: guide.json plus id, checksum and size of each locale's zip, and counts found in the guide files. */
	Map<String, Object> item(File g) throws IOException {
		Map<String, Object> m = new LinkedHashMap<>(), sums = new LinkedHashMap<>(), sizes = new LinkedHashMap<>();
		m.put("id", Long.valueOf(g.getName()));
		m.putAll(info(g));
		String text = "";
		for (Object o : Json.list(m.get("locale_game"))) {
			Map<String, Object> l = Json.map(o);
			String loc = String.valueOf(l.get("language_code")), audio = String.valueOf(l.getOrDefault("audio_url", ""));
			l.put("audio_url", audio.isEmpty() || media(g, loc, audio) == null ? "" : audio);
			StringBuilder t = new StringBuilder();
			byte[] zip = pack(g, loc, t);
			if (zip == null) continue;
			sums.put(loc, md5(zip));
			sizes.put(loc, (long) zip.length);
			if (text.isEmpty()) text = t.toString();
		}
		m.put("checksum", sums);
		m.put("download_sizes", sizes);
		m.put("waypoint_count", (long) (count(text, "<string>waypoint</string>") + count(text, "<key>archtype</key>") + count(text, "\"activation_area\"")));
		m.put("challenges_count", (long) (count(text, "<key>challenge_type</key>") + count(text, "\"challenge_type\"")));
		return m;
	}

	private static int count(String s, String what) { return s.split(Pattern.quote(what), -1).length - 1; }

	/** A guide file of the locale, else of common/. */
	static File media(File g, String loc, String name) {
		for (String dir : new String[]{safe(loc), "common"}) {
			File f = new File(g, dir + "/" + name);
			if (!name.contains("..") && f.isFile()) return f;
		}
		return null;
	}

	/** Answers a guide's zip for a locale, or 403 when not paid for. */
	void product(Req r, File g, String loc, boolean allowed) throws IOException {
		byte[] zip = need(pack(g, loc, new StringBuilder()));
		if (allowed) r.send(200, zip, "application/zip");
		else r.status(403);
	}

	/** Zip of common/ and the locale folder, guide.plist named <original_product_id>_<locale>.plist; null for an unknown locale. */
	static byte[] pack(File g, String loc, StringBuilder text) throws IOException {
		File dir = new File(g, safe(loc));
		if (loc.isEmpty() || !dir.isDirectory()) return null;
		Map<String, Object> info = info(g), entries = collect(dir, "", collect(new File(g, "common"), "", new TreeMap<>()));
		Object plist = entries.remove("guide.plist");
		if (plist != null) entries.put(info.getOrDefault("original_product_id", info.get("product_id")) + "_" + loc + ".plist", plist);
		for (Map.Entry<String, Object> e : entries.entrySet()) {
			if (e.getKey().matches(".*\\.(plist|json)")) text.append(Files.readString(((File) e.getValue()).toPath()));
		}
		return zip(entries);
	}

	static Map<String, Object> collect(File dir, String prefix, Map<String, Object> into) {
		File[] fs = dir.listFiles();
		for (File f : fs == null ? new File[0] : fs) {
			if (f.isDirectory()) collect(f, prefix + f.getName() + "/", into);
			else into.put(prefix + f.getName(), f);
		}
		return into;
	}

	/** Entries are Files or byte arrays. */
	static byte[] zip(Map<String, Object> entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			for (Map.Entry<String, Object> e : entries.entrySet()) {
				Object v = e.getValue();
				ZipEntry ze = new ZipEntry(e.getKey());
				ze.setTime(v instanceof File ? ((File) v).lastModified() : System.currentTimeMillis());
				z.putNextEntry(ze);
				z.write(v instanceof File ? Files.readAllBytes(((File) v).toPath()) : (byte[]) v);
			}
		}
		return out.toByteArray();
	}

	private static String md5(byte[] b) {
		try {
			return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void file(Req r, File f) throws IOException {
		String n = need(f).getName();
		if (!f.isFile()) throw new NotFound();
		r.send(200, Files.readAllBytes(f.toPath()), n.endsWith(".png") ? "image/png" : n.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
	}

	/** The app's own blog (catalog.json blog_id), or a blog by id. */
	private File blog(boolean byId, String id) throws IOException {
		if (!byId) id = String.valueOf(Json.map(read(new File(need(app(id)), "catalog.json"))).get("blog_id"));
		for (File app : apps()) {
			File b = new File(app, "blogs/" + safe(id));
			if (b.isDirectory()) return b;
		}
		throw new NotFound();
	}

	private static long newest(File f) {
		long t = f.lastModified();
		File[] fs = f.listFiles();
		for (File c : fs == null ? new File[0] : fs) t = Math.max(t, newest(c));
		return t;
	}

	/** Markers changed after the stamp ("yyyyMMdd HH:mm:ss Z"): all when a list changed, else those whose own folder did. */
	private static int markersChangedSince(File dir, String stamp) throws IOException {
		long since;
		try {
			since = new SimpleDateFormat("yyyyMMdd HH:mm:ss Z", Locale.US).parse(stamp).getTime();
		} catch (java.text.ParseException e) {
			since = 0;
		}
		long lists = Math.max(new File(dir, "markers.json").lastModified(), new File(dir, "categories.json").lastModified());
		int n = 0;
		for (Object o : Json.list(read(new File(dir, "markers.json")))) {
			if (Math.max(lists, newest(new File(dir, String.valueOf(Json.map(o).get("id"))))) > since) n++;
		}
		return n;
	}

	/** A codes.txt line "kind code ids" of any app (case ignored) as {kind, code, ids}, or null. */
	String[] code(String kind, String code) throws IOException {
		for (File app : apps()) {
			File f = new File(app, "codes.txt");
			for (String line : f.isFile() ? Files.readAllLines(f.toPath()) : List.<String>of()) {
				String[] c = line.trim().split("\\s+");
				if (c.length == 3 && c[0].equals(kind) && c[1].equalsIgnoreCase(code)) return c;
			}
		}
		return null;
	}

	private boolean codeFor(File g, String kind, String code) throws IOException {
		String[] c = code(kind, code);
		return c != null && List.of(c[2].split(",")).contains(g.getName());
	}

	/** Notifications of every app, with an HTML page built from them. */
	private Map<String, Object> notifications() throws IOException {
		List<Object> all = new ArrayList<>();
		StringBuilder html = new StringBuilder("<html><body>");
		for (File app : apps()) {
			File f = new File(app, "notifications.json");
			if (f.isFile()) all.addAll(Json.list(Json.map(read(f)).get("notifications")));
		}
		for (Object o : all) html.append("<h3>").append(Json.map(o).get("title")).append("</h3><p>").append(Json.map(o).get("content")).append("</p>");
		return Map.of("notifications", all, "html", html.append("</body></html>").toString());
	}

	/** An integer of a guide's plist (the first locale that has the key). */
	static int plistInt(File g, String key) throws IOException {
		File[] ds = g.listFiles(File::isDirectory);
		for (File d : ds == null ? new File[0] : ds) {
			File p = new File(d, "guide.plist");
			Matcher m = Pattern.compile("<key>" + key + "</key>\\s*<integer>(\\d+)</integer>").matcher(p.isFile() ? Files.readString(p.toPath()) : "");
			if (m.find()) return Integer.parseInt(m.group(1));
		}
		return 0;
	}
}
