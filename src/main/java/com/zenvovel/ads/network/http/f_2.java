package com.zenvovel.ads.network.http;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.internal.ExceptionsConstructorKt;

import okhttp3.Request;

// Shared Function1 wrapping a block; the body is chosen by the index passed to the constructor.
public final class f_2 implements Function1 {

    public final Function1 b_2;

    public final int a;

    @Override
    public final Object invoke(Object obj) {
        // Index 0 gives the wrapped block a Request.Builder. Every other index passes it a
        // Throwable.
        switch (this.a) {
            case 0:
                return b.h(this.b_2, (Request.Builder) obj);
            default:
                return ExceptionsConstructorKt.b(this.b_2, (Throwable) obj);
        }
    }

    public f_2(int i, Function1 function1) {
        this.a = i;
        this.b_2 = function1;
    }
}
