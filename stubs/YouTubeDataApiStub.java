/*
 * Stand-in for the YouTube Data API v3, which can't be had here: a small working replacement of the two calls
 * that the app's YouTubeApiService makes, `search` and `videos`, served under /youtube/v3/ from the catalogue
 * in youtube-catalogue.tsv beside this file. JDK only. Start: java stubs/YouTubeDataApiStub.java PORT [CATALOGUE]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class YouTubeDataApiStub {
    record Video(String id, String title, String channel, String publishedAt, String[] thumbnails,
                 String duration, long views) {}

    static final List<Video> catalogue = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        // The catalogue is the second argument, or the one in stubs/ when started from the project's root.
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/youtube-catalogue.tsv");
        for (String line : Files.readAllLines(data)) {
            String[] f = line.split("\t");
            if (line.isBlank() || f[0].equals("id")) continue;
            catalogue.add(new Video(f[0], f[1], f[2], f[3], new String[] {f[4], f[5], f[6]}, f[7], Long.parseLong(f[8])));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/youtube/v3/", YouTubeDataApiStub::handle);
        server.start();
        System.out.println("YouTube Data API stand-in on http://127.0.0.1:" + args[0] + "/youtube/v3/ with "
            + catalogue.size() + " videos");
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String path = exchange.getRequestURI().getPath();
        if (query.getOrDefault("key", "").isEmpty()) {
            send(exchange, 403, "{\"error\":{\"code\":403,\"message\":\"The request is missing a valid API key.\","
                + "\"status\":\"PERMISSION_DENIED\"}}");
        } else if (path.equals("/youtube/v3/search")) {
            // Any catalogue video whose title or channel contains q, ignoring case, comes back in
            // one response with no limit and no page token. The real search endpoint returns five
            // results by default (maxResults), pages on with nextPageToken, and can include
            // channels and playlists.
            String q = query.getOrDefault("q", "").toLowerCase();
            send(exchange, 200, items(catalogue.stream()
                .filter(v -> v.title.toLowerCase().contains(q) || v.channel.toLowerCase().contains(q))
                .map(v -> "{\"id\":{\"kind\":\"youtube#video\",\"videoId\":" + json(v.id) + "},\"snippet\":" + snippet(v) + "}")
                .collect(Collectors.toList())));
        } else if (path.equals("/youtube/v3/videos") && query.containsKey("id")) {
            // The part parameter is neither required nor read here. The real videos endpoint
            // rejects a request without it and returns only the parts it names, while this always
            // sends snippet and contentDetails.
            List<String> found = new ArrayList<>();
            for (String id : query.get("id").split(",")) {
                catalogue.stream().filter(v -> v.id.equals(id)).findFirst().ifPresent(v -> found.add(detail(v)));
            }
            send(exchange, 200, items(found));
        } else if (path.equals("/youtube/v3/videos") && "mostPopular".equals(query.get("chart"))) {
            send(exchange, 200, items(catalogue.stream().sorted(Comparator.comparingLong(Video::views).reversed())
                .map(YouTubeDataApiStub::detail).collect(Collectors.toList())));
        } else {
            send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not found\",\"status\":\"NOT_FOUND\"}}");
        }
    }

    static String detail(Video v) {
        return "{\"id\":" + json(v.id) + ",\"snippet\":" + snippet(v) + ",\"contentDetails\":{\"duration\":"
            + json(v.duration) + "}}";
    }

    static String snippet(Video v) {
        String[] sizes = {"default", "medium", "high"};
        StringBuilder thumbnails = new StringBuilder();
        for (int i = 0; i < sizes.length; i++) {
            thumbnails.append(i == 0 ? "" : ",").append(json(sizes[i])).append(":{\"url\":").append(json(v.thumbnails[i])).append("}");
        }
        return "{\"publishedAt\":" + json(v.publishedAt) + ",\"title\":" + json(v.title) + ",\"channelTitle\":"
            + json(v.channel) + ",\"thumbnails\":{" + thumbnails + "}}";
    }

    static String items(List<String> items) {
        return "{\"kind\":\"youtube#listResponse\",\"items\":[" + String.join(",", items) + "]}";
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
