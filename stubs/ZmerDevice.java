/*
 * Stand-in for the ZMER camera, for trying and testing the library on one machine.
 * It is not the camera's firmware: it serves the camera's CGIs and its WebDAV share on 127.0.0.1,
 * keeps its state in memory, and uses a folder of this machine as its SD card.
 *
 *   java stubs/ZmerDevice.java <folder> [port, default 80] [serial number] [battery level]
 *
 * Requests are taken whatever host they name, so a proxied "GET http://192.168.56.1/..." reaches it too.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ZmerDevice implements HttpHandler {

    private static final String OK = "{\"result\":\"success\",\"msg\":\"ok\"}";

    private final Path root;
    private final String sn;
    private final int battery;
    private final String address;
    private String ssid = "";
    private String passphrase = "";
    private String wanIp = "0.0.0.0";
    private String videoTitle = "";
    private boolean recording;
    private boolean shooting;

    private ZmerDevice(Path root, String sn, int battery, String address) {
        this.root = root.toAbsolutePath().normalize();
        this.sn = sn;
        this.battery = battery;
        this.address = address;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        HttpServer server = start(Paths.get(args[0]), port, args.length > 2 ? args[2] : "ZMER0001",
                args.length > 3 ? Integer.parseInt(args[3]) : 80);
        System.out.println("ZMER stand-in listening on " + server.getAddress() + " over " + args[0]);
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
    public static HttpServer start(Path root, int port, String sn, int battery) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        int bound = server.getAddress().getPort();
        server.createContext("/", new ZmerDevice(root, sn, battery, "127.0.0.1" + (bound == 80 ? "" : ":" + bound)));
        server.start();
        return server;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = ex.getRequestMethod().equals("POST");
        if (path.startsWith("/dav")) {
            dav(ex, ex.getRequestMethod(), path.substring(4));
        } else if (path.equals("/cgi-bin/sys")) {
            FileStore store = Files.getFileStore(root);
            send(ex, 200, "{\"sn\":" + quote(sn) + ",\"battery_usage\":" + battery
                    + ",\"sd_storage_total\":" + store.getTotalSpace() / 1024
                    + ",\"sd_storage_free\":" + store.getUsableSpace() / 1024 + "}");
        } else if (path.equals("/cgi-bin/wifi_setting")) {
            if (post) {
                ssid = field(json, "ssid");
                passphrase = field(json, "passphrase");
                wanIp = address;
                send(ex, 200, OK);
            } else {
                send(ex, 200, "{\"ssid\":" + quote(ssid) + ",\"passphrase\":" + quote(passphrase)
                        + ",\"wan_ip\":" + quote(wanIp) + "}");
            }
        } else if (path.equals("/cgi-bin/recording_status")) {
            send(ex, 200, "{\"status\":\"" + (recording ? "recording" : "ready") + "\",\"video_title\":" + quote(videoTitle) + "}");
        } else if (path.equals("/cgi-bin/recording") && post) {
            boolean start = "start".equals(field(json, "action"));
            if (start == recording) {
                send(ex, 200, "{\"result\":\"failed\",\"msg\":\"" + (start ? "already recording" : "not recording") + "\"}");
            } else if (start) {
                recording = true;
                send(ex, 200, OK);
            } else {
                LocalDateTime now = LocalDateTime.now();
                String clip = "video/" + now.format(DateTimeFormatter.ofPattern("yyyyMMdd")) + "/"
                        + now.format(DateTimeFormatter.ofPattern("HHmmss")) + ".mp4";
                Files.createDirectories(root.resolve(clip).getParent());
                Files.write(root.resolve(clip), ("clip recorded by the ZMER stand-in at " + now + "\n").getBytes(StandardCharsets.UTF_8));
                recording = false;
                videoTitle = "/media/sdcard/" + clip;
                send(ex, 200, "{\"result\":\"success\",\"msg\":\"ok\",\"video_title\":" + quote(videoTitle) + "}");
            }
        } else if (path.equals("/cgi-bin/snapshot") && post) {
            boolean start = "start".equals(field(json, "action"));
            if (start && shooting) {
                send(ex, 200, "{\"result\":\"failed\",\"msg\":\"already shooting\"}");
            } else {
                shooting = start;
                send(ex, 200, OK);
            }
        } else {
            send(ex, 404, "");
        }
    }

    private void dav(HttpExchange ex, String method, String path) throws IOException {
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        boolean exists = file.startsWith(root) && Files.exists(file);
        if (!exists) {
            send(ex, 404, "");
        } else if (method.equals("PROPFIND")) {
            List<Path> entries = new ArrayList<>(List.of(file));
            if (Files.isDirectory(file)) {
                try (Stream<Path> children = Files.list(file)) {
                    children.sorted().forEach(entries::add);
                }
            }
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\">");
            for (Path entry : entries) {
                boolean dir = Files.isDirectory(entry);
                xml.append("<d:response><d:href>").append(href(entry)).append(dir ? "/" : "")
                        .append("</d:href><d:propstat><d:prop><d:resourcetype>").append(dir ? "<d:collection/>" : "")
                        .append("</d:resourcetype></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
            }
            ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            send(ex, 207, xml.append("</d:multistatus>").toString());
        } else if (method.equals("MOVE")) {
            String destination = URI.create(ex.getRequestHeaders().getFirst("Destination")).getPath();
            Path target = root.resolve(destination.replaceFirst("^/dav/*", "")).normalize();
            if (!target.startsWith(root) || !Files.isDirectory(target.getParent())) {
                send(ex, 409, "");
            } else if (Files.exists(target)) {
                send(ex, 412, "");
            } else {
                Files.move(file, target);
                send(ex, 201, "");
            }
        } else if (method.equals("GET") || method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            send(ex, 200, Files.isDirectory(file) ? new byte[0] : Files.readAllBytes(file));
        } else {
            send(ex, 405, "");
        }
    }

    private String href(Path entry) {
        StringBuilder href = new StringBuilder("/dav");
        for (Path segment : root.relativize(entry)) {
            if (!segment.toString().isEmpty()) {
                href.append('/').append(URLEncoder.encode(segment.toString(), StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        return href.toString();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        if (!body.isEmpty() && !ex.getResponseHeaders().containsKey("Content-Type")) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        send(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    // the string value of a key in a flat JSON object, "" when absent
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
