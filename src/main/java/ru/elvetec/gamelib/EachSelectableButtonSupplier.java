/*
 * Zero-argument Kotlin function bound to a Paint.EachSelectableButton and an index, which on
 * invocation either performs the available click or checks availability for that index.
 */
package ru.elvetec.gamelib;

import kotlin.jvm.functions.Function0;

public final class EachSelectableButtonSupplier implements Function0 {
    public final int kind;
    public final Paint.EachSelectableButton button;
    public final int index;
    public EachSelectableButtonSupplier(Paint.EachSelectableButton button, int index, int kind) {
        this.kind = kind;
        this.button = button;
        this.index = index;
    }

    @Override
    public final Object invoke() {
        // Kind 0 clicks, and every other value checks availability.
        switch (kind) {
            case 0: {
                return Paint.EachSelectableButton.performAvailableClick(button, index);
            }
            default: {
                return Paint.EachSelectableButton.checkAvailable(button, index);
            }
        }
    }
}
