package ru.elvetec.gamelib;

import android.window.OnBackInvokedCallback;

/**
 * Android 13+ back callback that passes every back invocation to the held activity's
 * onBackPressed (ads first, then the current fragment).
 */
public final class MainActivityBackCallback implements OnBackInvokedCallback {
    public final MainActivity activity;
    public MainActivityBackCallback(MainActivity activity) { this.activity = activity; }

    @Override
    public final void onBackInvoked() {
        activity.onBackPressed();
    }
}
