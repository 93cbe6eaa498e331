/*
 * Supplies a value from the stored b on demand: kind 0 returns b.e(network), any other kind
 * returns b.c(network), and both are evaluated afresh on each invoke.
 */
package com.zenvovel.ads.network.impl;

import kotlin.jvm.functions.Function0;

public final class NetworkValueSupplier implements Function0 {
    public final int kind;
    public final b network;

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return b.e(network);
            default:
                return b.c(network);
        }

    }

    public NetworkValueSupplier(b source, int n) {
        this.kind = n;
        this.network = source;
    }
}
