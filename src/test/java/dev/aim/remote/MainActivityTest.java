package dev.aim.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launchBringsUpTheBridgeWithAimNativeAndAZoomedWideWebView() {
    // Capacitor's Bridge reads the WebView package, which Robolectric leaves null.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertNotNull(activity.getBridge().getPlugin("AimNative"));
    WebSettings ws = activity.getBridge().getWebView().getSettings();
    assertEquals(115, ws.getTextZoom());
    assertTrue(ws.getUseWideViewPort());
    assertTrue(ws.getLoadWithOverviewMode());
  }
}
