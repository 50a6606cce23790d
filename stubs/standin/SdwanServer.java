/*
 * Replacement for the SD-WAN server, an outside UDP server that can't be had here. It speaks the
 * classic protocol as the client's SDWANProtocol and TLVParser write and read it, on 127.0.0.1, and answers each
 * datagram's source address:
 * - OPEN: checks the signature, then the user against its own user table (the PASSWORD attribute is
 *   decrypted with AES-128-ECB under MD5(0x00 0x00 || username)); answers OPEN_ACK (session id, token,
 *   MTU, IP, DNS, GATEWAY, NETMASK, ENCRYPT, AUTH_VERIFY echo) or OPEN_REJECT (reason text, then the
 *   USERNAME and AUTH_VERIFY echo suffix).
 * - ECHO_REQUEST: ECHO_RESPONSE with the request body echoed. PING_REQUEST: the 24-byte PING_RESPONSE.
 * - DATA / DATA_ENCRYPTED: decrypted with the session key MD5(username || password) (XOR over its first
 *   8 bytes, or AES-128-ECB); an ICMP echo request to the gateway address is answered through the tunnel.
 * - CLOSE ends the session; sendClose(...) sends CLOSE to a client.
 * Control packets are header(8) | MD5(header || salt)(16) | body with the client's placeholder salt.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SdwanServer implements AutoCloseable {
    private static final byte OPEN_REJECT = 0x11, OPEN_ACK = 0x12, OPEN = 0x13, DATA = 0x14, ECHO_REQUEST = 0x15,
            ECHO_RESPONSE = 0x16, CLOSE = 0x17, DATA_ENCRYPTED = 0x18, PING_REQUEST = 0x29, PING_RESPONSE = 0x2A;
    private static final byte[] SALT = "SIGNATURE_SALT_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);

    /** One authenticated client. */
    public static final class Session {
        public final short id;
        public final int token;
        public final byte encrypt;
        final byte[] key;
        final SocketAddress client;

        Session(short id, int token, byte encrypt, byte[] key, SocketAddress client) {
            this.id = id;
            this.token = token;
            this.encrypt = encrypt;
            this.key = key;
            this.client = client;
        }
    }

    private final DatagramSocket socket;
    private final Map<String, String> users;
    private final Thread loop;
    private short nextSessionId = 0x0100;

    public volatile String tunnelIp = "10.66.0.2", gateway = "10.66.0.1", dns = "10.66.0.53", netmask = "255.255.255.0";
    public volatile int mtu = 1400;
    /** When set, PING_RESPONSE carries a wrong signature. */
    public volatile boolean badPingSignature;
    public final Map<Short, Session> sessions = new ConcurrentHashMap<>();
    /** Decrypted IP packets received through DATA / DATA_ENCRYPTED, and the ids of closed sessions. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    public final List<Short> closed = new CopyOnWriteArrayList<>();

    public SdwanServer(Map<String, String> users) throws Exception {
        this.users = users;
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        loop = new Thread(this::serve, "sdwan-standin");
        loop.setDaemon(true);
        loop.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        socket.close();
    }

    /** Sends CLOSE to the session's client. */
    public void sendClose(Session s) throws Exception {
        reply(s.client, control(CLOSE, s.encrypt, s.id, s.token, new byte[0]));
    }

    private void serve() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                handle(Arrays.copyOf(buf, p.getLength()), p.getSocketAddress());
            } catch (Exception e) {
                // a malformed datagram is dropped; a closed socket ends the loop
            }
        }
    }

    private void handle(byte[] d, SocketAddress from) throws Exception {
        ByteBuffer h = ByteBuffer.wrap(d);
        byte type = h.get(), enc = h.get();
        short sid = h.getShort();
        int token = h.getInt();
        boolean data = type == DATA || type == DATA_ENCRYPTED;
        if (!data && !Arrays.equals(Arrays.copyOfRange(d, 8, 24), md5(Arrays.copyOf(d, 8), SALT))) return;
        byte[] body = Arrays.copyOfRange(d, data ? 8 : 24, d.length);
        if (type == OPEN) { open(body, enc, from); return; }
        if (type == PING_REQUEST) {
            byte[] pong = control(PING_RESPONSE, (byte) 0, (short) -1, -1, new byte[0]);
            if (badPingSignature) pong[23] ^= 1;
            reply(from, pong);
            return;
        }
        Session s = sessions.get(sid);
        if (s == null || s.token != token) return;
        if (type == ECHO_REQUEST) reply(from, control(ECHO_RESPONSE, s.encrypt, sid, token, body));
        else if (type == CLOSE) { sessions.remove(sid); closed.add(sid); }
        else if (data) ip(s, type == DATA_ENCRYPTED ? crypt(s, body, Cipher.DECRYPT_MODE) : body, from);
    }

    private void open(byte[] body, byte enc, SocketAddress from) throws Exception {
        String user = null;
        byte[] password = null, verify = null;
        for (int i = 0, len; i + 2 <= body.length; i += len) {
            int t = body[i];
            len = body[i + 1] & 0xFF;
            if (len < 2 || i + len > body.length) break;
            byte[] v = Arrays.copyOfRange(body, i + 2, i + len);
            if (t == 0x01) user = new String(v, StandardCharsets.UTF_8);
            else if (t == 0x02) password = v;
            else if (t == 0x08) enc = v[0];
            else if (t == 0x0F) verify = v;
        }
        String stored = user == null ? null : users.get(user);
        String reason = stored == null ? "ERR_NAME" : !Arrays.equals(aes(md5(new byte[2], user.getBytes(StandardCharsets.UTF_8)),
                Cipher.DECRYPT_MODE, password), Arrays.copyOf(stored.getBytes(StandardCharsets.UTF_8), 16)) ? "ERR_PASS" : null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (reason != null) {
            out.write(reason.getBytes(StandardCharsets.US_ASCII));
            if (verify != null) {
                tlv(out, 0x01, (user == null ? "" : user).getBytes(StandardCharsets.UTF_8));
                tlv(out, 0x0F, verify);
            }
            reply(from, control(OPEN_REJECT, (byte) 0, (short) 0, 0, out.toByteArray()));
            return;
        }
        Session s = new Session(nextSessionId++, (int) (Math.random() * Integer.MAX_VALUE), enc,
                md5((user + stored).getBytes(StandardCharsets.UTF_8)), from);
        sessions.put(s.id, s);
        tlv(out, 0x03, new byte[] {(byte) (mtu >> 8), (byte) mtu});
        tlv(out, 0x04, InetAddress.getByName(tunnelIp).getAddress());
        tlv(out, 0x05, InetAddress.getByName(dns).getAddress());
        tlv(out, 0x06, InetAddress.getByName(gateway).getAddress());
        tlv(out, 0x07, InetAddress.getByName(netmask).getAddress());
        tlv(out, 0x08, new byte[] {enc});
        if (verify != null) tlv(out, 0x0F, verify);
        reply(from, control(OPEN_ACK, enc, s.id, s.token, out.toByteArray()));
    }

    /** Keeps the IP packet; an ICMP echo request to the gateway gets its echo reply through the tunnel. */
    private void ip(Session s, byte[] pkt, SocketAddress from) throws Exception {
        received.add(pkt);
        int ihl = (pkt[0] & 0x0F) * 4, total = ((pkt[2] & 0xFF) << 8) | (pkt[3] & 0xFF);
        if ((pkt[0] >> 4) != 4 || pkt[9] != 1 || pkt[ihl] != 8
                || !Arrays.equals(Arrays.copyOfRange(pkt, 16, 20), InetAddress.getByName(gateway).getAddress())) return;
        byte[] r = Arrays.copyOf(pkt, total);
        System.arraycopy(pkt, 16, r, 12, 4);
        System.arraycopy(pkt, 12, r, 16, 4);
        r[ihl] = 0;
        checksum(r, ihl, total, ihl + 2);
        checksum(r, 0, ihl, 10);
        boolean plain = s.encrypt == 0;
        byte[] head = ByteBuffer.allocate(8).put(plain ? DATA : DATA_ENCRYPTED).put(s.encrypt).putShort(s.id).putInt(s.token).array();
        reply(from, concat(head, plain ? r : crypt(s, r, Cipher.ENCRYPT_MODE)));
    }

    private static void checksum(byte[] b, int from, int to, int at) {
        b[at] = 0;
        b[at + 1] = 0;
        long sum = 0;
        for (int i = from; i < to; i += 2) sum += ((b[i] & 0xFF) << 8) | (i + 1 < to ? b[i + 1] & 0xFF : 0);
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        b[at] = (byte) (~sum >> 8);
        b[at + 1] = (byte) ~sum;
    }

    private static byte[] crypt(Session s, byte[] in, int mode) throws Exception {
        if (s.encrypt == 2) return aes(s.key, mode, Arrays.copyOf(in, (in.length + 15) / 16 * 16));
        byte[] out = in.clone();
        for (int i = 0; i < out.length; i++) out[i] ^= s.key[i % 8];
        return out;
    }

    private static byte[] aes(byte[] key, int mode, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"));
        return c.doFinal(in);
    }

    private static byte[] control(byte type, byte enc, short sid, int token, byte[] body) throws Exception {
        byte[] head = ByteBuffer.allocate(8).put(type).put(enc).putShort(sid).putInt(token).array();
        return concat(concat(head, md5(head, SALT)), body);
    }

    private static void tlv(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(type);
        out.write(value.length + 2);
        out.write(value, 0, value.length);
    }

    private static byte[] md5(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (byte[] p : parts) md.update(p);
        return md.digest();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private void reply(SocketAddress to, byte[] d) throws Exception {
        socket.send(new DatagramPacket(d, d.length, to));
    }
}
