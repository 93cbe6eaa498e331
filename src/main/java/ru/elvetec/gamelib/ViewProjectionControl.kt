/*
 * Keeps a camera's projection matrix, view matrix and their product, and rebuilds each one lazily
 * from dirty flags. Setters on Projection's fields and on ViewParams' vectors mark their own
 * matrix stale. They also set the outer needUpdateViewProjectionMatrix directly, so a change
 * anywhere invalidates the product. Reading vpm recomputes the product only when it is stale, and
 * pm and vm rebuild themselves on read. clone copies the settings into a fresh instance, whose
 * matrices are built on first read.
 */
package ru.elvetec.gamelib

import android.opengl.Matrix

class ViewProjectionControl() {

    /**
     * Flips the sign of bottom and top in updateProjectionMatrix, so both the projection and the
     * product must be marked stale.
     */
    var inverseTopButtom = false
    set(value) {
        field=value
        projection.needUpdateProjectionMatrix=true
        needUpdateViewProjectionMatrix=true
    }


    /**
     * Only the vpm getter checks this flag; every input setter sets it, and updateVPM clears it.
     */
    var needUpdateViewProjectionMatrix: Boolean = true
    val projection = Projection()
    val viewParams = ViewParams()
    private val _vpm = FloatArray(16)

    /**
     * This is replaceable, and a replacement must fill _vpm and clear
     * needUpdateViewProjectionMatrix, or vpm recomputes on every read. multiplyMM gives pm times
     * vm, so points pass through the view matrix first; reading pm and vm here rebuilds them if
     * their own flags are set.
     */
    var updateVPM: () -> Unit = {
        Matrix.multiplyMM(_vpm, 0, projection.pm, 0, viewParams.vm, 0)
        needUpdateViewProjectionMatrix = false
    }


    /**
     * Returns the internal array itself, so callers see later updates in place and must not write
     * into it.
     */
    val vpm: FloatArray
        get() {
            if (needUpdateViewProjectionMatrix) {
                updateVPM()
            }
            return _vpm
        }


    /**
     * Copies component values rather than vector references, so the clone and the original move
     * independently. Each assignment goes through a setter, which leaves the clone's flags set.
     */
    fun clone(): ViewProjectionControl {
        val res = ViewProjectionControl()
        res.viewParams.eyePosition.set(viewParams.eyePosition)
        res.viewParams.lookTo.set(viewParams.lookTo)
        res.viewParams.up.set(viewParams.up)
        res.projection.near = projection.near
        res.projection.far = projection.far
        res.projection.k = projection.k
        res.projection.weightRatio = projection.weightRatio
        res.projection.heightRatio = projection.heightRatio

        res.projection.type=projection.type
        res.inverseTopButtom=inverseTopButtom
        return res
    }

    /**
     * Declared inner so that its setters can mark the outer product stale.
     */
    inner class Projection (
            type: ProjectionType = ProjectionType.Ortho,
            near: Float = -1f, far: Float = 1f,
            k: Float = 0.5f,
            weightRatio: Float = 1f,
            heightRatio: Float = 1f
    ) {
        var needUpdateProjectionMatrix: Boolean = true
        var type: ProjectionType = type
            set(value) {
                field = value
                needUpdateProjectionMatrix = true
                needUpdateViewProjectionMatrix = true
            }


        var near: Float = near
            set(value) {
                field = value
                needUpdateProjectionMatrix = true
                needUpdateViewProjectionMatrix = true
            }

        var far: Float = far
            set(value) {
                field = value
                needUpdateProjectionMatrix = true
                needUpdateViewProjectionMatrix = true
            }

        var k: Float = k
            set(value) {
                field = value
                needUpdateProjectionMatrix = true
                needUpdateViewProjectionMatrix = true
            }

        var weightRatio: Float = weightRatio
            set(value) {
                field = value
                needUpdateProjectionMatrix = true
                needUpdateViewProjectionMatrix = true
            }

        var heightRatio: Float = heightRatio
            set(value) {
                field = value
                needUpdateProjectionMatrix = true
                needUpdateViewProjectionMatrix = true
            }
        private val _pm = FloatArray(16)
        /**
         * The setter copies exactly 16 values into _pm and marks only the product stale.
         */
        var pm: FloatArray

            get() {
                if (needUpdateProjectionMatrix) {
                    updateProjectionMatrix()
                }
                return _pm
            }

            set(value) {
                System.arraycopy(value, 0, _pm, 0, 16)
                needUpdateViewProjectionMatrix = true
            }

        /**
         * Builds a window of half-width k*weightRatio and half-height k*heightRatio. For example,
         * k 0.5, weightRatio 1.6 and heightRatio 1 give left -0.8, right 0.8, bottom -0.5 and top
         * 0.5; with inverseTopButtom set, bottom becomes 0.5 and top -0.5.
         */
        val updateProjectionMatrix: () -> Unit = {
            val left = -this.k * this.weightRatio
            val right = this.k * this.weightRatio
            var bottom = -this.k * this.heightRatio
            var top = this.k * this.heightRatio
            // при инверсии верх и низ меняются местами
            if (inverseTopButtom) {
                bottom *= -1f
                top *= -1f
            }

            when (this.type) {
                ProjectionType.Ortho -> {
                    Matrix.orthoM(
                            _pm, 0,
                            left, right, bottom, top,
                            this.near, this.far
                    )
                }
                // frustumM reads near and far as distances in front of the eye, and left to top as
                // the window on the near plane.
                ProjectionType.Persp -> {
                    Matrix.frustumM(
                            _pm, 0,
                            left, right, bottom, top,
                            this.near, this.far
                    )
                }

            }
            needUpdateProjectionMatrix = false
        }

    }

    inner class ViewParams() {
        private val _vm = FloatArray(16)
        private var needUpdateViewMatrix: Boolean = true
        /**
         * By default the eye sits at (0,-10,0), looks at the origin, and uses z as up.
         */
        val eyePosition = Vector3fVP(0f, -10f, 0f)
        val lookTo = Vector3fVP(0f, 0f, 0f)
        val up = Vector3fVP(0f, 0f, 1f)

        val updateViewMatrix: () -> Unit = {
            Matrix.setLookAtM(_vm, 0,
                    eyePosition.x, eyePosition.y, eyePosition.z,
                    lookTo.x, lookTo.y, lookTo.z,
                    up.x, up.y, up.z)
            needUpdateViewMatrix = false
        }

        /**
         * Recomputed from the current vectors on each read; when eyePosition equals lookTo the
         * difference has zero length, and the result depends on how normalize treats that.
         */
        val frontVec: Vector3f
            get() {
                return (lookTo - eyePosition).normalize()
            }
        val rightVec: Vector3f
            get() {
                return up.normalize().vectornoeUmnozenie(frontVec).normalize()
            }
        val vm: FloatArray
            get() {
                if (needUpdateViewMatrix) {
                    updateViewMatrix()
                }
                return _vm
            }

        /**
         * Each write through x, y, z, set or setXYZ marks both the view matrix and the product
         * stale, but a write straight into the getPoints() array does not.
         */
        open inner class Vector3fVP(
                x: Float, y: Float, z: Float
        ) : Vector3f(x, y, z) {


            override var x: Float
                get() = getPoints()[0]
                set(value) {
                    getPoints()[0] = value
                    needUpdateViewMatrix = true
                    needUpdateViewProjectionMatrix = true
                }
            override var y: Float
                get() = getPoints()[1]
                set(value) {
                    getPoints()[1] = value
                    needUpdateViewMatrix = true
                    needUpdateViewProjectionMatrix = true
                }

            override var z: Float
                get() = getPoints()[2]
                set(value) {
                    getPoints()[2] = value
                    needUpdateViewMatrix = true
                    needUpdateViewProjectionMatrix = true
                }

            override fun set(vec: Vector3f) {
                super.set(vec)
                needUpdateViewMatrix = true
                needUpdateViewProjectionMatrix = true
            }

            override fun setXYZ(x: Float, y: Float, z: Float) {
                super.setXYZ(x, y, z)
                needUpdateViewMatrix = true
                needUpdateViewProjectionMatrix = true
            }
        }
    }
}
