/*
 * Stand-in for Google Drive's server (the Drive v3 REST API), which tests cannot reach: a small
 * working replacement on loopback that serves the requests the real Drive v3 client sends for
 * files.list (q "name = '...'", spaces, pageSize; newest first), files.create with content
 * through the resumable upload protocol (POST upload/drive/v3/files?uploadType=resumable with the
 * JSON metadata, then PUT of the bytes to the session's Location), files.get with alt=media (Range
 * honoured), files.update with content (the same protocol, started by PATCH, or by POST with
 * X-HTTP-Method-Override: PATCH, on upload/drive/v3/files/{id}) and files.delete. Request bodies may be gzip-encoded, as the client sends them. Files
 * are kept in memory. Every request needs an "Authorization: Bearer <token>" header, or is refused
 * with 401. Responses carry whole resources (the fields parameter is not applied).
 */
package net.lorvivik.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServerStandIn {
	private static final String APPDATA = "appDataFolder";
	private static final Pattern NAME_QUERY = Pattern.compile("\\s*name\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'\\s*");
	private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private static class StoredFile {
		String id, name, mimeType, description;
		List<String> parents = new ArrayList<>();
		Instant modifiedTime;
		long seq;
		byte[] content;
	}

	private static class UploadSession {
		JsonObject metadata;
		String contentType;
		String fileId;
		ByteArrayOutputStream received = new ByteArrayOutputStream();
	}

	private final HttpServer server;
	private final Map<String, StoredFile> files = new LinkedHashMap<>();
	private final Map<String, UploadSession> uploads = new HashMap<>();
	private long nextSeq;

	public DriveServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Root URL for Drive.Builder.setRootUrl. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Names of the stored files, newest first. */
	public synchronized List<String> fileNames() {
		List<String> names = new ArrayList<>();
		for (StoredFile f : sorted(new ArrayList<>(files.values()))) {
			names.add(f.name);
		}
		return names;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Any non-empty bearer token is accepted here, whereas Drive checks the token and
			// answers 401 to one that is invalid or expired.
			if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
				error(ex, 401, "Request is missing required authentication credential.");
				return;
			}
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			String method = override != null ? override : ex.getRequestMethod();
			InputStream in = ex.getRequestBody();
			if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			byte[] body = in.readAllBytes();
			synchronized (this) {
				if (path.equals("/drive/v3/files") && method.equals("GET")) {
					list(ex, query);
				} else if (path.startsWith("/drive/v3/files/") && method.equals("GET")
						&& "media".equals(query.get("alt"))) {
					download(ex, path.substring("/drive/v3/files/".length()));
				} else if (path.startsWith("/drive/v3/files/") && method.equals("DELETE")) {
					delete(ex, path.substring("/drive/v3/files/".length()));
				} else if (path.equals("/upload/drive/v3/files") && method.equals("POST")
						&& "resumable".equals(query.get("uploadType"))) {
					startUpload(ex, body, null);
				} else if (path.startsWith("/upload/drive/v3/files/") && method.equals("PATCH")
						&& "resumable".equals(query.get("uploadType"))) {
					startUpload(ex, body, path.substring("/upload/drive/v3/files/".length()));
				} else if (path.equals("/upload/drive/v3/files") && method.equals("PUT")
						&& query.get("upload_id") != null) {
					continueUpload(ex, query.get("upload_id"), body);
				} else {
					error(ex, 400, "Unsupported request: " + method + " " + ex.getRequestURI());
				}
			}
		} finally {
			ex.close();
		}
	}

	private void list(HttpExchange ex, Map<String, String> query) throws IOException {
		String q = query.get("q");
		String name = null;
		if (q != null) {
			Matcher m = NAME_QUERY.matcher(q);
			// Only a single name = '...' term is understood. Any other q, which Drive's query
			// language accepts, such as one joined with and, is refused here with 400.
			if (!m.matches()) {
				error(ex, 400, "Invalid Value: q");
				return;
			}
			name = m.group(1).replaceAll("\\\\(.)", "$1");
		}
		// Only files in the spaces asked for (Drive's default space is "drive").
		String spaces = query.containsKey("spaces") ? query.get("spaces") : "drive";
		boolean inAppData = List.of(spaces.split(",")).contains(APPDATA);
		int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;

		List<StoredFile> matches = new ArrayList<>();
		for (StoredFile f : files.values()) {
			if (f.parents.contains(APPDATA) == inAppData && (name == null || name.equals(f.name))) {
				matches.add(f);
			}
		}
		JsonArray page = new JsonArray();
		for (StoredFile f : sorted(matches).subList(0, Math.min(matches.size(), pageSize))) {
			page.add(resource(f));
		}
		JsonObject result = new JsonObject();
		result.addProperty("kind", "drive#fileList");
		result.add("files", page);
		json(ex, 200, result);
	}

	private void download(HttpExchange ex, String id) throws IOException {
		StoredFile f = files.get(id);
		if (f == null) {
			error(ex, 404, "File not found: " + id + ".");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", f.mimeType);
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range);
		if (m != null && m.matches() && f.content.length > 0) {
			int from = Integer.parseInt(m.group(1));
			int to = m.group(2).isEmpty() ? f.content.length - 1
				: (int) Math.min(Long.parseLong(m.group(2)), f.content.length - 1);
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + f.content.length);
			send(ex, 206, java.util.Arrays.copyOfRange(f.content, from, to + 1));
		} else {
			send(ex, 200, f.content);
		}
	}

	private void delete(HttpExchange ex, String id) throws IOException {
		if (files.remove(id) == null) {
			error(ex, 404, "File not found: " + id + ".");
			return;
		}
		ex.sendResponseHeaders(204, -1);
	}

	private void startUpload(HttpExchange ex, byte[] body, String fileId) throws IOException {
		if (fileId != null && !files.containsKey(fileId)) {
			error(ex, 404, "File not found: " + fileId + ".");
			return;
		}
		UploadSession session = new UploadSession();
		session.fileId = fileId;
		session.metadata = body.length == 0 ? new JsonObject()
			: JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		session.contentType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
		String uploadId = UUID.randomUUID().toString().replace("-", "");
		uploads.put(uploadId, session);
		ex.getResponseHeaders().set("Location", url() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
		send(ex, 200, new byte[0]);
	}

	private void continueUpload(HttpExchange ex, String uploadId, byte[] body) throws IOException {
		UploadSession session = uploads.get(uploadId);
		if (session == null) {
			error(ex, 404, "No such upload session.");
			return;
		}
		String contentRange = ex.getRequestHeaders().getFirst("Content-Range");
		Matcher m = contentRange == null ? null : CONTENT_RANGE.matcher(contentRange);
		if (m == null || !m.matches() || (m.group(1) != null
				&& Long.parseLong(m.group(1)) != session.received.size())) {
			error(ex, 400, "Invalid Content-Range: " + contentRange);
			return;
		}
		// The client sends content this small in one chunk, whose total ends the upload.
		session.received.write(body);
		// Drive answers a chunk short of the declared total with 308 and keeps the session open.
		// This stub finishes the file on the first PUT, whatever total Content-Range gives.
		uploads.remove(uploadId);
		// An update keeps the file's id, parents and any field its metadata leaves out.
		StoredFile f = session.fileId != null ? files.get(session.fileId) : new StoredFile();
		if (f == null) {
			error(ex, 404, "File not found: " + session.fileId + ".");
			return;
		}
		if (f.id == null) {
			f.id = UUID.randomUUID().toString().replace("-", "");
		}
		f.name = string(session.metadata, "name", f.name != null ? f.name : "Untitled");
		f.mimeType = string(session.metadata, "mimeType", f.mimeType != null ? f.mimeType
			: session.contentType != null ? session.contentType : "application/octet-stream");
		f.description = string(session.metadata, "description", f.description);
		// A new file whose metadata names no parents is left with none here and so lists in the
		// drive space; Drive places such a file in the user's My Drive root.
		if (session.fileId == null && session.metadata.has("parents")) {
			for (JsonElement p : session.metadata.getAsJsonArray("parents")) {
				f.parents.add(p.getAsString());
			}
		}
		f.modifiedTime = Instant.now().truncatedTo(ChronoUnit.MILLIS);
		f.seq = nextSeq++;
		f.content = session.received.toByteArray();
		files.put(f.id, f);
		json(ex, 200, resource(f));
	}

	/** Sorts newest first: by modifiedTime, then by order of creation. */
	private static List<StoredFile> sorted(List<StoredFile> list) {
		list.sort(Comparator.comparing((StoredFile f) -> f.modifiedTime)
			.thenComparingLong(f -> f.seq).reversed());
		return list;
	}

	private static JsonObject resource(StoredFile f) {
		JsonObject o = new JsonObject();
		o.addProperty("kind", "drive#file");
		o.addProperty("id", f.id);
		o.addProperty("name", f.name);
		o.addProperty("mimeType", f.mimeType);
		if (f.description != null) {
			o.addProperty("description", f.description);
		}
		JsonArray parents = new JsonArray();
		f.parents.forEach(parents::add);
		o.add("parents", parents);
		o.addProperty("modifiedTime", f.modifiedTime.toString());
		o.addProperty("size", String.valueOf(f.content.length));
		return o;
	}

	private static String string(JsonObject o, String key, String fallback) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static void error(HttpExchange ex, int code, String message) throws IOException {
		JsonObject err = new JsonObject();
		err.addProperty("code", code);
		err.addProperty("message", message);
		JsonObject o = new JsonObject();
		o.add("error", err);
		json(ex, code, o);
	}

	private static void json(HttpExchange ex, int code, JsonObject o) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		send(ex, code, o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
