/*
 * Runnable carrying two untyped arguments that, by kind, either runs an AdsControl.MyAD image
 * reader or shows a toast through the activity.
 */
package ru.elvetec.gamelib;

public final class ParamRunnable implements Runnable {
    public final int kind;
    public final Object first, second;
    public ParamRunnable(Object first, Object second, int kind) { this.kind = kind; this.first = first; this.second = second; }

    @Override
    public final void run() {
        // Kind 0 expects (MyAD, AdsControl); any other value expects (MainActivity, String).
        switch (kind) {
            case 0: {
                AdsControl.MyAD.runPromouteImageReader((AdsControl.MyAD) first, (AdsControl) second);
                break;
            }
            default: {
                Paint.showActivityToast((MainActivity) first, (String) second);
                break;
            }
        }
    }
}
