/*
 * Builds, animates and draws a layered 3D girl whose dress, hair and hat can be swapped and
 * recoloured. The outer class loads the shared models, shader programs and the dress, hair and hat
 * tables, then creates the animated hero. When a paint screen exists, it also builds preview
 * variations that become icons for priced selection lists and a colour palette. Each draw calls
 * update, which advances phase counters, maps them through a sine to node progress and reapplies
 * textures from the selected indices. It then rebuilds the model matrix and draws every loaded
 * node. Selection and colour arrays are shared by reference between the hero, the previews and the
 * selection widgets, so a change made on the paint screen shows on the next update.
 */
package ru.elvetec.girl_princess1

import kotlin.math.max
import kotlin.math.min

import ru.elvetec.gamelib.AnyProgram
import ru.elvetec.gamelib.GLESProgramFactory
import ru.elvetec.gamelib.LevelAbstract
import ru.elvetec.gamelib.Model3D
import ru.elvetec.gamelib.MyRenderer
import ru.elvetec.gamelib.Node
import ru.elvetec.gamelib.Paint
import ru.elvetec.gamelib.TexturedColoredSubpos
import ru.elvetec.gamelib.TexturesCash
import ru.elvetec.gamelib.ViewProjectionControl

import unnamed.ProgramGirlMasked
import unnamed.ProgramGirlMaskedInvertedColor

class GirlRenderer(val myRenderer: MyRenderer) {
    /**
     * Inner, so its init can reach the outer models, hand texture and texture tables. The
     * selection IntArrays and colour FloatArrays are kept as the same instances passed in, so
     * several variations can follow one selection. Element 0 of each selection array is the index
     * into its table.
     */
    inner class GirlVariation(
        var modelMatrix: FloatArray,
        var selectedDress: IntArray,
        var selectedHair: IntArray,
        var selectedHat: IntArray,
        skirtColor: FloatArray,
        hatColor: FloatArray,
        hairColor: FloatArray
            ) {

        /**
         * Phases stay in [0,1) through the % 1.0f in every update. The staggered starting values
         * keep the skirt layers from swinging in step.
         */
        var moveProgressSkirt1 = 0f
        var moveProgressSkirt2 = 0.35f
        var moveProgressSkirt3 = 0.67f
        var moveProgressSkirt4 = 0.12f
        var moveProgressSkirt5 = 0.83f
        var moveProgressSkirt6 = 0.21f
        var moveProgressHands = 0f
        var moveProgressHair = 0f
        var moveProgressHat = 0f

        /**
         * allNodes is the draw order: hand0, skirt0..skirt6, top, hand1, hair, hat. In skirtNodes,
         * index n holds skirtn, and in handsNodes, 0 is hand0 and 1 is hand1; setNodesProgress
         * relies on these positions.
         */
        var allNodes = ArrayList<Node>()
        var skirtNodes = ArrayList<Node>()
        var handsNodes = ArrayList<Node>()
        /**
         * These hold the caller's arrays rather than copies, and addColorChoice hands the hero's
         * three arrays to the palette targets.
         */
        var dressColor: FloatArray
        var hatColor: FloatArray
        var hairColor: FloatArray


        var topNode: Node
        var hairNode: Node
        var hatNode: Node

        init {
            this.dressColor = skirtColor
            this.hatColor = hatColor
            this.hairColor = hairColor

            // Every node gets the same modelMatrix array, so rewriting that array in draw moves
            // all layers at once.
            var node: Node = Node(hand0, 0, handTexture, modelMatrix)
            node.frame1 = 1
            allNodes.add(node)
            handsNodes.add(node)

            // skirt0 and top are the only layers left without frame1 = 1, and setNodesProgress
            // never sets their progress.
            node = Node(skirt0, 0, null, modelMatrix)
            node.color = skirtColor
            allNodes.add(node)
            skirtNodes.add(node)

            node = Node(skirt1, 0,null,modelMatrix)
            node.color = skirtColor
            node.frame1 = 1
            allNodes.add(node)
            skirtNodes.add(node)

            node = Node(skirt2, 0, null,modelMatrix)
            node.color = skirtColor
            node.frame1 = 1
            allNodes.add(node)
            skirtNodes.add(node)

            node = Node(skirt3, 0, null,modelMatrix)
            node.color = skirtColor
            node.frame1 = 1
            allNodes.add(node)
            skirtNodes.add(node)

            node = Node(skirt4, 0, null,modelMatrix)
            node.color = skirtColor
            node.frame1 = 1
            allNodes.add(node)
            skirtNodes.add(node)

            node = Node(skirt5, 0, null,modelMatrix)
            node.color = skirtColor
            node.frame1 = 1
            allNodes.add(node)
            skirtNodes.add(node)

            node = Node(skirt6, 0, null,modelMatrix)
            node.color = skirtColor
            node.frame1 = 1
            allNodes.add(node)
            skirtNodes.add(node)

            // topNode uses the dress colour and, in setTextures, the dress texture, so it changes
            // together with the skirt.
            topNode = Node(top, 0,null,modelMatrix)
            topNode.color = skirtColor
            allNodes.add(topNode)


            node = Node(hand1, 0, handTexture,modelMatrix)
            node.frame1 = 1
            allNodes.add(node)
            handsNodes.add(node)

            hairNode = Node(hair, 0,null,modelMatrix)
            hairNode.color = hairColor
            allNodes.add(hairNode)
            hairNode.frame1 = 1


            // The hat node starts in allNodes; setTextures removes it when the hat selection is
            // negative and appends it again later, which puts it back at the end, where it
            // started.
            hatNode = Node(hat, 0,null,modelMatrix)
            hatNode.color = hatColor
            allNodes.add(hatNode)
            hatNode.frame1 = 1


        }

        /**
         * Idle animation. Each phase advances rate * time / 33, so every rate is a fraction of a
         * cycle per 33 ms frame. For example, skirt1 moves 0.02 per 33 ms and completes a cycle in
         * 50 frames, about 1.65 s, while skirt5 at 1/210 takes about 6.9 s. Unequal rates keep the
         * layers from repeating together.
         */
        fun moveSlow(frameTimeMs: Long){
            val time: Float = frameTimeMs.toFloat()
            moveProgressSkirt1 = (moveProgressSkirt1 + 0.020f * time / 33.0f)%1.0f
            moveProgressSkirt2 = (moveProgressSkirt2 + 0.0125f * time / 33.0f)%1.0f
            moveProgressSkirt3 = (moveProgressSkirt3 + 0.009090909f * time / 33.0f)%1.0f
            moveProgressSkirt4 = (moveProgressSkirt4 + 0.015151516f * time / 33.0f)%1.0f
            moveProgressSkirt5 = (moveProgressSkirt5 + 0.004761905f * time / 33.0f)%1.0f
            moveProgressSkirt6 = (moveProgressSkirt6 + 0.0055555557f * time / 33.0f)%1.0f
            moveProgressHands = (moveProgressHands + 0.0055555557f * time / 33.0f)%1.0f
            moveProgressHair = (moveProgressHair + 0.008333334f * time / 33.0f)%1.0f
            moveProgressHat = (moveProgressHat + 0.006250f * time / 33.0f)%1.0f

            setNodesProgress()
        }

        /**
         * Maps each phase p to 0.5 + 0.5·sin(2πp), which always lies in [0,1]. For example, p = 0
         * gives 0.5, p = 0.25 gives 1 and p = 0.75 gives 0. skirtNodes[0] is skipped, and hand0
         * copies hand1 so both hands move identically.
         */
        fun setNodesProgress(){
            skirtNodes.get(1).progressFrom_0_to_1 = 0.5f + (Math.sin(moveProgressSkirt1 * Math.PI * 2).toFloat()) * 0.5f
            skirtNodes.get(2).progressFrom_0_to_1 = 0.5f + (Math.sin(moveProgressSkirt2 * Math.PI * 2).toFloat()) * 0.5f
            skirtNodes.get(3).progressFrom_0_to_1 = 0.5f + (Math.sin(moveProgressSkirt3 * Math.PI * 2).toFloat()) * 0.5f
            skirtNodes.get(4).progressFrom_0_to_1 = 0.5f + (Math.sin(moveProgressSkirt4 * Math.PI * 2).toFloat()) * 0.5f
            skirtNodes.get(5).progressFrom_0_to_1 = 0.5f + (Math.sin(moveProgressSkirt5 * Math.PI * 2).toFloat()) * 0.5f
            skirtNodes.get(6).progressFrom_0_to_1 = 0.5f + (Math.sin(moveProgressSkirt6 * Math.PI * 2).toFloat()) * 0.5f
            hairNode.progressFrom_0_to_1 = 0.5f + (Math.sin(moveProgressHair * Math.PI * 2).toFloat()) * 0.5f
            hatNode.progressFrom_0_to_1 = 0.5f + (Math.sin(moveProgressHat * Math.PI * 2).toFloat()) * 0.5f
            handsNodes.get(1).progressFrom_0_to_1 = 0.5f + (Math.sin(moveProgressHands * Math.PI * 2).toFloat()) * 0.5f
            handsNodes.get(0).progressFrom_0_to_1 = handsNodes.get(1).progressFrom_0_to_1
        }


        /**
         * Reapplies textures and programs from the current selection indices. This runs on every
         * update, so edits to the shared selection arrays take effect on the next frame. Indices
         * must be within the tables: dress 0..20 and hair and hat 0..7, or Array.get throws. The
         * program extra is overwritten on each call, but the mask extra is only written when the
         * chosen element has a mask.
         */
        fun setTextures(){
            for (layer in skirtNodes) {
                layer.texture = dressTextures.get(selectedDress.get(0)).texture
                layer.putExtra(
                    Node.ExtraValues.Program,
                    dressTextures.get(selectedDress.get(0)).program
                )
                val maskTex = dressTextures.get(selectedDress.get(0)).maskTexture
                if (maskTex != null)
                    layer.putExtra(Node.ExtraValues.ExtraTextures, maskTex)
            }
            topNode.texture = dressTextures.get(selectedDress.get(0)).texture
            topNode.putExtra(
                Node.ExtraValues.Program,
                dressTextures.get(selectedDress.get(0)).program
            )
            val maskTex = dressTextures.get(selectedDress.get(0)).maskTexture
            if (maskTex != null)
                topNode.putExtra(Node.ExtraValues.ExtraTextures, maskTex)

            hairNode.texture = hairTextures.get(selectedHair.get(0))

            // A negative hat index means no hat. The node is taken out of allNodes so draw skips
            // it, and the contains checks keep it from being added twice.
            if (selectedHat.get(0) < 0) {
                if (allNodes.contains(hatNode))
                    allNodes.remove(hatNode)
            }else{
                if (!allNodes.contains(hatNode))
                    allNodes.add(hatNode)
                hatNode.texture = hatTextures.get(selectedHat.get(0)).texture
                hatNode.putExtra(
                    Node.ExtraValues.Program,
                    hatTextures.get(selectedHat.get(0)).program
                )
                val maskTex = hatTextures.get(selectedHat.get(0)).maskTexture
                if (maskTex != null)
                    hatNode.putExtra(Node.ExtraValues.ExtraTextures, maskTex)
            }

        }

        /**
         * Outside play, only the idle animation runs. During play, skirt1..4 use faster rates, for
         * example 1/33 per 33 ms for skirt1, which is one cycle per 33 frames.
         */
        fun update(levelToDraw: LevelAbstract, frameTimeMs: Long, runDist1Sec: Float){
            if (!levelToDraw.isPlayInProgress()){
                moveSlow(frameTimeMs)
            }else {
                val time: Float = frameTimeMs.toFloat()
                moveProgressSkirt1 = (moveProgressSkirt1 + 0.030303031f * time / 33.0f) % 1.0f
                moveProgressSkirt2 = (moveProgressSkirt2 + 0.022222223f * time / 33.0f) % 1.0f
                moveProgressSkirt3 = (moveProgressSkirt3 + 0.037037037f * time / 33.0f) % 1.0f
                moveProgressSkirt4 = (moveProgressSkirt4 + 0.032258064f * time / 33.0f) % 1.0f

                // The hands phase advances runDist1Sec per second, so runDist1Sec = 2 gives two
                // hand swings per second.
                moveProgressHands = (moveProgressHands + runDist1Sec * time / 1000f) % 1.0f
                // skirt5 and skirt6 follow the hands phase h, a quarter cycle ahead and behind,
                // doubled and clamped to [0, 0.99]. For h = 0.1, skirt5 = 0.35·2 = 0.7 and skirt6
                // = 0.85·2 = 1.7, clamped to 0.99. For h = 0.3, skirt5 = 1.1, clamped to 0.99, and
                // skirt6 = 0.05·2 = 0.1.
                moveProgressSkirt5 = min(
                    0.99f,
                    max(0.0f, ((moveProgressHands + 0.25f) % 1.0f) * 2.0f)
                )
                moveProgressSkirt6 = min(
                    0.99f,
                    max(0.0f, ((moveProgressHands + 0.75f) % 1.0f) * 2.0f)
                )

                // Hair and hat sway faster on higher levels. Level 10 gives a rate of 1.1/60 per
                // 33 ms, 10% above level 0.
                moveProgressHair =
                    (moveProgressHair + (1.0f + 0.01f * levelToDraw.levelId) / 60.0f * time / 33.0f) % 1.0f
                moveProgressHat =
                    (moveProgressHat + (1.0f + 0.01f * levelToDraw.levelId) / 80.0f * time / 33.0f) % 1.0f

                setNodesProgress()
            }
            // Called in both branches, so the selection arrays are read on every frame.
            setTextures()
        }

    }

    /**
     * Default program, used for elements without a mask and for any node that has no program extra
     * in draw.
     */
    val textured_Colored_Subframes = TexturedColoredSubpos(myRenderer)
    /**
     * The two masked programs are shared by every Element whose entry carries a mask texture.
     */
    val programGirlMaskInverted = ProgramGirlMaskedInvertedColor(myRenderer)
    val programGirlMasked = ProgramGirlMasked(myRenderer)
    /**
     * Integer division by defInSampleSize; in this class the value is only logged.
     */
    val paintIconsSize = 256 / myRenderer.myApplication.defInSampleSize

    /**
     * Counts drawn frames; draw increments it and qualityTrigger reads it.
     */
    var frame = 0
    /**
     * True once every N frames, where N = (60 - quality·58) truncated to Int. Quality 0 gives
     * every 60th frame, 0.5 gives every 31st and 1.0 gives every 2nd. Quality must stay low enough
     * that N is at least 1, because Int modulo by zero throws.
     */
    fun qualityTrigger(): Boolean{
        return frame % (60.0f - myRenderer.renderSpeedControl.quality * 58.0f).toInt() == 0
    }


    var handTexture: TexturesCash.Texture
    var dressTextures: Array<Element>
    var hairTextures: Array<TexturesCash.Texture>
    var hatTextures: Array<Element>

    /**
     * Table positions, not resource numbers, are what the selection arrays and prices use. For
     * example, dressTextures[20] holds dress21 and hairTextures[4] holds hair7. Inserting or
     * reordering entries therefore changes which item a stored index names and what it costs.
     */
    init {
        handTexture = myRenderer.texturesCash.getTexture(R.drawable.hand)

        // Entries with a mask texture are paired with one of the masked programs; the rest use the
        // default program with null masks.
        dressTextures = arrayOf(Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress0),
            textured_Colored_Subframes, null),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress1),
            textured_Colored_Subframes, null),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress2),
            textured_Colored_Subframes, null),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress3),
            textured_Colored_Subframes, null),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress4),
            textured_Colored_Subframes, null),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress5),
            textured_Colored_Subframes, null),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress6),
            textured_Colored_Subframes, null),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress7),
            textured_Colored_Subframes, null),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress8),
            textured_Colored_Subframes, null),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress9),
            programGirlMaskInverted, arrayOf(myRenderer.texturesCash
            .getTexture(R.drawable.dress9_mask))
            ),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress10),
            textured_Colored_Subframes, null),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress11),
            textured_Colored_Subframes, null),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress12),
            programGirlMaskInverted, arrayOf(myRenderer.texturesCash
            .getTexture(R.drawable.dress12_mask))
            ),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress13),
            programGirlMasked, arrayOf(myRenderer.texturesCash
            .getTexture(R.drawable.dress13_mask))
            ),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress14),
            textured_Colored_Subframes, null),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress15),
            programGirlMasked, arrayOf(myRenderer.texturesCash
            .getTexture(R.drawable.dress15_mask))
            ),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress16),
            programGirlMaskInverted, arrayOf(myRenderer.texturesCash
            .getTexture(R.drawable.dress16_mask))
            ),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress17),
            programGirlMasked, arrayOf(myRenderer.texturesCash
            .getTexture(R.drawable.dress17_mask))
            ),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress18),
            programGirlMasked, arrayOf(myRenderer.texturesCash
            .getTexture(R.drawable.dress18_mask))
            ),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress19),
            programGirlMasked, arrayOf(myRenderer.texturesCash
            .getTexture(R.drawable.dress19_mask))
            ),
            Element(myRenderer.texturesCash
            .getTexture(R.drawable.dress21),
            programGirlMasked, arrayOf(myRenderer.texturesCash
            .getTexture(R.drawable.dress21_mask))),
            )


        hairTextures = arrayOf(myRenderer.texturesCash
            .getTexture(R.drawable.hair0),
            myRenderer.texturesCash
                .getTexture(R.drawable.hair1),
            myRenderer.texturesCash
                .getTexture(R.drawable.hair2),
            myRenderer.texturesCash
                .getTexture(R.drawable.hair3),
            myRenderer.texturesCash
                .getTexture(R.drawable.hair7),
            myRenderer.texturesCash
                .getTexture(R.drawable.hair8),
            myRenderer.texturesCash
                .getTexture(R.drawable.hair9),
            myRenderer.texturesCash
                .getTexture(R.drawable.hair10),
        )

        // Hat entries follow the same rule: masked hats use the inverted-colour masked program,
        // and plain hats use the default one.
        hatTextures = arrayOf(Element(myRenderer.texturesCash.getTexture(R.drawable.hat0),
            programGirlMaskInverted, arrayOf(myRenderer.texturesCash.getTexture(R.drawable.hat0_mask)),
            ),
            Element(myRenderer.texturesCash.getTexture(R.drawable.hat1),
            textured_Colored_Subframes, null,
            ),
            Element(myRenderer.texturesCash.getTexture(R.drawable.hat2),
            programGirlMaskInverted, arrayOf(myRenderer.texturesCash.getTexture(R.drawable.hat2_mask)),
            ),
            Element(myRenderer.texturesCash.getTexture(R.drawable.hat3),
            programGirlMaskInverted, arrayOf(myRenderer.texturesCash.getTexture(R.drawable.hat3_mask)),
            ),
            Element(myRenderer.texturesCash.getTexture(R.drawable.hat4),
            programGirlMaskInverted, arrayOf(myRenderer.texturesCash.getTexture(R.drawable.hat4_mask)),
            ),
            Element(myRenderer.texturesCash.getTexture(R.drawable.hat5),
            textured_Colored_Subframes, null,
            ),
            Element(myRenderer.texturesCash.getTexture(R.drawable.hat6),
            textured_Colored_Subframes, null,
            ),
            Element(myRenderer.texturesCash.getTexture(R.drawable.hat7),
            programGirlMaskInverted, arrayOf(myRenderer.texturesCash.getTexture(R.drawable.hat7_mask)),
            ),
        )
    }

    /**
     * Button backgrounds in createSelection and addColorChoice: green marks the stored choice or
     * the active palette, and red marks an item that is not available.
     */
    val greenFon = floatArrayOf(0.0f, 1.0f, 0.0f, 0.8f)
    val redFon = floatArrayOf(1.0f, 0.0f, 0.0f, 0.8f)

    /**
     * Uniform scale passed to every model, also used in the icon scale k and in draw's runDist1Sec
     * / size.
     */
    var size = 0.015f

    /**
     * These models must be declared before hero, because GirlVariation's init reads them while
     * hero is being initialised, and property initialisers run in declaration order.
     */
    var skirt0 = Model3D(myRenderer, R.raw.skirt0, size)
    var skirt1 = Model3D(myRenderer, R.raw.skirt1, size)
    var skirt2 = Model3D(myRenderer, R.raw.skirt2, size)
    var skirt3 = Model3D(myRenderer, R.raw.skirt3, size)
    var skirt4 = Model3D(myRenderer, R.raw.skirt4, size)
    var skirt5 = Model3D(myRenderer, R.raw.skirt5, size)
    var skirt6 = Model3D(myRenderer, R.raw.skirt6, size)

    var top = Model3D(myRenderer, R.raw.top, size)

    var hair = Model3D(myRenderer, R.raw.hair, size)
    var hat = Model3D(myRenderer, R.raw.hat, size)

    var hand0 = Model3D(myRenderer, R.raw.hand0, size)
    var hand1 = Model3D(myRenderer, R.raw.hand1, size)


    /**
     * The hero starts with dress, hair and hat index 0 and white colours. Its selection and colour
     * arrays are the ones the selection lists and palette receive.
     */
    var hero = GirlVariation(
        FloatArray(16),
        intArrayOf(0),
        intArrayOf(0),
        intArrayOf(0),
        floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f),
        floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f),
        floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f))

    /**
     * Neutral white for layers that a preview is not about. It is declared above the init block
     * that uses it; moving it below would leave it unset there.
     */
    val noColor = floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f)

    /**
     * Runs after hero exists. Sets showBackFaces on the model of every hero node.
     */
    init {
        for (node in hero.allNodes) {
            node.model3D_0.showBackFaces = true
        }
        for (node in hero.skirtNodes) {
            node.model3D_0.showBackFaces = true
        }

        myRenderer.myApplication.myAnalitics.d("paintIconsSize=" + paintIconsSize)
        // Icons, selection lists and the palette are only built when the interface has a paint
        // screen; otherwise the hero just animates.
        val paintFragment = myRenderer.interface3D.paint
        if (paintFragment != null) {
            val icons = GirlIcons(myRenderer)
            // Icon scale is 0.015 × 20.8 = 0.312, at the origin with no rotation.
            val k = size * 20.8f
            // The dress button preview shares the hero's selection arrays and dress colour, so it
            // follows the chosen dress. Hair and hat are shown white.
            var iconGirl = GirlVariation(FloatArray(16), hero.selectedDress, hero.selectedHair, hero.selectedHat, hero.dressColor, noColor, noColor)
            GLESProgramFactory.createModelMatrix(
                iconGirl.modelMatrix,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                k,
                k,
                k
            )
            iconGirl.setTextures()
            val paint = paintFragment as Paint
            val dressIcon = icons.GirlIconDress(iconGirl)

            val dressIcons = ArrayList<GirlIcons.GirlIcon>(dressTextures.size)
            var i = 0
            // One preview per dress, each with its own fixed index i and the hero's dress colour.
            // They all reuse iconGirl's matrix array.
            for (dress in dressTextures) {
                val selectedDress = intArrayOf(i)
                val dressGirl =
                    GirlVariation(iconGirl.modelMatrix, selectedDress, hero.selectedHair, hero.selectedHat, hero.dressColor,
                        noColor, noColor)
                dressGirl.setTextures()
                dressIcons.add(icons.GirlIconDress(dressGirl))
                i++
            }
            // Price of an item grows quadratically with its index
            val dressPrices = ArrayList<Int>(dressTextures.size)
            i = 0
            for (dress in dressTextures) {
                // For example, index 0 is free, index 3 costs 90 and the last dress, index 20,
                // costs 4000.
                dressPrices.add(i*10*i)
                i++
            }
            createSelection(paint, hero.selectedDress, "DressId", dressIcon, dressIcons, dressPrices)

            // The hat index -1 makes setTextures drop the hat node, so the hair preview is not
            // covered.
            iconGirl = GirlVariation(FloatArray(16),
                hero.selectedDress,
                hero.selectedHair,
                intArrayOf(-1),
                noColor,noColor,
                hero.hairColor
            )
            GLESProgramFactory.createModelMatrix(
                iconGirl.modelMatrix,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                k,
                k,
                k
            )
            iconGirl.setTextures()
            val hairIcon = icons.GirlIconHair(iconGirl)

            val hairIcons = ArrayList<GirlIcons.GirlIcon>(hairTextures.size)
            i = 0
            // Setting the matrix after setTextures works because setTextures never touches the
            // matrix.
            for (hair in hairTextures) {
                val hairGirl =
                    GirlVariation(FloatArray(16), hero.selectedDress, intArrayOf(i), intArrayOf(-1), noColor,
                        noColor, hero.hairColor)
                hairGirl.setTextures()
                GLESProgramFactory.createModelMatrix(
                    hairGirl.modelMatrix,
                    0.0f,
                    0.0f,
                    0.0f,
                    0.0f,
                    0.0f,
                    0.0f,
                    k,
                    k,
                    k
                )
                hairIcons.add(icons.GirlIconHair(hairGirl))
                i++
            }
            val hairPrices = ArrayList<Int>(hairTextures.size)
            i = 0
            for (hair in hairTextures) {
                hairPrices.add(i*10*i)
                i++
            }
            createSelection(paint, hero.selectedHair, "HairId", hairIcon, hairIcons, hairPrices)




            // The hat button preview follows the hero's hat selection and colour, with dress and
            // hair shown white.
            iconGirl = GirlVariation(FloatArray(16),
                hero.selectedDress,
                hero.selectedHair,
                hero.selectedHat,
                noColor,
                hero.hatColor,
                noColor
            )
            GLESProgramFactory.createModelMatrix(
                iconGirl.modelMatrix,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                k,
                k,
                k
            )
            iconGirl.setTextures()
            val hatIcon = icons.GirlIconHair(iconGirl)

            val hatIcons = ArrayList<GirlIcons.GirlIcon>(hatTextures.size)
            i = 0
            for (hat in hatTextures) {
                val hatGirl =
                    GirlVariation(FloatArray(16), hero.selectedDress, hero.selectedHair, intArrayOf(i), noColor,
                        hero.hatColor, noColor)
                hatGirl.setTextures()
                GLESProgramFactory.createModelMatrix(
                    hatGirl.modelMatrix,
                    0.0f,
                    0.0f,
                    0.0f,
                    0.0f,
                    0.0f,
                    0.0f,
                    k,
                    k,
                    k
                )
                hatIcons.add(icons.GirlIconHair(hatGirl))
                i++
            }
            val hatPrices = ArrayList<Int>(hatTextures.size)
            i = 0
            for (hat in hatTextures) {
                hatPrices.add(i*10*i)
                i++
            }
            // canBeNull = true allows an empty hat choice, which matches the negative hat index
            // handled by setTextures and addColorChoice.
            createSelection(paint, hero.selectedHat, "HatId", hatIcon, hatIcons, hatPrices, true)

            // addColorChoice reads paint.selectableArrays at 0, 1 and 2 as dress, hair and hat, so
            // it has to run after the three createSelection calls in this order.
            addColorChoice(paint)
        }

    }

    /**
     * Builds the colour palette with three paint targets. Each target pairs a selection list's
     * button texture with one of the hero's colour arrays. Nothing is added when the palette layer
     * has no texture. The !! on each selectable button throws if a list lacks one.
     */
    fun addColorChoice(paint: Paint) {
        val palitra = paint.Palitra(paint)

        palitra.width = 0.45f

        val paletteTex = palitra.samaPalitra.layers.last().texture


        if (paletteTex!=null){
            val hatTarget = palitra.PaintTarget(
                paint.selectableArrays.get(2).setSelectableButton!!.layers.last().texture,
                hero.hatColor,
                floatArrayOf(0.91f, 0.289f),
                "Hat"
            )

            palitra.PaintTarget(
                paint.selectableArrays.get(1).setSelectableButton!!.layers.last().texture,
                hero.hairColor,
                floatArrayOf(0.85f, 0.41f),
                "Hair"
            )

            palitra.PaintTarget(
                paint.selectableArrays.get(0).setSelectableButton!!.layers.last().texture,
                hero.dressColor,
                floatArrayOf(0.157f, 0.240f),
                "Skirt"
            )

            val paletteButton  = paint
                .SetSelectableButton(
                paletteTex, paint, palitra)
            paletteButton.layers.last().size = 0.8f
            // The palette button background is the selected colour while selected, green while the
            // palette is the paint screen's active array, and the default colour otherwise. The
            // hat target is offered only while the hat index is not negative.
            paletteButton.setSelectedFun = { selected: Boolean ->
                paletteButton.layers.first().color = if (selected) myRenderer.buttonFonColor_Selected else if (paint.selectableArray != palitra) myRenderer.buttonFonColor else greenFon
                // The hat colour target is only offered while a hat is worn
                if ( hero.selectedHat.get(0) < 0) {
                    paint.allButtons.remove(hatTarget)
                    paint.allClickableButtons.remove(hatTarget)
                }
                else{
                    // The contains check keeps repeated calls from adding the hat target twice.
                    if (!paint.allButtons.contains(hatTarget)) {
                        paint.allButtons.add(hatTarget)
                        paint.allClickableButtons.add(hatTarget)
                    }
                }
            }

            // Triggers the button once during setup.
            paletteButton.click()
        }
    }

    /**
     * Creates a selection list bound to selectionTarget and stored under saveString. Its top
     * button shows girlIconSelect, followed by one priced button per icon. prices must have at
     * least as many entries as girlIcons, or prices.get throws. load runs only after all buttons
     * exist.
     */
    fun createSelection(
        paint: Paint,
        selectionTarget: IntArray,
        saveString: String,
        girlIconSelect: GirlIcons.GirlIcon,
        girlIcons: List<GirlIcons.GirlIcon>,
        prices: List<Int>,
        canBeNull:Boolean=false
    ): Paint.SelectableArray {
        val selectableArray = paint.SelectableArray(selectionTarget, saveString, paint)
        selectableArray.width = 0.2f
        selectableArray.fill = false
        selectableArray.canBeNull = canBeNull
        selectableArray.toastText = myRenderer.myApplication.getString(R.string.collectCrystals)
        paint
            .SetSelectableButton(girlIconSelect.texture, paint, selectableArray).layers.last().size = 0.85f
        for ((j, icon) in girlIcons.withIndex()) {
            val button = paint.EachSelectableButton(icon.texture, prices.get(j), paint, selectableArray)
            button.layers.last().size = 0.95f
            // A button that is not selected is green when its index is the stored choice, default
            // when it can be chosen, and red otherwise.
            button.setSelectedFun = { selected: Boolean ->
                button.layers.first().color = if (selected) myRenderer.buttonFonColor_Selected else if (selectableArray.target[0] == j) greenFon else if (button.isAvailable()) myRenderer.buttonFonColor else redFon
            }
        }
        selectableArray.load()
        return selectableArray
    }

    /**
     * Does nothing until the application reports that it is loaded, so frame and the animation
     * phases stay unchanged until then.
     */
    fun draw(x:Float,
             y:Float,
             z:Float,
             size: Float,
             turnZ: Float,
             turnRight: Boolean,
             frameTimeMs:Long,
             runDist1Sec: Float,
             viewProjectionControl: ViewProjectionControl){
        if (myRenderer.myApplication.isLoaded){
            frame = frame + 1
            // Dividing by size converts runDist1Sec into the model's own units. For example, 0.03
            // with size 0.015 gives 2 hand cycles per second.
            hero.update(myRenderer.myApplication.level, frameTimeMs, runDist1Sec / size)


            // Rewrites the matrix array that all hero nodes share. A negative first scale mirrors
            // the model when turnRight is set.
            GLESProgramFactory.createModelMatrix(
                hero.modelMatrix,
                x,
                y-0.3f,
                z+0.5f,
                65.0f,
                0.0f,
                turnZ,
                if (turnRight) - size else size,
                size,
                size
            )

            // Drawn in allNodes order, so later layers such as hair and hat are drawn after the
            // body layers. Nodes whose model has not finished loading are skipped for this frame.
            for (node in hero.allNodes) {
                if (node.model3D_0.isLoaded) {
                    val nodeProg: AnyProgram? =
                        node.getExtra(Node.ExtraValues.Program) as AnyProgram?
                    if (nodeProg != null)
                        nodeProg.drawNode(node, viewProjectionControl)
                    else
                        textured_Colored_Subframes.drawNode(node, viewProjectionControl)
                }
            }
        }
    }
}
