/*
 * Stand-in, for tests and local runs only: the user's PC, which can't be had here. It serves the
 * routes of the PC's HTTPS API that this app calls, on this machine's loopback, under a CA of its
 * own (StandInCa), and publishes the PC's encrypted notes on ntfy for the pairing's token.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

public final class PcStandIn {
  /** Where the PC publishes; the hosts file sends it to NtfyStandIn. */
  static final String NTFY = "https://ntfy.sh";

  private final String token;
  /** The note key and ntfy topic, derived from the token as the PC derives them. */
  private final byte[] noteKey;
  private final String topic;
  private final StandInCa ca;
  private final HttpsServer server;
  /** Approval id to the answer posted for it; null while it is held unanswered. */
  private final Map<String, Boolean> approvals = Collections.synchronizedMap(new HashMap<>());
  private final AtomicLong seq = new AtomicLong();

  /** Listens on this loopback port, 0 for any free one. */
  public PcStandIn(String token, int port) throws Exception {
    this.token = token;
    noteKey = hmac(token, "aim-p2p-enc");
    // "aim-" and the first 20 bytes, in hex, of the topic label's HMAC.
    topic = "aim-" + HexFormat.of().formatHex(hmac(token, "aim-p2p-topic"), 0, 20);
    ca = StandInCa.shared();
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ca.serverFor("localhost", "127.0.0.1")));
    server.createContext("/m/ca", ex -> reply(ex, 200, pem()));
    server.createContext("/m/approvals/", this::approve);
    server.start();
  }

  public String base() {
    return "https://localhost:" + server.getAddress().getPort();
  }

  public String pem() throws IOException {
    try {
      return ca.pem();
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /** The answer posted for an approval, null while there is none. */
  public Boolean answerTo(String id) {
    return approvals.get(id);
  }

  public void stop() {
    server.stop(0);
  }

  // POST /m/approvals/<id> {"approve":true|false}, with the pairing's bearer token.
  private void approve(HttpExchange ex) throws IOException {
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Matcher m = Pattern.compile("\"approve\"\\s*:\\s*(true|false)").matcher(body);
    String id = ex.getRequestURI().getPath().substring("/m/approvals/".length());
    if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
      reply(ex, 401, "{\"error\":\"unknown device\"}");
    } else if (!"POST".equals(ex.getRequestMethod()) || !m.find()) {
      reply(ex, 400, "{\"error\":\"expected POST {\\\"approve\\\":true|false}\"}");
    } else {
      approvals.put(id, Boolean.valueOf(m.group(1)));
      reply(ex, 200, "{\"id\":\"" + id + "\",\"approve\":" + m.group(1) + "}");
    }
  }

  private static void reply(HttpExchange ex, int status, String text) throws IOException {
    byte[] b = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain");
    ex.sendResponseHeaders(status, b.length);
    try (OutputStream o = ex.getResponseBody()) {
      o.write(b);
    }
  }

  // ---- notes ----

  /**
   * Publishes a note {"type","seq","payload"} on the pairing's topic. An approval.requested note
   * also holds its approval (payload "id") for an answer.
   */
  public void raise(String type, String payloadJson) throws Exception {
    if (type.equals("approval.requested")) {
      Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(payloadJson);
      if (id.find()) approvals.put(id.group(1), null);
    }
    publish(seal("{\"type\":\"" + type + "\",\"seq\":" + seq.incrementAndGet()
        + ",\"payload\":" + payloadJson + "}"));
  }

  /** Posts a body as it is to the pairing's topic on ntfy. */
  public void publish(String body) throws Exception {
    HttpsURLConnection c = (HttpsURLConnection) new URL(NTFY + "/" + topic + "-n").openConnection();
    c.setSSLSocketFactory(ca.trust());
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    try (OutputStream o = c.getOutputStream()) {
      o.write(body.getBytes(StandardCharsets.UTF_8));
    }
    if (c.getResponseCode() != 200) throw new IOException("ntfy answered " + c.getResponseCode());
    c.disconnect();
  }

  // The note deflated (zlib), then AES-256-GCM under a random 12-byte IV: base64url of iv|ct|tag.
  private String seal(String note) throws Exception {
    ByteArrayOutputStream deflated = new ByteArrayOutputStream();
    try (DeflaterOutputStream z = new DeflaterOutputStream(deflated)) {
      z.write(note.getBytes(StandardCharsets.UTF_8));
    }
    byte[] iv = new byte[12];
    new SecureRandom().nextBytes(iv);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(noteKey, "AES"), new GCMParameterSpec(128, iv));
    ByteArrayOutputStream blob = new ByteArrayOutputStream();
    blob.write(iv);
    blob.write(c.doFinal(deflated.toByteArray()));
    return Base64.getUrlEncoder().withoutPadding().encodeToString(blob.toByteArray());
  }

  // HMAC-SHA256 of a label, keyed with the hex SHA-256 of the token.
  private static byte[] hmac(String token, String label) throws Exception {
    String hex = HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(hex.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    return mac.doFinal(label.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Runs the PC and ntfy stand-ins alone: args TOKEN [PORT]. Prints the base and the CA, then
   * raises one note per line read: TYPE PAYLOAD-JSON.
   */
  public static void main(String[] args) throws Exception {
    new NtfyStandIn();
    PcStandIn pc = new PcStandIn(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8443);
    System.out.println("PC stand-in at " + pc.base() + ", its CA:\n" + pc.pem());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      String[] p = line.trim().split("\\s+", 2);
      if (!p[0].isEmpty()) pc.raise(p[0], p.length > 1 ? p[1] : "{}");
    }
  }
}
