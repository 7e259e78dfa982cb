/*
 * Handles a press on an approval notification button: on a background thread it POSTs
 * {"approve":true|false} for that approval through AimSyncService.http, then cancels the
 * notification. goAsync keeps the broadcast alive until finish; a failed request leaves the
 * notification shown.
 */
package dev.aim.remote;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class ApprovalReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String approvalId = intent.getStringExtra("approval_id");
    boolean approve = intent.getBooleanExtra("approve", false);
    int notifId = intent.getIntExtra("notif_id", 0);
    PendingResult pr = goAsync();
    new Thread(() -> {
      try {
        JSONObject c = AimSyncService.readConn(context);
        // Without a stored connection or approval id it skips the request but still cancels.
        if (c != null && approvalId != null) {
          AimSyncService.http("POST", c, "/m/approvals/" + approvalId,
              "{\"approve\":" + approve + "}", 30000);
        }
        context.getSystemService(NotificationManager.class).cancel(notifId);
      } catch (Exception ignored) {
        // Notification stays.
      } finally {
        pr.finish();
      }
    }, "aim-approval").start();
  }
}
