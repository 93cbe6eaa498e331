/*
 * Builds and animates the end-of-level result panel: a caption, coins label, a counting score,
 * five stars, an ads button, a next button and any newly unlocked paints. setLevelResult has to
 * run first: it stores the outcome, shrinks every element to zero size and rebuilds the paint
 * buttons. drawFragment then advances animationStep each frame and, inside fixed step ranges,
 * grows one group of elements and returns early, so only one phase runs per frame. Every position
 * and size is derived from fon's portrait and landscape params, so both orientations stay in step.
 * The menu's paintButton alpha is changed during the paint phase and restored from a colour
 * snapshot at step 271 or in hide.
 */
package ru.elvetec.gamelib

import kotlin.math.PI
import kotlin.math.sin

class LevelResult(interface3D: Interface3D) : MyFragment(interface3D) {
    /**
     * Advanced by 0.5 per drawn frame, so each integer step lasts two frames and the range 0..10
     * spans about 21 frames.
     */
    var animationStep = 0f
    /**
     * Easing curve used for growing elements: at x 0 it gives 0, at x 0.875 it peaks at sin(pi/2)
     * = 1, and at x 1 it gives sin(4pi/7), about 0.97, so an element slightly overshoots and
     * settles just under full size.
     */
    private fun animate(x: Float) = sin(x * PI.toFloat() * 4 / 7)

    val fon: Button
    val resultText: Button
    val coins: Button
    val score: Button
    val starY: TexturesCash.Texture
    val starG: TexturesCash.Texture
    val stars: List<Button>
    val next: Button
    val ads: Button
    /**
     * Rebuilt in setLevelResult with one button per unlocked paint, in the same order as
     * unlockedPaints, which the paint phase relies on when indexing.
     */
    var unlockedPaintButtons: List<Button>
    /**
     * Colours of the menu's paintButton layers, copied at construction and null when there is no
     * paintButton; only their alpha is read back to undo the fading done in drawFragment.
     */
    val paintButtonColors: List<FloatArray>?

    init {
        //fon
        fon = Button(interface3D.myRenderer).apply {
            addLayer(interface3D.ramka0)
            // Every other element below takes its position and size as fractions of these two
            // boxes, so moving or resizing fon moves the whole panel.
            paramsPortrait = Button3DParams(0.5f, 0.5f, 0.8f, 0.5f)
            paramsLandscape = Button3DParams(0.5f, 0.5f, 0.5f, 0.8f)
        }
        resultText = Button(interface3D.myRenderer).apply {
            addLayer(
                interface3D.myRenderer.texturesCash.getTextureFromString(interface3D.myApplication.getString(R.string.success)),
                true
            )
            // The caption sits near the top edge of the panel (0.42 of its height above centre);
            // its width is set to 0 in setLevelResult and regrown by drawFragment.
            paramsPortrait = fon.paramsPortrait!!.run {
                Button3DParams(this.x, this.y - sizeY * 0.42f, sizeX * 0.5f, sizeY * 0.1f)
            }
            paramsLandscape = fon.paramsLandscape!!.run {
                Button3DParams(this.x, this.y - sizeY * 0.42f, sizeX * 0.5f, sizeY * 0.1f)
            }
        }
        coins = Button(interface3D.myRenderer).apply {
            addLayer(
                interface3D.myRenderer.texturesCash.getTextureFromString(interface3D.myApplication.getString(R.string.coins)),
                true
            )
            paramsPortrait = fon.paramsPortrait!!.run {
                // Coins sits left of centre and score to the right of centre on the same y, read
                // from coins, so coins must be built first.
                Button3DParams(this.x - sizeX * 0.15f, this.y - sizeY * 0.15f, sizeX * 0.6f, sizeY * 0.2f)
            }
            paramsLandscape = fon.paramsLandscape!!.run {
                Button3DParams(this.x - sizeX * 0.15f, this.y - sizeY * 0.15f, sizeX * 0.6f, sizeY * 0.2f)
            }
        }
        score = Button(interface3D.myRenderer).apply {
            addLayer(interface3D.myRenderer.texturesCash.getTextureFromString("0"), true)
            paramsPortrait = fon.paramsPortrait!!.run {
                Button3DParams(
                    this.x + sizeX * 0.35f,
                    coins.paramsPortrait!!.y,
                    sizeX * 0.25f,
                    sizeY * 0.2f
                )
            }
            paramsLandscape = fon.paramsLandscape!!.run {
                Button3DParams(
                    this.x + sizeX * 0.35f,
                    coins.paramsLandscape!!.y,
                    sizeX * 0.25f,
                    sizeY * 0.2f
                )
            }
        }
        starY = interface3D.myRenderer.texturesCash.getTexture(R.drawable.star)
        starG = interface3D.myRenderer.texturesCash.getTexture(R.drawable.star_bad)
        // Five stars spaced 0.2 of the panel width apart: star 0 sits at x - 0.4w and star 4 at x
        // + 0.4w, starting out grey at half brightness.
        stars = List(5) { i ->
            Button(interface3D.myRenderer).apply {
                addLayer(starY, true)
                paramsPortrait = fon.paramsPortrait!!.run {
                    Button3DParams(
                        this.x - sizeX * 0.4f + sizeX * 0.2f * i,
                        this.y + sizeY * 0.05f,
                        sizeX * 0.2f,
                        sizeY * 0.1f
                    )
                }
                paramsLandscape = fon.paramsLandscape!!.run {
                    Button3DParams(
                        this.x - sizeX * 0.4f + sizeX * 0.2f * i,
                        this.y + sizeY * 0.05f,
                        sizeX * 0.2f,
                        sizeY * 0.1f
                    )
                }
                layers.first().color[0]=0.5f
                layers.first().color[1]=0.5f
                layers.first().color[2]=0.5f
            }
        }
        // Each init call rewrites x and sizeX from fon according to addAds: with ads, next moves
        // 0.3 of the panel width left and narrows to 0.3 of it to make room for the ads button;
        // without ads, it is centred at 0.6 width. This replaces the 0.5 width set in apply below.
        next = object : Button(interface3D.myRenderer) {
            override fun init() {
                if (addAds) {
                    paramsPortrait!!.x = fon.paramsPortrait!!.x - fon.paramsPortrait!!.sizeX * 0.3f
                    paramsLandscape!!.x =
                        fon.paramsLandscape!!.x - fon.paramsLandscape!!.sizeX * 0.3f
                    paramsPortrait!!.sizeX = fon.paramsPortrait!!.sizeX * 0.3f
                    paramsLandscape!!.sizeX = fon.paramsLandscape!!.sizeX * 0.3f
                } else {
                    paramsPortrait!!.x = fon.paramsPortrait!!.x
                    paramsLandscape!!.x = fon.paramsLandscape!!.x
                    paramsPortrait!!.sizeX = fon.paramsPortrait!!.sizeX * 0.6f
                    paramsLandscape!!.sizeX = fon.paramsLandscape!!.sizeX * 0.6f
                }
                super.init()
            }
        }.apply {
            addButtonLayers()
            addLayer(
                interface3D.myRenderer.texturesCash.getTextureFromString(
                    interface3D.myApplication.getString(R.string.next)
                ), true
            )
            // Sets the black and white frame counts on showAds before switching to it.
            clickAction = {
                interface3D.showAds!!.framesToBlack = 10
                interface3D.showAds!!.framesToWite = 50
                interface3D.nextFragment = interface3D.showAds
            }
            allClickableButtons.add(this)
            allSelectableButtons.add(this)
            paramsPortrait = fon.paramsPortrait!!.run {
                Button3DParams(this.x, this.y + sizeY * 0.35f, sizeX * 0.5f, sizeY * 0.25f)
            }
            paramsLandscape = fon.paramsLandscape!!.run {
                Button3DParams(this.x, this.y + sizeY * 0.35f, sizeX * 0.5f, sizeY * 0.25f)
            }
        }
        // When addAds is false, init forces the height back to 0, so the button stays hidden
        // whatever size drawFragment assigns.
        ads = object : Button(interface3D.myRenderer) {
            override fun init() {
                if (!addAds) {
                    paramsPortrait!!.sizeY = 0f
                    paramsLandscape!!.sizeY = 0f
                }
                super.init()
            }
        }.apply {
            addButtonLayers()
            addLayer(
                interface3D.myRenderer.texturesCash.getTextureFromString(
                    interface3D.myApplication.getString(R.string.adsAndResume)
                ), true
            )
            // Passes two callbacks to the rewarded ad: one restores the level, the other sends the
            // player to the menu.
            clickAction = {
                interface3D.myApplication.adsControl.showRewardedAD(
                    { interface3D.myApplication.level.restore() },
                    { interface3D.nextFragment = interface3D.menu }
                )
            }
            allClickableButtons.add(this)
            allSelectableButtons.add(this)
            paramsPortrait = fon.paramsPortrait!!.run {
                Button3DParams(this.x + sizeX * 0.15f, this.y + sizeY * 0.35f, sizeX * 0.6f, 0f)
            }
            paramsLandscape = fon.paramsLandscape!!.run {
                Button3DParams(this.x + sizeX * 0.15f, this.y + sizeY * 0.35f, sizeX * 0.6f, 0f)
            }
        }
        unlockedPaintButtons = emptyList()
        paintButtonColors = (interface3D.menu as Menu).paintButton?.layers?.map { it.color.clone() }

    }

    override fun drawFragment() {
        super.drawFragment()
        animationStep += 0.5f
        val step = animationStep.toInt()
        // Phase 1: the caption's width grows along animate over animationStep / 10, reaching its
        // peak at animationStep 8.75.
        if (step in 0..10) {//success tekst
            resultText.paramsPortrait!!.sizeX =
                fon.paramsPortrait!!.sizeX * 0.5f * animate(animationStep / 10f)
            resultText.paramsLandscape!!.sizeX =
                fon.paramsLandscape!!.sizeX * 0.5f * animate(animationStep / 10f)
            resultText.init()
            return
        }
        // Phase 2: the coins label grows the same way, offset by 10 steps.
        if (step in 11..20) {//coins
            coins.paramsPortrait!!.sizeX =
                fon.paramsPortrait!!.sizeX * 0.6f * animate((animationStep - 10) / 10f)
            coins.paramsLandscape!!.sizeX =
                fon.paramsLandscape!!.sizeX * 0.6f * animate((animationStep - 10) / 10f)
            coins.init()
            return
        }
        // Phase 3: the score's height grows linearly to 0.2 of the panel height at step 100, while
        // its text counts up.
        if (step in 21..100) {//score
            score.paramsPortrait!!.sizeY =
                fon.paramsPortrait!!.sizeY * 0.2f * (animationStep / 100f)
            score.paramsLandscape!!.sizeY =
                fon.paramsLandscape!!.sizeY * 0.2f * (animationStep / 100f)
            // Counts up linearly and reaches exactly levelScore at step 100, where it stays.
            val localScore = (levelScore * ((animationStep - 20) / 80f).coerceAtMost(1f)).toInt()
            score.layers.first().texture =
                interface3D.myRenderer.texturesCash.getTextureFromString(localScore.toString())
            // Green follows the fraction of maxScore reached, times 1.5, and red is held at 1 or
            // above. For example, with levelScore 150 and maxScore 155, at step 40 ratio is 150 *
            // 0.25 / 155 * 1.5, about 0.36, giving orange; at step 100 it is about 1.45, giving
            // yellow.
            val ratio = levelScore * ((animationStep - 20) / 80f) / maxScore * 1.5f
            score.layers.first().color[0] = ratio.coerceAtLeast(1f)
            score.layers.first().color[1] = ratio
            score.layers.first().color[2] = 0f
            // preload the textures of the next numbers
            for (n in localScore..localScore + 10)
                interface3D.myRenderer.texturesCash.getTextureFromString(n.toString()).getGLESTexture()
            score.init()
            // Step 100 covers animationStep 100 and 100.5, so a successful result emits a spark
            // burst on two consecutive frames.
            if (isSuccess && step == 100) {
                // weightRatio above 1 selects the landscape box. The box's 0..1 coordinates are
                // turned into -1..1 with y flipped for the particle system.
                val params = if (interface3D.myRenderer.weightRatio > 1f)
                    score.paramsLandscape!! else score.paramsPortrait!!
                bonusIskri?.add(params.x * 2 - 1f, 1.0f - params.y * 2f, -0.99f, 0.1f, MyColors.getRandomColor())

            }
            return
        }
        // Phase 4: each star gets 10 whole steps (20 frames). frame runs from 0 to 49, index =
        // frame / 10 picks the star, and baseProgress runs 0..0.9 within it.
        if (step in 101..150) {//stars
            val frame = (animationStep - 101).toInt()
            val baseProgress = (frame % 10) / 10f
            val index = frame / 10
            val star = stars[index]
            // A star opens when levelScore * 5 / index exceeds maxScore. With maxScore 155 and
            // levelScore 100, star 3 gives 500 / 3 / 155, about 1.08, and opens, while star 4
            // gives about 0.81 and stays grey. For index 0 the float division gives Infinity, so
            // star 0 opens for any positive score; a score of 0 gives NaN, which keeps it closed.
            val open = levelScore * 5f / index / maxScore > 1f
            star.paramsPortrait!!.sizeY =
                fon.paramsPortrait!!.sizeY * 0.2f * animate(baseProgress)
            star.paramsLandscape!!.sizeY =
                fon.paramsLandscape!!.sizeY * 0.2f * animate(baseProgress)
            star.init()
            if (!open) {
                star.layers.first().texture = starG
                star.layers.first().color[0] = 0.7f
                star.layers.first().color[1] = 0.7f
                star.layers.first().color[2] = 0.7f
            } else {
                star.layers.first().texture = starY
                // An open star brightens from 0 up to 1.8 over its slot.
                star.layers.first().color[0] = baseProgress * 2f
                star.layers.first().color[1] = baseProgress * 2f
                star.layers.first().color[2] = baseProgress * 2f
                // True only when frame % 10 == 1, so each open star emits one burst, on the two
                // frames of that step.
                if ((baseProgress * 10).toInt() == 1) {
                    val params = if (interface3D.myRenderer.weightRatio > 1f)
                        star.paramsLandscape!! else star.paramsPortrait!!
                    bonusIskri?.add(params.x * 2 - 1f, 1.0f - params.y * 2f, -0.99f, 0.05f, MyColors.getRandomColor())
                }
            }
            return
        }
        // Phase 5: the ads button grows only when addAds is set; otherwise animationStep jumps to
        // 161 and the phase is skipped.
        if (step in 151..160) {//кнопка рекламы
            if (addAds) {
                ads.paramsPortrait!!.sizeY =
                    fon.paramsPortrait!!.sizeY * 0.2f * animate((animationStep - 150) / 10f)
                ads.paramsLandscape!!.sizeY =
                    fon.paramsLandscape!!.sizeY * 0.2f * animate((animationStep - 150) / 10f)
                ads.init()
            } else
                animationStep = 161f
            return
        }
        // Phase 6: the next button grows over steps 161..170.
        if (step in 161..170) {//кнопка на следующий уровень
            next.paramsPortrait!!.sizeY =
                fon.paramsPortrait!!.sizeY * 0.2f * animate((animationStep - 160) / 10f)
            next.paramsLandscape!!.sizeY =
                fon.paramsLandscape!!.sizeY * 0.2f * animate((animationStep - 160) / 10f)
            next.init()
            return
        }
        // Phase 7 splits 100 steps evenly between the unlocked paints. With 3 paints,
        // stepsPerPaint is 33; at animationStep 200, phaseStep is 29, so i is 0 and slotProgress
        // is about 0.88. At phaseStep 99, i is 3, and the guard below skips it. With no paints the
        // phase is skipped.
        if (step in 171..270) {//раскраски появяются
            if(unlockedPaints.isEmpty()) {
                animationStep = 271f
                return
            }
            val phaseStep = (animationStep - 171f).toInt()
            val stepsPerPaint = 100 / unlockedPaints.size
            val slotProgress = (phaseStep % stepsPerPaint).toFloat() / stepsPerPaint
            val i = phaseStep / stepsPerPaint
            if (i < unlockedPaints.size) {
                val button = unlockedPaintButtons[i]
                // First half of a slot: the button grows along animate(slotProgress * 2) to the
                // panel size less 0.05, peaking at slotProgress 0.4375.
                if (slotProgress < 0.5f) {
                    button.paramsPortrait!!.sizeX =
                        fon.paramsPortrait!!.sizeX * animate(slotProgress * 2) - 0.05f
                    button.paramsLandscape!!.sizeX =
                        fon.paramsLandscape!!.sizeX * animate(slotProgress * 2) - 0.05f
                    button.paramsPortrait!!.sizeY =
                        fon.paramsPortrait!!.sizeY * animate(slotProgress * 2) - 0.05f
                    button.paramsLandscape!!.sizeY =
                        fon.paramsLandscape!!.sizeY * animate(slotProgress * 2) - 0.05f
                } else {
                    // Second half: the button shrinks linearly from full size at 0.5 to zero at 1,
                    // clamped at 0, while its centre slides from fon's centre to (0.2, 0.01),
                    // where the factor (2 - slotProgress * 2) reaches 0.
                    button.paramsPortrait!!.sizeX =
                        (fon.paramsPortrait!!.sizeX * (2 - slotProgress * 2) - 0.05f).coerceAtLeast(0f)
                    button.paramsLandscape!!.sizeX =
                        (fon.paramsLandscape!!.sizeX * (2 - slotProgress * 2) - 0.05f).coerceAtLeast(0f)
                    button.paramsPortrait!!.sizeY =
                        (fon.paramsPortrait!!.sizeY * (2 - slotProgress * 2) - 0.05f).coerceAtLeast(0f)
                    button.paramsLandscape!!.sizeY =
                        (fon.paramsLandscape!!.sizeY * (2 - slotProgress * 2) - 0.05f).coerceAtLeast(0f)
                    button.paramsPortrait!!.x = 0.2f + (fon.paramsPortrait!!.x - 0.2f) * (2 - slotProgress * 2)
                    button.paramsPortrait!!.y = 0.01f + (fon.paramsPortrait!!.y - 0.01f) * (2 - slotProgress * 2)

                    button.paramsLandscape!!.x = 0.2f + (fon.paramsLandscape!!.x - 0.2f) * (2 - slotProgress * 2)
                    button.paramsLandscape!!.y = 0.01f + (fon.paramsLandscape!!.y - 0.01f) * (2 - slotProgress * 2)

                    (interface3D.menu as Menu).paintButton?.run {
                        // Over the second half of a slot (slotProgress 0.5..1) alpha rises from 0 to 1 at
                        // slotProgress 0.75 and falls back to 0. paintButton is drawn here directly so it
                        // shows during this phase.
                        layers.forEach { it.color[3] = (0.25f - Math.abs(0.25f - (slotProgress - 0.5f).coerceAtLeast(0f))) * 4f }
                        draw()
                    }
                }
                // Re-inits the button so the changed params take effect this frame.
                button.init()
            }
        }else if (step==271){
            (interface3D.menu as Menu).paintButton?.run {
                layers.forEachIndexed { i, layer->
                    paintButtonColors?.get(i)?.let {
                        layer.color[3] = it[3]
                    }
                }
            }
            // The visible action button gets a new green colour array: ads when ads are offered,
            // next otherwise.
            if (addAds) ads.layers[0].color =
                floatArrayOf(0f, 1f, 0f, 1f) else next.layers[0].color = floatArrayOf(0f, 1f, 0f, 1f)
        }
    }

    /**
     * Defaults only; setLevelResult overwrites all of these except the particle objects.
     */
    var addAds = false
    var isSuccess = true
    var levelScore = 150
    var maxScore = 155
    var unlockedPaints = emptyList<TexturesCash.Texture>()

    val iskra = interface3D.myRenderer.texturesCash.getTexture(R.drawable.iskra)
    var iskriProgram = IskriNoVPM(interface3D.myRenderer)
    private var iskri = PointIskri(interface3D.myRenderer, iskra, iskriProgram)

    /**
     * Particle renderer with a single sphere model of 100 points. The range 0..0 maps to exactly
     * one element.
     */
    private var bonusIskri: PointIskri.IskriRenderer? =
        iskri.IskriRenderer(
            (0..0).map {
                Model3D(interface3D.myRenderer).loadSferaPixels(100)
            }, { node ->
                node.progressFrom_0_to_1 = node.progressFrom_0_to_1 + 0.01f
                val dif = 1.1f - Math.abs(node.progressFrom_0_to_1 - 0.2f)
                node.progressFrom_0_to_1 * dif * 0.3f
            }, { node ->
                node.direction?.run {
                    // Translates the node's model matrix by its direction and then scales it.
                    // Calling add with a tiny negative y on the direction makes it drift slightly
                    // further each call.
                    GLESProgramFactory.moveMatrix(
                        this.x,
                        this.y,
                        this.z,
                        node.modelMatrix
                    )
                    // Scale falls from 1.04 at progress 0 to 1 at progress 1; the z scale is 0.
                    val scale = 1f + (1 -node.progressFrom_0_to_1) * 0.04f
                    GLESProgramFactory.scaleMatrix(scale, scale, 0f, node.modelMatrix)
                    add(
                        Vector3f(0.0f, -0.0001f, 0.0f)
                    )
                }
            }, Vector3f(0f, 0f, 0f)
        )

    /**
     * Drawn after everything else so the sparks appear on top of the panel.
     */
    override fun drawFragmentAfterAll() {
        bonusIskri?.draw(interface3D.myRenderer.gameRenderer.viewProjectionControl)
    }

    /**
     * Gives each paintButton layer its own copy of its colour array, so the alpha writes in
     * drawFragment and hide change only that copy.
     */
    override fun initFragment() {
        super.initFragment()
        (interface3D.menu as Menu).paintButton?.run {
            layers.forEach {
                it.color = it.color.clone()
            }
        }

    }

    /**
     * Has to be called before the screen is shown. It resets animationStep to 0 and collapses
     * every animated element to zero size, so drawFragment starts again from phase 1.
     */
    fun setLevelResult(
        isSuccess: Boolean,
        levelScore: Int,
        maxScore: Int,
        unlockedPaints: List<TexturesCash.Texture>
    ) {
        this.isSuccess = isSuccess
        this.levelScore = levelScore
        this.maxScore = maxScore
        this.unlockedPaints = unlockedPaints
        animationStep = 0f
        resultText.paramsPortrait!!.sizeX = 0f
        resultText.paramsLandscape!!.sizeX = 0f
        resultText.layers.first().texture =
            interface3D.myRenderer.texturesCash.getTextureFromString(
                if (isSuccess) {
                    interface3D.myApplication.getString(R.string.success)
                } else {
                    interface3D.myApplication.getString(R.string.failed)
                }
            )
        if (isSuccess) {
            // On success all three channels stay lit; on failure green and blue are zeroed,
            // leaving only the red channel for the caption.
            resultText.layers.first().color[1] = 1f
            resultText.layers.first().color[2] = 1f
        } else {
            resultText.layers.first().color[1] = 0f
            resultText.layers.first().color[2] = 0f
        }
        resultText.init()
        coins.paramsPortrait!!.sizeX = 0f
        coins.paramsLandscape!!.sizeX = 0f
        coins.init()
        score.paramsPortrait!!.sizeY = 0f
        score.paramsLandscape!!.sizeY = 0f
        score.init()
        stars.forEach {
            it.paramsPortrait!!.sizeY = 0f
            it.paramsLandscape!!.sizeY = 0f
            it.init()
        }
        next.paramsPortrait!!.sizeY = 0f
        next.paramsLandscape!!.sizeY = 0f
        next.init()
        ads.paramsPortrait!!.sizeY = 0f
        ads.paramsLandscape!!.sizeY = 0f
        ads.init()
        // The previous paint buttons are removed from allButtons before the new ones are built.
        allButtons.removeAll(unlockedPaintButtons.toSet())
        unlockedPaintButtons = unlockedPaints.map {
            Button(interface3D.myRenderer).apply {
                addLayerFon()
                addLayer(it, true)
                // The paint icon is drawn at 0.7 of the button over a background layer. The button
                // starts with height 0, so it is invisible until its slot in phase 7.
                layers.last().size = 0.7f
                paramsPortrait = fon.paramsPortrait!!.run {
                    Button3DParams(this.x, this.y, this.sizeX, 0f)
                }
                paramsLandscape = fon.paramsLandscape!!.run {
                    Button3DParams(this.x, this.y, this.sizeX, 0f)
                }
            }
        }
        // Ads are offered only after a failure, and only when a rewarded or interstitial ad is
        // available. This value also decides the layout of next when it is re-initialised.
        addAds = (!isSuccess && (interface3D.myApplication.adsControl.canShowRewardedAD()
                || interface3D.myApplication.adsControl.isLoadedInterstitialAd()
                ))
    }

    /**
     * Leaving before step 271 (next or back during the paint phase) puts back the paint button's
     * alpha all the same.
     */
    override fun hide() {
        (interface3D.menu as Menu).paintButton?.run {
            layers.forEachIndexed { i, layer -> paintButtonColors?.get(i)?.let { layer.color[3] = it[3] } }
        }
    }

    /**
     * Back leads to showAds like next, but leaves its black and white frame counts as they are.
     */
    override fun onBackPressed() {
        interface3D.nextFragment = interface3D.showAds
    }

}
