/*
 * Adapts a two-argument call, a message string and a field map, into an info log on the held
 * coroutine scope, and returns Unit.
 */
package app.tunnel;

import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import static com.pelvafen.client.infrastructure.logging.LoggingExtensionsKt.logInfo;

// Lambda for two-arg logging functions
public final class LoggingLambda implements Function2 {
    public final int kind;
    public final CoroutineScope logger;

    public LoggingLambda(CoroutineScope scope, int kind) {
        this.kind = kind;
        this.logger = scope;
    }

    @Override
    public final Object invoke(Object messageArg, Object fieldsArg) {
        String message;
        int kind = this.kind;
        message = (String)messageArg;
        Map fields = (Map)fieldsArg;
        // Every kind value, matched or not, logs at info with a null fourth argument; a non-String
        // message or a non-Map fields argument fails the casts above with ClassCastException.
        switch(kind) {
            case 0: {
                logInfo(logger, message, fields, null);
                break;
            }
            default: {
                logInfo(logger, message, fields, null);
            }
        }
        return Unit.INSTANCE;
    }
}
