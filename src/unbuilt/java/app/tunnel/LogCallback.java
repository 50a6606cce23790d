/*
 * Sends log calls that carry a message and a field map to one of two Logger2 entry points, chosen
 * once by kind, and passes the owning session along with each call.
 */
package app.tunnel;

import functions.Function2;
import lang.Unit;
import runtime.Intrinsics;
import support.Logger2;

import java.util.Map;

public final class LogCallback implements Function2 {
    public final int kind;
    public final TunnelSession service;

    public LogCallback(TunnelSession service, int i) {
        this.kind = i;
        this.service = service;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        TunnelSession tunnelSession = this.service;
        // Kind 0 goes to logEvent with a null last argument, and every other kind goes to
        // logMessage.
        switch (this.kind) {
            case 0:
                String message = (String) p1;
                Map fields = (Map) p2;
                // A null message or field map is rejected before anything is logged.
                Intrinsics.checkNotNullParameter(message, "msg");
                Intrinsics.checkNotNullParameter(fields, "fields");
                Logger2.logEvent(tunnelSession, message, fields, null);
                break;
            default:
                String message2 = (String) p1;
                Map fields2 = (Map) p2;
                Intrinsics.checkNotNullParameter(message2, "msg");
                Intrinsics.checkNotNullParameter(fields2, "fields");
                Logger2.logMessage(tunnelSession, message2, fields2);
                break;
        }
        // Always returns Unit, so the logger's outcome is never reported back to the caller.
        return Unit.INSTANCE;
    }
}
