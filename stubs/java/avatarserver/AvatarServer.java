package avatarserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the avatar server (not rebuilt here): a small HTTP server on 127.0.0.1 over a folder
 * of plain files (stubs/server). It answers the locator, the data version, the avatar catalogue,
 * zips of the data and avatar folders, thumbnails, avatar creation, transcription and performance
 * requests. It can't recognise speech: its transcription only tells how long the recording is. It
 * doesn't render video: in video mode the performance's url is a placeholder file.
 */
public class AvatarServer {

    public static final String DEFAULT_ROOT = "stubs/server";

    private final File root;
    // Created avatars and performance results; the folder of plain files is left as it is.
    private final File work;
    private final HttpServer server;
    private final Map<String, Map<String, String>> requests = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    private final Map<String, Integer> polls = Collections.synchronizedMap(new HashMap<String, Integer>());
    private int nextId = 1;

    public AvatarServer(File root) throws IOException {
        this.root = root;
        this.work = Files.createTempDirectory("avatarserver").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static AvatarServer start() throws IOException {
        AvatarServer avatarServer = new AvatarServer(new File(DEFAULT_ROOT));
        avatarServer.server.start();
        return avatarServer;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/chatavatarsserver.php")) {
                sendJson(exchange, new JSONObject().put("url", getUrl()));
            } else if (path.equals("/webservices/checkversion.php")) {
                sendJson(exchange, new JSONObject().put("data", dataVersion()));
            } else if (path.equals("/webservices/avatars.php")) {
                send(exchange, 200, "application/json", Files.readAllBytes(new File(root, "avatars.json").toPath()));
            } else if (path.equals("/webservices/avatarcreate.php")) {
                sendJson(exchange, new JSONObject().put("avatarlocation", createAvatar(query)));
            } else if (path.equals("/webservices/transcribe.php")) {
                sendJson(exchange, new JSONObject().put("transcription", transcribe(readBody(exchange))));
            } else if (path.equals("/webservices/chatrequest.php")) {
                readBody(exchange);
                sendJson(exchange, new JSONObject().put("requestid", request(query)));
            } else if (path.equals("/webservices/checkvideostatus.php")) {
                sendJson(exchange, checkStatus(query.get("requestid"), "true".equals(query.get("uselocal"))));
            } else if (path.startsWith("/avatarData/") && path.endsWith(".zip")) {
                String name = path.substring("/avatarData/".length(), path.length() - ".zip".length());
                File folder = avatarFolder(name);
                if (folder == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "application/zip", zip(folder));
                }
            } else {
                sendFile(exchange, path);
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // A created avatar, or a folder of avatarData; names with a path in them are refused.
    private File avatarFolder(String name) {
        if (name.contains("/") || name.contains("..")) {
            return null;
        }
        for (File base : new File[] {work, root}) {
            File folder = new File(base, "avatarData/" + name);
            if (folder.isDirectory()) {
                return folder;
            }
        }
        return null;
    }

    // Plain files: thumbnails (/avatars/...) and performance results (/results/...).
    private void sendFile(HttpExchange exchange, String path) throws IOException {
        if (!path.contains("..") && (path.startsWith("/avatars/") || path.startsWith("/results/"))) {
            for (File base : new File[] {work, root}) {
                File file = new File(base, path.substring(1));
                if (file.isFile()) {
                    send(exchange, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream",
                            Files.readAllBytes(file.toPath()));
                    return;
                }
            }
        }
        send(exchange, 404, "text/plain", new byte[0]);
    }

    /**
     * A digest of the app data's file names and contents: it changes when the data does.
     */
    String dataVersion() throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            Path base = new File(root, "avatarData").toPath();
            for (File file : listFiles(new File(root, "avatarData/acdata"))) {
                digest.update(base.relativize(file.toPath()).toString().getBytes(StandardCharsets.UTF_8));
                digest.update(Files.readAllBytes(file.toPath()));
            }
            StringBuilder version = new StringBuilder();
            for (byte b : digest.digest()) {
                version.append(String.format("%02x", b));
            }
            return version.substring(0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static List<File> listFiles(File folder) {
        List<File> files = new ArrayList<File>();
        File[] children = folder.listFiles();
        if (children != null) {
            java.util.Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    files.addAll(listFiles(child));
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }

    // The folder zipped, its entries under the folder's name.
    static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Path base = folder.getParentFile().toPath();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : listFiles(folder)) {
                zip.putNextEntry(new ZipEntry(base.relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Makes the new avatar's folder, holding the chosen options, and answers its name.
     */
    synchronized String createAvatar(Map<String, String> query) throws IOException {
        String name = "created" + nextId++;
        File folder = new File(work, "avatarData/" + name);
        folder.mkdirs();
        StringBuilder options = new StringBuilder();
        for (String key : new String[] {"gender", "eyes", "skin", "hair"}) {
            options.append(key).append('=').append(query.getOrDefault(key, "")).append('\n');
        }
        Files.write(new File(folder, "avatar.properties").toPath(), options.toString().getBytes(StandardCharsets.UTF_8));
        return name;
    }

    /**
     * No speech recognition here: the answer tells the length of the WAV's sound (16-bit mono
     * samples after a 44-byte header).
     */
    static String transcribe(byte[] wav) {
        int samples = Math.max(0, wav.length - 44) / 2;
        int rate = wav.length >= 28 ? (wav[24] & 0xff) | (wav[25] & 0xff) << 8 | (wav[26] & 0xff) << 16 | (wav[27] & 0xff) << 24 : 0;
        double seconds = rate > 0 ? (double) samples / rate : 0;
        return String.format(java.util.Locale.US, "I recorded %.1f seconds of sound", seconds);
    }

    synchronized String request(Map<String, String> query) {
        String id = Integer.toString(nextId++);
        requests.put(id, query);
        polls.put(id, 0);
        return id;
    }

    /**
     * Each poll moves a request on: requested, processing, then done with the url of its result.
     */
    JSONObject checkStatus(String id, boolean useLocal) throws IOException, JSONException {
        Map<String, String> request = id == null ? null : requests.get(id);
        if (request == null) {
            return new JSONObject().put("chatstatus", "unknown");
        }
        int poll = polls.merge(id, 1, Integer::sum);
        if (poll == 1) {
            return new JSONObject().put("chatstatus", "requested");
        } else if (poll == 2) {
            return new JSONObject().put("chatstatus", "processing");
        }
        File results = new File(work, "results");
        results.mkdirs();
        String name = id + (useLocal ? ".xml" : ".mp4");
        byte[] content = useLocal ? bml(request).getBytes(StandardCharsets.UTF_8)
                : ("placeholder for the video of request " + id + "\n").getBytes(StandardCharsets.UTF_8);
        Files.write(new File(results, name).toPath(), content);
        return new JSONObject().put("chatstatus", "done").put("url", getUrl() + "/results/" + name);
    }

    /**
     * The BML of a request: its words as speech, and a face for each emotion phrase
     * ("emotion=start:end" word ranges, "|" between them).
     */
    static String bml(Map<String, String> request) {
        StringBuilder bml = new StringBuilder();
        bml.append("<bml characterId=\"").append(escape(request.getOrDefault("character", ""))).append("\" voice=\"")
                .append(escape(request.getOrDefault("voice", ""))).append("\">\n");
        bml.append("  <speech id=\"speech1\" type=\"text/plain\">").append(escape(request.getOrDefault("utterance", "")))
                .append("</speech>\n");
        String emotion = request.getOrDefault("emotion", "");
        if (!emotion.equals("")) {
            bml.append("  <face type=\"emotion\" emotion=\"").append(escape(emotion)).append("\" amount=\"")
                    .append(escape(request.getOrDefault("intensity", "0"))).append("\"/>\n");
        }
        for (String phrase : request.getOrDefault("emotionalphrases", "").split("\\|")) {
            int equals = phrase.indexOf('=');
            int colon = phrase.indexOf(':');
            if (equals > 0 && colon > equals) {
                bml.append("  <face type=\"emotion\" emotion=\"").append(escape(phrase.substring(0, equals)))
                        .append("\" start=\"speech1:T").append(escape(phrase.substring(equals + 1, colon)))
                        .append("\" end=\"speech1:T").append(escape(phrase.substring(colon + 1))).append("\"/>\n");
            }
        }
        return bml.append("</bml>\n").toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    // With Content-Length: the app's downloads divide by it.
    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
