/*
 * Downloads one file through the file helper into the app's files directory, then runs the
 * optional follow-up action after the suspending download returns.
 */
package ru.elvetec.gamelib

internal class FileHelperLoadFile(
    private val folderName: String,
    private val fileName: String,
    private val services: NetServices,
    private val helper: NetServices.FileHelper,
    private val override: Boolean,
    private val doAfter: Runnable?
) {
    suspend fun run() {
        // Slashes are stripped so each part is one segment; folder "a/b" with file "c/d.txt"
        // becomes "ab/cd.txt".
        val fullHttpsPath = "${folderName.replace("/", "")}/${fileName.replace("/", "")}"
        val savePath =
            "${services.myApplication.filesDir}/${fileName.replace("/", "")}"
        services.myApplication.myAnalitics.d("Network_Log","file $fileName  -start load")
        helper.downloadFile(fullHttpsPath, savePath, override, 5000L)
        doAfter?.run()
    }
}
