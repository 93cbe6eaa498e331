/*
 * Keeps the game's screen fragments and picks which one draws. The constructor makes Loading both
 * the current and the pending fragment, then builds the other screens. Other code asks for a new
 * screen by setting nextFragment, and draw applies that change on its next call. The touch methods
 * only add SavedTouchAction records to a thread-safe queue.
 */
package ru.elvetec.gamelib

import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.min

class Interface3D(var myRenderer:MyRenderer, val myApplication: MyApplication) {
    inner class SavedTouchAction(var touchType:TouchType, var x:Float, var y:Float){
        var time:Long = System.currentTimeMillis()
    }
    enum class TouchType{
        Select,DeselectAll,Click,Move
    }
    var loading:MyFragment? = null
    private var _levelResult:LevelResult? = null
    /**
     * Created from the renderer's interface3D on first read, then cached, so later reads return
     * the same LevelResult.
     */
    val levelResult: LevelResult
        get() {
            if (_levelResult!=null) return _levelResult as LevelResult
            else
            {
                val top = LevelResult(myRenderer.interface3D)
                _levelResult = top
                return top
            }
        }
    var myFragment:MyFragment? = null
    private val savedTouchActions = ConcurrentLinkedQueue<SavedTouchAction>()
    lateinit var ramka0:TexturesCash.Texture
    lateinit var menu: MyFragment
    lateinit var play: MyFragment
    var paint:MyFragment? = null
    lateinit var settings: Settings
    lateinit var pause: MyFragment
    lateinit var exitApp: ExitApp
    lateinit var askFeedback: AskFeedback
    var showAds: ShowAds? = null
    /**
     * Order matters: menu must exist before addPaintButton is called on it, and that cast fails if
     * createMenu returns something other than a Menu. selectedLevel is clamped before the play
     * fragment is built, so maxLevels 40 with currentLevel 55 gives 40.
     */
    fun lateInitAll(){
        ramka0 = myRenderer.texturesCash.getTextureMasked(R.drawable.rates_fon, R.drawable.rates_fon_mask)
        menu = myApplication.createMenu(this)
        settings = Settings(this)
        pause = Pause(this)
        exitApp = ExitApp(this)
        askFeedback = AskFeedback(this)
        showAds = ShowAds(this)
        paint = myApplication.createPaint(this)
        if (paint!=null) (menu as Menu).addPaintButton()
        myRenderer.myApplication.selectedLevel = min(myApplication.levelIndexControl.maxLevels,myApplication.currentLevel)
        play = myApplication.createPlayFragment(this)
    }

    fun onConfigChanged(){
        myFragment?.initFragment()
    }
    val sizeY_Horizontal = 0.2f
    val sizeY_Vertical = 0.09f
    val sizeX_Horizontal = 0.12f
    val sizeX_Vertical = 0.15f
    var nextFragment:MyFragment? = null
    // Runs after all property initializers so that they do not overwrite the fragments set up here
    init {
        loading = Loading(this)
        myFragment = loading
        nextFragment = loading
        lateInitAll()
    }
    fun draw(){
        // The switch runs inside the draw call: the old fragment is hidden, then the new one is
        // set up and shown before it draws. Because init sets both fields to Loading, the first
        // call draws Loading with no switch.
        if (myFragment!=nextFragment) {
            myFragment?.hide()
            myFragment = nextFragment
            nextFragment?.initFragment()
            nextFragment?.show()
            nextFragment?.sendScreenName()
        }
        myFragment?.drawFragment()
    }
    fun drawAfterAll(){
        myFragment?.drawFragmentAfterAll()
    }

    fun step() {
    }

    fun select(x: Float, y: Float) {
        // Select and move store positions as fractions of the renderer size, so x 540 on a
        // 1080-wide surface becomes 0.5. Click stores x and y unchanged.
        val x2 = x / myRenderer.width
        val y2 = y / myRenderer.height
        savedTouchActions.add(SavedTouchAction(TouchType.Select,x2,y2))
    }
    fun deselectAll() {
        savedTouchActions.add(SavedTouchAction(TouchType.DeselectAll,0f,0f))
    }
    fun click(x: Float, y: Float) {
        savedTouchActions.add(SavedTouchAction(TouchType.Click,x,y))
    }
    fun move(x: Float, y: Float) {
        val x2 = x / myRenderer.width
        val y2 = y / myRenderer.height
        savedTouchActions.add(SavedTouchAction(TouchType.Move,x2,y2))
    }


}
