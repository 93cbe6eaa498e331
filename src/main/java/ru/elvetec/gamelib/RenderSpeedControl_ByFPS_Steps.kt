/*
 * Turns the smoothed quality from RenderSpeedControl_ByFPS into a level, currentStep, from 0 to
 * steps-1. step changes it by one only after delay passes 90 calls, and passed lets each level be
 * raised from only once. While the paint fragment is current, delay is set to -200.
 */
package ru.elvetec.gamelib

class RenderSpeedControl_ByFPS_Steps(
        val steps:Int = 3,
        val myApplication:MyApplication):RenderSpeedControl_ByFPS(){

    public var currentStep= 0
    private var dopusk = 0.05f
    private var delay = 0
    private var passed = BooleanArray(steps)

    override fun draw(myRenderer: MyRenderer, eachRenderer: EachRenderer) {
        super.draw(myRenderer, eachRenderer)
        if(myRenderer.myApplication.myRenderer.interface3D.myFragment == myApplication.myRenderer.interface3D.paint) {
            delay = -200
            return
        }
        step()
    }

    fun step(){
        // With steps 3 and quality 0.5, maxquality = (0.45*3).toInt() = 1 and minquality =
        // (0.55*3).toInt() = 1, so step 0 rises and step 1 holds.
        val maxquality = (steps-1).coerceAtMost(((quality-dopusk)*steps).toInt())
        val minquality = 0.coerceAtLeast(((quality+dopusk)*steps).toInt())

        if(maxquality>currentStep){

            if( delay++>90 && !passed[currentStep]){
                passed[currentStep]=true
                currentStep++
                delay=0
                myApplication.myAnalitics.d("quality", "quality change  quality=$quality trigger =$currentStep")

            }

        }else{
            if(minquality>=currentStep) {delay =0; return}
            if(delay++>90){
                currentStep--
                delay=0
                myApplication.myAnalitics.d("quality", "quality change  quality=$quality trigger =$currentStep")

            }
        }



    }

}
