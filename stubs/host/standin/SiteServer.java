// A stand-in for the outside sites the app talks to and that can't be had here: the music search
// sites (goear, pleer, kugou, jamendo, emp3world, mp3olimp, mp3poisk, iyyn, grooveshark), the
// search hint server, the promotion server and the lyrics site. The hosts file stubs/hosts, given
// to the JVM with -Djdk.net.hosts.file, points all their names at 127.0.0.1, where this server
// answers on port 80 (http) and 443 (https) and tells the sites apart by the Host header.
// Every answer is computed from the request and two data files read from the working directory:
// the song catalogue stubs/catalogue.tsv and the promotion documents stubs/promotion.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteServer {
	private static final Path CATALOGUE = Path.of("stubs", "catalogue.tsv");
	private static final Path PROMOTIONS = Path.of("stubs", "promotion.json");
	/** The one page size of the sites whose request sends none. */
	private static final int PAGE_SIZE = 20;
	private static final int HINT_COUNT = 10;

	private static HttpServer sHttp;
	private static HttpsServer sHttps;
	private static ExecutorService sPool;
	private static volatile List<Song> sSongs = List.of();
	private static volatile String sPromotions = "{}";

	private SiteServer() {
	}

	/**
	 * Reads the data files and starts listening; does nothing when already started. HTTPS is
	 * served only when javax.net.ssl.trustStore names a key store, whose key it uses.
	 */
	public static synchronized void start() {
		if (sHttp != null) {
			return;
		}
		HttpServer http = null;
		HttpsServer https = null;
		ExecutorService pool = Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "stand-in sites");
			thread.setDaemon(true);
			return thread;
		});
		try {
			sSongs = loadCatalogue();
			sPromotions = Files.readString(PROMOTIONS);
			InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
			http.createContext("/", SiteServer::handle);
			http.setExecutor(pool);
			String store = System.getProperty("javax.net.ssl.trustStore");
			if (store != null) {
				https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext(store)));
				https.createContext("/", SiteServer::handle);
				https.setExecutor(pool);
				https.start();
			}
			http.start();
		} catch (IOException | GeneralSecurityException e) {
			if (http != null) {
				http.stop(0);
			}
			if (https != null) {
				https.stop(0);
			}
			pool.shutdownNow();
			throw new IllegalStateException("The stand-in sites cannot start", e);
		}
		sHttp = http;
		sHttps = https;
		sPool = pool;
	}

	/** Makes every site unreachable until start() is called again. */
	public static synchronized void stop() {
		if (sHttp == null) {
			return;
		}
		sHttp.stop(0);
		if (sHttps != null) {
			sHttps.stop(0);
		}
		sPool.shutdownNow();
		sHttp = null;
		sHttps = null;
		sPool = null;
	}

	private static SSLContext sslContext(String store) throws IOException, GeneralSecurityException {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	// ---- data ----

	private record Song(String id, String title, String artist, String album, String year, int seconds, String lyrics) {
		/** "3:25" */
		String time() {
			return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
		}

		/** "Clover Hart - Lovelight Avenue" */
		String name() {
			return artist + " - " + title;
		}

		/** "clover-hart-lovelight-avenue" */
		String slug() {
			return name().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
		}

		/** Kugou's file hash: the upper-case MD5 of the id. */
		String hash() {
			try {
				byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8));
				return HexFormat.of().withUpperCase().formatHex(digest);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Every song is served as the same three seconds of silent 128 kbps frames, about 0.05 MB.
		 * Only the tag texts differ. The seconds, size and bitrate the sites report are taken from
		 * these fields rather than from the audio. The real sites serve each track's own
		 * recording, at the length and bitrate they list.
		 */
		byte[] mp3() {
			return Mp3Maker.make(title, artist, album, year);
		}

		/** The size of the served file, e.g. "0.05 MB". */
		String size() {
			return String.format(Locale.ROOT, "%.2f MB", mp3().length / 1048576.0);
		}

		/** Every word is part of the title or of the artist, ignoring case. */
		boolean matches(List<String> words) {
			String t = title.toLowerCase(Locale.ROOT);
			String a = artist.toLowerCase(Locale.ROOT);
			return words.stream().allMatch(w -> t.contains(w) || a.contains(w));
		}
	}

	/** Tab-separated: id, title, artist, album, year, seconds, lyrics with \n for line breaks. */
	private static List<Song> loadCatalogue() throws IOException {
		List<Song> songs = new ArrayList<>();
		for (String line : Files.readAllLines(CATALOGUE)) {
			if (line.isBlank() || line.startsWith("#") || line.startsWith("id\t")) {
				continue;
			}
			String[] f = line.split("\t", -1);
			String lyrics = f.length > 6 ? f[6].replace("\\n", "\n") : "";
			songs.add(new Song(f[0], f[1], f[2], f[3], f[4], Integer.parseInt(f[5].trim()), lyrics));
		}
		return List.copyOf(songs);
	}

	/** Words are separated by spaces, '+' and '_', as the sites' requests send them; no word, no match. */
	private static List<Song> search(String keyword) {
		List<String> words = new ArrayList<>();
		for (String word : keyword.toLowerCase(Locale.ROOT).split("[\\s+_]+")) {
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		List<Song> found = new ArrayList<>();
		if (!words.isEmpty()) {
			for (Song song : sSongs) {
				if (song.matches(words)) {
					found.add(song);
				}
			}
		}
		return found;
	}

	/** The songs from index start, at most count; empty past the end. */
	private static List<Song> slice(List<Song> songs, int start, int count) {
		if (start < 0 || count <= 0 || start >= songs.size()) {
			return List.of();
		}
		return songs.subList(start, Math.min(songs.size(), start + count));
	}

	private static Song song(String id) {
		for (Song song : sSongs) {
			if (song.id.equals(id)) {
				return song;
			}
		}
		return null;
	}

	// ---- HTTP ----

	private record Answer(int status, String type, byte[] body) {
	}

	private static final Answer NOT_FOUND = text(404, "text/plain", "Not found");

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Answer answer;
			try {
				answer = answer(exchange, body);
			} catch (RuntimeException e) {
				answer = text(500, "text/plain", "Stand-in failure: " + e);
			}
			exchange.getResponseHeaders().set("Content-Type", answer.type);
			if (exchange.getRequestMethod().equals("HEAD")) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(answer.body.length));
				exchange.sendResponseHeaders(answer.status, -1);
			} else {
				exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
				exchange.getResponseBody().write(answer.body);
			}
		} finally {
			exchange.close();
		}
	}

	private static Answer answer(HttpExchange exchange, String body) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
		URI uri = exchange.getRequestURI();
		String path = uri.getRawPath();
		Map<String, String> params = params(uri.getRawQuery());
		if (exchange.getRequestMethod().equals("POST")) {
			params.putAll(params(body));
		}
		switch (host) {
			case "www.goear.com":
				return goear(path, params);
			case "pleer.com":
				return pleer(path, params);
			case "mobilecdn.kugou.com":
				return path.equals("/new/app/i/search.php") ? kugouSearch(params) : NOT_FOUND;
			case "m.kugou.com":
				return kugou(path, params);
			case "api.jamendo.com":
				return jamendo(path, params);
			case "emp3world.com":
				return empWorld(path);
			case "www.mp3olimp.org":
				return olimp(path);
			case "dl.olimp.example":
				return audio(path, "/get/(\\d+)\\.mp3");
			case "www.mp3olimpz.com":
				return path.equals("/music/hint") ? hint(params.getOrDefault("query", "")) : NOT_FOUND;
			case "www.mp3poisk.net":
				return poisk(path);
			case "www.iyyn.com":
				return iyyn(path, params);
			case "grooveshark.com":
				return groove(path, params);
			case "stream.gs-cdn.net":
				return audio(path, "/stream/(\\d+)\\.mp3");
			case "promotions.example":
			case "downloads.example":
				return promotion(path);
			case "api.lyrics.ovh":
				return lyrics(path);
			default:
				return NOT_FOUND;
		}
	}

	/** The MP3 of the song whose id is group 1 of pattern matched against the whole path. */
	private static Answer audio(String path, String pattern) {
		String id = group(pattern, path);
		Song song = id == null ? null : song(id);
		return song == null ? NOT_FOUND : new Answer(200, "audio/mpeg", song.mp3());
	}

	// ---- the sites ----

	/**
	 * /search/KEYWORD/PAGE: HTML, 20 songs a page, with the total in the sounds tab.
	 * /apps/android/search_songs_json.php?q=&p=: a JSON array, 20 songs a page.
	 * /action/sound/get/ID and /listen/ID/SLUG: the MP3.
	 */
	private static Answer goear(String path, Map<String, String> params) {
		Matcher search = Pattern.compile("/search/([^/]*)/(\\d+)").matcher(path);
		if (search.matches()) {
			return goearPage(decode(search.group(1)), Integer.parseInt(search.group(2)));
		}
		if (path.equals("/apps/android/search_songs_json.php")) {
			List<Song> page = slice(search(params.getOrDefault("q", "")), intParam(params, "p", 0) * PAGE_SIZE, PAGE_SIZE);
			return json(page, s -> obj("id", s.id, "title", s.title, "artist", s.artist,
					"mp3path", "http://www.goear.com/listen/" + s.id + "/" + s.slug(),
					"imgpath", "http://www.goear.com/images/covers/" + s.id + ".jpg",
					"songtime", s.time(), "kbps", String.valueOf(Mp3Maker.BITRATE_KBPS)));
		}
		if (path.startsWith("/action/sound/get/")) {
			return audio(path, "/action/sound/get/(\\d+)");
		}
		return audio(path, "/listen/(\\d+)/[^/]*");
	}

	private static Answer goearPage(String keyword, int page) {
		List<Song> found = search(keyword);
		StringBuilder html = htmlStart(keyword + " - goear");
		html.append("<ul class=\"tabs\"><li><a id=\"sounds_tab\" href=\"#sounds\">Sounds (").append(found.size()).append(")</a></li></ul>\n");
		html.append("<ol class=\"board_list results_list\">\n");
		for (Song s : slice(found, page * PAGE_SIZE, PAGE_SIZE)) {
			html.append("<li class=\"board_item sound_item\"><div class=\"sound_info\">\n")
					.append(" <img class=\"cover\" src=\"http://www.goear.com/images/covers/").append(s.id).append(".jpg\" alt=\"\">\n")
					.append(" <h4><a href=\"http://www.goear.com/listen/").append(s.id).append('/').append(s.slug())
					.append("\" title=\"").append(esc(s.title)).append("\">").append(esc(s.title)).append("</a></h4>\n")
					.append(" <ul class=\"sound_meta\">\n")
					.append("  <li class=\"band\"><a href=\"http://www.goear.com/search/").append(encode(s.artist)).append("/0\">")
					.append(esc(s.artist)).append("</a></li>\n")
					.append("  <li class=\"stats kbps\">").append(Mp3Maker.BITRATE_KBPS).append("</li>\n")
					.append("  <li class=\"stats length\">").append(s.time()).append("</li>\n")
					.append(" </ul>\n</div></li>\n");
		}
		html.append("</ol>\n");
		return htmlEnd(html);
	}

	/** /browser-extension/search?q=&limit=&page=: {"tracks":[...]}. /browser-extension/files/ID.mp3: the MP3. */
	private static Answer pleer(String path, Map<String, String> params) {
		if (path.equals("/browser-extension/search")) {
			List<Song> found = search(params.getOrDefault("q", ""));
			int limit = intParam(params, "limit", 10);
			List<Song> page = slice(found, intParam(params, "page", 0) * limit, limit);
			return json("{\"success\":true,\"count\":" + found.size() + ",\"tracks\":" + array(page,
					s -> obj("id", s.id, "artist", s.artist, "track", s.title, "length", String.valueOf(s.seconds),
							"bitrate", Mp3Maker.BITRATE_KBPS + " kbps",
							"file", "http://pleer.com/browser-extension/files/" + s.id + ".mp3")) + "}");
		}
		return audio(path, "/browser-extension/files/(\\d+)\\.mp3");
	}

	/** search.php?keyword=&pagesize=&page=: {"data":[...]}, the song's hash standing for its id. */
	private static Answer kugouSearch(Map<String, String> params) {
		List<Song> found = search(params.getOrDefault("keyword", ""));
		int size = intParam(params, "pagesize", 20);
		List<Song> page = slice(found, intParam(params, "page", 0) * size, size);
		return json("{\"status\":1,\"error\":\"\",\"total\":" + found.size() + ",\"data\":" + array(page,
				s -> "{\"hash\":" + q(s.hash()) + ",\"filename\":" + q(s.name()) + ",\"singername\":" + q(s.artist)
						+ ",\"bitrate\":" + Mp3Maker.BITRATE_KBPS + ",\"timelength\":" + s.seconds
						+ ",\"filesize\":" + s.mp3().length + ",\"extname\":\"mp3\"}") + "}");
	}

	/** /app/i/getSongInfo.php?hash=&cmd=playInfo: {"url":...}. /audio/ID.mp3: the MP3. */
	private static Answer kugou(String path, Map<String, String> params) {
		if (path.equals("/app/i/getSongInfo.php")) {
			String hash = params.getOrDefault("hash", "");
			for (Song s : sSongs) {
				if (s.hash().equalsIgnoreCase(hash)) {
					return json("{\"status\":1,\"hash\":" + q(s.hash()) + ",\"fileName\":" + q(s.name())
							+ ",\"url\":" + q("http://m.kugou.com/audio/" + s.id + ".mp3") + ",\"bitRate\":" + Mp3Maker.BITRATE_KBPS
							+ ",\"timeLength\":" + s.seconds + ",\"fileSize\":" + s.mp3().length + ",\"extName\":\"mp3\"}");
				}
			}
			return text(404, "application/json; charset=utf-8", "{\"status\":0,\"error\":\"song not found\"}");
		}
		return audio(path, "/audio/(\\d+)\\.mp3");
	}

	/** /v3.0/tracks/?search=&offset=&limit=&page=: {"results":[...]}, starting at offset + page * limit. /v3.0/tracks/file/?id=: the MP3. */
	private static Answer jamendo(String path, Map<String, String> params) {
		if (path.equals("/v3.0/tracks/") || path.equals("/v3.0/tracks")) {
			List<Song> found = search(params.getOrDefault("search", ""));
			int limit = intParam(params, "limit", 10);
			List<Song> page = slice(found, intParam(params, "offset", 0) + intParam(params, "page", 0) * limit, limit);
			return json("{\"headers\":{\"status\":\"success\",\"code\":0,\"error_message\":\"\",\"results_count\":" + page.size()
					+ "},\"results\":" + array(page, s -> "{\"id\":" + q(s.id) + ",\"name\":" + q(s.title) + ",\"duration\":" + s.seconds
							+ ",\"artist_name\":" + q(s.artist) + ",\"album_name\":" + q(s.album)
							+ ",\"releasedate\":" + q(s.year + "-01-01")
							+ ",\"image\":" + q("http://api.jamendo.com/v3.0/images/" + s.id + ".jpg")
							+ ",\"audio\":" + q("http://api.jamendo.com/v3.0/tracks/file/?id=" + s.id + "&action=stream")
							+ ",\"audiodownload\":" + q("http://api.jamendo.com/v3.0/tracks/file/?id=" + s.id + "&action=download") + "}") + "}");
		}
		if (path.equals("/v3.0/tracks/file/") || path.equals("/v3.0/tracks/file")) {
			return audio(params.getOrDefault("id", ""), "(\\d+)");
		}
		return NOT_FOUND;
	}

	/** /search/WORDS_mp3_download.html: one HTML page of at most 20 songs. /download/ID.mp3: the MP3. */
	private static Answer empWorld(String path) {
		String keyword = group("/search/(.*)_mp3_download\\.html", path);
		if (keyword == null) {
			return audio(path, "/download/(\\d+)\\.mp3");
		}
		StringBuilder html = htmlStart("emp3world");
		html.append("<div id=\"results\">\n");
		for (Song s : slice(search(decode(keyword)), 0, PAGE_SIZE)) {
			html.append("<div class=\"song_item\">\n")
					.append(" <span id=\"song_title\">").append(esc(s.name())).append("</span>\n")
					.append(" <input type=\"hidden\" name=\"song\" value=\"http://emp3world.com/download/").append(s.id).append(".mp3,")
					.append(esc(s.name())).append("\">\n")
					.append(" <div class=\"song_size\">").append(s.size()).append("</div>\n")
					.append(" <div id=\"song_").append(s.id).append("_end\"></div>\n</div>\n");
		}
		html.append("</div>\n");
		return htmlEnd(html);
	}

	/** /KEYWORD: one HTML page of at most 20 songs, their MP3s on dl.olimp.example/get/ID.mp3. */
	private static Answer olimp(String path) {
		String keyword = group("/([^/]*)", path);
		if (keyword == null) {
			return NOT_FOUND;
		}
		StringBuilder html = htmlStart("mp3olimp");
		for (Song s : slice(search(decode(keyword)), 0, PAGE_SIZE)) {
			html.append("<div class=\"mp3Play\">\n")
					.append(" <span class=\"b\">").append(esc(s.name())).append(".mp3</span>\n")
					.append(" <span class=\"info\">").append(s.time()).append(" | ").append(s.size()).append("</span>\n")
					.append(" <a class=\"dl\" href=\"http://dl.olimp.example/get/").append(s.id).append(".mp3\">Download</a>\n</div>\n");
		}
		return htmlEnd(html);
	}

	/** POST query=: one line per suggestion, an anchor whose text is "ARTIST TITLE". */
	private static Answer hint(String keyword) {
		StringBuilder html = new StringBuilder();
		for (Song s : slice(search(keyword), 0, HINT_COUNT)) {
			html.append("<li><a href=\"/music/").append(s.slug()).append("\">").append(esc(s.artist + " " + s.title)).append("</a></li>\n");
		}
		return text(200, "text/html; charset=utf-8", html.toString());
	}

	/**
	 * /download/ID.mp3: the MP3. /KEYWORD: one HTML page of at most 20 songs, each opening with its
	 * "track-position" marker, its title prefixed by the 7 characters "Listen ".
	 */
	private static Answer poisk(String path) {
		if (path.startsWith("/download/")) {
			return audio(path, "/download/(\\d+)\\.mp3");
		}
		String keyword = group("/([^/]*)", path);
		if (keyword == null) {
			return NOT_FOUND;
		}
		StringBuilder html = htmlStart("mp3poisk");
		html.append("<div class=\"template_song-list\">\n<ul class=\"tracks\">\n");
		int position = 0;
		for (Song s : slice(search(decode(keyword)), 0, PAGE_SIZE)) {
			html.append("<li class=\"track\" itemscope itemtype=\"http://schema.org/MusicRecording\">\n")
					.append(" <span class=\"track-position\">").append(++position).append("</span>\n")
					.append(" <a itemprop=\"audio\" title=\"Listen ").append(esc(s.name())).append("\" href=\"/song/").append(s.id).append("\">")
					.append(esc(s.name())).append("</a>\n")
					.append(" <meta itemprop=\"url\" content =\"/download/").append(s.id).append(".mp3\">\n")
					.append(" <span class=\"bitrait hide-on-small-mobile\"><strong>").append(Mp3Maker.BITRATE_KBPS).append("</strong> kbps</span>\n")
					.append(" <span class=\"time\">").append(s.time()).append("</span>\n</li>\n");
		}
		html.append("</ul>\n</div>\n<div class=\"footer footer-bottom\">mp3poisk</div>\n");
		return htmlEnd(html);
	}

	/** /json/search.php?keyword=&page=: {"songs":[...]}, 20 a page. /music/ID.mp3: the MP3. */
	private static Answer iyyn(String path, Map<String, String> params) {
		if (path.equals("/json/search.php")) {
			List<Song> found = search(params.getOrDefault("keyword", ""));
			int page = intParam(params, "page", 0);
			return json("{\"page\":" + page + ",\"total\":" + found.size() + ",\"songs\":" + array(slice(found, page * PAGE_SIZE, PAGE_SIZE),
					s -> obj("id", s.id, "title", s.title, "artist", s.artist, "album", s.album,
							"url", "http://www.iyyn.com/music/" + s.id + ".mp3",
							"bitrate", String.valueOf(Mp3Maker.BITRATE_KBPS), "duration", s.time())) + "}");
		}
		return audio(path, "/music/(\\d+)\\.mp3");
	}

	/**
	 * /api/search?query=&page=: {"result":[...]}, 20 a page, without stream URLs.
	 * /api/stream?songID=: {"streamUrl":...} on stream.gs-cdn.net, or 404.
	 */
	private static Answer groove(String path, Map<String, String> params) {
		if (path.equals("/api/search")) {
			List<Song> page = slice(search(params.getOrDefault("query", "")), intParam(params, "page", 0) * PAGE_SIZE, PAGE_SIZE);
			return json("{\"result\":" + array(page, s -> obj("SongID", s.id, "SongName", s.title, "ArtistName", s.artist,
					"AlbumName", s.album, "CoverArtFilename", s.id + ".jpg", "Year", s.year,
					"EstimateDuration", String.valueOf(s.seconds))) + "}");
		}
		if (path.equals("/api/stream")) {
			Song song = song(params.getOrDefault("songID", ""));
			if (song == null) {
				return text(404, "application/json; charset=utf-8", "{\"error\":\"Song not found\"}");
			}
			return json(obj("SongID", song.id, "streamUrl", "http://stream.gs-cdn.net/stream/" + song.id + ".mp3"));
		}
		return NOT_FOUND;
	}

	/** /promotion/PACKAGE[.VARIANT]: the document of stubs/promotion.json under that package and variant ("default" without one). */
	private static Answer promotion(String path) {
		String name = group("/promotion/([^/]+)", path);
		if (name == null) {
			return NOT_FOUND;
		}
		Map<String, String> apps = members(sPromotions);
		String document = null;
		if (apps.containsKey(name)) {
			document = members(apps.get(name)).get("default");
		} else if (name.lastIndexOf('.') > 0) {
			String app = apps.get(name.substring(0, name.lastIndexOf('.')));
			String variant = name.substring(name.lastIndexOf('.') + 1);
			if (app != null && !variant.equals("default")) {
				document = members(app).get(variant);
			}
		}
		return document == null ? NOT_FOUND : json(document);
	}

	/** /v1/ARTIST/TITLE: {"lyrics":...} of the catalogue song with that artist and title, ignoring case. */
	private static Answer lyrics(String path) {
		String[] parts = path.split("/");
		if (parts.length == 4 && parts[1].equals("v1")) {
			String artist = decode(parts[2]).trim();
			String title = decode(parts[3]).trim();
			for (Song s : sSongs) {
				// In this stub, lyrics are found only for a catalogue song whose artist and title
				// match exactly, ignoring case and outer spaces. The public lyrics.ovh API looks
				// lyrics up in its own sources for any artist and title.
				if (s.artist.equalsIgnoreCase(artist) && s.title.equalsIgnoreCase(title) && !s.lyrics.isEmpty()) {
					return json(obj("lyrics", s.lyrics));
				}
			}
		}
		return text(404, "application/json; charset=utf-8", "{\"error\":\"No lyrics found\"}");
	}

	// ---- text ----

	private static Answer text(int status, String type, String text) {
		return new Answer(status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static Answer json(String json) {
		return text(200, "application/json; charset=utf-8", json);
	}

	private static Answer json(List<Song> songs, Function<Song, String> item) {
		return json(array(songs, item));
	}

	private static String array(List<Song> songs, Function<Song, String> item) {
		StringBuilder json = new StringBuilder("[");
		for (Song song : songs) {
			json.append(json.length() > 1 ? "," : "").append(item.apply(song));
		}
		return json.append(']').toString();
	}

	/** A JSON object of string members, from alternating names and values. */
	private static String obj(String... namesAndValues) {
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			json.append(i > 0 ? "," : "").append(q(namesAndValues[i])).append(':').append(q(namesAndValues[i + 1]));
		}
		return json.append('}').toString();
	}

	/** A quoted JSON string. */
	private static String q(String s) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"': json.append("\\\""); break;
				case '\\': json.append("\\\\"); break;
				case '\n': json.append("\\n"); break;
				case '\r': json.append("\\r"); break;
				case '\t': json.append("\\t"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						json.append(String.format("\\u%04x", (int) c));
					} else {
						json.append(c);
					}
			}
		}
		return json.append('"').toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static StringBuilder htmlStart(String title) {
		return new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
				.append(esc(title)).append("</title></head><body>\n");
	}

	private static Answer htmlEnd(StringBuilder html) {
		return text(200, "text/html; charset=utf-8", html.append("</body></html>\n").toString());
	}

	/**
	 * The members of a JSON object as raw text, found by scanning: a value runs to the next comma
	 * or closing bracket outside strings and nested brackets. Names must have no escapes.
	 */
	private static Map<String, String> members(String object) {
		Map<String, String> members = new HashMap<>();
		int i = object.indexOf('{') + 1;
		while (true) {
			int nameStart = object.indexOf('"', i);
			if (nameStart < 0) {
				return members;
			}
			int nameEnd = stringEnd(object, nameStart);
			int valueStart = object.indexOf(':', nameEnd) + 1;
			int valueEnd = valueEnd(object, valueStart);
			members.put(object.substring(nameStart + 1, nameEnd), object.substring(valueStart, valueEnd).trim());
			i = valueEnd + 1;
		}
	}

	private static int stringEnd(String s, int quote) {
		for (int i = quote + 1; i < s.length(); i++) {
			if (s.charAt(i) == '\\') {
				i++;
			} else if (s.charAt(i) == '"') {
				return i;
			}
		}
		return s.length();
	}

	private static int valueEnd(String s, int i) {
		int depth = 0;
		for (; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') {
				i = stringEnd(s, i);
			} else if (c == '{' || c == '[') {
				depth++;
			} else if (c == '}' || c == ']') {
				if (depth-- == 0) {
					return i;
				}
			} else if (c == ',' && depth == 0) {
				return i;
			}
		}
		return i;
	}

	// ---- URLs ----

	private static Map<String, String> params(String raw) {
		Map<String, String> params = new HashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return params;
	}

	private static int intParam(Map<String, String> params, String name, int otherwise) {
		try {
			return Integer.parseInt(params.getOrDefault(name, "").trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** URL decoding as forms do it ('+' is a space); text that is not well encoded stays as it is. */
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Group 1 when regex matches the whole text, else null. */
	private static String group(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.matches() ? m.group(1) : null;
	}
}
