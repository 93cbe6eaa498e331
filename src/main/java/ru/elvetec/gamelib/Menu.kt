/*
 * Drives the main menu screen: a sideways strip of level cells that can be dragged with inertia,
 * an animated start button, settings and paint buttons, and a rates panel with its own on-screen
 * keyboard for editing the player's login. Touches reach MyScrollable through ScrollableFon.move,
 * which moves the shared scroll value, writes the rounded value into myApplication.selectedLevel
 * and rebuilds only the cells near it. Rates is built lazily: createRates stores levelRates, and
 * the next drawFragment constructs the panel. The panel's rows are rebuilt on the render pass
 * whenever needInitRates is set. Most parts defer visual rebuilds to draw by setting
 * needInit-style flags from click handlers.
 */
package ru.elvetec.gamelib

import android.content.Intent
import android.graphics.PointF
import android.util.SparseArray
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import java.util.ArrayList
import java.util.LinkedList
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Hooks the start, settings and level-select controls in through open add* methods, so a subclass
 * can swap or drop any of them; addPaintButton is left for subclasses to call.
 */
open class Menu (interface3D : Interface3D) : MyFragment(interface3D) {
    var rates:Rates?=null
    open var startButton:Button3D?=null
    var levelSelect:LevelSelect?=null
    var scoreFields:ArrayList<Button3DImage_Counter>?=null
    var paintButton:PaintButton?=null
    /**
     * Rating rows for the panel; rows and scroll limits are sized from this list, and its last
     * entry is treated as the current player.
     */
    var levelRates:List<Player>?=null
    var levelRatesGoogle:List<Player>?=null
    var googleSignInIntent:Intent? = null
    var googleRatesIntent:Intent? = null

    init {
        addStartButton()
        addSettingsButton()
        addLevelSelect()
    }

    /**
     * Owns the level strip and the toggle button above it; position is the target state (0 or 1)
     * and positionProgtess is the animated value that the layouts of the button, the background
     * and every cell multiply into their y.
     */
    inner class LevelSelect(myRenderer: MyRenderer) {
        var levelSelectButton:LevelSelectButton
        val myScrollable:MyScrollable
        /**
         * Amount positionProgtessNew moves per drawn frame, so a full 0 to 1 slide takes about ten
         * frames.
         */
        var stepDist=0.1f
        var positionProgtess=0f
        var positionProgtessNew=0f
        var position=0
        var needInit=false
        /**
         * The scrollable must be laid out first: LevelSelectButton.init reads scrollableFon.sizeY,
         * which scrollableFon.init has just set.
         */
        fun init(){
            myScrollable.init()
            levelSelectButton.init()
        }
        init {
            levelSelectButton=LevelSelectButton(myRenderer)
            myScrollable=MyScrollable(myRenderer)
        }
        inner class LevelSelectButton(myRenderer: MyRenderer) : Button3D(myRenderer) {
            var texture:TexturesCash.Texture?=null
            init {
                addButtonLayers()
                addLayer(myRenderer.texturesCash.getTextureFromString(interface3D.myRenderer.myApplication.getString(R.string.level),interface3D.myRenderer.fontSize*2),true)
                layers.last().size=0.8f
            }
            /**
             * Runs the slide animation once per frame and lays the strip out again only on frames
             * where the animated value actually changed.
             */
            override fun draw() {
                super.draw()
                if (needInit) {
                    // Set by levelWin: rebuilds the strip on the next draw, so the level just
                    // unlocked shows open. ShowAds.hide has already advanced the selected level.
                    this@LevelSelect.init()
                    needInit = false
                }
                // Snaps once within one step, so float drift from repeated 0.1 additions cannot
                // leave it short; e.g. 0.0 to 1.0 goes 0.1, 0.2 and so on, and the last remainder
                // under 0.1 snaps to exactly 1.
                if (abs(positionProgtessNew-position)<stepDist)positionProgtessNew=position.toFloat()
                else if(position>positionProgtessNew)positionProgtessNew+=stepDist
                else positionProgtessNew-=stepDist
                // Stops here when the value is settled, so a resting strip costs no re-layout.
                if (positionProgtess==positionProgtessNew) return
                positionProgtess=positionProgtessNew
                this@LevelSelect.init()
            }
            /**
             * In landscape (weightRatio above 1) the button rides on top of the strip background,
             * moving by that background's height per unit of positionProgtess; in portrait it
             * moves twice its own height per unit.
             */
            override fun init() {
                if(interface3D.myRenderer.weightRatio>1){
                    sizeX = 0.2f
                    sizeY = interface3D.sizeY_Horizontal*0.7f
                    x = 0.5f
                    y = sizeY/2 + myScrollable.scrollableFon.sizeY*positionProgtess
                }
                else{
                    x = 0.5f
                    y = interface3D.sizeY_Vertical/2+interface3D.sizeY_Vertical*2*positionProgtess
                    sizeX = 0.4f
                    sizeY = interface3D.sizeY_Vertical
                }

                super.init()
            }

            override fun click() {

                // Flips between 0 and 1; the draw loop then animates positionProgtess towards the
                // new target.
                position= (position+1)%2
                println("click position=$position")
            }
        }
        /**
         * Keeps level cells only for a window around scroll and handles drag, fling and
         * snap-to-level for the strip.
         */
        inner class MyScrollable(myRenderer: MyRenderer) {
            /**
             * Keyed by level index, so a cell is found or replaced by its index even though only a
             * window of them exists.
             */
            var anyLevels = SparseArray<AnyLevel>()
            /**
             * Fractional level index shown at the centre of the strip; whole numbers mean the
             * strip is resting on a level.
             */
            var scroll = -1f
            var scrollMax:Int = 0;
            var scrollSpeed=0f
            var scrollSpeedMax = 5f
            var scrollSpeedDecreaser = 0.03f
            var zamok=myRenderer.texturesCash.getTexture(R.drawable.zamok)
            var scrollableFon:ScrollableFon
            init{
                scrollableFon=ScrollableFon(myRenderer)
                // Opens on the player's current level, capped at the number of levels.
                scroll= Math.min(interface3D.myApplication.levelIndexControl.maxLevels,interface3D.myRenderer.myApplication.currentLevel).toFloat()
            }
            fun init(){
                scrollableFon.init()

                // Highest level that may be selected; cells above it are still built but show the
                // zamok texture and ignore clicks.
                scrollMax=Math.min(interface3D.myApplication.levelIndexControl.maxLevels,interface3D.myRenderer.myApplication.currentLevel)
                // Window is three levels either side of scroll, plus at most two past scrollMax;
                // e.g. scroll 5.4 and scrollMax 10 gives cells 2 to 8, while scroll 10 gives cells
                // 7 to 12.
                var scrollInt = Math.max(0f, scroll-3f).toInt()
                var scrollIntLast = Math.min(scrollMax+2f, scroll+3f).toInt()
                // drop level buttons that are out of the visible window
                for (i in anyLevels.size()-1 downTo 0) {
                    if (anyLevels.keyAt(i)<scrollInt||anyLevels.keyAt(i)>scrollIntLast) {
                        anyLevels.keyAt(i).run {
                            // Every cell holds its own digit texture from construction, locked
                            // or not. zamok is shared by every level and must stay.
                            anyLevels.get(this)?.textureDigit?.remove()
                            // The cell is read through valueAt(i) before anyLevels.remove shifts
                            // the array, and the downward loop keeps the lower indices valid after
                            // each removal.
                            allButtons.remove(anyLevels.valueAt(i))
                            allClickableButtons.remove(anyLevels.valueAt(i))

                            anyLevels.remove(this)
                        }
                    }
                }

                // New cells are created only for empty slots, so cells that stay in the window
                // keep their textures.
                for (k in scrollInt..(scrollIntLast)) {
                    if (anyLevels.get(k)==null) anyLevels.put(k, AnyLevel(interface3D.myRenderer,k))
                }
                // All cells are re-laid out every time, because each cell's x and alpha depend on
                // the new scroll.
                for (i in 0..(anyLevels.size()-1)) {
                    anyLevels.valueAt(i)?.init()
                }
            }
            /**
             * The single place that moves the strip: stores the exact position, mirrors its
             * rounded value into selectedLevel (2.5 rounds to 3) and rebuilds the window.
             */
            fun scrollTo(scrollPos:Float) {
                scroll = scrollPos
                var scrollInt = scrollPos.roundToInt()
                if (interface3D.myRenderer.myApplication.selectedLevel!=scrollInt)
                    interface3D.myRenderer.myApplication.selectedLevel= scrollInt
                this@LevelSelect.myScrollable.init()
            }
            /**
             * Clamps the target to [0, scrollMax]; e.g. scroll 9.8 plus 0.5 with scrollMax 10
             * lands on 10.
             */
            fun scroll(scrollSpeed:Float){
                scrollTo(Math.min(Math.max(0f,scroll+scrollSpeed),scrollMax.toFloat()))
            }
            /**
             * One cell of the strip; layer 0 is the separator and layer 1 is either the zamok
             * texture or this level's number, id+1.
             */
            inner class AnyLevel(myRenderer: MyRenderer, var id:Int) : Button3D(myRenderer) {
                val textureDigit=myRenderer.texturesCash.getTextureFromString((id+1).toString(),myRenderer.fontSize*2)
                init{
                    addLayer(myRenderer.texturesCash.getTexture(R.drawable.levels_separator))
                    // Starts with zamok; init replaces it with the digit whenever the level is
                    // within scrollMax.
                    addLayer(zamok,true)
                    layers.last().size=0.7f

                    this@Menu.allClickableButtons.add(this)
                }
                /**
                 * Jumps to this level only if it is open, and clears the fling speed and drag
                 * history so the background's draw does not carry the strip away again.
                 */
                override fun click() {
                    if (id<=scrollMax) scrollTo(id.toFloat())
                    scrollSpeed=0f
                    scrollableFon.moveCash.clear()
                }
                override fun init() {
                    // Cells above scrollMax show zamok; the cell at exactly scrollMax shows its
                    // number.
                    layers[1].texture=if(id>scrollMax) zamok else textureDigit
                    // Fades with distance from the centre: 0 gives 1, 1 gives about 0.55, 2 gives
                    // about 0.09, and from about 2.2 the value goes to 0 and below.
                    layers[1].color[3]=1f-Math.abs(id.toFloat()-scroll)/2.2f
                    layers[0].color[3]=layers[1].color[3]
                    val gameScore = interface3D.myRenderer.myApplication.gameScore
                    val maxScore = gameScore.getLevelBonuses(id)
                    val levelScore = gameScore.getLevelScore(id);
                    // The current top level and the ones past it stay white; earlier levels are
                    // tinted by score.
                    if(id>=scrollMax){
                        layers[1].color[0]=1f
                        layers[1].color[1]=1f
                        layers[1].color[2]=1f
                    }
                    else if (maxScore != 0) {
                        // With r = levelScore/maxScore, red is 1-3(r-0.5) and green is 3(r-0.5): r
                        // 0.5 gives (1, 0), r 0.8 gives (0.1, 0.9), and r 1 gives (-0.5, 1.5).
                        layers[1].color[0]=1f-(3*(levelScore*1f/maxScore-0.5f))
                        layers[1].color[1]=3*(levelScore*1f/maxScore-0.5f)
                        layers[1].color[2]=0f
                    }
                    if(interface3D.myRenderer.weightRatio>1){
                        // Five cells fit across the background, and the cell at scroll sits at x
                        // 0.5; e.g. with a background width of 0.5, cells are 0.1 wide and id =
                        // scroll+2 lands at 0.7.
                        sizeX=scrollableFon.sizeX/5
                        sizeY=scrollableFon.sizeY
                        x=0.5f+(id.toFloat()-scroll)*sizeX
                        // Uses the same y formula as ScrollableFon.init, so cells and background
                        // move together during the slide.
                        y=-sizeY/2+myScrollable.scrollableFon.sizeY*positionProgtess
                    }
                    else{
                        sizeX=interface3D.sizeX_Vertical
                        sizeY=interface3D.sizeY_Vertical
                        x=0.5f+(id.toFloat()-scroll)*sizeX
                        y=-interface3D.sizeY_Vertical/2+interface3D.sizeY_Vertical*2*positionProgtess
                    }
                    super.init()
                }
            }
            /**
             * Strip background that both receives drags and applies fling inertia; isSelected is
             * kept current by the callback stored in setSelectedFun.
             */
            inner class ScrollableFon(myRenderer: MyRenderer): Button3D(myRenderer), MyMovable {
                override var setSelectedFun:(Boolean)->Unit
                var isSelected=false

                /**
                 * Holds the last three drag speeds in screen units per millisecond; the oldest one
                 * becomes the fling speed.
                 */
                val moveCash = LinkedList<Float>()
                override fun draw() {
                    super.draw()
                    // Inertia only acts while no finger holds the strip; while dragging, move sets
                    // scroll directly.
                    if (!isSelected) {
                        moveCash.clear()
                        // (scroll+0.5)%1-0.5 is the signed distance to the nearest whole level for
                        // non-negative scroll; e.g. 3.97 gives -0.03. Motion stops once the speed
                        // is negligible and the strip is within 0.05 of a level.
                        if (Math.abs(scrollSpeed) < 0.0001 && Math.abs(((scroll + 0.5f) % 1f - 0.5f)) < 0.05f) scrollSpeed = 0f
                        else {
                            // pull the scroll towards the nearest whole level and slow down
                            scrollSpeed =
                                    scrollSpeed - (Math.rint(scroll.toDouble()).toFloat() - scroll) * 0.00001f
                            // Example: resting at 3.6 with no speed, rint gives 4, so the speed
                            // becomes -0.000004 and then -0.00000388 after the 0.97 damping, which
                            // scroll turns into a small move towards 4.
                            scrollSpeed = 0.97f * scrollSpeed
                            // Speed is dx per ms, so multiplying by frame time and the same factor
                            // 7 as move makes a fling continue at the pace of the finger that
                            // started it.
                            scroll(-scrollSpeed * 7 * myRenderer.frameTimeMs)
                        }
                    }
                    // While the strip is slid away, position is 0, and any leftover motion is
                    // dropped so it cannot drift unseen.
                    if(position==0){
                        scrollSpeed=0f
                        moveCash.clear()
                    }
                }
                init {
                    addLayer(myRenderer.texturesCash.getTextureMasked(R.drawable.frame2,R.drawable.frame2_mask))
                    this@Menu.allMovableButtons.add(this)
                    this@Menu.allSelectableButtons.add(this)
                    setSelectedFun= { selected -> isSelected=selected }
                }

                override fun click() {
                }
                override fun init() {
                    if(interface3D.myRenderer.weightRatio>1){
                        sizeX = 0.5f
                        sizeY = interface3D.sizeY_Horizontal*0.85f
                        x = 0.5f
                        y = -sizeY/2+sizeY*positionProgtess
                    }
                    else{
                        x = 0.5f
                        y = -interface3D.sizeY_Vertical/2+interface3D.sizeY_Vertical*2*positionProgtess
                        sizeX = 0.8f
                        sizeY = interface3D.sizeY_Vertical
                    }

                    super.init()
                }
                /**
                 * Only drags that start on the background count; a drag to the right (positive dx)
                 * lowers scroll and brings earlier levels to the centre.
                 */
                override fun move(dx: Float, dy: Float, point: PointF, timeMs: Long) {
                    if (isHere(point.x, point.y)) {
                        moveCash.offer(dx/timeMs)
                        if (moveCash.size>3) moveCash.removeFirst()
                        // Uses the oldest of the last three samples, so a final jerk before
                        // release has less effect on the fling speed.
                        myScrollable.scrollSpeed = (moveCash.firstOrNull())?:0f
                        myScrollable.scroll(-dx*7)
                    }
                }
            }
        }
    }

    /**
     * Rates panel: background, frame, toggle button, name label and input field, the scrolling
     * list of players and the keyboard, all laid out relative to fonImage.
     */
    inner class Rates {
        var stepDist=0.1f
        var fonImage: FonImage
        var ramkaImage: RamkaImage?=null
        var hideButton: HideButton
        var nameText: NameText
        var inputNameText: InputNameText
        var myRatesScrollable:MyRatesScrollable?=null
        var keyBoard: KeyBoard
        /**
         * Starts at 2 and aims for position 1; every part's y scales with positionProgtess through
         * fonImage.
         */
        var positionProgtess=2f
        var positionProgtessNew=1f
        var position=1

        init {
            // Times the construction of the parts and logs a breakdown only when the first four
            // took over 100 ms.
            val t0=System.currentTimeMillis()
            fonImage= FonImage()
            ramkaImage= RamkaImage()
            hideButton = HideButton()
            val t1=System.currentTimeMillis()
            nameText=NameText()
            val t2=System.currentTimeMillis()
            val t3=System.currentTimeMillis()
            inputNameText = InputNameText()
            val t4=System.currentTimeMillis()
            keyBoard = KeyBoard()
            val t5=System.currentTimeMillis()
            if(t4-t0>100) {
                interface3D.myRenderer.myApplication.myAnalitics.d("TMPTime RatesInit = ${t1 - t0},${t2 - t1},${t3 - t2},${t4 - t3},${t5 - t4}")
            }
        }
        /**
         * Handle of the running initRates job; it lets Rates.init avoid starting a second job
         * while one is active.
         */
        var initFuture: Deferred<*>?=null
        inner class FonImage : Button3D(interface3D.myRenderer) {
            init {
                addLayer(interface3D.ramka0)
            }

            /**
             * Every frame kicks Rates.init, which starts initRates only when no job is active, and
             * then draws.
             */
            override fun draw() {
                this@Rates.init()
                super.draw()
            }
            override fun init() {
                if(interface3D.myRenderer.weightRatio>1){
                    sizeX = 0.5f
                    sizeY = 0.5f
                    x = 0.5f
                    // With positionProgtess 0 it is centred at y 0.75 and spans 0.5 to 1; each
                    // unit of positionProgtess moves it by 0.85 of its height.
                    y = 1-sizeY/2+sizeY*0.85f*positionProgtess
                }
                else{
                    sizeX = 1f
                    sizeY = 0.5f
                    x = 0.5f
                    y = 1-sizeY/2+sizeY*0.85f*positionProgtess
                }

                super.init()
            }
        }

        /**
         * Frame for the player list: 95% of the background's width, 70% of its height, and shifted
         * by 10% of that height; the list rows are placed inside its bounds.
         */
        inner class RamkaImage : Button3D(interface3D.myRenderer) {

            init {
                addLayer(myRenderer.texturesCash.getTexture(R.drawable.frame1))
            }
            override fun init() {
                x = fonImage.x
                y = fonImage.y+fonImage.sizeY*0.10f
                sizeX = fonImage.sizeX*0.95f
                sizeY = fonImage.sizeY*0.7f
                super.init()
            }
        }
        /**
         * Toggle strip across the background, at 43% of its height from the centre.
         */
        inner class HideButton : Button3D(interface3D.myRenderer) {

            init {
                addButtonLayers()
                addLayer(myRenderer.texturesCash.getTextureFromString(interface3D.myRenderer.myApplication.getString(R.string.gameRates)),true)
                layers.last().size = 0.9f
            }
            override fun init() {
                sizeX=fonImage.sizeX*0.6f
                sizeY=fonImage.sizeY*0.12f
                x=fonImage.x
                y=fonImage.y-fonImage.sizeY*0.43f

                super.init()
            }
            /**
             * Also closes the keyboard and asks the input field to redraw, so the cursor bar is
             * removed.
             */
            override fun click() {
                position= (position+1)%2
                keyBoard.show=false
                inputNameText.needInit=true
            }
        }
        /**
         * Static label drawn in yellow, in the row shared with the input field.
         */
        inner class NameText : Button3D(interface3D.myRenderer) {

            init {
                addLayer(myRenderer.texturesCash.getTextureFromString(interface3D.myRenderer.myApplication.getString(R.string.enterName)),true)
                layers.last().color=floatArrayOf(1f,1f,0f,1f)
            }
            override fun init() {
                sizeX=fonImage.sizeX*0.3f
                sizeY=fonImage.sizeY*0.12f
                x=fonImage.x-fonImage.sizeX*0.2f
                y=fonImage.y-fonImage.sizeY*0.3f

                super.init()
            }
        }
        /**
         * List of rating rows; each row is three buttons (place, name, score) kept in three maps
         * keyed by row index, and only rows in the visible window are built.
         */
        inner class MyRatesScrollable(val loadedLevelRates: List<Player>) :MyMovable {
            /**
             * Highest allowed scroll in rows; init resets it from the list length and the frame
             * height.
             */
            var scrollMax:Int=10
            var lineSizeY=0.1f
            var scroll = -1f
            var playerPositions:SparseArray<EachPlayerPosition> = SparseArray()
            var playerNames:SparseArray<EachPlayerNames> = SparseArray()
            var playerScores:SparseArray<EachPlayerScore> = SparseArray()
            init {
                lineSizeY=if(interface3D.myRenderer.weightRatio>1) 0.1f else 0.05f
                this@Menu.allMovableButtons.add(this)
                init()
            }

            @Synchronized
            fun init() {
                lineSizeY=if(interface3D.myRenderer.weightRatio>1) 0.1f else 0.05f
                // Rows that fit in the frame; e.g. a frame height of 0.35 gives 3 rows in
                // landscape (0.1 each) and 7 in portrait (0.05 each).
                val drawLines = ((ramkaImage?.sizeY?:0f)/lineSizeY).toInt()
                // When the list is shorter than drawLines this goes negative, and the clamp in
                // scroll then yields that value; e.g. 2 players with 3 lines gives -1.
                scrollMax=(levelRates?.size?:0)-drawLines
                // Adding 0.95 drops a row once it is scrolled more than about 0.05 past the edge;
                // e.g. scroll 1.2 starts the window at row 2.
                var scrollInt = (Math.max(0f, scroll)+0.95f).toInt()
                // Ends at scroll+drawLines-1, and never past row 20; e.g. scroll 1.2 with 3 lines
                // ends at row 3.
                var scrollIntLast = Math.min(20, (scroll+drawLines-1).toInt())
                // The three maps are pruned separately, each from the top down, so removals do not
                // shift keys that are still to be checked.
                for (i in playerNames.size()-1 downTo 0) {
                    if (playerNames.keyAt(i)<scrollInt||playerNames.keyAt(i)>scrollIntLast) {
                        playerNames.valueAt(i).remove()
                        playerNames.remove(playerNames.keyAt(i))
                    }
                }
                for (i in playerPositions.size()-1 downTo 0) {
                    if (playerPositions.keyAt(i)<scrollInt||playerPositions.keyAt(i)>scrollIntLast) {
                        playerPositions.valueAt(i).remove()
                        playerPositions.remove(playerPositions.keyAt(i))
                    }
                }
                for (i in playerScores.size()-1 downTo 0) {
                    if (playerScores.keyAt(i)<scrollInt||playerScores.keyAt(i)>scrollIntLast) {
                        playerScores.valueAt(i).remove()
                        playerScores.remove(playerScores.keyAt(i))
                    }
                }
                // Window indices outside loadedLevelRates are skipped, so a short list builds only
                // the rows it has.
                for (k in scrollInt..(scrollIntLast)){
                    if (k in 0 until loadedLevelRates.size)
                {
                    if (playerPositions.get(k)==null) playerPositions.put(k,EachPlayerPosition(interface3D.myRenderer,k))
                    if (playerNames.get(k)==null) playerNames.put(k,EachPlayerNames(interface3D.myRenderer,k))
                    if (playerScores.get(k)==null) playerScores.put(k,EachPlayerScore(interface3D.myRenderer,k))
                }

                }

                // Every kept row is positioned again against the new scroll.
                for (i in 0..(playerNames.size()-1)) {
                    playerNames.valueAt(i).init()
                }
                for (i in 0..(playerPositions.size()-1)) {
                    playerPositions.valueAt(i).init()
                }
                for (i in 0..(playerScores.size()-1)) {
                    playerScores.valueAt(i).init()
                }
            }

            /**
             * Rows move only when the drag point is inside the frame; a drag of one lineSizeY
             * moves the list by exactly one row.
             */
            override fun move(dx: Float, dy: Float, point: PointF, timeMs: Long) {
                if (ramkaImage?.isHere(point.x, point.y) ?: false) {
                    scroll(-dy/lineSizeY)
                }
            }

            /**
             * Tears the list down completely: it stops receiving moves, and every row button is
             * removed and the maps are cleared.
             */
            fun remove(){
                this@Menu.allMovableButtons.remove(this)
                for (i in 0..(playerNames.size()-1)) {
                    playerNames.valueAt(i).remove()
                }
                for (i in 0..(playerPositions.size()-1)) {
                    playerPositions.valueAt(i).remove()
                }
                for (i in 0..(playerScores.size()-1)) {
                    playerScores.valueAt(i).remove()
                }
                playerScores.clear()
                playerPositions.clear()
                playerNames.clear()
            }
            fun scroll(deltaScroll:Float) {
                scroll = Math.min(Math.max(0f,scroll+deltaScroll), scrollMax.toFloat())
                // Defers the rebuild to drawFragment, which runs init on the next render pass.
                needInitRates=true
            }
            /**
             * Name cell of one row; loadedText tracks which string the current texture was made
             * from, so the texture is rebuilt only when the text changes.
             */
            inner class EachPlayerNames(myRenderer: MyRenderer, var id:Int) : Button3D(myRenderer) {
                var loadedText = loadedLevelRates[id].name
                init{
                    addLayer(myRenderer.texturesCash.getTextureFromString(loadedText),true)
                    layers.last().size=0.8f
                    // Starts fully transparent and fades in through draw.
                    layers.last().color[3]=0f
                }
                override fun init() {
                    if (ramkaImage!=null) {
                        sizeX=ramkaImage!!.sizeX*0.6f
                        sizeY=lineSizeY
                        x=ramkaImage!!.x
                        // Row id sits at the frame edge plus half a line, moved one lineSizeY per
                        // row away from scroll; the row equal to scroll lands first in the frame.
                        y=ramkaImage!!.y-ramkaImage!!.sizeY/2+lineSizeY/2+lineSizeY*(id-scroll)
                        // The last entry in the list is set apart by zeroing the blue channel of
                        // its text.
                        if(id==loadedLevelRates.size-1) layers.last().color[2]=0f
                    }
                    super.init()
                }
                override fun draw() {
                    if (keyBoard.show)return
                    // Adds 0.1 alpha per frame until 1, so a new row fades in over about ten
                    // frames; all rows are hidden while the keyboard is open.
                    layers.lastOrNull()?.color?.set(3, min(1f,layers[0].color[3]+0.1f))
                    // the last line shows the current player's own name
                    if(id==(levelRates?.size?:0)-1)
                    {
                        var login= interface3D.myRenderer.myApplication.login
                        // Logins shorter than two characters are shown as the enterName prompt
                        // instead.
                        if(login.length<2) login=interface3D.myRenderer.myApplication.getString(R.string.enterName)
                        if(loadedText!=login) {
                            // The old string texture is removed before it is replaced, because
                            // each name builds its own texture.
                            layers[0].texture?.remove()
                            loadedText=login
                            layers[0].texture = myRenderer.texturesCash.getTextureFromString(loadedText)
                            init()
                        }
                    }
                    super.draw()
                }
            }
            /**
             * Place cell of one row, placed at the frame's left side.
             */
            inner class EachPlayerPosition(myRenderer: MyRenderer, var id:Int) : Button3D(myRenderer) {
                init{
                    // Rows 0, 1 and 2 use the gold, silver and bronze images; later rows print
                    // positionInRating from levelRates.
                    var texture=when (id) {
                        0-> {
                            myRenderer.texturesCash.getTexture(R.drawable.gold)
                        }
                        1-> {
                            myRenderer.texturesCash.getTexture(R.drawable.silver)
                        }
                        2-> {
                            myRenderer.texturesCash.getTexture(R.drawable.bronze)
                        }
                        else->{
                            myRenderer.texturesCash.getTextureFromString(levelRates?.get(id)?.positionInRating.toString())
                        }
                    }
                    addLayer(texture,true)
                    layers.last().size=0.8f
                    layers.last().color[3]=0f
                }
                override fun init() {
                    if (ramkaImage!=null) {
                        sizeX=ramkaImage!!.sizeX*0.1f
                        sizeY=lineSizeY
                        x=ramkaImage!!.x-ramkaImage!!.sizeX*0.4f
                        y=ramkaImage!!.y-ramkaImage!!.sizeY/2+lineSizeY/2+lineSizeY*(id-scroll)
                        if(id==loadedLevelRates.size-1) layers.last().color[2]=0f
                    }
                    super.init()
                }
                override fun draw() {
                    if (keyBoard.show) return
                    layers.lastOrNull()?.color?.set(3, min(1f, layers[0].color[3] + 0.1f))
                    super.draw()
                }
            }
            /**
             * Score cell of one row, placed at the frame's right side; it shows levelScore from
             * levelRates and fades in the same way as the other cells.
             */
            inner class EachPlayerScore(myRenderer: MyRenderer, var id:Int) : Button3D(myRenderer) {
                init{
                    addLayer(myRenderer.texturesCash.getTextureFromString(levelRates?.get(id)?.levelScore.toString()),true)
                    layers.last().size=0.8f
                    layers.last().color[3]=0f
                }
                override fun init() {
                    if (ramkaImage!=null) {
                        sizeX=ramkaImage!!.sizeX*0.15f
                        sizeY=lineSizeY
                        x=ramkaImage!!.x+ramkaImage!!.sizeX*0.4f
                        y=ramkaImage!!.y-ramkaImage!!.sizeY/2+lineSizeY/2+lineSizeY*(id-scroll)
                        if(id==loadedLevelRates.size-1) layers.last().color[2]=0f
                    }
                    super.init()
                }
                override fun draw() {
                    if (keyBoard.show) return
                    layers.lastOrNull()?.color?.set(3, min(1f, layers[0].color[3] + 0.1f))
                    super.draw()
                }
            }
        }

        /**
         * Login field; layer 1 holds the text, with a "|" cursor inserted while the keyboard is
         * open.
         */
        inner class InputNameText : Button3D(interface3D.myRenderer) {
            var loadedText:String?=interface3D.myRenderer.myApplication.login
            override var setSelectedFun:(Boolean)->Unit
            /**
             * Lets click handlers ask for a rebuild that then happens inside draw.
             */
            var needInit=false
            init {
                addLayer(myRenderer.texturesCash.getTexture(R.drawable.frame1))
                addLayer(myRenderer.texturesCash.getTextureFromString(loadedText!!),true)
                layers.last().size=0.8f
                this@Menu.allSelectableButtons.add(this)
                setSelectedFun= { _ -> }
            }
            override fun draw() {
                if (needInit) {
                    init()
                    needInit=false
                }
               super .draw()
            }
            /**
             * Any hit test also moves the cursor, so Menu.click's isHere check places the cursor
             * before the click opens or feeds the keyboard.
             */
            override fun isHere(x: Float, y: Float):Boolean{
                val res= super .isHere(x, y)
                if (res) touch(x)
                return res
            }
            // moves the edit cursor to the touched place in the text
            fun touch(touchX:Float){
                if (!keyBoard.show) return
                var textLayer=layers.last()
                var textTexture=textLayer.texture as TexturesCash.TextureFromString?
                var textWidth=textLayer.calculateScaleXY().run { first*this@InputNameText.sizeX*textTexture!!.stringProporcii/textTexture!!.bitmapProporcii }
                // Maps the touch across the text width to a character slot; e.g. for a 4-character
                // login a touch at the centre gives (0+0.5)*4 = 2, shown as "abc|d".
                keyBoard.editPosition= (((touchX-this@InputNameText.x)/textWidth+0.5f)*interface3D.myRenderer.myApplication.login.length).toInt()
                // -1 means the cursor is before the first character, and length-1 means it is
                // after the last.
                keyBoard.editPosition= Math.max(-1,keyBoard.editPosition)
                keyBoard.editPosition= Math.min(interface3D.myRenderer.myApplication.login.length-1,keyBoard.editPosition)
                needInit=true
            }
            override fun click() {
                keyBoard.show=true
            }
            /**
             * Rebuilds the text texture only when the shown string changed, then places the field
             * beside the label, 20% of the background's width from its centre.
             */
            override fun init() {

                var text=interface3D.myRenderer.myApplication.login
                if (keyBoard.show) {
                    keyBoard.editPosition= Math.max(-1,keyBoard.editPosition)
                    keyBoard.editPosition= Math.min(text.length-1,keyBoard.editPosition)
                    // Inserts the bar after index editPosition; e.g. "abcd" with editPosition 1
                    // shows "ab|cd", and with -1 shows "|abcd".
                    text=text.substring(0,keyBoard.editPosition+1)+"|"+text.substring(keyBoard.editPosition+1,text.length)
                }
                else if (text.length<1)
                    text=interface3D.myRenderer.myApplication.getString(R.string.enterName)
                if (text!=loadedText) {
                    layers[1].texture?.remove()
                    layers[1].texture=myRenderer.texturesCash.getTextureFromString(text)
                    loadedText=text
                }
                sizeX=fonImage.sizeX*0.4f
                sizeY=fonImage.sizeY*0.1f
                x=fonImage.x+fonImage.sizeX*0.2f
                y=fonImage.y-fonImage.sizeY*0.3f
                super.init()
            }
        }
        /**
         * On-screen keyboard of five rows, drawn and hit only while show is true; editPosition is
         * the cursor that InputNameText renders and Letter.click edits.
         */
        inner class KeyBoard {
            /**
             * Starts on, so the first letter typed is a capital; shift turns itself off after one
             * capital.
             */
            var shift=true
            var show=false
            var buttons = ArrayList<ArrayList<Button3D>>()
            val enter="Ok"
            val back="back"
            val up="up"
            var editPosition=0
            init{
                buttons.add(ArrayList())
                buttons[0].add(Letter("!",0,0))
                buttons[0].add(Letter("@",0,1))
                buttons[0].add(Letter("^",0,2))
                buttons[0].add(Letter(".",0,3))
                buttons[0].add(Letter("_",0,4))
                buttons[0].add(Letter(",",0,5))
                buttons[0].add(Letter(enter,0,6))
                buttons.add(ArrayList())
                buttons[1].add(Letter(up,1,0))
                buttons[1].add(Letter("z",1,1))
                buttons[1].add(Letter("x",1,2))
                buttons[1].add(Letter("c",1,3))
                buttons[1].add(Letter("v",1,4))
                buttons[1].add(Letter("b",1,5))
                buttons[1].add(Letter("n",1,6))
                buttons[1].add(Letter("m",1,7))
                buttons[1].add(Letter(back,1,8))
                buttons.add(ArrayList())
                buttons[2].add(Letter("a",2,0))
                buttons[2].add(Letter("s",2,1))
                buttons[2].add(Letter("d",2,2))
                buttons[2].add(Letter("f",2,3))
                buttons[2].add(Letter("g",2,4))
                buttons[2].add(Letter("h",2,5))
                buttons[2].add(Letter("j",2,6))
                buttons[2].add(Letter("k",2,7))
                buttons[2].add(Letter("l",2,8))
                buttons.add(ArrayList())
                buttons[3].add(Letter("q",3,0))
                buttons[3].add(Letter("w",3,1))
                buttons[3].add(Letter("e",3,2))
                buttons[3].add(Letter("r",3,3))
                buttons[3].add(Letter("t",3,4))
                buttons[3].add(Letter("y",3,5))
                buttons[3].add(Letter("u",3,6))
                buttons[3].add(Letter("i",3,7))
                buttons[3].add(Letter("o",3,8))
                buttons[3].add(Letter("p",3,9))
                buttons.add(ArrayList())
                buttons[4].add(Letter("1",4,0))
                buttons[4].add(Letter("2",4,1))
                buttons[4].add(Letter("3",4,2))
                buttons[4].add(Letter("4",4,3))
                buttons[4].add(Letter("5",4,4))
                buttons[4].add(Letter("6",4,5))
                buttons[4].add(Letter("7",4,6))
                buttons[4].add(Letter("8",4,7))
                buttons[4].add(Letter("9",4,8))
                buttons[4].add(Letter("0",4,9))
            }
            /**
             * One key; letters keep lowercase and uppercase textures and swap them on init, while
             * the back and up keys use a single image for both states.
             */
            inner class Letter(var character:String,var line:Int,var position:Int): Button3D(interface3D.myRenderer) {
                val texture: TexturesCash.Texture
                val textureShift: TexturesCash.Texture
                init {

                    if(character==back)
                    {
                        textureShift=myRenderer.texturesCash.getTexture(R.drawable.back)
                        texture=textureShift
                    }
                    else if(character==up) {
                        textureShift=myRenderer.texturesCash.getTexture(R.drawable.up)
                        texture=textureShift
                    }
        else{
                        textureShift=myRenderer.texturesCash.getTextureFromString(character.uppercase(),myRenderer.fontSize*4)
                        texture=myRenderer.texturesCash.getTextureFromString(character,myRenderer.fontSize*4)
                    }
                    addLayer(myRenderer.texturesCash.getTexture(R.drawable.frame1))
                    addLayer(texture,true)
                }
                override fun init() {
                    // Each row fills the full width, so key width depends on the key count: 10
                    // keys give 0.1, 9 keys give about 0.111.
                    sizeX=1f/buttons[line].size
                    sizeY=0.07f
                    x=sizeX/2+sizeX*position
                    // Rows are 0.07 tall and row 0 sits against y = 1; e.g. row 4 is centred at
                    // 1-0.035-0.28 = 0.685.
                    y=1-sizeY/2-sizeY*line
                    layers[1].texture=if (shift) textureShift else texture

                    super.init()
                }
                /**
                 * Hidden keys never report a hit, so taps pass through them while the keyboard is
                 * closed.
                 */
                override fun isHere(x: Float, y: Float): Boolean {
                    if (!show) return false
                    return super.isHere(x, y)
                }
                override fun draw() {
                    if (!show) return
                    super.draw()
                }
                /**
                 * Every branch first clamps the cursor to the current login, then edits the stored
                 * login and sets the field to redraw.
                 */
                override fun click() {
                    var login=interface3D.myRenderer.myApplication.login
                    this@KeyBoard.editPosition= Math.max(-1,this@KeyBoard.editPosition)
                    this@KeyBoard.editPosition= Math.min(login.length-1,this@KeyBoard.editPosition)
                    if(character==enter){
                        show=false
                        inputNameText.needInit=true
                    }
                    else if(character==back){
                        if (editPosition>-1){
                        val editPositionNew =editPosition-1
                        // Deletes the character just before the cursor: "ab|cd" (editPosition 1)
                        // becomes "a|cd" with editPosition 0; at -1 there is nothing before the
                        // cursor, so nothing happens.
                        login=login.substring(0,editPosition)+login.substring(editPosition+1,login.length)
                        interface3D.myRenderer.myApplication.storage.setAny(Storage.LOGIN,login)
                            editPosition=editPositionNew
                    }
                    }
                    else if(character==up){
                        // Re-initialising the whole keyboard makes every letter key switch its
                        // texture at once.
                        shift=!shift
                        keyBoard.init()
                    }
                    else {
                        // Input stops once the login is 16 or more characters long.
                        if(login.length>15) return
                        // Inserts after the cursor and moves it one place: "ab|cd" plus x gives
                        // "abx|cd".
                        val loginBegin=login.substring(0,editPosition+1)
                        val loginEnd=login.substring(editPosition+1,login.length)
                        login=loginBegin+(if(shift)character.uppercase(Locale.getDefault()) else character)+loginEnd
                        interface3D.myRenderer.myApplication.storage.setAny(Storage.LOGIN,login)
                        editPosition+=1
                        // One-shot shift: after one capital, the keys go back to lowercase.
                        if(shift){
                            shift=false
                            keyBoard.init()
                        }
                    }
                    inputNameText.needInit=true

                }
            }
            /**
             * Lays out every key first, because the rescale below reads the scales that each key's
             * init produced.
             */
            fun init(){
                buttons.forEach { it.forEach { it.init() } }
                // scale every text key to the height of the smallest one
                var minPk:Float =buttons.filterIndexed { index, element -> index>0}.flatten().filter { (it.layers.last().texture is TexturesCash.TextureFromString) }.minOf { it.layers.last().calculateScaleXY().second }
                buttons.filterIndexed { index, element -> index>0}.flatten().filter { (it.layers.last().texture is TexturesCash.TextureFromString) }.forEach {
                    val pk=it.layers.last().calculateScaleXY()
                    // Starts from the key's own matrix and then scales the text so each glyph
                    // keeps its aspect ratio at the shared height; e.g. a scale of (0.6, 0.8) with
                    // minPk 0.5 becomes (0.375, 0.5). Row 0 is not included, and rows 1 to 4
                    // always hold string keys, so minOf has values to compare.
                    it.matrix.copyInto(it.layers.last().modelMatrix,0,0)
                    GLESProgramFactory.scaleMatrix(pk.first*(minPk)/pk.second,(minPk),1f, it.layers.last().modelMatrix)
                }
            }
            /**
             * Closes the keyboard whenever the panel's position is 1.
             */
            fun draw(){
                if (position==1) show=false
                if (!show) return
                buttons.forEach { it.forEach { it.draw() } }

            }
        }
        var needInitRates=true
        /**
         * Starts initRates(this@Menu) on MyThreads.scopeDef only when no job exists or the last
         * one has completed, so frequent calls from FonImage.draw never run two at once.
         */
        fun init(){
            if (initFuture==null||initFuture!!.isCompleted) {
                initFuture= MyThreads.scopeDef.async {initRates(this@Menu)}
            }
        }
    }

    /**
     * Copies rates into a local so the null check holds for the whole block; the field tap is
     * checked before the keys, so one tap can both place the cursor and open the keyboard.
     */
    override fun click(x: Float, y: Float) {
        super.click(x, y)
        val rates = this.rates
        if (rates != null) {
            if (rates.inputNameText.isHere(x, y)) rates.inputNameText.click()
            if (rates.keyBoard.show) {
                rates.keyBoard.buttons.forEach { line -> line.forEach { if (it.isHere(x, y)) it.click() } }
            }
        }
    }

    /**
     * Only stores the list; the Rates panel is built on a later drawFragment.
     */
    fun createRates(levelRates: List<Player>) {
        this.levelRates = levelRates
    }

    /**
     * Rebuilds the rate rows before drawing when a scroll asked for it, and clears the flag first
     * so a scroll made during the rebuild is handled on the next frame.
     */
    override fun drawFragment()  {
        if(rates?.needInitRates?:false)
        {
            rates?.needInitRates=false
            rates?.myRatesScrollable?.init()
        }
        super .drawFragment()

        // Builds the panel once, on the render pass after levelRates first arrives.
        if (levelRates!=null&&rates==null) rates= Rates()
    }
    /**
     * The keyboard runs after super.initFragment, so its rescaled key matrices are the last ones
     * written in this pass.
     */
    override fun initFragment() {
        rates?.myRatesScrollable?.init()
        super .initFragment()
        rates?.keyBoard?.init()
    }
    /**
     * Leaving the menu closes the keyboard and asks the field to drop its cursor bar for the next
     * time the menu is shown.
     */
    override fun hide() {
        rates?.keyBoard?.show=false
        rates?.inputNameText?.needInit=true
    }

    /**
     * Open so subclasses can change it; clickFun is a replaceable action that stops strip inertia,
     * switches to the play fragment, marks the level as in progress, hands it to Play and logs the
     * start.
     */
    open inner class StartButton(myRenderer: MyRenderer) : Button3D(myRenderer) {
        var xPeriod=500f
        var yPeriod=500f
        var clickFun:()->Unit
        init{

            addButtonLayers()
            layers[0].texture=myRenderer.buttonFon0Texture
            layers[1].texture=myRenderer.buttonDecor0Texture
            addLayer(myRenderer.texturesCash.getTextureFromString(interface3D.myRenderer.myApplication.getString(R.string.startButton),interface3D.myRenderer.fontSize*2),true)
            println("interface3D.myRenderer.fontSize=${interface3D.myRenderer.fontSize}")
            layers.last().size=0.8f
            clickFun={
                levelSelect?.myScrollable?.scrollSpeed=0f
                interface3D.nextFragment = interface3D.play
                interface3D.myRenderer.myApplication.level.status = LevelStatus.Progress
                (interface3D.play as? Play)?.level = interface3D.myRenderer.myApplication.level
                interface3D.myRenderer.myApplication.myAnalitics.i("start_level", "${interface3D.myRenderer.myApplication.level.levelId}")
            }
        }
        /**
         * Re-runs init every frame so the pulse follows the clock.
         */
        override fun draw() {
            init()
            super .draw()
        }
        override fun click() {
            clickFun()
        }
        override fun init() {
            // the button size pulses over time
            if(myRenderer.weightRatio>1){
                x = 0.5f
                y = 0.4f
                // With a period of 500, one cycle lasts 500·2π ≈ 3142 ms; taking the time modulo
                // that keeps the sine argument small. Landscape size varies in 0.2±0.02.
                sizeX = (Math.sin((System.currentTimeMillis().toDouble() % (xPeriod*2*PI))/xPeriod)*0.02+0.2f).toFloat()
                sizeY = (Math.sin((System.currentTimeMillis().toDouble() % (yPeriod*2*PI))/yPeriod)*0.02+0.2f).toFloat()
            }
            else{
                x = 0.5f
                y = 0.4f
                sizeX = (Math.sin((System.currentTimeMillis().toDouble() % (xPeriod*2*PI))/xPeriod)*0.03+0.5f).toFloat()
                sizeY = (Math.sin((System.currentTimeMillis().toDouble() % (yPeriod*2*PI))/yPeriod)*0.01+0.1f).toFloat()
            }

            super.init()
        }
    }
    /**
     * Square button in the first cell of the corner row: x = sizeX/2 puts its edge at 0; the menu
     * keeps no reference to it.
     */
    inner class SettingsButton(myRenderer: MyRenderer) : Button3D(myRenderer) {
        init{

                addButtonLayers()
                addLayer(myRenderer.texturesCash.getTexture(R.drawable.settings),true)
                layers.last().size = 0.7f
            }
        override fun init() {
            if(myRenderer.weightRatio>1){
                // Half a cell in, so the button's edge touches x = 0.
                x = 1*interface3D.sizeX_Horizontal/2
                y = interface3D.sizeY_Horizontal / 2
                sizeX = interface3D.sizeX_Horizontal
                sizeY = interface3D.sizeY_Horizontal
            }
            else{
                x = 1*interface3D.sizeX_Vertical/2
                y = interface3D.sizeY_Vertical / 2
                sizeX = interface3D.sizeX_Vertical
                sizeY = interface3D.sizeY_Vertical
            }

            super.init()
        }
        override fun click() {
            interface3D.myRenderer.myApplication.myAnalitics.i("Button_click", "Settings")
            interface3D.nextFragment = interface3D.settings
        }
    }
    /**
     * Same shape as the settings button, in the second cell of the row (x = 3·sizeX/2).
     */
    inner class PaintButton(myRenderer: MyRenderer) : Button3D(myRenderer) {
        init{

            addButtonLayers()
            addLayer(myRenderer.texturesCash.getTexture(R.drawable.paint_button),true)
            layers.last().size = 0.7f
        }
        override fun init() {
            if(myRenderer.weightRatio>1){
                x = 3*interface3D.sizeX_Horizontal/2
                y = interface3D.sizeY_Horizontal / 2
                sizeX = interface3D.sizeX_Horizontal
                sizeY = interface3D.sizeY_Horizontal
            }
            else{
                x = 3*interface3D.sizeX_Vertical/2
                y = interface3D.sizeY_Vertical / 2
                sizeX = interface3D.sizeX_Vertical
                sizeY = interface3D.sizeY_Vertical
            }

            super.init()
        }
        override fun click() {
            interface3D.myRenderer.myApplication.myAnalitics.i("Button_click", "Paint")
            interface3D.nextFragment = interface3D.paint
        }
    }
    /**
     * Open so a subclass menu can build a different strip or none at all.
     */
    open fun addLevelSelect() {
        levelSelect = LevelSelect(interface3D.myRenderer)
    }
    open fun addPaintButton() {
        paintButton = PaintButton(interface3D.myRenderer)
    }
    open fun addSettingsButton() {
        SettingsButton(interface3D.myRenderer)
    }
    open fun addStartButton() {
        startButton = StartButton(interface3D.myRenderer)
    }

    /**
     * Label for the total score across all levels; setting text is enough, because draw notices
     * the change and rebuilds the texture.
     */
    inner class Score() : Button3D(this@Menu.interface3D.myRenderer) {
        var text: String
        private var loadedText: String
        init {
            addLayerFon()
            text=""+myRenderer.myApplication.scoreAllLevels
            loadedText=text
            addLayer(myRenderer.texturesCash.getTextureFromString(text),true)
        }

        override fun draw() {
            if (text != loadedText) init()
            super.draw()
        }

        override fun init() {
            if (text!=loadedText) {
                layers[1].texture?.remove()
                layers[1].texture = myRenderer.texturesCash.getTextureFromString(text)
                loadedText=text
            }
            if(interface3D.myRenderer.weightRatio>1){
                // Twice a cell wide and centred one cell from x = 1, so its far edge sits at x =
                // 1.
                x = 1 - interface3D.sizeX_Horizontal
                y = interface3D.sizeY_Horizontal / 2
                sizeX = interface3D.sizeX_Horizontal*2
                sizeY = interface3D.sizeY_Horizontal
            }
            else{
                x = 1 - interface3D.sizeX_Vertical
                y = interface3D.sizeY_Vertical / 2
                sizeX = interface3D.sizeX_Vertical*2
                sizeY = interface3D.sizeY_Vertical
            }

            super.init()
        }
        override fun click() {
            interface3D.myRenderer.myApplication.myAnalitics.d("TMP", "ScoreButton click")
        }
    }

    /**
     * Back from the menu leaves the app rather than going to another fragment.
     */
    override fun onBackPressed() {
        interface3D.nextFragment = interface3D.exitApp
    }

    /**
     * Only flags the strip; the rebuild that unlocks the new level happens on its next draw.
     */
    fun levelWin(level:Int){
        levelSelect?.needInit=true
    }

    /**
     * Refreshes ratings, syncs the strip to the selected level, and prepares a new game if the
     * last one was started.
     */
    override fun show()  {
        val player = levelRates?.lastOrNull()
        // netServices.gameRates is evaluated only when there are no rates or the last entry's
        // score differs from scoreAllLevels.
        if (player == null || player.levelScore != interface3D.myRenderer.myApplication.scoreAllLevels) interface3D.myRenderer.myApplication.netServices.gameRates
        // Sets the strip position directly; the cells move to it when the strip is next
        // initialised.
        levelSelect?.myScrollable?.scroll = interface3D.myRenderer.myApplication.selectedLevel.toFloat()
        // A level with any status other than New was already started, so a fresh game is created.
        if(interface3D.myRenderer.myApplication.level.status!= LevelStatus.New)interface3D.myApplication.createGame()
    }

    /**
     * Logs the menu screen name, plus a debug line naming the fragment.
     */
    override fun sendScreenName() {
        interface3D.myRenderer.myApplication.myAnalitics.d("TMP", "nextFragment= Menu")
        interface3D.myRenderer.interface3D.myRenderer.myApplication.myAnalitics.d("Menu")
    }
}
