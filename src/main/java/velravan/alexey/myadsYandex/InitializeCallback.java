/*
 * Adapts WortisAds$initialize$2.logConsentRequest to Function1, casting the argument to Boolean
 * and returning that call's result.
 */
package velravan.alexey.myadsYandex;

import kotlin.jvm.functions.Function1;

public final class InitializeCallback implements Function1 {

    @Override
    public final Object invoke(Object obj) {
        return WortisAds$initialize$2.logConsentRequest((Boolean) obj);
    }
}
