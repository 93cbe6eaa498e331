/*
 * Application subclass that builds the game's own pieces: renderer, level, touch control, paint,
 * menu and play fragment. Before base startup it fills the control-type table and the default
 * type. Afterwards it queues loader tasks for menu score fields, the three sound samples and the
 * privacy and wallpaper settings.
 */
package velravan.alexey.princess

import ru.elvetec.gamelib.AnyRenderer
import ru.elvetec.gamelib.ControlTypes
import ru.elvetec.gamelib.Interface3D
import ru.elvetec.gamelib.Menu
import ru.elvetec.gamelib.MultiTouchControlAbstract
import ru.elvetec.gamelib.MyApplication
import ru.elvetec.gamelib.MyFragment
import ru.elvetec.gamelib.MyRenderer
import ru.elvetec.gamelib.MyThreads
import ru.elvetec.gamelib.Paint
import ru.elvetec.gamelib.R
import ru.elvetec.girl_princess1.GirlRenderer

open class GameApplication : MyApplication() {
    override fun createRenderers(): AnyRenderer {
        System.out.println("MyApplication loadAll createRenderers start")
        // The girl renderer is attached to the game renderer before it is returned.
        // createOptionalTasks casts back to GameRenderer.
        val gameRenderer = GameRenderer(myRenderer)
        gameRenderer.girlRenderer = GirlRenderer(myRenderer)
        System.out.println("MyApplication loadAll createRenderers end")
        return gameRenderer
    }

    override fun createGame(currentLevel: Int) {
        // A negative level is ignored, and any existing level stays in place.
        if (currentLevel < 0) return
        level = Level(currentLevel, this)
    }

    override fun createTouchControl(): MultiTouchControlAbstract {
        return MyTouchControl(this)
    }

    override fun createPaint(interface3D: Interface3D): Paint {
        return KotlinPaint(interface3D)
    }

    override fun hash(): Int {
        return 2089800882
    }

    override fun createMyRenderer(): MyRenderer {
        return MyRenderer2(this)
    }

    override fun createMenu(interface3D: Interface3D): Menu {
        return MyMenu(interface3D)
    }

    /**
     * An empty store falls back to the same default type that onCreate sets.
     */
    override fun emptyStorage() {
        defControlType = ControlTypes.buttonsAndSwipes
    }

    override fun onCreate() {

        // The keys are localized labels, so if two labels are the same, the later entry overwrites
        // the earlier one.
        controlTypes[getString(R.string.controlTypeTapTap)] = ControlTypes.taptap
        controlTypes[getString(R.string.controlTypeButtons)] = ControlTypes.buttons
        controlTypes[getString(R.string.controlTypeSwipes)] = ControlTypes.swipes
        controlTypes[getString(R.string.controlTypeButtonsAndSwipes)] =
            ControlTypes.buttonsAndSwipes
        defControlType = ControlTypes.buttonsAndSwipes
        super.onCreate()

    }

    override fun createPlayFragment(interface3D: Interface3D): MyFragment {
        return MyPlayFragment(interface3D)
    }


    override fun createOptionalTasks() {
        // The cast holds only because createRenderers returns a GameRenderer.
        MyThreads.loaderMultyTask {
            (myRenderer.gameRenderer as GameRenderer).addScoreFieldsForMenu()
        }
        MyThreads.loaderMultyTask {
            // A failure is logged, and the samples not yet assigned keep their earlier values,
            // null at first.
            try {
                GameActivity.WIN = sounds.SoundSample(velravan.alexey.princess_core.R.raw.win)
                GameActivity.BONUS = sounds.SoundSample(velravan.alexey.princess_core.R.raw.bonus)
                GameActivity.FAIL = sounds.SoundSample(velravan.alexey.princess_core.R.raw.bul)
            } catch (e: Throwable) {
                myAnalitics.e(e, "load sounds")
            }
        }
        MyThreads.loaderMultyTask {
            myRenderer.interface3D.settings.Privacy("http://app-policy.example/privacy.html")
            myRenderer.interface3D.settings.Wallpaper()
        }
    }
}
