/*
 * Stand-in for the app's backend (http://api.example/api.php/1.0/...) and its photo hosts, which
 * can't be had. A small HTTP server on the JDK's com.sun.net.httpserver, with all its state in
 * memory: it answers every call the app makes, from that state, and serves the uploaded photos
 * (and one placeholder picture) under every host. Genres and languages are its seed data.
 *
 * Run alone:  java -Djdk.net.hosts.file=stubs/hosts stubs/server/replacement/FastoriesServer.java [port]
 * In tests:   FastoriesServer.start(80) ... server.stop()
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class FastoriesServer {

	public static final String NO_PHOTO = "/images/no_photo.png";
	/** Reactions are the pictures 1..BADGE_TYPES of the app's smileys. */
	public static final int BADGE_TYPES = 4;

	public static class User {
		public int id;
		public String username, passwordHash, name, email = "", photo = NO_PHOTO, city = "", homepage = "", bio = "", culture = "en", facebookId;
		public boolean approveToFollow;
	}

	public static class Story {
		public int id, authorId;
		public String title, text, language, createdAt, updatedAt;
		public List<Integer> categories = new ArrayList<>();
		public Set<Integer> flaggedBy = new LinkedHashSet<>();
		public Set<Integer> favoritedBy = new LinkedHashSet<>();
		public Map<Integer, Integer> badges = new LinkedHashMap<>();
	}

	public static class Comment {
		public int id, storyId, authorId;
		public String description, createdAt;
	}

	public static class Follow {
		public int follower, followed;
		public boolean approved;
	}

	public static class Message {
		public int id, from, to;
		public String text, createdAt;
		public boolean read;
	}

	public static class Notification {
		public int id, recipient, verb, authorId, storyId, commentId, userId;
		public String message = "", createdAt;
		public boolean read;
	}

	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<String, Integer> tokens = new HashMap<>();
	public final Map<Integer, Story> stories = new LinkedHashMap<>();
	public final Map<Integer, Comment> comments = new LinkedHashMap<>();
	public final List<Follow> follows = new ArrayList<>();
	public final Set<List<Integer>> blocks = new HashSet<>();
	public final Map<Integer, Message> messages = new LinkedHashMap<>();
	public final Map<Integer, Notification> notifications = new LinkedHashMap<>();
	public final Set<List<Object>> devices = new LinkedHashSet<>();
	public final Map<Integer, String> genres = new LinkedHashMap<>();
	public final Map<String, String> featuredLanguages = new LinkedHashMap<>(), otherLanguages = new LinkedHashMap<>();
	public final Map<String, byte[]> photos = new HashMap<>();

	/** Each kind of record is numbered on its own, from 1, as a database table would. */
	private int nextUserId = 1, nextStoryId = 1, nextCommentId = 1, nextMessageId = 1, nextNotificationId = 1, nextPhotoId = 1;
	private long lastTime;
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;

	public FastoriesServer() {
		String[] g = { "Drama", "Comedy", "Romance", "Horror", "Fantasy" };
		for (int i = 0; i < g.length; i++)
			genres.put(i + 1, g[i]);
		featuredLanguages.put("en", "English");
		featuredLanguages.put("pt", "Português");
		otherLanguages.put("es", "Español");
		otherLanguages.put("fr", "Français");
		try {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Graphics2D gr = img.createGraphics();
			gr.setColor(new Color(0x9E9E9E));
			gr.fillRect(0, 0, 64, 64);
			gr.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			photos.put(NO_PHOTO, out.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static FastoriesServer start(int port) throws IOException {
		FastoriesServer server = new FastoriesServer();
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port);
		System.out.println("Replacement server listening on 127.0.0.1:" + port);
	}

	// ---------------------------------------------------------------- HTTP

	private static class Reply extends Exception {
		final int code;
		final Map<String, Object> errors;

		Reply(int code) {
			this(code, null);
		}

		Reply(int code, Map<String, Object> errors) {
			super(null, null, false, false);
			this.code = code;
			this.errors = errors;
		}
	}

	private Map<String, String> params;
	private Map<String, Object> header;

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (!path.startsWith("/api.php/1.0/")) {
				byte[] photo = photos.get(path);
				send(ex, photo == null ? 404 : 200, path.endsWith(".png") ? "image/png" : "image/jpeg", photo == null ? new byte[0] : photo);
				return;
			}
			params = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery());
			parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			header = new LinkedHashMap<>();
			header.put("status", "ok");
			Object results;
			Map<String, Object> rsp = new LinkedHashMap<>();
			try {
				results = route(path.substring("/api.php/1.0/".length()).split("/"));
			} catch (Reply r) {
				header.put("status", "error");
				header.put("code", r.code);
				results = null;
				if (r.errors != null)
					rsp.put("errors", r.errors);
			}
			rsp.put("header", header);
			if (results != null)
				rsp.put("results", results);
			send(ex, 200, "application/json; charset=utf-8", json(Map.of("response", rsp)).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private void parseForm(String form) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private String param(String name) {
		return params.getOrDefault(name, "");
	}

	private int intParam(String name, int byDefault) {
		String value = param(name);
		return value.isEmpty() ? byDefault : Integer.parseInt(value);
	}

	/** The user whose token came with the call, or 0. */
	private int viewer() {
		Integer id = tokens.get(param("token"));
		return id == null ? 0 : id;
	}

	private int needViewer() throws Reply {
		int v = viewer();
		if (v == 0)
			throw new Reply(401);
		return v;
	}

	private User user(String id) throws Reply {
		User u = users.get(Integer.parseInt(id));
		if (u == null)
			throw new Reply(404);
		return u;
	}

	private Story story(String id) throws Reply {
		Story s = stories.get(Integer.parseInt(id));
		if (s == null)
			throw new Reply(404);
		return s;
	}

	// ---------------------------------------------------------------- routes

	private Object route(String[] p) throws Reply {
		String a = p[0], b = p.length > 1 ? p[1] : "", c = p.length > 2 ? p[2] : "";
		switch (a) {
		case "user":
			switch (b) {
			case "register":
				return c.equals("facebook") ? facebook() : register();
			case "login":
				return login();
			case "logout":
				if (tokens.remove(param("token")) == null)
					throw new Reply(401);
				return null;
			case "profile":
				return profile();
			case "account":
				return account();
			case "privacy":
				return privacy();
			}
			User u = user(b);
			switch (c) {
			case "":
				return List.of(userDetails(u));
			case "profile":
				return Map.of("user", profilePage(u, needViewer()));
			case "block":
			case "unblock":
				return block(u, c.equals("block"));
			case "feed":
				return feed(u);
			case "stories":
				return userStories(u);
			case "follow":
				return follow(u);
			case "followers":
				return followers(u);
			case "following":
				return following(u);
			case "unread_messages_nb":
				header.put("unread", messages.values().stream().filter(m -> m.to == u.id && !m.read).count());
				return null;
			case "notifications":
				return notificationsOf(u);
			}
			break;
		case "story":
			switch (b) {
			case "list":
				return storyList();
			case "post":
				return postStory(null);
			case "syncronize_fastories":
				return synchronize();
			}
			Story s = story(b);
			switch (c) {
			case "":
				return List.of(storyJson(s, viewer()));
			case "edit":
				return postStory(s);
			case "delete":
				mustBe(s.authorId);
				deleteStory(s);
				return null;
			case "flag":
				s.flaggedBy.add(needViewer());
				return null;
			case "share":
				return share(s, user(p[3]));
			case "comment":
				return comment(s);
			case "comments":
				return commentsOf(s, viewer());
			case "favorite":
				return favorite(s);
			case "badge":
				s.badges.put(needViewer(), Integer.parseInt(param("badget_type_id")));
				return null;
			case "unbadge":
				s.badges.remove(needViewer());
				return null;
			}
			break;
		case "comment":
			Comment co = comments.get(Integer.parseInt(b));
			if (co == null)
				throw new Reply(404);
			if (needViewer() != co.authorId && viewer() != stories.get(co.storyId).authorId)
				throw new Reply(403);
			comments.remove(co.id);
			notifications.values().removeIf(n -> n.commentId == co.id);
			return null;
		case "follow":
			return approve(user(b), c.equals("approve"));
		case "badge":
			Integer type = story(b).badges.get(Integer.parseInt(c));
			return type == null ? List.of() : List.of(Map.of("badge_type", type));
		case "privateMessagesFeed":
			return conversations(intParam("user_id", 0));
		case "privateMessagesFeedForUser":
			return conversation(intParam("user_id", 0), intParam("other_user_id", 0));
		case "sendPrivateMessage":
			return sendMessage();
		case "notification":
			Notification n = notifications.get(Integer.parseInt(b));
			if (n == null || n.recipient != needViewer())
				throw new Reply(404);
			n.read = true;
			return null;
		case "search":
			return search();
		case "genre":
			List<Object> list = new ArrayList<>();
			genres.forEach((id, name) -> list.add(genreJson(id)));
			return list;
		case "language":
			return Map.of("featured_languages", languages(featuredLanguages), "other_languages", languages(otherLanguages));
		case "device":
			List<Object> device = List.of(intParam("user_id", 0), param("device_id"));
			if (b.equals("android") && c.equals("register"))
				devices.add(device);
			else
				devices.remove(device);
			return null;
		}
		throw new Reply(404);
	}

	private void mustBe(int userId) throws Reply {
		if (needViewer() != userId)
			throw new Reply(403);
	}

	// ---------------------------------------------------------------- accounts

	private Object register() throws Reply {
		String username = param("signup[username]").trim(), password = param("signup[password]");
		if (username.isEmpty() || password.isEmpty() || !password.equals(param("signup[password2]"))
				|| users.values().stream().anyMatch(u -> u.username.equalsIgnoreCase(username)))
			throw new Reply(2);
		User u = newUser(username, param("signup[name]").trim());
		u.passwordHash = hash(password);
		String token = newToken(u);
		header.put("token", token);
		Map<String, Object> j = userJson(u, u.id);
		j.put("token", token);
		return List.of(j);
	}

	private User newUser(String username, String name) {
		User u = new User();
		u.id = nextUserId++;
		u.username = username;
		u.name = name.isEmpty() ? username : name;
		users.put(u.id, u);
		return u;
	}

	private Object login() throws Reply {
		String login = param("signin[username]").trim();
		for (User u : users.values()) {
			if ((u.username.equalsIgnoreCase(login) || (!u.email.isEmpty() && u.email.equalsIgnoreCase(login)))
					&& u.passwordHash != null && u.passwordHash.equals(hash(param("signin[password]")))) {
				return loggedIn(u);
			}
		}
		throw new Reply(1);
	}

	private Object loggedIn(User u) {
		String token = newToken(u);
		header.put("token", token);
		Map<String, Object> j = userJson(u, u.id);
		j.put("token", token);
		return List.of(j);
	}

	/** The access token stands for the Facebook identity: the same token finds the same user. */
	private Object facebook() throws Reply {
		String fb = param("access_token");
		if (fb.isEmpty())
			throw new Reply(1);
		for (User u : users.values()) {
			if (fb.equals(u.facebookId))
				return loggedIn(u);
		}
		User u = newUser("fb" + hash(fb).substring(0, 10), "Facebook user " + nextUserId);
		u.facebookId = fb;
		return loggedIn(u);
	}

	private String newToken(User u) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte x : bytes)
			token.append(String.format("%02x", x));
		tokens.put(token.toString(), u.id);
		return token.toString();
	}

	private static String hash(String password) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder s = new StringBuilder();
			for (byte x : d)
				s.append(String.format("%02x", x));
			return s.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Object profile() throws Reply {
		User u = users.get(needViewer());
		if (param("update").equals("1")) {
			u.name = param("sf_guard_user_profile[name]").trim().isEmpty() ? u.name : param("sf_guard_user_profile[name]").trim();
			u.city = param("sf_guard_user_profile[city]");
			u.homepage = param("sf_guard_user_profile[homepage]");
			u.bio = param("sf_guard_user_profile[bio]");
			String photo = param("sf_guard_user_profile[photo]");
			if (!photo.isEmpty()) {
				try {
					byte[] jpeg = Base64.getMimeDecoder().decode(photo);
					u.photo = "/uploads/users/" + u.id + "-" + (nextPhotoId++) + ".jpg";
					photos.put(u.photo, jpeg);
				} catch (IllegalArgumentException e) {
					throw new Reply(3);
				}
			}
			return null;
		}
		return List.of(sfGuardUser(u));
	}

	private Map<String, Object> sfGuardUser(User u) {
		Map<String, Object> j = new LinkedHashMap<>();
		j.put("id", u.id);
		j.put("username", u.username);
		j.put("email", u.email);
		j.put("name", u.name);
		j.put("city", u.city);
		j.put("homepage", u.homepage);
		j.put("bio", u.bio);
		j.put("culture", u.culture);
		j.put("photo", u.photo);
		return j;
	}

	private Object account() throws Reply {
		User u = users.get(needViewer());
		if (!param("update").equals("1"))
			return List.of(sfGuardUser(u));
		Map<String, Object> errors = new LinkedHashMap<>();
		String email = param("email").trim(), newPassword = param("new_password");
		if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			errors.put("email", "The e-mail address is not valid");
		if (!newPassword.isEmpty()) {
			if (u.passwordHash != null && !u.passwordHash.equals(hash(param("password"))))
				errors.put("password", "The old password is wrong");
			if (newPassword.length() < 4)
				errors.put("new_password", "The new password is too short");
			if (!newPassword.equals(param("new_password_repeate")))
				errors.put("new_password_repeate", "The new passwords do not match");
		}
		if (!errors.isEmpty())
			throw new Reply(3, errors);
		u.email = email;
		if (!newPassword.isEmpty())
			u.passwordHash = hash(newPassword);
		return null;
	}

	private Object privacy() throws Reply {
		User u = users.get(needViewer());
		if (param("update").equals("1")) {
			u.approveToFollow = Boolean.parseBoolean(param("approve_to_follow"));
			if (!u.approveToFollow) {
				for (Follow f : followList(f -> f.followed == u.id && !f.approved, true))
					approveFollow(f);
			}
		}
		return List.of(Map.of("approve_to_follow", Map.of("value", u.approveToFollow)));
	}

	// ---------------------------------------------------------------- people

	private Follow relation(int follower, int followed) {
		for (Follow f : follows) {
			if (f.follower == follower && f.followed == followed)
				return f;
		}
		return null;
	}

	private List<Follow> followList(java.util.function.Predicate<Follow> which, boolean oldestFirst) {
		List<Follow> list = new ArrayList<>();
		for (Follow f : follows) {
			if (which.test(f))
				list.add(f);
		}
		if (!oldestFirst)
			Collections.reverse(list);
		return list;
	}

	private boolean blocked(int a, int b) {
		return blocks.contains(List.of(a, b)) || blocks.contains(List.of(b, a));
	}

	private Map<String, Object> userJson(User u, int viewer) {
		Map<String, Object> j = new LinkedHashMap<>();
		j.put("type", "User");
		j.put("id", u.id);
		j.put("name", u.name);
		j.put("username", u.username);
		j.put("photo", u.photo);
		j.put("culture", u.culture);
		j.put("is_private", u.approveToFollow);
		j.put("is_blocked", blocks.contains(List.of(viewer, u.id)));
		j.put("viewer_id", viewer);
		boolean following = relation(viewer, u.id) != null;
		j.put("followed_by_viewer", following);
		j.put("is_following", following);
		return j;
	}

	private Map<String, Object> userDetails(User u) {
		int v = viewer();
		Map<String, Object> j = userJson(u, v);
		List<Object> favorites = new ArrayList<>();
		for (Story s : newestStories())
			if (s.favoritedBy.contains(u.id))
				favorites.add(storyJson(s, v));
		j.put("favorites", Map.of("results", favorites));
		return j;
	}

	private Map<String, Object> profilePage(User u, int v) {
		Map<String, Object> j = new LinkedHashMap<>();
		Follow mine = relation(v, u.id), theirs = relation(u.id, v);
		j.put("id", u.id);
		j.put("name", u.name);
		j.put("small_photo", u.photo);
		j.put("nb_readers", followList(f -> f.approved && f.followed == u.id, true).size());
		j.put("nb_writers", followList(f -> f.approved && f.follower == u.id, true).size());
		j.put("viewer_id", v);
		j.put("blocked_by_me", blocks.contains(List.of(v, u.id)));
		j.put("blocked_me", blocks.contains(List.of(u.id, v)));
		j.put("followed_by_me", mine != null);
		j.put("followed_by_me_unapproved", mine != null && !mine.approved);
		j.put("following_me", theirs != null && theirs.approved);
		return j;
	}

	private Object block(User u, boolean block) throws Reply {
		int v = needViewer();
		if (v == u.id)
			throw new Reply(4);
		if (block) {
			blocks.add(List.of(v, u.id));
			follows.removeIf(f -> (f.follower == v && f.followed == u.id) || (f.follower == u.id && f.followed == v));
		} else {
			blocks.remove(List.of(v, u.id));
		}
		return null;
	}

	private Object follow(User u) throws Reply {
		int v = needViewer();
		if (v == u.id || blocked(v, u.id))
			throw new Reply(4);
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("id", u.id);
		Follow f = relation(v, u.id);
		if (f != null) {
			follows.remove(f);
			result.put("is_being_followed", false);
			return result;
		}
		f = new Follow();
		f.follower = v;
		f.followed = u.id;
		follows.add(f);
		if (u.approveToFollow) {
			notify(u.id, 6, v, 0, 0, u.id, "");
			result.put("is_being_followed", false);
		} else {
			approveFollow(f);
			List<Object> theirStories = new ArrayList<>();
			for (Story s : newestStories())
				if (s.authorId == u.id)
					theirStories.add(storyJson(s, v));
			result.put("is_being_followed", true);
			result.put("user_fastories", theirStories);
		}
		return result;
	}

	private void approveFollow(Follow f) {
		f.approved = true;
		notify(f.followed, 1, f.follower, 0, 0, f.followed, "");
	}

	private Object approve(User requester, boolean approve) throws Reply {
		int v = needViewer();
		Follow f = relation(requester.id, v);
		if (f == null || f.approved)
			throw new Reply(5);
		if (approve)
			approveFollow(f);
		else
			follows.remove(f);
		notifications.values().removeIf(n -> n.verb == 6 && n.recipient == v && n.authorId == requester.id);
		return null;
	}

	private Object following(User u) {
		List<Object> list = new ArrayList<>();
		for (Follow f : followList(f -> f.approved && f.follower == u.id, false))
			list.add(userJson(users.get(f.followed), viewer()));
		return page(list, 16);
	}

	private Object followers(User u) {
		String approved = param("approved");
		List<Object> list = new ArrayList<>();
		for (Follow f : followList(f -> f.followed == u.id && f.approved == !approved.equals("0"), false))
			list.add(userJson(users.get(f.follower), viewer()));
		if (!approved.isEmpty()) {
			header.put("nb_results", list.size());
			return list;
		}
		return page(list, 16);
	}

	/** A page of the list when a page is asked for, else all of it; the total and last page go in the header. */
	private List<Object> page(List<Object> all, int perPageByDefault) {
		int perPage = intParam("per_page", perPageByDefault), page = intParam("page", 1);
		header.put("nb_results", all.size());
		if (!params.containsKey("page") && !params.containsKey("per_page")) {
			header.put("last_page", all.isEmpty() ? 0 : 1);
			return all;
		}
		header.put("page", page);
		header.put("per_page", perPage);
		header.put("last_page", (all.size() + perPage - 1) / perPage);
		int from = Math.min(all.size(), (page - 1) * perPage);
		return new ArrayList<>(all.subList(from, Math.min(all.size(), from + perPage)));
	}

	// ---------------------------------------------------------------- stories

	private List<Story> newestStories() {
		List<Story> list = new ArrayList<>(stories.values());
		Collections.reverse(list);
		return list;
	}

	private Map<String, Object> genreJson(int id) {
		return Map.of("id", id, "name", genres.get(id));
	}

	private String languageName(String code) {
		return featuredLanguages.getOrDefault(code, otherLanguages.getOrDefault(code, code));
	}

	private static String slug(String title) {
		String slug = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
		return slug.isEmpty() ? "story" : slug;
	}

	private Map<String, Object> storyJson(Story s, int viewer) {
		Map<String, Object> j = new LinkedHashMap<>();
		User author = users.get(s.authorId);
		j.put("type", "Story");
		j.put("id", s.id);
		j.put("title", s.title);
		j.put("slug", slug(s.title));
		j.put("text", s.text);
		j.put("url", "/story/" + s.id + "/" + slug(s.title));
		j.put("language", s.language);
		j.put("language_name", languageName(s.language));
		List<Object> cats = new ArrayList<>();
		for (int g : s.categories)
			cats.add(genreJson(g));
		if (!cats.isEmpty())
			j.put("category", cats.get(0));
		j.put("categories", cats);
		j.put("tags", "");
		j.put("created_at", s.createdAt);
		j.put("updated_at", s.updatedAt);
		j.put("author", userJson(author, viewer));
		j.put("author_name", author.name);
		j.put("comments", commentsOf(s, viewer));
		List<Object> favorites = new ArrayList<>();
		for (int id : s.favoritedBy)
			favorites.add(userJson(users.get(id), viewer));
		j.put("favorites", favorites);
		List<Object> badges = new ArrayList<>();
		Set<Integer> types = new TreeSet<>(s.badges.values());
		for (int t = 1; t <= BADGE_TYPES; t++)
			types.add(t);
		for (int t : types) {
			final int type = t;
			badges.add(Map.of("type", t, "badge_type", t, "nb_results", s.badges.values().stream().filter(x -> x == type).count()));
		}
		j.put("badges", badges);
		List<Story> all = newestStories();
		int at = all.indexOf(s);
		j.put("previous_fastory", at > 0 ? all.get(at - 1).id : 0);
		j.put("next_fastory", at + 1 < all.size() ? all.get(at + 1).id : 0);
		return j;
	}

	private List<Object> storiesJson(List<Story> list, int viewer) {
		List<Object> out = new ArrayList<>();
		for (Story s : list)
			out.add(storyJson(s, viewer));
		return out;
	}

	private Object storyList() {
		int category = intParam("category", 0);
		String query = param("query").toLowerCase(Locale.ROOT);
		List<Story> list = new ArrayList<>();
		for (Story s : newestStories())
			if ((category == 0 || s.categories.contains(category)) && (s.title + " " + s.text).toLowerCase(Locale.ROOT).contains(query))
				list.add(s);
		return page(storiesJson(list, viewer()), 5);
	}

	private Object feed(User u) {
		List<Story> list = new ArrayList<>();
		for (Story s : newestStories()) {
			Follow f = relation(u.id, s.authorId);
			if (s.authorId == u.id || (f != null && f.approved))
				list.add(s);
		}
		return page(storiesJson(list, u.id), 5);
	}

	private Object userStories(User u) {
		List<Object> list = new ArrayList<>();
		for (Story s : newestStories()) {
			if (s.authorId != u.id)
				continue;
			Map<String, Object> j = new LinkedHashMap<>();
			j.put("id", s.id);
			j.put("author_name", u.name);
			j.put("language", s.language);
			j.put("language_name", languageName(s.language));
			j.put("title", s.title);
			j.put("slug", slug(s.title));
			j.put("text", s.text.length() > 160 ? s.text.substring(0, 160) : s.text);
			j.put("url", "/story/" + s.id + "/" + slug(s.title));
			j.put("updated_at", s.updatedAt);
			list.add(j);
		}
		return page(list, 10);
	}

	private String now() {
		long t = Math.max(System.currentTimeMillis() / 1000 * 1000, lastTime + 1000);
		lastTime = t;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t)) + "+00:00";
	}

	private Object postStory(Story s) throws Reply {
		int v = needViewer();
		String text = param("story[text]");
		List<Integer> categories = new ArrayList<>();
		for (String id : param("categories").split(","))
			if (!id.trim().isEmpty() && genres.containsKey(Integer.parseInt(id.trim())))
				categories.add(Integer.parseInt(id.trim()));
		if (text.trim().length() < 4 || categories.isEmpty())
			throw new Reply(6);
		boolean isNew = s == null;
		if (isNew) {
			s = new Story();
			s.id = nextStoryId++;
			s.authorId = v;
			s.createdAt = now();
		} else if (s.authorId != v) {
			throw new Reply(403);
		}
		s.title = param("story[title]");
		s.text = text;
		s.language = param("story[language]").isEmpty() ? "en" : param("story[language]");
		s.categories = categories;
		s.updatedAt = isNew ? s.createdAt : now();
		if (isNew) {
			stories.put(s.id, s);
			for (Follow f : followList(f -> f.approved && f.followed == v, true))
				notify(f.follower, 4, v, s.id, 0, 0, "");
		}
		return null;
	}

	private void deleteStory(Story s) {
		stories.remove(s.id);
		comments.values().removeIf(c -> c.storyId == s.id);
		notifications.values().removeIf(n -> n.storyId == s.id);
	}

	private Object synchronize() {
		int userId = intParam("user_id", 0);
		Map<Integer, String> cached = new HashMap<>();
		Matcher m = Pattern.compile("\\{[^}]*\"author_id\"\\s*:\\s*\"?(\\d+)\"?[^}]*\"last_update\"\\s*:\\s*\"([^\"]*)\"[^}]*\\}").matcher(param("json_data"));
		while (m.find())
			cached.put(Integer.parseInt(m.group(1)), m.group(2));
		List<Object> fresh = new ArrayList<>(), discard = new ArrayList<>();
		Set<Integer> followed = new HashSet<>();
		for (Follow f : followList(f -> f.approved && f.follower == userId, true))
			followed.add(f.followed);
		for (Story s : newestStories()) {
			String last = cached.get(s.authorId);
			if (followed.contains(s.authorId) && (last == null || s.updatedAt.compareTo(last) > 0))
				fresh.add(storyJson(s, userId));
		}
		for (int author : cached.keySet())
			if (!followed.contains(author))
				discard.add(Map.of("discard_author_id", author));
		return Map.of("fastories", fresh, "to_unfollow", discard);
	}

	private Object share(Story s, User to) throws Reply {
		int v = needViewer();
		if (blocked(v, to.id))
			throw new Reply(4);
		notify(to.id, 5, v, s.id, 0, 0, param("message"));
		return null;
	}

	private Object comment(Story s) throws Reply {
		int v = needViewer();
		if (param("description").trim().isEmpty())
			throw new Reply(6);
		Comment c = new Comment();
		c.id = nextCommentId++;
		c.storyId = s.id;
		c.authorId = v;
		c.description = param("description");
		c.createdAt = now();
		comments.put(c.id, c);
		if (s.authorId != v)
			notify(s.authorId, 3, v, s.id, c.id, 0, "");
		return null;
	}

	private List<Object> commentsOf(Story s, int viewer) {
		List<Object> list = new ArrayList<>();
		for (Comment c : comments.values())
			if (c.storyId == s.id)
				list.add(commentJson(c, viewer));
		return list;
	}

	private Map<String, Object> commentJson(Comment c, int viewer) {
		return Map.of("id", c.id, "description", c.description, "created_at", c.createdAt, "story_id", c.storyId, "author",
				userJson(users.get(c.authorId), viewer));
	}

	private Object favorite(Story s) throws Reply {
		int v = needViewer();
		if (!s.favoritedBy.remove(v)) {
			s.favoritedBy.add(v);
			if (s.authorId != v)
				notify(s.authorId, 2, v, s.id, 0, 0, "");
		}
		return null;
	}

	// ---------------------------------------------------------------- messages, notifications, search

	private Map<String, Object> messageJson(Message m, int viewer) {
		User from = users.get(m.from), to = users.get(m.to);
		Map<String, Object> j = new LinkedHashMap<>();
		j.put("id", m.id);
		j.put("from_id", from.id);
		j.put("from_name", from.name);
		j.put("from_photo", from.photo);
		j.put("to_id", to.id);
		j.put("to_name", to.name);
		j.put("to_photo", to.photo);
		j.put("message", m.text);
		j.put("created_at", m.createdAt);
		j.put("is_read", m.from == viewer || m.read);
		return j;
	}

	private Object conversations(int userId) {
		Map<Integer, Message> latest = new LinkedHashMap<>();
		List<Message> all = new ArrayList<>(messages.values());
		Collections.reverse(all);
		for (Message m : all) {
			if (m.from == userId || m.to == userId)
				latest.putIfAbsent(m.from == userId ? m.to : m.from, m);
		}
		List<Object> list = new ArrayList<>();
		for (Message m : latest.values())
			list.add(messageJson(m, userId));
		return page(list, 10);
	}

	private Object conversation(int userId, int other) {
		List<Message> between = new ArrayList<>();
		for (Message m : messages.values())
			if ((m.from == userId && m.to == other) || (m.from == other && m.to == userId))
				between.add(m);
		Collections.reverse(between);
		List<Object> list = new ArrayList<>();
		for (Message m : between)
			list.add(messageJson(m, userId));
		List<Object> page = page(list, 10);
		for (Message m : between)
			if (m.to == userId)
				m.read = true;
		return page;
	}

	private Object sendMessage() throws Reply {
		int from = intParam("from_user", 0), to = intParam("to_user", 0);
		if (!users.containsKey(from) || !users.containsKey(to) || from == to || blocked(from, to) || param("message").isEmpty())
			throw new Reply(4);
		Message m = new Message();
		m.id = nextMessageId++;
		m.from = from;
		m.to = to;
		m.text = param("message");
		m.createdAt = now();
		messages.put(m.id, m);
		return null;
	}

	private void notify(int recipient, int verb, int author, int storyId, int commentId, int userId, String message) {
		Notification n = new Notification();
		n.id = nextNotificationId++;
		n.recipient = recipient;
		n.verb = verb;
		n.authorId = author;
		n.storyId = storyId;
		n.commentId = commentId;
		n.userId = userId;
		n.message = message;
		n.createdAt = now();
		notifications.put(n.id, n);
	}

	private Object notificationsOf(User u) {
		header.put("unread", notifications.values().stream().filter(n -> n.recipient == u.id && !n.read).count());
		List<Notification> mine = new ArrayList<>();
		for (Notification n : notifications.values())
			if (n.recipient == u.id)
				mine.add(n);
		Collections.reverse(mine);
		List<Object> list = new ArrayList<>();
		for (Notification n : mine) {
			Map<String, Object> j = new LinkedHashMap<>();
			Map<String, Object> author = userJson(users.get(n.authorId), u.id);
			j.put("id", n.id);
			j.put("verb", n.verb);
			j.put("author", author);
			j.put("created_at", n.createdAt);
			j.put("is_read", n.read);
			Object story = n.storyId == 0 ? null : storyJson(stories.get(n.storyId), u.id);
			switch (n.verb) {
			case 1:
			case 6:
				j.put("content", Map.of("follower", author, "followed", userJson(users.get(n.userId), u.id)));
				break;
			case 2:
				j.put("content", Map.of("profile", author, "target", story));
				break;
			case 3:
				j.put("content", Map.of("comment", commentJson(comments.get(n.commentId), u.id), "object", story));
				break;
			case 4:
				j.put("content", Map.of("story", story));
				break;
			case 5:
				j.put("content", Map.of("from", author, "shared_story", story, "message", n.message));
				break;
			}
			list.add(j);
		}
		return page(list, 10);
	}

	private Object search() {
		String q = param("query").toLowerCase(Locale.ROOT);
		List<Object> list = new ArrayList<>();
		if (!q.isEmpty()) {
			for (User u : users.values())
				if ((u.name + " " + u.username).toLowerCase(Locale.ROOT).contains(q))
					list.add(userJson(u, viewer()));
			for (Story s : newestStories())
				if ((s.title + " " + s.text).toLowerCase(Locale.ROOT).contains(q))
					list.add(storyJson(s, viewer()));
		}
		params.putIfAbsent("page", "1");
		return page(list, 5);
	}

	private static List<Object> languages(Map<String, String> map) {
		List<Object> list = new ArrayList<>();
		map.forEach((code, name) -> list.add(Map.of("code", code, "name", name)));
		return list;
	}

	// ---------------------------------------------------------------- JSON

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o == null) {
			b.append("null");
		} else if (o instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first)
					b.append(',');
				first = false;
				write(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (o instanceof Collection) {
			b.append('[');
			boolean first = true;
			for (Object x : (Collection<?>) o) {
				if (!first)
					b.append(',');
				first = false;
				write(b, x);
			}
			b.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			b.append(o);
		} else {
			b.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20 || c > 0x7e)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		}
	}
}
