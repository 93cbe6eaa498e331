/*
 * Forwards every shared-preference change, with the preferences and the changed key, unchanged to
 * b.b.
 */
package com.zenvovel.ads.consent.iab;

import android.content.SharedPreferences;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        b.b(sharedPreferences, key);
    }
}
