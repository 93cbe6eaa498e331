/*
 * Produces one of four parameterless results lazily: kind picks which static c_2 factory, or
 * DebugProbesImpl.a, runs each time invoke is called.
 */
package factory;

import com.zenvovel.ads.api.c_2;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.debug.internal.DebugProbesImpl;

// Shared Function0 whose body is chosen by the kind passed to the constructor.
public final class LazyFactory implements Function0 {

    public final int kind;

    @Override
    public final Object invoke() {

        // Kinds 0, 1 and 2 have their own branch; 3 and any other value use the uri handlers c_2.
        switch (this.kind) {
            case 0:
                return c_2.c();
            case 1:
                return com.zenvovel.ads.consent.api.c_2.c();
            case 2:
                return DebugProbesImpl.a();
            default:
                return com.zenvovel.ads.uri.handlers.c_2.c();
        }
    }

    public LazyFactory(int i) {
        this.kind = i;
    }
}
