/*
 * A single Function1 whose behaviour is selected by kind, with captured holding the object that
 * behaviour needs. invoke casts both the argument and captured to the types that kind expects, so
 * a mismatched pair fails with ClassCastException.
 */
package app.keepalive2;

import com.pelvafen.client.MainApplication;

import java.util.LinkedHashMap;

import di.AppModule;
import di.NetworkModule;
import di.RepositoryModule;
import di.ViewModelModule;
import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.KoinApplication;

public final class FunctionAdapter implements Function1 {
    public final int kind;
    public final Object captured;

    public FunctionAdapter(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object obj) {
        Object captured = this.captured;
        switch (this.kind) {
            case 0:
                String key = (String) obj;
                Intrinsics.checkNotNullParameter(key, "key");
                // Formats one map entry as key=value. For example, "a" mapped to 1 yields "a=1",
                // and a key missing from the map renders as "a=null".
                return key + "=" + ((LinkedHashMap) captured).get(key);
            case 1:
                KoinApplication startKoin = (KoinApplication) obj;
                Intrinsics.checkNotNullParameter(startKoin, "$this$startKoin");
                // Runs as the Koin start block. It binds the Android context to the captured
                // application first, then registers the four dependency modules.
                KoinExtKt.androidContext(startKoin, (MainApplication) captured);
                startKoin.modules(AppModule.module, NetworkModule.module, RepositoryModule.module, ViewModelModule.module);
                return Unit.INSTANCE;
            default:
                // The identity check replaces a self-reference with a marker, so rendering a
                // collection that contains itself does not recurse forever.
                return obj == (AbstractCollection) captured ? "(this Collection)" : String.valueOf(obj);
        }
    }
}
