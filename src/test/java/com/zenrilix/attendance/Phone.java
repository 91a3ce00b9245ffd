/*
 * A test double for an employee phone. It pairs by ECDH on P-256 against the hub's public key from
 * the pairing text, then derives a key from the pairing code and the shared secret. It sends
 * sealed punches and opens sealed replies over raw HTTP/1.1 sockets. When pairing is refused, id
 * and key stay null and reply holds the refusal.
 */
package com.zenrilix.attendance;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.KeyAgreement;

/** Plays an employee phone over real HTTP on loopback, sealing with Hub's own helpers. */
class Phone {
  final int port; final String reply; String id; byte[] key;

  /** Pairs by POST /pair with the text that newPairing gave; id and key stay null when refused. */
  Phone(String pairing) throws Exception {
    String[] p = pairing.split("\\|"); // HZ1|name|port|pubkey|code
    port = Integer.parseInt(p[2]);
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
    g.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair kp = g.generateKeyPair();
    KeyAgreement ka = KeyAgreement.getInstance("ECDH");
    ka.init(kp.getPrivate());
    // The agreement uses the hub's raw public key from the pairing text, so both sides reach the
    // same secret.
    ka.doPhase(Hub.pubFromRaw(Hub.unb64(p[3])), true);
    // Mixing in the code means a phone with the wrong code derives a different key, and the hub
    // cannot open its sealed name.
    byte[] k = Hub.hmac(p[4].getBytes(UTF_8), ka.generateSecret());
    // Body is the phone's raw public key, a dot, then the name sealed under the derived key, each
    // part in Base64.
    reply = http(port, "POST", "/pair", Hub.b64(Hub.rawPub((ECPublicKey) kp.getPublic())) + "." + Hub.b64(Hub.enc(k, p[1].getBytes(UTF_8))));
    if (!reply.startsWith("HTTP/1.1 200")) return;
    // The sealed reply opens to JSON with the device id and its own key; every later punch uses
    // that key, not the pairing one.
    Matcher m = Pattern.compile("\"id\":\"(\\w+)\",\"k\":\"([\\w-]+)\"").matcher(new String(Hub.dec(k, Hub.unb64(body(reply))), UTF_8));
    m.find(); id = m.group(1); key = Hub.unb64(m.group(2));
  }

  /** The same pairing text with another code. */
  static String wrongCode(String pairing) { return pairing.replaceAll("\\d+$", "0000000000"); }

  String punch(String note) throws Exception { return http(port, "POST", "/s/" + id, Hub.b64(Hub.enc(key, note.getBytes(UTF_8)))); }

  String open(String reply) throws Exception { return new String(Hub.dec(key, Hub.unb64(body(reply))), UTF_8); }

  static String http(int port, String method, String path, String body) throws IOException {
    byte[] b = body.getBytes(UTF_8);
    // No Connection header is sent; send reads until the hub closes the socket.
    return send(port, method + " " + path + " HTTP/1.1\r\nContent-Length: " + b.length + "\r\n\r\n" + body);
  }

  static String send(int port, String request) throws IOException {
    try (Socket s = new Socket("127.0.0.1", port)) {
      s.getOutputStream().write(request.getBytes(UTF_8));
      // readAllBytes blocks until end of stream, so this returns only after the hub closes the
      // connection.
      return new String(s.getInputStream().readAllBytes(), UTF_8);
    }
  }

  /**
   * Everything after the first blank line, which is the sealed payload for replies that carry one.
   */
  static String body(String reply) { return reply.substring(reply.indexOf("\r\n\r\n") + 4); }
}
