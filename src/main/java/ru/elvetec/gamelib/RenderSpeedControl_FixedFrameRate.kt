/*
 * Keeps fPS near the game's target rate by nudging quality, and runs a one-time speed check. Each
 * draw updates fPS and, every statisticInterval_frames frames, logs the app version and FPS. Once
 * more than 100 frames have passed and the app is loaded, it records a time. More than 3 s later
 * it sets canUseIf to false if quality is still at or below 0.05. Quality moves 0.003 per call
 * toward the 90–95% band of fpsGame, and drops 0.1 more when fPS is under 10.
 */
package ru.elvetec.gamelib

import android.content.pm.PackageManager
import kotlin.math.max
import kotlin.math.min

class RenderSpeedControl_FixedFrameRate(val mainActivity: MainActivity):RenderSpeedControl(){

    private var allModelsLoadedtime = 0L
    private var speedCheckCompleted = false
    var statisticInterval_frames = 21000
    private val MinQualityLimit = 0.05f
    private val qualityStep: Float = 0.003f
    var canUseIf = true
    private val speedCheckDelay_ms = 3000L

    override fun draw(myRenderer: MyRenderer, eachRenderer: EachRenderer) {
        var fps =calculateFps()
        if(fps>0) fPS = fps
        if(fPS<0)return

        if(myRenderer.frame%statisticInterval_frames==0){
            var version = "-1"
            try {
                version = "${mainActivity.packageManager.getPackageInfo(mainActivity.getPackageName(), 0).versionName}"

            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace();
            }
            myRenderer.myApplication.myAnalitics.i("version:$version  FPS", "${if (fPS>33) "33+" else "$fPS"}fps")

        }

        if(allModelsLoadedtime==0L && myRenderer.frame>100 && myRenderer.myApplication.isLoaded)allModelsLoadedtime=System.currentTimeMillis()

        if(!speedCheckCompleted && allModelsLoadedtime>0 && System.currentTimeMillis()-allModelsLoadedtime>speedCheckDelay_ms) {

            if(quality>MinQualityLimit) {
                myRenderer.myApplication.myAnalitics.d("RSC", "good Renderer Speed")
                myRenderer.myApplication.myAnalitics.i("RSP", "can use if in fragmentShader")

            }else{
                myRenderer.myApplication.myAnalitics.d("RSC", "cant use if in fragmentShader! quality=$quality")
                myRenderer.myApplication.myAnalitics.i("RSP", "cant use if in fragmentShader")

                canUseIf = false
            }

            speedCheckCompleted = true
        }
        val min = myRenderer.myApplication.fpsGame*0.9
        val max = myRenderer.myApplication.fpsGame*0.95
        // With fpsGame 60 the band is 54–57: fPS 50 lowers quality, fPS 58 raises it and fPS 55
        // leaves it unchanged.
        if(fPS<min){
            quality = max(0f,quality-qualityStep)
        }else if(fPS>max){
            quality = min(1f,quality + qualityStep)
        }
        if(fPS<10) quality = max(0f,quality-0.1f)

    }

}
