/*
 * A settings screen assembled from Button3D widgets: a background panel, an inner frame, a close
 * button, a version label, a system-volume slider, a music-volume slider and a list of
 * control-type choices. Each SettingsElement appends itself to elements when it is built, and its
 * init stacks it inside the frame in that order, so the order of construction is the vertical
 * layout order. The overridden isHere methods act as touch handlers: they hit-test, apply the new
 * volume or control type, then re-run init so sizes and textures follow the new value. hide
 * reports the final settings to analytics.
 */
package ru.elvetec.gamelib

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri

/**
 * Child widgets read fonImage and ramkaImage sizes in their init, so those two must be laid out
 * before any element that depends on them.
 */
class Settings(interface3D: Interface3D) : MyFragment(interface3D) {
    private val fonImage: FonImage
    private val versionText: VersionText
    private val ramkaImage: RamkaImage
    private val closeButton: CloseButton
    private val volume: Volume
    private val musicVolume: MusicVolume

    /**
     * Declared before the init block, so the list already exists when the SettingsElement
     * constructors called from init add themselves to it.
     */
    var elements = ArrayList<SettingsElement>()
    var controlSelection: ControlSelection? = null
    /**
     * Shared "on" texture; EachSelectionImage swaps between it and ControlSelection.off to mark
     * the active control type.
     */
    var on = interface3D.myRenderer.texturesCash.getTexture(R.drawable.on)

    /**
     * Volumes are logged rounded down to steps of 5 percent: a fraction of 0.47 gives
     * (20*0.47).toInt() = 9, so "45" is sent.
     */
    override fun hide() {
        interface3D.myApplication.controlType?.let {
            interface3D.myRenderer.myApplication.myAnalitics.i("controlType", it.name)
        }
        interface3D.myRenderer.myApplication.myAnalitics.i("volume", "${(20*volume.vol).toInt()*5}")
        // Music volume is reported only when a music object is present and its slider has read a
        // value.
        if (interface3D.myRenderer.myApplication.musicOrNull != null) {
            musicVolume.vol?.let {
                interface3D.myRenderer.myApplication.myAnalitics.i("musicVolume", "${(20*it).toInt()*5}")
            }
        }
    }

    init {
        fonImage = FonImage()
        versionText = VersionText()
        ramkaImage = RamkaImage()
        closeButton = CloseButton()
        // Volume is built before MusicVolume, and both before ControlSelection, so they stack in
        // that order inside the frame.
        volume = Volume()
        musicVolume = MusicVolume()

        // ControlSelection is created only on the first entry, so with no control types it stays
        // null and takes no slot in elements; each key becomes a text row and each value gets a
        // matching on/off image.
        interface3D.myApplication.controlTypes.forEach { (key, value) ->
            if (controlSelection == null) {
                controlSelection = ControlSelection()
            }
            controlSelection?.eachSelectionTextArrayList?.let {
                controlSelection!!.EachSelectionText(key, value).apply {
                    it.add(this)
                }
            }
            controlSelection?.eachSelectionImageArrayList?.let {
                controlSelection!!.EachSelectionImage(value).apply {
                    it.add(this)
                }
            }
        }
    }

    /**
     * Placed relative to fonImage: with fonImage at y 0.5 and sizeY 1, the button's y is 0.5 +
     * 0.42 = 0.92.
     */
    inner class CloseButton : Button3D(interface3D.myRenderer) {
        init {
            addButtonLayers()
            addLayer(myRenderer.texturesCash.getTextureFromString(myRenderer.myApplication.getString(R.string.Close), interface3D.myRenderer.fontSize * 2), true)
            // Shrinks only the text layer added just above, leaving the layers from
            // addButtonLayers at full size.
            layers.last().size = 0.8f
        }

        override fun click() {
            onBackPressed()
        }

        override fun init() {
            if (interface3D.myRenderer.weightRatio > 1) {
                sizeX = fonImage.sizeX * 0.5f
                sizeY = fonImage.sizeY * 0.15f
                x = 0.5f
                y = fonImage.y + fonImage.sizeY * 0.42f
            } else {
                sizeX = fonImage.sizeX * 0.5f
                sizeY = fonImage.sizeY * 0.15f
                x = 0.5f
                y = fonImage.y + fonImage.sizeY * 0.42f
            }
            super.init()
        }

    }

    /**
     * Music volume slider; its range is capped by the system-volume slider, so it reads volume.vol
     * on every touch.
     */
    inner class MusicVolume : SettingsElement(interface3D.myRenderer, interface3D.myRenderer.texturesCash.getTexture(R.drawable.levels_separator)) {
        var vol: Float? = null
        var volumeText = VolumeText()
        var volumeFon = VolumeFon()
        var volumeButton = VolumeButton()

        init {
            allSelectableButtons.add(this)
        }

        override fun init() {
            // Without a media player the element collapses to zero height and skips layout; the
            // children check for that zero height to skip their own layout and drawing, and
            // elements stacked after it gain no offset from it.
            interface3D.myRenderer.myApplication.musicOrNull?.mediaPlayer ?: run {
                sizeY = 0f
                return
            }

            super.init()
        }

        /**
         * Besides the hit test, a touch within twice the bar height of the bar moves the slider;
         * the returned value is the plain hit test.
         */
        override fun isHere(x: Float, y: Float): Boolean {
            val here = super.isHere(x, y)
            if (here) if (Math.abs(y - volumeFon.y) < volumeFon.sizeY * 2) {
                volumeButton.touch(x, y)
            }

            return here
        }

        inner class VolumeText : Button3D(interface3D.myRenderer) {
            init {
                addLayer(interface3D.myRenderer.texturesCash.getTextureFromString(myRenderer.myApplication.getString(R.string.music)), true)
            }

            override fun init() {
                if (this@MusicVolume.sizeY == 0f) return
                sizeX = fonImage.sizeX * 0.3f
                sizeY = this@MusicVolume.sizeY
                y = this@MusicVolume.y
                x = 0.5f - fonImage.sizeX * 0.25f
                super.init()
            }

            override fun draw() {
                if (this@MusicVolume.sizeY == 0f) return
                super.draw()
            }
        }

        inner class VolumeFon : Button3D(interface3D.myRenderer) {
            init {
                addLayer(interface3D.myRenderer.texturesCash.getTexture(R.drawable.button_0_fon), false)
            }

            override fun init() {
                if (this@MusicVolume.sizeY == 0f) return
                sizeX = fonImage.sizeX * 0.45f
                x = 0.5f + fonImage.sizeX * 0.2f
                // The bar is one third of the row height, centred on the row.
                sizeY = this@MusicVolume.sizeY / 3
                y = this@MusicVolume.y
                super.init()
            }

            override fun draw() {
                if (this@MusicVolume.sizeY == 0f) return
                super.draw()
            }
        }

        inner class VolumeButton : Button3D(interface3D.myRenderer) {
            init {
                addLayer(interface3D.myRenderer.texturesCash.getTexture(R.drawable.button_0_fon))
                layers[0].color = floatArrayOf(0f, 1f, 0f, 1f)
                vol = interface3D.myRenderer.myApplication.music.getMusicVolume()
            }

            fun touch(touchX: Float, y: Float) {
                // Music volume never exceeds the system volume
                vol = Math.min(volume.vol, Math.max(0f, (touchX - volumeFon.x) / volumeFon.sizeX + 0.5f))

                // With the system volume at zero the music volume is forced to zero instead of the
                // computed value.
                if (volume.vol > 0f)
                    interface3D.myRenderer.myApplication.music.setMusicVolume(vol!!)
                else
                    interface3D.myRenderer.myApplication.music.setMusicVolume(0f)

                // Re-layout reads the volume back from music, so the bar shows the stored value,
                // not the computed one.
                init()
            }

            override fun init() {
                if (this@MusicVolume.sizeY == 0f) return
                // Fill width scales with volume and the centre shifts left so the left edges of
                // fill and bar match: bar x 0.6, width 0.2, volume 0.5 gives width 0.1 and x 0.55,
                // left edge 0.5 for both.
                interface3D.myRenderer.myApplication.music.getMusicVolume().also { vol = it }.also {
                    sizeX = volumeFon.sizeX * it
                    x = volumeFon.x - (1 - it) * (volumeFon.sizeX * 0.5f)
                    sizeY = this@MusicVolume.sizeY / 3
                    y = this@MusicVolume.y
                }
                super.init()
            }

            override fun draw() {
                if (this@MusicVolume.sizeY == 0f) return
                super.draw()
            }
        }

        /**
         * The element itself draws nothing.
         */
        override fun draw() {
        }

        /**
         * Empty, so selection state never changes here; touches act only through isHere.
         */
        override fun select(x: Float, y: Float) {

        }
    }

    /**
     * A row inside the frame; its height is a fraction of the frame, limited so all rows can fit.
     */
    abstract inner class SettingsElement : Button3D {
        var sizeYInFrame: Float

        constructor(myRenderer: MyRenderer, texture: TexturesCash.Texture) : super(myRenderer) {
            addButtonLayers()
            addLayer(texture, true)
            elements.add(this)
            sizeYInFrame = 0.15f
        }

        override fun init() {
            // Example: frame height 0.7 with fraction 0.15 gives 0.105, and with 3 elements the
            // cap is 0.233, so the row is 0.105 high.
            sizeY = Math.min(ramkaImage.sizeY * sizeYInFrame, ramkaImage.sizeY / elements .size)
            // Starts 0.45 frame heights on the lower-y side of the frame centre, then moves up
            // half its own height to get its centre.
            y = ramkaImage.y - ramkaImage.sizeY * 0.45f
            y += sizeY / 2
            // Stack below all elements added before this one
            for (element in elements) {
                if (element === this) break
                y += element.sizeY
            }
            x = ramkaImage.x
            sizeX = ramkaImage.sizeX * 0.98f
            super.init()
        }

        /**
         * Subclass isHere overrides apply settings as a side effect, so this default also applies
         * them when it tests the hit.
         */
        open fun select(x: Float, y: Float) {
            setSelectedFun(isHere(x, y))
        }

    }

    inner class ControlSelection : SettingsElement(interface3D.myRenderer, interface3D.myRenderer.texturesCash.getTexture(R.drawable.levels_separator)) {
        var off = interface3D.myRenderer.texturesCash.getTexture(R.drawable.off)
        val controlText = ControlText()
        var eachSelectionTextArrayList = ArrayList<EachSelectionText>()
        var eachSelectionImageArrayList = ArrayList<EachSelectionImage>()

        override fun click() {
        }

        override fun init() {
            // Height fraction grows with the number of choices, three types giving 0.3 of the
            // frame, still capped by the frame split across all elements.
            sizeYInFrame = eachSelectionTextArrayList.size * 0.1f
            // The row is laid out first because the label and the choice rows read its y and
            // sizeY.
            super.init()
            controlText.init()
            eachSelectionTextArrayList.forEach { it.init() }
            eachSelectionImageArrayList.forEach { it.init() }
        }

        inner class ControlText : Button3D(interface3D.myRenderer) {
            init {
                addLayer(interface3D.myRenderer.texturesCash.getTextureFromString(myRenderer.myApplication.getString(R.string.controlType)), true)
            }

            override fun init() {
                sizeX = fonImage.sizeX * 0.3f
                x = 0.5f - fonImage.sizeX * 0.25f
                sizeY = this@ControlSelection.sizeY
                y = this@ControlSelection.y
                super.init()
            }
        }

        override fun draw() {}
        override fun select(x: Float, y: Float) {

        }

        /**
         * A hit on either a choice's text or its image sets the control type, stores its name
         * under "controlType" and re-runs init so each image updates its on/off texture.
         */
        override fun isHere(x: Float, y: Float): Boolean {
            val here = super.isHere(x, y)
            eachSelectionTextArrayList.forEach {
                if (it.isHere(x, y)) {
                    interface3D.myApplication.controlType = it.controlType
                    interface3D.myRenderer.myApplication.storage.setAny("controlType", it.controlType.name)
                    init()
                }
            }
            eachSelectionImageArrayList.forEach {
                if (it.isHere(x, y)) {
                    interface3D.myApplication.controlType = it.controlType
                    interface3D.myRenderer.myApplication.storage.setAny("controlType", it.controlType.name)
                    init()
                }
            }
            return here
        }

        inner class EachSelectionText(var text: String, var controlType: ControlTypes) : Button3D(interface3D.myRenderer) {
            init {
                addLayer(interface3D.myRenderer.texturesCash.getTextureFromString(text), true)
            }

            override fun init() {
                sizeX = fonImage.sizeX * 0.3f
                x = 0.5f + fonImage.sizeX * 0.25f
                // Splits the row into equal slots by list index: row y 0.3, height 0.3 and 3
                // choices give slots 0.1 high centred at 0.2, 0.3 and 0.4.
                sizeY = this@ControlSelection.sizeY / eachSelectionTextArrayList.size
                y = this@ControlSelection.y - this@ControlSelection.sizeY / 2 + sizeY / 2
                y += sizeY * eachSelectionTextArrayList.indexOf(this)
                super.init()
            }

        }

        inner class EachSelectionImage(var controlType: ControlTypes) : Button3D(interface3D.myRenderer) {
            init {
                addLayer(off, true)
            }

            override fun init() {
                // Only the image whose type equals the current control type shows "on".
                layers.get(0).texture = if (controlType == interface3D.myApplication.controlType) on else off
                sizeX = fonImage.sizeX * 0.15f
                x = 0.5f
                // Uses the text list's size; both lists get one entry per control type, so the
                // counts match.
                sizeY = this@ControlSelection.sizeY / eachSelectionTextArrayList.size
                y = this@ControlSelection.y - this@ControlSelection.sizeY / 2 + sizeY / 2
                y += sizeY * eachSelectionImageArrayList.indexOf(this)
                super.init()
            }
        }
    }

    /**
     * System-volume slider bound to the music audio stream; vol holds the last fraction read, from
     * 0 to 1.
     */
    inner class Volume : SettingsElement(interface3D.myRenderer, interface3D.myRenderer.texturesCash.getTexture(R.drawable.levels_separator)) {
        var vol = 0f
        var volumeText = VolumeText()
        var volumeFon = VolumeFon()
        var volumeButton = VolumeButton()

        /**
         * As in MusicVolume, a touch near the bar sets the volume while the hit test result is
         * returned unchanged.
         */
        override fun isHere(x: Float, y: Float): Boolean {
            val here = super.isHere(x, y)
            if (here) if (Math.abs(y - volumeFon.y) < volumeFon.sizeY * 2) {
                volumeButton.touch(x, y)
            }

            return here
        }

        override fun click() {
        }

        inner class VolumeText : Button3D(myRenderer) {
            init {
                addLayer(myRenderer.texturesCash.getTextureFromString(myRenderer.myApplication.getString(R.string.volume)), true)
            }

            override fun init() {
                sizeX = fonImage.sizeX * 0.3f
                sizeY = this@Volume.sizeY
                y = this@Volume.y
                x = 0.5f - fonImage.sizeX * 0.25f
                super.init()
            }
        }

        inner class VolumeFon : Button3D(myRenderer) {
            init {
                addLayer(myRenderer.texturesCash.getTexture(R.drawable.button_0_fon))
            }

            override fun init() {
                sizeX = fonImage.sizeX * 0.45f
                x = 0.5f + fonImage.sizeX * 0.2f
                sizeY = this@Volume.sizeY / 3
                y = this@Volume.y
                super.init()
            }
        }

        inner class VolumeButton : Button3D(myRenderer) {
            init {
                addLayer(myRenderer.texturesCash.getTexture(R.drawable.button_0_fon))
                layers[0].color = floatArrayOf(0f, 1f, 0f, 1f)
            }

            fun touch(touchX: Float, y: Float) {
                // Touch position is mapped across the bar and clamped to 0..1.
                val newVol = Math.min(1f, Math.max(0f, (touchX - volumeFon.x) / volumeFon.sizeX + 0.5f))
                val audio = myRenderer.myApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The fraction is truncated to a whole stream index, 0.75 of a maximum of 15
                // giving 11; flags 0 ask the system to show no volume UI.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, (newVol * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).toInt(), 0)
                // Re-reading the stream afterwards snaps the bar to the index actually set, 11/15
                // rather than 0.75.
                init()
            }

            override fun init() {
                val audio = myRenderer.myApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Stream index divided by its maximum, for example 7 of 15 gives about 0.467.
                vol = audio.getStreamVolume(AudioManager.STREAM_MUSIC) / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
                sizeX = volumeFon.sizeX * vol
                x = volumeFon.x - (1 - vol) * (volumeFon.sizeX * 0.5f)
                sizeY = this@Volume.sizeY / 3
                y = this@Volume.y
                super.init()
            }
        }

        /**
         * The row lays out before its children because they copy its y and height.
         */
        override fun init() {
            super.init()
            volumeText.init()
            volumeFon.init()
            volumeButton.init()
        }

        override fun draw() {
            // Re-layout when the system volume was changed elsewhere
            val audio = myRenderer.myApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Compared each draw with the cached fraction; any difference triggers a full
            // re-layout.
            val newVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC) / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
            if (newVol != vol)
                init()
        }

        override fun select(x: Float, y: Float) {
            // Unlike the base select, this never changes selection state; it only moves the slider
            // for touches near the bar.
            if (Math.abs(y - volumeFon.y) < volumeFon.sizeY * 2) {
                volumeButton.touch(x, y)
            }
        }

    }

    inner class Wallpaper : SettingsElement(interface3D.myRenderer, interface3D.myRenderer.texturesCash.getTextureFromString(interface3D.myRenderer.myApplication.getString(R.string.wallpaper))) {

        /**
         * Logs the click before asking the application to start the wallpaper intent.
         */
        override fun click() {
            interface3D.myApplication.myAnalitics.i("Button_click", "SetWallpaperButton")
            interface3D.myApplication.setWallpaperIntent()
        }
    }


    inner class FonImage : Button3D(interface3D.myRenderer) {
        init {
            addLayer(interface3D.ramka0)
        }

        override fun init() {
            // When weightRatio is above 1 the panel is half wide and full height centred;
            // otherwise it is full width, half height and centred at y 0.4.
            if (interface3D.myRenderer.weightRatio > 1) {
                x = 0.5f
                y = 0.5f
                sizeX = 0.5f
                sizeY = 1f
            } else {
                x = 0.5f
                y = 0.4f
                sizeX = 1f
                sizeY = 0.5f
            }
            super.init()
        }
    }

    inner class RamkaImage : Button3D(interface3D.myRenderer) {
        init {
            addLayer(myRenderer.texturesCash.getTexture(R.drawable.frame1))
        }

        /**
         * Same centre as fonImage in each branch but slightly smaller, so the frame sits inside
         * the panel.
         */
        override fun init() {
            if (interface3D.myRenderer.weightRatio > 1) {
                x = 0.5f
                y = 0.5f
                sizeX = 0.45f
                sizeY = 0.7f
            } else {
                x = 0.5f
                y = 0.4f
                sizeX = 0.9f
                sizeY = 0.35f
            }
            super.init()
        }
    }

    inner class Privacy(val link: String) : SettingsElement(interface3D.myRenderer, interface3D.myRenderer.texturesCash.getTextureFromString(interface3D.myRenderer.myApplication.getString(R.string.privacy))) {
        /**
         * Built once when the element is created; click reuses it.
         */
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))

        init {
            println("privacy policy=$link")
        }

        override fun click() {
            // Nothing opens while mainActivity is null.
            interface3D.myRenderer.myApplication.mainActivity?.apply {
                startActivity(this@Privacy.intent)
            }
        }
    }

    inner class VersionText : Button3D(interface3D.myRenderer) {
        init {
            // Any Throwable while reading the package info is printed and the label falls back to
            // an empty string.
            val versionName = try {
                myRenderer.myApplication.getString(R.string.version) + ":  " + myRenderer.myApplication.packageManager
                        .getPackageInfo(myRenderer.myApplication.packageName, 0).versionName
            } catch (e: Throwable) {
                e.printStackTrace()
                ""
            }
            addLayer(myRenderer.texturesCash.getTextureFromString(versionName), true)
            // Tints the label yellow.
            layers.last().color = floatArrayOf(1f, 1f, 0f, 1f)
        }

        override fun init() {
            if (interface3D.myRenderer.weightRatio > 1) {
                sizeX = 0.25f
                sizeY = 0.1f
                x = 0.5f
                y = sizeY * 0.7f
            } else {
                sizeX = 0.5f
                sizeY = 0.07f
                x = 0.5f
                // Sits against the panel's lower-y edge: panel y 0.4 and height 0.5 with label
                // height 0.07 give 0.4 - 0.25 + 0.035 = 0.185.
                y = fonImage.y - fonImage.sizeY / 2 + sizeY / 2
            }
            super.init()
        }
    }

    override fun onBackPressed() {
        // CloseButton.click also ends here, so both ways back set the menu as the next fragment.
        interface3D.nextFragment = interface3D.menu
    }

    override fun sendScreenName() {
        // Sends a debug event through myAnalitics naming this fragment.
        interface3D.myRenderer.myApplication.myAnalitics.d("TMP", "nextFragment= Settings")
    }
}
