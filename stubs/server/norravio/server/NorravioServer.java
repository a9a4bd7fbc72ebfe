// Stand-in for the Norravio server (sign-in + cloud storage), for runs and tests on this machine.
package norravio.server;

/*
 * Start from the repo root:
 *   java stubs/server/norravio/server/NorravioServer.java --port 8089 --data /tmp/norravio-data
 * or in-process: NorravioServer s = NorravioServer.start(0, dataDir); s.url(); ... s.stop();
 *
 * Accounts live in <data>/accounts.json, written with these defaults at first start if missing
 * (tokens are made then and kept there; edit the file to change anything). Every password is
 * "password123"; every passcode is "123456".
 *   free@example.com        signs in; free account (upload traffic 1 GB, free download 3 GB)
 *   paid@example.com        signs in; paid account, 10 GB storage, expires 30 days after 1st start
 *   team@example.com        signs in; team member, 100 GB storage, expires 365 days after 1st start
 *   full@example.com        signs in; paid account with 1 KB storage (StorageSpaceExhausted)
 *   usedup@example.com      signs in; free account with 1 KB upload traffic (TrafficRateExhausted)
 *   staff@norravio.net      signs in; paid account with a second sandbox named "Scan Samples"
 *   totp@example.com        asks for the authenticator passcode (NeedTwoFactorsAuthentication)
 *   sms@example.com         asks for the SMS passcode sent to 138****0001 (NeedSmsAuthentication)
 *   smsblocked@example.com  asks for the SMS passcode; sending the SMS again is BlockedTemporarily
 *   wxpasscode@example.com  asks for the WeChat passcode (NeedSmsAuthentication, phone "Wechat")
 *   disabled@example.com    DisabledByTeamAdmin
 *   setup@example.com       NeedSetupTwoFactorsAuth (payload holds the set-up url)
 * Unknown email: NoSuchUser; wrong password: AuthenticationFailed; wrong passcode:
 * TwoFactorsAuthenticationFailed (payload: the server time in ms). A free account whose upload
 * traffic is used up gets TrafficRateExhausted.
 * WeChat codes (3rdpartysso/verify?code=): "wx-code-known" signs in free@example.com;
 * "wx-code-new" is a WeChat user not bound yet (unionid "wx-union-new"): bind it to a registered
 * email with that account's password, or to a new email without password (a new free account).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class NorravioServer {
  static final int PAGE_SIZE = 100;
  static final long KB = 1024, GB = 1L << 30, DAY = 86_400_000L;
  static final String PASSWORD = "password123", PASSCODE = "123456";

  private final HttpServer http;
  private final File dataDir;
  private final File accountsFile;
  private final Map<String, Object> db;
  private final Set<String> tickets = new HashSet<>();
  private final SecureRandom random = new SecureRandom();

  public static void main(String[] args) throws IOException {
    int port = 8089;
    File data = new File("norravio-data");
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
      else if (args[i].equals("--data")) data = new File(args[i + 1]);
    }
    NorravioServer server = start(port, data);
    System.out.println("Norravio stand-in at " + server.url() + " data " + data.getAbsolutePath());
  }

  /** Port 0 takes a free port. */
  public static NorravioServer start(int port, File dataDir) throws IOException {
    return new NorravioServer(port, dataDir);
  }

  private NorravioServer(int port, File dataDir) throws IOException {
    this.dataDir = dataDir;
    this.accountsFile = new File(dataDir, "accounts.json");
    dataDir.mkdirs();
    if (accountsFile.exists()) {
      db = map(Json.parse(Files.readString(accountsFile.toPath())));
    } else {
      db = defaults();
      save();
    }
    // Unlike the real service, this stub listens on the loopback address only, so it can be
    // reached just from the same machine.
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public int port() { return http.getAddress().getPort(); }

  public String url() { return "http://127.0.0.1:" + port() + "/"; }

  public void stop() { http.stop(0); }

  /** An error reply: its body is the ErrorDetail. */
  @SuppressWarnings("serial")
  static class Fail extends RuntimeException {
    final int status;
    final String code;
    final String payload;

    Fail(int status, String code, String detail, String payload) {
      super(detail);
      this.status = status;
      this.code = code;
      this.payload = payload;
    }
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    int status = 200;
    Object reply;
    try {
      Map<String, String> q = decodeForm(ex.getRequestURI().getRawQuery());
      String path = ex.getRequestURI().getPath();
      reply = switch (path) {
        case "/cmd/loginV1" -> login(jsonBody(ex));
        case "/cmd/sendTfSms" -> sendTfSms(jsonBody(ex));
        case "/cmd/getFallbackCaptchaV1" -> captcha();
        case "/cmd/verifyEmailV1" -> verifyEmail(jsonBody(ex));
        case "/3rdpartysso/verify" -> verifyWx(q.get("code"));
        case "/3rdpartysso/binding" ->
            bindWx(decodeForm(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
        case "/cmd/getUserInfoV2" -> userInfo(auth(ex));
        case "/cmd/getSandboxDetailV1" -> sandboxJson(sandbox(auth(ex), q));
        case "/cmd/createSandboxV1" -> createSandbox(auth(ex), jsonBody(ex));
        case "/mcmd/getMetaData" -> list(auth(ex), q);
        case "/mcmd/mkdir" -> mkdir(auth(ex), q, jsonBody(ex));
        case "/mcmd/uploadFile" -> upload(auth(ex), q, ex.getRequestBody());
        default -> throw new Fail(404, "ObjectNotFound", "No such call: " + path, null);
      };
    } catch (Fail f) {
      status = f.status;
      reply = errorDetail(f.code, f.getMessage(), f.payload);
    } catch (RuntimeException e) {
      e.printStackTrace();
      status = 500;
      reply = errorDetail("InternalError", String.valueOf(e), null);
    }
    byte[] out = reply == null ? new byte[0] : Json.write(reply, null).getBytes(UTF_8);
    ex.getRequestBody().readAllBytes();
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  // ---- sign-in ----

  private Object login(Map<String, Object> body) {
    String email = str(body.get("email"));
    String passcode = str(body.get("passcode"));
    Map<String, Object> acc = checkPassword(email, str(body.get("password")));
    String mode = str(acc.get("login"));
    switch (mode) {
      case "disabled" -> throw new Fail(403, "DisabledByTeamAdmin", "Disabled by team admin", null);
      // The set-up url points back at this stub's own address, but handle routes no /account/
      // path, so following it gets the 404 ObjectNotFound reply instead of a set-up page.
      case "setup" -> throw new Fail(403, "NeedSetupTwoFactorsAuth", "Two-factor set-up needed",
          Json.write(Map.of("url", url() + "account/two-factors-setup"), null));
      case "authenticator", "sms", "sms-blocked", "wechat" -> {
        if (passcode.isEmpty()) {
          if (mode.equals("authenticator")) {
            throw new Fail(403, "NeedTwoFactorsAuthentication", "Passcode needed", null);
          }
          String phone = mode.equals("wechat") ? "Wechat" : str(acc.get("phone"));
          throw new Fail(403, "NeedSmsAuthentication", "Passcode needed",
              Json.write(Map.of("phone", phone), null));
        }
        if (!passcode.equals(acc.get("passcode"))) {
          throw new Fail(403, "TwoFactorsAuthenticationFailed", "Wrong passcode",
              String.valueOf(System.currentTimeMillis()));
        }
      }
      default -> { }
    }
    return verifyResult(email, acc, null);
  }

  private Object sendTfSms(Map<String, Object> body) {
    String email = str(body.get("email"));
    Map<String, Object> acc = checkPassword(email, str(body.get("password")));
    switch (str(acc.get("login"))) {
      // No SMS or WeChat message goes out in this stub, unlike a real passcode service: the
      // account's stored passcode is only printed to standard output, and login then compares the
      // passcode it is sent with that stored value.
      case "sms", "wechat" ->
          System.out.println("Passcode for " + email + ": " + acc.get("passcode"));
      case "sms-blocked" -> throw new Fail(403, "BlockedTemporarily", "Try again later", null);
      default -> throw new Fail(400, "OperationNotAllowed", "No SMS passcode for this user", null);
    }
    return null;
  }

  private Map<String, Object> checkPassword(String email, String password) {
    Map<String, Object> acc = accounts().get(email);
    if (acc == null) {
      throw new Fail(401, "NoSuchUser", "No such user: " + email, null);
    }
    if (str(acc.get("password")).isEmpty() || !acc.get("password").equals(password)) {
      throw new Fail(401, "AuthenticationFailed", "Wrong user name or password", null);
    }
    return acc;
  }

  private Object verifyResult(String email, Map<String, Object> acc, String unionid) {
    return acc == null
        ? obj("unionid", unionid) : obj("userName", email, "token", acc.get("token"));
  }

  /**
   * No puzzle is posed in this stub, unlike a real captcha: every call hands out a fresh ticket
   * valid for ten minutes. The ticket is kept only in the in-memory set, so verifyEmail accepts it
   * once and it is lost when the server stops.
   */
  private Object captcha() {
    String ticket = hex(random.nextLong() & Long.MAX_VALUE);
    long exp = System.currentTimeMillis() + 10 * 60_000;
    tickets.add(ticket);
    return obj("custom_ticket", ticket, "exp", exp, "sig", sha1(ticket + ":" + exp),
        "reusable", false);
  }

  private Object verifyEmail(Map<String, Object> body) {
    String ticket = str(body.get("custom_ticket"));
    long exp = num(body.get("exp"));
    if (!tickets.remove(ticket) || exp < System.currentTimeMillis()
        || !sha1(ticket + ":" + exp).equals(body.get("sig"))) {
      throw new Fail(400, "IllegalArgument", "Captcha check failed", null);
    }
    return Map.of("isNotReg", !accounts().containsKey(str(body.get("email"))));
  }

  private Object verifyWx(String code) {
    String unionid = (String) map(db.get("wechatCodes")).get(code);
    if (unionid == null) {
      throw new Fail(401, "AuthenticationFailed", "Unknown WeChat code", null);
    }
    for (Map.Entry<String, Map<String, Object>> e : accounts().entrySet()) {
      if (unionid.equals(e.getValue().get("wxUnionid"))) {
        return verifyResult(e.getKey(), e.getValue(), null);
      }
    }
    return verifyResult(null, null, unionid);
  }

  private Object bindWx(Map<String, String> form) {
    String email = str(form.get("username"));
    String unionid = str(form.get("authid"));
    if (!map(db.get("wechatCodes")).containsValue(unionid) || !email.contains("@")) {
      throw new Fail(400, "IllegalArgument", "Unknown WeChat user or bad email", null);
    }
    String password = str(form.get("password"));
    Map<String, Object> acc = accounts().containsKey(email)
        ? checkPassword(email, password) : newAccount(email, password);
    accounts().values().forEach(a -> a.remove("wxUnionid", unionid));
    acc.put("wxUnionid", unionid);
    save();
    return verifyResult(email, acc, null);
  }

  private Map<String, Object> newAccount(String email, String password) {
    Map<String, Object> acc = account("free", "password");
    acc.put("password", password);
    accounts().put(email, acc);
    return acc;
  }

  /** A signed-in account and its email. */
  record User(String email, Map<String, Object> acc) { }

  /** The account named by the Authorization header: base64(username)-base64(machineName):token. */
  private User auth(HttpExchange ex) {
    String h = ex.getRequestHeaders().getFirst("Authorization");
    int dash = h == null ? -1 : h.indexOf('-');
    int colon = h == null ? -1 : h.indexOf(':');
    if (dash > 0 && colon > dash) {
      try {
        String email = new String(Base64.getDecoder().decode(h.substring(0, dash)), UTF_8);
        Map<String, Object> acc = accounts().get(email);
        if (acc != null && h.substring(colon + 1).equals(acc.get("token"))) {
          return new User(email, acc);
        }
      } catch (IllegalArgumentException e) {
        // falls through to the error reply
      }
    }
    throw new Fail(401, "UnAuthorized", "Missing or bad Authorization", null);
  }

  // ---- account and sandboxes ----

  private Object userInfo(User user) {
    Map<String, Object> acc = user.acc();
    String plan = str(acc.get("plan"));
    List<Object> sandboxes = new ArrayList<>();
    for (Object s : list(acc.get("sandboxes"))) {
      sandboxes.add(sandboxJson(map(s)));
    }
    return obj("sandboxes", sandboxes, "isPaidUser", plan.equals("paid"),
        "isInTeam", plan.equals("team"), "usedStorageSize", usedStorage(user),
        "totalStorageSize", num(acc.get("totalStorage")),
        "accountExpireLeftTime",
        Math.max(0, num(acc.get("expiresAt")) - System.currentTimeMillis()),
        "usedUpRate", num(acc.get("usedUpRate")), "freeDownRate", num(acc.get("freeDownRate")));
  }

  private long usedStorage(User user) {
    Path root = userRoot(user).toPath();
    if (!Files.isDirectory(root)) return 0;
    try (Stream<Path> files = Files.walk(root)) {
      return files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private Map<String, Object> sandboxJson(Map<String, Object> s) {
    return obj("sandboxId", Long.parseUnsignedLong(str(s.get("id")), 16),
        "magic", Long.parseUnsignedLong(str(s.get("magic")), 16),
        "name", s.get("name"), "isDefault", s.get("isDefault"));
  }

  private Map<String, Object> sandbox(User user, Map<String, String> q) {
    Map<String, Object> acc = user.acc();
    for (Object o : list(acc.get("sandboxes"))) {
      Map<String, Object> s = map(o);
      if (str(s.get("id")).equalsIgnoreCase(str(q.get("sndId")))) {
        if (!str(s.get("magic")).equalsIgnoreCase(str(q.get("sndMagic")))) {
          throw new Fail(403, "SandboxAccessDenied", "Wrong sandbox magic", null);
        }
        return s;
      }
    }
    throw new Fail(404, "SandboxNotFound", "No such sandbox: " + q.get("sndId"), null);
  }

  private Object createSandbox(User user, Map<String, Object> body) {
    Map<String, Object> acc = user.acc();
    String name = str(body.get("name"));
    List<Object> sandboxes = list(acc.get("sandboxes"));
    if (name.isEmpty() || sandboxes.stream().anyMatch(o -> name.equals(map(o).get("name")))) {
      throw new Fail(409, "DuplicateName", "Sandbox name taken or empty: " + name, null);
    }
    Map<String, Object> s = newSandbox(name, false);
    sandboxes.add(s);
    save();
    return sandboxJson(s);
  }

  private Map<String, Object> newSandbox(String name, boolean isDefault) {
    return obj("id", hex(random.nextLong() & Long.MAX_VALUE),
        "magic", hex(random.nextLong() & Long.MAX_VALUE), "name", name, "isDefault", isDefault);
  }

  // ---- storage ----

  private File userRoot(User user) {
    return new File(dataDir, "files/" + user.email().replaceAll("[^A-Za-z0-9@._-]", "_"));
  }

  /** "/a/b" under the sandbox's folder; "." and ".." are refused. */
  private File file(User user, Map<String, Object> snd, String path) {
    File f = new File(userRoot(user), str(snd.get("id")));
    f.mkdirs();
    for (String part : path.split("/")) {
      if (part.equals(".") || part.equals("..")) {
        throw new Fail(400, "IllegalArgument", "Bad path: " + path, null);
      }
      if (!part.isEmpty()) f = new File(f, part);
    }
    return f;
  }

  private static String normalize(String path) {
    String p = ("/" + str(path)).replaceAll("/+", "/");
    return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
  }

  private Map<String, Object> meta(File f, String path) {
    return obj("path", path, "type", f.isDirectory() ? "directory" : "file",
        "size", f.isFile() ? f.length() : 0);
  }

  private Object list(User user, Map<String, String> q) {
    String path = normalize(q.get("path"));
    File dir = file(user, sandbox(user, q), path);
    if (!dir.exists()) {
      throw new Fail(404, "ObjectNotFound", "No such path: " + path, null);
    }
    String[] names = dir.isDirectory() ? dir.list() : new String[0];
    Arrays.sort(names);
    StringBuilder state = new StringBuilder(); // what the etag is made from
    List<Object> contents = new ArrayList<>();
    boolean truncated = false;
    String marker = q.get("marker");
    for (String name : names) {
      File child = new File(dir, name);
      state.append(name).append('/').append(child.length()).append('/')
          .append(child.lastModified()).append('\n');
      if (marker != null && name.compareTo(marker) <= 0) continue;
      if (contents.size() == PAGE_SIZE) {
        truncated = true;
      } else if (!truncated) {
        contents.add(meta(child, (path.equals("/") ? "" : path) + "/" + name));
      }
    }
    Map<String, Object> m = meta(dir, path);
    m.putAll(obj("etag", sha1(state.toString()), "contents", contents, "truncated", truncated));
    return m;
  }

  private Object mkdir(User user, Map<String, String> q, Map<String, Object> body) {
    String path = normalize(str(body.get("path")));
    File dir = file(user, sandbox(user, q), path);
    if (dir.isFile()) {
      throw new Fail(409, "DuplicateName", "A file has this path: " + path, null);
    }
    dir.mkdirs();
    return meta(dir, path);
  }

  private Object upload(User user, Map<String, String> q, InputStream in) {
    Map<String, Object> acc = user.acc();
    String path = normalize(q.get("path"));
    File target = file(user, sandbox(user, q), path);
    if (path.equals("/") || target.isDirectory()) {
      throw new Fail(409, "DuplicateName", "A folder has this path: " + path, null);
    }
    File tmp = new File(dataDir, "tmp/" + hex(random.nextLong()));
    try {
      tmp.getParentFile().mkdirs();
      Files.copy(in, tmp.toPath());
      long size = tmp.length();
      if (str(acc.get("plan")).equals("free")) {
        if (num(acc.get("usedUpRate")) + size > num(acc.get("upRateLimit"))) {
          throw new Fail(403, "TrafficRateExhausted", "Upload traffic used up", null);
        }
        acc.put("usedUpRate", num(acc.get("usedUpRate")) + size);
        save();
      } else if (usedStorage(user) - (target.isFile() ? target.length() : 0) + size
          > num(acc.get("totalStorage"))) {
        throw new Fail(403, "StorageSpaceExhausted", "Storage space used up", null);
      }
      target.getParentFile().mkdirs();
      Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return meta(target, path);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    } finally {
      tmp.delete();
    }
  }

  // ---- accounts file ----

  private Map<String, Map<String, Object>> accounts() {
    @SuppressWarnings("unchecked")
    Map<String, Map<String, Object>> accounts =
        (Map<String, Map<String, Object>>) db.get("accounts");
    return accounts;
  }

  private Map<String, Object> account(String plan, String login) {
    boolean free = plan.equals("free");
    boolean team = plan.equals("team");
    return obj("password", PASSWORD, "token", hex(random.nextLong()) + hex(random.nextLong()),
        "plan", plan, "login", login,
        "passcode", login.equals("password") ? null : PASSCODE,
        "phone", login.startsWith("sms") ? "138****0001" : null,
        "totalStorage", free ? 0 : team ? 100 * GB : 10 * GB,
        "expiresAt", free ? 0 : System.currentTimeMillis() + (team ? 365 : 30) * DAY,
        "upRateLimit", free ? GB : 0, "usedUpRate", 0, "freeDownRate", free ? 3 * GB : 0,
        "sandboxes", new ArrayList<>(List.of(newSandbox("My sandbox", true))));
  }

  private Map<String, Object> defaults() {
    Map<String, Object> accounts = new LinkedHashMap<>();
    accounts.put("free@example.com", account("free", "password"));
    accounts.put("paid@example.com", account("paid", "password"));
    accounts.put("team@example.com", account("team", "password"));
    Map<String, Object> full = account("paid", "password");
    full.put("totalStorage", KB);
    accounts.put("full@example.com", full);
    Map<String, Object> staff = account("paid", "password");
    list(staff.get("sandboxes")).add(newSandbox("Scan Samples", false));
    accounts.put("staff@norravio.net", staff);
    Map<String, Object> usedUp = account("free", "password");
    usedUp.put("upRateLimit", KB);
    accounts.put("usedup@example.com", usedUp);
    accounts.put("totp@example.com", account("free", "authenticator"));
    accounts.put("sms@example.com", account("free", "sms"));
    accounts.put("smsblocked@example.com", account("free", "sms-blocked"));
    accounts.put("wxpasscode@example.com", account("free", "wechat"));
    accounts.put("disabled@example.com", account("team", "disabled"));
    accounts.put("setup@example.com", account("team", "setup"));
    map(accounts.get("free@example.com")).put("wxUnionid", "wx-union-known");
    return obj("accounts", accounts,
        "wechatCodes", obj("wx-code-known", "wx-union-known", "wx-code-new", "wx-union-new"));
  }

  private void save() {
    try {
      Files.writeString(accountsFile.toPath(), Json.write(db, "") + "\n");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  // ---- small helpers ----

  private static Map<String, Object> jsonBody(HttpExchange ex) {
    try {
      return map(Json.parse(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
    } catch (IOException | RuntimeException e) {
      throw new Fail(400, "IllegalArgument", "Bad JSON body", null);
    }
  }

  private static Map<String, String> decodeForm(String s) {
    Map<String, String> m = new HashMap<>();
    if (s == null || s.isEmpty()) return m;
    for (String pair : s.split("&")) {
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq);
      String v = eq < 0 ? "" : pair.substring(eq + 1);
      m.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
    }
    return m;
  }

  private static Map<String, Object> errorDetail(String code, String detail, String payload) {
    return obj("errorCode", code, "detailMsg", detail, "payload", payload);
  }

  /** A JSON object from keys and values; null values are left out when written. */
  private static Map<String, Object> obj(Object... keysAndValues) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int k = 0; k < keysAndValues.length; k += 2) {
      m.put((String) keysAndValues[k], keysAndValues[k + 1]);
    }
    return m;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

  @SuppressWarnings("unchecked")
  private static List<Object> list(Object o) { return (List<Object>) o; }

  private static String str(Object o) { return o == null ? "" : o.toString(); }

  private static long num(Object o) { return o instanceof Number n ? n.longValue() : 0; }

  private static String hex(long l) { return Long.toHexString(l); }

  private static String sha1(String s) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Just enough JSON: objects, arrays, strings, numbers, booleans, null. */
  static final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    static Object parse(String s) { return new Json(s).value(); }

    private char next() {
      while (Character.isWhitespace(s.charAt(i))) i++;
      return s.charAt(i);
    }

    private boolean more(char end) {
      char c = next();
      i++;
      if (c == ',' || c == end) return c == ',';
      throw new IllegalArgumentException("Bad JSON at " + i);
    }

    private Object value() {
      char c = next();
      if (c == '{' || c == '[') {
        char end = c == '{' ? '}' : ']';
        Map<String, Object> m = new LinkedHashMap<>();
        List<Object> l = new ArrayList<>();
        i++;
        if (next() == end) {
          i++;
        } else {
          do {
            if (end == ']') {
              l.add(value());
            } else {
              String k = (String) value();
              next();
              i++; // the colon
              m.put(k, value());
            }
          } while (more(end));
        }
        return end == '}' ? m : l;
      }
      if (c == '"') {
        StringBuilder b = new StringBuilder();
        i++;
        for (char d; (d = s.charAt(i++)) != '"'; ) {
          if (d == '\\' && s.charAt(i) == 'u') {
            d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
            i += 5;
          } else if (d == '\\') {
            d = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(s.charAt(i++)));
          }
          b.append(d);
        }
        return b.toString();
      }
      int start = i;
      while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
      String w = s.substring(start, i);
      return switch (w) {
        case "true" -> true;
        case "false" -> false;
        case "null" -> null;
        default -> w.matches("-?\\d+") ? (Object) Long.parseLong(w) : Double.valueOf(w);
      };
    }

    /** indent null writes one line; otherwise nested values go on indented lines. */
    static String write(Object v, String indent) {
      StringBuilder b = new StringBuilder();
      write(b, v, indent);
      return b.toString();
    }

    private static void write(StringBuilder b, Object v, String indent) {
      String inner = indent == null ? null : indent + "  ";
      if (v instanceof Map<?, ?> m) {
        b.append('{');
        boolean first = true;
        for (Map.Entry<?, ?> e : m.entrySet()) {
          if (e.getValue() == null) continue;
          b.append(first ? "" : ",").append(inner == null ? "" : "\n" + inner);
          first = false;
          quote(b, e.getKey().toString());
          b.append(inner == null ? ":" : ": ");
          write(b, e.getValue(), inner);
        }
        b.append(first || indent == null ? "" : "\n" + indent).append('}');
      } else if (v instanceof List<?> l) {
        b.append('[');
        for (int k = 0; k < l.size(); k++) {
          b.append(k == 0 ? "" : ",").append(inner == null ? "" : "\n" + inner);
          write(b, l.get(k), inner);
        }
        b.append(l.isEmpty() || indent == null ? "" : "\n" + indent).append(']');
      } else if (v instanceof String str) {
        quote(b, str);
      } else {
        b.append(v);
      }
    }

    private static void quote(StringBuilder b, String s) {
      b.append('"');
      for (char c : s.toCharArray()) {
        if (c == '"' || c == '\\') b.append('\\').append(c);
        else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
        else b.append(c);
      }
      b.append('"');
    }
  }
}
