/*
 * One-argument Kotlin function that routes a selection flag to one of four button helpers, chosen
 * by kind. The stored button and argument are cast to the types that branch needs, and the
 * incoming object is cast to Boolean.
 */
package ru.elvetec.gamelib;

import kotlin.jvm.functions.Function1;

public final class ButtonInvokeFunction implements Function1 {
    public final int kind;
    public final MyFragment.Button3D button; public final Object argument;
    public ButtonInvokeFunction(MyFragment.Button3D button, Object argument, int kind) {
        this.kind = kind;
        this.button = button;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object o) {
        // Kinds 0, 1 and 2 each pick their own handler; any other value, not only 3, falls to the
        // SetSelectableButton handler.
        switch (kind) {
            case 0: {
                return AskFeedback.RateButton.applySelectionColor((AskFeedback.RateButton) button, (float[]) argument, (Boolean) o);
            }
            case 1: {
                return ExitApp.ResumeButton.setSelectedColor((ExitApp.ResumeButton) button, (float[]) argument, (Boolean) o);
            }
            case 2: {
                return Paint.EachSelectableButton.applySelection((Paint.EachSelectableButton) button, (Paint) argument, (Boolean) o);
            }
            default: {// 3
                return Paint.SetSelectableButton.onSelectionChanged((Paint.SetSelectableButton) button, (Paint) argument, (Boolean) o);
            }
        }
    }
}
