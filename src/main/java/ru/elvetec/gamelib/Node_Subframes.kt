/*
 * Node variant that adds two SparseArray maps keyed by int: frames holding Int values and
 * progresses holding Float values. Its three constructors forward unchanged to the matching Node
 * constructors, so matrix and spot-light handling stay the same.
 */
package ru.elvetec.gamelib

import android.util.SparseArray

class Node_Subframes : Node {

    /**
     * Both maps start empty; SparseArray.get returns null for a key that was never put, so readers
     * must handle a missing entry.
     */
    var frames= SparseArray<Int>()
    var progresses= SparseArray<Float>()

    constructor(
            model3D_0:Model3D, frame0: Int, texture: TexturesCash.Texture?,
            modelMatrix:FloatArray
    ):super(model3D_0,frame0,texture,modelMatrix)

    constructor(
            model3D_0:Model3D, frame0: Int, texture: TexturesCash.Texture?,
            x: Float, y: Float, z: Float, //Расположение
            xSize: Float, ySize: Float, zSize: Float,  //Масштабирование
            xRotation: Float, yRotation: Float, zRotation: Float //Вращение
            ):super(model3D_0,frame0,texture,x, y, z,
            xSize, ySize, zSize,
            xRotation, yRotation, zRotation)

    constructor(
            model3D_0:Model3D, frame0: Int, texture: TexturesCash.Texture?,
            x: Float, y: Float, z: Float, //Расположение
            xSize: Float, ySize: Float, zSize: Float,  //Масштабирование
            xRotation: Float, yRotation: Float, zRotation: Float, //Вращение
            spotLights: ArrayList<FloatArray>?
    ):super(model3D_0,frame0,texture,x, y, z,
            xSize, ySize, zSize,
            xRotation, yRotation, zRotation,
            spotLights)

}
