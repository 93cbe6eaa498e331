/*
 * Turns Android touch events into game input. onTouch copies every pointer of a MotionEvent into a
 * StoredTouch and hands the list to one daemon worker thread, so touchAction and process handle
 * one event at a time, in arrival order. touchAction appends each copy to a per-pointer history,
 * drops pointers the event no longer reports, runs process, and then works out a pinch zoom factor
 * from the last two samples of each tracked pointer. process turns each held pointer's last two
 * samples into normalized move deltas, swipe checks and a list of active positions, and reports a
 * quick release of the acting pointer as a click. Subclasses override the open hooks; click and
 * activeTouches also forward to the fragment when the active renderer is not a wallpaper.
 */
package ru.elvetec.gamelib

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import java.text.MessageFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.hypot

open class MultiTouchControlAbstract(val myApplication: MyApplication) : View.OnTouchListener {
    /**
     * One worker with an unbounded queue runs touch batches strictly in the order onTouch
     * submitted them and never at the same time, so history changes arrive in sequence; daemon
     * threads do not keep the process alive.
     */
    var singleThreadPool = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(), object : ThreadFactory {
            private val namePreffix = "singleThreadPoolTouchControlAbstract"
            val count = AtomicLong(0L)
            override fun newThread(r: Runnable): Thread? {
                val thread = Thread(r)
                thread.setDaemon(true)
                thread.setPriority(Thread.NORM_PRIORITY)
                // The atomic counter gives each thread this factory creates its own numeric suffix
                // after the prefix.
                thread.name = MessageFormat.format("{0}-{1}", namePreffix, count.getAndIncrement())
                return thread
            }
        })

    /**
     * Invoked by touchAction after the history is updated; actionPointerId is the pointer the
     * MotionEvent's action index pointed at. Because it is an open var holding a lambda, the whole
     * handler can be replaced.
     */
    open var process : (Int) -> Unit = processLambda@{ actionPointerId ->
        val width = myApplication.myRenderer.width
        val height = myApplication.myRenderer.height

        // Every position and delta below is divided by these sizes, so nothing is reported until
        // the renderer has a nonzero size.
        if (width == 0) return@processLambda
        if (height == 0) return@processLambda

        // собираем данные по тачам
        val allTouches = mutableListOf<FloatArray>() // список тачей с нормализованными координатами всех тачей, если их несколько
        // A pointer counts as active only while its newest sample is not an up event.
        val filterPointerFast = history.values.filter { point -> (point.last().action != MotionEvent.ACTION_UP && point.last().action != MotionEvent.ACTION_POINTER_UP) }
        filterPointerFast.forEach { points ->
            val lastPoints = points.getOrNull(points.size - 2)
            lastPoints?.let { lastPoints ->
                val currentPoints = points.lastOrNull()
                currentPoints?.let { currentPoints ->
                    val time = currentPoints.time - lastPoints.time
                    // Samples with equal timestamps are skipped, so move never receives a zero
                    // time.
                    if (time > 0) {
                        // Deltas are fractions of the screen: a 54 px move on a 1080 px wide
                        // screen gives dx = 0.05.
                        val dx = (currentPoints.point.x - lastPoints.point.x) / width // in px / screen width
                        val dy = (currentPoints.point.y - lastPoints.point.y) / height
                        if (dx != 0.0f || dy != 0.0f) {
                            val touchPoint = PointF(currentPoints.point.x / width, currentPoints.point.y / height)
                            val activeEachRenderer = myApplication.myRenderer.activeEachRenderer
                            if (activeEachRenderer != null && !activeEachRenderer.isWallpaper) {
                                val myFragment = myApplication.myRenderer.interface3D.myFragment
                                if (myFragment != null) {
                                    myFragment.move(dx, dy, touchPoint, time)
                                }
                            }
                            move(dx, dy, touchPoint, time)
                            val swipeTouch = mutableListOf<StoredTouch>()
                            run {
                                // Swipe window cutoff is the later of the last accepted swipe and
                                // swipeTime ms before now; with current time 10000, swipeTime 500
                                // and lastSwipeTime 9800 the cutoff is 9800, so only later samples
                                // count.
                                val last = Math.max(lastSwipeTime, currentPoints.time - swipeTime)
                                points.forEach { point ->
                                    if (point.time > last) {
                                        swipeTouch.add(point)
                                    }
                                }
                            }
                            // The oldest sample inside the window is the swipe start; the swipe
                            // delta runs from it to the current sample, normalized the same way as
                            // the move delta.
                            val lastTouch = swipeTouch.firstOrNull()
                            lastTouch?.let { lastTouch->
                                val dx = (currentPoints.point.x - lastTouch.point.x) / width
                                val dy = (currentPoints.point.y - lastTouch.point.y) / height
                                if (maybeSwipe(dx, dy)) {
                                    // Moving lastSwipeTime to now keeps the same motion from being
                                    // reported again, because the next window starts after this
                                    // sample.
                                    lastSwipeTime = currentPoints.time
                                }
                            }
                        }
                    }
                }
            }
            // Each active pointer, moved or not, adds its newest position as normalized x and y.
            val lastPoint = points.last().point
            allTouches.add(floatArrayOf(lastPoint.x / width, lastPoint.y / height))
        }
        activeTouches(allTouches)
        // Tap detection treats the acting pointer's first stored sample as its down and its newest
        // sample as the current action.
        history[actionPointerId]?.also { history ->
            // FINGER TAP ACTION CLICK
            history.lastOrNull()?.let { action ->
                history.firstOrNull()?.let { actionDown ->
                    when (action.action) {
                        MotionEvent.ACTION_POINTER_DOWN -> pointerDown(action)
                        MotionEvent.ACTION_DOWN -> pointerDown(action)
                        MotionEvent.ACTION_POINTER_UP,
                        MotionEvent.ACTION_UP -> {
                            val dt = action.time - actionDown.time
                            // A tap must be released within 500 ms and travel less than the mean
                            // screen side divided by 25; on 1080x1920 that limit is (1080+1920)/50
                            // = 60 px.
                            if (dt < 500) {
                                val dx = action.point.x - actionDown.point.x
                                val dy = action.point.y - actionDown.point.y
                                val d = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                                if (d < (width + height) / (2.0f * 25.0f)) {
                                    click(action.point.x/width, action.point.y/height)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    var lastSwipeTime: Long = 0
    var swipeTime: Long = 500
    val history = ConcurrentHashMap<Int, CopyOnWriteArrayList<StoredTouch>>()

    /**
     * Runs on the UI thread and only copies values out of the event, so the worker never reads the
     * MotionEvent itself. It always returns true, which keeps the view receiving the rest of the
     * gesture.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        try {
            val actionPointerId = event.getPointerId(event.actionIndex)
            val actions = (0 until event.pointerCount).mapNotNull { pointerIndex ->
                try {
                    val pointerId = event.getPointerId(pointerIndex)
                    val x = event.getX(pointerIndex)
                    val y = event.getY(pointerIndex)
                    // кривоватость из-за того, что ACTION_MOVE не имеет индекса,  и, чтобы можно было ловить поворотами экрана
                    // координаты каждого из двух тачей в отдельности -- приходиться лепить ACTION_MOVE для каждого индекса пальца отдельного
                    // бо пары двух касаний (down — up) должны быть у каждого pointerId отдельно
                    val action = (if (pointerIndex == event.actionIndex) event.action and MotionEvent.ACTION_MASK else MotionEvent.ACTION_MOVE)
                    StoredTouch(pointerId, PointF(x, y), event.eventTime, action)
                } catch (e : Throwable){
                    e.printStackTrace()
                    null
                }
            }
            singleThreadPool.execute({
                touchAction(v, actions, actionPointerId)
            })
        } catch (e: Throwable) {
            myApplication.myAnalitics.e(e, text = "onTouch")
            // The second report adds the event's text and pointer count to help reproduce the
            // failure.
            myApplication.myAnalitics.e(Exception(event.toString() + "  event.pointerCount=" + event.pointerCount), text = "onTouch")
        }
        return true
    }

    fun touchAction(v: View, currentTouchState: List<StoredTouch>, actionPointerId: Int) {
        try {
            currentTouchState.forEach { action->
                if (history[action.pointerId] == null)
                    history[action.pointerId] = CopyOnWriteArrayList()
                val actionsFromTouch = history[action.pointerId]!!
                actionsFromTouch.add(action)
            }
            // Ids missing from this event are forgotten, so history keeps only the pointers the
            // latest event reported.
            history.keys.forEach({ key -> if (!currentTouchState.any({ action -> key == action.pointerId })) history.remove(key)})
            process.invoke(actionPointerId)
            val touchActionId = currentTouchState.firstOrNull({ action -> action.pointerId == actionPointerId })?.action
            // The lifted pointer's history is discarded only after process has seen its up sample
            // for click detection.
            if (touchActionId == MotionEvent.ACTION_POINTER_UP || touchActionId == MotionEvent.ACTION_UP) {
                history.remove(actionPointerId)
            }
            if (history.size > 1) {
                // Pinch needs at least two pointers, and each needs a previous sample.
                if (history.any { point -> point.value.size <= 1 }) return
                val lastTwoStates = history.values.map { points -> points[points.size - 2] }
                val lastStates = history.values.map { points -> points[points.size - 1] }
                if (lastTwoStates.size <= 1) return
                if (lastTwoStates.size != lastStates.size) return
                // The centroid of the previous samples is the reference point for both the
                // previous and the current radius sums.
                val centerX = lastTwoStates.map { it.point.x }.sum() / lastTwoStates.size
                val centerY = lastTwoStates.map { it.point.y }.sum() / lastTwoStates.size
                val lastTwoRadiusSum = lastTwoStates.map { hypot((it.point.x - centerX).toDouble(), (it.point.y - centerY).toDouble()).toFloat() }.sum()
                val lastRadiusSum = lastStates.map { hypot((it.point.x - centerX).toDouble(), (it.point.y - centerY).toDouble()).toFloat() }.sum()
                val deltaRadius = (lastTwoRadiusSum - lastRadiusSum)
                // Positive when the fingers move toward the center, negative when they spread: a
                // previous sum of 200 and a current sum of 250 give -50/250 = -0.2. zoom is called
                // only when the current sum is positive.
                val dScale = deltaRadius / lastRadiusSum
                if (lastRadiusSum > 0.0f) zoom(dScale)
            }
        } catch (e: Throwable) {
            myApplication.myAnalitics.e(e)
        }
    }

    open fun pointerDown(lastStoredAction: StoredTouch) {
    }

    open fun zoom(change: Float) {
    }

    /**
     * By default every swipe is rejected, so lastSwipeTime stays at its initial value.
     */
    open fun maybeSwipe(dx: Float, dy: Float): Boolean {
        return false
    }

    /**
     * x and y arrive as fractions of the renderer width and height.
     */
    open fun click(x: Float, y: Float) {
        println("click $x, $y")
        val activeEachRenderer = myApplication.myRenderer.activeEachRenderer
        if (activeEachRenderer != null && !activeEachRenderer.isWallpaper) {
            val myFragment = myApplication.myRenderer.interface3D.myFragment
            if (myFragment != null) {
                myFragment.click(x, y)
            }
        }
    }

    open fun activeTouches(allTouches: MutableList<FloatArray>) {
        val activeEachRenderer = myApplication.myRenderer.activeEachRenderer
        if (activeEachRenderer != null && !activeEachRenderer.isWallpaper) {
            val myFragment = myApplication.myRenderer.interface3D.myFragment
            if (myFragment != null) {
                myFragment.activeTouches(allTouches)
            }
        }
    }

    open fun move(dx: Float, dy: Float, point: PointF, timeMs: Long) {
    }
}
