/*
 * Exposes native Android functions to the web layer through Capacitor, and each plugin method
 * reads its options from the PluginCall and ends by resolving or rejecting it. fetchCa and request
 * run their network work on one shared thread pool and settle the call from that worker thread.
 * setImmersive switches to the UI thread, because window insets are changed there. The CA methods
 * and request all use the Pinned helper for reading streams, parsing PEM, fingerprints and socket
 * factories, so a PEM returned by fetchCa can be passed back as caPem to request. Sync control is
 * handed to AimSyncService, and status only reads a stored preference.
 */
package dev.aim.remote;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Native helpers for the web layer: HTTPS requests pinned to a given CA, the background
 * sync service, immersive mode, and links into system settings.
 */
@CapacitorPlugin(name = "AimNative")
public class AimNativePlugin extends Plugin {

    /**
     * A cached pool creates threads on demand and reuses idle ones, so concurrent fetchCa and
     * request calls do not queue behind each other.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();

    /** Immersive mode on/off; hidden system bars reappear transiently on swipe. */
    @PluginMethod
    public void setImmersive(PluginCall call) {
        // A missing option defaults to true, and Boolean.TRUE.equals turns a null result into
        // false instead of failing on unboxing.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
        getActivity().runOnUiThread(() -> {
            Window window = getActivity().getWindow();
            WindowInsetsControllerCompat ctrl = WindowCompat.getInsetsController(window, window.getDecorView());
            if (on) {
                // The swipe behaviour is set before hiding, so it already applies when the bars
                // disappear.
                ctrl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                ctrl.hide(WindowInsetsCompat.Type.systemBars());
            } else {
                ctrl.show(WindowInsetsCompat.Type.systemBars());
            }
            // The call is resolved inside the UI runnable, so the web side is told only after the
            // bars have changed.
            call.resolve();
        });
    }

    /** Fingerprint of the CA bundled as a raw resource in the APK. */
    @PluginMethod
    public void bundledCa(PluginCall call) {
        // try-with-resources closes the raw stream even when parsing fails; a missing resource or
        // bad PEM lands in the catch and becomes a rejection.
        try (InputStream in = getContext().getResources().openRawResource(R.raw.aim_ca)) {
            String pem = new String(Pinned.read(in), StandardCharsets.US_ASCII);
            JSObject out = new JSObject();
            out.put("fp", Pinned.fingerprint(Pinned.parse(pem)));
            call.resolve(out);
        } catch (Exception e) {
            call.reject("no built-in certificate: " + e.getMessage());
        }
    }

    /**
     * Fetches the CA certificate from an https:// base URL and returns the PEM together with
     * its fingerprint, so the user can compare it before trusting it.
     */
    @PluginMethod
    public void fetchCa(PluginCall call) {
        final String base = call.getString("base");
        // This is checked on the calling thread, so a missing or non-https base is rejected before
        // any work is queued.
        if (base == null || !base.startsWith("https://")) {
            call.reject("https only");
            return;
        }
        io.execute(() -> {
            try {
                String pem = Pinned.fetchCa(base);
                JSObject out = new JSObject();
                out.put("pem", pem);
                out.put("fp", Pinned.fingerprint(Pinned.parse(pem)));
                call.resolve(out);
            } catch (Exception e) {
                call.reject("could not read that machine's certificate: " + e.getMessage());
            }
        });
    }

    /**
     * Generic HTTPS request whose TLS trust is limited to the given CA PEM. Blob responses
     * below status 400 come back base64-encoded, everything else as UTF-8 text.
     */
    @PluginMethod
    public void request(PluginCall call) {
        final String url = call.getString("url");
        final String caPem = call.getString("caPem");
        if (url == null || !url.startsWith("https://") || caPem == null) {
            call.reject("https and a pinned CA only");
            return;
        }
        final String method = call.getString("method", "GET");
        final String data = call.getString("data");
        // Any responseType other than "blob", including the default "json", makes the data come
        // back as text.
        final boolean asBlob = "blob".equals(call.getString("responseType", "json"));
        // Both timeouts are in milliseconds: by default 8 s to connect and 20 s of waiting between
        // reads.
        final int connectMs = call.getInt("connectTimeout", 8000);
        final int readMs = call.getInt("readTimeout", 20000);
        final JSObject headers = call.getObject("headers", new JSObject());

        io.execute(() -> {
            HttpsURLConnection conn = null;
            try {
                conn = (HttpsURLConnection) new URL(url).openConnection();
                // The factory must be set before getOutputStream or getResponseCode opens the
                // connection, so that the handshake uses trust built from caPem.
                conn.setSSLSocketFactory(Pinned.factoryFor(caPem));
                conn.setRequestMethod(method);
                conn.setConnectTimeout(connectMs);
                conn.setReadTimeout(readMs);
                // Request properties can only be set before the connection is made, so all headers
                // are applied before the body is written.
                for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                    String key = it.next();
                    conn.setRequestProperty(key, headers.getString(key));
                }
                // A body is sent only for non-GET methods, and with GET any data is dropped,
                // because setDoOutput(true) would make HttpURLConnection turn a GET into a POST.
                if (data != null && !"GET".equals(method)) {
                    conn.setDoOutput(true);
                    try (OutputStream o = conn.getOutputStream()) {
                        o.write(data.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = conn.getResponseCode();
                // getInputStream throws for status 400 and above, so those responses are read from
                // the error stream instead.
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                // getErrorStream can return null when there is no body, and the body is then an
                // empty array.
                byte[] body = in == null ? new byte[0] : Pinned.read(in);

                JSObject respHeaders = new JSObject();
                // The status line comes under a null key and is skipped. Only the first value of a
                // repeated header is kept, and names are lower-cased, so Content-Type: text/html
                // becomes content-type -> text/html.
                for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                    if (e.getKey() != null && !e.getValue().isEmpty()) {
                        respHeaders.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
                    }
                }
                JSObject out = new JSObject();
                out.put("status", status);
                out.put("headers", respHeaders);
                // For example, a blob request with status 200 and bytes {1,2} yields "AQI=", while
                // the same request with status 404 returns the error body as readable text.
                out.put("data", asBlob && status < 400
                        ? Base64.encodeToString(body, Base64.NO_WRAP)
                        : new String(body, StandardCharsets.UTF_8));
                call.resolve(out);
            } catch (Exception e) {
                // Timeouts, TLS failures and IO errors all reject with code NETWORK, and
                // String.valueOf turns a null message into the text "null".
                call.reject(String.valueOf(e.getMessage()), "NETWORK");
            } finally {
                // Runs on success and on failure, releasing the connection once the body has been
                // read or the request has failed.
                if (conn != null) conn.disconnect();
            }
        });
    }

    /** Whether the background sync is enabled in the stored preferences. */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        // The preference is read from the private "aim_native" file, and an absent key reports
        // false.
        out.put("enabled", getContext().getSharedPreferences("aim_native", Context.MODE_PRIVATE)
                .getBoolean("enabled", false));
        call.resolve(out);
    }

    /** Starts the background sync service. */
    @PluginMethod
    public void start(PluginCall call) {
        // The call resolves as soon as the service call returns and carries no result.
        AimSyncService.start(getContext());
        call.resolve();
    }

    /**
     * Stops the background sync service and resolves right after the stop call returns.
     */
    @PluginMethod
    public void stop(PluginCall call) {
        AimSyncService.stop(getContext());
        call.resolve();
    }

    /**
     * Opens system settings: the voice input page for "voice", otherwise this app's details
     * page with the permissions section requested.
     */
    @PluginMethod
    public void openSettings(PluginCall call) {
        // Any page other than "voice", including the default, leads to this app's details screen.
        String page = call.getString("page", "permissions");
        Intent i;
        if ("voice".equals(page)) {
            i = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
        } else {
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getContext().getPackageName(), null));
            Bundle frag = new Bundle();
            // The permissions key goes both into a bundle and directly onto the intent. A settings
            // screen that ignores these extras still opens the app details page.
            frag.putString(":settings:fragment_args_key", "permission_settings");
            i.putExtra(":settings:fragment_args_key", "permission_settings");
            i.putExtra(":settings:show_fragment_args", frag);
        }
        // NEW_TASK is needed because the activity is started from a Context rather than from the
        // Activity itself.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            // Fall back to the plain app-info page.
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getContext().getPackageName(), null));
            // The fallback carries only the package URI, without the fragment extras that may have
            // caused the failure.
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(fallback);
            call.resolve();
        }
    }

    /** Opens a page of the vendor's own site in the system browser; other URLs are rejected. */
    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url");
        // The prefix ends with a slash, so only paths on that exact host pass, and hosts that
        // merely begin with the same name are rejected.
        if (url == null || !url.startsWith("https://acme.example/")) {
            call.reject("only Acme's own site");
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }
}
