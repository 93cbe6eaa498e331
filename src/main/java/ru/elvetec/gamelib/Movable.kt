/*
 * Moves and resizes a FrameLayout child toward target rectangles by changing its layout params.
 * setPosition jumps there at once, while step moves width, height, left and top margins by at most
 * stepLenght per call, so repeated calls animate toward positions[targetPositionId]. positions
 * must be set before step is called.
 */
package ru.elvetec.gamelib

import android.annotation.SuppressLint
import android.view.Gravity
import android.widget.FrameLayout

open class Movable @SuppressLint("RtlHardcoded") constructor(controlledView: FrameLayout) {
    var viewParams : FrameLayout.LayoutParams?
    lateinit var positions : Array<Position>
    var targetPositionId = 0
    var controlledView: FrameLayout = controlledView
    var stepLenght = 1

    init {
        // Reuses the view's current params, or creates zero-sized ones if it has none, and gravity
        // is forced to top-left so the margins count from that corner.
        viewParams = controlledView.layoutParams  as FrameLayout.LayoutParams?
        if(viewParams == null) viewParams = FrameLayout.LayoutParams(0, 0)
        viewParams?.gravity = Gravity.TOP or Gravity.LEFT
    }

    fun setPosition(position: Position) {
            viewParams?.width = position.w
            viewParams?.height = position.h
            viewParams?.leftMargin = position.left
            viewParams?.topMargin = position.top
            controlledView.layoutParams = viewParams
    }

    /**
     * Example: with stepLenght 5, width 10 and target 23, width becomes 15, then 20, then 23 once
     * the gap of 3 is under 5.
     */
    fun step() {
        viewParams?.let {
            // каждый параметр сдвигается к целевой позиции на stepLenght
            if (Math.abs(positions[targetPositionId].w - it.width) < stepLenght) {
                it.width = positions[targetPositionId].w
            } else if(positions[targetPositionId].w - it.width < 0)
                it.width = it.width - stepLenght
            else
                it.width = it.width + stepLenght
            if (Math.abs(positions[targetPositionId].h - it.height) < stepLenght)
                it.height = positions[targetPositionId].h
            else if(positions[targetPositionId].h - it.height < 0){
                it.height = it.height - stepLenght
            } else
                it.height = it.height + stepLenght
            if (Math.abs(positions[targetPositionId].left - it.leftMargin) < stepLenght) {
                it.leftMargin = positions[targetPositionId].left
            } else if(positions[targetPositionId].left - it.leftMargin < 0) {
                it.leftMargin = it.leftMargin - stepLenght
            } else
                it.leftMargin = it.leftMargin + stepLenght
            if (Math.abs(positions[targetPositionId].top - it.topMargin) < stepLenght)
                it.topMargin = positions[targetPositionId].top
            else if(positions[targetPositionId].top - it.topMargin < 0)
                it.topMargin = it.topMargin - stepLenght
            else
                it.topMargin = it.topMargin + stepLenght
            // Reassigning layoutParams applies the changed values to the view.
            controlledView.layoutParams = it
        }
    }
}
