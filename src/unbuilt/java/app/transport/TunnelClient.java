/*
 * Runs the client side of a UDP tunnel login and keeps the network settings the server sends back.
 * An OPEN request is built from the username, a salted AES-encrypted password, the MTU, the
 * encryption choice and optional link and verify values. sendPacket sends it to
 * serverAddress:serverPort, and the reply read by receivePacket is classified by
 * handleAuthResponse. An acceptance feeds its attributes to applyAttributes, which fills the
 * volatile address, DNS, gateway, MTU and peer-encryption fields. A rejection goes through
 * parseRejection, lookupErrorCode and describeAuthError to a code and a message, while
 * validatePingResponse and sendClosePacket cover ping replies and session teardown through the
 * shared sessionState.
 */
package app.transport;

import app.trace.FileUtils;
import app.keepalive.KeepaliveClient;
import app.protocol.Attribute;
import app.protocol.AttributeType;
import app.protocol.ConnectionState;
import app.protocol.DnsPacket;
import app.protocol.PacketHeader;
import app.protocol.PacketType;
import app.protocol.PeerEncryption;
import app.protocol.StateHolder;
import app.keepalive2.MultiLambda;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import r4.b0_2;
import r4.j0_2;

import t3.s_2;

import u3.t_2;

/**
 * Holds one server endpoint and the settings learned from it; the static helpers take the instance
 * as their first argument instead of using this.
 */
public final class TunnelClient {

    public final w4.e_2 coroutineScope;
    /**
     * Shared session record; isDataReady reads its state under the holder's lock, and
     * sendClosePacket takes the current session id and token from it.
     */
    public final StateHolder sessionState = new StateHolder();

    /**
     * Written by applyAttributes when an accepted reply is processed; volatile so the getters on
     * other threads see the latest value without locking, and it stays null until a readable
     * address arrives.
     */
    public volatile String ipAddress;

    public volatile String gateway;

    public volatile String dns1;

    public volatile String dns2;

    /**
     * Null means no usable MTU came from the server: applyAttributes clears it when the value is
     * outside 576..9000 or cannot be read, and the fallback logged in that case is 1400.
     */
    public volatile Integer mtu;

    public final String serverAddress;
    public final int serverPort;
    /**
     * Starts as NONE and changes only when an accepted reply carries an encryption attribute; an
     * unknown or unreadable code also sets it back to NONE.
     */
    public volatile PeerEncryption peerEncryption = PeerEncryption.NONE;
    /**
     * Supplies the encryption code that sendClosePacket stamps into the CLOSE header.
     */
    public Encryptor encryptor = new KeepaliveClient(18);
    public final KeyManager pendingRequests = new KeyManager();
    public final KeepaliveClient attributeCodec = new KeepaliveClient(20);

    /**
     * Stores the endpoint used for every send; the host name is resolved on each call to
     * sendPacket, not here.
     */
    public TunnelClient(String serverAddress, int serverPort) {
        coroutineScope = b0_2.a(w2.c_2.I(j0_2.b, b0_2.b()));
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }

    public final String getDns2() {
        return dns2;
    }

    public final String getDns1() {
        return dns1;
    }

    public final String getGateway() {
        return gateway;
    }

    public final PeerEncryption getPeerEncryption() {
        return peerEncryption;
    }

    public final String getIpAddress() {
        return ipAddress;
    }

    /**
     * Copies the state inside the holder's lock so a concurrent transition is seen whole; the
     * result is true only in the DATA state.
     */
    public final boolean isDataReady() {
        StateHolder holder = sessionState;
        ConnectionState state;
        synchronized (holder.lock) {
            state = holder.state;
        }
        return state == ConnectionState.DATA;
    }

    /**
     * Lays out the fixed 8-byte header in big-endian order: for session id 1 and token 2 the bytes
     * are 23, the encryption code, 0, 1, 0, 0, 0, 2.
     */
    public static final byte[] buildHeader(TunnelClient tunnelClient, short sessionId,
            int token, PeerEncryption peerEncryption) {
        // 8-byte header: leading byte 23, encryption code, session id, token
        ByteBuffer order = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
        order.put((byte) 23);
        order.put(peerEncryption.code);
        order.putShort(sessionId);
        order.putInt(token);
        byte[] array = order.array();
        return array;
    }

    /**
     * Builds the OPEN request that starts authentication. The password is encrypted with AES under
     * a key derived from the username and salt. The MTU, username, encrypted password and
     * encryption choice are then packed as type-length-value entries, followed by the link and
     * verify values when they are non-null. The header carries session 0 and token 0 because no
     * session exists yet.
     */
    public static final Object buildOpenPacket(TunnelClient tunnelClient, String username,
            String password, short mtu, PeerEncryption peerEncryption,
            t3.n_2 link, t3.n_2 authVerify, String salt) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // AES key = MD5(prefix + username + salt)
        MessageDigest instance = MessageDigest.getInstance("MD5");
        Charset charset = p4.a_2.b;
        byte[] usernameBytes = username.getBytes(charset);
        // Two zero bytes lead the digest input, so the key is MD5 over 0, 0, the username bytes
        // and the salt bytes; the 16-byte digest gives an AES-128 key.
        instance.update(new byte[] { 0, 0 });
        instance.update(usernameBytes);
        byte[] saltBytes = salt.getBytes(charset);
        instance.update(saltBytes);
        byte[] digest = instance.digest();
        byte[] passwordBytes = password.getBytes(charset);
        byte[] paddedPassword = new byte[32];
        // Passwords longer than 32 bytes are cut to 32 and shorter ones are zero-padded, so an
        // empty password leaves a block of zeros.
        System.arraycopy(passwordBytes, 0, paddedPassword, 0, Math.min(passwordBytes.length, 32));
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        // Mode 1 is Cipher.ENCRYPT_MODE. ECB with no padding needs input that is an exact multiple
        // of 16 bytes, and the fixed-size block below meets that.
        cipher.init(1, new SecretKeySpec(digest, "AES"));
        // Only the first 16 bytes go into the cipher: a password that encodes to six bytes becomes
        // those six bytes plus ten zeros, encrypted as one block.
        byte[] passwordBlock = Arrays.copyOf(paddedPassword, 16);
        byte[] encrypted = cipher.doFinal(passwordBlock);
        byte[] encryptedPassword = encrypted;
        ArrayList attributes = new ArrayList();
        // The MTU goes out as a 2-byte big-endian value, so 1400 becomes 0x05, 0x78.
        ByteBuffer mtuBuffer = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN);
        mtuBuffer.putShort(mtu);
        AttributeType attributeType = AttributeType.MTU;
        byte[] mtuValue = mtuBuffer.array();
        attributes.add(new Attribute(attributeType, mtuValue));
        byte[] usernameValue = username.getBytes(charset);
        attributes.add(new Attribute(AttributeType.USERNAME, usernameValue));
        if (encryptedPassword.length != 16) {
            throw new IllegalArgumentException("Encrypted password must be 16 bytes");
        }
        attributes.add(new Attribute(AttributeType.PASSWORD, encryptedPassword));
        AttributeType attributeType2 = AttributeType.ENCRYPT;
        byte[] encryptValue = new byte[] { peerEncryption.code };
        attributes.add(new Attribute(attributeType2, encryptValue));
        // LINK and AUTH_VERIFY are added only when given. Both are written as 4-byte big-endian
        // integers, the first through a ByteBuffer and the second by shifting out each byte by
        // hand.
        if (link != null) {
            ByteBuffer linkBuffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
            linkBuffer.putInt(link.b);
            AttributeType attributeType3 = AttributeType.LINK;
            byte[] linkValue = linkBuffer.array();
            attributes.add(new Attribute(attributeType3, linkValue));
        }
        if (authVerify != null) {
            int verifyValue = authVerify.b;
            byte[] verifyBytes = new byte[] { (byte) ((verifyValue >>> 24) & 255), (byte) ((verifyValue >>> 16) & 255),
                    (byte) ((verifyValue >>> 8) & 255), (byte) (verifyValue & 255) };
            AttributeType attributeType4 = AttributeType.AUTH_VERIFY;
            attributes.add(new Attribute(attributeType4, verifyBytes));
        }
        PacketType packetType = PacketType.OPEN;
        PacketHeader packetHeader = new PacketHeader(packetType, peerEncryption, (short) 0, 0);
        byte[] payload = new byte[0];
        Iterator it = attributes.iterator();
        while (it.hasNext()) {
            Attribute attribute = (Attribute) it.next();
            byte[] value = attribute.value;
            // each attribute: type byte, total length byte (value + 2), value
            ByteBuffer entryBuffer = ByteBuffer.allocate(value.length + 2).order(ByteOrder.BIG_ENDIAN);
            entryBuffer.put(attribute.type.code);
            entryBuffer.put((byte) (value.length + 2));
            entryBuffer.put(value);
            byte[] entry = entryBuffer.array();
            // Entries are appended in list order, so the wire order is MTU, USERNAME, PASSWORD,
            // ENCRYPT, then LINK and AUTH_VERIFY when present.
            payload = u3.g_2.m0(payload, entry);
        }
        // The header and the joined entries go to FileUtils.encodePacket, and its result is
        // returned unchanged.
        return FileUtils.encodePacket(packetHeader, payload);
    }

    /**
     * Copies network settings from an accepted OPEN reply into the volatile fields, choosing the
     * handling by each attribute type's ordinal. Attributes are handled one at a time, so a bad
     * one is logged and skipped without stopping the rest, and a later attribute of the same type
     * overwrites an earlier one. Ordinal 6 and ordinals without a case are ignored.
     */
    public final void applyAttributes(ArrayList arrayList) {
        String value;
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Attribute attribute = (Attribute) it.next();
            switch (attribute.type.ordinal()) {
                case 2:
                    try {
                        int parsedMtu = KeepaliveClient.readInt(attribute);
                        // The accepted range is 576 to 9000 inclusive: 1400 is stored, while 500
                        // or 9001 clear mtu to null and are reported together with the bounds and
                        // 1400 as the default.
                        if (576 > parsedMtu || parsedMtu > 9000) {
                            t3.f_2[] pairs = new t3.f_2[4];
                            pairs[0] = new t3.f_2("original_mtu", String.valueOf(parsedMtu));
                            pairs[1] = new t3.f_2("min_mtu",
                                    String.valueOf(576));
                            pairs[2] = new t3.f_2("max_mtu",
                                    String.valueOf(9000));
                            pairs[3] = new t3.f_2("default_mtu", "1400");
                            w2.c_2.B((Object) this,
                                    "MTU from OPENACK out of valid range, using default MTU",
                                    t_2.h0(pairs),
                                    null);
                            this.mtu = null;
                        } else {
                            this.mtu = parsedMtu;
                            w2.c_2.y((Object) this, "MTU from OPENACK parsed and validated",
                                    t_2.g0(new t3.f_2("mtu",
                                            String.valueOf(parsedMtu))));
                        }
                        break;
                    } catch (IllegalArgumentException e) {
                        // If readInt throws, mtu is also left null, and the error detail is the
                        // exception message or "unknown".
                        t3.f_2[] pairArr = new t3.f_2[1];
                        String message = e.getMessage();
                        if (message != null) {
                            value = message;
                        } else {
                            value = "unknown";
                        }
                        pairArr[0] = new t3.f_2("error", value);
                        w2.c_2.t((Object) this,
                                "Failed to parse MTU from OPENACK, using default MTU",
                                t_2.g0(pairArr[0]),
                                null);
                        this.mtu = null;
                        break;
                    }
                case 3:
                    // readIpAddress returns null for a value it cannot read, which the warning
                    // ties to a size other than 4 bytes; the earlier ipAddress is then kept.
                    String attrString = KeepaliveClient.readIpAddress(attribute);
                    if (attrString != null) {
                        this.ipAddress = attrString;
                        break;
                    } else {
                        w2.c_2.A((Object) this,
                                "Invalid IP attribute: size=" + attribute.value.length
                                        + ", expected 4 bytes",
                                null);
                        break;
                    }
                case 4:
                    // The DNS value holds the primary server in its first four bytes and may carry
                    // a secondary server after them; with fewer than 8 bytes only the primary is
                    // used.
                    String primaryDns = KeepaliveClient.readIpAddress(attribute);
                    List list = u3.p.b;
                    if (primaryDns != null) {
                        byte[] raw = attribute.value;
                        if (raw.length < 8) {
                            list = q0.d_2.D(primaryDns);
                        } else {
                            // secondary server is taken from the bytes after the first four
                            int count = raw.length - 4;
                            if (count < 0) {
                                count = 0;
                            }
                            if (count < 0) {
                                String error = androidx.activity.h_2.h(count, "Requested element count ",
                                        " is less than zero.");
                                throw new IllegalArgumentException(error.toString());
                            }
                            if (count != 0) {
                                int length = raw.length;
                                if (count >= length) {
                                    list = u3.g_2.q0(raw);
                                } else if (count == 1) {
                                    length--;
                                    list = q0.d_2.D(raw[length]);
                                } else {
                                    ArrayList tail = new ArrayList<>(count);
                                    for (int index = length - count; index < length; index++) {
                                        tail.add(Byte.valueOf(raw[index]));
                                    }
                                    list = tail;
                                }
                            }
                            String secondary = u3.h_2.r0(u3.h_2.x0(list, 4), ".", null, null,
                                    new MultiLambda(8), 30);
                            if (secondary.equals("0.0.0.0")) {
                                list = q0.d_2.D(primaryDns);
                            } else {
                                list = u3.i.f0(new String[] { primaryDns, secondary });
                            }
                        }
                    }
                    // If no primary could be read, the list keeps its initial value u3.p.b, and
                    // when that is empty the DNS fields stay untouched. Otherwise dns2 is reset to
                    // null when only one server is listed, so an older secondary does not survive.
                    if (!list.isEmpty()) {
                        this.dns1 = (String) list.get(0);
                        this.dns2 = 1 < list.size() ? (String) list.get(1) : null;
                        break;
                    } else {
                        w2.c_2.A((Object) this,
                                "Invalid DNS attribute: size=" + attribute.value.length
                                        + ", expected 4 bytes, skipping",
                                null);
                        break;
                    }
                case 5:
                    // Follows the same rule as the address case: a value that cannot be read keeps
                    // the previous gateway.
                    String ipAddress2 = KeepaliveClient.readIpAddress(attribute);
                    if (ipAddress2 != null) {
                        this.gateway = ipAddress2;
                        break;
                    } else {
                        w2.c_2.A(this,
                                "Invalid GATEWAY attribute: size=" + attribute.value.length
                                        + ", expected 4 bytes",
                                null);
                        break;
                    }
                // Nothing from these types is stored by this method.
                case 6:
                default:
                    break;
                case 7:
                    try {
                        // Only the low byte of the parsed integer is compared with each
                        // PeerEncryption code, so a value of 0x0102 is matched as 0x02.
                        byte peerEncrypt = (byte) KeepaliveClient.readInt(attribute);
                        PeerEncryption pe = null;
                        for (PeerEncryption candidate : PeerEncryption.values()) {
                            if (candidate.code == peerEncrypt) {
                                pe = candidate;
                                break;
                            }
                        }
                        // When no code matches, the field falls back to NONE rather than keeping
                        // an earlier choice.
                        this.peerEncryption = pe == null ? PeerEncryption.NONE : pe;
                        String value2 = this.peerEncryption.name();
                        w2.c_2.y(this,
                                "OPENACK peer encryption parsed",
                                t_2.h0(new t3.f_2("peer_encrypt", value2),
                                        new t3.f_2("raw",
                                                t3.l_2.a(peerEncrypt)
                                        )));
                        break;
                    } catch (Exception e) {
                        // A parse failure also resets the field to NONE, unlike the address cases,
                        // which keep their old values.
                        this.peerEncryption = PeerEncryption.NONE;
                        t3.f_2[] pairArr2 = new t3.f_2[1];
                        String message2 = e.getMessage();
                        if (message2 != null) {
                            value = message2;
                        } else {
                            value = "unknown";
                        }
                        pairArr2[0] = new t3.f_2("error", value);
                        w2.c_2.B(this,
                                "Failed to parse OPENACK peer encryption, using NONE",
                                t_2.g0(pairArr2[0]),
                                null);
                        break;
                    }
            }
        }
    }

    /**
     * Sends one datagram to the server port. A non-null targetIp is tried first; if resolving it
     * throws, the failure is logged and serverAddress is resolved instead.
     */
    public final void sendPacket(DatagramSocket socket, byte[] data, String targetIp) throws IOException {
        InetAddress address;
        String target = serverAddress;
        if (targetIp != null) {
            try {
                address = InetAddress.getByName(targetIp);
            } catch (Exception e) {
                t3.f_2[] pairArr = new t3.f_2[3];
                pairArr[0] = new t3.f_2("target_ip", targetIp);
                pairArr[1] = new t3.f_2("server_address", target);
                String message = e.getMessage();
                if (message == null)
                    message = "unknown";
                pairArr[2] = new t3.f_2("error", message);

                w2.c_2.B((Object) this,
                        "Failed to use resolved IP, falling back to serverAddress",
                        t_2.h0(pairArr),
                        null);
                // If serverAddress also fails to resolve, that exception reaches the caller.
                address = InetAddress.getByName(target);
            }
        } else {
            address = InetAddress.getByName(target);
        }
        // The port is always serverPort, whichever address was chosen.
        socket.send(new DatagramPacket(data, data.length, address, serverPort));
    }

    /**
     * Tells whether a server message names a credential or account problem by testing the
     * lower-cased text against fixed phrases with p4.h_2.n0; a null message gives false.
     */
    public static final boolean isAuthenticationFailure(TunnelClient tunnelClient, String str) {
        if (str != null) {
            // Locale.ROOT keeps the lower-casing independent of the device locale, so "INVALID
            // PASSWORD" is compared as "invalid password".
            String lowerCase = str.toLowerCase(Locale.ROOT);
            List keywords = u3.i.f0(new String[] { "invalid username", "invalid password",
                    "account expired", "account disabled", "invalid token" });
            if (!keywords.isEmpty()) {
                Iterator it = keywords.iterator();
                while (it.hasNext()) {
                    String keyword = (String) it.next();
                    if (p4.h_2.n0(lowerCase, keyword)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Classifies a reply to the OPEN request by its type's ordinal: 0 is handled as a rejection, 1
     * as an acceptance, and anything else fails with a fixed message. When authVerify was sent and
     * the server echoes a different value, either branch returns code 6006. An acceptance returns
     * the header's session id and token along with carriedValue, after applyAttributes has updated
     * this client's fields.
     */
    public static final AuthenticationResult handleAuthResponse(TunnelClient tunnelClient,
            DnsPacket responsePacket, Integer carriedValue, t3.n_2 authVerify) {
        AuthenticationResult authenticationResult;
        PacketHeader packetHeader = responsePacket.header;
        switch (packetHeader.type.ordinal()) {
            case 0:
                try {
                    // The code and message come from parseRejection, which maps the reason text to
                    // a numeric code.
                    KeyEntry errorPair = tunnelClient.parseRejection(responsePacket);
                    String errorMessage = errorPair.message;
                    w2.c_2.t((Object) tunnelClient, "Authentication rejected by server",
                            t_2.g0(
                                    new t3.f_2("error_message", errorMessage)),
                            null);

                    // A missing echo is not treated as a mismatch; only an echo that is present
                    // and different replaces the server's reason with code 6006.
                    if (authVerify != null) {
                        t3.n_2 echoed = errorPair.authVerifyEcho;
                        if (echoed != null && !echoed.equals(authVerify)) {
                            int sentValue2 = authVerify.b;
                            int gotValue = echoed.b;
                            String errorMsg2 = String.format(
                                    "AUTHVERIFY echo mismatch: sent=0x%08x, got=0x%08x",
                                    Arrays.copyOf(new Object[] { Integer.valueOf(sentValue2), Integer.valueOf(gotValue) }, 2));
                            w2.c_2.t((Object) tunnelClient,
                                    "OPENREJ AUTHVERIFY echo mismatch",
                                    t_2.g0(
                                            new t3.f_2("detail", errorMsg2)),
                                    null);
                            return new AuthenticationResult(false, null, null, errorMsg2, 6006, null, 38);
                        }
                    }

                    authenticationResult = new AuthenticationResult(false, null, null, errorPair.message,
                            errorPair.code, null, 38);
                } catch (Exception e2) {
                    // Any failure here becomes the generic code 2000 with a fixed message.
                    w2.c_2.s((Object) tunnelClient,
                            "Failed to process OPENREJECT packet", (Throwable) e2);
                    authenticationResult = new AuthenticationResult(false, null, null,
                            "Authentication rejected by server", 2000, null, 38);
                }
                return authenticationResult;
            case 1:
                try {
                    // The header bytes are put back in front of the payload so
                    // FileUtils.decodePacket sees the whole packet, and the second component of
                    // its result is parsed as attributes.
                    t3.f_2 result = FileUtils.decodePacket(packetHeader,
                            u3.g_2.m0(packetHeader.toBytes(), responsePacket.payload));
                    byte[] header = (byte[]) result.b;
                    byte[] payload = (byte[]) result.c;
                    ArrayList attributes = KeepaliveClient.parseAttributes(payload);
                    // Only the first AUTH_VERIFY attribute is examined. If authVerify was sent but
                    // the reply has no such attribute, or its value is shorter than four bytes,
                    // the reply is accepted without a comparison.
                    if (authVerify != null) {
                        Attribute verifyAttribute = null;
                        Iterator it = attributes.iterator();
                        while (it.hasNext()) {
                            Object element = it.next();
                            if (((Attribute) element).type == AttributeType.AUTH_VERIFY) {
                                verifyAttribute = (Attribute) element;
                                break;
                            }
                        }
                        Attribute attribute = verifyAttribute;
                        if (attribute != null) {
                            byte[] valueBytes = attribute.value;
                            if (valueBytes.length >= 4) {
                                // The first four value bytes are read as a big-endian int, so
                                // 0x12, 0x34, 0x56, 0x78 gives 0x12345678, which is then compared
                                // with the value that was sent.
                                int valueEcho = (valueBytes[0] & 255) << 24;
                                int valueEcho2 = valueEcho | ((valueBytes[1] & 255) << 16) | ((valueBytes[2] & 255) << 8) | (valueBytes[3] & 255);
                                int sentValue = authVerify.b;
                                if (valueEcho2 != sentValue) {
                                    String errorMsg = String.format(
                                            "AUTHVERIFY echo mismatch: sent=0x%08x, got=0x%08x",
                                            Arrays.copyOf(new Object[] { Integer.valueOf(sentValue), Integer.valueOf(valueEcho2) }, 2));
                                    w2.c_2.t((Object) tunnelClient,
                                            "OPENACK AUTHVERIFY echo mismatch",
                                            t_2.g0(
                                                    new t3.f_2("detail", errorMsg)),
                                            null);
                                    return new AuthenticationResult(false, null, null, errorMsg, 6006, null, 38);
                                }
                            }
                        }
                    }
                    // The session id and token are taken from the reply header, not from its
                    // attributes.
                    s_2 sessionId = new s_2(packetHeader.sessionId);
                    t3.n_2 token = new t3.n_2(packetHeader.token);
                    // Attributes are applied only after the verify check has passed, so a reply
                    // that fails it leaves the network fields unchanged.
                    tunnelClient.applyAttributes(attributes);
                    authenticationResult = new AuthenticationResult(true, sessionId, token, null, null,
                            carriedValue, 24);
                } catch (Exception e) {
                    // Any decode or parse error becomes a failed result whose message includes the
                    // exception text; no error code is set.
                    w2.c_2.s((Object) tunnelClient,
                            "Failed to process OPENACK packet", (Throwable) e);
                    authenticationResult = new AuthenticationResult(false, null, null,
                            androidx.activity.h_2.s("Failed to process OPENACK packet: ", e.getMessage()), null, null,
                            54);
                }
                return authenticationResult;
            default:
                w2.c_2.t((Object) tunnelClient,
                        "Invalid packet type for authentication response",
                        t_2.h0(
                                new t3.f_2("expected", "OPEN_ACK/OPEN_REJECT"),
                                new t3.f_2("actual",
                                        packetHeader.type.toString())),
                        null);
                return new AuthenticationResult(false, null, null, "Invalid authentication response packet type", null, null, 54);
        }
    }

    /**
     * Starts authentication by passing an AuthRetryTask, which carries the credentials, socket and
     * options, to b0_2.C with j0_2.b and the given continuation. Mask bit 16 forces XOR
     * encryption, bit 32 replaces targetIp with null, and bit 64 becomes the extra boolean given
     * to the task; the mtu and salt pass through unchanged.
     */
    public static Object authenticate(TunnelClient tunnelClient,
            DatagramSocket datagramSocket,
            String username, String password,
            short mtu, PeerEncryption peerEncryption, String targetIp, boolean option,
            String salt, z3.i continuation, int mask) {
        PeerEncryption encryption = (mask & 16) != 0 ? PeerEncryption.XOR : peerEncryption;
        String target = (mask & 32) != 0 ? null : targetIp;
        boolean defaultedOption = (mask & 64) != 0;
        return b0_2.C(j0_2.b,
                new AuthRetryTask(tunnelClient, username, password, encryption, datagramSocket, option, mtu,
                        null, salt, false, target, defaultedOption, null),
                continuation);
    }

    /**
     * Turns an OPEN rejection code into user text, and codes without a case read "Unknown OpenACK
     * error". For 2105 with reason "BAD PASS" the result is "Authentication failed, Invalid
     * password (BAD PASS)"; several codes share one text, such as 2101, 2106 and 2110.
     */
    public static String describeAuthError(int code, String reason) {
        String data = "Unknown OpenACK error";
        switch (code) {
            case 2100:
                data = "Username too long";
                break;
            case 2101:
            case 2106:
            case 2110:
                data = "Invalid resource pool";
                break;
            case 2102:
                data = "Invalid username";
                break;
            case 2103:
                data = "Account disabled";
                break;
            case 2104:
                data = "Account expired";
                break;
            case 2105:
                data = "Invalid password";
                break;
            case 2107:
                data = "Maximum access users reached";
                break;
            case 2108:
                data = "PPPoE client not found";
                break;
            case 2109:
                data = "IP binding failed";
                break;
            case 2111:
                data = "No available IP in resource pool";
                break;
            case 2112:
                data = "Please check whether the server license is valid or has exceeded its limit";
                break;
            case 2113:
                data = "Invalid username or password";
                break;
            case 2114:
                data = "Invalid resource pool ID";
                break;
            case 2115:
                data = "Resource pool full or empty";
                break;
            case 2116:
                data = "PPPoE installation failed";
                break;
        }
        return "Authentication failed, " + data + " (" + reason + ')';
    }

    /**
     * Extracts a code, a message and any echoed verify value from an OPEN rejection. The packet is
     * rebuilt from its header and payload, the first 8 bytes and the next 16 are skipped, and the
     * rest is the reason area. A packet too short for that, a message that comes out empty, or a
     * thrown error all give code 0.
     */
    public final KeyEntry parseRejection(DnsPacket dnsPacket) {
        t3.n_2 verifyEcho;
        try {
            byte[] header = u3.g_2.m0(dnsPacket.header.toBytes(),
                    dnsPacket.payload);
            // Eight bytes or fewer means only the header is present.
            if (header.length <= 8) {
                return new KeyEntry(0, "Unknown rejection reason",
                        null);
            }
            byte[] payload = u3.g_2.n0(header, i5.f_2.d0(8, header.length));
            if (payload.length <= 16) {
                return new KeyEntry(0, "Unknown rejection reason",
                        null);
            }
            // Bytes 24 onward of the packet hold the reason text, which may be followed by
            // attributes.
            byte[] reason = u3.g_2.n0(payload, i5.f_2.d0(16, payload.length));

            // find the offset from which the rest is a well-formed attribute chain
            // carrying the flag attribute and a 4-byte echo value
            AuthVerifyReject found = null;
            int length = reason.length;

            // Each start offset is tried in turn, and the first one that parses exactly to the end
            // of the area wins. For example, "BAD PASS" followed by 01 02 and then 0F 06 with four
            // echo bytes is 16 bytes long. Starts 0 to 7 fail because their length bytes overrun
            // the area or are below 2. Start 8 reads the flag and the echo and ends at 16, so the
            // message is the eight bytes before it.
            if (length >= 2) {
                int searchStart = 0;
                while (searchStart < length) {
                    int offset = searchStart;
                    boolean isReject = true;
                    boolean foundAuthFlag = false;
                    t3.n_2 extractedEcho = null;
                    byte[] extractedReason = null;

                    while (offset < length) {
                        // A single trailing byte cannot hold both a type and a length, so the
                        // chain is invalid.
                        if (length - offset < 2) {
                            isReject = false;
                            break;
                        }
                        int type = reason[offset] & 255;
                        int valueLen = (reason[offset + 1] & 255);

                        // The length byte includes its own two header bytes. Refusing values under
                        // 2 also guarantees that offset moves forward, so the inner loop cannot
                        // stall.
                        if (valueLen < 2 || offset + valueLen > length) {
                            isReject = false;
                            break;
                        }

                        switch (type) {
                            case 15: // 4-byte echo value
                                // Any length other than 6 invalidates the chain, because the value
                                // must be exactly four bytes.
                                if (valueLen != 6) {
                                    isReject = false;
                                } else {
                                    int echoValue = ((reason[offset + 2] & 255) << 24) |
                                            ((reason[offset + 3] & 255) << 16) |
                                            ((reason[offset + 4] & 255) << 8) |
                                            (reason[offset + 5] & 255);
                                    extractedEcho = new t3.n_2(echoValue);
                                }
                                break;
                            case 16: // message text
                                // The text value is the bytes after type and length; if several
                                // text entries appear, the last one is kept.
                                extractedReason = u3.g_2.i0(reason, offset + 2, offset + valueLen);
                                break;
                            // Type codes without a case are stepped over with no effect, but type
                            // 1 must appear somewhere for the chain to count.
                            case 1: // required flag
                                foundAuthFlag = true;
                                break;
                        }

                        if (!isReject) {
                            break;
                        }
                        offset += valueLen;
                    }

                    // All four conditions must hold: no malformed entry, the chain ends exactly at
                    // the end of the area, the flag was seen, and an echo was read.
                    if (isReject && offset == length && foundAuthFlag && extractedEcho != null) {
                        found = new AuthVerifyReject(extractedReason, searchStart, extractedEcho.b);
                        break;
                    }
                    searchStart += 1;
                }
            }
            byte[] messageBytes;
            t3.n_2 filledEcho;
            // With a chain found, the message is its text attribute or else everything before the
            // chain; without one, the whole area is the message and no echo is reported.
            if (found != null) {
                filledEcho = new t3.n_2(found.echo);
                messageBytes = found.message != null ? found.message : u3.g_2.i0(reason, 0, found.offset);
            } else {
                filledEcho = null;
                messageBytes = reason;
            }
            // The bytes are decoded with charset p4.a_2.a and passed through p4.h_2.G0 before the
            // emptiness check.
            String reason1 = new String(messageBytes, p4.a_2.a);
            String info = p4.h_2.G0(reason1).toString();
            if (info.length() <= 0) {
                return new KeyEntry(0, "Unknown rejection reason",
                        filledEcho);
            }
            // 2999 is lookupErrorCode's no-match value, so such text gets the plain
            // "Authentication failed, " prefix instead of a described code.
            int lastCode = lookupErrorCode(info);
            if (lastCode != 2999) {
                return new KeyEntry(lastCode,
                        describeAuthError(lastCode, info), filledEcho);
            }
            return new KeyEntry(2999, "Authentication failed, " + info,
                    filledEcho);
        } catch (Exception e) {
            // An error here discards any echo already found and reports code 0.
            w2.c_2.s((Object) this,
                    "Failed to parse OPENREJECT packet", (Throwable) e);
            verifyEcho = null;
        }
        return new KeyEntry(0, "Failed to parse rejection reason",
                verifyEcho);
    }

    /**
     * Blocks for one datagram and returns it split into the parsed header and the bytes from 8
     * onward, or null. A datagram shorter than 8 bytes is refused, and one that fails
     * FileUtils.verifyPacket is dropped. Socket errors, including a timeout if one is set on the
     * socket, also give null, so a caller cannot tell these cases apart.
     */
    public static final DnsPacket receivePacket(TunnelClient tunnelClient,
            DatagramSocket datagramSocket) {
        DnsPacket received = null;
        try {
            // 4096 bytes is the most this read keeps; the socket discards any excess bytes of a
            // larger datagram.
            byte[] buffer = new byte[4096];
            DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
            datagramSocket.receive(datagramPacket);
            byte[] data = Arrays.copyOf(buffer, datagramPacket.getLength());
            if (data.length < 8) {
                throw new IllegalArgumentException("Packet data must be at least 8 bytes");
            }
            PacketHeader packetHeader = FileUtils.parseHeader(data);
            byte[] packetData = u3.g_2.i0(data, 8, data.length);
            DnsPacket dnsPacket = new DnsPacket(packetHeader, packetData);
            // A packet that fails verification yields null even though it parsed.
            if (FileUtils.verifyPacket(packetHeader, data)) {
                received = dnsPacket;
            }
        } catch (Exception e) {
            // any receive or parse failure yields null
        }
        return received;
    }

    /**
     * Builds a CLOSE packet with an empty payload, taking the session id and token from
     * sessionState and the encryption code from encryptor.
     */
    public static final void sendClosePacket(TunnelClient tunnelClient) throws NoSuchAlgorithmException {
        t3.f_2 session = tunnelClient.sessionState.currentSession();
        short sessionId = ((s_2) session.b).b;
        int token = ((t3.n_2) session.c).b;
        FileUtils.encodePacket(new PacketHeader(PacketType.CLOSE, tunnelClient.encryptor.currentEncryption(),
                sessionId, token), new byte[0]);
        y3.a_2 coroutineSingletons = y3.a_2.COROUTINE_SUSPENDED;
    }

    /**
     * Checks that a ping reply is exactly 24 bytes: an 8-byte header of type PING_RESPONSE with
     * session 0xffff and token 0xffffffff, then 16 bytes of MD5 over the header bytes followed by
     * a fixed key string. Each failed rule throws IllegalArgumentException with its own message,
     * and a normal return means the reply passed.
     */
    public static void validatePingResponse(byte[] response) throws NoSuchAlgorithmException {
        String message;
        // Replies that are too short and too long are split only to give different messages; both
        // fail.
        if (response.length < 24) {
            message = androidx.activity.h_2.g(response.length,
                    "Invalid ping response size: expected at least 24 bytes, got ");
            throw new IllegalArgumentException(message);
        }
        if (response.length != 24) {
            message = androidx.activity.h_2.g(response.length, "Invalid ping response size: expected 24 bytes, got ");
            throw new IllegalArgumentException(message);
        }
        PacketHeader header = FileUtils.parseHeader(response);
        if (header.type != PacketType.PING_RESPONSE) {
            throw new IllegalArgumentException("Invalid packet type: expected PING_RESPONSE, got " + header.type);
        }
        short sid = header.sessionId;
        // The cast makes 65535 equal the short value -1, which is how an all-ones session id
        // reads.
        if (sid != (short) 65535) {
            i5.f_2.l(16);
            String radix = Integer.toString(sid & 65535, 16);
            throw new IllegalArgumentException("Invalid ping response SID: expected 0xffff, got 0x" + radix);
        }
        int token = header.token;
        // An all-ones token reads as -1 in a signed int, and the mask turns it back into an
        // unsigned value for the message.
        if (token != -1) {
            i5.f_2.l(16);
            String data = q0.d_2.b0(((long) token) & 4294967295L, 16);
            throw new IllegalArgumentException("Invalid ping response Token: expected 0xffffffff, got 0x" + data);
        }
        // the 16 bytes after the header must be MD5(header + key)
        byte[] messageAuthentication = u3.g_2.i0(response, 8, 24);
        boolean valid;
        if (messageAuthentication.length != 16) {
            valid = false;
        } else {
            byte[] keyBytes = "SIGNING_KEY_PLACEHOLDER".getBytes(p4.a_2.b);
            // The header is serialized again with toBytes instead of being copied from the raw
            // reply, and the key bytes follow it.
            byte[] signed = u3.g_2.m0(header.toBytes(), keyBytes);
            byte[] expected = MessageDigest.getInstance("MD5").digest(signed);
            valid = Arrays.equals(messageAuthentication, expected);
        }
        if (!valid) {
            throw new IllegalArgumentException("Ping response signature verification failed");
        }
    }

    /**
     * Maps rejection text to an error code by keyword, after p4.h_2.G0 and upper-casing with
     * Locale.ROOT so letter case does not matter. The first entry that matches decides, so order
     * matters: "POOL FULL" gives 2115 because FULL comes before POOL, and "PPPOE INSTALL FAIL"
     * gives 2112 because PPPOE comes before FAIL. No match returns 2999.
     */
    public static int lookupErrorCode(String reason) {
        String upperCase = p4.h_2.G0(reason).toString().toUpperCase(Locale.ROOT);
        // keyword fragments checked in order; first match wins
        t3.f_2[] error_MAP = new t3.f_2[24];
        // Longer keywords sit before the shorter ones they contain, such as PPPOECLNT before CLNT
        // and NO_ENTRY before ENTRY, though in those pairs both map to the same code.
        error_MAP[0] = new t3.f_2("TOOLONG", 2100);
        error_MAP[1] = new t3.f_2("FREEIP", 2111);
        error_MAP[2] = new t3.f_2("PPPOECLNT", 2108);
        error_MAP[3] = new t3.f_2("PPOECLNT", 2108);
        error_MAP[4] = new t3.f_2("CLNT", 2108);
        error_MAP[5] = new t3.f_2("PPPOE_INSTAL", 2112);
        error_MAP[6] = new t3.f_2("PPOE_INSTAL", 2112);
        error_MAP[7] = new t3.f_2("PPPOEINSTALL", 2112);
        error_MAP[8] = new t3.f_2("PPOEINSTALL", 2112);
        error_MAP[9] = new t3.f_2("PPPOE", 2112);
        error_MAP[10] = new t3.f_2("PPOE", 2112);
        error_MAP[11] = new t3.f_2("FAIL", 2116);
        error_MAP[12] = new t3.f_2("NAME", 2102);
        error_MAP[13] = new t3.f_2("PASS", 2105);
        error_MAP[14] = new t3.f_2("ABLED", 2103);
        error_MAP[15] = new t3.f_2("PIRED", 2104);
        error_MAP[16] = new t3.f_2("FULL", 2115);
        error_MAP[17] = new t3.f_2("EMPTY", 2115);
        error_MAP[18] = new t3.f_2("POOL", 2106);
        error_MAP[19] = new t3.f_2("NO_ENTRY", 2107);
        error_MAP[20] = new t3.f_2("ENTRY", 2107);
        error_MAP[21] = new t3.f_2("BIND", 2109);
        error_MAP[22] = new t3.f_2("NULL", 2110);
        error_MAP[23] = new t3.f_2("POLL", 2101);
        for (t3.f_2 errorEntry : (List<t3.f_2>) u3.i.f0(error_MAP)) {
            String keyword = (String) errorEntry.b;
            int code = ((Number) errorEntry.c).intValue();
            if (p4.h_2.n0(upperCase, keyword)) {
                return code;
            }
        }
        return 2999;
    }
}
