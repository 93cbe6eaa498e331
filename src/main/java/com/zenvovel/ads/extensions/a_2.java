/*
 * Adapts sixteen static calls and one fallback to the Function1 interface, so that one class can
 * serve many single-argument callbacks. The constructor fixes kind once, and every invoke casts
 * its argument to the type that branch expects and returns that call's result.
 */
package com.zenvovel.ads.extensions;

import android.location.Location;

import com.android.installreferrer.api.InstallReferrerClient;
import com.zenvovel.ads.internal.extensions.k;
import com.zenvovel.ads.network.http.b;
import com.zenvovel.ads.network.http.c_2;

import velravan.alexey.princess.GameRenderer;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.debug.internal.DebugProbesImpl;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import ru.elvetec.gamelib.Node;

// Shared Function1 whose body is chosen by the index passed to the constructor.
public final class a_2 implements Function1 {

    /**
     * Fixed at construction and selects the branch in invoke; pairing a kind with an argument of
     * the wrong type fails with ClassCastException at the cast.
     */
    public final int kind;

    @Override
    public final Object invoke(Object obj) {
        // Kinds 1 to 4 pass a Location to k, 5 and 13 take an OkHttpClient.Builder, 6 and 7 a
        // ResponseBody, and 9 to 12 pass a Node to GameRenderer.
        switch (this.kind) {
            case 0:
                return ByteArrayKt.a((Byte) obj);
            case 1:
                return k.g((Location) obj);
            case 2:
                return k.h((Location) obj);
            case 3:
                return k.j((Location) obj);
            case 4:
                return k.i((Location) obj);
            case 5:
                return b.b((OkHttpClient.Builder) obj);
            case 6:
                return c_2.d((ResponseBody) obj);
            case 7:
                return c_2.c((ResponseBody) obj);
            case 8:
                return com.zenvovel.ads.referrer.a_2.b((InstallReferrerClient) obj);
            case 9:
                return GameRenderer.nodeFlickerIntensity((Node) obj);
            case 10:
                return GameRenderer.moveAndGrowNodeAlt((Node) obj);
            case 11:
                return GameRenderer.nodeGlowIntensity((Node) obj);
            case 12:
                return GameRenderer.moveAndGrowNode((Node) obj);
            case 13:
                return com.zenvovel.ads.api.a_2.f((OkHttpClient.Builder) obj);
            case 14:
                return ((CoroutineDispatcher.Key) null).a((CoroutineContext.Element) obj);
            case 15:
                return ((ExecutorCoroutineDispatcher.Key) null).a((CoroutineContext.Element) obj);
            default:
                // Every kind outside 0 to 15, including negative values, lands here and expects a
                // DebugProbesImpl.CoroutineOwner.
                return DebugProbesImpl.b((DebugProbesImpl.CoroutineOwner) obj);
        }
    }

    public a_2(int i) {
        this.kind = i;
    }
}
