package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the real status server and its Mercure hub, for tests and the start: the REST API
 * under /api and server-sent events under /.well-known/mercure, state kept in memory, users read
 * from users.txt. Start alone: java stubs/StatusServer.java [port] [users file]
 */
public class StatusServer {
    record User(int id, String email, String password, String displayName) {}
    record Status(int id, String name, String slug, String color, String bgColor) {}
    record Subscriber(String topic, OutputStream out) {}

    static final List<Status> STATUSES = List.of(
            new Status(1, "Свободен", "svoboden", "#1B5E20", "#C8E6C9"),
            new Status(2, "Занят", "zanyat", "#B71C1C", "#FFCDD2"),
            new Status(3, "Сплю", "splyu", "#1A237E", "#C5CAE9"),
            new Status(4, "На связи", "na-svyazi", "#E65100", "#FFF9C4"),
            new Status(5, "Не беспокоить", "ne-bespokoit", "#3E2723", "#D7CCC8"));
    static final String CREATED_AT = "2026-01-01T00:00:00Z";

    final Map<Integer, User> users = new ConcurrentHashMap<>();
    final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    final Map<Integer, Status> current = new ConcurrentHashMap<>();
    final Map<Integer, String> times = new ConcurrentHashMap<>();
    final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    final HttpServer server;

    public StatusServer(int port, Path usersFile) throws IOException {
        for (String line : Files.readAllLines(usersFile)) {
            String[] f = line.split(";");
            if (line.startsWith("#") || f.length < 4) continue;
            users.put(Integer.parseInt(f[0]), new User(Integer.parseInt(f[0]), f[1], f[2], f[3]));
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.equals("/api/login") && method.equals("POST")) {
                login(ex, body);
            } else if (path.equals("/api/statuses") && method.equals("GET")) {
                StringBuilder list = new StringBuilder();
                for (Status s : STATUSES) list.append(list.length() > 0 ? "," : "").append(json(s));
                send(ex, 200, "{\"data\":[" + list + "],\"total\":" + STATUSES.size() + "}");
            } else if (path.equals("/api/me/status")) {
                myStatus(ex, method, body);
            } else if (path.matches("/api/users/\\d+") && method.equals("GET")) {
                User u = users.get(Integer.parseInt(path.substring("/api/users/".length())));
                if (u == null) {
                    send(ex, 404, "{\"message\":\"Пользователь не найден\"}");
                } else {
                    send(ex, 200, "{\"data\":{\"id\":" + u.id() + ",\"email\":" + q(u.email())
                            + ",\"displayName\":" + q(u.displayName()) + ",\"currentStatus\":"
                            + json(current.get(u.id())) + ",\"statusTime\":" + q(times.get(u.id())) + "}}");
                }
            } else if (path.equals("/.well-known/mercure") && method.equals("GET")) {
                subscribe(ex);
            } else {
                // Only GET is served on /.well-known/mercure, unlike a Mercure hub, which also
                // takes POST there to publish updates; here updates come only from publish, called
                // by status PUT and DELETE.
                send(ex, 404, "{\"message\":\"Not found\"}");
            }
        } catch (IOException e) {
            ex.close();
        }
    }

    void login(HttpExchange ex, String body) throws IOException {
        String email = field(body, "email"), password = field(body, "password");
        if (email == null || password == null || password.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+")) {
            send(ex, 422, "{\"message\":\"Invalid email or password format\"}");
            return;
        }
        for (User u : users.values()) {
            if (u.email().equalsIgnoreCase(email) && u.password().equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, u.id());
                send(ex, 200, "{\"token\":" + q(token) + "}");
                return;
            }
        }
        send(ex, 401, "{\"message\":\"Invalid credentials\"}");
    }

    void myStatus(HttpExchange ex, String method, String body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Integer userId = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (userId == null) {
            send(ex, 401, "{\"message\":\"Unauthorized\"}");
            return;
        }
        if (method.equals("PUT")) {
            String slug = field(body, "status");
            if (slug == null || slug.isEmpty()) {
                send(ex, 400, "{\"message\":\"status is required\"}");
                return;
            }
            Status status = STATUSES.stream().filter(s -> s.slug().equals(slug)).findFirst().orElse(null);
            if (status == null) {
                send(ex, 404, "{\"message\":\"Unknown status\"}");
                return;
            }
            current.put(userId, status);
            times.put(userId, OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
            publish(userId);
        } else if (method.equals("DELETE")) {
            current.remove(userId);
            times.remove(userId);
            publish(userId);
        } else if (!method.equals("GET")) {
            send(ex, 405, "{\"message\":\"Method not allowed\"}");
            return;
        }
        send(ex, 200, statusBody(userId));
    }

    String statusBody(int userId) {
        return "{\"status\":" + json(current.get(userId)) + ",\"statusTime\":" + q(times.get(userId)) + "}";
    }

    /** Holds the event stream open; publish() writes to it, a comment line every 15 s keeps it alive. */
    void subscribe(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        // The topic is the whole raw query with a leading topic= removed, so any other query
        // parameter spoils the match, unlike a Mercure hub, which reads each topic parameter and
        // lets one subscription name several topics.
        String topic = query == null ? "" : URLDecoder.decode(query.replaceFirst("^topic=", ""), StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        Subscriber sub = new Subscriber(topic, ex.getResponseBody());
        // Listed before the client sees its answer, so no event made after that is missed.
        synchronized (sub.out()) {
            subscribers.add(sub);
            ex.sendResponseHeaders(200, 0);
        }
        try {
            write(sub, ":\n\n");
            while (subscribers.contains(sub)) {
                Thread.sleep(15000);
                write(sub, ":\n\n");
            }
        } catch (IOException | InterruptedException e) {
            subscribers.remove(sub);
        }
        ex.close();
    }

    void publish(int userId) {
        for (Subscriber sub : subscribers) {
            if (sub.topic().equals("users/" + userId + "/status")) {
                try {
                    write(sub, "data: " + statusBody(userId) + "\n\n");
                } catch (IOException e) {
                    subscribers.remove(sub);
                }
            }
        }
    }

    static void write(Subscriber sub, String text) throws IOException {
        synchronized (sub.out()) {
            sub.out().write(text.getBytes(StandardCharsets.UTF_8));
            sub.out().flush();
        }
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** A string field of a flat JSON object, or null when it is absent or not a string. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    static String q(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String json(Status s) {
        return s == null ? "null" : "{\"id\":" + s.id() + ",\"name\":" + q(s.name()) + ",\"slug\":" + q(s.slug())
                + ",\"color\":" + q(s.color()) + ",\"bgColor\":" + q(s.bgColor())
                + ",\"iconUrl\":null,\"createdAt\":" + q(CREATED_AT) + "}";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        StatusServer s = new StatusServer(port, Path.of(args.length > 1 ? args[1] : "stubs/users.txt"));
        System.out.println("Status server on http://localhost:" + s.port());
    }
}
