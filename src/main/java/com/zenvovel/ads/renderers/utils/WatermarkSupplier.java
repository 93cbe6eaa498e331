/*
 * Defers one of three a_2 calls on the stored overlay until invoke is called.
 */
package com.zenvovel.ads.renderers.utils;

import kotlin.jvm.functions.Function0;

public final class WatermarkSupplier implements Function0 {
    public final int kind;
    public final a_2 overlay;

    public WatermarkSupplier(a_2 overlay, int n) {
        this.kind = n;
        this.overlay = overlay;
    }

    @Override
    public final Object invoke() {
        // Kind 0 calls e, kind 1 calls d, and every other kind calls f, each with the same
        // overlay.
        switch (kind) {
            case 0:
                return a_2.e(overlay);

            case 1:
                return a_2.d(overlay);
            default:
                return a_2.f(overlay);

        }

    }
}
