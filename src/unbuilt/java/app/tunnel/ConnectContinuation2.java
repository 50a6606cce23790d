/*
 * Carries a resumed call back into TunnelSession.bootstrap: invokeSuspend stores the incoming
 * result, marks happy, then calls bootstrap with a null first argument and this object and returns
 * whatever bootstrap returns. Only session is set in this class; the other public fields keep
 * their defaults unless other code writes them.
 */
package app.tunnel;

import com.pelvafen.client.protocol.segrt.SegmentRuntime;
import app.network2.VpnManager;
import net.evmevik.SREntry;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import app.network.UdpSession;
import net.alletec.ProbeTracker;
import app.transport.TunnelClient;
import app.vpn.VpnConfig;

public final class ConnectContinuation2 extends ContinuationImpl {
    public Object savedData;
    public UdpSession udpSession;
    public TunnelClient tunnelClient;
    public SREntry entry;
    public ProbeTracker probeTracker;
    public SegmentRuntime segmentRuntime;
    public VpnManager vpnManager;
    public VpnConfig vpnConfig;
    public Object savedValue;
    public String savedName;
    public int savedIndex;
    public boolean savedRetry;
    public boolean savedFlag;
    public Object result;
    public int happy;
    public final TunnelSession session;

    public ConnectContinuation2(final TunnelSession session, final ContinuationImpl continuation) {
        super(continuation);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        // OR-ing in Integer.MIN_VALUE sets only the sign bit and keeps the lower bits of happy,
        // e.g. 2 becomes 0x80000002.
        this.happy |= Integer.MIN_VALUE;
        return this.session.bootstrap(null, this);
    }
}
