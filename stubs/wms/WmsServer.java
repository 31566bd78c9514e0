// Stand-in for the outside WMS server that WMSLayer was written for (wms-server.example), which cannot
// be had here. It draws a made-up temperature field for each GetMap instead of real model output.
package wms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * A tiny WMS answering GetMap with a PNG of a smooth temperature-like field, on the loopback address
 * only. Run it with {@code java stubs/wms/WmsServer.java PORT}.
 */
public class WmsServer {

    /** Field values (about degrees Celsius) below this are left transparent when transparent=TRUE. */
    private static final double THRESHOLD = 0;

    private static final AtomicInteger requests = new AtomicInteger();

    /**
     * Starts a server on the given loopback port (0 picks a free one); stop it with {@code stop(0)}.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WmsServer::handle);
        server.start();
        return server;
    }

    /** Number of requests that reached the server so far, answered or not. */
    public static int requestCount() {
        return requests.get();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("WMS stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/wms");
    }

    private static void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        byte[] body;
        int status = 200;
        String type = "image/png";
        try {
            body = getMap(params(ex.getRequestURI().getRawQuery()));
        } catch (RuntimeException e) {
            status = 400;
            type = "text/plain";
            body = ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Query parameters with lower-cased names. */
    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(URLDecoder.decode(key, StandardCharsets.UTF_8).toLowerCase(),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static String required(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return v;
    }

    /** Draws the field over bbox at time; a missing time stands for 1970-01-01T00:00:00Z. */
    private static byte[] getMap(Map<String, String> p) {
        if (!"GetMap".equalsIgnoreCase(p.get("request"))) {
            throw new IllegalArgumentException("only request=GetMap is supported");
        }
        int w = Integer.parseInt(required(p, "width"));
        int h = Integer.parseInt(required(p, "height"));
        String srs = required(p, "srs");
        String[] b = required(p, "bbox").split(",");
        if (b.length != 4) {
            throw new IllegalArgumentException("bbox needs minx,miny,maxx,maxy");
        }
        double minx = Double.parseDouble(b[0]), miny = Double.parseDouble(b[1]);
        double maxx = Double.parseDouble(b[2]), maxy = Double.parseDouble(b[3]);
        double hours = p.containsKey("time") ? Instant.parse(p.get("time")).toEpochMilli() / 3600000d : 0;
        boolean transparent = "TRUE".equalsIgnoreCase(p.get("transparent"));
        boolean mercator = srs.equalsIgnoreCase("EPSG:3857") || srs.equalsIgnoreCase("EPSG:900913");
        // Other projected systems: plane coordinates in metres, about 111 km to a degree.
        double scale = !mercator && Math.max(maxx - minx, maxy - miny) > 720 ? 1 / 111320d : 1;

        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int j = 0; j < h; j++) {
            double y = maxy - (j + 0.5) * (maxy - miny) / h;
            for (int i = 0; i < w; i++) {
                double x = minx + (i + 0.5) * (maxx - minx) / w;
                double lon = x * scale, lat = y * scale;
                if (mercator) {
                    lon = Math.toDegrees(x / 6378137);
                    lat = Math.toDegrees(Math.atan(Math.sinh(y / 6378137)));
                }
                double t = field(lon, lat, hours);
                if (transparent && t < THRESHOLD) {
                    continue;
                }
                float f = (float) Math.max(0, Math.min(1, (t + 30) / 65));
                img.setRGB(i, j, Color.HSBtoRGB(0.7f * (1 - f), 0.8f, 0.95f));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * Warm at the equator, with waves drifting east 2 degrees an hour and a daily warming where the
     * sun is high (UTC noon over longitude 0).
     */
    private static double field(double lon, double lat, double hours) {
        double phi = Math.toRadians(lat);
        double waves = 8 * Math.sin(Math.toRadians(3 * (lon - 2 * hours))) * Math.cos(2 * phi)
                + 4 * Math.cos(Math.toRadians(5 * lon + 4 * lat - 3 * hours));
        double sun = -6 * Math.cos(Math.toRadians(lon + 15 * hours)) * Math.cos(phi);
        return 40 * Math.cos(phi) - 15 + waves + sun;
    }
}
