/*
 * Turns the pairing token into the AES key and ntfy topic, and decrypts each ntfy message body
 * into a JSON event. AimSyncService calls keys once per connection attempt and open for every
 * message with keys[0].
 */
package dev.aim.remote;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class Notes {
  static final String NTFY = "https://ntfy.sh";
  private Notes() {}

  // Encryption key and topic, derived by HMAC keyed with the hex SHA-256 of the token.
  static byte[][] keys(String token) throws Exception {
    // The HMAC key is the token's SHA-256 written as 64 lowercase hex characters, and both outputs
    // come from that one key with different labels.
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    byte[] d = md.digest(token.getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder();
    for (byte b : d) hex.append(String.format("%02x", b));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(hex.toString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    byte[] enc = mac.doFinal("aim-p2p-enc".getBytes(StandardCharsets.UTF_8));
    // doFinal resets the Mac, so this second digest does not depend on the first; the first gives
    // a 32-byte key, so AES-256.
    byte[] top = mac.doFinal("aim-p2p-topic".getBytes(StandardCharsets.UTF_8));
    StringBuilder topic = new StringBuilder("aim-");
    // Only the first 20 of 32 bytes are used: 40 hex characters after "aim-", 44 in all.
    for (int i = 0; i < 20; i++) topic.append(String.format("%02x", top[i]));
    return new byte[][]{enc, topic.toString().getBytes(StandardCharsets.UTF_8)};
  }

  // Decrypt one ntfy body (base64 of [iv(12)][gcm ct][tag]), inflate it → parsed object.
  static JSONObject open(byte[] key, String msgBase64) {
    try {
      byte[] blob = Base64.decode(msgBase64, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
          new GCMParameterSpec(128, blob, 0, 12));
      byte[] plain = cipher.doFinal(blob, 12, blob.length - 12);
      Inflater inflater = new Inflater();
      inflater.setInput(plain);
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      while (!inflater.finished()) {
        int n = inflater.inflate(buf);
        // A stalled inflater, from truncated input or a needed dictionary, would otherwise loop
        // forever; the partial output then goes to the JSON parse.
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
        bo.write(buf, 0, n);
      }
      inflater.end();
      return new JSONObject(bo.toString("UTF-8"));
    } catch (Exception e) {
      return null;
    }
  }
}
