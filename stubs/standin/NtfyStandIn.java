/*
 * Stand-in, for tests and local runs only: ntfy.sh, which can't be reached here. It keeps what is
 * published to each topic and streams it as ntfy's JSON stream does, one JSON object per line,
 * over HTTPS on this machine's port 443 with a certificate for ntfy.sh from StandInCa. The hosts
 * file beside it (-Djdk.net.hosts.file) sends ntfy.sh there.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NtfyStandIn {
  private static final long KEEPALIVE_MS = 45_000;
  private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

  private record Message(String id, long time, String topic, String body) {}

  private final HttpsServer server;
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private final List<Message> messages = new ArrayList<>(); // guarded by this
  private boolean open = true; // guarded by this

  public NtfyStandIn() throws Exception {
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(StandInCa.shared().serverFor("ntfy.sh")));
    // Each follower holds a thread for as long as its stream stays open.
    server.setExecutor(pool);
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    synchronized (this) {
      open = false;
      notifyAll();
    }
    server.stop(0);
    pool.shutdownNow();
  }

  private void handle(HttpExchange ex) throws IOException {
    String[] path = ex.getRequestURI().getPath().substring(1).split("/");
    if (ex.getRequestMethod().equals("POST") && path.length == 1) {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Message m;
      synchronized (this) {
        m = new Message(newId(), System.currentTimeMillis() / 1000, path[0], body);
        messages.add(m);
        notifyAll();
      }
      byte[] b = (json(m, "message") + "\n").getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, b.length);
      ex.getResponseBody().write(b);
    } else if (ex.getRequestMethod().equals("GET") && path.length == 2 && path[1].equals("json")) {
      follow(ex, path[0], query(ex, "since"));
    } else {
      ex.sendResponseHeaders(404, -1);
    }
    ex.close();
  }

  // Streams the topic's messages after `since`, then new ones as they come, until either side ends.
  private void follow(HttpExchange ex, String topic, String since) throws IOException {
    ex.getResponseHeaders().set("Content-Type", "application/x-ndjson");
    ex.sendResponseHeaders(200, 0);
    OutputStream out = ex.getResponseBody();
    line(out, event(topic, "open"));
    int next = start(since);
    while (true) {
      List<Message> due = new ArrayList<>();
      synchronized (this) {
        if (open && next == messages.size()) {
          try {
            wait(KEEPALIVE_MS);
          } catch (InterruptedException e) {
            return;
          }
        }
        if (!open) return;
        for (; next < messages.size(); next++) {
          if (messages.get(next).topic().equals(topic)) due.add(messages.get(next));
        }
      }
      if (due.isEmpty()) {
        line(out, event(topic, "keepalive"));
      }
      for (Message m : due) line(out, json(m, "message"));
    }
  }

  // Index of the first message to send: after the message with that id, else from that unix time.
  private synchronized int start(String since) {
    for (int i = 0; i < messages.size(); i++) {
      if (messages.get(i).id().equals(since)) return i + 1;
    }
    // With since absent, not all digits or an unknown id, this stub replays every stored message.
    // ntfy without since sends only new messages, and it also reads durations and "all".
    long time = since != null && since.matches("\\d+") ? Long.parseLong(since) : 0;
    int i = 0;
    while (i < messages.size() && messages.get(i).time() < time) i++;
    return i;
  }

  private static void line(OutputStream out, String json) throws IOException {
    out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  private static String json(Message m, String event) {
    String s = "{\"id\":\"" + m.id() + "\",\"time\":" + m.time() + ",\"event\":\"" + event
        + "\",\"topic\":\"" + m.topic() + "\"";
    if (m.body() != null) {
      // Only backslash, quote and newline are escaped here, unlike ntfy, which always emits valid
      // JSON.
      s += ",\"message\":\"" + m.body().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
    return s + "}";
  }

  // An event with no message, such as "open" or "keepalive".
  private static String event(String topic, String name) {
    return json(new Message(newId(), System.currentTimeMillis() / 1000, topic, null), name);
  }

  private static String query(HttpExchange ex, String name) {
    String q = ex.getRequestURI().getRawQuery();
    if (q == null) return null;
    for (String kv : q.split("&")) {
      if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
    }
    return null;
  }

  private static String newId() {
    SecureRandom r = new SecureRandom();
    StringBuilder id = new StringBuilder();
    for (int i = 0; i < 12; i++) id.append(ID_CHARS.charAt(r.nextInt(ID_CHARS.length())));
    return id.toString();
  }

  /** Runs the ntfy stand-in alone until it is stopped. */
  public static void main(String[] args) throws Exception {
    new NtfyStandIn();
    System.out.println("ntfy stand-in on https://127.0.0.1:443, its CA:\n" + StandInCa.shared().pem());
  }
}
