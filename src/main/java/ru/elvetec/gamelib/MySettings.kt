/*
 * Loads advertising and server settings. Built-in defaults go in first, then a downloaded settings
 * file of "[key]value" lines is parsed into the ad-priority list, the server lists and the
 * promoted-app fields. After parsing finishes, the promoted app's image is requested and ad
 * loading starts. The shared state is the lists and fields on myApplication's adsControl and
 * netServices, which this class fills in place.
 */
package ru.elvetec.gamelib

import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class MySettings(val myApplication: MyApplication) {
    private val TAG = "MySETTINGS"
    private val ad_settingsFile = "ad_settings.txt"
    val httpPort = 36488
    val httpsPort = 443
    val socketPort = 36487

    private fun addDefaultServers() {
        myApplication.netServices.myJavaServers.add("https://gameserver.example/")
        myApplication.netServices.myFileServers.add("https://gameserver.example/")
    }

    /**
     * Returns false when the file is empty or reading fails, and true otherwise. The defaults in
     * adPriority are cleared only once some lines exist, so an empty file keeps them. Lines are
     * handled last to first.
     */
    internal fun readSettingsFile(): Boolean {
        myApplication.myAnalitics.d(TAG, "readSettingsFile start")
        try {
            val list = myApplication.netServices.fileHelper.readFile(ad_settingsFile, myApplication)
            if (list.isEmpty()) return false
            myApplication.adsControl.adPriority.clear()

            for (s in list.asReversed()) {
                myApplication.myAnalitics.d(TAG, "read settings line $s")
                // Each line has its own catch, so a malformed line is skipped and the rest are
                // still read. For example, a line with no '[' makes substring get -1 and throw.
                try {
                    // A prefix before '[' limits the line to the app whose package name follows '='
                    var target = s.substring(0, s.indexOf("["))
                    var active = true
                    // A prefix of zero or one character leaves the line active. For
                    // "=my.pkg[exit]x", the line is active only when packageName is my.pkg. A
                    // different first character with a matching package, or any other package,
                    // turns it off.
                    if (target.length > 1) {
                        myApplication.myAnalitics.d(TAG, "target $target")
                        if (target.substring(1).equals(myApplication.packageName)) {
                            myApplication.myAnalitics.d(TAG, "equals")
                            active =
                                target.substring(0, 1) == "="
                        } else
                            active = false
                    }
                    myApplication.myAnalitics.d(TAG, "active=$active")
                    if (active)
                        when (val key = s.substring(s.indexOf("[") + 1, s.indexOf("]"))) {
                            "exit" ->
                                myApplication.adsControl.myAD.appToPromoute =
                                    s.substring(s.indexOf("]") + 1)

                            "myAds" ->
                                myApplication.adsControl.myAD.myAppsList.add(
                                    s.substring(
                                        s.indexOf("]") + 1
                                    )
                                )

                            "interstitial" -> {
                                // A value that is not a number throws here, and only this line is
                                // skipped.
                                val priority = s.substring(s.indexOf("]") + 1).toInt()
                                myApplication.adsControl.adPriority.add(priority)
                            }

                            "admobInterstitial" -> {
                                myApplication.myAnalitics.d(TAG, "admobInterstitial")
                                val ads = myApplication.adsControl.ads[AdsControl.ADMOB]
                                // The list is cleared before each add, so one id is kept. Because
                                // lines are read in reverse, the earliest matching line in the
                                // file wins.
                                ads?.interstitialValues?.let { interstitialValues ->
                                    interstitialValues.clear()
                                    val value = s.substring(s.indexOf("]") + 1)
                                    interstitialValues.add(value)
                                    myApplication.myAnalitics.d(TAG, "admobInterstitial=$value")
                                }
                            }

                            "admob_rewarded" -> {
                            }

                            "javaServer" ->
                                myApplication.netServices.myJavaServers.add(
                                    s.substring(
                                        s.indexOf(
                                            "]"
                                        ) + 1, s.lastIndexOf(":")
                                    )
                                )

                            "fileServer" ->
                                myApplication.netServices.myFileServers.add(
                                    s.substring(
                                        s.indexOf(
                                            "]"
                                        ) + 1, s.lastIndexOf(":")
                                    )
                                )

                            "chartboost" -> {
                            }

                            else -> myApplication.settingsMessage(
                                key,
                                s
                            )
                        }

                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            // Returns true even if every line was skipped by its own catch.
            return true
        } catch (e: Throwable) {
            myApplication.myAnalitics.e(e)
        }
        return false
    }

    /**
     * Fixes the default ad-network order and adds the default servers. Servers from the file are
     * appended after these.
     */
    private fun setDefoults() {
        myApplication.myAnalitics.d(TAG, "set defoults ADPriority")
        myApplication.adsControl.adPriority.clear()
        myApplication.adsControl.adPriority.add(AdsControl.Wortis)

        myApplication.adsControl.adPriority.add(AdsControl.YANDEX)
        myApplication.adsControl.adPriority.add(AdsControl.ADMOB)
        myApplication.adsControl.adPriority.add(AdsControl.CHARTBOOST)

        addDefaultServers()
    }

    /**
     * Defaults must come first, because readSettingsFile only overwrites adPriority when the file
     * has lines.
     */
    fun load() {
        setDefoults()
        loadFromServer()
    }

    fun loadFromServer() {
        // The callback runs only after the download, and it parses the file off the calling
        // thread.
        myApplication.loadFile(ad_settingsFile, {
            MyThreads.scopeDef.launch {
                val readSettingsJob = MyThreads.scopeDef.async {
                    readSettingsFile()
                }
                // Waiting here makes adPriority and appToPromoute final before loadMyADS and
                // startLoad read them. Those two then run concurrently.
                readSettingsJob.await()
                MyThreads.scopeDef.launch {
                    loadMyADS()
                }
                val adsControl = myApplication.adsControl
                adsControl.startLoad()
            }
        }, true)
    }

    /**
     * The catch covers only the launch itself. Exceptions inside the coroutine body are not caught
     * here.
     */
    fun loadMyADS() {
        try {
            println("MySETTINGS start load my ads")
            MyThreads.scopeNet.launch {
                val adsControl = myApplication.adsControl
                // Skips the download when the image already loaded belongs to the same promoted
                // app.
                if (adsControl.myAD.appToPromoute != null && adsControl.myAD.appToPromouteLoadedImage != null && adsControl.myAD.appToPromoute == adsControl.myAD.appToPromouteLoadedImage) {
                    println("MySETTINGS alredy loaded")
                    return@launch
                }
                if (adsControl.myAD.appToPromoute != null) {
                    // The image file is named after the promoted value plus ".jpg", for example
                    // "game" becomes "game.jpg".
                    val filename = adsControl.myAD.appToPromoute + ".jpg"
                    println("MySETTINGS start  load " + filename)
                    myApplication.loadFile(filename, adsControl.myAD.promouteImageReader)
                }
            }

        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }
}
