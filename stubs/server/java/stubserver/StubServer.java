/*
 * Stand-in for the app's web API (a server that can't be had here): own code written from the
 * app's requests and parsers (api/impl/action/*, com/norlazo/MPEStream, DownloadFileAsyncTask).
 * It serves the login/logout XML calls, the JSON form calls under /mobile/, the export links,
 * placeholder images, the POD streams and the MP3 downloads from the catalogue in catalog.txt,
 * listening on 127.0.0.1 only and keeping each user's flagged releases, playlist, recent activity
 * and feedback in memory.
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The stand-in web API server. Start it with {@link #start(int)} (0 picks a free port) or from the
 * command line with the port as the only argument (default 8080).
 */
public class StubServer implements HttpHandler {

	/** Releases per page of mpe_releases_bundle.php. */
	static final int PAGE_SIZE = 5;

	static final int ERROR_NOT_FOUND = 2;
	static final int ERROR_SESSION = 401;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** A logged-in session: its password and the user it belongs to. */
	static class Session {
		String password;
		Catalog.User user;
	}

	/** A flagged release: the whole release or some of its tracks, and the user's notes. */
	static class Flag {
		boolean whole;
		LinkedHashSet<String> trackIds = new LinkedHashSet<String>();
		String notes = "";
	}

	/** What the server keeps per user, in memory. */
	static class UserState {
		Map<String, Flag> flagged = new LinkedHashMap<String, Flag>();
		List<Catalog.Track> playlist = new ArrayList<Catalog.Track>();
		List<Map<String, String>> recentActivity = new ArrayList<Map<String, String>>();
		List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	}

	private final Catalog catalog;
	private final HttpServer server;
	private final ExecutorService executor;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, UserState> states = new HashMap<String, UserState>();
	private final Set<String> missingDownloads = Collections.synchronizedSet(new HashSet<String>());
	private final List<String> streamRequests = new ArrayList<String>();
	private volatile int streamError = 0;
	private volatile String slowPart;
	private volatile int slowMillis;

	private StubServer(Catalog catalog, int port) throws IOException {
		this.catalog = catalog;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
	}

	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(Catalog.load(), port);
		s.server.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StubServer s = start(port);
		System.out.println("Stand-in web API listening on " + s.getBaseUrl()
			+ " (set plaympe.base.url to it; users: demo/demo123, radio/onair456)");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** From now on the MP3 download of this track answers 404, as for an unknown track. */
	public void removeDownload(String trackId) {
		missingDownloads.add(trackId);
	}

	/** The feedback the app has sent for a user, oldest first. */
	public synchronized List<Map<String, String>> getFeedback(String user) {
		return new ArrayList<Map<String, String>>(state(user).feedback);
	}

	/** The query strings of the stream requests so far, oldest first. */
	public synchronized List<String> getStreamRequests() {
		return new ArrayList<String>(streamRequests);
	}

	/** Answers the stream requests from now on with this HTTP status and no stream; 0 serves them again. */
	public void setStreamError(int status) {
		streamError = status;
	}

	/**
	 * From now on answers the /mobile/ calls whose name or form holds this text only after this
	 * many milliseconds, as over a slow network; null answers every call at once again.
	 */
	public void setSlow(String part, int millis) {
		slowMillis = millis;
		slowPart = part;
	}

	//
	// dispatch.
	//

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			System.out.println("stubserver: " + ex.getRequestMethod() + " " + path);
			if (path.equals("/player5_logon.php")) {
				sendXml(ex, login(readBody(ex)));
			} else if (path.equals("/player5_logoff.php")) {
				sendXml(ex, logout(readBody(ex)));
			} else if (path.startsWith("/mobile/")) {
				String body = readBody(ex);
				String slow = slowPart;
				if (slow != null && (path + "?" + body).contains(slow)) {
					Thread.sleep(slowMillis);
				}
				Map<String, String> form = parseForm(body);
				sendJson(ex, mobile(path.substring("/mobile/".length()), form, baseUrl(ex)));
			} else if (path.startsWith("/images/") && path.endsWith(".png")) {
				send(ex, 200, "image/png", placeholderImage(path), null);
			} else if (path.equals("/preview/preview.oggx") || path.equals("/preview/preview_seek.oggx")) {
				stream(ex, parseForm(ex.getRequestURI().getRawQuery()));
			} else if (path.startsWith("/download/") && path.endsWith(".mp3")) {
				download(ex, path.substring("/download/".length(), path.length() - ".mp3".length()));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(UTF8), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString().getBytes(UTF8), null);
		} finally {
			ex.close();
		}
	}

	/**
	 * The JSON form calls. Every one needs a live session named by sess_id and sess_pass.
	 */
	private synchronized Map<String, Object> mobile(String name, Map<String, String> form, String base) {
		Session session = sessions.get(value(form, "sess_id"));
		if (session == null || !session.password.equals(value(form, "sess_pass"))) {
			return error(ERROR_SESSION, "Your session has expired. Please log in again.");
		}
		Catalog.User user = session.user;
		UserState state = state(user.name);
		Map<String, Object> data = new LinkedHashMap<String, Object>();

		if (name.startsWith("download_bundle_") && name.endsWith(".php")) {
			Catalog.Release r = catalog.releases.get(name.substring("download_bundle_".length(), name.length() - ".php".length()));
			if (r == null) {
				return error(ERROR_NOT_FOUND, "No such release");
			}
			List<Object> links = new ArrayList<Object>();
			for (Catalog.Track t : r.tracks) {
				links.add(exportUrl(t, base));
			}
			data.put("links", links);
		} else if (name.equals("mpe_releases_doShowHome.php")) {
			Map<String, Object> list = new LinkedHashMap<String, Object>();
			for (Catalog.Label l : catalog.labels.values()) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("label_id", l.id);
				m.put("label_name_desc", l.description);
				m.put("label_name", l.name);
				m.put("logo_url", base + "/images/label_" + l.id + ".png");
				list.put("label_" + l.id, m);
			}
			data.put("labels_list", list);
		} else if (name.equals("mpe_releases_bundle.php")) {
			data.put("releases_list", releasePage(form, base));
		} else if (name.equals("mpe_releases_doShowRelease.php")) {
			Catalog.Release r = catalog.releases.get(value(form, "release_id"));
			if (r == null) {
				return error(ERROR_NOT_FOUND, "No such release");
			}
			data.put("tracks_list", trackList(r.tracks, user, base));
			data.put("bundle", bundleInfo(r, user));
		} else if (name.equals("mpe_flagged_bundle.php")) {
			List<Object> list = new ArrayList<Object>();
			for (Map.Entry<String, Flag> e : state.flagged.entrySet()) {
				Catalog.Release r = catalog.releases.get(e.getKey());
				Map<String, Object> m = release(r, base);
				m.remove("bundle_image_url2");
				Map<String, Object> images = new LinkedHashMap<String, Object>();
				images.put("length", Integer.valueOf(1));
				images.put("imgs", Collections.<Object>singletonList(imagePath(r)));
				m.put("bundle_images", images);
				m.put("flagged_notes", e.getValue().notes);
				m.put("flagged_id", r.id);
				list.add(m);
			}
			data.put("releases_list", list);
		} else if (name.equals("mpe_flagged_doShowRelease.php")) {
			Catalog.Release r = catalog.releases.get(value(form, "release_id"));
			if (r == null) {
				return error(ERROR_NOT_FOUND, "No such release");
			}
			Flag flag = state.flagged.get(r.id);
			List<Catalog.Track> tracks = new ArrayList<Catalog.Track>();
			for (Catalog.Track t : r.tracks) {
				if (flag != null && (flag.whole || flag.trackIds.contains(t.id))) {
					tracks.add(t);
				}
			}
			data.put("tracks_list", trackList(tracks, user, base));
			data.put("bundle", bundleInfo(r, user));
		} else if (name.equals("mpe_flagged_bundle_add.php") || name.equals("mpe_flagged_track_add.php")) {
			Catalog.Release r;
			Catalog.Track t = null;
			if (name.equals("mpe_flagged_track_add.php")) {
				t = catalog.tracks.get(value(form, "track_id"));
				r = t == null ? null : t.release;
			} else {
				r = catalog.releases.get(value(form, "bundle_id"));
			}
			if (r == null) {
				return error(ERROR_NOT_FOUND, "No such release or track");
			}
			Flag flag = state.flagged.get(r.id);
			if (flag == null) {
				flag = new Flag();
				state.flagged.put(r.id, flag);
			}
			if (t == null) {
				flag.whole = true;
			} else {
				flag.trackIds.add(t.id);
			}
			Map<String, Object> bundle = new LinkedHashMap<String, Object>();
			bundle.put("bundle_id", r.id);
			bundle.put("bundle_title", r.title);
			data.put("bundle", bundle);
		} else if (name.equals("mpe_flagged_bundle_remove.php")) {
			state.flagged.remove(value(form, "bundle_id"));
		} else if (name.equals("mpe_flagged_track_remove.php")) {
			Flag flag = state.flagged.get(value(form, "bundle_id"));
			if (flag != null) {
				if (flag.whole) {
					flag.whole = false;
					for (Catalog.Track t : catalog.releases.get(value(form, "bundle_id")).tracks) {
						flag.trackIds.add(t.id);
					}
				}
				flag.trackIds.remove(value(form, "track_id"));
				if (flag.trackIds.isEmpty()) {
					state.flagged.remove(value(form, "bundle_id"));
				}
			}
		} else if (name.equals("mpe_flagged_all_remove.php")) {
			state.flagged.clear();
		} else if (name.equals("mpe_flagged_notes_save.php")) {
			// flagged_id carries the bundle id (SaveFlaggedNotesAction), the same value the
			// flagged list hands out as flagged_id.
			Flag flag = state.flagged.get(value(form, "flagged_id"));
			if (flag == null) {
				return error(ERROR_NOT_FOUND, "This release is not flagged");
			}
			flag.notes = value(form, "flagged_notes");
		} else if (name.equals("mpe_feedback_post.php")) {
			Catalog.Release r = catalog.releases.get(unhex(value(form, "x")));
			if (r == null || !user.name.equals(unhex(value(form, "y")))) {
				return error(ERROR_NOT_FOUND, "No such release for this user");
			}
			Map<String, String> m = new LinkedHashMap<String, String>();
			m.put("bundle_id", r.id);
			m.put("comments", value(form, "comments"));
			state.feedback.add(m);
		} else if (name.equals("mpe_playlist_bundle.php")) {
			List<Object> list = new ArrayList<Object>();
			for (Catalog.Track t : state.playlist) {
				Map<String, Object> m = track(t, user, base);
				Map<String, Object> info = bundleInfo(t.release, user);
				m.put("image_url2", base + imagePath(t.release));
				m.put("bundle_id", t.release.id);
				for (String key : new String[] {"enc_bundle", "artistwebsite", "labelwebsite", "generalinfo",
					"contactname", "contactemail", "contactphone", "albuminfo"}) {
					m.put(key, info.get(key));
				}
				list.add(m);
			}
			data.put("tracks_list", list);
			Map<String, Object> bundle = new LinkedHashMap<String, Object>();
			bundle.put("enc_user", hex(user.name));
			data.put("bundle", bundle);
		} else if (name.equals("mpe_playlist_bundle_add.php") || name.equals("mpe_playlist_track_add.php")) {
			List<Catalog.Track> add;
			if (name.equals("mpe_playlist_track_add.php")) {
				Catalog.Track t = catalog.tracks.get(value(form, "track_id"));
				add = t == null ? null : Collections.singletonList(t);
			} else {
				Catalog.Release r = catalog.releases.get(value(form, "bundle_id"));
				add = r == null ? null : r.tracks;
			}
			if (add == null) {
				return error(ERROR_NOT_FOUND, "No such release or track");
			}
			for (Catalog.Track t : add) {
				if (!state.playlist.contains(t)) {
					state.playlist.add(t);
				}
			}
		} else if (name.equals("mpe_playlist_track_remove.php")) {
			Catalog.Track t = catalog.tracks.get(value(form, "track_id"));
			if (t != null && t.release.id.equals(value(form, "bundle_id"))) {
				state.playlist.remove(t);
			}
		} else if (name.equals("mpe_playlist_all_remove.php")) {
			state.playlist.clear();
		} else if (name.equals("mpe_playlist_resort.php")) {
			resort(state.playlist, value(form, "resort_list"));
		} else if (name.equals("mpe_recent_activity_add.php")) {
			Map<String, String> m = new LinkedHashMap<String, String>();
			for (String key : new String[] {"bundle_id", "artist", "title", "action", "source"}) {
				if (form.containsKey(key)) {
					m.put(key, form.get(key));
				}
			}
			state.recentActivity.add(m);
		} else {
			return null;
		}

		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("errorCode", Integer.valueOf(0));
		reply.put("errorMessage", "");
		reply.put("data", data);
		return reply;
	}

	/**
	 * One page of releases, newest first, of one label (toplabel_id absent or "0": all) and
	 * matching searchall in artist or title (any case).
	 */
	private List<Object> releasePage(Map<String, String> form, String base) {
		String labelId = value(form, "toplabel_id");
		String search = value(form, "searchall").trim().toLowerCase(Locale.ROOT);
		int page = 1;
		try {
			page = Math.max(1, Integer.parseInt(value(form, "page").trim()));
		} catch (NumberFormatException e) {
			// no page: the first one.
		}
		List<Catalog.Release> matches = new ArrayList<Catalog.Release>();
		for (Catalog.Release r : catalog.releases.values()) {
			if (labelId.length() > 0 && !labelId.equals("0") && !labelId.equals(r.label.id)) {
				continue;
			}
			if (search.length() > 0 && !r.artist.toLowerCase(Locale.ROOT).contains(search)
				&& !r.title.toLowerCase(Locale.ROOT).contains(search)) {
				continue;
			}
			matches.add(r);
		}
		Collections.sort(matches, new Comparator<Catalog.Release>() {
			public int compare(Catalog.Release a, Catalog.Release b) {
				return b.date.compareTo(a.date);
			}
		});
		List<Object> list = new ArrayList<Object>();
		for (int i = (page - 1) * PAGE_SIZE; i < matches.size() && i < page * PAGE_SIZE; i++) {
			list.add(release(matches.get(i), base));
		}
		return list;
	}

	/**
	 * Moves the playlist entries named in resort_list ("bundle:track:position,...") to their
	 * positions; entries it leaves out follow in their old order.
	 */
	private void resort(List<Catalog.Track> playlist, String resortList) {
		final Map<Catalog.Track, Integer> positions = new HashMap<Catalog.Track, Integer>();
		for (String item : resortList.split(",")) {
			String[] parts = item.trim().split(":");
			if (parts.length != 3) {
				continue;
			}
			Catalog.Track t = catalog.tracks.get(parts[1]);
			try {
				if (t != null && t.release.id.equals(parts[0]) && playlist.contains(t)) {
					positions.put(t, Integer.valueOf(Integer.parseInt(parts[2])));
				}
			} catch (NumberFormatException e) {
				// not a position: the entry keeps its place among the unnamed ones.
			}
		}
		Collections.sort(playlist, new Comparator<Catalog.Track>() {
			public int compare(Catalog.Track a, Catalog.Track b) {
				Integer pa = positions.get(a);
				Integer pb = positions.get(b);
				if (pa == null || pb == null) {
					return pa == null ? (pb == null ? 0 : 1) : -1;
				}
				return pa.compareTo(pb);
			}
		});
	}

	//
	// reply pieces.
	//

	private Map<String, Object> release(Catalog.Release r, String base) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("bundle_id", r.id);
		m.put("bundle_artist", r.artist);
		m.put("bundle_title", r.title);
		m.put("export_link", r.tracks.size() == 1 ? exportUrl(r.tracks.get(0), base)
			: base + "/mobile/download_bundle_" + r.id + ".php");
		m.put("bundle_image_url2", imagePath(r));
		m.put("track_count", Integer.valueOf(r.tracks.size()));
		m.put("labels", r.label.name);
		m.put("total_time", time(r.totalSeconds()));
		m.put("available_date", r.date);
		m.put("download_drm", r.downloadDrm);
		m.put("export_drm", r.exportDrm);
		m.put("preview_drm", r.previewDrm);
		return m;
	}

	private List<Object> trackList(List<Catalog.Track> tracks, Catalog.User user, String base) {
		List<Object> list = new ArrayList<Object>();
		for (Catalog.Track t : tracks) {
			list.add(track(t, user, base));
		}
		return list;
	}

	private Map<String, Object> track(Catalog.Track t, Catalog.User user, String base) {
		Catalog.Release r = t.release;
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("track_id", t.id);
		m.put("track_artist", r.artist);
		m.put("track_title", t.title);
		m.put("album", r.title);
		m.put("track_url", base + "/preview/preview.oggx?d=" + t.id + "&dd=" + hex(user.name));
		m.put("export_url", exportUrl(t, base));
		m.put("labels", r.label.name);
		m.put("track_desc", "Track " + t.number + " of " + r.tracks.size() + " from " + r.title);
		m.put("download_drm", r.downloadDrm);
		m.put("export_drm", r.exportDrm);
		m.put("preview_drm", r.previewDrm);
		m.put("burn_drm", r.burnDrm);
		m.put("total_time", time(t.tone.seconds));
		m.put("bundle_title", r.title);
		m.put("track_sn", String.valueOf(t.number));
		return m;
	}

	private Map<String, Object> bundleInfo(Catalog.Release r, Catalog.User user) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("bundle_image", imagePath(r));
		m.put("bundle_image2", imagePath(r));
		m.put("bundle_id", r.id);
		m.put("enc_user", hex(user.name));
		m.put("enc_bundle", hex(r.id));
		m.put("artistwebsite", "");
		m.put("labelwebsite", r.label.website);
		m.put("generalinfo", r.artist + " - " + r.title + ", released " + r.date + " on " + r.label.name);
		m.put("contactname", r.label.contactName);
		m.put("contactemail", r.label.contactEmail);
		m.put("contactphone", r.label.contactPhone);
		m.put("albuminfo", r.info);
		return m;
	}

	private static String imagePath(Catalog.Release r) {
		return "/images/" + r.id + ".png";
	}

	private static String exportUrl(Catalog.Track t, String base) {
		return base + "/download/" + t.id + ".mp3";
	}

	private static String time(int seconds) {
		return String.format("%02d:%02d", Integer.valueOf(seconds / 60), Integer.valueOf(seconds % 60));
	}

	private static Map<String, Object> error(int code, String message) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("errorCode", Integer.valueOf(code));
		reply.put("errorMessage", message);
		reply.put("data", new LinkedHashMap<String, Object>());
		return reply;
	}

	//
	// login and logout (XML).
	//

	private synchronized String login(String body) {
		Document doc = parseXml(body);
		Catalog.User user = doc == null ? null : catalog.users.get(text(doc, "username"));
		if (user == null || !user.password.equals(text(doc, "password"))) {
			return "<response><errorcode>1</errorcode><errordescription>"
				+ escapeXml("Invalid username or password.<br/>Forgot it? Write to support@accounts.example")
				+ "</errordescription><sessionid></sessionid><sessionpass></sessionpass></response>";
		}
		String id = randomHex(16);
		Session session = new Session();
		session.password = randomHex(8);
		session.user = user;
		sessions.put(id, session);
		return "<response><errorcode>0</errorcode><errordescription>" + escapeXml("Welcome, " + user.fullName)
			+ "</errordescription><sessionid>" + id + "</sessionid><sessionpass>" + session.password
			+ "</sessionpass></response>";
	}

	private synchronized String logout(String body) {
		Document doc = parseXml(body);
		Session session = doc == null ? null : sessions.get(text(doc, "sessionid"));
		if (session == null || !session.password.equals(text(doc, "sessionpass"))) {
			return "<response><errorcode>" + ERROR_SESSION + "</errorcode><errordescription>No such session"
				+ "</errordescription></response>";
		}
		sessions.remove(text(doc, "sessionid"));
		return "<response><errorcode>0</errorcode></response>";
	}

	private static Document parseXml(String body) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(body.getBytes(UTF8)));
		} catch (Exception e) {
			return null;
		}
	}

	private static String text(Document doc, String tag) {
		NodeList nodes = doc.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
			.replace("'", "&apos;");
	}

	//
	// images, streams, downloads.
	//

	/** A small PNG whose colour follows the requested name, so every release has its own. */
	private static byte[] placeholderImage(String path) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f)));
		g.fillRect(0, 0, 64, 64);
		g.setColor(Color.WHITE);
		g.fillOval(16, 16, 32, 32);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * d = track id, dd = the user token (enc_user), start_sec = the second to start at. Answers
	 * the POD container (com/norlazo/MPEStream) around the Ogg Vorbis tone cut at that second.
	 */
	private void stream(HttpExchange ex, Map<String, String> query) throws IOException {
		synchronized (this) {
			streamRequests.add(ex.getRequestURI().getRawQuery());
		}
		if (streamError != 0) {
			send(ex, streamError, "text/plain", "Stream unavailable".getBytes(UTF8), null);
			return;
		}
		Catalog.Track t = catalog.tracks.get(value(query, "d"));
		Catalog.User user = catalog.users.get(unhex(value(query, "dd")));
		if (t == null || user == null) {
			send(ex, 404, "text/plain", "No such stream".getBytes(UTF8), null);
			return;
		}
		int startSec = 0;
		try {
			startSec = Math.max(0, Math.min(t.tone.seconds, Integer.parseInt(value(query, "start_sec").trim())));
		} catch (NumberFormatException e) {
			// no start: the whole tone.
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PodStream.write(out, PodStream.cutOgg(t.tone.ogg, startSec), watermark(user.name, t.id), t.tone.seconds,
			startSec, t.number, t.release.tracks.size(), random.nextLong());
		send(ex, 200, "application/octet-stream", out.toByteArray(), null);
	}

	/** 150 hex characters from the SHA-1 of user and track, repeated. */
	public static String watermark(String user, String trackId) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest((user + ":" + trackId).getBytes(UTF8));
			StringBuilder sha = new StringBuilder();
			for (byte b : digest) {
				sha.append(String.format("%02x", Integer.valueOf(b & 0xff)));
			}
			StringBuilder wm = new StringBuilder();
			while (wm.length() < 150) {
				wm.append(sha);
			}
			return wm.substring(0, 150);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void download(HttpExchange ex, String trackId) throws IOException {
		Catalog.Track t = catalog.tracks.get(trackId);
		if (t == null || missingDownloads.contains(trackId)) {
			send(ex, 404, "text/plain", "No such track".getBytes(UTF8), null);
			return;
		}
		send(ex, 200, "audio/mpeg", t.tone.mp3,
			"attachment; filename=\"" + t.release.artist + " - " + t.title + ".mp3\"");
	}

	//
	// plumbing.
	//

	private synchronized UserState state(String user) {
		UserState s = states.get(user);
		if (s == null) {
			s = new UserState();
			states.put(user, s);
		}
		return s;
	}

	/** The base URL as the client reached the server, for the absolute URLs in replies. */
	private String baseUrl(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host == null ? getBaseUrl() : "http://" + host;
	}

	private static String readBody(HttpExchange ex) throws IOException {
		return new String(Catalog.readAll(ex.getRequestBody()), UTF8);
	}

	/**
	 * Splits a form body or query on '&' and the first '='. The app sends most values without
	 * URL-encoding them, so a value is percent-decoded only when it decodes cleanly as UTF-8, and
	 * kept as sent otherwise; a piece without '=' belongs to the value before it (a raw '&').
	 */
	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		if (body == null) {
			return form;
		}
		String lastKey = null;
		for (String piece : body.split("&")) {
			int eq = piece.indexOf('=');
			if (eq < 0) {
				if (lastKey != null) {
					form.put(lastKey, form.get(lastKey) + "&" + decode(piece));
				}
				continue;
			}
			lastKey = decode(piece.substring(0, eq));
			form.put(lastKey, decode(piece.substring(eq + 1)));
		}
		return form;
	}

	static String decode(String s) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%') {
				if (i + 2 >= s.length()) {
					return s;
				}
				int hi = Character.digit(s.charAt(i + 1), 16);
				int lo = Character.digit(s.charAt(i + 2), 16);
				if (hi < 0 || lo < 0) {
					return s;
				}
				bytes.write(hi * 16 + lo);
				i += 2;
			} else if (c == '+') {
				bytes.write(' ');
			} else {
				int end = i + Character.charCount(s.codePointAt(i));
				byte[] b = s.substring(i, end).getBytes(UTF8);
				bytes.write(b, 0, b.length);
				i = end - 1;
			}
		}
		try {
			return UTF8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
		} catch (CharacterCodingException e) {
			return s;
		}
	}

	private static String value(Map<String, String> form, String key) {
		String v = form.get(key);
		return v == null ? "" : v;
	}

	static String hex(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(UTF8)) {
			sb.append(String.format("%02x", Integer.valueOf(b & 0xff)));
		}
		return sb.toString();
	}

	static String unhex(String s) {
		if (s.length() % 2 != 0) {
			return "";
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return "";
			}
			b[i] = (byte) (hi * 16 + lo);
		}
		return new String(b, UTF8);
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", Integer.valueOf(x & 0xff)));
		}
		return sb.toString();
	}

	private static void sendXml(HttpExchange ex, String xml) throws IOException {
		send(ex, 200, "text/xml; charset=utf-8",
			("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(UTF8), null);
	}

	private static void sendJson(HttpExchange ex, Map<String, Object> reply) throws IOException {
		if (reply == null) {
			send(ex, 404, "text/plain", "Not found".getBytes(UTF8), null);
			return;
		}
		send(ex, 200, "application/json; charset=utf-8", new JSONObject(reply).toString().getBytes(UTF8), null);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body, String disposition)
		throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (disposition != null) {
			ex.getResponseHeaders().set("Content-Disposition", disposition);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
