/*
 * STAND-IN for the host that a munkai://load link names (its s=) and the artifact host behind it, which
 * can't be had here. JDK only, bound to 127.0.0.1. Given a folder, it zips it, serves the zip at
 * /artifact.zip and the bundle JSON for that zip (schema munk.mobile.bundle.v1) at /mobile-load/TOKEN;
 * any other token gets 404. At start it prints the load link and the bundle JSON.
 *
 *   java stubs/BundleHost.java FOLDER [APP_ID] [NAME] [VERSION] [PORT]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The constructor does all the work before anything is served. It zips the folder into memory
 * once, builds the bundle JSON from that zip's SHA-256 and length, registers both contexts and
 * starts the server, so requests get those fixed bytes and later edits to the folder are not seen.
 * The origin reads the port actually bound, so a PORT of 0 gives whatever free port the system
 * picks. The token is new for each instance, so a load link from an earlier run gets 404.
 */
public final class BundleHost {
    private final HttpServer server;
    private final String token = UUID.randomUUID().toString().replace("-", "");
    private final String origin;
    private final String bundleJson;

    public BundleHost(Path folder, String appId, String name, String version, int port) throws IOException {
        byte[] zip = zip(folder);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        bundleJson = "{\"schema\":\"munk.mobile.bundle.v1\",\"type\":\"bundle\","
                + "\"app\":{\"id\":\"" + appId + "\",\"name\":\"" + name + "\",\"version\":\"" + version
                + "\",\"entry\":\"index.html\"},"
                + "\"artifact\":{\"url\":\"" + origin + "/artifact.zip\",\"sha256\":\"" + sha256(zip)
                + "\",\"size\":" + zip.length + "}}";
        server.createContext("/artifact.zip", exchange -> send(exchange, 200, "application/zip", zip));
        server.createContext("/mobile-load/", exchange -> {
            String asked = exchange.getRequestURI().getPath().substring("/mobile-load/".length());
            if (asked.equals(token)) {
                send(exchange, 200, "application/json", bundleJson.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "unknown token".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public String loadLink() {
        return "munkai://load?t=" + token + "&s=" + URLEncoder.encode(origin, StandardCharsets.UTF_8);
    }

    public String bundleJson() {
        return bundleJson;
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
            List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/BundleHost.java FOLDER [APP_ID] [NAME] [VERSION] [PORT]");
            System.exit(2);
        }
        Path folder = Paths.get(args[0]);
        BundleHost host = new BundleHost(folder,
                args.length > 1 ? args[1] : "demo-app",
                args.length > 2 ? args[2] : "Demo App",
                args.length > 3 ? args[3] : "1.0.0",
                args.length > 4 ? Integer.parseInt(args[4]) : 8787);
        System.out.println("Serving " + folder.toAbsolutePath() + " on " + host.origin);
        System.out.println("Load link:   " + host.loadLink());
        System.out.println("Bundle JSON: " + host.bundleJson());
    }
}
