/*
 * Describes one drawable item: a model, an animation frame, an optional texture and a 16-float
 * model matrix, plus colour, frame blending, orientation, spot lights and a lazily created map of
 * extras keyed by ExtraValues. The position-based constructors allocate a fresh matrix and fill it
 * through setModelMatrix, which hands the work to GLESProgramFactory.createModelMatrix. The
 * lighting constructor chains through them and then stores the light list. The primary constructor
 * keeps the passed matrix array itself, so the caller and the node share it. toString builds its
 * text once and caches it in nodeName.
 */
package ru.elvetec.gamelib

/** Нулевой фрейм (frame0) обязательный, левая часть анимации задана обязательно.
 * Правая часть не обязательна.
 * Указываю фрейм анимации и для range! Тогда frame0 - начало, frame1 - конец
 * Для отдельной текстуры используется route (frame - отрицательный)
 * */
open class Node(
    var model3D_0: Model3D,
    var frame0: Int,
    var texture: TexturesCash.Texture?,
    var modelMatrix: FloatArray
) {

    /** Цвет ноды (RGBA), по умолчанию белый */
    var color = MyColors.WHITE.copyOf(4)

    //FrameSwitch: //////////////////////////////////////////////////////////////
    var frame1 = 0
    var progressFrom_0_to_1 = 0f
    var model3d_1: Model3D? = null

    //Поворот: //////////////////////////////////////////////////////////////////
    var direction: Vector3f? = null
    var position: Vector3f? = null
    var iskriSize = 0f

    //Освещение: ////////////////////////////////////////////////////////////////////
    var spotLights: ArrayList<FloatArray>? = null

    /**
     * Allocates a new 16-float matrix and fills it from position, scale and rotation, so unlike
     * the primary constructor no array is shared with the caller.
     */
    constructor(
        model3D_0: Model3D,
        frame0: Int,
        texture: TexturesCash.Texture?,
        x: Float, y: Float, z: Float,
        xSize: Float, ySize: Float, zSize: Float,
        xRotation: Float, yRotation: Float, zRotation: Float,
    ) :
            this(model3D_0, frame0, texture, FloatArray(16)) {
        setModelMatrix(
            x, y, z,
            xSize, ySize, zSize,
            xRotation, yRotation, zRotation
        )
    }

    /**
     * Chains through the position-based constructor, then stores the spot-light list by reference;
     * passing null leaves spotLights null, as it is by default.
     */
    constructor(
        model3D_0: Model3D,
        frame0: Int,
        texture: TexturesCash.Texture?,
        x: Float, y: Float, z: Float,
        xSize: Float, ySize: Float, zSize: Float,
        xRotation: Float, yRotation: Float, zRotation: Float,
        spotLights: ArrayList<FloatArray>?
    ) :
            this(
                model3D_0,
                frame0,
                texture,
                x,
                y,
                z,
                xSize,
                ySize,
                zSize,
                xRotation,
                yRotation,
                zRotation
            ) {
        this.spotLights = spotLights
    }

    //Extras: ////////////////////////////////////////////////////////////////////////////////
    enum class ExtraValues {
        ColorMove_float,
        WaperDrops,
        Program,
        ModelMatrix2,
        ExtraTextures,
        PositionFloat3,
        Function,
        Frames
    }

    /**
     * Stays null until the first putExtra, so nodes without extras carry no map; getExtra then
     * returns null, just as it does for a key that was never stored.
     */
    private var extraValues: HashMap<ExtraValues, Any>? = null
    fun getExtra(type: ExtraValues?): Any? {
        return extraValues?.get(type)
    }

    /**
     * Replaces any earlier value for the same key and returns this for chaining, e.g.
     * node.putExtra(ExtraValues.Frames, a).putExtra(ExtraValues.Program, p).
     */
    fun putExtra(type: ExtraValues, value: Any): Node {
        if (extraValues == null)
            extraValues = HashMap()
        extraValues?.put(type, value)
        return this
    }

    fun setModelMatrix(
        x: Float, y: Float, z: Float, //Расположение
        xSize: Float, ySize: Float, zSize: Float,  //Масштабирование
        xRotation: Float, yRotation: Float, zRotation: Float //Вращение
    ) {
        // The factory takes rotation before scale, so the arguments are reordered from this
        // method's position, size, rotation order.
        GLESProgramFactory.createModelMatrix(
            modelMatrix,
            x, y, z,
            xRotation, yRotation, zRotation,
            xSize, ySize, zSize
        )
    }

    var nodeName: String? = null
    override fun toString(): String {
        // The text is built on the first call only; later changes to frames, progress, texture or
        // color do not show, and a nodeName set from outside is returned as is.
        if (nodeName == null) {
            val b = StringBuilder()
            b.append("Node:")
                .append("\nframe0=").append(frame0)
                .append("\nframe1=").append(frame1)
                .append("\nprogressFrom_0_to_1=").append(progressFrom_0_to_1)
                .append("\nmodel3D_0=").append(model3D_0.shortDiscription())
            // The second model line appears only when model3d_1 is set.
            if (model3d_1 != null)
                b.append("\nmodel3D_1=").append(model3d_1?.shortDiscription())
            b.append("\ntexture=").append(texture)
                .append("\ncolor=").append(color[0]).append(",").append(color[1]).append(",")
                .append(color[2]).append(",").append(color[3])
            nodeName = b.toString()
        }
        return nodeName!!
    }

}
