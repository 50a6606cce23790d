package app.transport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import app.trace.FileUtils;

import app.tunnel.TunnelSession;

import kotlin.jvm.internal.Intrinsics;

import protocol.ConnectionState;
import protocol.DnsPacket;
import protocol.PacketHeader;
import protocol.PacketType;
import protocol.StateHolder;

import r4.b0_2;
import r4.j0_2;
import r4.k1_2;
import r4.q1_2;
import r4.r1;

import routing.Logger2;

import t3.f_2;
import t3.n_2;
import t3.s_2;

import u3.t_2;

import w4.e_2;

public final class HeartbeatManager {
    public final DatagramSocket socket;
    public final String serverAddress;
    public final int serverPort;
    public final StateHolder stateMachine;
    public final app.transport.Encryptor encryptionService;
    public final TunnelSession listener;
    
    public final e_2 scope;

    public volatile boolean running = false;
    public volatile long lastResponseTime = 0L;
    public volatile long lastRequestTime = 0L;
    public InetAddress serverInetAddress = null;

    public final AtomicLong lastLatency = new AtomicLong(0L);
    public final AtomicLong minLatency = new AtomicLong(5000000L);
    public final AtomicLong maxLatency = new AtomicLong(0L);
    public final AtomicInteger missedCount = new AtomicInteger(0);
    public final AtomicLong responseCount = new AtomicLong(0L);

    public final AtomicLong latencyMs = new AtomicLong(-1L);

    public final AtomicLong latencyMicros = new AtomicLong(-1L);

    public final AtomicInteger retryCount = new AtomicInteger(0);

    public q1_2 heartbeatJob = null;

    public HeartbeatManager(
            DatagramSocket socket,
            String serverAddress,
            int serverPort,
            StateHolder stateMachine,
            app.transport.Encryptor encryptionService,
            TunnelSession listener
    ) {
        Intrinsics.checkNotNullParameter(serverAddress, "serverAddress");
        Intrinsics.checkNotNullParameter(stateMachine, "stateMachine");
        Intrinsics.checkNotNullParameter(encryptionService, "encryptionService");
        this.socket = socket;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.stateMachine = stateMachine;
        this.encryptionService = encryptionService;
        this.listener = listener;
        y4.c_2 dispatcher = j0_2.b;
        r1 job = b0_2.b();
        this.scope = b0_2.a(Logger2.combineContext(dispatcher, job));
    }

    public static final void sendEchoRequest(HeartbeatManager manager, long timestamp) throws IOException, NoSuchAlgorithmException {
        f_2 session = manager.stateMachine.currentSession();
        short sessionId = ((s_2) session.b).b;
        int token = ((n_2) session.c).b;
        PacketHeader header = new PacketHeader(PacketType.ECHO_REQUEST, manager.encryptionService.getAlgorithm(), sessionId, token);
        // Payload: send timestamp followed by the last, minimum and maximum latency.
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(timestamp);
        buffer.putInt((int) manager.lastLatency.get());
        buffer.putInt((int) manager.minLatency.get());
        buffer.putInt((int) manager.maxLatency.get());
        byte[] data = FileUtils.encodePacket(header, buffer.array());
        try {
            InetAddress cached = manager.serverInetAddress;
            InetAddress address = cached == null ? InetAddress.getByName(manager.serverAddress) : cached;
            DatagramPacket packet = new DatagramPacket(data, data.length, address, manager.serverPort);
            manager.socket.send(packet);
            manager.lastRequestTime = timestamp;
        } catch (Exception e) {
            Logger2.logError(manager, "Failed to send ECHO_REQUEST", t_2.h0(new f_2[]{
                    new f_2("error", e.getMessage() != null ? e.getMessage() : "unknown"),
                    new f_2("error_type", e.getClass().getSimpleName()),
                    new f_2("server_address", manager.serverAddress),
                    new f_2("server_port", manager.serverPort)
            }), e);
            throw e;
        }
    }

    public final void start() {
        try {
            if (running) {
                Logger2.logWarning(this, "HeartbeatManager already running - ignoring start request", null);
                return;
            }
            Logger2.logInfo(this, "Starting HeartbeatManager", t_2.h0(new f_2[]{
                    new f_2("server", serverAddress + ":" + serverPort),
                    new f_2("encryption_method", encryptionService.getAlgorithm().name())
            }));

            serverInetAddress = InetAddress.getByName(serverAddress);
            running = true;
            resetMissedCount();
            lastResponseTime = System.currentTimeMillis();

            heartbeatJob = b0_2.t(
                    scope,
                    null,
                    new HeartbeatLoopCoroutine(this, null),
                    3
            );
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void stop() {
        if (!running) {
            Logger2.logDebug(this, "HeartbeatManager already stopped");
            return;
        }
        Logger2.log(this, "Stopping HeartbeatManager");
        running = false;

        k1_2 job = heartbeatJob;
        if (job != null) {
            job.a(null);
        }
        heartbeatJob = null;

        resetMissedCount();
        responseCount.set(0L);
        lastLatency.set(0L);
        minLatency.set(5000000L);
        maxLatency.set(0L);
        lastResponseTime = 0L;
        serverInetAddress = null;
        latencyMs.set(-1L);
        latencyMicros.set(-1L);
        retryCount.set(0);
    }

    public final boolean isAlive() {
        long sinceLastResp = System.currentTimeMillis() - lastResponseTime;
        if (sinceLastResp > 20000L) {
            return false;
        }
        return missedCount.get() < 10;
    }

    public final void fail(String reason) {
        stateMachine.setState(ConnectionState.CLOSED, reason);
        stop();

        TunnelSession listener = this.listener;
        if (listener != null) {
            b0_2.t(
                    scope,
                    null,
                    new SendMessageCoroutine(reason, listener, null),
                    3
            );
        }
    }

    public final void handleEchoResponse(DnsPacket response) {
        try {
            f_2 stateDimension = stateMachine.currentSession();
            short expectedSessionId = ((s_2) stateDimension.b).b;

            int expectedToken = ((n_2) stateDimension.c).b;

            short receivedSessionId = response.header.sessionId;

            int receivedToken = response.header.token;

            long receivedSessionIdUnsigned = receivedSessionId & 65535;
            long expectedSessionIdUnsigned = expectedSessionId & 65535;

            long receivedTokenUnsigned = 4294967295L & receivedToken;
            long expectedTokenUnsigned = 4294967295L & expectedToken;

            boolean sessionMatches = receivedSessionIdUnsigned == expectedSessionIdUnsigned;
            boolean tokenMatches = receivedTokenUnsigned == expectedTokenUnsigned;

            if (!sessionMatches || !tokenMatches) {
                return;
            }

            byte[] payload = response.payload;
            long serverTimestamp = 0L;

            synchronized (stateMachine.lock) {
                serverTimestamp = System.currentTimeMillis();
            }

            // Round-trip time in microseconds: prefers the echoed timestamp, then the last request time.
            long currentTime = System.nanoTime() / 1000;
            long roundTripTime = 0L;

            if (payload.length >= 24) {
                ByteBuffer buffer = ByteBuffer.wrap(payload, 16, 8);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                long echoedTimestamp = buffer.getLong();

                if (echoedTimestamp > 0 && currentTime >= echoedTimestamp) {
                    roundTripTime = currentTime - echoedTimestamp;
                } else if (lastRequestTime > 0 && currentTime >= lastRequestTime) {
                    roundTripTime = currentTime - lastRequestTime;
                } else {
                    roundTripTime = 50000L;
                }
            } else {
                if (lastRequestTime > 0 && currentTime >= lastRequestTime) {
                    roundTripTime = currentTime - lastRequestTime;
                } else {
                    roundTripTime = 50000L;
                }
            }

            missedCount.get();

            lastResponseTime = System.currentTimeMillis();
            lastLatency.set(roundTripTime);

            if (roundTripTime > maxLatency.get()) {
                maxLatency.set(roundTripTime);
            }
            if (roundTripTime < minLatency.get()) {
                minLatency.set(roundTripTime);
            }

            responseCount.incrementAndGet();
            retryCount.set(0);

            latencyMs.set(Math.max(1L, roundTripTime / 1000));
            latencyMicros.set(roundTripTime);

            resetMissedCount();

        } catch (Exception e) {
            Logger2.logError(this, "Failed to process heartbeat response", t_2.h0(new f_2[]{
                    new f_2("error", e.getMessage() != null ? e.getMessage() : "unknown"),
                    new f_2("packet_type", response.header.type.name()),
                    new f_2("session_id", new s_2(response.header.sessionId)),
                    new f_2("token", new n_2(response.header.token))
            }), e);
        }
    }

    public final void resetMissedCount() {
        int previous = missedCount.getAndSet(0);
        if (previous > 0) {
            Logger2.logInfo(this, "Heartbeat missed count reset", t_2.h0(new f_2[]{
                    new f_2("previous_missed_count", previous),
                    new f_2("new_missed_count", 0),
                    new f_2("max_missed_threshold", 10),
                    new f_2("reset_timestamp", System.currentTimeMillis())
            }));
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
