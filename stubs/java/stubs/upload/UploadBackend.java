/*
 * Stand-in for the maker's upload backend, which is not available. It serves only the three
 * requests UploadWorker makes (uploadV2, the PUT of the bytes, confirmUpload), binds 127.0.0.1
 * only and keeps its state in memory plus the files written to the given folder.
 *
 * Run: java stubs/java/stubs/upload/UploadBackend.java <port> <folder> <authToken>   (port 0 = any)
 * Tests: UploadBackend.start(port, folder, authToken), then baseUrl() and stop().
 */
package stubs.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UploadBackend {
    private static final List<String> EXTENSIONS = List.of(".jpg", ".png", ".bin");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path folder;
    private final String authToken;
    private final Set<String> stored = ConcurrentHashMap.newKeySet();
    private final Set<String> confirmed = ConcurrentHashMap.newKeySet();

    private UploadBackend(HttpServer server, ExecutorService executor, Path folder, String authToken) {
        this.server = server;
        this.executor = executor;
        this.folder = folder;
        this.authToken = authToken;
    }

    public static UploadBackend start(int port, Path folder, String authToken) throws IOException {
        Path dir = Files.createDirectories(folder).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4);
        UploadBackend backend = new UploadBackend(server, executor, dir, authToken);
        server.createContext("/", backend::handle);
        server.setExecutor(executor);
        server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java UploadBackend.java <port> <folder> <authToken>");
            System.exit(2);
        }
        UploadBackend backend = start(Integer.parseInt(args[0]), Path.of(args[1]), args[2]);
        System.out.println("listening on " + backend.baseUrl());
        // The server's threads are not daemons, so the process serves until it is killed.
    }

    private void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String method = ex.getRequestMethod();
            List<String> p = segments(ex.getRequestURI().getRawPath());
            int n = p.size();
            if (endsWith(p, 7, "api", "secure", "project", null, "resource", null, "uploadV2")) {
                if (!method.equals("GET")) { send(ex, 405, error("methodNotAllowed")); return; }
                if (!authorized(ex)) { send(ex, 401, error("unauthorized")); return; }
                String projectId = p.get(n - 4), id = p.get(n - 2);
                if (confirmed.contains(id)) {
                    send(ex, 400, "{\"globalErrors\":[{\"code\":\"projectResource.alreadyUploaded\"}]}");
                    return;
                }
                String url = baseUrl() + "blob/" + encode(projectId) + "/" + encode(id);
                send(ex, 200, "{\"url\":\"" + url + "\"}");
            } else if (endsWith(p, 6, "api", "secure", "project", "resources", null, "confirmUpload")) {
                if (!method.equals("POST")) { send(ex, 405, error("methodNotAllowed")); return; }
                if (!authorized(ex)) { send(ex, 401, error("unauthorized")); return; }
                String id = p.get(n - 2);
                if (!stored.contains(id)) { send(ex, 404, error("projectResource.notUploaded")); return; }
                confirmed.add(id);
                send(ex, 200, "{}");
            } else if (endsWith(p, 3, "blob", null, null)) {
                if (!method.equals("PUT")) { send(ex, 405, error("methodNotAllowed")); return; }
                String id = p.get(n - 1);
                Path file = folder.resolve(id + extension(ex.getRequestHeaders().getFirst("Content-Type"))).normalize();
                if (id.isEmpty() || !folder.equals(file.getParent())) { send(ex, 400, error("invalidId")); return; }
                for (String ext : EXTENSIONS) Files.deleteIfExists(folder.resolve(id + ext));
                Files.write(file, body);
                stored.add(id);
                send(ex, 200, "{}");
            } else {
                send(ex, 404, error("notFound"));
            }
        } catch (RuntimeException | IOException e) {
            System.err.println("UploadBackend: " + e);
        } finally {
            ex.close();
        }
    }

    private boolean authorized(HttpExchange ex) {
        return authToken.equals(ex.getRequestHeaders().getFirst("X-Authentication"));
    }

    /** Path segments, each percent-decoded on its own so an encoded '/' stays inside its segment. */
    private static List<String> segments(String rawPath) {
        return Arrays.stream(rawPath.split("/"))
                .filter(s -> !s.isEmpty())
                .map(s -> URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8))
                .toList();
    }

    /** Whether the path ends with the given segments; null matches any segment. */
    private static boolean endsWith(List<String> p, int count, String... suffix) {
        if (p.size() < count) return false;
        for (int i = 0; i < count; i++) {
            if (suffix[i] != null && !suffix[i].equals(p.get(p.size() - count + i))) return false;
        }
        return true;
    }

    private static String extension(String contentType) {
        String type = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        return switch (type) {
            case "image/jpeg" -> ".jpg";
            case "image/png" -> ".png";
            default -> ".bin";
        };
    }

    private static String encode(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String error(String code) {
        return "{\"error\":\"" + code + "\"}";
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
