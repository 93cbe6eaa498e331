package preferences;

import android.content.SharedPreferences;

import com.zenvovel.ads.consent.iab.b;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        // Every change, whatever the key, goes unfiltered to b.b with the same preferences.
        b.b(sharedPreferences, str);
    }
}
