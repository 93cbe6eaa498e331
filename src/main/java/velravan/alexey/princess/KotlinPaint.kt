/*
 * Extends Paint with a button that starts the set-wallpaper intent, and logs selections when the
 * screen hides. Only selections whose saveText is longer than two characters are logged.
 */
package velravan.alexey.princess

import velravan.alexey.princess_core.R
import ru.elvetec.gamelib.Interface3D
import ru.elvetec.gamelib.MyFragment
import ru.elvetec.gamelib.Paint

class KotlinPaint(interface3D: Interface3D) : Paint(interface3D) {

    /**
     * Draws the standard button layers with a masked wallpaper texture on top.
     */
    inner class WallpaperButton : MyFragment.Button3D(this@KotlinPaint.interface3D.myRenderer) {

        init {
            addButtonLayers();
            addLayer(myRenderer.texturesCash.getTextureMasked(R.drawable.wallpaper_main,
                    R.drawable.wallpaper_mask), true);
        }

        override fun init() {
            // A ratio above 1 gives a square 0.2 button; otherwise it is 0.3 wide and 0.1 high.
            if (this@KotlinPaint.interface3D.myRenderer.weightRatio > 1.0f) {
                sizeX = 0.2f;
                sizeY= 0.2f;
            } else {
                sizeX = 0.3f;
                sizeY = 0.1f;
            }
            // With sizeX 0.2, x is 0.3, one and a half widths in; y is half the height.
            x = sizeX * 3 / 2f;
            y = sizeY / 2f;
            super.init()
        }

        override fun click() {
            interface3D.myApplication.myAnalitics.i("Button_click", "SetWallpaperButton/Paint")
            interface3D.myApplication.setWallpaperIntent(); }

    }

    init {
        // The button is created here and not kept in a field.
        WallpaperButton()
    }

    override
    fun hide() {
        super.hide()
        selectableArrays.forEach {
            // Logs the first target value under a key made from saveText.
            if (it.saveText.length > 2) interface3D.myApplication.myAnalitics.i("Paint_" + it.saveText, it.target[0].toString());
        }
    }

}
