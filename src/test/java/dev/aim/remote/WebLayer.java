package dev.aim.remote;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the web layer, which is not in this repository: it starts the app and calls AimNative. */
final class WebLayer {
  /**
   * Callback ids count up across all calls, so each answer is matched by its own id.
   */
  private static int callbacks;

  private WebLayer() {}

  static MainActivity launch() {
    // Capacitor's Bridge reads the WebView package, which Robolectric leaves null.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup() takes the activity through create, start and resume.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Posts a call to AimNative as window.androidBridge.postMessage does, and returns what Capacitor
   * then hands the WebView's window.Capacitor.fromNative: callbackId, success, data or error.
   */
  static JSONObject call(MainActivity activity, String method, JSONObject options) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    String id = String.valueOf(++callbacks);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", "AimNative").put("methodName", method).put("options", options);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
        .postMessage(message.toString());
    // fetchCa and request answer from the plugin's own pool: wait for them.
    long end = System.currentTimeMillis() + 20000;
    // For up to 20 s, idles any live CapacitorPlugins looper and the main looper until this id's
    // answer has been evaluated.
    while (System.currentTimeMillis() < end) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (looper.getThread().getName().equals("CapacitorPlugins") && looper.getThread().isAlive()) {
          shadowOf(looper).idle();
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
        // The answer is the JSON between the first "(" and the last ")" of the evaluated script.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      }
      Thread.sleep(20);
    }
    throw new AssertionError("AimNative." + method + " did not answer");
  }
}
