/*
 * Runs a small HTTP server on a raw ServerSocket that pairs devices and accepts their encrypted
 * punches, keeping all state in one directory. newPairing issues a one-time code and EC key pair;
 * a device posts to /pair, both sides derive an AES key from ECDH plus the code, and the hub
 * returns a new device id and 32-byte key. Later POSTs to /s/<id> are AES-GCM sealed with that
 * key; the hub decrypts, refuses repeated IVs, appends the note with its own Clock readings to
 * inbox.log and replies with sealed hub time and snapshot. Consumers read the queue with drain and
 * remove it with ack.
 */
package com.zenrilix.attendance;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 员工签到 Hub：ServerSocket + 小型 HTTP 服务。
 *
 * 时间来源通过 Clock 抽象出去：
 *   mono() – 单调时间
 *   wall() – 墙钟时间
 *   boots()– 开机代数
 *
 * 纯 JDK：SO_REUSEADDR、ECDH(P-256)、HMAC-SHA256、AES-GCM；原子落盘 = write+flush+fd.sync+renameTo。
 */
public class Hub {
    /**
     * The three readings are taken once per accepted punch and written into its inbox line in the
     * order wall, mono, boots.
     */
    public interface Clock { long mono(); long wall(); long boots(); }
    public interface Listener { /** 有新条目落盘后调用。 */ void onArrival(); }

    /**
     * Shared source for the pairing key pair, pairing code digits, device ids, device keys and
     * every AES-GCM IV.
     */
    static final SecureRandom RNG = new SecureRandom();
    /**
     * When cors is true, reply adds permissive Access-Control headers to every response.
     */
    final File dir; final Clock clock; final boolean cors;
    Listener listener;

    final Object fileLock = new Object();        // 串行化 inbox 读写
    volatile String snapshot = "{}";               // 最新快照，随响应下发
    // 配对
    KeyPair pairKp; String pairCode; long pairExp; int pairFails; boolean pairUsed = true;
    // 设备：id→{key,name,paired,last,rev}，持久化到 devices.tsv
    final Map<String, byte[]> keys = new ConcurrentHashMap<>();
    /**
     * Indexes: [0] display name, [1] wall time of pairing, [2] wall time of the latest accepted
     * punch, [3] "1" once revoked, else "0".
     */
    final Map<String, String[]> meta = new ConcurrentHashMap<>(); // [name,paired,last,rev]
    // id \t b64 IV of every punch kept, persisted to seen.log, so the same sealed body is kept once.
    final Set<String> seen = ConcurrentHashMap.newKeySet();

    /**
     * Missing or unreadable files leave the defaults in place: no devices, snapshot "{}", empty
     * seen set.
     */
    public Hub(File dir, Clock clock, boolean cors) {
        this.dir = dir; this.clock = clock; this.cors = cors;
        dir.mkdirs();
        loadDevices();
        File sf = new File(dir, "snapshot.json");
        if (sf.exists()) { try { snapshot = new String(readAll(sf), UTF8); } catch (Exception e) {} }
        File vf = new File(dir, "seen.log");
        // Each line of seen.log is one id-tab-IV key, so punches kept before a restart are still
        // refused as replays.
        if (vf.exists()) { try { seen.addAll(Arrays.asList(new String(readAll(vf), UTF8).split("\n"))); } catch (Exception e) {} }
    }

    public void setListener(Listener l) { listener = l; }

    // ===== 生命周期 =====
    ServerSocket ss; volatile boolean running; ExecutorService pool;

    /** 在 port 启动（0=系统自动）。返回实际绑定的端口。 */
    public synchronized int start(int port) throws IOException {
        // A second start while running does not rebind; it returns the port already in use.
        if (running) return ss.getLocalPort();
        ss = new ServerSocket();
        ss.setReuseAddress(true);             // SO_REUSEADDR：立即重绑端口，重启后不被 TIME_WAIT 卡住
        // Port 0 lets the system pick a free port, which the return value then reports.
        ss.bind(new InetSocketAddress(port));
        running = true;
        // Each accepted connection runs handle on its own pooled thread, so one slow client does
        // not block accepting.
        pool = Executors.newCachedThreadPool();
        // The accept thread keeps its own socket even if ss is later replaced, and ends once that
        // socket is closed, even if a new start has set running again.
        final ServerSocket server = ss;
        new Thread(new Runnable() { public void run() {
            while (running) {
                try {
                    final Socket s = server.accept();
                    pool.execute(new Runnable() { public void run() { handle(s); } });
                } catch (IOException e) { if (!running || server.isClosed()) break; }
            }
        }}, "hub-accept").start();
        return ss.getLocalPort();
    }
    public synchronized void stop() {
        // Clearing running before closing the socket makes the accept thread treat the resulting
        // exception as shutdown and exit.
        running = false;
        try { if (ss != null) ss.close(); } catch (IOException e) {}
        // shutdownNow interrupts handler threads still working on connections.
        if (pool != null) pool.shutdownNow();
    }
    public boolean isRunning() { return running; }
    public int port() { return ss == null ? 0 : ss.getLocalPort(); }

    // ===== 配对 =====
    public synchronized String newPairing(String name) throws Exception {
        // Calling this again replaces the key pair and code, so any earlier pairing string stops
        // working.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"), RNG);
        pairKp = g.generateKeyPair();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) sb.append(RNG.nextInt(10)); // 10 位数字随机码
        // Expiry is ten minutes (600000 ms) of system time, not the Clock; the failure count
        // restarts at zero.
        pairCode = sb.toString(); pairExp = System.currentTimeMillis() + 600000; pairFails = 0; pairUsed = false;
        ECPublicKey pub = (ECPublicKey) pairKp.getPublic();
        // Returns HZ1|name|port|public key|code, where the key is the 65-byte uncompressed point
        // in unpadded URL-safe base64.
        return "HZ1|" + name + "|" + port() + "|" + b64(rawPub(pub)) + "|" + pairCode;
    }
    public synchronized void cancelPairing() { pairUsed = true; pairKp = null; }

    static byte[] rawPub(ECPublicKey pub) {
        // Uncompressed SEC1 point: byte 4, then X and Y as 32 bytes each, 65 bytes total.
        byte[] out = new byte[65]; out[0] = 4;
        byte[] x = to32Bytes(pub.getW().getAffineX().toByteArray());
        byte[] y = to32Bytes(pub.getW().getAffineY().toByteArray());
        System.arraycopy(x, 0, out, 1, 32); System.arraycopy(y, 0, out, 33, 32);
        return out;
    }
    /**
     * BigInteger.toByteArray may add a sign byte (33 bytes, leading 0 — the last 32 are kept) or
     * be shorter (e.g. 31 bytes, left-padded with one zero), so both cases are fixed to exactly
     * 32.
     */
    static byte[] to32Bytes(byte[] b) { byte[] r = new byte[32]; if (b.length >= 32) System.arraycopy(b, b.length - 32, r, 0, 32); else System.arraycopy(b, 0, r, 32 - b.length, b.length); return r; }
    static PublicKey pubFromRaw(byte[] raw) throws Exception {
        // Only the 65-byte uncompressed form produced by rawPub is accepted.
        if (raw.length != 65 || raw[0] != 4) throw new IllegalArgumentException("pub");
        AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
        ap.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec spec = ap.getParameterSpec(ECParameterSpec.class);
        // Signum 1 reads each 32-byte coordinate as unsigned, so a high first byte does not make
        // it negative.
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(raw, 1, 33));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(raw, 33, 65));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), spec));
    }
    static byte[] hmac(byte[] k, byte[] data) throws Exception { Mac m = Mac.getInstance("HmacSHA256"); m.init(new SecretKeySpec(k, "HmacSHA256")); return m.doFinal(data); }
    static byte[] enc(byte[] k, byte[] plain) throws Exception {
        // A fresh random 12-byte IV per message; the result is IV followed by ciphertext and
        // 16-byte tag.
        byte[] iv = new byte[12]; RNG.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(plain);
        byte[] out = new byte[12 + ct.length]; System.arraycopy(iv, 0, out, 0, 12); System.arraycopy(ct, 0, out, 12, ct.length);
        return out;
    }
    static byte[] dec(byte[] k, byte[] blob) throws Exception {
        // 28 bytes is the minimum: 12-byte IV plus 16-byte tag for an empty plaintext.
        if (blob.length < 28) throw new IllegalArgumentException("short");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(blob, 0, 12)));
        // doFinal checks the GCM tag, so a wrong key or altered blob throws instead of returning
        // data.
        return c.doFinal(blob, 12, blob.length - 12);
    }
    static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    static byte[] unb64(String s) { return Base64.getUrlDecoder().decode(s.trim()); }

    /** 配对交换；返回 wrapped b64 或 null（失败/过期/次数超限）。 */
    synchronized String pair(String body) throws Exception {
        // Refused outright once used or cancelled, after ten minutes, or after five failed
        // attempts; these refusals do not add to the count.
        if (pairUsed || pairKp == null || System.currentTimeMillis() > pairExp || pairFails >= 5) return null;
        // Expected body: base64 device public key, a dot, then the device's name sealed with the
        // derived key.
        int dot = body.indexOf('.'); if (dot < 0) { pairFails++; return null; }
        byte[] k;
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(pairKp.getPrivate());
            ka.doPhase(pubFromRaw(unb64(body.substring(0, dot))), true);
            // The ECDH secret is keyed by the pairing code through HMAC-SHA256, giving a 32-byte
            // AES-256 key that needs both the private key and the code.
            k = hmac(pairCode.getBytes(UTF8), ka.generateSecret());
        } catch (Exception e) { pairFails++; return null; }
        String name;
        try { name = new String(dec(k, unb64(body.substring(dot + 1))), UTF8); } catch (Exception e) { pairFails++; return null; }
        byte[] devKey = new byte[32]; RNG.nextBytes(devKey);
        // 8 random bytes become a 16-character lowercase hex id used in the /s/ path.
        byte[] idb = new byte[8]; RNG.nextBytes(idb); String id = hex(idb);
        keys.put(id, devKey);
        // Tabs and newlines in the name are replaced because devices() prints it raw in a
        // tab-and-line format.
        meta.put(id, new String[]{name.replace('\t', ' ').replace('\n', ' '), String.valueOf(clock.wall()), "0", "0"});
        saveDevices();
        // Marked used only after success, so a failed attempt leaves the code usable until its
        // limits run out.
        pairUsed = true;
        String doc = "{\"id\":\"" + id + "\",\"k\":\"" + b64(devKey) + "\"}";
        // The device id and key go back sealed with the pairing key, so only the holder of the
        // device private key can read them.
        return b64(enc(k, doc.getBytes(UTF8)));
    }
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }

    // ===== 设备表（devices.tsv：id \t k \t nameB64 \t paired \t last \t rev）=====
    void loadDevices() {
        File f = new File(dir, "devices.tsv"); if (!f.exists()) return;
        // The name is stored base64 so it cannot break the tab format; a five-field line gets
        // revision "0"; any exception stops loading of the remaining lines.
        try { for (String ln : new String(readAll(f), UTF8).split("\n")) { String[] p = ln.split("\t", -1); if (p.length >= 5) { keys.put(p[0], unb64(p[1])); meta.put(p[0], new String[]{new String(unb64(p[2]), UTF8), p[3], p[4], p.length > 5 ? p[5] : "0"}); } } } catch (Exception e) {}
    }
    synchronized void saveDevices() {
        StringBuilder sb = new StringBuilder();
        // Rewrites the whole table each time; the write happens under the Hub monitor so
        // concurrent saves don't interleave.
        for (String id : keys.keySet()) { String[] m = meta.get(id); sb.append(id).append('\t').append(b64(keys.get(id))).append('\t').append(b64(m[0].getBytes(UTF8))).append('\t').append(m[1]).append('\t').append(m[2]).append('\t').append(m[3]).append('\n'); }
        try { writeAtomic(new File(dir, "devices.tsv"), sb.toString().getBytes(UTF8)); } catch (IOException e) {}
    }
    /** id \t name \t paired \t last \t rev，一行一个。 */
    public String devices() {
        StringBuilder sb = new StringBuilder();
        for (String id : keys.keySet()) { String[] m = meta.get(id); sb.append(id).append('\t').append(m[0]).append('\t').append(m[1]).append('\t').append(m[2]).append('\t').append(m[3]).append('\n'); }
        return sb.toString();
    }
    /**
     * Revoked devices stay in the table with rev "1"; handle then rejects their punches with 401.
     */
    public void revoke(String id) { String[] m = meta.get(id); if (m != null) { m[3] = "1"; saveDevices(); } }

    /**
     * The in-memory snapshot changes even if writing the file fails.
     */
    public void setSnapshot(String json) { snapshot = json; try { writeAtomic(new File(dir, "snapshot.json"), json.getBytes(UTF8)); } catch (IOException e) {} }

    // ===== 收件箱（持久队列：id \t wall \t mono \t boots \t noteB64\n）=====
    File inbox() { return new File(dir, "inbox.log"); }
    /** 返回待确认的前 max 条原始行（每条以 \n 结尾）。 */
    public String drain(int max) {
        synchronized (fileLock) {
            try {
                File f = inbox(); if (!f.exists()) return "";
                String[] lines = new String(readAll(f), UTF8).split("\n");
                StringBuilder sb = new StringBuilder(); int n = 0;
                // Empty lines are skipped without counting; e.g. max 2 over a, b, c keeps a and b,
                // and c pushes n to 3 and breaks.
                for (String l : lines) { if (!l.isEmpty() && n++ < max) sb.append(l).append('\n'); else if (n >= max) break; }
                return sb.toString();
            } catch (IOException e) { return ""; }
        }
    }
    /** 删除队列最前 acked 条。 */
    public void ack(int acked) {
        synchronized (fileLock) {
            try {
                File f = inbox(); if (!f.exists()) return;
                String[] lines = new String(readAll(f), UTF8).split("\n");
                StringBuilder sb = new StringBuilder(); int n = 0;
                // Drops the first acked non-empty lines; e.g. acked 2 over a, b, c keeps only c,
                // and empty lines are discarded too.
                for (String l : lines) { if (!l.isEmpty() && n++ >= acked) sb.append(l).append('\n'); }
                writeAtomic(f, sb.toString().getBytes(UTF8));
            } catch (IOException e) {}
        }
    }
    /**
     * Counts queued lines by draining up to one million and counting newlines.
     */
    public int pending() { int n = 0; String s = drain(1000000); for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '\n') n++; return n; }

    void append(String id, byte[] note, long wall, long mono, long boots) throws IOException {
        // The note is standard base64 here, unlike the URL-safe base64 used on the wire.
        String ln = id + "\t" + wall + "\t" + mono + "\t" + boots + "\t" + Base64.getEncoder().withoutPadding().encodeToString(note) + "\n";
        // Appending under fileLock keeps a new line from interleaving with drain or ack rewriting
        // the file; sync forces it to disk before the reply.
        synchronized (fileLock) { FileOutputStream fos = new FileOutputStream(inbox(), true); try { fos.write(ln.getBytes(UTF8)); fos.flush(); fos.getFD().sync(); } finally { fos.close(); } }
    }
    static byte[] readAll(File f) throws IOException { FileInputStream in = new FileInputStream(f); try { ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int n; while ((n = in.read(b)) > 0) bo.write(b, 0, n); return bo.toByteArray(); } finally { in.close(); } }
    /**
     * Writes a .tmp sibling, syncs it, then renames over the target; if rename fails the target is
     * deleted and the rename retried.
     */
    static void writeAtomic(File f, byte[] data) throws IOException { File tmp = new File(f.getPath() + ".tmp"); FileOutputStream o = new FileOutputStream(tmp); try { o.write(data); o.flush(); o.getFD().sync(); } finally { o.close(); } if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); } }

    // ===== HTTP 连接处理 =====
    void handle(Socket s) {
        try {
            // A 15-second read timeout keeps a silent client from holding a pool thread
            // indefinitely.
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String rl = line(in); if (rl == null) return;
            String[] parts = rl.split(" "); if (parts.length < 2) return;
            int len = 0, hc = 0;
            // Headers end at the blank line; more than 50 drops the connection, and a non-numeric
            // Content-Length throws into the outer catch, which just closes the socket.
            for (;;) { String h = line(in); if (h == null || h.isEmpty()) break; if (++hc > 50) return; if (h.toLowerCase().startsWith("content-length:")) len = Integer.parseInt(h.substring(15).trim()); }
            // The body may be at most 8 MiB (8 << 20 = 8388608 bytes); anything larger gets 413
            // before reading.
            if (len < 0 || len > (8 << 20)) { reply(out, 413, "text/plain", "too large"); return; }
            byte[] body = new byte[len]; int off = 0; while (off < len) { int n = in.read(body, off, len - off); if (n < 0) return; off += n; }
            String method = parts[0], path = parts[1];
            // OPTIONS gets an empty 204 so CORS preflight requests succeed.
            if ("OPTIONS".equals(method)) { reply(out, 204, "text/plain", ""); return; }
            if (!"POST".equals(method)) { reply(out, 404, "text/plain", "hz-hub"); return; }
            String b = new String(body, UTF8);
            if (path.equals("/pair")) { String r = pair(b); if (r == null) reply(out, 403, "text/plain", "denied"); else reply(out, 200, "text/plain", r); return; }
            if (path.startsWith("/s/")) {
                String id = path.substring(3);
                byte[] k = keys.get(id); String[] m = meta.get(id);
                if (k == null || m == null || "1".equals(m[3])) { reply(out, 401, "text/plain", "unknown device"); return; }
                // Decrypting first means only bodies sealed with this device's key can reach the
                // seen set.
                byte[] note; try { note = dec(k, unb64(b)); } catch (Exception e) { reply(out, 401, "text/plain", "bad key"); return; }
                // The body starts with the b64 of its 12-byte IV (16 chars); a body already kept is refused.
                String iv = id + "\t" + b.trim().substring(0, 16);
                // Set.add is atomic on the concurrent set, so of two identical simultaneous bodies
                // only one proceeds.
                if (!seen.add(iv)) { reply(out, 409, "text/plain", "replay"); return; }
                // The last-arrival time changes only in memory here; it reaches devices.tsv on the
                // next saveDevices.
                long wall = clock.wall(); m[2] = String.valueOf(wall);
                // Timestamps come from the hub clock, never from the device.
                // If it can't be kept, the IV is forgotten so the phone may send the body again.
                try {
                    append(id, note, wall, clock.mono(), clock.boots());   // 持久化，以 Hub 时钟打时间戳
                    synchronized (fileLock) { FileOutputStream fos = new FileOutputStream(new File(dir, "seen.log"), true); try { fos.write((iv + "\n").getBytes(UTF8)); } finally { fos.close(); } }
                } catch (IOException e) { seen.remove(iv); throw e; }
                Listener l = listener;
                // The listener runs after the line is on disk, outside fileLock, and its
                // exceptions do not affect the reply.
                if (l != null) { try { l.onArrival(); } catch (Exception e) {} }
                // The snapshot is inserted unquoted, so it must already be a JSON value.
                String doc = "{\"hubTime\":" + wall + ",\"snap\":" + snapshot + "}";
                // The reply is sealed with the same device key, with a new IV from enc.
                reply(out, 200, "text/plain", b64(enc(k, doc.getBytes(UTF8))));
                return;
            }
            reply(out, 404, "text/plain", "not found");
        } catch (Exception e) {
        } finally { try { s.close(); } catch (IOException e) {} }
    }
    static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder(); int c;
        // Bytes are taken one-to-one as chars, CR is dropped, and a line over 16384 chars yields
        // null, which ends the request.
        while ((c = in.read()) >= 0) { if (c == '\n') break; if (c != '\r') sb.append((char) c); if (sb.length() > 16384) return null; }
        // Null only at end of stream with nothing read; a final line without a newline is still
        // returned.
        if (c < 0 && sb.length() == 0) return null;
        return sb.toString();
    }
    void reply(OutputStream out, int code, String ct, String body) throws IOException {
        byte[] b = body.getBytes(UTF8);
        StringBuilder h = new StringBuilder();
        // Every status uses the reason text X and Connection: close, so each connection carries
        // exactly one request.
        h.append("HTTP/1.1 ").append(code).append(" X\r\nContent-Type: ").append(ct).append("\r\nContent-Length: ").append(b.length).append("\r\nConnection: close\r\nCache-Control: no-store\r\n");
        if (cors) h.append("Access-Control-Allow-Origin: *\r\nAccess-Control-Allow-Headers: *\r\nAccess-Control-Allow-Methods: POST,OPTIONS\r\n");
        h.append("\r\n");
        out.write(h.toString().getBytes(StandardCharsets.US_ASCII)); out.write(b); out.flush();
    }

    static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
}
