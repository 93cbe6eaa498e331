/*
 * Reads meshes from SQLite databases shipped in the app assets. openDB copies an asset into the
 * app's databases directory the first time this loader sees that name, then returns a DBManager
 * helper. loadMesh builds one Mesh from tables whose names share the mesh name with different
 * suffixes. The loadframes overloads repeat loadMesh with rising numeric suffixes until a triangle
 * table is missing or empty. loadModel3D picks database or class loading by file suffix and then
 * calls loadToGLES.
 */
package ru.elvetec.gamelib

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import ru.elvetec.gamelib.Mesh.Companion.NORMALS
import ru.elvetec.gamelib.Mesh.Companion.TEXTURES
import ru.elvetec.gamelib.Mesh.Companion.VERTEXES
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ConcurrentLinkedQueue

class MeshLoader(val myRenderer: MyRenderer) {
    val modelsToLoad = ConcurrentLinkedQueue<Model3D>()

    // Names of databases already copied from the assets
    val skopirovano = ConcurrentLinkedQueue<String>()

    /**
     * Opens the database, reads one mesh, and closes both the database and the helper. It returns
     * null when the mesh's triangle table is missing or empty.
     */
    fun loadMesh(dbName:String, meshName:String):Mesh?{
        val dbHelper = openDB(dbName)
        val db = dbHelper.readableDatabase
        val mesh = loadMesh(db, meshName)
        db.close()
        dbHelper.close()
        return mesh
    }


    fun loadModel3D(model3D: Model3D){
        // For example, "level.db" is read from the database, while any other name is loaded from a
        // class. loadToGLES runs in both cases.
        if(model3D.dbName.endsWith(".db")) {
            loadframes(model3D)
        }
        else{
            model3D.loadFromJavaClass()
        }
        model3D.loadToGLES()
    }

    /**
     * Appends meshName+start, then meshName+start+1, and so on, for example "walk0" and "walk1",
     * until loadMesh returns null. A gap in the numbering ends the sequence.
     */
    fun loadframes(dbName:String, meshName:String, list:MutableList<Mesh>, start:Int = 0) {
        val dbHelper = openDB(dbName)
        val db = dbHelper.readableDatabase

        var index = start
        while (true) {
            val mesh = loadMesh(db, "$meshName$index") ?: break
            list.add(mesh)
            index++
        }

        db.close()
        dbHelper.close()
    }

    // Copies the database from the assets once per run, then opens it
    fun openDB(dbName:String):SQLiteOpenHelper  {
        val path = "${myRenderer.myApplication.applicationInfo.dataDir}/databases/"

        val databasesDir = File(path)
        if (!databasesDir.exists())
            // mkdir creates only this last directory level.
            databasesDir.mkdir()

        try {
            val outFile = File("$path$dbName")
            // The copy happens once per name for each loader. An existing file is deleted first,
            // so the asset contents replace it.
            if (!skopirovano.contains(dbName)) {
                if (outFile.exists())
                    outFile.delete()
                val inputStream = myRenderer.myApplication.assets.open(dbName)
                outFile.createNewFile()
                val myOutput: OutputStream = FileOutputStream(outFile)

                val buffer = ByteArray(1024)
                var length: Int

                // read returns -1 at end of stream, which ends the loop.
                while (inputStream.read(buffer).also { length = it } > 0) {
                    myOutput.write(buffer, 0, length)
                }

                inputStream.close()
                myOutput.close()

                // The name is recorded only after a complete copy. After a logged failure the name
                // stays unrecorded, so the next call tries the copy again, and the helper is still
                // returned.
                skopirovano.add(dbName)
            }
        }
        catch (ex:FileNotFoundException){
            myRenderer.myApplication.myAnalitics.e(ex, "openDB")
        }
        catch (ex:IOException){
            myRenderer.myApplication.myAnalitics.e(ex, "openDB")
        }

        return DBManager(myRenderer.myApplication, dbName)
    }

    /**
     * Expects a table meshName_f with nine shorts per row, tables _v and _n with three shorts per
     * row, table _t with two, and a table named meshName holding containersScale and textureScale.
     * Only a failure to query _f or the scale table is caught here. Query errors on _v, _n or _t
     * reach the caller.
     */
    fun loadMesh(db:SQLiteDatabase, meshName:String):Mesh?{
        val mesh = Mesh()

        var scaleCursor:Cursor? = null
        var triangleCursor:Cursor

        try {
            triangleCursor = db.query("${meshName}_f", null, null, null, null,
                null, null)
        }
        catch (ex: SQLiteException){
            // A missing triangle table is how the frame loops find their end.
            return null
        }

        if(triangleCursor.moveToFirst())
            do{
                val container = mesh.TriangleContainer()
                container.`val` = ShortArray(9){triangleCursor.getShort(it)}
                mesh.trianglesContainers.add(container)
            }
            while (triangleCursor.moveToNext())
        triangleCursor.close()
        if(mesh.trianglesContainers.isEmpty()) {
            return null
        }

        val vertexCursor = db.query("${meshName}_v", null, null, null, null,
            null, null)
        if(vertexCursor.moveToFirst())
            do{
                val container = mesh.ShortContainer()
                container.`val` = ShortArray(3){vertexCursor.getShort(it)}
                // Vertices, normals and texture coordinates share one list in that order, and the
                // type field tells them apart.
                container.type = VERTEXES
                mesh.containers.add(container)
            }
            while (vertexCursor.moveToNext())
        vertexCursor.close()

        val normalCursor = db.query("${meshName}_n", null, null, null, null,
            null, null)
        if(normalCursor.moveToFirst())
            do{
                val container = mesh.ShortContainer()
                container.`val` = ShortArray(3){normalCursor.getShort(it)}
                container.type = NORMALS
                mesh.containers.add(container)
            }
            while (normalCursor.moveToNext())
        normalCursor.close()

        val textureCursor = db.query("${meshName}_t", null, null, null, null,
            null, null)
        if(textureCursor.moveToFirst())
            do{
                val container = mesh.ShortContainer()
                container.`val` = ShortArray(2){textureCursor.getShort(it)}
                container.type = TEXTURES
                mesh.containers.add(container)
            }
            while (textureCursor.moveToNext())

        // The scale table is optional. If it is missing or empty, the defaults 1 and 1024 from
        // Mesh remain.
        try {
            scaleCursor = db.query(meshName, null, null, null, null,
                null, null)
            if (scaleCursor.moveToFirst()) {
                mesh.containersScale = scaleCursor.getFloat(0)
                mesh.textureScale = scaleCursor.getFloat(1)
            }
        }
        catch (ex:SQLiteException){
            ex.printStackTrace()
        }

        textureCursor.close()
        scaleCursor?.close()
        return mesh
    }

    fun loadframes(dbName:String, meshName:String, start:Int):ArrayList<Mesh>{
        val frames = ArrayList<Mesh>()

        loadframes(dbName, meshName, frames, start)

        return frames
    }

    fun loadframes(dbName:String, meshName:String):ArrayList<Mesh>{
        val frames = ArrayList<Mesh>()

        loadframes(dbName, meshName, frames, 0)

        return frames
    }

    /**
     * A startIndex of 0 or more loads a numbered frame sequence starting there. A negative
     * startIndex loads one mesh named modelNames. Each mesh is passed with preScale into
     * ParsedMesh and then into LoadedToBufferMesh.make.
     */
    fun loadframes(model3d: Model3D){
        var db:SQLiteDatabase? = null
        var dbHelper:SQLiteOpenHelper? = null
        try {
            dbHelper = openDB(model3d.dbName)
            db = dbHelper.readableDatabase

            if(model3d.startIndex >= 0){
                var index = model3d.startIndex
                while (true) {
                    val loadedMesh = loadMesh(db, "${model3d.modelNames}$index") ?: break
                    // A null from make stops the sequence, but frames already added are kept.
                    val mesh = LoadedToBufferMesh.make(ParsedMesh(loadedMesh, model3d.preScale)) ?: break
                    model3d.drawebleMeshs.add(mesh)
                    index++
                }
            }
            else{
                val loadedMesh = loadMesh(db, model3d.modelNames)
                if (loadedMesh != null) {
                    val mesh = LoadedToBufferMesh.make(ParsedMesh(loadedMesh, model3d.preScale))
                    mesh?.let { model3d.drawebleMeshs.add(it) }
                }
            }

            // Set only when loading finished without throwing and gave a mesh; any Throwable is
            // logged and both handles closed.
            model3d.isLoaded = model3d.drawebleMeshs.isNotEmpty()

            db?.close()

            dbHelper.close()
        }
        catch (e: Throwable){
            try {
                myRenderer.myApplication.myAnalitics.e(e, "loadframes")
            }
            finally {
                // The finally block closes both handles even if logging throws. A handle left null
                // because openDB or readableDatabase failed is skipped.
                db?.close()
                dbHelper?.close()
            }
        }
    }
}
