package app.tunnel;

import java.util.Map;
import g4.Function2;
import r4.a0_2;
import routing.Logger2;
import t3.Unit;

// Lambda for two-arg logging functions
public final class LoggingLambda implements Function2 {
    public final int kind;
    public final a0_2 logger;

    public LoggingLambda(a0_2 scope, int kind) {
        this.kind = kind;
        this.logger = scope;
    }

    @Override
    public final Object invoke(Object messageArg, Object fieldsArg) {
        String message;
        int kind = this.kind;
        message = (String)messageArg;
        Map fields = (Map)fieldsArg;
        // Kind 0 logs with fields and a null throwable; every other kind logs with fields only.
        switch(kind) {
            case 0: {
                Logger2.logWithFieldsAndThrowable(logger, message, fields, null);
                break;
            }
            default: {
                Logger2.logWithFields(logger, message, fields);
            }
        }
        // Always returns Unit, so callers get no result from logging.
        return Unit.INSTANCE;
    }
}
