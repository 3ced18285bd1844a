/*
 * Stand-in for the library's backend (its maker's server, not to be had here). Own code, written from
 * the library's callers (app.receiver.api.ApiService / ApiClientImpl, the apiclient models, the error
 * parsers in GarvidorApiException / GarvidorAuthenticationError / GarvidorFileUploadError) and its XMPP
 * side (XmppConnectionManager, XmppReceivedMessageManager, XmppOpenMessageManager, OutgoingMessage).
 *
 * HTTPS (JDK HttpsServer, 127.0.0.1:443), state in memory:
 *   POST   /v1/apps/{appKey}/sessions       register: keeps the user, creates its XMPP account, issues an OAuth client
 *   POST   /oauth                           client-credentials login: issues a bearer token
 *   PATCH  /v1/users/{idUser}               stores the push token and platform
 *   DELETE /v1/apps/{appKey}/sessions/{id}  deletes the session of the bearer token
 *   POST   /cdn  (multipart, part "file")   stores the bytes; GET /cdn/{id}/{name} returns them
 *   GET    /generate_204                    the connectivity probe (clients3.google.com, www.google.cn)
 * Errors carry {"title": …} as the library's parsers read it (status + title decide the reason code).
 * XMPP (Smack, on the local prosody): backend@xmpp.garvidor.com/Server sends messages to devices;
 * incoming@xmpp.messaging.example/Server keeps what devices send. Both keep every message they get and
 * answer a receipt request (XEP-0184) with a receipt, so sent messages and read notifications are confirmed.
 * Test control: POST /test/send, GET /test/received, GET /test/requests, GET /test/users, GET /test/ready,
 * POST /test/config, POST /test/reset (see stubs/README.md).
 *
 * Settings (system properties): backend.port (443), backend.keystore (PKCS12 with the server key),
 * backend.keystorePassword (changeit), backend.prosodyConfig (for prosodyctl), backend.appKeys (comma list,
 * default 0123456789abcdef0123456789abcdef), backend.xmppPassword (password of backend@ and incoming@).
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
  static final String DEFAULT_APP_KEY = "0123456789abcdef0123456789abcdef";
  // every app key belongs to app 1 of customer 1, so BrandDomain.fromRegistrationResponse gives DEVICE_DOMAIN
  static final int ID_APP = 1, ID_CUSTOMER = 1;
  static final String DEVICE_DOMAIN = "push" + ID_APP + "-" + ID_CUSTOMER + ".xmpp.push-gateway.example";
  static final String PUBLIC_URL = "https://mobile.pushservice.example";
  static final String EXT_NS = "http://www.garvidor.com/extensions/message#";
  static final int TOKEN_SECONDS = 3600;
  static final long MAX_UPLOAD = 8L * 1024 * 1024;
  static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

  static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  static final SecureRandom RANDOM = new SecureRandom();
  static final Object LOCK = new Object();
  static Set<String> appKeys;
  static String prosodyConfig, xmppPassword;

  static final class User {
    int id, platform;
    String appKey, identifier, password, xmppUser, pushToken;
    JsonElement device;
    long createdAt;
  }
  record Session(String clientId, String clientSecret, User user) {}
  record Token(String value, Session session, long expiresAt) {}
  record Upload(String type, byte[] bytes) {}
  record Res(int status, String type, byte[] body) {}
  static final class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final Res res;
    Fail(Res res) { super(null, null, false, false); this.res = res; }
  }

  static final Map<Integer, User> users = new LinkedHashMap<>();
  static final Map<String, Session> sessions = new HashMap<>(); // by client_id
  static final Map<String, Token> tokens = new HashMap<>();
  static final Map<String, Upload> files = new ConcurrentHashMap<>();
  static final List<JsonObject> requests = new CopyOnWriteArrayList<>(), received = new CopyOnWriteArrayList<>();
  static int nextUserId = 1, nextSession = 1, nextFile = 1;
  static volatile XMPPTCPConnection backendXmpp, incomingXmpp;
  // who answers a device's message to incoming@…: backend@ (default: the device's JidWhitelist lets only
  // …@xmpp.garvidor.com through), or the addressee itself
  static volatile boolean receiptsFromBackend = true;

  public static void main(String[] args) throws Exception {
    appKeys = new HashSet<>(Arrays.asList(System.getProperty("backend.appKeys", DEFAULT_APP_KEY).split("\\s*,\\s*")));
    prosodyConfig = System.getProperty("backend.prosodyConfig");
    xmppPassword = System.getProperty("backend.xmppPassword", "stand-in");
    char[] pw = System.getProperty("backend.keystorePassword", "changeit").toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(System.getProperty("backend.keystore"))) { ks.load(in, pw); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pw);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
        Integer.getInteger("backend.port", 443)), 64);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", Backend::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    log("HTTPS on " + server.getAddress() + ", app keys " + appKeys);
    DeliveryReceiptManager.setDefaultAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
    new Thread(() -> backendXmpp = login("backend", "xmpp.garvidor.com")).start();
    new Thread(() -> incomingXmpp = login("incoming", "xmpp.messaging.example")).start();
  }

  // ---------------------------------------------------------------- HTTP
  static void handle(HttpExchange ex) {
    String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
    Res res;
    byte[] body = new byte[0];
    try {
      body = ex.getRequestBody().readAllBytes();
      res = route(method, path, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Authorization"),
          String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), body);
    } catch (Fail f) {
      res = f.res;
    } catch (Exception e) {
      log("error on " + method + " " + path + ": " + e);
      res = problem(500, "Internal error", String.valueOf(e));
    }
    if (!path.startsWith("/test/")) {
      String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
      requests.add(obj("method", method, "path", path, "authorization", ex.getRequestHeaders().getFirst("Authorization"),
          "status", res.status, "body", type.contains("json") ? new String(body, UTF_8) : null, "time", now()));
    }
    log(method + " " + path + " -> " + res.status);
    try (ex) {
      if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
      ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
      if (res.body.length > 0) ex.getResponseBody().write(res.body);
    } catch (Exception e) {
      log("can't answer " + path + ": " + e);
    }
  }

  static Res route(String method, String path, String query, String auth, String type, byte[] body) throws Exception {
    Matcher m;
    String call = method + " " + path;
    if (path.equals("/generate_204")) return new Res(204, null, new byte[0]);
    if ((m = match("POST /v1/apps/([^/]+)/sessions", call)) != null) return register(m.group(1), json(body));
    if ((m = match("DELETE /v1/apps/([^/]+)/sessions/(-?\\d+)", call)) != null)
      return deleteSession(m.group(1), Integer.parseInt(m.group(2)), auth);
    if (call.equals("POST /oauth")) return oauth(json(body));
    if ((m = match("PATCH /v1/users/(-?\\d+)", call)) != null) return changePushToken(Integer.parseInt(m.group(1)), auth, json(body));
    if (call.equals("POST /cdn")) return upload(auth, type, body);
    if ((m = match("GET /cdn/([^/]+)/.*", call)) != null) {
      Upload u = files.get(m.group(1));
      if (u == null) throw fail(404, "File not found", path);
      return new Res(200, u.type, u.bytes);
    }
    switch (call) {
      case "POST /test/send": return send(json(body));
      case "GET /test/received": {
        String at = query != null && query.startsWith("at=") ? query.substring(3) : null;
        JsonArray a = new JsonArray();
        received.stream().filter(r -> at == null || at.equals(r.get("at").getAsString())).forEach(a::add);
        return ok(200, a);
      }
      case "GET /test/requests": return ok(200, GSON.toJsonTree(requests));
      case "GET /test/users": return ok(200, usersJson());
      case "GET /test/ready": {
        boolean ready = isUp(backendXmpp) && isUp(incomingXmpp);
        return ok(ready ? 200 : 503, obj("backend", isUp(backendXmpp), "incoming", isUp(incomingXmpp)));
      }
      case "POST /test/config": {
        JsonObject c = json(body);
        if (c.has("receiptsFrom")) receiptsFromBackend = "backend".equals(c.get("receiptsFrom").getAsString());
        return ok(200, obj("receiptsFrom", receiptsFromBackend ? "backend" : "addressee"));
      }
      case "POST /test/reset": return reset();
    }
    throw fail(404, "Not found", call);
  }

  static Res register(String appKey, JsonObject r) {
    if (!appKeys.contains(appKey)) throw fail(404, "Application not found", "unknown app key " + appKey);
    String identifier = str(r, "externalIdentifier"), password = str(r, "password");
    if (identifier == null || identifier.isBlank() || password == null || password.isEmpty())
      throw fail(400, "Bad request", "externalIdentifier and password are required");
    synchronized (LOCK) {
      User u = users.values().stream().filter(x -> x.appKey.equals(appKey) && x.identifier.equals(identifier))
          .findFirst().orElse(null);
      boolean created = u == null;
      if (!created && !u.password.equals(password)) throw fail(403, "Wrong authentication", "wrong password for " + identifier);
      if (created) {
        u = new User();
        u.id = nextUserId++;
        u.appKey = appKey;
        u.identifier = identifier;
        u.password = password;
        u.xmppUser = encodeForJid(identifier);
        u.createdAt = System.currentTimeMillis();
      }
      u.platform = r.has("platform") ? r.get("platform").getAsInt() : 1;
      if (r.has("device")) u.device = r.get("device");
      // the device logs in as encodeForJid(identifier)@DEVICE_DOMAIN with the same password (registering anew
      // overwrites an account left over from an earlier run)
      if (!prosodyctl("register", u.xmppUser, DEVICE_DOMAIN, password))
        throw fail(500, "Internal error", "can't create the XMPP account of " + identifier);
      users.put(u.id, u);
      Session s = new Session("user" + u.id + "-" + nextSession++, hex(16), u);
      sessions.put(s.clientId, s);
      return ok(created ? 201 : 200, obj("idUser", u.id, "externalIdentifier", u.identifier, "password", u.password,
          "token", u.pushToken == null ? "" : u.pushToken, "createdAt", u.createdAt, "device", device(u),
          "platform", u.platform, "fkApp", fkApp(),
          "oauthClient", obj("client_id", s.clientId, "client_secret", s.clientSecret, "grant_types", "client_credentials",
              "scope", "user", "user_id", String.valueOf(u.id)),
          "_links", links("/v1/apps/" + appKey + "/sessions/" + u.id)));
    }
  }

  static Res oauth(JsonObject r) {
    String id = str(r, "client_id"), secret = str(r, "client_secret"), grant = str(r, "grant_type");
    if (id == null || secret == null || grant == null)
      throw fail(400, "Bad request", "client_id, client_secret and grant_type are required");
    if (!grant.equals("client_credentials")) throw fail(400, "Unsupported grant type", grant);
    synchronized (LOCK) {
      Session s = sessions.get(id);
      if (s == null || !s.clientSecret.equals(secret)) throw fail(400, "Invalid client", "unknown client_id or wrong client_secret");
      Token t = new Token(hex(20), s, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
      tokens.put(t.value, t);
      return ok(200, obj("access_token", t.value, "expires_in", TOKEN_SECONDS, "token_type", "Bearer", "scope", "user"));
    }
  }

  static Res changePushToken(int idUser, String auth, JsonObject r) {
    synchronized (LOCK) {
      User u = ownUser(bearer(auth), idUser);
      String token = str(r, "token");
      if (token == null) throw fail(400, "Bad request", "token is required");
      u.pushToken = token;
      if (r.has("platform")) u.platform = r.get("platform").getAsInt();
      return ok(200, obj("idUser", u.id, "externalIdentifier", u.identifier, "token", u.pushToken,
          "createdAt", ISO.format(Instant.ofEpochMilli(u.createdAt)), "device", device(u), "platform", u.platform,
          "fkApp", fkApp(), "_links", links("/v1/users/" + u.id)));
    }
  }

  static Res deleteSession(String appKey, int idUser, String auth) {
    if (!appKeys.contains(appKey)) throw fail(404, "Application not found", "unknown app key " + appKey);
    synchronized (LOCK) {
      Token t = bearer(auth);
      ownUser(t, idUser);
      sessions.remove(t.session.clientId);
      tokens.values().removeIf(x -> x.session == t.session);
      return new Res(204, null, new byte[0]);
    }
  }

  static Res upload(String auth, String type, byte[] body) {
    synchronized (LOCK) { bearer(auth); }
    Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
    if (!type.startsWith("multipart/form-data") || !b.find()) throw fail(400, "Bad request", "multipart/form-data expected");
    for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
      int h = part.indexOf("\r\n\r\n");
      if (h < 0) continue;
      String head = part.substring(0, h), data = part.substring(h + 4);
      if (!Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"file\"").matcher(head).find()) continue;
      if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
      if (data.length() > MAX_UPLOAD) throw fail(400, "File too large", "the limit is 8MB");
      Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head), ct = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(head);
      String name = fn.find() ? new String(fn.group(1).getBytes(ISO_8859_1), UTF_8).replaceAll("[/\\\\]", "_") : "file";
      String id = String.valueOf(nextFile++);
      files.put(id, new Upload(ct.find() ? ct.group(1) : "application/octet-stream", data.getBytes(ISO_8859_1)));
      return ok(201, obj("url", PUBLIC_URL + "/cdn/" + id + "/" + URLEncoder.encode(name.isEmpty() ? "file" : name, UTF_8).replace("+", "%20")));
    }
    throw fail(400, "Bad request", "no part named file");
  }

  static Token bearer(String auth) {
    Token t = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
    if (t == null || t.expiresAt < System.currentTimeMillis() || !sessions.containsKey(t.session.clientId))
      throw fail(403, "Wrong authentication", "missing, unknown or expired bearer token");
    return t;
  }

  static User ownUser(Token t, int idUser) {
    User u = users.get(idUser);
    if (u == null) throw fail(404, "User not found", "no user " + idUser);
    if (t.session.user != u) throw fail(403, "Not allowed by user permissions", "the token belongs to another user");
    return u;
  }

  static Res reset() {
    synchronized (LOCK) {
      for (User u : users.values()) prosodyctl("deluser", u.xmppUser + "@" + DEVICE_DOMAIN);
      users.clear();
      sessions.clear();
      tokens.clear();
    }
    files.clear();
    requests.clear();
    received.clear();
    receiptsFromBackend = true;
    return ok(200, obj("reset", true));
  }

  // ---------------------------------------------------------------- XMPP
  static XMPPTCPConnection login(String user, String domain) {
    for (;;) {
      try {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword(user, xmppPassword).setXmppDomain(domain).setResource("Server")
            .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        c.addAsyncStanzaListener(s -> onMessage(user, c, (Message) s), StanzaTypeFilter.MESSAGE);
        c.connect().login();
        ReconnectionManager.getInstanceFor(c).enableAutomaticReconnection();
        log("XMPP logged in as " + c.getUser());
        return c;
      } catch (Exception e) {
        log("XMPP login " + user + "@" + domain + " failed, retrying: " + e);
        try { Thread.sleep(1000); } catch (InterruptedException ie) { return null; }
      }
    }
  }

  static void onMessage(String at, XMPPTCPConnection c, Message m) {
    JsonArray exts = new JsonArray();
    for (ExtensionElement e : m.getExtensions()) {
      if ("jabber:client".equals(e.getNamespace())) continue; // body, subject, thread
      JsonObject x = obj("element", e.getElementName(), "namespace", e.getNamespace(), "xml", e.toXML().toString());
      if (e instanceof StandardExtensionElement) x.add("attributes", GSON.toJsonTree(((StandardExtensionElement) e).getAttributes()));
      exts.add(x);
    }
    DeliveryReceipt receipt = DeliveryReceipt.from(m);
    ExtensionElement read = m.getExtensionElement("read", EXT_NS + "read");
    boolean wantsReceipt = DeliveryReceiptRequest.from(m) != null;
    JsonObject rec = obj("at", at, "id", m.getStanzaId(), "from", String.valueOf(m.getFrom()), "to", String.valueOf(m.getTo()),
        "type", m.getType().name(), "body", m.getBody(), "receiptFor", receipt == null ? null : receipt.getId(),
        "readNotificationFor", read instanceof StandardExtensionElement ? ((StandardExtensionElement) read).getAttributeValue("id") : null,
        "receiptRequested", wantsReceipt, "extensions", exts, "time", now());
    if (wantsReceipt && m.getStanzaId() != null && m.getFrom() != null && m.getType() != Message.Type.error) {
      XMPPTCPConnection via = at.equals("incoming") && receiptsFromBackend && backendXmpp != null ? backendXmpp : c;
      try {
        via.sendStanza(StanzaBuilder.buildMessage().ofType(Message.Type.normal).to(m.getFrom())
            .addExtension(new DeliveryReceipt(m.getStanzaId())).build());
        rec.addProperty("receiptSentFrom", String.valueOf(via.getUser()));
      } catch (Exception e) {
        log("can't send the receipt for " + m.getStanzaId() + ": " + e);
      }
    }
    received.add(rec);
    log(at + " got " + rec);
  }

  static Res send(JsonObject r) throws Exception {
    XMPPTCPConnection c = "incoming".equals(str(r, "from")) ? incomingXmpp : backendXmpp;
    if (!isUp(c)) throw fail(503, "XMPP not ready", "the sender is not logged in");
    String to = str(r, "to");
    if (to == null || to.isBlank()) throw fail(400, "Bad request", "to is required");
    String local; // a registered identifier, else a JID when it has an @, else an identifier on DEVICE_DOMAIN
    synchronized (LOCK) {
      local = users.values().stream().filter(u -> u.identifier.equals(to)).map(u -> u.xmppUser).findFirst().orElse(null);
    }
    Jid jid = local == null && to.contains("@") ? JidCreate.from(to)
        : JidCreate.entityBareFrom((local == null ? encodeForJid(to) : local) + "@" + DEVICE_DOMAIN);
    String id = r.has("id") ? str(r, "id") : UUID.randomUUID().toString();
    MessageBuilder mb = StanzaBuilder.buildMessage(id).to(jid).ofType(Message.Type.normal).setBody(str(r, "body"));
    if (!r.has("receipt") || r.get("receipt").getAsBoolean()) mb.addExtension(new DeliveryReceiptRequest());
    mb.addExtension(ext("timestamp", "value", r.has("timestamp") ? str(r, "timestamp") : now()));
    if (r.has("channel")) mb.addExtension(ext("channel", "channel", str(r, "channel")));
    if (r.has("preview")) mb.addExtension(ext("preview", "text", str(r, "preview")));
    if (r.has("replyTo")) mb.addExtension(ext("replyto", "originalMessageId", str(r, "replyTo")));
    if (r.has("optionalData")) mb.addExtension(ext("optionaldata", "data", GSON.toJson(r.get("optionalData"))));
    List<JsonObject> more = new ArrayList<>();
    if (r.has("attachment"))
      more.add(obj("element", "attachment", "namespace", EXT_NS + "attachment", "attributes", r.get("attachment")));
    if (r.has("extensions")) r.getAsJsonArray("extensions").forEach(e -> more.add(e.getAsJsonObject()));
    for (JsonObject e : more) {
      StandardExtensionElement.Builder eb = StandardExtensionElement.builder(str(e, "element"), str(e, "namespace"));
      if (e.has("attributes")) e.getAsJsonObject("attributes").entrySet().forEach(a -> eb.addAttribute(a.getKey(), a.getValue().getAsString()));
      mb.addExtension(eb.build());
    }
    c.sendStanza(mb.build());
    return ok(200, obj("id", id, "to", jid.toString()));
  }

  static StandardExtensionElement ext(String element, String attribute, String value) {
    return StandardExtensionElement.builder(element, EXT_NS + element).addAttribute(attribute, value).build();
  }

  static boolean isUp(XMPPTCPConnection c) {
    return c != null && c.isAuthenticated();
  }

  // ---------------------------------------------------------------- helpers
  /** The device's XMPP user name, as GarvidorConnectionBuilder makes it from the identifier. */
  static String encodeForJid(String id) {
    boolean escaped = Pattern.compile("%(25|5C|40|27|3E|3A|2F|26|22|20|3C)").matcher(id).find();
    return (escaped ? id : id.replace("%", "%25")).replace("\\", "%5C").replace("@", "%40").replace("'", "%27")
        .replace(">", "%3E").replace("<", "%3C").replace(":", "%3A").replace("/", "%2F").replace("&", "%26")
        .replace("\"", "%22").replace(" ", "%20");
  }

  static boolean prosodyctl(String... args) {
    if (prosodyConfig == null) return true;
    List<String> cmd = new ArrayList<>(List.of("prosodyctl", "--config", prosodyConfig));
    cmd.addAll(List.of(args));
    try {
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes(), UTF_8).trim();
      int rc = p.waitFor();
      if (rc != 0) log("prosodyctl " + args[0] + " " + args[1] + " failed (" + rc + "): " + out);
      return rc == 0;
    } catch (Exception e) {
      log("prosodyctl: " + e);
      return false;
    }
  }

  static JsonArray usersJson() {
    JsonArray a = new JsonArray();
    synchronized (LOCK) {
      for (User u : users.values())
        a.add(obj("idUser", u.id, "externalIdentifier", u.identifier, "appKey", u.appKey,
            "jid", jid(u), "platform", u.platform, "pushToken", u.pushToken,
            "sessions", sessions.values().stream().filter(s -> s.user == u).count()));
    }
    return a;
  }

  static String jid(User u) {
    try {
      return JidCreate.entityBareFrom(u.xmppUser + "@" + DEVICE_DOMAIN).toString();
    } catch (Exception e) {
      return u.xmppUser + "@" + DEVICE_DOMAIN;
    }
  }

  static JsonObject fkApp() {
    return obj("idApp", ID_APP, "fkCustomer", obj("idCustomer", ID_CUSTOMER));
  }

  static JsonElement device(User u) {
    return u.device == null || u.device.isJsonNull() ? new JsonObject() : u.device;
  }

  static JsonObject links(String href) {
    return obj("self", obj("href", PUBLIC_URL + href));
  }

  static JsonObject obj(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2)
      if (kv[i + 1] != null) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
    return o;
  }

  static JsonObject json(byte[] body) {
    try {
      JsonElement e = JsonParser.parseString(new String(body, UTF_8));
      if (e.isJsonObject()) return e.getAsJsonObject();
    } catch (RuntimeException e) { /* not JSON */ }
    throw fail(400, "Bad request", "a JSON object is expected");
  }

  static String str(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e instanceof JsonNull ? null : e.getAsString();
  }

  static Matcher match(String regex, String s) {
    Matcher m = Pattern.compile(regex).matcher(s);
    return m.matches() ? m : null;
  }

  static Res ok(int status, JsonElement body) {
    return new Res(status, "application/json", GSON.toJson(body).getBytes(UTF_8));
  }

  /** An error as the library reads it: GarvidorApiException.from takes "title" and the HTTP status. */
  static Res problem(int status, String title, String detail) {
    return new Res(status, "application/problem+json", GSON.toJson(obj("type", "about:blank", "title", title,
        "status", status, "detail", detail)).getBytes(UTF_8));
  }

  static Fail fail(int status, String title, String detail) {
    return new Fail(problem(status, title, detail));
  }

  static String hex(int bytes) {
    byte[] b = new byte[bytes];
    RANDOM.nextBytes(b);
    return HexFormat.of().formatHex(b);
  }

  static String now() {
    return ISO.format(Instant.now());
  }

  static void log(String s) {
    System.out.println(now() + " " + s);
  }
}
