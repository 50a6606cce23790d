/*
 * Returns one value per call, picked by the kind fixed at construction and worked out again on
 * every invoke. Kinds 2, 3 and 8 read a clock at call time, so repeated calls give different
 * results. Kind 9 returns a constant. The remaining kinds build objects or read other components.
 */
package app.keepalive2;

import app.server.SelectionMode;
import app.server.ServerStatus;
import app.tunnel2.StateRegistry;
import com.pelvafen.client.infrastructure.error.TimeoutErrorFactory;
import com.pelvafen.client.vpn.MobileVpnService;
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi;

public final class DefaultValueSupplier implements g4.a_2 {
    public final int kind;

    public DefaultValueSupplier(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return new t3.p(0L);
            case 1:
                return SharedPreferencesAsyncApi.Companion.h();
            case 2:
                // Turns the monotonic clock into microseconds by integer division: a nanoTime of
                // 5,000,000 gives 5000.
                return Long.valueOf(System.nanoTime() / 1000L);
            case 3:
                return Long.valueOf(System.currentTimeMillis());
            case 4:
                return StateRegistry.snapshot();
            case 5:
                return new TimeoutErrorFactory();
            case 6:
                // values() returns a new array holding all the constants, which is passed on
                // together with a fixed name string. Kind 7 does the same for ServerStatus.
                SelectionMode[] selectionModeArr = SelectionMode.values();
                h4.h_2.e(selectionModeArr, "values");
                return new e5.v_2("com.pelvafen.client.connection.models.ServerSelectionMode", selectionModeArr);
            case 7:
                ServerStatus[] serverStatusArr = ServerStatus.values();
                h4.h_2.e(serverStatusArr, "values");
                return new e5.v_2("com.pelvafen.client.connection.models.ServerStatus", serverStatusArr);
            case 8:
                return Long.valueOf(System.currentTimeMillis());
            case 9:
                return Integer.valueOf(33554432);
            // Any kind outside 0 to 9, negatives included, ends up here.
            default:
                MobileVpnService mobileVpnService = MobileVpnService.instance;
                return i5.f_2.w();
        }
    }
}
