/*
 * Drives the AimNative plugin through WebLayer.call as the web code would, and checks each JSON
 * answer's success flag and its data or error. One PcStandIn serves the whole class over HTTPS on
 * a free loopback port and accepts TOKEN as its pairing token, while each test gets a fresh
 * MainActivity. The network methods are checked against PcStandIn's CA and approval route. start,
 * stop and status are checked against the services Robolectric records, setImmersive against the
 * window's insets, and openSettings and openUrl against the started intents.
 */
package dev.aim.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowInsets;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import standin.PcStandIn;
import standin.StandInCa;

@RunWith(RobolectricTestRunner.class)
public class AimNativePluginTest {
  /**
   * The only bearer token PcStandIn accepts on /m/approvals/; the request test expects 401 for any
   * other.
   */
  private static final String TOKEN = "pairing-token";
  /**
   * Static so a single server lives for the whole class: startPc opens it and stopPc closes it.
   * Port 0 lets the system pick a free port, which base() reads back.
   */
  private static PcStandIn pc;
  private MainActivity app;

  @BeforeClass
  public static void startPc() throws Exception {
    pc = new PcStandIn(TOKEN, 0);
  }

  @AfterClass
  public static void stopPc() {
    pc.stop();
  }

  @Before
  public void launch() {
    // Runs before each test, so every test has its own activity, bridge and WebView.
    app = WebLayer.launch();
  }

  /**
   * WebLayer.call posts the message with a new callback id and polls for up to 20 seconds for the
   * answer that carries that id; otherwise it throws AssertionError.
   */
  private JSONObject call(String method, JSONObject options) throws Exception {
    return WebLayer.call(app, method, options);
  }

  /**
   * The whole answer is the assertion message, so a call that unexpectedly succeeds shows its
   * data; only error.message is returned, not error.code.
   */
  private static String error(JSONObject answer) throws Exception {
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  /**
   * The expected value is the certificate's SHA-256 in upper-case hex without separators, the same
   * format fetchCa returns.
   */
  @Test
  public void bundledCaAnswersTheFingerprintOfTheBuiltInCa() throws Exception {
    // openssl x509 -in src/main/res/raw/aim_ca.pem -noout -fingerprint -sha256
    assertEquals("0A32718A5C8555A8F5FD85D992A6195F747B8085F90A9D920B683E6F48729BB0",
        call("bundledCa", new JSONObject()).getJSONObject("data").getString("fp"));
  }

  @Test
  public void fetchCaReadsTheMachinesCaOverHttpsOnly() throws Exception {
    // The expected fingerprint is computed here: parse the served PEM, take its DER encoding, hash
    // it with SHA-256 and format it as upper-case hex.
    JSONObject ca = call("fetchCa", new JSONObject().put("base", pc.base())).getJSONObject("data");
    assertEquals(pc.pem(), ca.getString("pem"));
    byte[] der = CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(pc.pem().getBytes(StandardCharsets.US_ASCII))).getEncoded();
    assertEquals(HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(der)),
        ca.getString("fp"));

    // A plain http base is refused with this fixed message.
    assertEquals("https only", error(call("fetchCa", new JSONObject().put("base", "http://localhost:1"))));
    // Port 1 on the loopback is expected to fail the connection; only the prefix is fixed, because
    // the rest carries the underlying error text.
    assertTrue(error(call("fetchCa", new JSONObject().put("base", "https://127.0.0.1:1")))
        .startsWith("could not read that machine's certificate: "));
  }

  @Test
  public void requestTrustsOnlyThePinnedCa() throws Exception {
    // With responseType blob the body comes back base64-encoded. /m/ca serves the PEM text, so the
    // expected data is the base64 of its ASCII bytes.
    JSONObject blob = call("request", new JSONObject().put("url", pc.base() + "/m/ca")
        .put("caPem", pc.pem()).put("responseType", "blob")).getJSONObject("data");
    assertEquals(200, blob.getInt("status"));
    assertEquals(Base64.getEncoder().encodeToString(pc.pem().getBytes(StandardCharsets.US_ASCII)),
        blob.getString("data"));

    // Reused below with other headers. data is sent as the raw body, and PcStandIn finds
    // "approve":true in it by regex.
    JSONObject approval = new JSONObject().put("url", pc.base() + "/m/approvals/ap-1").put("caPem", pc.pem())
        .put("method", "POST").put("data", "{\"approve\":true}")
        .put("headers", new JSONObject().put("Authorization", "Bearer " + TOKEN)
            .put("Content-Type", "application/json"));
    JSONObject ok = call("request", approval).getJSONObject("data");
    assertEquals(200, ok.getInt("status"));
    assertEquals("{\"id\":\"ap-1\",\"approve\":true}", ok.getString("data"));
    // The Content-Type header that PcStandIn sets comes back under a lower-case key.
    assertEquals("application/json", ok.getJSONObject("headers").getString("content-type"));
    // Confirms that PcStandIn recorded the answer, not just that it replied 200.
    assertEquals(Boolean.TRUE, pc.answerTo("ap-1"));

    approval.put("headers", new JSONObject().put("Authorization", "Bearer another-token"));
    // A 401 is not a plugin failure: the call still has data, with the status and PcStandIn's JSON
    // error body in it.
    JSONObject refused = call("request", approval).getJSONObject("data");
    assertEquals(401, refused.getInt("status"));
    assertEquals("{\"error\":\"unknown device\"}", refused.getString("data"));

    // A new StandInCa did not sign PcStandIn's certificate, which comes from StandInCa.shared(),
    // so the TLS handshake fails and the plugin reports error code NETWORK.
    JSONObject otherCa = call("request", new JSONObject().put("url", pc.base() + "/m/ca")
        .put("caPem", new StandInCa().pem()));
    assertFalse(otherCa.getBoolean("success"));
    assertEquals("NETWORK", otherCa.getJSONObject("error").getString("code"));

    // A missing caPem and an http url are both refused with the same message.
    assertEquals("https and a pinned CA only",
        error(call("request", new JSONObject().put("url", pc.base() + "/m/ca"))));
    assertEquals("https and a pinned CA only", error(call("request",
        new JSONObject().put("url", "http://localhost:1/m/ca").put("caPem", pc.pem()))));
  }

  @Test
  public void startAndStopTheBackgroundSync() throws Exception {
    // getNextStartedService and getNextStoppedService each take the next entry from Robolectric's
    // queue, so each assertion sees the service from the call just before it.
    ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    call("start", new JSONObject());
    assertTrue(call("status", new JSONObject()).getJSONObject("data").getBoolean("enabled"));
    assertEquals(AimSyncService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

    call("stop", new JSONObject());
    assertFalse(call("status", new JSONObject()).getJSONObject("data").getBoolean("enabled"));
    assertEquals(AimSyncService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void setImmersiveHidesTheSystemBarsUntilASwipeAndShowsThemAgain() throws Exception {
    Window window = app.getWindow();
    // Mask of both bar types: after on the requested visible types must have neither bit, and
    // after off both.
    int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
    assertTrue(call("setImmersive", new JSONObject().put("on", true)).getBoolean("success"));
    assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
        WindowCompat.getInsetsController(window, window.getDecorView()).getSystemBarsBehavior());
    assertEquals(0, window.getInsetsController().getRequestedVisibleTypes() & bars);

    assertTrue(call("setImmersive", new JSONObject().put("on", false)).getBoolean("success"));
    assertEquals(bars, window.getInsetsController().getRequestedVisibleTypes() & bars);
  }

  @Test
  public void openSettingsOpensVoiceInputOrThisAppsPermissions() throws Exception {
    ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    call("openSettings", new JSONObject().put("page", "voice"));
    assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowApp.getNextStartedActivity().getAction());

    // With no page, the details page for this package opens at its permissions section. The key is
    // given both as a top-level extra and inside the show_fragment_args bundle.
    call("openSettings", new JSONObject());
    Intent details = shadowApp.getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals(Uri.parse("package:dev.aim.remote"), details.getData());
    assertEquals("permission_settings", details.getStringExtra(":settings:fragment_args_key"));
    assertEquals("permission_settings",
        details.getBundleExtra(":settings:show_fragment_args").getString(":settings:fragment_args_key"));
  }

  /** A device whose settings can't open the details page at its permissions section. */
  @Implements(Activity.class)
  public static class ShadowNoPermissionsSection extends ShadowActivity {
    /**
     * Stands in for Activity.startActivity: any intent with the show_fragment_args bundle fails as
     * if no activity could handle it.
     */
    @Implementation
    protected void startActivity(Intent intent) {
      if (intent.hasExtra(":settings:show_fragment_args")) throw new ActivityNotFoundException();
      // Any other intent is passed to the application, so ShadowApplication records it for
      // getNextStartedActivity.
      RuntimeEnvironment.getApplication().startActivity(intent);
    }
  }

  @Test
  @Config(shadows = ShadowNoPermissionsSection.class)
  public void openSettingsFallsBackToThePlainDetailsPage() throws Exception {
    // The first intent throws, so success here means the plugin caught the error and retried with
    // a plain details intent, which is checked below.
    assertTrue(call("openSettings", new JSONObject()).getBoolean("success"));
    Intent fallback = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fallback.getAction());
    assertEquals(Uri.parse("package:dev.aim.remote"), fallback.getData());
    assertFalse(fallback.hasExtra(":settings:show_fragment_args"));
  }

  @Test
  public void openUrlOpensOnlyAcmesOwnSite() throws Exception {
    call("openUrl", new JSONObject().put("url", "https://acme.example/help"));
    Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://acme.example/help"), view.getData());

    // A host that only begins with the allowed site's name is refused, so the check must match the
    // whole host.
    assertEquals("only Acme's own site",
        error(call("openUrl", new JSONObject().put("url", "https://acme.example.evil/"))));
  }
}
