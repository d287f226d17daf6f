package weatherproxy;

/*
 * Stand-in for the two servers the app talks to, which are not reachable here: the weather proxy
 * API (api.php?param=..., wrapping ipfind key, Dark Sky forecast/history and Google geocode
 * requests) and the direct ipfind.co lookup (/me?auth=KEY). Answers are computed from the request
 * (coordinates, time) and the small places file stubs/weatherproxy/places.csv. Plain JDK only.
 * Run: java weatherproxy.WeatherProxyServer [port]; the app reads the two printed addresses from
 * the system properties weather.proxy.url and weather.iplookup.url.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Unlike the real forecast service, the weather comes from no observation: each value is computed
 * from the coordinates, the local date and hour and a per-place noise seeded by rounded
 * coordinates and the day, so a repeated request gives the same numbers.
 */
public class WeatherProxyServer {
    private final HttpServer server;
    private final List<String[]> places = new ArrayList<>();
    private final Set<String> keys = Collections.synchronizedSet(new HashSet<String>());

    private WeatherProxyServer(int port) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("weatherproxy.places", "stubs/weatherproxy/places.csv")), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty()) places.add(line.trim().split(","));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api.php", this::handleProxy);
        server.createContext("/me", this::handleIpLookup);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "weatherproxy");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static WeatherProxyServer start(int port) {
        try {
            return new WeatherProxyServer(port);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String base() {
        return "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + server.getAddress().getPort();
    }

    public String proxyUrl() {
        return base() + "/api.php?param=";
    }

    public String ipLookupUrl() {
        return base() + "/me?auth=";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        WeatherProxyServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("weather.proxy.url=" + s.proxyUrl());
        System.out.println("weather.iplookup.url=" + s.ipLookupUrl());
    }

    // ---- HTTP ----

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", code == 200 && body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String queryParam(String rawQuery, String name) throws IOException {
        if (rawQuery == null) return null;
        for (String p : rawQuery.split("&")) {
            if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        }
        return null;
    }

    private void handleIpLookup(HttpExchange ex) throws IOException {
        String key = queryParam(ex.getRequestURI().getRawQuery(), "auth");
        if (key == null || !keys.contains(URLDecoder.decode(key, "UTF-8"))) {
            reply(ex, 401, "invalid auth key");
            return;
        }
        // Unlike a real IP lookup, the caller's address picks nothing: the answer is the first row
        // of the places file, or the row whose city matches the system property
        // weatherproxy.ip.place, and only the ip_address field echoes the caller.
        String[] p = places.get(0);
        String wanted = System.getProperty("weatherproxy.ip.place");
        for (String[] row : places) {
            if (row[0].equalsIgnoreCase(wanted)) p = row;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ip_address", ex.getRemoteAddress().getAddress().getHostAddress());
        m.put("city", p[0]);
        m.put("country", p[2]);
        m.put("country_code", p[3]);
        m.put("region", p[1]);
        m.put("timezone", p[6]);
        m.put("latitude", Double.parseDouble(p[4]));
        m.put("longitude", Double.parseDouble(p[5]));
        reply(ex, 200, json(m));
    }

    private void handleProxy(HttpExchange ex) throws IOException {
        String answer;
        try {
            answer = answer(ex.getRequestURI().getRawQuery());
        } catch (RuntimeException | IOException e) {
            answer = null;
        }
        if (answer == null) {
            reply(ex, 400, "bad request");
            return;
        }
        reply(ex, 200, Base64.getUrlEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8)));
    }

    /** Decodes param and answers the wrapped request; null when it cannot. */
    private String answer(String rawQuery) throws IOException {
        String param = queryParam(rawQuery, "param");
        if (param == null) return null;
        param = URLDecoder.decode(param, "UTF-8").replace(' ', '+').trim();
        String inner = param.startsWith("version=") ? param : new String(Base64.getUrlDecoder().decode(
                param.replace('+', '-').replace('/', '_').replace("=", "")), StandardCharsets.UTF_8);
        int r = inner.indexOf("&request=");
        if (r < 0) return null;
        String target = inner.substring(r + "&request=".length());
        String type = queryParam(inner.substring(0, r), "type");
        if ("1".equals(type)) {
            String key = UUID.randomUUID().toString().replace("-", "");
            keys.add(key);
            return key;
        }
        if ("2".equals(type) || "5".equals(type)) {
            String[] c = target.substring(target.lastIndexOf('/') + 1).split(",");
            double lat = Double.parseDouble(c[0]), lng = Double.parseDouble(c[1]);
            if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) return null;
            if ("2".equals(type) && c.length == 2) return forecast(lat, lng, System.currentTimeMillis() / 1000, false);
            if ("5".equals(type) && c.length == 3) return forecast(lat, lng, Long.parseLong(c[2]), true);
            return null;
        }
        if ("4".equals(type)) {
            String q = target.substring(target.indexOf('?') + 1);
            String latlng = queryParam(q, "latlng"), address = queryParam(q, "address");
            List<Object> results = new ArrayList<>();
            if (latlng != null) {
                String[] c = latlng.split(",");
                double lat = Double.parseDouble(c[0]), lng = Double.parseDouble(c[1]);
                if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) return null;
                // Reverse geocoding returns exactly one result, the places row nearest to the
                // point however far away it is, where Google geocoding resolves the actual
                // location and may return several results.
                results.add(geocodeResult(nearest(lat, lng)));
            } else if (address != null) {
                String wanted = URLDecoder.decode(address, "UTF-8").trim().toLowerCase(Locale.ROOT);
                for (String[] p : places) {
                    // An address query is a case-insensitive substring match on each row's "city,
                    // region, country" text, so only names from the places file are found and any
                    // free text outside them gives ZERO_RESULTS, unlike Google's geocoding of
                    // arbitrary addresses.
                    if (!wanted.isEmpty() && formatted(p).toLowerCase(Locale.ROOT).contains(wanted)) results.add(geocodeResult(p));
                }
            } else {
                return null;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("results", results);
            m.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
            return json(m);
        }
        return null;
    }

    // ---- places ----

    private static String formatted(String[] p) {
        return p[0] + (p[1].equals(p[0]) ? "" : ", " + p[1]) + ", " + p[2];
    }

    private static double distanceKm(String[] p, double lat, double lng) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(Double.parseDouble(p[4]));
        double dLng = Math.toRadians(Double.parseDouble(p[5]) - lng);
        double c = Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dLng);
        return 6371 * Math.acos(Math.max(-1, Math.min(1, c)));
    }

    private String[] nearest(double lat, double lng) {
        String[] best = places.get(0);
        for (String[] p : places) {
            if (distanceKm(p, lat, lng) < distanceKm(best, lat, lng)) best = p;
        }
        return best;
    }

    private static Map<String, Object> component(String longName, String shortName, String... types) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("long_name", longName);
        m.put("short_name", shortName);
        List<Object> t = new ArrayList<>();
        Collections.addAll(t, (Object[]) types);
        m.put("types", t);
        return m;
    }

    private static Map<String, Object> geocodeResult(String[] p) {
        List<Object> components = new ArrayList<>();
        // Each result carries only three address components (locality, first-level administrative
        // area, country), where Google's results usually list more, such as postal codes and
        // routes.
        components.add(component(p[0], p[0], "locality", "political"));
        components.add(component(p[1], p[1], "administrative_area_level_1", "political"));
        components.add(component(p[2], p[3], "country", "political"));
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("lat", Double.parseDouble(p[4]));
        location.put("lng", Double.parseDouble(p[5]));
        Map<String, Object> geometry = new LinkedHashMap<>();
        geometry.put("location", location);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("address_components", components);
        m.put("formatted_address", formatted(p));
        m.put("geometry", geometry);
        return m;
    }

    /** The zone of the nearest place within 800 km, else the whole-hour zone of the longitude. */
    private ZoneId zoneFor(double lat, double lng) {
        String[] p = nearest(lat, lng);
        // Unlike Dark Sky, which reports the real time zone of the point, the zone here is that of
        // the nearest place within 800 km, else a whole-hour Etc zone from the longitude; for
        // example, longitude 100 with no place nearby rounds to 7 hours and gives Etc/GMT-7.
        if (distanceKm(p, lat, lng) < 800) return ZoneId.of(p[6]);
        long h = Math.round(lng / 15);
        return ZoneId.of(h == 0 ? "Etc/GMT" : "Etc/GMT" + (h > 0 ? "-" : "+") + Math.abs(h));
    }

    // ---- weather model (Dark Sky layout, us units) ----

    /** A repeatable value in [0,1) for a place, a day and a salt. */
    private static double noise(double lat, double lng, long day, int salt) {
        long h = Double.doubleToLongBits(Math.round(lat * 100) / 100.0) * 31 + Double.doubleToLongBits(Math.round(lng * 100) / 100.0);
        h = (h ^ (day * 0x9E3779B97F4A7C15L) ^ (salt * 0xC2B2AE3D27D4EB4FL)) * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 31;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 29;
        return (h >>> 11) / (double) (1L << 53);
    }

    /** Smooth day-to-day variation: interpolated between the noise of this day and the next. */
    private static double vary(double lat, double lng, ZonedDateTime t, int salt) {
        long day = t.toLocalDate().toEpochDay();
        double f = (t.getHour() * 60 + t.getMinute()) / 1440.0;
        return noise(lat, lng, day, salt) * (1 - f) + noise(lat, lng, day + 1, salt) * f;
    }

    private static double round(double v, int digits) {
        double s = Math.pow(10, digits);
        return Math.round(v * s) / s;
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    /** Sunrise and sunset (unix seconds) of a local day; polar day/night give 00:00/23:59. */
    private static long[] sun(double lat, double lng, ZoneId zone, LocalDate date) {
        long midnight = date.atStartOfDay(zone).toEpochSecond();
        double offsetH = zone.getRules().getOffset(Instant.ofEpochSecond(midnight + 43200)).getTotalSeconds() / 3600.0;
        double decl = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + date.getDayOfYear()) / 365.0));
        double cosH = -Math.tan(Math.toRadians(lat)) * Math.tan(decl);
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15.0;
        double noon = 12 - (lng - 15 * offsetH) / 15.0;
        double rise = Math.max(0, noon - halfDay), set = Math.min(23.99, noon + halfDay);
        return new long[]{midnight + Math.round(rise * 3600), midnight + Math.round(set * 3600)};
    }

    /** The weather at one instant, computed from latitude, season, hour and the place's day noise. */
    private static Map<String, Object> point(double lat, double lng, ZoneId zone, long time) {
        ZonedDateTime t = Instant.ofEpochSecond(time).atZone(zone);
        double hour = t.getHour() + t.getMinute() / 60.0;
        double absLat = Math.abs(lat);
        double season = Math.cos(2 * Math.PI * (t.getDayOfYear() - 200) / 365.0) * (lat >= 0 ? 1 : -1);
        double cloud = clamp(0.05 + 0.95 * vary(lat, lng, t, 1));
        double tempC = 27 - 0.006 * absLat * absLat + 0.15 * absLat * season + 4 * Math.cos(2 * Math.PI * (hour - 15) / 24)
                + (vary(lat, lng, t, 2) - 0.5) * 6 - 2 * cloud;
        double tempF = tempC * 9 / 5 + 32;
        double precipProbability = round(clamp((cloud - 0.6) * 2.4), 2);
        double precipIntensity = precipProbability > 0.3 ? round((precipProbability - 0.3) * 0.15, 4) : 0;
        double humidity = round(clamp(0.4 + 0.45 * cloud + 0.1 * Math.cos(2 * Math.PI * (hour - 4) / 24)), 2);
        double a = 17.27 * tempC / (237.7 + tempC) + Math.log(Math.max(humidity, 0.01));
        double dewPointF = (237.7 * a / (17.27 - a)) * 9 / 5 + 32;
        double windSpeed = round(2 + 16 * vary(lat, lng, t, 3) + absLat / 10, 2);
        long[] sun = sun(lat, lng, zone, t.toLocalDate());
        boolean day = time >= sun[0] && time < sun[1];
        double elevation = day ? Math.sin(Math.PI * (time - sun[0]) / (double) Math.max(1, sun[1] - sun[0])) : 0;
        int uvIndex = (int) Math.round(elevation * (11 - absLat / 9) * (1 - 0.6 * cloud));
        double apparentF = tempF >= 80 ? tempF + (humidity - 0.4) * 12 : tempF <= 50 ? tempF - windSpeed * 0.6 : tempF;
        String precipType = precipIntensity > 0 ? (tempC < 0.5 ? "snow" : "rain") : null;

        String icon, summary;
        if (precipType != null && precipProbability >= 0.5) {
            icon = precipType;
            summary = "snow".equals(precipType) ? "Snow" : precipIntensity > 0.05 ? "Rain" : "Light Rain";
        } else if (windSpeed > 22) {
            icon = "wind";
            summary = "Windy";
        } else if (humidity >= 0.95) {
            icon = "fog";
            summary = "Foggy";
        } else if (cloud > 0.8) {
            icon = "cloudy";
            summary = "Overcast";
        } else if (cloud > 0.35) {
            icon = day ? "partly-cloudy-day" : "partly-cloudy-night";
            summary = cloud > 0.6 ? "Mostly Cloudy" : "Partly Cloudy";
        } else {
            icon = day ? "clear-day" : "clear-night";
            summary = tempF > 75 && humidity > 0.7 ? "Humid" : "Clear";
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("time", time);
        m.put("summary", summary);
        m.put("icon", icon);
        m.put("precipIntensity", precipIntensity);
        m.put("precipProbability", precipProbability);
        if (precipType != null) m.put("precipType", precipType);
        m.put("temperature", round(tempF, 2));
        m.put("apparentTemperature", round(apparentF, 2));
        m.put("dewPoint", round(dewPointF, 2));
        m.put("humidity", humidity);
        m.put("pressure", round(1013 + (0.5 - cloud) * 24 + 4 * Math.cos(2 * Math.PI * hour / 12), 1));
        m.put("windSpeed", windSpeed);
        m.put("windBearing", (int) (vary(lat, lng, t, 4) * 360));
        m.put("cloudCover", round(cloud, 2));
        m.put("uvIndex", uvIndex);
        return m;
    }

    /** One day's summary from its 24 hours. */
    private static Map<String, Object> day(double lat, double lng, ZoneId zone, LocalDate date) {
        long midnight = date.atStartOfDay(zone).toEpochSecond();
        Map<String, Object> noon = point(lat, lng, zone, midnight + 13 * 3600);
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, appMax = -Double.MAX_VALUE, appMin = Double.MAX_VALUE, pop = 0;
        for (int h = 0; h < 24; h++) {
            Map<String, Object> p = point(lat, lng, zone, midnight + h * 3600);
            double temp = (Double) p.get("temperature"), app = (Double) p.get("apparentTemperature");
            min = Math.min(min, temp);
            max = Math.max(max, temp);
            appMin = Math.min(appMin, app);
            appMax = Math.max(appMax, app);
            pop = Math.max(pop, (Double) p.get("precipProbability"));
        }
        long[] sun = sun(lat, lng, zone, date);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("time", midnight);
        m.put("summary", noon.get("summary"));
        m.put("icon", noon.get("icon"));
        m.put("sunriseTime", sun[0]);
        m.put("sunsetTime", sun[1]);
        // The daily entry copies the 13:00 point's fields and adds min/max temperatures, but has
        // none of the fields Dark Sky's daily data also carries, such as moonPhase,
        // temperatureHigh and temperatureLow.
        for (String k : new String[]{"precipIntensity", "precipType", "dewPoint", "humidity", "pressure", "windSpeed", "windBearing", "cloudCover", "uvIndex"}) {
            if (noon.containsKey(k)) m.put(k, noon.get(k));
        }
        m.put("precipProbability", pop);
        m.put("temperatureMin", min);
        m.put("temperatureMax", max);
        m.put("apparentTemperatureMin", appMin);
        m.put("apparentTemperatureMax", appMax);
        return m;
    }

    /** A forecast (49 hours from this hour, 8 days from today) or a history (that day's 24 hours). */
    private String forecast(double lat, double lng, long time, boolean history) {
        ZoneId zone = zoneFor(lat, lng);
        LocalDate today = Instant.ofEpochSecond(time).atZone(zone).toLocalDate();
        long firstHour = history ? today.atStartOfDay(zone).toEpochSecond() : time - time % 3600;
        List<Object> hours = new ArrayList<>();
        for (int h = 0; h < (history ? 24 : 49); h++) hours.add(point(lat, lng, zone, firstHour + h * 3600L));
        List<Object> days = new ArrayList<>();
        for (int d = 0; d < (history ? 1 : 8); d++) days.add(day(lat, lng, zone, today.plusDays(d)));
        Map<String, Object> hourly = new LinkedHashMap<>();
        // The block summaries are just the first hour's and first day's one-word summaries, where
        // Dark Sky writes a text summary of the whole period.
        hourly.put("summary", ((Map<?, ?>) hours.get(0)).get("summary"));
        hourly.put("icon", ((Map<?, ?>) hours.get(0)).get("icon"));
        hourly.put("data", hours);
        Map<String, Object> daily = new LinkedHashMap<>();
        daily.put("summary", ((Map<?, ?>) days.get(0)).get("summary"));
        daily.put("icon", ((Map<?, ?>) days.get(0)).get("icon"));
        daily.put("data", days);
        // The response has only latitude, longitude, timezone, offset, currently, hourly and
        // daily, with no minutely or flags blocks as in Dark Sky's answer.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("latitude", lat);
        m.put("longitude", lng);
        m.put("timezone", zone.getId());
        m.put("offset", zone.getRules().getOffset(Instant.ofEpochSecond(time)).getTotalSeconds() / 3600.0);
        m.put("currently", point(lat, lng, zone, time));
        m.put("hourly", hourly);
        m.put("daily", daily);
        return json(m);
    }

    // ---- JSON ----

    private static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) b.append(',');
                first = false;
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof List) {
            b.append('[');
            for (int i = 0; i < ((List<?>) o).size(); i++) {
                if (i > 0) b.append(',');
                write(b, ((List<?>) o).get(i));
            }
            b.append(']');
        } else if (o instanceof String) {
            b.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else {
            b.append(o);
        }
    }
}
