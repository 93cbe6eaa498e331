/*
 * Zero-argument Kotlin function whose every invocation returns the result of
 * MyFragment.Button3DImage_Counter.emptyUpdate().
 */
package ru.elvetec.gamelib;

import kotlin.jvm.functions.Function0;

public final class Button3DImageCounterSupplier implements Function0 {
    public Button3DImageCounterSupplier() {}

    @Override
    public final Object invoke() {
        return MyFragment.Button3DImage_Counter.emptyUpdate();
    }
}
