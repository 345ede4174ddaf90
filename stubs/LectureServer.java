// A stand-in for the lecture server, which can't be had. It serves what beldato.Connection and
// io.PostFile call, from a data folder that you fill, and stores what they send in that folder.
// It uses the JDK only:  java stubs/LectureServer.java <data-dir> <port>
// and listens on 127.0.0.1 under /api/ (the client's beldato.url is http://127.0.0.1:<port>/api/).
//
// The data folder (stubs/example-data/ is one):
//   users.txt               "name password", one user a line
//   queue.txt               "name taskId taskId ...": the tasks a user is offered and may execute
//   tasks/<id>.yaml         a task: id, type, collection, internalDescription, userDescription,
//                           minRequiredTToolVersion, requiredResources
//   collections/<id>.yaml   a collection: id, title, description, presenter, dateTimeCreated
//   collections/<id>.xml    its transcript as XML, for direct links
//   resources/<id>.yaml     a resource in the project's YAML format; a media resource names its
//                           file as "file: media/<name>"
//   media/<name>            media files; media/<collectionId>.wav is the audio of a direct link
//   direct-links.txt        "link collectionId"
//   lt-sessions.txt         "sessionId taskId": archive sessions and the tasks they import into
// Written by the server:
//   executions.txt          "executionId name taskId {providedUserFullName}", one execution a line
//   resources/<id>.yaml     uploaded annotation resources, under the next free id
//   keystrokes/<n>-<collectionId>.json   uploaded keystroke logs
//   uploads/<n>-<filename>  files posted by PostFile (multipart part "projectfile")
// Answers are YAML or JSON; lists are streams of YAML documents, so YAML files must not start
// with "---". Dates in YAML files must be quoted. Every path needs HTTP Basic authentication,
// except the direct link, its transcript and audio, and the upload.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class LectureServer {

	private static final String YAML = "application/x-yaml; charset=utf-8";
	private static final String JSON = "application/json; charset=utf-8";

	private static Path data;

	public static void main(String[] args) throws IOException {
		data = Paths.get(args[0]);
		// the default executor handles one request at a time, so ids need no locking
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/api/", LectureServer::handle);
		server.start();
		System.out.println("lecture stand-in: " + data.toAbsolutePath() + " at http://127.0.0.1:" + args[1] + "/api/");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring("/api/".length());
			String[] p = path.split("/");
			boolean get = exchange.getRequestMethod().equals("GET");
			Map<String,String> query = query(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (! path.matches("[\\w.-]+(/[\\w.-]+)*") || path.contains("..")) {
				send(exchange, 404, JSON, "{}");
			} else if (path.equals("upload") && ! get) {
				storeUpload(exchange, body);
			} else if (path.equals("direct-links") && get) {
				String collection = lookup("direct-links.txt", query.getOrDefault("link", ""));
				sendFile(exchange, collection == null ? null : "collections/" + collection + ".yaml", YAML);
			} else if (p.length == 3 && p[0].equals("collections") && p[2].equals("transcript.xml") && get) {
				sendFile(exchange, "collections/" + p[1] + ".xml", "application/xml; charset=utf-8");
			} else if (p.length == 3 && p[0].equals("collections") && p[2].equals("audio.wav") && get) {
				sendFile(exchange, "media/" + p[1] + ".wav", "audio/wav");
			} else {
				String user = user(exchange);
				if (user == null) {
					exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"lectures\"");
					send(exchange, 401, JSON, "{}");
				} else {
					handleAuthorized(exchange, user, path, p, get, query, new String(body, StandardCharsets.UTF_8));
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			// PostFile retries on an answer containing "fail"
			send(exchange, 500, "text/plain", "failed: " + exception);
		} finally {
			exchange.close();
		}
	}

	private static void handleAuthorized(HttpExchange exchange, String user, String path, String[] p, boolean get,
			Map<String,String> query, String body) throws IOException {
		if (path.equals("login") && get) {
			send(exchange, 200, JSON, "{\"user\":\"" + user + "\"}");
		} else if (path.equals("queue") && get) {
			sendDocuments(exchange, "tasks", queue(user));
		} else if (path.equals("tasks") && get) {
			sendDocuments(exchange, "tasks", Arrays.asList(query.getOrDefault("ids", "").split(",")));
		} else if (path.equals("resources") && get) {
			sendDocuments(exchange, "resources", Arrays.asList(query.getOrDefault("ids", "").split(",")));
		} else if (p.length == 3 && p[0].equals("tasks") && p[2].equals("executions") && ! get) {
			if (! queue(user).contains(p[1])) {
				send(exchange, 403, JSON, "{}");
				return;
			}
			int id = table("executions.txt").size() + 1;
			append("executions.txt", id + " " + user + " " + p[1] + " " + body.replaceAll("\\s+", " ") + "\n");
			send(exchange, 200, JSON, "{\"id\":" + id + "}");
		} else if (p.length == 3 && p[0].equals("lt-sessions") && p[2].equals("import") && ! get) {
			String task = lookup("lt-sessions.txt", p[1]);
			send(exchange, task == null ? 404 : 200, JSON, task == null ? "{}" : "{\"taskId\":" + task + "}");
		} else if (p.length == 2 && p[0].equals("collections") && get) {
			sendFile(exchange, "collections/" + p[1] + ".yaml", YAML);
		} else if (p.length == 3 && p[0].equals("collections") && p[2].equals("resources") && ! get) {
			int id = nextNumber("resources");
			String resource = "{\"id\":" + id + "," + body.trim().substring(1);
			Files.writeString(data.resolve("resources/" + id + ".yaml"), resource);
			send(exchange, 200, JSON, "{\"id\":" + id + "}");
		} else if (p.length == 3 && p[0].equals("collections") && p[2].equals("keystrokes") && ! get) {
			Files.writeString(data.resolve("keystrokes/" + nextNumber("keystrokes") + "-" + p[1] + ".json"), body);
			send(exchange, 200, JSON, "{}");
		} else if (p.length == 2 && p[0].equals("media") && get) {
			sendFile(exchange, "media/" + p[1], "application/octet-stream");
		} else {
			send(exchange, 404, JSON, "{}");
		}
	}

	/**
	 * Stores the file of a multipart POST as uploads/<n>-<filename>.
	 */
	private static void storeUpload(HttpExchange exchange, byte[] body) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int nameStart = text.indexOf("filename=\"") + "filename=\"".length();
		String fileName = text.substring(nameStart, text.indexOf('"', nameStart));
		int start = text.indexOf("\r\n\r\n", nameStart) + 4;
		int end = text.indexOf("\r\n" + boundary, start);
		String stored = nextNumber("uploads") + "-" + Paths.get(fileName).getFileName().toString().replaceAll("[^\\w.-]", "_");
		Files.write(data.resolve("uploads/" + stored), text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
		send(exchange, 200, "text/plain", "ok");
	}

	/**
	 * The user named by valid Basic credentials, or null.
	 */
	private static String user(HttpExchange exchange) throws IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || ! header.startsWith("Basic ")) {
			return null;
		}
		String[] login = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		if (login.length == 2 && login[1].equals(lookup("users.txt", login[0]))) {
			return login[0];
		}
		return null;
	}

	private static List<String> queue(String user) throws IOException {
		for (String[] row : table("queue.txt")) {
			if (row[0].equals(user)) {
				return Arrays.asList(row).subList(1, row.length);
			}
		}
		return new ArrayList<String>();
	}

	/**
	 * Sends the YAML files <dir>/<id>.yaml that exist as one stream of YAML documents.
	 */
	private static void sendDocuments(HttpExchange exchange, String dir, List<String> ids) throws IOException {
		StringBuilder documents = new StringBuilder();
		for (String id : ids) {
			Path file = data.resolve(dir + "/" + id + ".yaml");
			if (id.matches("\\d+") && Files.exists(file)) {
				documents.append("---\n").append(Files.readString(file)).append("\n");
			}
		}
		send(exchange, 200, YAML, documents.toString());
	}

	private static void sendFile(HttpExchange exchange, String name, String type) throws IOException {
		if (name == null || ! Files.isRegularFile(data.resolve(name))) {
			send(exchange, 404, JSON, "{}");
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, Files.size(data.resolve(name)));
		Files.copy(data.resolve(name), exchange.getResponseBody());
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/**
	 * The lines of a text file of the data folder, split at whitespace; none if it is missing.
	 */
	private static List<String[]> table(String file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		if (Files.exists(data.resolve(file))) {
			for (String line : Files.readAllLines(data.resolve(file))) {
				if (! line.isBlank()) {
					rows.add(line.trim().split("\\s+"));
				}
			}
		}
		return rows;
	}

	/**
	 * The second word of the first line of the file whose first word is the key, or null.
	 */
	private static String lookup(String file, String key) throws IOException {
		for (String[] row : table(file)) {
			if (row[0].equals(key) && row.length > 1) {
				return row[1];
			}
		}
		return null;
	}

	private static void append(String file, String text) throws IOException {
		Files.writeString(data.resolve(file), text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/**
	 * One more than the largest number that starts a file name in the folder, which is created if
	 * missing.
	 */
	private static int nextNumber(String dir) throws IOException {
		Files.createDirectories(data.resolve(dir));
		try (Stream<Path> files = Files.list(data.resolve(dir))) {
			return files.map(file -> file.getFileName().toString().replaceAll("^(\\d+).*", "$1"))
					.filter(name -> name.matches("\\d+")).mapToInt(Integer::parseInt).max().orElse(0) + 1;
		}
	}

	private static Map<String,String> query(String rawQuery) {
		Map<String,String> query = new HashMap<String,String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}
}
