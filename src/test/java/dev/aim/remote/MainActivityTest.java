/*
 * Launches MainActivity through WebLayer and checks that the bridge registers AimNative, and that
 * its WebView uses a 115 percent text zoom, a wide viewport and overview mode.
 */
package dev.aim.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launchBringsUpTheBridgeWithAimNativeAndAZoomedWideWebView() {
    MainActivity activity = WebLayer.launch();

    assertNotNull(activity.getBridge().getPlugin("AimNative"));
    WebSettings ws = activity.getBridge().getWebView().getSettings();
    assertEquals(115, ws.getTextZoom());
    assertTrue(ws.getUseWideViewPort());
    assertTrue(ws.getLoadWithOverviewMode());
  }
}
