// Stand-in for the content server's game service that can't be had here: game instances, teams, scores, positions and finish state,
// chat messages, in memory; and the web pages made from them (chat, observer scoreboard, player page, leaderboard).
package cms;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import static cms.CmsServer.need;

final class Games {
	private static final class Team {
		String id, player, name, key, lat, lon;
		boolean solo, finished;
		int score, penalty;
		long hiddenUntil;
		final Set<String> found = new LinkedHashSet<>();
	}

	private static final class Game {
		int id, revision, duration;
		String code, gameId, organizer, status = "NOT_STARTED", organizerTeam;
		long start;
		final Map<String, Team> teams = new LinkedHashMap<>();
		/** Chat messages, oldest first: {sender, time, text}. */
		final List<String[]> chat = new ArrayList<>();
	}

	private final CmsServer cms;
	private final Map<Integer, Game> games = new ConcurrentHashMap<>();
	private final Map<String, Long> users = new ConcurrentHashMap<>();
	private final Random random = new Random();
	private int nextId = 1000;

	Games(CmsServer cms) { this.cms = cms; }

	/** A new instance of a game guide, with the given code or a fresh random one of 6 capitals. */
	private Game create(File guide, String code, String device) throws IOException {
		Game g = new Game();
		g.id = ++nextId;
		g.gameId = guide.getName();
		g.revision = ((Number) CmsServer.info(guide).get("revision")).intValue();
		g.duration = CmsServer.plistInt(guide, "game_duration");
		g.organizer = device;
		for (g.code = code; g.code == null || byCode(g.code) != null; ) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 6; i++) b.append((char) ('A' + random.nextInt(26)));
			g.code = b.toString();
		}
		games.put(g.id, g);
		return g;
	}

	private Game byCode(String code) {
		for (Game g : games.values()) if (g.code.equalsIgnoreCase(code)) return g;
		return null;
	}

	private static String status(Game g) {
		if (g.status.equals("ONGOING") && g.duration > 0 && System.currentTimeMillis() > g.start + g.duration * 1000L) g.status = "FINISHED";
		return g.status;
	}

	/** /store/redeem_code: a running game's invitation code, or a game or indoor code of codes.txt (one instance per code). */
	synchronized Map<String, Object> redeem(String code) throws IOException {
		Game g = byCode(code);
		String[] c = g != null ? null : cms.code("game", code);
		if (g == null && c == null) c = cms.code("indoor", code);
		if (c != null) g = create(cms.guide(c[2]), c[1].toUpperCase(), "");
		if (g == null) return Map.of("status_code", "INVALID_CODE");
		File guide = cms.guide(g.gameId);
		boolean indoor = CmsServer.info(guide).containsKey("indoor_guide");
		Map<String, Object> m = indoor ? cms.item(guide) : new LinkedHashMap<>();
		m.putAll(instance(g));
		m.put("code_type", indoor ? "indoor_tour" : "treasure_hunt");
		if (indoor) m.put("game_info", dict("invitation_code", g.code, "game_instance_id", (long) g.id, "game_revision", (long) g.revision));
		return m;
	}

	private static Map<String, Object> instance(Game g) {
		return dict("status_code", "SUCCESS", "game_id", g.gameId, "game_instance_id", String.valueOf(g.id),
				"game_revision", String.valueOf(g.revision), "game_status", status(g), "welcome_message", "");
	}

	/** The caller: its device id, else user id, else store user id; empty when it sent none. */
	private static String key(Req r) {
		for (String k : new String[]{"device_id", "user_id", "google_id"}) if (!r.p(k).isEmpty()) return r.p(k);
		return "";
	}

	/** The caller's team: joined with the same key, or the last one joined when the caller sent no key. */
	private static Team caller(Game g, Req r) {
		Team last = null;
		for (Team t : g.teams.values()) {
			if (!key(r).isEmpty() && key(r).equals(t.key)) return t;
			last = t;
		}
		return key(r).isEmpty() ? last : null;
	}

	private static List<Object> teams(Game g, Team own) {
		List<Object> l = new ArrayList<>();
		for (Team t : g.teams.values()) {
			Map<String, Object> m = dict("id", t.id, "name", t.name, "score", (long) t.score, "score_adjustment", 0L);
			if (t.lat != null && (t == own || t.hiddenUntil < System.currentTimeMillis())) {
				m.put("latitude", t.lat);
				m.put("longitude", t.lon);
			}
			m.putAll(dict("has_finished", t.finished ? "True" : "False", "playing_solo", t.solo));
			if (t == own) m.putAll(dict("game_duration", (long) g.duration, "time_penalty", (long) t.penalty, "start_time", String.valueOf(g.start)));
			l.add(m);
		}
		return l;
	}

	private static Map<String, Object> dict(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	synchronized void handle(Req r) throws IOException {
		String[] s = r.seg;
		long now = System.currentTimeMillis();
		String time = String.valueOf(now);
		if (s.length == 3 && s[1].equals("apis") && s[2].equals("login_or_register")) {
			Object email = Json.map(Json.parse(r.body.isBlank() ? "{}" : r.body)).get("email");
			if (email == null || email.toString().isBlank()) r.json(dict("status", 400L));
			else r.json(dict("user_id", users.computeIfAbsent(email.toString().toLowerCase(), e -> users.size() + 1L)));
			return;
		}
		if (s.length != 3 || !s[1].equals("phone")) throw new CmsServer.NotFound();
		switch (s[2]) {
			case "start_game": {
				File guide = cms.guide(r.p("game_id"));
				Map<String, Object> info = CmsServer.info(guide);
				need(info.containsKey("treasure_hunt") || Boolean.TRUE.equals(info.get("is_indoor_game")) ? info : null);
				if (Boolean.TRUE.equals(info.get("locked"))) r.status(403);
				else r.text(create(guide, null, r.p("device_id")).code);
				return;
			}
			case "accept_invitation": {
				Game g = byCode(r.p("invitation_code"));
				r.plist(g == null ? dict("status_code", "INVALID_CODE") : instance(g));
				return;
			}
			case "download_game": {
				Game g = games.get(r.i("game_instance_id"));
				File guide = cms.guide(r.p("game_id").isEmpty() ? need(g).gameId : r.p("game_id"));
				cms.product(r, guide, r.p("language_code"), CmsServer.free(CmsServer.info(guide)) || !"true".equals(r.p("need_receipt"))
						|| !r.p("receipt").isEmpty());
				return;
			}
			default:
				break;
		}
		Game g = need(games.get(r.i("game_instance_id")));
		Team t = r.p("team_id").isEmpty() ? caller(g, r) : g.teams.get(r.p("team_id"));
		switch (s[2]) {
			case "join_game2":
				if (t != null && !key(r).isEmpty()) r.plist(dict("status_code", "REJOIN_GAME", "_current_server_time", time));
				else if (status(g).equals("FINISHED")) r.plist(dict("status_code", "FINISHED", "_current_server_time", time));
				else {
					t = new Team();
					t.id = String.valueOf(g.id * 100 + g.teams.size() + 1);
					t.player = t.id + "1";
					t.name = r.p("nick_name");
					t.key = key(r);
					t.solo = "1".equals(r.p("playing_solo"));
					g.teams.put(t.id, t);
					if (g.organizerTeam == null && (t.key.isEmpty() || g.organizer.isEmpty() || t.key.equals(g.organizer))) g.organizerTeam = t.id;
					r.plist(dict("status_code", "WAIT_GAME", "team_id", t.id, "player_id", t.player, "team_name", t.name, "_current_server_time", time));
				}
				return;
			case "rejoin_game":
				if (t == null) r.plist(dict("status_code", "INVALID_GAME"));
				else if (status(g).equals("NOT_STARTED")) r.plist(dict("status_code", "WAIT_GAME", "id", t.id, "player_id", t.player, "name", t.name));
				else r.plist(dict("status_code", "REJOIN_GAME", "id", t.id, "player_id", t.player, "name", t.name, "joined_teams", teams(g, t),
							"team_score", String.valueOf(t.score), "is_organizer", t.id.equals(g.organizerTeam) ? "True" : "False",
							"game_status", status(g), "start_time", String.valueOf(g.start), "game_duration", (long) g.duration));
				return;
			case "get_joined_teams": {
				List<Object> l = new ArrayList<>();
				for (Team x : g.teams.values()) l.add(dict("id", x.id, "name", x.name));
				r.plist(dict("status_code", status(g), "joined_teams", l, "is_organizer", t != null && t.id.equals(g.organizerTeam) ? "True" : "False"));
				return;
			}
			case "start_game_instance":
				if (g.status.equals("NOT_STARTED")) {
					g.status = "ONGOING";
					g.start = now;
				}
				r.text("SUCCESS");
				return;
			case "finish_game":
				g.status = "FINISHED";
				r.text("OK");
				return;
			default:
				break;
		}
		need(t);
		switch (s[2]) {
			case "update_position":
			case "treasure_found":
				t.score = r.i("score");
				if (!r.p("latitude").isEmpty()) {
					t.lat = r.p("latitude");
					t.lon = r.p("longitude");
				}
				if (s[2].equals("treasure_found")) t.found.add((r.p("treasure_id") + r.p("station_id") + " " + r.p("description")).trim());
				if (s[2].equals("treasure_found")) r.plist(dict("status_code", "SUCCESS", "team_score", String.valueOf(t.score)));
				else r.plist(dict("status_code", status(g), "teams_info", teams(g, t), "_current_server_time", time));
				return;
			case "challenge_completed": {
				t.score = r.i("score");
				t.penalty += r.i("time_penalty");
				File dir = new File(System.getProperty("java.io.tmpdir"), "cms-uploads/" + g.id + "/" + t.id);
				List<Object> stored = new ArrayList<>();
				for (Object[] f : r.files.values()) {
					File out = new File(dir, (r.p("challenge_id") + "-" + f[0]).replaceAll("[^A-Za-z0-9_.-]", "_"));
					dir.mkdirs();
					Files.write(out.toPath(), (byte[]) f[1]);
					stored.add(out.getPath());
				}
				r.plist(dict("status_code", "SUCCESS", "challenge_id", r.p("challenge_id"), "stored", stored));
				return;
			}
			case "hide_team":
				t.hiddenUntil = now + 60_000;
				r.plist("OK");
				return;
			case "team_finished":
				t.finished = true;
				r.json(dict("status_code", "SUCCESS", "team_id", t.id));
				return;
			default:
				throw new CmsServer.NotFound();
		}
	}

	/**
	 * The web pages: /observer/<user>/<player>/chat/<instance> (its form posts "message" as that player),
	 * /observer/<code>/scoreboard/<locale> (with each team's earned coupons), /observer/<code>/<team>/player and /leaderboard/<app>/<locale>.
	 */
	synchronized void page(Req r) throws IOException {
		String[] s = Arrays.copyOf(r.seg, 5);
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>");
		if (s[0].equals("leaderboard")) {
			File app = need(cms.app(s[1]));
			List<Team> all = new ArrayList<>();
			for (Game g : games.values()) if (cms.guide(g.gameId).getParentFile().getParentFile().equals(app)) all.addAll(g.teams.values());
			table(b.append("<h1>Leaderboard</h1>"), all, List.of(), null);
		} else if ("chat".equals(s[3])) {
			Game g = need(games.get(Integer.valueOf(s[4])));
			Team t = null;
			for (Team x : g.teams.values()) if (x.player.equals(s[2])) t = x;
			need(t);
			if (r.ex.getRequestMethod().equals("POST") && !r.p("message").isBlank()) g.chat.add(new String[]{t.name, String.format("%tT", new Date()), r.p("message")});
			b.append("<h1>Chat</h1>");
			for (String[] m : g.chat) b.append("<p><b>").append(esc(m[0])).append("</b> ").append(m[1]).append("<br>").append(esc(m[2])).append("</p>");
			b.append("<form method=\"post\"><input name=\"message\"> <button>Send</button></form>");
		} else {
			Game g = need(byCode(String.valueOf(s[1])));
			if ("scoreboard".equals(s[2])) table(b.append("<h1>").append(g.code).append("</h1>"), new ArrayList<>(g.teams.values()), coupons(g), s[3]);
			else {
				Team t = need("player".equals(s[3]) ? g.teams.get(s[2]) : null);
				b.append("<h1>").append(esc(t.name)).append("</h1><p>Score: ").append(t.score).append("</p><ul>");
				for (String f : t.found) b.append("<li>").append(esc(f)).append("</li>");
				b.append("</ul>");
			}
		}
		r.html(b.append("</body></html>").toString());
	}

	/** Teams best first, with score, finished state and the titles (in the locale) of the coupons they have earned. */
	private static void table(StringBuilder b, List<Team> teams, List<Object> coupons, String locale) {
		teams.sort((x, y) -> y.score - x.score);
		b.append("<table>");
		for (Team t : teams) {
			b.append("<tr><td>").append(esc(t.name)).append("</td><td>").append(t.score).append("</td><td>").append(t.finished ? "finished" : "playing").append("</td><td>");
			for (Object o : coupons) {
				Map<String, Object> c = Json.map(o);
				int need = ((Number) c.get("requirement")).intValue();
				if ("SCORE".equalsIgnoreCase(String.valueOf(c.get("type"))) ? t.score >= need : t.found.size() >= need) {
					Object title = c.get("title");
					b.append(esc(String.valueOf(title instanceof Map ? Json.map(title).get(locale) : title))).append(' ');
				}
			}
			b.append("</td></tr>");
		}
		b.append("</table>");
	}

	/** The coupons of an indoor game's configuration (common/config.json); an outdoor game has none. */
	private List<Object> coupons(Game g) throws IOException {
		File config = new File(cms.guide(g.gameId), "common/config.json");
		return config.isFile() ? Json.list(Json.map(CmsServer.read(config)).get("coupons")) : List.of();
	}

	private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
