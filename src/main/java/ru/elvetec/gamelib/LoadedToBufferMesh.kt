/*
 * Builds meshes whose vertex positions, normals and texture coordinates sit in direct,
 * native-order float buffers and hands them to GLES 2.0 attributes straight from client memory.
 * Data comes either from a packed array of shorts in a raw resource, giving one mesh per object,
 * or from a ParsedMesh whose per-triangle index list the constructor expands through fillBuffers2.
 * Both paths store one entry per drawn vertex, with no index buffer, so three consecutive vertices
 * form a triangle. Each fill rewinds its buffers to position 0, and the pass methods rewind again
 * before each glVertexAttribPointer call. clone and add copy or concatenate buffers into new
 * allocations.
 */
package ru.elvetec.gamelib

import android.content.Context
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Buffers are allocated direct and in native byte order because GL reads the client-side arrays
 * given to glVertexAttribPointer directly, with no copy into a GL buffer object.
 */
class LoadedToBufferMesh : DrawableMesh {

    /**
     * Holds three floats per drawn vertex; it is lateinit, so a mesh made with the no-argument
     * constructor must have it assigned before passVBO, clone or add read it.
     */
    lateinit var mVertexCoords: FloatBuffer
    /**
     * Stays null when the source has no normals; passNBO passes it to GL as it is.
     */
    var mNormalCoords: FloatBuffer? = null
    var mTextureCoords: FloatBuffer? = null

    companion object {

        /**
         * Returns one mesh per object in the resource, or an empty list if anything in reading or
         * decoding throws.
         */
        fun make(dataResId: Int,
                 fitTo1: Boolean,
                 preScale: Float,
                 normalsModifer: ((FloatArray) -> Unit)? = null,
                 context: Context): List<LoadedToBufferMesh> {
            try {
                val inputStream = context.resources.openRawResource(dataResId)
                val byteBuffer = ByteBuffer.wrap(inputStream.use { it.readBytes() })
                val shortBuffer = byteBuffer.asShortBuffer()
                // Halving the byte count drops a trailing odd byte, and the shorts are read
                // big-endian, since ByteBuffer.wrap always starts in that order whatever the
                // platform's order is.
                val shorts = ShortArray(byteBuffer.array().size / 2)
                shortBuffer.get(shorts)

                // header: objects count, vertex scale, texture scale,
                // then the vertex, normal and texture blocks, each preceded by its size in shorts
                val objectsNumber = shorts[0]
                // The divisor is applied to every raw position short; for example, with fitTo1 and
                // preScale 2 it is 15000, so a raw 30000 becomes 2.0, and without fitTo1,
                // shorts[1] = 1000 and preScale 1 turn raw 1500 into 1.5.
                val vertexScale = (if (fitTo1) 30_000f else shorts[1].toFloat()) / preScale
                val textureScale = shorts[2].toFloat()
                val vertexDataSize = shorts[3]
                // Positions start at index 4 and take vertexDataSize shorts, the next short is the
                // normal block's size, and the normals follow it; e.g. vertexDataSize 6 puts the
                // normal size at 10 and the normals at 11.
                val normalsStart = vertexDataSize + 5
                val normalsSize = shorts[4 + vertexDataSize]
                val texturesSizeIndex = normalsStart + normalsSize
                val texturesStart = texturesSizeIndex + 1
                val texturesSize = shorts[texturesSizeIndex]
                // Continuing the example, normalsSize 3 puts the texture size at 14 and the
                // textures at 15, and texturesSize 4 leaves pointer at 19, where the per-object
                // index lists begin.
                var pointer = texturesStart + texturesSize

                // For each object, one length short followed by that many shorts; the range
                // records where in shorts that object's entries lie, and pointer moves past them.
                val objectsVerticesIndexes = mutableListOf<IntRange>()
                repeat(objectsNumber.toInt()) {
                    val objIndexNumber = shorts[pointer++]
                    objectsVerticesIndexes.add(pointer until pointer + objIndexNumber)
                    pointer += objIndexNumber
                }

                // A second list per object, read the same way right after the first; each of its
                // shorts picks an entry in the object's first list.
                val objectsUVIndexes = mutableListOf<IntRange>()
                repeat(objectsNumber.toInt()) {
                    val objIndexNumber = shorts[pointer++]
                    objectsUVIndexes.add(pointer until pointer + objIndexNumber)
                    pointer += objIndexNumber
                }

                val loadedMeshes = mutableListOf<LoadedToBufferMesh>()
                // A zero or negative object count makes all three repeat loops skip, so the result
                // is an empty list.
                repeat(objectsNumber.toInt()) { objectNumber ->
                    val mesh = LoadedToBufferMesh()
                    with(mesh) {
                        // Each short in the second list is one drawn vertex, three per triangle;
                        // 36 entries give 12 triangles, 108 position floats, 108 normal floats and
                        // 72 texture floats.
                        triangles = objectsUVIndexes[objectNumber].count() / 3
                        vertexes = objectsUVIndexes[objectNumber].count()
                        val vertices = FloatArray(vertexes * 3)
                        val normals = FloatArray(vertexes * 3)
                        val texture = FloatArray(vertexes * 2)
                        objectsUVIndexes[objectNumber].forEachIndexed { index, uvIndex ->
                            val vertexIndex = shorts[uvIndex]
                            // each entry is a triple of vertex, normal and texture indexes
                            val start = objectsVerticesIndexes[objectNumber].first + vertexIndex * 3
                            val point = start..start + 2
                            // Position index p reads the triple at shorts[p * 3 + 4], because the
                            // position block starts right after the four header shorts.
                            vertices[index * 3] = shorts[shorts[point.first] * 3 + 4] / vertexScale
                            vertices[index * 3 + 1] = shorts[shorts[point.first] * 3 + 5] / vertexScale
                            vertices[index * 3 + 2] = shorts[shorts[point.first] * 3 + 6] / vertexScale

                            // Normal shorts are divided by a fixed 10, unlike positions and
                            // texture coordinates, which use the scales from the header.
                            normals[index * 3] = shorts[shorts[point.first + 1] * 3 + normalsStart] / 10f
                            normals[index * 3 + 1] = shorts[shorts[point.first + 1] * 3 + normalsStart + 1] / 10f
                            normals[index * 3 + 2] = shorts[shorts[point.first + 1] * 3 + normalsStart + 2] / 10f

                            // Texture pairs start at texturesStart; with textureScale 1000, a raw
                            // 500 becomes 0.5.
                            texture[index * 2] = shorts[shorts[point.first + 2] * 2 + texturesStart] / textureScale
                            texture[index * 2 + 1] = shorts[shorts[point.first + 2] * 2 + texturesStart + 1] / textureScale
                        }
                        // The hook edits the array in place before it is copied, so its changes
                        // reach mNormalCoords; it runs even when the array is later dropped
                        // because normalsSize is 0.
                        normalsModifer?.invoke(normals)
                        // The flags come from the block sizes in the header, not from what the
                        // hook did.
                        haveNormals = normalsSize > 0
                        haveTextures = texturesSize > 0
                        mVertexCoords = ByteBuffer.allocateDirect(vertexes * 3 * Float.SIZE_BYTES)
                                .order(ByteOrder.nativeOrder())
                                .asFloatBuffer()
                        // A failure here is only printed, and the mesh is still added with its
                        // counts set and mVertexCoords allocated but perhaps not filled.
                        try {
                            if (haveNormals) mNormalCoords = ByteBuffer.allocateDirect(vertexes * 3 * Float.SIZE_BYTES)
                                    .order(ByteOrder.nativeOrder())
                                    .asFloatBuffer()
                            if (haveTextures) mTextureCoords = ByteBuffer.allocateDirect(vertexes * 2 * Float.SIZE_BYTES)
                                    .order(ByteOrder.nativeOrder())
                                    .asFloatBuffer()
                            mVertexCoords.put(vertices)
                            mVertexCoords.position(0)
                            if (haveNormals) {
                                mNormalCoords?.put(normals)
                                mNormalCoords?.position(0)
                            }
                            if (haveTextures) {
                                mTextureCoords?.put(texture)
                                mTextureCoords?.position(0)
                            }
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }

                    }
                    loadedMeshes.add(mesh)
                }
                return loadedMeshes
            } catch (t: Throwable) {
                t.printStackTrace()
                return arrayListOf()
            }
        }

        /**
         * Turns any exception from the constructor, which prints and rethrows it, into a null
         * result.
         */
        fun make(parsedMesh: ParsedMesh): LoadedToBufferMesh? = try {
            LoadedToBufferMesh(parsedMesh)
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }

        /**
         * Each buffer is copied into a new direct buffer of the source's capacity, so the clone
         * shares no storage with the source.
         */
        fun clone(source: LoadedToBufferMesh): LoadedToBufferMesh {
            val mesh = LoadedToBufferMesh()
            with(mesh) {
                // put(FloatBuffer) copies from the source's current position to its limit and
                // moves that position to the end, so the source should be rewound first for a full
                // copy.
                mVertexCoords = ByteBuffer.allocateDirect(source.mVertexCoords.capacity() * Float.SIZE_BYTES)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer()
                        .apply { put(source.mVertexCoords) }
                        .apply { position(0) }
                // A source without normals or texture coordinates leaves the clone's matching
                // field null.
                source.mNormalCoords?.also { buffer ->
                    mNormalCoords = ByteBuffer.allocateDirect(buffer.capacity() * Float.SIZE_BYTES)
                            .order(ByteOrder.nativeOrder())
                            .asFloatBuffer()
                            .apply { put(buffer) }
                            .apply { position(0) }
                }
                source.mTextureCoords?.also { buffer ->
                    mTextureCoords = ByteBuffer.allocateDirect(buffer.capacity() * Float.SIZE_BYTES)
                            .order(ByteOrder.nativeOrder())
                            .asFloatBuffer()
                            .apply { put(buffer) }
                            .apply { position(0) }
                }
            }
            return mesh
        }

        /**
         * Expands the index list, nine ints per triangle (three position, three normal and three
         * texture indexes), into flat per-vertex arrays and writes them into buffers that
         * drawableMesh already holds.
         */
        fun fillBuffers2(parsedMesh: ParsedMesh, drawableMesh: LoadedToBufferMesh) {

            val vertices = FloatArray(parsedMesh.indexes.size)
            val normals = FloatArray(parsedMesh.indexes.size)
            // Two triangles mean 18 indexes, so 18 position floats, 18 normal floats and 18 / 9 *
            // 6 = 12 texture floats.
            val textures = FloatArray(parsedMesh.indexes.size / 9 * 6)

            var verticeCounter = 0
            var normalCounter = 0
            var textureCounter = 0

            val pv = parsedMesh.v
            val pn = parsedMesh.n
            val pt = parsedMesh.t

            // Each entry of v and n must hold at least three floats and each entry of t at least
            // two, or arraycopy throws.
            for (i in 0 until parsedMesh.indexes.size / 9) {
                System.arraycopy(pv[parsedMesh.indexes[i * 9 + 0]], 0, vertices, verticeCounter, 3)
                System.arraycopy(pv[parsedMesh.indexes[i * 9 + 1]], 0, vertices, verticeCounter + 3, 3)
                System.arraycopy(pv[parsedMesh.indexes[i * 9 + 2]], 0, vertices, verticeCounter + 6, 3)
                verticeCounter += 9
                // The flags must match the buffers: with a flag set but its buffer null, the safe
                // call skips the copy without an error.
                if (drawableMesh.haveNormals) {
                    System.arraycopy(pn[parsedMesh.indexes[i * 9 + 3]], 0, normals, normalCounter, 3)
                    System.arraycopy(pn[parsedMesh.indexes[i * 9 + 4]], 0, normals, normalCounter + 3, 3)
                    System.arraycopy(pn[parsedMesh.indexes[i * 9 + 5]], 0, normals, normalCounter + 6, 3)
                    normalCounter += 9
                }
                if (drawableMesh.haveTextures) {
                    System.arraycopy(pt[parsedMesh.indexes[i * 9 + 6]], 0, textures, textureCounter, 2)
                    System.arraycopy(pt[parsedMesh.indexes[i * 9 + 7]], 0, textures, textureCounter + 2, 2)
                    System.arraycopy(pt[parsedMesh.indexes[i * 9 + 8]], 0, textures, textureCounter + 4, 2)
                    textureCounter += 6
                }
            }

            // Buffer capacity must be at least the array size, which the constructor makes sure of
            // by sizing from vertexes = indexes.size / 3.
            drawableMesh.mVertexCoords.put(vertices, 0, vertices.size)
            drawableMesh.mVertexCoords.position(0)
            if (drawableMesh.haveNormals) {
                drawableMesh.mNormalCoords?.put(normals, 0, normals.size)
                drawableMesh.mNormalCoords?.position(0)
            }
            if (drawableMesh.haveTextures) {
                drawableMesh.mTextureCoords?.put(textures, 0, textures.size)
                drawableMesh.mTextureCoords?.position(0)
            }
        }

        /**
         * Gives the same result as fillBuffers2 but walks the indexes in chunks of nine, placing
         * data by triangle number rather than with running counters.
         */
        fun fillBuffers3(parsedMesh: ParsedMesh, drawableMesh: LoadedToBufferMesh) {

            val vertices = FloatArray(parsedMesh.indexes.size)
            val normals = FloatArray(parsedMesh.indexes.size)
            val textures = FloatArray(parsedMesh.indexes.size / 9 * 6)

            // chunked(9) copies the index array into a list of lists first, which costs an
            // allocation per triangle.
            parsedMesh.indexes.toList().chunked(9).forEachIndexed { meshIndex, i ->
                System.arraycopy(parsedMesh.v[i[0]], 0, vertices, meshIndex * 9, 3)
                System.arraycopy(parsedMesh.v[i[1]], 0, vertices, meshIndex * 9 + 3, 3)
                System.arraycopy(parsedMesh.v[i[2]], 0, vertices, meshIndex * 9 + 6, 3)
                if (drawableMesh.haveNormals) {
                    System.arraycopy(parsedMesh.n[i[3]], 0, normals, meshIndex * 9, 3)
                    System.arraycopy(parsedMesh.n[i[4]], 0, normals, meshIndex * 9 + 3, 3)
                    System.arraycopy(parsedMesh.n[i[5]], 0, normals, meshIndex * 9 + 6, 3)
                }
                if (drawableMesh.haveTextures) {
                    System.arraycopy(parsedMesh.t[i[6]], 0, textures, meshIndex * 6, 2)
                    System.arraycopy(parsedMesh.t[i[7]], 0, textures, meshIndex * 6 + 2, 2)
                    System.arraycopy(parsedMesh.t[i[8]], 0, textures, meshIndex * 6 + 4, 2)
                }
            }

            // All three puts happen before any rewind, so each buffer ends at position 0 only
            // after the block below.
            drawableMesh.mVertexCoords.put(vertices, 0, vertices.size)
            if (drawableMesh.haveNormals) drawableMesh.mNormalCoords?.put(normals, 0, normals.size)
            if (drawableMesh.haveTextures) drawableMesh.mTextureCoords?.put(textures, 0, textures.size)

            drawableMesh.mVertexCoords.position(0)
            if (drawableMesh.haveNormals) drawableMesh.mNormalCoords?.position(0)
            if (drawableMesh.haveTextures) drawableMesh.mTextureCoords?.position(0)
        }

        /**
         * Writes positions directly into mVertexCoords with relative puts, so that buffer must be
         * at position 0 on entry; normals and texture coordinates still go through temporary
         * arrays.
         */
        fun fillBuffers4(parsedMesh: ParsedMesh, drawableMesh: LoadedToBufferMesh) {

            val normals = FloatArray(parsedMesh.indexes.size)
            val textures = FloatArray(parsedMesh.indexes.size / 9 * 6)

            val pv = parsedMesh.v
            val pn = parsedMesh.n
            val pt = parsedMesh.t

            var normalCounter = 0
            var textureCounter = 0

            for (i in 0 until parsedMesh.indexes.size / 9) {
                // Each put writes three floats at the current position and moves it on by three,
                // so the nine floats of a triangle land in order.
                drawableMesh.mVertexCoords.put(pv[parsedMesh.indexes[i * 9 + 0]], 0, 3)
                drawableMesh.mVertexCoords.put(pv[parsedMesh.indexes[i * 9 + 1]], 0, 3)
                drawableMesh.mVertexCoords.put(pv[parsedMesh.indexes[i * 9 + 2]], 0, 3)
                if (drawableMesh.haveNormals) {
                    System.arraycopy(pn[parsedMesh.indexes[i * 9 + 3]], 0, normals, normalCounter, 3)
                    System.arraycopy(pn[parsedMesh.indexes[i * 9 + 4]], 0, normals, normalCounter + 3, 3)
                    System.arraycopy(pn[parsedMesh.indexes[i * 9 + 5]], 0, normals, normalCounter + 6, 3)
                    normalCounter += 9
                }
                if (drawableMesh.haveTextures) {
                    System.arraycopy(pt[parsedMesh.indexes[i * 9 + 6]], 0, textures, textureCounter, 2)
                    System.arraycopy(pt[parsedMesh.indexes[i * 9 + 7]], 0, textures, textureCounter + 2, 2)
                    System.arraycopy(pt[parsedMesh.indexes[i * 9 + 8]], 0, textures, textureCounter + 4, 2)
                    textureCounter += 6
                }
            }

            // Rewinding after the relative puts lets GL read from the first vertex.
            drawableMesh.mVertexCoords.position(0)
            if (drawableMesh.haveNormals) {
                drawableMesh.mNormalCoords?.put(normals, 0, normals.size)
                drawableMesh.mNormalCoords?.position(0)
            }
            if (drawableMesh.haveTextures) {
                drawableMesh.mTextureCoords?.put(textures, 0, textures.size)
                drawableMesh.mTextureCoords?.position(0)
            }
        }

        /**
         * Same output as fillBuffers2, reading parsedMesh.v, n and t through the property each
         * time instead of through local copies.
         */
        fun fillBuffersOld(parsedMesh: ParsedMesh, drawableMesh: LoadedToBufferMesh) {

            val vertices = FloatArray(parsedMesh.indexes.size)
            val normals = FloatArray(parsedMesh.indexes.size)
            val textures = FloatArray(parsedMesh.indexes.size / 9 * 6)

            var verticeCounter = 0
            var normalCounter = 0
            var textureCounter = 0

            for (i in 0 until parsedMesh.indexes.size / 9) {
                System.arraycopy(parsedMesh.v[parsedMesh.indexes[i * 9 + 0]], 0, vertices, verticeCounter, 3)
                System.arraycopy(parsedMesh.v[parsedMesh.indexes[i * 9 + 1]], 0, vertices, verticeCounter + 3, 3)
                System.arraycopy(parsedMesh.v[parsedMesh.indexes[i * 9 + 2]], 0, vertices, verticeCounter + 6, 3)
                verticeCounter += 9
                if (drawableMesh.haveNormals) {
                    System.arraycopy(parsedMesh.n[parsedMesh.indexes[i * 9 + 3]], 0, normals, normalCounter, 3)
                    System.arraycopy(parsedMesh.n[parsedMesh.indexes[i * 9 + 4]], 0, normals, normalCounter + 3, 3)
                    System.arraycopy(parsedMesh.n[parsedMesh.indexes[i * 9 + 5]], 0, normals, normalCounter + 6, 3)
                    normalCounter += 9
                }
                if (drawableMesh.haveTextures) {
                    System.arraycopy(parsedMesh.t[parsedMesh.indexes[i * 9 + 6]], 0, textures, textureCounter, 2)
                    System.arraycopy(parsedMesh.t[parsedMesh.indexes[i * 9 + 7]], 0, textures, textureCounter + 2, 2)
                    System.arraycopy(parsedMesh.t[parsedMesh.indexes[i * 9 + 8]], 0, textures, textureCounter + 4, 2)
                    textureCounter += 6
                }
            }

            drawableMesh.mVertexCoords.put(vertices, 0, vertices.size)
            drawableMesh.mVertexCoords.position(0)
            if (drawableMesh.haveNormals) {
                drawableMesh.mNormalCoords?.put(normals, 0, normals.size)
                drawableMesh.mNormalCoords?.position(0)
            }
            if (drawableMesh.haveTextures) {
                drawableMesh.mTextureCoords?.put(textures, 0, textures.size)
                drawableMesh.mTextureCoords?.position(0)
            }
        }

        /**
         * The result's capacity is the sum of both capacities, with null counted as 0; two nulls
         * give an empty buffer rather than null.
         */
        fun summ(first: FloatBuffer?, second: FloatBuffer?): FloatBuffer {
            val newOne = ByteBuffer.allocateDirect(((first?.capacity() ?: 0) + (second?.capacity() ?: 0)) * Float.SIZE_BYTES)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
            // Each put copies from the argument's current position to its limit and moves that
            // position, so both arguments should be rewound for a full concatenation.
            first?.let { newOne.put(it) }
            second?.let { newOne.put(it) }
            newOne.position(0)
            return newOne
        }


    }


    /**
     * Leaves mVertexCoords unassigned; make(dataResId, ...) and clone rely on this and fill the
     * buffers themselves.
     */
    constructor()
    /**
     * Nine indexes per triangle yield three vertices, so 18 indexes give vertexes 6 and triangles
     * 2.
     */
    constructor(parsedMesh: ParsedMesh) : this() {
        vertexes = parsedMesh.indexes.size / 3
        triangles = parsedMesh.indexes.size / 3 / 3
        haveNormals = !(parsedMesh.n.isEmpty())
        haveTextures = !(parsedMesh.t.isEmpty())
        // vertexes * 3 floats equals indexes.size, the length of the position array fillBuffers2
        // builds, so the put fits exactly.
        mVertexCoords = ByteBuffer.allocateDirect(vertexes * 3 * Float.SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
        // Failures here are printed and thrown on, so make(parsedMesh) returns null for them.
        try {
            if (haveNormals) mNormalCoords = ByteBuffer.allocateDirect(vertexes * 3 * Float.SIZE_BYTES)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
            if (haveTextures) mTextureCoords = ByteBuffer.allocateDirect(vertexes * 2 * Float.SIZE_BYTES)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()

            fillBuffers2(parsedMesh, this)
        } catch (t: Throwable) {
            t.printStackTrace()
            throw t
        }
    }

    /**
     * Rewinds first so that GL reads from the first vertex.
     */
    override fun passVBO(program: AnyProgram, attribute: Int) {
        mVertexCoords.position(0)
        program.enableAttribute(attribute)
        // Three floats per vertex, with stride 0 because the floats are tightly packed.
        GLES20.glVertexAttribPointer(attribute, 3, GLES20.GL_FLOAT, false, 0, mVertexCoords)
    }

    /**
     * Passes mNormalCoords even when it is null, so callers should call this only for meshes that
     * have normals.
     */
    override fun passNBO(program: AnyProgram, attribute: Int) {
        mNormalCoords?.position(0)
        program.enableAttribute(attribute)
        // The normalized flag affects only fixed-point data, so for GL_FLOAT it has no effect.
        GLES20.glVertexAttribPointer(attribute, 3, GLES20.GL_FLOAT, true, 0, mNormalCoords)
    }

    /**
     * Two floats per vertex, read from the start of mTextureCoords after it is rewound.
     */
    override fun passTCBO(program: AnyProgram, attribute: Int) {
        mTextureCoords?.position(0)
        program.enableAttribute(attribute)
        GLES20.glVertexAttribPointer(attribute, 2, GLES20.GL_FLOAT, false, 0, mTextureCoords)
    }

    /**
     * No GL buffer objects are created here, so there is nothing to release.
     */
    override fun recycleGLES() {
    }

    /**
     * Returns no buffer ids; the data stays in client memory and goes to GL through the pass
     * methods.
     */
    override fun loadToGL(): IntArray? {
        return null
    }

    /**
     * Appends another mesh's data after this one's by building new buffers; only the three buffer
     * fields change, while vertexes, triangles and the two flags keep their values, and the normal
     * and texture fields end up non-null even when both inputs were null.
     */
    fun add(add: LoadedToBufferMesh) {
        mVertexCoords = summ(mVertexCoords, add.mVertexCoords)
        mNormalCoords = summ(mNormalCoords, add.mNormalCoords)
        mTextureCoords = summ(mTextureCoords, add.mTextureCoords)
    }
}
