/*
 * Tests Hub over real HTTP on loopback, with Phone sealing and opening bodies through Hub's own
 * helpers. Each test gets a fresh Hub on a temporary folder and a fixed clock, so the queued
 * records and devices lines can be matched exactly. The cases cover the pairing codes that are
 * refused, punches kept and answered sealed, rejected keys and ids, replays, draining in order,
 * state kept across a new Hub on the same folder, and HTTP edge cases.
 */
package com.zenrilix.attendance;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Hub's jobs over real HTTP on loopback, the test playing the employee phones. */
public class HubTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  final long wall = 1765000000000L;
  /**
   * Fixed clock: wall, mono 42 and boots 7 appear word for word in the queued records, for example
   * "id\t1765000000000\t42\t7\tnote".
   */
  final Hub.Clock clock = new Hub.Clock() {
    @Override public long mono() { return 42; }
    @Override public long wall() { return wall; }
    @Override public long boots() { return 7; }
  };
  Hub hub; int port;

  /**
   * Port 0 lets the hub bind any free port, and start returns the one it got; the false flag is
   * the no-CORS setting, as httpEdges shows.
   */
  @Before public void start() throws Exception { hub = new Hub(tmp.getRoot(), clock, false); port = hub.start(0); }
  @After public void stop() { hub.stop(); }

  /**
   * The space after the code stops, for example, 200 from matching a 2000-something status.
   */
  static boolean answers(String reply, int code) { return reply.startsWith("HTTP/1.1 " + code + " "); }
  /**
   * Unpadded Base64, the form the note takes in a drained record.
   */
  static String note(String text) { return Base64.getEncoder().withoutPadding().encodeToString(text.getBytes(UTF_8)); }
  /**
   * Counts live threads named hub-accept across the whole JVM, so checks compare against a count
   * taken first and not against zero.
   */
  static long acceptThreads() { return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("hub-accept")).count(); }

  @Test public void pairingGivesTheRightCodeAKeyAndRefusesTheRest() throws Exception {
    String p = hub.newPairing("Ann");
    assertTrue(p.startsWith("HZ1|Ann|" + port + "|"));
    assertTrue(answers(new Phone(Phone.wrongCode(p)).reply, 403));
    Phone ann = new Phone(p);
    assertTrue(ann.open(ann.punch("in")).startsWith("{\"hubTime\":" + wall));
    assertTrue("used", answers(new Phone(p).reply, 403));

    p = hub.newPairing("Bob");
    hub.cancelPairing();
    assertTrue("cancelled", answers(new Phone(p).reply, 403));

    p = hub.newPairing("Cy");
    // Five wrong codes use up the pairing, so the right code is refused afterwards.
    for (int i = 0; i < 5; i++) new Phone(Phone.wrongCode(p));
    assertTrue("after five failures", answers(new Phone(p).reply, 403));

    p = hub.newPairing("Di");
    // Moving the expiry into the past makes the next pair attempt fail with 403 and leaves the
    // phone without an id.
    hub.pairExp = System.currentTimeMillis() - 1;
    Phone late = new Phone(p);
    assertTrue("expired", answers(late.reply, 403));
    assertNull(late.id);
  }

  @Test public void punchIsKeptWithTheHubsTimesAndAnsweredSealed() throws Exception {
    AtomicInteger woken = new AtomicInteger();
    hub.setListener(woken::incrementAndGet);
    hub.setSnapshot("{\"shift\":1}");
    Phone ann = new Phone(hub.newPairing("Ann"));
    assertEquals("{\"hubTime\":" + wall + ",\"snap\":{\"shift\":1}}", ann.open(ann.punch("in 08:00")));
    // One record per line: device id, wall time, mono, boots and the unpadded Base64 note.
    assertEquals(ann.id + "\t" + wall + "\t42\t7\t" + note("in 08:00") + "\n", hub.drain(10));
    assertEquals(1, woken.get());
    // Ann has punched, so her second time is the wall time; a device that never punched shows 0
    // there, and the last column turns to 1 on revoke.
    assertEquals(ann.id + "\tAnn\t" + wall + "\t" + wall + "\t0\n", hub.devices());
    String sealed = Hub.b64(Hub.enc(ann.key, "out".getBytes(UTF_8)));
    assertTrue(answers(Phone.http(port, "POST", "/s/" + ann.id, sealed), 200));
    // Replaying the exact sealed body is refused with 409, even though it decrypts under the right
    // key.
    assertTrue("the same body again", answers(Phone.http(port, "POST", "/s/" + ann.id, sealed), 409));

    byte[] key = ann.key;
    ann.key = new byte[32];
    assertTrue("wrong key", answers(ann.punch("x"), 401));
    ann.key = key;
    String id = ann.id;
    ann.id = "0123456789abcdef";
    assertTrue("unknown id", answers(ann.punch("x"), 401));
    ann.id = id;
    hub.revoke(id);
    assertTrue("revoked", answers(ann.punch("x"), 401));
    // Only "in 08:00" and "out" were kept; the three 401 attempts added nothing to the queue.
    assertEquals(2, hub.pending());
  }

  @Test public void drainGivesTheOldestFirstAndAckDropsJustThose() throws Exception {
    Phone ann = new Phone(hub.newPairing("Ann"));
    for (String n : new String[] {"a", "b", "c"}) ann.punch(n);
    String[] two = hub.drain(2).split("\n");
    assertEquals(2, two.length);
    assertTrue(two[0].endsWith("\t" + note("a")) && two[1].endsWith("\t" + note("b")));
    hub.ack(2);
    assertEquals(1, hub.pending());
    assertTrue(hub.drain(5).endsWith("\t" + note("c") + "\n"));
  }

  @Test public void aNewHubOnTheSameFolderKeepsItsStateAndRebindsAtOnce() throws Exception {
    assertEquals("a second start returns the running port", port, hub.start(0));
    hub.setSnapshot("{\"v\":2}");
    Phone ann = new Phone(hub.newPairing("Ann")), bob = new Phone(hub.newPairing("Bob"));
    String sealed = Hub.b64(Hub.enc(ann.key, "in".getBytes(UTF_8)));
    Phone.http(port, "POST", "/s/" + ann.id, sealed);
    hub.revoke(bob.id);
    long accepting = acceptThreads();
    // Twenty quick stop and start cycles, after which every accept thread they made must end.
    for (int i = 0; i < 20; i++) { hub.stop(); hub.start(0); }
    // Waits up to 100 polls of 20 ms, that is two seconds, for the threads to finish.
    for (int i = 0; i < 100 && acceptThreads() > accepting; i++) Thread.sleep(20);
    assertEquals("old accept threads end", accepting, acceptThreads());
    hub.stop();
    assertFalse(hub.isRunning());

    hub = new Hub(tmp.getRoot(), clock, false);
    // The same port must bind again at once, right after the old Hub stopped.
    assertEquals(port, hub.start(port));
    assertEquals(1, hub.pending());
    assertTrue(hub.devices().contains(bob.id + "\tBob\t" + wall + "\t0\t1\n"));
    assertTrue(answers(bob.punch("x"), 401));
    // Replays are still caught after a new Hub loads the same folder.
    assertTrue("the same body after a restart", answers(Phone.http(port, "POST", "/s/" + ann.id, sealed), 409));
    assertEquals("{\"hubTime\":" + wall + ",\"snap\":{\"v\":2}}", ann.open(ann.punch("out")));
  }

  @Test public void httpEdges() throws Exception {
    String options = Phone.http(port, "OPTIONS", "/pair", "");
    assertTrue(answers(options, 204));
    assertFalse(options.contains("Access-Control-Allow-Origin"));
    String get = Phone.http(port, "GET", "/", "");
    assertTrue(answers(get, 404) && get.endsWith("hz-hub"));
    assertTrue(answers(Phone.http(port, "POST", "/other", ""), 404));
    // Only the headers are sent; a declared length of 8388609, one byte past 8 MiB, gets a 413
    // without any body.
    assertTrue(answers(Phone.send(port, "POST /pair HTTP/1.1\r\nContent-Length: 8388609\r\n\r\n"), 413));

    // With the flag true, replies carry the CORS allow-origin header.
    Hub cors = new Hub(tmp.newFolder(), clock, true);
    try {
      assertTrue(Phone.http(cors.start(0), "OPTIONS", "/s/x", "").contains("Access-Control-Allow-Origin: *\r\n"));
    } finally { cors.stop(); }
  }
}
