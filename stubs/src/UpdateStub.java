/*
 * Stands in for the update server https://ledger-updates.example/jyb/app/ (Update.check, Update.download):
 * plain static files out of one folder (version.json and the APK its url names), GET and HEAD, with a
 * strong ETag, Range (one range: 206 with Content-Range; a start past the end gives 416, its Content-Range
 * naming the length) and If-Range (an ETag that no longer matches gives the whole file with 200).
 * The query (?t=…) is ignored.
 * The APK is not kept in git: when the file that version.json's url names is missing, the constructor
 * writes it with version.json's size, filled from a fixed seed, so every start serves the same bytes.
 * Each request is logged on stdout (method, name, Range, If-Range, status).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UpdateStub implements HttpHandler {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private final Path dir;

    public UpdateStub(Path dir) {
        this.dir = dir.toAbsolutePath().normalize();
        try {
            JSONObject v = new JSONObject(Files.readString(this.dir.resolve("version.json")));
            String url = v.getString("url");
            Path apk = this.dir.resolve(url.substring(url.lastIndexOf('/') + 1));
            if (!Files.exists(apk)) {
                byte[] b = new byte[(int) v.getLong("size")];
                new Random(20240601L).nextBytes(b);
                b[0] = 'P'; b[1] = 'K'; b[2] = 3; b[3] = 4;   // looks like a zip (an APK) to a sniffer
                Files.write(apk, b);
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    @Override public void handle(HttpExchange x) throws IOException {
        String m = x.getRequestMethod(), name = x.getRequestURI().getPath().substring("/jyb/app/".length());
        String range = x.getRequestHeaders().getFirst("Range"), ifRange = x.getRequestHeaders().getFirst("If-Range");
        Path f = dir.resolve(name).normalize();
        int code = 200;
        try {
            if (!m.equals("GET") && !m.equals("HEAD")) { x.getResponseHeaders().set("Allow", "GET, HEAD"); send(x, code = 405, null); return; }
            if (!f.startsWith(dir) || !Files.isRegularFile(f)) { send(x, code = 404, null); return; }
            byte[] all = Files.readAllBytes(f);
            long len = all.length;
            String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(all), 0, 8) + "\"";
            var h = x.getResponseHeaders();
            h.set("Content-Type", name.endsWith(".json") ? "application/json; charset=utf-8"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
            h.set("ETag", etag);
            h.set("Accept-Ranges", "bytes");
            long from = 0, to = len - 1;
            Matcher r = range == null ? null : RANGE.matcher(range.trim());
            // Range counts only when it is one well-formed range and If-Range (if sent) names the current ETag.
            if (r != null && r.matches() && !(r.group(1).isEmpty() && r.group(2).isEmpty()) && (ifRange == null || ifRange.equals(etag))) {
                if (r.group(1).isEmpty()) from = Math.max(0, len - Long.parseLong(r.group(2)));   // bytes=-n: last n
                else {
                    from = Long.parseLong(r.group(1));
                    if (!r.group(2).isEmpty()) to = Math.min(to, Long.parseLong(r.group(2)));
                }
                if (from >= len || from > to) { h.set("Content-Range", "bytes */" + len); send(x, code = 416, null); return; }
                h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
                code = 206;
            }
            byte[] body = new byte[(int) (to - from + 1)];
            System.arraycopy(all, (int) from, body, 0, body.length);
            send(x, code, body);
        } catch (java.security.NoSuchAlgorithmException e) { throw new IOException(e); }
        finally { System.out.println("update " + m + " " + name + " range=" + range + " if-range=" + ifRange + " -> " + code); }
    }

    /** Content-Length is set for HEAD too (the JDK server sends no body for HEAD and wants -1 then). */
    private static void send(HttpExchange x, int code, byte[] body) throws IOException {
        if (body == null) body = code == 416 ? new byte[0] : (code + "\n").getBytes(StandardCharsets.UTF_8);
        if (x.getRequestMethod().equals("HEAD")) {
            x.getResponseHeaders().set("Content-Length", Long.toString(body.length));
            x.sendResponseHeaders(code, -1);
        } else {
            x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream o = x.getResponseBody()) { o.write(body); }
        }
        x.close();
    }
}
