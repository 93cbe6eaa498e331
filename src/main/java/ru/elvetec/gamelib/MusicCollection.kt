/*
 * Builds a looping playlist of song URIs for the application's music player, starting with bundled
 * resources and then adding mp3 files downloaded in the background on the network scope. Because
 * downloads append to the synchronized list after the constructor returns, the playlist can grow
 * while playNext walks it. songId picks a random starting index among the songs present at
 * construction.
 */
package ru.elvetec.gamelib

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.annotation.AnyRes
import kotlinx.coroutines.launch
import java.io.File
import java.util.Collections

open class MusicCollection ( val myApplication: MyApplication, songsResId: List<Int>, collectionName: String?) {

    // Downloads add to it on the network thread while playNext reads it.
    private val songs: MutableList<Uri> = Collections.synchronizedList(arrayListOf<Uri>())
    var songId = 0

    init {
        songsResId.forEach { songs.add(myApplication.resourceUri(it)) }
        // The download runs on the network scope, so songs downloaded here appear only after the
        // constructor has returned.
        if (collectionName!=null) MyThreads.scopeNet.launch {
            myApplication.mySettings
            val fileHelper = myApplication.netServices.fileHelper
            fileHelper.getFilesList("music/$collectionName", "mp3", 2000)?.forEach { filePath ->
                    val fileName = "${myApplication.filesDir}/${filePath.substring(filePath.indexOf("/") + 1)}"
                    // The local name keeps everything after the first "/" of the remote path, so
                    // "music/rock/a.mp3" becomes filesDir/rock/a.mp3; any name that resolves
                    // outside filesDir is skipped.
                    if (!isInsideFilesDir(fileName)) return@forEach
                    println ("Network_Log $fileName")
                    val file = myApplication.netServices.fileHelper.downloadFile(filePath, fileName, false, 5000)
                    if (file != null && file.exists()) songs.add(Uri.fromFile( file ))
            }
        }
        // songsResId must not be empty, because random() on an empty range throws.
        songId = songs.indices.random()
    }

    private fun isInsideFilesDir(fileName: String): Boolean {
        val base = myApplication.filesDir.canonicalFile
        val target = File(fileName).canonicalFile
        // The separator is added so a sibling directory whose name merely starts with the same
        // text does not pass.
        return target.path.startsWith(base.path + File.separator)
    }

    open fun playNext () {
        // The index wraps to zero after the last song: with 3 songs, songId 2 becomes 0.
        songId = (songId + 1) % songs.size
        myApplication.music.playMusic(songs[songId])
    }

    open fun stopMusic() {
        myApplication.music.stopMusic()
    }

}

/**
 * Builds an android.resource URI of the form package/type/entry for a resource id.
 */
fun Context.resourceUri(@AnyRes resourceId: Int): Uri =
    Uri.Builder()
        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
        .authority(this.resources.getResourcePackageName(resourceId))
        .appendPath(this.resources.getResourceTypeName(resourceId))
        .appendPath(this.resources.getResourceEntryName(resourceId))
        .build()
