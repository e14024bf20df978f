// Stand-in for the content server that can't be had here: one request (path, query, form or multipart body) and its answer.
package cms;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;

final class Req {
	final HttpExchange ex;
	final String[] seg;
	final Map<String, String> params = new HashMap<>();
	/** Multipart file parts: field name to {file name, bytes}. */
	final Map<String, Object[]> files = new HashMap<>();
	String body = "";

	Req(HttpExchange ex) throws IOException {
		this.ex = ex;
		seg = Arrays.stream(ex.getRequestURI().getRawPath().split("/")).filter(s -> !s.isEmpty()).map(Req::dec).toArray(String[]::new);
		form(ex.getRequestURI().getRawQuery());
		byte[] b = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (type.startsWith("multipart/") && m.find()) multipart(b, ("--" + m.group(1)).getBytes(StandardCharsets.UTF_8));
		else body = new String(b, StandardCharsets.UTF_8);
		if (type.startsWith("application/x-www-form-urlencoded") || (!type.startsWith("multipart/") && !type.contains("json"))) form(body);
	}

	String p(String key) { return params.getOrDefault(key, ""); }

	int i(String key) {
		try { return Integer.parseInt(p(key).trim()); } catch (NumberFormatException e) { return 0; }
	}

	private void form(String s) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) params.put(dec(kv.substring(0, e)), dec(kv.substring(e + 1)));
		}
	}

	private static String dec(String s) {
		try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
	}

	private void multipart(byte[] b, byte[] delim) {
		int pos = find(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;
			int head = find(b, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
			int next = head < 0 ? -1 : find(b, delim, head + 4);
			if (next < 0) return;
			String h = new String(b, start, head - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
			String name = attr(h, "name"), file = attr(h, "filename");
			if (file != null) files.put(name, new Object[]{file, data});
			else if (name != null) params.put(name, new String(data, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private static String attr(String headers, String key) {
		Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int find(byte[] b, byte[] what, int from) {
		outer:
		for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
			return i;
		}
		return -1;
	}

	void text(String s) throws IOException { send(200, s.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8"); }
	void html(String s) throws IOException { send(200, s.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8"); }
	void json(Object v) throws IOException { send(200, Json.write(v).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8"); }
	void plist(Object v) throws IOException { send(200, Json.plist(v).getBytes(StandardCharsets.UTF_8), "application/xml; charset=utf-8"); }
	void status(int code) throws IOException { send(code, ("HTTP " + code + "\n").getBytes(StandardCharsets.UTF_8), "text/plain"); }

	/** Sends the body with Content-Length; a "Range: bytes=a-b" request gets 206 and that slice. */
	void send(int code, byte[] b, String type) throws IOException {
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", type);
		h.set("Accept-Ranges", "bytes");
		int from = 0, to = b.length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range);
		// Only one byte range is served, and only on a 200 answer. A header such as bytes=0-1,4-5
		// gets just its first range, 0-1, where HTTP also allows a multipart/byteranges answer
		// holding every range.
		if (code == 200 && m.find() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			if (m.group(1).isEmpty()) from = Math.max(0, b.length - Integer.parseInt(m.group(2)));
			else from = Integer.parseInt(m.group(1));
			if (!m.group(1).isEmpty() && !m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
			if (from > to) {
				h.set("Content-Range", "bytes */" + b.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			h.set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		}
		int n = to - from + 1;
		if ("HEAD".equals(ex.getRequestMethod()) || n == 0) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, n);
		try (OutputStream o = ex.getResponseBody()) { o.write(b, from, n); }
	}
}
