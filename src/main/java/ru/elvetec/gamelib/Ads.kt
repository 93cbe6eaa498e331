/*
 * Base class for one ad provider, which registers itself with its AdsControl under the given id as
 * soon as it is constructed. Subclasses supply the suspend initialize and load steps. The show and
 * back-press hooks do nothing by default.
 */
package ru.elvetec.gamelib

import kotlinx.coroutines.Job

abstract class Ads(val adsControl: AdsControl, adsId: Int, val adName: String) {

    var initializationJob: Job? = null
    open var isReady: Boolean = false
    open var isRewardedReady: Boolean = false

    val interstitialValues = ArrayList<String>()

    companion object {

        val AdmobTestDevices: Array<String> = arrayOf(
            "6D58631403C14B1D0391C01A582753A8",
            "9C4B1AC7300DE456E775E69BE92F97BC",
            "3760D3A82E1B9786EF4A73C37A3524E4",
            "61AB5FEAD534A0F60A67E6DB8CFD2B17",
            "AB7D52D2F234DF3994CC8D3E5FFA3F61",
            "8B38960A7BD680472AA2C1D76A42FC0C",
            "1A7DE0E6F0DE18B2D3228A5F81ED1026",
            "C77BC122F9D08A23BE332BEEB1800ED6",
            "07DC24214079E6BC15FBF96E6BAD7D38",
            "08C20A541EAFC1F71FB4F97D111DE669",
            "1D8EC36FBFBD2B518626CDEE0BE7C107",
            "E0EAC1890DA391696D992D4987AFB23B",
            "FF4CE20CF64A316BCA62AE2BE9B39165",
        )

    }

    abstract suspend fun initialize(): Job

    abstract suspend fun load(): Boolean

    /**
     * Returns false unless a subclass overrides it.
     */
    open fun showInterstitial(): Boolean = false

    /**
     * The default body calls neither afterAds nor noAds.
     */
    open fun showRewarded(afterAds: () -> Unit, noAds: () -> Unit) {
    }

    open fun onBackPressed(): Boolean = false

    init {
        // Runs on construction, so a later instance with the same adsId takes this slot.
        adsControl.ads[adsId] = this

    }
}
