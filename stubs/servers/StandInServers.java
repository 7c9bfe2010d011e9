// Stand-in for the outside services that Aurora Maps reaches by name: Photon search
// (photon.komoot.io), Valhalla (valhalla1.openstreetmap.de) and OSRM (routing.openstreetmap.de)
// routing, Overpass (overpass.private.coffee), Geofabrik Shortbread MBTiles downloads
// (download.geofabrik.de), BRouter segments (brouter.de) and OpenFreeMap styles
// (tiles.openfreemap.org). One HTTPS server on 127.0.0.1:443 answers by the Host header, computing
// each answer from the request and the data files beside this one; anything else is 404.
// stubs/servers/start runs it as
//   StandInServers DATA_DIR KEYSTORE.p12 PASSWORD CATALOGUE.json [PID: stop when that process ends]
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.*;
import static java.lang.Math.*;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers requests for several public map services from the local data files read in main:
 * geocoding, routing, Overpass queries, tile and routing-file downloads and map styles. The
 * answers are computed, not looked up on the real services, so they differ from them in content:
 * routes ignore the road network, ids are made up, and downloads hold only the region data. main
 * loads every data file and builds every download before the server starts, so the handlers only
 * read the shared static collections.
 */
public class StandInServers {
  record Feature(String layer, String kind, String name, double[][] pts) {} // pts: lon,lat
  record Region(double[] bounds, List<Feature> features) {}
  record Osm(String type, long id, double[][] pts, Map<String, String> tags) {} // pts: lat,lon
  record Blob(byte[] data, String etag, String modified) {}

  static final List<String[]> places = new ArrayList<>();
  static final List<Osm> osm = new ArrayList<>();
  static final Map<String, Region> regions = new LinkedHashMap<>();
  static final List<Feature> streets = new ArrayList<>();
  static final Map<String, Blob> files = new HashMap<>(); // "host/path" -> download
  static Map<String, Object> styles;

  public static void main(String[] a) throws Exception {
    // Ends with the process that started it (Maven for the tests, the shell for a start by hand).
    if (a.length > 4) ProcessHandle.of(Long.parseLong(a[4])).ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
    Path dir = Path.of(a[0]);
    for (String l : lines(dir.resolve("places.txt"))) places.add(l.split("\\|", -1));
    for (String l : lines(dir.resolve("osm.txt"))) {
      String[] t = l.split(" ");
      List<double[]> pts = new ArrayList<>();
      Map<String, String> tags = new LinkedHashMap<>();
      for (String kv : rest(t, pts).split("\\|")) tags.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
      osm.add(new Osm(Map.of("n", "node", "w", "way", "r", "relation").get(t[0]), Long.parseLong(t[1]), pts.toArray(double[][]::new), tags));
    }
    Region region = null;
    for (String l : lines(dir.resolve("regions.txt"))) {
      String[] t = l.split(" ");
      if (t[0].equals("region")) {
        regions.put(t[1], region = new Region(Arrays.stream(t[2].split(",")).mapToDouble(Double::parseDouble).toArray(), new ArrayList<>()));
        continue;
      }
      List<double[]> pts = new ArrayList<>();
      Feature f = new Feature(t[0], t[1], rest(t, pts), pts.toArray(double[][]::new));
      region.features.add(f);
      if (f.layer.equals("streets")) streets.add(f);
    }
    styles = obj(new Json(Files.readString(dir.resolve("style.json"))).value());
    String modified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Files.getLastModifiedTime(dir.resolve("regions.txt")).toInstant().atOffset(ZoneOffset.UTC));
    for (Object o : (List<?>) new Json(Files.readString(Path.of(a[3]))).value()) {
      Map<String, Object> c = obj(o);
      Matcher m = Pattern.compile("https://(download\\.geofabrik\\.de)(/.+)").matcher((String) c.get("url"));
      if (m.matches() && regions.containsKey(c.get("id"))) files.put(m.group(1) + m.group(2), blob(mbtiles(regions.get(c.get("id")), (String) c.get("name")), modified));
    }
    for (Region r : regions.values())
      for (int w = (int) floor(r.bounds[0] / 5) * 5; w <= r.bounds[2]; w += 5)
        for (int s = (int) floor(r.bounds[1] / 5) * 5; s <= r.bounds[3]; s += 5)
          files.put("brouter.de/brouter/segments4/" + (w < 0 ? "W" + -w : "E" + w) + "_" + (s < 0 ? "S" + -s : "N" + s) + ".rd5", blob(rd5(w, s), modified));

    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Path.of(a[1]))) { ks.load(in, a[2].toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, a[2].toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", StandInServers::handle);
    server.setExecutor(Executors.newFixedThreadPool(8));
    server.start();
    System.out.println("stand-in servers on 127.0.0.1:443, downloads: " + new TreeSet<>(files.keySet()));
  }

  static List<String> lines(Path p) throws IOException {
    return Files.readAllLines(p).stream().filter(l -> !l.isBlank() && !l.startsWith("#")).toList();
  }

  /** Reads the "x,y" pairs from the third word on into pts; returns the words after them. */
  static String rest(String[] t, List<double[]> pts) {
    int i = 2;
    for (; i < t.length && t[i].matches("-?[\\d.]+,-?[\\d.]+"); i++) pts.add(Arrays.stream(t[i].split(",")).mapToDouble(Double::parseDouble).toArray());
    return String.join(" ", Arrays.copyOfRange(t, i, t.length));
  }

  // HTTP

  static void handle(HttpExchange ex) {
    try (ex) { try {
      String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
      String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
      Map<String, String> q = form(ex.getRequestURI().getRawQuery());
      boolean post = ex.getRequestMethod().equals("POST");
      boolean done = switch (host) {
        case "photon.komoot.io" -> path.matches("/api/?") && photon(ex, q);
        case "valhalla1.openstreetmap.de" -> path.matches("/route/?") && valhalla(ex, post ? body : q.get("json"));
        case "routing.openstreetmap.de" -> osrm(ex, path, q);
        case "overpass.private.coffee" -> path.equals("/api/interpreter")
            && overpass(ex, !post ? q.get("data") : body.startsWith("data=") ? form(body).get("data") : body);
        case "download.geofabrik.de", "brouter.de" -> files.containsKey(host + path) && download(ex, files.get(host + path));
        case "tiles.openfreemap.org" -> openfreemap(ex, path);
        default -> false;
      };
      if (!done) send(ex, 404, "text/plain", "Not Found".getBytes(UTF_8));
      System.out.println(ex.getResponseCode() + " " + ex.getRequestMethod() + " " + host + ex.getRequestURI());
    } catch (Exception e) {
      e.printStackTrace();
      if (ex.getResponseCode() < 0) send(ex, e instanceof RuntimeException ? 400 : 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
    } } catch (IOException e) {
      e.printStackTrace();
    }
  }

  static Map<String, String> form(String raw) {
    Map<String, String> m = new LinkedHashMap<>();
    if (raw != null) for (String kv : raw.split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
    }
    return m;
  }

  static boolean send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    boolean head = ex.getRequestMethod().equals("HEAD");
    if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
    ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
    if (!head) ex.getResponseBody().write(body);
    return true;
  }

  static boolean json(HttpExchange ex, int code, Object o) throws IOException {
    return send(ex, code, "application/json; charset=utf-8", write(o, new StringBuilder()).toString().getBytes(UTF_8));
  }

  /**
   * A file with ETag and Last-Modified, whole or by a single Range (206), as Geofabrik's and
   * brouter.de's servers answer.
   */
  static boolean download(HttpExchange ex, Blob b) throws IOException {
    Headers in = ex.getRequestHeaders(), out = ex.getResponseHeaders();
    out.set("ETag", b.etag); out.set("Last-Modified", b.modified); out.set("Accept-Ranges", "bytes");
    String range = in.getFirst("Range"), ifRange = in.getFirst("If-Range");
    Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
    int n = b.data.length;
    if (m.matches() && !(m.group(1) + m.group(2)).isEmpty() && (ifRange == null || ifRange.equals(b.etag) || ifRange.equals(b.modified))) {
      long from = m.group(1).isEmpty() ? max(0, n - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
      long to = m.group(1).isEmpty() || m.group(2).isEmpty() ? n - 1 : min(n - 1, Long.parseLong(m.group(2)));
      if (from >= n || from > to) {
        out.set("Content-Range", "bytes */" + n);
        return send(ex, 416, "text/plain", new byte[0]);
      }
      out.set("Content-Range", "bytes " + from + "-" + to + "/" + n);
      return send(ex, 206, "application/octet-stream", Arrays.copyOfRange(b.data, (int) from, (int) to + 1));
    }
    return send(ex, 200, "application/octet-stream", b.data);
  }

  static Blob blob(byte[] data, String modified) throws Exception {
    return new Blob(data, "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)).substring(0, 20) + "\"", modified);
  }

  // Photon

  static String fold(String s) {
    return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
  }

  /**
   * Gazetteer entries whose name contains q (case and accents ignored), names starting with it
   * first, at most limit.
   */
  static boolean photon(HttpExchange ex, Map<String, String> q) throws IOException {
    // Matching is a plain substring test on the folded name, with prefix matches sorted first;
    // Photon itself runs a ranked full-text search over OpenStreetMap data and can find names that
    // do not contain the query word for word.
    String text = q.getOrDefault("q", "").trim();
    if (text.isEmpty()) return json(ex, 400, m("message", "missing search term 'q': /api?q=berlin"));
    int limit = max(1, min(50, Integer.parseInt(q.getOrDefault("limit", "15"))));
    String needle = fold(text);
    List<Object> features = new ArrayList<>();
    places.stream().filter(p -> fold(p[0]).contains(needle)).sorted(Comparator.comparing(p -> !fold(p[0]).startsWith(needle))).limit(limit).forEach(p -> {
      String[] osmTag = p[1].split("=");
      // Every result is reported as a node, and its id is 100000 plus the entry's line position in
      // places.txt, not the id of a real OpenStreetMap object.
      Map<String, Object> props = m("osm_type", "N", "osm_id", 100_000 + places.indexOf(p), "osm_key", osmTag[0], "osm_value", osmTag[1],
          "type", osmTag[0].equals("place") ? osmTag[1] : p[3].isEmpty() ? "other" : "house", "countrycode", p[8]);
      String[] keys = {"name", null, "street", "housenumber", "postcode", "city", "state", "country"};
      for (int i = 0; i < keys.length; i++) if (keys[i] != null && !p[i].isEmpty()) props.put(keys[i], p[i]);
      features.add(m("type", "Feature", "geometry", m("type", "Point", "coordinates", List.of(Double.parseDouble(p[10]), Double.parseDouble(p[9]))), "properties", props));
    });
    return json(ex, 200, m("type", "FeatureCollection", "features", features));
  }

  // Valhalla and OSRM

  static boolean valhallaError(HttpExchange ex, int code, String error) throws IOException {
    return json(ex, 400, m("error_code", code, "error", error, "status_code", 400, "status", "Bad Request"));
  }

  /**
   * POST /route: Valhalla's answer in the Directions API shape (format=osrm), one route per
   * alternate asked for.
   */
  static boolean valhalla(HttpExchange ex, String body) throws IOException {
    Map<String, Object> req;
    try { req = obj(new Json(body).value()); } catch (RuntimeException e) { return valhallaError(ex, 100, "Failed to parse json request"); }
    List<double[]> stops = new ArrayList<>();
    for (Object o : (List<?>) req.getOrDefault("locations", List.of())) stops.add(new double[] {num(obj(o).get("lat"), 99), num(obj(o).get("lon"), 999)});
    if (stops.size() < 2) return valhallaError(ex, 120, "Insufficient number of locations provided");
    if (stops.stream().anyMatch(s -> abs(s[0]) > 90 || abs(s[1]) > 180)) return valhallaError(ex, 130, "Failed to parse location");
    String costing = String.valueOf(req.get("costing"));
    int limit = switch (costing) { case "auto" -> 5_000_000; case "bicycle" -> 500_000; case "pedestrian" -> 250_000; default -> 0; };
    if (limit == 0) return valhallaError(ex, 125, "No costing method found for '" + costing + "'");
    double length = 0;
    for (int i = 1; i < stops.size(); i++) length += meters(stops.get(i - 1), stops.get(i));
    if (length > limit) return valhallaError(ex, 154, "Path distance exceeds the max distance limit: " + limit + " meters");
    if (tooClose(stops)) return valhallaError(ex, 442, "No path could be found for input");
    Map<String, Object> options = obj(obj(req.getOrDefault("costing_options", Map.of())).getOrDefault(costing, Map.of()));
    // The request's "format" field is never read, so every answer has the OSRM shape; Valhalla
    // itself answers in its own trip format unless the request asks for format osrm.
    return routes(ex, stops, costing, options, 1 + min(2, (int) num(req.get("alternates"), 0)), "polyline6");
  }

  /**
   * GET /routed-{car,bike,foot}/route/v1/PROFILE/lon,lat;lon,lat?alternatives&geometries: the same
   * computed routes.
   */
  static boolean osrm(HttpExchange ex, String path, Map<String, String> q) throws IOException {
    Matcher m = Pattern.compile("/routed-(car|bike|foot)/route/v1/[a-z]+/([^/]+?)(\\.json)?").matcher(path);
    if (!m.matches()) return false;
    List<double[]> stops = new ArrayList<>();
    for (String c : m.group(2).split(";")) {
      Matcher p = Pattern.compile("(-?[\\d.]+),(-?[\\d.]+)").matcher(c);
      if (!p.matches() || abs(Double.parseDouble(p.group(1))) > 180 || abs(Double.parseDouble(p.group(2))) > 90)
        return json(ex, 400, m("code", "InvalidQuery", "message", "Query string malformed close to position " + path.indexOf(c)));
      stops.add(new double[] {Double.parseDouble(p.group(2)), Double.parseDouble(p.group(1))});
    }
    if (stops.size() < 2) return json(ex, 400, m("code", "InvalidQuery", "message", "Number of coordinates needs to be at least two."));
    if (tooClose(stops)) return json(ex, 400, m("code", "NoRoute", "message", "Impossible route between points"));
    String alternatives = q.getOrDefault("alternatives", "false");
    int count = 1 + (alternatives.equals("true") ? 1 : alternatives.matches("\\d+") ? min(2, Integer.parseInt(alternatives)) : 0);
    String costing = Map.of("car", "auto", "bike", "bicycle", "foot", "pedestrian").get(m.group(1));
    return routes(ex, stops, costing, Map.of(), count, q.getOrDefault("geometries", "polyline"));
  }

  static boolean tooClose(List<double[]> stops) {
    for (int i = 1; i < stops.size(); i++) if (meters(stops.get(i - 1), stops.get(i)) < 1) return true;
    return false;
  }

  static boolean routes(HttpExchange ex, List<double[]> stops, String costing, Map<String, Object> o, int count, String geometries) throws IOException {
    List<Object> routes = new ArrayList<>();
    for (int k = 0; k < count; k++) routes.add(route(stops, costing, o, k, geometries));
    // The body holds only "routes", without the "code" and "waypoints" fields that OSRM returns
    // beside them.
    return json(ex, 200, m("routes", routes));
  }

  static final class Step {
    List<double[]> g; double d, t; int limit; String name, type, modifier, instruction, verbal; double bearingBefore, bearingAfter;
  }

  /**
   * Route k: each leg goes in two straight pieces through a bend beside the direct line; the bend's
   * offset depends on k and on the avoidance options. Speed limits and speeds come from the piece
   * length and the travel mode.
   */
  static Map<String, Object> route(List<double[]> stops, String costing, Map<String, Object> o, int k, String geometries) {
    boolean car = costing.equals("auto"), highways = num(o.get("use_highways"), 0.5) > 0, tolls = num(o.get("use_tolls"), 0.5) > 0;
    boolean ferries = num(o.get("use_ferry"), 0.5) > 0, shortest = num(o.get("use_distance"), 0) >= 0.5;
    double base = new double[] {0.08, -0.16, 0.27}[k];
    double offset = signum(base) * (abs(base) + (highways ? 0 : 0.1) + (tolls ? 0 : 0.05) + (ferries ? 0 : 0.03)) * (shortest ? 0.5 : 1);
    String verb = car ? "Drive" : costing.equals("bicycle") ? "Bike" : "Walk", mode = car ? "driving" : costing.equals("bicycle") ? "cycling" : "walking";
    List<Object> legs = new ArrayList<>();
    List<double[]> all = new ArrayList<>();
    double distance = 0, duration = 0;
    for (int leg = 1; leg < stops.size(); leg++) {
      double[] a = stops.get(leg - 1), b = stops.get(leg);
      double d = meters(a, b), lat = toRadians((a[0] + b[0]) / 2);
      double east = (b[1] - a[1]) * cos(lat), north = b[0] - a[0], norm = hypot(east, north);
      // The bend sits beside the midpoint of the straight line from a to b, offset perpendicular
      // to it by offset times the leg length. No road data shapes the line; the region's streets
      // only lend their names through street(), while a real router follows the road network.
      double[] bend = {(a[0] + b[0]) / 2 - east / norm * offset * d / 111_195, (a[1] + b[1]) / 2 + north / norm * offset * d / 111_195 / cos(lat)};
      List<Step> steps = new ArrayList<>();
      for (double[][] piece : new double[][][] {{a, bend}, {bend, b}, {b, b}}) {
        Step s = new Step();
        double len = meters(piece[0], piece[1]);
        int n = (int) max(1, min(40, ceil(len / 250)));
        s.g = new ArrayList<>();
        for (int i = 0; i <= n; i++) s.g.add(new double[] {r6(piece[0][0] + (piece[1][0] - piece[0][0]) * i / n), r6(piece[0][1] + (piece[1][1] - piece[0][1]) * i / n)});
        s.d = r1(len);
        s.limit = len > 15_000 && car && highways ? (tolls ? 130 : 110) : len > 3_000 ? 90 : 50;
        s.t = r1(len / ((car ? s.limit * 0.8 * (shortest ? 0.9 : 1) : costing.equals("bicycle") ? 18 : 5.1) / 3.6));
        s.name = street(new double[] {(piece[0][0] + piece[1][0]) / 2, (piece[0][1] + piece[1][1]) / 2});
        steps.add(s);
      }
      Step s0 = steps.get(0), s1 = steps.get(1), s2 = steps.get(2);
      s0.type = "depart";
      s0.bearingAfter = bearing(a, bend);
      s0.instruction = verb + " " + compass(s0.bearingAfter) + (s0.name.isEmpty() ? "" : " on " + s0.name) + ".";
      s1.bearingBefore = s0.bearingAfter;
      s1.bearingAfter = bearing(bend, b);
      s1.modifier = modifier(s1.bearingAfter - s1.bearingBefore);
      s1.type = !s1.modifier.equals("straight") ? "turn" : s1.name.equals(s0.name) ? "continue" : "new name";
      s1.verbal = (s1.type.equals("turn") ? "turn " + s1.modifier : "continue") + (s1.name.isEmpty() ? "" : " onto " + s1.name);
      s1.instruction = cap(s1.verbal) + ".";
      s2.type = "arrive";
      s2.bearingBefore = s1.bearingAfter;
      String where = leg == stops.size() - 1 ? "your destination" : "stop " + leg;
      s2.verbal = "you will arrive at " + where;
      s2.instruction = "You have arrived at " + where + ".";
      List<Object> stepJson = new ArrayList<>(), maxspeed = new ArrayList<>();
      List<double[]> legLine = new ArrayList<>(s0.g);
      legLine.addAll(s1.g.subList(1, s1.g.size()));
      for (int i = 0; i < 3; i++) {
        Step s = steps.get(i), next = i < 2 ? steps.get(i + 1) : null;
        double near = car ? 400 : 100;
        List<Object> voice = new ArrayList<>(), banner = new ArrayList<>();
        if (next != null) {
          if (s.d > 2 * near) voice.add(voice(s.d, (i == 0 ? s.instruction.replaceFirst("\\.$", "") : "Continue" + (s.name.isEmpty() ? "" : " on " + s.name)) + " for " + spoken(s.d) + "."));
          if (s.d > near) voice.add(voice(near, "In " + spoken(near) + ", " + next.verbal + "."));
          voice.add(voice(r1(min(s.d, near / 4)), next.type.equals("arrive") ? next.instruction : cap(next.verbal) + "."));
          String text = next.name.isEmpty() || next.type.equals("arrive") ? next.instruction.replaceFirst("\\.$", "") : next.name;
          banner.add(m("distanceAlongGeometry", s.d, "primary", m("text", text, "type", next.type, "modifier", next.modifier)));
          for (int j = 1; j < s.g.size(); j++) maxspeed.add(m("speed", s.limit, "unit", "km/h"));
        }
        double[] at = s.g.get(0);
        stepJson.add(m("distance", s.d, "duration", s.t, "weight", s.t, "geometry", geometry(s.g, geometries), "name", s.name, "mode", mode,
            "maneuver", m("location", List.of(at[1], at[0]), "bearing_before", (int) s.bearingBefore, "bearing_after", (int) s.bearingAfter, "type", s.type,
                "modifier", s.modifier, "instruction", s.instruction),
            "voiceInstructions", voice, "bannerInstructions", banner));
      }
      double legDistance = r1(s0.d + s1.d), legDuration = r1(s0.t + s1.t);
      String summary = String.join(", ", new LinkedHashSet<>(List.of(s0.name, s1.name))).replaceAll("^, |, $", "");
      legs.add(m("distance", legDistance, "duration", legDuration, "weight", legDuration, "summary", summary, "steps", stepJson,
          "annotation", m("maxspeed", maxspeed)));
      if (!all.isEmpty()) legLine.remove(0);
      all.addAll(legLine);
      distance += legDistance;
      duration += legDuration;
    }
    return m("distance", r1(distance), "duration", r1(duration), "weight", r1(duration), "weight_name", car ? "auto" : costing,
        "geometry", geometry(all, geometries), "legs", legs, "voiceLocale", "en-US");
  }

  static Map<String, Object> voice(double at, String text) {
    return m("distanceAlongGeometry", at, "announcement", text,
        "ssmlAnnouncement", "<speak><amazon:effect name=\"drc\"><prosody rate=\"1.08\">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</prosody></amazon:effect></speak>");
  }

  static String spoken(double m) {
    if (m < 1000) return round(m / 10) * 10 + " metres";
    String km = String.format(Locale.ROOT, "%.1f", m / 1000).replaceFirst("\\.0$", "");
    return km + (km.equals("1") ? " kilometre" : " kilometres");
  }

  static String cap(String s) { return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1); }

  static String compass(double b) {
    return new String[] {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"}[(int) round(b / 45) % 8];
  }

  static String modifier(double delta) {
    double d = (delta % 360 + 360) % 360;
    return d < 20 || d > 340 ? "straight" : d < 60 ? "slight right" : d < 140 ? "right" : d < 175 ? "sharp right"
        : d <= 185 ? "uturn" : d < 220 ? "sharp left" : d < 300 ? "left" : "slight left";
  }

  /**
   * The name of the nearest street of the region data within 3 km of the point (lat,lon), else "".
   */
  static String street(double[] p) {
    String best = "";
    double bestMeters = 3000;
    for (Feature f : streets)
      for (int i = 1; i < f.pts.length; i++)
        for (int j = 0; j <= 10; j++) {
          double[] q = {f.pts[i - 1][1] + (f.pts[i][1] - f.pts[i - 1][1]) * j / 10, f.pts[i - 1][0] + (f.pts[i][0] - f.pts[i - 1][0]) * j / 10};
          double d = meters(p, q);
          if (d < bestMeters) { bestMeters = d; best = f.name; }
        }
    return best;
  }

  static Object geometry(List<double[]> line, String format) {
    if (format.equals("geojson")) return m("type", "LineString", "coordinates", line.stream().map(p -> List.of(p[1], p[0])).toList());
    double factor = format.equals("polyline6") ? 1e6 : 1e5;
    StringBuilder out = new StringBuilder();
    long lastLat = 0, lastLon = 0;
    for (double[] p : line) {
      long lat = round(p[0] * factor), lon = round(p[1] * factor);
      for (long v : new long[] {lat - lastLat, lon - lastLon}) {
        v = v < 0 ? ~(v << 1) : v << 1;
        for (; v >= 0x20; v >>= 5) out.append((char) ((0x20 | (v & 0x1f)) + 63));
        out.append((char) (v + 63));
      }
      lastLat = lat; lastLon = lon;
    }
    return out.toString();
  }

  static double meters(double[] a, double[] b) {
    double h = pow(sin(toRadians(b[0] - a[0]) / 2), 2) + cos(toRadians(a[0])) * cos(toRadians(b[0])) * pow(sin(toRadians(b[1] - a[1]) / 2), 2);
    return 2 * 6_371_008.8 * asin(sqrt(min(1, h)));
  }

  static double bearing(double[] a, double[] b) {
    double f1 = toRadians(a[0]), f2 = toRadians(b[0]), dl = toRadians(b[1] - a[1]);
    return (round(toDegrees(atan2(sin(dl) * cos(f2), cos(f1) * sin(f2) - sin(f1) * cos(f2) * cos(dl)))) + 360) % 360;
  }

  static double r1(double v) { return round(v * 10) / 10.0; }

  static double r6(double v) { return round(v * 1e6) / 1e6; }

  // Overpass

  /**
   * Runs the statements of an Overpass QL query in order: each selector "TYPE[tags](s,w,n,e);" adds
   * the matching elements to the current set, and each "out [center] [N];" prints that set (at most
   * N) and empties it.
   */
  static boolean overpass(HttpExchange ex, String query) throws IOException {
    // Overpass itself answers a query that lacks [out:json] in XML, its default output format;
    // here such a query is refused with 400.
    if (query == null || !query.contains("[out:json]"))
      return send(ex, 400, "text/plain", "Error: the stand-in answers [out:json] queries only".getBytes(UTF_8));
    Matcher m = Pattern.compile("(nwr|nw|nr|wr|node|way|relation)((?:\\[[^\\]]*\\])*)\\((-?[\\d.]+),(-?[\\d.]+),(-?[\\d.]+),(-?[\\d.]+)\\);|out([a-z ]*?) *(\\d*);").matcher(query);
    Pattern tag = Pattern.compile("\\[\"([^\"]+)\"(?:(=|!=|~|!~)\"([^\"]*)\")?\\]");
    List<Object> elements = new ArrayList<>();
    Set<Osm> set = new LinkedHashSet<>();
    while (m.find()) {
      if (m.group(1) != null) {
        String types = m.group(1);
        double s = Double.parseDouble(m.group(3)), w = Double.parseDouble(m.group(4)), n = Double.parseDouble(m.group(5)), e = Double.parseDouble(m.group(6));
        for (Osm el : osm) {
          String t = el.type;
          if (!(types.equals(t) || types.length() <= 3 && types.contains(t.substring(0, 1)))) continue;
          if (Arrays.stream(el.pts).noneMatch(p -> p[0] >= s && p[0] <= n && p[1] >= w && p[1] <= e)) continue;
          boolean ok = true;
          for (Matcher f = tag.matcher(m.group(2)); f.find() && ok; ) {
            String v = el.tags.get(f.group(1)), op = f.group(2);
            ok = op == null ? v != null : switch (op) {
              case "=" -> f.group(3).equals(v);
              case "!=" -> !f.group(3).equals(v);
              case "~" -> v != null && Pattern.compile(f.group(3)).matcher(v).find();
              default -> v == null || !Pattern.compile(f.group(3)).matcher(v).find();
            };
          }
          if (ok) set.add(el);
        }
      } else {
        boolean center = m.group(7).contains("center");
        set.stream().limit(m.group(8).isEmpty() ? Long.MAX_VALUE : Long.parseLong(m.group(8))).forEach(el -> {
          // Ways and relations are printed without their node or member lists, which Overpass
          // includes at its default verbosity.
          Map<String, Object> out = m("type", el.type, "id", el.id);
          if (el.type.equals("node")) { out.put("lat", el.pts[0][0]); out.put("lon", el.pts[0][1]); }
          else if (center) {
            DoubleSummaryStatistics lat = Arrays.stream(el.pts).mapToDouble(p -> p[0]).summaryStatistics(), lon = Arrays.stream(el.pts).mapToDouble(p -> p[1]).summaryStatistics();
            out.put("center", m("lat", r6((lat.getMin() + lat.getMax()) / 2), "lon", r6((lon.getMin() + lon.getMax()) / 2)));
          }
          out.put("tags", el.tags);
          elements.add(out);
        });
        // Overpass keeps the default set after out, and a new selector statement replaces that set
        // instead of adding to it. Here each selector adds to the set and out empties it, so
        // separate selectors act as a union and a later out never repeats earlier elements.
        set.clear();
      }
    }
    return json(ex, 200, m("elements", elements));
  }

  // OpenFreeMap

  static boolean openfreemap(HttpExchange ex, String path) throws IOException {
    Matcher style = Pattern.compile("/styles/([a-z]+)").matcher(path);
    return style.matches() && obj(styles.get("palettes")).containsKey(style.group(1))
      && json(ex, 200, fill(styles.get("style"), obj(obj(styles.get("palettes")).get(style.group(1)))));
  }

  static Object fill(Object o, Map<String, Object> palette) {
    if (o instanceof String s && s.startsWith("$")) return palette.get(s.substring(1));
    if (o instanceof List<?> l) return l.stream().map(x -> fill(x, palette)).toList();
    if (o instanceof Map<?, ?> map) {
      Map<String, Object> out = new LinkedHashMap<>();
      map.forEach((k, v) -> out.put((String) k, fill(v, palette)));
      return out;
    }
    return o;
  }

  // BRouter segments

  /**
   * A segments4 file as the BRouter stand-in checks it: an index of 25 longs (format version 11 in
   * the top 16 bits, the end offset of each 1x1 degree sub-tile below), then per sub-tile the
   * region streets' points in it, every 100 m.
   */
  static byte[] rd5(int west, int south) {
    // Real BRouter segment files hold the routing graph of the area. These files hold only the
    // index layout and the street points, so they are enough for a client that checks the index
    // but not for routing.
    ByteArrayOutputStream[] sub = new ByteArrayOutputStream[25];
    for (int i = 0; i < 25; i++) sub[i] = new ByteArrayOutputStream();
    for (Feature f : streets)
      for (int i = 1; i < f.pts.length; i++) {
        double[] a = f.pts[i - 1], b = f.pts[i];
        int n = (int) ceil(meters(new double[] {a[1], a[0]}, new double[] {b[1], b[0]}) / 100);
        for (int j = 0; j < n; j++) {
          double lon = a[0] + (b[0] - a[0]) * j / n, lat = a[1] + (b[1] - a[1]) * j / n;
          if (lon < west || lon >= west + 5 || lat < south || lat >= south + 5) continue;
          DataOutputStream out = new DataOutputStream(sub[(int) (lon - west) * 5 + (int) (lat - south)]);
          try { out.writeInt((int) round((lon + 180) * 1e6)); out.writeInt((int) round((lat + 90) * 1e6)); } catch (IOException e) { throw new UncheckedIOException(e); }
        }
      }
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    DataOutputStream index = new DataOutputStream(file);
    long end = 200;
    try {
      for (ByteArrayOutputStream s : sub) index.writeLong(11L << 48 | (end += s.size()));
      for (ByteArrayOutputStream s : sub) s.writeTo(file);
    } catch (IOException e) { throw new UncheckedIOException(e); }
    return file.toByteArray();
  }

  // Shortbread MBTiles

  /**
   * An MBTiles (SQLite) file with the region's features as gzipped Mapbox vector tiles, zoom 0 to
   * 14.
   */
  static byte[] mbtiles(Region r, String name) throws IOException {
    Map<String, List<Feature>> tiles = new TreeMap<>(Comparator.comparingInt((String k) -> Integer.parseInt(k.split("/")[0])).thenComparing(k -> k));
    for (Feature f : r.features)
      for (int z = 0; z <= 14; z++) {
        Set<String> keys = new HashSet<>();
        int n = 1 << z;
        double[][] w = Arrays.stream(f.pts).map(p -> world(p, n)).toArray(double[][]::new);
        if (f.layer.equals("water_polygons")) {
          DoubleSummaryStatistics x = Arrays.stream(w).mapToDouble(p -> p[0]).summaryStatistics(), y = Arrays.stream(w).mapToDouble(p -> p[1]).summaryStatistics();
          for (int tx = (int) x.getMin(); tx <= (int) x.getMax(); tx++) for (int ty = (int) y.getMin(); ty <= (int) y.getMax(); ty++) keys.add(z + "/" + tx + "/" + ty);
        } else for (int i = 0; i < w.length; i++) {
          double[] a = w[max(0, i - 1)], b = w[i];
          int steps = (int) ceil(max(abs(b[0] - a[0]), abs(b[1] - a[1])) * 4) + 1;
          for (int j = 0; j <= steps; j++) keys.add(z + "/" + (int) (a[0] + (b[0] - a[0]) * j / steps) + "/" + (int) (a[1] + (b[1] - a[1]) * j / steps));
        }
        for (String key : keys) tiles.computeIfAbsent(key, x -> new ArrayList<>()).add(f);
      }
    List<List<Object>> rows = new ArrayList<>();
    for (Map.Entry<String, List<Feature>> e : tiles.entrySet()) {
      int[] t = Arrays.stream(e.getKey().split("/")).mapToInt(Integer::parseInt).toArray();
      byte[] tile = mvt(e.getValue(), t[0], t[1], t[2]);
      if (tile != null) rows.add(List.of((long) t[0], (long) t[1], (long) ((1 << t[0]) - 1 - t[2]), tile));
    }
    double[] b = r.bounds;
    List<Object> layers = new ArrayList<>();
    // The Shortbread schema defines many more layers, such as buildings, land cover and
    // boundaries. These files declare only these three, and tiles hold only the region's features
    // in them.
    for (String id : List.of("streets", "water_polygons", "place_labels")) layers.add(m("id", id, "fields", m("kind", "String", "name", "String"), "minzoom", 0, "maxzoom", 14));
    List<List<Object>> meta = new ArrayList<>();
    Map<String, Object> values = m("name", name, "format", "pbf", "type", "baselayer", "version", "1.0", "minzoom", "0", "maxzoom", "14",
        "bounds", b[0] + "," + b[1] + "," + b[2] + "," + b[3], "center", String.format(Locale.ROOT, "%.4f,%.4f,10", (b[0] + b[2]) / 2, (b[1] + b[3]) / 2),
        "description", "Shortbread vector tiles of " + name + " (stand-in)", "attribution", "© OpenStreetMap contributors",
        "json", write(m("vector_layers", layers), new StringBuilder()).toString());
    values.forEach((k, v) -> meta.add(List.of(k, v)));
    return sqlite(List.of(
        List.of("metadata", meta, "CREATE TABLE metadata (name text, value text)"),
        List.of("tiles", rows, "CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)")));
  }

  static double[] world(double[] lonLat, int n) {
    double s = sin(toRadians(max(-85.05, min(85.05, lonLat[1]))));
    return new double[] {(lonLat[0] + 180) / 360 * n, (0.5 - log((1 + s) / (1 - s)) / (4 * PI)) * n};
  }

  /** Protocol buffers writer. */
  static final class Pb extends ByteArrayOutputStream {
    Pb v(long x) { for (; (x & ~0x7FL) != 0; x >>>= 7) write((int) (x & 0x7F | 0x80)); write((int) x); return this; }
    Pb uint(int field, long x) { return v(field << 3).v(x); }
    Pb bytes(int field, byte[] b) { v(field << 3 | 2).v(b.length); write(b, 0, b.length); return this; }
    Pb str(int field, String s) { return bytes(field, s.getBytes(UTF_8)); }
  }

  /**
   * A gzipped vector tile (MVT 2) of the features at z/x/y, or null when none keeps a shape at this
   * zoom.
   */
  static byte[] mvt(List<Feature> features, int z, int x, int y) throws IOException {
    Pb tile = new Pb();
    for (String layer : List.of("streets", "water_polygons", "place_labels")) {
      Pb l = new Pb().uint(15, 2).str(1, layer);
      List<String> keys = new ArrayList<>(), values = new ArrayList<>();
      int count = 0;
      for (Feature f : features) {
        if (!f.layer.equals(layer)) continue;
        List<long[]> pts = new ArrayList<>();
        for (double[] p : f.pts) {
          double[] w = world(p, 1 << z);
          long[] c = {round((w[0] - x) * 4096), round((w[1] - y) * 4096)};
          if (pts.isEmpty() || !Arrays.equals(pts.get(pts.size() - 1), c)) pts.add(c);
        }
        if (layer.equals("water_polygons") && pts.size() > 1 && Arrays.equals(pts.get(0), pts.get(pts.size() - 1))) pts.remove(pts.size() - 1);
        int type = f.pts.length == 1 ? 1 : layer.equals("water_polygons") ? 3 : 2;
        if (type == 3) {
          double area = 0;
          for (int i = 0; i < pts.size(); i++) { long[] a = pts.get(i), b = pts.get((i + 1) % pts.size()); area += a[0] * b[1] - b[0] * a[1]; }
          if (area == 0 || pts.size() < 3) continue;
          if (area < 0) Collections.reverse(pts);
        } else if (type == 2 && pts.size() < 2) continue;
        Pb g = new Pb().v(1 | 1 << 3);
        long cx = 0, cy = 0;
        for (int i = 0; i < pts.size(); i++) {
          if (i == 1) g.v(2 | (pts.size() - 1) << 3);
          g.v(zigzag(pts.get(i)[0] - cx)).v(zigzag(pts.get(i)[1] - cy));
          cx = pts.get(i)[0]; cy = pts.get(i)[1];
        }
        if (type == 3) g.v(7 | 1 << 3);
        Pb tags = new Pb();
        for (String[] kv : new String[][] {{"kind", f.kind}, {"name", f.name}}) {
          if (!keys.contains(kv[0])) keys.add(kv[0]);
          if (!values.contains(kv[1])) values.add(kv[1]);
          tags.v(keys.indexOf(kv[0])).v(values.indexOf(kv[1]));
        }
        l.bytes(2, new Pb().uint(1, ++count).bytes(2, tags.toByteArray()).uint(3, type).bytes(4, g.toByteArray()).toByteArray());
      }
      if (count == 0) continue;
      for (String k : keys) l.str(3, k);
      for (String v : values) l.bytes(4, new Pb().str(1, v).toByteArray());
      tile.bytes(3, l.uint(5, 4096).toByteArray());
    }
    if (tile.size() == 0) return null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (GZIPOutputStream gz = new GZIPOutputStream(out)) { tile.writeTo(gz); }
    return out.toByteArray();
  }

  static long zigzag(long v) { return v << 1 ^ v >> 63; }

  // SQLite file format

  static final int PAGE = 4096;

  /**
   * A SQLite 3 database file with the given tables (name, rows, CREATE statement), written page by
   * page.
   */
  static byte[] sqlite(List<List<Object>> tables) {
    List<byte[]> pages = new ArrayList<>();
    pages.add(null);
    List<List<Object>> master = new ArrayList<>();
    for (List<Object> t : tables) {
      @SuppressWarnings("unchecked") List<List<Object>> rows = (List<List<Object>>) t.get(1);
      master.add(List.of("table", t.get(0), t.get(0), (long) table(pages, rows), t.get(2)));
    }
    List<byte[]> cells = new ArrayList<>();
    for (int i = 0; i < master.size(); i++) cells.add(cell(i + 1, master.get(i)));
    byte[] first = page(0x0D, cells, 100, 0);
    byte[] header = ("SQLite format 3\0").getBytes(UTF_8);
    System.arraycopy(header, 0, first, 0, 16);
    first[16] = PAGE >> 8; first[18] = 1; first[19] = 1; first[21] = 64; first[22] = 32; first[23] = 32;
    putInt(first, 24, 1); putInt(first, 28, pages.size()); putInt(first, 40, 1); putInt(first, 44, 4); putInt(first, 56, 1);
    putInt(first, 92, 1); putInt(first, 96, 3_045_001);
    pages.set(0, first);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    pages.forEach(p -> out.write(p, 0, PAGE));
    return out.toByteArray();
  }

  /**
   * Writes a table b-tree: leaf pages, and an interior root page when there is more than one;
   * returns the root page.
   */
  static int table(List<byte[]> pages, List<List<Object>> rows) {
    List<Integer> leaves = new ArrayList<>();
    List<Long> lastKeys = new ArrayList<>();
    List<byte[]> cells = new ArrayList<>();
    int used = 8;
    for (int i = 0; i <= rows.size(); i++) {
      byte[] c = i < rows.size() ? cell(i + 1, rows.get(i)) : null;
      if (c == null ? !cells.isEmpty() || leaves.isEmpty() : used + c.length + 2 > PAGE) {
        pages.add(page(0x0D, cells, 0, 0));
        leaves.add(pages.size());
        lastKeys.add((long) i);
        cells = new ArrayList<>();
        used = 8;
      }
      if (c != null) { cells.add(c); used += c.length + 2; }
    }
    if (leaves.size() == 1) return leaves.get(0);
    List<byte[]> pointers = new ArrayList<>();
    for (int i = 0; i < leaves.size() - 1; i++) {
      Pb c = new Pb();
      c.write(leaves.get(i) >> 24); c.write(leaves.get(i) >> 16); c.write(leaves.get(i) >> 8); c.write(leaves.get(i));
      varint(c, lastKeys.get(i));
      pointers.add(c.toByteArray());
    }
    pages.add(page(0x05, pointers, 0, leaves.get(leaves.size() - 1)));
    return pages.size();
  }

  static byte[] page(int type, List<byte[]> cells, int offset, int rightmost) {
    byte[] p = new byte[PAGE];
    int end = PAGE, pointer = offset + (type == 0x05 ? 12 : 8);
    for (byte[] c : cells) {
      end -= c.length;
      System.arraycopy(c, 0, p, end, c.length);
      p[pointer++] = (byte) (end >> 8); p[pointer++] = (byte) end;
    }
    if (pointer > end) throw new IllegalStateException("page overflow");
    p[offset] = (byte) type;
    p[offset + 3] = (byte) (cells.size() >> 8); p[offset + 4] = (byte) cells.size();
    p[offset + 5] = (byte) (end >> 8); p[offset + 6] = (byte) end;
    if (type == 0x05) putInt(p, offset + 8, rightmost);
    return p;
  }

  /** A table leaf cell: payload length, rowid, record (header of serial types, then the values). */
  static byte[] cell(long rowid, List<Object> values) {
    Pb head = new Pb(), body = new Pb();
    for (Object v : values) {
      if (v instanceof Long n) {
        int size = n == 0 || n == 1 ? 0 : n == (byte) (long) n ? 1 : n == (short) (long) n ? 2 : n == (int) (long) n ? 4 : 8;
        varint(head, size == 0 ? 8 + n : size == 8 ? 6 : size == 4 ? 4 : size);
        for (int i = size - 1; i >= 0; i--) body.write((int) (n >> (8 * i)));
      } else {
        byte[] b = v instanceof byte[] bytes ? bytes : ((String) v).getBytes(UTF_8);
        varint(head, b.length * 2L + (v instanceof String ? 13 : 12));
        body.write(b, 0, b.length);
      }
    }
    int payload = head.size() + 1 + body.size();
    if (payload > PAGE - 35 || head.size() > 126) throw new IllegalStateException("record too large for one page");
    Pb c = new Pb();
    varint(c, payload);
    varint(c, rowid);
    c.write(head.size() + 1);
    c.write(head.toByteArray(), 0, head.size());
    c.write(body.toByteArray(), 0, body.size());
    return c.toByteArray();
  }

  static void varint(ByteArrayOutputStream o, long v) {
    int n = 1;
    while (n < 8 && v >>> (7 * n) != 0) n++;
    for (int i = n - 1; i >= 0; i--) o.write((int) (v >>> (7 * i)) & 0x7F | (i > 0 ? 0x80 : 0));
  }

  static void putInt(byte[] b, int at, int v) {
    for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (24 - 8 * i));
  }

  // JSON

  static Map<String, Object> m(Object... kv) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) map.put((String) kv[i], kv[i + 1]);
    return map;
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> obj(Object o) {
    if (o instanceof Map) return (Map<String, Object>) o;
    throw new IllegalArgumentException("object expected");
  }

  static double num(Object o, double fallback) { return o instanceof Number n ? n.doubleValue() : fallback; }

  static StringBuilder write(Object o, StringBuilder b) {
    if (o instanceof Map<?, ?> map) {
      b.append('{');
      map.forEach((k, v) -> write(v, write(k, b.length() > 0 && b.charAt(b.length() - 1) != '{' ? b.append(',') : b).append(':')));
      return b.append('}');
    }
    if (o instanceof List<?> list) {
      b.append('[');
      for (int i = 0; i < list.size(); i++) write(list.get(i), i > 0 ? b.append(',') : b);
      return b.append(']');
    }
    if (o instanceof String s) {
      b.append('"');
      for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      return b.append('"');
    }
    if (o instanceof Double d && d == rint(d) && abs(d) < 1e15) return b.append((long) (double) d);
    return b.append(o);
  }

  /** A small JSON reader: objects become LinkedHashMaps, arrays Lists, numbers Doubles. */
  static final class Json {
    final String s;
    int i;

    Json(String s) { this.s = s == null ? "" : s; }

    char peek() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
      if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
      return s.charAt(i);
    }

    void expect(char c) { if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + i); i++; }

    Object value() {
      char c = peek();
      if (c == '{') {
        Map<String, Object> map = new LinkedHashMap<>();
        i++;
        if (peek() == '}') { i++; return map; }
        do { String k = string(); expect(':'); map.put(k, value()); } while (peek() == ',' && i++ >= 0);
        expect('}');
        return map;
      }
      if (c == '[') {
        List<Object> list = new ArrayList<>();
        i++;
        if (peek() == ']') { i++; return list; }
        do list.add(value()); while (peek() == ',' && i++ >= 0);
        expect(']');
        return list;
      }
      if (c == '"') return string();
      for (String word : new String[] {"true", "false", "null"})
        if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : word.equals("true"); }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      return Double.parseDouble(s.substring(start, i));
    }

    String string() {
      expect('"');
      StringBuilder b = new StringBuilder();
      for (char c; (c = s.charAt(i++)) != '"'; ) {
        if (c == '\\') {
          c = s.charAt(i++);
          if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
          else c = switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; };
        }
        b.append(c);
      }
      return b.toString();
    }
  }
}
