// Stand-in for the OpenWeatherMap API server (api.openweathermap.org/data/2.5/). A small HTTP
// server on 127.0.0.1 that answers GET .../weather and .../forecast/daily for the few cities in
// cities.csv (a class-path resource beside this class), looked up by q=Name or q=Name,cc or by
// lat/lon (nearest city). Values come from the data file; temperatures are in kelvin.
//   java -cp <classes>:<gson> weatherapi.WeatherApiServer [port]
package weatherapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the current-weather and daily-forecast endpoints from fixed per-city rows, which are read
 * once from cities.csv, instead of from live data. Requests run on a four-thread daemon pool.
 * respond picks a city by q or by lat/lon, and the JSON builders fill the reply from that city's
 * row. Unlike OpenWeatherMap, it never reads appid, units or lang. So a request without a valid
 * key is answered here, where the live API gives 401. Temperatures are always kelvin. Cities can
 * be found only by q or lat/lon, never by id or zip.
 */
public final class WeatherApiServer {

    /** Daily items cycle through these conditions, starting at the city's own one. */
    private static final String[][] CONDITIONS = {
            {"800", "Clear", "clear sky", "01d"},
            {"801", "Clouds", "few clouds", "02d"},
            {"802", "Clouds", "scattered clouds", "03d"},
            {"521", "Rain", "shower rain", "09d"},
            {"500", "Rain", "light rain", "10d"},
            {"211", "Thunderstorm", "thunderstorm", "11d"},
            {"600", "Snow", "light snow", "13d"},
            {"741", "Fog", "fog", "50d"},
    };

    private static final class City {
        int id;
        String name;
        String country;
        double lat;
        double lon;
        long population;
        double temp;
        double tempMin;
        double tempMax;
        double pressure;
        double humidity;
        double windSpeed;
        double windDeg;
        double clouds;
        int weatherId;
        String main;
        String description;
        String icon;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<City> cities;
    private final AtomicInteger requests = new AtomicInteger();

    private WeatherApiServer(int port) throws IOException {
        cities = loadCities();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            private final AtomicInteger n = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "weather-api-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    respond(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, error("500", "Internal error: " + e));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** Starts a server on 127.0.0.1:port; port 0 picks any free port. */
    public static WeatherApiServer start(int port) {
        try {
            return new WeatherApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start weather API server on port " + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL the app prefixes to "weather?..." and "forecast/daily?...". */
    public String getApiUrl() {
        return "http://127.0.0.1:" + getPort() + "/data/2.5/";
    }

    /** Number of weather and forecast requests received so far (any outcome). */
    public int requestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WeatherApiServer s = start(port);
        System.out.println(s.getApiUrl());
    }

    // ---------------------------------------------------------------- requests

    private void respond(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        boolean current = path.endsWith("/weather");
        boolean daily = path.endsWith("/forecast/daily");
        if (!current && !daily) {
            send(exchange, 404, error("404", "Internal error"));
            return;
        }
        requests.incrementAndGet();

        City city;
        String q = params.get("q");
        if (q != null) {
            city = findByName(q);
        } else if (params.containsKey("lat") && params.containsKey("lon")) {
            // Unlike the live API, which reports weather for the exact coordinates given, any
            // lat/lon gets the row of the closest listed city, however far away it is.
            city = findNearest(Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon")));
        } else {
            send(exchange, 400, error("400", "Nothing to geocode"));
            return;
        }
        if (city == null) {
            send(exchange, 404, error("404", "city not found"));
            return;
        }

        if (current) {
            send(exchange, 200, currentJson(city));
        } else {
            int cnt = 7;
            if (params.containsKey("cnt")) cnt = Math.max(1, Math.min(16, Integer.parseInt(params.get("cnt"))));
            send(exchange, 200, dailyJson(city, cnt));
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!params.containsKey(key)) params.put(key, value);
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JsonObject error(String cod, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("cod", cod);
        o.addProperty("message", message);
        return o;
    }

    // ---------------------------------------------------------------- lookup

    /** "Name" or "Name,cc", case-insensitive; cc, when given, must be the city's country. */
    private City findByName(String q) {
        String name = q.trim();
        String country = null;
        int comma = name.lastIndexOf(',');
        if (comma >= 0) {
            country = name.substring(comma + 1).trim();
            name = name.substring(0, comma).trim();
        }
        for (City c : cities) {
            if (c.name.equalsIgnoreCase(name) && (country == null || c.country.equalsIgnoreCase(country))) {
                return c;
            }
        }
        return null;
    }

    private City findNearest(double lat, double lon) {
        City best = null;
        double bestDistance = Double.MAX_VALUE;
        for (City c : cities) {
            double d = distance(lat, lon, c.lat, c.lon);
            if (d < bestDistance) {
                bestDistance = d;
                best = c;
            }
        }
        return best;
    }

    /** Central angle between two points (haversine), in radians. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    // ---------------------------------------------------------------- JSON

    private static JsonObject currentJson(City c) {
        // The live reply also carries fields such as visibility, timezone and sys.sunrise/sunset.
        // This one has only the fields built below, and dt is the time of the request rather than
        // of a measurement.
        long now = System.currentTimeMillis() / 1000;
        JsonObject o = new JsonObject();
        o.add("coord", coord(c));
        JsonArray weather = new JsonArray();
        weather.add(weather(c.weatherId, c.main, c.description, c.icon));
        o.add("weather", weather);
        o.addProperty("base", "stations");

        JsonObject main = new JsonObject();
        main.addProperty("temp", round(c.temp));
        main.addProperty("pressure", round(c.pressure));
        main.addProperty("humidity", round(c.humidity));
        main.addProperty("temp_min", round(c.tempMin));
        main.addProperty("temp_max", round(c.tempMax));
        o.add("main", main);

        JsonObject wind = new JsonObject();
        wind.addProperty("speed", round(c.windSpeed));
        wind.addProperty("deg", round(c.windDeg));
        o.add("wind", wind);

        JsonObject clouds = new JsonObject();
        clouds.addProperty("all", round(c.clouds));
        o.add("clouds", clouds);

        o.addProperty("dt", now);

        JsonObject sys = new JsonObject();
        sys.addProperty("country", c.country);
        o.add("sys", sys);

        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("cod", 200);
        return o;
    }

    private static JsonObject dailyJson(City c, int cnt) {
        long todayNoon = LocalDate.now(ZoneOffset.UTC).atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
        int first = conditionIndex(c.icon);

        JsonObject o = new JsonObject();
        o.addProperty("cod", "200");
        o.addProperty("message", 0);
        o.addProperty("cnt", cnt);

        JsonObject city = new JsonObject();
        city.addProperty("id", c.id);
        city.addProperty("name", c.name);
        city.add("coord", coord(c));
        city.addProperty("country", c.country);
        city.addProperty("population", c.population);
        o.add("city", city);

        JsonArray list = new JsonArray();
        // Unlike a real forecast, every day repeats the city's fixed row. After day 0, the
        // condition steps through CONDITIONS from the city's own icon. For example, icon 10d
        // (index 4) gives 11d, 13d and 50d on days 1 to 3, then wraps to 01d.
        for (int i = 0; i < cnt; i++) {
            // day 0 repeats the current values; later days shift by 0, +1 or -1 K (and hPa)
            int shift = i % 3 == 0 ? 0 : i % 3 == 1 ? 1 : -1;
            double lo = c.tempMin + shift;
            double hi = c.tempMax + shift;

            JsonObject item = new JsonObject();
            item.addProperty("dt", todayNoon + i * 86400L);
            JsonObject temp = new JsonObject();
            temp.addProperty("day", round(c.temp + shift));
            temp.addProperty("min", round(lo));
            temp.addProperty("max", round(hi));
            temp.addProperty("night", round(lo));
            temp.addProperty("eve", round(lo + (hi - lo) * 0.75));
            temp.addProperty("morn", round(lo + (hi - lo) * 0.25));
            item.add("temp", temp);
            item.addProperty("pressure", round(c.pressure + shift));
            item.addProperty("humidity", round(c.humidity));

            JsonArray weather = new JsonArray();
            if (i == 0 || first < 0) {
                weather.add(weather(c.weatherId, c.main, c.description, c.icon));
            } else {
                String[] w = CONDITIONS[(first + i) % CONDITIONS.length];
                weather.add(weather(Integer.parseInt(w[0]), w[1], w[2], w[3]));
            }
            item.add("weather", weather);
            item.addProperty("speed", round(c.windSpeed));
            item.addProperty("deg", round(c.windDeg));
            item.addProperty("clouds", round(c.clouds));
            list.add(item);
        }
        o.add("list", list);
        return o;
    }

    private static JsonObject coord(City c) {
        JsonObject coord = new JsonObject();
        coord.addProperty("lon", c.lon);
        coord.addProperty("lat", c.lat);
        return coord;
    }

    private static JsonObject weather(int id, String main, String description, String icon) {
        JsonObject w = new JsonObject();
        w.addProperty("id", id);
        w.addProperty("main", main);
        w.addProperty("description", description);
        w.addProperty("icon", icon);
        return w;
    }

    private static int conditionIndex(String icon) {
        for (int i = 0; i < CONDITIONS.length; i++) {
            if (CONDITIONS[i][3].equals(icon)) return i;
        }
        return -1;
    }

    /** Two decimals; whole values as integers (1012, not 1012.0), as the real API prints them. */
    private static Number round(double v) {
        double r = Math.round(v * 100.0) / 100.0;
        return r == Math.rint(r) ? (Number) Long.valueOf((long) r) : (Number) Double.valueOf(r);
    }

    // ---------------------------------------------------------------- data file

    private static List<City> loadCities() throws IOException {
        InputStream in = WeatherApiServer.class.getResourceAsStream("cities.csv");
        if (in == null) throw new IOException("weatherapi/cities.csv not found on the class path");
        List<City> result = new ArrayList<City>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            String[] header = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] cells = line.split(",", -1);
                if (header == null) {
                    header = cells;
                    continue;
                }
                Map<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < header.length && i < cells.length; i++) {
                    row.put(header[i].trim().toLowerCase(Locale.ROOT), cells[i].trim());
                }
                City c = new City();
                c.id = Integer.parseInt(row.get("id"));
                c.name = row.get("name");
                c.country = row.get("country");
                c.lat = Double.parseDouble(row.get("lat"));
                c.lon = Double.parseDouble(row.get("lon"));
                c.population = Long.parseLong(row.get("population"));
                c.temp = Double.parseDouble(row.get("temp_kelvin"));
                c.tempMin = Double.parseDouble(row.get("temp_min"));
                c.tempMax = Double.parseDouble(row.get("temp_max"));
                c.pressure = Double.parseDouble(row.get("pressure"));
                c.humidity = Double.parseDouble(row.get("humidity"));
                c.windSpeed = Double.parseDouble(row.get("wind_speed"));
                c.windDeg = Double.parseDouble(row.get("wind_deg"));
                c.clouds = Double.parseDouble(row.get("clouds"));
                c.weatherId = Integer.parseInt(row.get("weather_id"));
                c.main = row.get("main");
                c.description = row.get("description");
                c.icon = row.get("icon");
                result.add(c);
            }
        } finally {
            reader.close();
        }
        return result;
    }
}
