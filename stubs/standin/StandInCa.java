/*
 * Stand-in, for tests and local runs only: the certificate authority that the user's PC makes for
 * itself and the app pins. Here it also signs the ntfy stand-in's certificate. It is made in memory
 * when first used; no private key is written anywhere.
 */
package standin;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class StandInCa {
  private static StandInCa shared;

  private final X500Name name = new X500Name("CN=AIM stand-in CA");
  private final KeyPair key = newKey();
  private final X509Certificate cert;

  /** The CA that the stand-ins of this JVM share. */
  public static synchronized StandInCa shared() throws Exception {
    if (shared == null) shared = new StandInCa();
    return shared;
  }

  public StandInCa() throws Exception {
    cert = issue(name, key.getPublic(), null);
  }

  public String pem() throws Exception {
    return "-----BEGIN CERTIFICATE-----\n"
        + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert.getEncoded())
        + "\n-----END CERTIFICATE-----\n";
  }

  /** Trusts this CA alone: for the clients of the stand-ins. */
  public SSLSocketFactory trust() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setCertificateEntry("ca", cert);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, tmf.getTrustManagers(), null);
    return ctx.getSocketFactory();
  }

  /** A server's TLS context, with a certificate from this CA for these host names or IPs. */
  SSLContext serverFor(String... hosts) throws Exception {
    GeneralName[] names = new GeneralName[hosts.length];
    for (int i = 0; i < hosts.length; i++) {
      boolean ip = Character.isDigit(hosts[i].charAt(0));
      names[i] = new GeneralName(ip ? GeneralName.iPAddress : GeneralName.dNSName, hosts[i]);
    }
    KeyPair server = newKey();
    X509Certificate leaf = issue(new X500Name("CN=" + hosts[0]), server.getPublic(), new GeneralNames(names));
    char[] pass = "stand-in".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry("server", server.getPrivate(), pass, new Certificate[] {leaf, cert});
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  // The CA itself when sans is null, else a server certificate signed by it.
  private X509Certificate issue(X500Name subject, PublicKey pub, GeneralNames sans) throws Exception {
    long now = System.currentTimeMillis();
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name,
        new BigInteger(64, new SecureRandom()), new Date(now - 3_600_000L), new Date(now + 86_400_000L),
        subject, pub);
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(sans == null));
    if (sans != null) b.addExtension(Extension.subjectAlternativeName, false, sans);
    PrivateKey signer = key.getPrivate();
    return new JcaX509CertificateConverter()
        .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
  }

  private static KeyPair newKey() {
    try {
      KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
      g.initialize(256);
      return g.generateKeyPair();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
