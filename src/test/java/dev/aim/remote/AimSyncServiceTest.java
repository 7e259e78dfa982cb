/*
 * Runs AimSyncService under Robolectric against NtfyStandIn and a new PcStandIn for each test.
 * Each test pairs by writing the connection JSON where the service reads it. A note raised on
 * PcStandIn is sealed and published to ntfy, followed and decrypted by the service's worker, and
 * shown as a notification, which await polls for by id, title and text. The last test sends
 * ApprovalReceiver the broadcast an Approve or Reject action would, and checks the answer
 * PcStandIn records and the notification it clears.
 */
package dev.aim.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.NtfyStandIn;
import standin.PcStandIn;
import standin.StandInCa;

@RunWith(RobolectricTestRunner.class)
public class AimSyncServiceTest {
  /**
   * Text of the ongoing notification, id 1, once paired; the PC name comes from the "pc" field
   * that pair() writes.
   */
  private static final String CONNECTED = "Connected to Studio PC";
  private static NtfyStandIn ntfy;
  /**
   * Static so it keeps counting across tests. PcStandIn derives the topic and note key from the
   * token, so the notes that NtfyStandIn keeps from earlier tests sit on other topics.
   */
  private static int pairings;
  private String token;
  private PcStandIn pc;
  private Application app;
  private NotificationManager nm;
  private ShadowNotificationManager notifications;
  /**
   * Set only by startService; the approval test never starts the service, hence the null check in
   * stopAll.
   */
  private ServiceController<AimSyncService> service;

  @BeforeClass
  public static void startNtfy() throws Exception {
    ntfy = new NtfyStandIn();
    // The service follows ntfy.sh with the platform's trust, which here is the stand-ins' CA.
    HttpsURLConnection.setDefaultSSLSocketFactory(StandInCa.shared().trust());
  }

  @AfterClass
  public static void stopNtfy() {
    ntfy.stop();
  }

  @Before
  public void startPc() throws Exception {
    token = "token-" + ++pairings; // a topic of its own for each test
    pc = new PcStandIn(token, 0);
    app = RuntimeEnvironment.getApplication();
    nm = app.getSystemService(NotificationManager.class);
    notifications = shadowOf(nm);
  }

  @After
  public void stopAll() {
    if (service != null) service.destroy();
    pc.stop();
  }

  // Saves the pairing as the web layer does, through Capacitor's Preferences.
  private void pair(String withToken) throws Exception {
    // deviceId "phone-1" is the suffix of the keys later checked in aim_native. caPem is
    // PcStandIn's CA, the one the approval request must be pinned to.
    JSONObject conn = new JSONObject().put("base", pc.base()).put("token", withToken)
        .put("deviceId", "phone-1").put("pc", "Studio PC").put("caPem", pc.pem());
    app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
        .putString("aim.conn.v1", conn.toString()).commit();
  }

  private void startService() {
    // Calls onCreate, then onStartCommand with flags 0 and start id 1.
    service = Robolectric.buildService(AimSyncService.class).create().startCommand(0, 1);
  }

  private SharedPreferences nativePrefs() {
    // The service's own state, such as the resume point and the removed flag, kept apart from
    // CapacitorStorage.
    return app.getSharedPreferences("aim_native", Context.MODE_PRIVATE);
  }

  // Waits for the service's worker to show this notification.
  private void await(int id, String title, String text) throws Exception {
    // Polls every 20 ms for up to 20 seconds and keeps the last notification seen for the failure
    // message. String.valueOf turns a missing extra into "null", so it fails to match instead of
    // throwing.
    Notification n = null;
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      n = notifications.getNotification(id);
      if (n != null && title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
          && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
        return;
      }
    }
    throw new AssertionError("no notification " + id + " " + title + ": " + text
        + (n == null ? "" : ", last " + n.extras.getCharSequence(Notification.EXTRA_TEXT)));
  }

  @Test
  public void unpairedTheOngoingNotificationSaysSo() throws Exception {
    startService();
    // Even with nothing saved in CapacitorStorage, the service still posts the ongoing
    // notification.
    await(1, "AIM", "Not paired");
  }

  @Test
  public void pairedEachNoteRaisesItsNotificationOnce() throws Exception {
    pair(token);
    startService();
    await(1, "AIM", CONNECTED);
    pc.raise("approval.requested", "{\"id\":\"ap-7\",\"tool\":\"shell\",\"action\":\"run\","
        + "\"reason\":\"Builds the app\",\"target\":\"make\",\"risk\":\"high\"}");
    // The title joins tool and action with " · ". The text is the reason, then the target with the
    // risk in brackets, then the hint.
    await("ap-7".hashCode(), "Approval: shell · run", "Builds the app\nmake  [high]\nTap to answer in AIM.");
    pc.raise("claude.completed", "{\"files_modified\":[\"a.py\",\"b.py\"]}");
    // Ids 2 to 5 and the later 8 match each note's seq from PcStandIn's counter: the approval took
    // seq 1 and the two updates 6 and 7. Approvals and updates use hash-based ids instead.
    await(2, "Claude finished", "2 files changed");
    pc.raise("claude.failed", "{\"error\":\"out of memory\"}");
    await(3, "Claude run failed", "out of memory");
    pc.raise("task.state_changed", "{\"to\":\"FAILED\",\"note\":\"tests failed\"}");
    await(4, "Task failed", "tests failed");
    pc.raise("message.created", "{\"role\":\"assistant\",\"content\":\"" + "x".repeat(141) + "\"}");
    // 141 characters are cut to 140 plus an ellipsis.
    await(5, "AIM replied", "x".repeat(140) + "…");
    // The manifest's versionCode is 1: only a newer one is announced.
    pc.raise("update.available", "{\"version_code\":1,\"version_name\":\"1.0\"}");
    pc.raise("update.available", "{\"version_code\":2,\"version_name\":\"1.1\",\"notes\":[\"Faster sync\"]}");
    await("update2".hashCode(), "AIM 1.1 is ready — tap to update", "• Faster sync");
    // Update notifications are keyed by "update" plus version_code, so this confirms that version
    // 1 posted nothing.
    assertNull(notifications.getNotification("update1".hashCode()));
    assertNotNull(nativePrefs().getString("ntfy_since_phone-1", null));

    // Restarted, it resumes after the last note it saw.
    service.destroy();
    // Clears everything so the count below holds only what the restarted service posts.
    nm.cancelAll();
    startService();
    await(1, "AIM", CONNECTED);
    pc.raise("claude.failed", "{\"error\":\"disk full\"}");
    await(8, "Claude run failed", "disk full");
    // Only the ongoing notification and the new failure are present, so none of the notes before
    // the saved resume point were shown again.
    assertEquals(2, notifications.size());
  }

  @Test
  public void removedFromThePcItStopsFollowing() throws Exception {
    pair(token);
    startService();
    await(1, "AIM", CONNECTED);
    pc.raise("device.removed", "{\"pc\":\"Studio PC\"}");
    // The alert's id hashes "removed" plus the deviceId, and the ongoing notification changes its
    // text as well.
    await("removedphone-1".hashCode(), "Removed from Studio PC",
        "This phone was removed. Open AIM and scan a new QR code to connect again.");
    await(1, "AIM", "Removed from Studio PC — open AIM to connect again");
    assertTrue(nativePrefs().getBoolean("removed_phone-1", false));

    pc.raise("claude.failed", "{\"error\":\"unheard\"}");
    // This note has seq 2; after the wait, no notification 2 shows that the service stopped
    // following once it was removed.
    Thread.sleep(1500);
    assertNull(notifications.getNotification(2));
  }

  @Test
  public void aNoteThatDoesNotDecryptIsSkipped() throws Exception {
    pair(token);
    startService();
    await(1, "AIM", CONNECTED);
    // A body that is not a sealed note must be skipped without stopping the worker, as the next
    // approval still shows.
    pc.publish("bm90IGEgbm90ZQ");
    pc.raise("approval.requested", "{\"id\":\"ap-8\",\"tool\":\"git\",\"action\":\"push\"}");
    // This payload has no reason, target or risk, so each is shown as empty: an empty line, two
    // spaces and empty brackets.
    await("ap-8".hashCode(), "Approval: git · push", "\n  []\nTap to answer in AIM.");
  }

  // Sends what an Approve/Reject action would, and waits for the receiver's request to end.
  private void answer(String approvalId, boolean approve) throws Exception {
    // Notification 42 is posted first so the test can see whether the receiver cancels the
    // notif_id it is given.
    nm.notify(42, new Notification.Builder(app, AimSyncService.CH_ALERT).setSmallIcon(R.mipmap.ic_launcher).build());
    app.sendBroadcast(new Intent(app, ApprovalReceiver.class).putExtra("approval_id", approvalId)
        .putExtra("approve", approve).putExtra("notif_id", 42));
    // Delivers the broadcast on the main looper; the receiver then answers the PC on a thread
    // named aim-approval, which is joined below.
    shadowOf(Looper.getMainLooper()).idle();
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals("aim-approval")) t.join(20000);
    }
  }

  @Test
  public void approvalReceiverAnswersThePcAndClearsTheNotification() throws Exception {
    pair(token);
    answer("ap-9", false);
    assertEquals(Boolean.FALSE, pc.answerTo("ap-9"));
    assertNull(notifications.getNotification(42));

    // The same device with a token PcStandIn refuses gets 401 on its answer.
    pair("a-token-the-pc-refuses");
    answer("ap-10", true);
    // ap-10 was never raised, so null means PcStandIn accepted no answer for it, and notification
    // 42 stays posted.
    assertNull(pc.answerTo("ap-10"));
    assertNotNull(notifications.getNotification(42));
  }
}
