// Stand-in for Cloudinary's upload server, which can't be had here: a small working replacement of
// its upload API (POST /v1_1/<cloud>/<resource_type>/upload, multipart/form-data) on 127.0.0.1.
// Each uploaded file is stored in the given folder as <public_id>.<format>, beside
// <public_id>.json, the answer that the client reads. Cloudinary's client reaches it through its
// URL alone: cloudinary://key:secret@demo?upload_prefix=http://127.0.0.1:<port>
package cloudinary;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudinaryServer {
    private static final Pattern UPLOAD_PATH = Pattern.compile("/v1_1/[^/]+/([^/]+)/upload");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer server;
    private final File folder;

    /** Starts the server on 127.0.0.1 at the port (0 picks a free one), storing into folder. */
    public CloudinaryServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1_1/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port folder. */
    public static void main(String[] args) throws IOException {
        CloudinaryServer server = new CloudinaryServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("upload_prefix=http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher path = UPLOAD_PATH.matcher(exchange.getRequestURI().getPath());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundaryAt = contentType.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || !path.matches() || boundaryAt < 0) {
            answer(exchange, 404, error("Unknown API call"));
            return;
        }
        // ISO-8859-1 maps each byte to one char, so the file's bytes survive the split.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = parts(body, "--" + contentType.substring(boundaryAt + 9));
        String file = fields.get("file");
        if (file == null) {
            answer(exchange, 400, error("Missing required parameter - file"));
            return;
        }
        byte[] bytes = file.getBytes(StandardCharsets.ISO_8859_1);
        String publicId = UUID.randomUUID().toString().replace("-", "");
        String format = format(bytes);
        Files.write(new File(folder, publicId + "." + format).toPath(), bytes);

        StringBuilder tags = new StringBuilder();
        String tagList = fields.get("tags");
        if (tagList != null && !tagList.isEmpty()) {
            for (String tag : tagList.split(",")) {
                tags.append(tags.length() == 0 ? "" : ",").append(quote(tag.trim()));
            }
        }
        String type = fields.get("type");
        String json = "{\"public_id\":" + quote(publicId)
                + ",\"type\":" + quote(type == null ? "upload" : type)
                + ",\"tags\":[" + tags + "]"
                + ",\"bytes\":" + bytes.length
                + ",\"format\":" + quote(format)
                + ",\"resource_type\":" + quote(path.group(1)) + "}";
        Files.write(new File(folder, publicId + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        answer(exchange, 200, json);
    }

    /** The form's fields by name, each with its value as it was sent. */
    private static Map<String, String> parts(String body, String boundary) {
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (name.find()) {
                int valueEnd = part.endsWith("\r\n") ? part.length() - 2 : part.length();
                fields.put(name.group(1), part.substring(headersEnd + 4, valueEnd));
            }
        }
        return fields;
    }

    private static String format(byte[] bytes) {
        if (bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "png";
        }
        if (bytes.length > 1 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8) {
            return "jpg";
        }
        return "bin";
    }

    private static String error(String message) {
        return "{\"error\":{\"message\":" + quote(message) + "}}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
