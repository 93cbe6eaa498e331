package com.zenvovel.ads.network.http;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.internal.ExceptionsConstructorKt;

import okhttp3.Request;

// Shared Function1 wrapping a block; the body is chosen by the index passed to the constructor.
public final class f_2 implements Function1 {

    public final Function1 block;

    public final int kind;

    @Override
    public final Object invoke(Object obj) {
        // Index 0 gives the wrapped block a Request.Builder. Every other index passes it a
        // Throwable.
        switch (this.kind) {
            case 0:
                return b.h(this.block, (Request.Builder) obj);
            default:
                return ExceptionsConstructorKt.b(this.block, (Throwable) obj);
        }
    }

    public f_2(int i, Function1 block) {
        this.kind = i;
        this.block = block;
    }
}
