/*
 * Handles one raw packet as a two-argument suspend lambda. The byte array passed to invoke becomes
 * data on a fresh copy, and invokeSuspend parses it and hands echo responses to the heartbeat
 * manager. Empty arrays are ignored, and arrays shorter than 8 bytes or that fail to parse are
 * dropped without logging. Any other packet type is parsed and then ignored.
 */
package app.tunnel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import packet.DnsPacket;
import packet.PacketHeader;
import packet.PacketType;
import app.trace.FileUtils;
import app.transport.HeartbeatManager;

public final class EchoPacketHandler extends SuspendLambda implements Function2 {
    public Object data;
    public final TunnelSession session;
    public final HeartbeatManager heartbeat;

    public EchoPacketHandler(final TunnelSession session, final HeartbeatManager heartbeat, final Continuation continuation) {
        super(2, continuation);
        this.session = session;
        this.heartbeat = heartbeat;
    }

    @Override
    public final Continuation create(final Object data, final Continuation continuation) {
        final EchoPacketHandler echoPacketHandler = new EchoPacketHandler(this.session, this.heartbeat, continuation);
        echoPacketHandler.data = data;
        return echoPacketHandler;
    }

    @Override
    public final Object invoke(final Object o, final Object o2) {
        // invoke runs the body at once and returns Unit whatever invokeSuspend returns, so the
        // caller never sees a suspension marker from here.
        final EchoPacketHandler echoPacketHandler = (EchoPacketHandler) this.create((byte[]) o, (Continuation) o2);
        echoPacketHandler.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        final CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(o);
        final byte[] array = (byte[]) this.data;
        if (array.length != 0) {
            PacketHeader header;
            DnsPacket dnsPacket;
            try {
                // The first 8 bytes feed parseHeader and the rest becomes the payload, e.g. a
                // 20-byte array gives a 12-byte payload from indexes 8 to 19.
                if (array.length < 8) {
                    throw new IllegalArgumentException("Packet data must be at least 8 bytes");
                }
                header = FileUtils.parseHeader(array);
                dnsPacket = new DnsPacket(header, ArraysKt.copyOfRange(array, 8, array.length));
            }
            catch (Throwable t) {
                // malformed packets are dropped silently
                return Unit.INSTANCE;
            }
            if (header.type == PacketType.ECHO_RESPONSE) {
                this.heartbeat.handleEchoResponse(dnsPacket);
            }
        }
        return Unit.INSTANCE;
    }
}
