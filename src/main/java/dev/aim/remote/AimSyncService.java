/*
 * Runs a foreground service whose worker thread streams encrypted events for the paired PC from an
 * ntfy topic and turns them into phone notifications. start and stop launch or end the service and
 * set the "enabled" flag in NATIVE_PREFS. onStartCommand posts the ongoing status notification and
 * starts a single worker running loop. loop reads the connection JSON through conn, derives key
 * and topic with Notes.keys, resumes from a per-device position, and passes each decrypted event
 * to onEvent. onEvent posts alerts and records a device removal, which loop checks to stop
 * reconnecting. The static readConn and http are shared with ApprovalReceiver, and http pins TLS
 * to the stored CA through Pinned.
 */
package dev.aim.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class AimSyncService extends Service {
  /**
   * readConn reads the connection JSON from this file under CONN_KEY; the fields read from it are
   * token, deviceId, pc, base and caPem.
   */
  static final String PREFS = "CapacitorStorage";
  static final String CONN_KEY = "aim.conn.v1";
  /**
   * Holds "enabled", "removed_<deviceId>" flags and "ntfy_since_<deviceId>" stream positions, all
   * keyed with the device id where per-device.
   */
  static final String NATIVE_PREFS = "aim_native";
  static final String CH_ALERT = "aim_alerts";
  static final String CH_SYNC = "aim_sync";
  /**
   * startForeground and updateOngoing share this id, so each status update replaces the foreground
   * notification instead of adding a new one.
   */
  static final int ONGOING_ID = 1;

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Written on the main thread by onStartCommand and onDestroy and read by the worker on every
   * loop check, hence volatile.
   */
  private volatile boolean running;
  private Thread worker;
  /**
   * setTone compares against this so repeated tones are ignored.
   */
  private String lastTone = "idle";

  public static void start(Context c) {
    Intent i = new Intent(c, AimSyncService.class);
    // From API 26 a service started this way must call startForeground soon after, which
    // onStartCommand does before anything else.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
    else c.startService(i);
    c.getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
  }

  public static void stop(Context c) {
    c.getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
    c.stopService(new Intent(c, AimSyncService.class));
  }

  /**
   * Runs on every start request, including a sticky restart. The running guard keeps it to one
   * worker thread however often it is called, and START_STICKY asks the system to recreate the
   * service after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    channels();
    Notification n = ongoing("Connecting to your PC…");
    // From API 34 startForeground needs a foreground service type, here special use.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      startForeground(ONGOING_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else
      startForeground(ONGOING_ID, n);
    if (!running) {
      running = true;
      worker = new Thread(this::loop, "aim-sync");
      worker.start();
    }
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    running = false;
    // The interrupt cuts short a pending sleep; since sleep swallows it, the worker leaves only
    // when it next sees running false.
    if (worker != null) worker.interrupt();
    super.onDestroy();
  }

  // ---- main sync loop ----

  private void loop() {
    // Each outer pass is one connection attempt: missing pairing or a removed device waits 15 s,
    // any exception waits 5 s, and a break or end of stream reconnects at once.
    String since = null;
    String deviceId = "";
    byte[][] keys = null;
    while (running) {
      JSONObject c = conn();
      if (c == null || c.optString("token").isEmpty()) {
        updateOngoing("Not paired");
        sleep(15000);
        continue;
      }
      deviceId = c.optString("deviceId", "");
      // This device was removed from the PC: don't reconnect until it is
      // paired again.
      if (getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE).getBoolean("removed_" + deviceId, false)) {
        updateOngoing("Removed from " + c.optString("pc", "your PC") + " — open AIM to connect again");
        setTone("idle");
        sleep(15000);
        continue;
      }
      SharedPreferences prefs = getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE);
      // Resume point is PER DEVICE: after re-pairing to a different machine
      // the old machine's ntfy sequence must not be applied to the new one.
      String sinceKey = "ntfy_since_" + deviceId;
      // With no saved position it starts 60 s in the past in Unix seconds, e.g. at 1,000,000 s it
      // asks for "999940"; afterwards it holds the last ntfy message id.
      since = prefs.getString(sinceKey, String.valueOf(System.currentTimeMillis() / 1000 - 60));
      HttpsURLConnection nc = null;
      try {
        // keys[0] is the AES key for Notes.open and keys[1] the topic; the stream subscribes to
        // "<topic>-n" as line-delimited JSON.
        keys = Notes.keys(c.getString("token"));
        String path = Notes.NTFY + "/" + new String(keys[1], StandardCharsets.UTF_8) + "-n/json?since=" + since;
        nc = (HttpsURLConnection) new URL(path).openConnection();
        nc.setConnectTimeout(10000);
        // A stream that stays silent for 90 s throws, which sends control to the catch and then a
        // reconnect.
        nc.setReadTimeout(90000);
        // Throwing turns an error status into the same 5 s backoff as a network failure.
        if (nc.getResponseCode() >= 400) throw new HttpError(nc.getResponseCode());
        updateOngoing("Connected to " + c.optString("pc", "your PC"));
        BufferedReader r = new BufferedReader(new InputStreamReader(nc.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while (running && (line = r.readLine()) != null) {
          if (line.isEmpty()) continue;
          JSONObject ev = new JSONObject(line);
          if (!"message".equals(ev.optString("event"))) continue; // keepalive/open
          since = ev.optString("id", since);
          // Persist the position so a service restart resumes instead of
          // replaying the whole keep-alive window.
          prefs.edit().putString(sinceKey, since).apply();
          // Notes.open gives null for a body it cannot decrypt or parse, so such messages are
          // skipped, but the position has already moved past them.
          JSONObject note = Notes.open(keys[0], ev.optString("message"));
          if (note != null) onEvent(c, note);
          // A device.removed event lands while the stream is still open —
          // stop reconnecting immediately instead of waiting for the drop.
          if (prefs.getBoolean("removed_" + deviceId, false)) break;
          // Re-pairing mid-stream (JS saved a new connection): drop this
          // stream so the outer loop reconnects to the new machine.
          JSONObject now = conn();
          // The connection is re-read after every message, so a changed deviceId or cleared
          // connection ends this stream within one message.
          if (now == null || !deviceId.equals(now.optString("deviceId"))) break;
        }
      } catch (Exception e) {
        updateOngoing("Reconnecting to " + c.optString("pc", "your PC") + "…");
        setTone("idle");
        sleep(5000);
      } finally {
        // Runs after both a normal end and an exception, releasing the stream before the next
        // attempt.
        if (nc != null) nc.disconnect();
      }
    }
  }

  /**
   * Picks one tone by priority: any pending approval gives red, else a Claude run that is running
   * or starting gives violet, else an active task in EXECUTING, VERIFYING or CONTEXT gives amber,
   * else idle. E.g. no approvals, one finished run and one EXECUTING task gives amber. A missing
   * array makes getJSONArray throw to the caller.
   */
  private void applyState(JSONObject st) throws Exception {
    String tone = "idle";
    JSONArray ap = st.getJSONArray("approvals");
    if (ap.length() > 0) tone = "red";
    else {
      JSONArray ci = st.getJSONArray("claude_runs");
      for (int i = 0; i < ci.length(); i++) {
        String status = ci.getJSONObject(i).optString("status");
        if (status.equals("running") || status.equals("starting")) { tone = "violet"; break; }
      }
      if (tone.equals("idle")) {
        JSONArray t = st.getJSONArray("active_tasks");
        for (int i = 0; i < t.length(); i++) {
          String s = t.getJSONObject(i).optString("state");
          if (s.equals("EXECUTING") || s.equals("VERIFYING") || s.equals("CONTEXT")) { tone = "amber"; break; }
        }
      }
    }
    setTone(tone);
  }

  private void setTone(String tone) {
    if (tone.equals(lastTone)) return;
    lastTone = tone;
  }

  /**
   * Dispatches on the event type; a missing payload becomes an empty object so the optString reads
   * fall back to defaults. Types not matched here post nothing, and a missing "type" or "seq"
   * throws into loop's catch.
   */
  private void onEvent(JSONObject c, JSONObject ev) throws Exception {
    String type = ev.getString("type");
    JSONObject p = ev.optJSONObject("payload");
    if (p == null) p = new JSONObject();
    if (type.equals("approval.requested")) {
      String id = p.getString("id");
      String title = "Approval: " + p.optString("tool") + " · " + p.optString("action");
      String body = p.optString("reason") + "\n" + p.optString("target") + "  [" + p.optString("risk") + "]";
      // Using the approval id's hash as notification id means a repeated request for the same
      // approval replaces its notification.
      alert(id.hashCode(), title, body + "\nTap to answer in AIM.", null);
      setTone("red");
    } else if (type.equals("claude.completed")) {
      JSONArray files = p.optJSONArray("files_modified");
      alert((int) ev.getLong("seq"), "Claude finished",
          (files != null ? files.length() : 0) + " files changed", null);
      setTone("green");
    } else if (type.equals("claude.failed")) {
      alert((int) ev.getLong("seq"), "Claude run failed",
          p.optString("error", p.optString("reason")), null);
    } else if (type.equals("task.state_changed") && "FAILED".equals(p.optString("to"))) {
      alert((int) ev.getLong("seq"), "Task failed", p.optString("note"), null);
    } else if (type.equals("message.created") && "assistant".equals(p.optString("role"))) {
      String content = p.optString("content");
      // E.g. a 200-character reply is cut to its first 140 characters plus an ellipsis.
      if (content.length() > 140) content = content.substring(0, 140) + "…";
      alert((int) ev.getLong("seq"), "AIM replied", content, null);
    } else if (type.equals("device.removed")) {
      String pc = p.optString("pc", c.optString("pc", "your PC"));
      String device = c.optString("deviceId", "");
      // Remember the removal natively and tell the phone user why it stopped.
      getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE).edit().putBoolean("removed_" + device, true).apply();
      alert(("removed" + device).hashCode(), "Removed from " + pc,
          "This phone was removed. Open AIM and scan a new QR code to connect again.", null);
      updateOngoing("Removed from " + pc + " — open AIM to connect again");
    } else if (type.equals("update.available")) {
      long vc = p.optLong("version_code");
      // installedVersion returns 0 on failure, so then any positive version code counts as newer;
      // at most six notes become bullet lines.
      if (vc > installedVersion()) {
        JSONArray notes = p.optJSONArray("notes");
        StringBuilder body = new StringBuilder();
        for (int i = 0; notes != null && i < notes.length() && i < 6; i++) {
          if (body.length() > 0) body.append("\n");
          body.append("• ").append(notes.optString(i));
        }
        if (body.length() == 0) body.append("Open AIM to update.");
        alert(("update" + vc).hashCode(),
            "AIM " + p.optString("version_name") + " is ready — tap to update", body.toString(), null);
      }
    }
  }

  private long installedVersion() {
    try {
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      // getLongVersionCode exists from API 28; older releases only have the int versionCode.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
    } catch (Exception e) {
      return 0;
    }
  }

  // ---- notifications ----

  private void channels() {
    // Channels exist from API 26 only; re-creating an existing channel keeps the importance the
    // user already has.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel(CH_SYNC, "PC sync", NotificationManager.IMPORTANCE_MIN));
    nm.createNotificationChannel(new NotificationChannel(CH_ALERT, "Approvals & results", NotificationManager.IMPORTANCE_HIGH));
  }

  /**
   * The request code keeps PendingIntents apart: alerts pass their notification id, and
   * FLAG_UPDATE_CURRENT refreshes an existing one with the same code.
   */
  private PendingIntent openApp(int reqCode) {
    return PendingIntent.getActivity(this, reqCode,
        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private Notification ongoing(String text) {
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CH_SYNC) : new Notification.Builder(this);
    return b.setSmallIcon(R.mipmap.ic_launcher).setContentTitle("AIM").setContentText(text)
        .setOngoing(true).setContentIntent(openApp(0)).build();
  }

  private void updateOngoing(String text) {
    getSystemService(NotificationManager.class).notify(ONGOING_ID, ongoing(text));
  }

  /**
   * Alerts are auto-cancelled on tap and open the app; a non-null approvalId adds Reject and
   * Approve buttons that broadcast to ApprovalReceiver.
   */
  private void alert(int id, String title, String body, String approvalId) {
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(this, CH_ALERT);
    else { b = new Notification.Builder(this); }
    b.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setAutoCancel(true).setContentIntent(openApp(id));
    if (approvalId != null) {
      b.addAction(action(approvalId, false, id, "Reject"));
      b.addAction(action(approvalId, true, id, "Approve"));
    }
    getSystemService(NotificationManager.class).notify(id, b.build());
  }

  private Notification.Action action(String approvalId, boolean approve, int notifId, String label) {
    Intent it = new Intent(this, ApprovalReceiver.class)
        .putExtra("approval_id", approvalId).putExtra("approve", approve).putExtra("notif_id", notifId);
    // Hashing the id with the boolean, e.g. "abc"+"true" versus "abc"+"false", gives the two
    // buttons distinct PendingIntents so one does not overwrite the other's extras.
    PendingIntent pi = PendingIntent.getBroadcast(this, (approvalId + approve).hashCode(), it,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Action.Builder ab = new Notification.Action.Builder(null, label, pi);
    // Reject and Approve both demand device authentication.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ab.setAuthenticationRequired(true);
    return ab.build();
  }

  // ---- shared HTTP plumbing (used here and by ApprovalReceiver) ----

  JSONObject conn() { return readConn(this); }

  /**
   * Returns null both when nothing is stored and when the text is not valid JSON, and loop treats
   * either as not paired.
   */
  static JSONObject readConn(Context c) {
    String raw = c.getSharedPreferences(PREFS, MODE_PRIVATE).getString(CONN_KEY, null);
    if (raw == null) return null;
    try { return new JSONObject(raw); } catch (Exception e) { return null; }
  }

  /**
   * Sends one request to base + path with the bearer token and returns the body parsed as a JSON
   * object. Status 400 or above disconnects and throws HttpError; an empty or non-object body
   * throws from the JSONObject parse.
   */
  static JSONObject http(String method, JSONObject c, String path, String body, int readTimeout) throws Exception {
    HttpsURLConnection uc = (HttpsURLConnection) new URL(c.getString("base") + path).openConnection();
    String ca = c.optString("caPem", "");
    // Pin the connection to the stored CA when there is one.
    if (!ca.isEmpty()) uc.setSSLSocketFactory(Pinned.factoryFor(ca));
    uc.setRequestMethod(method);
    uc.setConnectTimeout(8000);
    uc.setReadTimeout(readTimeout);
    uc.setRequestProperty("Authorization", "Bearer " + c.getString("token"));
    uc.setRequestProperty("Accept", "application/json");
    if (body != null) {
      uc.setDoOutput(true);
      uc.setRequestProperty("Content-Type", "application/json");
      try (OutputStream os = uc.getOutputStream()) {
        os.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int code = uc.getResponseCode();
    if (code >= 400) { uc.disconnect(); throw new HttpError(code); }
    try (InputStream in = uc.getInputStream()) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int n;
      while ((n = in.read(chunk)) > 0) bo.write(chunk, 0, n);
      return new JSONObject(bo.toString("UTF-8"));
    } finally {
      uc.disconnect();
    }
  }

  /**
   * Carries the status code so callers can tell an HTTP error from other failures.
   */
  static class HttpError extends Exception {
    final int code;
    HttpError(int code) { super("HTTP " + code); this.code = code; }
  }

  private static void sleep(long ms) {
    // The interrupt is swallowed and its flag cleared, so exiting depends only on running.
    try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
  }
}
