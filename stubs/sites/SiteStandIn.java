/*
 * STAND-IN, not the real sites. One small HTTP/HTTPS server that answers, on this machine, the
 * pages the app reads from the app store, www.teamusa.org, usatt.simplycompete.com,
 * www.ratingscentral.com, results.ittf.link and www.old.ittf.com. It tells the sites apart by the
 * Host header, renders each page from the data files in stubs/sites/data, filtered and paged by
 * the request's own parameters, in the shape the app's parsers read.
 *
 * Run: java stubs/sites/SiteStandIn.java DATA_DIR KEYSTORE.p12 PASSWORD HTTP_PORT HTTPS_PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteStandIn {

	static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
			"Oct", "Nov", "Dec" };

	/** USATT region ids as the app sends them, and the region names the data files use. */
	static final Map<String, String> REGIONS = Map.of(
			"4A6EB62E-21A3-46ED-A5F9-C057DC7F4AF7", "east",
			"79FD5FB5-3439-4513-9FAA-9F45A9AA4644", "midwest",
			"C8678E7E-A8CB-48E0-8F8B-4F1378B037E7", "mountain",
			"494173C1-4858-47B8-8B1E-1B19EC19CF47", "north",
			"EB6E5685-0066-4E8A-823B-A6268FE7DE53", "northwest",
			"CA92D2D2-E2B8-4C56-AA36-88BA3A2724B5", "pacific",
			"F5D75C9A-BDA9-4DC3-A3DF-510B2A6C82A2", "southcentral",
			"CE05B96F-3A79-4DF1-858A-EAFF722740E7", "southeast");

	static Path data;

	public static void main(String[] args) throws Exception {
		data = Path.of(args[0]);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[3])), 50);
		http.createContext("/", SiteStandIn::handle);
		http.start();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[1])) {
			ks.load(in, args[2].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, args[2].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[4])), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", SiteStandIn::handle);
		https.start();
		System.out.println("site stand-in up on ports " + args[3] + " and " + args[4]);
	}

	static void handle(HttpExchange ex) throws IOException {
		ex.getRequestBody().readAllBytes();
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String page;
		try {
			page = route(host, path, q);
		} catch (Exception e) {
			e.printStackTrace();
			page = null;
		}
		byte[] body = (page == null ? "<html><body>Not found</body></html>" : page).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(page == null ? 404 : 200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static String route(String host, String path, Map<String, String> q) throws IOException {
		switch (host) {
		case "play.google.com":
			// Answers every request to this path with the same page and ignores the id parameter,
			// unlike the real store, whose details page depends on which app id is asked for.
			return path.equals("/store/apps/details") ? storePage() : null;
		case "www.teamusa.org":
			if (path.equals("/USA-Table-Tennis/Ratings"))
				return "<html><body><h1>Ratings</h1><iframe src=\"http://ratings.teamusa.example/history/ratings.aspx\"></iframe></body></html>";
			return path.equals("/USA-Table-Tennis/Events") ? usattEvents(q.getOrDefault("RegionId", "")) : null;
		case "usatt.simplycompete.com":
			if (path.equals("/userAccount/s2"))
				return usattPlayers(q.getOrDefault("state", ""));
			if (path.equals("/userAccount/so"))
				return officials("r".equals(q.get("so")) ? "referee" : "umpire", q.getOrDefault("query", ""));
			if (path.equals("/userAccount/c"))
				return officials("coach", q.getOrDefault("query", ""));
			if (path.equals("/c/d"))
				return clubList(q.getOrDefault("query", ""));
			if (path.matches("/c/\\d+/details"))
				return clubDetails(path.split("/")[2]);
			return null;
		case "www.ratingscentral.com":
			return path.equals("/PlayerList.php") ? ratingsCentral(q) : null;
		case "results.ittf.link":
			return path.equals("/index.php") ? ittfRanking(q) : null;
		case "www.old.ittf.com":
			if (path.equals("/ittf_calendar/calendar1.asp"))
				return ittfCalendar(q.getOrDefault("Reg", ""), q.getOrDefault("s_Year", ""));
			if (path.equals("/ittf_development/Coaches_Registry.asp"))
				return ittfRegistry("coach", q);
			if (path.equals("/ittf_development/UR_Registry.asp"))
				return ittfRegistry("umpire", q);
			return null;
		default:
			return null;
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	/** Rows of a data file: one record a line, fields split on "|", "#" lines skipped. */
	static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(data.resolve(file))) {
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.split("\\|", -1));
		}
		return rows;
	}

	static boolean contains(String text, String part) {
		return text.toUpperCase(Locale.ROOT).contains(part.toUpperCase(Locale.ROOT));
	}

	static String storePage() throws IOException {
		String version = rows("store.txt").get(0)[0];
		return "<html><body><h1>Table Tennis Time</h1><div class=\"info\"><div>Updated</div><span>2026</span></div>"
				+ "<div class=\"info\"><div>Current Version</div><span><div><span>" + version
				+ "</span></div></span></div></body></html>";
	}

	/** players.txt: id|first|last|city|state|gender|rating|expires (yyyy/MM/dd) */
	static String usattPlayers(String state) throws IOException {
		StringBuilder b = new StringBuilder("<html><body><table class=\"list\"><thead><tr><th>First</th><th>Last</th>"
				+ "<th>Member</th><th>Location</th><th>Gender</th><th>Rating</th><th>Age</th><th>Club</th>"
				+ "<th>Status</th><th>Expires</th></tr></thead>\n<tbody>\n");
		List<String[]> players = rows("players.txt");
		players.sort(Comparator.comparing((String[] p) -> p[2]).thenComparing(p -> p[1]));
		for (String[] p : players) {
			if (!p[4].equalsIgnoreCase(state))
				continue;
			String link = "<a href=\"/userAccount/up/" + p[0] + "\">";
			b.append("<tr class=\"list-item-bar\">")
					.append(cell(link + p[1] + "</a>")).append(cell(link + p[2] + "</a>"))
					.append(cell(p[0])).append(cell(p[3] + ", " + p[4])).append(cell(p[5]))
					.append(cell(p[6])).append(cell("-")).append(cell("-")).append(cell("Member"))
					.append(cell(p[7])).append("</tr>\n");
		}
		return b.append("</tbody></table></body></html>").toString();
	}

	static String cell(String text) {
		return "<td class=\"list-column\">" + text + "</td>";
	}

	/** officials.txt: role|last|first|sex|id|certification|city|state|email|expires */
	static String officials(String role, String state) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String[] o : rows("officials.txt")) {
			if (!o[0].equals(role) || !o[7].equalsIgnoreCase(state))
				continue;
			String name = cell(o[1] + ", " + o[2]), sex = cell("(" + o[3] + ")");
			String mail = cell("<a href='mailto:" + o[8] + "'>" + o[8] + "</a>");
			if (role.equals("coach"))
				lines.add(name + sex + cell(o[4]) + cell(o[6]) + cell(o[7]) + cell(o[5]) + cell(o[9]));
			else if (role.equals("referee"))
				lines.add(name + sex + cell(o[8]) + cell(o[5]) + cell(o[6] + ", " + o[7]) + cell(o[4]) + mail);
			else
				lines.add(name + sex + cell(o[4]) + cell(o[5]) + cell(o[6] + ", " + o[7]) + cell(o[8]) + mail);
		}
		StringBuilder b = new StringBuilder("<html><body><p>" + lines.size()
				+ (lines.size() == 1 ? " result found:" : " results found:") + "</p>\n<table><tr><th>Name</th></tr>\n");
		for (String line : lines)
			b.append("<tr>").append(line).append("</tr>\n");
		return b.append("</table></body></html>").toString();
	}

	/** clubs.txt: id|name|city|state|website|address|hours|email|admin id|admin|phone */
	static String clubList(String state) throws IOException {
		StringBuilder b = new StringBuilder("<html><body><div class=\"row\"><table><tr><th>Club</th></tr>\n");
		for (String[] c : rows("clubs.txt")) {
			if (c[3].equalsIgnoreCase(state))
				b.append("<tr><td><div class=\"category-div-block\" onclick=\"location.href='/c/").append(c[0])
						.append("/details?embedded=embedded'\"><b>").append(c[1]).append("</b> <small>")
						.append(c[2]).append(", ").append(c[3]).append("</small></div></td></tr>\n");
		}
		return b.append("</table></div><div class=\"pagination\"></div></body></html>").toString();
	}

	static String clubDetails(String id) throws IOException {
		for (String[] c : rows("clubs.txt")) {
			if (!c[0].equals(id))
				continue;
			return "<html><body><div class=\"club\">" + pair("Club Name:", c[1])
					+ pair("Club Website:", c[4].isEmpty() ? "" : "<a href=\"" + c[4] + "\">" + c[4] + "</a>")
					+ pair("Address:", c[5]) + pair("Hours and Dates:", c[6]) + pair("Email:", c[7])
					+ pair("Club Admin:", "<a href=\"/userAccount/up/" + c[8] + "\">" + c[9] + "</a>")
					+ pair("Phone Number:", c[10]) + "</div></body></html>";
		}
		return null;
	}

	static String pair(String key, String value) {
		return "<p>" + key + "</p>\n<p>" + value + "</p>\n";
	}

	/** events.txt: region|month-day from|month-day to|name|city, state|stars|event id */
	static String usattEvents(String regionId) throws IOException {
		String region = REGIONS.getOrDefault(regionId.replaceAll("[{}]", ""), "");
		StringBuilder b = new StringBuilder("<html><body><div class=\"grid\"><div class=\"grid-header\"><div>Date</div>"
				+ "<div>Event</div><div>Location</div><div>Event Type</div></div>\n");
		int year = java.time.LocalDate.now().getYear();
		for (String[] e : rows("events.txt")) {
			if (!e[0].equals(region))
				continue;
			String[] from = e[1].split("-"), to = e[2].split("-");
			String date = MONTHS[Integer.parseInt(from[0]) - 1] + ". " + Integer.parseInt(from[1])
					+ (e[1].equals(e[2]) ? "" : " - " + Integer.parseInt(to[1])) + ", " + year;
			b.append("<div class=\"striped-grid-row\"><div class=\"event-date-cell\"><p>").append(date)
					.append("</p></div><div class=\"event-name-cell\"><a href=\"https://www.teamusa.org/USA-Table-Tennis/Events/")
					.append(e[6]).append("\">").append(e[3]).append("</a></div><div class=\"event-location-cell\"><p>")
					.append(e[4]).append("</p></div><div class=\"event-cell-4\"><p>")
					.append(e[5].equals("0") ? "Open" : e[5] + " Star").append("</p></div></div>\n");
		}
		return b.append("</div><div id=\"fullsite\">Full site</div></body></html>").toString();
	}

	/** rc_players.txt: id|last|first|gender|country|province|rating|deviation|last played (yyyy-mm-dd) */
	static String ratingsCentral(Map<String, String> q) throws IOException {
		String[] name = q.getOrDefault("PlayerName", "").split(",", 2);
		String minDate = normalDate(q.getOrDefault("MinLastPlayed", ""));
		boolean byRating = "Rating".equals(q.get("SortOrder"));
		int cutoff = Integer.parseInt(q.getOrDefault("CurrentRankingCutoff", "1000"));
		List<String[]> players = new ArrayList<>();
		for (String[] p : rows("rc_players.txt")) {
			if (!p[3].equals(q.getOrDefault("PlayerGender", p[3])))
				continue;
			if (!p[1].toUpperCase(Locale.ROOT).startsWith(name[0].trim().toUpperCase(Locale.ROOT)))
				continue;
			if (name.length > 1 && !p[2].toUpperCase(Locale.ROOT).startsWith(name[1].trim().toUpperCase(Locale.ROOT)))
				continue;
			if (q.containsKey("PlayerCountry") && !p[4].equalsIgnoreCase(q.get("PlayerCountry")))
				continue;
			if (p[8].compareTo(minDate) < 0)
				continue;
			players.add(p);
		}
		players.sort(byRating ? Comparator.comparing((String[] p) -> -Integer.parseInt(p[6]))
				: Comparator.comparing((String[] p) -> p[1] + ", " + p[2]));
		StringBuilder b = new StringBuilder("<html><body><table><thead><tr>" + (byRating ? "<th>Rank</th>" : "")
				+ "<th>Rating</th><th>Name</th><th>Province</th><th>Last Played</th><th>Country</th></tr></thead><tbody>\n");
		for (int i = 0; i < players.size() && i < cutoff; i++) {
			String[] p = players.get(i);
			b.append("<tr>").append(byRating ? "<td>" + (i + 1) + "</td>" : "").append("<td>").append(p[6])
					.append("&plusmn;").append(p[7]).append("</td><td><span class=\"name\"><a href=\"Player.php?PlayerID=")
					.append(p[0]).append("\">").append(p[1]).append(", ").append(p[2]).append("</a></span></td><td>")
					.append(p[5]).append("</td><td>").append(p[8]).append("</td><td>").append(p[4]).append("</td></tr>\n");
		}
		return b.append("</tbody></table><p>Email the site with questions.</p></body></html>").toString();
	}

	/** Turns a y-m-d date with or without leading zeros into yyyy-mm-dd; "" stays "". */
	static String normalDate(String date) {
		String[] d = date.split("-");
		return d.length < 3 ? "" : String.format("%04d-%02d-%02d", Integer.parseInt(d[0].trim()),
				Integer.parseInt(d[1].trim()), Integer.parseInt(d[2].trim()));
	}

	/** ittf_rankings.txt: list id|rank|last|first|country|player id|points */
	static String ittfRanking(Map<String, String> q) throws IOException {
		String list = q.getOrDefault("listid", "");
		int limit = Integer.parseInt(q.getOrDefault("limit" + list, "100"));
		int start = Integer.parseInt(q.getOrDefault("limitstart" + list, "0"));
		List<String[]> rows = new ArrayList<>();
		for (String[] r : rows("ittf_rankings.txt"))
			if (r[0].equals(list))
				rows.add(r);
		rows.sort(Comparator.comparing((String[] r) -> Integer.parseInt(r[1])));
		StringBuilder b = new StringBuilder("<html><body><h1>Ranking list " + list + "</h1><div class=\"fabrik_groupdata\">"
				+ "<table><thead><tr><th>Assoc</th><th>Name</th><th>Rank</th><th>Previous</th><th>Points</th></tr></thead><tbody>\n");
		for (int i = start; i < rows.size() && i < start + limit; i++) {
			String[] r = rows.get(i);
			b.append("<tr id=\"list_").append(list).append("_row_").append(i).append("\" class=\"fabrik_row\">")
					.append("<td class=\"flag\"><img src=\"/images/flags/").append(r[4]).append(".png\" alt=\"\"></td>")
					.append("<td class=\"name\"><a href=\"index.php?player_id=").append(r[5]).append("\">").append(r[2])
					.append(" ").append(r[3]).append(" (").append(r[5]).append(")</a></td><td class=\"rank\">")
					.append(r[1]).append("</td><td class=\"previous\">").append(r[1]).append("</td><td class=\"points\">")
					.append(r[6]).append("</td></tr>\n");
		}
		return b.append("</tbody></table></div></body></html>").toString();
	}

	/** ittf_events.txt: region code|month-day from|month-day to|country|country code|city|event|title */
	static String ittfCalendar(String reg, String year) throws IOException {
		StringBuilder b = new StringBuilder("<html><body><table><tr><th>From</th><th>To</th><th>Country</th><th>Code</th>"
				+ "<th>City</th><th>Event</th><th>Tournament</th><th>Stage</th><th>Last Update</th></tr>\n");
		for (String[] e : rows("ittf_events.txt")) {
			if (!e[0].equals(reg))
				continue;
			b.append("<tr>").append(td(ittfDate(e[1], year))).append(td(ittfDate(e[2], year)))
					.append(td("<a href=\"http://www.ittf.com/tournaments/" + e[4] + "\">" + e[3] + " (" + e[4] + ")</a>"))
					.append(td(e[4])).append(td(e[5])).append(td(e[6])).append(td("<b>" + e[7] + "</b>"))
					.append(td("Main")).append(td(year)).append("</tr>\n");
		}
		return b.append("</table></body></html>").toString();
	}

	static String ittfDate(String monthDay, String year) {
		String[] md = monthDay.split("-");
		return MONTHS[Integer.parseInt(md[0]) - 1] + " " + md[1] + " " + year;
	}

	static String td(String text) {
		return "<td class=\"c\">" + text + "</td>";
	}

	/** ittf_officials.txt: role|id|last|first|country|qualification|awarded by|year */
	static String ittfRegistry(String role, Map<String, String> q) throws IOException {
		String name = q.getOrDefault("s_Coach", "");
		String country = q.getOrDefault("s_COUNTRY", "");
		StringBuilder b = new StringBuilder("<html><body><table><tr><th>Id</th><th>Name</th><th>Qualification</th>"
				+ "<th>Assoc</th><th>Year attained</th></tr>\n");
		for (String[] o : rows("ittf_officials.txt")) {
			if (!o[0].equals(role) || !contains(o[2], name) || (!country.isEmpty() && !o[4].equalsIgnoreCase(country)))
				continue;
			String full = o[2].toUpperCase(Locale.ROOT) + " " + o[3];
			b.append("<tr>").append(td(o[1])).append(td(o[3])).append(td(o[5])).append(td(o[4])).append(td(full));
			if (role.equals("coach"))
				b.append(td("")).append(td("")).append(td("")).append(td(o[6])).append(td("")).append(td("")).append(td(o[7]));
			else
				b.append(td(o[6])).append(td("")).append(td("")).append(td("")).append(td("")).append(td(o[5] + " " + o[7]));
			b.append("</tr>\n");
		}
		return b.append("</table></body></html>").toString();
	}
}
