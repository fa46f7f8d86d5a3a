/*
 * Stand-in for the two servers the app talks to, which this machine lacks: the home NAS (HTTPS on
 * 127.0.0.1:8743, bearer = the 20-character home code) and the public relay familynas.example
 * (HTTPS on 127.0.0.1:443, Internet accounts and pairing tokens, kept in memory). It serves the
 * real files of a media folder: the catalogue, folder tree, thumbnails and ranged downloads are
 * computed from them on every request. On start it makes, in OUT (default target/stubs): a
 * self-signed certificate with keytool (nas.p12) and a trust store holding it (trust.p12), a hosts
 * file mapping familynas.example to 127.0.0.1, and, when the folder is missing, a sample media
 * folder OUT/Familia with photos, videos (MJPEG AVI, one with a mobile copy in .mobile/) and
 * documents drawn for the run.
 * Run: java stubs/FamilyNasStubs.java [OUT] [MEDIA]   (home code: -Dfamilynas.code, relay port: -Dfamilynas.relay)
 */
import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class FamilyNasStubs {
  static final String PASS = "familynas";
  static String code; static Path media; static final SecureRandom random = new SecureRandom();
  /** Invited guests and paired phones by email, and live tokens (session or pairing) to their email. */
  static final Map<String, Guest> guests = new LinkedHashMap<>(); static final Map<String, String> tokens = new HashMap<>();
  static class Guest { String status = "Invitación enviada", code, hash, salt; long codeUntil, lockedUntil; int failures; }
  /** One catalogued file: its id is its place in the sorted walk of the media folder. */
  record Item(int id, Path file, String kind, String rel, String json) {}

  public static void main(String[] a) throws Exception {
    Path out = Paths.get(a.length > 0 ? a[0] : "target/stubs").toAbsolutePath(); Files.createDirectories(out);
    media = a.length > 1 ? Paths.get(a[1]) : out.resolve("Familia");
    code = System.getProperty("familynas.code", "abcdefghij0123456789");
    if (code.length() != 20) throw new IllegalArgumentException("El código de casa necesita 20 caracteres");
    if (!Files.exists(out.resolve("trust.p12"))) {
      keytool("-genkeypair", "-alias", "nas", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=familynas", "-ext", "SAN=ip:127.0.0.1,dns:localhost,dns:familynas.example", "-keystore", out + "/nas.p12", "-storetype", "PKCS12", "-storepass", PASS);
      keytool("-exportcert", "-rfc", "-alias", "nas", "-keystore", out + "/nas.p12", "-storepass", PASS, "-file", out + "/nas.crt");
      keytool("-importcert", "-noprompt", "-alias", "nas", "-file", out + "/nas.crt", "-keystore", out + "/trust.p12", "-storetype", "PKCS12", "-storepass", PASS);
    }
    Files.writeString(out.resolve("hosts"), "127.0.0.1 localhost familynas.example\n");
    if (!Files.exists(media)) sample(media);
    KeyStore ks = KeyStore.getInstance("PKCS12"); try (InputStream in = Files.newInputStream(out.resolve("nas.p12"))) { ks.load(in, PASS.toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509"); kmf.init(ks, PASS.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(kmf.getKeyManagers(), null, null);
    serve(ssl, 8743, FamilyNasStubs::nas); int relay = Integer.getInteger("familynas.relay", 443); serve(ssl, relay, FamilyNasStubs::relay);
    System.out.println("NAS https://127.0.0.1:8743 y relé https://familynas.example:" + relay + " · código " + code + " · medios " + media);
  }

  static void keytool(String... args) throws Exception {
    List<String> c = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString())); c.addAll(List.of(args));
    if (new ProcessBuilder(c).inheritIO().start().waitFor() != 0) throw new IOException("keytool falló");
  }
  interface H { void handle(HttpExchange x) throws Exception; }
  static void serve(SSLContext ssl, int port, H h) throws IOException {
    HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50); s.setHttpsConfigurator(new HttpsConfigurator(ssl));
    s.createContext("/", x -> { try { h.handle(x); } catch (Exception e) { if (!(e instanceof IOException)) e.printStackTrace(); try { send(x, 500, "{}"); } catch (Exception ignored) {} } finally { x.close(); } });
    s.setExecutor(Executors.newFixedThreadPool(12)); s.start();
  }

  // ---- The home NAS ----
  static void nas(HttpExchange x) throws Exception {
    if (!("Bearer " + code).equals(x.getRequestHeaders().getFirst("Authorization"))) { send(x, 401, "{}"); return; }
    if (x.getRequestURI().getPath().equals("/accounts")) { accounts(x); return; }
    media(x);
  }
  /** GET lists the guests; POST add (invites or renews, returning a one-time code), remove, pair. */
  static void accounts(HttpExchange x) throws Exception {
    String extra = "";
    synchronized (guests) {
      if (x.getRequestMethod().equals("POST")) {
        Map<String, String> b = body(x); String action = b.getOrDefault("action", ""), email = b.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        if (action.equals("add")) {
          if (!email.matches("[^@\\s]+@[^@\\s]+[.][a-z]{2,63}")) { send(x, 400, "{}"); return; }
          Guest g = guests.computeIfAbsent(email, k -> new Guest()); revoke(email); g.status = "Invitación enviada"; g.hash = null; g.code = secret(24); g.codeUntil = System.currentTimeMillis() + 86_400_000L; extra = ",\"code\":" + q(g.code);
        } else if (action.equals("remove")) { if (guests.remove(email) == null) { send(x, 404, "{}"); return; } revoke(email); }
        else if (action.equals("pair")) {
          String device = "movil-" + secret(6).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "0") + "@personal.invalid", token = secret(32);
          Guest g = new Guest(); g.status = "Activo"; guests.put(device, g); tokens.put(token, device);
          send(x, 200, "{\"device\":" + q(device) + ",\"token\":" + q(token) + "}"); return;
        } else { send(x, 400, "{}"); return; }
      }
      StringBuilder s = new StringBuilder("{\"guests\":[");
      for (Map.Entry<String, Guest> e : guests.entrySet()) s.append(s.charAt(s.length() - 1) == '[' ? "" : ",").append("{\"email\":").append(q(e.getKey())).append(",\"status\":").append(q(e.getValue().status)).append("}");
      send(x, 200, s + "]" + extra + "}");
    }
  }
  static void revoke(String email) { tokens.values().removeIf(email::equals); }

  /** The catalogue, folder tree, thumbnails and files, read from the media folder. */
  static void media(HttpExchange x) throws Exception {
    String path = x.getRequestURI().getPath(); List<Item> items = catalogue();
    if (path.equals("/list")) { send(x, 200, list(items)); return; }
    if (path.equals("/folders")) { send(x, 200, folders(items)); return; }
    Matcher m = Pattern.compile("/(thumb|media|auto|original|mobile)/(\\d+)").matcher(path);
    Item item = m.matches() ? items.stream().filter(i -> i.id == Integer.parseInt(m.group(2))).findFirst().orElse(null) : null;
    if (item == null) { send(x, 404, "{}"); return; }
    String what = m.group(1);
    if (what.equals("thumb")) { BufferedImage t = thumb(item); if (t == null) { send(x, 404, "{}"); return; } ByteArrayOutputStream b = new ByteArrayOutputStream(); ImageIO.write(t, "jpg", b); send(x, 200, "image/jpeg", b.toByteArray()); return; }
    Path file = item.file, small = mobile(item); String quality = "original";
    if (what.equals("mobile")) { if (small == null) { send(x, 404, "{}"); return; } file = small; quality = "mobile"; }
    if (what.equals("auto") && item.kind.equals("video")) { if (small != null) { file = small; quality = "mobile"; } else if (Files.size(file) > 1 << 20) quality = "pending"; }
    x.getResponseHeaders().set("X-FamilyNAS-Quality", quality); ranged(x, file);
  }
  /** A mobile copy stands at .mobile/ with the same relative path. */
  static Path mobile(Item i) { Path p = media.resolve(".mobile").resolve(i.rel); return i.kind.equals("video") && Files.isRegularFile(p) ? p : null; }
  static void ranged(HttpExchange x, Path file) throws IOException {
    long size = Files.size(file), from = 0, to = size - 1; String range = x.getRequestHeaders().getFirst("Range"); int status = 200;
    if (range != null) {
      Matcher r = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
      if (!r.matches() || Long.parseLong(r.group(1)) >= size) { x.getResponseHeaders().set("Content-Range", "bytes */" + size); send(x, 416, "{}"); return; }
      from = Long.parseLong(r.group(1)); if (!r.group(2).isEmpty()) to = Math.min(to, Long.parseLong(r.group(2)));
      if (to < from) { send(x, 416, "{}"); return; }
      status = 206; x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
    }
    x.getResponseHeaders().set("Content-Type", "application/octet-stream"); x.sendResponseHeaders(status, to - from + 1);
    try (RandomAccessFile f = new RandomAccessFile(file.toFile(), "r"); OutputStream o = x.getResponseBody()) {
      f.seek(from); byte[] b = new byte[65536]; for (long left = to - from + 1; left > 0;) { int n = f.read(b, 0, (int) Math.min(b.length, left)); if (n < 0) break; o.write(b, 0, n); left -= n; }
    }
  }

  static String kind(String name) {
    String e = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    return e.matches("jpe?g|png") ? "foto" : e.matches("avi") ? "video" : e.matches("pdf|odt|docx|xlsx") ? "documento" : null;
  }
  /** Walks the media folder in sorted order; a later file with the same bytes as an earlier one is a duplicate. */
  static List<Item> catalogue() throws Exception {
    List<Path> files; try (var w = Files.walk(media)) { files = w.filter(Files::isRegularFile).filter(p -> !media.relativize(p).toString().startsWith(".")).sorted().toList(); }
    List<Item> items = new ArrayList<>(); Set<String> seen = new HashSet<>();
    for (Path f : files) {
      String kind = kind(f.getFileName().toString()), rel = media.relativize(f).toString().replace('\\', '/'); if (kind == null) continue;
      String[] parts = rel.split("/"); String cat = parts.length > 1 ? parts[0] : "Familia";
      boolean dup = !seen.add(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f)))), ready = !kind.equals("documento") && thumbnail(f, kind) != null;
      StringBuilder tags = new StringBuilder("["); for (int i = 1; i < parts.length - 1; i++) tags.append(i > 1 ? "," : "").append(q(parts[i]));
      int id = items.size() + 1;
      items.add(new Item(id, f, kind, rel, "{\"id\":" + id + ",\"kind\":" + q(kind) + ",\"name\":" + q(f.getFileName().toString()) + ",\"day\":" + q(day(f)) + ",\"cat\":" + q(cat) + ",\"tags\":" + tags + "],\"ready\":" + ready + ",\"dup\":" + dup + ",\"size\":" + Files.size(f) + ",\"sec\":" + (kind.equals("video") ? seconds(f) : 0) + "}"));
    }
    return items;
  }
  static String day(Path f) throws IOException { return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Files.getLastModifiedTime(f).toMillis())); }
  /** Groups are the reviewed topics (top folders other than Pendiente) with the montage goal of the app: 20 photos, 3 clips with 60 s, or 10 photos with 30 s, duplicates left out. */
  static String list(List<Item> items) throws IOException {
    Map<String, int[]> groups = new TreeMap<>(); StringBuilder s = new StringBuilder("{\"items\":[");
    for (Item i : items) {
      s.append(i.id > 1 ? "," : "").append(i.json);
      String cat = i.json.replaceAll(".*\"cat\":\"([^\"]*)\".*", "$1");
      if (i.kind.equals("documento") || cat.equals("Pendiente") || i.json.contains("\"dup\":true")) continue;
      int[] g = groups.computeIfAbsent(cat, k -> new int[3]); if (i.kind.equals("foto")) g[0]++; else { g[1]++; g[2] += seconds(i.file); }
    }
    s.append("],\"groups\":[");
    for (Map.Entry<String, int[]> e : groups.entrySet()) { int[] g = e.getValue(); boolean ok = g[0] >= 20 || g[1] >= 3 && g[2] >= 60 || g[0] >= 10 && g[2] >= 30; s.append(s.charAt(s.length() - 1) == '[' ? "" : ",").append("{\"topic\":").append(q(e.getKey())).append(",\"photos\":").append(g[0]).append(",\"videos\":").append(g[1]).append(",\"seconds\":").append(g[2]).append(",\"ok\":").append(ok).append("}"); }
    return s + "]}";
  }
  /** Each folder path (the root under "") maps to its entries: folders with their entry count, files with their catalogue id (0 when not catalogued). */
  static String folders(List<Item> items) throws IOException {
    Map<String, Integer> ids = new HashMap<>(); for (Item i : items) ids.put(i.rel, i.id);
    List<Path> dirs; try (var w = Files.walk(media)) { dirs = w.filter(Files::isDirectory).filter(p -> !media.relativize(p).toString().startsWith(".")).sorted().toList(); }
    StringBuilder s = new StringBuilder("{");
    for (Path d : dirs) {
      String rel = media.relativize(d).toString().replace('\\', '/'); s.append(s.length() > 1 ? "," : "").append(q(rel)).append(":[");
      List<Path> entries; try (var l = Files.list(d)) { entries = l.filter(p -> !p.getFileName().toString().startsWith(".")).sorted(Comparator.comparing((Path p) -> !Files.isDirectory(p)).thenComparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT))).toList(); }
      for (int n = 0; n < entries.size(); n++) {
        Path e = entries.get(n); String name = e.getFileName().toString(), r = media.relativize(e).toString().replace('\\', '/'); s.append(n > 0 ? "," : "");
        if (Files.isDirectory(e)) { try (var l = Files.list(e)) { s.append("{\"kind\":\"folder\",\"name\":").append(q(name)).append(",\"count\":").append(l.filter(p -> !p.getFileName().toString().startsWith(".")).count()).append("}"); } }
        else s.append("{\"kind\":").append(q(kind(name) == null ? "archivo" : kind(name))).append(",\"name\":").append(q(name)).append(",\"id\":").append(ids.getOrDefault(r, 0)).append(",\"size\":").append(Files.size(e)).append(",\"day\":").append(q(day(e))).append("}");
      }
      s.append("]");
    }
    return s + "}";
  }

  /** A photo, or a video's first frame, scaled to at most 320 px and turned by its EXIF orientation. */
  static BufferedImage thumb(Item i) throws IOException { return thumbnail(i.file, i.kind); }
  static BufferedImage thumbnail(Path f, String kind) throws IOException {
    byte[] b = Files.readAllBytes(f); if (kind.equals("video")) b = frame(b); if (b == null || kind.equals("documento")) return null;
    BufferedImage img; try { img = ImageIO.read(new ByteArrayInputStream(b)); } catch (Exception e) { return null; } if (img == null) return null;
    double k = Math.min(1, 320.0 / Math.max(img.getWidth(), img.getHeight())); int w = (int) Math.max(1, img.getWidth() * k), h = (int) Math.max(1, img.getHeight() * k), o = orientation(b);
    boolean turn = o == 6 || o == 8; BufferedImage t = new BufferedImage(turn ? h : w, turn ? w : h, BufferedImage.TYPE_INT_RGB); Graphics2D g = t.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    if (o == 6) { g.translate(h, 0); g.rotate(Math.PI / 2); } else if (o == 8) { g.translate(0, w); g.rotate(-Math.PI / 2); } else if (o == 3) { g.translate(w, h); g.rotate(Math.PI); }
    g.drawImage(img, 0, 0, w, h, null); g.dispose(); return t;
  }
  /** The first JPEG frame of an MJPEG AVI: the data of its first "00dc" chunk. */
  static byte[] frame(byte[] avi) {
    for (int i = 12; i + 8 < avi.length; i++) if (avi[i] == '0' && avi[i + 1] == '0' && avi[i + 2] == 'd' && avi[i + 3] == 'c') { int n = le(avi, i + 4); if (n > 0 && i + 8 + n <= avi.length) return Arrays.copyOfRange(avi, i + 8, i + 8 + n); }
    return null;
  }
  /** Whole seconds of an AVI from its main header: microseconds per frame times total frames. */
  static int seconds(Path f) throws IOException { byte[] h = new byte[64]; try (InputStream in = Files.newInputStream(f)) { if (in.readNBytes(h, 0, 64) < 64) return 0; } return (int) Math.round((long) le(h, 32) * le(h, 48) / 1e6); }
  static int le(byte[] b, int i) { return (b[i] & 255) | (b[i + 1] & 255) << 8 | (b[i + 2] & 255) << 16 | (b[i + 3] & 255) << 24; }
  /** The orientation tag (0x0112) of the first IFD in a JPEG's Exif segment; 1 when there is none. */
  static int orientation(byte[] j) {
    for (int i = 2; i + 4 < j.length && (j[i] & 255) == 0xFF;) {
      int marker = j[i + 1] & 255, len = (j[i + 2] & 255) << 8 | j[i + 3] & 255;
      if (marker == 0xE1 && new String(j, i + 4, 4, StandardCharsets.ISO_8859_1).equals("Exif")) {
        int t = i + 10; boolean big = j[t] == 'M'; int ifd = t + u32(j, t + 4, big), n = u16(j, ifd, big);
        for (int e = 0; e < n; e++) { int at = ifd + 2 + 12 * e; if (u16(j, at, big) == 0x112) return u16(j, at + 8, big); }
      }
      if (marker == 0xDA) break; i += 2 + len;
    }
    return 1;
  }
  static int u16(byte[] b, int i, boolean big) { return big ? (b[i] & 255) << 8 | b[i + 1] & 255 : b[i] & 255 | (b[i + 1] & 255) << 8; }
  static int u32(byte[] b, int i, boolean big) { return big ? u16(b, i, true) << 16 | u16(b, i + 2, true) : u16(b, i, false) | u16(b, i + 2, false) << 16; }

  // ---- The public relay ----
  static void relay(HttpExchange x) throws Exception {
    String path = x.getRequestURI().getPath(), auth = Optional.ofNullable(x.getRequestHeaders().getFirst("Authorization")).orElse("").replaceFirst("^Bearer ", "");
    if (path.equals("/login") && x.getRequestMethod().equals("POST")) { login(x); return; }
    String email; synchronized (guests) { email = tokens.get(auth); }
    if (email == null) { send(x, 401, "{}"); return; }
    if (path.equals("/logout")) { synchronized (guests) { tokens.remove(auth); if (email.endsWith("@personal.invalid")) guests.remove(email); } send(x, 200, "{}"); return; }
    if (path.equals("/accounts") || !x.getRequestMethod().equals("GET")) { send(x, 403, "{}"); return; }
    media(x);
  }
  /** Activation with the one-time code sets the password; later sign-ins give an empty code. Five failures lock the account for five minutes. */
  static void login(HttpExchange x) throws Exception {
    Map<String, String> b = body(x); String email = b.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT), password = b.getOrDefault("password", ""), given = b.getOrDefault("code", "").trim();
    synchronized (guests) {
      Guest g = guests.get(email); long now = System.currentTimeMillis();
      if (g != null && g.lockedUntil > now) { send(x, 429, "{}"); return; }
      boolean ok = g != null && !email.endsWith("@personal.invalid") && (given.isEmpty() ? g.hash != null && g.hash.equals(hash(g.salt, password)) : given.equals(g.code) && now < g.codeUntil);
      if (!ok) { if (g != null && ++g.failures >= 5) { g.failures = 0; g.lockedUntil = now + 300_000; } send(x, 401, "{}"); return; }
      if (!given.isEmpty()) { g.salt = secret(12); g.hash = hash(g.salt, password); g.code = null; g.status = "Activo"; }
      g.failures = 0; String token = secret(32); tokens.put(token, email); send(x, 200, "{\"token\":" + q(token) + "}");
    }
  }
  static String hash(String salt, String password) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8))); }
  static String secret(int bytes) { byte[] b = new byte[bytes]; random.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

  // ---- HTTP and JSON ----
  static void send(HttpExchange x, int status, String json) throws IOException { send(x, status, "application/json", json.getBytes(StandardCharsets.UTF_8)); }
  static void send(HttpExchange x, int status, String type, byte[] b) throws IOException { x.getResponseHeaders().set("Content-Type", type); x.sendResponseHeaders(status, b.length); try (OutputStream o = x.getResponseBody()) { o.write(b); } }
  static String q(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
    return b + "\"";
  }
  /** The string fields of a flat JSON object, which is all the app posts. */
  static Map<String, String> body(HttpExchange x) throws IOException {
    String s = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8); Map<String, String> m = new HashMap<>();
    Matcher r = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(s);
    while (r.find()) m.put(unq(r.group(1)), unq(r.group(2)));
    return m;
  }
  static String unq(String s) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (c != '\\') { b.append(c); continue; } char e = s.charAt(++i); if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; } else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e); }
    return b.toString();
  }

  // ---- Sample media made for the run ----
  static void sample(Path root) throws Exception {
    Path tmp = root.resolveSibling(root.getFileName() + ".tmp"); Files.createDirectories(tmp);
    photo(tmp.resolve("Viajes/Playa/atardecer.jpg"), "Atardecer", new Color(0xE8804A), 1600, 1200, 6, "2026-07-14");
    photo(tmp.resolve("Viajes/Playa/castillo.jpg"), "Castillo", new Color(0x3A7BD5), 1600, 1200, 1, "2026-07-15");
    Files.createDirectories(tmp.resolve("Viajes/Playa/copias")); Files.copy(tmp.resolve("Viajes/Playa/castillo.jpg"), tmp.resolve("Viajes/Playa/copias/castillo (1).jpg")); touch(tmp.resolve("Viajes/Playa/copias/castillo (1).jpg"), "2026-07-16");
    photo(tmp.resolve("Cumpleaños/tarta.jpg"), "Tarta", new Color(0xC04A8A), 1200, 1200, 1, "2026-03-02");
    photo(tmp.resolve("Cumpleaños/velas.jpg"), "Velas", new Color(0x8AC04A), 1200, 900, 1, "2026-03-02");
    photo(tmp.resolve("Pendiente/sin revisar.jpg"), "Sin revisar", new Color(0x777777), 1024, 768, 1, "2026-12-01");
    video(tmp.resolve("Viajes/Playa/olas.avi"), 640, 360, 150, 15, "2026-07-14"); video(tmp.resolve(".mobile/Viajes/Playa/olas.avi"), 320, 180, 150, 15, "2026-07-14");
    video(tmp.resolve("Cumpleaños/soplando.avi"), 640, 480, 96, 12, "2026-03-02");
    Files.createDirectories(tmp.resolve("Documentos")); Files.createDirectories(tmp.resolve("Vacía"));
    pdf(tmp.resolve("Documentos/recetas.pdf"), "Recetas de la abuela"); Files.writeString(tmp.resolve("Documentos/notas.txt"), "Lista de la compra\n"); touch(tmp.resolve("Documentos/recetas.pdf"), "2026-02-10"); touch(tmp.resolve("Documentos/notas.txt"), "2026-02-11");
    Files.move(tmp, root);
  }
  static void touch(Path p, String day) throws Exception { Files.setLastModifiedTime(p, java.nio.file.attribute.FileTime.fromMillis(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day + " 12:00").getTime())); }
  static BufferedImage draw(String label, Color c, int w, int h, int step) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB); Graphics2D g = img.createGraphics(); Random r = new Random(label.hashCode() + step);
    g.setPaint(new GradientPaint(0, 0, c, w, h, c.darker().darker())); g.fillRect(0, 0, w, h);
    for (int i = 0; i < 60; i++) { g.setColor(new Color(r.nextInt(256), r.nextInt(256), r.nextInt(256), 90)); g.fillOval(r.nextInt(w), r.nextInt(h), w / 12, w / 12); }
    g.setColor(Color.WHITE); g.fillOval((w / 2 + step * 7) % w, h / 3, w / 6, w / 6); g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 10)); g.drawString(label, w / 20, h - h / 8); g.dispose(); return img;
  }
  static byte[] jpeg(BufferedImage img) throws IOException { ByteArrayOutputStream b = new ByteArrayOutputStream(); ImageIO.write(img, "jpg", b); return b.toByteArray(); }
  /** A JPEG with, when orientation is not 1, an Exif segment holding just that tag (big-endian TIFF). */
  static void photo(Path p, String label, Color c, int w, int h, int orientation, String day) throws Exception {
    byte[] j = jpeg(draw(label, c, w, h, 0)); Files.createDirectories(p.getParent());
    if (orientation != 1) {
      byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
      ByteArrayOutputStream o = new ByteArrayOutputStream(); o.write(j, 0, 2); o.write(exif); o.write(j, 2, j.length - 2); j = o.toByteArray();
    }
    Files.write(p, j); touch(p, day);
  }
  /** An MJPEG AVI: RIFF header, one video stream, the frames in a movi list and an idx1 index. */
  static void video(Path p, int w, int h, int frames, int fps, String day) throws Exception {
    List<byte[]> jpegs = new ArrayList<>(); for (int i = 0; i < frames; i++) jpegs.add(jpeg(draw(p.getFileName().toString(), new Color(0x2A9D8F), w, h, i)));
    ByteArrayOutputStream movi = new ByteArrayOutputStream(), idx = new ByteArrayOutputStream(); int max = 0;
    for (byte[] f : jpegs) { int at = movi.size() + 4; movi.write("00dc".getBytes()); le(movi, f.length); movi.write(f); if (f.length % 2 == 1) movi.write(0); idx.write("00dc".getBytes()); le(idx, 0x10); le(idx, at); le(idx, f.length); max = Math.max(max, f.length); }
    ByteArrayOutputStream avih = new ByteArrayOutputStream(), strh = new ByteArrayOutputStream(), strf = new ByteArrayOutputStream();
    for (int v : new int[]{1_000_000 / fps, max * fps, 0, 0x10, frames, 0, 1, max, w, h, 0, 0, 0, 0}) le(avih, v);
    strh.write("vidsMJPG".getBytes()); for (int v : new int[]{0, 0, 0, 1, fps, 0, frames, max, -1, 0}) le(strh, v); le(strh, 0); le(strh, w | h << 16);
    for (int v : new int[]{40, w, h, 1 | 24 << 16}) le(strf, v); strf.write("MJPG".getBytes()); for (int v : new int[]{w * h * 3, 0, 0, 0, 0}) le(strf, v);
    byte[] strl = list("strl", chunk("strh", strh.toByteArray()), chunk("strf", strf.toByteArray())), hdrl = list("hdrl", chunk("avih", avih.toByteArray()), strl);
    byte[] body = concat("AVI ".getBytes(), hdrl, list("movi", movi.toByteArray()), chunk("idx1", idx.toByteArray()));
    Files.createDirectories(p.getParent()); Files.write(p, chunk("RIFF", body)); touch(p, day);
  }
  static void le(ByteArrayOutputStream o, int v) { o.write(v); o.write(v >> 8); o.write(v >> 16); o.write(v >> 24); }
  static byte[] chunk(String id, byte[] data) throws IOException { ByteArrayOutputStream o = new ByteArrayOutputStream(); o.write(id.getBytes()); le(o, data.length); o.write(data); return o.toByteArray(); }
  static byte[] list(String type, byte[]... parts) throws IOException { byte[][] all = new byte[parts.length + 1][]; all[0] = type.getBytes(); System.arraycopy(parts, 0, all, 1, parts.length); return chunk("LIST", concat(all)); }
  static byte[] concat(byte[]... parts) throws IOException { ByteArrayOutputStream o = new ByteArrayOutputStream(); for (byte[] b : parts) o.write(b); return o.toByteArray(); }
  /** A one-page PDF showing one line of text, with its cross-reference table. */
  static void pdf(Path p, String text) throws IOException {
    String content = "BT /F1 24 Tf 72 720 Td (" + text + ") Tj ET";
    String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>", "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
    StringBuilder s = new StringBuilder("%PDF-1.4\n"); List<Integer> at = new ArrayList<>();
    for (int i = 0; i < objs.length; i++) { at.add(s.length()); s.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n"); }
    int xref = s.length(); s.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n"); for (int a : at) s.append(String.format("%010d 00000 n \n", a));
    s.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
    Files.writeString(p, s, StandardCharsets.ISO_8859_1);
  }
}
