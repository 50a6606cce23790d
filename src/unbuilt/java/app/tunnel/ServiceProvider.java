/*
 * Produces values on demand for a TunnelSession, with the kind chosen at construction deciding
 * which one. Kind 0 reads a counter, kind 1 builds a command dispatcher, kind 2 builds per-group
 * state snapshots, and any other kind creates a network monitor that points back to the session.
 * Each call reads the session's fields at that moment, so results reflect its current state.
 */
package app.tunnel;

import collections.CollectionUtils;
import commands.CommandDispatcher;
import app.tunnel2.ConnectionFactory;
import app.tunnel2.StateRegistry;
import app.network2.NetworkMonitor;
import functions.ClockFunction;
import lang.Hop;
import lang.UnsignedLong;
import mapping.SrStateMapper;
import parsing.HeaderParser;
import net.evmevik.SREntry;
import net.evmevik.SRGroup;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class ServiceProvider implements ClockFunction {
    public final int kind;
    public final TunnelSession service;

    public ServiceProvider(TunnelSession service, int i) {
        this.kind = i;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        TunnelSession tunnelSession = this.service;
        switch (this.kind) {
            case 0:
                // Wraps the counter's current reading as an unsigned value; the cast requires
                // counter to hold an AtomicLong.
                return new UnsignedLong(((AtomicLong) tunnelSession.callbackRouter.counter).get());
            case 1:
                TunnelSession tunnelSession2 = tunnelSession;
                // Builds a new dispatcher on every call, sharing the session's command channel, IO
                // scope and server-session scope.
                return new CommandDispatcher(tunnelSession2.commandChannel, tunnelSession2.ioScope, tunnelSession2.getServerSession().scope);
            case 2:
                Map serviceLabels = ((ConnectionFactory) tunnelSession.cacheStore.value).labelsByGroup;
                ArrayList allGroups = StateRegistry.snapshot();
                // Initial capacity comes from the snapshot's size, and the list gets one entry per
                // group.
                ArrayList result = new ArrayList(CollectionUtils.collectionSizeOrDefault(allGroups, 10));
                for (SRGroup group : (ArrayList<SRGroup>) allGroups) {
                    SREntry mainSr = TunnelSession.findMainEntry(group);
                    // The label is 0 when the group has no main entry, has no label map, or its
                    // map has no entry for the main entry's local id wrapped as a Hop.
                    Integer localSrLabel = mainSr != null ? serviceLabels.get(group.id) == null ? null : (Integer) ((Map) serviceLabels.get(group.id)).get(new Hop(mainSr.localSrId)) : null;
                    if (localSrLabel == null) {
                        localSrLabel = 0;
                    }
                    Map labels = (Map) serviceLabels.get(Integer.valueOf(group.id));
                    // labels is null when the group has no map, and it is still passed to
                    // HeaderParser.parse.
                    result.add(SrStateMapper.toSnapshot(SrStateMapper.captureState(group, localSrLabel, HeaderParser.parse(group, labels))));
                }
                return result;
            default:
                TunnelSession tunnelSession3 = tunnelSession;
                NetworkMonitor networkMonitor = new NetworkMonitor(tunnelSession3.appContext);
                // Links the monitor to this session before returning it.
                networkMonitor.vpnSession = tunnelSession3;
                return networkMonitor;
        }
    }
}
