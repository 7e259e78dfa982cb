package dev.aim.remote;

import android.os.Bundle;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  // Baseline WebView text zoom, in percent.
  private static final int TEXT_ZOOM = 115;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which builds the bridge.
    registerPlugin(AimNativePlugin.class);
    super.onCreate(savedInstanceState);
    WebSettings ws = getBridge().getWebView().getSettings();
    ws.setTextZoom(TEXT_ZOOM);
    // Use a wide viewport, zoomed out to fit the screen.
    ws.setUseWideViewPort(true);
    ws.setLoadWithOverviewMode(true);
  }
}
