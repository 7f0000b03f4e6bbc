/*
 * Stand-in for the places web service that the app's PlaceRequest calls, which cannot be reached
 * here. It answers the three requests PlaceRequest makes (autocomplete, details and nearby search,
 * JSON output) from its own small places file, places.tsv beside it, and reports only the fields
 * PlaceRequest reads. Run it alone from the project root with
 *     java stubs/places/PlacesServer.java 8080
 * and start the app with -Dplaces.api.base=http://127.0.0.1:8080 to use it.
 */
package places;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlacesServer {

    private static final double EARTH_RADIUS = 6371000; // metres

    private final List<String[]> places = new ArrayList<>(); // name, vicinity, latitude, longitude
    private final HttpServer server;

    public PlacesServer(Path placesFile, int port) throws IOException {
        for (String line : Files.readAllLines(placesFile, StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#"))
                places.add(line.split("\t"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/autocomplete/json", this::autocomplete);
        server.createContext("/details/json", this::details);
        server.createContext("/nearbysearch/json", this::nearbySearch);
    }

    public static void main(String[] args) throws IOException {
        PlacesServer server = new PlacesServer(Paths.get("stubs/places/places.tsv"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("Places server at http://127.0.0.1:" + server.port());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    // Predictions for the places whose description contains the input, ignoring case
    private void autocomplete(HttpExchange exchange) throws IOException {
        // Predictions come from a case-insensitive substring match on name and vicinity, with no
        // cap on their count, unlike the Places service, which ranks looser matches and returns at
        // most five.
        String input = query(exchange).getOrDefault("input", "").toLowerCase(Locale.ROOT);
        List<String> predictions = new ArrayList<>();
        for (int i = 0; i < places.size(); i++) {
            String description = places.get(i)[0] + ", " + places.get(i)[1];
            if (description.toLowerCase(Locale.ROOT).contains(input))
                predictions.add("{\"description\":" + quote(description) + ",\"reference\":\"" + i + "\"}");
        }
        answer(exchange, "predictions", predictions);
    }

    // The place a prediction's reference names
    private void details(HttpExchange exchange) throws IOException {
        String reference = query(exchange).getOrDefault("reference", "");
        for (int i = 0; i < places.size(); i++)
            if (reference.equals(String.valueOf(i))) {
                send(exchange, "{\"status\":\"OK\",\"result\":" + place(places.get(i)) + "}");
                return;
            }
        send(exchange, "{\"status\":\"NOT_FOUND\"}");
    }

    // The places whose name contains the given name and that lie within the radius of the location
    private void nearbySearch(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String name = query.getOrDefault("name", "").toLowerCase(Locale.ROOT);
        // A missing location falls back to 0,0 and a missing radius to 50000 metres here, unlike
        // the Places service, which answers INVALID_REQUEST without a location.
        String[] location = query.getOrDefault("location", "0,0").split(",");
        double radius = Double.parseDouble(query.getOrDefault("radius", "50000"));
        List<String> results = new ArrayList<>();
        // Every match comes back in one answer, unlike the Places service, which gives at most 20
        // results per page.
        for (String[] place : places)
            if (place[0].toLowerCase(Locale.ROOT).contains(name)
                    && distance(Double.parseDouble(location[0]), Double.parseDouble(location[1]),
                            Double.parseDouble(place[2]), Double.parseDouble(place[3])) <= radius)
                results.add(place(place));
        answer(exchange, "results", results);
    }

    private static String place(String[] place) {
        return "{\"name\":" + quote(place[0]) + ",\"vicinity\":" + quote(place[1])
                + ",\"geometry\":{\"location\":{\"lat\":" + place[2] + ",\"lng\":" + place[3] + "}}}";
    }

    // Great-circle distance in metres (haversine)
    private static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLatitude / 2), 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        // Parameters not read here, including the key, are ignored, while the Places service
        // refuses a request without a valid key.
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        return query;
    }

    private static void answer(HttpExchange exchange, String key, List<String> items) throws IOException {
        send(exchange, "{\"status\":\"" + (items.isEmpty() ? "ZERO_RESULTS" : "OK") + "\",\"" + key + "\":["
                + String.join(",", items) + "]}");
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
