// Stand-in for the content server that can't be had here: a tiny JSON reader and JSON / plist writer for its answers.
package cms;

import java.util.*;

/** Values are Map (ordered), List, String, Long, Double, Boolean or null. */
final class Json {
	private final String s;
	private int i;

	private Json(String s) { this.s = s; }

	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.ws();
		if (p.i != p.s.length()) throw p.error();
		return v;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) { return o == null ? new ArrayList<>() : (List<Object>) o; }

	private Object value() {
		ws();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			i++;
			if (peek('}')) return m;
			do { ws(); String k = str(); ws(); expect(':'); m.put(k, value()); ws(); } while (peek(','));
			expect('}');
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			i++;
			if (peek(']')) return l;
			do { l.add(value()); ws(); } while (peek(','));
			expect(']');
			return l;
		}
		if (c == '"') return str();
		for (String w : new String[]{"true", "false", "null"}) {
			if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w.equals("true")); }
		}
		int b = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		String n = s.substring(b, i);
		if (n.isEmpty()) throw error();
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	private String str() {
		expect('"');
		StringBuilder b = new StringBuilder();
		for (char c; (c = s.charAt(i++)) != '"'; ) {
			if (c != '\\') { b.append(c); continue; }
			c = s.charAt(i++);
			switch (c) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
	private boolean peek(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
	private void expect(char c) { ws(); if (i >= s.length() || s.charAt(i++) != c) throw error(); }
	private IllegalArgumentException error() { return new IllegalArgumentException("bad JSON at " + i); }

	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<String, Object> e : map(v).entrySet()) {
				b.append(sep);
				quote(b, e.getKey());
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			String sep = "";
			for (Object o : list(v)) { b.append(sep); write(b, o); sep = ","; }
			b.append(']');
		} else if (v instanceof String) {
			quote(b, (String) v);
		} else {
			b.append(v);
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		b.append('"');
	}

	/** Plist XML: Map = dict, List = array, String = string, Long = integer, Double = real, Boolean = true/false. */
	static String plist(Object v) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n");
		plist(b, v);
		return b.append("\n</plist>\n").toString();
	}

	private static void plist(StringBuilder b, Object v) {
		if (v instanceof Map) {
			b.append("<dict>");
			for (Map.Entry<String, Object> e : map(v).entrySet()) {
				b.append("\n<key>").append(esc(e.getKey())).append("</key>");
				plist(b, e.getValue());
			}
			b.append("\n</dict>");
		} else if (v instanceof List) {
			b.append("<array>");
			for (Object o : list(v)) plist(b, o);
			b.append("</array>");
		} else if (v instanceof Boolean) {
			b.append((Boolean) v ? "<true/>" : "<false/>");
		} else if (v instanceof Double) {
			b.append("<real>").append(v).append("</real>");
		} else if (v instanceof Number) {
			b.append("<integer>").append(v).append("</integer>");
		} else {
			// Plist has no null type, so this writer turns a null value into an empty string
			// element.
			b.append("<string>").append(esc(v == null ? "" : v.toString())).append("</string>");
		}
	}

	private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
