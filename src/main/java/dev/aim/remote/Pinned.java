/*
 * Builds TLS socket factories that trust only one PEM CA certificate, caching one per PEM string,
 * and fetches that PEM from a machine on first contact. AimSyncService.http calls factoryFor with
 * the stored caPem, which parse turns into a certificate. fetchCa downloads the PEM from base +
 * "/m/ca" over a connection that accepts any certificate and any host name. fingerprint gives an
 * uppercase hex SHA-256 of a certificate's DER form.
 */
package dev.aim.remote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Certificate-pinned TLS for the machine's CA.
final class Pinned {

  /**
   * Keyed by the full PEM text and never emptied; concurrent because http can run on the sync
   * worker and the approval thread at once.
   */
  private static final ConcurrentHashMap<String, SSLSocketFactory> CACHE = new ConcurrentHashMap<>();

  private Pinned() {}

  /**
   * Throws if the text holds no certificate, or a certificate that is not X.509.
   */
  static X509Certificate parse(String pem) throws Exception {
    return (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
  }

  // Hex SHA-256 fingerprint of a certificate's DER.
  static String fingerprint(X509Certificate cert) throws Exception {
    byte[] d = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
    StringBuilder hex = new StringBuilder();
    // Uppercase hex, unlike the lowercase hex in Notes; 32 bytes give 64 characters.
    for (byte b : d) hex.append(String.format("%02X", b));
    return hex.toString();
  }

  // A socket factory that trusts exactly this CA (cached per PEM).
  static SSLSocketFactory factoryFor(String caPem) throws Exception {
    // Two threads missing the cache together both build a factory; the later put wins and both
    // factories trust the same CA.
    SSLSocketFactory cached = CACHE.get(caPem);
    if (cached != null) return cached;
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    // Loading with nulls creates an empty keystore, so the single entry added next is its only
    // trusted certificate.
    ks.load(null, null);
    ks.setCertificateEntry("aim", parse(caPem));
    TrustManagerFactory tmf =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, tmf.getTrustManagers(), null);
    SSLSocketFactory f = ctx.getSocketFactory();
    CACHE.put(caPem, f);
    return f;
  }

  // First contact: the CA is fetched without certificate checks, since it
  // isn't known yet. Later requests use factoryFor(ca).
  static String fetchCa(String base) throws Exception {
    HttpsURLConnection uc = (HttpsURLConnection) new URL(base + "/m/ca").openConnection();
    TrustManager[] any = new TrustManager[] {
      new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] c, String a) {}
        public void checkServerTrusted(X509Certificate[] c, String a) {}
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      }
    };
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, any, null);
    uc.setSSLSocketFactory(ctx.getSocketFactory());
    // Any host name is accepted along with any certificate.
    uc.setHostnameVerifier((h, s) -> true);
    uc.setConnectTimeout(6000);
    uc.setReadTimeout(10000);
    try {
      // Any status other than 200, including redirects, becomes an exception naming the status.
      if (uc.getResponseCode() != 200) {
        throw new Exception("the machine answered " + uc.getResponseCode());
      }
      return new String(read(uc.getInputStream()), StandardCharsets.US_ASCII);
    } finally {
      uc.disconnect();
    }
  }

  /**
   * Reads the stream to its end and closes it, whether the read succeeds or throws.
   */
  static byte[] read(InputStream in) throws Exception {
    try (InputStream s = in) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] chunk = new byte[16384];
      int n;
      while ((n = s.read(chunk)) > 0) bo.write(chunk, 0, n);
      return bo.toByteArray();
    }
  }
}
