/*
 * Stand-in for the school server, which can't be had here: the JDK's HTTP server on this machine,
 * answering the three calls of com.renlevo.school.api.ApiSet from a JSON database that its caller
 * gives it, and serving files (the profile photo) from a folder. The database holds "fees" records
 * (student_session_id, session_id and the fee lists), "attendance" records (student_session_id,
 * date, attendence_type_id) and "homework" records (class_id, section_id, session_id, ...).
 */
package com.renlevo.school.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Each request is recorded in requests() before it is answered. The three API paths decode the
 * query into a map and keep the database rows whose listed keys are present and equal, as strings,
 * to the query values, so a missing parameter matches nothing. Attendance also compares the date's
 * English month name, ignoring case. Fees merges the array fields of all matching rows under their
 * names and drops the other fields. Any other path is read from the folder, and a path outside it
 * or not a regular file gets an empty 404.
 */
public class SchoolServer {

    private final HttpServer server;
    private final JsonObject db;
    private final Path files;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public SchoolServer(int port, JsonObject db, Path files) throws IOException {
        this.db = db;
        this.files = files.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/fees", exchange -> json(exchange, fees(query(exchange))));
        server.createContext("/api/attendance", exchange -> json(exchange, attendance(query(exchange))));
        server.createContext("/api/homework", exchange -> json(exchange, homework(query(exchange))));
        server.createContext("/", this::file);
        server.start();
    }

    /** The path and query of every request so far, in order. */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    /** The fee lists of every record of this student session and session, joined. */
    private JsonObject fees(Map<String, String> query) {
        JsonObject answer = new JsonObject();
        for (JsonObject record : select("fees", r -> matches(r, query, "student_session_id", "session_id"))) {
            for (Map.Entry<String, JsonElement> entry : record.entrySet()) {
                if (!entry.getValue().isJsonArray()) continue;
                if (!answer.has(entry.getKey())) answer.add(entry.getKey(), new JsonArray());
                answer.getAsJsonArray(entry.getKey()).addAll(entry.getValue().getAsJsonArray());
            }
        }
        return answer;
    }

    /** The student session's records whose date falls in the named month, of any year. */
    private JsonObject attendance(Map<String, String> query) {
        JsonObject answer = new JsonObject();
        answer.add("student_attendance", array(select("attendance", r -> matches(r, query, "student_session_id")
                && LocalDate.parse(r.get("date").getAsString()).getMonth()
                        .getDisplayName(TextStyle.FULL, Locale.ENGLISH).equalsIgnoreCase(query.get("month")))));
        return answer;
    }

    private JsonObject homework(Map<String, String> query) {
        JsonObject answer = new JsonObject();
        answer.add("homework", array(select("homework", r -> matches(r, query, "class_id", "section_id", "session_id"))));
        return answer;
    }

    private List<JsonObject> select(String table, Predicate<JsonObject> filter) {
        List<JsonObject> rows = new ArrayList<>();
        if (db.has(table)) {
            for (JsonElement row : db.getAsJsonArray(table)) {
                if (filter.test(row.getAsJsonObject())) rows.add(row.getAsJsonObject());
            }
        }
        return rows;
    }

    private static boolean matches(JsonObject record, Map<String, String> query, String... keys) {
        for (String key : keys) {
            if (!record.has(key) || !record.get(key).getAsString().equals(query.get(key))) return false;
        }
        return true;
    }

    private static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        rows.forEach(array::add);
        return array;
    }

    private Map<String, String> query(HttpExchange exchange) {
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void json(HttpExchange exchange, JsonObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        Path path = files.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!path.startsWith(files) || !Files.isRegularFile(path)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(path.toString());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        send(exchange, 200, Files.readAllBytes(path));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
