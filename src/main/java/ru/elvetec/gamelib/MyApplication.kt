/*
 * Application base class that builds the game's shared services at startup, drives the loading
 * screen and holds the current level. Each service is a lazy coroutine that onCreate starts; its
 * getter blocks the caller with runBlocking until that service exists. After onCreate,
 * myApplicationLateInitTask runs sizing and storage setup, then loadAllTask. loadAllTask launches
 * loadControl, which waits for the core services and every MyThreads.mainLoader task while it
 * updates the loading text. When those are done, it sets isLoaded, warms GLES resources and calls
 * allLoaded. Subclasses supply the renderers, touch control, game creation and an expected package
 * hash.
 */
package ru.elvetec.gamelib

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.widget.Toast
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import java.util.concurrent.FutureTask
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

abstract class MyApplication : Application() {
    var mainActivity: MainActivity? = null
    var isDebug = false

    var isLoaded: Boolean = false
    val startTime = System.nanoTime()
    var controlType: ControlTypes? = null
    abstract fun createRenderers(): AnyRenderer
    private var levelAbstract: LevelAbstract?=null

    companion object {
        private const val SetWallpaperCode: Int = 221
        val setWallpaperCode: Int
            get() {
                return SetWallpaperCode
            }


        /**
         * Returns false only when GLESProgramFactory.hashCode of the package name differs from
         * hash(), and logs both values. Any Throwable raised during the comparison is printed and
         * the method returns true.
         */
        fun checkPackage(application: MyApplication): Boolean {
            val pn = application.packageName
            val tt: Int = GLESProgramFactory.hashCode(pn)
            try {
                if (tt != application.hash()) {
                    application.myAnalitics.d("pn", "timez:$tt   pn="+pn)
                    return false
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return (true)
        }

        /**
         * Builds a plain-text report that starts with the app version name, when the package
         * manager can supply it. If e is given, the stack trace follows, cut so it begins at its
         * first "Caused by" line. If there is no such line, the whole trace is kept.
         */
        fun getTrace(
            e: Throwable?, context: Context
        ): String {
            val st = StringBuilder("Exception in  \n")
            var appVersion: String? = null
            try {
                val pInfo = context.packageManager.getPackageInfo(
                    context.packageName, 0
                )
                appVersion = "Version:  " + pInfo.versionName
            } catch (ee: Exception) {
                ee.printStackTrace()
            }
            if (appVersion != null) {
                st.append("appVersion:$appVersion\n")
            }
            if (e != null) {
                val errors: Writer = StringWriter()
                e.printStackTrace(PrintWriter(errors))
                var stacktrace = errors.toString()
                val causedPos = stacktrace.indexOf("Caused by")
                stacktrace = stacktrace.substring(if (causedPos >= 0) causedPos else 0)
                st.append(stacktrace)
            }
            return st.toString()
        }
    }


    /**
     * Called through the lazy touch-control coroutine, so the result is built on a background
     * coroutine and not on the caller's thread.
     */
    abstract fun createTouchControl(): MultiTouchControlAbstract
    open fun loadRates() {
        netServices.GameRatesDawnloader()
    }

    open fun createGame(currentLevel: Int) {
    }

    open fun createMenu(interface3D: Interface3D): Menu {
        return Menu(interface3D)
    }

    open fun createPlayFragment(interface3D: Interface3D): MyFragment {
        return Play(interface3D)
    }
    open fun createPaint(interface3D: Interface3D): MyFragment? {
        return null
    }

    /**
     * Builds the game for the level held in levelIndexControl.selectedLevel.
     */
    open fun createGame() {
        createGame(selectedLevel)
    }

    /**
     * Shows the feedback request at most once per install. Once the stored FEEDBACK flag is true
     * it returns false. From currentLevel 5 on, it sets that flag, restarts the ad timer so an ad
     * does not follow straight after, and queues the askFeedback fragment.
     */
    fun askFeedback(): Boolean {
        if (storage.getboolean(Storage.FEEDBACK)) return false
        if (currentLevel >= 5) {
            storage.setAny(Storage.FEEDBACK, true)
            adsControl.lastAdTime = System.currentTimeMillis()
            myRenderer.interface3D.nextFragment = myRenderer.interface3D.askFeedback
            return true
        }
        return false
    }

    open fun pause() {
        if (level.status == LevelStatus.Progress) level.status = LevelStatus.Pause
    }

    /**
     * Does not restart play: a level in Progress is moved to Pause, as in pause(). If the app was
     * showing ads, it returns to the menu. The renderer's speed control is reset, and failures are
     * reported to analytics rather than thrown.
     */
    open fun resume() {
        try {
            if (level.status == LevelStatus.Progress) level.status = LevelStatus.Pause
            if (myRenderer.interface3D.myFragment == myRenderer.interface3D.showAds) {
                myRenderer.interface3D.nextFragment = myRenderer.interface3D.menu
            }
            myRenderer.renderSpeedControl.reset()
        } catch (e: Throwable) {
            e.printStackTrace()
            myAnalitics.e(e)
        }
    }

    var defInSampleSize = 1
    /**
     * Expected value for checkPackage; subclasses return the hash that matches their package name.
     */
    open fun hash(): Int {
        return 0
    }

    /**
     * Picks a bitmap downscale factor from screen size and free memory. The factors keep their
     * values between calls. By size, it doubles while 512 / factor / shortSide > 1, up to 16; a
     * short side of 200 gives 2 (2.56), then 4 (1.28), then stops (0.64). By memory, it doubles
     * while 100 / factor / freeMB > 1, up to 4; 30 MB free reaches 4. The result is the larger of
     * the two factors, capped at 4.
     */
    private fun calculateDefInSampleSize(): Int {
        val dm = resources.displayMetrics
        val dim = min(dm.widthPixels, dm.heightPixels)
        while (512f / inSampleBySize / dim > 1 && inSampleBySize < 16) inSampleBySize *= 2
        val mi = ActivityManager.MemoryInfo()
        (getSystemService(ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
        // Converts bytes to megabytes; with zero megabytes the memory loop is skipped and no
        // division by zero happens.
        val availableMegs = mi.availMem / 1048576L
        if (availableMegs > 0) {
            while (100f / inSampleByMemory / availableMegs > 1 && inSampleByMemory < 4) inSampleByMemory *= 2
        }
        return min(4, max(inSampleBySize, inSampleByMemory))
    }

    var fpsGame = 45
    var fpsWallpaper = 30

    var inSampleByMemory = 1
    var inSampleBySize = 1


    fun settingsMessage(type: String, message: String) {}

    var defControlType = ControlTypes.swipes
    val controlTypes = HashMap<String, ControlTypes>()
    private fun loadControlType(): ControlTypes {
        try {
            var saved: String? = null

            try {
                saved = storage.getAny("controlType")
                    .toString()
            } catch (e: ClassCastException) {

            }
            // Substring match against the stored text. The longest constant name contained wins,
            // so "buttonsAndSwipes" is not read as "buttons". A ClassCastException leaves saved
            // null and the default is returned.
            if (saved != null) for (t in ControlTypes.values().sortedByDescending { it.name.length }) {
                if (saved.contains(t.name)) {
                    return t
                }
            }
        } catch (e: Throwable) {
            myAnalitics.e(e)
        }
        return defControlType

    }

    var wallpaperService: OpenGLES2WallpaperService? = null
    var preloadAllAvailable = true
    /**
     * Each step is queued separately. Control type, first-run data and the volume stream run as
     * MyThreads loader tasks. Sounds and the loading-progress loop run as coroutines. loadControl
     * waits for the loader tasks, so these must be queued before or as it starts.
     */
    private fun loadAllTask() {
        MyThreads.loaderMultyTask {
            controlType = loadControlType()
        }

        if (isFirstRun()) {
            MyThreads.loaderMultyTask {
                sendUserData()
            }
        }

        System.out.println("MyApplication loadAll createOptionalTasks")
        createOptionalTasks()


        MyThreads.loaderMultyTask {
            // Routes the hardware volume keys to the music stream while the activity is shown.
            mainActivity?.volumeControlStream = AudioManager.STREAM_MUSIC
        }


        MyThreads.scopeDef.launch{loadSounds()}
        MyThreads.scopeDef.launch{loadControl()}
    }

    open suspend fun loadSounds(){}

    private fun addThrowableCatcher() {
        // Sends every uncaught exception, with the thread name, to analytics; no handler that was
        // installed before is chained.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            myAnalitics.e(e, thread.name)
        }
    }


    /**
     * Each creator is LAZY: nothing is built until onCreate calls start() or a getter first awaits
     * it. Awaiting a lazy Deferred also starts it.
     */
    val _myAnaliticsCreater: Deferred<MyAnalyticsStack> = MyThreads.scopeDef.async(start = CoroutineStart.LAZY) {
        createAnalytics()
    }

    fun createAnalytics(): MyAnalyticsStack {
        return MyAnalytics(this)
    }

    private val _soundCreater = MyThreads.scopeDef.async(start = CoroutineStart.LAZY) {
        SoundPoolManager(this@MyApplication)
    }


    private val _musicCreater = MyThreads.scopeDef.async(start = CoroutineStart.LAZY) {
        Music(this@MyApplication)
    }
    private val _bitmapMetods = MyThreads.scopeDef.async(start = CoroutineStart.LAZY) {
        BitmapMetods(this@MyApplication)
    }
    private val _netServicesCreater = MyThreads.scopeDef.async(start = CoroutineStart.LAZY) {
        NetServices(this@MyApplication)
    }


    private var _storageCreater = MyThreads.scopeDef.async(start = CoroutineStart.LAZY) {
       Storage(this@MyApplication)
    }

    /**
     * Started in onCreate like the others: the renderer reads resources, which need the base
     * context that is attached only after the application object is constructed.
     */
    private val _myRendererCreater = MyThreads.scopeDef.async(start = CoroutineStart.LAZY) {
        createMyRenderer()
    }

    private val _mySettingsCreater = MyThreads.scopeDef.async(start = CoroutineStart.LAZY) {
        MySettings(this@MyApplication)
    }

     private val _adsControlCreater = MyThreads.scopeDef.async(start = CoroutineStart.LAZY) {
        AdsControl(this@MyApplication)
    }


    private val _touchControlCreater = MyThreads.scopeDef.async(start = CoroutineStart.LAZY) {
        createTouchControl()
    }



    private val _gameScore = MyThreads.scopeDef.async(start = CoroutineStart.LAZY) {
        createGameScore()
    }



    private val _levelIndexControl = MyThreads.scopeDef.async(start = CoroutineStart.LAZY) {
        LevelIndexControl(this@MyApplication)
    }




    open fun addADS(){

    }

    /**
     * Reads and then sets the notFirstLoad flag, so it returns true only on the very first call on
     * this install. Any later call, even in the same run, returns false.
     */
    fun isFirstRun(): Boolean {
        val result = storage.getBoolean("notFirstLoad") == null
        storage.setAny("notFirstLoad", true)
        return result
    }

    val login: String
        get() {
            return storage.getString(Storage.LOGIN) ?: ""
        }

    open fun emptyStorage() {

    }


    val availableCoins: Int
        get() {
            return gameScore.getAvailableScore()
        }

    val spended: Int
        get() {
            return gameScore.spendedSumm
        }

    /**
     * Maps to the highest unlocked level, not the level being played. The level being played is
     * selectedLevel.
     */
    var currentLevel: Int
        get() {
            return levelIndexControl.maxAvailableLevel
        }
        set(value) {
            levelIndexControl.maxAvailableLevel = value
        }


    open fun nextMusic() {

    }

    /**
     * Each of these getters blocks the calling thread until its service has been built; calling
     * them on the main thread before construction ends stalls the UI.
     */
    val sounds get() = runBlocking { _soundCreater.await() }
    /**
     * Stays null until the music getter has been read once, so callers can check for music without
     * forcing its creation.
     */
    val musicOrNull get() = musicInstance
    private var musicInstance:Music? = null
    val music get() = runBlocking {
        musicInstance = _musicCreater.await()
        musicInstance!!
    }
    val bitmapMetods get() = runBlocking { _bitmapMetods.await() }
    val netServices get() = runBlocking { _netServicesCreater.await() }
    val adsControl get() = runBlocking { _adsControlCreater.await() }
    val mySettings get() = runBlocking { _mySettingsCreater.await() }
    val storage get() = runBlocking {_storageCreater.await() }
    val touchControlAbstract get() = runBlocking { _touchControlCreater.await() }
    val myAnalitics get() = runBlocking { _myAnaliticsCreater.await() }


    /**
     * Runs off the main thread. It needs the renderer (through plane) and storage, so it waits on
     * them implicitly. When the preferences are empty, emptyStorage runs before selectedLevel is
     * copied from currentLevel, so on a fresh install play starts at the highest unlocked level.
     */
    fun myApplicationLateInitTask() {
        MyThreads.scopeDef.launch {
            myRenderer.plane.loadToGLES()
            val ts = System.nanoTime()
            defInSampleSize = calculateDefInSampleSize()
            if (storage.mSettings.all.isEmpty()) emptyStorage()
            selectedLevel = currentLevel
            System.out.println("myApplicationLateInitTask " + (System.nanoTime() - ts) / 1000000 + " ms")
            loadAllTask()
        }
    }

    open fun createGameScore() = GameScore(this@MyApplication)
    private suspend fun loadControl() {
        // Waits for analytics first so every later log line has a sink, then for the other core
        // services in a fixed order.
        myAnalitics.d("MyApplication loadAll start control done:${MyThreads.mainLoader.count { it.isCompleted }}/${MyThreads.mainLoader.size}")
        var currentProgress = 0F
        _myAnaliticsCreater.await()

        myAnalitics.d("MyApplication loadAll await -1 availableProcessors=" + Runtime.getRuntime().availableProcessors())
        _soundCreater.await()

        myAnalitics.d("MyApplication loadAll await 0 availableProcessors=" + Runtime.getRuntime().availableProcessors())
        _netServicesCreater.await()
        _bitmapMetods.await()
        _myRendererCreater.await()
        // The renderer's inner game-renderer creator must finish too, not just the renderer
        // object.
        myRenderer._gameRendererCreater.await()
        myAnalitics.d("MyApplication loadAll await 1")
        _mySettingsCreater.await()
        _storageCreater.await()

        myAnalitics.d("MyApplication loadAll await 2 ")
        _adsControlCreater.await()
        _touchControlCreater.await()

        myAnalitics.d("MyApplication loadAll await done")
        // Progress counts only the loader tasks that finish after this point. Say 3 of 8 were
        // already done and 5 are done now: (5 - 3) / max(1, 8 - 3) = 0.4. The max keeps the
        // divisor at 1 or more when everything had already finished.
        val lastDoneCount = MyThreads.mainLoader.filter { it.isCompleted }.size
        // Polls every 100 ms until all loader tasks are complete or the thread is interrupted. An
        // InterruptedException is swallowed, so the loop is left only by its condition.
        while (MyThreads.mainLoader.filter { !it.isCompleted }.isNotEmpty() && !(Thread.currentThread().isInterrupted)) {
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
            } catch (ig: Throwable) {
                ig.printStackTrace()
            }
            // The bar is redrawn only while the current loading fragment is a Loading instance.
            if (myRenderer.interface3D.loading != null && myRenderer.interface3D.loading is Loading) {
                myAnalitics.d("MyApplication loadAll done:${(MyThreads.mainLoader.filter { it.isCompleted }.size)}/${MyThreads.mainLoader.size}")
                currentProgress =
                    (MyThreads.mainLoader.filter { it.isCompleted }.size - lastDoneCount) / (max(
                        1f,
                        MyThreads.mainLoader.size.toFloat() - lastDoneCount
                    ))
                System.out.println("MyApplication loadAll currentProgress=" + currentProgress + "  progress=" + currentProgress )
                (myRenderer.interface3D.loading as Loading).loadingText.createText(
                    currentProgress
                )
            }
        }
        isLoaded = true
        if (preloadAllAvailable) {
            // Uses the first registered GLES thread. The task forces every cached texture and
            // every program to be created on that thread, so the first frames do not pay for it.
            // With no thread registered, nothing is preloaded.
            myRenderer.glesTaskQueue.keys.elementAtOrNull(0)
                ?.let { glesThread: Long ->
                    myRenderer.addGLESTask(FutureTask {

                        for (t in myRenderer.texturesCash.cash.values) {
                            t.getGLESTexture()
                        }

                        for (p in myRenderer.allPrograms) {
                            p.getValue(glesThread)
                        }
                    }, glesThread)
                    System.out.println("preCash to thread$glesThread")
                }

        }

        allLoaded()

        // 10,000,000,000 ns equals 10 seconds.
        myRenderer.qualityCheckDelayNanoSec = 10000000000L
    }


    /**
     * Switches to the menu and starts music. It logs the seconds since the application object was
     * built, taken from startTime in nanoseconds.
     */
    open fun allLoaded() {

        myRenderer.interface3D.nextFragment = myRenderer.interface3D.menu
        nextMusic()

        myAnalitics.i("allLoaded/Sec", ((System.nanoTime() - startTime) / 1000000 / 1000f).toString()
        )

    }

    var adsDelay_ms = 30000

    open fun sendUserData() {
        // Configuration.locales exists from Android N; older versions use the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val language =
                this@MyApplication.resources.configuration.locales[0].language
            myAnalitics.i("Lang", language)
        } else {
            val language =
                this@MyApplication.resources.configuration.locale.language
            myAnalitics.i("Lang", language)
        }

        myAnalitics.i("inSampleBySize", "" + inSampleBySize)
        myAnalitics.i("inSampleByMemory", "" + inSampleByMemory)
        myAnalitics.i("defInSampleSize", "" + defInSampleSize)
    }




    val levelLock: Any = Any()
    open fun createMyRenderer() = MyRenderer(this@MyApplication)
    open fun createOptionalTasks(){}

    val myRenderer
        get() =
            runBlocking { _myRendererCreater.await() }

    /**
     * All service creators start before super.onCreate, with the renderer first. Each runs on
     * MyThreads.scopeDef, so construction overlaps the rest of startup.
     */
    override fun onCreate() {
        System.out.println("MyApplication loadAll onCreate")
        _myRendererCreater.start()
        _myAnaliticsCreater.start()
        _soundCreater.start()
        _netServicesCreater.start()
        _bitmapMetods.start()
        _mySettingsCreater.start()
        _storageCreater.start()
        _adsControlCreater.start()
        _touchControlCreater.start()
        _gameScore.start()
        _levelIndexControl.start()
        super.onCreate()

        startStrictDetection()
        myApplicationLateInitTask()
    }

    /**
     * Only in debug builds. It logs main-thread disk access and other thread violations, plus
     * leaked SQLite objects. Leaked closable objects are added to the VM policy only on Android R
     * or newer.
     */
    fun startStrictDetection() {
        if (isDebug) {

            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectAll()
                    .penaltyLog()
                    .build()
            )
            val vmPolicyBuilder = StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .penaltyLog()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                vmPolicyBuilder.detectLeakedClosableObjects()
            StrictMode.setVmPolicy(vmPolicyBuilder.build())
        }
    }


    fun setWallpaper0() {
        val component = ComponentName(packageName, this.packageName + ".Wallpaper")
        val intent = Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER")
        intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", component)
        mainActivity?.startActivityForResult(intent, SetWallpaperCode)
    }

    fun setWallpaper1() {
        val intent = Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER")
        mainActivity?.startActivityForResult(intent, SetWallpaperCode)
    }

    var setWallpaperMethod = 0
    fun setWallpaper2() {

        val intent = Intent()
        intent.action = "com.bn.nook.CHANGE_WALLPAPER"
        mainActivity?.startActivityForResult(intent, SetWallpaperCode)
    }

    fun wallpaperUnawailable() {
        mainActivity?.let { activity ->
            activity.runOnUiThread {
                Toast.makeText(activity, "Sorry. Unavailable... :(", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Tries one way to open the wallpaper picker, chosen by setWallpaperMethod. If the intent
     * throws, wallpaperIntentFailed moves to the next method and calls this again. Method 3 logs
     * the failure and moves on to 4; 4 and above show a toast and stop. The chain goes 0, 1, 2, 3,
     * then the toast.
     */
    fun setWallpaperIntent() {
        System.out.println("Wallpaper staart $setWallpaperMethod")
        try {
            when (setWallpaperMethod) {
                0 -> setWallpaper0()
                1 -> setWallpaper1()
                2 -> setWallpaper2()
                3 -> {
                    myAnalitics.i("wallpaper", "Unawailable")
                    wallpaperIntentFailed()
                }
                else -> {
                    wallpaperUnawailable()
                }
            }
        } catch (e: Throwable) {
            wallpaperIntentFailed()
        }
    }

    /**
     * Persists the advanced index under WallpaperMethod, then retries at once by recursion.
     */
    fun wallpaperIntentFailed() {
        System.out.println("Wallpaper wallpaperIntentFailed $setWallpaperMethod")
        ++setWallpaperMethod
        storage.setAny("WallpaperMethod", setWallpaperMethod)
        setWallpaperIntent()
    }

    fun Context.resourceUri(resourceId: Int): Uri = with(resources) {
        Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(getResourcePackageName(resourceId))
            .appendPath(getResourceTypeName(resourceId))
            .appendPath(getResourceEntryName(resourceId))
            .build()
    }

  /**
   * Wraps doAfter so that the optional file callback runs after it. The callback gets the file of
   * that name inside filesDir.
   */
  open  fun loadFile(fileName: String, doAfter: Runnable? = null, override: Boolean = true, fileActionAfter: ((File) -> Unit)?=null){
        // fileActionAfter gets the file where FileHelper.loadFile saves it, after doAfter.
        netServices.fileHelper.loadFile(fileName, doAfter = Runnable {
            doAfter?.run()
            fileActionAfter?.invoke(File(filesDir, fileName))
        }, override = override)
}
     override fun onTerminate() {
        myAnalitics.d("MyApplication onTerminate")
        super.onTerminate()
    }

    /**
     * Queues the ads fragment unless it is already showing, so calling again does not queue it
     * twice.
     */
    open fun showADS() {
        if (myRenderer.interface3D.myFragment != myRenderer.interface3D.showAds)
            myRenderer.interface3D.nextFragment = myRenderer.interface3D.showAds
    }


    open fun stopMusic() {
        music.stopMusic()
    }
    val scoreAllLevels: Int
        get() {
            return gameScore.loadScoreAllLevels()
        }

    /**
     * Blocks until the game score service exists; it is started in onCreate but not awaited by
     * loadControl.
     */
    val gameScore:GameScore get() {
        return runBlocking {
            _gameScore.await()
        }
    }

    /**
     * Builds a game under levelLock when there is none, or when its levelId differs from
     * selectedLevel. createGame(Int) has to assign level, or the non-null assertion throws.
     * Setting level directly stores the value without that check.
     */
    var level: LevelAbstract
        get() {
            synchronized(levelLock) {
                if (levelAbstract == null || levelAbstract?.levelId != selectedLevel) createGame(selectedLevel)
            }
            return levelAbstract!!
        }
        set(value) {
            levelAbstract = value
        }

    val levelIndexControl get() = runBlocking { _levelIndexControl.await() }
    /**
     * The level to play, kept in levelIndexControl. A change here makes the next read of level
     * rebuild the game.
     */
    var selectedLevel: Int get() = levelIndexControl.selectedLevel
        set(value) {
            levelIndexControl.selectedLevel = value
        }
}
