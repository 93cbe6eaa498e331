/*
 * Keeps the rates panel in step with the menu. The scrollable list is rebuilt when levelRates no
 * longer equals the loaded one, and it starts scrolled to the last page. On each call,
 * positionProgtessNew moves one stepDist toward position. Whenever it changes, every widget is
 * re-initialized.
 */
package ru.elvetec.gamelib

import kotlin.math.abs

internal fun Menu.Rates.initRates(menu: Menu) {
    /// rates
    if (myRatesScrollable != null) {
        // The comparison uses equals, so an equal but separate list does not trigger a rebuild.
        if (menu.levelRates != myRatesScrollable?.loadedLevelRates) {
            myRatesScrollable?.remove()
            myRatesScrollable = null
        }
    }
    if (myRatesScrollable == null && menu.levelRates != null) {
        myRatesScrollable = MyRatesScrollable(menu.levelRates!!)
        fonImage.init()
        ramkaImage?.init()
        // For example, a frame height of 6 with a line height of 1.5 gives 4 rows, so with 10
        // rates the scroll starts at 6.
        val visibleRows = (ramkaImage?.sizeY ?: 0f) / myRatesScrollable!!.lineSizeY
        val lastPageStart = (menu.levelRates?.size ?: 0) - visibleRows.toInt()
        myRatesScrollable!!.scroll = lastPageStart.toFloat()
        myRatesScrollable?.init()
    }
    // Within one step of the target, the value snaps exactly to it, so it does not overshoot.
    if (abs(positionProgtessNew - position) < stepDist) {
        positionProgtessNew = position.toFloat()
    } else if (position > positionProgtessNew) {
        positionProgtessNew += stepDist
    } else positionProgtessNew -= stepDist
    if (positionProgtess != positionProgtessNew) {
        positionProgtess = positionProgtessNew
        fonImage.init()
        ramkaImage?.init()
        hideButton.init()
        nameText.init()
        myRatesScrollable?.init()
        inputNameText.init()
        keyBoard.init()
    }
}
