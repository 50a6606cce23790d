/*
 * Coroutine body that delivers one named event and its data to the Flutter event sink held by the
 * VPN handler. The constructor captures the handler, name and data; create copies them onto a new
 * continuation, and invoke runs that copy at once. Delivery is best effort: a missing sink or a
 * failing send is only logged.
 */
package app.login;

import io.flutter.plugin.common.EventChannel;
import routing.Logger2;

import java.util.Map;

public final class EventSender extends z3.i implements g4.p {
    public final Object data;
    public final String eventName;
    public final VpnMethodChannelHandler vpnHandler;

    public EventSender(VpnMethodChannelHandler handler, String eventName, Object data, x3.c_2 continuation) {
        super(2, continuation);
        this.vpnHandler = handler;
        this.eventName = eventName;
        this.data = data;
    }

    @Override
    public final x3.c_2 create(Object value, x3.c_2 continuation) {
        return new EventSender(vpnHandler, eventName, data, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Runs a fresh copy rather than this instance, resuming it with t3.u_2.a.
        return ((EventSender) create(scope, (x3.c_2) continuation)).invokeSuspend(t3.u_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        y3.a_2 coroutineSingletons = y3.a_2.COROUTINE_SUSPENDED;
        q0.d_2.X(result);
        EventChannel.EventSink eventSink = vpnHandler.eventSink;
        // The sink is read at send time, so an event raised while it is still null is dropped
        // after a warning that carries its type.
        if (eventSink == null) {
            String type = eventName;
            Logger2.warn("No event sink available, skipping event", u3.t_2.g0(new t3.f_2("type", type)));
        } else {
            // Flutter receives a map whose "event" key holds the name and whose "data" key holds
            // the payload.
            Map payload = u3.t_2.h0(
                new t3.f_2("event", eventName),
                new t3.f_2("data", data));
            try {
                eventSink.success(payload);
            } catch (Exception e) {
                Logger2.error("Failed to send event to Flutter", u3.t_2.g0(new t3.f_2("type", eventName)), e);
            }
        }
        return t3.u_2.a;
    }
}
