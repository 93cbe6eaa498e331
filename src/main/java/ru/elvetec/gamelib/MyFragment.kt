/*
 * Lays out, draws and hit-tests a screen of flat UI buttons for a renderer. Every Button3D adds
 * itself to allButtons when constructed, and addButtonLayers also enrols it for clicks and
 * highlighting. initFragment rebuilds each button's matrices from its normalized x, y, sizeX and
 * sizeY, then drawFragment queues each button's layers onto the renderer's uiNodes. Touches come
 * back through click, which fires the first clickable button under the point, and through
 * activeTouches, which sets each selectable button's highlight. Positions must be set before init,
 * since matrices are computed only there.
 */
package ru.elvetec.gamelib

import android.graphics.PointF
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

abstract class MyFragment(val interface3D: Interface3D) : MyMovable {

    /**
     * Iterated by initFragment and drawFragment. A CopyOnWriteArrayList iterates a snapshot, so
     * buttons can be added or removed during those loops without ConcurrentModificationException.
     */
    val allButtons = CopyOnWriteArrayList<Button3D>()
    val allClickableButtons = CopyOnWriteArrayList<Button3D>() // только те, что выполняют действия на нажатие
    val allSelectableButtons = CopyOnWriteArrayList<Button3D>() // только те, что показывают что на них нажатие
    /**
     * move passes every drag event to each entry here, in list order.
     */
    val allMovableButtons = CopyOnWriteArrayList<MyMovable>() // все, на которые нужно отсылать событие

    /**
     * Holds two layouts and applies the one for the current orientation in init. clickAction is
     * what click runs.
     */
    open inner class Button(myRenderer: MyRenderer) : Button3D(myRenderer) {
        var paramsPortrait: Button3DParams? = null
        var paramsLandscape: Button3DParams? = null
        var clickAction: (() -> Unit)? = null
        override fun click() {
            if (clickAction != null) clickAction!!()
        }

        override fun init() {
            // выставляет параметры в зависимости от ориентации:
            // для различных ориентаций различные параметры
            val params =
                if (interface3D.myRenderer.weightRatio > 1f) paramsLandscape else paramsPortrait
            if (params != null) {
                x = params.x
                y = params.y
                sizeX = params.sizeX
                sizeY = params.sizeY
            }
            // Must come after the fields are copied, because super.init builds the matrix from
            // them.
            super.init()
        }
    }

    /**
     * x and y are the centre in screen fractions, with y measured from the top, and sizeX and
     * sizeY are full width and height in the same units.
     */
    open inner class Button3D(var myRenderer: MyRenderer) {
        init {
            allButtons.add(this)
        }

        // 3д кнопка. содержит в себе два слоя рисунков (объектов Node), но может содержать в себе больше
        // перемещается в соответствии с матрицей.
        var matrix: FloatArray = FloatArray(16)
        var x = 0f
        var y = 0f
        var sizeX = 0f
        var sizeY = 0f

        var layers = ArrayList<Layer>()
        var initNonStop = true
        /**
         * Recolours only layers[0], which is the background when addLayerFon ran first.
         */
        open var setSelectedFun: (Boolean) -> Unit = { selected ->
            // окрашивает фон в зависимости от выделения
            val node = layers.firstOrNull()
            if (node != null) node.color =
                if (selected) myRenderer.buttonFonColor_Selected else myRenderer.buttonFonColor
        }

        /********** функции "для чего" добавить слои (Layer) */
        open fun addButtonLayers(): Button3D {
            // The background goes first so it is layers[0], the layer setSelectedFun recolours,
            // and it is drawn beneath the decor.
            addLayerFon()
            addLayerDecor()
            allClickableButtons.add(this)
            allSelectableButtons.add(this)
            return this
        }

        @JvmOverloads
        fun addLayer(texture: TexturesCash.Texture, wrap: Boolean = false): Button3D {
            layers.add(Layer(texture, wrap))
            return this
        }

        fun addLayerDecor(): Button3D {
            // добавить в layers декоративный слой
            layers.add(Layer(myRenderer.buttonDecor1Texture, false))
            return this
        }

        fun addLayerFon(): Button3D {
            // добавить в layers слой "фон". Фон только окрашиваемый, без рисунка
            layers.add(Layer(myRenderer.buttonFon1Texture, false))
            // copyOf keeps later recolouring from changing the renderer's shared colour array.
            layers[0].color = myRenderer.buttonFonColor.copyOf()
            return this
        }

        /***************************/
        open fun draw() {
            for (i in layers.indices) {
                // Queued in list order, so later layers follow the background.
                myRenderer.uiNodes.add(layers[i])
            }
        }

        open fun init() {
            // A button with no layers keeps its old matrix.
            if (layers.isEmpty()) return
            // положение на экране

            GLESProgramFactory.resetModelMatrix(matrix)
            // Maps fractions to the -1..1 range: x=0.25, y=0.25 becomes (-0.5, 0.5).
            GLESProgramFactory.moveMatrix(2f * x - 1, 1f - 2f * y, 0f, matrix)
            // The -1..1 range spans 2 units, so sizeX=0.1 scales to 0.2.
            GLESProgramFactory.scaleMatrix(2f * sizeX, 2f * sizeY, 1f, matrix)
            // слои с собственной матрицей (wrap) пересчитываются от матрицы кнопки
            for (layer in layers) if (layer.wrap) layer.init()
        }

        fun remove() {
            // Only the last layer's texture is removed. The button also stays in
            // allMovableButtons.
            layers.lastOrNull()?.texture?.remove()
            allButtons.remove(this)
            allClickableButtons.remove(this)
            allSelectableButtons.remove(this)
        }

        open fun isHere(x: Float, y: Float): Boolean {
            // Strict comparison: with x=0.5 and sizeX=0.2, a touch hits only when it is strictly
            // between 0.4 and 0.6.
            return (abs(x - this.x) < this.sizeX / 2
                    && abs(y - this.y) < this.sizeY / 2)
        }

        open fun click() {

        }

        /**
         * A wrap layer gets its own matrix, derived in init from the button matrix and scaled by
         * size. Other layers draw with the button matrix itself.
         */
        inner class Layer(texture: TexturesCash.Texture, var wrap: Boolean) :
            Node(myRenderer.plane, 0, texture, if (wrap) FloatArray(16) else matrix) {
            var size = 1f
            fun calculateScaleXY(): Pair<Float, Float> {
                // не учитывает матрицу вид и проекции
                return (texture as TexturesCash.TextureFromString)
                    .calculateScaleXYNoVPM(sizeX, sizeY, size)
            }

            fun init() {
                // With no texture, modelMatrix stays as it was.
                if (texture == null) return
                if (texture is TexturesCash.TextureFromString) {
                    // scale
                    val (scaleX, scaleY) = calculateScaleXY()
                    // Copying first keeps repeated init calls from compounding the scale.
                    matrix.copyInto(modelMatrix, 0, 0, 16)
                    GLESProgramFactory.scaleMatrix(
                        scaleX,
                        scaleY,
                        1.0f,
                        modelMatrix
                    )
                } else {
                    // масштаб с учетом соотношения сторон экрана и кнопки
                    val horBegin =
                        myRenderer.height.toFloat() / myRenderer.width.toFloat()
                    val betweenWill = sizeX / sizeY
                    // Example: a 1080x1920 screen gives horBegin 1.778, and a button 0.2 by 0.1
                    // gives betweenWill 2. With size 0.8, scaledBetween is 2.5, so scaleX is 0.711
                    // and scaleY is 0.8. The larger ratio ends up exactly at size.
                    val maxBetween = Math.max(abs(horBegin), abs(betweenWill))
                    val scaledBetween = maxBetween / size
                    val scaleX = abs(horBegin / scaledBetween)
                    val scaleY = abs(betweenWill / scaledBetween)
                    matrix.copyInto(modelMatrix, 0, 0, 16)
                    GLESProgramFactory
                        .scaleMatrix(scaleX, scaleY, 1.0f, modelMatrix)
                }
            }
        }
    }

    open fun move(x: Float, y: Float, time: Long) {

    }

    open fun click(x: Float, y: Float) {
        // Only the first hit in list order fires. Where buttons overlap, the one added earlier
        // wins.
        for (button in allClickableButtons) if (button.isHere(x, y)) {
            button.click();
            break
        }
    }

    open fun activeTouches(allTouches: List<FloatArray>) {
        // подсвечивает кнопки по нажатию (в алайн с нажатиями)
        for (button in allSelectableButtons) {
            val newSelected =
                allTouches.any { button.isHere(it[0], it[1]) }
            button.setSelectedFun(newSelected)
        }
    }

    open fun initFragment() {
        for (button in allButtons) button.init()
    }

    open fun drawFragment() {
        for (button in allButtons) {
            button.draw();
        }
    }

    open fun drawFragmentAfterAll() {
    }

    open fun show() {

    }

    open fun hide() {

    }

    override fun move(dx: Float, dy: Float, point: PointF, timeMs: Long) {
        // Forwards the drag unchanged to each movable.
        for (movable in allMovableButtons) movable.move(dx, dy, point, timeMs)
    }

    open fun onBackPressed() {
    }

    open fun sendScreenName() {
    }

    /**
     * Shows count as a row of digit textures over a background and an optional icon, and draws
     * nothing while count is 0 or less.
     */
    open inner class Button3DImage_Counter(
        myRenderer: MyRenderer,
        texture: TexturesCash.Texture?,
        var index: Int,
        var updateFun: () -> Unit = {}
    ) : Button3D(myRenderer) {

        var digits = ArrayList<TexturesCash.Texture>()
        var digitsSizes = ArrayList<FloatArray>(10) // соотношение каждой цифры
        var digitNodes = ArrayList<Node>()
        var rightSide = false
        var count = 0
        // The count digitNodes were built for. draw rebuilds them when count differs.
        private var loadedCount = 0

        init {
            addLayerFon()
            if (texture != null) {
                addLayer(texture, true)
                // The icon layer fills 0.8 of the button.
                layers.last().size = 0.8f
            }
            if (digits.isEmpty()) {
                // добавляем символы для отображения числа
                for (i in 0..9) {
                    // Every glyph's aspect is taken as 1.
                    val scales = floatArrayOf(1f)
                    digits.add(
                        myRenderer.texturesCash.getTextureFromString(
                            "$i",
                            2 * myRenderer.fontSize
                        )
                    )
                    digitsSizes.add(scales)
                }
                // добавляем слеш "/"
                val scales = floatArrayOf(1f)
                digits.add(
                    myRenderer.texturesCash.getTextureFromString(
                        '/'.toString(),
                        2 * myRenderer.fontSize
                    )
                )
                digitsSizes.add(scales)
            }
        }

        override fun draw() {
            if (count > 0) {
                super.draw()
                // Digits are rebuilt lazily, only when count has changed.
                if (loadedCount != count) init()
                for (digit in digitNodes) {
                    myRenderer.uiNodes.add(digit)
                }
            }
        }

        // Fits content of aspect contentProporcii into a maxX by maxY box, correcting for the
        // screen's aspect. On 1080x1920 with maxX 0.1, maxY 0.05 and aspect 1, it returns (0.0889,
        // 0.05), which is 96 by 96 pixels.
        fun getContentNodeSize(
            maxX: Float,
            maxY: Float,
            bitmapProporcii: Int,
            contentProporcii: Float
        ): FloatArray {
            // соотношение сторон
            val screenProporcii: Float = (myRenderer.width * maxX) / (myRenderer.height * maxY)
            val proporcii = bitmapProporcii / contentProporcii
            var sizeX = (contentProporcii / screenProporcii) * maxX
            var sizeY = maxY
            if (sizeX > maxX) {
                val temp = maxX / sizeX
                sizeX *= temp
                sizeY *= temp
            }
            if (sizeY > maxY) {
                val temp = maxY / sizeY
                sizeX *= temp
                sizeY *= temp
            }
            // bitmapProporcii is 1 in the calls here, so this only undoes the division by
            // contentProporcii.
            sizeX *= proporcii
            return floatArrayOf(sizeX, sizeY)
        }

        override fun init() {
            // setPosition sets the sizes, updateFun can change count before loadedCount captures
            // it, and super.init then builds the matrices.
            setPosition()
            updateFun()
            super.init()
            loadedCount = count
            // позиции
            val loadedCountInt = ArrayList<Int>()
            // Splits count into decimal digits, so 305 gives [3, 0, 5].
            for (char in loadedCount.toString().toCharArray()) loadedCountInt.add(char.toString().toInt())
            digitNodes.clear()
            // высота одной цифры
            var numberHeight = sizeY
            for (i in loadedCountInt.indices) {
                val digit = loadedCountInt[i]
                val numberWidth = sizeX / loadedCountInt.size
                val digitHeight =
                    getContentNodeSize(
                        numberWidth * layers.last().size,
                        sizeY * layers.last().size,
                        1,
                        digitsSizes[digit][0]
                    )[1]
                // The smallest digit height is kept so all digits render at the same height.
                if (digitHeight < numberHeight) {
                    numberHeight = digitHeight
                }
            }
            // размеры цифр
            for (i in loadedCountInt.indices) {
                val digit = loadedCountInt[i]
                // Centres the digits in equal slots. With 3 digits, sizeX 0.3 and x 0.5, the
                // centres are 0.4, 0.5 and 0.6.
                val x = x + (i - loadedCountInt.size / 2f + 0.5f) * (sizeX / loadedCountInt.size)
                val numberWidth = sizeX / loadedCountInt.size
                val numberSize = getContentNodeSize(
                    numberWidth * layers.last().size,
                    numberHeight * layers.last().size,
                    1,
                    digitsSizes[digit][0]
                )
                digitNodes.add(
                    Node(
                        myRenderer.plane,
                        0,
                        digits[digit],
                        x * 2f - 1,
                        1f - y * 2f,
                        0f,
                        (numberSize[0] * 2f),
                        (numberSize[1] * 2f),
                        1f,
                        0f,
                        0f,
                        0f
                    )
                )
            }
        }

        // The counter ignores clicks.
        override fun click() {

        }

        open fun setPosition() {
            val interface3D: Interface3D = myRenderer.interface3D
            if (myRenderer.weightRatio > 1f) {
                sizeX = interface3D.sizeX_Horizontal
                sizeY = interface3D.sizeY_Horizontal
            } else {
                sizeX = interface3D.sizeX_Vertical
                sizeY = interface3D.sizeY_Vertical
            }
            // index picks a slot of width sizeX. With sizeX 0.1 and index 2, x is 0.25, or 0.75
            // when rightSide is set. y puts the button flush with the top edge.
            x = if (rightSide) 1 - (sizeX / 2 + sizeX * index) else sizeX / 2 + sizeX * index
            y = sizeY / 2
        }
    }
}
