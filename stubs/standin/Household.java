// Stand-in for the home-automation service's data: the household of stubs/household.json held in
// memory, the sessions and jobs, and the answer to every call of PROTOCOL.md section 2 with the
// state rules of its section 3. Own code; StandInServer does the HTTP part.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

final class Household {

	static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

	static final class Reply {
		final int status;
		final String type;
		final byte[] data;
		String cookie;

		Reply(int status, String type, byte[] data) {
			this.status = status;
			this.type = type;
			this.data = data;
		}
	}

	private static final class Session {
		JsonObject user;
		final String domain;

		Session(JsonObject user, String domain) {
			this.user = user;
			this.domain = domain;
		}
	}

	/** A Z-Wave or video job: the polls move step up to the result. */
	private static final class Job {
		int step;
		final String result;

		Job(String result) {
			this.result = result;
		}
	}

	private static final int[] ZWAVE_CODES = {0, 1, 2, 8};
	private static final String[] ZWAVE_TEXTS = {"Waiting for the controller", "Press the button of the device",
			"Device <b>detected</b>", "Configuring the device"};

	private final File dir;
	private final JsonObject data;
	private final Map<String, JsonObject> users = new HashMap<>(), panels = new HashMap<>(), periphs = new HashMap<>(),
			widgets = new HashMap<>(), wizards = new HashMap<>(), plans = new HashMap<>();
	/** Per device, newest first: {value_time, value, mvt}. */
	private final Map<String, List<String[]>> history = new HashMap<>();
	private final List<JsonObject> notifications = new ArrayList<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Job> zwave = new HashMap<>(), videos = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	/** Devices given a command that the box is still applying: the next cm_list reply shows it in process. */
	private final Set<String> inProcess = new HashSet<>();
	/** When the panels last changed (PROTOCOL: only with json_panel_list's content, so not on a reset). */
	private static String lastModif = date(now());

	Household(File dir) throws IOException {
		this.dir = dir;
		try (Reader in = new InputStreamReader(new FileInputStream(new File(dir, "household.json")), StandardCharsets.UTF_8)) {
			data = new JsonParser().parse(in).getAsJsonObject();
		}
		long now = now();
		index("users", "id", users);
		index("panels", "panel_id", panels);
		index("periphs", "controller_module_id", periphs);
		index("widgets", "user_widget_id", widgets);
		index("wizards", "controller_wizard_id", wizards);
		for (JsonObject p : periphs.values())
			p.addProperty("last_value_change", date(now - p.get("last_value_change").getAsLong() * MINUTE));
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("plans").entrySet())
			plans.put(e.getKey(), e.getValue().getAsJsonObject());
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("history").entrySet()) {
			List<String[]> lines = lines(e.getKey());
			for (JsonElement l : e.getValue().getAsJsonArray()) {
				JsonArray a = l.getAsJsonArray();
				lines.add(new String[] {date(now - a.get(0).getAsLong() * MINUTE), a.get(1).getAsString(), a.size() > 2 ? a.get(2).getAsString() : "0"});
			}
		}
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("history_gen").entrySet()) {
			JsonObject g = e.getValue().getAsJsonObject();
			JsonArray values = g.getAsJsonArray("values");
			for (int i = 0; i < g.get("count").getAsInt(); i++)
				lines(e.getKey()).add(new String[] {date(now - i * g.get("every").getAsLong() * MINUTE), values.get(i % values.size()).getAsString(), "0"});
		}
		for (JsonElement n : data.getAsJsonArray("notifications")) {
			JsonObject o = n.getAsJsonObject();
			o.addProperty("created_date", date(now - o.get("ago").getAsLong() * MINUTE));
			notifications.add(o);
		}
		// newest first, whatever the file's order
		Collections.sort(notifications, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(a.get("ago").getAsLong(), b.get("ago").getAsLong());
			}
		});
	}

	private void index(String section, String key, Map<String, JsonObject> map) {
		for (JsonElement e : data.getAsJsonArray(section))
			map.put(e.getAsJsonObject().get(key).getAsString(), e.getAsJsonObject());
	}

	/** The IP camera: {port, login, password} from the first camera whose params name a LAN_PORT. */
	String[] camera() {
		for (JsonObject p : periphs.values()) {
			String params = p.get("params").getAsString();
			if (p.get("module_id").getAsInt() == 7 && param(params, "LAN_PORT") != null) {
				String login = param(params, "ADMIN_LOGIN");
				return new String[] {param(params, "LAN_PORT"), login == null ? "root" : login, param(params, "FTP_PASS")};
			}
		}
		return null;
	}

	private static String param(String params, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)" + name + "='([^']*)'").matcher(params);
		return m.find() ? m.group(1) : null;
	}

	Reply answer(StandInServer.Call c, byte[] body, String cookie) throws IOException {
		Map<String, String> q = params(c.query);
		Session s = sessions.get(q.containsKey("PHPSESSID") ? q.get("PHPSESSID") : cookie);
		String id = q.get("controller_module_id");
		JsonObject p = id == null ? null : periphs.get(id);
		switch (c.path) {
		case "/log_post.php": {
			Map<String, String> form = params(c.body);
			JsonObject u = login(form.get("user_login"), form.get("of"));
			if (u == null)
				return json(obj("success", false, "errors", obj("reason", "Wrong login or password.")));
			String sid = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sid, new Session(u, c.host != null && c.host.startsWith("recmobile") ? "rec"
					: c.host != null && c.host.startsWith("devmobile") ? "dev" : "prd"));
			Reply r = json(obj("success", true, "session", sid));
			r.cookie = sid;
			return r;
		}
		case "/logout.php":
			sessions.values().remove(s);
			return json(obj("success", true));
		case "/switch_user.php": {
			JsonObject target = users.get(q.get("shared_user_id"));
			if (s == null || target == null || !s.user.getAsJsonArray("linked").contains(target.get("id")))
				return json(obj("success", false));
			s.user = target;
			return json(obj("success", true, "user_login", target.get("login")));
		}
		case "/lan.html": {
			String ip = c.host == null ? "" : c.host.replaceAll(":.*", "");
			int controller = 0;
			for (JsonElement e : data.getAsJsonArray("controllers"))
				if (e.getAsJsonArray().get(5).getAsString().equals(ip))
					controller = e.getAsJsonArray().get(0).getAsInt();
			return json(obj("controller_id", controller));
		}
		case "/json_last_values.php": {
			JsonArray status = arr(0, date(now()), s == null ? "disconnected" : "connected", 0, 0, 0);
			if (q.containsKey("check_update")) {
				status.add(s == null ? "prd" : s.domain);
				status.add(lastModif);
			}
			JsonArray rows = arr(status);
			if (s != null && q.containsKey("cm_list"))
				for (String d : q.get("cm_list").split(",")) {
					JsonObject o = periphs.get(d);
					if (o != null)
						rows.add(arr(o.get("controller_module_id"), o.get("last_value"), o.get("last_value_change"), 0, o.get("active_macro"),
								inProcess.remove(d) ? o.get("last_value") : "", 0));
				}
			return json(rows);
		}
		case "/json_panel_list.php":
			return json(s == null ? obj("is_connected", 0) : panelList(s.user));
		case "/json/notification_content_app.php":
			if ("read".equals(q.get("action")) && unread() > 0)
				newestUnread().addProperty("read", true);
			if ("readall".equals(q.get("action")))
				setUnread(0);
			if (unread() == 0)
				return json(obj("unread_notification", 0));
			JsonObject n = newestUnread();
			long ago = (now() - ms(n.get("created_date").getAsString())) / MINUTE;
			return json(obj("unread_notification", unread(),
					"notification_delay", ago < 60 ? ago + " min" : ago < 1440 ? ago / 60 + " h" : ago / 1440 + " d",
					"notification_content", n.get("body").getAsString().replaceAll("<[^>]*>", "")));
		case "/json/controller_wizard_detail.php": {
			JsonObject w = widgets.get(q.get("user_widget_id"));
			JsonObject z = w == null ? null : wizards.get(w.get("controller_wizard_id").getAsString());
			if (z == null)
				return json(obj("user_widget_id", 0));
			return json(obj("controller_wizard_id", z.get("controller_wizard_id"), "user_widget_id", w.get("user_widget_id"),
					"name", z.get("name"), "active", z.get("active"), "image", z.get("image"), "html", z.get("html")));
		}
		case "/json/set_wizard_status.php": {
			JsonObject w = widgets.get(q.get("user_widget_id"));
			wizards.get(w.get("controller_wizard_id").getAsString()).addProperty("active", Integer.parseInt(q.get("active")));
			return json(obj("success", true));
		}
		case "/json/dynamic_macro.php": {
			JsonArray m = macro(q.get("macro_id"));
			return json(obj("value", m == null ? 0 : m.get(3).getAsInt()));
		}
		case "/output_exec.php":
			if (p == null)
				return json(obj("success", 0));
			setValue(p, q.get("last_action"));
			p.addProperty("last_action", q.get("last_action"));
			inProcess.add(id);
			return json(obj("success", 1));
		case "/macro_exec.php": {
			JsonArray m = macro(q.get("macro_id"));
			if (p == null || m == null)
				return json(obj("success", 0));
			if (q.containsKey("dynamic_value"))
				m.set(3, new JsonPrimitive(Integer.parseInt(q.get("dynamic_value"))));
			p.addProperty("active_macro", q.get("macro_id"));
			lines(id).add(0, new String[] {date(now()), m.get(1).getAsString().replace("[x]", m.get(3).getAsString()), "0"});
			return json(obj("success", 1));
		}
		case "/direct_exec.php":
			if (p == null)
				return json(obj("controller_module_id", 0, "success", 0));
			setValue(p, q.get("last_action"));
			return json(obj("controller_module_id", p.get("controller_module_id"), "success", 1));
		case "/json/favorite_edit.php": {
			JsonArray rows = new JsonArray();
			for (JsonElement e : data.getAsJsonArray("periphs")) {
				JsonObject o = e.getAsJsonObject();
				rows.add(arr(o.get("controller_module_id"), o.get("custom_name"), o.get("default_image")));
			}
			return json(rows);
		}
		case "/json/favorite_save.php": {
			if (s == null)
				return json(obj("success", 0));
			JsonArray ids = new JsonArray();
			for (String d : q.get("cm_list").split(","))
				if (!d.isEmpty())
					ids.add(Long.parseLong(d));
			s.user.add("favorites", ids);
			lastModif = date(now());
			return json(obj("success", 1));
		}
		case "/json/select_map_mode.php": {
			JsonObject plan = plans.get(q.get("panel_id"));
			return json(plan != null ? plan : obj("panel_id", Integer.parseInt(q.get("panel_id")), "widget_list", new JsonArray()));
		}
		case "/json/save_map_mode.php":
			plans.put(q.get("panel_id"), plain(new JsonParser().parse(c.body)).getAsJsonObject());
			return json(obj("success", true));
		case "/json/img_upload.php": {
			// one part, the picture: its file name, then the bytes up to the closing boundary
			String b = new String(body, StandardCharsets.ISO_8859_1);
			int f = b.indexOf("filename=\"");
			if (f < 0)
				return json(obj("success", false, "duplicate", 0, "file", ""));
			String name = b.substring(f + 10, b.indexOf('"', f + 10)).replaceAll("[^a-zA-Z0-9/_.]", "-");
			int start = b.indexOf("\r\n\r\n", f) + 4;
			uploads.put("/img/mdm/user/" + virtualController() + "/bg/" + name, Arrays.copyOfRange(body, start, b.lastIndexOf("\r\n--")));
			return json(obj("success", true, "duplicate", 0, "file", ""));
		}
		case "/add_wireless.php":
			zwave.put(q.get("new_controller_id"), new Job("del".equals(q.get("wireless_mode")) ? "6" : "4"));
			return json(obj("success", true));
		case "/add_wireless_poll.php": {
			Job j = zwave.get(q.get("new_controller_id"));
			if (j == null)
				return json(new JsonArray());
			if (j.step < ZWAVE_CODES.length) {
				j.step++;
				return json(arr(arr(ZWAVE_CODES[j.step - 1], ZWAVE_TEXTS[j.step - 1])));
			}
			zwave.remove(q.get("new_controller_id"));
			return json(arr(arr(Integer.parseInt(j.result), j.result.equals("4") ? "Device added" : "Device removed")));
		}
		case "/new/radio_detect_cancel.php":
			zwave.clear();
			return json(obj("success", true));
		case "/periph_list_radio.php": {
			JsonArray rows = new JsonArray();
			for (JsonElement e : data.getAsJsonArray("radio")) {
				JsonObject o = e.getAsJsonObject();
				rows.add(arr(rows.size() + 1, "", "N/A", "", o.get("name"), date(now() - o.get("ago").getAsLong() * MINUTE), 0, 0, o.get("limit")));
			}
			return json(rows);
		}
		case "/json/get_geoloc_history.php": {
			JsonArray markers = new JsonArray();
			for (String[] l : lines(id))
				if (l[0].startsWith(q.get("date"))) {
					String[] ll = l[1].split(",");
					markers.add(obj("lat", Double.parseDouble(ll[0]), "lng", Double.parseDouble(ll[1]), "time", l[0]));
				}
			JsonArray oldestFirst = new JsonArray();
			for (int i = markers.size() - 1; i >= 0; i--)
				oldestFirst.add(markers.get(i));
			return json(obj("markers", oldestFirst));
		}
		case "/json/json_camera_live.php":
			return json(obj("IP", data.get("ip"), "WAN_IP", data.get("ip"), "LAN_IP", data.get("camera_lan_ip")));
		case "/new/camera_video_generate.php":
			videos.put(id, new Job("cam" + id + "_" + q.get("date") + ".mp4"));
			return json(obj("status_id", 0, "msg", "Video generation started"));
		case "/new/camera_video_poll.php": {
			Job j = videos.get(id);
			if (j == null)
				return json(obj("status_id", 0, "msg", ""));
			if (++j.step < 3)
				return json(obj("status_id", j.step, "msg", j.step == 1 ? "Collecting the pictures..." : "Encoding the <b>video</b>..."));
			return json(obj("status_id", 5, "msg", j.result));
		}
		case "/camera_video.php":
			return json(obj("video", "https://" + c.host + "/secure/video/clip.mp4"));
		case "/json/periph_histo.php": {
			String mvt = q.containsKey("filter_mvt") ? q.get("filter_mvt") : "0";
			List<String[]> kept = new ArrayList<>();
			for (String[] l : lines(id))
				if (before(l[0], q.get("start_date")) && (mvt.equals("0") || l[2].equals(mvt)))
					kept.add(l);
			int start = Integer.parseInt(q.get("start")), end = Math.min(kept.size(), start + Integer.parseInt(q.get("limit")));
			JsonArray out = new JsonArray();
			for (int i = start; i < end; i++)
				out.add(obj("value", valueName(p, kept.get(i)[1]), "value_time", kept.get(i)[0]));
			return json(obj("lines", out, "has_more_lines", end < kept.size() ? 1 : 0));
		}
		case "/json/notification_list.php": {
			String filter = q.containsKey("filter") ? q.get("filter") : "-1";
			List<JsonObject> kept = new ArrayList<>();
			for (JsonObject n2 : notifications)
				if (before(n2.get("created_date").getAsString(), q.get("start_date")) && (filter.equals("-1") || n2.get("category").getAsString().equals(filter)))
					kept.add(n2);
			int start = Integer.parseInt(q.get("start")), end = Math.min(kept.size(), start + Integer.parseInt(q.get("limit")));
			JsonArray out = new JsonArray();
			for (int i = start; i < end; i++)
				out.add(obj("message_type", kept.get(i).get("channels"), "body", kept.get(i).get("body"), "created_date", kept.get(i).get("created_date")));
			return json(obj("lines", out));
		}
		case "/chart/chart_data.php":
			return json(chart(p, q.get("start_date"), q.get("end_date")));
		case "/devices.php":
		case "/agenda.php":
		case "/programming.php":
		case "/rules.php":
		case "/custom_widget.php":
			return page(c, s);
		default:
			if (c.path.startsWith("/config/"))
				return page(c, s);
			if (uploads.containsKey(c.path))
				return new Reply(200, "image/jpeg", uploads.get(c.path));
			if (c.path.startsWith("/img/") || c.path.startsWith("/diff03/"))
				return new Reply(200, "image/png", image("png", 64, 64, c.path.hashCode()));
			if (c.path.startsWith("/secure/") && c.path.contains("/video/"))
				return new Reply(200, "video/mp4", Files.readAllBytes(new File(dir, "video.mp4").toPath()));
			if (c.path.startsWith("/secure/"))
				return new Reply(200, "image/jpeg", image("jpg", 320, 240, c.path.hashCode()));
			return new Reply(404, "text/plain", ("No " + c.path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The checked login: the user's own password, or the password of an account linked to it. */
	private JsonObject login(String login, String of) {
		for (JsonObject u : users.values())
			if (u.get("login").getAsString().equals(login)) {
				for (JsonObject other : users.values())
					if (other.get("md5").getAsString().equals(of) && (other == u || other.getAsJsonArray("linked").contains(u.get("id"))))
						return u;
			}
		return null;
	}

	private JsonObject panelList(JsonObject u) {
		JsonObject r = obj("is_connected", 1, "group_id", u.get("group_id"), "ip", data.get("ip"), "user_id", u.get("id").getAsString(),
				"s", data.get("s"), "m", data.get("m"), "icon_bg", data.get("icon_bg"), "tz_offset", data.get("tz_offset"),
				"lng", u.get("lng"), "theme", u.get("theme"), "rights", u.get("rights"), "appFavorite", u.get("favorites"),
				"rooms", data.get("rooms"), "utilisations", data.get("utilisations"), "controllers", data.get("controllers"));
		JsonArray linked = new JsonArray();
		for (JsonElement l : u.getAsJsonArray("linked"))
			linked.add(arr(l, users.get(l.getAsString()).get("login")));
		r.add("linked_user", linked);
		r.add("widgets", data.get("widgets"));
		JsonArray list = new JsonArray();
		for (JsonElement l : u.getAsJsonArray("panels"))
			list.add(panels.get(l.getAsString()));
		r.add("panels", list);
		r.add("periphs", data.get("periphs"));
		return r;
	}

	private JsonObject chart(JsonObject p, String startDate, String endDate) {
		long end = now(), start = end - DAY;
		if (startDate != null) {
			start = ms(startDate + " 00:00:00");
			end = ms(endDate + " 00:00:00") + DAY - 1000;
		}
		JsonArray points = new JsonArray();
		double min = 0, max = 0;
		List<String[]> lines = lines(p.get("controller_module_id").getAsString());
		for (int i = lines.size() - 1; i >= 0; i--) {
			long t = ms(lines.get(i)[0]);
			double y;
			try {
				y = Double.parseDouble(lines.get(i)[1]);
			} catch (NumberFormatException e) {
				continue;
			}
			if (t < start || t > end)
				continue;
			min = points.size() == 0 ? y : Math.min(min, y);
			max = points.size() == 0 ? y : Math.max(max, y);
			points.add(arr(t, y));
		}
		// nights from 20:00 to 07:00
		JsonArray nights = new JsonArray();
		Calendar day = Calendar.getInstance();
		day.setTime(new Date(start - DAY));
		day.set(Calendar.HOUR_OF_DAY, 20);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		for (; day.getTimeInMillis() < end; day.add(Calendar.DATE, 1)) {
			long from = Math.max(start, day.getTimeInMillis()), to = Math.min(end, day.getTimeInMillis() + 11 * HOUR);
			if (from < to)
				nights.add(obj("from", from, "to", to));
		}
		return obj("series", arr(obj("name", p.get("custom_name"), "value_unit", p.get("value_unit"), "data", points)),
				"min_value", min, "max_value", max, "nights", nights, "start_date", start, "end_date", end);
	}

	private Reply page(StandInServer.Call c, Session s) {
		String html = "<html><body><h1>" + c.path + "</h1><p>" + (s == null ? "Not signed in" : "Signed in as " + s.user.get("login").getAsString())
				+ "</p></body></html>";
		return new Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** A value the device took: its last value and a new newest history line. */
	void setValue(JsonObject p, String value) {
		String now = date(now());
		p.addProperty("last_value", value);
		p.addProperty("last_value_change", now);
		lines(p.get("controller_module_id").getAsString()).add(0, new String[] {now, value, "0"});
	}

	void setValue(long controllerModuleId, String value) {
		setValue(periphs.get(String.valueOf(controllerModuleId)), value);
	}

	/** The n newest notifications become unread, the others read. */
	void setUnread(int n) {
		for (int i = 0; i < notifications.size(); i++)
			notifications.get(i).addProperty("read", i >= n);
	}

	private int unread() {
		int n = 0;
		for (JsonObject o : notifications)
			if (!o.get("read").getAsBoolean())
				n++;
		return n;
	}

	private JsonObject newestUnread() {
		for (JsonObject o : notifications)
			if (!o.get("read").getAsBoolean())
				return o;
		return null;
	}

	private List<String[]> lines(String id) {
		if (!history.containsKey(id))
			history.put(id, new ArrayList<String[]>());
		return history.get(id);
	}

	private JsonArray macro(String macroId) {
		for (JsonObject p : periphs.values())
			for (JsonElement m : p.getAsJsonArray("macro_list"))
				if (m.getAsJsonArray().get(0).getAsString().equals(macroId))
					return m.getAsJsonArray();
		return null;
	}

	/** List devices show the name of the value. */
	private static String valueName(JsonObject p, String value) {
		for (JsonElement v : p.getAsJsonArray("value_list"))
			if (v.getAsJsonArray().get(0).getAsString().equals(value))
				return v.getAsJsonArray().get(1).getAsString();
		return value;
	}

	private String virtualController() {
		for (JsonElement e : data.getAsJsonArray("controllers"))
			if (e.getAsJsonArray().get(4).getAsInt() == 2)
				return e.getAsJsonArray().get(0).getAsString();
		return "0";
	}

	/** A date at or before a yyyy-MM-dd HH:mm limit (the whole minute counts); no limit keeps all. */
	private static boolean before(String date, String limit) {
		return limit == null || date.substring(0, 16).compareTo(limit) <= 0;
	}

	/** A saved plan as select_map_mode gives it back: nulls as "", booleans as 0/1. */
	private static JsonElement plain(JsonElement e) {
		if (e.isJsonNull())
			return new JsonPrimitive("");
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean())
			return new JsonPrimitive(e.getAsBoolean() ? 1 : 0);
		if (e.isJsonObject())
			for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet())
				x.setValue(plain(x.getValue()));
		if (e.isJsonArray())
			for (int i = 0; i < e.getAsJsonArray().size(); i++)
				e.getAsJsonArray().set(i, plain(e.getAsJsonArray().get(i)));
		return e;
	}

	// The wall clock through Date: under Robolectric a direct System.currentTimeMillis() in this
	// (instrumented) class would read the test's fake clock.
	static long now() {
		return new Date().getTime();
	}

	static String date(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	private static long ms(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(date);
		}
	}

	/** A picture of one colour with a lighter square in the middle. */
	static byte[] image(String format, int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, x > w / 4 && x < w * 3 / 4 && y > h / 4 && y < h * 3 / 4 ? rgb | 0x808080 : rgb & 0x7f7f7f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	static Map<String, String> params(String raw) throws UnsupportedEncodingException {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw != null)
			for (String kv : raw.split("&"))
				if (!kv.isEmpty()) {
					int eq = kv.indexOf('=');
					map.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
				}
		return map;
	}

	private static Reply json(JsonElement e) {
		return new Reply(200, "application/json; charset=UTF-8", e.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JsonObject obj(Object... keysAndValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			o.add((String) keysAndValues[i], el(keysAndValues[i + 1]));
		return o;
	}

	private static JsonArray arr(Object... values) {
		JsonArray a = new JsonArray();
		for (Object v : values)
			a.add(el(v));
		return a;
	}

	private static JsonElement el(Object o) {
		if (o instanceof JsonElement)
			return (JsonElement) o;
		if (o instanceof Number)
			return new JsonPrimitive((Number) o);
		if (o instanceof Boolean)
			return new JsonPrimitive((Boolean) o);
		return new JsonPrimitive(String.valueOf(o));
	}
}
