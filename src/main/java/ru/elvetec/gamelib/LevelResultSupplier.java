/*
 * Zero-argument Kotlin function that runs one of four LevelResult actions on the captured
 * Interface3D, picked by kind.
 */
package ru.elvetec.gamelib;

import kotlin.jvm.functions.Function0;

public final class LevelResultSupplier implements Function0 {
    public final int kind;
    public final Interface3D source;
    public LevelResultSupplier(Interface3D source, int kind) { this.kind = kind; this.source = source; }

    @Override
    public final Object invoke() {
        // Values 0 to 2 map to restore, menu and ads screen; any other value, including negatives,
        // shows the rewarded ad.
        switch (kind) {
            case 0: {
                return LevelResult.restoreLevel(source);
            }
            case 1: {
                return LevelResult.openMenu(source);
            }
            case 2: {
                return LevelResult.openAdsScreen(source);
            }
            default: {// 3
                return LevelResult.showRewardedAd(source);
            }
        }
    }
}
