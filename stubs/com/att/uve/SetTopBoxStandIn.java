// A stand-in for a set-top box, for tests and the example app. It announces itself with SSDP NOTIFY
// datagrams and answers the library's box commands (GET /<name>?<args>, XML replies) on 127.0.0.1
// from the state it keeps. Alone: java com.att.uve.SetTopBoxStandIn <httpPort> <ssdpHost> <ssdpPort> [friendlyName deviceId]
package com.att.uve;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Plays a set-top box from a fixed four-channel table and its own in-memory state, not from a real
 * guide or tuner: it sends SSDP NOTIFY datagrams and answers GET commands with XML built from that
 * state. It also keeps the keys, events and opened URLs it receives so that tests can read them
 * back.
 */
public final class SetTopBoxStandIn {
	private static final String IP = "127.0.0.1";
	/**
	 * Every program's title and start time comes from the clock: time is cut into fixed half-hour
	 * slots, and each channel cycles through its GUIDE titles slot by slot, with no real listings
	 * behind them.
	 */
	private static final int SLOT = 1800;	// every program lasts half an hour, starting on the half hour
	private static final int PAGE = 4;		// recordings per page when no count is asked for
	// The guide: number, ref, call letters, name, hd, then the titles that follow one another.
	private static final String[][] GUIDE = {
		{"2", "1002", "KTWO", "Two Television", "0", "Morning Report", "Kitchen Hour", "Garden Time"},
		{"5", "1005", "KFIV", "Five Network", "0", "Quiz Night", "Old Movies", "Late Talk", "Cartoons"},
		{"7", "1007", "WSVN", "Seven News", "0", "Headlines", "Weather Desk"},
		{"105", "1105", "SPHD", "Sports HD", "1", "Match Day", "Highlights", "Sports Desk"},
	};

	/** A recording on the box; url is what a tune of type url plays it by. */
	private static final class Recording {
		final String url;
		final int channel;
		final long start;
		final String title;
		final String status;

		Recording(String url, int channel, long start, String title, String status) {
			this.url = url;
			this.channel = channel;
			this.start = start;
			this.title = title;
			this.status = status;
		}
	}

	private final String friendlyName;
	private final String deviceId;
	private HttpServer server;
	private ExecutorService workers;
	private ScheduledExecutorService announcer;
	private DatagramSocket ssdpSocket;
	private Codec codec;
	private boolean echo = false;

	private int channel = 0;			// index into GUIDE
	private String tunedUrl = null;		// null while live TV plays
	private long tunedAt = now();
	private int seekPosition = -1;		// -1: the position follows the clock
	private boolean awake = true;
	private String subtitles = "off";
	private String listenAddress;
	private String listenEvent;
	private final List<String> remoteKeys = new ArrayList<String>();
	private final List<String> events = new ArrayList<String>();
	private final List<String> openedUrls = new ArrayList<String>();
	private final List<Recording> recordings = new ArrayList<Recording>();
	private List<String> runningApps = Arrays.asList("LiveTV");
	private volatile int pageStatus = 0;
	private volatile String pageBody;

	public SetTopBoxStandIn(String friendlyName, String deviceId) {
		this.friendlyName = friendlyName;
		this.deviceId = deviceId;
		// One recording a day for the past six days, of what the guide had on at this time then.
		final long slot = now() / SLOT;
		for (int i = 0; i < 6; i++) {
			final long when = slot - 48 * (i + 1);
			recordings.add(new Recording("dvr://" + (i + 1), i % GUIDE.length, when * SLOT, title(i % GUIDE.length, when), (i % 2 == 0) ? "unwatched" : "watched"));
		}
	}

	/** Starts the HTTP server on 127.0.0.1 (0 = any free port) and returns its port. */
	public int start(int httpPort) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(IP), httpPort), 0);
		workers = Executors.newCachedThreadPool(daemon("SetTopBoxStandIn-http"));
		server.setExecutor(workers);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	/** Sends a NOTIFY to host:port at once and every 3 seconds after. */
	public void announceTo(String host, int port) throws IOException {
		final String text = "NOTIFY * HTTP/1.1\r\nHOST:" + host + ":" + port + "\r\nNT:urn:microsoft:mediaroom:client:1\r\nNTS:ssdp:alive\r\n"
				+ "USN:" + deviceId + ":" + server.getAddress().getPort() + "\r\nLOCATION:" + IP + "\r\nX-FRIENDLY-NAME:" + friendlyName.replace(" ", "%20") + "\r\n";
		final byte[] data = text.getBytes(StandardCharsets.UTF_8);
		if (data.length > 256) {
			throw new IllegalArgumentException("NOTIFY longer than 256 bytes: " + data.length);
		}
		final DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(host), port);
		ssdpSocket = new DatagramSocket();
		announcer = Executors.newSingleThreadScheduledExecutor(daemon("SetTopBoxStandIn-ssdp"));
		announcer.scheduleAtFixedRate(() -> {
			try {
				ssdpSocket.send(packet);
			} catch (IOException e) {
				System.err.println("SetTopBoxStandIn: NOTIFY failed: " + e);
			}
		}, 0, 3, TimeUnit.SECONDS);
	}

	public void stop() {
		if (announcer != null) {
			announcer.shutdownNow();
			ssdpSocket.close();
		}
		if (server != null) {
			server.stop(0);
			workers.shutdownNow();
		}
	}

	/** The pairing values the library's companion token is built from; the token's IP is 127.0.0.1. */
	public synchronized void setPairing(String uuid, String accountKeyHex, SetTopBox.KeyVariant variant) {
		codec = new Codec(uuid, accountKeyHex, IP, variant);
	}

	public synchronized int getChannel() { return Integer.parseInt(GUIDE[channel][0]); }
	/** What a tune of type url plays (a recording's dvr:// URL or any other URL), or null for live TV. */
	public synchronized String getTunedUrl() { return tunedUrl; }
	public synchronized List<String> getRemoteKeys() { return new ArrayList<String>(remoteKeys); }
	public synchronized boolean isAwake() { return awake; }
	public synchronized List<String> getEvents() { return new ArrayList<String>(events); }
	/** The subtitles option last set, without brackets ("off" at first). */
	public synchronized String getSubtitles() { return subtitles; }
	public synchronized String getListenAddress() { return listenAddress; }
	public synchronized String getListenEvent() { return listenEvent; }
	public synchronized List<String> getOpenedUrls() { return new ArrayList<String>(openedUrls); }
	/** Status of the page last opened: 0 until it came (and for pages it does not fetch), -1 if it could not be fetched. */
	public int getPageStatus() { return pageStatus; }
	public String getPageBody() { return pageBody; }
	/** Seconds into what plays; a tune sets it back to following the clock. */
	public synchronized void setSeekPosition(int seconds) { seekPosition = seconds; }
	public synchronized void setRunningApps(String... names) { runningApps = Arrays.asList(names); }

	private void handle(HttpExchange exchange) throws IOException {
		final String name = exchange.getRequestURI().getPath().substring(1);
		final String query = exchange.getRequestURI().getRawQuery();
		final String token = exchange.getRequestHeaders().getFirst("X-Companion-Id");
		int code = 200;
		String body = null;
		if (token != null && !tokenMatches(token)) {
			code = 403;
		} else {
			try {
				body = answer(name, parseQuery(query));
				if (body == null) {
					code = 404;
				}
			} catch (IllegalArgumentException e) {
				code = 400;
			}
		}
		if (echo) {
			System.out.println(exchange.getRequestMethod() + " /" + name + (query == null ? "" : "?" + query) + (token == null ? "" : " [X-Companion-Id " + token + "]") + " -> " + code + (body == null ? "" : " " + body));
		}
		if (body == null) {
			exchange.sendResponseHeaders(code, -1);
		} else {
			final byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + body + "</response>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(code, bytes.length);
			final OutputStream out = exchange.getResponseBody();
			out.write(bytes);
		}
		exchange.close();
		if (code == 200 && name.equals("open")) {
			fetch(parseQuery(query).get("url"));
		}
	}

	private synchronized boolean tokenMatches(String token) {
		if (codec == null || token.length() < 16) {
			return false;
		}
		try {
			final int seconds = (int) Long.parseLong(token.substring(0, 8), 16);
			final int millis = (int) Long.parseLong(token.substring(8, 16), 16);
			return codec.generateId(seconds, millis).equals(token);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static Map<String, String> parseQuery(String query) {
		final Map<String, String> args = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				final int eq = pair.indexOf('=');
				if (eq > 0) {
					args.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return args;
	}

	/** The reply inside <response>, or null for a command the box does not know. */
	private synchronized String answer(String name, Map<String, String> args) {
		final StringBuilder sb = new StringBuilder();
		final long slot = now() / SLOT;
		switch (name) {
		case "tune":
			tune(args.get("s"), args.get("type"));
			break;
		case "channels": {
			// index -1 is the channel on now; programs counts from the one on now
			final int index = Integer.parseInt(arg(args, "index", "-1"));
			final int count = Integer.parseInt(arg(args, "count", "1"));
			final int programs = Integer.parseInt(arg(args, "programs", "1"));
			for (int i = 0; i < count && i < GUIDE.length; i++) {
				final int c = ((index < 0 ? channel : index) + i) % GUIDE.length;
				channel(sb, c);
				programs(sb, c, slot, programs);
			}
			break;
		}
		case "surf": {
			final int c = find(arg(args, "channel", null), 0);
			channel(sb, c);
			programs(sb, c, slot - 1, 3);
			break;
		}
		case "info": {
			sb.append("<programs>");
			final Recording playing = recording(tunedUrl);
			if (tunedUrl == null) {
				program(sb, channel, slot);
			} else if (playing != null) {
				recording(sb, "program", playing);
			} else {
				sb.append("<program");
				attr(sb, "assetType", "VOD");
				attr(sb, "title", tunedUrl);
				attr(sb, "time", time(tunedAt));
				attr(sb, "tune", "s=" + URLEncoder.encode(tunedUrl, StandardCharsets.UTF_8) + "&type=url");
				sb.append("/>");
			}
			sb.append("</programs>");
			break;
		}
		case "state":
			if (!"seekPosition".equals(args.get("path"))) {
				throw new IllegalArgumentException();
			}
			sb.append("<data><item name=\"seekPosition\"");
			attr(sb, "value", seekValue(slot));
			sb.append("/></data>");
			break;
		case "recordings": {
			final int index = Integer.parseInt(arg(args, "index", "0"));
			final int count = Integer.parseInt(arg(args, "count", String.valueOf(PAGE)));
			final int end = Math.min(recordings.size(), index + count);
			sb.append("<recordings><totalResults>").append(recordings.size()).append("</totalResults><startIndex>").append(index)
				.append("</startIndex><itemsPerPage>").append(Math.max(0, end - index)).append("</itemsPerPage>");
			for (int i = index; i < end; i++) {
				recording(sb, "recording", recordings.get(i));
			}
			sb.append("</recordings>");
			break;
		}
		case "Apps":
			sb.append("<applications>");
			for (String app : runningApps) {
				sb.append("<application");
				attr(sb, "name", app);
				sb.append("/>");
			}
			sb.append("</applications>");
			break;
		case "activity": {
			boolean recordingNow = false;
			for (Recording r : recordings) {
				recordingNow |= r.start + SLOT > now();
			}
			sb.append("<data><item name=\"awake\" value=\"").append(awake ? 1 : 0).append("\"/><item name=\"streaming\" value=\"")
				.append(tunedUrl != null && recording(tunedUrl) == null ? 1 : 0).append("\"/><item name=\"recording\" value=\"").append(recordingNow ? 1 : 0).append("\"/></data>");
			break;
		}
		case "remotekey":
			remoteKey(arg(args, "key", null), slot);
			break;
		case "event":
			events.add(arg(args, "event", null));
			break;
		case "subtitles":
			subtitles = arg(args, "option", null).replace("[", "").replace("]", "");
			break;
		case "listen":
			listenAddress = arg(args, "ip", null);
			listenEvent = arg(args, "event", null);
			break;
		case "open":
			openedUrls.add(arg(args, "url", null));
			pageStatus = 0;
			pageBody = null;
			break;
		default:
			return null;
		}
		return sb.toString();
	}

	private static String arg(Map<String, String> args, String key, String otherwise) {
		final String value = args.get(key);
		if (value == null && otherwise == null) {
			throw new IllegalArgumentException(key);
		}
		return value == null ? otherwise : value;
	}

	private void tune(String s, String type) {
		if (s == null) {
			throw new IllegalArgumentException("s");
		}
		if ("channelNumber".equals(type) || "displayChannel".equals(type)) {
			channel = find(s, 0);
			tunedUrl = null;
		} else if ("callLetters".equals(type)) {
			channel = find(s, 2);
			tunedUrl = null;
		} else if ("url".equals(type)) {
			tunedUrl = s;
		} else {
			throw new IllegalArgumentException("type");
		}
		tunedAt = now();
		seekPosition = -1;
	}

	private void remoteKey(String key, long slot) {
		remoteKeys.add(key);
		if (key.equals("channelup") || key.equals("channeldown")) {
			channel = (channel + (key.equals("channelup") ? 1 : GUIDE.length - 1)) % GUIDE.length;
			tunedUrl = null;
			tunedAt = now();
			seekPosition = -1;
		} else if (key.startsWith("power")) {
			awake = key.equals("poweron") || (key.equals("power") && !awake);
		} else if (key.equals("record") && tunedUrl == null) {
			recordings.add(new Recording("dvr://" + (recordings.size() + 1), channel, slot * SLOT, title(channel, slot), "unwatched"));
		}
	}

	/** Index in GUIDE of the channel whose column col (0 number, 2 call letters) is s. */
	private static int find(String s, int col) {
		for (int i = 0; i < GUIDE.length; i++) {
			if (GUIDE[i][col].equalsIgnoreCase(s)) {
				return i;
			}
		}
		throw new IllegalArgumentException("no channel " + s);
	}

	private Recording recording(String url) {
		for (Recording r : recordings) {
			if (r.url.equals(url)) {
				return r;
			}
		}
		return null;
	}

	private String seekValue(long slot) {
		final long start = tunedUrl == null ? slot * SLOT : tunedAt;
		final long position = seekPosition >= 0 ? seekPosition : now() - start;
		if (tunedUrl == null) {
			// live TV: the wall-clock time of the position, on the 12-hour clock uveSeekTimeCommand compares
			return new SimpleDateFormat("hh:mm:ss").format(new Date((start + position) * 1000));
		}
		return String.format("%02d:%02d:%02d", position / 3600, position / 60 % 60, position % 60);
	}

	private static String title(int c, long slot) {
		return GUIDE[c][5 + (int) (slot % (GUIDE[c].length - 5))];
	}

	private static void channel(StringBuilder sb, int c) {
		sb.append("<channel");
		attr(sb, "ch", GUIDE[c][0]);
		attr(sb, "ref", GUIDE[c][1]);
		attr(sb, "shortName", GUIDE[c][2]);
		attr(sb, "longName", GUIDE[c][3]);
		sb.append("/>");
	}

	private static void programs(StringBuilder sb, int c, long firstSlot, int count) {
		if (count > 0) {
			sb.append("<programs>");
			for (int i = 0; i < count; i++) {
				program(sb, c, firstSlot + i);
			}
			sb.append("</programs>");
		}
	}

	private static void program(StringBuilder sb, int c, long slot) {
		final String title = title(c, slot);
		sb.append("<program");
		attr(sb, "assetType", "live");
		attr(sb, "ch", GUIDE[c][0]);
		attr(sb, "ref", String.valueOf(slot));
		attr(sb, "title", title);
		attr(sb, "desc", title + " on " + GUIDE[c][3]);
		attr(sb, "time", time(slot * SLOT));
		attr(sb, "dur", duration(SLOT));
		attr(sb, "tune", "s=" + GUIDE[c][0] + "&type=channelNumber");
		attr(sb, "episode", String.valueOf(slot % 40 + 1));
		attr(sb, "ratings", "TV-G");
		attr(sb, "hd", GUIDE[c][4]);
		sb.append("/>");
	}

	private static void recording(StringBuilder sb, String tag, Recording r) {
		sb.append('<').append(tag);
		attr(sb, "assetType", "DVR");
		attr(sb, "ch", GUIDE[r.channel][0]);
		attr(sb, "title", r.title);
		attr(sb, "desc", r.title + " on " + GUIDE[r.channel][3]);
		attr(sb, "time", time(r.start));
		attr(sb, "dur", duration(SLOT));
		attr(sb, "tune", "s=" + URLEncoder.encode(r.url, StandardCharsets.UTF_8) + "&type=url");
		attr(sb, "status", r.status);
		attr(sb, "type", "single");
		attr(sb, "ratings", "TV-G");
		sb.append("/>");
	}

	private static void attr(StringBuilder sb, String name, String value) {
		sb.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")).append('"');
	}

	private static String time(long seconds) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(seconds * 1000));
	}

	private static String duration(int seconds) {
		return "P0DT" + seconds / 3600 + "H" + seconds / 60 % 60 + "M" + seconds % 60 + "S";
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Fetches an opened page as a box does; only pages on this machine are fetched. */
	private void fetch(String url) {
		if (!url.startsWith("http://")) {
			return;
		}
		try {
			final URL page = new URL(url);
			if (!page.getHost().startsWith("127.") && !page.getHost().equals("localhost")) {
				return;
			}
			final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			connection.setRequestProperty("UA-WindowPixels", "1280x720");
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			final int status = connection.getResponseCode();
			final InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			pageBody = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			pageStatus = status;
		} catch (IOException e) {
			pageBody = e.toString();
			pageStatus = -1;
		}
		if (echo) {
			System.out.println("fetched " + url + " -> " + pageStatus + " " + pageBody);
		}
	}

	private static ThreadFactory daemon(String name) {
		return r -> {
			final Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		};
	}

	public static void main(String[] args) throws Exception {
		final SetTopBoxStandIn box = args.length >= 5 ? new SetTopBoxStandIn(args[3], args[4]) : new SetTopBoxStandIn("Living Room", "STANDIN-0001");
		box.echo = true;
		final int port = box.start(Integer.parseInt(args[0]));
		box.announceTo(args[1], Integer.parseInt(args[2]));
		System.out.println("SetTopBoxStandIn " + box.friendlyName + " (" + box.deviceId + "): commands on http://" + IP + ":" + port
				+ "/, NOTIFY to " + args[1] + ":" + args[2] + " every 3 s");
		Thread.currentThread().join();
	}
}
