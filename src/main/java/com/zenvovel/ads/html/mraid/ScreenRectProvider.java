/*
 * Defers one of four d_2 lookups on the stored metrics until invoke is called, and repeats the
 * lookup on each call.
 */
package com.zenvovel.ads.html.mraid;

import kotlin.jvm.functions.Function0;

public final class ScreenRectProvider implements Function0 {
    public final int kind;
    public final d_2 metrics;

    @Override
    public final Object invoke() {
        // Kinds 0, 1 and 2 pick f, h and e; any other kind, such as 3 or -1, falls through to g.
        switch (kind) {
            case 0:
                return d_2.f(metrics);
            case 1:
                return d_2.h(metrics);
            case 2:
                return d_2.e(metrics);
            default:
                return d_2.g(metrics);
        }

    }

    public ScreenRectProvider(d_2 screenMetrics, int i) {
        this.kind = i;
        this.metrics = screenMetrics;

    }
}
