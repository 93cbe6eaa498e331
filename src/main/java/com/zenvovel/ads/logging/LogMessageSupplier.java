/*
 * Wraps a message and a choice of BaseLogger call in a Function0, so the result is produced only
 * when invoke runs.
 */
package com.zenvovel.ads.logging;

import kotlin.jvm.functions.Function0;

public final class LogMessageSupplier implements Function0 {
    public final int kind;
    public final String message;

    @Override
    public final Object invoke() {
        // Kinds 0 to 4 select f, a, c, g and b; every other kind goes to h.
        switch (kind) {
            case 0:
                return BaseLogger.f(message);
            case 1:
                return BaseLogger.a(message);
            case 2:
                return BaseLogger.c(message);
            case 3:
                return BaseLogger.g(message);
            case 4:
                return BaseLogger.b(message);
            default:
                return BaseLogger.h(message);
        }
    }

    public LogMessageSupplier(String string, int i) {
        this.kind = i;
        this.message = string;
    }
}
