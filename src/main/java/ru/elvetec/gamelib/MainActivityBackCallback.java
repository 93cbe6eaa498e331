package ru.elvetec.gamelib;

import android.window.OnBackInvokedCallback;

/**
 * Android 13+ back callback that passes every back invocation to MainActivity.handleBackPress for
 * the held activity.
 */
public final class MainActivityBackCallback implements OnBackInvokedCallback {
    public final MainActivity activity;
    public MainActivityBackCallback(MainActivity activity) { this.activity = activity; }

    @Override
    public final void onBackInvoked() {
        MainActivity.handleBackPress(activity);
    }
}
