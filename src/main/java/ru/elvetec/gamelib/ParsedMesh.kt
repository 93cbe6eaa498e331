/*
 * Builds triangle meshes from a Mesh object, a slash-separated text format, a resource of packed
 * 16-bit values or plain coordinate arrays, and edits them in place. Each ParsedMesh keeps
 * separate vertex, normal and texture tables plus a flat index array that ties every triangle
 * corner to one entry of each table, so the per-triangle operations walk that array nine entries
 * at a time. Meshes can be transformed, scaled, smoothed, given flat normals, deep-copied or
 * concatenated. Concatenation shifts the copied indexes by the sizes of the tables already
 * present. The resource reader decodes a header and length-prefixed arrays, then hands them to the
 * array-based make.
 */
package ru.elvetec.gamelib

import android.content.Context
import android.opengl.Matrix
import android.util.SparseArray
import java.nio.ByteBuffer

class ParsedMesh {
    /**
     * Positions are four floats (x, y, z and w = 1) when built from a Mesh or by make, but only
     * three when built from the coordinate-array constructors.
     */
    var v = emptyArray<FloatArray>()
    /**
     * Normals are three floats. meshSmooth reads n[i] for each v[i], so it needs at least as many
     * normals as vertices.
     */
    var n = emptyArray<FloatArray>()
    var t = emptyArray<FloatArray>()

    /**
     * Set to 30000 divided by the source coordinate scale, or to the largest raw coordinate in the
     * array constructors; it stays 1 only for the empty constructor.
     */
    var maxSize = 1f
    // 9 indexes per triangle: 3 vertex, 3 normal and 3 texture indexes
    lateinit var indexes : IntArray

    /**
     * Triangle containers are concatenated in order and copied unchanged, so their values must
     * already follow the nine-per-triangle layout.
     */
    fun createArrays(mesh: Mesh) {
        indexes = IntArray(mesh.trianglesContainers.map { it.`val`.size }.sum())
        var indexesArrayParsedPos = 0
        mesh.trianglesContainers.forEach {container ->
            container.`val`.forEachIndexed { i, s ->
                indexes[i + indexesArrayParsedPos] = s.toInt()
            }
            indexesArrayParsedPos += container.`val`.size
        }
        val vertex = arrayListOf<FloatArray>()
        val normals = arrayListOf<FloatArray>()
        val textures = arrayListOf<FloatArray>()
        for (container in mesh.containers) {
            // VERTEXES hold positions, scaled and given w = 1. NORMALS are taken as is.
            // TEXTURES hold texture pairs. Other types are ignored.
            when(container.type) {
                Mesh.VERTEXES -> {
                    for(i in container.`val`.indices step 3) {
                        // Example: with containersScale 100, a stored value of 250 becomes 2.5.
                        vertex.add(
                            floatArrayOf(
                                container.`val`[i] / mesh.containersScale,
                                container.`val`[i+1] / mesh.containersScale,
                                container.`val`[i+2] / mesh.containersScale,
                                1f
                            )
                        )
                    }
                }
                Mesh.NORMALS -> {
                    for(i in container.`val`.indices step 3) {
                        normals.add(
                            floatArrayOf(
                                container.`val`[i].toFloat(),
                                container.`val`[i+1].toFloat(),
                                container.`val`[i+2].toFloat()
                            )
                        )
                    }
                }
                Mesh.TEXTURES -> {
                    for(i in container.`val`.indices step 2) {
                        textures.add(
                            floatArrayOf(
                                container.`val`[i] / mesh.textureScale,
                                container.`val`[i + 1] / mesh.textureScale
                            )
                        )
                    }
                }
            }
        }
        // Replaces any earlier tables completely rather than appending to them.
        this.v = vertex.toTypedArray()
        this.n = normals.toTypedArray()
        this.t = textures.toTypedArray()
    }

    /**
     * Multiplies every component of every stored position array in place; normals and texture
     * coordinates are left untouched.
     */
    fun scale(scale: Float) {
        for (i in v.indices) {
            for (j in v[i].indices) {
                v[i][j] *= scale
            }
        }
    }

    /**
     * Gives every group of positions with identical x, y and z one shared normal: the sum of the
     * group's normals, normalized. The search compares each vertex with all later ones, so the
     * cost grows with the square of the vertex count.
     */
    fun meshSmooth() {
        val done = SparseArray<Int>()
        for (i in v.indices) {
            // A vertex already merged into an earlier group is skipped, so each group is averaged
            // only once.
            if (done[i] != null) continue
            val points = arrayListOf(n[i])
            for (j in i + 1 until v.size) {
                // Exact float equality is required, so positions that differ by rounding are not
                // merged.
                if (v[i][0] == v[j][0] &&
                    v[i][1] == v[j][1] &&
                    v[i][2] == v[j][2]){
                    points.add(n[j])
                    done.put(j,j)
                }
            }
            // A vertex with no duplicate keeps its normal unchanged.
            if (points.size > 1) {
                val newNormal = Vector3f()
                for (point in points) {
                    newNormal.add(Vector3f(point))
                }
                newNormal.normalize()
                // The list holds the normal arrays themselves, so these writes update n directly.
                for (point in points) {
                    point[0] = newNormal.x
                    point[1] = newNormal.y
                    point[2] = newNormal.z
                }
            }
        }
    }

    /**
     * Multiplies each position and each normal by a 4x4 matrix in Android's column-major layout,
     * in place. Positions must therefore have four components.
     */
    fun aplyMatrix(matrix: FloatArray?) {
        for (i in v.indices) {
            // The input is cloned so the result array does not overlap the vector being read.
            Matrix.multiplyMV(v[i],0,matrix,0,v[i].clone(),0)
        }

        for (i in n.indices) {
            val oneBigger : FloatArray = FloatArray(4)
            System.arraycopy(n[i],0,oneBigger,0,3)
            // With w = 0 the translation part of the matrix has no effect on normals.
            oneBigger[3] = 0f

            Matrix.multiplyMV(oneBigger,0,matrix,0,oneBigger.clone(),0)
            System.arraycopy(oneBigger,0,n[i],0,3)
        }
    }

    /**
     * Replaces the three normals of each triangle with one value computed by vectornoeUmnozenie
     * from the edges v2 - v1 and v3 - v1, which gives every triangle a single flat normal.
     */
    fun breakNormals() {
        for (i in 0 until indexes.size / 9) {
            var v1 = Vector3f(v[indexes[i*9]])
            var v2 = Vector3f(v[indexes[i*9+1]])
            var v3 = Vector3f(v[indexes[i*9+2]])

            v2.subtract(v1)
            v3.subtract(v1)

            var ab = v2.vectornoeUmnozenie(v3)

            // When several triangles share a normal index, the last triangle processed sets its
            // value.
            n[indexes[i*9 + 3]][0] = ab.x
            n[indexes[i*9 + 3]][1] = ab.y
            n[indexes[i*9 + 3]][2] = ab.z
            n[indexes[i*9 + 4]][0] = ab.x
            n[indexes[i*9 + 4]][1] = ab.y
            n[indexes[i*9 + 4]][2] = ab.z
            n[indexes[i*9 + 5]][0] = ab.x
            n[indexes[i*9 + 5]][1] = ab.y
            n[indexes[i*9 + 5]][2] = ab.z
        }
    }

    /**
     * Leaves all tables empty and indexes empty, so every loop over triangles does nothing.
     */
    constructor() {
        indexes = IntArray(0)
    }

    constructor(mesh: Mesh, matrix: FloatArray?) {
        createArrays(mesh)
        if (matrix != null) aplyMatrix(matrix)
        // Example: containersScale 100 gives maxSize 300.
        maxSize = 30000 / mesh.containersScale
    }

    constructor(mesh: Mesh, scale: Float) {
        createArrays(mesh)
        // A scale of exactly 1 is skipped because it would change nothing.
        if (scale != 1f)scale(scale)
        maxSize = 30000 / mesh.containersScale
    }

    /**
     * Each inner array is cloned, so edits to the copy never reach the source.
     */
    constructor(source: ParsedMesh) {
        indexes = source.indexes.clone()
        v = source.v.copy()
        n = source.n.copy()
        t = source.t.copy()
        maxSize = source.maxSize
    }

    fun Array<FloatArray>.copy(): Array<FloatArray> {
        return Array(size) {i -> this[i].clone()}
    }

    /**
     * Concatenates the meshes into one, rebasing each mesh's indexes by the table sizes of the
     * meshes before it.
     */
    constructor(source: List<ParsedMesh>) {
        indexes = IntArray(source.map { it.indexes.size }.sum())
        // Cloning the outer array copies only the references, so the merged mesh shares its inner
        // position, normal and texture arrays with the sources.
        v = source.map { it.v.clone().toList() }.flatten().toTypedArray()
        n = source.map { it.n.clone().toList() }.flatten().toTypedArray()
        t = source.map { it.t.clone().toList() }.flatten().toTypedArray()
        var vertexParsedPos = 0
        var normalsParsedPos = 0
        var textureParsedPos = 0
        var indexesParsedPos = 0
        source.forEach {
            val eachCount = it.indexes.size / 9
            for (i in 0 until eachCount){
                // Example: if the first mesh holds 4 positions, vertex index 0 of the second mesh
                // becomes 4.
                indexes[indexesParsedPos + i * 9 ] = it.indexes[i * 9 ] + vertexParsedPos
                indexes[indexesParsedPos + i * 9 + 1 ] = it.indexes[i * 9 + 1] + vertexParsedPos
                indexes[indexesParsedPos + i * 9 + 2 ] = it.indexes[i * 9 + 2] + vertexParsedPos

                indexes[indexesParsedPos + i * 9 + 3 ] = it.indexes[i * 9 + 3] + normalsParsedPos
                indexes[indexesParsedPos + i * 9 + 4 ] = it.indexes[i * 9 + 4] + normalsParsedPos
                indexes[indexesParsedPos + i * 9 + 5 ] = it.indexes[i * 9 + 5] + normalsParsedPos

                indexes[indexesParsedPos + i * 9 + 6 ] = it.indexes[i * 9 + 6] + textureParsedPos
                indexes[indexesParsedPos + i * 9 + 7 ] = it.indexes[i * 9 + 7] + textureParsedPos
                indexes[indexesParsedPos + i * 9 + 8 ] = it.indexes[i * 9 + 8] + textureParsedPos
            }
            // Advances by the full index count, so any trailing entries past the last complete
            // triangle leave zero slots behind.
            indexesParsedPos += it.indexes.size
            vertexParsedPos += it.v.size
            normalsParsedPos += it.n.size
            textureParsedPos += it.t.size
        }
        // An empty list gives empty tables and maxSize 0.
        maxSize = source.maxOfOrNull { it.maxSize } ?: 0f
    }

    /**
     * Appends another mesh in place and returns this object, so calls can be chained.
     */
    fun add(add: ParsedMesh): ParsedMesh {
        val newIndexes = IntArray(indexes.size + add.indexes.size)
        System.arraycopy(indexes,0,newIndexes,0,indexes.size)
        val eachCount = add.indexes.size / 9
        for (i in 0 until eachCount) {
            newIndexes[indexes.size + i * 9 ] = add.indexes[i * 9 ] + v.size
            newIndexes[indexes.size + i * 9 + 1 ] = add.indexes[i * 9 + 1] + v.size
            newIndexes[indexes.size + i * 9 + 2 ] = add.indexes[i * 9 + 2] + v.size

            newIndexes[indexes.size + i * 9 + 3 ] = add.indexes[i * 9 + 3] + n.size
            newIndexes[indexes.size + i * 9 + 4 ] = add.indexes[i * 9 + 4] + n.size
            newIndexes[indexes.size + i * 9 + 5 ] = add.indexes[i * 9 + 5] + n.size

            newIndexes[indexes.size + i * 9 + 6 ] = add.indexes[i * 9 + 6] + t.size
            newIndexes[indexes.size + i * 9 + 7 ] = add.indexes[i * 9 + 7] + t.size
            newIndexes[indexes.size + i * 9 + 8 ] = add.indexes[i * 9 + 8] + t.size
        }
        // The tables must grow only after the index loop, because the loop uses their old sizes as
        // offsets.
        v = v.plus(add.v)
        n = n.plus(add.n)
        t = t.plus(add.t)
        indexes = newIndexes
        return this
    }

    /**
     * Every nine floats form one triangle whose corners take consecutive position indexes. Normal
     * and texture slots stay 0, and n and t stay empty.
     */
    constructor(vertexCoordinates: FloatArray) {
        indexes = IntArray(vertexCoordinates.size / 3 / 3 * 9)
        var lastIndex = 0
        for(i in 0 until vertexCoordinates.size / 3 / 3) {
            indexes[i * 9 ] =  lastIndex
            indexes[i * 9 + 1] =  lastIndex + 1
            indexes[i * 9 + 2] =  lastIndex + 2
            lastIndex += 3
        }
        // chunked keeps a short final chunk, so 10 floats yield one triangle but four position
        // entries, the last with a single value.
        v = vertexCoordinates.toList().chunked(3){it.toFloatArray()}.toTypedArray()
        // Example: coordinates [0, 5, -2] give maxSize 5.
        maxSize = vertexCoordinates.maxOrNull() ?: 0f
    }

    constructor(vertexCoordinates: FloatArray, normals: FloatArray) {
        // The triangle count is limited by whichever array is shorter, and texture slots stay 0.
        indexes = IntArray(minOf(vertexCoordinates.size / 3 / 3, normals.size / 3 / 3 ) * 9)
        this.v = vertexCoordinates.toList().chunked(3){it.toFloatArray()}.toTypedArray()
        this.n = normals.toList().chunked(3){it.toFloatArray()}.toTypedArray()
        var lastIndex = 0
        var lastNormalsIndex = 0
        for(i in 0 until minOf(vertexCoordinates.size / 3 / 3, normals.size / 3 / 3) ) {
            indexes[i * 9 ] =  lastIndex
            indexes[i * 9 + 1] =  lastIndex + 1
            indexes[i * 9 + 2] =  lastIndex + 2
            lastIndex += 3
            indexes[i * 9 + 3] =  lastNormalsIndex
            indexes[i * 9 + 4] =  lastNormalsIndex + 1
            indexes[i * 9 + 5] =  lastNormalsIndex + 2
            lastNormalsIndex += 3
        }
        maxSize = vertexCoordinates.maxOrNull() ?: 0f
    }

    companion object {
        /**
         * Parses the slash-separated text format and returns one mesh per vertex group. All of
         * them share the same position, normal and texture arrays.
         */
        fun make(string: String, preScale: Float = 1f, fitTo1: Boolean = false): List<ParsedMesh> {
            val result = arrayListOf<ParsedMesh>()
            val loadTimes = arrayListOf<Long>()
            try {

                loadTimes.add(System.currentTimeMillis())
                // Fields 0 to 2 hold comma-separated positions, normals and texture values; 3 and
                // 4 hold '|'-separated vertex groups and index groups; 5 and 6 hold the coordinate
                // and texture scales.
                val data = string.split("/")
                loadTimes.add(System.currentTimeMillis())
                val containersScale = data.get(5).toFloat()
                // Example: preScale 2 and containersScale 1000 give a factor of 0.002, so a stored
                // 500 becomes 1.0.
                val vertexFactor = if (fitTo1) preScale / 30000f else preScale / containersScale
                val textureScale = data.get(6).toFloat()
                val mappedVertex: List<Float> = data.get(0).split(",").map { it.toFloat() * vertexFactor }
                val mappedNormals: List<Float> = data.get(1).split(",").map { it.toFloat() }
                val mappedTexture: List<Float> = data.get(2).split(",").map { it.toFloat() / textureScale }
                val vertexGroupsMap: List<List<Short>> = data.get(3).split("|").map { it.split(",").map { it.toShort() } }
                val normalsGroupMap = data.get(4).split("|").map { it.split(",").map { it.toShort() } }

                // Each position gets w = 1 appended, so aplyMatrix can use it directly.
                val computedVertexPoints = ArrayList(mappedVertex.chunked(3) { eachVertex -> eachVertex.plus(1f).toFloatArray() })
                val computedNormalsPoints = ArrayList(mappedNormals.chunked(3) { it.toFloatArray() })
                val computedTexturePoints = ArrayList(mappedTexture.chunked(2) { it.toFloatArray() })
                loadTimes.add(System.currentTimeMillis())
                for (i in vertexGroupsMap.indices) {
                    val vertexGroup = vertexGroupsMap[i]
                    var normalsIndexes = normalsGroupMap[i]
                    // a single entry refers to the index group of another mesh
                    if (normalsIndexes.size == 1) normalsIndexes = normalsGroupMap[normalsIndexes[0].toInt()]
                    // Each vertex group lists vertex, normal and texture indexes for each corner.
                    // Example: corners 0, 1, 2 over the group [5,7,0, 6,7,1, 8,7,2] give [5,6,8,
                    // 7,7,7, 0,1,2].
                    val triangleIndexes = normalsIndexes.chunked(3).map { listOf(vertexGroup[it[0] * 3 ],vertexGroup[it[1]* 3 ],vertexGroup[it[2]* 3 ],
                            vertexGroup[it[0] * 3 + 1],vertexGroup[it[1]* 3 + 1],vertexGroup[it[2]* 3 + 1],
                            vertexGroup[it[0] * 3 + 2],vertexGroup[it[1]* 3 + 2],vertexGroup[it[2]* 3 + 2],)}

                    val parsedMesh = ParsedMesh()
                    // Only the outer arrays are new, so in-place edits to one mesh's tables change
                    // every mesh from the same call.
                    parsedMesh.v = computedVertexPoints.toTypedArray()
                    parsedMesh.n = computedNormalsPoints.toTypedArray()
                    parsedMesh.t = computedTexturePoints.toTypedArray()
                    parsedMesh.indexes = triangleIndexes.flatten().toShortArray().map{ it.toInt() }.toIntArray()

                    result.add(parsedMesh)
                    // Depends only on the stored scale, not on preScale or fitTo1.
                    parsedMesh.maxSize = 30000 / containersScale
                }

            } catch (t: Throwable) {
                // Any failure is only printed, so the caller gets the meshes built before it,
                // possibly none.
                t.printStackTrace()
            }
            loadTimes.add(System.currentTimeMillis())
            // Prints each timestamp as milliseconds since the first one.
            println("TMP loadTimes = ${loadTimes.map{it - loadTimes[0]}.joinToString(",")}")
            return result
        }

        /**
         * Same as the other resource overload, with the arguments in a different order and
         * preScale optional.
         */
        fun make(dataResId: Int, fitTo1: Boolean, context: Context, preScale: Float? = null): List<ParsedMesh> {
            return make(dataResId, fitTo1, preScale, context)
        }

        fun make(dataResId: Int, fitTo1: Boolean, preScale: Float?, context: Context): List<ParsedMesh> {

        // ByteBuffer is big-endian by default, so each value is read high byte first, and an odd
        // final byte is dropped.
        val bytes = context.resources.openRawResource(dataResId).use { it.readBytes() }
        val shorts = ShortArray(bytes.size / 2)
        ByteBuffer.wrap(bytes).asShortBuffer().get(shorts)

            // layout: group count, vertex scale, texture scale, length-prefixed vertex, normal and texture arrays,
            // then group count length-prefixed vertex groups and as many length-prefixed index groups
            var i = 0
            val groupCount = shorts[i++]
            // Example: a stored scale of 1000 with preScale 2 gives 500, so a raw 500 maps to 1.0;
            // with fitTo1 the divisor is 30000 / preScale.
            val vertexScale = (if (fitTo1) 30000f else shorts[i].toFloat()) / (preScale ?: 1f)
            i++
            val textureScale = shorts[i++].toFloat()
            // The size argument is read before the initializer runs, and the initializer runs for
            // indexes 0 upward, so i moves through the data in order.
            val vertex = ShortArray(shorts[i++].toInt()){shorts[i++]}
            val normals = ShortArray(shorts[i++].toInt()){shorts[i++]}
            val textures = ShortArray(shorts[i++].toInt()){shorts[i++]}
            val vertexGroups = arrayListOf<ShortArray>()
            repeat(groupCount.toInt()) { vertexGroups.add(ShortArray(shorts[i++].toInt()){shorts[i++]}) }
            val indexGroups = arrayListOf<ShortArray>()
            repeat(groupCount.toInt()) { indexGroups.add(ShortArray(shorts[i++].toInt()){shorts[i++]}) }

            // This overload has no try block, so a malformed resource throws out of it instead of
            // returning a partial list.
            return make(vertex, normals, textures, vertexGroups, indexGroups, textureScale, vertexScale)
        }

        /**
         * Turns decoded arrays into meshes by dividing positions by scale and texture values by
         * textureScale, then expands the index groups as the text version does.
         */
        fun make(v: ShortArray, n: ShortArray, t: ShortArray, ver: ArrayList<ShortArray>, ind: ArrayList<ShortArray>, textureScale: Float, scale: Float = 1f ): List<ParsedMesh> {
            val result = arrayListOf<ParsedMesh>()
            try {
                // Example: scale 500 maps a raw 1500 to 3.0.
                val mappedVertex: List<Float> = v.map { it / scale }
                val mappedNormals: List<Float> = n.map { it.toFloat() }
                val mappedTexture: List<Float> = t.map { it / textureScale }

                val computedVertexPoints = ArrayList(mappedVertex.chunked(3) { eachVertex -> eachVertex.plus(1f).toFloatArray() })
                    val computedNormalsPoints = ArrayList(mappedNormals.chunked(3) { it.toFloatArray() })
                    val computedTexturePoints = ArrayList(mappedTexture.chunked(2) { it.toFloatArray() })
                    for (i in ver.indices) {
                        val vertexGroup = ver[i]
                        var normalsIndexes = ind[i]
                        // a single entry refers to the index group of another mesh
                        if (normalsIndexes.size == 1) normalsIndexes = ind[normalsIndexes[0].toInt()]
                        val triangleIndexes = normalsIndexes.asList().chunked(3).map {
                            listOf(
                                vertexGroup[it[0] * 3], vertexGroup[it[1] * 3], vertexGroup[it[2] * 3],
                                vertexGroup[it[0] * 3 + 1], vertexGroup[it[1] * 3 + 1],
                                vertexGroup[it[2] * 3 + 1],
                                vertexGroup[it[0] * 3 + 2], vertexGroup[it[1] * 3 + 2],
                                vertexGroup[it[2] * 3 + 2],
                            )
                        }

                        val parsedMesh = ParsedMesh()
                        parsedMesh.v = computedVertexPoints.toTypedArray()
                        parsedMesh.n = computedNormalsPoints.toTypedArray()
                        parsedMesh.t = computedTexturePoints.toTypedArray()
                        parsedMesh.indexes = triangleIndexes.flatten().toShortArray().map { it.toInt() }.toIntArray()

                        result.add(parsedMesh)
                        // Example: scale 500 gives maxSize 60.
                        parsedMesh.maxSize = 30000f / scale
                    }

            } catch (t: Throwable) {
                // Errors are printed and the meshes built so far are returned.
                t.printStackTrace()
            }
            return result
        }

        /**
         * Same as make, except positions are multiplied by scale rather than divided, while
         * maxSize is still 30000 divided by scale.
         */
        fun make2(v: ShortArray, n: ShortArray, t: ShortArray, ver: ArrayList<ShortArray>, ind: ArrayList<ShortArray>, textureScale: Float, scale: Float = 1f ): List<ParsedMesh> {
            val result = arrayListOf<ParsedMesh>()
            try {
                // Example: scale 0.002 maps a raw 1500 to 3.0.
                val mappedVertex: List<Float> = v.map { it * scale }
                val mappedNormals: List<Float> = n.map { it.toFloat() }
                val mappedTexture: List<Float> = t.map { it / textureScale }

                val computedVertexPoints = ArrayList(mappedVertex.chunked(3) { eachVertex -> eachVertex.plus(1f).toFloatArray() })
                    val computedNormalsPoints = ArrayList(mappedNormals.chunked(3) { it.toFloatArray() })
                    val computedTexturePoints = ArrayList(mappedTexture.chunked(2) { it.toFloatArray() })
                    for (i in ver.indices) {
                        val vertexGroup = ver[i]
                        var normalsIndexes = ind[i]
                        // a single entry refers to the index group of another mesh
                        if (normalsIndexes.size == 1) normalsIndexes = ind[normalsIndexes[0].toInt()]
                        val triangleIndexes = normalsIndexes.asList().chunked(3).map {
                            listOf(
                                vertexGroup[it[0] * 3], vertexGroup[it[1] * 3], vertexGroup[it[2] * 3],
                                vertexGroup[it[0] * 3 + 1], vertexGroup[it[1] * 3 + 1],
                                vertexGroup[it[2] * 3 + 1],
                                vertexGroup[it[0] * 3 + 2], vertexGroup[it[1] * 3 + 2],
                                vertexGroup[it[2] * 3 + 2],
                            )
                        }

                        val parsedMesh = ParsedMesh()
                        parsedMesh.v = computedVertexPoints.toTypedArray()
                        parsedMesh.n = computedNormalsPoints.toTypedArray()
                        parsedMesh.t = computedTexturePoints.toTypedArray()
                        parsedMesh.indexes = triangleIndexes.flatten().toShortArray().map { it.toInt() }.toIntArray()

                        result.add(parsedMesh)
                        // Example: scale 0.5 gives maxSize 60000.
                        parsedMesh.maxSize = 30000f / scale
                    }

            } catch (t: Throwable) {
                // Errors are printed and the meshes built so far are returned.
                t.printStackTrace()
            }
            return result
        }
    }
}
