package ru.elvetec.gamelib

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.PointF
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.widget.Toast

import java.util.concurrent.ExecutionException

import kotlin.math.max
import kotlin.math.min

open class Paint(interface3D: Interface3D) : MyFragment(interface3D) {
    /**
     * Adds itself to paint.selectableArrays on creation, so creation order sets its tab slot.
     * target[0] holds the chosen button index, or -1 when canBeNull lets a second click deselect.
     */
    open inner class SelectableArray(var target: IntArray, var saveText: String, val paint: Paint) {
        /**
         * Width of the right-hand column in screen units; the tab row gets the remaining 1 -
         * width.
         */
        var width = 0.18f
        /**
         * When true, a button is usable whenever coins cover its price and nothing is stored as
         * bought. When false, each purchase is stored per button and a price label is added.
         */
        var only1Purchase = true
        var selectableButtons = ArrayList<EachSelectableButton>()
        var setSelectableButton: SetSelectableButton? = null
        var toastText = paint.interface3D.myRenderer.myApplication.getString(R.string.collectMore)
        /**
         * true stretches the buttons to share the full height; false gives them a fixed proportion
         * and lets move scroll the column.
         */
        var fill = true
        var lastToastTime: Long = 0
        var canBeNull = false
        /**
         * Vertical offset for non-fill columns, clamped by move between 0 and minus the overflow.
         */
        var scroll = 0f

        init {
            paint.selectableArrays.add(this)
        }

        /**
         * Call after all buttons are added: an index at or past selectableButtons.size falls back
         * to 0, so with no buttons any stored value becomes 0. A stored -1 passes through
         * unchanged.
         */
        fun load() {
            var savedIndex = paint.interface3D.myRenderer.myApplication.storage.getInteger(saveText) ?: 0
            if (savedIndex >= selectableButtons.size) savedIndex = 0
            target[0] = savedIndex
        }

        // Puts the number of coins still missing in place of "10" in the text
        fun createToastText(price: Int): String {
            // With price 50 and 30 coins available this gives "20"; once coins cover the price the
            // number is zero or negative.
            val missingCoins = "" + (price - paint.interface3D.myRenderer.myApplication.availableCoins)
            return toastText.replace("10", missingCoins)
        }
    }

    /**
     * Shows at most one toast per 2000 ms using the fragment-level lastToastTime. The timestamp is
     * updated even when mainActivity is null and nothing is shown. The toast is posted with
     * runOnUiThread because Toast must be shown on the UI thread.
     */
    fun showToast(text: String) {
        if (System.currentTimeMillis() - lastToastTime > 2000) {
            lastToastTime = System.currentTimeMillis()
            var mainActivity = interface3D.myApplication.mainActivity
            mainActivity?.let {
                it.runOnUiThread { Toast.makeText(it, text, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    var lastToastTime = 0L


    /**
     * Adds itself to selectable.selectableButtons in its constructor. Its index in that list sets
     * its storage key, the value written to target[0] and its vertical slot.
     */
    inner class EachSelectableButton(texture: TexturesCash.Texture, price: Int, paint: Paint, val selectable: SelectableArray) : Button3D(paint.interface3D.myRenderer), MyMovable {
        /**
         * Both branches set target[0] and save it under saveText. The buying branch also stores
         * the price under "<saveText> spended <index>", so purchased is restored at the next
         * start, and then reports to gameScore.purchase.
         */
        var availebleClick: () -> Unit = fun() {
            if (selectable.only1Purchase) {
                // A second click on the already chosen button clears the choice to -1 only when
                // canBeNull is set; otherwise it chooses the button again.
                if (selectable.canBeNull && selectable.target[0] == selectable.selectableButtons.indexOf(this)) {
                    selectable.target[0] = -1
                } else
                    selectable.target[0] = selectable.selectableButtons.indexOf(this)
                myRenderer.myApplication.storage.setAny(
                    selectable.saveText,
                    selectable.target[0]
                )
                myRenderer.myApplication.myAnalitics.i(
                    "Paint",
                    "" + selectable.saveText
                            + "  " + selectable.selectableButtons.indexOf(this)
                )
            } else {
                myRenderer.myApplication.storage.setAny(
                    selectable.saveText + " spended " + selectable.selectableButtons.indexOf(this),
                    price
                )
                purchased = true
                if (selectable.canBeNull && selectable.target[0] == selectable.selectableButtons.indexOf(this)) {
                    selectable.target[0] = -1
                } else
                    selectable.target[0] = selectable.selectableButtons.indexOf(this)
                myRenderer.myApplication.storage.setAny(
                    selectable.saveText,
                    selectable.target[0]
                )
                myRenderer.myApplication.gameScore.purchase(this)
            }
        }

        var unavailableClick: () -> Unit = fun() {
            showToast(selectable.createToastText(price))
        }

        /**
         * Availability is checked against the current coins on every click, so the same button can
         * switch between choosing and showing the toast.
         */
        var clickFun: () -> Unit = fun() {
            if (isAvailable())
                availebleClick()
            else
                unavailableClick()
        }

        /**
         * The selection highlight wins. Otherwise the background shows the normal colour when the
         * button is available, and unawailableColor when it is not.
         */
        override var setSelectedFun: (sel: Boolean) -> Unit = fun(selected: Boolean) {
            if (selected) {
                layers.first().color = this@Paint.interface3D.myRenderer.buttonFonColor_Selected
            } else if (isAvailable())
                layers.first().color = this@Paint.interface3D.myRenderer.buttonFonColor
            else {
                layers.first().color = this@Paint.unawailableColor
            }
        }

        var price: Int
        var purchased: Boolean

        init {
            addButtonLayers()
            addLayer(texture, true)
            this.price = price
            selectable.selectableButtons.add(this)
            // Must come after the add on the previous line, since indexOf returns -1 before it. A
            // stored spend at or above the price marks the button as bought.
            purchased =
                myRenderer.myApplication.storage.getInt(selectable.saveText + " spended " + selectable.selectableButtons.indexOf(this)) >= price
            // Priced arrays get one more layer with the price text; init later tints it or swaps
            // its texture.
            if (!selectable.only1Purchase)
                addLayer(
                    myRenderer.texturesCash.getTextureFromString(
                        "" + price,
                        myRenderer.fontSize * 4
                    ),
                    true
                )
            this@Paint.allMovableButtons.add(this)
        }

        var isAvailable: () -> Boolean = fun(): Boolean {
            if (selectable.only1Purchase) return myRenderer.myApplication.availableCoins >= price
            return purchased || myRenderer.myApplication.availableCoins >= price
        }


        override fun click() {
            clickFun()
        }


        override fun draw() {
            if (this@Paint.selectableArray == selectable) {
                // Skips drawing only when the button lies wholly outside 0..1. For example, with
                // sizeY 0.15 a y below -0.075 or above 1.075 is skipped.
                if (y < -sizeY / 2 || y > 1 + sizeY / 2) return
                super.draw()
            }
        }

        override fun init() {
            if (!selectable.only1Purchase) {
                // layers[3] gets okTexture once bought. Otherwise it gets a half-transparent green
                // or red tint, depending on whether coins cover the price.
                if (purchased) layers[3].texture = selectable.paint.okTexture
                else layers[3].color =
                    if (myRenderer.myApplication.availableCoins >= price) floatArrayOf(0f, 1f, 0f, 0.5f)
                    else floatArrayOf(1f, 0f, 0f, 0.5f)
            }


            sizeX = selectable.width
            // With 4 buttons each is 0.25 high, and the one at index 2 is centred at 0.125 + 0.5 =
            // 0.625.
            if (selectable.fill) {
                sizeY = 1f / (selectable.selectableButtons.size)
                y = sizeY / 2 + selectable.selectableButtons.indexOf(this) * sizeY
            } else {
                // Height follows the width through heightRatio, and scroll shifts the whole
                // column.
                sizeY = selectable.width / (selectable.paint.interface3D.myRenderer.heightRatio)
                y = sizeY / 2 + selectable.selectableButtons.indexOf(this) * sizeY + selectable.scroll
            }
            x = 1 - sizeX / 2
            // Resets the background on every layout, so changes in affordability since the last
            // tap show up.
            setSelectedFun(false)

            super.init()
        }

        /**
         * Buttons of hidden arrays report no hit, so they can't be tapped behind the current
         * array.
         */
        override fun isHere(x: Float, y: Float): Boolean {
            if (this@Paint.selectableArray != selectable) return false
            return super.isHere(x, y)
        }

        override fun move(dx: Float, dy: Float, point: PointF, timeMs: Long) {
            // Only a scrollable column that is currently shown reacts, and only when the drag
            // point is over this button.
            if (!selectable.fill && this@Paint.selectableArray == selectable) {
                if (isHere(point.x, point.y)) {
                    selectable.scroll += dy
                    // Lets the last button reach y = 1: with 10 buttons of height 0.15 this gives
                    // -0.5. Every button is assumed to be as tall as the first.
                    var minScroll = -selectable.selectableButtons.size * selectable.selectableButtons[0].sizeY + 1
                    if (selectable.scroll < minScroll) {
                        selectable.scroll = minScroll
                    }
                    // This clamp runs last, so when all buttons fit (minScroll above 0) scroll
                    // stays at 0.
                    if (selectable.scroll > 0) selectable.scroll = 0f
                    // Every button of the column is laid out again, since each one reads scroll in
                    // init.
                    for (each in selectable.selectableButtons) {
                        each.init()
                    }
                }
            }
        }
    }


    /**
     * Tab that makes its array current and registers itself as that array's setSelectableButton.
     * With fewer than 2 arrays it neither lays out nor draws.
     */
    inner class SetSelectableButton(texture: TexturesCash.Texture, val paint: Paint, val selectable: SelectableArray) :
        Button3D(paint.interface3D.myRenderer) {
        /**
         * Green clickedColor marks the tab of the current array; the selection highlight still
         * wins.
         */
        override var setSelectedFun: (sel: Boolean) -> Unit = fun(selected: Boolean) {
            if (selected) {
                layers.first().color =
                    this@Paint.interface3D.myRenderer.buttonFonColor_Selected
            } else if (this@Paint.selectableArray == selectable)
                layers.first().color =
                    this@Paint.clickedColor
            else layers.first().color = this@Paint.interface3D.myRenderer.buttonFonColor
        }

        init {
            addButtonLayers()
            addLayer(texture, true)
            layers.last().size = 0.95f
            selectable.setSelectableButton = this

        }

        override fun click() {
            // Only this tab is laid out here; the fragment's click(x, y) then calls initFragment.
            paint.selectableArray = selectable
            init()
        }

        override fun draw() {
            if (paint.selectableArrays.size < 2) return
            super.draw()
        }

        override fun init() {
            if (paint.selectableArrays.size < 2) return
            // Tabs share the width left of the current column. With width 0.18 and two arrays each
            // tab is 0.41 wide; with Palitra (0.35) current they shrink to 0.325.
            sizeX =
                (1f - (paint.selectableArray?.width ?: 0f)) /
                        (paint.selectableArrays.size)
            // Keeps the tab's proportion, but the height is capped at choiceSelectableButtonsSize.
            sizeY = min(paint.choiceSelectableButtonsSize, sizeX / (paint.interface3D.myRenderer.heightRatio))
            y = 1 - sizeY / 2
            x = sizeX / 2 + paint.selectableArrays.indexOf(selectable) * sizeX
            setSelectedFun(false)
            super.init()
        }
    }

    /**
     * A SelectableArray with an empty saveText and no option buttons; it shows samaPalitra, the
     * PaintTarget row and krestik. Create PaintTargets only after construction finishes, because
     * their constructor uses samaPalitra and, through getPixel, krestik, which the field
     * initialisers below create.
     */
    inner class Palitra(paint: Paint) : SelectableArray(IntArray(1), "", paint) {

        /**
         * A target's index in this list sets its slot, counted leftward from x = 1.
         */
        var targets = ArrayList<PaintTarget>()
        var selectedPaintTarget: PaintTarget? = null

        init {
            width = 0.35f
        }


        /**
         * Writes its colour as RGB floats from 0 to 1 into the caller's target array in place.
         * defKrestikPosition is kept by reference, so later picks overwrite the caller's array.
         */
        inner class PaintTarget(texture: TexturesCash.Texture?, target: FloatArray, defKrestikPosition: FloatArray, saveName: String) :
            Button3D(interface3D.myRenderer) {
            var saveName: String
            var currentPaintTarget: FloatArray
            var krestikPosition: FloatArray
            /**
             * available[0] set to false hides the target and makes it ignore clicks.
             */
            var available: BooleanArray

            init {
                this.saveName = saveName
                this.currentPaintTarget = target
                available = booleanArrayOf(true)
                addButtonLayers()
                if (texture != null) addLayer(texture, true)
                targets.add(this)
                // The most recently built target becomes the selected one.
                selectedPaintTarget = this
                var color = loadColor()
                // A saved colour restores both the RGB values and the saved marker position.
                // Without one, the colour is sampled from samaPalitra at the default position,
                // which also saves it.
                if (color != null) {
                    intColorToTargetRGB(color)
                    krestikPosition = loadKrestikPosition(this.saveName)
                } else {
                    krestikPosition = defKrestikPosition
                    samaPalitra.getPixel(krestikPosition[0], krestikPosition[1], this)
                }
            }

            private fun loadColor(): Int? {
                return myRenderer.myApplication.storage.getInteger(saveName)
            }


            override fun click() {
                if (available[0]) {
                    selectedPaintTarget = this
                    krestik.init()
                }
            }

            override fun draw() {
                if (this@Paint.selectableArray == this@Palitra) {
                    // A lone target is not drawn, since there is nothing to choose between.
                    if (targets.size > 1 && available[0])
                        super.draw()
                }
            }

            override fun init() {

                // With samaPalitra 0.35 wide and two targets, each is 0.175 wide, centred at x =
                // 0.9125 and 0.7375, just beyond samaPalitra's lower y edge. samaPalitra.init must
                // have run first.
                sizeX = samaPalitra.sizeX / targets.size
                sizeY = sizeX * interface3D.myRenderer.weightRatio

                x = 1 - sizeX / 2 - sizeX * targets.indexOf(this)
                y = samaPalitra.y - samaPalitra.sizeY / 2 - sizeY / 2


                layers[0].color =
                    if (selectedPaintTarget == this)
                        paint.clickedColor
                    else
                        myRenderer.myApplication.myRenderer.buttonFonColor
                super.init()
            }


            /**
             * For example, red 255, green 128, blue 0 becomes 1.0, about 0.502 and 0.0.
             */
            fun intColorToTargetRGB(color: Int) {
                currentPaintTarget[0] = Color.red(color) / 255.toFloat()
                currentPaintTarget[1] = Color.green(color) / 255.toFloat()
                currentPaintTarget[2] = Color.blue(color) / 255.toFloat()
            }

            override fun isHere(x: Float, y: Float): Boolean {
                if (this@Paint.selectableArray != this@Palitra) return false
                return super.isHere(x, y)
            }

            /**
             * Stores the colour int under saveName and the marker fractions under saveName + "_x"
             * and "_y", which the constructor and loadKrestikPosition read back.
             */
            fun saveColor(color: Int, posX: Float, posY: Float) {
                myRenderer.myApplication.storage.setAny(saveName, color)
                myRenderer.myApplication.storage.setAny("" + saveName + "_x", posX)
                myRenderer.myApplication.storage.setAny("" + saveName + "_y", posY)
                interface3D.myRenderer.myApplication.myAnalitics.d(
                    "Paint",
                    "" + saveName + " color=" + color + " x=" + posX + "  y=" + posY
                )
            }
        }


        private fun loadKrestikPosition(saveName: String): FloatArray {
            return floatArrayOf(
                interface3D.myRenderer.myApplication.storage.getFloat(saveName + "_x"),
                interface3D.myRenderer.myApplication.storage.getFloat(saveName + "_y")
            )
        }

        var samaPalitra = SamaPalitra(this)

        /**
         * Marker drawn over samaPalitra at the selected target's position, given as fractions of
         * samaPalitra's size.
         */
        inner class Krestik : Button3D(interface3D.myRenderer) {
            init {
                addLayer(myRenderer.texturesCash.getTexture(R.drawable.krestik), true)
            }

            override fun draw() {
                if (this@Paint.selectableArray != this@Palitra) return
                super.draw()
            }

            override fun init() {
                // With samaPalitra at x 0.825, width 0.35 and a fraction of 0.5, x = 0.65 + 0.175
                // = 0.825. With no selected target the marker sits at samaPalitra's low corner.
                x = samaPalitra.x - samaPalitra.sizeX / 2 + (selectedPaintTarget?.krestikPosition?.get(0)
                    ?: 0f) * samaPalitra.sizeX
                y = samaPalitra.y - samaPalitra.sizeY / 2 + (selectedPaintTarget?.krestikPosition?.get(1)
                    ?: 0f) * samaPalitra.sizeY
                sizeX = samaPalitra.sizeX * 0.15f
                sizeY = samaPalitra.sizeY * 0.15f
                super.init()
            }

        }

        var krestik = Krestik()

    }

    /**
     * Colour surface: the bitmap pixel under a touch becomes the selected target's colour. The
     * pick happens inside isHere, not in click.
     */
    inner class SamaPalitra(val palitra: Palitra) : Button3D(interface3D.myRenderer) {
        var palitraBitmap: Bitmap? = null

        init {
            // Largest power-of-two size not above half of the shorter screen side
            val minSize = min(myRenderer.width, myRenderer.height) * 0.5f
            var total = 2048
            // On a 1080x1920 screen minSize is 540, so 1024 is skipped and 512 is tried. If
            // createBitmap yields null, the next half is tried. If minSize is under 2, no bitmap
            // and no layer are made.
            while (total > 1 && palitraBitmap == null) {
                total = total / 2
                if (total > minSize) continue
                palitraBitmap = BitmapMetods.createBitmap(
                    total,
                    total,
                    Bitmap.Config.ARGB_8888
                )
            }

            palitraBitmap?.let {
                val canvas = Canvas(it)
                // Six columns, each running between two hues. The shader starts at 0 and uses
                // MIRROR, so every second column is reversed and neighbours meet on the same hue:
                // red, magenta, blue, cyan, green, yellow, back to red. Integer division can make
                // columns differ by a pixel.
                var divide = total / 6
                drawGradient(0, divide, true, Color.RED, Color.MAGENTA, canvas, total)
                drawGradient(divide, total * 2 / 6, true, Color.BLUE, Color.MAGENTA, canvas, total)
                drawGradient(total * 2 / 6, total * 3 / 6, true, Color.BLUE, Color.CYAN, canvas, total)
                drawGradient(total * 3 / 6, total * 4 / 6, true, Color.GREEN, Color.CYAN, canvas, total)
                drawGradient(total * 4 / 6, total * 5 / 6, true, Color.GREEN, Color.YELLOW, canvas, total)
                drawGradient(total * 5 / 6, total * 6 / 6, true, Color.RED, Color.YELLOW, canvas, total)

                // Two halves are laid over the hues: white fading out by row total/2, then,
                // mirrored, transparent to black at row total. The pure hues lie along the middle
                // row.
                divide = total / 2
                drawGradient(0, divide, false, Color.WHITE, Color.TRANSPARENT, canvas, total)
                drawGradient(divide, total, false, Color.BLACK, Color.TRANSPARENT, canvas, total)
                addLayer(myRenderer.texturesCash.TextureFromBitmap(it, false))
            }
            this@Paint.allSelectableButtons.add(this)
            setSelectedFun = fun(selected: Boolean) {
                if (selected) {
                    palitra.krestik.init()
                }
            }
        }

        /**
         * Fills the strip from start to end along x (horizontal) or y. The gradient is one strip
         * long but anchored at coordinate 0 rather than at start, which is why the mirror tiling
         * decides its direction.
         */
        private fun drawGradient(
            start: Int,
            end: Int,
            horizontal: Boolean,
            color0: Int,
            color1: Int,
            canvas: Canvas,
            size: Int,
        ) {
            val shape = RectShape()
            val drawable1 = ShapeDrawable(shape)


            val left = if (horizontal) start else 0
            val top = if (horizontal) 0 else start
            val right = if (horizontal) end else size
            val bottom = if (horizontal) size else end
            val shader = LinearGradient(
                0f, 0f,
                if (horizontal) (right - left).toFloat() else 0f,
                if (!horizontal) (bottom - top).toFloat() else 0f,
                intArrayOf(color0, color1), null, Shader.TileMode.MIRROR
            )
            drawable1.paint.shader = shader
            drawable1.paint.style = android.graphics.Paint.Style.FILL
            val paint = android.graphics.Paint()
            paint.style = android.graphics.Paint.Style.FILL
            paint.isAntiAlias = true
            paint.shader = shader
            canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), paint)
        }

        override fun draw() {
            if (this@Paint.selectableArray == palitra)
                super.draw()
        }

        /**
         * x and y are fractions of the bitmap. Pixel indices are clamped, so on a 512-wide bitmap
         * x 1.0 gives 511 and -0.1 gives 0, but the unclamped fractions are stored as the marker
         * position.
         */
        fun getPixel(x: Float, y: Float, paintTarget: Palitra.PaintTarget?, bitmap: Bitmap) {
            try {
                var pixelX = max(0, (x * bitmap.width).toInt())
                pixelX = min(bitmap.width - 1, pixelX)
                var pixelY = max(0, (y * bitmap.height).toInt())
                pixelY = min(bitmap.height - 1, pixelY)
                var pixelColor = bitmap.getPixel(pixelX, pixelY)


                if (paintTarget != null) paintTarget.intColorToTargetRGB(pixelColor)
                if (paintTarget != null) paintTarget.saveColor(pixelColor, x, y)
                if (paintTarget != null) paintTarget.krestikPosition[0] = x
                if (paintTarget != null) paintTarget.krestikPosition[1] = y
                // krestik is laid out again even when paintTarget is null.
                palitra.krestik.init()
            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        override fun init() {

            sizeX = palitra.width
            // Taller (0.45) when weightRatio is above 1, otherwise 0.3; placed in the x = 1, y = 1
            // corner.
            sizeY = if (interface3D.myRenderer.weightRatio > 1) 0.45f else 0.3f

            x = 1 - sizeX / 2
            y = 1 - sizeY / 2

            super.init()
        }

        override fun isHere(x: Float, y: Float): Boolean {
            if (this@Paint.selectableArray != palitra) return false
            if (super.isHere(x, y)) {
                // Maps the touch to fractions of the surface: the centre gives 0.5 and the edge at
                // this.x - sizeX/2 gives 0. krestik uses the same mapping, so the marker lands
                // where the touch was.
                getPixel(0.5f + (x - this.x) / sizeX, 0.5f + (y - this.y) / sizeY, palitra.selectedPaintTarget)
            } else return false
            return true
        }

        /**
         * Does nothing when no bitmap was created.
         */
        fun getPixel(x: Float, y: Float, paintTarget: Palitra.PaintTarget?) {
            try {
                palitraBitmap?.let {
                    getPixel(x, y, paintTarget, it)
                }
            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        /**
         * Left empty because the colour pick already happens in isHere.
         */
        override fun click() {
        }
    }

    override fun sendScreenName() {
        interface3D.myRenderer.myApplication.myAnalitics.d("TMP", "nextFragment= Paint")
    }

    /**
     * The array whose buttons are shown. When it is null every array stays hidden and the tabs
     * split the full width.
     */
    var selectableArray: SelectableArray? = null
    var choiceSelectableButtonsSize = 0.2f

    /**
     * Filled by the SelectableArray constructor; the order here is the tab order.
     */
    var selectableArrays = ArrayList<SelectableArray>()
    var closeButton = CloseButton()
    /**
     * RGBA floats from 0 to 1.
     */
    val clickedColor = floatArrayOf(0f, 1f, 0f, 0.8f)
    val unawailableColor = floatArrayOf(1f, 0f, 0f, 0.8f)
    var okTexture = interface3D.myRenderer.texturesCash.getTexture(R.drawable.ok)

    /**
     * Sits in the x = 0, y = 0 corner; it is square and larger when weightRatio is above 1.
     */
    inner class CloseButton : Button3D(interface3D.myRenderer) {
        override fun click() {
            onBackPressed()
        }

        init {
            addButtonLayers()
            addLayer(
                myRenderer.texturesCash.getTextureFromString(
                    myRenderer.myApplication.getString(R.string.Close),
                    h = interface3D.myRenderer.fontSize * 2
                ),
                true
            )
        }

        override fun init() {
            if (interface3D.myRenderer.weightRatio > 1) {
                sizeX = 0.2f
                sizeY = 0.2f
            } else {
                sizeX = 0.3f
                sizeY = 0.1f
            }
            x = sizeX / 2
            y = sizeY / 2
            super.init()
        }
    }


    /**
     * Calls initFragment after super.click returns, so it runs after the tapped item's click has
     * changed state.
     */
    override fun click(x: Float, y: Float) {
        super.click(x, y)
        initFragment()
    }

    override fun onBackPressed() {
        // Leaving this screen sets interface3D.nextFragment to menu.
        interface3D.nextFragment = interface3D.menu
    }
}
