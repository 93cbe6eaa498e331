/*
 * Places and hit-tests one textured button in 0..1 screen coordinates. The constructor wraps the
 * texture in a Node on the renderer's plane. init() turns x, y, sizeX, sizeY, turn and wrap into
 * realSizeX, realSizeY and the node's model matrix, so set those fields first and call init()
 * again after changing them. draw() queues the node for the renderer, and isHere() tests a point
 * against the laid-out size.
 */
package ru.elvetec.gamelib

abstract class Button3D_SingleImage (var myRenderer : MyRenderer , texture: TexturesCash.Texture?)
{
    var x=0f;var y=0f
    var sizeX=0f;var sizeY=0f;var turn=0f;var wrap=false
    var realSizeX=0f;var realSizeY=0f
    var contentProporcii=1f
    var initNonStop=true
    /**
     * Declared above the init block, so it is already built when the block gives it to the node;
     * placed below, the node would get an unset value.
     */
    var color = floatArrayOf(1f,1f,1f,1f)
    var contentNode : Node? = null
    init
    {
        contentNode = Node(myRenderer.plane,frame0= 0, texture=texture, modelMatrix = FloatArray(16))
        contentNode!!.color = color
    }

 abstract fun click()


    fun getContentNodeSize(maxX:Float ,maxY:Float,bitmapProporcii : Int,contentProporcii : Float):FloatArray
    {
        // Traced with a 1000×500 screen, maxX 0.2, maxY 0.4, contentProporcii 2 and
        // bitmapProporcii 1: the layout aspect is 1, widthView 0.4 exceeds 0.2, so both sides
        // scale by 0.5 to 0.2×0.2, and the returned width is 0.2×0.5 = 0.1.
        val layoutProporcii= (1f*myRenderer.width)*maxX/((1f*myRenderer.height)*maxY)
        val bitmapToContent = bitmapProporcii / contentProporcii
        var widthView = contentProporcii / layoutProporcii * maxX
        var heightView = maxY
        //дальше уменьшаем если что вылазит
        if(widthView>maxX)
        {
            val lessenBy=maxX/widthView
            heightView*=lessenBy
            widthView*=lessenBy
        }
        if(heightView>maxY)
        {
            val lessenBy=maxY/heightView
            heightView*=lessenBy
            widthView*=lessenBy
        }
        return floatArrayOf(widthView*bitmapToContent,heightView)
    }

    fun draw() {
        if (contentNode != null) {
            myRenderer.uiNodes.add(contentNode!!)
        }

    }

    fun init()
    {
        // With wrap, the button keeps contentProporcii as its aspect inside the sizeX×sizeY box;
        // without it, the box is used as is.
        if(wrap)
        {
            val sizeOfBitmaps = getContentNodeSize(sizeX,sizeY,1,contentProporcii)
            realSizeX = sizeOfBitmaps[0]
            realSizeY = sizeOfBitmaps[1]
         }
        else
        {
            realSizeY=sizeY
            realSizeX=sizeX
        }

        // Maps 0..1 coordinates with y pointing down into -1..1 clip space with y pointing up;
        // sizes double because clip space is twice as wide.
        contentNode?.setModelMatrix(
                x*2-1,-y*2+1,0f,
                realSizeX*2,realSizeY*2,1f,
                0f,0f,turn
        )
    }

    /**
     * Compares against realSizeX and realSizeY, which stay 0 until init() runs, so no point
     * matches before then.
     */
    fun isHere(x: Float, y: Float) = Math.abs(x-this.x) < realSizeX/2 && Math.abs(y-this.y) < realSizeY/2

}
